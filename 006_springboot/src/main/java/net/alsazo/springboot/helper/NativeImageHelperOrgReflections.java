/*
 * Lists class names in the given packages using the Reflections library with a custom scanner. For
 * each scanned class file the scanner records its superclass and interfaces against its own name,
 * and the results are then filtered by package prefix. Null or empty package names give an empty
 * set.
 */
package net.alsazo.springboot.helper;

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

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.util.NameHelper;
import org.reflections.util.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NativeImageHelperOrgReflections {
	
	private static final Logger log = LoggerFactory.getLogger(NativeImageHelperOrgReflections.class);
	
	private NativeImageHelperOrgReflections() {}
	
	/**
	 * resultFilter accepts everything, so acceptResult drops only entries whose key is null.
	 */
	private static class MyScanner implements Scanner, QueryBuilder, NameHelper {
    	private Predicate<String> resultFilter = s -> true;
		private List<Map.Entry<String, String>> entries = new ArrayList<>();
		
		@Override 
		public List<Map.Entry<String, String>> scan(ClassFile classFile) {
			List<Map.Entry<String, String>> entries = new ArrayList<>();
			// Pairs the superclass name with the scanned class name. Entries with a null
			// superclass are removed by the filter below.
			entries.add(entry(classFile.getSuperclass(), classFile.getName()));
			entries.addAll(entries(Arrays.asList(classFile.getInterfaces()), classFile.getName()));
			return ObjectHelper.filterList(entries, item -> acceptResult(item.getKey()));				
		}

	    private boolean acceptResult(final String fqn) {
	        return fqn != null && resultFilter.test(fqn);
	    }
		
	    @Override 
	    public String index() {
	    	return this.getClass().getSimpleName();
	    }
	}
	
	/**
	 * A single shared instance is used for every scan. Its fields are never changed after
	 * construction.
	 */
	private static final MyScanner SCANNER = new MyScanner();

	static Collection<String> getAllClassNameInPackage(boolean includeChildrenPackage, String... packageNames) {		
		return ObjectHelper.callOrElse(
			(packageNames != null && packageNames.length != 0),
			() -> {
				Set<String> result = new LinkedHashSet<>();
				for (String packageName : packageNames) {
					Reflections reflections = new Reflections(packageName, new Scanner[] {SCANNER});
					Set<String> classNames = new LinkedHashSet<>();
		
					// The gathered names can include superclass and interface names from outside
					// the package, and the prefix filter below keeps only those inside it.
					classNames.addAll(reflections.getAll(SCANNER));
					// Without children, the package prefix is removed and the name is kept only if
					// no dot remains. For example, with "a.b", "a.b.C" becomes "C" and is kept,
					// while "a.b.c.D" becomes "c.D" and is dropped.
					classNames = classNames.stream()
					.filter(
						name -> ObjectHelper.callOrElse(
							includeChildrenPackage, 
							() -> name.startsWith(packageName + "."),
							() -> name.replace(packageName + ".", "").indexOf(".") == -1
						)
					)
					.collect(Collectors.toSet());		
					
					result.addAll(classNames);
				}
				return result;
			}, 
			LinkedHashSet::new
		);
	}
}
