package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MultipathCursors;
import com.brirotec.dm.cursor.SyncCursor;
import com.brirotec.dm.op.New;
import com.brirotec.dm.query.dql.ColumnExpression;
import com.brirotec.dm.query.dql.Token;
import com.brirotec.dm.query.dql.Tokenizer;
import com.brirotec.dm.query.utils.ExpressionTranslator;
import com.brirotec.dm.query.utils.JsonUtils;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.expression.Expression;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table extends GenericTable implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;

	/**
	 * 对象类名
	 */
	public final transient String className = Table.class.getName();

	/**
	 * 未指定
	 */
	public static final int DIM_DEFAULT = 0;

	/**
	 * 年
	 */
	public static final int DIM_Y = 1;

	/**
	 * 月
	 */
	public static final int DIM_M = 2;

	/**
	 * 日
	 */
	public static final int DIM_D = 3;

	/**
	 * 年月
	 */
	public static final int DIM_YM = 4;

	/**
	 * 年月日
	 */
	public static final int DIM_YMD = 5;

	/**
	 * 年月日时分秒
	 */
	public static final int DIM_YMD_HMIS = 6;

	/**
	 * 实表
	 */
	public static final int T_REAL = 0;

	/**
	 * 伪表
	 */
	public static final int T_PSEUDO = 1;

	/**
	 * 基表集合
	 */
	private List<BaseTable> baseTableList = new ArrayList<BaseTable>();

	/**
	 * 时间维类型
	 */
	private int dimType = Table.DIM_DEFAULT;

	/**
	 * 真实字段集合
	 */
	private List<Field> fieldList = new ArrayList<Field>();

	/**
	 * 组表名
	 */
	private String fileName = "";

	/**
	 * 外键集合
	 */
	private List<ForeignKey> fkList = new ArrayList<ForeignKey>();

	/**
	 * 表名
	 */
	private String name = "";

	/**
	 * 主键(字段名列表)
	 */
	private List<String> pkNameList = new ArrayList<String>();

	/**
	 * 伪字段集合
	 */
	private List<PseudoField> pseudoFieldList = new ArrayList<PseudoField>();

	/**
	 * 指定附表名
	 */
	private String source = "";

	/**
	 * 表类型
	 */
	private int type = Table.T_PSEUDO;

	/**
	 * 表元数据
	 */
	private transient TableMetaData tableMeta = null;

	/**
	 * 是否维表
	 */
	private transient boolean isDim = false;

	/**
	 * 是否孤立维表
	 */
	private transient boolean isIsolatedDim = false;

	/**
	 * 支持层次维的伪表列表
	 */
	private transient List<LevelTable> levelTableList = new ArrayList<LevelTable>();

	/**
	 * 主键列表
	 */
	private transient List<Field> pkList = new ArrayList<Field>();

	/**
	 * 外键引用列表
	 */
	private transient List<ForeignKey> fkRefList = new ArrayList<ForeignKey>();

	/**
	 * 附表列表
	 */
	private transient List<Table> annexTableList = new ArrayList<Table>();

	/**
	 * 主表列表
	 */
	private transient List<Table> masterTableList = new ArrayList<Table>();

	/**
	 * 子表列表
	 */
	private transient List<Table> detailTableList = new ArrayList<Table>();

	/**
	 * 外键表列表
	 */
	private transient List<Table> foreignKeyTableList = new ArrayList<Table>();

	/**
	 * 广义外键(外键，逻辑外键，层次维引用)列表
	 */
	private transient List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>();
	
	/**
	 * 广义字段列表
	 */
	private transient List<List<Object>> genericFieldList = new ArrayList<List<Object>>();

	/**
	 * 逻辑元数据对象
	 */
	private transient LogicMetaData lmd = null;

	/**
	 * 表数据是否在内存
	 */
	private transient boolean isMemory = false;

	/**
	 * 表行数
	 */
	private transient long rowCount = -1;

	/* *
	 * 存放表中外层伪字段, 键为PseudoField, 值为按本表名补全后的字段Token
	 * list
	 */
	private transient Map<PseudoField, List<Token[]>> outerPseudoField2TokenListMap = null;

	/**
	 * 构造函数
	 */
	public Table() {
		super();
	}

	/**
	 * 构造函数
	 * 
	 * @param lmd 逻辑元数据对象
	 */
	public Table(LogicMetaData lmd) {
		super();
		this.lmd = lmd;
	}

	/**
	 * 获取基表集合
	 * 
	 * @return List<BaseTable>
	 */
	public List<BaseTable> getBaseTableList() {
		return baseTableList;
	}

	/**
	 * 获取时间维类型
	 * 
	 * @return int
	 */
	public int getDimType() {
		return dimType;
	}

	/**
	 * 获取字段集合
	 * 
	 * @return List<Field>
	 */
	public List<Field> getFieldList() {
		return fieldList;
	}

	/**
	 * 获取组表名
	 * 
	 * @return String
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 获取外键集合
	 * 
	 * @return List<ForeignKey>
	 */
	public List<ForeignKey> getForeignKeyList() {
		return fkList;
	}

	/**
	 * 获取表名
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取主键
	 * 
	 * @return List<String>
	 */
	public List<String> getPK() {
		return pkNameList;
	}

	/**
	 * 获取伪字段集合
	 * 
	 * @return List<PseudoField>
	 */
	public List<PseudoField> getPseudoFieldList() {
		return pseudoFieldList;
	}

	/**
	 * 获取指定附表名
	 * 
	 * @return String
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 获取表类型
	 * 
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * 设置基表集合
	 * 
	 * @param btl List<BaseTable>
	 */
	public void setBaseTableList(List<BaseTable> btl) {
		baseTableList = btl;
	}

	/**
	 * 设置时间维类型
	 * 
	 * @param dimType int
	 */
	public void setDimType(int dimType) {
		this.dimType = dimType;
	}

	/**
	 * 设置字段集合
	 * 
	 * @param fl List<Field>
	 */
	public void setFieldList(List<Field> fl) {
		fieldList = fl;
	}

	/**
	 * 设置组表名
	 * 
	 * @param fileName String
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 设置外键集合
	 * 
	 * @param fkl List<ForeignKey>
	 */
	public void setForeignKeyList(List<ForeignKey> fkl) {
		fkList = fkl;
	}

	/**
	 * 设置表名
	 * 
	 * @param name String
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置主键
	 * 
	 * @param pkl List<String>
	 */
	public void setPK(List<String> pkl) {
		pkNameList = pkl;
	}

	/**
	 * 设置伪字段集合
	 * 
	 * @param pfl List<PseudoField>
	 */
	public void setPseudoFieldList(List<PseudoField> pfl) {
		pseudoFieldList = pfl;
	}

	/**
	 * 设置指定附表名
	 * 
	 * @param s String
	 */
	public void setSource(String s) {
		this.source = s;
	}

	/**
	 * 设置表类型
	 * 
	 * @param type int
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取支持层次维的伪表列表
	 * 
	 * @return List<LevelTable>
	 */
	public List<LevelTable> getLevelTableList() {
		return levelTableList;
	}

	/**
	 * 设置支持层次维的伪表列表
	 * 
	 * @param ltl List<LevelTable>
	 */
	void setLevelTableList(List<LevelTable> ltl) {
		levelTableList = ltl;
	}

	/**
	 * 获取主键列表
	 * 
	 * @return List<Field>
	 */
	public List<Field> getPKFieldList() {
		return pkList;
	}

	/**
	 * 设置主键列表
	 * 
	 * @param pkfl List<Field>
	 */
	void setPKFieldList(List<Field> pkfl) {
		pkList = pkfl;
	}

	/**
	 * 获取附表列表
	 * 
	 * @return List<Table>
	 */
	public List<Table> getAnnexTableList() {
		return annexTableList;
	}

	/**
	 * 设置附表列表
	 * 
	 * @param atl List<Table>
	 */
	void setAnnexTableList(List<Table> atl) {
		annexTableList = atl;
	}

	/**
	 * 获取主表列表
	 * 
	 * @return List<Table>
	 */
	public List<Table> getMasterTableList() {
		return masterTableList;
	}

	/**
	 * 设置主表列表
	 * 
	 * @param mtl List<Table>
	 */
	void setMasterTableList(List<Table> mtl) {
		masterTableList = mtl;
	}

	/**
	 * 获取子表列表
	 * 
	 * @return List<Table>
	 */
	public List<Table> getDetailTableList() {
		return detailTableList;
	}

	/**
	 * 设置子表列表
	 * 
	 * @param dtl List<Table>
	 */
	void setDetailTableList(List<Table> dtl) {
		detailTableList = dtl;
	}

	/**
	 * 获取外键表列表
	 * 
	 * @return List<Table>
	 */
	public List<Table> getForeignKeyTableList() {
		return foreignKeyTableList;
	}

	/**
	 * 设置外键表列表
	 * 
	 * @param fktl List<Table>
	 */
	void setForeignKeyTableList(List<Table> fktl) {
		foreignKeyTableList = fktl;
	}

	/**
	 * 获取广义外键(为外键，逻辑外键，层次维引用)列表
	 * 
	 * @return List<List<Object>>
	 */
	public List<List<Object>> getGenericForeignKeyList(int degree) {
		if (degree == 1) {
			if (this.lmd == null) {
				throw new RQException("元数据对象为空值，无法遍历子表");
			}
			if (!this.lmd.getReady()) {
				throw new RQException("元数据分析未执行，无法遍历子表");
			}
			return genericForeignKeyList;
		} else {
			return this.browseGenericForeignKeys(true, degree, 0);
		}
	}

	/**
	 * 设置广义外键(为外键，逻辑外键，层次维引用)列表
	 * 
	 * @param gfkl List<List<Object>>
	 */
	void setGenericForeignKeyList(List<List<Object>> gfkl) {
		genericForeignKeyList = gfkl;
	}

	/**
	 * 获取广义字段列表
	 * 
	 * @return List<List<Object>>
	 */
	public List<List<Object>> getGenericFieldList(int degree) {
		if (degree == 1) {
			if (this.lmd == null) {
				throw new RQException("元数据对象为空值，无法遍历子表");
			}
			if (!this.lmd.getReady()) {
				throw new RQException("元数据分析未执行，无法遍历子表");
			}
			return genericFieldList;
		} else {
			List<List<Object>> genericFieldList = this.browseGenericFields(degree);
			
			return genericFieldList;
		}
	}

	/**
	 * 设置广义字段列表
	 * 
	 * @param gfl List<List<Object>>
	 */
	void setGenericFieldList(List<List<Object>> gfl) {
		genericFieldList = gfl;
	}

	/**
	 * 获取外键引用列表
	 * 
	 * @return List<ForeignKey>
	 */
	public List<ForeignKey> getForeignKeyRefList() {
		return fkRefList;
	}

	/**
	 * 设置外键引用列表
	 * 
	 * @param fkl List<ForeignKey>
	 */
	void setForeignKeyRefList(List<ForeignKey> fkl) {
		fkRefList = fkl;
	}

	/**
	 * 判断自身是否维表
	 * 
	 * @return boolean
	 */
	public boolean isDim() {
		isDim = false;
		if (pkList.size() == 1 && pkList.get(0).getForeignKeyList().isEmpty()) {
			isDim = true;
		}
		return isDim;
	}

	/**
	 * 判断自身是否孤立维表
	 * 
	 * @return boolean
	 */
	public boolean isIsolatedDim() {
		isIsolatedDim = false;
		if (this.isDim() && fkRefList.isEmpty()) {
			List<LevelFunction> lvfList = pkList.get(0).getLevelFunctionList();
			List<LevelFunction> lvfrList = pkList.get(0).getLevelFunctionRefList();
			if (lvfList.isEmpty() && lvfrList.isEmpty()) {
				isIsolatedDim = true;
			}
		}
		return isIsolatedDim;
	}

	/**
	 * 获取同维表列表(内部调用)
	 * 
	 * @param sameDimTableList(同维表列表)
	 * @return List<Table>
	 */
	List<Table> browseSameDimTables(List<Table> sameDimTableList) {
		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历同维表");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历同维表");
		}
		if (sameDimTableList == null) {
			throw new RQException("查询同维表内部调用错误");
		}
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		if (!sameDimTableList.contains(this)) {
			tableList.add(this);
		}
		if (!pkList.isEmpty()) {
			for (ForeignKey foreign : fkList) {
				Table refTable = foreign.getRefTable();
				if (!sameDimTableList.contains(refTable)) {
					if (!tableList.contains(refTable)) {
						if (foreign.equalFields(pkList)) {
							tableList.add(refTable);
						}
					}
				}
			}
			for (ForeignKey foreign : fkRefList) {
				Table table = foreign.getTable();
				if (!sameDimTableList.contains(table)) {
					if (!tableList.contains(table)) {
						if (foreign.equalFields(foreign.getTable().getPKFieldList())) {
							tableList.add(table);
						}
					}
				}
			}
		}
		resultList.addAll(sameDimTableList);
		resultList.addAll(tableList);
		for (Table table : tableList) {
			resultList = table.browseSameDimTables(resultList);
		}
		return resultList;
	}

	/**
	 * 获取主表列表(内部调用)
	 * 
	 * @param masterTableList(主表列表)
	 * @return List<Table>
	 */
	List<Table> browseMasterTables(List<Table> masterTableList) {
		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历主表");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历主表");
		}
		if (masterTableList == null) {
			throw new RQException("查询主表内部调用错误");
		}
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		if (!this.pkList.isEmpty()) {
			List<Table> sameDimTableList = new ArrayList<>();
			sameDimTableList = this.browseSameDimTables(sameDimTableList);
			for (Table sameDimTable : sameDimTableList) {
				List<Field> pkList = sameDimTable.getPKFieldList();
				List<ForeignKey> fkList = sameDimTable.getForeignKeyList();
				for (ForeignKey foreign : fkList) {
					if (pkList.size() > foreign.getFieldList().size()) {
						// 外键字段全部为主键字段时，引用表为主表
						boolean allPrimary = true;
						for (Field field : foreign.getFieldList()) {
							if (!field.isPrimary()) {
								allPrimary = false;
								break;
							}
						}
						if (allPrimary) {
							Table refTable = foreign.getRefTable();
							if (!masterTableList.contains(refTable)) {
								if (!tableList.contains(refTable)) {
									tableList.add(refTable);
								}
							}
						}
					}
				}
				if (pkList.size() == 1) {
					Field dimField = pkList.get(0).getDim();
					if (dimField != null) {
						List<LevelFunction> levelList = dimField.getLevelFunctionList();
						for (LevelFunction level : levelList) {
							Table desDim = level.getDestDim().getTable();
							if (!masterTableList.contains(desDim)) {
								if (!tableList.contains(desDim)) {
									tableList.add(desDim);
								}
							}
						}
					}
				}
			}
			List<Table> tempList = new ArrayList<Table>();
			tempList.addAll(tableList);
			for (Table masterTable : tableList) {
				tempList = masterTable.browseSameDimTables(tempList);
			}
			tableList = tempList;
			resultList.addAll(masterTableList);
			for (Table table : tableList) {
				if (!resultList.contains(table)) {
					resultList.add(table);
				}
			}
			for (Table masterTable : tableList) {
				resultList = masterTable.browseMasterTables(resultList);
			}
		}
		return resultList;
	}

	/**
	 * 查找子表（内部调用）
	 * 
	 * @param detailTableList
	 * @return List<Table>
	 */
	List<Table> browseDetailTables(List<Table> detailTableList) {
		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历子表");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历子表");
		}
		if (detailTableList == null) {
			throw new RQException("查询子表内部调用错误");
		}
		List<Table> tableList = new ArrayList<Table>();
		List<Table> resultList = new ArrayList<Table>();
		if (!this.pkList.isEmpty()) {
			List<Table> sameDimTableList = new ArrayList<>();
			sameDimTableList = this.browseSameDimTables(sameDimTableList);
			for (Table sameDimTable : sameDimTableList) {
				List<ForeignKey> fkRefList = sameDimTable.getForeignKeyRefList();
				for (ForeignKey foreign : fkRefList) {
					if (foreign.getTable().getPKFieldList().size() > foreign.getFieldList().size()) {
						// 外键字段全部为主键字段时，所属表为子表
						boolean allPrimary = true;
						for (Field field : foreign.getFieldList()) {
							if (!field.isPrimary()) {
								allPrimary = false;
								break;
							}
						}
						if (allPrimary) {
							Table table = foreign.getTable();
							if (!detailTableList.contains(table)) {
								if (!tableList.contains(table)) {
									tableList.add(table);
								}
							}
						}
					}
				}
				if (sameDimTable.isDim()) {
					for (LevelFunction level : sameDimTable.getPKFieldList().get(0).getLevelFunctionRefList()) {
						Table srcDim = level.getSrcDim().getTable();
						if (!detailTableList.contains(srcDim)) {
							if (!tableList.contains(srcDim)) {
								tableList.add(srcDim);
							}
						}
					}
				}
			}
			List<Table> tempList = new ArrayList<Table>();
			tempList.addAll(tableList);
			for (Table detailTable : tableList) {
				tempList = detailTable.browseSameDimTables(tempList);
			}
			tableList = tempList;
			resultList.addAll(detailTableList);
			for (Table table : tableList) {
				if (!resultList.contains(table)) {
					resultList.add(table);
				}
			}
			for (Table detailTable : tableList) {
				resultList = detailTable.browseDetailTables(resultList);
			}
		}
		return resultList;
	}

	/**
	 * 查找外键表（内部调用）
	 * 
	 * @return Table列表
	 */
	List<Table> browseForeignKeyTables() {
		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历外键表");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历外键表");
		}
		List<Table> sameDimTableList = new ArrayList<>();
		sameDimTableList = this.browseSameDimTables(sameDimTableList);
		List<Table> foreignTableList = new ArrayList<>();
		for (Table table : sameDimTableList) {
			List<ForeignKey> foreignList = table.getForeignKeyList();
			for (ForeignKey foreign : foreignList) {
				Table foreignTable = foreign.getRefTable();
				if (!sameDimTableList.contains(foreignTable)) {
					foreignTableList.add(foreignTable);
				}
			}
		}
		List<Table> resultList = new ArrayList<>();
		resultList.addAll(foreignTableList);
		for (Table table : foreignTableList) {
			resultList = table.browseSameDimTables(resultList);
		}
		return resultList;
	}

	/**
	 * 查找广义外键(为外键，逻辑外键，层次维引用)列表
	 * 
	 * @return List<List<Object>> (第一个为自身对象Table，（第二个为广义引用，）第三个为本外键对象)
	 */
	List<List<Object>> browseGenericForeignKeys(boolean firstBrowse, int degree, int count) {

		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历广义外键");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历广义外键");
		}
		List<List<Object>> resultList = new ArrayList<>();
		if (degree < count) {
			return resultList;
		}
		List<Table> sameDimTableList = new ArrayList<>();
		if (degree > 0) {
			sameDimTableList = this.browseSameDimTables(sameDimTableList);
		} else if (degree == 0) {
			sameDimTableList.add(this);
		} else {
			StringBuffer msg = new StringBuffer();
			msg.append("degree must not be smaller than zero!" + "\n");
			throw new RQException(msg.toString());
		}
		count = (count == 0 ? 1 : count);
		Map<Table, List<List<Object>>> tableLinkListMap = new LinkedHashMap<>();
		for (Table table : sameDimTableList) {
			for (ForeignKey foreign : table.getForeignKeyList()) {
				List<Object> link = new ArrayList<>();
				if (firstBrowse) {
					link.add(this);
				}
				link.add(foreign);
				Table refTable = foreign.getRefTable();
				if (!foreign.equalFields(table.getPKFieldList())) {
					List<List<Object>> linkList = tableLinkListMap.get(refTable);
					if (linkList == null) {
						linkList = new ArrayList<>();
						tableLinkListMap.put(refTable, linkList);
					}
					linkList.add(link);
					resultList.add(link);
				}
			}
			if (table.isDim()) {
				for (LevelFunction level : table.getPKFieldList().get(0).getLevelFunctionList()) {
					List<Object> link = new ArrayList<>();
					if (firstBrowse) {
						link.add(this);
					}
					link.add(level.getSrcDim());
					link.add(level);
					Table refTable = level.getRefTable();
					List<List<Object>> linkList = tableLinkListMap.get(refTable);
					if (linkList == null) {
						linkList = new ArrayList<>();
						tableLinkListMap.put(refTable, linkList);
					}
					linkList.add(link);
					resultList.add(link);
				}
			}
		}

		for (Table refTable : tableLinkListMap.keySet()) {
			List<List<Object>> newLinkList = refTable.browseGenericForeignKeys(false, degree, count + 1);
			for (List<Object> newLink : newLinkList) {
				List<List<Object>> linkList = tableLinkListMap.get(refTable);
				for (List<Object> link : linkList) {
					List<Object> resultlink = new ArrayList<>();
					resultlink.addAll(link);
					resultlink.addAll(newLink);
					resultList.add(resultlink);
				}
			}
		}

		return resultList;
	}

	/**
	 * 查找广义字段列表
	 * 
	 * @return List<List<Object>> (第一个为参考表Table，第二个为字段不一定是本身外键）的广义外键，第三个是字段) / （第一个为参考表Table，第二个是字段）
	 */
	List<List<Object>> browseGenericFields(int degree) {
		if (this.lmd == null) {
			throw new RQException("元数据对象为空值，无法遍历广义字段");
		}
		if (!this.lmd.getReady()) {
			throw new RQException("元数据分析未执行，无法遍历广义字段");
		}
		List<List<Object>> genericFieldList = new ArrayList<>();
		List<Table> tableList = new ArrayList<>();
		if (degree > 0) {
			tableList = this.browseSameDimTables(tableList);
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
				genericFieldList.add(link);
			}
			for (PseudoField pseudoField : table.getPseudoFieldList()) {
				List<Object> link = new ArrayList<>();
				link.add(this);
				link.add(pseudoField);
				genericFieldList.add(link);
			}
		}
		
		List<List<Object>> genericForeignList = browseGenericForeignKeys(true, degree, 2);
		for (List<Object> genericForeign : genericForeignList) {
			GenericForeignKey generic = (GenericForeignKey) genericForeign.get(genericForeign.size() - 1);
			Table refTable = (Table) generic.getRefTable();
			List<Table> annexTableList = new ArrayList<>();
			annexTableList = refTable.browseSameDimTables(annexTableList);
			for (Table table : annexTableList) {
				for (Field field : table.getFieldList()) {
					List<Object> link = new ArrayList<>();
					link.addAll(genericForeign);
					if (generic instanceof ForeignKey) {
						link.add(field);
					} else if (generic instanceof LevelFunction) {
						LevelFunction level = (LevelFunction) generic;
						if (!field.equals(level.getDestDim())) {
							link.add(field);
						}
					}
					genericFieldList.add(link);
				}
				for (Field pseudoField : table.getPseudoFieldList()) {
					List<Object> link = new ArrayList<>();
					link.addAll(genericForeign);
					if (generic instanceof ForeignKey) {
						link.add(pseudoField);
					} else if (generic instanceof LevelFunction) {
						LevelFunction level = (LevelFunction) generic;
						if (!pseudoField.equals(level.getDestDim())) {
							link.add(pseudoField);
						}
					}
					genericFieldList.add(link);
				}
			}
		}
		return genericFieldList;
	}

	/**
	 * 获取表数据游标
	 * 
	 * @param ctx        计算上下文
	 * @param fieldNames 字段名数组
	 * @param parallel   并行数
	 * @return ICursor
	 */
	public ICursor getCursor(Context ctx, String[] fieldNames, int parallel, List<DataStruct> dsList, String filter,
			Table fromOnlyTable) {
		ICursor icur = null;

		if (type == T_REAL) {
			if (this.fieldList.isEmpty()) {
				throw new RQException("表中没有字段对象");
			}
			if (dsList == null) {
				throw new RQException("DataStruct保存对象为空");
			}

			if (parallel <= 0)
				throw new RQException("并行数不可以小于或等于0");

			// 字段
			List<Field> fieldList = null;
			List<PseudoField> pseudoFieldList = null;
			if (fieldNames != null && fieldNames.length != 0) {
				fieldList = new ArrayList<Field>();
				pseudoFieldList = new ArrayList<PseudoField>();
				for (String fieldName : fieldNames) {
					boolean isExist = false;
					for (Field field : this.fieldList) {
						if (field.getName().equalsIgnoreCase(fieldName)) {
							isExist = true;
							fieldList.add(field);
							break;
						}
					}
					if (!isExist) {
						for (PseudoField pseudoField : this.pseudoFieldList) {
							if (pseudoField.getName().equalsIgnoreCase(fieldName)) {
								isExist = true;
								pseudoFieldList.add(pseudoField);
								break;
							}
						}
					}
					if (!isExist) {
						throw new RQException("字段名[" + fieldName + "]在表中并不存在");
					}
				}
			} else {
				fieldList = this.fieldList;
				pseudoFieldList = this.pseudoFieldList;
			}

			if (!pseudoFieldList.isEmpty() && outerPseudoField2TokenListMap == null) {
				this.checkAllPseudoFields();
			}

			// 如果存在伪字段，把它们的标准表达式涉及到的所有真实字段都加入
			if (!pseudoFieldList.isEmpty()) {
				for (int i = 0; i < pseudoFieldList.size(); i++) {
					PseudoField pseudoField = pseudoFieldList.get(i);
					if (!outerPseudoField2TokenListMap.containsKey(pseudoField)) {
						String pseudoFieldSource = pseudoField.getSource();

						Map<String, String> stdMap = new LinkedHashMap<String, String>(); // 第一个为表达式中真实字段实际名，第二个为标准表达式中字段名称
						for (int k = 0; k < fieldList.size(); k++) {
							String fieldName = (fieldList.get(k)).getName();
							stdMap.put(fieldName, fieldName);
						}

						pseudoFieldSource = ExpressionTranslator.translateExp(pseudoFieldSource, stdMap); // 将伪字段的真实表达式转换为标准表达式

						for (int k = 0; k < this.fieldList.size(); k++) {
							Field field = this.fieldList.get(k);
							String fieldName = field.getName();
							if (pseudoFieldSource.indexOf(fieldName) != -1 && !fieldList.contains(field)) {
								fieldList.add(field);
							}
						}
					}
				}
			}

			FileObject fileObject = new FileObject(fileName, null, "s", ctx); // 找到组表文件
			if (!fileObject.isExists()) {
				throw new RQException("组表文件不存在");
			}

			String[] colNames = null;
			try {
				GroupTable groupTable = GroupTable.createGroupTable(fileObject.getLocalFile().getFile(), ctx);

				if (!StringUtils.isValidString(this.source)) {
					tableMeta = groupTable.getBaseTable();
					colNames = tableMeta.getColNames();
				} else {
					List<String> tempList = new ArrayList<String>();
					tableMeta = groupTable.getBaseTable();
					tempList.addAll(Arrays.asList(tableMeta.getColNames()));
					tableMeta = tableMeta.getAnnexTable(this.source);
					tempList.addAll(Arrays.asList(tableMeta.getColNames()));
					colNames = new String[tempList.size()];
					tempList.toArray(colNames);
				}
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			}

			if (fromOnlyTable == null || fromOnlyTable.equals(this)) {
				// 过滤条件
				if (filter != null) {
					if (!filter.isEmpty()) {
						Map<String, String> n2cMap = new LinkedHashMap<String, String>(); // 第一个为标准表达式中字段名称，第二个为组表文件中字段名称
						for (PseudoField pseudoField : pseudoFieldList) {
							n2cMap.put(pseudoField.getName(), "(" + pseudoField.getSource() + ")");
						}
						filter = ExpressionTranslator.translateExp(filter, n2cMap);
						n2cMap.clear();
						for (Field field : fieldList) {
							n2cMap.put(field.getName(), "(" + field.getSource() + ")");
						}
						filter = ExpressionTranslator.translateExp(filter, n2cMap);

					} else {
						filter = null;
					}
				}

				// 字段
				List<String> colNameList = new ArrayList<String>();
				if (colNames != null) {
					for (int i = 0; i < fieldList.size(); i++) {
						Field field = fieldList.get(i);
						String fieldSource = field.getSource();
						Map<String, String> stdMap = new LinkedHashMap<String, String>(); // 第一个为表达式中真实字段实际名，第二个为标准表达式中字段名称
						for (int k = 0; k < colNames.length; k++) {
							String colName = colNames[k];
							stdMap.put(colName, colName);
						}
						// 将字段的真实表达式转换为标准表达式（真实字段实际名）
						fieldSource = ExpressionTranslator.translateExp(fieldSource, stdMap);
						for (int k = 0; k < colNames.length; k++) {
							String colName = colNames[k];
							if (fieldSource.indexOf(colName) != -1 && !colNameList.contains(colName)) {
								colNameList.add(colName);
							}
						}
					}
					colNames = new String[colNameList.size()];
					colNameList.toArray(colNames);

					// 创建字段表达式
					Expression[] exps = new Expression[fieldList.size()];
					String[] cols = new String[fieldList.size()];
					for (int i = 0; i < fieldList.size(); i++) {
						Field field = fieldList.get(i);
						String fieldSource = field.getSource();
						Map<String, String> n2cMap = new LinkedHashMap<String, String>(); // 第一个为表达式中真实字段实际名，第二个为组表文件中字段名称
						for (int k = 0; k < colNames.length; k++) {
							String colName = colNames[k];
							n2cMap.put(colName, "#" + (k + 1));
						}
						// 将字段的真实表达式转换为标准表达式（#+真实字段数组中字段真实表达式所对应的下标）
						fieldSource = ExpressionTranslator.translateExp(fieldSource, n2cMap);
						exps[i] = new Expression(fieldSource);
						cols[i] = field.getName();
					}

					// 索引
					Expression filterExp = null;
					String indexName = null;
					if (filter != null) {
						filterExp = new Expression(filter);
						String[] indexFields = TableMetaData.getExpFields(filterExp, colNames);
						if (indexFields != null) {
							indexName = tableMeta.chooseIndex(indexFields);
						}
						// 过滤exp
						if (indexName == null) {
							Map<String, String> n2cMap = new LinkedHashMap<String, String>(); // 第一个为表达式中真实字段实际名，第二个为组表文件中字段名称
							for (int k = 0; k < colNames.length; k++) {
								String colName = colNames[k];
								n2cMap.put(colName, "#" + (k + 1));
							}
							// 将字段的真实表达式转换为标准表达式（#+真实字段数组中字段真实表达式所对应的下标）
							filter = ExpressionTranslator.translateExp(filter, n2cMap);
							filterExp = new Expression(filter);
						}
					}

					// 游标
					if (indexName == null) {
						if (parallel != 1) {
							ICursor[] icurs = new ICursor[parallel];
							int len = icurs.length;
							for (int i = 0; i < len; ++i) {
								icurs[i] = tableMeta.cursor(colNames, filterExp, ctx, i + 1, parallel);
							}
							icur = new MultipathCursors(icurs, ctx);
						} else {
							icur = tableMeta.cursor(colNames, filterExp, ctx);
						}
					} else {
						icur = tableMeta.icursor(colNames, filterExp, indexName, null, ctx);
						if (parallel > 1) {
							ICursor[] icurs = new ICursor[parallel];
							for (int i = 0; i < parallel; i++) {
								icurs[i] = new SyncCursor(icur);
							}
							icur = new MultipathCursors(icurs, ctx);
						}
					}
					if (icur != null)
						icur.addOperation(new New(exps, cols, null), ctx);

					// 创建伪字段表达式（伪字段的标准表达式涉及的真实字段已在前面加入，直接在取出的真实字段上运算）
					if (!pseudoFieldList.isEmpty()) {
						Expression[] newExps = new Expression[fieldList.size() + pseudoFieldList.size()];
						String[] newCols = new String[fieldList.size() + pseudoFieldList.size()];
						for (int i = 0; i < fieldList.size(); i++) {
							Field field = fieldList.get(i);
							newExps[i] = new Expression(String.format("#%d", i + 1));
							newCols[i] = field.getName();
						}

						int sz = fieldList.size();
						for (int j = sz; j < sz + pseudoFieldList.size(); j++) {
							PseudoField pseudoField = pseudoFieldList.get(j - sz);
							if (!this.outerPseudoField2TokenListMap.containsKey(pseudoField)) {
								String source = pseudoField.getSource();
								Map<String, String> n2cMap = new LinkedHashMap<String, String>(); // 第一个为表达式中真实字段实际名，第二个为组表文件中字段名称
								for (int k = 0; k < fieldList.size(); k++) {
									Field field = fieldList.get(k);
									n2cMap.put(field.getName(), "#" + (k + 1));
									n2cMap.put(this.name + "." + field.getName(), "#" + (k + 1));
								}
								// 将字段的真实表达式转换为标准表达式（#+真实字段数组中字段真实表达式所对应的下标）
								source = ExpressionTranslator.translateExp(source, n2cMap);
								newExps[j] = new Expression(source);
								newCols[j] = pseudoField.getName();
							}
						}
						if (icur != null)
							icur.addOperation(new New(newExps, newCols, null), ctx);
					}
				}

			}

			// 字段
			String[] cols = new String[fieldList.size() + pseudoFieldList.size()];
			List<String> pkList = new ArrayList<String>();
			int sz = fieldList.size();
			for (int i = 0; i < cols.length; i++) {
				if (i < sz) {
					Field field = fieldList.get(i);
					cols[i] = field.getName();
					if (field.isPrimary()) {
						pkList.add(cols[i]);
					}
				} else {
					PseudoField pseudoField = pseudoFieldList.get(i - sz);
					cols[i] = pseudoField.getName();
				}
			}

			DataStruct ds = new DataStruct(cols);
			String[] pks = new String[pkList.size()];
			pkList.toArray(pks);
			ds.setPrimary(pks);
			dsList.clear();
			dsList.add(ds);
		} else {
			icur = null;
			String[] cols = new String[] { fieldList.get(0).getName() }; // 第一列
			DataStruct ds = new DataStruct(cols);
			ds.setPrimary(cols);
			dsList.clear();
			dsList.add(ds);
		}
		return icur;
	}

	/**
	 * 返回字段名对应的字段对象
	 * 
	 * @param fieldName String
	 * @return Field
	 */
	public Field getFieldByName(String fieldName) {
		for (Field field : fieldList) {
			if (field.getName().equalsIgnoreCase(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * 返回外键名对应的外键对象
	 * 
	 * @param fkName String
	 * @return ForeignKey
	 */
	public ForeignKey getForeignKeyByName(String fkName) {
		for (ForeignKey fk : fkList) {
			if (fk.getName().equalsIgnoreCase(fkName)) {
				return fk;
			}
		}
		return null;
	}

	/**
	 * 返回伪字段名对应的伪字段对象
	 * 
	 * @param pfName String
	 * @return PseudoField
	 */
	public PseudoField getPseudoFieldByName(String pfName) {
		for (PseudoField pf : pseudoFieldList) {
			if (pf.getName().equalsIgnoreCase(pfName)) {
				return pf;
			}
		}
		return null;
	}

	/**
	 * 根据基表名获取基表
	 * 
	 * @param btName String
	 * @return BaseTable
	 */
	public BaseTable getBaseTableByName(String btName) {
		for (BaseTable bt : baseTableList) {
			if (bt.getTableName().equalsIgnoreCase(btName)) {
				return bt;
			}
		}
		return null;
	}

	/**
	 * 根据层次维伪表名获取层次维伪表
	 * 
	 * @param ltName String
	 * @return LevelTable
	 */
	public LevelTable getLevelTableByName(String ltName) {
		for (LevelTable lt : levelTableList) {
			if (lt.getTableName().equalsIgnoreCase(ltName)) {
				return lt;
			}
		}
		return null;
	}

	/**
	 * 按名称获取自身主键字段
	 * 
	 * @param pkFieldName 主键字段名称
	 * @return 主键字段
	 */
	public Field getPKFieldByName(String pkFieldName) {
		for (Field pkf : pkList) {
			if (pkf.getName().equalsIgnoreCase(pkFieldName)) {
				return pkf;
			}
		}
		return null;
	}

	/**
	 * 根据外键引用名获取外键引用对象
	 * 
	 * @param fkRefName String
	 * @return ForeignKey
	 */
	public ForeignKey getForeignKeyRefByName(String fkRefName) {
		for (ForeignKey fkRef : fkRefList) {
			if (fkRef.getName().equalsIgnoreCase(fkRefName)) {
				return fkRef;
			}
		}
		return null;
	}

	/**
	 * 根据附表表名查找附表
	 * 
	 * @param atName 附表表名
	 * @return 附表
	 */
	public Table getAnnexTableByName(String atName) {
		for (Table at : this.annexTableList) {
			if (at.getName().equalsIgnoreCase(atName)) {
				return at;
			}
		}
		return null;
	}

	/**
	 * 根据子表表名查找子表
	 * 
	 * @param dtName 子表表名
	 * @return 子表
	 */
	public Table getDetailTableByName(String dtName) {
		for (Table dt : this.detailTableList) {
			if (dt.getName().equalsIgnoreCase(dtName)) {
				return dt;
			}
		}
		return null;
	}

	/**
	 * 根据主表表名查找主表
	 * 
	 * @param mtName 主表表名
	 * @return 主表
	 */
	public Table getMasterTableByName(String mtName) {
		for (Table mt : this.masterTableList) {
			if (mt.getName().equalsIgnoreCase(mtName)) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * 根据外键表表名查找外键表
	 * 
	 * @param fktName 外键表表名
	 * @return 外键表
	 */
	public Table getForeignKeyTableByName(String fktName) {
		for (Table fkt : this.foreignKeyTableList) {
			if (fkt.getName().equalsIgnoreCase(fktName)) {
				return fkt;
			}
		}
		return null;
	}

	/**
	 * 获取逻辑元数据对象
	 * 
	 * @return LogicMetaData
	 */
	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	/**
	 * 设置逻辑元数据对象
	 * 
	 * @param lmd LogicMetaData
	 */
	void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;

		for (BaseTable bt : baseTableList) {
			if (bt != null)
				bt.setLogicMetaData(lmd);
		}

		for (Field fd : fieldList) {
			if (fd != null)
				fd.setLogicMetaData(lmd);
		}

		for (ForeignKey fk : fkList) {
			if (fk != null)
				fk.setLogicMetaData(lmd);
		}

		for (PseudoField pf : pseudoFieldList) {
			if (pf != null)
				pf.setLogicMetaData(lmd);
		}
	}

	/**
	 * 复制自身对象（深拷贝）
	 * 
	 * @return Object
	 */
	public Object deepClone() {
		Table t = new Table(this.lmd);
		if (this.baseTableList != null) {
			List<BaseTable> baseTableList = new ArrayList<BaseTable>();
			int sz = this.baseTableList.size();
			for (int i = 0; i < sz; i++) {
				baseTableList.add((BaseTable) (this.baseTableList.get(i)).deepClone());
			}
			t.setBaseTableList(baseTableList);
		}
		t.setDimType(this.dimType);
		if (this.fieldList != null) {
			List<Field> fieldList = new ArrayList<Field>();
			int sz = this.fieldList.size();
			for (int i = 0; i < sz; i++) {
				fieldList.add((Field) (this.fieldList.get(i)).deepClone());
			}
			t.setFieldList(fieldList);
		}
		t.setFileName(this.fileName);
		if (this.fkList != null) {
			List<ForeignKey> fkList = new ArrayList<ForeignKey>();
			int sz = this.fkList.size();
			for (int i = 0; i < sz; i++) {
				fkList.add((ForeignKey) (this.fkList.get(i)).deepClone());
			}
			t.setForeignKeyList(fkList);
		}
		t.setName(this.name);
		if (this.pkNameList != null) {
			List<String> pkNameList = new ArrayList<String>();
			pkNameList.addAll(this.pkNameList);
			t.setPK(pkNameList);
		}
		if (this.pseudoFieldList != null) {
			List<PseudoField> pseudoFieldList = new ArrayList<PseudoField>();
			int sz = this.pseudoFieldList.size();
			for (int i = 0; i < sz; i++) {
				pseudoFieldList.add((PseudoField) (this.pseudoFieldList.get(i)).deepClone());
			}
			t.setPseudoFieldList(pseudoFieldList);
		}
		t.setSource(this.source);
		t.setType(this.type);
		return t;
	}

	/**
	 * 外化函数
	 * 
	 * @param in 对象数据输入流
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		byte v = in.readByte();
		this.baseTableList = (List<BaseTable>) in.readObject();
		this.dimType = in.readInt();
		this.fieldList = (List<Field>) in.readObject();
		this.fileName = (String) in.readObject();
		this.fkList = (List<ForeignKey>) in.readObject();
		this.name = (String) in.readObject();
		this.pkNameList = (List<String>) in.readObject();
		this.pseudoFieldList = (List<PseudoField>) in.readObject();
		this.source = (String) in.readObject();
		this.type = in.readInt();
	}

	/**
	 * 内化函数
	 * 
	 * @param out 对象数据输出流
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte v = 1;
		out.writeByte(v);
		out.writeObject(this.baseTableList);
		out.writeInt(this.dimType);
		out.writeObject(this.fieldList);
		out.writeObject(this.fileName);
		out.writeObject(this.fkList);
		out.writeObject(this.name);
		out.writeObject(this.pkNameList);
		out.writeObject(this.pseudoFieldList);
		out.writeObject(this.source);
		out.writeInt(this.type);
	}

	/**
	 * 根据json参数串设置参数
	 * 
	 * @param json
	 */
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

	/**
	 * 根据json对象设置参数
	 * 
	 * @param jo
	 */
	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}

		try {
			JSONArray ja = jo.getJSONArray("baseTableList");
			if (ja != null) {
				baseTableList.clear();
				for (int i = 0; i < ja.length(); i++) {
					BaseTable bt = new BaseTable(lmd);
					bt.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					baseTableList.add(bt);
				}
			}
		} catch (JSONException e) {
			// do nothing
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		this.dimType = JsonUtils.getInt(jo, "dimType");
		try {
			JSONArray ja = jo.getJSONArray("fieldList");
			if (ja != null) {
				fieldList.clear();
				for (int i = 0; i < ja.length(); i++) {
					Field fd = new Field(lmd);
					fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					fieldList.add(fd);
				}
			}
		} catch (JSONException e) {
			// do nothing
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		fileName = JsonUtils.getString(jo, "fileName");

		try {
			JSONArray ja = jo.getJSONArray("fkList");
			if (ja != null) {
				fkList.clear();
				for (int i = 0; i < ja.length(); i++) {
					ForeignKey fk = new ForeignKey(lmd);
					fk.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					fkList.add(fk);
				}
			}
		} catch (JSONException e) {
			// do nothing
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		name = JsonUtils.getString(jo, "name");

		try {
			JSONArray ja = jo.getJSONArray("pkNameList");
			if (ja != null) {
				pkNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						pkNameList.add(ja.getString(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			// do nothing
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		try {
			JSONArray ja = jo.getJSONArray("pseudoFieldList");
			if (ja != null) {
				pseudoFieldList.clear();
				for (int i = 0; i < ja.length(); i++) {
					PseudoField pf = new PseudoField(lmd);
					pf.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					pseudoFieldList.add(pf);
				}
			}
		} catch (JSONException e) {
			// do nothing
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		source = JsonUtils.getString(jo, "source");
		type = JsonUtils.getInt(jo, "type");
	}

	/**
	 * 输出对象数据的json串
	 * 
	 * @return String
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);

		JsonUtils.setList(jo, "baseTableList", baseTableList);
		jo.put("dimType", dimType);
		JsonUtils.setList(jo, "fieldList", fieldList);
		jo.put("fileName", fileName);
		JsonUtils.setList(jo, "fkList", fkList);
		jo.put("name", name);
		JsonUtils.setList(jo, "pkNameList", pkNameList);
		JsonUtils.setList(jo, "pseudoFieldList", pseudoFieldList);
		jo.put("source", source);
		jo.put("type", type);

		return jo.toString();
	}

	/**
	 * 获取表模型对应的表元数据对象
	 * 
	 * @return 表元数据对象
	 */
	public TableMetaData getTableMetaData() {
		return tableMeta;
	}

	/**
	 * 表数据是否加载到内存
	 * 
	 * @return true: 加载， false：不加载
	 */
	public boolean isMemory() {
		return isMemory;
	}

	/**
	 * 设置表数据是否加载到内存
	 * 
	 * @param isMemory true: 加载， false：不加载
	 */
	public void setMemory(boolean isMemory) {
		this.isMemory = isMemory;
	}

	/**
	 * 设置表行数
	 * 
	 * @param rowCount 表行数
	 */
	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * 获取表行数
	 * 
	 * @return 表行数
	 */
	public long getRowCount() {
		if (this.rowCount < 0) {
			Context ctx = new Context();
			FileObject fileObject = new FileObject(fileName, null, "s", ctx); // 找到组表文件
			if (!fileObject.isExists()) {
				throw new RQException("组表文件不存在");
			}

			ICursor cursor = null;
			try {
				GroupTable groupTable = GroupTable.createGroupTable(fileObject.getLocalFile().getFile(), ctx);
				if (!StringUtils.isValidString(this.source)) {
					cursor = groupTable.getBaseTable().cursor(null, null, ctx);
				} else {
					cursor = groupTable.getBaseTable().getAnnexTable(source).cursor(null, null, ctx);
				}
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			}

			this.rowCount = cursor.skip();
		}
		return this.rowCount;
	}

	/**
	 * 找到伪字段源表达式中涉及的字段，判断是否为外层伪字段
	 */
	private void checkAllPseudoFields() {
		this.outerPseudoField2TokenListMap = new LinkedHashMap<PseudoField, List<Token[]>>();
		if (this.pseudoFieldList.isEmpty()) {
			return;
		}
		Map<String, String> aliasTableNameMap = new LinkedHashMap<String, String>();
		aliasTableNameMap.put(this.name, this.name);
		Map<String, String> tableAliasNameMap = new LinkedHashMap<String, String>();
		tableAliasNameMap.putAll(aliasTableNameMap);
		Map<String, String> recordMap = new LinkedHashMap<String, String>(); // 记录换名前后字符串（用于防重）

		Map<Table, List<Token[]>> fieldTksMap = new LinkedHashMap<Table, List<Token[]>>(); // 记录各表涉及的字段Token
		for (PseudoField pf : this.pseudoFieldList) {
			String src = pf.getSource();
			Token[] tks = Tokenizer.parse(src);
			ColumnExpression colExp = new ColumnExpression(0, false, this, aliasTableNameMap, tableAliasNameMap,
					recordMap);
			colExp.getFieldTokensAndGatherExpression(tks, fieldTksMap, new ArrayList<>(), this,
					new LinkedHashMap<>(), null, true);

			List<Token[]> fieldTksList = fieldTksMap.get(this);
			boolean isOuterPseudoField = false;

			for (int p = 0, sz = fieldTksList.size(); p < sz; p++) {
				Token[] fieldTks = fieldTksList.get(p);
				if (!fieldTks[0].getString().equalsIgnoreCase(this.name)) {
					Token[] newFieldTks = new Token[fieldTks.length + 2];
					newFieldTks[0] = new Token('\u0001', this.name, 0, this.name);
					newFieldTks[1] = new Token('.', ".", 1, ".");
					for (int i = 2, len = newFieldTks.length; i < len; i++) {
						newFieldTks[i] = new Token(fieldTks[i - 2].getType(), fieldTks[i - 2].getString(),
								2 + fieldTks[i - 2].getPos(), fieldTks[i - 2].getOriginString());
					}

					StringBuffer oldBuf = new StringBuffer();
					for (Token fieldTk : fieldTks) {
						oldBuf.append(fieldTk.getOriginString());
					}
					StringBuffer newBuf = new StringBuffer();
					for (Token newFieldTk : newFieldTks) {
						newBuf.append(newFieldTk.getOriginString());
					}

					fieldTks = newFieldTks;
					fieldTksList.remove(p);
					fieldTksList.add(p, fieldTks);
				}

				if (fieldTks.length == 3 && fieldTks[1].getType() == '.' && fieldTks[2].getType() == '\u0001') {
					boolean isFind = false;
					for (Field fd : this.fieldList) {
						if (fieldTks[2].getString().equalsIgnoreCase(fd.getName())) {
							isFind = true;
							break;
						}
					}
					if (!isFind) {
						for (PseudoField pf2 : this.pseudoFieldList) {
							if (fieldTks[2].getString().equalsIgnoreCase(pf2.getName())) {
								throw new RQException("伪字段源表达式不可以再使用伪字段");
							}
						}
						isOuterPseudoField = true;
					}
				} else {
					isOuterPseudoField = true;
				}
			}
			if (isOuterPseudoField) {
				String expStr = colExp.translateColumnExp(new LinkedHashMap<String, String>());
				pf.setStandardExp(expStr);
				this.outerPseudoField2TokenListMap.put(pf, fieldTksList);
			}
		}
	}

	/**
	 * 获取外层伪字段集合
	 * 
	 * @return 外层伪字段集合
	 */
	public Map<PseudoField, List<Token[]>> getOuterPseudoFieldList() {
		if (this.outerPseudoField2TokenListMap == null) {
			this.checkAllPseudoFields();
		}

		return outerPseudoField2TokenListMap;
	}

	/**
	 * 重置外层伪字段集合
	 */
	public void resetOuterPseudoFieldList() {
		this.outerPseudoField2TokenListMap = null;
	}
}
