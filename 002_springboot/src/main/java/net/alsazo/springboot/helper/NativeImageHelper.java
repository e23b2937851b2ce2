package net.alsazo.springboot.helper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.object.ClassScannerInput;

import org.springframework.context.ApplicationContext;

/**
 * Class ini menyediakan utilitas untuk ketergantungan <b>Graal native-image</b>
 */
@Slf4j
public final class NativeImageHelper {

    /**
     * Static utility holder; the private constructor prevents instances.
     */
    private NativeImageHelper() {}

    /**
     * Mengembalikan nilai <b>true</b> jika <b>spring.aot.enabled</b> adalah <b>true</b> dan program tidak running di dalam native-image
     * @return
     */
    public static boolean isAgentEnabled() {
        // Unset or any other value means disabled, since "true".equalsIgnoreCase(null) is false;
        // "TRUE" and "True" also enable it. The property is checked first, so
        // FrameworkHelper.inNativeImage() is reached only when the property says true. When
        // already running inside a native image, the result is always false.
        return "true".equalsIgnoreCase(System.getProperty("spring.aot.enabled")) && !FrameworkHelper.inNativeImage();
    }

    /**
     * Proses scan class dengan prefix pada package yang diberikan
     * @param useReflection true menggunakan Reflections jika ada, sebaliknya false menggunakan ClassPathScannerCandidateComponent
     * @param classLoader
     * @param nestedPackage
     * @param packageNames
     * @return
     */
    public static Collection<String> allClassNameInPackage(
        boolean           useReflection, 
        ClassLoader       classLoader, 
        boolean           nestedPackage, 
        String...         packageNames
    ) {
        // All scan settings travel in one ClassScannerInput. Every shorter overload below ends
        // here with useReflection set to false.
        ClassScannerInput input = new ClassScannerInput()
            .setClassLoader(classLoader)
            .setNested(nestedPackage)
            .setReflection(useReflection)
            .setPackages(packageNames != null ? Arrays.asList(packageNames) : Collections.emptyList());
        return FrameworkHelper.getAllClassNameInPackage(input);
    }

    /**
     * Mirip dengan {@link #allClassNameInPackage(boolean, ClassLoader, boolean, String...)} tapi menggunakan ClassPathScannerCandidateComponent
     * @param classLoader
     * @param nestedPackage
     * @param packageNames
     * @return
     */
    public static Collection<String> allClassNameInPackage(
        ClassLoader       classLoader, 
        boolean           nestedPackage, 
        String...         packageNames
    ) {
        // The ClassPathScannerCandidateComponent path is chosen by passing useReflection false;
        // nesting and class loader are passed through unchanged.
        return allClassNameInPackage(false, classLoader, nestedPackage, packageNames);
    }

    /**
     * Proses scan class dengan prefix pada package yang diberikan secara nested
     * @param classLoader
     * @param packageNames
     * @return
     */
    public static Collection<String> allClassNameInPackage(
        ClassLoader       classLoader, 
        String...         packageNames
    ) {
        // Scans nested packages by default, without Reflections.
        return allClassNameInPackage(false, classLoader, true, packageNames);
    }

    /**
     * Mirip dengan {@link #allClassNameInPackage(boolean, ClassLoader, boolean, String...)}
     * tapi dengan parameter classLoader adalah null
     * @param nestedPackage
     * @param packageNames
     * @return
     */
    public static Collection<String> allClassNameInPackage(
        boolean           nestedPackage, 
        String...         packageNames
    ) {
        // Passes a null class loader. How null is resolved is left to
        // FrameworkHelper.getAllClassNameInPackage.
        return allClassNameInPackage(false, null, nestedPackage, packageNames);
    }


    /**
     * Proses scan class dengan prefix pada package yang diberikan
     * @param packageNames
     * @return
     */
    public static Collection<String> allClassNameInPackage(
        String...         packageNames
    ) {
        // Widest defaults: no Reflections, null class loader, nested scanning. Called with no
        // arguments, it scans an empty package list.
        return allClassNameInPackage(false, null, true, packageNames);
    }

