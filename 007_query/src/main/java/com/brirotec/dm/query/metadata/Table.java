/*
 * Holds the definition of one logical table, either a real table read from a group table file or a
 * pseudo table made of a single key field, and answers relationship queries over the graph of
 * tables. The type-gated setters check the current type, and type defaults to pseudo, so
 * setType(T_REAL) must come before setting base tables, foreign keys, pseudo fields, source or
 * file name. collectSameDimTables is the base traversal: it groups tables whose primary keys match
 * through foreign keys. The master, detail, foreign-table and link collectors each start from that
 * group. getCursor opens the group table file and turns field source expressions into positional
 * column references. setParamsFromJson and toJsonString round-trip only the stored definition.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MultipathCursors;
import com.brirotec.dm.cursor.SyncCursor;
import com.brirotec.dm.op.New;
import com.brirotec.dm.query.dql.ExpressionTranslator;
import com.brirotec.dm.query.utils.JsonUtils;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.expression.Expression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON methods below write and read base tables, fields, foreign keys, key names, pseudo
 * fields, source, file name, type and dimType; the derived relationship lists are never
 * serialized.
 */
public class Table  extends GenericTable implements IJSONObject {
	/**
	 * Values for dimType when the dimension is a date or time; this class only stores and
	 * serializes them and never branches on them.
	 */
	public static final int DIM_DEFAULT = 0;
	public static final int DIM_Y = 1;
	public static final int DIM_M = 2;
	public static final int DIM_D = 3;
	public static final int DIM_YM = 4;
	public static final int DIM_YMD = 5;
	public static final int DIM_YMD_HMIS = 6;
	
	/** 真实表 */
	public static final int T_REAL = 0;
	/** 虚拟表 */
	public static final int T_PSEUDO = 1;
	
	
	private String name = "";
	
	/**
	 * Starts as pseudo, so every T_REAL-only setter throws until the type is changed.
	 */
	private int type = T_PSEUDO;
	
	// 如果是日期时间类型的维，维的类型（年、月、日、时、分、秒等）
	private int dimType = DIM_DEFAULT;
	
	/**
	 * For a pseudo table setFieldList demands exactly one field, and getCursor's pseudo branch
	 * reads only element 0.
	 */
	private List<Field> fieldList = new ArrayList<Field>();
	private List<ForeignKey> foreignKeyList = new ArrayList<ForeignKey>();
	private List<PseudoField> pseudoFieldList = new ArrayList<PseudoField>();
	
	// 主键名称列表
	private List<String> pkNameList = new ArrayList<String>();
	
	// 真实表类型下的基表
	private List<BaseTable> baseTableList = new ArrayList<BaseTable>();
	
	// 真实表在组表中对应的表名
	private String source = "";
	
	// 真实表的数据文件名称
	private String fileName = "";
	
	// 组表
	private TableMetaData tableMetaData = null;

	/**
	 * Recomputed and overwritten on each isDim and isIsolatedDim call; the stored value is never
	 * read back.
	 */
	private Boolean dim = null;

	private Boolean isolatedDim = null;
	
	/**
	 * Derived relationship lists, filled through the package-private setters and returned live by
	 * the getters, so callers that add to a returned list change this table's state.
	 */
	private List<LevelTable> levelTableList = new ArrayList<LevelTable>(); // level and table
	private List<Field> pkFieldList = new ArrayList<Field>(); // primary key field
	private List<ForeignKey> foreignKeyRefList = new ArrayList<ForeignKey>(); // foreign key home fields
	private List<Table> annexTableList = new ArrayList<Table>();
	private List<Table> masterTableList = new ArrayList<Table>();
	private List<Table> detailTableList = new ArrayList<Table>();
	private List<Table> foreignKeyTableList = new ArrayList<Table>();
	/**
	 * Returned unchanged by the generic getters when degree is 1; other degrees compute a fresh
	 * list instead.
	 */
	private List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>();
	private List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
	/**
	 * Handed to every BaseTable, Field, ForeignKey and PseudoField built in setParamsFromJson.
	 */
	private LogicMetaData logicMetaData = null;
	
	//构造函数
	public Table(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<Field> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<Field> fl) {
		// The check uses the type at call time; a real table accepts any list, including null.
		if (this.type == T_PSEUDO) {
		 	if (fl == null || fl.size() != 1)
				throw new RQException("Field in Pseudo Table must be One!");
		}
			
		this.fieldList = fl;
	}

	public List<PseudoField> getPseudoFieldList() {
		return pseudoFieldList;
	}

	public void setPseudoFieldList(List<PseudoField> pfl) {
		// Each of these type-gated setters throws for a pseudo table rather than ignoring the
		// value.
		if (this.type == T_REAL)
			this.pseudoFieldList = pfl;
		else
			throw new RQException("Pseudo Table has no PseudoField!");
	}

	public List<ForeignKey> getForeignKeyList() {
		return foreignKeyList;
	}

	public void setForeignKeyList(List<ForeignKey> fkl) {
		if (this.type == T_REAL)
			this.foreignKeyList = fkl;
		else
			throw new RQException("Pseudo Table has no ForeignKey!");
	}

	public List<String> getPK() {
		return pkNameList;
	}

