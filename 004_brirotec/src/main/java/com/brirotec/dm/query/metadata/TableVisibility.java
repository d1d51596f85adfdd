/*
 * Holds the visibility of one logical table: its name, a visible byte where any nonzero value
 * means visible, and an optional list of hidden field names. It is read from and written to JSON.
 * Visibility creates one per array element, passes in its LogicMetaData, and then calls
 * setParamsFromJson.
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
 * 逻辑表的可视信息：表是否可视(1可视，0不可视)及不可视字段
 */
public class TableVisibility implements IJSONObject {
	/**
	 * Written as "className" in toJsonString. Being transient keeps it out of Java serialization.
	 */
	public final transient String className = TableVisibility.class.getName();
	private String name = "";
	private byte visible = 1;
	/**
	 * Stays null when the JSON has no invisibleFieldList array; toJsonString then leaves the key
	 * out.
	 */
	private List<String> invisibleFieldList = null;
	private transient LogicMetaData logicMetaData = null;

	public TableVisibility() {
	}

	public TableVisibility(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isVisible() { return visible != 0; }
	public void setVisibile(byte visible) { this.visible = visible; }
	public List<String> getInvisibleFieldList() { return invisibleFieldList; }
	public void setInvisibleFieldList(List<String> list) { this.invisibleFieldList = list; }

	public void setParamsFromJson(String json) {
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	public void setParamsFromJson(JSONObject jo) {
		// A missing name gives null, which replaces the default empty string.
		name = JsonUtils.getString(jo, "name");
		// A missing "visible" key reads as 0, which makes the table invisible.
		visible = (byte) JsonUtils.getInt(jo, "visible");
		JSONArray ja = jo.optJSONArray("invisibleFieldList");
		// Without the array, any list set before is kept rather than cleared.
		if (ja != null) {
			invisibleFieldList = new ArrayList<String>();
			for (int i = 0; i < ja.length(); i++) {
				invisibleFieldList.add(ja.getString(i));
			}
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className).put("name", name).put("visible", visible);
		JsonUtils.setList(jo, "invisibleFieldList", invisibleFieldList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
