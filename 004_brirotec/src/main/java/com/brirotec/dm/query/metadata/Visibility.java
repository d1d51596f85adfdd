/*
 * Holds the visibility of every logical table as a list of TableVisibility, loaded from and saved
 * to JSON; IOUtil.readVisibility fills it from a file. Each element is parsed by a new
 * TableVisibility that gets this object's LogicMetaData. So setLogicMetaData has to come before
 * setParamsFromJson if the elements are to share it.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可视信息(.gvsb)：各逻辑表的可视信息
 */
public class Visibility implements IJSONObject {
	public final transient String className = Visibility.class.getName();
	private List<TableVisibility> tableVisibilityList = null;
	private transient LogicMetaData logicMetaData = null;

	public Visibility() {
	}

	public Visibility(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	public LogicMetaData getLogicMetaData() { return logicMetaData; }
	public void setLogicMetaData(LogicMetaData lmd) { this.logicMetaData = lmd; }
	public List<TableVisibility> getTableVisibilityList() { return tableVisibilityList; }
	public void setTableVisibilityList(List<TableVisibility> list) { this.tableVisibilityList = list; }

	public void setParamsFromJson(String json) {
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	public void setParamsFromJson(JSONObject jo) {
		// Without the array, any earlier list is left in place.
		JSONArray ja = jo.optJSONArray("tableVisibilityList");
		if (ja != null) {
			tableVisibilityList = new ArrayList<TableVisibility>();
			for (int i = 0; i < ja.length(); i++) {
				TableVisibility tv = new TableVisibility(logicMetaData);
				// Elements may be JSON objects or JSON strings, and getJSONObject accepts both.
				tv.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				tableVisibilityList.add(tv);
			}
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		// Each element is nested as an object built from its own toJsonString, and a null list
		// leaves the key out.
		JsonUtils.setList(jo, "tableVisibilityList", tableVisibilityList);
		return jo.toString();
	}
}
