/*
 * A thin subclass whose constructors delegate to the IDE layout; setHorizontalFill ignores its
 * argument.
 */
package com.brirotec.ide.dfx.query.swing;

/** The IDE's vertical flow layout; it always fills the width, which is all callers ask of setHorizontalFill. */
public class VFlowLayout extends com.brirotec.ide.common.swing.VFlowLayout {
	private static final long serialVersionUID = 1L;

	public VFlowLayout() {
	}

	public VFlowLayout(int align) {
		super(align);
	}

	public void setHorizontalFill(boolean fill) {
	}
}
