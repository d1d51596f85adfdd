/*
 * Abstract panel that edits a list of AggrItem rows in a table with columns for index, aggregation
 * mode, name, alias and a hidden flag that marks hand-edited names. setAggrItemList loads rows and
 * getAggrItemList reads them back. The add, delete, up and down buttons edit rows and call the
 * subclass's isDataChanged when the action succeeds. Changing a row's mode renames it to
 * getDataName() plus the mode's display text, unless the name was edited by hand. The
 * preventChange flag suppresses this renaming, and the change notice, while rows are loaded or
 * shifted.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.AggrItem;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.dialog.DialogEditList;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 聚合项面板
 */
public abstract class PanelAggrItem extends JPanel implements IPanelLogic
{
	private static final long serialVersionUID = 1L;
	
	private MessageManager mm = IdeGtmMessage.get();

	private final String PRE_NAME = "聚合项";		//新增数据名

	/** 阻止表格变化，为true时表格数据变化不引起联动修改；默认false */
	private boolean preventChange = false;

	//表格列常量定义
	private final byte COL_MODE = 1;
	/**
	 * Together with COL_MODE, these indexes follow the title order passed to the table below, with
	 * column 0 holding the index title.
	 */
	private final byte COL_NAME = 2;
	private final byte COL_ALIAS = 3;
	private final byte COL_CHANGED = 4;	// 标记名称是否已手工修改
	
	// 聚合表的表头和标题
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_MODE = "聚合方式";
	private final String TITLE_NAME = "聚合项名称";
	private final String TITLE_ALIAS = "聚合项别名";
	private final String TITLE_CHANGED = "TITLE_CHANGED";

