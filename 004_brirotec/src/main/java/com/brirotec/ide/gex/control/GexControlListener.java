/*
 * Acts on a GexControl's events by updating GexEditor state and running commands through
 * editor.executeCmd. It forwards selection-state changes and right clicks to the editor's
 * IEditorListener. It also runs the graph property dialog and applies its result as an undoable
 * command.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.IEditorListener;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.dialog.graph.DialogGraphProperty;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Turns the control's events into GexEditor state and commands, and passes selection changes and
 * right clicks on to the sheet (the editor's IEditorListener).
 */
public class GexControlListener implements EditorListener {
	private GexEditor editor;

	public GexControlListener(GexEditor editor) {
		this.editor = editor;
	}

	public GexEditor getEditor() {
		return editor;
	}

	public void rowHeightChange(Vector rows, float newHeight) {
		editor.setRowHeight(rows, newHeight);
	}

	public void columnWidthChange(Vector cols, float newWidth) {
		// setColumnWidth takes its columns from editor.selectedCols, so they are set first.
		editor.selectedCols = new Vector(cols);
		editor.setColumnWidth(newWidth);
	}

	/** State: 2 all (corner), 3 rows, 4 columns, 1 cells, 0 nothing. */
	public void regionsSelect(Vector areas, Vector rows, Vector cols, boolean cornerSelected, boolean keyEvent) {
		// The rects are rebuilt from the areas on every event.
		editor.selectedRects.clear();
		for (int i = 0; areas != null && i < areas.size(); i++) {
			editor.selectedRects.add(new CellRect((Area) areas.get(i)));
		}
		editor.selectedRows = new Vector(rows);
		editor.selectedCols = new Vector(cols);
		// Priority is corner, then rows, then columns, then cells. Row headers also add an area,
		// so rows plus areas gives 3.
		byte state = cornerSelected ? (byte) 2 : !rows.isEmpty() ? (byte) 3 : !cols.isEmpty() ? (byte) 4
				: editor.selectedRects.isEmpty() ? (byte) 0 : (byte) 1;
		editor.setSelectState(state);
		editor.setSelectedAreas(areas == null ? null : new Vector(areas));
		IEditorListener l = editor.getGexListener();
		if (l != null) {
			l.selectStateChanged(state, keyEvent);
		}
	}

	public boolean cellTextInput(int row, int col, String text) {
		GexControl control = editor.getComponent();
		// The command runs first; the validity check only tells the control whether to accept the
		// text.
		editor.executeCmd(GMGex.getCellTextInputCmds(control, row, col, text));
		return control.checkValidition(row, col, text);
	}

	public void editorInputing(String text) {
		// Marks editing as global state and mirrors the typed text in the property toolbar, when
		// one exists.
		GV.isCellEditing = true;
		if (GVGex.toolBarProperty != null) {
			GVGex.toolBarProperty.setTextEditorText(text);
		}
	}

	public void mouseMove(int row, int col) {
	}

	public void rightClicked(MouseEvent e, int clickPlace) {
		IEditorListener l = editor.getGexListener();
		if (l != null) {
			// The click place is not passed on; the sheet gets only the component and point.
			l.rightClicked(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void doubleClicked(MouseEvent e) {
		editor.dialogEditGraph();
	}

	/** Edits a copy of the graph; OK replaces it through an undoable command. */
	public void graphEdit(GraphProperty gp) {
		GexControl control = editor.getComponent();
		DialogGraphProperty dg = new DialogGraphProperty(gp);
		dg.setVisible(true);
		// Cancel leaves the graph untouched.
		if (dg.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.GRAPH_SETPROPERTY);
		// The row field carries the graph's index in the graph list; the other fields are 0.
		cmd.setRect(new CellRect(control.gex.getGraphList().indexOf(gp), 0, 0, 0));
		cmd.setValue(dg.getGraphProperty());
		editor.executeCmd(cmd);
		// The active graph becomes the edited property object.
		control.setActiveGraph(dg.getGraphProperty());
		control.repaint();
	}
}
