package net.alsazo.springboot.helper;

import java.io.File;
import java.util.Collection;

import org.springframework.context.ApplicationContext;

/**
 * <b>Native Image Helper</b>
 * 
 * <br/><br/>
 * 
 * Helper untuk registrasi untuk GraalVM Native Image
 * <br/>
 * Pilihan processor untuk mencari kelas di dalam package:
 *  <ul>
 *      <li>org.reflections.reflections (default):
 *          <ul>
 *              <li><code>NativeImageHelper.setProcessor(NativeImageHelper.ORG_REFLECTIONS)</code></li>
 *          </ul>
 *      </li>
 *      <li>com.google.reflect:
 *          <ul>
 *              <li><code>NativeImageHelper.setProcessor(NativeImageHelper.GOOGLE_REFLECT)</code></li>
 *          </ul>
 *      </li>
 *  </ul>
 *
 */
public final class NativeImageHelper {
	
	/**
	 * Konstanta ORG_REFLECTIONS: untuk Helper-nya, <code>org.reflection.reflections</code> 
	 */
	public static final int ORG_REFLECTIONS = 1;
	
	/**
	 * Konstanta GOOGLE_REFLECT: untuk Helper-nya, <code>com.google.reflect</code>
	 */
	public static final int GOOGLE_REFLECT  = 2;
	
	
	/** Membuat instance, default constructor diset private */
	private NativeImageHelper() {
		
	}
	
	/**
	 * Variabel processor, untuk menentukan Helper mana yang dipergunakan
	 */
	private static int processor = ORG_REFLECTIONS;
	
	/**
	 * Mendapatkan processor
	 * 
	 * @return Integer
	 */
	public static int getProcessor() {
		// The value is always 1 or 2, because the field starts at ORG_REFLECTIONS and setProcessor
		// accepts nothing else.
		return processor;
	}
	
	/**
	 * Set processor
	 * 
	 * @param processor Integer
	 */
	public static void setProcessor(int processor) {
		// Only ORG_REFLECTIONS (1) and GOOGLE_REFLECT (2) pass. Zero, negatives and 3 or more are
		// rejected before the field is written, so a bad call leaves the previous processor in
		// place.
		ErrorHelper.throwIf(processor <= 0 || processor >= 3, "Invalid processor value: {}", processor);
		// The processor is one static value, so this choice applies to every later
		// getAllClassNameInPackage call that sees this class, not just to the caller's.
		NativeImageHelper.processor = processor;
	}
	
	/**
	 * Cek apakah Spring AOT aktif (property <code>spring.aot.enabled</code>)
	 * 
	 * @return true jika aktif
	 */
	public static boolean isAotEnabled() {
		// This reads only the JVM system property, not Spring's Environment, so a value set only
		// in application properties is not seen. The match ignores case, so "TRUE" counts. A
		// missing property gives false, and values such as "1" or "yes" also give false.
		return "true".equalsIgnoreCase(System.getProperty("spring.aot.enabled"));
	}
	
	/**
	 * Mendapatkan nama kelas di bawah package tertentu
	 * 
	 * @param includeChildrenPackage termasuk child package
	 * @param packageNames            nama-nama package
	 * @return Koleksi nama kelas
	 */
	public static Collection<String> getAllClassNameInPackage(boolean includeChildrenPackage, String... packageNames) {
		// The processor is read on each call, so calling setProcessor between two scans switches
		// the backing library for the second scan.
		switch (processor) {
    		case ORG_REFLECTIONS	:	return NativeImageHelperOrgReflections.	getAllClassNameInPackage(includeChildrenPackage, packageNames);
    		case GOOGLE_REFLECT		:	return NativeImageHelperGoogleReflect.		getAllClassNameInPackage(includeChildrenPackage, packageNames);
    		// This cannot be reached while setProcessor accepts only 1 and 2 and the field starts
    		// at ORG_REFLECTIONS. If the setter's range grows without a matching case here, scans
    		// throw instead of returning a result.
    		default					:	throw ErrorHelper.exception("Unexpected value: {}", processor);
		}
	}
	
