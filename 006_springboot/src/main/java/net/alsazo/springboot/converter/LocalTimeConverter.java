/*
 * Converts values to LocalTime using one pattern, taken from the first parameter or defaulting to
 * HH:mm:ss. The constructor compiles the pattern once into a DateTimeFormatter. A Date is first
 * rendered with a SimpleDateFormat built from the same pattern and then parsed back. Any other
 * source is parsed from its string form.
 */
package net.alsazo.springboot.converter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.time.LocalTime LocalTime}.<br/>
 * <b>PARAMETERS:</b>
 * <ul>
 *  <li>STRING pattern [nullable], <span style='font-style: italic'>default</span> = 'HH:mm:ss'.</li>
 * </ul>
 * 
 *
 */
final class LocalTimeConverter extends Converter {
	private static final Type TYPE = DataType.LocalTime;
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalTimeConverter() {}
	
	private LocalTimeConverter(Class<?> type, Object... parameters) {
		super(type, parameters);		
		isEqual(LocalTime.class, type);
		pattern = "";
		if (parameters != null && parameters.length > 0 && ObjectHelper.isInstance(String.class, parameters[0])) {
			pattern = ((String)parameters[0]).trim();
		}
		if (pattern.isEmpty()) {
			pattern = "HH:mm:ss";
		}
		formatter = DateTimeFormatter.ofPattern(pattern);
	}
	
	@Override
	protected Object valueOf(Object source) {
		// Example: with the default pattern, a Date at 13:05:09 renders as "13:05:09" and parses
		// to 13:05:09. The pattern letters must mean the same thing to both formatter classes.
		if (ObjectHelper.isInstance(Date.class, source)) {
			String timeStr = Helper.Formatter.getSimpleDateFormat(pattern).format((Date)source);
			return LocalTime.parse(timeStr, formatter);
		}
		// The text is not trimmed. A null source becomes "null", which goes to the parser rather
		// than to nullValue.
		String timeStr = source + "";
		if (timeStr.isEmpty()) {
			return nullValue();
		}
		return LocalTime.parse(timeStr, formatter);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return LocalTime.class.isAssignableFrom(type);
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
		return new LocalTimeConverter(type, parameters);
	}

}
