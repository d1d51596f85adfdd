/*
 * Describes how source instances are joined and turns that into a cursor. The relations form a
 * tree rebuilt on demand from srcName links. The tree is walked breadth first, so each instance is
 * fetched and joined after the one it hangs from, and the joined rows are then projected onto the
 * mid fields. Each source is read fully by fetch, with optional grouping, and kept in tmpData
 * until deleteTmpFiles. ec must be set before any source is resolved; ExportConfig does this when
 * defines are loaded or set.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;
import com.brirotec.common.Logger;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.expression.Expression;
import com.brirotec.ide.btx.resources.BtxMessage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 导出定义：数据源实例之间的关联（以第一个无来源的关联为根的树）、关联结果的中间字段，以及若干导出视图。
 * 关联在内存中按关联字段做哈希连接。
 */
public class ExportDefine implements IJSONObject, org.json.JSONString {
	String name;
	List<Relation> relations;
	List<MidField> midFields;
	List<ViewOut> viewOuts;
	/**
	 * Not saved; set by ExportConfig.setExportDefines and needed by every lookup of a SrcConfig.
	 */
	transient ExportConfig ec;
	/** Source rows fetched by the last calculation, dropped by deleteTmpFiles. */
	transient HashMap<String, Table> tmpData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExportConfig(ExportConfig ec) {
		this.ec = ec;
	}

