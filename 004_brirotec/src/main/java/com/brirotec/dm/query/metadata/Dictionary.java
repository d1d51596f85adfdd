/*
 * Holds a data dictionary as three lists (table items, dim items and class items) and moves them
 * to and from JSON. The LogicMetaData given to the constructor or setter is passed into each table
 * item and dim item created while parsing, so it must be set before setParamsFromJson runs.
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
 * 数据字典(.gdct)：表项、维项和分类
 */
public class Dictionary implements IJSONObject {
	/**
	 * Written under the "className" key by toJsonString, but parsing never reads it back;
	 * transient keeps it out of Java serialization.
	 */
	public final transient String className = Dictionary.class.getName();
	// field
	private LogicMetaData logicMetaData = null;
	/**
	 * Each list stays null until a setter or JSON parsing fills it.
	 */
	private List<TableItem> tableItemList = null;
	private List<DimItem> dimItemList = null;
	private List<ClassItem> classItemList = null;

	// methods
	public Dictionary() {
	}

	public Dictionary(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}

	public LogicMetaData getLogicMetaData() { return logicMetaData; }
	public void setLogicMetaData(LogicMetaData lmd) { this.logicMetaData = lmd; }
	public List<TableItem> getTableItemList() { return tableItemList; }
	public void setTableItemList(List<TableItem> list) { this.tableItemList = list; }
	public List<DimItem> getDimItemList() { return dimItemList; }
	public void setDimItemList(List<DimItem> list) { this.dimItemList = list; }
	public List<ClassItem> getClassItemList() { return classItemList; }
	public void setClassItemList(List<ClassItem> list) { this.classItemList = list; }

	/**
	 * A malformed string's JSONException is wrapped in an RQException that quotes the whole input.
	 */
	public void setParamsFromJson(String json) {
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	/**
	 * A list is replaced only when its key holds an array; a missing or non-array key leaves the
	 * current list untouched. For example, JSON carrying only dimItemList refreshes the dims and
	 * keeps the old table and class items.
	 */
	public void setParamsFromJson(JSONObject jo) {
		JSONArray ja = jo.optJSONArray("tableItemList");
		if (ja != null) {
			tableItemList = new ArrayList<TableItem>();
			for (int i = 0; i < ja.length(); i++) {
				TableItem o = new TableItem(logicMetaData);
				o.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				tableItemList.add(o);
			}
		}
		ja = jo.optJSONArray("dimItemList");
		if (ja != null) {
			dimItemList = new ArrayList<DimItem>();
			for (int i = 0; i < ja.length(); i++) {
				DimItem o = new DimItem(logicMetaData);
				o.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				dimItemList.add(o);
			}
		}
		ja = jo.optJSONArray("classItemList");
		if (ja != null) {
			classItemList = new ArrayList<ClassItem>();
			for (int i = 0; i < ja.length(); i++) {
				// Class items are built without the LogicMetaData, unlike table and dim items.
				ClassItem o = new ClassItem();
				o.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				classItemList.add(o);
			}
		}
	}

	/**
	 * className goes in first, then the three lists under the same keys setParamsFromJson reads,
	 * so the output can be parsed back into a Dictionary.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		JsonUtils.setList(jo, "tableItemList", tableItemList);
		JsonUtils.setList(jo, "dimItemList", dimItemList);
		JsonUtils.setList(jo, "classItemList", classItemList);
		return jo.toString();
	}
}
