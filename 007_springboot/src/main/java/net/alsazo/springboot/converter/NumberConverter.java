/*
 * Builds any Number subtype from the first trimmed argument by calling that type's String
 * constructor reflectively.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

import net.alsazo.springboot.util.BeanUtil;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class NumberConverter extends Converter {
	
	protected NumberConverter() {}
	
	public NumberConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Number.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		try {
			// A null type, as in Helper's prototype, or empty input gives null. Otherwise "12"
			// becomes 12 as an Integer or a BigDecimal, depending on the type.
			return getType() == null || value.isEmpty() ? null : getType().getConstructor(String.class).newInstance(value);
		} catch (Exception e) {
			// Types without a public String constructor, such as Number itself, fail here and are
			// wrapped.
			throw BeanUtil.exception(e);
		}
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

}
