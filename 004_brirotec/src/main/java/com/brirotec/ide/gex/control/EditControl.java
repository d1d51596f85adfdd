/*
 * Builds the corner, header and content panels of an editable grid and wires their mouse and key
 * handling. Clicks, drags and keys become changes to the inherited selection state: the row and
 * column vectors, the selected areas and the active cell. Each change is followed by a fire* event
 * to listeners. Header hit tests read the cellX/cellW and cellY/cellH arrays that header painting
 * fills, so they only work after a paint. Content hit tests go through ControlUtils. The editable
 * flag is passed to every panel and decides whether header edges offer resizing.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.gex.GVGex;

import java.awt.Cursor;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The editable grid: corner, column and row headers and the content panel, each with the mouse
 * handling that selects cells, rows and columns, resizes rows and columns and opens popups.
 */
public class EditControl extends GexControl {
	private boolean editable;

	public EditControl(int rows, int cols, boolean editable) {
		super(rows, cols);
		this.editable = editable;
	}

	JPanel createCorner() {
		CornerPanel cp = new CornerPanel(this, editable);
		CornerListener cl = new CornerListener(this, editable);
		cp.addMouseListener(cl);
		cp.addMouseMotionListener(cl);
		return cp;
	}

	JPanel createColHeaderView() {
		colHeaderPanel = new ColHeaderPanel(this, editable);
		// false marks the column header; the row header below passes true.
		listen(colHeaderPanel, new HeaderListener(false));
		return colHeaderPanel;
	}

	JPanel createRowHeaderView() {
		RowHeaderPanel rp = new RowHeaderPanel(this, editable);
		listen(rp, new HeaderListener(true));
		return rp;
	}

