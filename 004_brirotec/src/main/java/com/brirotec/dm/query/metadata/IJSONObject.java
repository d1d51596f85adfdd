/*
 * Lets metadata objects load their fields from JSON and write themselves back as a JSON string.
 */
package com.brirotec.dm.query.metadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可与json串互转的元数据对象
 */
public interface IJSONObject {
	void setParamsFromJson(String json);

	void setParamsFromJson(JSONObject jo);

	String toJsonString() throws JSONException;
}
