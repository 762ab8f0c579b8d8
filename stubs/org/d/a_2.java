package org.d;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;

/**
 * Adapter: the JSON library's JSONArray under its obfuscated name (org.d.a_2), handing on to
 * Android's org.json.JSONArray. Nested arrays and objects come back as a_2 / c_2.
 */
public class a_2 {

	final JSONArray array;

	public a_2() {
		array = new JSONArray();
	}

	public a_2(String json) {
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	public a_2(Collection<?> values) {
		array = new JSONArray(values);
	}

	a_2(JSONArray array) {
		this.array = array;
	}

	// length()
	public int a() {
		return array.length();
	}

	// get(index)
	public Object a(int index) {
		try {
			return c_2.wrap(array.get(index));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// put(value)
	public a_2 a(Object value) {
		array.put(c_2.unwrap(value));
		return this;
	}

	// put(index, value)
	public a_2 a(int index, Object value) {
		try {
			array.put(index, c_2.unwrap(value));
		} catch (JSONException e) {
			throw new b_2(e);
		}
		return this;
	}

	// getJSONArray(index)
	public a_2 c(int index) {
		try {
			return new a_2(array.getJSONArray(index));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getJSONObject(index)
	public c_2 d(int index) {
		try {
			return new c_2(array.getJSONObject(index));
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getLong(index)
	public long e(int index) {
		try {
			return array.getLong(index);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// getString(index)
	public String f(int index) {
		try {
			// Android's getString turns a value that is not a string, such as 5, into its text
			// "5", whereas the JSON library this class imitates throws for it.
			return array.getString(index);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	// put(int)
	public a_2 i(int value) {
		array.put(value);
		return this;
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
