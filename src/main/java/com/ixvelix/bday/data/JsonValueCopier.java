/*
 * Copies one string field from a JSON object into ContentValues and returns another field's string
 * in the same call.
 */
package com.ixvelix.bday.data;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonValueCopier {
	
	// Copies json[key] into values[columnName] and returns json[returnKey]
	public static String putJsonString(JSONObject json, String key, ContentValues values, String columnName, String returnKey) throws JSONException  {
		
		// getString throws JSONException for a missing key; if only returnKey is missing, this put
		// has already happened when the exception is thrown.
		values.put(columnName, json.getString(key));

        return json.getString(returnKey);
	}
}
