/*
 * Plans how a query reads a table and the tables it links to, as a tree of nodes. Each node holds
 * the fields it must read, and its children are reached through a foreign key or a level function.
 * `calculateAllNodes` must run first. It opens a cursor for the root and loads each non-root node
 * fully into a sequence, with columns named "table.field". `mergeAllNodes` then joins multi-field
 * foreign-key children into their parent. `combineAllNodes` replaces single-field keys and
 * level-function columns with switches to the child sequences. Finally `collectFinalFields` and
 * `getRecoveryMap` report the output columns and the renames to undo.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.op.Join;
import com.brirotec.dm.op.New;
import com.brirotec.dm.op.Switch;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.GenericForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableNode {
	/**
	 * The first entry is the table this node reads; merging appends the tables of absorbed
	 * children after it.
	 */
	private List<Table> tables = new ArrayList<Table>();
	/**
	 * Children keyed by the link that reaches them; insertion order is kept, so children are
	 * processed and recursed in the order their links were first added.
	 */
	private Map<GenericForeignKey, TableNode> tableNodes = new LinkedHashMap<GenericForeignKey, TableNode>();
	/**
	 * Every column this node must read or produce, including key columns; later steps look columns
	 * up as "table.field".
	 */
	private List<Field> fields = new ArrayList<Field>();
	/**
	 * The subset of fields that reach the final result; `combineAllNodes` can move a key field's
	 * entry to the referenced child.
	 */
	private List<Field> finalFields = new ArrayList<Field>();
	/**
	 * Maps a referenced column name ("table.field") to the "table$field" name of the key column it
	 * replaced in the output.
	 */
	private Map<String, String> recoveryMap = new LinkedHashMap<String, String>();

	private ICursor cursor = null;
	private DataStruct dataStruct = null;
	private Sequence sequence = null;// 分支节点结果
	/**
	 * Stays null when `calculateAllNodes` got no column names; merge and combine skip any link
	 * where either end is still null.
	 */
	private Boolean root = null;// true is cursor,false is sequence

	public TableNode(Table table) {
		if (table == null)
			throw new RQException("");
		tables.add(table);
	}

	public void addTable(Table table) {
		if (table == null)
			throw new RQException("");
		tables.add(table);
	}

	public List<Table> getTableList() {
		return tables;
	}

	/**
	 * The first node registered for a link wins; later calls with the same link are ignored, and a
	 * null link is dropped.
	 */
	public void addTableNode(GenericForeignKey fk, TableNode tn) {
		if (fk == null)
			return;
		if (!tableNodes.containsKey(fk))
			tableNodes.put(fk, tn);
	}

	public TableNode getTableNode(GenericForeignKey fk) {
		return tableNodes.get(fk);
	}

	public Map<GenericForeignKey, TableNode> getTableNodeMap() {
		return tableNodes;
	}

	/**
	 * Duplicates are detected with `contains`, so a field equal to one already present is not
	 * added twice.
	 */
	public void addField(Field fd) {
		if (fd == null)
			return;
		if (!fields.contains(fd))
			fields.add(fd);
	}

	public List<Field> getFieldList() {
		return fields;
	}

	public void addFinalField(Field fd) {
		if (fd == null)
			return;
		if (!finalFields.contains(fd))
			finalFields.add(fd);
	}

	public List<Field> getFinalFieldList() {
		return finalFields;
	}

	/**
	 * 将字段树计算成可以使用实字段进行引用的结构
	 *
	 * @param ctx
	 * @param parallel
	 * @param root
	 */
	public void calculateAllNodes(Context ctx, int parallel, boolean root) {
		String[] fieldNames = new String[fields.size()];
		for (int i = 0, len = fieldNames.length; i < len; i++)
			fieldNames[i] = fields.get(i).getName();
		List<DataStruct> dsList = new ArrayList<DataStruct>();
		// Only the first table is read. `dsList` is filled by the call, and only its first
		// structure is used for the column names.
		this.cursor = tables.get(0).getCursor(ctx, fieldNames, parallel, dsList, null, null);
		String[] cols = dsList.get(0).getFieldNames();
		if (cols != null) {
			Expression[] exps = new Expression[cols.length];
			for (int i = 0, len = cols.length; i < len; i++) {
				// Qualifies each column by table name and keeps it by position. For example,
				// column "id" of table "orders" at index 0 becomes "orders.id" built from "#1", so
				// links can find columns by qualified name.
				cols[i] = tables.get(0).getName() + "." + cols[i];
				exps[i] = new Expression(String.format("#%d", i + 1));
			}
			if (cursor == null)
				throw new RQException("Null Cursor!");
			cursor.addOperation(new New(exps, cols, null), ctx);
			this.dataStruct = new DataStruct(cols);
			this.root = root;
			// A non-root node is fetched whole into memory, because it later serves as the lookup
			// side of a Join or Switch.
			if (!this.root) {
				this.sequence = cursor.fetch();
				this.cursor = null;
			}
		}
		// Children are always calculated as non-root, so only the top node keeps a cursor.
		for (TableNode tn : tableNodes.values())
			tn.calculateAllNodes(ctx, parallel, false);
	}

	/**
	 * return the calculated cursor
	 *
	 * @return
	 */
	public ICursor getCursor() {
		return cursor;
	}

	/**
	 * return the calculated sequence
	 *
	 * @return
	 */
	public Sequence getSequence() {
		return sequence;
	}
	
	/**
	 * return the root attribute
	 * @return
	 */
	public Boolean isRoot() {
		return root;
	}

	/**
	 * 剔除字段树上的拆分节点
	 *
	 * @param ctx
	 */
	public void mergeAllNodes(Context ctx) {
		// Null means "scan again". Each pass that finds a mergeable multi-field link merges and
		// resets to null; a pass that finds none sets false and ends the loop.
		Boolean needMerge = null;
		while (needMerge == null) {// 剔除多字段引用节点
			// Rescanning is needed because merging adopts the child's own children, which may
			// themselves be linked by multi-field keys.
			for (GenericForeignKey fk : tableNodes.keySet()) {
				if (fk instanceof ForeignKey) {
					TableNode tn = tableNodes.get(fk);
					if (((ForeignKey) fk).getFieldList().size() > 1 && tn != null && this.isRoot() != null
							&& tn.isRoot() != null) {
						needMerge = true;
						break;
					}
				}
			}
			if (needMerge == null)
				needMerge = false;
			else if (needMerge) {
				mergeMultiFieldNodes(ctx);
				needMerge = null;
			}
		}
		for (TableNode tn : tableNodes.values())
			tn.mergeAllNodes(ctx);
	}

	/**
	 * Absorbs every child reached by a multi-field foreign key into this node with one Join,
	 * taking over its tables, fields, final fields and children. The child's sequence becomes a
	 * Join input, and its columns are appended to this node's structure.
	 */
	private void mergeMultiFieldNodes(Context ctx) {
		Map<GenericForeignKey, TableNode> tempMap = new LinkedHashMap<GenericForeignKey, TableNode>();
		// Iterates over a copy because the loop removes entries from `tableNodes` and adds entries
		// to it.
		tempMap.putAll(tableNodes);
		List<Sequence> seqList = new ArrayList<Sequence>();
		List<Expression[]> expsList = new ArrayList<Expression[]>();
		List<Expression[]> dataExpsList = new ArrayList<Expression[]>();
		List<Expression[]> newExpsList = new ArrayList<Expression[]>();
		List<String[]> newNamesList = new ArrayList<String[]>();
		for (GenericForeignKey fk : tempMap.keySet()) {
			if (fk instanceof ForeignKey) {
				if (((ForeignKey) fk).getFieldList().size() > 1) {
					TableNode tn = tableNodes.get(fk);
					if (tn == null || this.isRoot() == null || tn.isRoot() == null)
						continue;
					tableNodes.remove(fk);
					tableNodes.putAll(tn.getTableNodeMap());
					tables.addAll(tn.getTableList());
					fields.addAll(tn.getFieldList());
					finalFields.addAll(tn.getFinalFieldList());
					Sequence sq = tn.getSequence();
					seqList.add(sq);
					// Positions of the key columns in this node's current structure, as "#n"
					// expressions; for example, a key at index 3 gives "#4".
					Expression[] exps = new Expression[((ForeignKey) fk).getFieldList().size()];
					for (int i = 0, sz = ((ForeignKey) fk).getFieldList().size(); i < sz; i++) {
						Field field = ((ForeignKey) fk).getFieldList().get(i);
						String name = field.getTable().getName() + "." + field.getName();
						int index = dataStruct.getFieldIndex(name);
						exps[i] = new Expression("#" + (index + 1));
					}
					expsList.add(exps);
					DataStruct ds = sq.dataStruct();
					if (ds == null)
						throw new RQException("Invalid Join Table!");
					// Positions of the referenced columns within the child's sequence, matched
					// pairwise with the key expressions above.
					Expression[] dataExps = new Expression[((ForeignKey) fk).getRefFieldList().size()];
					for (int i = 0, sz = ((ForeignKey) fk).getRefFieldList().size(); i < sz; i++) {
						Field field = ((ForeignKey) fk).getRefFieldList().get(i);
						String dataName = field.getTable().getName() + "." + field.getName();
						int index = ds.getFieldIndex(dataName);
						dataExps[i] = new Expression("#" + (index + 1));
					}
					dataExpsList.add(dataExps);
					// Every field of the child is brought over under its qualified name, so the
					// joined row carries all of them.
					Expression[] newExps = new Expression[tn.getFieldList().size()];
					String[] newNames = new String[tn.getFieldList().size()];
					for (int i = 0, sz = tn.getFieldList().size(); i < sz; i++) {
						Field field = tn.getFieldList().get(i);
						String newName = field.getTable().getName() + "." + field.getName();
						int index = ds.getFieldIndex(newName);
						newExps[i] = new Expression("#" + (index + 1));
						newNames[i] = newName;
					}
					newExpsList.add(newExps);
					newNamesList.add(newNames);
				}
			}
		}
		Sequence[] seqs = new Sequence[seqList.size()];
		Expression[][] exps = new Expression[expsList.size()][];
		Expression[][] dataExps = new Expression[dataExpsList.size()][];
		Expression[][] newExps = new Expression[newExpsList.size()][];
		String[][] newNames = new String[newNamesList.size()][];
		seqList.toArray(seqs);
		expsList.toArray(exps);
		dataExpsList.toArray(dataExps);
		newExpsList.toArray(newExps);
		newNamesList.toArray(newNames);
		// Unboxing is reached only after a qualifying link passed the null checks on root. A root
		// node adds the Join to its cursor; a branch node applies it to its sequence at once.
		if (this.isRoot()) {
			Join op = new Join(null, exps, seqs, dataExps, newExps, newNames, null);
			cursor.addOperation(op, ctx);
		} else {
			Join op = new Join(null, exps, seqs, dataExps, newExps, newNames, null);
			sequence = op.process(sequence, ctx);
		}
		// Appends the new names in the same order as the `newNames` given to the Join, so later
		// `getFieldIndex` lookups find the absorbed columns.
		List<String> allNames = new ArrayList<String>(Arrays.asList(dataStruct.getFieldNames()));
		for (String[] names : newNamesList)
			allNames.addAll(Arrays.asList(names));
		dataStruct = new DataStruct(allNames.toArray(new String[allNames.size()]));
	}

	/**
	 * 将字段树上没有实字段的节点剪裁
	 *
	 * @param ctx
	 */
	public void combineAllNodes(Context ctx) {
		// Works on a copy for the same reason as merging. Each single-field foreign key becomes a
		// switch of its key column to the child sequence, and each level function first adds a
		// computed column that is then switched.
		Map<GenericForeignKey, TableNode> tempMap = new LinkedHashMap<GenericForeignKey, TableNode>();
		tempMap.putAll(tableNodes);
		List<Sequence> seqList = new ArrayList<Sequence>();
		List<String> nameList = new ArrayList<String>();
		List<Expression> expList = new ArrayList<Expression>();
		List<Expression> newExpList = new ArrayList<Expression>();
		List<String> newNameList = new ArrayList<String>();
		List<Field> keyFields = new ArrayList<Field>();
		for (GenericForeignKey fk : tempMap.keySet()) {
			TableNode tn = tableNodes.get(fk);
			if (fk instanceof ForeignKey) {
				// Multi-field keys must already have been removed by `mergeAllNodes`; a key with
				// no field is rejected.
				if (((ForeignKey) fk).getFieldList().size() > 1)
					throw new RQException("Not Merge before Combine");
				if (((ForeignKey) fk).getFieldList().size() == 0)
					throw new RQException("Error ForeignKey with No Field");
				if (tn == null || this.isRoot() == null || tn.isRoot() == null)
					continue;
				Sequence seq = tn.getSequence();
				seqList.add(seq);
				DataStruct ds = seq.dataStruct();
				if (ds == null)
					throw new RQException("Invalid Switch Table!");
				String fieldName = ((ForeignKey) fk).getTable().getName() + "."
						+ ((ForeignKey) fk).getFieldList().get(0).getName();
				nameList.add(fieldName);
				String refFieldName = ((ForeignKey) fk).getRefTable().getName() + "."
						+ ((ForeignKey) fk).getRefFieldList().get(0).getName();
				// Locates the referenced key inside the child's sequence; position 0 gives the
				// match expression "#1".
				int position = ds.getFieldIndex(refFieldName);
				expList.add(new Expression("#" + (position + 1)));
				keyFields.addAll(((ForeignKey) fk).getFieldList());
				for (Field field : ((ForeignKey) fk).getFieldList()) {
					// When the key column itself was a final field, it is dropped here. The
					// referenced column becomes final in the child instead, and `recoveryMap`
					// records the rename. For example, key orders.cust referencing customer.id
					// gives the entry "customer.id" -> "orders$cust".
					if (finalFields.contains(field)) {
						finalFields.remove(field);
						int index = ((ForeignKey) fk).getFieldList().indexOf(field);
						Field refField = ((ForeignKey) fk).getRefFieldList().get(index);
						if (!tn.getFinalFieldList().contains(refField))
							tn.getFinalFieldList().add(refField);
						recoveryMap.put(refField.getTable().getName() + "." + refField.getName(),
								field.getTable().getName() + "$" + field.getName());
					}
				}
			} else if (fk instanceof LevelFunction) {
				if (tn == null || this.isRoot() == null || tn.isRoot() == null)
					continue;
				String srcFieldName = ((LevelFunction) fk).getSrcDim().getTable().getName() + "."
						+ ((LevelFunction) fk).getSrcDim().getName();
				int position = dataStruct.getFieldIndex(srcFieldName);
				// Every "?" in the formula becomes the source column's position; a formula "f(?)"
				// with the source at index 2 becomes "f(#3)".
				newExpList.add(new Expression(((LevelFunction) fk).getFormula().replace("?", "#" + (position + 1))));
				String destFieldName = ((LevelFunction) fk).getDestDim().getTable().getName() + "."
						+ ((LevelFunction) fk).getDestDim().getName();
				newNameList.add(destFieldName);

				Sequence seq = tn.getSequence();
				seqList.add(seq);
				DataStruct ds = seq.dataStruct();
				if (ds == null)
					throw new RQException("Invalid Switch Table!");
				// The computed column is named after the destination dimension and then switched
				// against the child column of the same name.
				nameList.add(destFieldName);
				position = ds.getFieldIndex(destFieldName);
				expList.add(new Expression("#" + (position + 1)));
			}
		}
		// The New keeps every current field in its existing order and appends the computed level
		// columns.
		if (!newExpList.isEmpty()) {
			List<Expression> newFieldExpList = new ArrayList<Expression>();
			List<String> newFieldNameList = new ArrayList<String>();
			String fieldName;
			int position;
			for (Field field : fields) {
				fieldName = field.getTable().getName() + "." + field.getName();
				position = dataStruct.getFieldIndex(fieldName);
				newFieldExpList.add(new Expression("#" + (position + 1)));
				newFieldNameList.add(field.getTable().getName() + "." + field.getName());
			}
			newFieldExpList.addAll(newExpList);
			newFieldNameList.addAll(newNameList);
			Expression[] newFieldExps = new Expression[newFieldExpList.size()];
			String[] newFieldNames = new String[newFieldNameList.size()];
			newFieldExpList.toArray(newFieldExps);
			newFieldNameList.toArray(newFieldNames);
			if (this.isRoot()) {
				New op = new New(newFieldExps, newFieldNames, null);
				cursor.addOperation(op, ctx);
			} else
				sequence = sequence.newTable(newFieldNames, newFieldExps, ctx);
		}
		// Key columns are removed from `fields` only after the New above, so that projection still
		// carries them.
		fields.removeAll(keyFields);

		Sequence[] seqs = new Sequence[seqList.size()];
		String[] names = new String[nameList.size()];
		Expression[] exps = new Expression[expList.size()];
		seqList.toArray(seqs);
		nameList.toArray(names);
		expList.toArray(exps);
		// `Boolean.TRUE.equals` also covers a null root, so the switches are then applied to the
		// sequence branch.
		if (Boolean.TRUE.equals(this.isRoot())) {
			Switch op = new Switch(names, seqs, exps, null);
			cursor.addOperation(op, ctx);
		} else {
			// Each key is switched on the sequence in place, one at a time.
			for (int k = 0, len = names.length; k < len; k++)
				sequence.switchFk(names[k], seqs[k], exps[k], null, ctx);
		}

		for (TableNode tn : tableNodes.values())
			tn.combineAllNodes(ctx);
	}

	/**
	 * collect final fields
	 *
	 * @return
	 */
	public List<Field> collectFinalFields(List<Field> finalFieldList) {
		// Gathers final fields in pre-order: this node first, then each child in insertion order,
		// into one shared list.
		if (finalFieldList == null)
			finalFieldList = new ArrayList<Field>();

		finalFieldList.addAll(finalFields);

		for (TableNode tn : tableNodes.values())
			tn.collectFinalFields(finalFieldList);

		return finalFieldList;
	}

	/**
	 * getRecoveryMap
	 * 
	 * @return
	 */
	public Map<String, String> getRecoveryMap() {
		return recoveryMap;
	}
}