    /**
     * Konversi class name ke class object
     * @param classNames
     * @param classLoader
     * @param includeParentClass true jika parent class juga disertakan
     * @return
     */
    public static Collection<Class<?>> convertToClasses(
        Collection<String>  classNames, 
        ClassLoader         classLoader,
        boolean             includeParentClass
    ) {
        // Failures are reported one class name at a time through the last argument, a handler
        // taking the name and the exception.
        return FrameworkHelper.convertToClasses(
            classNames, 
            classLoader, 
            includeParentClass,
            (className, exception) -> {
                // The handler only logs and never rethrows, so a name that cannot be turned into a
                // class gives a warning instead of an exception from here. The wording depends on
                // whether the error is a NoClassDefFoundError.
                ObjectHelper.runOrElse(
                    ObjectHelper.isInstance(NoClassDefFoundError.class, exception), 
                    () -> {
                        // "" + exception uses toString(), which carries the error's class name and
                        // message, and gives "null" instead of throwing when exception is null.
                        log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Class '{}' not found: {}", className, "" + exception))); 
                    }, 
                    () -> {
                        // Any other error kind is logged the same way, without the "not found"
                        // wording.
                        log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Class '{}': {}", className, "" + exception))); 
                    } 
                );
            }
        );
    }

    /**
     * Mirip dengan {@link #convertToClasses(Collection, ClassLoader, boolean)} 
     * tetapi includeParentClass diasumsikan true
     * @param classNames
     * @param classLoader
     * @return
     */
    public static Collection<Class<?>> convertToClasses(
        Collection<String>  classNames,
        ClassLoader         classLoader
    ) {
        // Parent classes are included by default.
        return convertToClasses(classNames, classLoader, true);
    }

    /**
     * Mirip dengan {@link #convertToClasses(Collection, ClassLoader, boolean)} 
     * tetapi tanpa classLoader diasumsikan null
     * @param classNames
     * @return
     */
    public static Collection<Class<?>> convertToClasses(
        Collection<String>  classNames
    ) {
        // The cast makes the call go to the three-argument overload with a null class loader;
        // parent classes are included.
        return convertToClasses(classNames, (ClassLoader)null, true);
    }

    /**
     * Menambahkan class ke dalam kumpulan class
     * @param classes
     * @param includeParentClass true jika parent class juga disertakan
     * @param types
     */
    public static void addToClasses(
        Collection<Class<?>>    classes, 
        boolean                 includeParentClass,
        Class<?>...             types
    ) {
        // The caller's collection is passed on as the target for the added types, so it must
        // accept additions.
        FrameworkHelper.addToClasses(classes, includeParentClass, types);
    }

    /**
     * Mirip dengan {@link #addToClasses(Collection, boolean, Class...)} tapi includeParentClass diasumsikan true
     * @param classes
     * @param types
     */
    public static void addToClasses(
        Collection<Class<?>>    classes, 
        Class<?>...             types
    ) {
        // Parent classes are included by default.
        addToClasses(classes, true, types);
    }

    /**
     * Buat file <b>reflect-config.json</b>, <b>proxy-config.json</b> dan <b>serialization-config.json</b> untuk <i>Graal native-image</i>
     * @param types kumpulan class yang akan digunakan untuk dibuat file berdasar proxy dan serialisasi
     * @param serializationFile file hasil serialisasi oleh <i>native-image-agent</i>
     * @param isWarn true untuk menampilkan warning
     */
    public static void registerMetadata(
        Collection<Class<?>>    types,
        File                    serializationFile,
        boolean                 isWarn
    ) {
        // Warnings are controlled only by isWarn; the two-argument overload always turns them on.
        NativeImageHelper0.registerMetadata(types, serializationFile, isWarn);
    }

    /**
     * Mirip dengan {@link #registerMetadata(Collection, File, boolean)}
     * @param types kumpulan class yang akan digunakan untuk dibuat file berdasar proxy dan serialisasi
     * @param serializationFile file hasil serialisasi oleh <i>native-image-agent</i>
     */
    public static void registerMetadata(
        Collection<Class<?>>    types, 
        File                    serializationFile
    ) {
        // Warnings are on by default.
        registerMetadata(types, serializationFile, true);
    }

