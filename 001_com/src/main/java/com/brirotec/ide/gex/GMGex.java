/*
 * Static helpers for the spreadsheet editor: a dispatcher maps numeric command ids to frame
 * actions, dialogs, imports or the active sheet, and the other methods serve those commands. Most
 * state is shared through the static globals in GV and GVGex (application frame, active sheet,
 * editor, code table map), so results depend on which sheet is active when a method runs. Cell
 * regions are copied into a Matrix of cloned cells and then into tab/newline text; tables convert
 * to and from that text. Each import follows one path: pick a source, build a Table, turn it into
 * a cell set with table2Gex, choose a free tab name, seed the custom expressions, open the sheet,
 * then mark it changed.
 */
package com.brirotec.ide.gex;

import com.brirotec.app.common.AppUtil;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Logger;
import com.brirotec.common.Matrix;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.dialog.DialogAbout;
import com.brirotec.ide.common.dialog.DialogConsole;
import com.brirotec.ide.common.dialog.DialogDemoFiles;
import com.brirotec.ide.common.dialog.DialogMemory;
import com.brirotec.ide.common.dialog.DialogSQLEditor;
import com.brirotec.ide.common.dialog.DialogSelectDataSource;
import com.brirotec.ide.common.dialog.DialogTipsOfDay;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.dialog.DialogCodeTable;
import com.brirotec.ide.gex.dialog.DialogDBProgress;
import com.brirotec.ide.gex.dialog.DialogDataSourceGex;
import com.brirotec.ide.gex.dialog.DialogOptions;
import com.brirotec.ide.manager.DialogBBSUser;
import com.brirotec.ide.manager.DialogRegistry;
import com.brirotec.ide.manager.update.UpdateManager;
import com.brirotec.util.Variant;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 集算器专用,负责执行GEX特殊命令
 *
 */
public class GMGex extends GM {
	
	/**
	 * Ids 205 to 220 are passed to arrangeSheet unchanged, so the id itself selects the layout;
	 * any id without a case here goes to the active sheet's own executeCmd.
	 */
	public static void executeCmd(short id) throws Exception{
		switch(id){
		case 5:
			GV.appFrame.openSheetFile(null);
			break;
		case 10:
			File f = dialogSelectFile("gex");
			if(f != null) GV.appFrame.openSheetFile(f.getAbsolutePath());
			break;
		case 50:
			GV.appFrame.quit();
			break;
		case 110:
			(new DialogOptions()).setVisible(true);
			break;
		case 115:
			(new DialogConsole(GV.appFrame, GV.consoleTextArea)).setVisible(true);
			break;
		case 205:
		case 210:
		case 215:
		case 220:
			GV.appFrame.arrangeSheet(id);
			break;
		case 305:
			(new DialogAbout()).setVisible(true);
			break;
		case 307:
			(new DialogTipsOfDay()).setVisible(true);
			break;
		case 309:
			(new DialogDemoFiles()).setVisible(true);
			break;
		case 310:
			// One memory dialog is created lazily and kept in GV, so later calls show the same
			// instance again.
			if(GV.dialogMemory == null){
				GV.dialogMemory = new DialogMemory();
			}
			GV.dialogMemory.setVisible(true);
			break;
		case 2005:
			if(GV.appSheet != null){
				GV.appFrame.closeSheet(GV.appSheet);
			}
			break;
		case 2007:
			GV.appFrame.closeAll();
			break;			
		case 2011:
			// Each save command calls updateUserInfo once the save call returns.
			GV.appSheet.save();
			updateUserInfo();
			break;
		case 2013:
			GV.appSheet.saveAs();
			updateUserInfo();
			break;
		case 2015:
			((GEX)GV.appFrame).saveAll();
			updateUserInfo();
			break;
		case 2221://数据源可能已改变
			DialogDataSourceGex dlg = new DialogDataSourceGex(GV.dsModel);
			dlg.setVisible(true);
			// The configuration is written as soon as the data source dialog closes, whether or
			// not anything changed in it.
			ConfigUtilIde.writeConfig();//立即写入
			break;
		case 6031:
			importTxt2Gex(true);
			break;
		case 6032:
			importTxt2Gex(false);
			break;
		case 6033:
			importXls2Gex(true);
			break;
		case 6034:
			importXls2Gex(false);
			break;
		case 6035:
			importDBTable2Gex();
			break;			
		case 6036:
			importDataLogic2Gex();
			break;			
		case 6037:
			importTsx2Gex();
			break;
		case 6038:
			break;			
		case 2301:
			(new DialogRegistry()).setVisible(true);
			break;
		case 2302:
			(new DialogBBSUser()).setVisible(true);
			break;
		case 2303:
			UpdateManager.update();
			break;
		case 6521:
			dialogCodeTable();
			break;
		default:
			GVGex.appSheet.executeCmd(id);
		}
	}
	
