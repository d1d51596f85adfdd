/*
 * Shows and edits at most one RvsFunction for a dimension field as row 0 of a table, with add,
 * delete, move-up and move-down buttons. setDim loads a field's RvsFunction into the table with
 * the preventChange flag raised, and getRvsFunction writes that row back into the same held
 * object, or into a new one built from lmd. Cell edits and each button action that succeeds call
 * the abstract dataChanged hook. isValidData checks both formula columns and calls the abstract
 * selectTab before showing an error, so subclasses supply both hooks.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelRvsFunction extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;

	/**
	 * Fields initialise in declaration order, so mm must stay above PRE_NAME and the TITLE_ fields
	 * that read messages through it.
	 */
	private MessageManager mm = IdeGtmMessage.get();

	// "反查函数"
	private final String PRE_NAME = mm.getMessage("panelrvsfunction.rvsfunction");

	// 防止数据变化
	private boolean preventChange = false;

	// 列索引
	// 维字段列索引
	private final byte COL_DIMNAME		= 1;	//维字段

	// 正向运算表达式
	private final byte COL_FORMULA		= 2;	//正向运算

	// 反向运算表达式
	private final byte COL_RVSFORMULA	= 3;	//反向运算

	// 数据类型
	private final byte COL_DATATYPE		= 4;

	// ------------------------------------------
	// 索引
	private final String TITLE_INDEX = mm.getMessage("panelrvsfunction.index");

	// 维字段
	private final String TITLE_DIMNAME = mm.getMessage("panelrvsfunction.dimname");

	// 正向运算
	private final String TITLE_FORMULA = mm.getMessage("panelrvsfunction.formula");

	// 反向运算
	private final String TITLE_RVSFORMULA = mm.getMessage("panelrvsfunction.rvsformula");

	// 数据类型
	private final String TITLE_DATATYPE = mm.getMessage("panelrvsfunction.datatype");

	// ------------------------------------------
	// 反查函数表格
	JTableEx tableRvs = new JTableEx(TITLE_INDEX+","+
			TITLE_DIMNAME+","+
			TITLE_FORMULA+","+
			TITLE_RVSFORMULA+","+
			TITLE_DATATYPE) {

		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object value, int row, int column) {

			// Returns early when isItemDataChanged reports no change, so neither the store nor
			// dataChanged runs.
			if (!isItemDataChanged(row, column, value))
				return;

			super.setValueAt(value, row, column);

			// The value is still stored while the flag is raised; only the dataChanged
			// notification is suppressed.
			if (preventChange)
				return;

			PanelRvsFunction.this.dataChanged();
		}

		/**
		 * 双击打开文本编辑对话框
		 * @param xpos int
		 * @param ypos int
		 * @param row int
		 * @param col int
		 * @param e MouseEvent
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Only the two formula columns open the text-editing dialog; a double-click on any
			// other column does nothing.
			switch (col) {
			case COL_FORMULA: // 正向运算
			case COL_RVSFORMULA: // 反向运算
				GM.dialogEditTableText(tableRvs, row, col);
				break;
			default:
				return;
			}
		}
	};

	/**
	 * 添加
	 */
	private JButton jBAdd = GMGtm.getIconButton((byte) 1);
	/**
	 * 删除
	 */
	private JButton jBDelete = GMGtm.getIconButton((byte) 2);
	/**
	 * 上移
	 */
	private JButton jBUp = GMGtm.getIconButton((byte) 3);
	/**
	 * 下移
	 */
	private JButton jBDown = GMGtm.getIconButton((byte) 4);

	// 逻辑元数据
	private LogicMetaData lmd;

	// 维对应的反查属性
	private RvsFunction rvs;

	// 维名称
	private String dimName;

	public abstract void dataChanged();

	public abstract void selectTab();

	/**
	 * 构造函数
	 */
	public PanelRvsFunction(LogicMetaData lmd,boolean buttonVisible) {
		// lmd may be null when the one-argument constructors are used; set it through
		// setLogicMetaData before getRvsFunction has to create a new RvsFunction.
		this.lmd = lmd;
		init();
		// This only hides the buttons; addRow, removeRow, rowUp and rowDown can still be called
		// directly.
		jBAdd.setVisible(buttonVisible);
		jBDelete.setVisible(buttonVisible);
		jBUp.setVisible(buttonVisible);
		jBDown.setVisible(buttonVisible);
	}
	
	/**
	 * 设置按钮是否可见的构造函数
	 * @param buttonVisble 按钮是否可见
	 */
	public PanelRvsFunction(boolean buttonVisble) {
		this(null,buttonVisble);
	}

	/**
	 * 构造函数
	 */
	public PanelRvsFunction() {
		this(true);
	}

	/**
	 * 设置逻辑元数据
	 * @param lmd LogicMetaData
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}
	
	/**
	 * 初始化
	 */
	private void init() {

		this.setLayout(new GridBagLayout());

		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(3, 8, 3, 3);
		this.add(new JLabel(mm.getMessage("panelrvsfunction.rvsfunction")), gbc);

		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(jBAdd, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(jBDelete, gbc);
		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(jBUp, gbc);
		gbc = GM.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		this.add(jBDown, gbc);

		gbc = GM.getGBC(2, 1, true, true);
		// Spans the five components added on the row above: the label and the four buttons.
		gbc.gridwidth = 5;

		if (ConfigOptions.getHeaderColor() != null)
			tableRvs.setSelectionBackground(ConfigOptions.getHeaderColor());

		// The cell stores the type code, and the dropdown shows the matching display text;
		// getRvsFunction casts that code to Byte.
		tableRvs.setColumnDropDown(TITLE_DATATYPE,
				TypesEx.listCodeTypes(false),
				TypesEx.listDispTypes(false));
		// Read-only because the dimension name is filled in by code, from dimName in addRow and
		// setDimName.
		tableRvs.setColumnEditable(TITLE_DIMNAME, false); // "维字段“
		this.add(new JScrollPane(tableRvs), gbc);

		GMGtm.initTable(tableRvs);

		// 添加
		jBAdd.addActionListener(new ActionListener() {
			/**
			 * actionPerformed
			 * @param e ActionEvent
			 */
			public void actionPerformed(ActionEvent e) {
				// dataChanged fires only when the action really changed the table; the same
				// pattern is used for the other three buttons.
				if (addRow()) {
					dataChanged();
				}
			}
		});

		// 删除
		jBDelete.addActionListener(new ActionListener() {
			/**
			 * actionPerformed
			 * @param e ActionEvent
			 */
			public void actionPerformed(ActionEvent e) {
				if (removeRow()) {
					dataChanged();
				}
			}
		});

		// 上移
		jBUp.addActionListener(new ActionListener() {
			/**
			 * actionPerformed
			 * @param e ActionEvent
			 */
			public void actionPerformed(ActionEvent e) {
				if (rowUp()) {
					dataChanged();
				}
			}
		});

		// 下移
		jBDown.addActionListener(new ActionListener() {
			/**
			 * actionPerformed
			 * @param e ActionEvent
			 */
			public void actionPerformed(ActionEvent e) {
				if (rowDown()) {
					dataChanged();
				}
			}
		});
	}

	/**
	 * 将维上的反查属性设置到对话框中
	 * @param dim Field
	 */
	public void setDim(Field dim) {

		if (dim == null)
			return;

		// The reference is kept so that a later getRvsFunction changes this same object in place.
		this.rvs = dim.getRvsFunction();

		// A field with no table gives an empty dimension name for rows added later.
		if (dim.getTable() == null)
			this.dimName = "";
		else
			this.dimName = dim.getTable().getName();

		this.setRvsFunction(this.rvs);
	}

	/**
	 * 根据反查对象设置各属性
	 * @param rvs RvsFunction
	 */
	private void setRvsFunction(RvsFunction rvs) {

		try {

			this.rvs = rvs;
			// Raised while rows are rebuilt; the finally block lowers it even if parsing the data
			// type throws.
			this.preventChange = true;
			this.tableRvs.acceptText();
			this.tableRvs.removeAllRows();

			if (rvs != null) {

				this.tableRvs.addRow();

				this.tableRvs.data.setValueAt(rvs.getDimName(), 0,
						this.COL_DIMNAME); // "维字段“
				this.tableRvs.data.setValueAt(rvs.getFormula(), 0,
						this.COL_FORMULA);
				this.tableRvs.data.setValueAt(rvs.getRvsFormula(), 0,
						this.COL_RVSFORMULA);

				// Converted via its string form into a Byte, the type getRvsFunction casts to; for
				// example 3 becomes "3" and then (byte) 3, while text outside the byte range
				// throws NumberFormatException.
				this.tableRvs.data.setValueAt(Byte.parseByte(String.valueOf(rvs
						.getDataType())), 0, this.COL_DATATYPE);

				// 选中第一行
				this.tableRvs.setRowSelectionInterval(0, 0);
			}

		} finally {

			this.preventChange = false;
		}
	}

	/**
	 * 返回反查对象
	 * @return RvsFunction
	 */
	public RvsFunction getRvsFunction() {

		this.tableRvs.acceptText();

		int count = this.tableRvs.getRowCount();
		// An empty table means no function: null is returned and the held rvs is left as it was.
		if (count == 0) {
			return null;
		}

		if (rvs == null) {

			// Built with lmd, which is null if setLogicMetaData was never called after a
			// no-argument construction.
			rvs = new RvsFunction(lmd);
		}

		// Only row 0 is read back, and the dimension-name column is not copied into rvs.
		rvs.setFormula((String) tableRvs.data.getValueAt(0, this.COL_FORMULA));
		rvs.setRvsFormula((String) tableRvs.data.getValueAt(0,
				this.COL_RVSFORMULA));

		Object t = tableRvs.data.getValueAt(0, this.COL_DATATYPE);
		rvs.setDataType(((Byte) t).byteValue());
		return rvs;
	}

	/**
	 * 添加行
	 * @return boolean
	 */
	public boolean addRow() {

		// Enforces the single-function rule; a second row is refused with a message.
		if (this.tableRvs.getRowCount() > 0) {
			// "只能定义一个反查函数"
			JOptionPane.showConfirmDialog(GV.appFrame,
					mm.getMessage("panelrvsfunction.onlyonervsfunc"));
			return false;
		}

		int r = this.tableRvs.addRow();
		this.tableRvs.data.setValueAt(dimName, r, this.COL_DIMNAME); // "维字段"

		// Row 0 is the same as r here, because the table was empty; the data type defaults to code
		// 0.
		this.tableRvs.data.setValueAt(Byte.valueOf((byte) 0), 0,
				this.COL_DATATYPE);
		GMGtm.scrollTableRowToVisible(tableRvs, r);

		return true;
	}

	/**
	 * 删除行
	 * @return boolean
	 */
	public boolean removeRow() {

		// Removal needs a selected row; without one, the user is told and nothing changes.
		if (this.tableRvs.getSelectedRow() < 0) {
			// "请选择要移除的反查函数"
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("panelrvsfunction.selectremovefunc"));

			return false;
		}

		// "是否移除反查函数？"
		// "删除"
		int option = JOptionPane.showOptionDialog(GV.appFrame,
				mm.getMessage("panelrvsfunction.deleteornot"),
				mm.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, null, null);

		// Closing the dialog returns CLOSED_OPTION, which is also treated as a refusal.
		if (option != JOptionPane.YES_OPTION) {

			return false;
		}

		if (this.tableRvs.deleteSelectedRow()) {

			return true;			
		}
		
		return false;
	}

	/**
	 * 上移行
	 * @return boolean
	 */
	public boolean rowUp() {
		boolean bSucess = false;
		try {

			// Keeps the shift's own cell writes from calling dataChanged; the button listener
			// calls it once, only when shiftUp returns a row above -1.
			this.preventChange = true;

			int r = this.tableRvs.shiftUp();
			if (r > -1) {

				bSucess = true;
			}

		} finally {

			this.preventChange = false;
		}
		return bSucess;
	}

	/**
	 * 下移行
	 * @return boolean
	 */
	public boolean rowDown() {
		boolean bSucess = false;
		try {

			// Same as rowUp: notification is left to the listener and depends on shiftDown's
			// result.
			this.preventChange = true;

			int r = this.tableRvs.shiftDown();
			if (r > -1) {

				bSucess = true;
			}

		} finally {

			this.preventChange = false;
		}
		return bSucess;
	}

	/**
	 * 验证控件中的输入值是否合法
	 * @return boolean
	 */
	public boolean isValidData() {
		// 正向运算
		String message = this.tableRvs.getVerifyColumnMessage(
				COL_FORMULA, this.TITLE_FORMULA.toLowerCase(), false);
		// Columns are checked in order, and the first failure stops validation, so a bad reverse
		// formula is reported only once the forward formula passes.
		if (message != null) {

			// Brings this panel's tab forward first, so the error is shown next to the table it
			// refers to.
			this.selectTab();
			this.tableRvs.showErrorMessage(message);
			return false;
		}

		message = this.tableRvs.getVerifyColumnMessage(
				COL_RVSFORMULA, this.TITLE_RVSFORMULA.toLowerCase(), false);
		if (message != null) {

			this.selectTab();
			this.tableRvs.showErrorMessage(message);
			return false;
		}

		return true;
	}

	/**
	 * 反查函数个数
	 * @return int
	 */
	public int getRowCount() {
		return this.tableRvs.getRowCount();
	}

	/**
	 * Updates the name used for future rows and rewrites row 0 if it exists, without calling
	 * dataChanged.
	 */
	public void setDimName(String newDimName) {
		try {

			this.preventChange = true;

			this.dimName = newDimName;

			this.tableRvs.acceptText();

			int count = this.tableRvs.getRowCount();
			if (count > 0) {

				this.tableRvs.data.setValueAt(newDimName, 0, this.COL_DIMNAME); // "维字段"
			}

		} finally {

			this.preventChange = false;
		}
	}
}