	/**
	 * Mendapatkan nama kelas di bawah package tertentu. Children Package termasuk
	 * 
	 * @param packageNames   Package yang dicek
	 * @return				 Koleksi nama kelas
	 */
	public static Collection<String> getAllClassNameInPackage(String...packageNames) {
		// Child packages are included. Use the two-argument form with false to scan only the named
		// packages themselves.
		return getAllClassNameInPackage(true, packageNames);
	}
	
	
	/**
	 * Mendapatkan kelas berdasarkan nama kelas
	 * 
	 * @param includeParentClass apakah menyertakan Parent Class untuk Generic Class jika ada
	 * @param classNames  		 Koleksi Nama kelas
	 * @param loader             Kelas Loader untuk memuat kelas. Jika null, maka akan menggunakan default Class Loader
	 * @param isWarn			 Apakah menampilkan Warning jika error
	 * @return					 Colection kelas
	 */
	public static Collection<Class<?>> convertToClasses(boolean includeParentClass, Collection<String> classNames, ClassLoader loader, boolean isWarn) {	
		// Every convertToClasses overload ends here. The shorter forms fill in includeParentClass
		// = true, loader = null and isWarn = true where they are not given.
		return NativeImageHelper0.convertToClasses(includeParentClass, classNames, loader, isWarn);
	}
	
	/**
	 * Mendapatkan kelas berdasarkan nama kelas
	 * 
	 * @param includeParentClass apakah menyertakan Parent Class untuk Generic Class jika ada
	 * @param classNames  		 Koleksi Nama kelas 
	 * @param isWarn			 Apakah menampilkan Warning jika error
	 * @return					 Colection kelas
	 */
	public static Collection<Class<?>> convertToClasses(boolean includeParentClass, Collection<String> classNames, boolean isWarn) {	
		// A null loader is passed through unchanged, and NativeImageHelper0 decides which loader
		// is then used.
		return NativeImageHelper.convertToClasses(includeParentClass, classNames, null, isWarn);
	}
	
	/**
	 * Mendapatkan kelas berdasarkan nama kelas
	 * 
	 * @param includeParentClass apakah menyertakan Parent Class untuk Generic Class jika ada
	 * @param classNames  		 Koleksi Nama kelas 
	 * @return					 Colection kelas
	 */
	public static Collection<Class<?>> convertToClasses(boolean includeParentClass, Collection<String> classNames) {	
		// Warnings on error are on by default, as in the other short overloads.
		return NativeImageHelper.convertToClasses(includeParentClass, classNames, null, true);
	}
	