	public void setPK(List<String> pkl) {
		// A pseudo table's key must name exactly one field, matching its single field.
		if (this.type == T_PSEUDO) {
			if (pkl == null || pkl.size() != 1)
				throw new RQException(
						"PrimaryKey in Pseudo Table must be the Only Field!");
		}
		
		this.pkNameList = pkl;
	}

	public List<BaseTable> getBaseTableList() {
		return baseTableList;
	}

	public void setBaseTableList(List<BaseTable> btl) {
		if (this.type == T_REAL)
			this.baseTableList = btl;
		else
			throw new RQException("Pseudo Table has no BaseTable!");
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		if (this.type == T_REAL)
			this.fileName = fileName;
		else
			throw new RQException("Pseudo Table Reference no File!");
	}

	public String getSource() {
		return source;
	}

	public void setSource(String s) {
		if (this.type == T_REAL)
			this.source = s;
		else
			throw new RQException("Pseudo Table has no Source!");
	}
	
	public int getDimType() {
		return dimType;
	}

	public void setDimType(int dimType) {
		this.dimType = dimType;
	}
	
	public List<LevelTable> getLevelTableList() {
		return levelTableList;
	}

	/**
	 * Replaces the list reference rather than copying it, so the caller's list becomes this
	 * table's state.
	 */
	void setLevelTableList(List<LevelTable> ltl) {
		this.levelTableList = ltl;
	}
	
	public List<Field> getPKFieldList() {
		return pkFieldList;
	}
	
	void setPKFieldList(List<Field> pkfl) {
		this.pkFieldList = pkfl;
	}
	
	public List<Table> getAnnexTableList() {
		return annexTableList;
	}
	
	void setAnnexTableList(List<Table> atl) {
		this.annexTableList = atl;
	}
	
	public List<Table> getMasterTableList() {
		return masterTableList;
	}
	
	void setMasterTableList(List<Table> mtl) {
		this.masterTableList = mtl;
	}
	
	public List<Table> getDetailTableList() {
		return detailTableList;
	}
	
	void setDetailTableList(List<Table> dtl) {
		this.detailTableList = dtl;
	}
	
	public List<Table> getForeignKeyTableList() {
		return foreignKeyTableList;
	}
	
	void setForeignKeyTableList(List<Table> fktl) {
		this.foreignKeyTableList = fktl;
	}
	
	/**
	 * Get generic foreign key links; degree 1 returns the stored list.
	 * @param degree Degree of link.
	 * @return Generic foreign key list.
	 */
	public List<List<Object>> getGenericForeignKeyList(int degree) {
		// Degree 1 is served from the stored list; any other degree walks the foreign key and
		// level function graph afresh.
		if (degree == 1) {
			return genericForeignKeyList;
		}
		
		List<List<Object>> genericForeignKeyList = 
			new ArrayList<>();
		// Map values keep the order keys were first found, even when a deeper path later replaces
		// a key's value.
		Map<GenericForeignKey, List<Object>> genericForeignKeyMap = 
			collectForeignKeyLinks(true, degree, 0);
		genericForeignKeyList.addAll(genericForeignKeyMap.values());
		return genericForeignKeyList;
	}
	
	void setGenericForeignKeyList(List<List<Object>> gfkl) {
		this.genericForeignKeyList = gfkl;
	}
	
	/**
	 * Get generic field links; degree 1 returns the stored list.
	 * @param degree Link degree.
	 * @return Generic field list.
	 */
	public List<List<Object>> getGenericFieldList(int degree) {
		// Degree 0 gives only this table's own fields and pseudo fields; larger degrees add fields
		// reached through links.
		if (degree == 1) {
			return genericFieldList;
		}
		List<List<Object>> genericFieldList = 
			new ArrayList<>();
		Map<Field, List<Object>> genericFieldMap = 
			collectFieldLinks(degree);
		genericFieldList.addAll(genericFieldMap.values());
		return genericFieldList;
	}
	
	void setGenericFieldList(List<List<Object>> gfl) {
		this.genericFieldList = gfl;
	}
	
	public List<ForeignKey> getForeignKeyRefList() {
		return foreignKeyRefList;
	}
	
	void setForeignKeyRefList(List<ForeignKey> fkl) {
		this.foreignKeyRefList = fkl;
	}

	public Boolean isDim() {
		dim = false;
		// A table counts as a dimension only when its key is exactly one field and that field is
		// not itself part of any foreign key.
		if (pkFieldList.size() == 1 && pkFieldList.get(0).getForeignKeyList().isEmpty()) {
			dim = true;
		}
		return dim;
	}

	public Boolean isIsolatedDim() {
		isolatedDim = false;
		// An isolated dimension is also never referenced by a foreign key and its key field has no
		// level functions in either direction.
		if (this.isDim()) {
			if (foreignKeyRefList.isEmpty()) {
				List<LevelFunction> lvfList = pkFieldList.get(0).getLevelFunctionList();
				List<LevelFunction> lvfrList = pkFieldList.get(0).getLevelFunctionRefList();
				if (lvfList.isEmpty() && lvfrList.isEmpty()) {
					isolatedDim = true;
				}
			}
		}
		return isolatedDim;
	}

