package net.alsazo.springboot.helper;

import java.lang.reflect.Array;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.alsazo.springboot.object.Message;

/**
 * Static-only utility. The private constructor blocks instantiation.
 */
public final class ErrorHelper {
	private ErrorHelper() {}

	/**
	 * Cek dari daftar tipe error
	 * @param types Collection Class Throwable
	 * @param ex Throwable
	 * @param deep int
	 * @return boolean
	 */
	public static boolean hasTypes(Collection<Class<? extends Throwable>> types, Throwable ex,	int deep) {
		int i = 0;
		Throwable current = ex;
		// A deep of 0 or less walks the whole cause chain. Otherwise at most deep throwables are
		// checked, counting ex itself, so deep 1 checks only ex. contains() compares exact
		// classes, so subclasses of a listed type do not match.
		while (current != null && (deep <= 0 || i < deep)) {
			if (types.contains(current.getClass())) {
				return true;
			}
			current = current.getCause();
			i++;
		}
		return false;
	}
	
	/**
	 * Cek dari daftar tipe error
	 * @param types Collection Class Throwable
	 * @param ex Throwable
	 * @return boolean
	 */
	public static boolean hasTypes(Collection<Class<? extends Throwable>> types, Throwable ex) {
		return hasTypes(types, ex, 0);
	}
	
	/**
	 * Cek dari tipe error
	 * @param type Class Throwable
	 * @param ex Throwable
	 * @param deep int
	 * @return boolean
	 */
	public static boolean hasType(Class<? extends Throwable> type, Throwable ex, int deep) {
		return hasTypes(Arrays.asList(type), ex, deep);
	}
	
	/**
	 * Cek dari tipe error
	 * @param type Class Throwable
	 * @param ex Throwable
	 * @return boolean
	 */
	public static boolean hasType(Class<? extends Throwable> type, Throwable ex) {
		return hasTypes(Arrays.asList(type), ex, 0);
	}
	
	/**
	 * Get error
	 * @param ex Throwable
	 * @return List of Message
	 */
	public static List<Message> getErrors(Throwable ex) {
		return getErrors(ex, 0, false);
	}
	
	/**
	 * Get error
	 * @param ex Throwable
	 * @param deep int
	 * @return List of Message
	 */
	public static List<Message> getErrors(Throwable ex, int deep) {
		return getErrors(ex, deep, false);
	}
	
	/**
	 * Get error
	 * @param ex Throwable
	 * @param isCheckSql boolean
	 * @return List of Message
	 */
	public static List<Message> getErrors(Throwable ex, boolean isCheckSql) {		
		return getErrors(ex, 0, isCheckSql);
	}
	
	/**
	 * Get error
	 * @param ex Throwable
	 * @param deep int
	 * @param isCheckSql boolean
	 * @return List of Message
	 */
	public static List<Message> getErrors(Throwable ex, int deep, boolean isCheckSql) {
		// Produces one message per throwable in the chain, using the same deep rule as hasTypes.
		List<Message> errors = new ArrayList<>();
		int i = 0;
		Throwable current = ex;
		while (current != null && (deep <= 0 || i < deep)) {
			// With isCheckSql set, the first integrity violation whose text has one of these
			// phrases discards everything collected so far and returns a single SQL-DUPLICATE or
			// SQL-NOTNULL message. Other violations stay ordinary entries.
			if (isCheckSql && ObjectHelper.isInstance(SQLIntegrityConstraintViolationException.class, current)) {
				String errmsg = current.getMessage();
				if (errmsg.indexOf("Duplicate entry") != -1) {
					errors.clear();
					errors.add(Message.of("SQL-DUPLICATE", errmsg));
					return errors;
				} else if (errmsg.indexOf("cannot be null") != -1) {
					errors.clear();
					errors.add(Message.of("SQL-NOTNULL", errmsg));
					return errors;
				}
			}
			// The code carries the depth, so a three-level chain gives ERR-0, ERR-1 and ERR-2.
			errors.add(Message.of("ERR-" + i, current.getMessage()));
			current = current.getCause();
			i++;
		}
		return errors;
	}
	
	/**
	 * Runtime exception
	 * @param error Throwable
	 * @return RuntimeException
	 */
	public static RuntimeException exception(Throwable error) {
		return new RuntimeException(error);
	}
	
	/**
	 * Runtime exception
	 * @param message Callable
	 * @return RuntimeException
	 */
	public static RuntimeException exception(Callable<? extends CharSequence> message) {
		// If producing the message throws, the returned exception wraps that failure instead of
		// carrying the message.
		try {
			return new RuntimeException(message.call().toString());
		} catch (Exception ex) {
			return new RuntimeException(ex);
		}
	}
	
	/**
	 * Throw error
	 * @param error Throwable
	 */
	public static void throwError(Throwable error) {
		// A null error does nothing. Any other error, even a RuntimeException, is wrapped in a new
		// RuntimeException.
		if (error != null) {
			throw ErrorHelper.exception(error);
		}
	}
	
