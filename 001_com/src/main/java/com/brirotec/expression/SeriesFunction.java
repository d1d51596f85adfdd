/*
 * Base for member functions that accept only a sequence on the left of the dot; Operator stores
 * the left value before calculate and releases it afterwards, so srcSeries is non-null only during
 * a dotted call.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * 序列的成员函数x.f()，左侧必须是序列
 */
public abstract class SeriesFunction extends Function {
	protected Sequence srcSeries;

	public void setDotLeftObject(Object obj) {
		if (obj instanceof Sequence) {
			srcSeries = (Sequence)obj;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"" + mm.getMessage("dot.seriesLeft"));
		}
	}

	public void releaseDotLeftObject() {
		srcSeries = null;
	}
}