	public static void dialogCodeTable(){
		// The dialog starts from the global code table map; only an OK result replaces
		// GVGex.codeTableMap and writes it out.
		DialogCodeTable dlg = new DialogCodeTable(true);		
		dlg.setCodeTable(GVGex.codeTableMap);
		
		Vector codeTableNames = null;//需要添加到各单元格代码表下列列表的名称
		// Names are gathered only when the active sheet is a SheetGex and an editor exists; any
		// failure while reading them is swallowed and leaves the list null, which the dialog
		// receives as is.
		if(GVGex.appSheet != null && GVGex.appSheet instanceof SheetGex && GVGex.gexEditor != null){
			try{
				Map ctm = GVGex.gexEditor.getComponent().gex.getCodeTableMap();

				if(ctm != null && !ctm.isEmpty()){
					codeTableNames = new Vector();
					for(Object name : ctm.keySet()){
						codeTableNames.add(name);
					}
				}
			}catch(Throwable t){
			}
		}
		dlg.setUsedNames(codeTableNames);
		dlg.show();
		if (dlg.getOption()==JOptionPane.OK_OPTION){
			GVGex.codeTableMap = dlg.getCodeTable();
			CodeTableUtil.writeCodeTable();
		}
	}	
	
	/**
	 * Hidden rows and columns are skipped, so matrix indexes are compacted: for region rows 3 to 6
	 * with row 4 hidden, matrix rows 0, 1 and 2 hold sheet rows 3, 5 and 6. Returns null for a
	 * null region or when no row or column in it is visible.
	 */
	public static Matrix getMatrixCells(GexControl control, CellRect region) {
		if(region == null) return null;
		CalcCellSet gexSheet = control.gex;
		CellSetParser csp = new CellSetParser(gexSheet);
		IntArrayList arrList = new IntArrayList();
		for(int r = region.getBeginRow(); r <= region.getEndRow(); r++){
			if(control.isRowVisible(r, true)){
				arrList.addInt(r);
			}
		}
		IntArrayList arrListCol = new IntArrayList();
		for(int c = region.getBeginCol(); c <= region.getEndCol(); c++){
			if(csp.isColVisible(c))
				arrListCol.addInt(c);
		}
		
		int rSize = arrList.size();
		int cSize = arrListCol.size();
		if(rSize == 0 || cSize == 0) return null;
		Matrix cellM = new Matrix(rSize, cSize);
		for(int r = 0; r < rSize; r++){
			int row = arrList.getInt(r);
			if(!control.isRowVisible(row, true)) continue;
			
			for(int c = 0; c < cSize; c++){
				int col = arrListCol.getInt(c);
				if(!csp.isColVisible(col)) continue;
				
				// Every entry is a clone, so the matrix can be pasted or kept without sharing cell
				// objects with the sheet.
				CalcNormalCell cell = (CalcNormalCell) gexSheet.getCell(row, col);
				CalcNormalCell current = cloneCell(cell);
				if(current == null){
					cellM.set(r, c, null);
				}else{
					cellM.set(r, c, current);
					// Cells that inMergedArea reports for the control's merged areas lose their
					// expression and value; the calls act on the clone, not on the sheet's cell.
					if(csp.inMergedArea(row, col, control.getMergedAreas())){
						current.setExpString(null);
						current.setRealValue(null);
					}
				}
			}
		}
		return cellM;
   	}
   	