	/**
	 * Get equivalent dimensional tables.
	 * @param firstBrowse 第一次访问
	 */
	List<Table> collectSameDimTables(List<Table> sameDimTableList, boolean firstBrowse) {
		// The argument acts as an accumulator that is never modified; the result is a new list
		// holding the accumulator followed by every newly found table, each added once. Recursion
		// stops because tables already in the accumulator are not added again.
		if (sameDimTableList == null) {
			throw new RuntimeException("");
		}
		
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		// The starting table joins its own group unless an earlier step already placed it there.
		if (!sameDimTableList.contains(this)) {
			tableList.add(this);
		}
		
		if (!this.pkFieldList.isEmpty()) {
			if (firstBrowse) {
				// Only the outermost call checks that every key field has a dimension; a key field
				// without one raises the measure error.
				for (Field field : pkFieldList) {
					Field dimField = field.getDim();
					if (dimField == null) {
						StringBuffer msg = new StringBuffer();
						msg.append("measure in primary key!\n");
						throw new RQException(msg.toString());
					}
				}
			}
			
			for (ForeignKey foreign : foreignKeyList) {
				Table refTable = foreign.getRefTable();
				if (!sameDimTableList.contains(refTable)
					&& !tableList.contains(refTable)) {
					// An outgoing key whose fields match this table's whole primary key makes the
					// referenced table an equivalent dimension.
					if (foreign.equalFields(pkFieldList)) {
						tableList.add(refTable);
					}
				}
			}
			
			for (ForeignKey foreign : foreignKeyRefList) {
				Table table = foreign.getTable();
				if (!sameDimTableList.contains(table)
					&& !tableList.contains(table)) {
					// An incoming key counts when it covers the whole primary key of the table
					// that owns it.
					if (foreign.equalFields(foreign.getTable().getPKFieldList())) {
						tableList.add(table);
					}
				}
			}
		}
		
		// The merged list is threaded through each new table's own search, so tables found deeper
		// are appended after them.
		resultList.addAll(sameDimTableList);
		resultList.addAll(tableList);
		for (Table table : tableList) {
			resultList = table.collectSameDimTables(resultList, false);
		}
		return resultList;
	}

	/**
	 * Masters are found from every table equivalent to this one: tables referenced by keys that
	 * cover part of the primary key, plus the destination dimensions of level functions. Each
	 * master's equivalent group is merged in, and the search recurses from every one of them,
	 * threading the growing list.
	 */
	List<Table> collectMasterTables(List<Table> masterTableList, boolean firstBrowse) {
		if (masterTableList == null) {
			throw new RuntimeException("");
		}
		
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		if (!this.pkFieldList.isEmpty()) {
			if (firstBrowse) {
				for (Field field : pkFieldList) {
					Field dimField = field.getDim();
					if (dimField == null) {
						StringBuffer msg = new StringBuffer();
						msg.append("measure in primary key!\n");
						throw new RQException(msg.toString());
					}
				}
			}

			List<Table> sameDimTableList = new ArrayList<Table>();
			sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
			for (Table sameDimTable : sameDimTableList) {
				List<Field> pkList = sameDimTable.getPKFieldList();
				List<ForeignKey> fkList = sameDimTable.getForeignKeyList();
				nextForeign:
				for (ForeignKey foreign : fkList) {
					// Example: a primary key of two fields and a foreign key of one primary field
					// qualifies, because 2 > 1 and all of the key's fields are primary; a key with
					// a non-primary field is skipped.
					if (pkList.size() > foreign.getFieldList().size()) {
						// only foreign keys made entirely of primary fields
						for (Field field : foreign.getFieldList()) {
							if (!field.isPrimary()) {
								continue nextForeign;
							}
						}
						Table refTable = foreign.getRefTable();
						if (!masterTableList.contains(refTable)
							&& !tableList.contains(refTable)) {
							tableList.add(refTable);
						}
					}
				}
				// Level functions are followed only for a single-field key whose field has a
				// dimension.
				if (pkList.size() == 1) {
					Field dimField = pkList.get(0).getDim();
					if (dimField != null) {
						List<LevelFunction> levelList = dimField.getLevelFunctionList();
						for (LevelFunction level : levelList) {
							Table destDim = level.getDestDim().getTable();
							if (!masterTableList.contains(destDim)
								&& !tableList.contains(destDim)) {
								tableList.add(destDim);
							}
						}
					}
				}
			}
			
			// Each master is expanded to its equivalent group with a first-browse check, so a
			// master that has a measure in its key throws here.
			List<Table> tempList = new ArrayList<Table>();
			tempList.addAll(tableList);
			for (Table masterTable : tableList) {
				tempList = masterTable.collectSameDimTables(tempList, true);
			}
			tableList = tempList;
			
			resultList.addAll(masterTableList);
			for (Table table : tableList) {
				if (!resultList.contains(table)) {
					resultList.add(table);
				}
			}
			
			// Tables already in the result are skipped when found again inside these recursive
			// calls.
			for (Table masterTable : tableList) {
				resultList = masterTable.collectMasterTables(resultList, false);
			}
		}
		
		return resultList;
	}

