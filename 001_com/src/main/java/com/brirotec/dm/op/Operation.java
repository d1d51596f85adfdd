package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * An operation added to a cursor: applied to every fetched batch in turn.
 */
public abstract class Operation {
	/** Processes a fetched batch; returns the batch to pass on (null or empty for none). */
	public abstract Sequence process(Sequence seq, Context ctx);

	/** The rows kept back until the cursor ends (for operations that hold rows back), or null. */
	public Sequence finish(Context ctx) {
		return null;
	}
}
