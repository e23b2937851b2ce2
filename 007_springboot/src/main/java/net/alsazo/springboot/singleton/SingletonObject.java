package net.alsazo.springboot.singleton;

/**
 * Object singleton.
 */
public final class SingletonObject {
	
	private final Object object;
	/**
	 * The array is held as passed, so changing it afterwards changes what later getSingleton calls
	 * compare against.
	 */
	private final Object[] validations;
	/**
	 * May be null. The handler then skips the callback when the object is replaced.
	 */
	private final SingletonDestroyable destroyable;
	
	private SingletonObject(
		Object object, 
		Object[] validations, 
		SingletonDestroyable destroyable
	) {
		this.object			= object;
		this.validations 	= validations;
		this.destroyable	= destroyable;
	}
	
	/**
	 * Membuat class instance.
	 * @param object the object
	 * @param validations value untuk validasi
	 * @param destroyable destroyable handler
	 * @return instance class
	 */
	public static SingletonObject of(Object object, Object[] validations, SingletonDestroyable destroyable) {
		return new SingletonObject(object, validations, destroyable);
	}
	
	/**
	 * Membuat class instance.
	 * @param object the object
	 * @param validations value untuk validasi
	 * @return instance class
	 */
	public static SingletonObject of(Object object, Object[] validations) {
		return new SingletonObject(object, validations, null);
	}
	
	/**
	 * Membuat class instance.
	 * @param object the object
	 * @return instance class
	 */
	public static SingletonObject of(Object object) {
		// Validations stay null here. Arrays.equals of a non-null array against null is false, so
		// SingletonHandlerImpl would never match such an entry.
		return new SingletonObject(object, null, null);
	}

	/**
	 * Mengembalikan object
	 * @return object
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * Mengembalikan object validation
	 * @return object validation
	 */
	public Object[] getValidations() {
		return validations;
	}

	/**
	 * Mengembalikan destroyable
	 * @return {@link net.alsazo.springboot.singleton.SingletonDestroyable}
	 */
	public SingletonDestroyable getDestroyable() {
		return destroyable;
	}
	
}
