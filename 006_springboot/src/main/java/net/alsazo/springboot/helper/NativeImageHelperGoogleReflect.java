/*
 * Lists fully qualified class names in the given packages by scanning the system class loader's
 * class path with Guava's ClassPath. The prefix "BOOT-INF.classes." is stripped from package and
 * class names before matching and before the names are returned. Null or empty package names give
 * an empty set, package-info entries are skipped, and the class path is rescanned for every
 * package name.
 */
package net.alsazo.springboot.helper;

import com.google.common.reflect.ClassPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NativeImageHelperGoogleReflect {
	
	private static final Logger log = LoggerFactory.getLogger(NativeImageHelperGoogleReflect.class);
	
	private NativeImageHelperGoogleReflect() {}
	
	private static final List<String> ignoreSimpleClassNames 	= Arrays.asList("package-info");

	static Collection<String> getAllClassNameInPackage(boolean includeChildrenPackage, String... packageNames) {
		return ObjectHelper.callOrElse(
			(packageNames != null && packageNames.length != 0),
			() -> {
				Set<String> result = new LinkedHashSet<>();				
				for (String packageName : packageNames) {
					// Collected into an unordered set, so the result keeps package order but not
					// class order within a package.
					Set<String> classNames = ClassPath.from(ClassLoader.getSystemClassLoader())
					.getAllClasses()
					.stream()
					.filter(
						info -> ObjectHelper.callOrElse(
							!ignoreSimpleClassNames.contains(info.getSimpleName()), 
							() -> {
								String infoPackageName = info.getPackageName().replace("BOOT-INF.classes.", "");
								// The child-package match takes the package and its subpackages.
								// Example: with "a.b", "a.b.c" is accepted, "a.bc" is not.
								return ObjectHelper.callOrElse(
									includeChildrenPackage, 
									() -> packageName.isEmpty() || infoPackageName.equals(packageName) || infoPackageName.startsWith(packageName + "."),
									() -> infoPackageName.equals(packageName)
								);
							},
							() -> false	
						)
					)
					.map(info -> info.getName().replace("BOOT-INF.classes.", ""))
					.collect(Collectors.toSet());
					result.addAll(classNames);
				}
				return result;				
			}, 
			LinkedHashSet::new
		);
	}

}