	/**
	 * Throw error jika bernilai true
	 * @param isTrue boolean
	 * @param error Supplier Throwable
	 */
	public static void throwIf(boolean isTrue, Supplier<? extends Throwable> error) {
		// A null supplier disables the check even when isTrue holds. The supplier runs only when
		// throwing, and if it returns null nothing is thrown.
		if (isTrue && error != null) {
			throwError(error.get());
		}
	}
	
	/**
	 * Throw error jika bernilai true
	 * @param isTrue boolean
	 * @param message Callable CharSequence
	 */
	public static void throwIf(boolean isTrue, Callable<? extends CharSequence> message) {
		// The message is built only when the condition holds.
		if (isTrue && message != null) {
			throw exception(message);
		}
	}
	
	/**
	 * Throw error jika null
	 * @param object Object
	 * @param error Supplier Throwable
	 */
	public static void throwNull(Object object, Supplier<? extends Throwable> error) {
		throwIf(null == object, error);
	}
	
	/**
	 * Throw error jika null
	 * @param object Object
	 * @param message Callable CharSequence
	 */
	public static void throwNull(Object object, Callable<? extends CharSequence> message) {
		throwIf(null == object, message);
	}
	
	/**
	 * Throw error jika blank
	 * @param charSequence CharSequence
	 * @param error Supplier Throwable
	 */
	public static void throwBlank(CharSequence charSequence, Supplier<? extends Throwable> error) {
		throwIf(StringHelper.isBlank(charSequence), error);
	}
	
	/**
	 * Throw error jika blank
	 * @param charSequence CharSequence
	 * @param message Callable CharSequence
	 */
	public static void throwBlank(CharSequence charSequence, Callable<? extends CharSequence> message) {
		throwIf(StringHelper.isBlank(charSequence), message);
	}
	
	/**
	 * Cek kosong
	 * @param object Object
	 * @return boolean
	 */
	private static boolean isEmpty(Object object) {
		// Null counts as empty. Char sequences, collections, maps and arrays are empty at length
		// zero, and any other object is never empty.
		boolean empty = (object == null);
		if (!empty) {
			if (ObjectHelper.isInstance(CharSequence.class, object)) {
				empty = StringHelper.isEmpty((CharSequence) object);
			} else if (ObjectHelper.isInstance(Collection.class, object)) {
				empty = ((Collection<?>) object).isEmpty();
			} else if (ObjectHelper.isInstance(Map.class, object)) {
				empty = ((Map<?,?>) object).isEmpty();
			} else if (object.getClass().isArray()) {
				empty = Array.getLength(object) == 0;
			} else if (ObjectHelper.isInstance(Properties.class, object)) {
				empty = ((Properties) object).isEmpty();
			}
		}
		return empty;
	}
	
	/**
	 * Throw error jika kosong
	 * @param object Object
	 * @param error Supplier Throwable
	 */
	public static void throwEmpty(Object object, Supplier<? extends Throwable> error) {
		throwIf(isEmpty(object), error);
	}
	
	/**
	 * Throw error jika kosong
	 * @param object Object
	 * @param message Callable CharSequence
	 */
	public static void throwEmpty(Object object, Callable<? extends CharSequence> message) {
		throwIf(isEmpty(object), message);
	}
	
	/**
	 * Throw error jika elemen ada yang null
	 * @param object Object
	 * @param error Supplier Throwable
	 */
	public static void throwElementNull(Object object, Supplier<? extends Throwable> error) {
		// A null supplier skips every check, including the null check on object itself.
		if (error != null) {
			throwNull(object, error);
			if (object.getClass().isArray()) {
				int length = Array.getLength(object);
				for (int index = 0; index < length; index++) {
					throwNull(Array.get(object, index), error);
				}
			} else if (ObjectHelper.isAssignable(Collection.class, object)) {
				@SuppressWarnings("rawtypes") Collection elements = (Collection) object;
				for (Object element : elements) {
					throwNull(element, error);
				}
			} else if (ObjectHelper.isInstance(Map.class, object)) {
				// Only map values are checked, so null keys pass.
				@SuppressWarnings("rawtypes") Map map = (Map) object;
				for (Object element : map.values()) {
					throwNull(element, error);
				}
			} else {
				// Any other type goes to throwElementNull0, which only inspects Properties values.
				throwElementNull0(object, error);
			}
		}
	}
	
	/**
	 * Throw error jika elemen ada yang null
	 * @param object Object
	 * @param error Supplier Throwable 
	 */
	public static void throwElementNull0(Object object, Supplier<? extends Throwable> error) {
		// Every type other than Properties returns without a check.
		if (ObjectHelper.isInstance(Properties.class, object)) {
			Properties properties = (Properties) object;
			for (Object element : properties.values()) {
				throwNull(element, error);
			}
		} 
	}
	
	/**
	 * Throw error jika elemen ada yang null
	 * @param object object
	 * @param message Callable CharSequence
	 */
	public static void throwElementNull(Object object, Callable<? extends CharSequence> message) {
		if (message != null) {
			// The Throwable is built only once a null is found, and throwError wraps it in a
			// RuntimeException. If message.call() fails, that failure is thrown wrapped instead.
			throwElementNull(object, () -> {
				try {
					return new Throwable(message.call().toString());
				} catch (Exception ex) {
					throw exception(ex);
				}
			});
		}
	}
	
}
