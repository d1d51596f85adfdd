/*
 * Helpers shared by the IJSONObject classes: reads that treat missing values gently, and list
 * writing that nests IJSONObject members through their own JSON text.
 */
package com.brirotec.dm.query.utils;

import com.brirotec.dm.query.metadata.IJSONObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 元数据对象与json互转的工具
 */
public class JsonUtils {
	/** 取串，缺少或为null时返回null */
	public static String getString(JSONObject jo, String key) {
		Object o = jo.opt(key);
		// JSONObject.NULL counts as missing, so an explicit null gives Java null rather than the
		// string "null".
		return o == null || o == JSONObject.NULL ? null : o.toString();
	}

	/** 取整数，缺少时返回0 */
	public static int getInt(JSONObject jo, String key) {
		// optInt also returns 0 for a value that cannot be read as a number.
		return jo.optInt(key, 0);
	}

	/** 数组成员转为json对象，成员可以是json对象或json串 */
	public static JSONObject getJSONObject(Object o) throws JSONException {
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject(o.toString());
	}

	/** 列表写为数组，IJSONObject成员写为对象；列表为null时不写 */
	public static void setList(JSONObject jo, String key, List<?> list) throws JSONException {
		if (list == null) {
			return;
		}
		JSONArray ja = new JSONArray();
		for (Object o : list) {
			// Each member's JSON text is parsed again, so it nests as an object and not as a
			// quoted string.
			ja.put(o instanceof IJSONObject ? new JSONObject(((IJSONObject) o).toJsonString()) : o);
		}
		jo.put(key, ja);
	}

	public static void setStringArray(JSONObject jo, String key, String[] values) throws JSONException {
		if (values != null) {
			jo.put(key, new JSONArray(values));
		}
	}
}
