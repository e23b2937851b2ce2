package net.alsazo.springboot.helper;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.springframework.context.ApplicationContext;

/**
 * Static entry points for native-image preparation. Every non-trivial call is forwarded to
 * NativeImageHelper0 or NativeImageHelper1, so this class holds no state.
 */
public final class NativeImageHelper {

	/**
	 * The private constructor stops instantiation; only the static methods are meant to be used.
	 */
	private NativeImageHelper() {}
	
	public static boolean isAotEnabled() {
		// An unset property gives null, and equalsIgnoreCase(null) returns false, so AOT counts as
		// off unless the value is "true" in any letter case.
		return "true".equalsIgnoreCase(System.getProperty("spring.aot.enabled"));
	}
	
	/**
	 * Mendapatkan semua nama class dalam nama package
	 * @param packageName nama package
	 * @param isIncludePackageChildren apakah nama package child juga akan dimasukkan ke daftar
	 * @param isIncludeParentClasses apakah parent class akan dimasukkan ke daftar
	 * @return daftar nama class
	 */
	public static Collection<String> getAllClassNameInPackage(String packageName, boolean isIncludePackageChildren, boolean isIncludeParentClasses) {
		// A new Reflections instance scans the classpath under this prefix on every call, using
		// only the SubTypes scanner. Callers that need the same package more than once should keep
		// the result.
		Reflections reflections = new Reflections(packageName, Scanners.SubTypes);
		// Scanners.SubTypes records each scanned type along with its supertypes, so names from
		// other packages can appear here. The filter sorts names into two groups. A name that
		// starts with packageName is kept if child packages are allowed, or if it has no dot left
		// once "packageName." is removed. Any other name is kept only when isIncludeParentClasses
		// is true. Example with "a.b": "a.b.C" becomes "C" and is always kept. "a.b.c.D" becomes
		// "c.D" and is kept only with children. "java.lang.Object" is kept only with parent
		// classes.
		return reflections.getAll(Scanners.SubTypes)
				.stream()
				.filter(s -> ObjectHelper.callOrElse(
					s.startsWith(packageName), 
					() -> isIncludePackageChildren || s.replace(packageName + ".", "").indexOf(".") == -1,
					() -> isIncludeParentClasses
				))
				.collect(Collectors.toSet());
	}

	/**
	 * Mendapatkan semua nama class dalam nama package
	 * @param packageName nama package
	 * @return daftar nama class
	 */
	public static Collection<String> getAllClassNameInPackage(String packageName) {
		// Both flags are true, so this returns classes in child packages and supertypes from
		// outside the package too.
		return getAllClassNameInPackage(packageName, true, true);
	}
	
