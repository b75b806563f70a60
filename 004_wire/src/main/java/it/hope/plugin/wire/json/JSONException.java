package it.hope.plugin.wire.json;

/**
 * The JSONException is thrown by the JSON.org classes when things are amiss.
 * 
 */
public class JSONException extends Exception {
	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public JSONException(String message) {
		super(message);
	}
}
