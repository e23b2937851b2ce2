package net.alsazo.springboot.converter;

import java.sql.Timestamp;
import java.util.Date;

import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;

final class DateConverter extends Converter {

	private static final Type TYPE = TimestampType.INSTANCE;
	
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";
	
	private String format;
	
	protected DateConverter() {
		
	}
	
	private DateConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Date.class, type);
		format = "";
		// A String first argument overrides the pattern after trimming. A blank one falls back to
		// the default.
		if (args != null && args.length > 0 && args[0] instanceof String) {
			format = ((String)args[0]).trim();
		}
		if (format.isEmpty()) {
			format = DEFAULT_FORMAT;
		}
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Any Date, such as a Timestamp or a date-only java.sql.Date, is returned unchanged. Any
		// other value is parsed from its untrimmed string form.
		if (value instanceof Date) {
			return value;
		}
		String input = (value + "");
		if (input.isEmpty()) {
			return nullValue(); 
		}
		try {
			// SimpleDateFormat would read the default pattern's six-digit fraction as milliseconds,
			// so that text is read in the JDBC timestamp form, whose fraction is of a second.
			if (DEFAULT_FORMAT.equals(format)) {
				return new Date(Timestamp.valueOf(input).getTime());
			}
			return Helper.Formatter.getSimpleDateFormat(format).parse(input);
		} catch (Exception e) {
			// Parse failures are rethrown wrapped by FrameworkUtil.
			throw FrameworkUtil.exception(e);
		}
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Date.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return null;
	}
	
	@Override
	protected Converter newInstance(Class<?> type, Object ...args) {
		return new DateConverter(type, args);
	}
	
}