  	/**
  	 * Rows are joined by newline with no trailing newline, and columns by tab. A tab is appended
  	 * even when a cell yields no text, so column positions stay aligned.
  	 */
  	public static String getCellSelectionString(Matrix m,boolean isValue) {
		if (m == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < m.getRowSize(); r++) {
			for (int c = 0; c < m.getColSize(); c++) {
				if (c != 0) sb.append("\t");
				CalcNormalCell cell = (CalcNormalCell) m.get(r, c);
				String str = null;
				if(cell != null){
					// In value mode a value that cannot become a string raises a message naming
					// the cell; the exception is shown and that cell stays empty while the loop
					// goes on.
					if(isValue){
						try {
							Object obj = cell.getValue(false);//不用转换型数组
							if(!Variant.canConvertToString(obj)){
								throw new Exception(IdeCommonMessage.get().getMessage("gm.canttostr", getCellID(cell.getRow(), cell.getCol())));
							}
							str = Variant.toExportString(cell.getValue(false));//不用转换型数组
						} catch (Exception e) {//有的值可能不能取字符串
							showException(e);
						}
					}else{
						str = cell.getExpString();
					}
				}
				if (!StringUtils.isValidString(str)) continue;
				// Inner tabs and line feeds become spaces and carriage returns are dropped, so
				// "a\r\nb" is written as "a b" and cannot break the row/column layout.
				str = str.replaceAll("\t", " ").replaceAll("\r", "").replaceAll("\n", " ");//不能有回车换行符
				sb.append(str);
			}
			if (r != m.getRowSize() - 1) sb.append("\n");
		}
		return sb.toString();
	}
  	
  	/**
	 * 获取某列单元格的最大宽度
	 * @param cs
	 * @param col
	 * @param scale
	 * @return -1：错误
	 */
  	public static float getMaxCellWidth(CalcCellSet cs, int col, float scale){
  		// Returns -1 when the cell set is null, when col is outside 1..column count, or when no
  		// cell in the column has display text.
  		if(cs == null || cs.getColCount() < col || col < 1) return -1;
  		CellSetParser csp = new CellSetParser(cs);
  		int row = cs.getRowCount();
  		float cw = -1;
  		for(int i = 1; i <= row; i++){
  			CalcNormalCell cell = (CalcNormalCell) cs.getCell(i, col);
  			if(cell == null) continue;
  			String value = csp.getDispText(i, col);
  			Font drawFont = csp.getFont(i, col, scale);
  			if(value != null){
  				// The width is measured with the font scaled by the given scale and the cell's
  				// indent, and the widest value over all rows is kept.
  				float tmp = ControlUtils.getStringMaxWidth(value, drawFont, (int)cell.getIndent());
  				cw = cw < tmp ? tmp : cw;
  			}
  		}
  		return cw;
  	}
  	
  	public static float getMaxCellHeight(GexControl control, int row){
  		CalcCellSet cs = control.gex;
  		// Same contract as getMaxCellWidth, but over the columns of one row; each text is wrapped
  		// at its column's width before its height is measured.
  		if(cs == null || cs.getRowCount() < row || row < 1) return -1;
  		CellSetParser csp = new CellSetParser(cs);
  		int col = cs.getColCount();
  		float cw = -1;
  		for(int i = 1; i <= col; i++){
  			CalcNormalCell cell = (CalcNormalCell) cs.getCell(row, i);
  			if(cell == null) continue;
  			Font drawFont = csp.getFont(row, i, control.scale);
  			String value = csp.getDispText(row, i);
  			if(value != null){
  				float tmp = ControlUtils.getStringHeight(value, csp.getColWidth(control, i), drawFont);//按列宽自动折行算高度
  				cw = cw < tmp ? tmp : cw;
  			}
  		}
  		return cw;
  	}
  	
	/**
	 * Dispatches on the runtime type of the cell; any other type, like null, yields null.
	 */
	public static IByteMap getCellByteMap(Object cell, boolean isExp){
		if(cell == null) return null;
		if(cell instanceof CalcNormalCell){
			return getCellProperties((CalcNormalCell)cell, isExp);
		}else if(cell instanceof CalcRowCell){
			return getRowProperties((CalcRowCell)cell);
		}else if(cell instanceof CalcColCell){
			return getColProperties((CalcColCell)cell);
		}
		return null;
	}
	
