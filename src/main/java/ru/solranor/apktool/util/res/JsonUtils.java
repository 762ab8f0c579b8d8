/*
 * Static helpers that merge, read and write values of the org.d types c_2 and a_2. mergeObjects
 * walks the keys of its second argument into its first, calling itself for nested c_2 values and
 * mergeArrays for a_2 values. mergeArrays uses arrayContains to skip values already present. Both
 * merges change their first argument in place and return it. readJsonObject and writeJsonElement
 * pass text through the UTF-8 file helpers of ResourceUtils.
 */
package ru.solranor.apktool.util.res;

import java.io.File;
import java.util.Iterator;

import org.d.c_2;

public class JsonUtils {

	/**
	 * A null argument returns the other one unchanged. A b_2 thrown for one index skips only that
	 * value.
	 */
	public static org.d.a_2 mergeArrays(org.d.a_2 arr1, org.d.a_2 arr2) {
		final org.d.a_2 result = arr1;
		if (arr1 == null) {
			return arr2;
		}
		if (arr2 == null) {
			return result;
		}
		for (int i = 0; i < arr2.a(); i++)
			try {
				if (!arrayContains(arr1, arr2.a(i))) {
					arr1.a(arr2.a(i));
				}
			} catch (org.d.b_2 e) {}
		return result;
	}

	public static c_2 readJsonObject(File f) {
		// readFileUtf8 returns "" on a read failure, so an unreadable file, like an empty one or
		// text that c_2 rejects with b_2, gives null.
		String js = ResourceUtils.readFileUtf8(f);
		if (js.equals("")) {
			return null;
		}
		try {
			return new c_2(js);
		} catch (org.d.b_2 e) {
			return null;
		}
	}

	public static c_2 mergeObjects(c_2 jo1, c_2 jo2, final String[] skip) {
		final c_2 result = jo1;
		if (jo1 == null) {
			return jo2;
		}
		if (jo2 == null) {
			return result;
		}
		Iterator<String> keys = jo2.a();
		while (keys.hasNext()) {
			String key = keys.next();
			if (containsString(key, skip)) {
				continue;
			}
			// Keys absent from jo1 are copied. Equal values are kept. Two c_2 or two a_2 values
			// merge recursively unless d() or a() of jo2's value returns 0. Any other pair takes
			// jo2's value.
			if (!jo1.g(key)) {
				jo1.a(key, jo2.a(key));
			} else {
				if (jo2.h(key)) continue;
				Object val1 = jo1.a(key);
				Object val2 = jo2.a(key);
				if (val1.equals(val2)) continue;
				if (val2 instanceof c_2) {
					if (val1 instanceof c_2) {
						if (((c_2) val2).d() != 0) {
							jo1.a(key, mergeObjects((c_2) val1, (c_2) val2, skip));
						}
					} else {
						jo1.a(key, jo2.a(key));
					}
				} else if (val2 instanceof org.d.a_2) {
					if (val1 instanceof org.d.a_2) {
						if (((org.d.a_2) val2).a() != 0) {
							jo1.a(key, mergeArrays((org.d.a_2) val1, (org.d.a_2) val2));
						}
					} else {
						jo1.a(key, jo2.a(key));
					}
				} else {
					jo1.a(key, jo2.a(key));
				}
			}
		}
		return result;
	}

	private static boolean containsString(final String s, final String[] array) {
		boolean result = false;
		if (array == null || array.length == 0) {
			return result;
		}
		for (int i = 0; i < array.length; i++) {
			if (s.equals(array[i])) {
				return true;
			}
		}
		return result;
	}

	public static boolean arrayContains(final org.d.a_2 array, final Object obj) {
		boolean result = false;
		for (int i = 0; i < array.a(); i++)
			try {
				if (array.a(i).equals(obj)) {
					return true;
				}
			} catch (org.d.b_2 e) {}
		return result;
	}

	public static void writeJsonElement(final File f, final c_2 jo, final int n) {
		ResourceUtils.writeFileUtf8(f, jo.a(n));
	}

}
