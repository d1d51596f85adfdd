/*
 * Unchecked, so it can leave calculation code without throws clauses; it carries only the step
 * number, read back with getStep.
 */
package com.brirotec.cellset;

/**
 * 格子要推迟到后面的计算步骤（如分页后）才能算出时抛出
 */
public class StepException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private byte step;

	public StepException(byte step) {
		this.step = step;
	}

	public byte getStep() {
		return step;
	}
}
