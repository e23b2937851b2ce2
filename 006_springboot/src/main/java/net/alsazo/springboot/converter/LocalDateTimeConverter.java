package net.alsazo.springboot.converter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.time.LocalDateTime LocalDateTime}.<br/>
 * <b>PARAMETERS:</b>
 * <ul>
 *  <li>STRING pattern [nullable], <span style='font-style: italic'>default</span> = 'yyyy-MM-dd HH:mm:ss.SSSSSS'.</li>
 * </ul>
 * 
 *
 */
final class LocalDateTimeConverter extends Converter {
	private static final Type TYPE = DataType.LocalDateTime;
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalDateTimeConverter() {}
	
	private LocalDateTimeConverter(Class<?> type, Object... parameters) {
		super(type, parameters);		
		isEqual(LocalDateTime.class, type);
		pattern = "";
		// Only a String first parameter sets the pattern. A missing, non-String or blank value
		// falls back to the six-digit-fraction default.
		if (parameters != null && parameters.length > 0 && ObjectHelper.isInstance(String.class, parameters[0])) {
			pattern = ((String)parameters[0]).trim();
		}
		if (pattern.isEmpty()) {
			pattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";
		}
		formatter = DateTimeFormatter.ofPattern(pattern);
	}
	
	@Override
	protected Object valueOf(Object source) {
		// A Date is converted in the system default zone, formatted with the same pattern and then
		// parsed back with the same DateTimeFormatter.
		if (ObjectHelper.isInstance(Date.class, source)) {
			String dateStr = formatter.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date)source).getTime()), ZoneId.systemDefault()));
			return LocalDateTime.parse(dateStr, formatter);
		}
		String dateStr = source + "";
		// Only an exactly empty string maps to null. The text is not trimmed, so surrounding
		// spaces reach the parser.
		if (dateStr.isEmpty()) {
			return nullValue();
		}
		return LocalDateTime.parse(dateStr, formatter);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return LocalDateTime.class.isAssignableFrom(type);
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
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new LocalDateTimeConverter(type, parameters);
	}

}
