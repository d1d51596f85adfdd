/*
 * Turns a query's column expressions over one logical table into a read plan. Each referenced
 * field is resolved to its path of tables, foreign keys and level functions. These paths build a
 * `TableNode` tree, whose calculate, merge, combine and collect steps run in that order. The
 * result is a `GenericCursor` over the final columns, with key renames undone. `g2fMap` records
 * how each written field expression maps to a real column name, and the column expressions are
 * rewritten with it at the end.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.op.New;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Table表达式解析类，用于表达式的解析、计算
 *
 */
public class TableStruct {
	// 表名及别名
	private String tableName = "";
	/**
	 * Falls back to the table name when no alias is given.
	 */
	private String aliasName = "";
	private TableNode tableNode = null;

	// 上下文
	private Context ctx = null;

	// 游标的并行数
	private int parallel = 0;

	private ICursor cursor = null;
	private DataStruct dataStruct = null;

	/**
	 * Maps the exact token text of each field expression to the column or formula that replaces
	 * it.
	 */
	private Map<String, String> g2fMap = new LinkedHashMap<String, String>();

	/**
	 * Every argument is checked, and a missing name, metadata or context, a parallel count below
	 * 1, or an unknown table throws.
	 */
	public TableStruct(String tableName, String aliasName, LogicMetaData lmd, Context ctx, int parallel) {
		if (tableName == null || tableName.isEmpty())
			throw new RQException("");
		if (lmd == null)
			throw new RQException("");
		this.tableName = tableName;
		this.aliasName = aliasName;
		if (this.aliasName == null || this.aliasName.isEmpty())
			this.aliasName = this.tableName;
		if (ctx == null)
			throw new RQException("");
		this.ctx = ctx;
		if (parallel <= 0)
			throw new RQException("");
		this.parallel = parallel;

		Table table = lmd.getTableByName(tableName);
		if (table == null)
			throw new RQException("");
		this.tableNode = new TableNode(table);
	}

