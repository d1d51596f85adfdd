/*
 * Describes one dimension entry of the dictionary and carries it through JSON: its name, the dim
 * it maps to, code and display columns with their titles, and an optional list of constants.
 * Copies are made by writing the item to JSON and reading it back into a new item that shares the
 * same LogicMetaData.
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
 * 数据字典的维项：维的编码列、显示列及常数表
 */
public class DimItem implements IJSONObject, ICloneable {
	public final transient String className = DimItem.class.getName();
	// field
	private String name = "", dimName, codeCol, codeTitle, dispCol, dispTitle;
	/**
	 * Raw list of plain values; after parsing it holds what org.json's toList produced, so nested
	 * JSON objects and arrays become Maps and Lists.
	 */
	private List constList = null;
	/**
	 * Never written to JSON and transient, so it only comes from the constructor; deepClone hands
	 * it on explicitly.
	 */
	private transient LogicMetaData logicMetaData = null;

	// methods
	public DimItem() {
	}

	public DimItem(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDimName() { return dimName; }
	public void setDimName(String dimName) { this.dimName = dimName; }
	public String getCodeCol() { return codeCol; }
	public void setCodeCol(String codeCol) { this.codeCol = codeCol; }
	public String getCodeTitle() { return codeTitle; }
	public void setCodeTitle(String codeTitle) { this.codeTitle = codeTitle; }
	public String getDispCol() { return dispCol; }
	public void setDispCol(String dispCol) { this.dispCol = dispCol; }
	public String getDispTitle() { return dispTitle; }
	public void setDispTitle(String dispTitle) { this.dispTitle = dispTitle; }
	public List getConstList() { return constList; }
	public void setConstList(List constList) { this.constList = constList; }

	/**
	 * The JSON round trip copies every string field and rebuilds constList as a fresh ArrayList,
	 * so the clone does not share that list with this item.
	 */
	public Object deepClone() {
		DimItem di = new DimItem(logicMetaData);
		di.setParamsFromJson(toJsonString());
		return di;
	}

	public void setParamsFromJson(String json) {
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	/**
	 * Each string field is reassigned from JsonUtils.getString even when its key is absent, and
	 * constList becomes null when the JSON has no array under "constList".
	 */
	public void setParamsFromJson(JSONObject jo) {
		name = JsonUtils.getString(jo, "name");
		dimName = JsonUtils.getString(jo, "dimName");
		codeCol = JsonUtils.getString(jo, "codeCol");
		codeTitle = JsonUtils.getString(jo, "codeTitle");
		dispCol = JsonUtils.getString(jo, "dispCol");
		dispTitle = JsonUtils.getString(jo, "dispTitle");
		JSONArray ja = jo.optJSONArray("constList");
		constList = ja == null ? null : new ArrayList(ja.toList());
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		jo.put("name", name).put("dimName", dimName).put("codeCol", codeCol).put("codeTitle", codeTitle);
		jo.put("dispCol", dispCol).put("dispTitle", dispTitle);
		JsonUtils.setList(jo, "constList", constList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
