/*
 * Records a level table by name, with a list of AggrInfo aggregation entries plus a transient
 * resolved Table and LogicMetaData. The name and the list persist through Externalizable and JSON,
 * and deepClone copies each AggrInfo with its own deepClone. setLogicMetaData pushes the metadata
 * into every non-null entry, while entries parsed from JSON receive the lmd held when parsing
 * runs.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.utils.JsonUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelTable implements IJSONObject, ICloneable, Externalizable {

	private static final long serialVersionUID = 1L;
	public final transient String className = LevelTable.class.getName();

	private String tableName = "";//关联表，比如 b
	private List<AggrInfo> aiList = new ArrayList<AggrInfo>();//聚合信息列表
	
	private transient Table table = null;
	private transient LogicMetaData lmd = null;
	
	public LevelTable() {
	}

	public LevelTable(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/** 级联表名 */
	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String bn) {
		this.tableName = bn;
	}

	/** 级联表聚合信息列表 */
	public List<AggrInfo> getAggrInfoList() {
		return this.aiList;
	}

	public void setAggrInfoList(List<AggrInfo> ail) {
		this.aiList = ail;
	}

	public Table getTable() {
		return this.table;
	}

	void setTable(Table t) {
		this.table = t;
	}
	
	public LogicMetaData getLogicMetaData() {
		return this.lmd;
	}

	void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
		// Null entries are skipped, so propagation does not throw on them.
		for(AggrInfo ai : aiList) {
			if(ai != null) {
				ai.setLogicMetaData(lmd);
			}
		}
	}

	@Override
	public Object deepClone() {
		// The clone shares lmd and gets independent AggrInfo copies, but its resolved table stays
		// null.
		LevelTable lt = new LevelTable(lmd);
		lt.setTableName(tableName);		
		if(this.aiList != null) {
			List<AggrInfo> aiList = new ArrayList<AggrInfo>();
			for(int i = 0, sz = this.aiList.size(); i < sz; ++i) {
				aiList.add((AggrInfo) this.aiList.get(i).deepClone());
			}
			lt.setAggrInfoList(aiList);
		}
		return lt;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is ignored; tableName must be read before aiList to match
		// writeExternal.
		in.readByte(); // 版本号
		tableName = (String) in.readObject();
		aiList = (List<AggrInfo>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(tableName);
		out.writeObject(aiList);
	}

	@Override
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			throw new RQException("无效的json串:" + json);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
		setParamsFromJson(jo);
	}

	@Override
	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}
		
		tableName = JsonUtils.getString(jo, "tableName");
		
		try {
			// A missing aiList key throws JSONException, which is swallowed, keeping the current
			// list. After the list is cleared, a JSONException raised while reading an element
			// ends the loop silently, leaving only the entries added so far; other exceptions
			// become RQException.
			JSONArray ja = jo.getJSONArray("aiList");
			if (ja != null) {
				aiList.clear();
				for (int i = 0; i < ja.length(); i++) {
					// Each entry is built with the lmd held now, so setLogicMetaData must run
					// before parsing for new entries to receive it.
					AggrInfo ai = new AggrInfo(lmd);
					ai.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					aiList.add(ai);
				}
			}
		} catch (JSONException ex) {
		} catch (Exception ex) {
			throw new RQException(ex.getMessage(), ex);
		}
	}

	@Override
	public String toJsonString() throws JSONException {
		// Writes the keys that setParamsFromJson reads, plus className; the resolved table is not
		// included.
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		jo.put("tableName", tableName);
		JsonUtils.setList(jo, "aiList", aiList);
		return jo.toString();
	}

}
