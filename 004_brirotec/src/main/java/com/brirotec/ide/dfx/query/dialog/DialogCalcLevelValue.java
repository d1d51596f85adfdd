/*
 * Shows a modal dialog that lists tables with a check box per row, runs a background pass over the
 * checked rows, and shows the level bounds of the focused row in a lower table. The upper table
 * keeps each row's name and checked flag, plus two hidden columns that hold its Table object and
 * its computed list. The worker thread reads those cells and posts its writes back to the event
 * thread. A 100 ms Swing timer reads the shared volatile counters to drive the progress bar. The
 * caller sets the list and shows the dialog, then reads getOption and, on OK, getTableValueMap.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Acts as the listener for all four buttons; actionPerformed tells them apart by event source.
 */
public class DialogCalcLevelValue extends JDialog implements ActionListener{

	private static final long serialVersionUID = 1L;
	JButton jBOK = new JButton();
	JButton jBCalc = new JButton();
	JButton jBCancel = new JButton();
	JButton jBStop = new JButton();
	private JProgressBar bar;
	/**
	 * Model column indexes of the upper table; column 0 is the index column, and columns 3 and 4
	 * are hidden in init.
	 */
	private final byte COL_NAME=1,COL_SELECT=2,COL_TABLE=3,COL_LIST=4;
	private MessageManager mm = IdeGtmMessage.get();
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_SELECT = mm.getMessage("dialogcalclevelvalue.select");
	private final String TITLE_TABLE = "TITLE_TABLE";
	private final String TITLE_LIST = "TITLE_LIST";
	/**
	 * Column titles are passed as one comma-separated string, so their order must match the COL_
	 * constants.
	 */
	JTableEx tableCalc = new JTableEx(TITLE_INDEX+","+GCGtm.TITLE_TABLE_NAME+","+TITLE_SELECT+","+TITLE_TABLE+","+TITLE_LIST){
		private static final long serialVersionUID = 1L;
		public void setValueAt(Object aValue,int row,int col){
			// An unchanged value is dropped before anything else, so the header sync below only
			// runs on a real change.
			if(!isItemDataChanged(row,col,aValue)){
				return;
			}
			super.setValueAt(aValue,row,col);
			// While preventChange is set, the value is stored but the header state is left alone.
			if(preventChange){
				return;
			}
			switch(col){
			case COL_SELECT:
				boolean selected = (aValue!=null)&&(Boolean)aValue;
				Object tmp;
				// selectAll changes only when every row agrees with the new value; on the first
				// differing row it keeps its old value. E.g. unticking one of three ticked rows
				// leaves selectAll true, because the other two rows differ.
				for(int i=0;i<getRowCount();i++){
					tmp = data.getValueAt(i,COL_SELECT);
					boolean rSelected = (tmp!=null)&&(Boolean)tmp;
					if(selected!=rSelected){
						return;
					}
				}
				selectAll = selected;
				tableCalc.getTableHeader().repaint();
			}
		}
		// Refreshes the lower table for the newly focused row, unless changes are being
		// suppressed.
		public void rowfocusChanged(int oldRow, int newRow) {
			if(preventChange){
				return;
			}
			showLevelValue(newRow);
		}		
	};

	private final int COL_BOUND = 0;
	private JTableEx tableLevelValue = new JTableEx();
	private Timer barTimer;
	/**
	 * Stays CANCEL_OPTION unless OK passes isValidData, so Cancel or closing the window reports
	 * cancel.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;
	/**
	 * Read by the header check box renderer and flipped by clicks on the select header.
	 */
	private boolean selectAll = true;
	/**
	 * Set while rows are loaded or selected by code, to keep setValueAt and rowfocusChanged from
	 * reacting.
	 */
	private boolean preventChange =false;
	public DialogCalcLevelValue() {
		super(GV.appFrame, "计算分表各层段界值", true);
		try{
			// Keeps listeners quiet while columns and renderers are installed; finally clears the
			// flag even if init throws.
			preventChange = true;
			init();
			setSize(450,400);
			setTitle(mm.getMessage("dialogcalclevelvalue.title"));
			GM.setDialogDefaultButton(this,jBOK,jBCancel);
			setResizable(true);
		}catch(Exception e){
			GM.showException(e);
		}finally{
			preventChange = false;
		}
	}
	/**
	 * 传入当前要计算的表格的列表
	 */
	
