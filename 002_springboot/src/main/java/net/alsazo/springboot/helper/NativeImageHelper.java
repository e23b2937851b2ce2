package net.alsazo.springboot.helper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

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
            Set<String> names = new LinkedHashSet<>();
            names.addAll(getJdkClassNames());
            names.addAll(getCommonClassNames());
            names.addAll(getAdminClassNames(applicationContext));
            names.addAll(getAmazonS3ClassNames());
            names.addAll(getApiClassNames(applicationContext));
            names.addAll(getAuditClassNames(applicationContext));
            names.addAll(getCacheClassNames(applicationContext));
            names.addAll(getCrudClassNames(applicationContext));
            names.addAll(getEntityClassNames(applicationContext));
            names.addAll(getFilterClassNames(applicationContext));
            names.addAll(getGridClassNames());
            names.addAll(getHtmlUnitClassNames());
            names.addAll(getInitClassNames());
            names.addAll(getInterceptorClassNames(applicationContext));
            names.addAll(getJobClassNames());
            names.addAll(getKafkaClassNames());
            names.addAll(getMailClassNames());
            names.addAll(getMapperClassNames(applicationContext));
            names.addAll(getMessageClassNames(applicationContext));
            names.addAll(getRedisClassNames());
            names.addAll(getReportClassNames());
            names.addAll(getRestClassNames(applicationContext));
            names.addAll(getSecurityClassNames(applicationContext));
            names.addAll(getSerializerClassNames(applicationContext));
            names.addAll(getSingletonClassNames());
            names.addAll(getSysParamClassNames());
            names.addAll(getTaskClassNames());
            names.addAll(getWebClassNames(applicationContext));
            names.addAll(getJsonWebTokenClassNames());
            names.addAll(getImageIOClassNames());
            return names;
        }

        /**
         * Daftar class JDK yang digunakan
         * The JDK types of the fields declared by the common classes.
         * @return
         */
        public static Collection<String> getJdkClassNames() {
            Set<String> names = new LinkedHashSet<>();
            for (Class<?> type : NativeImageHelper.convertToClasses(getCommonClassNames())) {
                try {
                    for (Field field : type.getDeclaredFields()) {
                        Class<?> fieldType = field.getType();
                        while (fieldType.isArray()) {
                            fieldType = fieldType.getComponentType();
                        }
                        if (fieldType.getName().startsWith("java.")) {
                            names.add(fieldType.getName());
                        }
                    }
                } catch (NoClassDefFoundError | Exception ignore) {
                    // a class whose fields cannot be read adds nothing
                }
            }
            return names;
        }

        /**
         * Daftar class Root Project
         * @return
         */
        public static Collection<String> getCommonClassNames() {
            return scan(null, COMMON);
        }

        /**
         * Daftar class dari <b>spring-boot-init-admin</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getAdminClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "admin");
        }

        /**
         * Daftar class dari <b>spring-boot-init-amazon-s3</b>
         * @return
         */
        public static Collection<String> getAmazonS3ClassNames() {
            return scan(null, "amazon");
        }

        /**
         * Daftar class dari <b>spring-boot-init-api</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getApiClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "api");
        }

        /**
         * Daftar class dari <b>spring-boot-init-audit</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getAuditClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "audit");
        }

        /**
         * Daftar class dari <b>spring-boot-init-cache</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getCacheClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "cache");
        }

        /**
         * Daftar class dari <b>spring-boot-init-crud</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getCrudClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "crud");
        }

        /**
         * Daftar class dari <b>spring-boot-init-entity</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getEntityClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "entity", "converter", "generator");
        }

        /**
         * Daftar class dari <b>spring-boot-init-filter</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getFilterClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "filter");
        }

        /**
         * Daftar class dari <b>spring-boot-init-grid</b>
         * @return
         */
        public static Collection<String> getGridClassNames() {
            return scan(null, "grid");
        }

        /**
         * Daftar class dari <b>spring-boot-init-htmlunit</b>
         * @return
         */
        public static Collection<String> getHtmlUnitClassNames() {
            return scan(null, "htmlunit");
        }

        /**
         * Daftar class dari <b>spring-boot-init-init</b>
         * @return
         */
        public static Collection<String> getInitClassNames() {
            return scan(null, "init");
        }

        /**
         * Daftar class dari <b>spring-boot-init-interceptor</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getInterceptorClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "interceptor");
        }

        /**
         * Daftar class dari <b>spring-boot-init-job</b>
         * @return
         */
        public static Collection<String> getJobClassNames() {
            return scan(null, "job");
        }

        /**
         * Daftar class dari <b>spring-boot-init-kafka</b>
         * @return
         */
        public static Collection<String> getKafkaClassNames() {
            return scan(null, "kafka");
        }

        /**
         * Daftar class dari <b>spring-boot-init-mail</b>
         * @return
         */
        public static Collection<String> getMailClassNames() {
            return scan(null, "mail");
        }

        /**
         * Daftar class dari <b>spring-boot-init-mapper</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getMapperClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "mapper");
        }

        /**
         * Daftar class dari <b>spring-boot-init-message</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getMessageClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "message");
        }

        /**
         * Daftar class dari <b>spring-boot-init-redis</b>
         * @return
         */
        public static Collection<String> getRedisClassNames() {
            return scan(null, "redis");
        }

        /**
         * Daftar class dari <b>spring-boot-init-report</b>
         * @return
         */
        public static Collection<String> getReportClassNames() {
            return scan(null, "report");
        }

        /**
         * Daftar class dari <b>spring-boot-init-rest</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getRestClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "rest");
        }

        /**
         * Daftar class dari <b>spring-boot-init-security</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getSecurityClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "security");
        }

        /**
         * Daftar class dari <b>spring-boot-init-serializer</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getSerializerClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "serializer");
        }

        /**
         * Daftar class dari <b>spring-boot-init-singleton</b>
         * @return
         */
        public static Collection<String> getSingletonClassNames() {
            return scan(null, "singleton");
        }

        /**
         * Daftar class dari <b>spring-boot-init-sysparam</b>
         * @return
         */
        public static Collection<String> getSysParamClassNames() {
            return scan(null, "sysparam");
        }

        /**
         * Daftar class dari <b>spring-boot-init-task</b>
         * @return
         */
        public static Collection<String> getTaskClassNames() {
            return scan(null, "task");
        }

        /**
         * Daftar class dari <b>spring-boot-init-web</b>
         * @param applicationContext
         * @return
         */
        public static Collection<String> getWebClassNames(ApplicationContext applicationContext) {
            return scan(applicationContext, "advice", "config", "writer", "wrapper");
        }

        /**
         * Daftar class dari <b>spring-boot-module-json-web-token</b>
         * @return
         */
        public static Collection<String> getJsonWebTokenClassNames() {
            return NativeImageHelper.allClassNameInPackage("io.jsonwebtoken");
        }

        /**
         * Daftar class dari <b>spring-data-imageio</b>
         * The image reader and writer providers registered with ImageIO, and the plug-ins they name.
         * @return
         */
        public static Collection<String> getImageIOClassNames() {
            Set<String> names = new LinkedHashSet<>();
            IIORegistry registry = IIORegistry.getDefaultInstance();
            registry.getServiceProviders(ImageReaderSpi.class, false).forEachRemaining(spi -> {
                names.add(spi.getClass().getName());
                names.add(spi.getPluginClassName());
            });
            registry.getServiceProviders(ImageWriterSpi.class, false).forEachRemaining(spi -> {
                names.add(spi.getClass().getName());
                names.add(spi.getPluginClassName());
            });
            return names;
        }

        private static final String ROOT = "net.alsazo.springboot.";

        private static final String[] COMMON = { "object", "helper", "definition", "annotation", "exception", "bean",
                "context", "util", "support", "launcher", "future", "module" };

        /**
         * The classes of the module's packages, then the classes of the context's beans that are of a
         * module type, such as an application's subclass of a module's controller.
         */
        private static Collection<String> scan(ApplicationContext applicationContext, String... modules) {
            String[] packages = new String[modules.length];
            for (int i = 0; i < modules.length; i++) {
                packages[i] = ROOT + modules[i];
            }
            Set<String> names = new LinkedHashSet<>(NativeImageHelper.allClassNameInPackage(packages));
            if (applicationContext != null) {
                List<Class<?>> types = List.copyOf(NativeImageHelper.convertToClasses(names));
                for (String beanName : applicationContext.getBeanDefinitionNames()) {
                    Class<?> beanType = applicationContext.getType(beanName);
                    if (beanType != null && !names.contains(beanType.getName())) {
                        for (Class<?> type : types) {
                            if (type.isAssignableFrom(beanType)) {
                                names.add(beanType.getName());
                                break;
                            }
                        }
                    }
                }
            }
            return names;
        }
    }
}