	/**
	 * Mirrors collectMasterTables in the reverse direction: incoming keys that cover part of the
	 * owning table's primary key mark that owner as a detail, and level functions that point at a
	 * dimension add their source dimensions.
	 */
	List<Table> collectDetailTables(List<Table> detailTableList, boolean firstBrowse) {
		if (detailTableList == null) {
			throw new RuntimeException("");
		}
		
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		if (!this.pkFieldList.isEmpty()) {
			if (firstBrowse) {
				for (Field field : pkFieldList) {
					Field dimField = field.getDim();
					if (dimField == null) {
						StringBuffer msg = new StringBuffer();
						msg.append("measure in primary key!\n");
						throw new RQException(msg.toString());
					}
				}
			}

			List<Table> sameDimTableList = new ArrayList<Table>();
			sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
			for (Table sameDimTable : sameDimTableList) {
				List<ForeignKey> fkRefList = sameDimTable.getForeignKeyRefList();
				nextForeign:
				for (ForeignKey foreign : fkRefList) {
					// The size test is on the owning table's key. Example: an owner key of three
					// fields referencing through two primary fields qualifies, because 3 > 2.
					if (foreign.getTable().getPKFieldList().size() > foreign.getFieldList().size()) {
						// only foreign keys made entirely of primary fields
						for (Field field : foreign.getFieldList()) {
							if (!field.isPrimary()) {
								continue nextForeign;
							}
						}
						Table table = foreign.getTable();
						if (!detailTableList.contains(table)
							&& !tableList.contains(table)) {
							tableList.add(table);
						}
					}
				}
				// Uses isDim, so the level function lookup reads element 0 only when the key is a
				// single field.
				if (sameDimTable.isDim()) {
					List<LevelFunction> levelList = 
						sameDimTable.getPKFieldList().get(0).getLevelFunctionRefList();
					for (LevelFunction level : levelList) {
						Table srcDim = level.getSrcDim().getTable();
						if (!detailTableList.contains(srcDim)
							&& !tableList.contains(srcDim)) {
							tableList.add(srcDim);
						}
					}
				}
			}
			
			List<Table> tempList = new ArrayList<Table>();
			tempList.addAll(tableList);
			for (Table detailTable : tableList) {
				tempList = detailTable.collectSameDimTables(tempList, true);
			}
			tableList = tempList;

			resultList.addAll(detailTableList);
			for (Table table : tableList) {
				if (!resultList.contains(table)) {
					resultList.add(table);
				}
			}
			
			for (Table detailTable : tableList) {
				resultList = detailTable.collectDetailTables(resultList, false);
			}
		}
		
		return resultList;
	}

	/**
	 * Get foreign key tables.
	 * @return Foreign key tables.
	 */
	List<Table> collectForeignTables() {
		// Tables referenced from inside this table's equivalent group are left out, and each
		// referenced table is then widened to its own equivalent group.
		List<Table> sameDimTableList = new ArrayList<Table>();
		sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
		List<Table> foreignTableList = new ArrayList<Table>();
		for (Table sameDimTable : sameDimTableList) {
			List<ForeignKey> foreignList = sameDimTable.getForeignKeyList();
			for (ForeignKey foreign : foreignList) {
				Table foreignTable = foreign.getRefTable();
				if (!sameDimTableList.contains(foreignTable)) {
					foreignTableList.add(foreignTable);
				}
			}
		}
		
		List<Table> resultList = new ArrayList<>();
		resultList.addAll(foreignTableList);
		for (Table foreignTable : foreignTableList) {
			resultList = foreignTable.collectSameDimTables(resultList, true);
		}
		return resultList;
	}
	
