/*
 * Converts any object to a byte array by handing it to a BinarySerializer. The serializer comes
 * from the third construction parameter or, when that is absent or of another type, from
 * FrameworkHelper.defaultBinarySerializer().
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code byte[]}.<br/>
 * Dengan menggunakan {@linkplain  net.alsazo.springboot.serializer.BinarySerializer BinarySerializer}.<br/>
 * <b>PARAMETERS:</b>
 * <ul>
 *  <li>BinarySerializer serializer, [nullable], <span style='font-style: italic'>default</span> = {@code FrameworkHelper.defaultBinarySerializer()}</li>
 * </ul> 
 * 
 *
 */
final class PrimitiveByteArrayConverter extends Converter {
	private static final Type TYPE = DataType.Binary;
	
	/**
	 * Set once by the private constructor; it stays null in instances made with the no-argument
	 * constructor.
	 */
	private BinarySerializer binarySerializer;
	
	protected PrimitiveByteArrayConverter() {}
	
	@SuppressWarnings("unchecked")
	private PrimitiveByteArrayConverter(Class<?> type, Object... parameters) {
		super(type, parameters);		
		isEqual(byte[].class, type);
		// Only index 2 is read and the first two parameters are ignored here, so fewer than three
		// parameters selects the default serializer.
		if (parameters != null && parameters.length > 2 && ObjectHelper.isInstance(BinarySerializer.class, parameters[2])) {
			binarySerializer = (BinarySerializer)parameters[2];
		}
		if (binarySerializer == null) {
			binarySerializer = FrameworkHelper.defaultBinarySerializer();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object valueOf(Object source) {
		// The serializer receives the runtime class of the source, so a null source fails at
		// getClass() before any serialization.
		return binarySerializer.serialize(source.getClass(), source);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return byte[].class.isAssignableFrom(type);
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
		return new PrimitiveByteArrayConverter(type, parameters);
	}

}
