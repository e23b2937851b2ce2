/*
 * An ArrayList of strings with a factory for a shared empty instance and a factory for a Helper
 * wrapper.
 */
package net.alsazo.springboot.object;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1423857104059358500L;

	public StringList() { }
	public StringList(Collection<String> c) {
		super(c);
	}
	
	// EMPTY
    public static StringList empty() {
        // Returns one shared Helper field rather than a new list, so every caller gets the same
        // object.
        return Helper.emptyStringList;
    }
    
    // UNMODIFIABLE
    public static StringList unmodifiable(StringList l) {
        // Builds a new Helper.UnmodifiableStringList around l on each call.
        return new Helper.UnmodifiableStringList(l);
    }
    
}