	public static IByteMap getCellProperties(CalcNormalCell cell, boolean isExp){
		IByteMap m = new ByteMap();
		//================================================ 数据属性
		if(isExp){
			m.put((byte) 123, cell.getExpString());
			m.put((byte) 23, cell.getFormatExp());
			m.put((byte) 28, cell.getTipExp());
			m.put((byte) 30, cell.getVisibleExp());
			m.put((byte) 31, cell.getBackColorExp());
			m.put((byte) 32, cell.getForeColorExp());
			m.put((byte) 38, cell.getIndentExp());
			m.put((byte) 40, cell.getFontNameExp());
			m.put((byte) 41, cell.getFontSizeExp());
			m.put((byte) 42, cell.getBoldExp());
			m.put((byte) 43, cell.getItalicExp());
			m.put((byte) 44, cell.getUnderlineExp());
			m.put((byte) 50, cell.getLinkExp());
		}else{
			m.put((byte) 123, cell.getEditValue());
			m.put((byte) 21, new Boolean(cell.isMainCell()));
			m.put((byte) 23, cell.getFormat());
			m.put((byte) 24, new Byte(cell.getType()));
			m.put((byte) 28, cell.getTip());
			m.put((byte) 26, new Integer(cell.getLimit()));
			m.put((byte) 49, cell.getValidity());
			m.put((byte) 30, new Boolean(cell.isVisible()));
			m.put((byte) 31, new Integer(cell.getBackColor()));
			m.put((byte) 32, new Integer(cell.getForeColor()));
			m.put((byte) 33, new Byte(cell.getAdjustSizeMode()));
			m.put((byte) 34, cell.getCodeTable());
			m.put((byte) 35, new Boolean(cell.isTextWrap()));
			m.put((byte) 36, new Byte(cell.getHAlign()));
			m.put((byte) 37, new Byte(cell.getVAlign()));
			m.put((byte) 38, new Float(cell.getIndent()));
			m.put((byte) 40, cell.getFontName());
			m.put((byte) 41, new Short(cell.getFontSize()));
			m.put((byte) 42, new Boolean(cell.isBold()));
			m.put((byte) 43, new Boolean(cell.isItalic()));
			m.put((byte) 44, new Boolean(cell.isUnderline()));
			m.put((byte) 77, new Byte(cell.getExportMode()));
			m.put((byte) 50, cell.getHyperlink());
			//边框
			m.put((byte) 71, new BorderDefine(cell.getLBStyle(), cell.getLBColor(), cell.getLBWidth()));
			m.put((byte) 73, new BorderDefine(cell.getTBStyle(), cell.getTBColor(), cell.getTBWidth()));
			m.put((byte) 72, new BorderDefine(cell.getRBStyle(), cell.getRBColor(), cell.getRBWidth()));
			m.put((byte) 74, new BorderDefine(cell.getBBStyle(), cell.getBBColor(), cell.getBBWidth()));
		}
		return m;
	}
	
	public static IByteMap getRowProperties(CalcRowCell row){
		IByteMap m = new ByteMap();
		// Key 2 holds the row height; getCellHeightCmd uses the same key when it builds a
		// row-height command.
		m.put((byte) 2, new Float(row.getHeight()));
		m.put((byte) 3, new Byte(row.getType()));
		m.put((byte) 4, new Boolean(row.isVisible()));
		m.put((byte) 5, new Boolean(row.isBreakPage()));
		m.put((byte) 6, new Boolean(row.isRepeatPerPage()));
		m.put((byte) 7, row.getNotes());
		return m;
	}
	
	public static IByteMap getColProperties(CalcColCell col){
		IByteMap m = new ByteMap();
		m.put((byte) 11, new Float(col.getWidth()));
		m.put((byte) 12, new Byte(col.getType()));
		m.put((byte) 13, new Boolean(col.isVisible()));
		m.put((byte) 14, new Boolean(col.isBreakPage()));
		m.put((byte) 15, new Boolean(col.isRepeatPerPage()));
		m.put((byte) 17, col.getNotes());
		return m;
	}
	