	/**
	 * Konversi kumpulan nama class ke class
	 * @param classNames kumpulan nama class 
	 * @param loader class loader
	 * @param isWarn apakah jika error akan ditampilkan dalam bentuk warning
	 * @return daftar class
	 */
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames, ClassLoader loader, boolean isWarn) {
		return NativeImageHelper0.convertToClasses(classNames, loader, isWarn);
	}

	/**
	 * Konversi kumpulan nama class ke class
	 * @param classNames kumpulan nama class 
	 * @param isWarn apakah jika error akan ditampilkan dalam bentuk warning
	 * @return daftar class
	 */
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames, boolean isWarn) {
		// The loader argument is passed as null, and the error warning flag is left to the caller.
		return convertToClasses(classNames, null, isWarn);
	}
	/**
	 * Konversi kumpulan nama class ke class
	 * @param classNames kumpulan nama class 
	 * @return daftar class
	 */
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames) {
		// This overload passes a null loader and turns warnings off.
		return convertToClasses(classNames, null, false);
	}

	/**
	 * Registrasi daftar metadata serialisasi
	 * @param types daftar class
	 * @param serializationFile alamat file serialisasi
	 * @param isWarn apakah jika error akan ditampilkan dalam bentuk warning
	 */
	public static void registerMetadata(Collection<Class<?>> types, File serializationFile, boolean isWarn) {
		NativeImageHelper0.registerMetadata(types, serializationFile, isWarn);
	}

	/**
	 * Registrasi daftar metadata serialisasi
	 * @param types daftar class
	 * @param serializationFile alamat file serialisasi
	 */
	public static void registerMetadata(Collection<Class<?>> types, File serializationFile) {
		// Warnings are on by default here, which differs from convertToClasses(classNames), where
		// they are off.
		registerMetadata(types, serializationFile, true);
	}

	/**
	 * Registrasi class
	 * @param type class
	 * @param isAll apakah semua method dan field di-serialized
	 */
	public static void registerClass(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerClass(type, isAll);
	}

	/**
	 * Registrasi class
	 * @param type class
	 */
	public static void registerClass(Class<?> type) {
		// Defaults to registering all methods and fields.
		registerClass(type, true);
	}

	/**
	 * Registrasi constructor
	 * @param type class
	 * @param isAll apakah semua constructor di-serialized
	 */
	public static void registerConstructors(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerConstructors(type, isAll);
	}

	/**
	 * Registrasi constructor
	 * @param type class
	 */
	public static void registerConstructors(Class<?> type) {
		// Defaults to registering all constructors.
		registerConstructors(type, true);
	}

	/**
	 * Registrasi method
	 * @param type class
	 * @param isAll apakah semua method di-serialized
	 */
	public static void registerMethods(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerMethods(type, isAll);
	}

	/**
	 * Registrasi method
	 * @param type class
	 */
	public static void registerMethods(Class<?> type) {
		// Defaults to registering all methods.
		registerMethods(type, true);
	}

	/**
	 * Registrasi field
	 * @param type class
	 * @param isAll apakah semua field di-serialized
	 */
	public static void registerFields(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerFields(type, isAll);
	}

	/**
	 * Registrasi field
	 * @param type class
	 */
	public static void registerFields(Class<?> type) {
		// Defaults to registering all fields.
		registerFields(type, true);
	}

	/**
	 * Gabungkan serialized metadata dari serializationFile ke metadataFile
	 * @param serializationFile source file serialized metadata 
	 * @param metadataFile destination file native image metadata
	 * @param excludes kondisi pengecualian
	 */
	public static void mergeSerializationToMetadata(File serializationFile, File metadataFile, ExcludeType ... excludes) {
		// With no excludes given, varargs passes an empty array, not null. The same holds for the
		// two exclude methods below.
		NativeImageHelper0.mergeSerializationToMetadata(serializationFile, metadataFile, excludes);
	}

	/**
	 * Hilangkan resource dari metadata
	 * @param metadataFile source file metadata
	 * @param excludes kondisi pengecualian
	 */
	public static void excludeResourceFromMetadata(File metadataFile, ExcludeType ... excludes) {
		NativeImageHelper0.excludeResourceFromMetadata(metadataFile, excludes);
	}

	/**
	 * Hilangkan bundle dari metadata
	 * @param metadataFile source file metadata
	 * @param excludes kondisi pengecualian
	 */
	public static void excludeBundleFromMetadata(File metadataFile, ExcludeType ... excludes) {
		NativeImageHelper0.excludeBundleFromMetadata(metadataFile, excludes);
	}

	/**
	 * Rapihkan file metadata
	 * @param metadataFile source file metadata
	 */
	public static void beautifyMetadata(File metadataFile) {
		NativeImageHelper0.beautifyMetadata(metadataFile);
	}
	
	/**
	 * Daftar class umum yang digunakan 
	 */
	public final static class Module {
		/**
		 * The private constructor keeps Module a plain namespace for the static class-name lists.
		 */
		private Module() {}

		/**
		 * Mendapatkan daftar semua class yang digunakan
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> allModuleClassNames(ApplicationContext applicationContext) {
			// The lists that take an ApplicationContext need a started context. The others take no
			// argument and can be called before startup.
			return NativeImageHelper1.allModuleClassNames(applicationContext);			
		}

		/**
		 * Mendapatkan class JDK
		 * @return daftar nama class
		 */
		public static Collection<String> getJdkClassNames() {
			return NativeImageHelper1.getJdkClassNames();
		}
		
		/**
		 * Mendapatkan class umum
		 * @return daftar nama class
		 */
		public static Collection<String> getCommonClassNames() {
			return NativeImageHelper1.getCommonClassNames();
		}
		
		/**
		 * Mendapatkan class untuk admin
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getAdminClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getAdminClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class untuk amazon
		 * @return daftar nama class
		 */
		public static Collection<String> getAmazonClassNames() {
			return NativeImageHelper1.getAmazonClassNames();
		}

		/**
		 * Mendapatkan class api
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getApiClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getApiClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class audit
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getAuditClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getAuditClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class cache
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getCacheClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getCacheClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class CRUD
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getCrudClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getCrudClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class entity
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getEntityClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getEntityClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class filter
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getFilterClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getFilterClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class grid
		 * @return daftar nama class
		 */
		public static Collection<String> getGridClassNames() {
			return NativeImageHelper1.getGridClassNames();
		}
		
		/**
		 * Mendapatkan class htmlunit
		 * @return daftar nama class
		 */
		public static Collection<String> getHtmlUnitClassNames() {
			return NativeImageHelper1.getHtmlUnitClassNames();
		}
		
		/**
		 * Mendapatkan class inisialisasi
		 * @return daftar nama class
		 */
		public static Collection<String> getInitClassNames() {
			return NativeImageHelper1.getInitClassNames();
		}
		
		/**
		 * Mendapatkan class interceptor
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getInterceptorClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getInterceptorClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class job
		 * @return daftar nama class
		 */
		public static Collection<String> getJobClassNames() {
			return NativeImageHelper1.getJobClassNames();
		}

		/**
		 * Mendapatkan class kafka
		 * @return daftar nama class
		 */
		public static Collection<String> getKafkaClassNames() {
			return NativeImageHelper1.getKafkaClassNames();
		}

		/**
		 * Mendapatkan class mail
		 * @return daftar nama class
		 */
		public static Collection<String> getMailClassNames() {
			return NativeImageHelper1.getMailClassNames();
		}
		
		/**
		 * Mendapatkan class mapper
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getMapperClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getMapperClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class message
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getMessageClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getMessageClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class redis
		 * @return daftar nama class
		 */
		public static Collection<String> getRedisClassNames() {
			return NativeImageHelper1.getRedisClassNames();
		}
		
		/**
		 * Mendapatkan class report
		 * @return daftar nama class
		 */
		public static Collection<String> getReportClassNames() {
			return NativeImageHelper1.getReportClassNames();
		}

		/**
		 * Mendapatkan class rest
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getRestClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getRestClassNames(applicationContext);
		}

		/**
		 * Mendapatkan class security
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getSecurityClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getSecurityClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class serializer
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getSerializerClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getSerializerClassNames(applicationContext);
		}
		
		/**
		 * Mendapatkan class singleton
		 * @return daftar nama class
		 */
		public static Collection<String> getSingletonClassNames() {
			return NativeImageHelper1.getSingletonClassNames();
		}
		
		/**
		 * Mendapatkan class system param
		 * @return daftar nama class
		 */
		public static Collection<String> getSysParamClassNames() {
			return NativeImageHelper1.getSysParamClassNames();
		}
		
		/**
		 * Mendapatkan class task
		 * @return daftar nama class
		 */
		public static Collection<String> getTaskClassNames() {
			return NativeImageHelper1.getTaskClassNames();
		}
		
		/**
		 * Mendapatkan class web
		 * @param applicationContext application context
		 * @return daftar nama class
		 */
		public static Collection<String> getWebClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getWebClassNames(applicationContext);
		}
		
		
		/**
		 * Mendapatkan class json web token
		 * @return daftar nama class
		 */
		public static Collection<String> getJsonWebTokenClassNames() {
			return NativeImageHelper1.getJsonWebTokenClassNames();
		}

	}
	
	/**
	 * Abstraksi untuk pengecualian 
	 */
	public interface ExcludeType {
		
		/**
		 * Filter pengecualian
		 * @param value masukan string
		 * @return true jika exclude
		 */
		boolean isExclude(String value);
		
	}
}
