/*
 * Describes a dimension level function. Its name, destination table name and formula persist
 * through Externalizable, JSON and deepClone; the source and destination dimension fields and the
 * LogicMetaData are transient and set by package code. The GenericForeignKey getters are
 * overridden so the source dimension acts as the key field and the destination dimension as the
 * referenced field, with their tables as table and refTable.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.dql.Tokenizer;
import com.brirotec.dm.query.utils.JsonUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 维层次函数
public class LevelFunction extends GenericForeignKey implements IJSONObject,
		ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = LevelFunction.class.getName();

	public String name = "";//层次名字，比如 b
	public String destTableName = "";//目标维表名
	/**
	 * Shadows the private formula of GenericForeignKey; getFormula returns this field.
	 */
	public String formula = "";//外键字段选取表达式
	private transient Field srcDim = null;
	private transient Field destDim = null;
	
	private transient LogicMetaData lmd = null;
	
	public LevelFunction() {
	}

	public LevelFunction(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDestTableName() {
		return destTableName;
	}

	public void setDestTableName(String dfn) {
		destTableName = dfn;
	}
	
	@Override
	public String getFormula() {
		return formula;
	}

	public void setFormula(String f) {
		// Stores the output of Tokenizer.parseFunctionsInExp, not the text passed in. readExternal
		// and setParamsFromJson assign the field directly and skip this step.
		formula = Tokenizer.parseFunctionsInExp(f);
	}

	public Field getDestDim() {
		return this.destDim;
	}

	void setDestDim(Field dm) {
		this.destDim = dm;
	}

	public Field getSrcDim() {
		return this.srcDim;
	}

	void setSrcDim(Field sm) {
		this.srcDim = sm;
	}
	
	public Table getTable() {
		// Requires setSrcDim to have run first; with a null srcDim this throws
		// NullPointerException.
		return getSrcDim().getTable();
	}
	
	public Table getRefTable() {
		// Requires setDestDim to have run first; with a null destDim this throws
		// NullPointerException.
		return getDestDim().getTable();//被参照表对象
	}

	public LogicMetaData getLogicMetaData() {
		return this.lmd;
	}

	void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	@Override
	public Object deepClone() {
		// The formula goes through setFormula again, so the clone holds parseFunctionsInExp
		// applied to the already stored formula; srcDim and destDim are not copied.
		LevelFunction lf = new LevelFunction(lmd);
		lf.setName(name);
		lf.setDestTableName(destTableName);
		lf.setFormula(formula);
		return lf;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is ignored; the read order must match writeExternal.
		in.readByte(); // 版本号
		this.name = (String) in.readObject();		
		this.destTableName = (String) in.readObject();
		this.formula = (String) in.readObject();		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(name);
		out.writeObject(destTableName);
		out.writeObject(formula);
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

		this.destTableName = JsonUtils.getString(jo, "destTableName");
		this.formula = JsonUtils.getString(jo, "formula");
		this.name = JsonUtils.getString(jo, "name");
	}

	@Override
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		jo.put("destTableName", destTableName);
		jo.put("formula", formula);
		jo.put("name", name);
		return jo.toString();
	}

	@Override
	public List<Field> getFieldList() {
		// Builds a new one-element list on each call, so changes to the list do not reach srcDim;
		// the element is null until setSrcDim runs.
		List<Field> fieldList = new ArrayList<Field>();
		fieldList.add(srcDim);
		return fieldList;
	}

	@Override
	public List<Field> getRefFieldList() {
		// Built fresh on each call the same way, holding destDim, which is null until setDestDim
		// runs.
		List<Field> refFieldList = new ArrayList<Field>();
		refFieldList.add(destDim);
		return refFieldList;
	}

}