	public static boolean isFrozenHeader(CalcCellSet cs){
		// True when either a frozen header row count or a frozen header column count is non-zero.
		if(cs.getFreezeHeaderRow() != 0 || cs.getFreezeHeaderCol() != 0) return true;
		return false;
	}
	
	/**
	 * 深层复制计算单元格，同时将其源单元格也深层复制一份
	 * @param original
	 * @return
	 */
	public static CalcNormalCell cloneCell(CalcNormalCell original) {
		// The original must have a non-null source cell, since its deepClone is called directly.
		CalcNormalCell copy = (CalcNormalCell) original.deepClone();
		copy.setSourceCell((NormalCell)original.getSourceCell().deepClone());
		return copy;
	}
	/**
	 * 表转化为带回车与制表符的文本串
	 * @param tab
	 * @return
	 */
	public static String getTableString(Table tab) {
		// Returns null for a null table or one without a data structure; an empty table gives an
		// empty string. Field values use the same tab and newline cleanup as
		// getCellSelectionString.
		if(tab == null || tab.dataStruct() == null) return null;
		String[] names = tab.dataStruct().getAllFieldNames();
		StringBuffer sb = new StringBuffer();
		int len = tab.length();
		for(int r = 1; r <= len; r++){
			Record rec = (Record) tab.get(r);
			for(int c = 0; c < names.length; c++){
				if (c != 0) sb.append("\t");
				String text = Variant.toString(rec.getFieldValue(c));
				if (!StringUtils.isValidString(text)) continue;
				text = text.replaceAll("\t", " ").replaceAll("\r", "").replaceAll("\n", " ");//不能有回车换行符
				sb.append(text);
			}
			if (r != len) sb.append("\n");
		}
		return sb.toString();
	}
	
	public static Table getStringTable(String text) {
		return getStringTable(text, -1);
	}
	
	/**
	 * 由带回车与制表符的文本串生成表
	 * @param text
	 * @param attr 最大列数，不大于0时不限制
	 * @return
	 */
   	public static Table getStringTable(String text, int attr) {
		// Example: text with 5 tab-separated columns and attr 3 gives fields col1 to col3, and
		// columns 4 and 5 are dropped; attr of 0 or less keeps every column. Empty text or an
		// empty matrix gives null.
		if (!StringUtils.isValidString(text)) return null;
		Matrix m = GM.string2Matrix(text, true);
		if (m == null) return null;
		int rSize = m.getRowSize();
		int cSize = m.getColSize();
		if(rSize == 0 || cSize == 0) return null;
		if(attr > 0 && cSize > attr){//列超过时忽略之
			cSize = attr;
		}
		String[] names = new String[cSize];
		for(int c = 0; c < names.length; c++){
			names[c] = "col" + (c + 1);
		}
		Table t = new Table(names);
		for(int i = 0; i < rSize; i++){
			Object[] ary = new Object[cSize];
			for(int j = 0; j < cSize; j++){
				ary[j] = m.get(i, j);
			}
			t.newLast(ary);
		}
		return t;
	}
	
	public static Vector getCellTextInputCmds(GexControl control, int row, int col, String text) {
		CalcCellSet gex = control.gex;
		// A null text is treated as an empty string, both for the edit command and for the height
		// check below.
		String value = text != null ? text : "";
		Vector cmds = new Vector();
		CalcNormalCell cell = gex.getCalcCell(row, col);
		AtomicGex ag = new AtomicGex(control);
		HashMap map = new HashMap();
		map.put("CELL", cell);
		ag.setValue(map);
		if(StringUtils.isValidString(value)){
			// A leading "=" marks an expression, so "=A1+1" is stored under EXP as "A1+1" with
			// type 121; any other non-empty text is stored under VALUE with type 123.
			if(value.startsWith("=")){//以=开头的作为表达式
				ag.setType((byte) 121);
				map.put("EXP", value.substring(1));
			}else{
				ag.setType((byte) 123);
				map.put("VALUE", value);
			}
		}else if(!StringUtils.isValidString(cell.getExpString())){
			ag.setType((byte) 123);
			map.put("VALUE", null);
		}else{
			ag.setType((byte) 121);
			map.put("EXP", null);
		}
		cmds.add(ag);
		// The optional row-height command is appended after the edit, so both are in the same
		// returned list.
		AtomicCell heightCmd = getCellHeightCmd(control, row, col, value);
		if(heightCmd != null){
			cmds.add(heightCmd);
		}
		return cmds;
	}
	
