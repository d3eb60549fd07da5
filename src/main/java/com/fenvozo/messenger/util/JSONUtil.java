package com.fenvozo.messenger.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Strings, ints, longs, doubles and booleans keep their type; an object becomes a Bundle and an
	 * array of objects a list of Bundles. Null values are left out.
	 */
	public static Bundle getJsonToBundle(JSONObject json) throws JSONException {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof String) {
				bundle.putString(key, (String) value);
			} else if (value instanceof Integer) {
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long) value);
			} else if (value instanceof Number) {
				bundle.putDouble(key, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof JSONObject) {
				bundle.putBundle(key, getJsonToBundle((JSONObject) value));
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				ArrayList<Bundle> list = new ArrayList<Bundle>();
				for (int i = 0; i < array.length(); i++) {
					list.add(getJsonToBundle(array.getJSONObject(i)));
				}
				bundle.putParcelableArrayList(key, list);
			}
		}
		return bundle;
	}
}
