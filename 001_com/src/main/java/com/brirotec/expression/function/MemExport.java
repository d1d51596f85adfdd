/*
 * Writes records to the file left of ".export". calculate splits off the optional ';sep'.
 * exportData evaluates the source and, when expressions follow it, builds new records from them.
 * The result and separator go to FileObject.exportSeries with the option string. XlsFunction also
 * calls exportData, so changes to how A,exp:name,... is parsed affect both.
 */
package com.brirotec.expression.function;

import java.io.IOException;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.IParam;
import com.brirotec.expression.Expression;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * f.export@tcab(A,exp:name,...;sep)：把序列或游标的记录写到文件，给了表达式时先算出新记录
 */
public class MemExport extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		if (!(srcObj instanceof FileObject) || param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("export" + mm.getMessage("function.invalidParam"));
		}
		IParam p = param, sepParam = null;
		if (p.getType() == ';') {
			sepParam = p.getSub(1);
			p = p.getSub(0);
		}
		Sequence seq = exportData(p, ctx);
		String sep = sepParam == null ? null : (String)sepParam.getLeafExpression().calculate(ctx);
		// An IOException from writing is rethrown as RQException, with the original kept as the
		// cause.
		try {
			((FileObject)srcObj).exportSeries(seq, option, sep);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		return null;
	}

	/** The records to export from A,exp:name,...: A (sequence or cursor), computed into new records when expressions follow */
	static Sequence exportData(IParam p, Context ctx) {
		IParam srcParam = p.getType() == ',' ? p.getSub(0) : p;
		Object src = srcParam.getLeafExpression().calculate(ctx);
		// A cursor is read to its end in one fetch. A null source or fetch result becomes an empty
		// sequence.
		Sequence seq = src instanceof ICursor ? ((ICursor)src).fetch() : (Sequence)src;
		if (seq == null) {
			seq = new Sequence();
		}
		int n = p.getType() == ',' ? p.getSubSize() - 1 : 0;
		if (n > 0) {
			Expression[] exps = new Expression[n];
			String[] names = new String[n];
			for (int i = 0; i < n; ++i) {
				IParam f = p.getSub(i + 1);
				exps[i] = (f.isLeaf() ? f : f.getSub(0)).getLeafExpression();
				// Without ':name' the field name comes from the expression itself via
				// getIdentifierName, the same rule MemNew uses.
				names[i] = (f.isLeaf() || f.getSub(1) == null ? exps[i] : f.getSub(1).getLeafExpression()).getIdentifierName();
			}
			seq = seq.newTable(names, exps, ctx);
		}
		return seq;
	}
}