	/**
	 * 自动调整行高时，文本超出当前行高则返回调整行高的命令
	 */
	public static AtomicCell getCellHeightCmd(GexControl control, int row, int col, String text) {
		// Does nothing unless the auto row height option is on. Example: row height 20 and text
		// height 18 give 28, which is more than 20, so a command setting the row to 28 is
		// returned.
		if(!ConfigOptions.bAutoSizeRowHeight) return null;
		CalcCellSet gex = control.gex;
		CellSetParser csp = new CellSetParser(gex);
		float width = control.getContentPanel().getEditableWidth(text, row, col);
		float height = csp.getRowHeight(control, row);
		// The text is measured with the global font at the editable width of the cell, and 10 is
		// added as padding.
		float textHeight = ControlUtils.getStringHeight(text, width, GC.font) + 10.0F;
		if(height < textHeight){
			AtomicCell ac = new AtomicCell(control, gex.getCalcRowCell(row));
			ac.setProperty((byte) 2);
			ac.setValue(new Float(textHeight));
			return ac;
		}
		return null;
	}
	
	public static int getPasswordLevel(CalcCellSet cs) {
		int level = 1;
		try {
			// Falls back to level 1 when reading the level throws; the exception is only logged at
			// debug level.
			level = cs.getCurrentPasswordLevel();
		} catch (Exception e) {
			Logger.debug(e);
		}
		return level;
	}
	
	/**
	 * 由表生成G表，titles不为空时填入首行作为标题
	 * @param table
	 * @param titles
	 * @return
	 */
   	public static CalcCellSet table2Gex(Table table, String[] titles) {
		String[] names = table.dataStruct().getAllFieldNames();
		int length =  table.length();
   		// The cell set starts with two rows: row 1 holds the titles and the data is imported from
   		// row 2. With an empty table the result is just those two rows, titles included.
   		CalcCellSet gex = new CalcCellSet(2, names.length);
   		if(titles != null){
   			for(int c = 0; c < titles.length; c++){
				if(titles[c] != null){
					gex.getCalcCell(1, c + 1).setRealValue(titles[c]);
				}
			}
   		}
		if(length > 0){
			// The last argument depends on the bSkapData option; after the import the final row is
			// removed.
			gex.importData(table, 2, 1, true, !ConfigOptions.bSkapData);
			int rowCount = gex.getRowCount();
			gex.removeData(rowCount, rowCount);//删除最后一个多余的空行
		}
		return gex;
   	}
	
	/**
	 * 文件转化为G网格文件并导入打开
	 */
	public static boolean importTxt2Gex(boolean hasTitle){
		File file = GM.dialogSelectFile("txt");
		if (file == null) {
			return false;
		}
		//先转化再生成新表
		String fileName = file.getAbsolutePath();
		FileObject fo = new FileObject(fileName, Env.getDefaultCharsetName());
		Table tmpTable;
		try {
			// With a title row the "t" option is passed and the imported field names become the
			// first row; without it no option is passed and row 1 is left empty.
			tmpTable = fo.importSeries(hasTitle ? "t" : null);
			String[] titles = null;
			if(hasTitle){
				titles = tmpTable.dataStruct().getAllFieldNames();
			}
			
   			CalcCellSet gex = table2Gex(tmpTable, titles);
   			
			// The tab is named after the full file path, kept free of clashes by uniqueSheetName.
			String newTabTitle = uniqueSheetName(fileName, "txt");
			
			initCellSetExpressions(gex);
			
			((GEX)GV.appFrame).openSheet(newTabTitle, gex);
			markSheetChanged();
			return true;
		} catch (Exception e) {
			GM.showException(e);
		}
		return false;
	}
	
