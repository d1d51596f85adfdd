package com.brirotec.dm.query.metadata;

import com.brirotec.common.RQException;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters for table, dim, key lists and the primary flag are package-private.
 * LogicMetaData.prepare fills them, so they hold nothing useful before prepare runs.
 */
public class Field {
	// field
	private String name = "";//字段名
	private String source = "";//描述，字符
	private int dataType = 0;//数据类型
	private Table table = null;//字段所属的表
	private List<ForeignKey> foreignKeyList = new ArrayList<ForeignKey>();//本字段参与的外键
	private List<ForeignKey> foreignKeyRefList = new ArrayList<ForeignKey>();
	private Field dim = null;//本字段属于哪个维，找寻方法是沿着主键字段向上追索：脊上的字段才算维，如船体上的铆钉不算维（不成为）
	private Boolean primary = false;//本字段是主键字段
	private List<LevelFunction> levelFunctionList = new ArrayList<LevelFunction>();
	private List<LevelFunction> levelFunctionRefList = new ArrayList<LevelFunction>();
	private RvsFunction rvsFunction = null;
	private LogicMetaData logicMetaData = null;

	// methods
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

	public Boolean isPrimary() {
		return this.primary;
	}

	void setPrimary(Boolean primary) {
		this.primary = primary;
	}

	// 沿着外键向上追寻到头，如果头是单主键表的主键字段，则返回该字段，否则为null
	Field findPrimaryRoot() {
		Field side = this;
		// Only the first foreign key is followed. A field with no foreign key is its own starting
		// root.
		ForeignKey toParent = this.foreignKeyList.isEmpty() ? null : this.foreignKeyList.get(0);
		while (toParent != null) {
			int index = toParent.getFieldList().indexOf(side);
			// Field i of a key pairs with ref field i. For example, side at index 1 needs at least
			// two ref fields.
			if (index == -1 || toParent.getRefFieldList().size() <= index) {
				// 字段的关联外键中，对应的参照字段数量不一致
				StringBuffer msg = new StringBuffer();
				throw new RQException(msg.toString());
			}
			side = toParent.getRefFieldList().get(index);
			toParent = side.getForeignKeyList().isEmpty() ? null : side.getForeignKeyList().get(0);// 如果有多个外键，只取第一个，也就是一旦dm文件中定义书序改变，取到的结果就会改变，这不是完美的解决
		}
		// The end of the chain counts only if it is a key field of a table whose key has exactly
		// one field. A composite key gives null.
		Table t = side.getTable();
		if (side.isPrimary() && t.getPKFieldList().size() == 1) {
			return side;
		} else {
			return null;
		}
	}

	/**
	 * Searches the dim's list, not this field's own, because prepare moves level functions onto
	 * the dim field. Names match case-insensitively. Returns null when there is no dim or no
	 * match.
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

}
