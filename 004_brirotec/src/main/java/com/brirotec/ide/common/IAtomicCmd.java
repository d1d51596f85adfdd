/*
 * Declares the reversible-edit contract that undo and redo can follow.
 */
package com.brirotec.ide.common;

/** One undoable edit: execute does it and returns the command that undoes it. */
public interface IAtomicCmd {
	IAtomicCmd execute();
}