	/**
	 * Strips the extension, then appends 1, 2, ... until no open sheet has that name. Example:
	 * with "/d/a.txt" already open, "/d/a1.txt" is tried next. When extName is null nothing is
	 * stripped or added back.
	 */
	private static String uniqueSheetName(String fileName, String extName) {
		String newTabFileName = fileName;
		if (extName!=null) {
			if (fileName.endsWith("."+extName)) {
				newTabFileName = newTabFileName.substring(0, newTabFileName.length()-extName.length()-1);
			}
		}
		int index = 1;
		String newTabTitle = newTabFileName;
		// The first candidate is the name without a number; the counter is added only after a
		// clash.
		while(((GEX)GV.appFrame).getSheet(extName!=null?newTabTitle+("."+extName):newTabTitle) != null){
			newTabTitle = newTabFileName + (index++);
		}
		return extName!=null?newTabTitle+("."+extName):newTabTitle;
	}

	public static boolean importXls2Gex(boolean hasTitle){
		File file = GM.dialogSelectFile("xls,xlsx");
		if (file == null) return false;
		try {
			importExcel(file.getAbsolutePath(), hasTitle);
			markSheetChanged();
			return true;
		} catch (Exception e) {
			GM.showException(e);
		}
		return false;
	}
 /**
  * The importer class is loaded by name and chosen from the lower-cased extension; a path ending
  * in neither "xls" nor "xlsx" returns without opening anything.
  */
 private static void importExcel(String xlspath,boolean hasTitle) throws Exception {
    	Object obj = null;
    	if(xlspath.toLowerCase().endsWith("xls")){
    		Class cls = Class.forName("com.brirotec.ide.gex.excel.ExcelImport");
        	obj = cls.newInstance();
    	}else if(xlspath.toLowerCase().endsWith("xlsx")){
    		Class cls = Class.forName("com.brirotec.ide.gex.excel.ExcelXImport");
    		obj = cls.newInstance();
    	}
    	if(obj==null) {
    		return;
    	}
    	AppUtil.invokeMethod(obj, "setFilePath", new Object[]{xlspath});
    	AppUtil.invokeMethod(obj, "setHasTitle", new Object[]{new Boolean(hasTitle)});
    	int count = ((Integer)AppUtil.invokeMethod(obj, "getSheetCount", new Object[]{})).intValue();
    	// Each workbook sheet is opened as "<path without extension>_<sheet name>"; this assumes
    	// getSheetNames returns at least getSheetCount entries.
    	String fname = xlspath.substring(0,xlspath.lastIndexOf("."));
    	String[] sheetNames = (String[])AppUtil.invokeMethod(obj, "getSheetNames", new Object[]{});
		for (int i = 0; i < count; i++) {
			CalcCellSet gex = (CalcCellSet)AppUtil.invokeMethod(obj, "getCalcCellSet", new Object[]{new Integer(i)});
			// A workbook sheet for which the importer returns no cell set is skipped, and the
			// remaining ones are still opened.
			if(gex == null){
				continue;
			}
			String newTabTitle = uniqueSheetName(fname + "_" + sheetNames[i], null);
			initCellSetExpressions(gex);
			((GEX)GV.appFrame).openSheet(newTabTitle, gex);
		}
		markSheetChanged();
    }
	
