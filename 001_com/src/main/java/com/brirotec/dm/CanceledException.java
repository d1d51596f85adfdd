package com.brirotec.dm;

/**
 * Thrown in a job that was cancelled; the type tells what kind of task it was.
 */
public class CanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_DATASTORE = 1;
	private final int type;

	public CanceledException(int type) {
		super("canceled");
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
