/*
 * Lists fully qualified class names under given packages, using the Reflections library with a
 * custom scanner. For each package, a Reflections instance is built with the input's class loader
 * when one is given, and from the package name alone otherwise. The scanner maps each scanned
 * class's superclass and interface names to the class name. All names in that index are then
 * filtered back to the package, and the results are merged across packages.
 */
package net.alsazo.springboot.helper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javassist.bytecode.ClassFile;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.object.ClassScannerInput;

import org.reflections.Configuration;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.NameHelper;
import org.reflections.util.QueryBuilder;

@Slf4j
final class OrgReflections {

	private OrgReflections() {}
	
	/**
	 * Indexes each class file under its supertypes: entries map the superclass name and each
	 * interface name to the class name. Entries with a null key are dropped through acceptResult.
	 */
	private static class MyScanner implements Scanner, QueryBuilder, NameHelper {
		
		private Predicate<String> resultFilter = s -> true;
		private List<Map.Entry<String, String>> entries = new ArrayList<>();
		
		@SuppressWarnings("javadoc")
		public List<Map.Entry<String, String>> scan(ClassFile classFile) {
			final List<Map.Entry<String, String>> entries = new ArrayList<>();
			entries.add(entry(classFile.getSuperclass(), classFile.getName()));
			entries.addAll(entries(Arrays.asList(classFile.getInterfaces()), classFile.getName()));
			return ObjectHelper.filterList(entries, item -> acceptResult(item.getKey()));
		}
		
		@SuppressWarnings("javadoc")
		private boolean acceptResult(String fqn) {
		    return fqn != null && resultFilter.test(fqn);
		}

		@SuppressWarnings("javadoc")
		public String index() {
			return this.getClass().getSimpleName();
		}

	}
		
	/**
	 * One instance serves every call and package; scan itself keeps its entries in a local list.
	 */
	private static final MyScanner SCANNER = new MyScanner();	
	
	static Collection<String> getAllClassNameInPackage(ClassScannerInput classScannerInput) {
		final ClassScannerInput input = ObjectHelper.useOrDefault(classScannerInput, ClassScannerInput::new);
		return ObjectHelper.callOrElse(
			input.getPackages() != null && !input.getPackages().isEmpty(),
			() -> {
				// nested counts as true when unset; only an explicit FALSE limits results to
				// direct members of the package.
				final boolean nested = !Boolean.FALSE.equals(input.getNested());
				// Class loader URLs are computed once and reused for every package; without a
				// loader this value is not used.
				final Collection<URL> urls = ObjectHelper.callIf(
					input.getClassLoader() != null,
					() -> ClasspathHelper.forClassLoader(input.getClassLoader()) 
				);
				final Set<String> result = new LinkedHashSet<>();
				for (String packageName : input.getPackages()) {
					final Reflections reflections = ObjectHelper.callOrElse(
						input.getClassLoader() != null, 
						() -> {
							final Configuration configuration = new ConfigurationBuilder()
									.addClassLoaders(input.getClassLoader())
									.setScanners(SCANNER)
									.setUrls(urls)
									.forPackage(packageName, input.getClassLoader())
							;
							return new Reflections(configuration);
						}, 
						() -> {
							return new Reflections(packageName, new Scanner[] { SCANNER });
						}
					);
					Set<String> classNames = new LinkedHashSet<>();
					// getAll returns both keys and values of the index, so supertype names from
					// outside the package, such as java.lang.Object, can appear here and are
					// removed by the filter below.
					classNames.addAll(reflections.getAll(SCANNER));
					classNames = classNames.stream()
						.filter(
							name -> { 
								return (boolean)ObjectHelper.callOrElse(
									nested,
									() -> {
										return name.startsWith(packageName + ".");
									},
									() -> {
										// Non-nested example with package a.b: a.b.C becomes C and
										// is kept, while a.b.c.D becomes c.D and is dropped.
										return name.replace(packageName + ".", "").indexOf(".") == -1;
									}
								);
							}
						)
						.collect(Collectors.toSet());
					// Collectors.toSet gives no set order within one package, while the
					// LinkedHashSet keeps packages in input order and drops names seen in an
					// earlier package.
					result.addAll(classNames);
				}
				return result;						
			},
			() -> {
				return new LinkedHashSet<>();
			}
		);
	}
	
}
