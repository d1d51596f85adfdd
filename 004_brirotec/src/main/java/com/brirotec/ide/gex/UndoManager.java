/*
 * Keeps undo and redo history for a GexEditor's EditControl, where each history entry is a Vector
 * of IAtomicCmd. Running a batch executes each command and collects the reverse command it
 * returns. The reversed list of those reverses is pushed onto the opposite stack, so undo feeds
 * redo and redo feeds undo. New edits enter through doing, which first empties the redo stack.
 * After each batch the control may recalculate, then it revalidates, the editor is marked changed
 * and the editor's listener is notified.
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.common.LimitedStack;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.IEditorListener;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.EditControl;
import com.brirotec.ide.gex.control.GexEditor;

import java.util.Vector;

public class UndoManager {
	/**
	 * Both stacks hold command Vectors in execution order and are created with a limit of 20.
	 */
	LimitedStack undoContainer = new LimitedStack(20);
	LimitedStack redoContainer = new LimitedStack(20);

	GexEditor mEditor;
	EditControl control;

	public UndoManager(GexEditor editor) {
		mEditor = editor;
		control = (EditControl) editor.getComponent();
	}

	public boolean canUndo() {
		return !undoContainer.empty();
	}

	public boolean canRedo() {
		return !redoContainer.empty();
	}

	public void undo() {
		if (undoContainer.empty()) {
			return;
		}
		Vector cmds = (Vector) undoContainer.pop();
		// Example: doing([A,B]) runs A then B, gets reverses a and b, and pushes [b,a]; undo then
		// runs b before a and pushes their reverses onto redo.
		executeCommands(cmds, redoContainer);
	}

	public void redo() {
		if (redoContainer.empty()) {
			return;
		}
		Vector cmds = (Vector) redoContainer.pop();
		executeCommands(cmds, undoContainer);
	}

	public void popRedo() {
		redoContainer.pop();
	}

	/**
	 * A null or empty batch is ignored and leaves the redo history intact.
	 */
	public void doing(Vector microCmds) {
		if (microCmds == null || microCmds.size() == 0) {
			return;
		}
		// A fresh edit makes the redone branch meaningless, so redo is cleared before running.
		redoContainer.clear();
		executeCommands(microCmds, undoContainer);
	}

	public void doing(IAtomicCmd cmd) {
		redoContainer.clear();
		Vector v = new Vector();
		v.add(cmd);
		executeCommands(v, undoContainer);
	}

	/**
	 * Builds a new Vector, so the collected list is left unchanged.
	 */
	Vector reverseVector(Vector v) {
		Vector rv = new Vector();
		for (int i = v.size() - 1; i >= 0; i--) {
			rv.add(v.get(i));
		}
		return rv;
	}

	private void executeCommands(Vector cmds, LimitedStack stack) {
		IAtomicCmd cmd, revCmd;
		Vector vReverseCmds = new Vector();
		boolean needRedraw = false;
		int newScale = 0;
		for (int i = 0; i < cmds.size(); i++) {
			cmd = (IAtomicCmd) cmds.get(i);
			revCmd = cmd.execute();
			// If a command gives no reverse, the method returns at once: later commands are
			// skipped, nothing is pushed and no refresh or notification happens.
			if (revCmd == null) return;
			vReverseCmds.add(revCmd);
		}
		// Recalculation runs only when auto-calc is configured and the IDE is enabled; its failure
		// is shown but does not stop the history push.
		if (ConfigOptions.bAutoCalc && GMGex.isIdeEnabled()) {
			try {
				control.gex.calculate();
			} catch (Exception ex) {
				GM.showException(ex);
			}
		}
		control.resetCellSelection(null);
		CellSetParser.clearFontBuffer();
		// Validation errors are swallowed so that the push and the listener call below still
		// happen.
		try {
			control.validate();
		} catch (Exception ex) {
		}
		if (needRedraw) {
			control.setDisplayScale(newScale);
		}
		// With undo disabled, commands still run but their reverses are discarded.
		if (ConfigOptions.bUseUndo) {
			stack.push(reverseVector(vReverseCmds));
		}
		mEditor.setDataChanged(true);
		ControlUtils.extractGexEditor(control).resetEditor();
		IEditorListener rel = mEditor.getGexListener();
		if (rel != null) {
			rel.commandExcuted();
		}
	}

	private static boolean checkValidity(CalcCellSet ccs) {
		if (ccs.getRowCount() == 0) {
			return true;
		}
		DataCalc dc = ccs.getDataCalc();
		if (checkBand(dc, 1) == dc.getRowCount()) {
			return true;
		}
		return false;
	}

	//检查合法性
	private static int checkBand(DataCalc dc, int row) {
		RowCell rc = (RowCell) dc.getRowCell(row);
		int rowCount = dc.getRowCount();
		int ml = rc.getLevel(), level;
		for (int r = row + 1; r <= rowCount; r++) { //遍历由row开始的第一个band
			rc = (RowCell) dc.getRowCell(r);
			level = rc.getLevel();
			if (level < ml) { //跳出
				return r - 1;
			} else if (level == ml) {
			} else if (level == ml + 1) { //遍历一级band
				r = checkBand(dc, r);
				if (r < 1) return r;
			} else {
				return -1;
			}
		}
		return rowCount;
	}

}
