/*
 * Runs the foreign-key switches on each batch, one key field after another, each with its own code
 * sequence and optional key expression. With option i, the records left without a match are
 * removed after each switch, before the next key is switched.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

/**
 * Replaces foreign key values by the records they refer to: field fkNames[i] by the member of
 * codes[i] whose key (exps[i] over it, or its primary key) equals the value. Option i: records
 * with a key that refers to nothing are dropped; else the field becomes null.
 */
public class Switch extends Operation {
	private final String[] fkNames;
	private final Sequence[] codes;
	private final Expression[] exps;
	private final boolean inner;

	public Switch(String[] fkNames, Sequence[] codes, Expression[] exps, String opt) {
		this.fkNames = fkNames;
		this.codes = codes;
		this.exps = exps;
		// Any 'i' in the option string sets inner, e.g. "i" or "xi".
		this.inner = opt != null && opt.indexOf('i') != -1;
	}

	public Sequence process(Sequence seq, Context ctx) {
		for (int i = 0; i < fkNames.length; ++i) {
			// The return value of switchFk is not used; the steps that follow read seq itself.
			seq.switchFk(fkNames[i], codes[i], exps == null ? null : exps[i], null, ctx);
			// The length check comes first because the field index is read from the first record's
			// data struct and is then used for every record.
			if (inner && seq.length() > 0) {
				int f = ((Record)seq.getMem(1)).dataStruct().getFieldIndex(fkNames[i]);
				if (seq instanceof Table) {
					((Table)seq).deleteNullFieldRecord(f);
				} else {
					// A plain Sequence is rebuilt without every record whose field is null after
					// the switch. The new sequence replaces seq for the later keys and for the
					// result.
					Sequence kept = new Sequence(seq.length());
					for (int r = 1; r <= seq.length(); ++r) {
						if (((Record)seq.getMem(r)).getNormalFieldValue(f) != null) {
							kept.add(seq.getMem(r));
						}
					}
					seq = kept;
				}
			}
		}
		return seq;
	}
}
