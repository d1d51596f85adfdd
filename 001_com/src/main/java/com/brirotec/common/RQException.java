package com.brirotec.common;

/** Runtime error of the engine; the message may be reworded by callers (setMessage). */
public class RQException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String message;

	public RQException() {
	}

	public RQException(String msg) {
		super(msg);
		message = msg;
	}

	public RQException(Throwable cause) {
		super(cause);
		message = cause == null ? null : cause.getMessage();
	}

	public RQException(String msg, Throwable cause) {
		super(msg, cause);
		message = msg;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public String getMessage() {
		return message;
	}
}
