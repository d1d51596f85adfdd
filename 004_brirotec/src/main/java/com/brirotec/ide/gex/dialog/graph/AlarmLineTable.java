/*
 * Shows alarm lines as an editable table with five columns (name, alarm value, line type, color,
 * line thickness), with add and delete buttons to its right. setConfig turns an AlarmLine array
 * into rows: the line type becomes its display text through LineTypeBox, and color and thickness
 * are boxed as Integers. getConfig reads the rows back in the same column order and undoes those
 * conversions. Column editors are looked up by header text, and setConfig reruns initCellEditor
 * after it replaces the model. Add and delete first stop any edit in progress so that the typed
 * value reaches the model before rows change.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.cellset.graph.config.AlarmLine;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.swing.ColorCellRenderer;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * 图形设置对话框中关于报警线的表格
 * 
 */
public class AlarmLineTable extends JPanel implements ActionListener {
	/**
	 * Package-visible so that the anonymous JTableEx subclass below can call back into it.
	 */
	JTableEx table;
	private JButton addButton;
	private JButton delButton;
	/**
	 * The header texts also serve as column identifiers, so initCellEditor and
	 * setWithTransparentColor find columns through these strings.
	 */
	private String[] columnNames;
	private MessageManager mm = IdeGraphMessage.get();
	private String s_name = mm.getMessage("alarm.name");
	private String s_value = mm.getMessage("alarm.value");
	private String s_lineType = mm.getMessage("alarm.lineType");
	private String s_color = mm.getMessage("alarm.color");
	private String s_lineThick = mm.getMessage("alarm.linethick");

	/**
	 * 表格列：报警值
	 */
	static final int COL_VALUE = 1;

	/**
	 * 构造函数
	 */
	public AlarmLineTable() {
		columnNames = new String[5];
		columnNames[0] = s_name;
		columnNames[1] = s_value;
		columnNames[2] = s_lineType;
		columnNames[3] = s_color;
		columnNames[4] = s_lineThick;
		// The table starts with zero rows and five columns until setConfig or the add button fills
		// it.
		Object data[][] = new Object[0][5];
		table = new JTableEx() {
			/**
			 * 双击某格
			 * @param xpos X坐标
			 * @param ypos Y坐标
			 * @param row 行号
			 * @param col 列号
			 * @param e MouseEvent
			 */
			public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				// The add button's enabled state acts as the switch for double-click handling, so
				// a disabled table ignores double clicks.
				if (!addButton.isEnabled()) {
					return;
				}
				// Only the alarm value column reacts to a double click. Other columns fall through
				// the switch and do nothing.
				switch (col) {
					case COL_VALUE:
						table.acceptText();
						break;
				}
			}
		};
		table.setModel(new DefaultTableModel(data, columnNames));
		table.setRowHeight(20);
		initCellEditor();
		setLayout(new BorderLayout());
		JScrollPane jsp = new JScrollPane(table);		

		add(jsp);
		JPanel panel = new JPanel(new VFlowLayout());

		addButton = new JButton(mm.getMessage("button.add"));
		addButton.addActionListener(this);
		delButton = new JButton(mm.getMessage("button.del"));
		delButton.addActionListener(this);
		
		panel.add(addButton);
		panel.add(delButton);
		
