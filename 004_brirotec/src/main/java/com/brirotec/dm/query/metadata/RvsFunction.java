/*
 * Holds how a dimension key value is displayed: a forward formula, a reverse formula and the data
 * type of the displayed value. setFormula and setRvsFormula pass text through
 * Tokenizer.parseFunctionsInExp, while JSON and binary reads assign the stored text as is. The
 * dimension key field and its name are transient and are set by LogicMetaData.prepare() when the
 * function is placed on a dimension key. The metadata owner comes from the constructor or the
 * package setter.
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

import org.json.JSONException;
import org.json.JSONObject;

// 维表主键字段的显示类（显示函数，反向运算）
public class RvsFunction implements IJSONObject, ICloneable, Externalizable {
	private static final long	serialVersionUID	= 1;
	/**
	 * Transient and per instance; its value is written under the "className" key.
	 */
	final transient public String className = RvsFunction.class.getName();

	// 该显示字段的表达式运算公式
	private String formula = "";

	// 该显示字段的反向运算公式
	private String rvsFormula = "";

	// 显示函数的数据类型，比如显示时间日期为字符串时，指定的数据类型为日期
	private int dataType = 0;

	// 与对象一一映射，不用序列化
	private transient String dimName = ""; // 该显示字段所处的维表主键字段名称，初始化序列化结束之后有LogicMetaData负责设置
	private transient LogicMetaData lmd = null; // 该显示字段所属的逻辑元数据对象引用
	private transient Field dim = null; // 该显示字段所处字段对应的维表主键字段

	// 默认构造子，注意序列化
	public RvsFunction() {}

	// 构造子
	public RvsFunction(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	// 获得该显示字段的数据类型
	public int getDataType() {
		return dataType;
	}

	// 设置该显示字段的数据类型
	public void setDataType(int dt) {
		dataType = dt;
	}

	// 获得该显示字段的表达式运算公式
	public String getFormula() {
		return formula;
	}

	// 设置该显示字段的表达式运算公式
	public void setFormula(String f) {
		// The setter stores the tokenizer's processed form, not the raw text passed in.
		formula = Tokenizer.parseFunctionsInExp(f);
	}

	// 获得该显示字段的反向运算公式
	public String getRvsFormula() {
		return rvsFormula;
	}

	// 设置该显示字段的反向运算公式
	public void setRvsFormula(String rf) {
		// Processed the same way as the forward formula.
		rvsFormula = Tokenizer.parseFunctionsInExp(rf);
	}

	// 获得该显示字段所属的维表主键字段名称
	public String getDimName() {
		return dimName;
	}

	// 设置该显示字段所属的维表主键字段名称，供LogicMetaData进行订正使用
	void setDimName(String name) {
		dimName = name;
	}

	// 获得该显示字段所对应的维表主键字段
	public Field getDim() {
		return dim;
	}

	// 设置该显示字段所处字段对应的维表主键字段
	void setDim(Field dim) {
		this.dim = dim;
	}

	// 获得该显示字段所属的逻辑元数据对象
	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	// 设置该显示字段所属的逻辑元数据对象
	void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	// 深拷贝方法
	@Override
	public Object deepClone() {
		// The copy goes through the setters, so both formulas are processed by the tokenizer
		// again. dim and dimName are not copied and stay at their defaults until prepare() sets
		// them.
		RvsFunction rf = new RvsFunction(lmd);
		rf.setFormula(formula);
		rf.setRvsFormula(rvsFormula);
		rf.setDataType(dataType);
		return rf;
	}

	// 读取二进制流
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored, then fields follow in write order: formula,
		// reverse formula, data type.
		in.readByte(); // 版本号
		formula = (String) in.readObject();
		rvsFormula = (String) in.readObject();
		dataType = in.readInt();
	}

	// 写入二进制流
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order here must match readExternal exactly.
		out.writeByte(1); // 版本号
		out.writeObject(formula);
		out.writeObject(rvsFormula);
		out.writeInt(dataType);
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
		// A null object leaves all members unchanged.
		if (jo == null)
			return;
		dataType = JsonUtils.getInt(jo, "dataType");
		// Assigned directly, without the tokenizer step used by the setters.
		formula = JsonUtils.getString(jo, "formula");
		rvsFormula = JsonUtils.getString(jo, "rvsFormula");
	}

	// 将单体对象成员变量转换成json字符串
	@Override
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		// Only the three persisted members and the class name are written, never the transient
		// dimension links.
		jo.put("className", this.className);
		jo.put("dataType", dataType);
		jo.put("formula", formula);
		jo.put("rvsFormula", rvsFormula);
		return jo.toString();
	}
}