	/**
	 * Collect generic foreign keys, an Map<FK or LF, link> is provided.
	 * @param firstBrowse Is first layer.
	 * @param degree Degree of links.
	 * @param count Order number of this run.
	 * @return Generic foreign keys.
	 */
	Map<GenericForeignKey, List<Object>> collectForeignKeyLinks(boolean firstBrowse, int degree, int count) {
		// Builds paths from this table to every foreign key and level function reachable within
		// the degree. Each value is a list of hops: the first layer starts with this table, and
		// deeper layers are prefixed with the path that led to their table.
		Map<GenericForeignKey, List<Object>> resultMap = 
			new LinkedHashMap<>();
		// Reached when recursion goes past the degree. It also returns an empty map at once for a
		// negative degree with count 0, before the degree sign is checked.
		if (degree < count) {
			return resultMap;
		}
		
		List<Table> sameDimTableList = 
			new ArrayList<>();
		// A positive degree also covers keys of equivalent tables, while degree 0 uses only this
		// table.
		if (degree > 0) {
			sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
		} else if (degree == 0) {
			sameDimTableList.add(this);
		} else {
			StringBuffer msg = new StringBuffer();
			msg.append("degree must not be smaller than zero!" + "\n");
			throw new RQException(msg.toString());
		}
		// Count 0 and 1 both mean the first layer, so recursion goes on while count stays at or
		// below degree. Trace for degree 2: layers 1 and 2 run, and layer 3 returns empty. Degree
		// 0 still yields one layer of direct links.
		count = (count == 0) ? 1 : count;
		Map<Table, List<Object>> tableMap = 
			new LinkedHashMap<>();
		for (Table table : sameDimTableList) {
			for (ForeignKey foreign : table.getForeignKeyList()) {
				// A first-layer link for a foreign key is [this table, key]; in deeper layers it
				// is just [key], because the caller adds the prefix.
				if (firstBrowse) {
					List<Object> link = new ArrayList<>();
					link.add(this);
					link.add(foreign);
					resultMap.put(foreign, link);
					Table refTable = foreign.getRefTable();
					tableMap.put(refTable, link);
				} else {
					List<Object> link = new ArrayList<>();
					link.add(foreign);
					resultMap.put(foreign, link);
					Table refTable = foreign.getRefTable();
					tableMap.put(refTable, link);
				}
			}
			// Level function links carry the source dimension before the function itself: [this,
			// srcDim, level] on the first layer, [srcDim, level] deeper.
			if (table.isDim()) {
				Field pkField = table.getPKFieldList().get(0);
				List<LevelFunction> levelList = pkField.getLevelFunctionList();
				for (LevelFunction level : levelList) {
					if (firstBrowse) {
						List<Object> link = new ArrayList<>();
						link.add(this);
						link.add(level.getSrcDim());
						link.add(level);
						resultMap.put(level, link);
						Table refTable = level.getRefTable();
						tableMap.put(refTable, link);
						resultMap.put(level, link);
					} else {
						List<Object> link = new ArrayList<>();
						link.add(level.getSrcDim());
						link.add(level);
						resultMap.put(level, link);
						Table refTable = level.getRefTable();
						tableMap.put(refTable, link);
					}
				}
			}
		}
		// When two links reach the same table, tableMap keeps the later one, so deeper paths
		// through that table use only that prefix. A key found again deeper replaces its earlier
		// value.
		for (Table table : tableMap.keySet()) {
			Map<GenericForeignKey, List<Object>> genericMap = table.collectForeignKeyLinks(false, degree, count + 1);
			for (Map.Entry<GenericForeignKey, List<Object>> entry : genericMap.entrySet()) {
				List<Object> link = new ArrayList<>();
				link.addAll(tableMap.get(table));
				link.addAll(entry.getValue());
				resultMap.put(entry.getKey(), link);
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Maps each reachable field or pseudo field to its link path: fields of the equivalent group
	 * map to [this, field], and fields behind a link map to that link's path followed by the
	 * field.
	 */
	Map<Field, List<Object>> collectFieldLinks(int degree) {
		Map<Field, List<Object>> genericFieldMap = 
			new LinkedHashMap<>();
		List<Table> tableList = 
			new ArrayList<>();
		// Same degree rule as collectForeignKeyLinks, including the error for a negative degree.
		if (degree > 0) {
			tableList = this.collectSameDimTables(tableList, true);
		} else if (degree == 0) {
			tableList.add(this);
		} else {
			StringBuffer msg = new StringBuffer();
			msg.append("degree must not be smaller than zero!" + "\n");
			throw new RQException(msg.toString());
		}
		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				List<Object> link = new ArrayList<>();
				link.add(this);
				link.add(field);
				genericFieldMap.put(field, link);
			}
			for (PseudoField pseudoField : table.getPseudoFieldList()) {
				List<Object> link = new ArrayList<>();
				link.add(this);
				link.add(pseudoField);
				genericFieldMap.put(pseudoField, link);
			}
		}
		// Starting at count 2 gives one layer fewer than the degree. Degrees 0 and 1 add no linked
		// fields, and degree 2 adds fields one link away.
		Map<GenericForeignKey, List<Object>> genericForeignMap = 
			this.collectForeignKeyLinks(true, degree, 2);
		for (Map.Entry<GenericForeignKey, List<Object>> entry : genericForeignMap.entrySet()) {
			GenericForeignKey generic = entry.getKey();
			Table refTable = (generic.getRefTable() instanceof Table) 
				? (Table)generic.getRefTable() : null;
			List<Table> annexTableList = new ArrayList<>();
			annexTableList = refTable.collectSameDimTables(annexTableList, true);
			// Each reached table is handled once. Example: degree 2 from A with key f to B maps
			// B's field x to [A, f, x], and a later link to B adds nothing.
			for (Table table : annexTableList) {
				if (!tableList.contains(table)) {
					for (Field field : table.getFieldList()) {
						if (!genericFieldMap.containsKey(field)) {
							List<Object> link = new ArrayList<>();
							link.addAll(entry.getValue());
							if (generic instanceof ForeignKey) {
								link.add(field);
							} else if (generic instanceof LevelFunction) {
								LevelFunction level = (LevelFunction)generic;
								if (!field.equals(level.getDestDim())) {
									link.add(field);
								}
							}
							genericFieldMap.put(field, link);
						}
					}
					for (PseudoField pseudoField : table.getPseudoFieldList()) {
						if (!genericFieldMap.containsKey(pseudoField)) {
							List<Object> link = new ArrayList<>();
							link.addAll(entry.getValue());
							if (generic instanceof ForeignKey) {
								link.add(pseudoField);
							} else if (generic instanceof LevelFunction) {
								LevelFunction level = (LevelFunction)generic;
								if (!pseudoField.equals(level.getDestDim())) {
									link.add(pseudoField);
								}
							}
							genericFieldMap.put(pseudoField, link);
						}
					}
					// Marking the table as seen means the first link to reach it decides its
					// fields' paths.
					tableList.add(table);
				}
			}
		}
		return genericFieldMap;
	}
	
	/**
	 * 给出多个路的游标
	 * @param fieldNames 字段名称数组
	 * @param parallel 并行数量
	 * @param dsList 数据结构
	 * @param filter 筛选表达式
	 */
	public ICursor getCursor(Context ctx, String[] fieldNames, int parallel, List<DataStruct> dsList, String filter) {

		// Real tables yield a cursor over the group table, with selected fields computed from
		// their source expressions and pseudo fields appended. dsList is an output parameter: it
		// is cleared and given one DataStruct describing the result columns. Pseudo tables return
		// null and only fill dsList.
		ICursor icur = null;
		
		if (type == T_REAL) { // real table
			
			if (fieldList.isEmpty()) // no field
				throw new RuntimeException("Table has not Field!");
			
			if (dsList == null) {
				throw new RuntimeException("DataStruct List is Null!");
			}
		
			if (parallel <= 0) {
				throw new RuntimeException("Parallel Number Must be Larger Than Zero!");
			}
				
			List<Field> fieldList = null;
			List<PseudoField> pseudoFieldList = null;
			// With no names, every field and pseudo field is used. Otherwise names are matched
			// without regard to case, fields before pseudo fields, and output columns list all
			// chosen fields before all chosen pseudo fields.
			if (fieldNames == null || fieldNames.length == 0) {
				fieldList = this.fieldList;
				pseudoFieldList = this.pseudoFieldList;
			} else {
				fieldList = new ArrayList<Field>();
				pseudoFieldList = new ArrayList<PseudoField>();
				// A name that matches neither kind throws with an empty message.
				nextName:
				for (String fieldName : fieldNames) {
					for (Field field : this.fieldList) {
						if (field.getName().equalsIgnoreCase(fieldName)) {
							fieldList.add(field);
							continue nextName;
						}
					}

					for (PseudoField pseudoField : this.pseudoFieldList) {
						if (pseudoField.getName().equalsIgnoreCase(fieldName)) {
							pseudoFieldList.add(pseudoField);
							continue nextName;
						}
					}
					
					// unknown field name
					throw new RuntimeException("");
				}
			}
			
			// An empty filter is treated as no filter.
			if (filter != null) {
				if (!filter.isEmpty()) {
					Map<String, String> n2cMap = new LinkedHashMap<>();
					for (PseudoField pseudoField : pseudoFieldList) {
						n2cMap.put(pseudoField.getName(), "(" + pseudoField.getSource() + ")");
					}
					// Pseudo field names are replaced first, so any field names inside their
					// sources are then expanded by the second pass over real fields.
					filter = ExpressionTranslator.translateExp(
						filter, n2cMap);
					n2cMap.clear();
					for (Field field : fieldList) {
						n2cMap.put(field.getName(), "(" + field.getSource() + ")");
					}
					filter = ExpressionTranslator.translateExp(
						filter, n2cMap);
				} else {
					filter = null;
				}
			}
			
			// The group table must exist locally before it is opened; the opened table is also
			// kept in tableMetaData.
			FileObject fileObject = new FileObject(fileName, null, "sp", null);
			
			if(!fileObject.isExists()) {
				throw new RQException("GroupTable File is not Exist!");
			}
			
			try {
				GroupTable groupTable = GroupTable.createGroupTable(fileObject.getLocalFile().file(), ctx);
				// A null source means the base table; any other value is looked up as a named
				// table within the group table.
				if (source == null)
					tableMetaData = groupTable.getBaseTable();
				else {
					tableMetaData = groupTable.getBaseTable().getTableMetaData(source);
				}
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			}
			
			String[] colNames = tableMetaData.getColNames();
			List<String> colNameList = 
				new ArrayList<>();
			// When the table reports no column names, no cursor is built and null is returned
			// along with the DataStruct.
			if (colNames != null) {
				for (int i = 0; i < fieldList.size(); i++) {
					Field field = fieldList.get(i);
					String fieldSource = field.getSource();
					Map<String, String> stdMap = 
						new LinkedHashMap<>();
					for (int k = 0; k < colNames.length; k++) {
						String colName = colNames[k];
						stdMap.put(colName, colName);
					}
					// Translating with an identity map normalizes the source's column references
					// before the text search below.
					fieldSource = ExpressionTranslator.translateExp(
						fieldSource, stdMap);
					for (int k = 0; k < colNames.length; k++) {
						String colName = colNames[k];
						// The test is a plain indexOf, so any occurrence of the name as text in
						// the source counts. Columns are kept once, in the order first met across
						// fields.
						if (fieldSource.indexOf(colName) != -1) {
							if (!colNameList.contains(colName)) {
								colNameList.add(colName);
							}
						}
					}
				}
				// From here on colNames holds only the needed columns, and "#k" refers to position
				// k in this reduced array.
				colNames = new String[colNameList.size()];
				colNameList.toArray(colNames);
				Expression[] exps = new Expression[fieldList.size()];
				String[] cols = new String[fieldList.size()];
				for (int i = 0; i < fieldList.size(); i++) {
					Field field = fieldList.get(i);
					String fieldSource = field.getSource();
					Map<String, String> n2cMap = 
						new LinkedHashMap<>();
					// The map grows each step and the source is re-translated each time. Example:
					// reduced columns [amt, qty] turn "amt*qty" into "#1*#2".
					for (int k = 0; k < colNames.length; k++) {
						String colName = colNames[k];
						n2cMap.put(colName, "#" + (k +1));
						fieldSource = ExpressionTranslator.translateExp(
							fieldSource, n2cMap);
					}
					exps[i] = new Expression(fieldSource);
					cols[i] = field.getName();
				}
				
				// With no filter, the literal true expression makes the cursor return every row.
				Expression filterExp = new Expression("true");
				String indexName = null;
				if (filter != null) {
					filterExp = new Expression(filter);
					String[] indexFields = TableMetaData.getExpFields(
						filterExp, colNames);
					// An index is tried only when the filter's column references can be extracted;
					// when an index is chosen, the filter keeps its column names.
					if (indexFields != null) {
						indexName = tableMetaData.chooseIndex(indexFields);
					}
					// Without an index, the filter is rewritten to the same positional form as the
					// field expressions.
					if (indexName == null) {
						Map<String, String> n2cMap = 
							new LinkedHashMap<>();
						for (int k = 0; k < colNames.length; k++) {
							String colName = colNames[k];
							n2cMap.put(colName, "#" + (k +1));
						}
						filter = ExpressionTranslator.translateExp(
							filter, n2cMap);
						filterExp = new Expression(filter);
					}
				}
				// A plain scan is split into parallel segments numbered 1..parallel; a single
				// segment needs no multipath wrapper.
				if (indexName == null) {
					if (parallel == 1) {
						icur = tableMetaData.cursor(colNames, filterExp, ctx);
					} else {
						// Example: parallel 3 builds segment cursors 1/3, 2/3 and 3/3, combined
						// into one MultipathCursors.
						ICursor[] icurs = new ICursor[parallel];
						int len = icurs.length;
						for (int i = 0; i < len; i++) {
							icurs[i] = tableMetaData.cursor(colNames, filterExp, ctx, i + 1, parallel);
						}
						icur = new MultipathCursors(icurs, ctx);
					}
				} else {
					// An index cursor is not segmented; every path wraps the same cursor in a
					// SyncCursor, so the paths share its rows.
					icur = tableMetaData.icursor(colNames, filterExp, indexName, ctx);
					if (parallel > 1) {
						ICursor[] icurs = new ICursor[parallel];
						for (int i = 0; i < parallel; i++) {
							icurs[i] = new SyncCursor(icur);
						}
						icur = new MultipathCursors(icurs, ctx);
					}
				}
				
				if (icur != null) {
					// Projects the raw columns to one computed value per field, named by the field
					// names.
					icur.addOperation(new New(exps, cols, null), ctx);
				}
		
				// pseudo field handling
				if (!pseudoFieldList.isEmpty()) {
					Expression[] newExps = new Expression[fieldList.size() + pseudoFieldList.size()];
					String[] newCols = new String[fieldList.size() + pseudoFieldList.size()];
					for (int i = 0; i < fieldList.size(); i++) {
						Field field = fieldList.get(i);
						newExps[i] = new Expression(String.format("#%d", i + 1));
						newCols[i] = field.getName();
					}
					// Pseudo field columns start after the sz field columns.
					int sz = fieldList.size();
					for (int j = sz; j < sz + pseudoFieldList.size(); j++) {
						PseudoField pseudoField = pseudoFieldList.get(j - sz);
						String source = pseudoField.getSource();
						Map<String, String> n2cMap = 
							new LinkedHashMap<>();
						for (int k = 0; k < fieldList.size(); k++) {
							Field field = fieldList.get(k);
							n2cMap.put(field.getName(), "#" + (k + 1));
						}
						source = ExpressionTranslator.translateExp(
							source, n2cMap);
						newExps[j] = new Expression(source);
						newCols[j] = pseudoField.getName();
					}
					if (icur != null) {
						icur.addOperation(new New(newExps, newCols, null), ctx);
					}
				}
			}
			
			// The column layout matches the cursor output: fields, then pseudo fields. The primary
			// key is made of the selected fields marked primary, so it may be empty.
			String[] cols = new String[fieldList.size() + pseudoFieldList.size()];
			List<String> pkList = new ArrayList<String>();
			
			int sz = fieldList.size();
			for (int i = 0; i < cols.length; i++) {
				if (i < sz) {
					Field field = fieldList.get(i);
					cols[i] = field.getName();
					if (field.isPrimary())
						pkList.add(cols[i]);
				} else {
					PseudoField pseudoField = pseudoFieldList.get(i - sz);
					cols[i] = pseudoField.getName();
				}
			}
			
			DataStruct ds = new DataStruct(cols);
			String[] pks = new String[pkList.size()];
			pkList.toArray(pks);
			ds.setPrimary(pks);
			// Any previous content of the caller's list is discarded.
			dsList.clear();
			dsList.add(ds);
			
		} else { // pseudo table

			// Relies on the single field that setFieldList requires of a pseudo table; that field
			// is both the only column and the key.
			icur = null;

			String[] cols = new String[1];
			cols[0] = fieldList.get(0).getName();
			DataStruct ds = new DataStruct(cols);
			ds.setPrimary(cols);
			dsList.clear();
			dsList.add(ds);
		}

		return icur;
	}
	
	// 用字段的名称获得字段
	public Field getFieldByName(String fieldName) {
		// Every lookup below is a linear, case-insensitive search that returns the first match, or
		// null when nothing matches.
		for (Field field : fieldList) {
			if (field.getName().equalsIgnoreCase(fieldName))
				return field;
		}

		return null;
	}
	
	// 用外键的名称获得外键
	public ForeignKey getForeignKeyByName(String fkName) {
		for (ForeignKey fk : foreignKeyList) {
			if (fk.getName().equalsIgnoreCase(fkName))
				return fk;
		}

		return null;
	}
	
	// 用虚字段的名称获得虚字段
	public PseudoField getPseudoFieldByName(String pfName) {
		for (PseudoField pf : pseudoFieldList) {
			if (pf.getName().equalsIgnoreCase(pfName))
				return pf;
		}

		return null;
	}
	
	// 用基表的名称获得基表
	public BaseTable getBaseTableByName(String btName) {
		for (BaseTable bt : baseTableList) {
			if (bt.getTableName().equalsIgnoreCase(btName))
				return bt;
		}
		
		return null;
	}
	
	// 用层与表的名称获得层与表
	public LevelTable getLevelTableByName(String ltName) {
		for (LevelTable lt : levelTableList) {
			if(lt.getTableName().equalsIgnoreCase(ltName))
				return lt;
		}

		return null;
	}
	
	public Field getPKFieldByName(String pkFieldName) {
		for (Field pkf : pkFieldList) {
			if (pkf.getName().equalsIgnoreCase(pkFieldName))
				return pkf;
		}
		
		return null;
	}
	
	public ForeignKey getForeignKeyRefByName(String fkRefName) {
		for (ForeignKey fkRef : foreignKeyRefList) {
			if (fkRef.getName().equalsIgnoreCase(fkRefName))
				return fkRef;
		}
		
		return null;
	}
	
	public Table getAnnexTableByName(String atName) {
		for (Table at : annexTableList) {
			if (at.getName().equalsIgnoreCase(atName))
				return at;
		}
		
		return null;
	}
	
	public Table getDetailTableByName(String dtName) {
		for (Table dt : detailTableList) {
			if (dt.getName().equalsIgnoreCase(dtName))
				return dt;
		}
		
		return null;
	}
	
	public Table getMasterTableByName(String mtName) {
		for (Table mt : masterTableList) {
			if (mt.getName().equalsIgnoreCase(mtName))
				return mt;
		}
		
		return null;
	}
	
	public Table getForeignKeyTableByName(String fktName) {
		for (Table fkt : foreignKeyTableList) {
			if (fkt.getName().equalsIgnoreCase(fktName))
				return fkt;
		}
		
		return null;
	}
	
	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	public void setParamsFromJson(JSONObject jo) {
		// Each list is read inside its own try block. When a key is missing or unreadable,
		// getJSONArray throws and the existing list is kept. An element failing partway leaves the
		// list cleared and partly refilled.
		if(jo == null) return;
		
		try {
			// Lists are cleared and refilled in place, so references held to the old lists see the
			// new content.
			JSONArray ja = jo.getJSONArray("baseTableList");
			if(ja != null) {
				baseTableList.clear();
				for(int i=0;i<ja.length();i++) {
					BaseTable bt = new BaseTable(logicMetaData);
					bt.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					baseTableList.add(bt);
				}
			}
		} catch(Exception ex) {}

		dimType = JsonUtils.getInt(jo, "dimType");

		try {
			JSONArray ja = jo.getJSONArray("fieldList");
			if(ja != null) {
				fieldList.clear();
				for(int i=0;i<ja.length();i++) {
					Field fd = new Field(logicMetaData);
					fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					fieldList.add(fd);
				}
			}
		} catch(Exception ex) {}

		fileName = JsonUtils.getString(jo, "fileName");

		try {
			JSONArray ja = jo.getJSONArray("fkList");
			if(ja != null) {
				foreignKeyList.clear();
				for(int i=0;i<ja.length();i++) {
					ForeignKey fk = new ForeignKey(logicMetaData);
					fk.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					foreignKeyList.add(fk);
				}
			}
		} catch(Exception ex) {}

		name = JsonUtils.getString(jo, "name");

		try {
			JSONArray ja = jo.getJSONArray("pkNameList");
			if(ja != null) {
				pkNameList.clear();
				for(int i=0;i<ja.length();i++) {
					// A key name that cannot be read as a string is printed and skipped, and the
					// rest are still read.
					try {
						pkNameList.add(ja.getString(i));
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch(Exception ex) {}

		try {
			JSONArray ja = jo.getJSONArray("pseudoFieldList");
			if(ja != null) {
				pseudoFieldList.clear();
				for(int i=0;i<ja.length();i++) {
					PseudoField pf = new PseudoField(logicMetaData);
					pf.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					pseudoFieldList.add(pf);
				}
			}
		} catch(Exception ex) {}

		source = JsonUtils.getString(jo, "source");

		// The type is assigned directly and last, so the type checks in the setters are not
		// applied to loaded values.
		type = JsonUtils.getInt(jo, "type");
	}

	/**
	 * Writes the same keys that setParamsFromJson reads, with the foreign keys under "fkList".
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		JsonUtils.setList(jo, "baseTableList", baseTableList);
		jo.put("dimType", dimType);
		JsonUtils.setList(jo, "fieldList", fieldList);
		jo.put("fileName", fileName);
		JsonUtils.setList(jo, "fkList", foreignKeyList);
		jo.put("name", name);
		JsonUtils.setList(jo, "pkNameList", pkNameList);
		JsonUtils.setList(jo, "pseudoFieldList", pseudoFieldList);
		jo.put("source", source);
		jo.put("type", type);
		return jo.toString();
	}
	
	/**
	 * Null until getCursor has opened the group table for a real table, and afterwards the table
	 * from the most recent call.
	 */
	public TableMetaData getTableMetaData() {
		return tableMetaData;
	}
}