	/**
	 * 根据列树达式获取到至少能完成表达式计算的最小字段表存储结构
	 * 
	 * @param colExpTokensList
	 * @param whExpTokens
	 * @param grpExpTokensList
	 * @param hasJoin
	 */
	public void analyzeStruct(List<Token[]> colExpTokensList, Token[] whExpTokens, List<Token[]> grpExpTokensList,
			boolean hasJoin) {
		List<Token[]> fieldTokensList = new ArrayList<Token[]>();
		List<Token[]> gatherTokensList = new ArrayList<Token[]>();
		List<Token[]> subFieldTokensList = new ArrayList<Token[]>();
		List<Token[]> subGatherTokensList = new ArrayList<Token[]>();

		// 根据列表达式list，获取字段与聚合表达式集合
		int index = 0;
		List<ColumnExpression> colExpList = new ArrayList<ColumnExpression>();
		// Column expressions are numbered from 1 in list order.
		for (Token[] colExpTokens : colExpTokensList) {
			ColumnExpression colExp = new ColumnExpression(++index, hasJoin);
			colExp.getFieldAndGatherTokens(colExpTokens, fieldTokensList, gatherTokensList, subFieldTokensList,
					subGatherTokensList);
			colExpList.add(colExp);
		}

		List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
		for (Token[] fieldTokens : fieldTokensList) {
			FieldExpression fExp = new FieldExpression(fieldTokens, this);
			Field field = fExp.getField(hasJoin);
			if (field == null)
				throw new RQException("Error Generic Field Expression!");

			List<Object> choose = null;
			// Picks the first generic-field path of the root table that ends at the field, or at a
			// level function producing it, as its destination dimension.
			for (List<Object> genericField : tableNode.getTableList().get(0).getGenericFieldList()) {
				Object item = genericField.get(genericField.size() - 1);
				if (item instanceof Field) {
					if (item.equals(field)) {
						choose = genericField;
						break;
					}
				} else if (item instanceof LevelFunction) {
					if (((LevelFunction) item).getDestDim().equals(field)) {
						choose = genericField;
						break;
					}
				}
			}
			if (choose == null)
				throw new RQException("");

			// A path shared by several expressions is added once, so the tree gets each branch one
			// time.
			if (!genericFieldList.contains(choose))
				genericFieldList.add(choose);

			// 构造新字段名
			StringBuffer sb = new StringBuffer();
			for (Token token : fieldTokens)
				sb.append(token.getOriginString());

			// The default replacement is the qualified "table.field" name.
			String newFieldName = field.getTable().getName() + "." + field.getName();
			// 若存在RvsFunction，这把本字段替换为原字段
			if (fExp.isRvsFunction()) {
				RvsFunction rvsFun = field.getRvsFunction();
				if (rvsFun == null)
					throw new RQException("Field has not RvsFunction!");
				String formula = rvsFun.getFormula();
				// With a reverse function, each "?" in its formula is replaced by the qualified
				// field name.
				newFieldName = formula.replace("?", newFieldName);

				// The expression text must end with "#"; without it, the form is rejected. The
				// stripped text is then mapped to the reverse formula.
				String realGenericField = sb.toString().trim();
				if (realGenericField.endsWith("#"))
					realGenericField = realGenericField.substring(0, realGenericField.length() - 1);
				else
					throw new RQException("Error RvsFunction Excepression!");

				String rvsFormula = rvsFun.getRvsFormula();
				g2fMap.put(realGenericField, rvsFormula);
			}
			g2fMap.put(sb.toString(), newFieldName);
		}

		TableNode node = null;
		// Walks each path and places fields on the tree. Index 0 must be a Table, which starts at
		// the root. A ForeignKey may occur only between the ends. A LevelFunction may occur
		// anywhere after the start. A plain Field may occur only last. Anything else throws.
		for (int i = 0, sz = genericFieldList.size(); i < sz; i++) {
			List<Object> genericField = genericFieldList.get(i);
			for (int j = 0, len = genericField.size(); j < len; j++) {
				Object item = genericField.get(j);
				if (item instanceof Table && j == 0) {
					node = tableNode;
				} else if (item instanceof ForeignKey && j > 0 && j < len - 1) {
					// The key columns belong to the current node; the node is then reused or
					// created for the referenced table, and the walk continues there with the
					// referenced columns.
					for (Field field : ((ForeignKey) item).getFieldList())
						node.addField(field);
					TableNode temp = node.getTableNode((ForeignKey) item);
					if (temp == null) {
						temp = new TableNode(((ForeignKey) item).getRefTable());
						node.addTableNode((ForeignKey) item, temp);
					}
					node = temp;
					for (Field field : ((ForeignKey) item).getRefFieldList())
						node.addField(field);
				} else if (item instanceof LevelFunction && j > 0 && j <= len - 1) {
					node.addField(((LevelFunction) item).getSrcDim());
					TableNode temp = node.getTableNode((LevelFunction) item);
					if (temp == null) {
						temp = new TableNode(((LevelFunction) item).getRefTable());
						node.addTableNode((LevelFunction) item, temp);
					}
					node = temp;
					node.addField(((LevelFunction) item).getDestDim());
					// A level function that ends a path makes its destination dimension a final
					// field.
					if (j == len - 1)
						node.addFinalField(((LevelFunction) item).getDestDim());
				} else if (item instanceof Field && j == len - 1) {
					node.addField((Field) item);
					node.addFinalField((Field) item);
				} else
					throw new RQException("");
			}
		}

		// 将整个字段树生成cursor存储结构，相关节点为投影后的新游标
		tableNode.calculateAllNodes(ctx, parallel, true);
		// 将单记录引用存储结构进行剪枝
		tableNode.mergeAllNodes(ctx);
		// 将根结点cursor剩余节点表达式加入到游标运算里
		tableNode.combineAllNodes(ctx);

		// 获取所有终结字段，将其做为首张表的字段，过滤赘余字段
		List<Field> finalFieldList = tableNode.collectFinalFields(null);

		// 提取新列名字段集合
		String[] finalFieldNames = new String[finalFieldList.size()];
		// Builds the qualified names of all final fields, in the order `collectFinalFields`
		// gathered them.
		if (finalFieldList != null) {
			for (int i = 0, sz = finalFieldList.size(); i < sz; i++)
				finalFieldNames[i] = finalFieldList.get(i).getTable().getName() + "."
						+ finalFieldList.get(i).getName();
		}

		// 构造一个泛型游标，方面查询层进一步处理，其结果影响列表达式和Where表达式
		GenericCursor gCur = new GenericCursor(tableNode.getCursor(), finalFieldNames);
		this.dataStruct = gCur.getDataStruct();
		this.cursor = gCur;
		// 若其中改过新列名，需要还原到原列名，此处需要一一改回来
		Map<String, String> reMap = tableNode.getRecoveryMap();
		// When keys were switched, their referenced columns carry the referenced name; they are
		// renamed back to the "table$field" names recorded during combine.
		if (dataStruct != null && reMap.size() > 0) {
			String[] colNames = dataStruct.getFieldNames();
			// 构造一个比较赘余的new(#1,#2...,新列名)，重构一遍dataStruct的列名称
			Expression[] exps = new Expression[colNames.length];
			for (int i = 0, len = colNames.length; i < len; i++) {
				// The expressions keep each column by position, so only the names change.
				exps[i] = new Expression(String.format("#%d", i + 1));
				String oriName = reMap.get(colNames[i]);
				if (oriName != null)
					colNames[i] = oriName;
			}
			this.dataStruct = new DataStruct(colNames);
			cursor.addOperation(new New(exps, colNames, null), ctx);
		}

		// Runs last so the column expressions are rewritten with the complete map, including
		// reverse-function entries.
		for (ColumnExpression colExp : colExpList)
			colExp.translateColumnExp(g2fMap);
	}

	/**
	 * getG2FMap,用于获取关联表名与字段映射集合
	 * 
	 * @return
	 */
	public Map<String, String> getG2FMap() {
		return g2fMap;
	}

	/**
	 * 获取字段表存储结构分析结果dataStruct
	 * 
	 * @return
	 */
	public DataStruct getDataStruct() {
		return dataStruct;
	}

	/**
	 * 获取字段表存储结构分析结果cursor
	 * 
	 * @return
	 */
	public ICursor getCursor() {
		return cursor;
	}

	/**
	 * 获取表达式所使用的表名称
	 * 
	 * @return
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 获取表达式所使用的表别名
	 * 
	 * @return
	 */
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * 获取表达式所使用的表
	 * 
	 * @return
	 */
	public Table getTable() {
		// Merging only appends to the root's table list, so index 0 is still the table named in
		// the constructor.
		return tableNode.getTableList().get(0);
	}
}