	/**
	 * The flag is set through the Swing event queue, so it lands on whichever sheet is active when
	 * the queued task runs, which can be one opened just before the call.
	 */
	private static void markSheetChanged(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if(GV.appSheet != null){
					GV.appSheet.setChanged(true);
				}
			}
   		});
 	}
	
   	public static void importDBTable2Gex(){
   		// Cancelling the data source dialog returns before any connection is used; once a data
   		// source is picked, the finally block closes it on every path, including a cancelled SQL
   		// editor.
   		DialogSelectDataSource dlg = new DialogSelectDataSource((byte) 1);
		dlg.show();
		if(dlg.getOption() != JOptionPane.OK_OPTION) return;
		DataSource ds = dlg.getDataSource();
		try{
			DialogSQLEditor ped = new DialogSQLEditor(ds);
			ped.setVisible(true);
			if(ped.getOption() != JOptionPane.OK_OPTION) return;
			
			String sql = ped.getSQL();
			new DialogDBProgress(ds, sql, null) {
				private static final long serialVersionUID = 1L;
				@Override
				public void loadTable(Table t) {
					// Runs with the loaded table; a null table opens nothing. Field names become
					// row 1 and the new tab gets a "sheetN" name from getNewName.
					if(t == null) return;
					
					CalcCellSet cs = table2Gex(t, t.dataStruct().getAllFieldNames());
					String newTabTitle = uniqueSheetName(getNewName(), null);
					initCellSetExpressions(cs);
					((GEX)GV.appFrame).openSheet(newTabTitle, cs);
					markSheetChanged();
 				}
			}.setVisible(true);
		}catch (Throwable t){
			GM.showException(t);
		}finally{
			ds.close();
		}
   	}
   	
	public static void importDataLogic2Gex(){
   	}
	
	public static boolean importTsx2Gex(){
		File file = GM.dialogSelectFile("tsx");
		if (file == null) {
			return false;
		}
		//先转化再生成新表
		String fileName = file.getAbsolutePath();
		try {
			FileObject fo = new FileObject(fileName, Env.getDefaultCharsetName());
			// The "b" option is passed to importSeries, and the field names always become the
			// title row.
			Table tmpTable = fo.importSeries("b");
			CalcCellSet gex = table2Gex(tmpTable, tmpTable.dataStruct().getAllFieldNames());
			String newTabTitle = uniqueSheetName(fileName, "tsx");
			initCellSetExpressions(gex);
			((GEX)GV.appFrame).openSheet(newTabTitle, gex);
			markSheetChanged();
			return true;
		} catch (Exception e) {
			GM.showException(e);
		}
		return false;
		
	}

   	public static boolean isGraphEnabled(){
   		return true;
   	}
   	
   	public static boolean isEnvEnabled(){
   		return false;
   	}
   	
	public static boolean isHideAdvertiseEnabled(){
		return checkFunctionPoint(0);
	}
	
	public static boolean isPrintEnabled(){
		return checkFunctionPoint(1);
	}
	
	public static boolean isTestVersion(){
		return checkFunctionPoint(15);
	}
	
	private static boolean checkFunctionPoint(int point){
		return checkFunctionPoint((byte) 2, point);
	}
	
	/**
	 * Any exception is printed and reported as false, so a failed check counts as a disabled
	 * feature.
	 */
	private static boolean checkFunctionPoint(byte type, int point){
		try {
			return Sequence.getFunctionPoint(type, point);
   		} catch (Exception e) {
   			e.printStackTrace();
   		}
   		return false;
	}
	
	/**
	 * 获得新的SHEET唯一名称
	 * @return
	 */
	public static String getNewName(){
		// Returns the first "sheetN" with N from 1 that no open tab title uses. Example: with
		// sheet1 and sheet2 open the result is sheet3; with only sheet2 open it is sheet1.
		String name = "sheet";
		String[] sheetNames = ((GEX)GV.appFrame).getSheetTitles();
		ArrayList sheets = new ArrayList();
		int n;
		if (sheetNames!=null) {
			for (int i = 0; i < sheetNames.length; i++) {
				sheets.add(sheetNames[i]);
			}
		}
		for ( n=1; true ; n++) {
			if (sheets.contains(name+n)) {
				continue;
			}
			break;
		}
		return name+n;
	}

	public static boolean isSetPassword(String[] password, int from) {
		// True when any entry from index from onward is non-null and non-empty. Example: {"", "x"}
		// gives true from 1 and false from 2.
		if (password == null || password.length == 0) return false;
		for (int i = from; i < password.length; i++) {
			if (password[i] != null && password[i].length() > 0) {
				return true;
			}
		}
		return false;
	}
	
	public static void initCellSetExpressions(CalcCellSet cs) {
		ByteMap bm = cs.getCustomPropMap();
		if(bm == null){
			bm = new ByteMap();
		}
		// A 9-slot array is stored under key 11 with the sum, avg and count expressions in the
		// first three slots and the rest null. This replaces any earlier entry under that key
		// while keeping the map's other entries.
		String[] arr = new String[9];
		arr[0] = "?.sum()";
		arr[1] = "?.avg()";
		arr[2] = "?.count()";
		bm.put((byte) 11, arr);
		cs.setCustomPropMap(bm);
	}
	
}
