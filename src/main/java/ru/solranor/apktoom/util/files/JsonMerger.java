/*
 * Merges two values of types `a_2` and `c_2` into the first argument and returns that same object,
 * not a copy. Both merge methods return the other argument when one is null. Object merging walks
 * the keys of the new value and skips excluded keys. It recurses into nested `c_2` values and
 * hands nested `a_2` pairs to the array merge. Any `b_2` thrown while reading an array item is
 * swallowed and that item is skipped.
 */
package ru.solranor.apktoom.util.files;

import java.io.File;
import java.util.Iterator;

import org.d.c_2;

public class JsonMerger {
	
	/**
	 * Each item of newArray that arrayContains does not find in oldArray is passed to oldArray.a,
	 * so oldArray is changed in place and returned.
	 */
	public static org.d.a_2  mergeJsonArrays(org.d.a_2 oldArray, org.d.a_2 newArray) {
		if (oldArray == null) return newArray;
		if (newArray == null) return oldArray;
		for (int i = 0; i < newArray.a(); i++) {
			try {
				if (!arrayContains(oldArray, newArray.a(i))) {
					oldArray.a(newArray.a(i));
				}
			} catch (org.d.b_2 e) {}
		}
		return oldArray;
	}
	
	/**
	 * Compares items with equals on the stored item; an index whose read throws `b_2` counts as no
	 * match and the scan goes on.
	 */
	public static boolean arrayContains(org.d.a_2 array, Object obj) {
		for (int i = 0; i < array.a(); i++) {
			try {
				if (array.a(i).equals(obj)) {
					return true;
				}
			} catch (org.d.b_2 e) {}
		}
		return false;
	}
	
	/**
	 * Returns null when the file is unreadable or empty, because readFileUtf8 gives "" in both
	 * cases, and also when the `c_2` constructor throws `b_2`.
	 */
	public static c_2 readJsonObject(File file) {
		String content = ResourceUtils.readFileUtf8(file);
		if (content.equals("")) return null;
		c_2 jsonObject;
		try {
			jsonObject = new c_2(content);
		} catch (org.d.b_2 e) {
			jsonObject = null;
		}
		return jsonObject;
	}
	
	/**
	 * Mutates oldObject and returns it. Excluded keys are matched exactly at every nesting level,
	 * since exclude is passed down on recursion.
	 */
	public static c_2 mergeJsonObjects(c_2 oldObject, c_2 newObject, String[] exclude) {
		if (oldObject == null) return newObject;
		if (newObject == null) return oldObject;
		for (Iterator<String> iterator = newObject.a(); iterator.hasNext();) {
			String key = iterator.next();
			if (containsString(key, exclude)) continue;
			// When the key passes this check, equal values are left alone. Two `c_2` or two `a_2`
			// values are merged recursively unless the new one reports size 0. Any other pairing
			// is overwritten with the new value.
			if (oldObject.g(key)) {
				if (newObject.h(key)) continue;
				Object oldValue = oldObject.a(key);
				Object newValue = newObject.a(key);
				if (oldValue.equals(newValue)) continue;
				if (newValue instanceof c_2) {
					if (oldValue instanceof c_2) {
						if (((c_2) newValue).d() != 0) {
							oldObject.a(key, mergeJsonObjects((c_2) oldValue, (c_2) newValue, exclude));
						}
					} else {
						oldObject.a(key, newObject.a(key));
					}
				} else if (newValue instanceof org.d.a_2) {
					if (oldValue instanceof org.d.a_2) {
						if (((org.d.a_2) newValue).a() != 0) {
							oldObject.a(key, mergeJsonArrays((org.d.a_2) oldValue, (org.d.a_2) newValue));
						}
					} else {
						oldObject.a(key, newObject.a(key));
					}
				} else {
					oldObject.a(key, newObject.a(key));
				}
			} else {
				// Keys that fail the check above are copied from newObject as they are.
				oldObject.a(key, newObject.a(key));
			}
		}
		return oldObject;
	}
	
	public static void writeJsonArrayItem(File file, c_2 json, int index) {
		ResourceUtils.writeFileUtf8(file, json.a(index));
	}
	
	/**
	 * A null or empty list excludes nothing.
	 */
	private static boolean containsString(String string, String[] strings) {
		if (strings == null || strings.length == 0) return false;
		for (int i = 0; i < strings.length; i++) {
			if (string.equals(strings[i])) {
				return true;
			}
		}
		return false;
	}
}
