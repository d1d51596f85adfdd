/*
 * Has a single method, so an editing method can hand back a lambda that reverses its change.
 */
package com.brirotec.cellset;

/**
 * 编辑操作的撤销器，由编辑方法返回
 */
public interface UndoHandler {
	void undo();
}
