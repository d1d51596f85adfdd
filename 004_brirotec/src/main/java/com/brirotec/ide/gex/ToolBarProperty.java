/*
 * Drives the property toolbar's cell text editor and keeps it in step with the grid editor in
 * GVGex.gexEditor. refresh pulls the selection name and cell text from a byte map. Key edits push
 * text to the grid through textEdited, and submitEditor runs a command vector to commit it. While
 * the editor is filled from code, b_PreventAction is set so that textEdited ignores the change.
 * GVGex.cmdSender marks this toolbar as the origin of an edit, so refreshes and text updates that
 * come back from it are skipped.
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.ToolBarPropertyBase;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.control.CellEditingListener;
import com.brirotec.ide.gex.control.ContentPanel;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.control.GexEditor;

import java.awt.event.KeyEvent;
import java.util.Vector;

public class ToolBarProperty extends ToolBarPropertyBase {
	/**
	 * init runs right after the base constructor, so textEditor must already exist there.
	 */
	public ToolBarProperty(){
		super();
		init();
	}
	
	public void setTextEditorText(String newText) {
		setTextEditorText(newText,false);
	}
	
	/**
	 * The font check runs before the early returns, so the font is kept current even when the text
	 * is not updated. Without isRefresh, text is set only while a cell is being edited.
	 */
	public void setTextEditorText(String newText, boolean isRefresh) {
		if(textEditorFont!=GC.font){
			textEditor.setFont(GC.font);
		}
		
		if(GVGex.cmdSender==this){
			return;
		}
		
		if(!isRefresh && !GV.isCellEditing){
			return;
		}
		
		// The flag stays set across setText and the window reset so key handling ignores this
		// change; the finally clears it even on an exception.
		try{
			b_PreventAction = true;
			textEditor.setText(newText);
			
			resetTextWindow();
			
		}finally{
			b_PreventAction = false;
		}					
	}

	
	private void init() {
		if(GVGex.gexEditor== null)return;
		GexControl control = GVGex.gexEditor.getComponent();
		ContentPanel cp = control.getContentPanel();
		
		CellEditingListener editListener = new CellEditingListener(control, cp);
		
		textEditor.addKeyListener(editListener);
	}

	@Override
	protected void setToolBarExpand() {
		((GEX)GV.appFrame).setToolBarExpand();
	}
	
	//属性窗口焦点时刷新
	public void refresh(byte selectState,IByteMap values ){
		if( GVGex.cmdSender == this) return; //从本控件来的命令，直接忽略
		
		try{
			b_PreventAction = true;			
			initProperties();

			// Returning inside try still runs the finally. initProperties has already run, so an
			// empty or null map leaves the toolbar cleared and also skips storing selectState.
			if( values == null || values.size() == 0)return;
			this.setEnabled(true);

			if(GVGex.gexEditor!=null){
	            CellRect rect = GVGex.gexEditor.getSelectedRect();
	            if(rect!=null){
	               // A single cell shows one id; a range with more than one row or column appends
	               // "-" and the end cell's id.
	               String rectText = GMGex.getCellID(rect.getBeginRow(),rect.getBeginCol());
	               if(rect.getRowCount()>1 || rect.getColCount()>1){                   
	                   rectText += "-"+GMGex.getCellID(rect.getEndRow(),rect.getEndCol());
	               }
	               cellName.setText(rectText);
	            }
			}
			
			// Key 123 holds the cell text; a value that StringUtils.isValidString rejects clears
			// the editor instead.
			Object o = values.get((byte) 123);
			if( StringUtils.isValidString(o) ){
				setTextEditorText((String)o, true);
			}else{
				setTextEditorText("",true);
			}

			
			this.selectState = selectState;

		}finally{
			b_PreventAction = false;
		}
	}
	/**
	 * Narrower widths move more appearance controls into this toolbar. For example, w = 900 adds
	 * backColor through brush but not fontSize (below 808) or foreColor (below 878). Layout and
	 * the text window reset run even when appearance is disabled.
	 */
	public void refreshBar(int w) {
		if(GMGex.isAppearanceEnabled()){
			((ToolBarGex)GV.appTool).addButtons();
			if(w<808){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).fontSize);
			}
			if(w<878){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).foreColor);
			}
			if(w<950){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).backColor);
			}
			if(w<1000){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).borderWidth);
			}
			if(w<1070){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).borderStyle);
			}
			if(w<1140){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).borderColor);
			}
			if(w<1200){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).borderSetting);
			}
			if(w<1225){
				GV.toolBarProperty.add(((ToolBarGex)GV.appTool).brush);
			}
		}
		this.getLayout().layoutContainer(this);
		resetTextWindow();
	}	
	public void textEdited(KeyEvent e){
		if( b_PreventAction ) { return;}
		// cmdSender is set before setEditingText so that refreshes caused by this edit are ignored
		// here. editCancel passes a null event, which reaches matchHomoCell unchanged.
		GVGex.cmdSender = this;
		GV.isCellEditing = false;
		String text = textEditor.getText();
		GexControl control = GVGex.gexEditor.getComponent();
		control.contentView.matchHomoCell(e,textEditor);
		resetTextWindow();
		GVGex.gexEditor.setEditingText(text);
	}
	/** The text in the cell text editor. */
	public String getEditingText() {
		return textEditor.getText();
	}

	public javax.swing.JComponent getWindowEditor() {
		return textEditor;
	}

	public void submitEditor(){
		// Forward 0 commits without moving the active cell.
		submitEditor(textEditor.getText(), (byte) 0);
	}
	/**
	 * 属性窗口，单元格编辑框，确认单元格输入
	 */
	public void submitEditor(String newText, byte forward){
		
		GexControl control = GVGex.gexEditor.getComponent();
		int row = control.getActiveCell().getRow();
		int col = control.getActiveCell().getCol();
		
		// The first command sets property 81 to TRUE on the active calc cell; it runs in one
		// vector together with the text-input commands, followed by the scroll for forward 1 (up)
		// or 2 (down). Other values stay put.
		Vector cmds = new Vector();
		AtomicCell cmd = new AtomicCell(control,control.gex.getCalcCell(row, col));
		cmd.setProperty((byte) 81);
		cmd.setValue(Boolean.TRUE);
		cmds.add(cmd);
		
		cmds.addAll(GMGex.getCellTextInputCmds(control, row, col, newText));
		
		try {
			ControlUtils.extractGexEditor(control).executeCmd(cmds);
		} catch (Exception ex) {
			GM.showException(ex);
		}
		switch(forward){
		case 1:
			control.scrollToArea(control.toUpCell(), ControlUtils.SCROLL_ROW);
			break;
		case 2:
			control.scrollToArea(control.toDownCell(), ControlUtils.SCROLL_ROW);
			break;
	
		}
		// Validation uses the row and column captured before any move, so it checks the committed
		// cell, not the new active one.
		control.getContentPanel().requestFocus();
		control.checkValidition(row,col,newText);
		
	}
	public void editorSelected(){
		// The content panel's editor is opened in show mode only for a user action and only when
		// none is visible; the editing flag is set in every case.
		if(b_PreventAction==false){
			ContentPanel cp = GVGex.gexEditor.getComponent().getContentPanel();
			if(cp.getEditor()==null||!cp.getEditor().isVisible()){
				cp.initEditor(ContentPanel.MODE_SHOW);
			}
		}
		GV.isCellEditing = true;
	}
	public Context getContext() {
		return GMGex.prepareParentContext();
	}
	
	/**
	 * 根据坐标设置活动单元格
	 * @param row
	 * @param col
	 */
	protected void setActiveCell(int row,int col){		
		// The active cell is set twice, and the Area returned by the second call replaces the one
		// built by hand. The editor's selection lists are then reset to this single rectangle with
		// state 1 before its listener is notified with false.
		GexEditor editor = GVGex.gexEditor;
		GexControl control = GVGex.gexEditor.getComponent();
		control.clearSelectedAreas();
		control.setActiveCell(new CellLocation(row, col));
		ContentPanel cp = control.contentView;
		cp.rememberedRow = row;
		cp.rememberedCol = col;
		Area a = new Area(row, col, row, col);
		a = control.setActiveCell(new CellLocation(row, col));
		control.addSelectedArea(a, false);

		control.repaint();
		cp.requestFocus();

        editor.selectedRects.clear();
        editor.selectedRects.add(new CellRect(a));
        editor.selectedCols.clear();
        editor.selectedRows.clear();
          
		editor.selectState = 1;    	                      

		editor.getGexListener().selectStateChanged(editor.selectState,false);
		
	}
	/**
	 * 取当前活动单元格的编号 例如A1
	 * @return
	 */
	protected String getActiveCellId(){
		GexControl control= GVGex.gexEditor.getComponent();
		CellLocation cl  = control.getActiveCell();
		// Returns null when no cell is active.
		if(cl==null){
			return null;
		}
		return GM.getCellID(cl.getRow(), cl.getCol());		
	}
	/**
	 * 取报表的最大行列位置
	 * @return
	 */
	protected CellLocation getMaxCellLocation(){
		GexControl control = GVGex.gexEditor.getComponent();
		// Holds the row and column counts, e.g. a 10-row, 5-column sheet gives (10, 5).
		return new CellLocation(control.gex.getRowCount(),control.gex.getColCount());
	}

	public void tabPressed() {
		//gexEditor没有控制tab提交的功能，所以不做任何事情，不让重新聚焦就可以		
	}	

	@Override
	public void editCancel() {
		GexControl control = GVGex.gexEditor.getComponent();
		// Restores the cell's display value, using GCGex.NULL when it is null. textEdited then
		// runs with a null event to push that text back to the grid as an edit from this toolbar,
		// which happens only when b_PreventAction is false.
		CalcNormalCell nc = control.getCellSet().getCalcCell(control.getActiveCell().getRow(), control.getActiveCell().getCol());
		String value = nc.getDispValue();
		value = value == null ? GCGex.NULL : value;
		textEditor.setText(value);
		textEdited(null);
	}
}
