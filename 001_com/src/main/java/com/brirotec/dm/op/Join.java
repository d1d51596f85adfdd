/*
 * Works batch by batch: each record's field values are copied and the looked-up fields appended,
 * producing a new Table whose fields are the record's names followed by all newNames in code
 * order. Hash indexes over the code sequences are built on the first non-empty batch and reused
 * for every later batch.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.HashIndexTable;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

/**
 * Adds fields from other sequences: for each k, the member of codes[k] whose key (dataExps[k]
 * over it) equals the key of the record (exps[k] over it) gives the values of newExps[k], added
 * as fields newNames[k]. Option i: records without a match are dropped; else the fields are null.
 */
public class Join extends Operation {
	private final Expression[][] exps, dataExps, newExps;
	private final Sequence[] codes;
	private final String[][] newNames;
	private final boolean inner;
	private HashIndexTable[] indexes;

	public Join(String fname, Expression[][] exps, Sequence[] codes, Expression[][] dataExps,
			Expression[][] newExps, String[][] newNames, String opt) {
		this.exps = exps;
		this.codes = codes;
		this.dataExps = dataExps;
		this.newExps = newExps;
		this.newNames = newNames;
		this.inner = opt != null && opt.indexOf('i') != -1;
	}

	public Sequence process(Sequence seq, Context ctx) {
		int len = seq.length();
		if (len == 0) {
			return seq;
		}
		// Built once, so changes to codes after the first batch are not seen.
		if (indexes == null) {
			indexes = new HashIndexTable[codes.length];
			for (int k = 0; k < codes.length; ++k) {
				indexes[k] = new HashIndexTable(codes[k].length());
				indexes[k].create(codes[k], dataExps[k], ctx);
			}
		}
		// The layout comes from the first record; each record must have at least that many field
		// values, since count values are copied from each.
		DataStruct ds = ((Record)seq.getMem(1)).dataStruct();
		int count = ds.getFieldCount();
		java.util.ArrayList<String> names = new java.util.ArrayList<String>(java.util.Arrays.asList(ds.getFieldNames()));
		for (String[] n : newNames) {
			names.addAll(java.util.Arrays.asList(n));
		}
		Table result = new Table(names.toArray(new String[0]), len);
		Loop:
		for (int i = 1; i <= len; ++i) {
			Record r = (Record)seq.getMem(i);
			Object[] vals = new Object[names.size()];
			System.arraycopy(r.getFieldValues(), 0, vals, 0, count);
			int f = count;
			for (int k = 0; k < codes.length; ++k) {
				Object[] key = new Object[exps[k].length];
				for (int e = 0; e < key.length; ++e) {
					key[e] = r.calc(exps[k][e], ctx);
				}
				// A single key expression looks up the bare value, several look up the key array;
				// one expression giving 5 looks up 5 itself.
				Object m = indexes[k].find(key.length == 1 ? key[0] : key);
				// Under option i the record is dropped as soon as any code has no match, with the
				// fields filled so far discarded.
				if (m == null && inner) {
					continue Loop;
				}
				for (Expression e : newExps[k]) {
					// f moves through the new fields in code order: two codes adding 2 and 1
					// fields to a 3-field record fill positions 3, 4 and 5.
					vals[f++] = m == null ? null : ((Record)m).calc(e, ctx);
				}
			}
			result.newLast(vals);
		}
		return result;
	}
}
