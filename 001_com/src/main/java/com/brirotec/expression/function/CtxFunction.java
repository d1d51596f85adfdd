/*
 * Dispatches on the function name together with the type of the dot-left object; any pairing not
 * matched falls through to an error, and IOExceptions from file work are rethrown as RQException.
 */
package com.brirotec.expression.function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dw.GroupTable;
import com.brirotec.expression.Expression;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * Composite table (.ctx) output. f.create@y(C,...): a new table file with columns C (@y: over an existing one);
 * f.create(): the existing file. T.append(A): appends the records of A (sequence or cursor). T.close(): writes the file.
 * cs.close() closes a cursor.
 */
public class CtxFunction extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		try {
			if (name.equals("create") && srcObj instanceof FileObject) {
				File f = ((FileObject)srcObj).getLocalFile().getFile();
				ArrayList<Expression> exps = new ArrayList<Expression>();
				if (param != null) {
					param.getAllLeafExpression(exps);
				}
				// With no column list, create opens the existing file instead of making a new one.
				if (exps.isEmpty()) {
					return GroupTable.createGroupTable(f, ctx);
				}
				// Without option y an existing file is never overwritten.
				if (f.exists() && (option == null || option.indexOf('y') == -1)) {
					throw new RQException(f + ": file exists");
				}
				String[] cols = new String[exps.size()];
				for (int i = 0; i < cols.length; ++i) {
					// Each column parameter must be a plain identifier, whose name becomes the
					// column name.
					cols[i] = exps.get(i).getIdentifierName();
				}
				return GroupTable.create(f, cols, 0);
			} else if (name.equals("append") && srcObj instanceof GroupTable && param != null) {
				Object src = param.getLeafExpression().calculate(ctx);
				// A cursor is fetched in full before appending and a null fetch appends nothing;
				// any other value is cast to Sequence.
				Sequence seq = src instanceof ICursor ? ((ICursor)src).fetch() : (Sequence)src;
				if (seq != null) {
					((GroupTable)srcObj).getBaseTable().append(seq);
				}
				// Returns the table so calls like T.append(A).append(B) work.
				return srcObj;
			} else if (name.equals("close") && srcObj instanceof GroupTable) {
				((GroupTable)srcObj).save();
				((GroupTable)srcObj).close();
				// The table is saved before it is closed, so its data is written first.
				return null;
			} else if (name.equals("close") && srcObj instanceof ICursor) {
				((ICursor)srcObj).close();
				return null;
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException("\".\"" + name + mm.getMessage("dot.leftNotSupported"));
	}
}
