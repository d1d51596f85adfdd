/*
 * Holds the logical tables of a query model and turns their name-based definitions into a linked
 * structure. Tables arrive through JSON or binary input, which carry only the table list;
 * prepare() must then run before the derived links are used. prepare() works in ordered stages. It
 * resets back-reference lists, resolves primary and foreign keys to fields and tables, and
 * collects dimension tables. It moves level and display functions onto dimension key fields, then
 * groups annex, master and detail tables and attaches aggregation info. The first unresolved name
 * or conflict stops it with a false result, and getReady() reports the last outcome.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.Logger;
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

// 视图元数据定义类
public class LogicMetaData implements IJSONObject, ICloneable, Externalizable {
	private static final long	serialVersionUID	= 1;
	/**
	 * Transient and per instance; its value is written under the "className" key by
	 * toJsonString().
	 */
	final transient public String className = LogicMetaData.class.getName();
	// 逻辑表列表
	private List<Table> tableList = new ArrayList<Table>();
	// 维表列表
	private transient List<Table> dimList = new ArrayList<Table>();
	// 是否从序列化中生成
	private transient boolean fromSerialization = false;
	// 结构是否通过验证
	private transient boolean isReady = false;

	// 获取逻辑表列表
	public List<Table> getTableList() {
		return tableList;
	}

	// 设置逻辑表列表
	public void setTableList(List<Table> tl) {
		tableList = tl;
	}

	// 处理结构并验证结构的合理性，并返回有效性结果
	public boolean prepare() {
		try {
			// 第一步，结构初始化结构定义的健全性处理，包括集合的初始化，建立反向引用关系
			isReady = true;
			for (Table table : tableList) {
				if (table == null)
					continue;
				// After readExternal the owner links are not restored, so tables are re-attached
				// to this object here; the flag is cleared at 66 so later runs skip this.
				if (fromSerialization)
					table.setLogicMetaData(this);
				table.resetOuterPseudoFieldList();
				// Fresh lists on every run keep repeated prepare() calls from piling up references
				// built by an earlier run; the contains checks below only guard against duplicates
				// within one run.
				table.setForeignKeyRefList(new ArrayList<ForeignKey>());
				table.setLevelTableList(new ArrayList<LevelTable>());
				List<Field> fields = table.getFieldList();
				for (Field field : fields) {
					if (field != null) {
						field.setForeignKeyList(new ArrayList<ForeignKey>());
						field.setForeignKeyRefList(new ArrayList<ForeignKey>());
						field.setLevelFunctionRefList(new ArrayList<LevelFunction>());
					}
				}
			}
			this.fromSerialization = false;

			// 第二部正向引用关系建立和验证
			for (Table table : tableList) {
				if (table == null)
					continue;
				// 生成表字段与逻辑表引用
				for (Field field : table.getFieldList()) {
					if (field != null)
						field.setTable(table);
				}
				// 生成外置字段与逻辑表引用
				for (Field field : table.getPseudoFieldList()) {
					if (field != null)
						field.setTable(table);
				}
				// 主键引用与验证
				List<Field> pkFieldList = new ArrayList<Field>();
				// Primary key names match fields case-insensitively, so a key "ID" finds field
				// "id". pkFieldList follows the order of the key names, and a name that repeats
				// adds its field only once.
				for (String pkName : table.getPK()) {
					boolean isExist = false;
					for (Field field : table.getFieldList()) {
						if (field != null && field.getName().equalsIgnoreCase(pkName)) {
							isExist = true;
							field.setPrimary(true);
							if (!pkFieldList.contains(field))
								pkFieldList.add(field);
							break;
						}
					}
					if (!isExist) {
						Logger.debug("表[" + table.getName() + "]中找不到名为[" + pkName + "]的主键字段\n");
						isReady = false;
						return isReady;
					}
				}
				table.setPKFieldList(pkFieldList);
				// 外键引用与验证
				for (ForeignKey fk : table.getForeignKeyList()) {
					if (fk == null)
						continue;
					// 设置外键自己所在的逻辑表引用
					fk.setTable(table);
					// 设置外键的字段
					List<Field> fkFieldList = new ArrayList<Field>();
					// The foreign key's own fields are gathered in the order of its field name
					// list. The field also records the key, so each field knows which foreign keys
					// it belongs to.
					for (String fkFieldName : fk.getFieldNameList()) {
						boolean isExist = false;
						for (Field field : table.getFieldList()) {
							if (field != null && field.getName().equalsIgnoreCase(fkFieldName)) {
								isExist = true;
								if (!field.getForeignKeyList().contains(fk))
									field.getForeignKeyList().add(fk);
								if (!fkFieldList.contains(field))
									fkFieldList.add(field);
								break;
							}
						}
						if (!isExist) {
							Logger.debug("表[" + table.getName() + "]中找不到名为[" + fkFieldName + "]的属于外键[" + fk.getName() +
									"]的字段\n");
							isReady = false;
							return isReady;
						}
					}
					fk.setFieldList(fkFieldList);
					// 设置所引用的目标逻辑表
					String refTableName = fk.getRefTableName();
					Table refTable = null;
					// The target table is looked up case-insensitively among all tables, the
					// declaring table included, and the first match wins.
					for (Table perTable : this.tableList) {
						if (perTable != null && perTable.getName().equalsIgnoreCase(refTableName)) {
							refTable = perTable;
							break;
						}
					}
					if (refTable == null) {
						Logger.debug("表[" + table.getName() + "]的外键[" + fk.getName() + "]所引用的表名[" + refTableName +
								"]不存在\n");
						isReady = false;
						return isReady;
					}
					fk.setRefTable(refTable);
					// Records the reverse link on the target table so it can list the foreign keys
					// that point at it.
					if (!refTable.getForeignKeyRefList().contains(fk))
						refTable.getForeignKeyRefList().add(fk);
					// 设置引用达成的目标字段
					List<Field> fkRefFieldList = new ArrayList<Field>();
					// Target fields are searched only in the referenced table; each one records
					// the key in its referencing list, and the order follows the ref name list.
					for (String fkRefFieldName : fk.getRefFieldNameList()) {
						boolean isExist = false;
						for (Field field : refTable.getFieldList()) {
							if (field != null && field.getName().equalsIgnoreCase(fkRefFieldName)) {
								isExist = true;
								if (!field.getForeignKeyRefList().contains(fk))
									field.getForeignKeyRefList().add(fk);
								if (!fkRefFieldList.contains(field))
									fkRefFieldList.add(field);
								break;
							}
						}
						if (!isExist) {
							Logger.debug("表[" + refTable.getName() + "]中找不到名为[" + fkRefFieldName + "]的被外键[" +
									fk.getName() + "]引用的字段\n");
							isReady = false;
							return isReady;
						}
					}
					fk.setRefFieldList(fkRefFieldList);
				}
			}

			// 第三步维表引用的识别
			for (Table table : tableList) {
				if (table == null)
					continue;
				// dimList is never cleared in prepare(), so the contains check is what stops a
				// second run from adding the same table twice.
				if (table.isDim() && !dimList.contains(table))
					dimList.add(table);
				// 识别字段所对应的维表主键字段
				for (Field field : table.getFieldList()) {
					if (field != null)
						field.setDim(field.browseDim());
				}
			}

			// 第四步 层函数引用的合法性验证，它们是一个维表的虚拟属性，永久附加于维表的主键字段上
			for (Table table : tableList) {
				if (table == null)
					continue;
				for (Field field : table.getFieldList()) {
					if (field == null)
						continue;
					Field dim = field.getDim();
					// Level functions declared on a field that points at a dimension key are moved
					// onto that key field and removed from the field. For example, field A whose
					// dim is key K ends with an empty list, and K gains A's functions that it
					// lacked.
					if (dim != null && dim != field) {
						for (LevelFunction lf : field.getLevelFunctionList()) {
							if (lf != null && !dim.getLevelFunctionList().contains(lf))
								dim.getLevelFunctionList().add(lf);
						}
						field.getLevelFunctionList().clear();
					}
					// 显示运算与显示字段的显示逻辑只能存于维表的主键字段上
					if (field.getRvsFunction() != null) {
						// A display function on a referencing field moves to its dimension key,
						// but only one is allowed per key: if K already has one, prepare() fails.
						if (dim != null && dim != field) {
							if (dim.getRvsFunction() != null) {
								Logger.debug("维表[" + dim.getTable().getName() + "]中的主键字段[" + dim.getName() +
										"]的显示函数不唯一");
								isReady = false;
								return isReady;
							}
							dim.setRvsFunction(field.getRvsFunction());
							field.setRvsFunction(null);
						}
						// 补齐某些非关键信息
						if (dim != null && dim.getRvsFunction() != null) {
							dim.getRvsFunction().setDim(dim);
							dim.getRvsFunction().setDimName(dim.getName());
						}
					}
				}
			}
			for (Table dimTable : dimList) {
				if (dimTable == null || dimTable.getPKFieldList().isEmpty())
					continue;
				// Only the first primary key field of each dimension table is used as the holder
				// of its level functions.
				for (LevelFunction lvf : dimTable.getPKFieldList().get(0).getLevelFunctionList()) {
					if (lvf == null)
						continue;
					lvf.setSrcDim(dimTable.getPKFieldList().get(0));
					String destTableName = lvf.getDestTableName();
					for (Table destTable : tableList) {
						if (destTable == null)
							continue;
						if (destTableName != null && destTableName.equalsIgnoreCase(destTable.getName())) {
							// The destination must have exactly one primary key field, because
							// that single field becomes the destination dimension.
							if (destTable.getPKFieldList().size() != 1) {
								Logger.debug("维表[" + dimTable.getName() + "]的层函数[" + lvf.getName() +
										"]所指向的另一个维表[" + destTable.getName() + "]的主键字段不唯一");
								isReady = false;
								return isReady;
							}
							// 如果非维表，找到对应的维表，并修改层函数的目标维名
							if (!destTable.isDim()) {
								destTable = destTable.getPKFieldList().get(0).getDim().getTable();
								lvf.setDestTableName(destTable.getName());
							}
							lvf.setDestDim(destTable.getPKFieldList().get(0));
							// 作为目标维的层函数引用列表的元素存在
							if (!destTable.getPKFieldList().get(0).getLevelFunctionRefList().contains(lvf))
								destTable.getPKFieldList().get(0).getLevelFunctionRefList().add(lvf);
							// Only the first table whose name matches is used.
							break;
						}
					}
				}
			}

			// 第五步 表集附表的识别
			List<Table> tableList = new ArrayList<Table>();
			tableList.addAll(this.tableList);
			while (!tableList.isEmpty()) {
				Table table = tableList.get(0);
				if (table == null) {
					tableList.remove(0);
					continue;
				}
				List<Table> sameDimTableList = new ArrayList<Table>();
				sameDimTableList = table.browseSameDimTables(sameDimTableList);
				table.setAnnexTableList(sameDimTableList);
				for (Table annex : sameDimTableList) {
					if (annex == null || annex.equals(table))
						continue;
					List<Table> newTableList = new ArrayList<Table>();
					// Each annex gets its own copy of the group list, so the lists held by the
					// group members are separate objects.
					newTableList.addAll(sameDimTableList);
					annex.setAnnexTableList(newTableList);
				}
				tableList.removeAll(sameDimTableList);
			}

			// 第六步 主表的识别，并将表加入其主表的明细表列表
			for (Table table : this.tableList) {
				if (table == null)
					continue;
				List<Table> masterTableList = new ArrayList<Table>();
				masterTableList = table.browseMasterTables(masterTableList);
				// Each master also gains this table as a detail, skipping it when it is already
				// listed.
				table.setMasterTableList(masterTableList);
				for (Table master : masterTableList) {
					if (master == null || master.getDetailTableList().contains(table))
						continue;
					master.getDetailTableList().add(table);
				}
			}

			// 第七步 生成外键表列表、外键串与表可用字段定义列表
			for (Table table : this.tableList) {
				if (table == null)
					continue;
				List<Table> foreignKeyTableList = table.browseForeignKeyTables();
				// Runs only after keys, dimensions, annexes and masters are linked, and stores the
				// three results on the table.
				List<List<Object>> genericForeignKeyList = table.browseGenericForeignKeys(true, 1, 0);
				List<List<Object>> genericFieldList = table.browseGenericFields(1);
				table.setForeignKeyTableList(foreignKeyTableList);
				table.setGenericForeignKeyList(genericForeignKeyList);
				table.setGenericFieldList(genericFieldList);
			}

			// 第八轮，追加聚合信息
			for (Table table : this.tableList) {
				if (table == null)
					continue;
				for (BaseTable base : table.getBaseTableList()) {
					if (base == null)
						continue;
					String tableName = base.getTableName();
					// The base table may not be found; the base entry is then left with a null
					// table, no level table is added, and it is still marked prepared.
					Table baseTable = getTableByName(tableName);
					base.setTable(baseTable);
					for (AggrInfo info : base.getAggrInfoList()) {
						if (info == null)
							continue;
						String fieldName = info.getFieldName();
						// An aggregated field is sought first in this table and then in its annex
						// tables in list order. The first match wins, and null is stored when none
						// has it.
						Field field = table.getFieldByName(fieldName);
						if (field == null) {
							for (Table annex : table.getAnnexTableList()) {
								field = annex.getFieldByName(fieldName);
								if (field != null)
									break;
							}
						}
						info.setField(field);
					}
					base.setPrepared();
					if (baseTable != null) {
						// Registers this table with its base table as a level table carrying the
						// same AggrInfo objects; step 1 resets these lists, so reruns do not
						// duplicate entries.
						LevelTable gather = new LevelTable(this);
						gather.setTableName(table.getName());
						gather.setTable(table);
						for (AggrInfo info : base.getAggrInfoList()) {
							gather.getAggrInfoList().add(info);
						}
						baseTable.getLevelTableList().add(gather);
					}
				}
			}
		} catch (Exception ex) {
			// Any runtime failure leaves the metadata not ready and is rethrown as RQException
			// with the original as cause.
			isReady = false;
			throw new RQException(ex.getMessage(), ex);
		}
		return isReady;
	}

	// 获得所有维表列表
	public List<Table> getDimList() {
		return dimList;
	}

	// 根据名称获得逻辑表
	public Table getTableByName(String tableName) {
		for (Table table : tableList) {
			// Case-insensitive, first match wins; returns null when no table has the name.
			if (table.getName().equalsIgnoreCase(tableName))
				return table;
		}
		return null;
	}

	// 深拷贝方法
	@Override
	public Object deepClone() {
		// Only the tables are copied; the clone starts not ready with an empty dimension list, so
		// prepare() has to run on it.
		LogicMetaData lmd = new LogicMetaData();
		if (tableList != null) {
			List<Table> tableList = new ArrayList<Table>();
			int sz = this.tableList.size();
			for (int i = 0; i < sz; i++)
				tableList.add((Table) this.tableList.get(i).deepClone());
			lmd.setTableList(tableList);
		}
		return lmd;
	}

	// 读取二进制流
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; the read order must match writeExternal.
		in.readByte(); // 版本号
		tableList = (List<Table>) in.readObject();
		// Tells the next prepare() to re-attach the tables to this object.
		this.fromSerialization = true;
	}

	// 写入二进制流
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(tableList);
	}

	// 按json字符串为对象成员变量赋值
	@Override
	public void setParamsFromJson(String json) {
		// Empty or invalid strings and unparsable JSON both become RQException.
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
		try {
			// Parsed tables are appended to the existing list, not swapped in. A missing
			// "tableList" key makes org.json throw JSONException, which is ignored, so the list is
			// left unchanged.
			JSONArray ja = jo.getJSONArray("tableList");
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					// Tables built here already point to this object, so no re-attach step is
					// needed before prepare().
					Table table = new Table(this);
					table.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					tableList.add(table);
				}
			}
		} catch (JSONException ex) {
			// 如果不含有某字段
		} catch (Exception ex) {
			throw new RQException(ex.getMessage(), ex);
		}
	}

	// 将单体对象成员变量转换成json字符串
	@Override
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", className);
		// Only the tables and the class name are written; dimension lists and readiness are
		// derived and rebuilt by prepare().
		JsonUtils.setList(jo, "tableList", tableList);
		return jo.toString();
	}

	// 结构是否检查通过
	public boolean getReady() {
		// Reflects the most recent prepare() call; false before the first one.
		return this.isReady;
	}
}
