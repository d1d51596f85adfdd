/*
 * Shows a table of up to nine statistic expressions, evaluates each one against the current
 * sequence and shows the result beside it. refresh stores the sequence, cell set and context,
 * reloads the expressions from the cell set's custom property map, enables or disables the table
 * and recalculates. Editing an expression recalculates and pushes all expressions back to the
 * active SheetGex through dataChanged. The preventChange flag is set while the constructor and
 * refresh fill the table, so those programmatic writes are not handled as user edits.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.common.ByteMap;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.function.Evaluator;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PanelGexStat extends JPanel{
	private MessageManager mm = IdeGexMessage.get();
	
	/**
	 * 主滚动框
	 */
	private JScrollPane jSPMain = new JScrollPane();
	
	/**
	 * 防止重入
	 */
	private boolean preventChange = false;
	
	/**
	 * 定义表格可能的最大行数
	 */
	public static final int ROW_COUNT = 9;
	
	/**
	 * 字段-列索引
	 */
	private final byte COL_INDEX = 0;
	private final byte COL_EXP = 1;
	private final byte COL_VALUE = 2;
	
	/**
	 * 统计的表格
	 */
	private JTableEx tableStat = new JTableEx(mm.getMessage("panelgexstat.index") + ","
			+ mm.getMessage("panelgexstat.exp") + "," + mm.getMessage("panelgexstat.value")){
		public void setValueAt(Object aValue, int row, int column){
			// Writing an unchanged value returns here, so no recalculation or save is triggered.
			if(!isItemDataChanged(row, column, aValue))return;
			super.setValueAt(aValue, row, column);
			
			//防止重入
			if(preventChange)return;
			
			// Only expression edits trigger further work; edits to other columns are just stored.
			if(column == COL_EXP){
				//计算
				if(StringUtils.isValidString(aValue) && isEnabled()){
					recalcTable();
				}
				
				dataChanged();
			}
		}
		
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e){
			if(col == COL_EXP){
				if(GM.dialogEditTableText(this, row, col)){
					dataChanged();
				}				
			}else if(col == COL_VALUE){
				// Value cells can't be edited in place, so a double click opens the full result
				// text in a dialog for reading.
				DialogInputText dit = new DialogInputText(GV.appFrame, false);
				Object val = data.getValueAt(row, col);
				dit.setText(val == null ? null : val.toString());
				dit.show();
			}
		}
		
		public boolean isCellEditable(int row, int column) {
            if (column == COL_VALUE) {
                return false;
            } else {
                return true;
            }
        }
	};
	
	/**
	 * 关联格子集
	 */
	private Sequence seq;
	private CalcCellSet cs;
	private Context ctx;
	
	/**
	 * Calls refresh with no data, so cs is null, no rows are added and the table starts disabled.
	 */
	public PanelGexStat(){
		try{
			preventChange = true;

			setLayout(new BorderLayout());

			jSPMain.getViewport().add(tableStat);
			add(jSPMain, BorderLayout.CENTER);

			tableStat.setRowHeight(20);
			tableStat.setIndexCol(COL_INDEX);
			
			//初始化表格
			refresh();
		}finally{
			preventChange = false;
		}
	}
	
	
	/*********************Methods to access data**************************/
	public void refresh(){
		refresh(null, null, null);
	}
	
	/**
	 * 刷新
	 */
	public void refresh(Sequence seq, CalcCellSet cs, Context ctx){
		try{
			preventChange = true;
			
			//保存关联的格子集
			this.seq = seq;
			this.cs = cs;
			this.ctx = ctx;
			
			//提交正在编辑的内容
			tableStat.acceptText();
			
			//清除原有数据
			tableStat.removeAllRows();
			tableStat.clearSelection();
			
			//新增表格
			if(cs != null){
				// Rows are created only when a cell set is given; without one the table stays
				// empty.
				for(int i=0; i<ROW_COUNT; i++){
					tableStat.addRow();
				}
				
				//读取并设置公式
				ByteMap bm = cs.getCustomPropMap();
				if(bm != null){
					String[] exps = (String[])bm.get((byte) 11);
					if(exps != null){
						for(int i=0; i<exps.length; i++){
							tableStat.data.setValueAt(exps[i], i, COL_EXP);
						}
					}
				}
			}
			
			// A null or empty sequence leaves any loaded expressions visible but disables the
			// table and skips evaluation.
			if(seq == null){
				setStatEnabled(false);
				return;
			}
			
			int len = seq.length();
			if(len == 0){
				setStatEnabled(false);
				return;
			}
			
			setStatEnabled(true);
			recalcTable();
		}finally{
			preventChange = false;
		}
	}
	
	/**
	 * 统计公式被修改
	 */
	private void dataChanged(){
		//来自外部引起的变换不需要响应
		if(preventChange)return;
		
		if(GVGex.appSheet == null || !(GVGex.appSheet instanceof SheetGex)){
			return;
		}
		
		//取得公式
		String[] exps = new String[ROW_COUNT];
		// The array always has ROW_COUNT slots, and rows the table lacks stay null; with an empty
		// table all nine are null.
		for(int i=0; i<tableStat.getRowCount(); i++){
			Object exp = tableStat.data.getValueAt(i, COL_EXP);
			exps[i] = exp==null ? null : (String)exp;
		}
		
		((SheetGex)GVGex.appSheet).setCellSetExps(exps);
	}
	
	/**
	 * 表格计算
	 */
	private void recalcTable(){
		// The sequence is wrapped as the single element of an argument sequence, which is passed
		// to the evaluator with the cell set and context.
		Sequence arg = new Sequence();
		arg.add(seq);
		
		for(int i=0; i<ROW_COUNT; i++){
			Object exp = tableStat.data.getValueAt(i, COL_EXP);
			// Blank expressions are skipped, leaving that row's value cell as it was.
			if(StringUtils.isValidString(exp)){
				try{
					Object val = Evaluator.calc((String)exp, arg, cs, ctx);
					tableStat.data.setValueAt(val, i, COL_VALUE);
				}catch(Exception ex){
					// A failing expression shows its exception message as the row value; failures
					// of the exact expression "?.avg()" are shown but not logged.
					tableStat.data.setValueAt(ex.getMessage(), i, COL_VALUE);
					if(!"?.avg()".equals(exp)) {
						Logger.debug(ex);
					}
				}
			}
		}
	}
	
	public void setStatEnabled(boolean enable){
		setEnabled(enable);
		jSPMain.setEnabled(enable);
		tableStat.setEnabled(enable);
	}
}