	/**
	 * Mendapatkan kelas berdasarkan nama kelas
	 * 
	 * @param classNames Koleksi Nama kelas 
	 * @param isWarn	 Apakah menampilkan Warning jika error
	 * @return			 Colection kelas
	 */
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames, boolean isWarn) {	
		// Parent classes of generic types are included by default.
		return NativeImageHelper.convertToClasses(true, classNames, null, isWarn);
	}
	
	/**
	 * Mendapatkan kelas berdasarkan nama kelas
	 * 
	 * @param classNames Koleksi Nama kelas 
	 * @return			 Colection kelas
	 */
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames) {	
		// Both defaults apply here: parent classes are included and warnings are on.
		return NativeImageHelper.convertToClasses(true, classNames, null, true);
	}
	
	/**
	 * Konversi kelas ke array, dan ditambah dengan kelas lain
	 * 
	 * @param includeParentClass apakah menyertakan Parent Class untuk Generic Class jika ada
	 * @param classes 			 Koleksi data yang akan ditambah
	 * @param types   			 Kelas yang akan ditambah
	 */
	public static void addToClasses(boolean includeParentClass, Collection<Class<?>> classes, Class<?>...types) {
		// This returns nothing, so the documented effect can only reach the caller through the
		// classes argument. Pass a collection that accepts additions.
		NativeImageHelper0.addToClasses(includeParentClass, classes, types);
	}
	
	/**
	 * Konversi kelas ke array, dan ditambah dengan kelas lain
	 * 
	 * @param classes Koleksi kelas, akan ditambah
	 * @param types   Kelas yang akan ditambah
	 */
	public static void addToClasses(Collection<Class<?>> classes, Class<?>...types) {
		// Parent classes of generic types are added as well, unless the three-argument form is
		// called with false.
		NativeImageHelper.addToClasses(true, classes, types);
	}
	
	/**
	 * Registrasi metadata
	 * 
	 * @param types 			   Koleksi kelas
	 * @param serializationFile    Serialization JSON Configuration File, opsional
	 * @param isWarn			   Apakah menampilkan Warning jika error
	 */
	public static void registerMetadata(Collection<Class<?>> types, final File serializationFile, boolean isWarn) {
		NativeImageHelper0.registerMetadata(types, serializationFile, isWarn);	
	}
	
	/**
	 * Registrasi metadata
	 * 
	 * @param types             Koleksi kelas
	 * @param serializationFile Serialization JSON Configuration File, opsional
	 */
	public static void registerMetadata(Collection<Class<?>> types, final File serializationFile) {
		// Warnings are on by default. The serialization file is documented as optional and is
		// forwarded as given.
		NativeImageHelper.registerMetadata(types, serializationFile, true);	
	}
	
	/**
	 * Registrasi kelas
	 * 
	 * @param type  Kelas yang akan diregistrasi
	 * @param isAll apakah meliputi seluruh item (construcors, methods dan fields)
	 */
	public static void registerClass(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerClass(type, isAll);	
	}
	
	/**
	 * Registrasi kelas
	 * 
	 * @param type  Kelas yang akan diregistrasi
	 */
	public static void registerClass(Class<?> type) {
		// By default everything is registered: constructors, methods and fields.
		NativeImageHelper.registerClass(type, true);	
	}
	
	/**
	 * Registrasi constructors
	 * 
	 * @param type  Kelas yang akan diregistrasi
	 * @param isAll apakah juga untuk Constructor dan Private constructor
	 */
	public static void registerConstructors(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerConstructors(type, isAll);	
	}
	
	/**
	 * Registrasi constructors
	 * 
	 * @param type  Kelas yang akan diregistrasi
	 */
	public static void registerConstructors(Class<?> type) {
		// isAll defaults to true. Use the two-argument form with false for the narrower
		// registration.
		NativeImageHelper.registerConstructors(type, true);
	}
	
	/**
	 * Registrasi methods
	 * 
	 * @param type Kelas yang akan diregistrasi
	 * @param isAll apakah juga untuk public method
	 */
	public static void registerMethods(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerMethods(type, isAll);
	}
	
	/**
	 * Registrasi methods
	 * 
	 * @param type Kelas yang akan diregistrasi
	 */
	public static void registerMethods(Class<?> type) {
		// isAll defaults to true. Use the two-argument form with false for the narrower
		// registration.
		NativeImageHelper.registerMethods(type, true);
	}
	
	/**
	 * Registrasi fields
	 * 
	 * @param type Kelas yang akan diregistrasi
	 * @param isAll apakah juga untuk public field
	 */
	public static void registerFields(Class<?> type, boolean isAll) {
		NativeImageHelper0.registerFields(type, isAll);
	}
	
	/**
	 * Registrasi fields
	 * 
	 * @param type Kelas yang akan diregistrasi
	 */
	public static void registerFields(Class<?> type) {
		// isAll defaults to true. Use the two-argument form with false for the narrower
		// registration.
		NativeImageHelper.registerFields(type, true);
	}
	
	/**
	 * Meregister ke metada dari serialization
	 * 
	 * @param serializationFile Serialization File
	 * @param metadataFile      Metadata File
	 * @param excludes  Excludes
	 */
	public static void mergeSerializationToMetadata(final File serializationFile, final File metadataFile, final ExcludeType...excludes) {
		// excludes is varargs, so a call without excludes passes an empty array, not null.
		NativeImageHelper0.mergeSerializationToMetadata(serializationFile, metadataFile, excludes);
	}
	
	/**
	 * Exclude resources
	 * 
	 * @param metadataFile Metadata File
	 * @param excludes     Excludes
	 */
	public static void excludeResourceFromMetadata(final File metadataFile, final ExcludeType...excludes) {
		// A call with no ExcludeType arguments passes an empty array.
		NativeImageHelper0.excludeResourceFromMetadata(metadataFile, excludes);	
	}
	
	/**
	 * Exclude bundles
	 * 
	 * @param metadataFile Metadata File
	 * @param excludes 	   Excludes
	 */
	public static void excludeBundleFromMetadata(final File metadataFile, final ExcludeType...excludes) {
		// A call with no ExcludeType arguments passes an empty array.
		NativeImageHelper0.excludeBundleFromMetadata(metadataFile, excludes);
	}
	
	/**
	 * Menyusun ulang metadata
	 * 
	 * @param metadataFile Metadata File
	 */
	public static void beautifyMetadata(final File metadataFile) {
		NativeImageHelper0.beautifyMetadata(metadataFile);
	}
	
	/**
	 * <b>Interface ExcludeType</b>
	 * 
	 * <br/><br/>
	 * 
	 * Interface ExcludeType merupakan interface yang menandakan tipe exclude
	 * 
	 *
	 */
	public interface ExcludeType {
		/**
		 * Exclude
		 * 
		 * @param key Tipe
		 * @return Boolean
		 */
		public boolean isExclude(String key);
	}
	
	/**
	 * <b>Class Module</b>
	 * 
	 * <br/><br/>
	 * 
	 * Helper untuk dependency modul
	 * 
	 *
	 */
	public static final class Module {
		/** Membuat instance baru, default constructor diset private */
		private Module() {}
		
		/**
		 * Seluruh kelas seluruh modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> allModuleClassNames(ApplicationContext applicationContext) {
			// Module methods only forward to NativeImageHelper1. Those that take an
			// ApplicationContext pass it on unchanged, and the rest take no context at all.
			return NativeImageHelper1.allModuleClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas JDK
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getJdkClassNames() {
			return NativeImageHelper1.getJdkClassNames();
		}
		
		/**
		 * Seluruh kelas common
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getCommonClassNames() {
			return NativeImageHelper1.getCommonClassNames();
		}
		
		/**
		 * Seluruh kelas admin modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getAdminClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getAdminClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas Amazon S3 modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getAmazonS3ClassNames() {
			return NativeImageHelper1.getAmazonS3ClassNames();
		}
		
		/**
		 * Seluruh kelas API modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getApiClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getApiClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas Audit modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getAuditClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getAuditClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas Cache modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getCacheClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getCacheClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas Crud modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getCrudClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getCrudClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas entity modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getEntityClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getEntityClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas filter modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getFilterClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getFilterClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas grid modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getGridClassNames() {
			return NativeImageHelper1.getGridClassNames();
		}
		
		/**
		 * Seluruh kelas Html Unit modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getHtmlUnitClassNames() {
			return NativeImageHelper1.getHtmlUnitClassNames();
		}
		
		/**
		 * Seluruh kelas init modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getInitClassNames() {
			return NativeImageHelper1.getInitClassNames();
		}
		
		
		/**
		 * Seluruh kelas interceptor modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getInterceptorClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getInterceptorClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas job modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getJobClassNames() {
			return NativeImageHelper1.getJobClassNames();
		}
		
		/**
		 * Seluruh kelas Kafka modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getKafkaClassNames() {
			return NativeImageHelper1.getKafkaClassNames();
		}
		
		/**
		 * Seluruh kelas Mail modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getMailClassNames() {
			return NativeImageHelper1.getMailClassNames();
		}
		
		/**
		 * Seluruh kelas mapper modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getMapperClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getMapperClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas message modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getMessageClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getMessageClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas Redis modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getRedisClassNames() {
			return NativeImageHelper1.getRedisClassNames();
		}
		
		/**
		 * Seluruh kelas report modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getReportClassNames() {
			return NativeImageHelper1.getReportClassNames();
		}
		
		/**
		 * Seluruh kelas REST modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getRestClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getRestClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas security modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getSecurityClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getSecurityClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas serializer modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getSerializerClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getSerializerClassNames(applicationContext);
		}
		
		/**
		 * Seluruh kelas singleton modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getSingletonClassNames() {
			return NativeImageHelper1.getSingletonClassNames();
		}
		
		/**
		 * Seluruh sys param modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getSysParamClassNames() {
			return NativeImageHelper1.getSysParamClassNames();
		}
		
		/**
		 * Seluruh task class modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getTaskClassNames() {
			return NativeImageHelper1.getTaskClassNames();
		}
		
		/**
		 * Seluruh web class modul
		 * 
		 * @param applicationContext Application Context
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getWebClassNames(ApplicationContext applicationContext) {
			return NativeImageHelper1.getWebClassNames(applicationContext);
		}
		
		/**
		 * Seluruh JSON Web Token class modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getJsonWebTokenClassNames() {
			return NativeImageHelper1.getJsonWebTokenClassNames();
		}
		
		/**
		 * Seluruh Image IO class modul
		 * 
		 * @return Koleksi nama kelas
		 */
		public static Collection<String> getImageIOClassNames() {
			return NativeImageHelper1.getImageIOClassNames();
		}
	}
}
