/*
 * An insertion-ordered map from String keys to Option values, with static helpers that wrap it in
 * a Helper class or reorder it by key. sortKey returns nothing, so the reordering is applied to
 * the map passed in. The one-argument form uses reverse=false.
 */
package net.alsazo.springboot.object;

import java.util.LinkedHashMap;

public class VersionInfo extends LinkedHashMap<String, Option> {

	private static final long serialVersionUID = 1461469610037198478L;
	
    public static VersionInfo unmodifiable(VersionInfo m) {
        return new Helper.UnmodifiableVersionInfo(m);
    }
    
    public static void sortKey(VersionInfo m, boolean reverse) {
    	Helper.sortLinkedHashMapByKey(m, reverse);
    }
    
    public static void sortKey(VersionInfo m) {
    	sortKey(m, false);
    }

}
