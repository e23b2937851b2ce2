/*
 * Lists the class names in the given packages by scanning every class Guava's ClassPath finds
 * through the input's class loader, or through ObjectHelper.getClassLoader when none is set. Names
 * under "BOOT-INF.classes." lose that prefix so classes in a packaged Spring Boot jar match their
 * real package, and package-info entries are skipped.
 */
package net.alsazo.springboot.helper;

import com.google.common.reflect.ClassPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.object.ClassScannerInput;

@Slf4j
final class GoogleReflect {
	
	private GoogleReflect() {
	}
	
	private static final List<String> ignoreSimpleClassNames = Arrays.asList("package-info");
	
	static Collection<String> getAllClassNameInPackage(ClassScannerInput classScannerInput) {
		ClassScannerInput input = ObjectHelper.useOrDefault(classScannerInput, ClassScannerInput::new);
		ClassLoader classLoader = ObjectHelper.useOrDefault(input.getClassLoader(), ObjectHelper::getClassLoader);
		return ObjectHelper.callOrElse(
			input.getPackages() != null && !input.getPackages().isEmpty(),
			() -> {
				// Nested matching is on unless explicitly FALSE. It matches the package and
				// its subpackages, while non-nested matching needs the exact package.
				boolean nested = !Boolean.FALSE.equals(input.getNested());
				Set<String> result = new LinkedHashSet<>();					
				for (String packageName: input.getPackages()) {
					// The whole class path is rescanned for each package. Within one package the
					// order is not defined, since the names pass through an unordered set before
					// being appended.
					Set<String> classNames = 
							ClassPath
							.from(classLoader)
							.getAllClasses()
							.stream()
							.filter(info -> {
								return ObjectHelper.callOrElse(
									!ignoreSimpleClassNames.contains(info.getSimpleName()),
									() -> {
										String pkgName = info.getPackageName().replace("BOOT-INF.classes.", "");
										return ObjectHelper.callOrElse(
											nested,
											() -> packageName.isEmpty() || pkgName.equals(packageName) || pkgName.startsWith(packageName + "."),
											() -> pkgName.equals(packageName)
										);
									},
									() -> false
								);
							})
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