		add(panel, BorderLayout.EAST);		
	}

	/**
	 * 设置表格列格子编辑器
	 */
	private void initCellEditor() {
		TableColumn column;

		// JTable.getColumn throws IllegalArgumentException if no header equals the given text, so
		// these strings must match columnNames.
		column = table.getColumn(s_lineType);
		column.setCellEditor(new DefaultCellEditor(new LineTypeBox()));

		column = table.getColumn(s_color);
		column.setCellRenderer(new ColorCellRenderer());
		column.setCellEditor(new DefaultCellEditor(new ColorComboBox()));

		table.setColumnSpinner(s_lineThick);
		// This runs after the editors are installed, because it reads each cell's editor to set
		// it.
		setClickCountToStart();
	}

	/**
	 * 数据放到表格里面
	 */
	public void setConfig(AlarmLine[] alarms) {
		// A null array is treated as empty and produces a table with no rows.
		if (alarms == null) {
			alarms = new AlarmLine[0];
		}
		Object data[][] = new Object[alarms.length][5];
		for (int step = 0; step < alarms.length; step++) {
			data[step][0] = alarms[step].getName();
			data[step][1] = alarms[step].getAlarmValue();
			// This stores display text rather than the code. getConfig converts it back with
			// LineTypeBox.dispToValue.
			data[step][2] = LineTypeBox.valueToDisp(alarms[step].getLineType());
			// The values are boxed as Integer because getConfig casts these two columns to
			// Integer.
			data[step][3] = new Integer(alarms[step].getColor());
			data[step][4] = new Integer(alarms[step].getLineThick());
		}
		table.setModel(new DefaultTableModel(data, columnNames));
		// The model was replaced, so the editors and renderer are attached again to the new
		// columns.
		initCellEditor();
	}

	/**
	 * 设置鼠标点击
	 */
	private void setClickCountToStart() {
		// Visits every cell and sets any DefaultCellEditor to start editing on a single click. It
		// runs again after each added row so that new cells get the same setting.
		for (int r = 0; r < table.getRowCount(); r++) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				javax.swing.CellEditor em = table.getCellEditor(r, c);
				if (em != null && em instanceof DefaultCellEditor) {
					((DefaultCellEditor) em).setClickCountToStart(1);
				}
			}
		}
	}

	/**
	 * 接受文本
	 */
	public void acceptText() {
		table.acceptText();
	}

	/**
	 * 设置包含透明色
	 * @param withTransparentColor
	 */
	public void setWithTransparentColor(boolean withTransparentColor) {
		// This assumes the color column still has the DefaultCellEditor wrapping a ColorComboBox
		// that initCellEditor installed. A later setConfig installs a new box, so a setting made
		// before it applies to the replaced box.
		TableColumn column = table.getColumn(s_color);
		((ColorComboBox) ((DefaultCellEditor) column.getCellEditor())
				.getComponent()).setWithTransparentColor(withTransparentColor);
	}

	/**
	 * 得到表格中的数据
	 * @return
	 */
	public AlarmLine[] getConfig() {
		TableModel model = table.getModel();
		int rows = table.getRowCount();
		AlarmLine alarms[] = new AlarmLine[rows];
		for (int step = 0; step < rows; step++) {
			AlarmLine alarm = new AlarmLine();
			alarm.setName(model.getValueAt(step, 0).toString());
			alarm.setAlarmValue(model.getValueAt(step, 1).toString());
			alarm.setLineType(LineTypeBox.dispToValue(model.getValueAt(step, 2)
					.toString()));
			alarm.setColor(((Integer) model.getValueAt(step, 3)).intValue());
			// byteValue narrows the spinner value, so thickness wraps above 127; for example 300
			// becomes 44.
			byte thick = ((Integer) model.getValueAt(step, 4)).byteValue();
			alarm.setLineThick(thick);
			alarms[step] = alarm;
		}
		return alarms;
	}

	/**
	 * “添加”、“删除”按钮处理事件
	 * @param e 动作事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Committing the open edit first keeps a pending value from being lost or written into a
		// shifted row when a row is added or removed.
		javax.swing.table.TableCellEditor cellEditor = table.getCellEditor();
		if (cellEditor != null) {
			cellEditor.stopCellEditing();
		}
		Object obj = e.getSource();
		// New rows get a default name from the current count plus one (two rows give "line3"), an
		// empty value, the linetype.2 display text, red and thickness 1.
		if (obj.equals(addButton)) {
			((DefaultTableModel) table.getModel()).addRow(new Object[] {
				"line" + (table.getRowCount() + 1), "",
				mm.getMessage("linetype.2"), new Integer(Color.red.getRGB()),
				new Integer(1) });
			setClickCountToStart();
		} else if (obj.equals(delButton)) {
			// Only the selected row is removed. With no selection, a warning is shown and nothing
			// changes.
			int currRow = table.getSelectedRow();
			if(currRow < 0) {
				JOptionPane.showMessageDialog(this, mm.getMessage("alarm.delWarn"));
				return;
			}
			((DefaultTableModel) table.getModel()).removeRow(currRow);
		}
	}
}
