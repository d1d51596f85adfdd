/*
 * Evaluates file(name[:charset]) into a FileObject after checking that the name is a string and
 * that the charset, when given, is a string too. The object is always built with the option string
 * "s".
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.expression.Function;
import com.brirotec.expression.IParam;
import com.brirotec.resources.EngineMessage;

/**
 * file(name[:charset])：文件对象，在主目录和寻址路径中找
 */
public class FileFunction extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("file" + mm.getMessage("function.missingParam"));
		}
		// A single leaf parameter is the name alone; otherwise the first sub-parameter is the name
		// and the second, if present, the charset.
		IParam nameParam = param.isLeaf() ? param : param.getSub(0);
		Object name = nameParam.getLeafExpression().calculate(ctx);
		Object charset = param.isLeaf() || param.getSub(1) == null ? null : param.getSub(1).getLeafExpression().calculate(ctx);
		// A missing charset stays null and passes; a non-string name, null included, is rejected.
		if (!(name instanceof String) || (charset != null && !(charset instanceof String))) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("file" + mm.getMessage("function.paramTypeError"));
		}
		return new FileObject((String)name, (String)charset, "s", ctx);
	}
}
