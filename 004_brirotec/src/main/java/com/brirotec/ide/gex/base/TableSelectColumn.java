/*
 * Shows a list of names as a four-column table (index, name, type, check box) inside a scroll pane
 * and reports which rows are checked. setNames fills the rows with every row checked. User edits
 * pass through the overridden setValueAt, which keeps the selectAll flag in step with the rows and
 * calls empty hook methods that subclasses may override. The header check box reads selectAll when
 * painted and toggles every row through selectAll(boolean). The getSelected methods read the
 * check-box column back, and a drag gesture exports the checked names.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.TypesEx;
import com.brirotec.ide.common.control.TransferableObject;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * 表名选择列表
 */
public class TableSelectColumn extends JScrollPane {
	private static final long serialVersionUID = 1L; // 序列化用

	private MessageManager mm = IdeCommonMessage.get();
	/**
	 * Model column indexes; column 0 holds the running row number and is set as the index column
	 * in init.
	 */
	private final byte COL_NAME = 1;
	private final byte COL_TYPE = 2;
	private final byte COL_SELECT = 3;
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_NAME = mm.getMessage("tableselectname.name");
	private final String TITLE_TYPE = IdeGexMessage.get().getMessage("tableselectcolumn.type");
	private final String TITLE_SELECT = mm.getMessage("tableselectname.select");

	private JTableEx tableNames;
	/**
	 * Mirrors the header check box: true only when every row was found checked by the last run of
	 * setNames, setValueAt or selectAll.
	 */
	private boolean selectAll = false;
	/**
	 * Set while setNames rebuilds the rows, so setValueAt still stores values but neither marks
	 * the data changed nor fires the selection hooks.
	 */
	private boolean preventChange = false;

	public TableSelectColumn() {
		this(null);
	}

