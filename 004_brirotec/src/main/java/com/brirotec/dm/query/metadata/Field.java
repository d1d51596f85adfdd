/*
 * Models one field of the logic metadata: its name, source text, data type, level functions and
 * reverse function, plus links to its table, dimension and foreign keys that are set through
 * package-private setters. browseDim walks the first foreign key of each field up to a head and
 * accepts that head only if it is the sole primary-key field of its table. JSON, Java
 * externalization and deepClone cover only name, source, dataType, levelFunctionList and
 * rvsFunction, never the table, dim, primary flag or key links.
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

/**
 * Setters for table, dim and key lists are package-private, and the primary flag is set by the
 * designer's field panel. LogicMetaData.prepare fills them, so they hold nothing useful before prepare runs.
 */
public class Field implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = Field.class.getName();
	// field
	private String name = "";//字段名
	private String source = "";//描述，字符
	private int dataType = 0;//数据类型
	private Table table = null;//字段所属的表
	/**
	 * Keys in which this field is a member; browseDim follows only the first one.
	 */
	private List<ForeignKey> foreignKeyList = new ArrayList<ForeignKey>();//本字段参与的外键
	private List<ForeignKey> foreignKeyRefList = new ArrayList<ForeignKey>();
	private Field dim = null;//本字段属于哪个维，找寻方法是沿着主键字段向上追索：脊上的字段才算维，如船体上的铆钉不算维（不成为）
	/**
	 * Boxed Boolean defaulting to false; isPrimary unboxes it, and setPrimary stores only non-null
	 * values.
	 */
	private Boolean primary = false;//本字段是主键字段
	private List<LevelFunction> levelFunctionList = new ArrayList<LevelFunction>();
	private List<LevelFunction> levelFunctionRefList = new ArrayList<LevelFunction>();
	private RvsFunction rvsFunction = null;
	/**
	 * Passed to every LevelFunction and RvsFunction built during JSON parsing and to clones;
	 * readExternal does not restore it.
	 */
	private LogicMetaData logicMetaData = null;

	// methods
	public Field() {
	}

	public Field(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getDataType() {
		return this.dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public List<LevelFunction> getLevelFunctionList() {
		return this.levelFunctionList;
	}

	public void setLevelFunctionList(List<LevelFunction> levelFunctionList) {
		this.levelFunctionList = levelFunctionList;
	}

	public List<LevelFunction> getLevelFunctionRefList() {
		return levelFunctionRefList;
	}

	void setLevelFunctionRefList(List<LevelFunction> levelFunctionRefList) {
		this.levelFunctionRefList = levelFunctionRefList;
	}

	public RvsFunction getRvsFunction() {
		return this.rvsFunction;
	}

	public void setRvsFunction(RvsFunction rvsFunction) {
		this.rvsFunction = rvsFunction;
	}

	public Table getTable() {
		return table;
	}

	void setTable(Table table) {
		this.table = table;
	}

	public Field getDim() {
		return dim;
	}

	void setDim(Field dim) {
		this.dim = dim;
	}

	public List<ForeignKey> getForeignKeyList() {
		return foreignKeyList;
	}

	void setForeignKeyList(List<ForeignKey> foreignKeyList) {
		this.foreignKeyList = foreignKeyList;
	}

	public List<ForeignKey> getForeignKeyRefList() {
		return foreignKeyRefList;
	}

	void setForeignKeyRefList(List<ForeignKey> foreignKeyRefList) {
		this.foreignKeyRefList = foreignKeyRefList;
	}

	public boolean isPrimary() {
		return this.primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	// 沿着外键向上追寻到头，如果头是单主键表的主键字段，则返回该字段，否则为null
	Field browseDim() {
		// side tracks the current field while toParent is the key leading from it to its parent.
		Field side = this;
		ForeignKey toParent = this.foreignKeyList.isEmpty() ? null : this.foreignKeyList.get(0);
		while (toParent != null) {
			// The position of side in the key's field list picks the matching referenced field;
			// for a key (a, b) referring to (x, y), side b at index 1 moves to y.
			int index = toParent.getFieldList().indexOf(side);
			// A field absent from its own key, or a referenced list shorter than that index, stops
			// the walk with an RQException.
			if (index == -1 || toParent.getRefFieldList().size() <= index) {
				// 字段的关联外键中，对应的参照字段数量不一致
				StringBuffer msg = new StringBuffer();
				throw new RQException(msg.toString());
			}
			side = toParent.getRefFieldList().get(index);
			toParent = side.getForeignKeyList().isEmpty() ? null : side.getForeignKeyList().get(0);// 如果有多个外键，只取第一个，也就是一旦dm文件中定义书序改变，取到的结果就会改变，这不是完美的解决
		}
		Table t = side.getTable();
		// The head counts as a dim only when it is a primary field and its table's primary key has
		// exactly one column; a composite key yields null.
		if (side.isPrimary() && t.getPKFieldList().size() == 1) {
			return side;
		} else {
			return null;
		}
	}

	/**
	 * Searches the dim's level functions, not this field's own list, comparing names
	 * case-insensitively; returns null when no dim is set or nothing matches.
	 */
	public LevelFunction getLevelFunctionByName(String lfName) {
		if (this.dim != null) {
			for (LevelFunction lf : this.dim.getLevelFunctionList()) {
				if (lf.getName().equalsIgnoreCase(lfName)) {
					return lf;
				}// if
			}// for
		}
		return null;
	}

	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	/**
	 * table, dim, primary and the key lists keep their defaults in the copy, while each level
	 * function and the rvsFunction are deep-cloned rather than shared.
	 */
	public Object deepClone() {
		Field f = new Field(logicMetaData);
		f.name = name;
		f.source = source;
		f.dataType = dataType;
		if (levelFunctionList != null) {
			for (LevelFunction lf : levelFunctionList) {
				f.levelFunctionList.add((LevelFunction) lf.deepClone());
			}
		}
		if (rvsFunction != null) f.rvsFunction = (RvsFunction) rvsFunction.deepClone();
		return f;
	}

	/**
	 * Reads values in exactly the order writeExternal writes them, after reading and discarding
	 * the leading version byte. Externalizable needs the public no-arg constructor to rebuild the
	 * object.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // 版本号
		dataType = in.readInt();
		levelFunctionList = (List<LevelFunction>) in.readObject();
		name = (String) in.readObject();
		rvsFunction = (RvsFunction) in.readObject();
		source = (String) in.readObject();
	}

	/**
	 * Any change to this order has to be mirrored in readExternal, together with the version byte.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeInt(dataType);
		out.writeObject(levelFunctionList);
		out.writeObject(name);
		out.writeObject(rvsFunction);
		out.writeObject(source);
	}

	public void setParamsFromJson(String json) {
		// Strings that StringUtils.isValidString rejects fail before any parse is attempted.
		if (!StringUtils.isValidString(json)) {
			throw new RQException("无效的json串:" + json);
		}
		try {
			setParamsFromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
	}

	// 层函数与显示函数直接赋给成员，伪字段的setter不可用
	public void setParamsFromJson(JSONObject jo) {
		// A null object is ignored, leaving every member as it was.
		if (jo == null) {
			return;
		}
		name = JsonUtils.getString(jo, "name");
		source = JsonUtils.getString(jo, "source");
		dataType = JsonUtils.getInt(jo, "dataType");
		try {
			// getJSONArray throws when the key is missing or not an array, so the catch below
			// skips it before levelFunctionList is replaced, and the current list survives.
			JSONArray ja = jo.getJSONArray("levelFunctionList");
			levelFunctionList = new ArrayList<LevelFunction>();
			for (int i = 0; i < ja.length(); i++) {
				LevelFunction lf = new LevelFunction(logicMetaData);
				lf.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
				levelFunctionList.add(lf);
			}
		} catch (JSONException e) {
			// 缺少该项时忽略
		}
		// rvsFunction is replaced only when the key holds an object; otherwise the previous value
		// stays.
		JSONObject rf = jo.optJSONObject("rvsFunction");
		if (rf != null) {
			rvsFunction = new RvsFunction(logicMetaData);
			rvsFunction.setParamsFromJson(rf);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		jo.put("name", name);
		jo.put("source", source);
		jo.put("dataType", dataType);
		JsonUtils.setList(jo, "levelFunctionList", levelFunctionList);
		// rvsFunction is embedded as a nested object by reparsing its JSON string, and the key is
		// left out when it is null.
		if (rvsFunction != null) jo.put("rvsFunction", new JSONObject(rvsFunction.toJsonString()));
		return jo.toString();
	}
}
