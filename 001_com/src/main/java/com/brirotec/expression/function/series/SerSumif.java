/*
 * Sums the members of a sequence that pass a filter. In the exp;filter form the filter selects
 * members and exp is computed over them before summing. In the field:value form each field
 * expression yields a whole sequence of values, and the matching positions are narrowed field by
 * field. The two package-visible helpers take the function name that their error messages report.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.SeriesFunction;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 对序列中满足条件的成员求和
 * x.sumif(exp;filter) 或 x.sumif(field:value,...)
 */
public class SerSumif extends SeriesFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sumif" + mm.getMessage("function.missingParam"));
		}
		
		if (param.getType() == ';') {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("sumif" + mm.getMessage("function.invalidParam"));
			}
			
			Expression exp = null;
			IParam sub = param.getSub(0);
			if (sub != null) {
				if (!sub.isLeaf()) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("sumif" + mm.getMessage("function.invalidParam"));
				}
				
				exp = sub.getLeafExpression();
			}
			
			// The filter part is handled like Sequence select: absent, a single expression, or
			// field:value pairs.
			Sequence seq = getSelectedSequence("sumif", srcSeries, param.getSub(1), option, ctx);
			seq = seq.calc(exp, ctx);
			return seq.sum();
		} else {
			Sequence seq = getSumifSequence("sumif", srcSeries, param, option, ctx);
			return seq.sum();
		}
	}
	
	static Sequence getSelectedSequence(String funcName, Sequence seq, IParam param, String opt, Context ctx) {
		Object obj;
		if (param == null) {
			obj = seq.select(null, opt, ctx);
		} else if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			obj = seq.select(exp, opt, ctx);
		} else {
			ParamInfo2 pi = ParamInfo2.parse(param, funcName, true, true);
			Expression []exps = pi.getExpressions1();
			Object []vals = pi.getValues2(ctx);
			obj = seq.select(exps, vals, opt, ctx);
		}
	
		// A result of select that is not a Sequence is wrapped in a one-member Sequence, so a null
		// result becomes a sequence that holds null.
		if (obj instanceof Sequence) {
			return (Sequence)obj;
		} else {
			Sequence seq2 = new Sequence(1);
			seq2.add(obj);
			return seq2;
		}
	}

	static Sequence getSumifSequence(String funcName, Sequence seq, IParam param, String opt, Context ctx) {
		String posOpt;
		// Option 'b' adds 'b' to the options given to pos, and 'a' is always passed.
		if (opt == null || opt.indexOf('b') == -1) {
			posOpt = "a";
		} else {
			posOpt = "ab";
		}
		
		ParamInfo2 pi = ParamInfo2.parse(param, funcName, true, true);
		Expression []fields = pi.getExpressions1();
		int fcount = fields.length;
		Sequence[] fieldsValues = new Sequence[fcount];
		for (int i = 0; i < fcount; ++i) {
			// Each field expression must evaluate to a whole Sequence, whose matching positions
			// are later used to pick members of seq.
			Object obj = fields[i].calculate(ctx);
			if (!(obj instanceof Sequence)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(funcName + mm.getMessage("function.paramTypeError"));
			}
			
			fieldsValues[i] = (Sequence)obj;
		}
		
		Object[] values = pi.getValues2(ctx);
		// Positions that match the first value start the candidate list, and each further field
		// keeps only the positions that match it too; an empty list ends the work early.
		Sequence tmp = (Sequence)fieldsValues[0].pos(values[0], posOpt);
		if (tmp.length() == 0) {
			return tmp;
		}

		for (int i = 1; i < fcount; ++i) {
			tmp = filterPositions(fieldsValues[i], values[i], tmp);
			if (tmp.length() == 0) {
				return tmp;
			}
		}
		
		return seq.get(tmp);
	}
	
	private static Sequence filterPositions(Sequence field, Object value, Sequence positions) {
		int pcount = positions.length();
		int fcount = field.length();
		Sequence retSeq = new Sequence(pcount);
		
		if (value instanceof Sequence) {
			Sequence subSeq = (Sequence)value;
			int scount = subSeq.length();
			// end is the last start index where the sub-sequence still fits: with 5 field values
			// and the value [b,c], end is 4.
			int end = fcount - scount + 1;
			
			for (int i = 1; i <= pcount; ++i) {
				Number val = (Number)positions.get(i);
				int index = val.intValue();
				// The scan stops at the first position past end, so any positions listed after it
				// are not checked. With field [a,b,c,b,c], value [b,c] and positions [2,4,5],
				// positions 2 and 4 are kept and the scan stops at 5.
				if (index > end) {
					break;
				}
				
				boolean isEquals = true;
				for (int f = 1, f1 = index; f <= scount; ++f, ++f1) {
					if (!Variant.isEquals(field.get(f1), subSeq.get(f))) {
						isEquals = false;
						break;
					}
				}
				
				if (isEquals) {
					retSeq.add(val);
				}
			}
		} else {
			for (int i = 1; i <= pcount; ++i) {
				Number val = (Number)positions.get(i);
				int index = val.intValue();
				// Positions are 1-based, so a position beyond the field's length stops the scan.
				if (index > fcount) {
					break;
				}
				
				if (Variant.isEquals(field.get(index), value)) {
					retSeq.add(val);
				}
			}
		}
		
		return retSeq;
	}
}
