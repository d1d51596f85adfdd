/*
 * Expression node for #N, which returns field index N - 1 of a record. The record is the left side
 * of a dot when setDotLeftObject was called, otherwise it is found on the compute stack.
 * setDotLeftObject and releaseDotLeftObject must bracket each dotted evaluation, since a left
 * object still set overrides the stack.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * #N：当前记录的第N个字段
 */
public class FieldId extends Node {
	private int index; // 从0开始
	private Object leftObject;

	public FieldId(int index) {
		this.index = index;
	}

	public int getFieldIndex() {
		return index;
	}

	public void setDotLeftObject(Object obj) {
		leftObject = obj;
	}

	public void releaseDotLeftObject() {
		leftObject = null;
	}

	public Object calculate(Context ctx) {
		Object obj = leftObject;
		if (obj == null) {
			// Takes the first stack entry that is a Record, or a Sequence.Current whose current
			// member is a Record; other entries are passed over.
			for (Object o : ctx.getComputeStack().getStackList()) {
				if (o instanceof Sequence.Current) {
					o = ((Sequence.Current)o).getCurrent();
				}
				if (o instanceof Record) {
					obj = o;
					break;
				}
			}
		}
		// With no record, or an index past the last field, evaluation fails. For example, #4 on a
		// record with 3 fields reports "#4" with the field-not-exist message.
		if (obj instanceof Record && index < ((Record)obj).getFieldCount()) {
			return ((Record)obj).getFieldValue(index);
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException("#" + (index + 1) + mm.getMessage("ds.fieldNotExist"));
	}
}
