/*
 * Resolves one GROUP BY field of a query into the expression used for grouping. getFieldTokens
 * finds the table the field belongs to from the group alias, standardizes its tokens, files them
 * per table in the caller's map and rebuilds groupExp from them. getGroupExp then replaces that
 * text with the matching standard name, and calculateLevelFormula wraps it in a level function
 * when the field's dimension differs from the grouping dimension. groupExp, belongTable and
 * selectLevel are shared state between these calls, and groupExp stays null until getFieldTokens
 * sets it.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupExpression {

	/**
	 * 分组维度名
	 */
	private String onDim = null;
	/**
	 * 分组字段名
	 */
	private String groupExp = null;
	/**
	 * 公式
	 */
	private String formula = null;
	/**
	 * from主表
	 */
	private Table fromTable = null;
	/**
	 * 表别名对照表
	 */
	private Map<String, String> aliasTableNameMap = null;
	/**
	 * group子表别名表等别名
	 */
	private String aliasName = null;
	/**
	 *子表的字段归属于哪一张表
	 * 通过群组字段别名获取表别名,用它来获取真实表名，用真实表名来获取Table，
	 */
	private Table belongTable = null;
	/**
	 * 使用的层函数
	 */
	private LevelFunction selectLevel = null;
	/**
	 * from子句中是否有join 
	 */
	private boolean hasJoin = false;
	
	private Map<String,String> recordMap = null;
	/**
	 * 表名与表注释名（表别名，真实名）的对应关系，表别名到真实表名的映射
	 */
	private Map<String,String> tableAliasNameMap = null;
				
	/**
	 * 构造函数
	 * @param onDim 分组维度名
	 * @param fromTable from主表
	 * @param aliasTableNameMap 表注释名到真实表名的映射，两者之间是有区别的
	 * @param aliasName group子句中子表注释名
	 * @param hasJoin from子句中是否有join
	 * @param recordMap 表与表对应关系,key前面表，value后面表
	 * @param tableAliasNameMap 表别名到真实表名的映射
	 */
	public GroupExpression(String onDim, Table fromTable, Map<String, String> aliasTableNameMap, 
			String aliasName, boolean hasJoin,Map<String,String> recordMap
			,Map<String, String> tableAliasNameMap) {
		this.onDim = onDim;
		this.fromTable = fromTable;
		this.aliasTableNameMap = aliasTableNameMap;
		this.aliasName = aliasName;
		this.hasJoin = hasJoin;
		this.recordMap = recordMap;
		this.tableAliasNameMap = tableAliasNameMap;
	}

	/**
	 * 计算层公式
	 * @param field 分组字段
	 * @return 代入分组表达式后的层公式
	 */
	public String calculateLevelFormula(Field field) {
		Field dimField = field.getDim();
		// With no grouping dimension given, the field's own dimension table is used, so the check
		// below takes the "?" branch and the result is groupExp unchanged.
		if (onDim == null && dimField != null)
			onDim = dimField.getTable().getName();
		if (dimField != null) {
			if (!dimField.getTable().getName().equalsIgnoreCase(onDim)) {
				this.formula = null;
				// The first level function whose reference table matches onDim wins; it is kept in
				// selectLevel for getSelectLevel.
				for (Iterator<LevelFunction> iter = dimField.getLevelFunctionList().iterator(); iter.hasNext();) {
					LevelFunction lvFun = iter.next();
					if (lvFun.getRefTable().getName().equalsIgnoreCase(onDim)) {
						this.formula = lvFun.getFormula();
						selectLevel = lvFun;
						break;
					}
				}
			} else {
				// "?" as the whole formula makes the replace below return groupExp itself.
				this.formula = "?";
			}
			if (this.formula == null)
				throw new RQException("没有合适的层函数");
			// Every "?" is replaced, e.g. formula "year(?)" with groupExp "d.dt" gives
			// "year(d.dt)".
			return formula.replace("?", groupExp);
		} else {
			return groupExp;
		}
	}

	/**
	 * Matching ignores case and adopts the standard spelling into groupExp; if several values
	 * match, map iteration order decides, and no match throws.
	 */
	public String getGroupExp(Map<String, String> standardMap) {
		for (Iterator<String> iter = standardMap.values().iterator(); iter.hasNext();) {
			String standardStr = iter.next();
			if (standardStr.equalsIgnoreCase(groupExp)) {
				groupExp = standardStr;
				return groupExp;
			}
		}
		throw new RQException("无法标准化分组字段名");
	}

	/**
	 * 当出现自身修饰groupby子表字段时，需要一个子表名称
	 * @param fldTokens 分组字段的token
	 * @param fieldTokensMap 用于存储token的HashMap，存储Token[]，键值是表，即属于哪个表，value是这个表所有的字段
	 */
	public void getFieldTokens(Token[] fldTokens, Map<Table, List<Token[]>> fieldTokensMap) {
		//通过群组字段别名获取表别名,用它来获取真实表名，用真实表名来获取Table
		//子表注释名称在map中键值，通过它得到真实表名称，可查询该表名称，获取该表
		//真实表名通过它获得表，可获得表的层函数集合
		String tableName = aliasTableNameMap.get(aliasName);
		if (tableName == null)
			throw new RQException("分组字段解析内部错误");
		Table table = null;
		//当from子表的真实名字与子表相同时，通过from表直接得到表的信息
		if (fromTable.getName().equalsIgnoreCase(tableName))
			table = fromTable;
		else {//通过表名称获取表对象，从明细表中获取
			Table detaiTable = fromTable.getDetailTableByName(tableName);
			if (detaiTable == null)
				throw new RQException("By子句中表名错误");
			table = detaiTable;
		}
		
		belongTable = table;

		fldTokens = FieldExpression.standardGenericField(hasJoin, fldTokens, belongTable, aliasTableNameMap,
				recordMap, fromTable, tableAliasNameMap);
		// Tokens are collected per Table key, so fields of the same table share one list.
		List<Token[]> fieldTokensList = fieldTokensMap.get(table);
		if (fieldTokensList == null) {
			fieldTokensList = new ArrayList<Token[]>();
			fieldTokensMap.put(table, fieldTokensList);
		}
		fieldTokensList.add(fldTokens);

		//将token重新拼接成字符串
		StringBuffer buf = new StringBuffer();
		// groupExp is rebuilt from the standardized tokens, so later calls work on the
		// standardized text rather than what the user wrote.
		for (Token groupToken : fldTokens)
			buf.append(groupToken.getOriginString());
		groupExp = buf.toString();
	}

	public Table getBelongTable() {
		return belongTable;
	}

	public LevelFunction getSelectLevel() {
		return selectLevel;
	}

	public boolean hasJoin() {
		return hasJoin;
	}

}
