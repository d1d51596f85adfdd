/*
 * Turns one select over a master table, optionally joined with detail tables along shared
 * dimensions, into a chain of cursors. The constructor checks the table-to-alias map and builds
 * alias lookups in both directions. analyzeStruct resolves every referenced field into a path of
 * tables, foreign keys, fields and level or reverse functions, and pushes master-only conditions
 * into the table reads. It then builds and joins one cursor per path, groups each table by its By
 * items, joins details onto the master, and applies having filters and the select list. The result
 * is left in the cursor and dataStruct fields, which getFinalQueryResult reads to add distinct,
 * sort, offset and limit, so analyzeStruct must run first.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.IMultipath;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.dm.cursor.MultipathCursors;
import com.brirotec.dm.cursor.PJoinCursor;
import com.brirotec.dm.cursor.SubCursor;
import com.brirotec.dm.op.Groups;
import com.brirotec.dm.op.Join;
import com.brirotec.dm.op.New;
import com.brirotec.dm.op.Operation;
import com.brirotec.dm.op.Select;
import com.brirotec.dm.op.Switch;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.GenericForeignKey;
import com.brirotec.dm.query.metadata.GenericTable;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.utils.ExpressionTranslator;
import com.brirotec.expression.Expression;
import com.brirotec.util.CursorUtil;
import com.brirotec.util.EnvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class For Analyze Table Struct in a Single Select SQL
 *
 */
public class TableStruct {
	
	//Alias Name and Table Name Map
	private Map<String, String> aliasToTableNameMap = new LinkedHashMap<String, String>();
	
	//Table Name and Alias Name Map
	private Map<String, String> tableToAliasNameMap = new LinkedHashMap<String, String>();
	
	//Master Table
	private Table table = null;
	
	//Context for ICursor
	private Context ctx = null;
	
	//Parallel Number
	private int parallel = 0;
	
	//ICursor of Table
	private ICursor cursor = null;
	
	//Data Struct of Table
	private DataStruct dataStruct = null;
	
	//Reverse Functions of the Query, shared with SimpleDQL
	private Map<String, RvsFunction> rvsMap = null;
	
	private boolean useLevelTable = true;
	
	//Standard Generic Field Names to Original Strings
	private Map<String, String> recordMap = new LinkedHashMap<String, String>();
	
	/** for Table Join Types */
	public static final int INNERJOIN = 0;
	/**
	 * Join type codes; analyzeStruct reads one from joinTypeMap for each detail table and hands it
	 * unchanged to SimpleCursor when that table's grouped rows are joined onto the master's.
	 */
	public static final int LEFTJOIN = 1;
	public static final int FULLJOIN = 2;
	
	/**
	 * Constract of TableStruct
	 * @param tableAliasNameMap Table Name and its Alias Name
	 * @param fromTable Master Table
	 * @param ctx Context
	 * @param parallel Parallel Number
	 */
	public TableStruct(Map<String, String> tableAliasNameMap, Table fromTable, Context ctx, int parallel, Map<String, RvsFunction> rvsMap) {
		// The reverse-function map is kept by reference: analyzeStruct passes it to
		// getGenericFieldFromTokens for the master table, which adds entries keyed by a generic
		// field name plus "#", so the caller's map gains them too.
		this.rvsMap = rvsMap;
		//Check Table and Field
		if (tableAliasNameMap == null || tableAliasNameMap.isEmpty()) {
			throw new RQException("");
		}	
		// Both lists hold lower-cased names so clashes are found regardless of case. An alias is
		// checked only against tables already visited in the map's iteration order. Example:
		// {orders→o, o→(none)}: the first entry records table "orders" and alias "o"; the second
		// defaults its alias to "o" and fails with the redefinition error.
		List<String> tableNameList = new ArrayList<String>();
		List<String> aliasNameList = new ArrayList<String>();
		for (Map.Entry<String, String> tableAliasNameEntry : tableAliasNameMap.entrySet()) {
			String tableName = tableAliasNameEntry.getKey();
			String aliasName = tableAliasNameEntry.getValue();
			if (tableName == null || tableName.isEmpty()) {
				throw new RQException("");
			} else {
				// With no alias the table name doubles as the alias, and the check against other
				// tables' names is skipped because the alias is the entry's own name.
				if (aliasName == null || aliasName.isEmpty()){
					aliasName = tableName;
				} else {
					if (tableNameList.contains(aliasName.toLowerCase())) {
						throw new RQException("Alias Name cannot Use Other Table's Name!");
					}
				}
				tableNameList.add(tableName.toLowerCase());
				if (aliasNameList.contains(aliasName.toLowerCase())) {
					throw new RQException("Alias Name has Redefinition!");
				} else {
					aliasNameList.add(aliasName.toLowerCase());
				}
				// The name is resolved through the master table's logic metadata and replaced at
				// 117 by the name the metadata returns, so both maps are keyed by that name rather
				// than by the caller's text.
				Table table = fromTable.getLogicMetaData().getTableByName(tableName);
				if (table == null) {
					throw new RQException("Unknown Table Name!");
				}
				tableName = table.getName();
				// aliasToTableNameMap keeps the caller's alias spelling as key; lookups by table,
				// as in getAliasName and getGenericFieldName, go through tableToAliasNameMap.
				aliasToTableNameMap.put(aliasName, tableName);
				tableToAliasNameMap.put(tableName, aliasName);
			}
		}
		if (ctx == null) {
			throw new RQException("");
		} else {
			this.ctx = ctx;
		}
		// parallel is the number of paths a table read is split into; getTableStructCursor and
		// analyzeStruct treat any value above 1 as a request for multipath cursors.
		if (parallel <= 0) {
			throw new RQException("");
		} else {
			this.parallel = parallel;
		}
		if (fromTable == null) {
			throw new RQException("");
		} else {
			this.table = fromTable;
		}
	}
	
	public void setUseLevelTable(boolean useLevelTable) {
		this.useLevelTable = useLevelTable;
	}
	
	public String getTableName() {
		return table.getName();
	}
	
	/**
	 * Alias of the master table; analyzeStruct builds "alias.pkField" strings with it to locate
	 * primary-key columns in the master DataStruct.
	 */
	public String getAliasName() {
		return tableToAliasNameMap.get(table.getName());
	}
	
