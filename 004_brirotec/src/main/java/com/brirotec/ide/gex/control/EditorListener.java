/*
 * Callbacks a GexControl sends to registered listeners: resizes, selection changes, cell text
 * input, editor typing, mouse moves and clicks.
 */
package com.brirotec.ide.gex.control;

import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Events that a GexControl sends to its listeners (see the fire* methods of GexControl).
 */
public interface EditorListener {
	void rowHeightChange(Vector rows, float newHeight);

	void columnWidthChange(Vector cols, float newWidth);

	/**
	 * The vectors hold the selected areas, whole rows and whole columns.
	 */
	void regionsSelect(Vector areas, Vector rows, Vector cols, boolean cornerSelected, boolean keyEvent);

	/** false rejects the text */
	boolean cellTextInput(int row, int col, String text);

	void editorInputing(String text);

	void mouseMove(int row, int col);

	/** clickPlace: 1 corner, 2 column header, 3 row header, 4 content */
	void rightClicked(MouseEvent e, int clickPlace);

	void doubleClicked(MouseEvent e);
}
