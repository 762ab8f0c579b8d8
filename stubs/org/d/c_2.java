package org.d;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Adapter: the JSON library's JSONObject under its obfuscated name (org.d.c_2), handing on to
 * Android's org.json.JSONObject. Nested arrays and objects come back as a_2 / c_2.
 */
public class c_2 {

	// JSONObject.NULL
	public static final Object b = JSONObject.NULL;

	final JSONObject object;

	public c_2() {
		object = new JSONObject();
	}

	public c_2(String json) {
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	c_2(JSONObject object) {
		this.object = object;
	}

	static Object wrap(Object value) {
		if (value instanceof JSONObject) return new c_2((JSONObject) value);
		if (value instanceof JSONArray) return new a_2((JSONArray) value);
		return value;
	}

	static Object unwrap(Object value) {
		if (value instanceof c_2) return ((c_2) value).object;
		if (value instanceof a_2) return ((a_2) value).array;
		return value;
	}

	// keys()
	public Iterator<String> a() {
		return object.keys();
	}

	// get(key)
	public Object a(String key) {
		try {
			return wrap(object.get(key));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// put(key, value)
	public c_2 a(String key, Object value) {
		try {
			object.put(key, unwrap(value));
		} catch (JSONException e) {
			throw new b_2(e);
		}
		return this;
	}

	// toString(indentSpaces)
	public String a(int indentSpaces) {
		try {
			return object.toString(indentSpaces);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getInt(key)
	public int c(String key) {
		try {
			return object.getInt(key);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// length()
	public int d() {
		return object.length();
	}

	// getJSONArray(key)
	public a_2 d(String key) {
		try {
			return new a_2(object.getJSONArray(key));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getJSONObject(key)
	public c_2 e(String key) {
		try {
			return new c_2(object.getJSONObject(key));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getString(key)
	public String f(String key) {
		try {
			// As in the array, Android's getString gives a number or boolean as its text (true
			// gives "true"), whereas the imitated JSON library throws when the value under the key
			// is not a string.
			return object.getString(key);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// has(key)
	public boolean g(String key) {
		return object.has(key);
	}

	// isNull(key)
	public boolean h(String key) {
		return object.isNull(key);
	}

	// remove(key)
	public Object k(String key) {
		return wrap(object.remove(key));
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
