/*
 * Holds a logical table entry's name, its logical table name and a list of DataItem children, and
 * converts them to and from JSON and into deep copies. The String form of setParamsFromJson parses
 * text and passes it to the JSONObject form, which reads the same keys that toJsonString writes,
 * besides className.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.dm.query.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑数据表信息类
 *
 */
public class TableItem implements IJSONObject, ICloneable {
	/**
	 * Being transient, className is skipped by Java serialization, yet toJsonString still writes
	 * it.
	 */
	public final transient String className = TableItem.class.getName();
	private String name = "";
	/** 对应的逻辑表名 */
	private String objectName = "";
	private List<DataItem> dataItemList = null;
	/**
	 * 逻辑元数据
	 */
	private LogicMetaData logicMetaData = null;

	public TableItem() {
	}

	/**
	 * 构造逻辑数据表信息
	 * @param lmd LogicMetaData 逻辑元数据
	 */
	public TableItem(LogicMetaData lmd){
		logicMetaData = lmd;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectName() { return objectName; }
	public void setObjectName(String objectName) { this.objectName = objectName; }
	public List<DataItem> getDataItemList() { return dataItemList; }
	public void setDataItemList(List<DataItem> dataItemList) { this.dataItemList = dataItemList; }

	public Object deepClone() {
		// The copy shares the same LogicMetaData; only the DataItem list is rebuilt, item by item.
		TableItem ti = new TableItem(logicMetaData);
		ti.name = name;
		ti.objectName = objectName;
		if (dataItemList != null) {
			ti.dataItemList = new ArrayList<DataItem>();
			for (DataItem di : dataItemList) ti.dataItemList.add((DataItem) di.deepClone());
		}
		return ti;
	}

	public void setParamsFromJson(String json) {
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			// Parse failures are rethrown as RQException carrying the input text and the cause.
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	public void setParamsFromJson(JSONObject jo) {
		name = JsonUtils.getString(jo, "name");
		objectName = JsonUtils.getString(jo, "objectName");
		// With the key absent, optJSONArray yields null and any existing dataItemList stays as it
		// was.
		JSONArray ja = jo.optJSONArray("dataItemList");
		if (ja != null) {
			dataItemList = new ArrayList<DataItem>();
			for (int i = 0; i < ja.length(); i++) {
				DataItem di = new DataItem();
				di.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				dataItemList.add(di);
			}
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className).put("name", name).put("objectName", objectName);
		JsonUtils.setList(jo, "dataItemList", dataItemList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
