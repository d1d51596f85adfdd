/*
 * Holds a foreign key in two forms. The persisted form is names: its own field names, the
 * referenced table name and the referenced field names. The resolved form is transient Field and
 * Table objects plus the owning LogicMetaData, set through the package-private setters. Only the
 * names travel through writeExternal/readExternal, JSON and deepClone, so a restored or cloned key
 * has empty resolved lists until they are set again. equalFields and equalRefFields compare
 * caller-supplied Field lists against the resolved lists without regard to order.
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

public class ForeignKey extends GenericForeignKey implements IJSONObject,
		ICloneable, Externalizable {

	private static final long serialVersionUID = 1L;
	/**
	 * Marked final and transient, so every instance gets it from its initializer; toJsonString
	 * writes it under the key className.
	 */
	public final transient String className = ForeignKey.class.getName();

	private String name = "";
	private List<String> fieldNameList = new ArrayList<String>();
	private String refTableName = "";
	private List<String> refFieldNameList = new ArrayList<String>();
	
	/**
	 * Resolved counterparts of the name lists. They are not serialized or cloned, so setFieldList,
	 * setRefFieldList, setTable and setRefTable must fill them after loading.
	 */
	private transient List<Field> fieldList = new ArrayList<Field>();
	private transient List<Field> refFieldList = new ArrayList<Field>();
	private transient Table table = null;
	private transient Table refTable = null;
	private transient LogicMetaData lmd = null;

	public ForeignKey() {
	}

	public ForeignKey(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/** 外键名 */
	public String getName() {
		// With exactly one field, the stored name is overwritten by that field's name. For
		// example, fieldNameList ["cust_id"] makes getName return "cust_id" whatever setName gave;
		// with zero or several fields the stored name is returned.
		if(fieldNameList.size() == 1) {
			name = fieldNameList.get(0);
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getFieldNameList() {
		return fieldNameList;
	}

	public void setFieldNameList(List<String> fnl) {
		fieldNameList = fnl;
	}

	public String getRefTableName() {
		return refTableName;
	}

	public void setRefTableName(String rtn) {
		refTableName = rtn;
	}

	public List<String> getRefFieldNameList() {
		return refFieldNameList;
	}

	public void setRefFieldNameList(List<String> rfnl) {
		refFieldNameList = rfnl;
	}

	// 字段组的顺序不重要
	public boolean equalFields(List<Field> fieldList) {
		// A null or empty argument is never equal, even when this key has no resolved fields
		// either.
		if (fieldList == null || fieldList.isEmpty())
			return false;
		if (fieldList.size() != this.fieldList.size())
			return false;

		// Checks that each resolved field appears somewhere in the argument using Field.equals;
		// with equal sizes this makes [a,b] match [b,a]. A null element in the argument fails the
		// comparison when the scan reaches it.
		int len = this.fieldList.size();
		for (int i = 0; i < len; ++i) {
			boolean find = false;
			for (Field field : fieldList) {
				if (field == null)
					return false;
				if (field.equals(this.fieldList.get(i))) {
					find = true;
					break;
				}
			}
			if (!find)
				return false;
		}
		return true;
	}

	/**
	 * Same order-free check as equalFields, made against the referenced fields instead.
	 */
	boolean equalRefFields(List<Field> fieldList) {
		if (fieldList == null || fieldList.isEmpty())
			return false;

		if (fieldList.size() != this.refFieldList.size())
			return false;

		int len = this.refFieldList.size();
		for (int i = 0; i < len; ++i) {
			boolean find = false;
			for (Field field : fieldList) {
				if (field == null)
					return false;
				if (field.equals(this.refFieldList.get(i))) {
					find = true;
					break;
				}
			}
			if (!find)
				return false;
		}
		return true;
	}

	@Override
	public Table getTable() {
		return table;
	}

	void setTable(Table t) {
		this.table = t;
	}

	@Override
	public List<Field> getFieldList() {
		return this.fieldList;
	}

	void setFieldList(List<Field> fl) {
		this.fieldList = fl;
	}

	public Table getRefTable() {
		return this.refTable;
	}

	void setRefTable(Table rt) {
		this.refTable = rt;
	}

	@Override
	public List<Field> getRefFieldList() {
		return this.refFieldList;
	}

	void setRefFieldList(List<Field> rfl) {
		this.refFieldList = rfl;
	}

	public LogicMetaData getLogicMetaData() {
		return this.lmd;
	}

	void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	@Override
	public Object deepClone() {
		// The clone shares lmd but gets fresh copies of both name lists; resolved fields and
		// tables are not copied.
		ForeignKey fk = new ForeignKey(lmd);
		fk.setName(this.name);
		if (this.fieldNameList != null) {
			List<String> fieldNameList = new ArrayList<String>();
			fieldNameList.addAll(this.fieldNameList);
			fk.setFieldNameList(fieldNameList);
		}
		fk.setRefTableName(refTableName);
		if (this.refFieldNameList != null) {
			List<String> refFieldNameList = new ArrayList<String>();
			refFieldNameList.addAll(this.refFieldNameList);
			fk.setRefFieldNameList(refFieldNameList);
		}
		return fk;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is read and ignored; the four reads must stay in the same order as
		// writeExternal.
		in.readByte(); // 版本号
		name = (String) in.readObject();
		fieldNameList = (List<String>) in.readObject();
		refTableName = (String) in.readObject();
		refFieldNameList = (List<String>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes version 1 followed by the four persisted values; the resolved objects are not
		// written.
		out.writeByte(1); // 版本号
		out.writeObject(name);
		out.writeObject(fieldNameList);
		out.writeObject(refTableName);
		out.writeObject(refFieldNameList);
	}

	@Override
	public void setParamsFromJson(String json) {
		// Blank input and unparsable text both become RQException carrying the text.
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

		try {
			// A missing fieldNameList key throws JSONException, which is swallowed, so the current
			// list is kept. When the array exists, the list is cleared in place and elements that
			// cannot be read as strings are skipped.
			JSONArray ja = jo.getJSONArray("fieldNameList");
			if (ja != null) {
				fieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						fieldNameList.add(ja.getString(i));
					} catch (Exception e) {
					}
				}
			}
		} catch (JSONException ex) {
		} catch (Exception ex) {
			throw new RQException(ex.getMessage(), ex);
		}
		name = JsonUtils.getString(jo, "name");
		refTableName = JsonUtils.getString(jo, "refTableName");

		try {
			// Handled like fieldNameList: a missing key keeps the list, and unreadable elements
			// are skipped.
			JSONArray ja = jo.getJSONArray("refFieldNameList");
			if (ja != null) {
				refFieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						refFieldNameList.add(ja.getString(i));
					} catch (Exception e) {
					}
				}
			}
		} catch (JSONException ex) {
		} catch (Exception ex) {
			throw new RQException(ex.getMessage(), ex);
		}
	}

	@Override
	public String toJsonString() throws JSONException {
		// Writes the keys that setParamsFromJson reads, plus className.
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		JsonUtils.setList(jo, "fieldNameList", fieldNameList);
		jo.put("name", name);
		jo.put("refTableName", refTableName);
		JsonUtils.setList(jo, "refFieldNameList", refFieldNameList);
		return jo.toString();
	}

	@Override
	public String getFormula() {
		// Always empty for this class, overriding the formula held by GenericForeignKey.
		return "";
	}

}