    /**
     * Register class pada file <b>reflect-config.json</b>
     * @param type class yang akan diregister
     * @param isAll
     */
    public static void registerClass(
        Class<?>                type, 
        boolean                 isAll
    ) {
        NativeImageHelper0.registerClass(type, isAll);
    }

    /**
     * Mirip dengan {@link #registerClass(Class, boolean)} 
     * @param type class yang akan diregister
     */
    public static void registerClass(
        Class<?>                type
    ) {
        // isAll defaults to true.
        registerClass(type, true);
    }

    /**
     * Register constructor pada file <b>reflect-config.json</b>
     * @param type class yang akan diregister
     * @param isAll
     */
    public static void registerConstructors(
        Class<?>                type, 
        boolean                 isAll
    ) {
        NativeImageHelper0.registerConstructors(type, isAll);
    }

    /**
     * Mirip dengan {@link #registerConstructors(Class, boolean)} 
     * @param type class yang akan diregister
     */
    public static void registerConstructors(
        Class<?>                type
    ) {
        // isAll defaults to true.
        registerConstructors(type, true);
    }

    /**
     * Register method pada file <b>reflect-config.json</b>
     * @param type class yang akan diregister
     * @param isAll
     */
    public static void registerMethods(
        Class<?>                type, 
        boolean                 isAll
    ) {
        NativeImageHelper0.registerMethods(type, isAll);
    }

    /**
     * Mirip dengan {@link #registerMethods(Class, boolean)} 
     * @param type class yang akan diregister
     */
    public static void registerMethods(
        Class<?>                type
    ) {
        // isAll defaults to true.
        registerMethods(type, true);
    }

    /**
     * Register field pada file <b>reflect-config.json</b>
     * @param type class yang akan diregister
     * @param isAll
     */
    public static void registerFields(
        Class<?>                type, 
        boolean                 isAll
    ) {
        NativeImageHelper0.registerFields(type, isAll);
    }

    /**
     * Mirip dengan {@link #registerFields(Class, boolean)} 
     * @param type class yang akan diregister
     */
    public static void registerFields(
        Class<?>                type
    ) {
        // isAll defaults to true.
        registerFields(type, true);
    }

    /**
     * Gabung file hasil serialisasi oleh <i>native-image-agent</i> ke dalam file hasil generate oleh Spring
     * @param serializationFile file hasil serialisasi oleh <i>native-image-agent</i>
     * @param metadataFile file metadata (<b>resource-config.json</b> atau <b>reflect-config.json</b>) oleh Spring
     * @param excludes exclude jika terdapat nilai true
     */
    public static void mergeSerializationToMetadata(
        File                    serializationFile,
        File                    metadataFile,
        ExcludeType...          excludes
    ) {
        // excludes may be left empty when nothing should be held back.
        NativeImageHelper0.mergeSerializationToMetadata(serializationFile, metadataFile, excludes);
    }

    /**
     * Exclude pada resource-config.json yang diinginkan
     * @param metadataFile
     * @param excludes exclude jika terdapat nilai true
     */
    public static void excludeResourceFromMetadata(
        File                    metadataFile, 
        ExcludeType...          excludes
    ) {
        // The same ExcludeType filters used for merging apply here.
        NativeImageHelper0.excludeResourceFromMetadata(metadataFile, excludes);
    }

    /**
     * Exclude bundles pada resource-config.json yang diinginkan
     * @param metadataFile
     * @param excludes exclude jika terdapat nilai true
     */
    public static void excludeBundleFromMetadata(
        File                    metadataFile, 
        ExcludeType...          excludes
    ) {
        NativeImageHelper0.excludeBundleFromMetadata(metadataFile, excludes);
    }

    /**
     * Proses beautify json, untuk format file resource-config.json dan reflect-config.json
     * @param metadataFile
     */
    public static void beautifyMetadata(
        File                    metadataFile
    ) {
        NativeImageHelper0.beautifyMetadata(metadataFile);
    }

