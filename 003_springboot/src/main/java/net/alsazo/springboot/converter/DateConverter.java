package net.alsazo.springboot.converter;

import java.sql.Timestamp;
import java.util.Date;

import net.alsazo.springboot.helper.ErrorHelper;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.DateJavaType;
import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class DateConverter extends Converter {
	
	private static final BasicType<Date> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Date>(DateJavaType.INSTANCE, TimestampJdbcType.INSTANCE);
	}
	
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";
	
	private String format;
	
	protected DateConverter() {
		// prototype used by Helper for lookup
	}
	
	private DateConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Date.class, type);
		// args[0] is an optional pattern. A missing, non-String or blank value falls back to the
		// default below.
		format = ""; 
		if (args != null && args.length > 0 && args[0] instanceof String) {
			format = ((String)args[0]).trim();
		}
		if (format.isEmpty()) {
			format = DEFAULT_FORMAT;
		}
	}

	@Override
	protected Object valueOf(Object value) {
		// Any Date, such as a Timestamp or a date-only java.sql.Date, passes through unchanged.
		if (value instanceof Date) {
			return value;
		}
		// Not trimmed. The text must match the pattern exactly (the default one in its JDBC
		// timestamp form), and a parse failure is rethrown through ErrorHelper.
		String input = value + "";
		if (input.isEmpty()) {
			return nullValue();
		}
		try {
			// SimpleDateFormat would read the default pattern's six-digit fraction as milliseconds,
			// so that text is read in the JDBC timestamp form, whose fraction is of a second.
			if (DEFAULT_FORMAT.equals(format)) {
				return new Date(Timestamp.valueOf(input).getTime());
			}
			// The formatter comes from the per-context cache, not a new instance per call.
			return Helper.Formatter.getSimpleDateFormat(format).parse(input);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new DateConverter(type, args);
	}

}
