package net.alsazo.springboot.helper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static reflection and value helpers. Each "safe" variant returns null or false where its plain
 * counterpart throws through ErrorHelper.exception.
 */
public final class ObjectHelper {
	
	private ObjectHelper() {}

	/**
	 * Each handle is null when the running JDK lacks that method, and getClassLoader(1) or
	 * getClassLoader(2) then returns null. getBuiltinAppClassLoader is looked up as a declared
	 * method because getMethod finds only public ones.
	 */
	private static final Method getPlatformClassLoader	= safeMethodOf(ClassLoader.class, "getPlatformClassLoader");
	private static final Method getAppClassLoader		= safeDeclaredMethodOf(ClassLoader.class, "getBuiltinAppClassLoader");

	static {
		// Failures are swallowed so that class initialization never aborts. That covers a null
		// handle, which setAccessible rejects, and module access being denied.
		try {
			setAccessible(getPlatformClassLoader, true);
		} catch (Exception ignored) {
			// ignored
		}
		try {
			setAccessible(getAppClassLoader, true);
		} catch (Exception ignored) {
			// ignored
		}	
	}
	
	/**
	 * Dapatkan hasil eksekusi callable.
	 * @param <T> <code>Type</code>.
	 * @param callable Callable.
	 * @return Hasil.
	 */
	public static <T> T valueOf(Callable<T> callable) {
		try	{
			// A null callable yields null. A checked exception from call() is rethrown through
			// ErrorHelper.exception, so callers need no throws clause.
			return (callable != null) ? callable.call() : null; 
		} 
		catch (Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Karakter untuk boolean <b>true</b>.
	 */
	public static final Character TRUE = 'Y';
	
	/**
	 * Karakter untuk boolean <b>false</b>.
	 */
	public static final Character FALSE = 'N';
	
	/**
	 * Apakah karakter merupakan boolean <b>true</b> ?.
	 * @param character Karakter.
	 * @return Boolean.
	 */
	public static boolean isTrue(Character character) {
		// Null reads as false. Only 'Y' and 'N' are accepted, and any other character throws.
		if (character == null) {
			return false;
		}
		if (TRUE.equals(character)) {
			return true;
		} else if (FALSE.equals(character)) {
			return false;
		} else {
			throw ErrorHelper.exception(() -> "Undefined boolean character: " + character);
		}
	}
	
	public static Character characterOf(Boolean value) {
		// Null maps to 'N' just like FALSE, so isTrue(characterOf(null)) is false.
		return Boolean.TRUE.equals(value) ? TRUE : FALSE;
	}
	
	/**
	 * Dapatkan nilai <b>EMPTY</b>.
	 * @return Instance.
	 */
	public static byte[] emptyBinary() {
		return BINARY_EMPTY;
	}

	/**
	 * Apakah binary merupakan nilai <b>EMPTY</b> ?.
	 * @param binary Binary.
	 * @return Boolean.
	 */
	public static boolean isEmptyBinary(byte[] binary) {
		// This is an identity check: only the array handed out by emptyBinary() matches, and a
		// fresh new byte[0] does not.
		return BINARY_EMPTY == binary;
	}

	/**
	 * Dapatkan nilai <b>MIN</b>.
	 * @return Instance.
	 */
	public static byte[] minBinary() {
		// The shared instance is returned, so a caller that writes to it changes what isMinBinary
		// matches for everyone.
		return BINARY_MIN;
	}

	/**
	 * Apakah binary merupakan nilai <b>MIN</b> ?.
	 * @param binary Binary.
	 * @return Boolean.
	 */
	public static boolean isMinBinary(byte[] binary) {
		// Unlike isEmptyBinary this compares content, so any one-byte array holding 0 matches.
		return (binary != null) && (binary.length == 1) && (binary[0] == BINARY_MIN[0]);
	}
	
	/**
	 * Gunakan value, jika null maka gunakan defaultValue.
	 * @param <T> <code>Type</code>.
	 * @param value Value.
	 * @param defaultValue Nilai default.
	 * @return Nilai.
	 */
	public static <T> T useOrDefault(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Gunakan value, jika null maka gunakan nilai dari callable.
	 * @param <T> <code>Type</code>.
	 * @param value Value.
	 * @param defaultValue Default callable.
	 * @return Nilai.
	 */
	public static <T> T useOrDefault(T value, Callable<T> defaultValue) {
		// The callable runs only when value is null.
		return (value != null) ? value : valueOf(defaultValue);
	}
	
	/**
	 * Jika kondisi boolean <b>true</b>, maka gunakan nilai <b>true</b> 
	 * jika tidak gunakan nilai <b>false</b>.
	 * @param <T> <code>Type</code>.
	 * @param isTrue Kondisi boolean.
	 * @param optTrue Nilai jika kondisi <b>true</b>.
	 * @param optFalse Nilai jika kondisi <b>false</b>.
	 * @return Nilai <b>optTrue</b> atau <b>optFalse</b>. 
	 */
	public static <T> T useOrElse(boolean isTrue, T optTrue, T optFalse) {
		return isTrue ? optTrue : optFalse;
	}
	
	/**
	 * Jika kondisi boolean <b>true</b>, maka gunakan nilai <b>true</b> 
	 * jika tidak gunakan nilai <b>false</b>.
	 * @param <T> <code>Type</code>.
	 * @param isTrue Kondisi boolean.
	 * @param optTrue Nilai jika kondisi <b>true</b>.
	 * @param optFalse Nilai jika kondisi <b>false</b>.
	 * @return Nilai <b>optTrue</b> atau <b>optFalse</b>. 
	 */
	public static <T> T useOrElse(boolean isTrue, T optTrue, Callable<T> optFalse) {
		return isTrue ? optTrue : valueOf(optFalse);
	}
	
	/**
	 * Jika kondisi boolean <b>true</b>, maka gunakan nilai <b>true</b> 
	 * jika tidak gunakan nilai <b>false</b>.
	 * @param <T> <code>Type</code>.
	 * @param isTrue Kondisi boolean.
	 * @param optTrue Nilai jika kondisi <b>true</b>.
	 * @param optFalse Nilai jika kondisi <b>false</b>.
	 * @return Nilai <b>optTrue</b> atau <b>optFalse</b>. 
	 */
	public static <T> T useOrElse(boolean isTrue, Callable<T> optTrue, Callable<T> optFalse) {
		// Only the selected callable is invoked, and a null one yields null.
		return isTrue ? valueOf(optTrue) : valueOf(optFalse);
	}
	
	/**
	 * Callable alternatif.
	 * @param <T> <code>Type</code>.
	 * @param isTrue Boolean.
	 * @param optTrue Callable jika <b>true</b>.
	 * @param optFalse Callable jika <b>false</b>.
	 * @return Nilai.
	 */
	public static <T> T callOrElse(boolean isTrue, Callable<T> optTrue, Callable<T> optFalse) {
		return isTrue ? valueOf(optTrue) : valueOf(optFalse); 
	}
	
	/**
	 * Runable alternatif.
	 * @param isTrue Boolean.
	 * @param optTrue Runnable jika <b>true</b>.
	 * @param optFalse Runnable jika <b>false</b>.
	 */
	public static void runOrElse(boolean isTrue, Runnable optTrue, Runnable optFalse) {
		if (isTrue) {
			if (optTrue != null) {
				optTrue.run();
			}
		} else {
			if (optFalse != null) {
				optFalse.run();
			}
		}
	}
	
	/**
	 * Panggil callable jika kondisi true.
	 * @param <T> <code>Type</code>.
	 * @param isTrue Boolean.
	 * @param callable Callable.
	 * @return Nilai.
	 */
	public static <T> T callIf(boolean isTrue, Callable<T> callable) {
		// When the condition is false the callable is not invoked and the result is null.
		return isTrue ? valueOf(callable) : null;
	}
	
	/**
	 * Jalankan runnable jika kondisi true.
	 * @param isTrue Boolean.
	 * @param runnable Runnable.
	 */
	@SuppressWarnings("squid:S1215")
	public static void runIf(boolean isTrue, Runnable runnable) {
		if (isTrue && runnable != null) {
			runnable.run();
		}
	}
	
	/**
	 * Dapatkan n class dari class name.
	 * @param <T> <code>Type</code>.
	 * @param name Class name.
	 * @param initialize Class diinisialisasi atau tidak.
	 * @param loader Class loader.
	 * @return Class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name, boolean initialize, ClassLoader loader) {
		try {
			return (Class<T>) Class.forName(name, initialize, loader);
		} 
		catch (NoClassDefFoundError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan class dari class name.
	 * @param <T> <code>Type</code>.
	 * @param name Class name.
	 * @return Class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name) {
		try {
			return (Class<T>) Class.forName(name);
		} 
		catch (NoClassDefFoundError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan safe class dari class name.
	 * @param <T> <code>Type</code>. 
	 * @param name Class name.
	 * @param initialize Class diinisialisasi atau tidak.
	 * @param loader Class loader.
	 * @return Class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> safeClassOf(String name, boolean initialize, ClassLoader loader) {
		try {
			return (Class<T>) Class.forName(name, initialize, loader);
		} catch (NoClassDefFoundError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan safe class path. 
	 * @param <T> <code>Type</code>.
	 * @param name Class name.
	 * @return Class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> safeClassOf(String name) {
		// Loaders are tried in order, and the first hit wins: the caller's loader via
		// Class.forName, then the thread context loader, then this class's loader, then the system
		// loader. The result is null when none finds the name.
		Class<T> classX = null;
		try {
			classX = (Class<T>) Class.forName(name);
		} 
		catch (NoClassDefFoundError | Exception ex) {
			// ignored
		}
		if (classX != null) {
			return classX;
		}
		// The later attempts always initialize the class, so its static initializers may run here.
		classX = safeClassOf(name, true, Thread.currentThread().getContextClassLoader());
		if (classX != null) {
			return classX;
		}
		classX = safeClassOf(name, true, ObjectHelper.class.getClassLoader());
		if (classX != null) {
			return classX;
		}
		classX = safeClassOf(name, true, ClassLoader.getSystemClassLoader());
		return classX;
	}
	
	/**
	 * Dapatkan method dari path.
	 * @param claxx Class.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method methodOf(Class<?> claxx, String name, Class<?>... paramTypes) {
		try {
			// getMethod sees only public methods, including inherited ones. A null or empty
			// paramTypes selects the no-arg overload.
			return claxx.getMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan method dari class path.
	 * @param path Class path.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method methodOf(String path, String name, Class<?>... paramTypes) {
		try {
			Class<?> claxx = Class.forName(path);
			return claxx.getMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan safe method dari class.
	 * @param claxx Class.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method safeMethodOf(Class<?> claxx, String name, Class<?>... paramTypes) {
		try {
			return claxx.getMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			return null;
		}
		
	}
	
	/**
	 * Dapatkan safe method dari class path.
	 * @param path Class path.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method safeMethodOf(String path, String name, Class<?>... paramTypes) {
		try {
			Class<?> claxx = safeClassOf(path);
			// A missing class gives null without a lookup. Lookup failures inside the lambda come
			// back through valueOf's rethrow and end in this catch as null.
			return callIf((null != claxx), () -> claxx.getMethod(name, paramTypes));
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan method dari class, termasuk yang private.
	 * @param claxx Class.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method declaredMethodOf(Class<?> claxx, String name, Class<?>... paramTypes) {
		try {
			// getDeclaredMethod sees any visibility but only members declared on claxx itself, not
			// inherited ones.
			return claxx.getDeclaredMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan method dari class path, termasuk yang private.
	 * @param path Class path.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method declaredMethodOf(String path, String name, Class<?>... paramTypes) {
		try {
			Class<?> claxx = classOf(path);
			return claxx.getDeclaredMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
		
	}
	
	/**
	 * Dapatkan safe method dari class, termasuk private.
	 * @param claxx Class.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method safeDeclaredMethodOf(Class<?> claxx, String name, Class<?>... paramTypes) {
		try {
			return claxx.getDeclaredMethod(name, paramTypes);
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan method dari class path.
	 * @param path Class path.
	 * @param name Nama method.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @return Method.
	 */
	public static Method safeDeclaredMethodOf(String path, String name, Class<?>... paramTypes) {
		try {
			Class<?> claxx = safeClassOf(path);
			return callIf((null != claxx), () -> claxx.getDeclaredMethod(name, paramTypes));
		} 
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			return null;
		}
	}

	/**
	 * Panggil method.
	 * @param <T> <code>Type</code>.
	 * @param method Method.
	 * @param instance Instance, jika method static bisa bernilai null.
	 * @param args Arguments method.
	 * @return Hasil.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Method method, Object instance, Object... args) {
		try {
			// Failures are wrapped through ErrorHelper.exception, including an exception thrown by
			// the target method itself.
			return (T) method.invoke(instance, args);
		}
		catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Panggil safe method.
	 * @param <T> <code>Type</code>.
	 * @param method Method.
	 * @param instance Instance, jika method static bisa bernilai null.
	 * @param args Arguments method.
	 * @return Hasil.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T safeInvokeMethod(Method method, Object instance, Object... args) {
		// The method is made accessible before the call, and it stays accessible afterwards. Any
		// failure, including one thrown by the target, returns null, so null cannot be told apart
		// from a method that returned null.
		return callIf((method != null), () -> {
			try {
				setAccessible(method, true);
				return (T) method.invoke(instance, args);
			} catch (NoClassDefFoundError | NoSuchMethodError | Exception ex) {
				return null;
			}
		});
	}
	
	/**
	 * Dapatkan field dari path.
	 * @param claxx Class.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field fieldOf(Class<?> claxx, String name) {
		try {
			// getField sees only public fields, including inherited ones.
			return claxx.getField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan field dari class path.
	 * @param path Class path.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field fieldOf(String path, String name) {
		try {
			Class<?> claxx = classOf(path);
			return claxx.getField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan safe field dari class.
	 * @param claxx Class.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field safeFieldOf(Class<?> claxx, String name) {
		try {
			return claxx.getField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			return null;
		}
		
	}
	
	/**
	 * Dapatkan safe field dari class path.
	 * @param path Class path.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field safeFieldOf(String path, String name) {
		try {
			Class<?> claxx = safeClassOf(path);
			return callIf((null != claxx), () -> claxx.getField(name));
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan field dari class, termasuk yang private.
	 * @param claxx Class.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field declaredFieldOf(Class<?> claxx, String name) {
		try {
			return claxx.getDeclaredField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan field dari class path, termasuk yang private.
	 * @param path Class path.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field declaredFieldOf(String path, String name) {
		try {
			Class<?> claxx = classOf(path);
			return claxx.getDeclaredField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan safe field dari class, termasuk private.
	 * @param claxx Class.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field safeDeclaredFieldOf(Class<?> claxx, String name) {
		try {
			return claxx.getDeclaredField(name);
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan safe field dari class path.
	 * @param path Class path.
	 * @param name Field name.
	 * @return Field.
	 */
	public static Field safeDeclaredFieldOf(String path, String name) {
		try {
			Class<?> claxx = safeClassOf(path);
			return callIf((null != claxx), () -> claxx.getDeclaredField(name));
		} 
		catch (NoClassDefFoundError | NoSuchFieldError | Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dapatkan instance baru.
	 * @param <T> <code>Type</code>.
	 * @param claxx Class.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor..
	 * @return Instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class claxx, Class[] paramTypes, Object... args) {
		try	{
			// getConstructor finds only public constructors, and paramTypes must match the
			// declared parameter types exactly.
			return (T) claxx.getConstructor(paramTypes).newInstance(args);
		}
		catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan instance baru.
	 * @param <T> <code>Type</code>.
	 * @param claxx Class.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T newInstance(Class claxx, Object... args) {
		// Parameter types come from the arguments' runtime classes. For example, an argument of 5
		// gives Integer.class, so a constructor declared as (int), or one taking an interface or
		// supertype, is not found. Null args selects the no-arg constructor.
		Class[] paramTypes = null;
		if (args != null) {
			paramTypes = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				// A null element throws NullPointerException here, outside the try, so it is not
				// wrapped.
				paramTypes[i] = args[i].getClass();
			}
		}
		return newInstance(claxx, paramTypes, args);
	}
	
	/**
	 * Dapatkan instance baru.
	 * @param <T> <code>Type</code>.
	 * @param className Class name.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T newInstance(String className, Class[] paramTypes, Object... args) {
		Class claxx = classOf(className);
		return newInstance(claxx, paramTypes, args);
	}
	
	/**
	 * Dapatkan instance baru.
	 * @param <T> <code>Type</code>.
	 * @param className Class name.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T newInstance(String className, Object... args) {
		Class claxx = classOf(className);
		return newInstance(claxx, args);
	}
	
	/**
	 * Dapatkan safe instance baru.
	 * @param <T> <code>Type</code>.
	 * @param claxx Class.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T safeNewInstance(Class claxx, Class[] paramTypes, Object... args) {
		if (claxx != null) {
			try {
				Constructor<T> constructor = claxx.getConstructor(paramTypes);
				// Because getConstructor returns only public constructors, this does not open up
				// non-public ones.
				setAccessible(constructor, true);
				return constructor.newInstance(args);
			}
			catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception ex) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Dapatkan safe instance baru.
	 * @param <T> <code>Type</code>.
	 * @param claxx Class.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T safeNewInstance(Class claxx, Object... args) {
		Class[] paramTypes = null;
		if (args != null) {
			paramTypes = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				// A null element gives null, since its type cannot be determined.
				if (args[i] == null) {
					return null;
				}
				paramTypes[i] = args[i].getClass();
			}
		}
		return safeNewInstance(claxx, paramTypes, args);
		
	}
	
	/**
	 * Dapatkan safe instance baru.
	 * @param <T> <code>Type</code>.
	 * @param className Class name.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T safeNewInstance(String className, Class[] paramTypes, Object... args) {
		Class claxx = safeClassOf(className);
		return safeNewInstance(claxx, paramTypes, args);
	}
	
	/**
	 * Dapatkan safe instance baru.
	 * @param <T> <code>Type</code>.
	 * @param className Class name.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T safeNewInstance(String className, Object... args) {
		Class claxx = safeClassOf(className);
		return safeNewInstance(claxx, args);
	}
	
	/**
	 * Panggil new instance sesuai tipe;
	 * jika <code>instance</code> bertype sama seperti <code>type</code>, maka instance tsb dikembalikan;
	 * jika <code>instance</code> bertype string, maka dibuat instance dari class dengan nama
	 * string tersebut, yang harus bertype <code>type</code>;
	 * selain itu maka akan dikembalikan null. 
	 * @param <T> <code>Type</code>.
	 * @param instance Nilai, baik berupa string atau instance yang sudah ada.
	 * @param type Class type.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T instanceOf(Object instance, Class type, Class[] paramTypes, Object... args) {
		// Order matters here. If type accepts a String, such as String, CharSequence or Object, a
		// String instance is returned as-is rather than treated as a class name.
		ErrorHelper.throwNull(type, () -> "type required");
		if (isInstance(type, instance)) {
			return (T) instance;
		}
		if (isInstance(String.class, instance)) {
			// The string is a class name, and the class is instantiated with paramTypes and args.
			T t = newInstance((String) instance, paramTypes, args);
			// The created object must be of type, otherwise this throws. The message reports both
			// classes.
			ErrorHelper.throwIf(!isInstance(type, t), () -> StringHelper.format("Invalid type: {} != {}", t.getClass(), type));
			return t;
		}
		// Anything else, including null, yields null.
		return null;
	}
	
	/**
	 * Panggil new instance sesuai tipe;
	 * jika <code>instance</code> bertype sama seperti <code>type</code>, maka instance tsb dikembalikan;
	 * jika <code>instance</code> bertype string, maka dibuat instance dari class dengan nama
	 * string tersebut, yang harus bertype <code>type</code>;
	 * selain itu maka akan dikembalikan null. 
	 * @param <T> <code>Type</code>.
	 * @param type Class type.
	 * @param paramTypes Class parameter, jika tidak ada null.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T instanceOf(Class type, Class[] paramTypes, Object... args) {
		return instanceOf(null, type, paramTypes, args);
	}
	
	/**
	 * Panggil new instance sesuai tipe;
	 * jika <code>instance</code> bertype sama seperti <code>type</code>, maka instance tsb dikembalikan;
	 * jika <code>instance</code> bertype string, maka dibuat instance dari class dengan nama
	 * string tersebut, yang harus bertype <code>type</code>;
	 * selain itu maka akan dikembalikan null. 
	 * @param <T> <code>Type</code>.
	 * @param instance Nilai, baik berupa string atau instance yang sudah ada.
	 * @param type Class type.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T instanceOf(Object instance, Class type, Object... args) {
		return instanceOf(instance, type, null, args);
	}
	
	/**
	 * Panggil new instance sesuai tipe;
	 * jika <code>instance</code> bertype sama seperti <code>type</code>, maka instance tsb dikembalikan;
	 * jika <code>instance</code> bertype string, maka dibuat instance dari class dengan nama
	 * string tersebut, yang harus bertype <code>type</code>;
	 * selain itu maka akan dikembalikan null. 
	 * @param <T> <code>Type</code>.
	 * @param type Class type.
	 * @param args Arguments untuk constructor.
	 * @return Instance.
	 */
	public static <T> T instanceOf(Class type, Object... args) {
		return instanceOf(null, type, null, args);
	}
	
	/**
	 * Memeriksa apakah instance dari tipe yang sama dengan tipe path.
	 * @param type Tipe path.
	 * @param instance Instance.
	 * @return Boolean.
	 */
	public static boolean isInstance(Class<?> type, Object instance) {
		ErrorHelper.throwNull(type, () -> "type required");
		// A null instance gives false.
		return type.isInstance(instance);
	}
	
	/**
	 * Memariksa apakah <code>subType</code> merupakan sub class atau 
	 * sub interface dari class atau interface <code>superType</code>.
	 * @param superType Super type.
	 * @param subType Sub type.
	 * @return Boolean.
	 */
	public static boolean isAssignable(Class<?> superType, Class<?> subType) {
		ErrorHelper.throwNull(superType, () -> "superType required");
		// A null subType gives false. The result is true when both types are the same class.
		return (subType != null) && superType.isAssignableFrom(subType);
	}
	
	/**
	 * Memariksa apakah class dari object merupakan (sub) class/interface
	 * dari <code>superType</code>.
	 * @param superType Super type.
	 * @param object Object.
	 * @return Boolean.
	 */
	public static boolean isAssignable(Class<?> superType, Object object) {
		ErrorHelper.throwNull(superType, () -> "superType required");
		// The object's runtime class is tested, not its declared type.
		Class<?> subType = ((object != null) ? object.getClass() : null);
		return isAssignable(superType, subType);
	}
	
	/**
	 * Set accessible.
	 * @param <T> <code>Type</code>.
	 * @param accessibleObject Accessible object (Constructor / Method / Field).
	 * @param accessible Accessible.
	 * @return Instance accessible object (Constructor / Method / Field).
	 */
	public static <T extends AccessibleObject> T setAccessible(T accessibleObject, boolean accessible) {
		ErrorHelper.throwNull(accessibleObject, () -> "AccessibleObject (Constructor / Method / Field) required");
		// This can still throw an unchecked exception when the module system denies access.
		accessibleObject.setAccessible(accessible);
		return accessibleObject;
	}
	
	
	/**
	 * Set nilai field.
	 * @param field Field.
	 * @param target Target.
	 * @param value Nilai.
	 */
	public static void setFieldValue(Field field, Object target, Object value) {
		ErrorHelper.throwNull(field, () -> "field required");
		ErrorHelper.throwNull(target, () -> "target required");
		try {
			// The field is not made accessible here, so a non-public field fails unless the caller
			// already did so.
			field.set(target, value);
		}
		catch(Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Set nilai field tanpa exception.
	 * @param <T> <code>Type</code>.
	 * @param field Field.
	 * @param target Target.
	 * @param value Nilai.
	 * @return Berhasil atau tidak.
	 */
	public static <T> boolean safeSetFieldValue(Field field, Object target, T value) {
		ErrorHelper.throwNull(field, () -> "field required");
		// Target is required even for static fields, where Field.set ignores it.
		ErrorHelper.throwNull(target, () -> "target required");
		try {
			// This leaves the field accessible after the call.
			setAccessible(field, true);
			field.set(target, value);
			return true;
		}
		catch(Exception ex) {
			// Any failure, such as a type mismatch or a final field, is reported as false rather
			// than thrown.
			return false;
		}
	}
	
	/**
	 * Dapatkan nilai field.
	 * @param <T> <code>Type</code>.
	 * @param field Field.
	 * @param target Target.
	 * @return Nilai. 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFieldValue(Field field, Object target) {
		ErrorHelper.throwNull(field, () -> "field required");
		try {
			// Target may be null only for a static field.
			return (T) field.get(target);
		}
		catch(Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Dapatkan nilai field tanpa exception.
	 * @param <T> <code>Type</code>.
	 * @param field Field.
	 * @param target Target.
	 * @return Nilai. 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T safeGetFieldValue(Field field, Object target) {
		ErrorHelper.throwNull(field, () -> "field required");
		try {
			setAccessible(field, true);
			return (T) field.get(target);
		}
		catch(Exception ex) {
			// A null result may mean either failure or a field holding null.
			return null;
		}
	}
	
    /**
     * Filter list.
     * @param <T> <code>Type</code>.
     * @param list List.
     * @param filter Filter.
     * @return Filtered list.
     */
    public static <T> List<T> filterList(List<T> list, Predicate<? super T> filter) {
        // A null list gives an immutable empty list. Otherwise a new list is collected and the
        // input is left unchanged.
        return callOrElse(
			(list != null), 
			() -> collectList(list.stream().filter(filter)),
			Collections::emptyList
		);
    }
    
    /**
     * Filter set.
     * @param <T> <code>Type</code>.
     * @param set Set.
     * @param filter Filter.
     * @return Filetered set.
     */
    public static <T> Set<T> filterSet(Set<T> set, Predicate<? super T> filter) {
        return callOrElse(
			(set != null), 
			() -> collectSet(set.stream().filter(filter)),
			Collections::emptySet
		);
    }
    
    /**
     * Generate list dari stream.
     * @param <T> <code>Type</code>.
     * @param stream Stream.
     * @return List.
     */
    public static <T> List<T> collectList(Stream<T> stream) {
        // A null stream gives an immutable empty list. Collectors.toList makes no promise about
        // mutability either, so callers should not rely on adding to the result.
        return callOrElse(
			(stream != null), 
			() -> stream.collect(Collectors.toList()),
			Collections::emptyList
		);
    }
    
    /**
     * Generate set dari stream.
     * @param <T> <code>Type</code>.
     * @param stream Stream.
     * @return Set.
     */
    public static <T> Set<T> collectSet(Stream<T> stream) {
        return callOrElse(
			(stream != null), 
			() -> stream.collect(Collectors.toSet()),
			Collections::emptySet
		);
    }
    
    public static void skip(Object... objects) {
    	if (objects != null) {
    		// Nothing
    	}
    }
    
    /**
     * Convert Collection menjadi Array.
     * @param <T> <code>Type</code>.
     * @param collection Collection.
     * @return Array.
     */
    @SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<T> collection) {
    	// A null or empty collection yields null, not an empty array.
    	return callIf((collection != null) && !collection.isEmpty(), () -> {
			// The component type is the closest common class of the non-null elements. For
			// example, [1, 2L] creates a Number[]. Only null elements give an Object[].
			T[] array = (T[]) Array.newInstance(commonClassOf(collection), collection.size());
			int idx = 0;
			for (T el : collection) {
				array[idx] = el;
				idx++;
			}
			return array;
    	});
    }

    private static Class<?> commonClassOf(Collection<?> collection) {
    	Class<?> common = null;
    	for (Object el : collection) {
    		if (el != null) {
    			Class<?> type = el.getClass();
    			if (common == null) {
    				common = type;
    			}
    			while (!common.isAssignableFrom(type)) {
    				common = common.getSuperclass();
    			}
    		}
    	}
    	return (common != null) ? common : Object.class;
    }
    
	/**
	 * Dapatkan class loader: context class loader, lalu class loader class ini, lalu system class loader.
	 * @return Class loader.
	 */
	public static ClassLoader getClassLoader() {
		// The order of preference is the context loader, then this class's loader, then the system
		// loader. The platform and builtin app loaders are never tried here.
		ClassLoader classLoader	= getClassLoader(4);
		if (classLoader == null) {
			classLoader = getClassLoader(3);
			if (classLoader == null) {
				classLoader = getClassLoader(0);
			}
		}
		return classLoader;
	}
	
	/**
	 * Dapatkan class loader sesuai segment:
	 * 0 = system, 1 = platform, 2 = builtin app, 3 = class loader class ini, 4 = context thread.
	 * @param segment Segment.
	 * @return Class loader, atau null.
	 */
	public static ClassLoader getClassLoader(int segment) {
		// An unknown segment leaves this null.
		ClassLoader classLoader = null;
		switch (segment) {
			case 0 : {
				try {
					classLoader = ClassLoader.getSystemClassLoader();
				} catch (Exception ignored) { /* nothing */ }
				break;
			}
			case 1 :  {
				// Both handles are static methods, so the instance is null. A null handle makes
				// safeInvokeMethod return null.
				classLoader = safeInvokeMethod(getPlatformClassLoader, null);
				break;
			}
			case 2 :  {
				classLoader = safeInvokeMethod(getAppClassLoader, null);		
				break;
			}
			case 3 :  {
				classLoader = ObjectHelper.class.getClassLoader();
				break;
			}
			case 4 :  {
				try {
					classLoader = Thread.currentThread().getContextClassLoader();
				} catch(Exception ignored) { /* nothing */ } 
				break;
			}
			default : {
				break;
			}
		}
		return classLoader;
	}
	
	/**
	 * These are shared instances handed out as-is. The emptiness check relies on this array's
	 * identity.
	 */
	private static final byte[] BINARY_EMPTY	= new byte[] {};
	private static final byte[] BINARY_MIN		= new byte[] { 0 };
	
	private static final String FIELD_REQUIRED	= "field required";
	
}
