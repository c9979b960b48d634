/*
 * Flattens one JSON object into a key map, with typed getters that turn missing or bad values into
 * defaults. doHttpStaff turns a JSON array of objects into a list of these records.
 */
package com.galnelix.education.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One flat JSON object of a server answer. Arrays stay JSONArray (read with getJSONArray), every
 * other value is kept as its text, so a record without arrays can be serialized.
 */
public class CommonDataInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> hashMap = new HashMap<String, Object>();

	public CommonDataInfo() {
	}

	/**
	 * Text that is not a JSON object gives an empty record.
	 */
	public CommonDataInfo(String json) {
		try {
			init(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CommonDataInfo(JSONObject jsonObject) {
		init(jsonObject);
	}

	private void init(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// opt gives JSONObject.NULL for a JSON null. Such keys are left out, so getString
			// gives "" for them.
			Object value = jsonObject.opt(key);
			if (value instanceof JSONArray) {
				hashMap.put(key, value);
			} else if (value != null && value != JSONObject.NULL) {
				// Numbers, booleans and nested objects are stored as their text:
				// {"id":5,"ok":true} stores "5" and "true", and a nested object becomes its JSON
				// string.
				hashMap.put(key, value.toString());
			}
		}
	}

	/**
	 * A missing key gives "".
	 */
	public String getString(String key) {
		Object value = hashMap.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * A missing or non-numeric value gives 0.
	 */
	public int getInt(String key) {
		try {
			// trim lets " 12 " parse as 12; "1.5" or other text falls into the catch and gives 0.
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Null when the key is missing or holds no array.
	 */
	public JSONArray getJSONArray(String key) {
		Object value = hashMap.get(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public void put(String key, String value) {
		hashMap.put(key, value);
	}

	/**
	 * The live map is returned, so changes made through it change this record.
	 */
	public HashMap<String, Object> getHashMap() {
		return hashMap;
	}

	/**
	 * One record for each object in the array; other items are skipped. Never null.
	 */
	public static ArrayList<CommonDataInfo> doHttpStaff(JSONArray jsonArray) {
		ArrayList<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// optJSONObject gives null for numbers, strings or nested arrays, and those items
				// are skipped.
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject != null) {
					list.add(new CommonDataInfo(jsonObject));
				}
			}
		}
		return list;
	}
}