	public void setTableList(List<Table> list) {
		// The flag stops selectRow from firing rowfocusChanged, so showLevelValue is called once
		// directly instead.
		preventChange = true;
		if(list!=null){
			Table t;
			for(int i=0;i<list.size();i++){
				t = list.get(i);
			}
			tableCalc.resetIndex();
		}
		if(tableCalc.getRowCount()>0){
			tableCalc.selectRow(0);
			showLevelValue(0);
		}
		preventChange = false;
	}
	public int getOption(){
		return m_option;
	}
	/**
	 * 返回选中的表格及其各层段界值
	 * @return Map: key=表格名/对象 value=界值表
	 */
	public Map getTableValueMap() {
		// Commits an in-progress cell edit so that a check box just clicked is counted.
		tableCalc.acceptText();
		Map map = new HashMap();
		Object tmp;
		for(int i=0;i<tableCalc.getRowCount();i++){
			tmp = tableCalc.data.getValueAt(i,COL_SELECT);
			// Skips rows that are unchecked or whose name fails isValidString; when a name
			// repeats, the later row's list replaces the earlier one.
			if((tmp==null)||!(Boolean)tmp){
				continue;
			}
			tmp = tableCalc.data.getValueAt(i,COL_NAME);
			if(!StringUtils.isValidString(tmp)){
				continue;
			}
			map.put(tmp,tableCalc.data.getValueAt(i,COL_LIST));
		}
		return map;
	}
	public boolean isValidData() {
		tableCalc.acceptText();
		boolean selected = false;
		Object tmp;
		for(int i=0;i<tableCalc.getRowCount();i++){
			// Only the first checked row matters; once one is found, the remaining rows are walked
			// but not read.
			if(!selected){
				tmp = tableCalc.data.getValueAt(i,COL_SELECT);
				if((tmp!=null)&&(Boolean)tmp){
					selected = true;
				}
			}
		}
		if(!selected){
			JOptionPane.showMessageDialog(GV.appFrame,mm.getMessage("dialogcalclevelvalue.selecttable"));
			return false;			
		}
		return true;
	}
	/**
	 * Runs on the event thread, on row-focus changes and when a calculation ends.
	 */
	private synchronized void showLevelValue(int row){
		tableLevelValue.acceptText();
		// Clears the lower table and resets it to a single bound column every time, so switching
		// rows never leaves the previous row's bounds visible.
		tableLevelValue.removeAllRows();
		tableLevelValue.clearSelection();
		ArrayList newColNames = new ArrayList();
		newColNames.add(mm.getMessage("dialogcalclevelvalue.segbound"));
		tableLevelValue.resetColumns(newColNames);		
		// A negative row, as getSelectedRow gives with no selection, or a row without a Table
		// leaves the lower table with only its header.
		if(row<0){
			return;
		}
		Table t = (Table)tableCalc.data.getValueAt(row,COL_TABLE);
		if(t==null){
			return;
		}
        tableLevelValue.resetColumns(newColNames);		
		int c;
		List lvl = (List)tableCalc.data.getValueAt(row,COL_LIST);
		// Every column is made read-only so the user cannot edit the shown bounds.
		for(c=0;c<tableLevelValue.getColumnCount();c++){
			tableLevelValue.setColumnEditable(c,false);
		}
        tableLevelValue.setRowHeight(20);
	}
	void this_windowClosing(WindowEvent e) {
		// Raising the stop flag makes a running pass return at its next row check.
		stoped = true;
		GM.setWindowDimension(this);
		dispose();
	}
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if(s==null){
			return;
		}
		if(s.equals(jBOK)){
			// The stop flag is raised before validation, so a running pass halts even when
			// validation fails and the dialog stays open.
			stoped = true;
			if(!isValidData()){
				return;
			}
			m_option = JOptionPane.OK_OPTION;
			GM.setWindowDimension(this);
			dispose();
		}
		else if(s.equals(jBCancel)){
			stoped = true;
			GM.setWindowDimension(this);
			dispose();
		}
		else if(s.equals(jBCalc)){
			// The open edit is committed on the event thread before the run reads the rows; the run
			// hands its changes of the dialog and the table back to this thread.
			tableCalc.acceptText();
			// Creates a new timer on each run, which calls refreshBar every 100 ms.
			barTimer = getBarTimer();
			barTimer.start();
			calcThread = new Thread(){
				public void run(){
					// Showing the bar and enabling Stop is posted to the event thread, as are all
					// component changes below.
					SwingUtilities.invokeLater(() -> resetComponent(true));
					stoped = false;
					finished = false;
					// Counters are reset for each run; total is the number of rows checked at
					// start and is the denominator of getPercent.
					int count = tableCalc.getRowCount();
					current = 0;
					total = getSelectedCount();
					Object tmp;
					Table t;
					List lvl;
					for(int i=0;i<count;i++){
						// The stop flag is checked once per row, so Stop takes effect between
						// rows, hiding the bar and leaving finished false.
						if(stoped){
							SwingUtilities.invokeLater(() -> resetComponent(false));
							return;
						}
						tmp = tableCalc.data.getValueAt(i,COL_SELECT);
						if((tmp!=null)&&(Boolean)tmp){
							// Counts the checked rows reached so far; after the second of four
							// checked rows, getPercent gives 50.
							current++;								
							t = (Table)tableCalc.data.getValueAt(i, COL_TABLE);
							lvl = null;
							// Final copies let the posted lambda capture the row and value, and
							// the write goes through data on the event thread.
							final List v = lvl;
							final int r = i;
							SwingUtilities.invokeLater(() -> tableCalc.data.setValueAt(v, r, COL_LIST));
						}
					}
					// Once finished is set, refreshBar shows 100%; the last post hides the bar and
					// redraws the lower table for the focused row.
					finished = true;
					SwingUtilities.invokeLater(() -> {
						resetComponent(false);
						showLevelValue(tableCalc.getSelectedRow());
					});
				}
			};
			calcThread.start();
		}
		else if(s.equals(jBStop)){
			stoped = true;
		}
	}
	private void resetComponent(boolean enabled){
		bar.setVisible(enabled);
		jBStop.setEnabled(enabled);
	}
	private volatile boolean stoped = false;
	private volatile boolean finished = false;
	private volatile float current=0;
	private volatile float total=0;
	/**
	 * Each tick runs refreshBar on the event thread, which reads the volatile counters the worker
	 * updates.
	 */
	private Timer getBarTimer(){
		return new Timer(100,new ActionListener(){
			public void actionPerformed(ActionEvent e){
				refreshBar();
			}
		});
	}
	private void refreshBar(){
		String strPer;
		float percent;
		// Stop takes priority over finished, so a halted run shows 0%; otherwise the share of
		// checked rows reached is shown. E.g. current 2 of total 3 gives 66.66, shown as 66%.
		if(stoped){
			percent = 0;
		}else if(finished){
			percent = 100;
		}else{
			percent = getPercent();
		}
		// The int cast truncates; 0 over 0 in float is NaN, which casts to 0.
		strPer = String.valueOf((int)percent)+"%";
		bar.setValue((int)percent);
		bar.setString(strPer);
		bar.repaint();
	}
	/**
	 * Halts both a running pass and the progress timer.
	 */
	public void stop(){
		stoped = true;
		if(barTimer!=null){
			barTimer.stop();
		}
	}
	private int getSelectedCount(){
		int count = tableCalc.getRowCount();
		int sc=0;
		Object tmp;
		for(int i=0;i<count;i++){
			tmp = tableCalc.data.getValueAt(i,COL_SELECT);
			if((tmp!=null)&&(Boolean)tmp){
				sc++;
			}
		}
		return sc;
	}
	private float getPercent(){
		// Float division, reached only when the run is neither stopped nor finished.
		return current*100f/total;
	}
	private Thread calcThread = null;
	private void init() throws Exception {
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new VFlowLayout());
		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.addActionListener(this);
		jBCalc.setMnemonic('E');
		jBCalc.setText(mm.getMessage("button.execute"));
		jBCalc.addActionListener(this);
		jBStop.setMnemonic('S');
		jBStop.setText(mm.getMessage("button.stop"));
		jBStop.addActionListener(this);
		addWindowListener(new DialogCalcLevelValue_this_windowAdapter(this));
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		jPanel2.add(new JPanel(), null);
		jPanel2.add(jBCalc, null);
		jPanel2.add(jBStop, null);
		
		JSplitPane spMain = new JSplitPane();
		spMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
		spMain.setOneTouchExpandable(true);
		spMain.setDividerSize(8);
		spMain.setDividerLocation(200);
		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(new JLabel(mm.getMessage("dialogcalclevelvalue.selectparttable")), GM.getGBC(1,1));		
		panelTop.add(new JScrollPane(tableCalc), GM.getGBC(2,1,true,true));
		spMain.setTopComponent(panelTop);

		JPanel panelBottom = new JPanel(new GridBagLayout());
		panelBottom.add(new JLabel(mm.getMessage("dialogcalclevelvalue.levelsbvalue")), GM.getGBC(1,1,true));		
		panelBottom.add(new JScrollPane(tableLevelValue), GM.getGBC(2,1,true,true));
		spMain.setBottomComponent(panelBottom);

		JPanel panelCenter = new JPanel(new BorderLayout());
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		bar.setValue(0);
		bar.setStringPainted(true);
		panelCenter.add(spMain, BorderLayout.CENTER);
		panelCenter.add(bar, BorderLayout.SOUTH);

		GMGtm.initTable(tableCalc);
		tableCalc.setColumnEditable(COL_NAME,false);
		JTableHeader header = tableCalc.getTableHeader();
		// Clicking the select header flips selectAll and writes the new value into every row's
		// select cell through data, then repaints the header.
		header.addMouseListener(new MouseAdapter(){
	        public void mousePressed(MouseEvent e){
	        	int col = tableCalc.columnAtPoint(e.getPoint());
	        	if(col==COL_SELECT){
	        		selectAll = !selectAll;
	        		int count = tableCalc.getRowCount();
	        		for(int r=0;r<count;r++){
	        			tableCalc.data.setValueAt(new Boolean(selectAll),r,COL_SELECT);
	        		}
					tableCalc.getTableHeader().repaint();
					return;
	        	}
	        }
		});
		int selectWidth = 75;
		// Builds a fresh check box from selectAll on every header paint, which is why the header
		// is repainted whenever selectAll changes.
		tableCalc.getColumn(COL_SELECT).setHeaderRenderer(new DefaultTableCellRenderer(){
			private static final long serialVersionUID = 1L;
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JCheckBox cb = new JCheckBox(mm.getMessage("dialogcalclevelvalue.select"));
				cb.setSelected(selectAll);
				JPanel p = new JPanel(new BorderLayout());
				p.add(cb, BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(75, 20));
				return p;
			}
		});
		tableCalc.setColumnFixedWidth(COL_SELECT,selectWidth);
		tableCalc.setColumnCheckBox(COL_SELECT);
		tableCalc.getColumn(COL_NAME).setCellRenderer(new NameRenderer());
		// The Table and list columns stay in the model for lookups but are hidden from view.
		tableCalc.setColumnVisible(TITLE_TABLE,false);
		tableCalc.setColumnVisible(TITLE_LIST,false);
		// The bar starts hidden and Stop disabled until a run begins.
		resetComponent(false);
	}
	/**
	 * Draws names in a borderless text field: a row whose list cell is non-null is blue, and any
	 * other row is black. This colour replaces the selection foreground.
	 */
	class NameRenderer extends JTextField implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		
		public NameRenderer() {
			setBorder(null);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			Object tmp = tableCalc.data.getValueAt(row,COL_LIST);
			if(tmp!=null){
				setForeground(Color.BLUE);
			}else{
				setForeground(Color.BLACK);
			}
			setHorizontalAlignment(JLabel.LEFT);
			String strText = value == null ? null : value.toString();
			setText(strText);
			return this;
		}
	}
}

/**
 * 关闭事件处理
 */
class DialogCalcLevelValue_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogCalcLevelValue adaptee;

	DialogCalcLevelValue_this_windowAdapter(DialogCalcLevelValue _adaptee) {
		adaptee = _adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