	/**
	 * Analyze Table Struct
	 */
	public List<Expression> analyzeStruct(List<Token[]> colExpTokensList, Map<Table, Token[]> whExpTokensMap, 
			Map<Table, List<Token[]>> grpExpTokensListMap, List<Map.Entry<String, String>> onDimAliasNameEntryList, 
			Token[] onExpTokens, boolean hasJoin, Map<Table, Integer> joinTypeMap, Token[] havExpTokens, 
			List<Token[]> ordExpTokensList, int mode) {
		// The On entries are copied into an insertion-ordered map; order matters because group
		// expressions are later paired with these keys one by one through an iterator. A repeated
		// key keeps a single slot holding the last value.
		Map<String, String> onDimAliasNameMap = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : onDimAliasNameEntryList) onDimAliasNameMap.put(e.getKey(), e.getValue());
		// Shared by every getExpTableFieldsMap call below, so pseudo fields found in the where, on
		// and having parts of all tables collect in the same two maps.
		Map<String, String> outerPseudoField2ExpMap = new LinkedHashMap<String, String>();
		Map<String, List<String>> outerPseudoField2FieldMap = new LinkedHashMap<String, List<String>>();
		// Per table, the cursor and DataStruct built for it; the master goes in first at 385 and
		// each detail table follows in fieldTokensMap order.
		Map<Table, Map.Entry<ICursor, DataStruct>> resultMap = new LinkedHashMap<Table, Map.Entry<ICursor, DataStruct>>();
		//Map to Save Field Info for WhereExpression, GroupExpression and ColumnExpression
		Map<Table, List<Token[]>> fieldTokensMap = new LinkedHashMap<Table, List<Token[]>>();
		List<GatherExpression> gatherExpressionList = new ArrayList<GatherExpression>();
		List<ColumnExpression> colExpList = new ArrayList<ColumnExpression>();
		// index is the 1-based position of the select item. Each ColumnExpression records the
		// fields it reads into fieldTokensMap under their owning table and its aggregate calls
		// into the shared gatherExpressionList, which later decides what each table has to
		// aggregate.
		int index = 0;
		for (Token[] colExpTokens : colExpTokensList) {
			index++;
			ColumnExpression colExp = new ColumnExpression(index, hasJoin, this.getTable(), aliasToTableNameMap, tableToAliasNameMap, recordMap);
			colExp.getFieldTokensAndGatherExpression(colExpTokens, fieldTokensMap, gatherExpressionList, null, joinTypeMap,
					new LinkedHashMap<Table, Map<Table, Integer>>(), true);
			colExpList.add(colExp);
		}
		List<Expression> orderExpList = new ArrayList<Expression>();
		Map<String, String> fieldAliasNameMap = new LinkedHashMap<String, String>();
		List<String> colNameList = new ArrayList<String>();
		// Keys are each column's expression text translated with an empty map, values its alias;
		// OrderExpression gets this map and the alias list so an ORDER BY item can be matched to a
		// selected column.
		for (ColumnExpression colExp : colExpList) {
			fieldAliasNameMap.put(colExp.translateColumnExp(new LinkedHashMap<String, String>()), colExp.getAliasName());
			colNameList.add(colExp.getAliasName());
		}
		// Order expressions are only built here; they are returned at the end and applied by
		// getFinalQueryResult after distinct.
		for (Token[] ordExpTokens : ordExpTokensList) {
			OrderExpression ordExp = new OrderExpression(fieldAliasNameMap, colNameList, hasJoin, this.getTable(), aliasToTableNameMap,
					recordMap, gatherExpressionList, tableToAliasNameMap);
			Expression exp = ordExp.getCodeExpression(ordExpTokens);
			orderExpList.add(exp);
		}
		Map<Table, WhereExpression> whereExpsMap = new LinkedHashMap<Table, WhereExpression>();
		List<Token[]> whExpTokensList = new ArrayList<Token[]>();
		// The master's where clause is split into condition token arrays, and the fields it uses
		// are added to fieldTokensMap so they are read even when not selected.
		WhereExpression whExp = new WhereExpression(null, hasJoin, this.getTable(), aliasToTableNameMap, this.getTable(), recordMap, tableToAliasNameMap);
		Token[] whExpTokens = whExpTokensMap.get(this.getTable());
		whExp.getExpressionTokens(whExpTokens, whExpTokensList);
		whExp.getFieldFromExpression(whExpTokensList, fieldTokensMap);
		whereExpsMap.put(this.getTable(), whExp);
		// Every detail table in joinTypeMap gets its own WhereExpression from its own token array
		// in whExpTokensMap, built with the master as its last argument.
		for (Table table : joinTypeMap.keySet()) {
			List<Token[]> detailWhExpTokensList = new ArrayList<Token[]>();
			WhereExpression detailWhExp = new WhereExpression(null, hasJoin, table, aliasToTableNameMap, this.getTable(), recordMap, tableToAliasNameMap);
			Token[] detailWhExpTokens = whExpTokensMap.get(table);
			detailWhExp.getExpressionTokens(detailWhExpTokens, detailWhExpTokensList);
			detailWhExp.getFieldFromExpression(detailWhExpTokensList, fieldTokensMap);
			whereExpsMap.put(table, detailWhExp);
		}
		List<Token[]> havExpTokensList = new ArrayList<Token[]>();
		// Having fields also go into fieldTokensMap; how the having conditions are applied is
		// decided at 353 by whether any after-filters exist.
		HavingExpression havExp = new HavingExpression(hasJoin, this.getTable(), aliasToTableNameMap, gatherExpressionList, recordMap, tableToAliasNameMap);
		havExp.getExpressionTokens(havExpTokens, havExpTokensList);
		havExp.getFieldFromExpression(havExpTokensList, fieldTokensMap);
		// When By items are given, each table's list must have exactly one item per On dimension,
		// because the i-th By item is later paired with the i-th On key.
		if (!grpExpTokensListMap.isEmpty()) {
			for (List<Token[]> grpExpTokensList: grpExpTokensListMap.values()) {
				if (grpExpTokensList.size() != onDimAliasNameMap.size()) {
					throw new RQException("Items in By cannot Fit Items in On!");
				}
			}
		} else {
			// Without By items the grouping is derived from primary keys: for each On dimension,
			// take the first primary-key field of the dimension's table and find this table's PK
			// field whose dimension is that field, or whose dimension has a level function leading
			// to it. That PK field, as "table.field", becomes the By item. A dimension matched by
			// no PK field adds no item.
			if (!onDimAliasNameMap.isEmpty()) {
				List<Token[]> grpExpTokensList = new ArrayList<Token[]>();
				search: for (String dimName : onDimAliasNameMap.keySet()) {
					Field dimField = this.getTable().getLogicMetaData().getTableByName(dimName).getPKFieldList().get(0);
					for (Field pkField : this.getTable().getPKFieldList()) {
						if (pkField.getDim().equals(dimField)) {
							grpExpTokensList.add(Tokenizer.parse(pkField.getTable().getName() + "." + pkField.getName()));
							// break leaves only the inner PK loop and continue search jumps to the
							// next dimension, so at most one item is added per dimension either
							// way.
							break;
						} else {
							for (LevelFunction level : pkField.getDim().getLevelFunctionList()) {
								if (level.getDestDim().equals(dimField)) {
									grpExpTokensList.add(Tokenizer.parse(pkField.getTable().getName() + "." + pkField.getName()));
									continue search;
								}
							}
						}
					}
				}
				grpExpTokensListMap.put(this.getTable(), grpExpTokensList);
				// The same derivation is repeated for each detail table with its own primary key,
				// so master and detail group lists line up dimension by dimension.
				for (Table table : joinTypeMap.keySet()) {
					List<Token[]> detailGrpExpTokensList = new ArrayList<Token[]>();
					search: for (String dimName : onDimAliasNameMap.keySet()) {
						Field dimField = table.getLogicMetaData().getTableByName(dimName).getPKFieldList().get(0);
						for (Field pkField : table.getPKFieldList()) {
							if (pkField.getDim().equals(dimField)) {
								detailGrpExpTokensList.add(Tokenizer.parse(pkField.getTable().getName() + "." + pkField.getName()));
								break;
							} else {
								for (LevelFunction level : pkField.getDim().getLevelFunctionList()) {
									if (level.getDestDim().equals(dimField)) {
										detailGrpExpTokensList.add(Tokenizer.parse(pkField.getTable().getName() + "." + pkField.getName()));
										continue search;
									}
								}
							}
						}
					}
					grpExpTokensListMap.put(table, detailGrpExpTokensList);
				}
			}
		}
		Map<Table, List<GroupExpression>> grpExpListMap = new LinkedHashMap<Table, List<GroupExpression>>();
		// The i-th group list is paired with the i-th alias of aliasToTableNameMap, so
		// grpExpTokensListMap and the alias map must list tables in the same order; each list is
		// keyed by the table its last group expression belongs to.
		Iterator<String> aliasTableNameIterator = aliasToTableNameMap.keySet().iterator();
		if (!grpExpTokensListMap.isEmpty()) {
			for (List<Token[]> grpExpTokensList : grpExpTokensListMap.values()) {
				index = 0;
				String aliasName = aliasTableNameIterator.next();
				Table table = null;
				List<GroupExpression> grpExpList = new ArrayList<GroupExpression>();
				Iterator<String> iter = onDimAliasNameMap.keySet().iterator();
				for (Token[] grpExpTokens : grpExpTokensList) {
					GroupExpression grpExp = new GroupExpression(iter.next(), this.getTable(), aliasToTableNameMap, aliasName, hasJoin, recordMap, tableToAliasNameMap);
					grpExp.getFieldTokens(grpExpTokens, fieldTokensMap);
					grpExpList.add(grpExp); 
					table = grpExp.getBelongTable();
				}
				grpExpListMap.put(table, grpExpList);
			}
		}
		//Map to Save By Expressions and By Alias Names
		Map<Table, List<String>> byNameListMap = new LinkedHashMap<Table, List<String>>();
		Map<Table, List<String>> byExpListMap = new LinkedHashMap<Table, List<String>>();
		//Read Field Generic Field Info from Master Table
		Table fromTable = this.getTable();
		List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
		List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
		fieldTokensMap.remove(fromTable);
		Map<String, List<Object>> gStr2GFMap = this.getGenericFieldFromTokens(tableToAliasNameMap, fieldTokensList, 
				genericFieldList, hasJoin, fromTable, rvsMap);
		Set<String> standardSet = gStr2GFMap.keySet();
		// Identity map over all generic field names seen so far, passed to the translate calls;
		// the detail loop adds its names at 396, so later translations know both master and detail
		// fields.
		Map<String, String> standardMap = new LinkedHashMap<String, String>();
		//build standardMap
		for (String standardStr : standardSet) {
			standardMap.put(standardStr, standardStr);
		}
		//Analyze Group and Save Results
		Map<String, String> onDimMap = new LinkedHashMap<String, String>();
		Map<String, String> on2byMap = new LinkedHashMap<String, String>();
		List<GroupExpression> grpExpList = grpExpListMap.get(fromTable);
		if (grpExpList != null) {
			List<String> byExpList = new ArrayList<String>();
			List<String> byNameList = new ArrayList<String>();
			Iterator<String> iter = onDimAliasNameMap.keySet().iterator();
			// Each group expression is paired with the next On key. The last element of its
			// generic field is a Field or a LevelFunction; for a level, its destination dimension
			// is the field handed to calculateLevelFormula.
			for (int x = 0; x < grpExpList.size(); x++) {
				GroupExpression grpExp = grpExpList.get(x);
				String onExp = iter.next();
				on2byMap.put(onDimAliasNameMap.get(onExp), grpExp.getGroupExp(standardMap));
				List<Object> grpGenericField = gStr2GFMap.get(grpExp.getGroupExp(standardMap));
				if (grpGenericField  == null) {
					throw new RQException("Group Field cannot Get!");
				}
				Object object = grpGenericField.get(grpGenericField.size() - 1);
				Field grpField = object instanceof Field? (Field) object : ((LevelFunction) object).getDestDim();
				String byExp = grpExp.calculateLevelFormula(grpField); 
				onDimMap.put(onDimAliasNameMap.get(onExp), byExp);
				byExpList.add(byExp);
				LevelFunction level = grpExp.getSelectLevel();
				// The By column name is the group expression text when no level is selected;
				// otherwise it is the generic field name, "#" and the level name, with "." and the
				// destination field's name inserted first when the path itself ends in a level.
				// Example: path "o.day" with selected level "month" gives "o.day#month".
				if (level == null) {
					byNameList.add(grpExp.getGroupExp(standardMap));
				} else {
					if (object instanceof LevelFunction) {
						Field field = ((LevelFunction) object).getDestDim();
						byNameList.add(getGenericFieldName(tableToAliasNameMap, grpGenericField) + "." + 
								field.getName() + "#" + level.getName());
					} else if (object instanceof Field) {
						byNameList.add(getGenericFieldName(tableToAliasNameMap, grpGenericField) + "#" + level.getName());
					}
				}
			}
			byExpListMap.put(fromTable, byExpList);
			byNameListMap.put(fromTable, byNameList);
		}
		List<Token[]> onExpTokensList = new ArrayList<Token[]>();
		// The On condition is reparsed for the master with onDimMap, so dimension aliases in it
		// stand for the master's By expressions; its field tokens go into a throwaway map because
		// the By fields are already recorded.
		WhereExpression onWhExp = new WhereExpression(onDimMap, hasJoin, fromTable, aliasToTableNameMap, fromTable, recordMap, tableToAliasNameMap);
		onWhExp.getExpressionTokens(onExpTokens, onExpTokensList);
		onWhExp.getFieldFromExpression(onExpTokensList, new LinkedHashMap<Table, List<Token[]>>());
		// Each map goes from a condition's text to the tables and generic field names it uses; a
		// condition is kept for a table only when that table is its single table.
		Map<String, Map<Table, List<String>>> whExpTableFieldsMap = whereExpsMap.get(fromTable).getExpTableFieldsMap(standardMap, outerPseudoField2ExpMap, outerPseudoField2FieldMap);
		Map<String, Map<Table, List<String>>> onExpTableFieldsMap = onWhExp.getExpTableFieldsMap(standardMap, outerPseudoField2ExpMap, outerPseudoField2FieldMap);
		Map<String, Map<Table, List<String>>> havExpTableFieldsMap = havExp.getExpTableFieldsMap(standardMap, outerPseudoField2ExpMap, outerPseudoField2FieldMap);
		Map<String, List<String>> expFieldsMap = new LinkedHashMap<String, List<String>>();
		// Master On conditions may use only the master. Each field is turned into its group
		// expression through on2byMap and then into the canonical spelling of a known generic
		// name; a field missing from on2byMap stops the query.
		for (Map.Entry<String, Map<Table, List<String>>> onExpTableFieldsEntry : onExpTableFieldsMap.entrySet()) {
			String expOn = onExpTableFieldsEntry.getKey();
			Map<Table, List<String>> onTableFieldsEntry = onExpTableFieldsEntry.getValue();
			if (onTableFieldsEntry.size() == 1 && onTableFieldsEntry.keySet().iterator().next().equals(fromTable)) {
				List<String> onFieldList = onTableFieldsEntry.values().iterator().next();
				List<String> newOnFieldList = new ArrayList<String>();
				for (String field : onFieldList) {
					String newField = on2byMap.get(field);
					if (newField == null) {
						throw new RQException("Field in Where of On Analyze Error!");
					}
					newOnFieldList.add(standardTranslate(standardSet, newField));
				}
				expOn = ExpressionTranslator.translateExp(expOn, standardMap);
				expFieldsMap.put(expOn, newOnFieldList);
			} else {
				throw new RQException("Field in Detail Table cannot appear in Master Table's On!");
			}
		}
		// With no having after-filters, having conditions join the where map and may be pushed
		// down; otherwise every having condition is deferred and runs on the joined result at 838.
		if (havExp.getAfterFilterList().isEmpty()) {
			whExpTableFieldsMap.putAll(havExpTableFieldsMap);
		} else {
			havExp.getAfterFilterList().addAll(havExpTableFieldsMap.keySet());
		}
		// A where condition using only the master becomes a filter on it; one mixing the master
		// with a detail table is rejected; one using only detail tables is not used here.
		for (Map.Entry<String, Map<Table, List<String>>> whExpTableFieldsEntry : whExpTableFieldsMap.entrySet()) {
			String expWhere = whExpTableFieldsEntry.getKey();
			Map<Table, List<String>> whereTableFieldsEntry = whExpTableFieldsEntry.getValue();
			if (whereTableFieldsEntry.size() == 1 && whereTableFieldsEntry.keySet().iterator().next().equals(fromTable)) {
				List<String> whereFieldList = whereTableFieldsEntry.values().iterator().next();
				List<String> tempList = new ArrayList<String>();
				for (String whereField : whereFieldList) {
					tempList.add(standardTranslate(standardSet, whereField));
				}
				whereFieldList = tempList;
				expWhere = ExpressionTranslator.translateExp(expWhere, standardMap);
				expFieldsMap.put(expWhere, whereFieldList);
			} else {
				if (whereTableFieldsEntry.keySet().contains(fromTable)) {
					throw new RQException("Field in Detail Table cannot Calculate with Field in Master Table!");
				}
			}
		}
		Map<String, List<String>> expTablesMap = new LinkedHashMap<String, List<String>>();
		// analyzeWhere rewrites each condition with level and reverse formulas expanded and fills
		// expTablesMap with the tables each needs; expFieldsMap comes back keyed by the rewritten
		// text.
		this.analyzeWhere(tableToAliasNameMap, expFieldsMap, expTablesMap, gStr2GFMap, rvsMap, ctx);
		Map<Table, List<Field>> tableFieldsMap = new LinkedHashMap<Table, List<Field>>();
		Map<List<Object>, List<GenericForeignKey>> tableCombineMap = new LinkedHashMap<List<Object>, List<GenericForeignKey>>();
		// Turns each generic field path into a chain of links between tables and records, per
		// table, which fields must be read.
		this.signTableFields(genericFieldList, tableFieldsMap, tableCombineMap);
		// Master-only conditions move from expTablesMap into a read filter on the master; whatever
		// stays in expTablesMap is applied by getDelayFilterCursor after the paths are joined.
		Map<Table, String> tableFilterMap = this.getAdvanceFilterMap(tableFieldsMap, expTablesMap, expFieldsMap, gStr2GFMap, fromTable);
		Map.Entry<ICursor, DataStruct> curDsEntry = this.getTableStructCursor(fromTable, tableCombineMap, tableFieldsMap, gStr2GFMap, 
				tableFilterMap, this.tableToAliasNameMap, this.ctx, this.parallel);
		Map.Entry<ICursor, DataStruct> mainResult = this.getDelayFilterCursor(curDsEntry, expTablesMap, this.ctx);
		resultMap.put(fromTable, mainResult);
		// Each detail table repeats the master's steps with its own tokens, group list, On and
		// where conditions and a local reverse-function map, producing its own filtered cursor.
		for (Map.Entry<Table, List<Token[]>> fieldTokensEntry : fieldTokensMap.entrySet()) {
			Table table = fieldTokensEntry.getKey();
			List<Token[]> detailTokensList = fieldTokensEntry.getValue();
			List<List<Object>> detailGenericFieldList = new ArrayList<List<Object>>();
			Map<String, RvsFunction> detailRvsMap = new LinkedHashMap<String, RvsFunction>();
			Map<String, List<Object>> detailGStr2GFMap = this.getGenericFieldFromTokens(tableToAliasNameMap, 
					detailTokensList, detailGenericFieldList, hasJoin, table, detailRvsMap);
			Set<String> detailStandardSet = detailGStr2GFMap.keySet();
			//build standardMap
			for (String detailStandardStr : detailStandardSet) {
				standardMap.put(detailStandardStr, detailStandardStr);
			}
			//Analyze Group and Save Results
			Map<String, String> detailOnDimMap = new LinkedHashMap<String, String>();
			Map<String, String> detailOn2ByMap = new LinkedHashMap<String, String>();
			List<GroupExpression> detailGrpExpList = grpExpListMap.get(table);
			// Any detail table with fields needs a group list, so the query must have By items or
			// On dimensions covering it.
			if (detailGrpExpList == null) {
				throw new RQException("Join Table Map doesnot Contain All Need Tables!");
			} else {
				List<String> detailByExpList = new ArrayList<String>();
				List<String> detailByNameList = new ArrayList<String>();
				Iterator<String> iter = onDimAliasNameMap.keySet().iterator();
				for (int x = 0; x < detailGrpExpList.size(); x++) {
					GroupExpression detailGrpExp = detailGrpExpList.get(x);
					String detailOnExp = iter.next();
					detailOn2ByMap.put(onDimAliasNameMap.get(detailOnExp), detailGrpExp.getGroupExp(standardMap));
					List<Object> detailGrpGenericField = detailGStr2GFMap.get(detailGrpExp.getGroupExp(standardMap));
					if (detailGrpGenericField  == null) {
						throw new RQException("Group Field cannot Get!");
					}
					Object object = detailGrpGenericField.get(detailGrpGenericField.size() - 1);
					Field detailGrpField = object instanceof Field? (Field) object : ((LevelFunction) object).getDestDim();
					String detailByExp = detailGrpExp.calculateLevelFormula(detailGrpField); 
					detailOnDimMap.put(onDimAliasNameMap.get(detailOnExp), detailByExp);
					detailByExpList.add(detailByExp);
					LevelFunction level = detailGrpExp.getSelectLevel();
					if (level == null) {
						detailByNameList.add(detailGrpExp.getGroupExp(standardMap));
					} else {
						if (object instanceof LevelFunction) {
							Field field = ((LevelFunction) object).getDestDim();
							detailByNameList.add(getGenericFieldName(tableToAliasNameMap, detailGrpGenericField) + "." + 
									field.getName() + "#" + level.getName());
						} else if (object instanceof Field) {
							detailByNameList.add(getGenericFieldName(tableToAliasNameMap, detailGrpGenericField) + "#" + level.getName());
						}
					}
				}
				byExpListMap.put(table, detailByExpList);
				byNameListMap.put(table, detailByNameList);
			}
			List<Token[]> detailOnExpTokensList = new ArrayList<Token[]>();
			WhereExpression detailOnExp = new WhereExpression(detailOnDimMap, hasJoin, table, aliasToTableNameMap, fromTable, recordMap, tableToAliasNameMap);
			detailOnExp.getExpressionTokens(onExpTokens, detailOnExpTokensList);
			detailOnExp.getFieldFromExpression(detailOnExpTokensList, new LinkedHashMap<Table, List<Token[]>>());
			Map<String, Map<Table, List<String>>> detailOnExpTableFieldsMap = detailOnExp.getExpTableFieldsMap(standardMap, outerPseudoField2ExpMap, outerPseudoField2FieldMap);
			Map<String, List<String>> detailExpFieldsMap = new LinkedHashMap<String, List<String>>();
			for (Map.Entry<String, Map<Table, List<String>>> detailOnExpTableFieldsEntry : detailOnExpTableFieldsMap.entrySet()) {
				String detailExpOn = detailOnExpTableFieldsEntry.getKey();
				Map<Table, List<String>> detailOnTableFieldsEntry = detailOnExpTableFieldsEntry.getValue();
				// A detail On condition may only involve that detail table; its fields are mapped
				// to the table's group expressions through detailOn2ByMap.
				if (detailOnTableFieldsEntry.size() == 1 && detailOnTableFieldsEntry.keySet().iterator().next().equals(table)) {
					List<String> detailOnFieldList = detailOnTableFieldsEntry.values().iterator().next();
					List<String> detailNewOnFieldList = new ArrayList<String>();
					for (String detailField : detailOnFieldList) {
						String detailNewField = detailOn2ByMap.get(detailField);
						if (detailNewField == null) {
							throw new RQException("Field in Where of On Analyze Error!");
						}
						detailNewOnFieldList.add(detailNewField);
					}
					detailExpFieldsMap.put(detailExpOn, detailNewOnFieldList);
				} else {
					throw new RQException("Field in Other Detail Table cannot appear in this Detail Table's On!");
				}
			}
			Map<String, Map<Table, List<String>>> detailWhExpTableFieldsMap = whereExpsMap.get(table).getExpTableFieldsMap(standardMap, outerPseudoField2ExpMap, outerPseudoField2FieldMap);
			for (Map.Entry<String, Map<Table, List<String>>> detailWhExpTableFieldsEntry : detailWhExpTableFieldsMap.entrySet()) {
				String expWhere = detailWhExpTableFieldsEntry.getKey();
				Map<Table, List<String>> whereTableFieldsEntry = detailWhExpTableFieldsEntry.getValue();
				if (whereTableFieldsEntry.size() == 1 && whereTableFieldsEntry.keySet().iterator().next().equals(table)) {
					List<String> whereFieldList = whereTableFieldsEntry.values().iterator().next();
					detailExpFieldsMap.put(expWhere, whereFieldList);
				} else {
					if (whereTableFieldsEntry.keySet().contains(table)) {
						throw new RQException("Field in Other Detail Table cannot Calculate with Field in this Detail Table!");
					}
				}
			}
			Map<String, List<String>> detailExpTablesMap = new LinkedHashMap<String, List<String>>();					
			this.analyzeWhere(tableToAliasNameMap, detailExpFieldsMap, detailExpTablesMap, detailGStr2GFMap, detailRvsMap, ctx);
			Map<Table, List<Field>> detailTableFieldsMap = new LinkedHashMap<Table, List<Field>>();
			Map<List<Object>, List<GenericForeignKey>> detailTableCombineMap = new LinkedHashMap<List<Object>, List<GenericForeignKey>>();
			this.signTableFields(detailGenericFieldList, detailTableFieldsMap, detailTableCombineMap);
			Map<Table, String> detailTableFilterMap = this.getAdvanceFilterMap(detailTableFieldsMap, detailExpTablesMap, detailExpFieldsMap, detailGStr2GFMap, table);
			Map.Entry<ICursor, DataStruct> detailCurDsEntry = this.getTableStructCursor(table, detailTableCombineMap, 
					detailTableFieldsMap, detailGStr2GFMap, detailTableFilterMap, this.tableToAliasNameMap, this.ctx, this.parallel);
			Map.Entry<ICursor, DataStruct> detailResult = this.getDelayFilterCursor(detailCurDsEntry, detailExpTablesMap, this.ctx);
			resultMap.put(table, detailResult);
			// Detail generic fields are merged into the master's map after each pass, so later
			// lookups see every table.
			gStr2GFMap.putAll(detailGStr2GFMap);
		}
		// byPK tells whether the master is grouped exactly by its primary key. It needs as many By
		// items as PK fields, every PK column "alias.pk" present in the master DataStruct, and
		// each By expression, turned into a positional code, equal to one PK code. Example: PK
		// (id), DataStruct [o.id, o.amt]: codes {o.id→#1, o.amt→#2}; By "o.id" becomes "#1",
		// removes the only PK code, and byPK is true.
		Boolean byPK = null;
		List<String> byExpList = byExpListMap.get(fromTable);
		if (byExpList != null) {
			DataStruct ds = resultMap.get(fromTable).getValue();
			Map<String, String> n2cMap = new LinkedHashMap<String, String>();
			// Field names map to 1-based positional codes "#1", "#2", and so on, so expressions
			// can be rewritten to address cursor columns by position.
			for (int i = 0; i < ds.getFieldNames().length; i++) {
				n2cMap.put(ds.getFieldName(i), "#" + (i + 1));
			}
			if (byExpList.size() == fromTable.getPKFieldList().size()) {
				int size = fromTable.getPKFieldList().size();
				List<String> pkExpsList = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					Field pkField = fromTable.getPKFieldList().get(i);
					String pkFieldName = getAliasName() + "." + pkField.getName();
					String pkFieldCode = n2cMap.get(pkFieldName);
					if (pkFieldCode == null) {
						byPK = false;
						break;
					} else {
						pkExpsList.add(pkFieldCode);
					}
				}
				if (byPK == null) {
					for (int i = 0; i < byExpList.size(); i++) {
						String byExpStr = byExpList.get(i);
						byExpStr = ExpressionTranslator.translateExp(byExpStr, n2cMap);
						for (int j = 0; j < pkExpsList.size(); j++) {
							String pkExpStr = pkExpsList.get(j);
							if (pkExpStr.equals(byExpStr)) {
								pkExpsList.remove(j);
							}
						}
					}
					if (pkExpsList.isEmpty()) {
						byPK = true;
					} else {
						byPK = false;
					}
				}
			} else {
				// By Items differ from Primary Key in count, so not grouped by Primary Key
				byPK = false;
			}
		} else {
			byPK = false;
		}
		//Gather Detail Tables
		Map<Table, Map.Entry<ICursor, DataStruct>> newResultMap = new LinkedHashMap<Table, Map.Entry<ICursor, DataStruct>>();
		for (Map.Entry<Table, Map.Entry<ICursor, DataStruct>> entry : resultMap.entrySet()) {
			Table table = entry.getKey();
			if (!table.equals(fromTable)) {	// join detail table
				ICursor icur = entry.getValue().getKey();
				if (icur == null) {
					throw new RQException("Null ICursor from Detail Table!");
				}
				DataStruct ds = entry.getValue().getValue();
				Map<String, String> n2cMap = new LinkedHashMap<String, String>();
				for (int i = 0; i < ds.getFieldNames().length; i++) {
					n2cMap.put(ds.getFieldName(i), "#" + (i + 1));
				}
				List<GatherExpression> willRemoveGatherExpList = new ArrayList<GatherExpression>();
				List<String> paramNamesList = new ArrayList<String>();
				List<Expression> paramExpsList = new ArrayList<Expression>();
				List<String> functionList = new ArrayList<String>();
				for (GatherExpression gatherExp : gatherExpressionList) {
					if (gatherExp.getTable().equals(table)) {
						paramNamesList.add(gatherExp.getIdent());
						String paramExpStr = ExpressionTranslator.translateExp(gatherExp.getParamExp(), standardMap);
						paramExpsList.add(new Expression(ExpressionTranslator.translateExp(paramExpStr, n2cMap)));
						willRemoveGatherExpList.add(gatherExp);
						functionList.add(gatherExp.getFunctionName());
					}
				}
				// A detail table may contribute only through aggregates; selecting a detail field
				// with no aggregate on it stops the query.
				if (willRemoveGatherExpList.isEmpty()) {
					throw new RQException("Field in Detail table must be in Gather Function!");
				} else {
					String[] names = null;
					Expression[] exps = null;
					List<String> byExpStrList = byExpListMap.get(table);
					List<String> byNamesList = byNameListMap.get(table);
					if (byExpStrList == null) {
						names = new String[paramNamesList.size()];
						paramNamesList.toArray(names);
						exps = new Expression[paramExpsList.size()];
						paramExpsList.toArray(exps);
					} else {
						List<Expression> byExpsList = new ArrayList<Expression>();
						for (int i = 0; i < byExpStrList.size(); i++) {
							String byExpStr = byExpStrList.get(i);
							byExpStr = ExpressionTranslator.translateExp(byExpStr, standardMap);
							byExpsList.add(new Expression(ExpressionTranslator.translateExp(byExpStr, n2cMap)));
						}
						// The projection puts By columns first and aggregate arguments after them,
						// so aggregate i reads column k+i+1 where k is the By count. Example: one
						// By column with sum and count arguments gives sum(#2) and count(#3).
						names = new String[byNamesList.size() + paramNamesList.size()];
						exps = new Expression[byExpsList.size() + paramExpsList.size()];
						for (int i = 0; i < exps.length; i++) {
							if (i < byExpsList.size()) {
								exps[i] = byExpsList.get(i);
								names[i] = byNamesList.get(i); 
							} else {
								exps[i] = paramExpsList.get(i - byExpsList.size());
								names[i] = paramNamesList.get(i - byNamesList.size());
							}
						}
					}
					icur.addOperation(new New(exps, names, null), ctx);
					// Removing this detail's gather expressions leaves the others in the list; any
					// still naming a table other than the master are rejected when the master is
					// aggregated.
					gatherExpressionList.removeAll(willRemoveGatherExpList);
					// With no By items the whole detail table collapses into one row: groups runs
					// at once and its result sequence is wrapped in a MemoryCursor.
					if (byExpStrList == null) {
						Expression[] gatherExps = new Expression[names.length];
						for (int i = 0; i < names.length; i++) {
							gatherExps[i] = new Expression(functionList.get(i) + "(" + "#" + (i + 1) + ")");
						}
						Sequence seq = CursorUtil.groups(icur, null, null, gatherExps, names, null, ctx);
						icur = new MemoryCursor(seq);
						ds = new DataStruct(names);
					} else {
						String[] groupNames = new String[byNamesList.size()];
						Expression[] groupExps = new Expression[byNamesList.size()];
						String[] gatherNames = new String[paramNamesList.size()];
						Expression[] gatherExps = new Expression[paramNamesList.size()];
						for (int i = 0; i < names.length; i++) {
							if (i < byNamesList.size()) {
								groupNames[i] = names[i];
								groupExps[i] = new Expression("#" + (i + 1));
							} else {
								gatherNames[i - byNamesList.size()] = names[i];
								gatherExps[i - byNamesList.size()] = new Expression(functionList.get(i - byNamesList.size()) + "(" + "#" + (i + 1) + ")");
							}
						}
						// When the master is grouped by its primary key, the detail uses the
						// Groups operation appended to its cursor; otherwise hashGroupx returns a
						// new cursor sized by EnvUtil.getCapacity for the column count.
						if (byPK) {
							Groups groups = new Groups(groupExps, groupNames, gatherExps, gatherNames, null, ctx);
							icur.addOperation(groups, ctx);
							ds = new DataStruct(names);
						} else {
							int cap = EnvUtil.getCapacity(names.length);
							icur = CursorUtil.hashGroupx(icur, groupExps, groupNames, gatherExps, gatherNames, ctx, cap);
							ds = new DataStruct(names);
						}
					}
				}
				Map<ICursor, DataStruct> tempMap = new LinkedHashMap<ICursor, DataStruct>();
				tempMap.put(icur, ds);
				newResultMap.put(table, tempMap.entrySet().iterator().next());
			}
		}
		Map.Entry<ICursor, DataStruct> resultEntry = resultMap.get(fromTable);
		if (resultEntry != null) {
			ICursor icur = resultEntry.getKey();
			if (icur == null) {
				throw new RQException("Null ICursor from Master Table!");
			} 
			DataStruct ds = resultEntry.getValue();
			Map<String, String> n2cMap = new LinkedHashMap<String, String>();
			for (int i = 0; i < ds.getFieldNames().length; i++) {
				n2cMap.put(ds.getFieldName(i), "#" + (i + 1));
			}
			List<String> byExpStrList = byExpListMap.get(fromTable);
			List<String> byNamesList = byNameListMap.get(fromTable);
			// No By items: without aggregates the master passes through unchanged and no detail
			// table is allowed; with aggregates all master rows collapse into one row, as for
			// details.
			if (byExpStrList == null) {	// has not By Expressions
				if (gatherExpressionList.isEmpty()) {
					if (!newResultMap.isEmpty()) {
						throw new RQException("No On No By No Gather in Master Table, then No Detail Table!");
					}
				} else {
					List<String> paramNamesList = new ArrayList<String>();
					List<Expression> paramExpsList = new ArrayList<Expression>();
					List<String> functionList = new ArrayList<String>();
					for (GatherExpression gatherExp : gatherExpressionList) {
						if (!gatherExp.getTable().equals(fromTable)) {
							throw new RQException("Unknown Table for Gather!");
						}
						paramNamesList.add(gatherExp.getIdent());
						String paramExpStr = ExpressionTranslator.translateExp(gatherExp.getParamExp(), standardMap);
						paramExpsList.add(new Expression(ExpressionTranslator.translateExp(paramExpStr, n2cMap)));
						functionList.add(gatherExp.getFunctionName());
					}
					String[] names = new String[paramNamesList.size()];
					paramNamesList.toArray(names);
					Expression[] exps = new Expression[paramExpsList.size()];
					paramExpsList.toArray(exps);
					icur.addOperation(new New(exps, names, null), ctx);
					gatherExpressionList.clear();
					Expression[] gatherExps = new Expression[names.length];
					for (int i = 0; i < names.length; i++) {
						gatherExps[i] = new Expression(functionList.get(i) + "(" + "#" + (i + 1) + ")");
					}
					Sequence seq = CursorUtil.groups(icur, null, null, gatherExps, names, null, ctx);
					icur = new MemoryCursor(seq);
					ds = new DataStruct(names);
				}
			} else {	// has By Expressions
				List<Expression> byExpsList = new ArrayList<Expression>();
				for (int i = 0; i < byExpStrList.size(); i++) {
					String byExpStr = byExpStrList.get(i);
					byExpStr = ExpressionTranslator.translateExp(byExpStr, standardMap);
					byExpsList.add(new Expression(ExpressionTranslator.translateExp(byExpStr, n2cMap)));
				}
				// Grouped exactly by primary key, each master row is already its own group, so
				// aggregates are refused and the columns are only reordered: By columns first,
				// then every non-PK column in DataStruct order. The arrays keep the original width
				// because the By count equals the number of PK columns dropped.
				if (byPK) {
					if (!gatherExpressionList.isEmpty()) {
						throw new RQException("Group By Only Primary Key then No Gather in Master Table!");
					}
					String[] names = new String[ds.getFieldCount()];
					Expression[] exps = new Expression[ds.getFieldCount()];
					List<String> nameList = new ArrayList<String>();
					List<Expression> expList = new ArrayList<Expression>();
					nameList.addAll(byNamesList);
					expList.addAll(byExpsList);
					for (int i = 0; i < ds.getFieldCount(); i++) {
						Boolean isPKField = false;
						String fieldName = ds.getFieldNames()[i];
						for (String pkFieldName : fromTable.getPK()) {
							if ((getAliasName() + "." + pkFieldName).equalsIgnoreCase(fieldName)) {
								isPKField = true;
								break;
							}
						}
						if (!isPKField) {
							nameList.add(fieldName);
							expList.add(new Expression("#" + (i + 1)));
						}
					}
					nameList.toArray(names);
					expList.toArray(exps);
					icur.addOperation(new New(exps, names, null), ctx);
					ds = new DataStruct(names);
				} else {
					// Grouped by anything else, the master must aggregate; it is projected and
					// hash-grouped the same way as a detail table with By items.
					if (gatherExpressionList.isEmpty()) {
						throw new RQException("Group By Other Field except Primary Key then Gather must be in Master Table!");
					} else {
						List<String> paramNamesList = new ArrayList<String>();
						List<Expression> paramExpsList = new ArrayList<Expression>();
						List<String> functionList = new ArrayList<String>();
						for (GatherExpression gatherExp : gatherExpressionList) {
							if (!gatherExp.getTable().equals(fromTable)) {
								throw new RQException("Unknown Table for Gather!");
							}
							paramNamesList.add(gatherExp.getIdent());
							String paramExpStr = ExpressionTranslator.translateExp(gatherExp.getParamExp(), standardMap);
							paramExpsList.add(new Expression(ExpressionTranslator.translateExp(paramExpStr, n2cMap)));
							functionList.add(gatherExp.getFunctionName());
						}
						String[] names = new String[byNamesList.size() + paramNamesList.size()];
						Expression[] exps = new Expression[byExpsList.size() + paramExpsList.size()];
						for (int i = 0; i < exps.length; i++) {
							if (i < byExpsList.size()) {
								exps[i] = byExpsList.get(i);
								names[i] = byNamesList.get(i); 
							} else {
								exps[i] = paramExpsList.get(i - byExpsList.size());
								names[i] = paramNamesList.get(i - byNamesList.size());
							}
						}
						icur.addOperation(new New(exps, names, null), ctx);
						gatherExpressionList.clear();
						String[] groupNames = new String[byNamesList.size()];
						Expression[] groupExps = new Expression[byNamesList.size()];
						String[] gatherNames = new String[paramNamesList.size()];
						Expression[] gatherExps = new Expression[paramNamesList.size()];
						int cap = EnvUtil.getCapacity(names.length);
						for (int i = 0; i < names.length; i++) {
							if (i < byNamesList.size()) {
								groupNames[i] = names[i];
								groupExps[i] = new Expression("#" + (i + 1));
							} else {
								gatherNames[i - byNamesList.size()] = names[i];
								gatherExps[i - byNamesList.size()] = new Expression(functionList.get(i - byNamesList.size()) + "(" + "#" + (i + 1) + ")");
							}
						}
						icur = CursorUtil.hashGroupx(icur, groupExps, groupNames, gatherExps, gatherNames, ctx, cap);
						ds = new DataStruct(names);
					}
				}
			}
			Map<ICursor, DataStruct> tempMap = new LinkedHashMap<ICursor, DataStruct>();
			tempMap.put(icur, ds);
			newResultMap.put(fromTable, tempMap.entrySet().iterator().next());
		}
		// The master result seeds the final cursor; with no detail tables it is used directly.
		ICursor prevCur = newResultMap.get(fromTable).getKey();
		DataStruct prevDs = newResultMap.get(fromTable).getValue();
		//Read ICursor and DataStruct, Join or Switch Them	
		if (newResultMap.size() > 1) {
			// Without any By names the tables are placed side by side with PJoinCursor, master
			// columns first, then each detail's in map order.
			if (byNameListMap.isEmpty()) {
				List<ICursor> icurList = new ArrayList<ICursor>();
				List<String> nameList = new ArrayList<String>();
				icurList.add(newResultMap.get(fromTable).getKey());
				for (String fieldName : newResultMap.get(fromTable).getValue().getFieldNames()) {
					nameList.add(fieldName);
				}
				for (Map.Entry<Table, Map.Entry<ICursor, DataStruct>> newResult : newResultMap.entrySet()) {
					if (!newResult.getKey().equals(fromTable)) {
						icurList.add(newResult.getValue().getKey());
						for (String fieldName : newResult.getValue().getValue().getFieldNames()) {
							nameList.add(fieldName);
						}
					}
				}
				ICursor[] icurs = new ICursor[icurList.size()];
				icurList.toArray(icurs);
				String[] names = new String[nameList.size()];
				nameList.toArray(names);
				prevCur = new PJoinCursor(icurs);
				prevDs = new DataStruct(names);
			} else {
				// Otherwise each detail is joined onto the running master cursor on the By
				// columns, located by name through getJoinExpressions; the master entry is removed
				// so the loop sees details only, and each join type comes from joinTypeMap.
				ICursor cur = newResultMap.get(fromTable).getKey();
				DataStruct ds = newResultMap.get(fromTable).getValue();
				String[] names = ds.getFieldNames();
				List<String> byNameList = byNameListMap.get(fromTable);
				Expression[] exps = getJoinExpressions(ds, byNameList);
				newResultMap.remove(fromTable);
				for (Map.Entry<Table, Map.Entry<ICursor, DataStruct>> newResult : newResultMap.entrySet()) {
					ICursor detailCur = newResult.getValue().getKey();
					DataStruct detailDs = newResult.getValue().getValue();
					String[] detailNames = detailDs.getFieldNames();
					List<String> detailByNameList = byNameListMap.get(newResult.getKey());
					Expression[] detailExps = getJoinExpressions(detailDs, detailByNameList);
					int type = joinTypeMap.get(newResult.getKey());
					// In parallel mode with a PK-grouped master, both sides must be multipath
					// cursors: path i of the master is joined with path i of the detail, and the
					// results are reassembled into MultipathCursors. The join expressions are
					// first duplicated under a new compute context.
					if (parallel > 1 && byPK) {
						if (cur instanceof IMultipath && detailCur instanceof IMultipath) {
							ICursor[] resCurs = new ICursor[parallel];
							ICursor[] subCurs = ((IMultipath) cur).getParallelCursors();
							ICursor[] subDetailCurs = ((IMultipath) detailCur).getParallelCursors();
							Context tempCtx = ctx.newComputeContext();
							Expression[][] tempExps = Operation.dupExpressions(
									SimpleCursor.getExpressions(exps, detailExps), 
									tempCtx);
							exps = tempExps[0];
							detailExps = tempExps[1];
							int p = parallel;
							for (int i = 0; i < p; i++) {
								resCurs[i] = new SimpleCursor(subCurs[i], exps, names, subDetailCurs[i], 
										detailExps, detailNames, type, ctx);
							}
							cur = new MultipathCursors(resCurs, ctx);
							// The DataStruct of the joined rows is read from the first path.
							ds = ((SimpleCursor) resCurs[0]).getDataStruct();
						} else {
							throw new RQException("Cursor Type Unknown Error!");
						}
					} else {
						cur = new SimpleCursor(cur, exps, names, detailCur, detailExps, detailNames, type, ctx);
						ds = ((SimpleCursor) cur).getDataStruct();
					}
				}
				prevCur = cur;
				prevDs = ds;
			}
		}
		// Positional codes for the joined result, used to rewrite the having after-filters and the
		// select items.
		Map<String, String> n2cMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < prevDs.getFieldCount(); i++) {
			String fieldName = prevDs.getFieldName(i);
			n2cMap.put(fieldName, "#" + (i + 1));
		}
		// Having after-filters are ANDed, each wrapped in parentheses, translated first to
		// canonical generic names and then to positions, and applied as one Select.
		StringBuffer havFilterBuf = new StringBuffer();
		List<String> afterFilterList = havExp.getAfterFilterList();
		if (!afterFilterList.isEmpty()) {
			for (String afterFilter : afterFilterList) {
				if (havFilterBuf.length() > 0) {
					havFilterBuf.append("&&");
				}
				afterFilter = ExpressionTranslator.translateExp(afterFilter, standardMap);
				afterFilter = ExpressionTranslator.translateExp(afterFilter, n2cMap);
				havFilterBuf.append("(" + afterFilter + ")");
			}
			Expression havFilterExp = new Expression(havFilterBuf.toString());
			if (prevCur != null) {
				prevCur.addOperation(new Select(havFilterExp, null), ctx);
			}
		}
		// Select items are rewritten the same way and projected by New; the result becomes this
		// object's cursor and DataStruct for getFinalQueryResult.
		Expression[] columnExps = new Expression[colExpList.size()];
		String[] columnNames = new String[colExpList.size()];
		for (int i = 0; i < colExpList.size(); i++) {
			ColumnExpression colExp = colExpList.get(i);
			String colExpStr = colExp.translateColumnExp(standardMap);
			colExpStr = ExpressionTranslator.translateExp(colExpStr, n2cMap);
			columnExps[i] = new Expression(colExpStr);
			columnNames[i] = colExp.getAliasName();
		}
		prevCur.addOperation(new New(columnExps, columnNames, null), ctx);
		this.cursor = prevCur;
		this.dataStruct = new DataStruct(columnNames);
		return orderExpList;
	}
	
	/**
	 * Filter Table Struct Cursor with Remaining Fields in Where Expression
	 * @param curDsEntry Read Table First
	 * @param expTablesMap Remaining Filter Expressions to Corresponding Tables
	 * @param ctx Context
	 * @return Filtered Cursors
	 */
	public Map.Entry<ICursor, DataStruct> getDelayFilterCursor(Map.Entry<ICursor, DataStruct> curDsEntry, Map<String, List<String>> expTablesMap, Context ctx) {
		// The remaining conditions are ANDed and their field names replaced by positional codes
		// from ds before a Select is added. Example: ds [o.amt, c.name] with "o.amt>5" and
		// "c.name=='x'" gives "#1>5&&#2=='x'". An empty map or a null cursor leaves the cursor as
		// it is; the entry returned always pairs the given cursor and DataStruct.
		ICursor icur = curDsEntry.getKey();
		DataStruct ds = curDsEntry.getValue();
		String delayFilter = null;
		if (!expTablesMap.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			Set<String> filterSet = expTablesMap.keySet();
			for (String filter : filterSet) {
				if (sb.length() > 0) {
					sb.append("&&");
				}
				sb.append(filter);
			}
			delayFilter = sb.toString();
		}
		Map<String, String> n2cMap = new LinkedHashMap<String, String>();
		if (delayFilter != null) {
			for (int i = 0; i < ds.getFieldCount(); i++) {
				String fieldName = ds.getFieldName(i);
				String fieldCode = "#" + (i + 1);
				n2cMap.put(fieldName, fieldCode);
			}
			delayFilter = ExpressionTranslator.translateExp(delayFilter, n2cMap);
			if (icur != null) {
				icur.addOperation(new Select(new Expression(delayFilter), null), ctx);
			}
		}
		// A one-entry LinkedHashMap serves only to obtain a Map.Entry holding the cursor and
		// DataStruct pair.
		Map<ICursor, DataStruct> resultMap = new LinkedHashMap<ICursor, DataStruct>();
		resultMap.put(icur, ds);
		return resultMap.entrySet().iterator().next();
	}
	
	/**
	 * Get Final Query Result
	 * @param hasDistinct Has Distinct or not
	 * @param limitNumber Limit Result Number
	 * @param offsetNumber Skip Result Number
	 * @param orderExpList Order Expressions
	 * @return Query SuperTable ICursor
	 */
	public ICursor getFinalQueryResult(boolean hasDistinct, int limitNumber, int offsetNumber, List<Expression> orderExpList, boolean isMode1) {
		// Must run after analyzeStruct, which sets cursor and dataStruct. Steps run in a fixed
		// order, distinct, then sort, then offset and limit, so the limit counts distinct sorted
		// rows; a negative limitNumber means no limit.
		if (hasDistinct && cursor != null) {
		//translate distinct to group
			String[] groupNames = this.dataStruct.getFieldNames();
			Expression[] groupExps = new Expression[this.dataStruct.getFieldCount()];
			int c = this.dataStruct.getFieldCount();
			for (int i = 0; i < c; i++) {
				groupExps[i] = new Expression("#" + (i + 1));
			}
			String[] gatherNames = new String[] {this.getTable().getName() + "." + 
					"count" + "." + "*"};
			Expression[] gatherExps = new Expression[] { new Expression("count(1)") };
			int cap = EnvUtil.getCapacity(this.dataStruct.getFieldCount() + 1);
			cursor = CursorUtil.hashGroupx(cursor, groupExps, groupNames, gatherExps, gatherNames, ctx, cap);
			if (cursor != null) {
				cursor.addOperation(new New(groupExps, groupNames, null), ctx);
			}
		}
		if (!orderExpList.isEmpty()) {	//has Order By
			Expression[] ordExps = new Expression[orderExpList.size()]; 
			orderExpList.toArray(ordExps);
			int capacity = EnvUtil.getCapacity(ordExps.length);
			if (cursor != null) {
				cursor = CursorUtil.sortx(cursor, ordExps, ctx, capacity);
			}
		}
		// Get Final Cursor
		if (limitNumber >= 0) {	// has Limit
			if (offsetNumber > 0 && cursor != null) {
				cursor.skip(offsetNumber);
			}
			if (cursor != null) {
				cursor = new SubCursor(cursor, limitNumber);
			}
		} else if (offsetNumber > 0) {
			cursor.skip(offsetNumber);
		}
		return cursor;
	}
	
	/**
	 * Get DataStruct of TableStruct
	 * @return DataStruct
	 */
	public DataStruct getDataStruct() {
		return dataStruct;
	}
	/**
	 * Get Alias Table Name Map
	 * @return aliasTableNameMap
	 */
	public Map<String, String> getAliasTableNameMap() {
		// Returns the live map, so changes made through it alter this object's alias lookups.
		return aliasToTableNameMap;
	}
	
	/**
	 * Get Table Alias Name Map
	 * @return tableAliasNameMap
	 */
	public Map<String, String> getTableAliasNameMap() {
		return tableToAliasNameMap;
	}
	
	/**
	 * Get Master Table
	 * @return Master Logical Table
	 */
	public Table getTable() {
		return table;
	}
	
	/**
	 * Translate For Ignore Case of Standard
	 * @param standardSet Standard Set
	 * @param IgnoreCaseStr Ignore Case Str
	 * @return Standard String
	 */
	public String standardTranslate(Set<String> standardSet, String IgnoreCaseStr) {
		// Returns the first name in standardSet equal to the input ignoring case, else the input
		// unchanged. Example: set {"o.Amount"} and input "o.amount" give "o.Amount".
		for (String standardStr : standardSet) {
			if (standardStr.equalsIgnoreCase(IgnoreCaseStr)) {
				return standardStr;
			}
		}
		return IgnoreCaseStr;
	}
	
	/**
	 * Get GenericField from Tokens
	 * @param tableAliasNameMap Table Alias Name Map
	 * @param fieldTokensList List of Tokens Representing Fields
	 * @param genericFieldList Result List of Generic Fields
	 * @param hasJoin Has Join or not
	 * @param fromTable Start Table
	 * @param rvsMap Map Save Reverse Functions
	 * @return Map between Generic Field String and Generic Field Object
	 */
	public Map<String, List<Object>> getGenericFieldFromTokens(Map<String, String> tableAliasNameMap, 
			List<Token[]> fieldTokensList, List<List<Object>> genericFieldList, boolean hasJoin, 
			Table fromTable, Map<String, RvsFunction> rvsMap) {
		// Turns each field token array into a generic field, a path list starting with a Table and
		// running through foreign keys to a Field, possibly ending in a LevelFunction or reverse
		// function. Results are keyed by getGenericFieldName text, and new paths are also appended
		// to genericFieldList in first-seen order.
		Map<String, List<Object>> gStr2GFMap = new LinkedHashMap<String, List<Object>>();
		List<String> genericFieldNameList = new ArrayList<String>();
		for (Token[] fieldTokens : fieldTokensList) {
			StringBuffer sb = new StringBuffer();
			for (Token token : fieldTokens) {
				sb.append(token.getOriginString());
			}
			// A token array whose joined original text equals a generic name already produced here
			// is skipped.
			if (genericFieldNameList.contains(sb.toString())) {
				continue;
			}
			FieldExpression fExp = new FieldExpression(fieldTokens, aliasToTableNameMap, hasJoin, fromTable, recordMap, tableAliasNameMap);
			List<Object> choose = fExp.getGenericField();
			// For a reverse-function field the RvsFunction is popped from the path so it ends in
			// the underlying Field; it is stored in rvsMap under the path name plus "#", such as
			// "o.price#", while gStr2GFMap keys the path as "o.price".
			RvsFunction rvsTail = fExp.isRvsFunction() ? (RvsFunction) choose.remove(choose.size() - 1) : null;
			if (choose == null) {
				throw new RQException("Ananlyze Generic Field Object Failed!");
			}
			if (!genericFieldNameList.contains(getGenericFieldName(tableAliasNameMap, choose))) {//No Same Table or Field
				genericFieldList.add(choose);
				genericFieldNameList.add(getGenericFieldName(tableAliasNameMap, choose));
			}
			if (fExp.isRvsFunction()) { //is RvsFunction
				Field field = (Field) choose.get(choose.size() - 1);
				RvsFunction rvsFun = rvsTail;
				if (rvsFun == null) {
					throw new RQException("Field has not RvsFunction!");
				} else {
					rvsMap.put(getGenericFieldName(tableAliasNameMap, choose) + "#", rvsFun);
					gStr2GFMap.put(getGenericFieldName(tableAliasNameMap, choose), choose);
				}
			} else {	//not RvsFunction
				gStr2GFMap.put(getGenericFieldName(tableAliasNameMap, choose), choose);
				// For a path ending in a level, the source path without the level is also
				// registered, so the base field is known and read. Example: [o, date, year]
				// registers "o.date#year" and "o.date".
				Object object = choose.get(choose.size() - 1);
				if (object instanceof LevelFunction) {
					List<Object> srcDimList = new ArrayList<Object>();
					srcDimList.addAll(choose);
					srcDimList.remove(srcDimList.size() - 1);
					String srcDimName = getGenericFieldName(tableAliasNameMap, srcDimList);
					if (!gStr2GFMap.containsKey(srcDimName)) {
						gStr2GFMap.put(srcDimName, srcDimList);
					}
				}
			}
		}
		return gStr2GFMap;
	}
	
	/**
	 * Get Generic Field Name Alias String
	 * @param tableAliasNameMap Table Alias Name Map
	 * @param genericField Generic Field
	 * @return Generic Field Name
	 */
	public static String getGenericFieldName(Map<String, String> tableAliasNameMap, List<Object> genericField) {
		// Builds a path's name: the first Table becomes its alias, a middle ForeignKey adds
		// ".name", a LevelFunction adds "#name", a Field adds ".name", a trailing Table adds
		// "@name" and a trailing RvsFunction adds "#". Example: [orders with alias o, foreign key
		// cust, field name] gives "o.cust.name". Any other element or position raises an error.
		StringBuffer sb = new StringBuffer();
		int sz = genericField.size();
		for (int i = 0; i < sz; i++) {
			Object obj = genericField.get(i);
			if (obj instanceof Table && i == 0) {
				String aliasName = tableAliasNameMap.get(((Table) obj).getName());
				sb.append(aliasName);
			} else if (obj instanceof ForeignKey && i > 0 && i < sz - 1) {
				sb.append(".");
				sb.append(((ForeignKey) obj).getName());
			} else if (obj instanceof LevelFunction && i > 0 && i <= sz - 1) {
				sb.append("#");
				sb.append(((LevelFunction) obj).getName());
			} else if (obj instanceof Field && i > 0 && i <= sz - 1) {
				sb.append(".");
				sb.append(((Field) obj).getName());
			} else if (obj instanceof Table && i == sz - 1) {
				sb.append("@");
				sb.append(((Table) obj).getName());
			} else if (obj instanceof RvsFunction && i == sz - 1) {
				sb.append("#");
			} else {
				throw new RQException("Invalid Generic Field!");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Analyze Where Expression, Get Real Expression and Table/Field relations
	 * @param tableAliasNameMap Table Alias Name Map
	 * @param expFieldsMap Expression Strings to Fields Map, Replaced by Analyzed Expressions
	 * @param expTablesMap Expression Strings to Table Names Map
	 * @param gStr2GFMap Generic Field Strings to Generic Fiels Map
	 * @param rvsMap Reverse Function Map
	 * @param ctx Context
	 */
	public void analyzeWhere(Map<String, String> tableAliasNameMap, Map<String, List<String>> expFieldsMap, 
			Map<String, List<String>> expTablesMap, Map<String, List<Object>> gStr2GFMap, 
			Map<String, RvsFunction> rvsMap, Context ctx) {
		// Splits each condition into left side, operator and right side, then rewrites it.
		// Two-character operators are tried before their one-character prefixes so ">=" is not
		// split as ">".
		String[] compares = {"<>", "!=", ">=", "<=", "==", ">", "<"};
		Map<String, List<String>> willAddFilterMap = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : expFieldsMap.entrySet()) {
			String whereExp = entry.getKey().trim();
			String leftExp = "";
			String rightExp = "";
			String operator = "";
			int left = 0;
			int index = 0;
			// Strips parentheses that wrap the whole condition, repeating for nested pairs:
			// "((a>1))" becomes "a>1". Scanning stops when the depth returns to zero before the
			// end, as in "(a)>(b)", and those parentheses stay.
			while (whereExp.startsWith("(") && whereExp.endsWith(")")) {
				char ch = whereExp.charAt(index++);
				if (ch == '(') {
					left++;
				} else if (ch == ')') {
					left--;
				}
				if (left == 0) {
					if (index == whereExp.length()) {
						whereExp = whereExp.substring(1, whereExp.length() - 1).trim();
						index = 0;
					} else {
						break;
					}
				} else if (left < 0){
					throw new RQException("Error Expression In Where!");
				}
			}
			// Characters inside parentheses are masked with '?' at the same positions, so
			// operators are found only at top level and the index still fits whereExp. Example:
			// "f(a>b)<3" masks to "f????)<3", and "<" is found at index 6.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < whereExp.length(); i++) {
				char ch = whereExp.charAt(i);
				if (ch == '(') {
					left++;
				} else if (ch == ')') {
					left--;
				}
				if (left > 0) {
					sb.append('?');
				} else if (left < 0) {
					throw new RQException("Error Expression In Where!");
				} else {
					sb.append(ch);
				}
			}
			for (String compare : compares) {
				int pos = sb.toString().indexOf(compare);
				if (pos != -1) {
					leftExp = whereExp.substring(0, pos).trim();
					rightExp = whereExp.substring(pos + compare.length()).trim();
					operator = compare;
					break;
				} else {
					// When the current operator is absent but the text contains ".contain@b", the
					// left side is the text before ".contain@b(" and the right side is the
					// argument with the final character dropped; an operator found later in the
					// loop still takes over.
					if (sb.toString().contains(".contain@b")) {
						pos = whereExp.indexOf(".contain@b(");
						leftExp = whereExp.substring(0, pos).trim();
						rightExp = whereExp.substring(pos + ".contain@b(".length(), whereExp.length() - 1).trim();
						operator = "contain@b";
					}
				}
			}
			// A condition without two non-empty sides is rejected.
			if (leftExp.isEmpty() || rightExp.isEmpty()) {
				throw new RQException("Error Expression In Where!");
			}
			List<String> fieldList = entry.getValue();
			// Special case: a single reverse-function field forming one whole side. The condition
			// is rewritten to compare the stored field with the reverse formula applied to the
			// other side, so it runs on stored values. Example: "o.f# > 5" with reverse formula
			// "?*2" becomes the real field's string form, ">", and "(5)*2".
			if (fieldList.size() == 1 && fieldList.get(0).endsWith("#") && 
					(leftExp.equalsIgnoreCase(fieldList.get(0)) || rightExp.equalsIgnoreCase(fieldList.get(0)))) {
				String field = fieldList.get(0);
				RvsFunction rvsFun = rvsMap.get(field);
				List<Object> realGenericField = gStr2GFMap.get(field.substring(0, field.length() - 1));
				Field realField = (Field) realGenericField.get(realGenericField.size() - 1);
				String tableName = realField.getTable().getName();
				String rvsFormula = rvsFun.getRvsFormula();	// reverse function formula
				if (operator.equals("contain@b")) {
					// For contain@b the left side is evaluated to a Sequence and each element is
					// put through the reverse formula, giving a literal "[v1,v2]contain@b(right)";
					// a non-sequence result is rejected.
					Object obj = new Expression(leftExp).calculate(ctx);
					if (obj  instanceof Sequence) {
						Sequence seq = (Sequence) obj;
						StringBuffer seqBuf = new StringBuffer();
						seqBuf.append("[");
						for (int i = 1; i <= seq.length(); i++) {
							if (i > 1) {
								seqBuf.append(",");
							}
							String itemStr = new Expression(rvsFormula.replace("?", seq.get(i).toString())).calculate(ctx).toString();
							seqBuf.append(itemStr);
						}
						seqBuf.append("]contain@b(");
						seqBuf.append(rightExp);
						seqBuf.append(")");
						whereExp = seqBuf.toString();
					} else {
						throw new RQException("Sequence Expression of In Error!");
					}
				} else {
					if (leftExp.equalsIgnoreCase(field)) {
						rvsFormula = rvsFormula.replace("?", "(" + rightExp + ")");
						whereExp = realField + operator + rvsFormula;
					} else if (rightExp.equalsIgnoreCase(field)) {
						rvsFormula = rvsFormula.replace("?", "(" + leftExp + ")");
						whereExp = rvsFormula + operator + realField;
					}
				}
				List<String> tableList = new ArrayList<String>();
				tableList.add(tableName);
				expTablesMap.put(whereExp, tableList);
				List<String> willAddFieldList = new ArrayList<String>();
				willAddFieldList.add(getGenericFieldName(tableAliasNameMap, realGenericField));
				willAddFilterMap.put(whereExp, willAddFieldList);
			} else {
				// General case: each field is resolved to its path. A level field is replaced by
				// the level formula on its source path, so "o.date#year" with formula "year(?)"
				// becomes "(year(o.date))"; a reverse-function field is replaced by its forward
				// formula on the underlying name. tableList collects each field's table and
				// willAddFieldList the base path names.
				List<String> tableList = new ArrayList<String>();
				Map<String, String> replaceMap = new LinkedHashMap<String, String>();
				List<String> willAddFieldList = new ArrayList<String>();
				for (String field : fieldList) {
					List<Object> realGenericField = null;
					if (field.endsWith("#")) {
						realGenericField = gStr2GFMap.get(field.substring(0, field.length() - 1));
					} else {
						realGenericField = gStr2GFMap.get(field);
					}
					Object realObject = realGenericField.get(realGenericField.size() - 1);
					// A level is computed from its source field, so the filter belongs to that field's table
					Object srcObject = realObject instanceof LevelFunction ? realGenericField.get(realGenericField.size() - 2) : realObject;
					Table realTable = srcObject instanceof Field? ((Field) srcObject).getTable() : 
						((LevelFunction) realObject).getTable();
					String tableName = realTable.getName();
					tableList.add(tableName);
					if (realObject instanceof LevelFunction) {
						List<Object> tempGenericField = new ArrayList<Object>();
						tempGenericField.addAll(realGenericField);
						tempGenericField.remove(realObject);
						String formula = ((LevelFunction) realObject).getFormula();
						formula = "(" + formula.replace("?", getGenericFieldName(tableAliasNameMap, tempGenericField)) + ")";
						replaceMap.put(field, formula);
						realGenericField = tempGenericField;
					} else if (field.endsWith("#")){
						RvsFunction rvsFun = rvsMap.get(field);
						String formula = rvsFun.getFormula();
						formula = "(" + formula.replace("?", field.substring(0, field.length() - 1)) + ")";
						replaceMap.put(field, formula);
					}
					willAddFieldList.add(getGenericFieldName(tableAliasNameMap, realGenericField));
				}
				whereExp = ExpressionTranslator.translateExp(whereExp, replaceMap);
				expTablesMap.put(whereExp, tableList);
				willAddFilterMap.put(whereExp, willAddFieldList);
			}
		}
		// expFieldsMap is refilled in place with the rewritten conditions as keys, so it matches
		// expTablesMap key for key in getAdvanceFilterMap.
		expFieldsMap.clear();
		expFieldsMap.putAll(willAddFilterMap);
	}
	
	/**
	 * Get Join Expressions
	 * @param ds DataStruct Representing By DataStruct
	 * @param byList Expression List of By
	 * @return Expression of Join
	 */
	public Expression[] getJoinExpressions(DataStruct ds, List<String> byList) {
		// Finds each By name in ds ignoring case and returns its positional code. Example: ds
		// [o.id, o.amt] and By [O.ID] give [#1]. A name not in ds is an error.
		if (ds == null || byList == null) {
			throw new RQException("Parammeter Error in Getting Join Expression!");
		}
		Expression[] exps = new Expression[byList.size()];
		int sz = byList.size();
		for (int i = 0; i < sz; i++) {
			String code = null;
			for (int j = 0; j < ds.getFieldCount(); j++) {
				if (ds.getFieldName(j).equalsIgnoreCase(byList.get(i))) {
					code = "#" + (j + 1);
					break;
				}
			}
			if (code == null) {
				throw new RQException("DataStruct has not All Fields in By!");
			} else {
				exps[i] = new Expression(code);
			}
		}
		return exps;
	}
	
	/**
	 * Get Expression Arrays and Cursors after Joining or Switching
	 * @param fromTable Master Table
	 * @param tableCombineMap Combine Table
	 * @param tableFieldsMap Table Field List
	 * @param gStr2GFMap Generic Field String to Generic Field Map
	 * @param tableFilterMap Table to Filter String Map
	 * @param tableAliasNameMap Table Alias Name Map
	 * @param ctx Context
	 * @param parallel Parallel Number
	 */
	public Map.Entry<ICursor, DataStruct> getTableStructCursor(Table fromTable, Map<List<Object>, 
			List<GenericForeignKey>> tableCombineMap, Map<Table, List<Field>> tableFieldsMap,
			Map<String, List<Object>> gStr2GFMap, Map<Table, String> tableFilterMap,
			Map<String, String> tableAliasNameMap, Context ctx, int parallel) {
		// Builds one cursor per generic field path and places them side by side. For each path
		// every table in tableFieldsMap is read again and reset: the master keeps a cursor while
		// other tables are fetched into memory, and the path's links then append switch or join
		// steps to the master cursor.
		Map<ICursor, DataStruct> curDsMap = new LinkedHashMap<ICursor, DataStruct>();
		ICursor[] icurs = new ICursor[tableCombineMap.size()];
		String[] names = new String[tableCombineMap.size()];
		Expression[] exps = new Expression[tableCombineMap.size()];
		int pos = 0;
		for (Map.Entry<List<Object>, List<GenericForeignKey>> tableCombineEntry : tableCombineMap.entrySet()) {
			List<Object> genericField = tableCombineEntry.getKey();
			List<GenericForeignKey> gfkList = tableCombineEntry.getValue();
			for (Table table : tableFieldsMap.keySet()) {
				// Tables are reread for every path because the switch and join steps are added to
				// the master's cursor, so each path works on its own.
				Map.Entry<ICursor, DataStruct> icurEntry = this.getFilterTableCursor(table, tableFieldsMap, gStr2GFMap, tableFilterMap, ctx, parallel);
				ICursor icur = icurEntry.getKey();
				DataStruct ds = icurEntry.getValue();
				if (icur == null) {
					throw new RQException("Table Cursor for Joining Or Switching is Null!");
				} else {
					table.reset();
					if (table.equals(fromTable)) {
						table.setICurosr(icur);
					} else {
						table.setSequence(icur.fetch());
					}
					table.setDataStruct(ds);
				}
			}
			// Links with more than one key field are joined; single-field links are switched.
			for (GenericForeignKey gfk : gfkList) {
				if (gfk.getFieldList().size() > 1) {
					this.joinTwoTables(gfk, ctx);	// join multiply
				} else if (gfk.getFieldList().size() == 1) {
					this.switchTwoTables(gfk, ctx);	// switch single
				}
			}
			icurs[pos] = fromTable.getICurosr();
			names[pos] = this.getGenericFieldName(tableAliasNameMap, genericField);
			// The pre-increment gives a 1-based code and advances pos in one step, so the n-th
			// path's column is selected as #n once PJoinCursor concatenates the path cursors.
			exps[pos] = new Expression("#" + ++pos);
		}
		// In parallel mode every path cursor must be multipath; the n-th subcursor of each path is
		// joined into path n of the result.
		if (parallel > 1) {
			ICursor[] result = new ICursor[parallel];
			for (int n = 0; n < parallel; ++n) {
				ICursor[] subCurs = new ICursor[icurs.length];
				for (int c = 0; c < icurs.length; ++c) {
					subCurs[c] = ((IMultipath) icurs[c]).getParallelCursors()[n];
				}
				result[n] = new PJoinCursor(subCurs);
			}
			ICursor resCur = new MultipathCursors(result, ctx);
			DataStruct ds = new DataStruct(names);
			resCur.addOperation(new New(exps, names, null), ctx);
			curDsMap.put(resCur, ds);
		} else {
			ICursor resCur = new PJoinCursor(icurs);
			DataStruct ds = new DataStruct(names);
			resCur.addOperation(new New(exps, names, null), ctx);
			curDsMap.put(resCur, ds);
		}
		return curDsMap.entrySet().iterator().next();
	}
	
	/**
	 * Combine two Single Tables
	 * @param gfk Generic Foreign Key
	 * @param ctx DataStruct Context
	 */
	public void switchTwoTables(GenericForeignKey gfk, Context ctx) {
		// Resolves a single-field link. With a formula and distinct key fields, the formula is
		// applied to the foreign-key column, switched against the referenced table's in-memory
		// sequence on its key, and the cursor wrapped to expose the selected fields. With a
		// formula on the same field, only the computed column is produced. Without a formula the
		// key is switched directly, or a link within one table projects the selected fields.
		GenericTable prevTable = gfk.getTable();
		GenericTable nextTable = gfk.getRefTable();
		ICursor prevCur = prevTable.getICurosr();
		Sequence nextSeq = nextTable.getSequence();
		DataStruct prevDs = prevTable.getDataStruct();
		DataStruct nextDs = nextTable.getDataStruct();
		if (prevCur != null) {
			Field fkField = gfk.getFieldList().get(0);
			Field pkField = gfk.getRefFieldList().get(0);
			if (!gfk.getFormula().isEmpty()) {
				if (!pkField.equals(fkField)) {
					if (nextSeq != null) {
						Expression[] fkExps = new Expression[1];
						String fkName = fkField.getTable().getName() + "." + fkField.getName();
						int fkIndex = prevDs.getFieldIndex(fkName);
						String formula = gfk.getFormula();
						// The formula's "?" is replaced by the foreign-key column's position:
						// formula "f(?)" with that column at index 2 becomes "f(#3)".
						formula = formula.replace("?", "#" + (fkIndex + 1));
						fkExps[0] = new Expression(formula);
						String[] fkNames = new String[] { fkName };
						Sequence[] codes = new Sequence[] { nextSeq };
						Expression[] pkExps = new Expression[1];
						String pkName = pkField.getTable().getName() + "." + pkField.getName();
						int pkIndex = nextDs.getFieldIndex(pkName);
						pkExps[0] = new Expression("#" + (pkIndex + 1));
						// New leaves just the key column, named fkName, so Switch finds it by that
						// name; the selected field names then replace the DataStruct.
						prevCur.addOperation(new New(fkExps, fkNames, null), ctx);
						prevCur.addOperation(new Switch(fkNames, codes, pkExps, "i"), ctx);
						String[] newNames = new String[gfk.getSelFieldList().size()];
						int sz = gfk.getSelFieldList().size();
						for (int i = 0; i < sz; i++) {
							Field field = gfk.getSelFieldList().get(i);
							String name = field.getTable().getName() + "." + field.getName();
							newNames[i] = name;
						}
						// A multipath cursor is wrapped path by path so its parallel structure
						// stays available to getTableStructCursor.
						if (prevCur instanceof IMultipath) {
							int parallel = ((IMultipath) prevCur).getPathCount();
							ICursor[] result = new ICursor[parallel];
							ICursor[] multiCursors = ((IMultipath) prevCur).getParallelCursors(); 
							for (int n = 0; n < parallel; ++n) {
								result[n] = new GenericCursor(multiCursors[n], newNames);
							}
							prevCur = new MultipathCursors(result, ctx);
						} else {
							prevCur = new GenericCursor(prevCur, newNames);
						}
						prevTable.setICurosr(prevCur);
						prevTable.setDataStruct(new DataStruct(newNames));
					} else {
						throw new RQException("Unknown Error!");
					}
				} else {
					Expression[] fkExps = new Expression[1];
					String fkName = fkField.getTable().getName() + "." + fkField.getName();
					int fkIndex = prevDs.getFieldIndex(fkName);
					String formula = gfk.getFormula();
					// Here the column is named after the formula text with the field name filled
					// in, and the DataStruct is left as it was.
					fkName = formula.replace("?", fkName);
					formula = formula.replace("?", "#" + (fkIndex + 1));
					fkExps[0] = new Expression(formula);
					String[] fkNames = new String[] { fkName };
					prevCur.addOperation(new New(fkExps, fkNames, null), ctx);
				}
			} else {
				if (!prevTable.equals(nextTable)) {
					if (nextSeq != null) {
						String pkFieldName = pkField.getTable().getName() + "." + pkField.getName();
						int pkIndex = nextDs.getFieldIndex(pkFieldName);
						Expression[] pkExps = new Expression[] { new Expression("#" + (pkIndex + 1)) };
						Sequence[] codes = new Sequence[] { nextSeq };						
						String fkFieldName = fkField.getTable().getName() + "." + fkField.getName();
						String[] fkNames = new String[] { fkFieldName };
						int fkIndex = prevDs.getFieldIndex(fkFieldName);
						Expression[] fkExps = new Expression[] { new Expression("#" + (fkIndex + 1)) };
						prevCur.addOperation(new New(fkExps, fkNames, null), ctx);
						prevCur.addOperation(new Switch(fkNames, codes, pkExps, "i"), ctx);
						String[] newNames = new String[gfk.getSelFieldList().size()];
						int sz = gfk.getSelFieldList().size();
						for (int i = 0; i < sz; i++) {
							Field field = gfk.getSelFieldList().get(i);
							String name = field.getTable().getName() + "." + field.getName();
							newNames[i] = name;	
						}
						if (prevCur instanceof IMultipath) {
							int parallel = ((IMultipath) prevCur).getPathCount();
							ICursor[] result = new ICursor[parallel];
							ICursor[] multiCursors = ((IMultipath) prevCur).getParallelCursors(); 
							for (int n = 0; n < parallel; ++n) {
								result[n] = new GenericCursor(multiCursors[n], newNames);
							}
							prevCur = new MultipathCursors(result, ctx);
						} else {
							prevCur = new GenericCursor(prevCur, newNames);
						}
						prevTable.setICurosr(prevCur);
						prevTable.setDataStruct(new DataStruct(newNames));
					} else {
						throw new RQException("Unknown Error!");
					}
				} else {
					Expression[] newExps = new Expression[gfk.getSelFieldList().size()];
					String[] newNames = new String[gfk.getSelFieldList().size()];
					int sz = gfk.getSelFieldList().size();
					for (int i = 0; i < sz; i++) {
						Field field = gfk.getSelFieldList().get(i);
						String name = field.getTable().getName() + "." + field.getName();
						int index = nextDs.getFieldIndex(name);
						newExps[i] = new Expression("#" + (index + 1));
						newNames[i] = name;	
					}
					prevCur.addOperation(new New(newExps, newNames, null), ctx);
					prevTable.setDataStruct(new DataStruct(newNames));
				}
			}
		} else {
			throw new RQException("Unknown Error!");
		}
	}
	/**
	 * Combine two Multiple Tables
	 * @param gfk Generic Foreign Key
	 * @param ctx DataStruct Context
	 */
	public void joinTwoTables(GenericForeignKey gfk, Context ctx) {
		// Resolves a multi-field link with a Join on all key fields against the referenced table's
		// sequence. Join appends the selected fields after the existing columns, so the next New
		// reads them at prevDs.getFieldCount()+i+1: with 3 columns and 2 selected fields, #4 and
		// #5. newExps first holds positions in the referenced table for Join, then the appended
		// positions.
		GenericTable prevTable = gfk.getTable();
		GenericTable nextTable = gfk.getRefTable();
		ICursor prevCur = prevTable.getICurosr();
		Sequence nextSeq = nextTable.getSequence();
		DataStruct prevDs = prevTable.getDataStruct();
		DataStruct nextDs = nextTable.getDataStruct();
		if (prevCur != null) {
			if (!prevTable.equals(nextTable)) {
				if (nextSeq != null) {
					Expression[][] expss = new Expression[1][];
					Expression[] exps = new Expression[gfk.getFieldList().size()];
					int sz = gfk.getFieldList().size();
					for (int i = 0; i < sz; i++) {
						Field field = gfk.getFieldList().get(i);
						String name = field.getTable().getName() + "." + field.getName();
						int index = prevDs.getFieldIndex(name);
						exps[i] = new Expression("#" + (index + 1));
					}
					expss[0] = exps;
					Sequence[] codes = new Sequence[] { nextSeq };
					Expression[][] dataExpss = new Expression[1][];
					Expression[] dataExps = new Expression[gfk.getRefFieldList().size()];
					int sz1 = gfk.getRefFieldList().size();
					for (int i = 0; i < sz1; i++) {
						Field field = gfk.getRefFieldList().get(i);
						String name = field.getTable().getName() + "." + field.getName();
						int index = nextDs.getFieldIndex(name);
						dataExps[i] = new Expression("#" + (index + 1));
					}
					dataExpss[0] = dataExps;
					Expression[][] newExpss = new Expression[1][];
					String[][] newNamess = new String[1][];
					Expression[] newExps = new Expression[gfk.getSelFieldList().size()];
					String[] newNames = new String[gfk.getSelFieldList().size()];
					int sz2 = gfk.getSelFieldList().size();
					for (int i = 0; i < sz2; i++) {
						Field field = gfk.getSelFieldList().get(i);
						String name = field.getTable().getName() + "." + field.getName();
						int index = nextDs.getFieldIndex(name);
						newExps[i] = new Expression("#" + (index + 1));
						newNames[i] = name;	
					}
					newExpss[0] = newExps;
					newNamess[0] = newNames;
					prevCur.addOperation(new Join(null, expss, codes, dataExpss, newExpss, newNamess, "i"), ctx);
					int sz3 = gfk.getSelFieldList().size();
					for (int i = 0; i < sz3; i++) {
						newExps[i] = new Expression("#" + (prevDs.getFieldCount() + i + 1));	
					}
					prevCur.addOperation(new New(newExps, newNames, null), ctx);
					prevTable.setDataStruct(new DataStruct(newNames));
				} else {
					throw new RQException("Unknown Error!");
				}
			} else {
				// A link within one table only projects the selected fields.
				Expression[] newExps = new Expression[gfk.getSelFieldList().size()];
				String[] newNames = new String[gfk.getSelFieldList().size()];
				int sz = gfk.getSelFieldList().size();
				for (int i = 0; i < sz; i++) {
					Field field = gfk.getSelFieldList().get(i);
					String name = field.getTable().getName() + "." + field.getName();
					int index = nextDs.getFieldIndex(name);
					newExps[i] = new Expression("#" + (index + 1));
					newNames[i] = name;	
				}
				prevCur.addOperation(new New(newExps, newNames, null), ctx);
				prevTable.setDataStruct(new DataStruct(newNames));
			}
		} else {
			throw new RQException("Unknown Error!");
		}
	}
	
	/**
	 * Sign Field List of Tables
	 * @param genericFieldList Generic Field List
	 * @param tableFieldsMap Relations between Tables and Fields
	 * @param tableCombineMap Generic Foreign Keys Between Tables
	 */
	public void signTableFields(List<List<Object>> genericFieldList, Map<Table, List<Field>> tableFieldsMap, Map<List<Object>, 
			List<GenericForeignKey>> tableCombineMap) {
		// Walks each path from its first Table to build its link chain. Each step links the
		// previous key fields to the current table's primary key, selects the fields to carry
		// forward, and records those fields plus the primary key as needed reads for that table. A
		// Field followed by a level starts a link carrying the level's formula, and j++ skips the
		// level. The last Field ends the path, ignoring a trailing Table.
		int sz = genericFieldList.size();
		for (int i = 0; i < sz; i++) {
			List<Field> gfkFieldList = null;
			List<GenericForeignKey> gfkList = new ArrayList<GenericForeignKey>();
			List<Object> genericField = genericFieldList.get(i);
			String formula = "";
			int len = genericField.size();
			for (int j = 0; j < len; j++) {
				Object item = genericField.get(j);
				if (item instanceof Table && j == 0) { //First Table
					Table table = (Table) item;
					gfkFieldList = table.getPKFieldList();
					formula = "";
				} else if (item instanceof ForeignKey && j > 0 && j < len - 1) {	//Middle Foreign Keys
					ForeignKey fk = (ForeignKey) item;
					Table table = fk.getTable();
					if (gfkFieldList != null) {	//GFK start PK end FK
						List<Field> pkFieldList = table.getPKFieldList();
						GenericForeignKey gfk = new GenericForeignKey(gfkFieldList, pkFieldList, formula);
						gfk.setSelFieldList(fk.getFieldList());
						gfkList.add(gfk);
					}
					gfkFieldList = fk.getFieldList();	
					formula = "";
					List<Field> fieldList = tableFieldsMap.get(table);
					if (fieldList == null) {
						fieldList = new ArrayList<Field>();
					}
					for (Field field : fk.getFieldList()) {
						if (!fieldList.contains(field)) {
							fieldList.add(field);
						}
					}
					for (Field pkField : table.getPKFieldList()) {
						if (!fieldList.contains(pkField)) {
							fieldList.add(pkField);
						}
					}
					tableFieldsMap.put(table, fieldList);
				} else if (item instanceof Field && j > 0 && j < len - 1 && genericField.get(j + 1) instanceof LevelFunction) {	//Field followed by Level Function
					Field field = (Field) item;
					Table table = field.getTable();
					LevelFunction lf = (LevelFunction) genericField.get(j + 1);
					if (gfkFieldList != null) {	//GFK start PK end FK
						List<Field> pkFieldList = table.getPKFieldList();
						GenericForeignKey gfk = new GenericForeignKey(gfkFieldList, pkFieldList, formula);
						List<Field> selFieldList = new ArrayList<Field>();
						selFieldList.add(field);
						gfk.setSelFieldList(selFieldList);
						gfkList.add(gfk);
					}
					gfkFieldList = new ArrayList<Field>();
					gfkFieldList.add(field);
					formula = lf.getFormula();	
					// When the level is the path's last item, a link from the field to itself
					// carries the level formula, which switchTwoTables handles by computing the
					// formula in place.
					if (j == len - 2) {
						List<Field> pkFieldList = gfkFieldList;
						GenericForeignKey gfk = new GenericForeignKey(gfkFieldList, pkFieldList, formula);
						List<Field> selFieldList = new ArrayList<Field>();
						selFieldList.add(field);
						gfk.setSelFieldList(selFieldList);
						gfkList.add(gfk);
					}
					List<Field> fieldList = tableFieldsMap.get(table);
					if (fieldList == null) {
						fieldList = new ArrayList<Field>();
					}
					if (!fieldList.contains(field)) {
						fieldList.add(field);
					}
					for (Field pkField : table.getPKFieldList()) {
						if (!fieldList.contains(pkField)) {
							fieldList.add(pkField);
						}
					}
					tableFieldsMap.put(table, fieldList);
					j++;
				} else if (item instanceof Field && (j == len - 1 || (j == len - 2 && genericField.get(j + 1) instanceof Table))) { //Last Field
					Field field = (Field) item;
					Table table = field.getTable();
					if (gfkFieldList != null) {	//GFK start PK end FK
						List<Field> pkFieldList = table.getPKFieldList();
						GenericForeignKey gfk = new GenericForeignKey(gfkFieldList, pkFieldList, formula);
						List<Field> selFieldList = new ArrayList<Field>();
						selFieldList.add(field);
						gfk.setSelFieldList(selFieldList);
						gfkList.add(gfk);
					}
					gfkFieldList = null;	
					formula = "";	
					List<Field> fieldList = tableFieldsMap.get(table);
					if (fieldList == null) {
						fieldList = new ArrayList<Field>();
					}
					if (!fieldList.contains(field)) {
						fieldList.add(field);
					}
					for (Field pkField : table.getPKFieldList()) {
						if (!fieldList.contains(pkField)) {
							fieldList.add(pkField);
						}
					}
					tableFieldsMap.put(table, fieldList);
					break;
				} else {
					throw new RQException("Invalid Generic Field!");
				}
			}
			// The map is keyed by the path list itself, so equal paths share one entry.
			tableCombineMap.put(genericField, gfkList);
		}
	}
	
	/**
	 * Get Filter Map Between Table and Filter String
	 * @param tableFieldsMap Table and Field Map
	 * @param expTablesMap Expression String to Corresponding Tables
	 * @param expFieldsMap Expression String to Corresponding Field List
	 * @param gStr2GFMap Generic Field String to Geneirc Field Map
	 * @return Map Between Table and Filter String
	 */
	public Map<Table, String> getAdvanceFilterMap(Map<Table, List<Field>> tableFieldsMap, Map<String, List<String>> expTablesMap, 
			Map<String, List<String>> expFieldsMap, Map<String, List<Object>> gStr2GFMap, Table masterTable) {
		// Builds each table's read filter from conditions whose every table name equals it
		// ignoring case, limited to the master as noted below; a condition with no table list also
		// qualifies. Generic names become bare field names because the table is read by plain
		// names, so "o.amount>100" becomes "amount>100", and several are joined with " && ".
		// Pushed conditions leave expTablesMap so they are not applied twice; other tables get an
		// empty string.
		Map<Table, String> tableFilterMap = new LinkedHashMap<Table, String>();
		for (Table table : tableFieldsMap.keySet()) {	// Advance All Filter to Source Table
			StringBuffer filterBuf = new StringBuffer();
			if (expTablesMap != null && !expTablesMap.isEmpty()) {
				List<String> willRemoveList = new ArrayList<String>();
				for (Map.Entry<String, List<String>> entry : expTablesMap.entrySet()) {
					List<String> tableList = entry.getValue();
					Boolean fitTable = true;
					for (String tableName : tableList) {
						if (!tableName.equalsIgnoreCase(table.getName())) {
							fitTable = false;
						}
					}
					// Only the master's filters are pushed down: every column path rereads the
					// master, while a filtered foreign table would drop rows from some paths only.
					if (fitTable && table.equals(masterTable)) {
						if (filterBuf.length() != 0) {
							filterBuf.append(" && ");
						}
						String filter = entry.getKey();
						Map<String, String> replaceMap = new LinkedHashMap<String, String>();
						List<String> genericFieldList = expFieldsMap.get(filter);
						if (genericFieldList != null) {
							for (String genericField : genericFieldList) {
								List<Object> objectList = gStr2GFMap.get(genericField);
								// Each field of a pushed condition must end in a Field; a level or
								// other element stops the query.
								Object object = objectList.get(objectList.size() - 1);
								if (object instanceof Field) {
									Field field = (Field) object;
									replaceMap.put(genericField, field.getName());
								} else {
									throw new RQException("Analyze Fields in Where may not be Executed Successfully!");
								}
							}
						} else {
							throw new RQException("Fields in Expression of Where Analyze Error!");
						}
						filter = ExpressionTranslator.translateExp(filter, replaceMap);
						filterBuf.append(filter);
						willRemoveList.add(entry.getKey());
					}
				}
				for (String willRemove : willRemoveList) {
					expTablesMap.remove(willRemove);
				}
			}
			tableFilterMap.put(table, filterBuf.toString());
		}
		return tableFilterMap;
	}
	
	/**
	 * Get Cursor for Join or Switch
	 * @param table Read Table Logical Meta Data
	 * @param tableFieldsMap Relation between Tables and Fields
	 * @param gStr2GFMap Generic Field String to Corresponding Object Map
	 * @param tableFilterMap Table to Filter String Map
	 * @param ctx DataStruct Context
	 * @param parallel Parallel Number
	 * @return Join or Switch Cursor
	 */
	public Map.Entry<ICursor, DataStruct> getFilterTableCursor(Table table, Map<Table, List<Field>> tableFieldsMap, 
			Map<String, List<Object>> gStr2GFMap, Map<Table, String> tableFilterMap, Context ctx, int parallel) {
		// For a real table, reads only the fields recorded for it, with its pushed filter and
		// parallel count, then renames each column to "table.field", the form switchTwoTables and
		// joinTwoTables look up. A pseudo table yields a null cursor with a one-field DataStruct.
		// Any other type leaves the map empty, and next() throws NoSuchElementException.
		Map<ICursor, DataStruct> icurMap = new LinkedHashMap<ICursor, DataStruct>();
		if (table.getType() == Table.T_REAL) {    // Real Data Table, which has ICursor
			String filter = tableFilterMap.get(table);
			List<Field> fdList = tableFieldsMap.get(table);
			String[] fieldNames = new String[fdList.size()];
			int len = fieldNames.length;
			for (int i=0;i<len;i++)
				fieldNames[i] = fdList.get(i).getName();
			List<DataStruct> dsList = new ArrayList<DataStruct>();
			ICursor icur = table.getCursor(ctx, fieldNames, parallel, dsList, filter, null);
			// getCursor reports the struct it produced through dsList; only the first entry is
			// used.
			String[] cols = dsList.get(0).getFieldNames();
			if (cols != null) {
				Expression[] exps = new Expression[cols.length];
				int len1 = cols.length;
				for (int i=0;i<len1;i++) {
					cols[i] = table.getName() + "." + cols[i];
					exps[i] = new Expression(String.format("#%d", i+1));
				}
				if (icur != null) {
					icur.addOperation(new New(exps, cols, null), ctx);
				}
			}
			DataStruct ds = new DataStruct(cols);
			icurMap.put(icur, ds);
		} else if (table.getType() == Table.T_PSEUDO) {
			ICursor icur = null;
			DataStruct ds = new DataStruct(new String[]{table.getFieldList().get(0).getName()});
			icurMap.put(icur, ds);
		}
		return icurMap.entrySet().iterator().next();
	}
	
	/**
	 * Merge Two DataStructs
	 * @param dsA DataStruct A
	 * @param dsB DataStruct B
	 * @return Merged DataStruct
	 */
	public DataStruct mergeDataStruct(DataStruct dsA, DataStruct dsB) {
		// Concatenates the field names with dsA's first: [a, b] and [c] give [a, b, c].
		String[] names = new String[dsA.getFieldNames().length + dsB.getFieldNames().length];
		for (int i = 0; i < names.length; i++) {
			if (i < dsA.getFieldNames().length) {
				names[i] = dsA.getFieldNames()[i];
			} else {
				names[i] = dsB.getFieldNames()[i - dsA.getFieldNames().length];
			}
		}
		return new DataStruct(names);
	}
}
