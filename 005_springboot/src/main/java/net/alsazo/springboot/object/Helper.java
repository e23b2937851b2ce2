/*
 * Supplies shared empty singletons and read-only subclasses for the package's String-to-String
 * map, String-to-Object map, string list, string set, String-to-Option version map and info bean
 * types. Their overridden writers throw one shared UOE instance, except clear on the empty
 * singletons, which does nothing. Queries either answer as empty or forward to a wrapped delegate.
 * The read-only map types still accept clear and putAll while the thread-local sorting flag is
 * TRUE. sortLinkedHashMapByKey sets that flag around its clear-and-refill, so it can reorder even
 * read-only maps. The info wrappers keep a delegate, forward their getters to it, and at
 * construction call its setters to swap its collections for read-only ones.
 */
package net.alsazo.springboot.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.alsazo.springboot.helper.ObjectHelper;

final class Helper {
	
	/**
	 * Private and empty, so no instance of this holder class can be created.
	 */
	private Helper()
	{ }
	
	/**
	 * Created once when the class initialises and thrown by every rejecting method here, so all
	 * such throws share one object whose stack trace points at the static initialiser rather than
	 * at the rejected call.
	 */
	private static final UnsupportedOperationException UOE = new UnsupportedOperationException();
	
	/**
	 * Shared empty StringMap: queries report no entries, get returns null, and getOrDefault and
	 * valueOf hand back the caller's default. Every write except clear and replaceAll throws UOE.
	 */
	static final StringMap emptyStringMap = new StringMap() {

		private static final long serialVersionUID = -8522959393593809008L;
		// Equal to any empty Map whatever its class or type parameters, which matches Map equality
		// for a map with no entries; the hashCode of 0 below is the matching Map hash, a sum over
		// zero entries.
		@Override
		public boolean equals(Object o)
		{ return o instanceof Map && ((Map<?, ?>) o).isEmpty(); }
		@Override
		public int hashCode()
		{ return 0; }
		@Override
		public String toString()
		{ return super.toString(); }
		@Override
		public int size()
		{ return 0; }
		@Override
		public boolean isEmpty()
		{ return true; }
		@Override
		public boolean containsKey(Object key)
		{ return false; }
		@Override
		public String put(String key, String value)
		{ throw UOE; }
		@Override
		public void putAll(Map<? extends String, ? extends String> m)
		{ throw UOE; }
		@Override
		public String remove(Object key)
		{ throw UOE; }
		@Override
		public String putIfAbsent(String key, String value)
		{ throw UOE; }
		@Override
		public boolean remove(Object key, Object value)
		{ throw UOE; }
		@Override
		public boolean replace(String key, String oldValue, String newValue)
		{ throw UOE; }
		@Override
		public String replace(String key, String value)
		{ throw UOE; }
		@Override
		public String computeIfAbsent(String key, Function<? super String, ? extends String> mappingFunction)
		{ throw UOE; }
		@Override
		public String computeIfPresent(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		@Override
		public String compute(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		@Override
		public String merge(String key, String value, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		@Override
		public boolean containsValue(Object value)
		{ return false; }
		@Override
		public String get(Object key)
		{ return null; }
		@Override
		public String getOrDefault(Object key, String defaultValue)
		{ return defaultValue; }
		// Clearing a map with no entries changes nothing, so this returns quietly instead of
		// throwing like the other writes.
		@Override
		public void clear()
		{ }
		@Override
		public Set<String> keySet()
		{ return Collections.emptySet(); }
		@Override
		public Collection<String> values()
		{ return Collections.emptySet(); }
		@Override
		public Set<Map.Entry<String, String>> entrySet()
		{ return Collections.emptySet(); }
		// Only checks action for null, so a null action still fails as it would on a non-empty
		// map, while a real action is never called.
		@Override
		public void forEach(BiConsumer<? super String, ? super String> action)
		{ Objects.requireNonNull(action); }
		// Same null-only check as forEach, since there is no entry to replace.
		@Override
		public void replaceAll(BiFunction<? super String, ? super String, ? extends String> function)
		{ Objects.requireNonNull(function); }
		// No key is ever present, so the typed lookup returns defaultValue without reading type or
		// key; the two-argument form below returns null.
		@Override
		public <T> T valueOf(Class<T> type, String key, T defaultValue)
		{ return defaultValue; }
		@Override
		public <T> T valueOf(Class<T> type, String key)
		{ return null; }
		
	};
	
	/**
	 * Read-only StringMap holding its own entries; every overridden writer throws UOE, except
	 * clear and putAll, which run only while the current thread's sorting flag is TRUE.
	 */
	static final class UnmodifiableStringMap extends StringMap {

		private static final long serialVersionUID = -5556300713273077395L;
		
		UnmodifiableStringMap()
		{ }
		
		UnmodifiableStringMap(StringMap m)
		{ super(m); }
		
		@Override
		public void clear()
		{ 
			// Boolean.TRUE.equals treats an unset flag (null) as false, so outside
			// sortLinkedHashMapByKey this throws; inside it, the sort may empty the map before
			// refilling it.
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.clear();
			}
		}
		
		@Override
		public void replaceAll(BiFunction<? super String, ? super String, ? extends String> function)
		{ throw UOE; }
		
		/**
		 * put stays blocked even during sorting, because the sort writes to the map only through
		 * clear and putAll.
		 */
		@Override
		public String put(String key, String value)
		{ throw UOE; }
		
		@Override
		public void putAll(Map<? extends String, ? extends String> m)
		{
			// Refill half of the same window: allowed only while sorting is TRUE, which
			// sortLinkedHashMapByKey sets before it calls clear and putAll on the map.
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.putAll(m);
			}
		}
		
		@Override
		public String remove(Object key)
		{ throw UOE; }
		
		@Override
		public String putIfAbsent(String key, String value)
		{ throw UOE; }
		
		@Override
		public boolean remove(Object key, Object value)
		{ throw UOE; }
		
		@Override
		public boolean replace(String key, String oldValue, String newValue)
		{ throw UOE; }
		
		@Override
		public String replace(String key, String value)
		{ throw UOE; }
		
		@Override
		public String computeIfAbsent(String key, Function<? super String, ? extends String> mappingFunction)
		{ throw UOE; }
		
		@Override
		public String computeIfPresent(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		
		@Override
		public String compute(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		
		@Override
		public String merge(String key, String value, BiFunction<? super String, ? super String, ? extends String> remappingFunction)
		{ throw UOE; }
		
	}
	
	/**
	 * Shared empty MapStringObject with the same behaviour as emptyStringMap, plus setMap and
	 * setValue throwing UOE and getValue returning the default, or null in the one-argument form.
	 */
	final static MapStringObject emptyMapStringObject = new MapStringObject() {
		
		private static final long serialVersionUID = -22707628231183594L;
		// Same empty-Map equality and zero hash as emptyStringMap.
		@Override
		public boolean equals(Object o)
		{ return o instanceof Map && ((Map<?, ?>) o).isEmpty(); }
		@Override
		public int hashCode()
		{ return 0; }
		@Override
		public String toString()
		{ return super.toString(); }
		@Override
		public int size()
		{ return 0; }
		@Override
		public boolean isEmpty()
		{ return true; }
		@Override
		public boolean containsKey(Object key)
		{ return false; }
		@Override
		public Object put(String key, Object value)
		{ throw UOE; }
		@Override
		public void putAll(Map<? extends String, ? extends Object> m)
		{ throw UOE; }
		@Override
		public Object remove(Object key)
		{ throw UOE; }
		@Override
		public Object putIfAbsent(String key, Object value)
		{ throw UOE; }
		@Override
		public boolean remove(Object key, Object value)
		{ throw UOE; }
		@Override
		public boolean replace(String key, Object oldValue, Object newValue)
		{ throw UOE; }
		@Override
		public Object replace(String key, Object value)
		{ throw UOE; }
		@Override
		public Object computeIfAbsent(String key, Function<? super String, ? extends Object> mappingFunction)
		{ throw UOE; }
		@Override
		public Object computeIfPresent(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		@Override
		public Object compute(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		@Override
		public Object merge(String key, Object value, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		@Override
		public boolean containsValue(Object value)
		{ return false; }
		@Override
		public Object get(Object key)
		{ return null; }
		@Override
		public Object getOrDefault(Object key, Object defaultValue)
		{ return defaultValue; }
		@Override
		public void clear()
		{ }
		@Override
		public Set<String> keySet()
		{ return Collections.emptySet(); }
		@Override
		public Collection<Object> values()
		{ return Collections.emptySet(); }
		@Override
		public Set<Map.Entry<String, Object>> entrySet()
		{ return Collections.emptySet(); }
		@Override
		public void forEach(BiConsumer<? super String, ? super Object> action)
		{ Objects.requireNonNull(action); }
		@Override
		public void replaceAll(BiFunction<? super String, ? super Object, ? extends Object> function)
		{ Objects.requireNonNull(function); }
		@Override
		public MapStringObject setMap(Map<String, Object> map)
		{ throw UOE; }
		@Override
		public <T> MapStringObject setValue(String key, T value)
		{ throw UOE; }
		// No key exists, so the default passed in comes back unchanged.
		@Override
		public <T> T getValue(String key, T defaultValue)
		{ return defaultValue; }
		@Override
		public <T> T getValue(String key)
		{ return null; }
		
	};
	
	/**
	 * Read-only MapStringObject: setMap, setValue and the Map writers throw UOE, with clear and
	 * putAll let through only during sortLinkedHashMapByKey on the calling thread.
	 */
	static final class UnmodifiableMapStringObject extends MapStringObject {
		
		private static final long serialVersionUID = -6233091099267122914L;

		UnmodifiableMapStringObject()
		{ }
		
		UnmodifiableMapStringObject(MapStringObject m)
		{ super(m); }
		
		@Override
		public MapStringObject setMap(Map<String, Object> map)
		{ throw UOE; }
		
		@Override
		public <T> MapStringObject setValue(String key, T value)
		{ throw UOE; }
		
		@Override
		public void clear()
		{ 
			// Same sorting check as UnmodifiableStringMap.clear; an unset flag reads as null and
			// fails Boolean.TRUE.equals.
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.clear();
			}
		}
		
		@Override
		public void replaceAll(BiFunction<? super String, ? super Object, ? extends Object> function)
		{ throw UOE; }
		
		@Override
		public Object put(String key, Object value)
		{ throw UOE; }
		
		@Override
		public void putAll(Map<? extends String, ? extends Object> m)
		{
			// Allowed only while sorting is TRUE, so the sort can write back the reordered
			// entries.
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.putAll(m);
			}
		}
		
		@Override
		public Object remove(Object key)
		{ throw UOE; }
		
		@Override
		public Object putIfAbsent(String key, Object value)
		{ throw UOE; }
		
		@Override
		public boolean remove(Object key, Object value)
		{ throw UOE; }
		
		@Override
		public boolean replace(String key, Object oldValue, Object newValue)
		{ throw UOE; }
		
		@Override
		public Object replace(String key, Object value)
		{ throw UOE; }
		
		@Override
		public Object merge(String key, Object value, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		
		@Override
		public Object computeIfAbsent(String key, Function<? super String, ? extends Object> mappingFunction)
		{ throw UOE; }
		
		@Override
		public Object computeIfPresent(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		
		@Override
		public Object compute(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
		{ throw UOE; }
		
	}
	
	/**
	 * Per-thread switch that opens clear and putAll on the read-only map types; only
	 * sortLinkedHashMapByKey sets it, and its finally removes it again. Because it is inheritable,
	 * a thread started while its parent's flag is set begins with TRUE copied in.
	 */
	private static final ThreadLocal<Boolean> sorting = new InheritableThreadLocal<>();
	
	/**
	 * Reverse natural String order: keys "b", "a", "c" sort to c, b, a. String.compareTo throws
	 * NullPointerException for a null key.
	 */
	private static Comparator<String> sortDecending = (o1, o2) -> o2.compareTo(o1);
	
	/**
	 * Natural String order: keys "b", "a", "c" sort to a, b, c.
	 */
	private static Comparator<String> sortAscending = (o1, o2) -> o1.compareTo(o2);
	
	/**
	 * Reorders a LinkedHashMap in place by key. Entries are copied into a TreeMap that sorts them
	 * with the chosen comparator, then m is cleared and refilled from it, so the map's insertion
	 * order follows key order. For example, keys b, a, c with reverse false iterate afterwards as
	 * a, b, c, and with reverse true as c, b, a. Key-value pairs are unchanged; only iteration
	 * order moves.
	 */
	static final <M extends LinkedHashMap<String, V>, V> void sortLinkedHashMapByKey(final M m, final boolean reverse) {
		// Set before any write to m so the read-only map types accept the clear and putAll that
		// follow.
		sorting.set(Boolean.TRUE);
		try {
			TreeMap<String, V> t = new TreeMap<String, V>(reverse ? sortDecending : sortAscending);
			// Copying first means a failure here, such as NullPointerException from a null key in
			// either comparator, is thrown before m is cleared, leaving m as it was.
			t.putAll(m);
			// From here m is empty until putAll below finishes; if that call throws, m can be left
			// empty or partly refilled, and the finally still removes the flag.
			m.clear();
			m.putAll(t);
			t.clear();
		} finally {
			// Removed in finally so the flag never outlives this call, even on an exception, and
			// later clear or putAll calls from this thread on the read-only maps are rejected
			// again.
			sorting.remove();
		}
	}
	
	/**
	 * Shared empty StringList: lookups find nothing, get returns null for any index, and iterators
	 * and subList are empty. Writes throw UOE apart from clear, trimToSize and ensureCapacity,
	 * which do nothing.
	 */
	static final StringList emptyStringList = new StringList() {
		
		private static final long serialVersionUID = 2196258265510084190L;

		@Override
		public void trimToSize()
		{ }
		@Override
		public void ensureCapacity(int minCapacity)
		{ }
		@Override
		public int size()
		{ return 0; }
		@Override
		public boolean isEmpty()
		{ return true; }
		@Override
		public boolean contains(Object o)
		{ return false; }
		@Override
		public int indexOf(Object o)
		{ return -1; }
		@Override
		public int lastIndexOf(Object o)
		{ return -1; }
		// Any index, negative or too large, yields null rather than an IndexOutOfBoundsException.
		@Override
		public String get(int index)
		{ return null; }
		@Override
		public String set(int index, String element)
		{ throw UOE; }
		@Override
		public boolean add(String e)
		{ throw UOE; }
		@Override
		public void add(int index, String element)
		{ throw UOE; }
		@Override
		public String remove(int index)
		{ throw UOE; }
		// Equal to any empty List regardless of its implementation.
		@Override
		public boolean equals(Object o)
		{ return o instanceof List && ((List<?>) o).isEmpty(); }
		@Override
		public int hashCode()
		{ return 0; }
		@Override
		public boolean remove(Object o)
		{ throw UOE; }
		@Override
		public void clear()
		{ }
		@Override
		public boolean addAll(Collection<? extends String> c)
		{ throw UOE; }
		@Override
		public boolean addAll(int index, Collection<? extends String> c)
		{ throw UOE; }
		@Override
		protected void removeRange(int fromIndex, int toIndex)
		{ throw UOE; }
		@Override
		public boolean removeAll(Collection<?> c)
		{ throw UOE; }
		@Override
		public boolean retainAll(Collection<?> c)
		{ throw UOE; }
		@Override
		public ListIterator<String> listIterator(int index)
		{ return Collections.emptyListIterator(); }
		@Override
		public ListIterator<String> listIterator()
		{ return Collections.emptyListIterator(); }
		@Override
		public Iterator<String> iterator()
		{ return Collections.emptyIterator(); }
		// Ignores both indices, so even out-of-range bounds give an empty list.
		@Override
		public List<String> subList(int fromIndex, int toIndex)
		{ return Collections.emptyList(); }
		@Override
		public boolean removeIf(Predicate<? super String> filter)
		{ throw UOE; }
		@Override
		public void replaceAll(UnaryOperator<String> operator)
		{ throw UOE; }
		// True only when c is empty, since an empty list contains nothing; a null c throws
		// NullPointerException from c.isEmpty().
		@Override
		public boolean containsAll(Collection<?> c)
		{ return c.isEmpty(); }
		
	};
	
	/**
	 * Read-only StringList: every overridden writer, clear included, throws UOE at all times.
	 * Unlike the read-only maps, it has no sorting exception, and ensureCapacity also throws.
	 */
	static final class UnmodifiableStringList extends StringList {

		private static final long serialVersionUID = -947774407584865557L;

		UnmodifiableStringList()
		{ }
		
		UnmodifiableStringList(StringList l)
		{ super(l); }
		
		@Override
		public String set(int index, String element)
		{ throw UOE; }
		@Override
		public boolean add(String e)
		{ throw UOE; }
		@Override
		public void add(int index, String element)
		{ throw UOE; }
		@Override
		public String remove(int index)
		{ throw UOE; }
		@Override
		public boolean remove(Object o)
		{ throw UOE; }
		@Override
		public void clear()
		{ throw UOE; }
		@Override
		public boolean addAll(Collection<? extends String> c)
		{ throw UOE; }
		@Override
		public boolean addAll(int index, Collection<? extends String> c)
		{ throw UOE; }
		@Override
		protected void removeRange(int fromIndex, int toIndex)
		{ throw UOE; }
		@Override
		public boolean removeAll(Collection<?> c)
		{ throw UOE; }
		@Override
		public boolean retainAll(Collection<?> c)
		{ throw UOE; }
		@Override
		public boolean removeIf(Predicate<? super String> filter)
		{ throw UOE; }
		@Override
		public void replaceAll(UnaryOperator<String> operator)
		{ throw UOE; }
		@Override
		public void ensureCapacity(int minCapacity)
		{ throw UOE; }
		
	}
	
	/**
	 * Shared empty StringSet: contains is always false, the iterator is empty, clear does nothing
	 * and the other overridden writers throw UOE.
	 */
	static final StringSet emptyStringSet = new StringSet() {

		private static final long serialVersionUID = -5554209733638412294L;
		
		@Override
		public boolean removeIf(Predicate<? super String> filter)
		{ throw UOE; }

		@Override
		public Iterator<String> iterator()
		{ return Collections.emptyIterator(); }

		@Override
		public int size()
		{ return 0; }

		@Override
		public boolean isEmpty()
		{ return true; }

		@Override
		public boolean contains(Object o)
		{ return false; }

		@Override
		public boolean add(String e)
		{ throw UOE; }

		@Override
		public boolean remove(Object o)
		{ throw UOE; }

		@Override
		public void clear()
		{ }

		// Equal to any empty Set; 0 is the Set hash of no elements.
		@Override
		public boolean equals(Object o)
		{ return o instanceof Set && ((Set<?>) o).isEmpty(); }

		@Override
		public int hashCode()
		{ return 0; }

		@Override
		public boolean removeAll(Collection<?> c)
		{ throw UOE; }

		// True only for an empty argument; a null argument throws NullPointerException.
		@Override
		public boolean containsAll(Collection<?> c)
		{ return c.isEmpty(); }

		@Override
		public boolean addAll(Collection<? extends String> c)
		{ throw UOE; }

		@Override
		public boolean retainAll(Collection<?> c)
		{ throw UOE; }
		
	};
	
	/**
	 * Read-only StringSet: the constructors only pass their arguments on to StringSet, while add,
	 * addAll, remove, removeAll, retainAll, removeIf and clear always throw UOE.
	 */
	static final class UnmodifiableStringSet extends StringSet {

		private static final long serialVersionUID = -3544235816776355103L;
		
		UnmodifiableStringSet()
		{ }

		UnmodifiableStringSet(Collection<String> c)
		{ super(c); }

		UnmodifiableStringSet(int initialCapacity, float loadFactor)
		{ super(initialCapacity, loadFactor); }

		UnmodifiableStringSet(int initialCapacity)
		{ super(initialCapacity); }
		
		@Override
		public boolean removeIf(Predicate<? super String> filter)
		{ throw UOE; }

		@Override
		public boolean add(String e)
		{ throw UOE; }

		@Override
		public boolean remove(Object o)
		{ throw UOE; }

		@Override
		public void clear()
		{ throw UOE; }

		@Override
		public boolean removeAll(Collection<?> c)
		{ throw UOE; }

		@Override
		public boolean addAll(Collection<? extends String> c)
		{ throw UOE; }

		@Override
		public boolean retainAll(Collection<?> c)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only view of an ApplicationInfo: each getter reads from the delegate rather than
	 * anything inherited, and each setter throws UOE.
	 */
	static final class UnmodifiableApplicationInfo extends ApplicationInfo {

		private static final long serialVersionUID = 3715361609316523445L;

		private final ApplicationInfo applicationInfo;
		
		/**
		 * The delegate comes from ObjectHelper.useOrDefault, with ApplicationInfo::new supplied as
		 * the fallback for the argument.
		 */
		UnmodifiableApplicationInfo(ApplicationInfo applicationInfo)
		{ this.applicationInfo = ObjectHelper.useOrDefault(applicationInfo, ApplicationInfo::new); }
		
		@Override
		public String getApplicationName()
		{ return this.applicationInfo.getApplicationName(); }

		@Override
		public Integer getBeanCount()
		{ return this.applicationInfo.getBeanCount(); }

		@Override
		public String getDisplayName()
		{ return this.applicationInfo.getDisplayName(); }

		@Override
		public String getId()
		{ return this.applicationInfo.getId(); }

		@Override
		public Boolean getInNativeImage()
		{ return this.applicationInfo.getInNativeImage(); }

		@Override
		public Boolean getVirtualThread()
		{ return this.applicationInfo.getVirtualThread(); }

		@Override
		public Boolean getReactive()
		{ return this.applicationInfo.getReactive(); }

		@Override
		public String getServerClassname()
		{ return this.applicationInfo.getServerClassname(); }

		@Override
		public Integer getServerPort()
		{ return this.applicationInfo.getServerPort(); }

		@Override
		public Long getStartupTime()
		{ return this.applicationInfo.getStartupTime(); }

		@Override
		public ApplicationInfo setId(String id)
		{ throw UOE; }

		@Override
		public ApplicationInfo setReactive(Boolean reactive)
		{ throw UOE; }

		@Override
		public ApplicationInfo setInNativeImage(Boolean inNativeImage)
		{ throw UOE; }

		@Override
		public ApplicationInfo setVirtualThread(Boolean virtualThread)
		{ throw UOE; }
		
		@Override
		public ApplicationInfo setApplicationName(String applicationName)
		{ throw UOE; }

		@Override
		public ApplicationInfo setDisplayName(String displayName)
		{ throw UOE; }

		@Override
		public ApplicationInfo setStartupTime(Long startupTime)
		{ throw UOE; }

		@Override
		public ApplicationInfo setBeanCount(Integer beanCount)
		{ throw UOE; }

		@Override
		public ApplicationInfo setServerClassname(String serverClassname)
		{ throw UOE; }

		@Override
		public ApplicationInfo setServerPort(Integer serverPort)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only BeanInfo built the same way: getters forward to the delegate, setters throw UOE,
	 * and the argument goes through useOrDefault with BeanInfo::new as the fallback.
	 */
	static final class UnmodifiableBeanInfo extends BeanInfo {
		
		private static final long serialVersionUID = 7521626399064083280L;
		
		private final BeanInfo beanInfo;
		
		UnmodifiableBeanInfo(BeanInfo beanInfo)
		{ this.beanInfo = ObjectHelper.useOrDefault(beanInfo, BeanInfo::new); }

		@Override
		public String getBeanClass()
		{ return this.beanInfo.getBeanClass(); }

		@Override
		public Boolean getBeanDefault()
		{ return this.beanInfo.getBeanDefault(); }

		@Override
		public String getBeanId()
		{ return this.beanInfo.getBeanId(); }

		@Override
		public String getBeanKind()
		{ return this.beanInfo.getBeanKind(); }

		@Override
		public String getBeanName()
		{ return this.beanInfo.getBeanName(); }

		@Override
		public String getClassName()
		{ return this.beanInfo.getClassName(); }

		@Override
		public Boolean getIsProxy()
		{ return this.beanInfo.getIsProxy(); }

		@Override
		public Boolean getIsReconfigure()
		{ return this.beanInfo.getIsReconfigure(); }

		@Override
		public Boolean getIsReloadable()
		{ return this.beanInfo.getIsReloadable(); }

		@Override
		public String getScope()
		{ return this.beanInfo.getScope(); }

		@Override
		public BeanInfo setBeanId(String beanId)
		{ throw UOE; }

		@Override
		public BeanInfo setBeanName(String beanName)
		{ throw UOE; }

		@Override
		public BeanInfo setBeanClass(String beanClass)
		{ throw UOE; }

		@Override
		public BeanInfo setBeanKind(String beanKind)
		{ throw UOE; }

		@Override
		public BeanInfo setBeanDefault(Boolean beanDefault)
		{ throw UOE; }

		@Override
		public BeanInfo setClassName(String className)
		{ throw UOE; }

		@Override
		public BeanInfo setIsProxy(Boolean isProxy)
		{ throw UOE; }

		@Override
		public BeanInfo setIsReloadable(Boolean isReloadable)
		{ throw UOE; }

		@Override
		public BeanInfo setIsReconfigure(Boolean isReconfigure)
		{ throw UOE; }

		@Override
		public BeanInfo setScope(String scope)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only MethodInfo whose constructor also replaces the delegate's lists with what
	 * Collections.unmodifiableList, StringList.unmodifiable and ParameterInfo.unmodifiable return,
	 * so nested data read through the getters comes from those wrappers.
	 */
	static final class UnmodifiableMethodInfo extends MethodInfo {

		private static final long serialVersionUID = 2346716611554367477L;
		
		private final MethodInfo methodInfo;
		
		UnmodifiableMethodInfo(MethodInfo methodInfo)
		{
			// The collection fields are re-set on the delegate, not on this, because this class's
			// own setters throw UOE. Each callIf receives the null check together with a supplier
			// that wraps the current list.
			this.methodInfo = ObjectHelper.useOrDefault(methodInfo, MethodInfo::new);
			// Only the list is wrapped; the KeyValue annotation entries inside it stay the same
			// objects.
			this.methodInfo.setAnnotations(ObjectHelper.callIf(null != this.methodInfo.getAnnotations(), () -> Collections.unmodifiableList(this.methodInfo.getAnnotations())));
			this.methodInfo.setExceptionTypes(ObjectHelper.callIf(null != this.methodInfo.getExceptionTypes(), () -> StringList.unmodifiable(this.methodInfo.getExceptionTypes())));
			this.methodInfo.setGenericExceptionTypes(ObjectHelper.callIf(null != this.methodInfo.getGenericExceptionTypes(), () -> StringList.unmodifiable(this.methodInfo.getGenericExceptionTypes())));
			this.methodInfo.setGenericParameterTypes(ObjectHelper.callIf(null != this.methodInfo.getGenericParameterTypes(), () -> StringList.unmodifiable(this.methodInfo.getGenericParameterTypes())));
			// Parameters are rebuilt one by one. The old list is copied and the delegate gets a
			// fresh mutable list. Each entry is then taken from the front of the copy, wrapped
			// with ParameterInfo.unmodifiable and appended. For [p1, p2] the delegate's list goes
			// from [] to [u(p1)] to [u(p1), u(p2)], keeping the order.
			if (null != this.methodInfo.getParameters()) {
				// The copy is needed because setParameters on the next line replaces the
				// delegate's list before the loop reads its entries.
				List<ParameterInfo> parameters = new ArrayList<>(this.methodInfo.getParameters());
				this.methodInfo.setParameters(new ArrayList<>());
				while (!parameters.isEmpty()) {
					this.methodInfo.getParameters().add(ParameterInfo.unmodifiable(parameters.remove(0)));
				}
				// Wrapped only after the loop's appends through getParameters(), since adding to
				// an unmodifiable list would throw.
				this.methodInfo.setParameters(Collections.unmodifiableList(this.methodInfo.getParameters()));
			}
		}
		
		@Override
		public List<KeyValue<String, String>> getAnnotations()
		{ return this.methodInfo.getAnnotations(); }

		@Override
		public String getDeclaringClass()
		{ return this.methodInfo.getDeclaringClass(); }

		@Override
		public String getDefaultValue()
		{ return this.methodInfo.getDefaultValue(); }

		@Override
		public StringList getExceptionTypes()
		{ return this.methodInfo.getExceptionTypes(); }

		@Override
		public StringList getGenericExceptionTypes()
		{ return this.methodInfo.getGenericExceptionTypes(); }

		@Override
		public StringList getGenericParameterTypes()
		{ return this.methodInfo.getGenericParameterTypes(); }

		@Override
		public String getGenericReturnType()
		{ return this.methodInfo.getGenericReturnType(); }

		@Override
		public int getModifiers()
		{ return this.methodInfo.getModifiers(); }

		@Override
		public String getName()
		{ return this.methodInfo.getName(); }

		@Override
		public int getParameterCount()
		{ return this.methodInfo.getParameterCount(); }

		@Override
		public List<ParameterInfo> getParameters()
		{ return this.methodInfo.getParameters(); }

		@Override
		public String getReturnType()
		{ return this.methodInfo.getReturnType(); }

		@Override
		public MethodInfo setAnnotations(List<KeyValue<String, String>> annotations)
		{ throw UOE; }

		@Override
		public MethodInfo setDeclaringClass(String declaringClass)
		{ throw UOE; }

		@Override
		public MethodInfo setDefaultValue(String defaultValue)
		{ throw UOE; }

		@Override
		public MethodInfo setExceptionTypes(StringList exceptionTypes)
		{ throw UOE; }

		@Override
		public MethodInfo setGenericExceptionTypes(StringList genericExceptionTypes)
		{ throw UOE; }

		@Override
		public MethodInfo setGenericParameterTypes(StringList genericParameterTypes)
		{ throw UOE; }

		@Override
		public MethodInfo setGenericReturnType(String genericReturnType)
		{ throw UOE; }

		@Override
		public MethodInfo setModifiers(int modifiers)
		{ throw UOE; }

		@Override
		public MethodInfo setName(String name)
		{ throw UOE; }

		@Override
		public MethodInfo setParameterCount(int parameterCount)
		{ throw UOE; }

		@Override
		public MethodInfo setParameters(List<ParameterInfo> parameters)
		{ throw UOE; }

		@Override
		public MethodInfo setReturnType(String returnType)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only ParameterInfo: the delegate's annotation list is swapped for an unmodifiable one
	 * at construction, on the delegate because this class's setters throw, and the four getters
	 * forward to it.
	 */
	static final class UnmodifiableParameterInfo extends ParameterInfo {

		private static final long serialVersionUID = 3489617153841330713L;

		private final ParameterInfo parameterInfo;
		
		UnmodifiableParameterInfo(ParameterInfo parameterInfo)
		{ 
			this.parameterInfo = ObjectHelper.useOrDefault(parameterInfo, ParameterInfo::new);
			this.parameterInfo.setAnnotations(ObjectHelper.callIf(null != this.parameterInfo.getAnnotations(), () -> Collections.unmodifiableList(this.parameterInfo.getAnnotations())));
		}
		
		@Override
		public List<KeyValue<String, String>> getAnnotations()
		{ return this.parameterInfo.getAnnotations(); }

		@Override
		public int getModifiers()
		{ return this.parameterInfo.getModifiers(); }

		@Override
		public String getName()
		{ return this.parameterInfo.getName(); }

		@Override
		public String getType()
		{ return this.parameterInfo.getType(); }

		@Override
		public ParameterInfo setType(String type)
		{ throw UOE; }

		@Override
		public ParameterInfo setName(String name)
		{ throw UOE; }

		@Override
		public ParameterInfo setModifiers(int modifiers)
		{ throw UOE; }

		@Override
		public ParameterInfo setAnnotations(List<KeyValue<String, String>> annotations)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only VersionInfo that, unlike the delegate-based wrappers, holds its own copy of the
	 * entries of m rather than forwarding to it.
	 */
	static final class UnmodifiableVersionInfo extends VersionInfo {

		private static final long serialVersionUID = -8748723876642985392L;

		/**
		 * super.putAll goes straight to VersionInfo's putAll and skips this class's sorting check,
		 * so the copy works without the flag.
		 */
		UnmodifiableVersionInfo(VersionInfo m)
		{ super.putAll(m); }
		
		@Override
		public void clear()
		{ 
			// Same sorting-window rule as the other read-only maps, so sortLinkedHashMapByKey can
			// still reorder this map.
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.clear();
			}
		}
		
		@Override
		public void replaceAll(BiFunction<? super String, ? super Option, ? extends Option> function)
		{ throw UOE; }
		
		@Override
		public Option put(String key, Option value)
		{ throw UOE; }
		
		@Override
		public void putAll(Map<? extends String, ? extends Option> m)
		{
			if (!Boolean.TRUE.equals(sorting.get())) {
				throw UOE; 
			} else {
				super.putAll(m);
			}
		}
		
		@Override
		public Option remove(Object key)
		{ throw UOE; }
		
		@Override
		public Option putIfAbsent(String key, Option value)
		{ throw UOE; }
		
		@Override
		public boolean remove(Object key, Object value)
		{ throw UOE; }
		
		@Override
		public boolean replace(String key, Option oldValue, Option newValue)
		{ throw UOE; }
		
		@Override
		public Option replace(String key, Option value)
		{ throw UOE; }
		
		@Override
		public Option computeIfAbsent(String key, Function<? super String, ? extends Option> mappingFunction)
		{ throw UOE; }
		
		@Override
		public Option computeIfPresent(String key, BiFunction<? super String, ? super Option, ? extends Option> remappingFunction)
		{ throw UOE; }
		
		@Override
		public Option compute(String key, BiFunction<? super String, ? super Option, ? extends Option> remappingFunction)
		{ throw UOE; }
		
		@Override
		public Option merge(String key, Option value, BiFunction<? super Option, ? super Option, ? extends Option> remappingFunction)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only RequestInfo.Handler: the delegate's method is replaced by MethodInfo.unmodifiable
	 * of it, set on the delegate because this class's setMethod throws UOE.
	 */
	static final class UnmodifiableRequestInfoHandler extends RequestInfo.Handler {

		private static final long serialVersionUID = 8968173878417895077L;

		private final RequestInfo.Handler handler;
		
		UnmodifiableRequestInfoHandler(RequestInfo.Handler handler)
		{ 
			this.handler = ObjectHelper.useOrDefault(handler, RequestInfo.Handler::new);
			// Unlike the collection fields elsewhere in this class, this call has no callIf null
			// check, so the method is passed to MethodInfo.unmodifiable even when it is null.
			this.handler.setMethod(MethodInfo.unmodifiable(this.handler.getMethod()));
		}
		
		@Override
		public String getBean()
		{ return this.handler.getBean(); }

		@Override
		public MethodInfo getMethod()
		{ return this.handler.getMethod(); }

		@Override
		public RequestInfo.Handler setBean(String bean)
		{ throw UOE; }

		@Override
		public RequestInfo.Handler setMethod(MethodInfo method)
		{ throw UOE; }
		
	}
	
	/**
	 * Read-only RequestInfo: at construction the delegate's five StringSets and its handler are
	 * replaced by read-only wrappers, each guarded by a null check passed to callIf; afterwards
	 * the getters forward and the setters throw UOE.
	 */
	static final class UnmodifiableRequestInfo extends RequestInfo {

		private static final long serialVersionUID = 2533489874578890500L;
		
		private RequestInfo requestInfo;
		
		UnmodifiableRequestInfo(RequestInfo requestInfo) 
		{
			this.requestInfo = ObjectHelper.useOrDefault(requestInfo, RequestInfo::new);
			// Writes go through the delegate's setters because this class's setters throw UOE;
			// calling setDirectPaths on this would fail.
			this.requestInfo.setDirectPaths(ObjectHelper.callIf(null != this.requestInfo.getDirectPaths(), () -> StringSet.unmodifiable(this.requestInfo.getDirectPaths())));
			this.requestInfo.setPatternValues(ObjectHelper.callIf(null != this.requestInfo.getPatternValues(), () -> StringSet.unmodifiable(this.requestInfo.getPatternValues())));
			this.requestInfo.setMethods(ObjectHelper.callIf(null != this.requestInfo.getMethods(), () -> StringSet.unmodifiable(this.requestInfo.getMethods())));
			this.requestInfo.setConsumableMediaTypes(ObjectHelper.callIf(null != this.requestInfo.getConsumableMediaTypes(), () -> StringSet.unmodifiable(this.requestInfo.getConsumableMediaTypes())));
			this.requestInfo.setProducibleMediaTypes(ObjectHelper.callIf(null != this.requestInfo.getProducibleMediaTypes(), () -> StringSet.unmodifiable(this.requestInfo.getProducibleMediaTypes())));
			// The handler goes through RequestInfo.Handler.unmodifiable, so getHandler below
			// returns that wrapped result.
			this.requestInfo.setHandler(ObjectHelper.callIf(null != this.requestInfo.getHandler(), () -> RequestInfo.Handler.unmodifiable(this.requestInfo.getHandler())));
		}

		@Override
		public Boolean getBodyRequired()
		{ return this.requestInfo.getBodyRequired(); }

		@Override
		public StringSet getConsumableMediaTypes()
		{ return this.requestInfo.getConsumableMediaTypes(); }

		@Override
		public StringSet getDirectPaths()
		{ return this.requestInfo.getDirectPaths(); }

		/**
		 * Returns the handler as replaced in the constructor, not the one originally held by the
		 * delegate.
		 */
		@Override
		public Handler getHandler()
		{ return this.requestInfo.getHandler(); }

		@Override
		public Boolean getIsExclude()
		{ return this.requestInfo.getIsExclude(); }

		@Override
		public Boolean getIsPublic()
		{ return this.requestInfo.getIsPublic(); }

		@Override
		public StringSet getMethods()
		{ return this.requestInfo.getMethods(); }

		@Override
		public String getName()
		{ return this.requestInfo.getName(); }

		@Override
		public StringSet getPatternValues()
		{ return this.requestInfo.getPatternValues(); }

		@Override
		public StringSet getProducibleMediaTypes()
		{ return this.requestInfo.getProducibleMediaTypes(); }

		@Override
		public RequestInfo setName(String name)
		{ throw UOE; }

		@Override
		public RequestInfo setBodyRequired(Boolean bodyRequired)
		{ throw UOE; }

		@Override
		public RequestInfo setDirectPaths(StringSet directPaths)
		{ throw UOE; }

		@Override
		public RequestInfo setPatternValues(StringSet patternValues)
		{ throw UOE; }

		@Override
		public RequestInfo setMethods(StringSet methods)
		{ throw UOE; }

		@Override
		public RequestInfo setConsumableMediaTypes(StringSet consumableMediaTypes)
		{ throw UOE; }

		@Override
		public RequestInfo setProducibleMediaTypes(StringSet producibleMediaTypes)
		{ throw UOE; }

		@Override
		public RequestInfo setHandler(Handler handler)
		{ throw UOE; }

		@Override
		public RequestInfo setIsPublic(Boolean isPublic)
		{ throw UOE; }

		@Override
		public RequestInfo setIsExclude(Boolean isExclude)
		{ throw UOE; }
		
	}

}