    /**
     * Untuk mencegah proses registrasi resource
     */
    @FunctionalInterface
    public static interface ExcludeType {
        /**
         * Return true for a name that must be left out. As a single-method interface it can be
         * written as a lambda, for example name -> name.startsWith("META-INF/").
         */
        public boolean isExclude(String name);
    }

    /**
     * Kumpulan method sesuai modul yang ada
     */
    public static final class Module {

        /**
         * Only a namespace for the static module lookups; the private constructor prevents
         * instances.
         */
        private Module() {}

        /**
         * Menghasilkan kumpulan class dari spring-boot-init
         * @param applicationContext
         * @return
         */
        public static Collection<String> allModuleClassNames(ApplicationContext applicationContext) {
            // Lookups that take an ApplicationContext need the running context; the others take no
            // arguments and can be called before one exists.
            return NativeImageHelper1.allModuleClassNames(applicationContext);
        }

        /**
         * Daftar class JDK yang digunakan
         * @return
         */
        public static Collection<String> getJdkClassNames() {
            return NativeImageHelper1.getJdkClassNames();
        }

        /**
         * Daftar class Root Project
         * @return
         */
        public static Collection<String> getCommonClassNames() {
            return NativeImageHelper1.getCommonClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-admin</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getAdminClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getAdminClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-amazon-s3</b>
         * @return
         */
        public static Collection<String> getAmazonS3ClassNames() {
            return NativeImageHelper1.getAmazonS3ClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-api</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getApiClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getApiClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-audit</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getAuditClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getAuditClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-cache</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getCacheClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getCacheClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-crud</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getCrudClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getCrudClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-entity</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getEntityClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getEntityClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-filter</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getFilterClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getFilterClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-grid</b>
         * @return
         */
        public static Collection<String> getGridClassNames() {
            return NativeImageHelper1.getGridClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-htmlunit</b>
         * @return
         */
        public static Collection<String> getHtmlUnitClassNames() {
            return NativeImageHelper1.getHtmlUnitClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-init</b>
         * @return
         */
        public static Collection<String> getInitClassNames() {
            return NativeImageHelper1.getInitClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-interceptor</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getInterceptorClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getInterceptorClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-job</b>
         * @return
         */
        public static Collection<String> getJobClassNames() {
            return NativeImageHelper1.getJobClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-kafka</b>
         * @return
         */
        public static Collection<String> getKafkaClassNames() {
            return NativeImageHelper1.getKafkaClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-mail</b>
         * @return
         */
        public static Collection<String> getMailClassNames() {
            return NativeImageHelper1.getMailClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-mapper</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getMapperClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getMapperClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-message</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getMessageClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getMessageClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-redis</b>
         * @return
         */
        public static Collection<String> getRedisClassNames() {
            return NativeImageHelper1.getRedisClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-report</b>
         * @return
         */
        public static Collection<String> getReportClassNames() {
            return NativeImageHelper1.getReportClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-rest</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getRestClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getRestClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-security</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getSecurityClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getSecurityClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-serializer</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getSerializerClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getSerializerClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-init-singleton</b>
         * @return
         */
        public static Collection<String> getSingletonClassNames() {
            return NativeImageHelper1.getSingletonClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-sysparam</b>
         * @return
         */
        public static Collection<String> getSysParamClassNames() {
            return NativeImageHelper1.getSysParamClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-task</b>
         * @return
         */
        public static Collection<String> getTaskClassNames() {
            return NativeImageHelper1.getTaskClassNames();
        }

        /**
         * Daftar class dari <b>spring-boot-init-web</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getWebClassNames(ApplicationContext applicationContext) {
            return NativeImageHelper1.getWebClassNames(applicationContext);
        }

        /**
         * Daftar class dari <b>spring-boot-module-json-web-token</b>
         * @return
         */
        public static Collection<String> getJsonWebTokenClassNames() {
            return NativeImageHelper1.getJsonWebTokenClassNames();
        }

        /**
         * Daftar class dari <b>spring-data-imageio</b>
         * @return
         */
        public static Collection<String> getImageIOClassNames() {
            return NativeImageHelper1.getImageIOClassNames();
        }
    }
}
