package org.d;

/**
 * Adapter: the JSON library's JSONException under its obfuscated name (org.d.b_2). Unchecked, as in
 * that library; org.d.a_2 and org.d.c_2 throw it in place of Android's checked org.json.JSONException.
 */
public class b_2 extends RuntimeException {

	public b_2(String message) {
		super(message);
	}

	public b_2(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
