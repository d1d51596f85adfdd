/*
 * Edits a dimension's level functions in a four-column grid: index, name, formula and destination
 * table. setLevelList fills the grid with change notifications muted, and user edits call
 * dataChanged. getLevelList reads the rows back into new LevelFunction objects carrying the
 * metadata from setLogicMetaData. isValidData checks names and formulas before the values are
 * used. The optional buttons and the IPanelLogic row methods run the same add, remove and move
 * code.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The level functions of a dimension: name, formula over "?" (for example int(floor(?/10))) and
 * the dimension table it leads to.
 */
public abstract class PanelLevel extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	/**
	 * Column positions in tableLevel; column 0 is the index column.
	 */
	private final byte COL_NAME = 1, COL_FORMULA = 2, COL_DEST = 3;
	private final String TITLE_NAME = mm.getMessage("panellevel.name"), TITLE_FORMULA = mm.getMessage("panellevel.formula");
	/**
	 * True while the panel itself changes the grid, so programmatic fills and row shifts are not
	 * reported as user edits.
	 */
	private boolean preventChange = false;
	private LogicMetaData lmd;

	private JTableEx tableLevel = new JTableEx(mm.getMessage("panellevel.index") + "," + TITLE_NAME + "," + TITLE_FORMULA + ","
			+ mm.getMessage("panellevel.desttable")) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object value, int row, int column) {
			// A write that leaves the cell unchanged is dropped, so neither the model nor
			// dataChanged sees it.
			if (!isItemDataChanged(row, column, value)) {
				return;
			}
			super.setValueAt(value, row, column);
			if (!preventChange) {
				PanelLevel.this.dataChanged();
			}
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Only the formula column opens the larger text dialog on a double click.
			if (col == COL_FORMULA) {
				GM.dialogEditTableText(tableLevel, row, col);
			}
		}
	};

	public abstract void dataChanged();

	public abstract void selectTab();

	/** buttonVisible shows the add, delete, up and down buttons above the table. */
	public PanelLevel(boolean buttonVisible) {
		setLayout(new java.awt.GridBagLayout());
		add(new JLabel(mm.getMessage("panellevel.title")), GM.getGBC(1, 1, true));
		JButton[] bs = { GMGtm.getIconButton((byte) 1), GMGtm.getIconButton((byte) 2), GMGtm.getIconButton((byte) 3),
				GMGtm.getIconButton((byte) 4) };
		// Button i maps to a row command: 0 adds, 1 removes, 2 moves up, 3 moves down. k is a
		// final copy of i, so each lambda keeps its own index.
		for (int i = 0; i < 4; i++) {
			final int k = i;
			bs[i].setVisible(buttonVisible);
			bs[i].addActionListener(e -> {
				// dataChanged fires only when the row command reports a change.
				if (k == 0 ? addRow() : k == 1 ? removeRow() : k == 2 ? rowUp() : rowDown()) {
					dataChanged();
				}
			});
			add(bs[i], GM.getGBC(1, i + 2));
		}
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		// The table spans five grid cells, the label plus the four buttons above it.
		add(new JScrollPane(tableLevel), gbc);
		GMGtm.initTable(tableLevel);
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/** Shows the level functions; the destination column offers the dimension names. */
	public void setLevelList(List<LevelFunction> levelList, Vector dimNames) {
		preventChange = true;
		try {
			tableLevel.acceptText();
			tableLevel.removeAllRows();
			// Without dimension names, the destination drop-down set by an earlier call stays on
			// the column.
			if (dimNames != null) {
				tableLevel.setColumnDropDown(COL_DEST, dimNames, dimNames, true);
			}
			if (levelList != null) {
				for (LevelFunction lf : levelList)
					tableLevel.addRow(new Object[] { null, lf.getName(), lf.formula, lf.getDestTableName() });
			}
		} finally {
			// The finally block turns notifications back on even if filling the grid throws.
			preventChange = false;
		}
	}

	public List<LevelFunction> getLevelList() {
		// acceptText runs first, so the grid's current contents are what gets read.
		tableLevel.acceptText();
		List<LevelFunction> l = new ArrayList<LevelFunction>();
		for (int r = 0; r < tableLevel.getRowCount(); r++) {
			LevelFunction lf = new LevelFunction(lmd);
			lf.setName((String) tableLevel.data.getValueAt(r, COL_NAME));
			Object f = tableLevel.data.getValueAt(r, COL_FORMULA), d = tableLevel.data.getValueAt(r, COL_DEST);
			// A null formula or destination cell becomes "", so an empty formula cell gives
			// formula "" rather than null.
			lf.formula = f == null ? "" : f.toString();
			lf.destTableName = d == null ? "" : d.toString();
			l.add(lf);
		}
		return l;
	}

	public boolean isValidData() {
		// Names are checked first, and the formula check runs only when the names pass. So only
		// the first failing column's message is shown.
		String msg = tableLevel.getVerifyColumnMessage(COL_NAME, TITLE_NAME.toLowerCase());
		if (msg == null) {
			msg = tableLevel.getVerifyColumnMessage(COL_FORMULA, TITLE_FORMULA.toLowerCase(), false);
		}
		if (msg != null) {
			// The panel's tab is brought forward before the message so the user sees the grid
			// being reported.
			selectTab();
			tableLevel.showErrorMessage(msg);
			return false;
		}
		return true;
	}

	public boolean addRow() {
		int r = tableLevel.addRow();
		// The row index returned by addRow is scrolled into view. The method always reports a
		// change.
		GMGtm.scrollTableRowToVisible(tableLevel, r);
		return true;
	}

	public boolean removeRow() {
		return tableLevel.deleteSelectedRow();
	}

	public boolean rowUp() {
		return shift(true);
	}

	public boolean rowDown() {
		return shift(false);
	}

	private boolean shift(boolean up) {
		// Shifts run with notifications muted, so the move is reported once: the button handler
		// calls dataChanged on a true result, rather than each moved cell firing its own notice.
		preventChange = true;
		try {
			// Only a result above -1 counts as a move.
			return (up ? tableLevel.shiftUp() : tableLevel.shiftDown()) > -1;
		} finally {
			preventChange = false;
		}
	}
}
