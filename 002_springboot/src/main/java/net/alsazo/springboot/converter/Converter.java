package net.alsazo.springboot.converter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;

import org.hibernate.type.Type;

/**
 * <b>Converter</b>, superclass.
 * 
 *
 */
public abstract class Converter {
	
	static final DataMapper mapper = new DataMapperImpl();
	
	/**
	 * Null when built with the no-argument constructor; configured instances come from
	 * newInstance.
	 */
	private final Class<?> type;
	/**
	 * Stored as passed, so an explicit null varargs array stays null; the no-argument constructor
	 * uses an empty array.
	 */
	private final Object[] args; 
	
	protected Converter() {
		this.type = null;
		this.args = new Object[0];
	}
	
	protected Converter(Class<?> type, Object... args) {
		this.type = type;
		this.args = args;
	}
	
	/**
	 * Get Class of non primitive Type (can be null).
	 * 
	 * @return
	 */
	public Class<?> getType() {
		return type;
	}
	
	/**
	 * Get args used to create Converter instance.
	 * 
	 * @return
	 */
	protected Object[] getArgs() {
		return args;
	}
	
	/**
	 * Get Hibernate Type
	 * 
	 * @return
	 */
	public abstract Type getHibernateType();
	
	
	/**
	 * Get object value based on type for non null `value`.
	 * 
	 * @param value
	 * 
	 * @return
	 */
	protected abstract Object valueOf(Object value);
	
	
	/**
	 * Is supported `type`.
	 * 
	 * @param type
	 * 
	 * @return
	 */
	protected abstract boolean isSupported(Class<?> type);
	
	
	/**
	 * Get null value
	 * 
	 * @return
	 */
	protected abstract Object nullValue();
	
	
	/**
	 * Create Converter instance based on param.
	 * 
	 * @param type
	 * @param args: Object[], optional
	 * 
	 * @return
	 */
	protected abstract Converter newInstance(Class<?> type, Object... args);
	
	/**
	 * Get object value based on type.
	 * 
	 * @param value
	 * 
	 * @return
	 */
	public Object convert(Object value) {
		// Null input never reaches valueOf, so subclasses control the null result only through
		// nullValue.
		if (value == null) {
			return nullValue();
		}
		if (type != null && type.equals(value.getClass())) {
			return value;
		}
		// Every non-null value not returned above goes through the subclass conversion.
		return valueOf(value);
	}
	
	
	/**
	 * Create new instance Converter of `type` and args
	 * @param type
	 * @param args: Object[], optional
	 * 
	 * @return
	 */
	public static Converter of(Class<?> type, Object... args) {
		// Lookup and creation are left to Helper; args are passed on unchanged.
		return Helper.getConverter(type, args);
	}
	
	/**
	 * Despite the name, this tests assignability: base must be type or a supertype of it, and null
	 * on either side fails. It throws rather than returning false.
	 */
	static void isEqual(Class<?> base, Class<?> type) {
		boolean equal = base != null && type != null && base.isAssignableFrom(type);
		if (!equal) {
			throw ErrorHelper.exception(() -> StringHelper.format("Unsupported converter for type: " + type));
		}
	}
	
	/**
	 * Get <u>boolean</u> status if converter instance of {@link EntityConverter} or not.
	 * 
	 * @param converter
	 * 
	 * @return
	 */
	public static boolean isEntity(Converter converter) {
		return ObjectHelper.isInstance(EntityConverter.class, converter);
	}
	
	/**
	 * Get <u>boolean</u> status if converter instance of {@link CollectionConverter} or not.
	 * 
	 * @param converter
	 * 
	 * @return
	 */
	public static boolean isCollection(Converter converter) {
		return ObjectHelper.isInstance(CollectionConverter.class, converter);
	}	
	
	/**
	 * Get <u>boolean</u> status if converter instance of {@link ByteArrayConverter} or {@link PrimitiveByteArrayConverter} or not.
	 * 
	 * @param converter
	 * 
	 * @return
	 */
	public static boolean isByteArray(Converter converter) {
		// Both the boxed and the primitive byte-array converter count as byte arrays.
		return ObjectHelper.isInstance(PrimitiveByteArrayConverter.class, converter) || ObjectHelper.isInstance(ByteArrayConverter.class, converter);
	}
	
	/**
	 * Get <u>boolean</u> status if converter instance of {@link EnumConverter} or not.
	 * 
	 * @param converter
	 * 
	 * @return
	 */
	public static boolean isEnum(Converter converter) {
		return ObjectHelper.isInstance(EnumConverter.class, converter);
	}
}