	public TableSelectColumn(String dispName) {
		// The header text is a comma-separated list of the four titles; a non-empty dispName
		// replaces the default name title.
		tableNames = new JTableEx(TITLE_INDEX + "," + (StringUtils.isValidString(dispName) ? dispName : TITLE_NAME)
				+ "," + TITLE_TYPE + "," + TITLE_SELECT) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setValueAt(Object aValue, int row, int column) {
				if(!super.isItemDataChanged(row, column, aValue))return ;
				
				super.setValueAt(aValue, row, column);

				if (preventChange) {
					return;
				}

				if (row < 0 || row > getRowCount()) {
					return;
				}

				setDataChanged();
				if (column == COL_SELECT) {
					boolean selected = aValue != null && (Boolean) aValue;
					rowSelectedChanged(row, selected);
					Object tmp = data.getValueAt(row, COL_NAME);
					// After one row's box changes, every row is scanned. The first row whose state
					// differs from the new value clears selectAll and stops the scan. Only when
					// every row matches does selectAll take the new value and allRowsSelected
					// fire. For example, with three rows of which two are checked, checking the
					// third finds no mismatch, so the header shows checked.
					for (int i = 0; i < getRowCount(); i++) {
						tmp = data.getValueAt(i, COL_SELECT);
						boolean rSelected = tmp != null && (Boolean) tmp;
						if (selected != rSelected) {
							selectAll = false;
							tableNames.getTableHeader().repaint();
							return;
						}
					}

					selectAll = selected;
					allRowsSelected(selectAll);
					tableNames.getTableHeader().repaint();
				}
			}

			public void rowfocusChanged(int oldRow, int newRow) {
				TableSelectColumn.this.rowChanged(oldRow, newRow);
			}

			public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				TableSelectColumn.this.doubleClick(row, col);
			}
		};
		init();
	}

	public int getSelectedRow() {
		return tableNames.getSelectedRow();
	}

	/**
	 * Empty hooks for subclasses: rowChanged on a focus move, doubleClick on a double click,
	 * rowSelectedChanged after a single check box is edited, and allRowsSelected when all rows
	 * reach one state.
	 */
	public void rowChanged(int oldRow, int newRow) {
	}

	public void doubleClick(int row, int col) {
	}

	public void rowSelectedChanged(int row, boolean selected) {
	}

	public void allRowsSelected(boolean allSelected) {
	}

	public int getRowCount() {
		return tableNames.getRowCount();
	}

	public Object getValueAt(int row, int col) {
		return tableNames.data.getValueAt(row, col);
	}

	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		tableNames.setEnabled(isEnabled);
	}

	/**
	 * 设置数据列表
	 * 
	 * @param names
	 *            名字列表
	 */
	public void setNames(Vector names) {
		// preventChange is cleared in finally, so the early return for null names also restores
		// normal handling. A null list leaves the table empty with selectAll false, while an empty
		// list ends with selectAll true.
		try {
			preventChange = true;
			tableNames.acceptText();
			tableNames.removeAllRows();
			selectAll = false;
			if (names == null) {
				return;
			}

			int size = names.size();
			for (int r = 0; r < size; r++) {
				Object n = names.get(r);
				String name = n == null ? null : n.toString();
				// Each row starts with a one-based number, the name text (null for a null
				// element), type code 0 and a checked box, which is why selectAll is set true
				// afterwards.
				tableNames.insertRow(-1, new Object[] { new Integer(r + 1), name, new Byte((byte) 0), Boolean.TRUE },
						false);
			}

			tableNames.resetIndex();
			if (tableNames.getRowCount() > 0) {
				tableNames.selectRow(0);
			}

			selectAll = true;
			tableNames.getTableHeader().repaint();
			repaint();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 取被选取的名字列表
	 * 
	 * @return String[]
	 */
	public String[] getSelectedNames() {
		tableNames.acceptText();
		int count = tableNames.getRowCount();
		Section sec = new Section();
		Object tmp;
		// Only checked rows whose name is a valid string are collected, in row order.
		for (int i = 0; i < count; i++) {
			tmp = tableNames.data.getValueAt(i, COL_SELECT);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = tableNames.data.getValueAt(i, COL_NAME);
				if (StringUtils.isValidString(tmp)) {
					String name = (String) tmp;
					sec.addSection(name);
				}
			}
		}
		return sec.toStringArray();
	}

	/**
	 * 取被选取的字段类型
	 * 
	 * @return byte[]
	 */
	public byte[] getSelectedTypes() {
		tableNames.acceptText();
		int count = tableNames.getRowCount();
		ArrayList byteList = new ArrayList();
		Object tmp;

		// Values are collected for every checked row and later cast to Byte, so the type column
		// must hold Byte values. The method returns null rather than an empty array when nothing
		// is checked.
		for (int i = 0; i < count; i++) {
			tmp = tableNames.data.getValueAt(i, COL_SELECT);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = tableNames.data.getValueAt(i, COL_TYPE);
				byteList.add(tmp);
			}
		}

		if (byteList.isEmpty()) {
			return null;
		}

		byte[] bytes = new byte[byteList.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = ((Byte) byteList.get(i)).byteValue();
		}

		return bytes;
	}

	/**
	 * 取被选取的字段索引值列表，字段索引从0开始
	 * 
	 * @return int[]
	 */
	public int[] getSelectedIndexes() {
		tableNames.acceptText();
		int count = tableNames.getRowCount();
		if (count == 0) {
			return null;
		}
		IntArrayList list = new IntArrayList();
		int i;
		// Collects zero-based row positions of checked rows; for example, rows 1 and 3 checked
		// among four rows gives {1, 3}. Returns null both for an empty table and when nothing is
		// checked.
		for (i = 0; i < count; i++) {
			if (isRowSelected(i)) {
				list.addInt(i);
			}
		}
		if (list.isEmpty()) {
			return null;
		} else {
			return list.toIntArray();
		}
	}

	/**
	 * 得到某行是否选择了
	 * 
	 * @param row
	 *            int
	 * @return boolean
	 */
	public boolean isRowSelected(int row) {
		Object s = tableNames.data.getValueAt(row, COL_SELECT);
		if (s != null && ((Boolean) s).booleanValue()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置某行是否选择了
	 * 
	 * @param row
	 *            int
	 * @param selected
	 *            boolean
	 */
	public void setRowSelected(int row, boolean selected) {
		// Writes the model directly rather than through the overridden setValueAt, so neither
		// rowSelectedChanged nor the selectAll flag is updated here.
		tableNames.data.setValueAt(new Boolean(selected), row, COL_SELECT);
		tableNames.acceptText();
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		getViewport().add(tableNames);
		tableNames.setRowHeight(20);
		tableNames.getTableHeader().setReorderingAllowed(false);
		tableNames.setIndexCol(0);
		tableNames.setColumnEditable(COL_NAME, false);
		tableNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JTableHeader header = tableNames.getTableHeader();

		// A press on the select column header flips the selection of all rows and marks the data
		// changed.
		header.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int col = tableNames.columnAtPoint(e.getPoint());
				if (col != COL_SELECT) {
					return;
				}
				selectAll(!selectAll);
				setDataChanged();
			}
		});

		int selectWidth = 75;

		// A new check box is built on each paint, reflecting selectAll and the table's enabled
		// state; its preferred width matches the fixed width given to this column below.
		tableNames.getColumn(COL_SELECT).setHeaderRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JCheckBox cb = new JCheckBox(TITLE_SELECT);
				cb.setSelected(selectAll);

				JPanel p = new JPanel(new BorderLayout());
				p.add(cb, BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(selectWidth, 20));
				cb.setEnabled(tableNames.isEnabled());
				return p;
			}
		});

		// The type column offers a drop-down that pairs type codes with their display texts from
		// TypesEx.
		tableNames.setColumnDropDown(COL_TYPE, TypesEx.listCodeTypes(false), TypesEx.listDispTypes(false));

		tableNames.setColumnFixedWidth(COL_TYPE, 100);
		tableNames.setColumnFixedWidth(COL_SELECT, selectWidth);
		tableNames.setColumnCheckBox(COL_SELECT);
		// Dragging from the table offers the checked names as a copy transfer; any exception is
		// shown through GM.showException rather than thrown.
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					String[] names = getSelectedNames();
					if (names == null) {
						return;
					}
					Transferable tf = new TransferableObject(names);
					if (tf != null) {
						dge.startDrag(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), tf);
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}

		};
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(tableNames, DnDConstants.ACTION_COPY, dgl);
	}

	/**
	 * 初始化按钮尺寸
	 * 
	 * @param b
	 *            JButton
	 */
	public void initButton(JButton b) {
		// Fixes the button at 22 by 22 pixels by setting the maximum, minimum and preferred sizes
		// alike.
		Dimension d = new Dimension(22, 22);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		b.setPreferredSize(d);
	}

	/**
	 * 全部选取或不选取
	 * 
	 * @param selected
	 *            boolean
	 */
	public void selectAll(boolean selected) {
		// Writes every row through the model instead of the overridden setValueAt, so
		// rowSelectedChanged is not called per row; listeners get one allRowsSelected call
		// instead.
		selectAll = selected;
		int count = tableNames.getRowCount();
		for (int r = 0; r < count; r++) {
			tableNames.data.setValueAt(new Boolean(selectAll), r, COL_SELECT);
		}
		tableNames.getTableHeader().repaint();
		allRowsSelected(selectAll);
	}

	/**
	 * 数据变化时需置脏
	 * 
	 */
	protected void setDataChanged() {
	}
}