	//聚合表格定义
	JTableEx tableAggr = new JTableEx(TITLE_INDEX+","+TITLE_MODE+","+TITLE_NAME+","+TITLE_ALIAS+","+TITLE_CHANGED)
	{
		private static final long serialVersionUID = 1L;
		public void setValueAt(Object aValue, int row, int column)
		{
			// 当聚合表的数据发生变化的时候
			// 如果以前的值和现在的值不相等则执行下面的操作
			if(!isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			// The cell is stored even when preventChange is set; only the renaming, the changed
			// flag and the isDataChanged call are skipped.
			if(PanelAggrItem.this.preventChange) return;
			switch(column)
			{
				case COL_MODE: //重命名
					//名称手工修改过后不再改变名字
					Object tmp = data.getValueAt(row, COL_CHANGED);
					if(tmp != null && (Boolean) tmp) {}
					else {
						// The new mode is cast to Integer and must be one of the codes from
						// getCodeAggrItemTypes, or getNewName fails. Example: with prefix "Order"
						// and display text "Count", the name becomes "OrderCount".
						data.setValueAt(PanelAggrItem.this.getNewName((Integer)aValue), row, COL_NAME);
					}
					break;
				case COL_NAME:
					// Any user edit of the name sets the flag, so from then on mode changes leave
					// the name alone.
					data.setValueAt(Boolean.TRUE, row, COL_CHANGED);
					break;
				case COL_ALIAS:
					break;
			}
			PanelAggrItem.this.isDataChanged();
		}

		public void doubleClicked(int xpos,int ypos,int row,int col,MouseEvent evt)
		{
			switch(col)
			{
				case COL_NAME:
					GM.dialogEditTableText(tableAggr, row, col);
					break;

				case COL_ALIAS:
					// Commits any cell still being edited before the alias is read, and again
					// after the dialog's list is written; the panel is notified only when the
					// dialog returns YES_OPTION.
					acceptText();
					DialogEditList dia = new DialogEditList();
					Object alias = data.getValueAt(row, COL_ALIAS);
					dia.setList(alias == null?null:(String)alias);
					dia.setVisible(true);
					if(dia.getOption() == JOptionPane.YES_OPTION)
					{
						data.setValueAt(dia.getList(), row, COL_ALIAS);
						acceptText();
						PanelAggrItem.this.isDataChanged();
					}
					break;
			}
		}
	};

	//按钮定义
	private JButton jBAdd = GMGtm.getIconButton((byte) 1);
	private JButton jBDelete = GMGtm.getIconButton((byte) 2);
	private JButton jBUp = GMGtm.getIconButton((byte) 3);
	private JButton jBDown = GMGtm.getIconButton((byte) 4);

	private LogicMetaData lmd;

	public PanelAggrItem(){
		this(null);
	}

	public PanelAggrItem(LogicMetaData lmd){
		this.lmd = lmd;
		init();
	}

	public void setLogicMetaData(LogicMetaData lmd){
		this.lmd = lmd;
	}

	public abstract void isDataChanged();

	/**
	 * Provides internal data name for aggregation form (minus mode)
	 * 获取聚合项名的默认前缀
	 */
	public abstract String getDataName();

	/**
	 * Clears and reloads the table from the list; a null list leaves it empty. Loaded rows get no
	 * COL_CHANGED flag, so a later mode change renames them.
	 */
	public void setAggrItemList(List<AggrItem> aggrItemList)
	{
		try
		{
			// Set first so the writes below neither rename rows nor call isDataChanged; the
			// finally block clears it even if a row fails to load.
			preventChange = true;
			// Commits a pending cell edit before the rows are removed.
			tableAggr.acceptText();
			tableAggr.removeAllRows();
			if(aggrItemList != null)
			{
				int count = aggrItemList.size();
				for(int i=0;i<count;i++)
				{
					AggrItem ai = aggrItemList.get(i);
					tableAggr.addRow();
					// Row i is addressed directly, which depends on addRow appending after
					// removeAllRows so that the new row's index equals i.
					tableAggr.data.setValueAt(ai.getName(), i, COL_NAME);
					tableAggr.data.setValueAt(ai.getMode(), i, COL_MODE);
					tableAggr.data.setValueAt(ai.getAlias(), i, COL_ALIAS);
				}
			}
			if(tableAggr.getRowCount() > 0) tableAggr.setRowSelectionInterval(0,0);
		}
		finally
		{
			preventChange = false;
		}
	}

	public List<AggrItem> getAggrItemList() {

	    tableAggr.acceptText();
		int count = tableAggr.getRowCount();
		// An empty table yields null rather than an empty list.
		if (count == 0) return null;

		List<AggrItem> list = new ArrayList<AggrItem>();
		for(int i=0;i<count;i++) {
			AggrItem ai = new AggrItem();

			// 聚合项名
			Object tmp = tableAggr.data.getValueAt(i, COL_NAME);
			// Names pass through GMGtm.trimName; the mode is cast to Integer and the alias to
			// String without conversion.
			ai.setName(tmp==null?null:GMGtm.trimName(tmp));

			// 聚合方式
			tmp = tableAggr.data.getValueAt(i, COL_MODE);
			ai.setMode((Integer)tmp);

			// 聚合别名
			tmp = tableAggr.data.getValueAt(i, COL_ALIAS);
			ai.setAlias(tmp==null?null:(String)tmp);
			list.add(ai);
		}
		return list;
	}

	/** 切换界面显示至验证错误处 */
	public void switch2ErrorData(ErrorData ed)
	{
		int row = ed.getRow();
		// A row of -1 or below means the error has no row, so the selection is left as it is.
		if(row > -1) tableAggr.setRowSelectionInterval(row, row);
	}

	public void enableButton(boolean isEdit)
	{
		jBAdd.setEnabled(isEdit);
		jBDelete.setEnabled(isEdit);
		jBUp.setEnabled(isEdit);
		jBDown.setEnabled(isEdit);
	}

	@Override
	// 添加一行
	public boolean addRow()
	{
		GM.getTableUniqueName(tableAggr, COL_NAME, PRE_NAME);	// 获得唯一的聚合项名称，设置名称的列

		int r = tableAggr.addRow();	// 添加一行，获得行号
		// New rows start with the first mode code and a name derived from it. No COL_CHANGED flag
		// is written, so changing the mode later renames the row.
		Object mode = GMGtm.getCodeAggrItemTypes().get(0) ;	// 获得聚合方式的列表中的第一种聚合方式
		tableAggr.data.setValueAt(mode, r, COL_MODE);	// 设置聚合方式为第一种聚合方式

		// 根据第一种聚合方式获得新的聚合项名称
		String newName = getNewName(mode);
		// 根据获得聚合项名，行号，列号设置聚合项名称
		tableAggr.data.setValueAt(newName, r, COL_NAME);
		GMGtm.scrollTableRowToVisible(tableAggr, r);
		return true;
	}

	// 生成新的聚合项名称
	private String getNewName(Object mode) {
		// Precondition: code and disp are parallel lists, and mode must be present in code;
		// otherwise indexOf returns -1 and disp.get throws.
		String dataName = getDataName();	// 聚合项名的前缀
		Vector code = GMGtm.getCodeAggrItemTypes();	// 聚合表的聚合类型getCodeAggrItemTypes
		Vector disp = GMGtm.getDispAggrItemTypes();	// 聚合表聚合类型显示标识getDispAggrItemTypes
		int index = code.indexOf(mode);	// 聚合方式在代码列表中的位置
		String dispMode = (String) disp.get(index);	// 该聚合方式对应的显示名称
		// 前缀加聚合方式显示名称
		return dataName + dispMode;
	}

	@Override
	public boolean removeRow()
	{
		int option = JOptionPane.showOptionDialog(GV.appFrame,"确定要删除聚合项吗？",
				"删除",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
		// Only an explicit YES deletes; closing the dialog or choosing NO returns false, so the
		// button handler sends no change notice.
		if(option != JOptionPane.YES_OPTION) return false;	//如果没有确认，则请求不删除
		if(tableAggr.deleteSelectedRows()) return true;			//尝试删除当前选中的行
		return false;
	}

	@Override
	public boolean rowUp()
	{
		try
		{
			// preventChange keeps any values written during the shift from renaming rows or
			// sending a notice. This returns true only when shiftUp reports an index above -1, and
			// the caller then sends a single notice.
			preventChange = true;
			return tableAggr.shiftUp() > -1;
		}
		finally
		{
			preventChange = false;
		}
	}

	@Override
	public boolean rowDown()
	{
		try
		{
			preventChange = true;
			return tableAggr.shiftDown() > -1;
		}
		finally
		{
			preventChange = false;
		}
	}

	@Override
	//验证数据的合法性
	public boolean isValidData() {
		// getVerifyColumnMessage returns null when the name column passes; any message is shown
		// and makes the data invalid.
		String message = tableAggr.getVerifyColumnMessage(COL_NAME, GCGtm.TITLE_NAME.toLowerCase());
		if(message != null) {
			tableAggr.showErrorMessage(message);
			return false;
		}
		return true;
	}

	//界面初始化
	private void init()
	{
		setLayout(new GridBagLayout());

		//左上部按钮条
		GridBagConstraints gbc = GM.getGBC(1,1,true);
		gbc.insets = new Insets(3,8,3,3);
		add(new JLabel("聚合项"),gbc);
		gbc = GM.getGBC(1,2);
		gbc.insets = new Insets(3,3,3,3);
		add(jBAdd,gbc);

		gbc = GM.getGBC(1,3);
		gbc.insets = new Insets(3,3,3,3);
		add(jBDelete,gbc);

		gbc = GM.getGBC(1,4);
		gbc.insets = new Insets(3,3,3,3);
		add(jBUp,gbc);

		gbc = GM.getGBC(1,5);
		gbc.insets = new Insets(3,3,3,8);
		add(jBDown,gbc);

		//底部表格
		gbc = GM.getGBC(2,1,true,true);
		// A gridwidth of 5 makes the table span the label and all four button cells of the row
		// above.
		gbc.gridwidth = 5;
		add(new JScrollPane(tableAggr),gbc);
		GMGtm.initTable(tableAggr);

		// The drop-down pairs each mode code with its display text by position, the same pairing
		// getNewName relies on.
		tableAggr.setColumnDropDown(COL_MODE,
				GMGtm.getCodeAggrItemTypes(),GMGtm.getDispAggrItemTypes());
		tableAggr.setColumnVisible(TITLE_CHANGED, false);//使外部看不见TITLE_CHANGED

		if(ConfigOptions.getHeaderColor()!=null)
			tableAggr.setSelectionBackground(ConfigOptions.getHeaderColor());

		jBAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Each handler calls isDataChanged only when its action reports success.
				if(addRow())isDataChanged();
			}
		});
		jBDelete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				if(removeRow())isDataChanged();
			}});
		jBUp.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				if(rowUp())isDataChanged();
			}});
		jBDown.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				if(rowDown())isDataChanged();
			}});
	}
}