	public List<Relation> getRelations() {
		return relations;
	}

	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}

	/**
	 * Matches on getDispName, so an instance without its own display name is found by its source
	 * name.
	 */
	public Relation getRelation(String dispName) {
		if (relations != null) {
			for (Relation r : relations) {
				if (r.getDispName().equals(dispName)) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Expects relations to be non-null and index to be within its size.
	 */
	public void setRelation(int index, Relation r) {
		relations.set(index, r);
	}

	public int relationIndex(Relation r) {
		return relations.indexOf(r);
	}

	/** Removes the relation and every relation hanging from its instance; the root table stays. */
	public void deleteRelation(Relation r) {
		// The root is taken before removing anything, because once relations are gone a
		// synthesized root can no longer be rebuilt from the list.
		Relation root = (Relation) getTreeRoot().getUserObject();
		removeRelation(r);
		// If the root was synthesized (not in the list) and every relation went, it is put back as
		// the only relation so the root table stays. Deleting the root relation itself leaves the
		// list empty.
		if (relations.isEmpty() && root != r) {
			relations.add(root);
		}
	}

	/**
	 * Depth first: each removed instance takes along the relations whose srcName is its display
	 * name.
	 */
	private void removeRelation(Relation r) {
		relations.remove(r);
		for (Relation sub : getRelationBySrc(r.getDispName())) {
			removeRelation(sub);
		}
	}

	public List<Relation> getRelationBySrc(String dispName) {
		List<Relation> list = new ArrayList<Relation>();
		if (relations != null) {
			for (Relation r : relations) {
				if (dispName.equals(r.getSrcName())) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/** Looks the name up as an instance (display) name first, then as a source name. */
	public SrcConfig getSrcConfig(String name) {
		Relation r = getRelation(name);
		return ec.getSrcConfig(r == null ? name : r.getDestName());
	}

	/**
	 * The root table is the relation without a source; once a second table is related, that relation is
	 * replaced by the one holding both tables, and the root is the source instance that no relation adds.
	 */
	public DefaultMutableTreeNode getTreeRoot() {
		// An empty node comes back when there are no relations or no root can be found; callers
		// check getUserObject for null.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		if (relations == null) {
			return root;
		}
		for (Relation r : relations) {
			// A relation without srcName is assigned unconditionally, so it replaces a root
			// synthesized earlier in the loop.
			if (r.getSrcName() == null) {
				root.setUserObject(r);
			} else if (root.getUserObject() == null && getRelation(r.getSrcName()) == null) {
				// The synthesized root has only destName, so its display name is the source name,
				// and it is not in relations.
				Relation top = new Relation();
				top.setDestName(r.getSrcName());
				root.setUserObject(top);
			}
		}
		if (root.getUserObject() != null) {
			addSubNodes(root);
		}
		return root;
	}

	private void addSubNodes(DefaultMutableTreeNode node) {
		// Recursion follows srcName links from each instance to the instances joined to it.
		for (Relation r : getRelationBySrc(((Relation) node.getUserObject()).getDispName())) {
			DefaultMutableTreeNode sub = new DefaultMutableTreeNode(r);
			node.add(sub);
			addSubNodes(sub);
		}
	}

	/** The tables shown: one per relation, and the root table when no relation of its own holds it. */
	public int countViewInstance() {
		if (relations == null || relations.isEmpty()) {
			return 0;
		}
		// For example, two relations hanging from a synthesized root give 3 tables, while with a
		// real root relation they give 2.
		return relations.contains(getTreeRoot().getUserObject()) ? relations.size() : relations.size() + 1;
	}

	/** Relations from the root down, level by level, so a source instance comes before those joined to it. */
	private List<Relation> orderedRelations() {
		List<Relation> list = new ArrayList<Relation>();
		if (relations == null || relations.isEmpty()) {
			return list;
		}
		// The enumeration starts at the root, which may be a synthesized relation that is not in
		// the list.
		Enumeration e = getTreeRoot().breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			list.add((Relation) ((DefaultMutableTreeNode) e.nextElement()).getUserObject());
		}
		return list;
	}

	public List<SrcConfig> listRelationSrcInstances() {
		List<SrcConfig> list = new ArrayList<SrcConfig>();
		for (Relation r : orderedRelations()) {
			// Cloned first so the display name goes on the copy rather than on the config held by
			// ExportConfig.
			SrcConfig sc = (SrcConfig) ec.getSrcConfig(r.getDestName()).deepClone();
			sc.setDispName(r.getDispName());
			list.add(sc);
		}
		return list;
	}

	/** Relations refer to instances by display name, so the codes and the display names are one list. */
	public List<String> listRelationSrcNames(boolean disp) {
		List<String> list = new ArrayList<String>();
		for (Relation r : orderedRelations()) {
			list.add(r.getDispName());
		}
		return list;
	}

	public List<MidField> getMidFields() {
		return midFields;
	}

	public void setMidFields(List<MidField> midFields) {
		this.midFields = midFields;
	}

	public List<ViewOut> getViewOuts() {
		return viewOuts;
	}

	public void setViewOuts(List<ViewOut> viewOuts) {
		this.viewOuts = viewOuts;
	}

	public ViewOut getViewOut(String name) {
		if (viewOuts != null) {
			for (ViewOut vo : viewOuts) {
				if (vo.getName().equals(name)) {
					return vo;
				}
			}
		}
		return null;
	}

	/** The sources are joined in memory: what a calculation leaves behind is the fetched source data. */
	public void deleteTmpFiles() {
		tmpData = null;
	}

	/**
	 * Evaluates exp once in ctx after logging its text at debug level; any parameter it names,
	 * such as cs, must already be set in ctx.
	 */
	public static Object calculate(String exp, Context ctx) {
		Logger.debug(exp);
		return new Expression(ctx, exp).calculate(ctx);
	}

	/**
	 * Joins the source instances along the relations and returns a cursor whose fields are the mid
	 * fields. Without saved mid fields every field of every instance is taken, a repeated name
	 * getting the instance name in front (as the view table names them).
	 */
	public ICursor getCursor(Context ctx) throws Exception {
		List<Relation> rels = orderedRelations();
		if (rels.isEmpty()) {
			throw new Exception(BtxMessage.get().getMessage("exportdefine.norelation", name));
		}
		// Every instance is read fully before joining; a source shown under two display names is
		// fetched once per name.
		tmpData = new HashMap<String, Table>();
		for (Relation r : rels) {
			tmpData.put(r.getDispName(), fetch(ec.getSrcConfig(r.getDestName()), ctx));
		}
		List<MidField> mids = midFields;
		// For example, instances a and b that both have a field id give the columns id and b_id.
		if (mids == null) {
			mids = new ArrayList<MidField>();
			List<String> names = new ArrayList<String>();
			for (Relation r : rels) {
				for (String f : ec.getSrcConfig(r.getDestName()).getFieldNames()) {
					MidField mf = new MidField();
					mf.setDispName(r.getDispName());
					mf.setSrcField(f);
					mf.setMidName(names.contains(f) ? r.getDispName() + "_" + f : f);
					names.add(mf.getMidName());
					mids.add(mf);
				}
			}
		}
		// each joined row maps instance name -> record
		List<HashMap<String, Record>> rows = new ArrayList<HashMap<String, Record>>();
		// The root instance, first in breadth-first order, seeds one row per record; tables are
		// 1-based.
		Table root = tmpData.get(rels.get(0).getDispName());
		for (int i = 1; i <= root.length(); i++) {
			HashMap<String, Record> row = new HashMap<String, Record>();
			row.put(rels.get(0).getDispName(), (Record) root.get(i));
			rows.add(row);
		}
		// Each later relation is a hash join against the rows built so far: its dest table is
		// indexed by destFields, then each row looks up the record of its src instance by
		// srcFields.
		for (int k = 1; k < rels.size(); k++) {
			Relation r = rels.get(k);
			HashMap<List<Object>, List<Record>> index = new HashMap<List<Object>, List<Record>>();
			Table dest = tmpData.get(r.getDispName());
			for (int i = 1; i <= dest.length(); i++) {
				Record rec = (Record) dest.get(i);
				List<Object> key = keyOf(rec, r.getDestFields());
				List<Record> recs = index.get(key);
				if (recs == null) {
					index.put(key, recs = new ArrayList<Record>());
				}
				// With autoAdjustDestKey only the first record per key is kept, so duplicate keys
				// never multiply a row.
				if (!r.isAutoAdjustDestKey() || recs.isEmpty()) {
					recs.add(rec);
				}
			}
			List<HashMap<String, Record>> joined = new ArrayList<HashMap<String, Record>>();
			for (HashMap<String, Record> row : rows) {
				Record src = row.get(r.getSrcName());
				// A row without the src instance, because an earlier left join found nothing, has
				// no key and so no match.
				List<Record> recs = src == null ? null : index.get(keyOf(src, r.getSrcFields()));
				if (recs == null) {
					// No match: joinType 0 keeps the row without this instance, so its mid fields
					// become null; any other join type drops the row.
					if (r.getJoinType() == 0) {
						joined.add(row);
					}
					continue;
				}
				// Several matching records give one row each; for example, an order with 3 lines
				// becomes 3 rows.
				for (Record rec : recs) {
					HashMap<String, Record> nrow = new HashMap<String, Record>(row);
					nrow.put(r.getDispName(), rec);
					joined.add(nrow);
				}
			}
			rows = joined;
		}
		String[] names = new String[mids.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mids.get(i).getMidName();
		}
		Table result = new Table(names);
		for (HashMap<String, Record> row : rows) {
			Object[] vals = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				MidField mf = mids.get(i);
				Record rec = row.get(mf.getDispName());
				// An instance missing from a row gives null for its fields.
				vals[i] = rec == null ? null : rec.getFieldValue(mf.getSrcField());
			}
			result.newLast(vals);
		}
		return new MemoryCursor(result);
	}

	/** Numbers are compared by value whatever their class, so 1 from a text file joins 1L from a database. */
	private static List<Object> keyOf(Record rec, List<String> fields) {
		List<Object> key = new ArrayList<Object>();
		for (String f : fields) {
			Object v = rec.getFieldValue(f);
			if (v instanceof Number) {
				double d = ((Number) v).doubleValue();
				// Whole values become Long and the rest stay Double; for example, 2.0 and 2 both
				// give 2L, while 2.5 stays 2.5.
				v = d == Math.rint(d) ? (Object) (long) d : (Object) d;
			}
			key.add(v);
		}
		return key;
	}

	/**
	 * Reads the whole source with its configured fields. With statistic fields the rows are grouped
	 * by the normal fields: 1 sum, 2 count, 3 max, 4 min, 5 avg.
	 */
	static Table fetch(SrcConfig sc, Context ctx) throws Exception {
		ICursor cs = sc.getCursor(ctx);
		Sequence seq = cs.fetch();
		// The cursor is closed as soon as all rows are in memory.
		cs.close();
		List<String> fields = sc.getFieldNames();
		List<Byte> stats = sc.getStatistics();
		int n = fields.size();
		Table t = new Table(fields.toArray(new String[n]));
		LinkedHashMap<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
		// Grouping happens only when some field has a non-zero statistic; otherwise rows are
		// copied as they are.
		boolean group = stats != null && stats.stream().anyMatch(b -> b != 0);
		for (int i = 1; seq != null && i <= seq.length(); i++) {
			Record rec = (Record) seq.get(i);
			Object[] vals = new Object[n];
			List<Object> key = new ArrayList<Object>();
			for (int f = 0; f < n; f++) {
				vals[f] = rec.getFieldValue(fields.get(f));
				// The group key is the values of the normal fields in field order. LinkedHashMap
				// keeps the groups in first-seen order.
				if (group && stats.get(f) == 0) {
					key.add(vals[f]);
				}
			}
			if (!group) {
				t.newLast(vals);
				continue;
			}
			Object[] acc = groups.get(key);
			if (acc == null) {
				// acc holds one slot per field and, from index n, the value counts that sum and
				// avg use.
				groups.put(key, acc = new Object[n * 2]);
			}
			for (int f = 0; f < n; f++) {
				byte s = stats.get(f);
				Object v = vals[f], a = acc[f];
				if (s == 0) {
					acc[f] = v;
				} else if (s == 2) {
					// Count counts non-null values; the other statistics skip nulls.
					acc[f] = (a == null ? 0L : (Long) a) + (v == null ? 0 : 1);
				} else if (v == null) {
					continue;
				} else if (s == 1 || s == 5) {
					// Sum and avg share the running total, and the second half of acc counts the
					// values added.
					acc[f] = (a == null ? 0d : (Double) a) + ((Number) v).doubleValue();
					acc[n + f] = (acc[n + f] == null ? 0L : (Long) acc[n + f]) + 1;
				} else if (a == null || ((Comparable) v).compareTo(a) * (s == 3 ? 1 : -1) > 0) {
					acc[f] = v;
				}
			}
		}
		for (Object[] acc : groups.values()) {
			Object[] vals = new Object[n];
			for (int f = 0; f < n; f++) {
				// For example, values 2, 4 and null give a total of 6 over a count of 2, so avg is
				// 3.0; a group with no values keeps null.
				vals[f] = stats.get(f) == 5 && acc[f] != null ? (Double) acc[f] / (Long) acc[n + f] : acc[f];
			}
			t.newLast(vals);
		}
		return t;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