	ContentPanel createContentView() {
		ContentPanel cp = new ContentPanel(gex, 1, gex.getRowCount(), 1, gex.getColCount(), true, true, this, editable,
				null, null, null, 1, true);
		listen(cp, new ContentListener());
		CellEditingListener cel = new CellEditingListener(this, cp);
		// Without an input method, a typed character starts editing as committed input text does.
		cp.addKeyListener(new KeyAdapter() {
			// The editing keys are meant for the cell's text editor: on the grid Escape has no edit to cancel, and
			// Ctrl+Z is left to the menu's undo.
			public void keyPressed(KeyEvent e) {
				int k = e.getKeyCode();
				if (k != KeyEvent.VK_ESCAPE && !(k == KeyEvent.VK_Z && e.isControlDown())) {
					cel.keyPressed(e);
				}
			}

			public void keyReleased(KeyEvent e) {
				cel.keyReleased(e);
			}

			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Control characters, DEL, undefined keys and Ctrl/Alt shortcuts never start
				// editing.
				if (c < ' ' || c == KeyEvent.CHAR_UNDEFINED || c == 127 || e.isControlDown() || e.isAltDown()) {
					return;
				}
				// Wraps the one character as committed input-method text (committed count 1), so
				// it goes down the content panel's input-method path.
				cp.inputMethodTextChanged(new InputMethodEvent(cp, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
						new AttributedString(String.valueOf(c)).getIterator(), 1, null, null));
			}
		});
		// Focus is needed for the key listener to receive keys; a left click in the content
		// requests it.
		cp.setFocusable(true);
		return cp;
	}

	private void listen(JPanel p, MouseAdapter ma) {
		p.addMouseListener(ma);
		p.addMouseMotionListener(ma);
	}

	/** Commits the open cell editor; false when the control rejects its text. */
	public boolean acceptText() {
		// submitEditor returning -2 is the rejection; with no content view there is nothing to
		// reject.
		return contentView == null || contentView.submitEditor() != -2;
	}

	/** Outlines the copied area while the copy comes from this cell set. */
	public void resetCellSelection(CellSelection cs) {
		// A null selection, or a copy taken from another cell set, clears the outline.
		CellRect r = cs == null || cs.srcCellSet != gex ? null : cs.rect;
		setCopySourceArea(r == null ? null : new Area(r.getBeginRow(), r.getBeginCol(), r.getEndRow(), r.getEndCol()));
		repaint();
	}

	/** Selects whole rows (or columns) from..to, keeping the earlier ones when add is set. */
	void selectHeaders(boolean isRow, int from, int to, boolean add) {
		// from and to may come in either order: from 5 to 2 selects 2..5.
		int a = Math.min(from, to), b = Math.max(from, to);
		Vector v = isRow ? m_selectedRows : m_selectedCols;
		// Without add, every row, column and area selection is dropped, so selecting rows also
		// ends a column selection.
		if (!add) {
			m_selectedRows.clear();
			m_selectedCols.clear();
			clearSelectedArea();
		}
		m_cornerSelected = false;
		// The area spans the whole other axis: rows 2..5 with 10 columns gives Area(2,1,5,10).
		Area area = isRow ? new Area(a, 1, b, gex.getColCount()) : new Area(1, a, gex.getRowCount(), b);
		setActiveCell(new CellLocation(area.getBeginRow(), area.getBeginCol()), false, false);
		for (int i = a; i <= b; i++) {
			// Skips duplicates, so Ctrl-clicking an already selected header adds nothing twice.
			if (!v.contains(new Integer(i))) {
				v.add(new Integer(i));
			}
		}
		addSelectedArea(area, false);
		fireRegionSelect(false);
		repaint();
	}

	/** Row header (isRow) or column header: select, Shift/Ctrl extend, drag an edge to resize. */
	class HeaderListener extends MouseAdapter {
		private boolean isRow;
		/**
		 * anchor is the header of the last plain or Ctrl click and starts Shift and drag ranges.
		 * resizing is the header being resized, or -1. start is the press position minus that
		 * header's size, so the release position minus start is the new size.
		 */
		private int anchor = -1, resizing = -1, start;

		HeaderListener(boolean isRow) {
			this.isRow = isRow;
		}

		private int pos(MouseEvent e) {
			return isRow ? e.getY() : e.getX();
		}

		/** The header index at the event, or -1. */
		private int index(MouseEvent e) {
			if (!isRow) {
				return colHeaderPanel.lookupCol(e.getX());
			}
			// Same search as ColHeaderPanel.lookupCol, using the arrays that row header painting
			// fills.
			for (int r = 1; cellY != null && r < cellY.length; r++) {
				if (cellH[r] > 0 && e.getY() >= cellY[r] && e.getY() < cellY[r] + cellH[r]) {
					return r;
				}
			}
			return -1;
		}

		/** The index whose far edge is within 3 px of the event, or -1. */
		private int edge(MouseEvent e) {
			// Within 3 px before a header's far edge, that header is resized; within 2 px after
			// its near edge, the previous one is. With cellX[4]=200 and cellW[4]=80, x=278 gives 4
			// and x=201 gives 3.
			int i = index(e);
			if (i < 1) {
				return -1;
			}
			int b = isRow ? cellY[i] + cellH[i] : cellX[i] + cellW[i];
			if (b - pos(e) <= 3) {
				return i;
			}
			int a = isRow ? cellY[i] : cellX[i];
			return pos(e) - a <= 2 && i > 1 ? i - 1 : -1;
		}

		public void mouseMoved(MouseEvent e) {
			int c = isRow ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR;
			((JPanel) e.getSource()).setCursor(editable && edge(e) > 0 ? Cursor.getPredefinedCursor(c) :
					Cursor.getDefaultCursor());
		}

		public void mousePressed(MouseEvent e) {
			// Other buttons go to popup, which acts only on a popup trigger.
			if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
				popup(e);
				return;
			}
			// Clicks in the level strip first try to fold or unfold; when nothing toggles, normal
			// selection follows.
			if (isRow && e.getX() < RowHeaderPanel.getLevelW(EditControl.this, new CellSetParser(gex)) && toggleLevel(e)) {
				return;
			}
			resizing = editable ? edge(e) : -1;
			if (resizing > 0) {
				// With cellW 80 and a press at 278, start is 198; a release at 300 then gives 102
				// px.
				start = pos(e) - (isRow ? cellH[resizing] : cellW[resizing]);
				return;
			}
			int i = index(e);
			if (i < 1) {
				return;
			}
			// Shift replaces the selection with anchor..i and keeps the anchor, so repeated Shift
			// clicks pivot on it.
			if (e.isShiftDown() && anchor > 0) {
				selectHeaders(isRow, anchor, i, false);
			} else {
				anchor = i;
				selectHeaders(isRow, i, i, e.isControlDown());
			}
		}

		public void mouseDragged(MouseEvent e) {
			int i = index(e);
			// No selection while resizing, and a drag off the headers (index -1) is ignored.
			if (resizing < 0 && anchor > 0 && i > 0) {
				selectHeaders(isRow, anchor, i, false);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (resizing > 0) {
				// Screen pixels become unscaled size, with a negative drag clamped to 0: at scale
				// 2, 102 px gives 51.
				float size = Math.max(0, pos(e) - start) / scale;
				Vector v = isRow ? m_selectedRows : m_selectedCols;
				// When the resized header is selected, every selected header gets the size;
				// otherwise only that one.
				Vector items = v.contains(new Integer(resizing)) ? new Vector(v) : new Vector();
				if (items.isEmpty()) {
					items.add(new Integer(resizing));
				}
				if (isRow) {
					fireRowHeaderResized(items, size);
				} else {
					fireColHeaderResized(items, size);
				}
				resizing = -1;
				repaint();
				return;
			}
			// The popup trigger can come on press or release depending on the platform, so both
			// paths check it.
			popup(e);
		}

		private void popup(MouseEvent e) {
			if (!e.isPopupTrigger()) {
				return;
			}
			int i = index(e);
			Vector v = isRow ? m_selectedRows : m_selectedCols;
			// Right-clicking an unselected header selects it alone; a selected one keeps the
			// multi-selection.
			if (i > 0 && !v.contains(new Integer(i))) {
				selectHeaders(isRow, i, i, false);
			}
			// 3 for the row header and 2 for the column header, as EditorListener.rightClicked
			// numbers them.
			fireRightClicked(e, isRow ? 3 : 2);
		}

		/** A click on the level text of a row with children folds or unfolds it. */
		private boolean toggleLevel(MouseEvent e) {
			int r = index(e);
			CellSetParser parser = new CellSetParser(gex);
			if (r < 1) {
				return false;
			}
			// Rows with children toggle expansion; a row that starts its band toggles closeSlave;
			// any other row is not handled.
			if (parser.hasChild(r)) {
				parser.setRowExpaned(r, !parser.isRowExpanded(r));
			} else if (gex.getBand(r).getStartRow() == r) {
				parser.closeSlave(r, !parser.isCloseSlave(r));
			} else {
				return false;
			}
			// Visibility and total height are recomputed before revalidating, so the panels' sizes
			// reflect the fold.
			resetRowVisible();
			resetTotalRowHeight();
			getContentPanel().revalidate();
			getRowHeaderPanel().revalidate();
			EditControl.this.repaint();
			return true;
		}
	}

	/** Content panel: click selects a cell or a graph, drag or Shift extends, Ctrl adds an area. */
	class ContentListener extends MouseAdapter {
		/**
		 * Fixed corner of drag and Shift ranges; only select sets it.
		 */
		private CellLocation anchor;

		public void mousePressed(MouseEvent e) {
			ContentPanel cp = getContentPanel();
			setRecentMousePoint(e.getX(), e.getY());
			// The graph test runs before the cell test, so a graph over cells takes the click.
			GraphProperty gp = ControlUtils.lookupGraphProperty(e.getX(), e.getY(), 2, getActiveGraph(), cp);
			if (gp != null) {
				setActiveGraph(gp);
				clearSelectedArea(); // only the graph is selected (state 0: its menus and popup)
				m_selectedRows.clear();
				m_selectedCols.clear();
				m_cornerSelected = false;
				fireRegionSelect(false);
				repaint();
				if (e.isPopupTrigger()) {
					fireRightClicked(e, 4);
				}
				return;
			}
			CellLocation pos = ControlUtils.lookupCellPosition(e.getX(), e.getY(), cp);
			if (pos == null) {
				return;
			}
			// Right and middle clicks keep a selection that holds the cell; otherwise they select
			// the cell alone.
			if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
				if (!inSelection(pos)) {
					select(pos, false);
				}
				if (e.isPopupTrigger()) {
					fireRightClicked(e, 4);
				}
				return;
			}
			// Shift extends from the anchor, or from the active cell if no click has set one.
			if (e.isShiftDown() && getActiveCell() != null) {
				selectTo(pos);
				return;
			}
			select(pos, e.isControlDown());
			cp.requestFocus();
		}

		private boolean inSelection(CellLocation pos) {
			Vector areas = getSelectedAreas();
			for (int i = 0; areas != null && i < areas.size(); i++) {
				if (((Area) areas.get(i)).contains(pos.getRow(), pos.getCol())) {
					return true;
				}
			}
			return false;
		}

		private void select(CellLocation pos, boolean add) {
			anchor = pos;
			// When setActiveCell gives no area, the selection and anchor-based events stay as they
			// were. The flag passed on is the inverse of add (Ctrl).
			Area a = setActiveCell(pos, true);
			if (a == null) {
				return;
			}
			addSelectedArea(a, !add);
			fireRegionSelect(false);
			repaint();
		}

		private void selectTo(CellLocation pos) {
			CellLocation a = anchor != null ? anchor : getActiveCell();
			// Normalised whichever way the drag goes: anchor (5,3) to (2,6) gives Area(2,3,5,6).
			selectToArea(new Area(Math.min(a.getRow(), pos.getRow()), Math.min(a.getCol(), pos.getCol()),
					Math.max(a.getRow(), pos.getRow()), Math.max(a.getCol(), pos.getCol())));
		}

		public void mouseDragged(MouseEvent e) {
			// No drag selection while a graph is active, or before a press has set an anchor.
			if (getActiveGraph() != null || anchor == null) {
				return;
			}
			CellLocation pos = ControlUtils.lookupCellPosition(e.getX(), e.getY(), getContentPanel());
			if (pos != null) {
				selectTo(pos);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				fireRightClicked(e, 4);
			} else if (GVGex.bIsBrushing && e.getButton() == MouseEvent.BUTTON1) {
				GVGex.getGexTool().applyBrush();
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			if (getActiveGraph() != null) {
				fireDoubleClicked(e);
			} else {
				getContentPanel().initEditor(ContentPanel.MODE_SHOW);
			}
		}

		public void mouseMoved(MouseEvent e) {
			CellLocation pos = ControlUtils.lookupCellPosition(e.getX(), e.getY(), getContentPanel());
			if (pos != null) {
				// Only moves over a cell are reported.
				fireMouseMove(pos.getRow(), pos.getCol());
			}
		}
	}
}
