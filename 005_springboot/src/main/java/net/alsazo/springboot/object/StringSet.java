/*
 * A set of strings backed by a LinkedHashMap, with the elements as keys and one shared marker
 * object as every value. Iteration therefore follows insertion order, and duplicates are ignored.
 * The AbstractSet operations delegate to the map. The map is transient, so writeObject and
 * readObject write the capacity, load factor, size and each element, then rebuild the map on read
 * with bounded load factor and capacity.
 */
package net.alsazo.springboot.object;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

public class StringSet extends AbstractSet<String> implements Set<String>, Serializable {

	private static final long serialVersionUID = 8583098812720649906L;

	/**
	 * This is 2^30, the upper bound for the capacity recomputed in readObject.
	 */
	private static final int MAXIMUM_CAPACITY = 1 << 30;

	/**
	 * initialCapacity and loadFactor are kept so writeObject can record them.
	 */
	private int initialCapacity;
	private float loadFactor;
	private transient LinkedHashMap<String, Object> map;

	private static final Object PRESENT = new Object();

	public StringSet() {
		this(16, 0.75f);
	}

	public StringSet(Collection<String> c) {
		// Sizes the map to hold all of c without a rehash at load factor 0.75. For example, 100
		// elements give 100/0.75 = 133, plus 1 is 134. Up to 11 elements stay at the minimum of
		// 16. A null c throws when size() is called.
		this(Math.max((int) (c.size() / .75f) + 1, 16));
		for (String e : c) {
			map.put(e, PRESENT);
		}
	}
	
	public StringSet(int initialCapacity, float loadFactor) {
		map = new LinkedHashMap<String, Object>(initialCapacity, loadFactor);
		this.initialCapacity = initialCapacity;
		this.loadFactor = loadFactor;
	}

	public StringSet(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	@Override
	public Iterator<String> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean add(String e) {
		// put returns the previous value, and null means the key was new, so add is true only for
		// a new string. Re-adding an existing string keeps its original position.
		return map.put(e, PRESENT) == null;
	}

	@Override
	public boolean remove(Object o) {
		// Every stored value is PRESENT, so this is true exactly when the string was present and
		// has now been removed.
		return PRESENT.equals(map.remove(o));
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Spliterator<String> spliterator() {
		// The spliterator reports DISTINCT and ORDERED, and it is sized from this set's size().
		return Spliterators.spliterator(this, Spliterator.DISTINCT | Spliterator.ORDERED);
	}

	@Override
	public Object[] toArray() {
		return map.keySet().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return map.keySet().<T> toArray(a);
	}

	@Override
	public boolean equals(Object o) {
		// equals and hashCode use the AbstractSet rules, so this set equals any Set with the same
		// elements whatever their order.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	// EMPTY
    public static StringSet empty() {
        return Helper.emptyStringSet;
    }
    
    // UNMODIFIABLE
    public static StringSet unmodifiable(StringSet s) {
        return new Helper.UnmodifiableStringSet(s);
    }
    
	private void writeObject(ObjectOutputStream s) throws IOException {
		try {
			// defaultWriteObject already writes the non-transient capacity and load factor fields.
			// They are written again explicitly, followed by the size and then each element in
			// iteration order. Any exception is wrapped in an IOException.
			s.defaultWriteObject();
			s.writeInt(initialCapacity);
			s.writeFloat(loadFactor);
			s.writeInt(map.size());
			for (String e : map.keySet()) {
				s.writeObject(e);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// readFields reads the default-written fields and discards them. The values actually used
		// come from the explicit ints and float that follow, so the read order must match
		// writeObject.
		s.readFields();
		int capacity = s.readInt();
		if (capacity < 0) {
			throw new InvalidObjectException("Illegal capacity: " + capacity);
		}
		float loadFactor = s.readFloat();
		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			throw new InvalidObjectException("Illegal load factor: " + loadFactor);
		}
		// The load factor is clamped to the range 0.25 to 4.0, so a stream value of 10 becomes
		// 4.0.
		loadFactor = Math.min(Math.max(0.25f, loadFactor), 4.0f);
		int size = s.readInt();
		if (size < 0) {
			throw new InvalidObjectException("Illegal size: " + size);
		}
		// Capacity is recomputed from the size instead of using the stored capacity. Size 100 at
		// load factor 0.75 gives 100 × 1.333 = 133. At load factor 4.0 it gives 100 × 0.25 = 25.
		// The multiplier never exceeds 4, and the result is capped at MAXIMUM_CAPACITY.
		capacity = (int) Math.min(
			size * Math.min(1 / loadFactor, 4.0f),
			(float) MAXIMUM_CAPACITY
		);
		initialCapacity = capacity;
		this.loadFactor = loadFactor;
		map = new LinkedHashMap<String, Object>(capacity, loadFactor);
		for (int i = 0; i < size; i++) {
			// Each element is cast to String, so a non-String in the stream throws
			// ClassCastException.
			String e = (String) s.readObject();
			map.put(e, PRESENT);
		}
	}

}
