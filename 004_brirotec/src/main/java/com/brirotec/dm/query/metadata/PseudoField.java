/*
 * Represents an expression field: a Field that takes no part in keys, dimensions, foreign keys,
 * level functions or display functions. For those features the getters return null or false, and
 * the setters throw RQException with an empty message. LogicMetaData.prepare() only calls setTable
 * on these fields, through a table's pseudo field list. Serialization and JSON defer to Field,
 * adding a version byte and this class name. The standard expression is kept only in memory.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 表达式字段
public class PseudoField extends Field {
	/**
	 * Not transient here, unlike the parent metadata class; toJsonString() writes this value so
	 * the JSON names the subclass.
	 */
	final public String className = PseudoField.class.getName();

	// 标准表达式
	private transient String standardExp = "";

	// 默认构造子，注意序列化
	public PseudoField() {}

	// 构造子
	public PseudoField(LogicMetaData lmd) {
		super(lmd);
	}

	/***************************************************** 常用业务规范重写 ****************************************************/
	// 伪字段不是主键字段，总是返回false
	@Override
	public boolean isPrimary() {
		return false;
	}

	// 伪字段不支持设置主键
	@Override
	public void setPrimary(boolean isPrimary) {
		// Throws even for false, so no caller may set this flag on an expression field.
		throw new RQException("");
	}

	// 伪字段不支持维表识别
	@Override
	Field browseDim() {
		throw new RQException("");
	}

	// 获得该字段对应的主键字段对应的层函数列表，伪字段没有
	@Override
	public List<LevelFunction> getLevelFunctionList() {
		// Callers that walk a field's level functions get null here and not an empty list.
		return null;
	}

	// 设置该字段对应的主键字段对应的层函数列表
	@Override
	public void setLevelFunctionList(List<LevelFunction> lf) {
		throw new RQException("");
	}

	// 获得引用该主键字段的层函数列表，伪字段没有
	@Override
	public List<LevelFunction> getLevelFunctionRefList() {
		return null;
	}

	// 设置引用该主键字段的层函数列表
	@Override
	void setLevelFunctionRefList(List<LevelFunction> lf) {
		throw new RQException("");
	}

	// 获得主键字段的显示函数，伪字段没有
	@Override
	public RvsFunction getRvsFunction() {
		return null;
	}

	// 设置主键字段的显示函数
	@Override
	public void setRvsFunction(RvsFunction rf) {
		throw new RQException("");
	}

	// 获得所在维表的主键字段，伪字段没有
	@Override
	public Field getDim() {
		return null;
	}

	// 设置所在维表的主键字段
	@Override
	void setDim(Field dim) {
		throw new RQException("");
	}

	// 获得该字段的外键列表，伪字段没有
	@Override
	public List<ForeignKey> getForeignKeyList() {
		return null;
	}

	// 设置该字段的外键列表
	@Override
	void setForeignKeyList(List<ForeignKey> fkl) {
		throw new RQException("");
	}

	// 获得引用该字段的外键列表，伪字段没有
	@Override
	public List<ForeignKey> getForeignKeyRefList() {
		return null;
	}

	// 设置引用该字段的外键列表
	@Override
	void setForeignKeyRefList(List<ForeignKey> fkl) {
		throw new RQException("");
	}

	/***************************************************** 常用业务规范重写 ****************************************************/
	/******************************************************* 父类继承方法重写 ******************************************************/
	// 获得关联结构元数据对象
	@Override
	public LogicMetaData getLogicMetaData() {
		return super.getLogicMetaData();
	}

	// 设置关联元数据对象
	@Override
	void setLogicMetaData(LogicMetaData lmd) {
		super.setLogicMetaData(lmd);
	}

	// 深拷贝方法
	@Override
	public Object deepClone() {
		// The copy keeps only name, source and data type, shares the same metadata owner, and
		// starts with an empty standard expression.
		PseudoField pfd = new PseudoField(this.getLogicMetaData());
		pfd.setName(this.getName());
		pfd.setSource(this.getSource());
		pfd.setDataType(this.getDataType());
		return pfd;
	}

	// 读取二进制流
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// This class's version byte comes before whatever the parent reads, mirroring
		// writeExternal's order.
		in.readByte(); // 版本号
		super.readExternal(in);
	}

	// 写入二进制流
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		super.writeExternal(out);
	}

	// 按json字符串为对象成员变量赋值
	@Override
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json))
			throw new RQException("无效的json串:" + json);
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
		setParamsFromJson(jo);
	}

	// 按json对象为对象成员变量赋值
	@Override
	public void setParamsFromJson(JSONObject jo) {
		// Adds nothing beyond the parent; it keeps the JSON entry point next to the string
		// overload.
		super.setParamsFromJson(jo);
	}

	// 将单体对象成员变量转换成json字符串
	@Override
	public String toJsonString() throws JSONException {
		// Builds on the parent's JSON and then overwrites "className" with this subclass name.
		JSONObject jo = new JSONObject(super.toJsonString());
		jo.put("className", this.className);
		return jo.toString();
	}

	/*****************************************************父类继承方法重写**************************************************** */
	/*****************************************************专用方法 ****************************************************/
	// 返回标准表达式
	public String getStandardExp() {
		return standardExp;
	}

	// 设置标准表达式，供内部方法调用，不对外开放
	void setStandardExp(String standardExp) {
		// Package-private, so it is set only from within the metadata package.
		this.standardExp = standardExp;
	}
	/*****************************************************专用方法 ****************************************************/
}
