/*
 * Returns the name of the FileObject left of ".name()", or with @p the absolute path of its local
 * file. Any other left operand raises an error.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * f.name(): the name of the file as given; @p its full path.
 */
public class FileName extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		if (!(srcObj instanceof FileObject)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"name" + mm.getMessage("dot.leftNotSupported"));
		}
		FileObject fo = (FileObject)srcObj;
		// Without @p the name is returned as stored in the FileObject, not resolved against any
		// directory.
		return option != null && option.indexOf('p') != -1 ? fo.getLocalFile().getFile().getAbsolutePath() : fo.getFileName();
	}
}
