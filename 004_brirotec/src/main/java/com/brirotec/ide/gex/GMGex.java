/*
 * Static helpers for the GEX spreadsheet editor, linking menu commands, the grid control and the
 * cell set model. executeCmd turns a command code into a dialog, a frame action or an import
 * routine, and passes any code it does not list to the current SheetGex. Most importers follow one
 * path: read rows into a Sequence, build a CalcCellSet with table2Gex, set default summary
 * expressions with initCellSetExpressions, open the result under a name from getNotRepName, then
 * mark the sheet changed on the event thread. Clipboard helpers turn a selection into a Matrix of
 * cloned cells and then into tab-separated text, or turn such text back into a Table. Most
 * property getters read a cell attribute and, if the cell's own getter throws, read it from the
 * independent cell or the source cell instead.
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
import com.brirotec.common.Matrix;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.FileCursor;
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
import com.brirotec.ide.common.dialog.DialogDataSource;
import com.brirotec.ide.gex.dialog.DialogImportTxt;
import com.brirotec.ide.gex.dialog.DialogOptions;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.ide.manager.DialogBBSUser;
import com.brirotec.ide.manager.update.UpdateManager;
import com.brirotec.util.Variant;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 提供GEX与界面操作相关的静态功能方法。
 */
public class GMGex extends GM {

	/**
	 * 执行命令
	 * @param cmd short 命令代码
	 * @throws Exception
	 */
	public static void executeCmd(short cmd) throws Exception {
		// Codes in the GCGex constants go to the import routines or the code table dialog; any
		// code not listed falls to the default branch, which casts the current sheet to SheetGex.
		switch (cmd) {
		case 5:
			GV.appFrame.openSheetFile(null);
			break;
		case 10: {
			File file = dialogSelectFile("gex");
			// A cancelled file dialog returns null, and then no sheet is opened.
			if (file != null) GV.appFrame.openSheetFile(file.getAbsolutePath());
			break;
		}
		case 50:
			GV.appFrame.quit();
			break;
		case 110:
			DialogOptions dlgOptions = new DialogOptions();
			dlgOptions.setVisible(true);
			break;
		case 115:
			DialogConsole dlgConsole = new DialogConsole(GV.appFrame,
					GV.consoleTextArea);
			dlgConsole.setVisible(true);
			break;
		case 151:
			((GEX) GV.appFrame).switchWinList();
			resetAllSheetStyle(); 
			break;
		case 205:
		case 210:
		case 215:
		case 220:
			GV.appFrame.arrangeSheet(cmd);
			break;
		case 305:
			new DialogAbout(isOEM()).setVisible(true);
			break;
		case 307:
			new DialogTipsOfDay().setVisible(true);
			break;
		case 309:
			new DialogDemoFiles().setVisible(true);
			break;
		case 310:
			// The memory dialog is created once and kept in GV, so later calls show the same
			// instance again.
			if (GV.dialogMemory == null) GV.dialogMemory = new DialogMemory();
			GV.dialogMemory.setVisible(true);
			break;
		case 2005:
		case 2006:
			// Codes 2005 and 2006 both close the current sheet, and do nothing when no sheet is
			// open.
			if (GV.appSheet != null)
				GV.appFrame.closeSheet(GV.appSheet);
			break;
		case 2007:
			GV.appFrame.closeAll();
			break;
		case 2011:
			GV.appSheet.save();
			// The title is refreshed after each save path: save, save as and save all.
			updateUserInfo();
			break;
		case 2013:
			GV.appSheet.saveAs();
			updateUserInfo();
			break;
		case 2015:
			((GEX) GV.appFrame).saveAll();
			updateUserInfo();
			break;
		case 2221:
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			// The data source settings are written to the config after the dialog closes; a failed
			// write is only printed, so the command still completes.
			try {
				ConfigUtilIde.writeConfig();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		// Codes 2301 and GCGex.iGEX_IMPORT_DL are accepted but do nothing.
		case 2301:
			break;
		case 2302:
			new DialogBBSUser().setVisible(true);
			break;
		case 2303:
			UpdateManager.update((byte) 2);
			break;
		case GCGex.iGEX_IMPORT_TXT_TITLE:
			importTxt2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_TXT:
			importTxt2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_EXCEL_TITLE:
			importXls2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_EXCEL:
			importXls2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_DBTABLE:
			importDBTable2Gex();
			break;
		case GCGex.iGEX_IMPORT_DATALOGIC:
			importDataLogic2Gex();
			break;
		case GCGex.iGEX_IMPORT_TSX:
			importTsx2Gex();
			break;
		case GCGex.iGEX_IMPORT_DL:
			break;
		case GCGex.iGEX_IMPORT_CSV_TITLE:
			importCsv2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_CSV:
			importCsv2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_BIG_TXT:
			importBigTxt();
			break;
		case GCGex.iGLOBAL_LIST:
			dialogCodeTable();
			break;
		default:
			// 其余命令交给当前表格页处理
			((SheetGex) GVGex.appSheet).executeCmd(cmd);
			break;
		}
	}

	/**
	 * 从控件的表格中取出指定矩形区域（仅可见行列）的格子矩阵，用于复制粘贴。
	 * 这里要包括所有的属性及公式
	 * @param control
	 *            GexControl
	 * @param sr
	 *            CellRect
	 * @return Matrix
	 */
	public static Matrix getMatrixCells(GexControl control, CellRect sr) {
		// Builds a matrix whose size is the count of visible rows by the count of visible columns
		// in the rectangle, so hidden rows and columns are dropped and the matrix stays dense. For
		// example, rows 3 to 6 with row 4 hidden give a three-row matrix for rows 3, 5 and 6.
		if (sr == null) {
			return null;
		}
		CalcCellSet cellSet = control.gex;
		CellSetParser csp = new CellSetParser(cellSet);
		IntArrayList selectedRows = new IntArrayList(); // 选中的（可见的）行
		for (int i = sr.getBeginRow(); i <= sr.getEndRow(); i++) {
			// Row visibility is tested here with the flag false, and again in the copy loop with
			// the flag true.
			if (control.isRowVisible(i, false)) {
				selectedRows.addInt(i);
			}
		}
		IntArrayList selectedColumns = new IntArrayList(); // 选中的（可见的）列
		for (int i = sr.getBeginCol(); i <= sr.getEndCol(); i++) {
			if (csp.isColVisible(i)) {
				selectedColumns.addInt(i);
			}
		}
		int ri = selectedRows.size();
		int ci = selectedColumns.size();
		if (ri == 0 || ci == 0) { // 选中格子都不可见。
			return null;
		}
		Matrix m = new Matrix(ri, ci);
		for (int i = 0; i < ri; i++) {
			int row = selectedRows.getInt(i);
			
			// 跳过隐藏行
			if (!control.isRowVisible(row, true)) {
				continue;
			}
			
			for (int j = 0; j < ci; j++) {
				int col = selectedColumns.getInt(j);
				
				// 跳过隐藏列
				if (!csp.isColVisible(col)) {
					continue;
				}
				
				CalcNormalCell nc = (CalcNormalCell) cellSet.getCell(row, col);
				// The clone also deep-clones the source cell, so later edits to the sheet cannot
				// change what was copied.
				CalcNormalCell cc = GMGex.cloneCell(nc);

				if (cc != null) {
					m.set(i, j, cc);
					
					// Inside a merged area only the first cell keeps its content; the clones of
					// the other covered cells have their expression and value cleared, so pasting
					// repeats nothing.
					if (csp.inMergedArea(row, col, control.getMergedAreas())) { // 空值合并
						cc.setExpString(null);
						cc.setRealValue(null);
					}
					
				} else {
					m.set(i, j, null);
				}
			}
		}
		return m;
	}
	
	/**
	 * 取得当前选中格子的值，用于复制等操作
	 * 
	 * 复制值时，值不能转成字符串则报错
	 * 
	 * @param matrix Matrix 选中的格子
	 * @param valueCopy boolean 是否复制值
	 * @return String
	 */
	public static String getCellSelectionString(Matrix matrix, boolean valueCopy) {
		// Cells in a row are joined by tabs, and rows by newlines with none after the last row. A
		// null cell or empty text still adds its tab. For example, a 2x2 matrix holding a, b in
		// the first row and c, null in the second gives "a\tb\nc\t".
		if (matrix == null) return null;
		StringBuffer sbResult = new StringBuffer(); // 保存结果
		
		// 遍历行
		for (int i = 0; i < matrix.getRowSize(); ++i) {
			
			// 遍历列
			for (int j = 0; j < matrix.getColSize(); ++j) {
				
				if (j != 0)
					sbResult.append("\t");
				
				
				String cellString; // 存一个格子的值
					
				CalcNormalCell nc = (CalcNormalCell) matrix.get(i, j);
				if (nc != null) {
					if (valueCopy) { // 复制值
						try {
							// In value mode a value that cannot become a string raises an error
							// naming the cell; the error is shown and that cell is left empty, and
							// copying goes on with the other cells.
							if (!Variant.canConvertToString(nc.getValue(false))) {
								throw new Exception(IdeCommonMessage.get().getMessage(
										"gm.canttostr", getCellID(nc.getRow(), nc.getCol())));
							}
							cellString = Variant.toExportString(nc.getValue(false));
						} catch (Exception e) {
							showException(e);
							cellString = null;
						}
					} else { // 复制公式
						cellString = nc.getExpString();
					}
				} else {// 空值
					cellString = null;
				}
				
				// Tabs and newlines inside a cell would break the row and column layout, so they
				// become spaces, and carriage returns are dropped.
				if (StringUtils.isValidString(cellString)) {
					// 处理字符串内的换行和制表符，把他们替换为空格
					cellString = cellString.replaceAll("\t", " ");
					cellString = cellString.replaceAll("\r", "");
					cellString = cellString.replaceAll("\n", " ");
					
					// 添加结果
					sbResult.append(cellString);
				}
			}
			
			// 不是最后一行换行符
			if (i != matrix.getRowSize() - 1)
				sbResult.append("\n");
		}
		
		return sbResult.toString();
	}
	
	/**
	 * 取得指定列的最大宽度，仅按字体计算，不考虑格式。
	 * @param cs CalcCellSet
	 * @param col int
	 * @param scale float
	 * @return float
	 */
	public static float getMaxCellWidth(CalcCellSet cs, int col, float scale) {
		// Rows and columns are 1-based; -1 means the sheet is null, the column is out of range, or
		// no cell in the column has display text.
		if (cs == null || cs.getColCount() < col || col < 1)
			return -1;

		CellSetParser csp = new CellSetParser(cs);
		int rc = cs.getRowCount();
		float maxWidth = -1;
		for (int i = 1; i <= rc; ++i) {
			CalcNormalCell nc = (CalcNormalCell) cs.getCell(i, col);
			if (nc == null)
				continue; // 缺行/列
			String cellText = csp.getDispText(i, col);
			Font font = csp.getFont(i, col, scale);
			if (cellText != null) {
				// Each cell is measured with its own scaled font and indent, and the widest one
				// wins.
				float temp = ControlUtils.getStringMaxWidth(cellText, font, csp
						.getIndent(i, col));
				if (maxWidth < temp)
					maxWidth = temp;
			}
		}
		
		return maxWidth;
	}

	/**
	 * 取得指定行的最大高度
	 * @param control GexControl
	 * @param row int
	 * @return float
	 */
	public static float getMaxCellHeight(GexControl control, int row) {
		// Works like getMaxCellWidth across one row, but each cell's text is wrapped to its
		// column's width in the control to get its height; -1 means out of range or no text.
		CalcCellSet cs = control.gex;
		if (cs == null || cs.getRowCount() < row || row < 1)
			return -1;
		
		CellSetParser csp = new CellSetParser(cs);
		int cc = cs.getColCount();
		float maxHeight = -1;
		for (int col = 1; col <= cc; col++) {
			CalcNormalCell nc = (CalcNormalCell) cs.getCell(row, col);
			if (nc == null)
				continue; // 缺行/列
			
			Font font = csp.getFont(row, col, control.scale);
			String cellText = csp.getDispText(row, col);
			if (cellText != null) {
				
				float width = csp.getColWidth(control, col);
				
				float temp = ControlUtils.getStringHeight(cellText, width, font);
				if (maxHeight < temp)
					maxHeight = temp;
			}
		}
		
		return maxHeight;
	}

	/**
	 * 取得某个格子、行或列的属性
	 * @param cell Object GexControl中的对象：CalcNormalCell、CalcRowCell或CalcColCell
	 * @param getExp boolean 是否取公式
	 * @return IByteMap 属性映射
	 */
	public static IByteMap getCellByteMap(Object cell, boolean getExp) {
		// Sends the cell to the matching property reader by its runtime type; any other type, or
		// null, gives null. Only normal cells use getExp.
		if (cell == null)
			return null;
		if (cell instanceof CalcNormalCell)
			return getCellProperties((CalcNormalCell) cell, getExp);
		if (cell instanceof CalcRowCell)
			return getRowProperties((CalcRowCell) cell);
		if (cell instanceof CalcColCell)
			return getColProperties((CalcColCell) cell);
		return null;
	}
	
	/**
	 * In expression mode the map holds the expression strings; in the other mode it holds concrete
	 * values. A key shared by both modes stands for the same item: for example, key 31 holds
	 * getBackColorExp in one mode and getBackColor in the other.
	 */
	public static IByteMap getCellProperties(CalcNormalCell nc, boolean isExp) {
		IByteMap map = new ByteMap();
		if(isExp){
			map.put((byte) 123, nc.getExpString()); // 单元格的内容
			map.put((byte) 23, getFormatExp(nc));
			map.put((byte) 28,getTipExp(nc));
			map.put((byte) 30, nc.getVisibleExp());			
			map.put((byte) 31, getBackColorExp(nc));
			map.put((byte) 32, getForeColorExp(nc));
			map.put((byte) 38, getIndentExp(nc));  // 缩进
			map.put((byte) 40, getFontNameExp(nc));
			map.put((byte) 41, getFontSizeExp(nc));
			map.put((byte) 42, getBoldExp(nc));
			map.put((byte) 43,getItalicExp(nc) );
			map.put((byte) 44,getUnderlineExp(nc) );
			map.put((byte) 50,getLinkExp(nc) );
			
		}else{
			map.put((byte) 123, nc.getEditValue()); // 单元格的内容
			map.put((byte) 25, new Byte(nc.getDataType())); // 数据类型，用户指定的。
			map.put((byte) 21, new Boolean(nc.isMainCell()));
			map.put((byte) 23, getFormat(nc));
			map.put((byte) 24, new Byte(nc.getType()));
			map.put((byte) 28, getTip(nc));
			map.put((byte) 26, new Integer(nc.getLimit()));
			map.put((byte) 49, nc.getValidity());
			// The vertical alignment is stored after getVAlign converts it to the style values,
			// and the font size is narrowed to a Short.
			map.put((byte) 30, new Boolean(nc.isVisible()));
			map.put((byte) 31, new Integer(getBackColor(nc)));
			map.put((byte) 32, new Integer(getForeColor(nc)));
			map.put((byte) 33, new Byte(nc.getAdjustSizeMode()));
			map.put((byte) 34, nc.getCodeTable());
			map.put((byte) 35, new Boolean(nc.isTextWrap()));
			map.put((byte) 36, new Byte(nc.getHAlign()));
			map.put((byte) 37, new Byte(getVAlign(nc.getVAlign())));

			map.put((byte) 38, new Float(getIndent(nc)));  // 缩进
			map.put((byte) 40, getFontName(nc));
			map.put((byte) 41, new Short(getFontSize(nc).shortValue()));
			map.put((byte) 42, new Boolean(isBold(nc)));
			map.put((byte) 43, new Boolean(isItalic(nc) ));
			map.put((byte) 44, new Boolean(isUnderline(nc) ));

			map.put((byte) 77, new Byte(nc.getExportMode()));
			map.put((byte) 50, getHyperlink(nc));
			
			// Each border side is stored as a BorderDefine holding that side's style, color and
			// width, under keys 71 to 74.
			map.put((byte) 71, new BorderDefine(nc.getLBStyle(), nc
					.getLBColor(), nc.getLBWidth()));
			map.put((byte) 73, new BorderDefine(nc.getTBStyle(), nc
					.getTBColor(), nc.getTBWidth()));
			map.put((byte) 72, new BorderDefine(nc.getRBStyle(), nc
					.getRBColor(), nc.getRBWidth()));
			map.put((byte) 74, new BorderDefine(nc.getBBStyle(), nc
					.getBBColor(), nc.getBBWidth()));
			
		}
		return map;
	}
	
	/**
	 * Reads the cell's format expression. If that getter throws, it reads the same expression from
	 * the cell's independent cell when it has one, and otherwise from its source cell. The getters
	 * below follow this same fallback for their own attribute.
	 */
	public static String getFormatExp(CalcNormalCell cell){
		try{
			return cell.getFormatExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getFormatExp();
			}else{
				return cell.getSourceCell().getFormatExp();
			}
		}
	}
	
	/**
	 * Tip expression, with the same fallback to the independent or source cell.
	 */
	public static String getTipExp(CalcNormalCell cell){
		try{
			return cell.getTipExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getTipExp();
			}else{
				return cell.getSourceCell().getTipExp();
			}
		}
	}
	
	/**
	 * Link expression, with the same fallback.
	 */
	public static String getLinkExp(CalcNormalCell cell){
		try{
			return cell.getLinkExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getLinkExp();
			}else{
				return cell.getSourceCell().getLinkExp();
			}
		}
	}
	
	/**
	 * Fore color expression, with the same fallback.
	 */
	public static String getForeColorExp(CalcNormalCell cell){
		try{
			return cell.getForeColorExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getForeColorExp();
			}else{
				return cell.getSourceCell().getForeColorExp();
			}
		}
	}
	
	/**
	 * Back color expression, with the same fallback.
	 */
	public static String getBackColorExp(CalcNormalCell cell){
		try{
			return cell.getBackColorExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getBackColorExp();
			}else{
				return cell.getSourceCell().getBackColorExp();
			}
		}
	}
	
	/**
	 * Font name, font size, bold, italic, underline and indent expressions use the same fallback
	 * in each getter below.
	 */
	public static String getFontNameExp(CalcNormalCell cell){
		try{
			return cell.getFontNameExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getFontNameExp();
			}else{
				return cell.getSourceCell().getFontNameExp();
			}
		}
	}
	

	public static String getFontSizeExp(CalcNormalCell cell){
		try{
			return cell.getFontSizeExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getFontSizeExp();
			}else{
				return cell.getSourceCell().getFontSizeExp();
			}
		}
	}
	
	public static String getBoldExp(CalcNormalCell cell){
		try{
			return cell.getBoldExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getBoldExp();
			}else{
				return cell.getSourceCell().getBoldExp();
			}
		}
	}
	
	public static String getItalicExp(CalcNormalCell cell){
		try{
			return cell.getItalicExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getItalicExp();
			}else{
				return cell.getSourceCell().getItalicExp();
			}
		}
	}
	
	
	public static String getUnderlineExp(CalcNormalCell cell){
		try{
			return cell.getUnderlineExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getUnderlineExp();
			}else{
				return cell.getSourceCell().getUnderlineExp();
			}
		}
	}
	
	public static String getIndentExp(CalcNormalCell cell){
		try{
			return cell.getIndentExp();
		}catch(Exception x){
			if(cell.isIndependentCell()){
				return cell.getIndependentCell().getIndentExp();
			}else{
				return cell.getSourceCell().getIndentExp();
			}
		}
	}
	
	
	
	// 取得格子的格式，出错时取独立格或源格子的格式
	public static String getFormat(CalcNormalCell nc) {
		// Used by the value mode of getCellProperties for key 23.
		try {
			return nc.getFormat();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getFormat();
			}else{
				return nc.getSourceCell().getFormat();
			}
		}
	}

	/**
	 * 获提示，始终返回null
	 */
	public static String getTip(CalcNormalCell cell) {
		return null;
	}

	/**
	 * 获取超级链接
	 */
	public static String getHyperlink(CalcNormalCell nc) {
		// The value-mode getters below mirror the expression getters above and use the same
		// fallback.
		try {
			return nc.getHyperlink();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getHyperlink();
			}else{
				return nc.getSourceCell().getHyperlink();
			}
		}
		

	}

	/**
	 * 取字体颜色
	 */
	public static int getForeColor(CalcNormalCell nc) {
		try {
			return nc.getForeColor();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getForeColor();
			}else{
				return nc.getSourceCell().getForeColor();
			}
		}
	}

	/**
	 * 取背景颜色
	 */
	public static int getBackColor(CalcNormalCell nc) {
		try {
			return nc.getBackColor();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getBackColor();
			}else{
				return nc.getSourceCell().getBackColor();
			}
		}
	}

	/**
	 * 取字体名称
	 */
	public static String getFontName(CalcNormalCell nc) {
		try {
			return nc.getFontName();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getFontName();
			}else{
				return nc.getSourceCell().getFontName();
			}
		}
	}

	/**
	 * 取字号
	 */
	public static Short getFontSize(CalcNormalCell nc) {
		// The result is a Short object, and getCellProperties calls shortValue on it.
		try {
			return nc.getFontSize();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getFontSize();
			}else{
				return nc.getSourceCell().getFontSize();
			}
		}
	}

	/**
	 * 是否粗体
	 */
	public static boolean isBold(CalcNormalCell nc) {
		try {
			return nc.isBold();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().isBold();
			}else{
				return nc.getSourceCell().isBold();
			}
		}
	}

	/**
	 * 是否斜体
	 */
	public static boolean isItalic(CalcNormalCell nc) {
		try {
			return nc.isItalic();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().isItalic();
			}else{
				return nc.getSourceCell().isItalic();
			}
		}
	}

	/**
	 * 是否下划线
	 */
	public static boolean isUnderline(CalcNormalCell nc) {
		try {
			return nc.isUnderline();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().isUnderline();
			}else{
				return nc.getSourceCell().isUnderline();
			}
		}
	}

	/**
	 * 取缩进
	 */
	public static float getIndent(CalcNormalCell nc) {
		try {
			return nc.getIndent();
		} catch (Exception ex) {
			if(nc.isIndependentCell()){
				return nc.getIndependentCell().getIndent();
			}else{
				return nc.getSourceCell().getIndent();
			}
		}
	}
	
	// 取得行的属性
	public static IByteMap getRowProperties(CalcRowCell rc) {
		// Row keys 2 to 7; key 2 is the height, the same key that getCellHeightCmd sets on a row.
		IByteMap map = new ByteMap();
		map.put((byte) 2, new Float(rc.getHeight()));
		map.put((byte) 3, new Byte(rc.getType()));
		map.put((byte) 4, new Boolean(rc.isVisible()));
		map.put((byte) 5, new Boolean(rc.isBreakPage()));
		map.put((byte) 6, new Boolean(rc.isRepeatPerPage()));
		map.put((byte) 7, rc.getNotes()); // 注释项
		return map;
	}

	// 取得列的属性
	public static IByteMap getColProperties(CalcColCell cc) {
		// Column keys are 11 to 15 and 17; key 16 is not filled here.
		IByteMap map = new ByteMap();
		map.put((byte) 11, new Float(cc.getWidth()));
		map.put((byte) 12, new Byte(cc.getType()));
		map.put((byte) 13, new Boolean(cc.isVisible()));
		map.put((byte) 14, new Boolean(cc.isBreakPage()));
		map.put((byte) 15, new Boolean(cc.isRepeatPerPage()));
		
		map.put((byte) 17, cc.getNotes()); // 注释项
		return map;
	}
	
	

	// 是否设置了滚动冻结
	public static boolean isFrozenHeader(CalcCellSet cs) {
		// True when either a frozen header row count or a frozen column count is nonzero.
		if (cs.getFreezeHeaderRow() == 0 && cs.getFreezeHeaderCol() == 0)
			return false;
		else
			return true;
	}

	public static CalcNormalCell cloneCell(CalcNormalCell cell){
		// The source cell is cloned separately and attached to the clone, so the copy does not
		// share its source cell with the original.
		CalcNormalCell cc=(CalcNormalCell)cell.deepClone();
		//克隆源格子
		cc.setSourceCell((NormalCell)cell.getSourceCell().deepClone() );
		return cc;
	}

	/**
	 * 将Table变成多行多列字符串，用于拷贝到外部
	 * @param table
	 *            Sequence
	 * @return String
	 */
	public static String getTableString(Sequence table) {
		// Gives null for a null sequence or one with no data structure. Records are read by field
		// position, each value goes through Variant.toString, and the output uses the same tab and
		// newline layout as getCellSelectionString.
		if (table == null || table.dataStruct() == null)
			return null;

		String[] cols = table.dataStruct().getFieldNames();

		// 保存结果
		StringBuffer rsString = new StringBuffer();

		// 遍历行
		int count = table.length();
		for (int i = 1; i <= count; i++) {
			Record record = (Record) table.get(i);
			// 遍历列
			for (int j = 0; j < cols.length; j++) {
				if (j != 0)
					rsString.append("\t");
				String exp=Variant.toString(record.getFieldValue(j));
				// 处理字符串内的换行和制表符
				if (StringUtils.isValidString(exp))
				{
					// 把他们替换为空格
					exp = exp.replaceAll("\t", " ");
					exp = exp.replaceAll("\r", "");
					exp = exp.replaceAll("\n", " ");
					// 添加结果
					rsString.append(exp);
				}
			}
			if (i != count)
				rsString.append("\n");
		}

		return rsString.toString();
	}

	/**
	 * 把多行多列字符串变成缺省的Table(全字符串)
	 * @param text
	 *            String
	 * @return Table
	 */
	public static Table getStringTable(String text) {
		// A limit of -1 means no column limit.
		return getStringTable(text, -1);
	}
	
	/**
	 * 把多行多列字符串变成缺省的Table(全字符串)
	 * @param text String
	 * @param maxLevel int 最多列数，不大于0时不限制
	 * @return Table
	 */
	public static Table getStringTable(String text, int maxLevel) {
		
		// Column names are made up as col1, col2 and so on. When maxLevel is positive, extra
		// columns are cut off: five text columns with maxLevel 3 give col1 to col3.
		if (!StringUtils.isValidString(text))
			return null;
		
		// Empty or null text, or text that parses to no rows or columns, gives null instead of an
		// empty table.
		Matrix m = string2Matrix(text, true); 
		if (m == null) return null;
		
		int rc = m.getRowSize();
		int cc = m.getColSize();
		if (rc == 0 || cc == 0) return null;
		
		// 最多多少列
		if (maxLevel > 0 && cc > maxLevel)
			cc = maxLevel;
		
		// 创建Table
		String[] cols = new String[cc];	// 缺省都弄成coln的格式。
		for (int i = 0; i < cols.length; i++) {
			cols[i] = "col" + (i + 1);
		}
		Table table = new Table(cols);
		
		// 所有值
		for (int i = 0; i < rc; i++) {
			Object[] data = new Object[cc];
			for (int j = 0; j < cc; j++) {
				data[j] = m.get(i, j);
			}
			table.newLast(data);
		}
		
		return table;
	}

	// ******************************** 单元格输入 ********************************

	public static Vector getCellTextInputCmds(GexControl control, int row, int col, String strText) {
		// Returns the edit command for the cell's content, followed by a row height command when
		// one is needed.
		CalcCellSet ics = control.gex;
		
		
		// Null input is treated as an empty string, so the code below never has to check for null.
		strText = strText != null ? strText : "";
		Vector cmds = new Vector();
		
		// 添加命令修改格子值或公式
		CalcNormalCell nc = ics.getCalcCell(row, col);
		AtomicGex cmd = new AtomicGex(control);
		HashMap map = new HashMap();
		map.put("CELL", nc);
		cmd.setValue(map);

		if (StringUtils.isValidString(strText)) {
			// A leading "=" marks an expression, and it is removed before storing: "=A1+1" is
			// stored as EXP "A1+1". Any other text is stored as a plain value.
			if (strText.startsWith("=")) {
				cmd.setType(AtomicGex.CELL_EXP);
				map.put("EXP", strText.substring(1));
			} else {
				cmd.setType(AtomicGex.CELL_VALUE);
				map.put("VALUE", strText);
			}
		} else { // 空串
			// Empty input clears whatever the cell held: the expression if it had one, otherwise
			// the value.
			if (!StringUtils.isValidString(nc.getExpString())) {
				cmd.setType(AtomicGex.CELL_VALUE);
				map.put("VALUE", null);
			} else {
				cmd.setType(AtomicGex.CELL_EXP);
				map.put("EXP", null);
			}
		}
		cmds.add(cmd);
		
		// 添加命令修改行高
		AtomicCell ac = getCellHeightCmd(control, row, col, strText);
		if (ac != null)
			cmds.add(ac);		
		return cmds;
	}

	public static AtomicCell getCellHeightCmd(GexControl control, int row, int col, String newText) {

		
		// When automatic row height is off, no height command is made.
		if (!ConfigOptions.bAutoSizeRowHeight){
			return null;
		}
		

		CalcCellSet ics = control.gex;
		CellSetParser parser = new CellSetParser(ics);
		
		float w = control.getContentPanel().getEditableWidth(newText, row, col);
		float h = parser.getRowHeight(control, row);
		// The text is wrapped to the editable width and measured with GC.font, then 10 is added
		// for padding. With a row height of 20 and a text height of 25, textH is 35, so the row is
		// raised to 35.
		float textH = ControlUtils.getStringHeight(newText, w, GC.font) + 10;
		
		// The command only ever raises a row, never lowers it.
		if (h < textH) {
			AtomicCell rac = new AtomicCell(control, ics.getCalcRowCell(row));
			rac.setProperty((byte) 2);
			rac.setValue(new Float(textH));
			return rac;
		}
			
		return null;
	}

	private static void invokeSheetChanged() {
		// Deferred to the event thread, so it marks whichever sheet is current when it runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (GV.appSheet != null)
					GV.appSheet.setChanged(true);
			}
		});

	}
	
	public static void importBigTxt() {
		// While isImportBigTxtEnabled returns false, the import stops with a message.
		if (!isImportBigTxtEnabled()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get()
					.getMessage("gmgex.noimpbigtxt"));
			return;
		}
		DialogImportTxt dit = new DialogImportTxt();
		dit.setVisible(true);
		if (dit.getOption() != JOptionPane.OK_OPTION)
			return;
		String filePath = dit.getFilePath();
		FileObject fo = new FileObject(filePath, Env.getDefaultCharsetName());
		FileCursor cursor = null;
		try {
			int start = dit.getStart();
			int end = dit.getEnd();
			String opt = dit.getOpt();
			Sequence t = null;
			int topRows = dit.getTopRows();
			// A top-row count under 1 imports the whole start to end range at once; otherwise a
			// cursor reads only that many rows.
			if (topRows < 1) {
				t = fo.importSeries(start, end, dit.getColNames(), dit.getColTypes(), dit.getSep(), opt);
			} else {
				cursor = new FileCursor(fo, start, end,
						dit.getColNames(), dit.getColTypes(), dit.getSep(), opt, null);
				t = cursor.fetch(topRows);
			}
			// Titles are passed only when the option string contains "t".
			CalcCellSet cellSet = table2Gex(t, opt != null
					&& opt.indexOf("t") > -1 ? t.dataStruct().getFieldNames() : null);
			String newName = getNotRepName(filePath, "txt");
			initCellSetExpressions(cellSet);
			((GEX) GV.appFrame).openSheet(newName, cellSet, false);
			invokeSheetChanged();
		} catch (Exception ex) {
			GM.showException(ex);
		} finally {
			// The cursor is opened only in the top-rows case, and it is closed even when the
			// import fails.
			if (cursor != null) cursor.close();
		}
	}

	public static boolean importTxt2Gex(boolean hasTitle) {
		File file = GM.dialogSelectFile("txt");
		if (file == null) {
			return false;
		}
		String filePath = file.getAbsolutePath();
		FileObject fo = new FileObject(filePath, Env.getDefaultCharsetName());
		try {
			// Option "t" reads the first line as field names, and table2Gex then writes those
			// names into row 1.
			Sequence t = fo.importSeries(hasTitle ? "t" : null);
			CalcCellSet cellSet = table2Gex(t, hasTitle ? t.dataStruct()
					.getFieldNames() : null);
			String newName = getNotRepName(filePath, "txt");
			initCellSetExpressions(cellSet);
			((GEX) GV.appFrame).openSheet(newName, cellSet, false);
			invokeSheetChanged();
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}

	public static boolean importCsv2Gex(boolean hasTitle) {
		File file = GM.dialogSelectFile("csv");
		if (file == null) {
			return false;
		}
		String filePath = file.getAbsolutePath();
		FileObject fo = new FileObject(filePath, Env.getDefaultCharsetName());
		try {
			// Option "c" is added for CSV files; with a title, the option is "tc".
			Sequence t = fo.importSeries(hasTitle ? "tc" : "c");
			CalcCellSet cellSet = table2Gex(t, hasTitle ? t.dataStruct()
					.getFieldNames() : null);
			String newName = getNotRepName(filePath, "csv");
			initCellSetExpressions(cellSet);
			((GEX) GV.appFrame).openSheet(newName, cellSet, false);
			invokeSheetChanged();
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}

	// 取得一个与已打开的表格页不重名的名称
	private static String getNotRepName(String filePath, String postfix) {
		// Removes the postfix, then adds a counter until no open sheet has the name. For example,
		// with data.txt and data1.txt open, the path data.txt gives data2.txt.
		String preName = filePath;
		if (postfix != null && filePath.endsWith("." + postfix)) {
			preName = filePath.substring(0, preName.length()
					- postfix.length() - 1);
		}
		String newName = preName;
		// The loop counter is used only to build the next candidate name; the check is always made
		// on the name with its postfix.
		for (int i = 1; ((GEX) GV.appFrame)
				.getSheet(postfix == null ? newName : newName + "." + postfix) != null; i++) {
			newName = preName + i;
		}
		return postfix == null ? newName : newName + "." + postfix;
	}

	public static boolean importXls2Gex(boolean hasTitle) {
		File file = GM.dialogSelectFile("xls,xlsx");
		if (file == null) {
			return false;
		}
		try {
			String filePath = file.getAbsolutePath();
			importExcel(filePath, hasTitle);
			invokeSheetChanged();
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}
	
	private static void importExcel(String filePath, boolean hasTitle) throws Exception {
		Object importer = null;
		// The importer class is chosen by file extension and loaded by reflection. A path ending
		// in neither xls nor xlsx returns without importing anything.
		if (filePath.toLowerCase().endsWith("xls")) {
			importer = Class.forName("com.brirotec.ide.gex.excel.ExcelImport").newInstance();
		} else if (filePath.toLowerCase().endsWith("xlsx")) {
			importer = Class.forName("com.brirotec.ide.gex.excel.ExcelXImport").newInstance();
		}
		if (importer == null) {
			return;
		} else {
			AppUtil.invokeMethod(importer, "setFilePath", new Object[]{filePath});
			AppUtil.invokeMethod(importer, "setHasTitle", new Object[]{new Boolean(hasTitle)});
		}
		int count = (Integer)AppUtil.invokeMethod(importer, "getSheetCount", new Object[0]);
		int index = filePath.lastIndexOf(".");
		String filePre = filePath.substring(0, index);
		String[] sheetNames = (String[])AppUtil.invokeMethod(importer, "getSheetNames", new Object[0]);
		// Each sheet of the workbook opens as its own sheet, named file prefix, underscore, sheet
		// name, and the name is made unique. A sheet for which the importer returns null is
		// skipped.
		for (int i = 0; i < count; i++) {
			CalcCellSet cellSet = (CalcCellSet)AppUtil.invokeMethod(importer, "getCalcCellSet", new Object[]{new Integer(i)});
			if (cellSet == null) continue;
			String sFile = filePre + "_" + sheetNames[i];
			String newName = getNotRepName(sFile, null);
			initCellSetExpressions(cellSet);
			((GEX) GV.appFrame).openSheet(newName, cellSet, false);
		}
		// Called once more after the loop, and importXls2Gex calls it again; each call only marks
		// the current sheet changed.
		invokeSheetChanged();
	}

	public static void importDBTable2Gex() {
		// The flow is: pick a data source, write SQL, then let the progress dialog load the table
		// and call loadTable.
		DialogSelectDataSource dsds = new DialogSelectDataSource((byte) 1);
		dsds.show();
		if (dsds.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		DataSource ds = dsds.getDataSource();
		try {
			DialogSQLEditor dse = new DialogSQLEditor(ds);
			dse.setVisible(true);

			if (dse.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			String sql = dse.getSQL();
			
			DialogDBProgress ddp = new DialogDBProgress(ds, sql, null) {
				private static final long serialVersionUID = 1L;
				public void loadTable(Table t) {
					if (t == null) {
						return;
					}
					// The loaded table opens as a new sheet named sheetN, using field names as
					// titles.
					CalcCellSet cellSet = GMGex.table2Gex(t, t.dataStruct().getFieldNames());
					String newName = GMGex.getNewName();
					newName = GMGex.getNotRepName(newName, null);
					// 初始化单元格的公式
					GMGex.initCellSetExpressions(cellSet);
					((GEX) GV.appFrame).openSheet(newName, cellSet, false);
					GMGex.invokeSheetChanged();
				}
			};
			ddp.setVisible(true);
		} catch (Throwable ex) {
			GM.showException(ex);
		} finally {
			// The data source is closed in finally, so it also runs after an early return when the
			// SQL editor is cancelled.
			ds.close();
		}
	}

	public static void importDataLogic2Gex() {
	}

	public static boolean importTsx2Gex() {
		File file = GM.dialogSelectFile("tsx");
		if (file == null) {
			return false;
		}
		try {
			String filePath = file.getAbsolutePath();
			FileObject fo = new FileObject(filePath, Env
					.getDefaultCharsetName());
			// Option "b" is used to read the tsx file, and the field names become the title row.
			Sequence t = fo.importSeries("b");
			CalcCellSet cellSet = table2Gex(t, t.dataStruct().getFieldNames());
			String newName = getNotRepName(filePath, "tsx");
			initCellSetExpressions(cellSet);
			((GEX) GV.appFrame).openSheet(newName, cellSet, false);
			invokeSheetChanged();
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}

	public static CalcCellSet table2Gex(Sequence t, String[] titles) {
		String[] cols = t.dataStruct().getFieldNames();
		int dataSize = t.length();
		// Row 1 holds titles and data starts at row 2; titles that are null leave their cell
		// empty.
		int importRow = 2;
		// The cell set starts with two rows and one column per field.
		CalcCellSet cellSet = new CalcCellSet(importRow, cols.length);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				if (titles[i] == null) {
					continue;
				} else {
					CalcNormalCell cell = cellSet.getCalcCell(1, i + 1);
					cell.setRealValue(titles[i]);
				}
			}
		}
		if (dataSize > 0) {
			// Data is written from row 2, column 1. When the sequence is empty, the sheet keeps
			// only its two starting rows.
			cellSet.importData(t, 2, 1, true, !ConfigOptions.bSkapData);
			
			// 删除导入后末尾的空行
			int emptyRow = cellSet.getRowCount();
			// Removes the last row after the import.
			cellSet.removeData(emptyRow, emptyRow);
		}
		return cellSet;
	}
	
	/** Lays out and repaints every sheet, e.g. after the window list bar was shown or hidden. */
	public static void resetAllSheetStyle() {
		// Each sheet is laid out and repainted so a change in the frame's layout shows at once.
		for (JInternalFrame f : GV.appFrame.getAllSheets()) {
			f.revalidate();
			f.repaint();
		}
	}

	/** Shows the licensed user (and device) in the title again after a save. */
	public static void updateUserInfo() {
		GV.appFrame.resetTitle();
	}

	///// 功能权限控制 /////
	
	public static boolean isGraphEnabled() {
		// Graph support follows the same function point as appearance.
		return isAppearanceEnabled();
	}
	
	public static boolean isEnvEnabled() {
		return false;
	}

	/**
	 * 是否隐藏广告
	 * @return boolean
	 */
	public static boolean isHideAdvertiseEnabled() {
		return true;
	}
	
	public static boolean isImportBigTxtEnabled() {
		return true;
	}
	
	public static boolean isIdeEnabled() {
		return true;
	}
	
	public static boolean isPrintEnabled() {
		return true;
	}
	
	public static boolean isOutputEnabled() {
		// 输出文件方式
		return isFunctionPointEnabled(1);
	}
	
	public static boolean isExcelEnabled() {
		// Excel导出/导入方式。
		return isFunctionPointEnabled(2);
	}
	
	public static boolean isAppearanceEnabled() {
		return isFunctionPointEnabled(3);
	}

	public static boolean isPasswordEnabled() {
		return isFunctionPointEnabled(4);
	}
	
	public static boolean isTestVersion() {
		// 测试版
		return isFunctionPointEnabled(15);
	}
	
	public static boolean isOEM() {
		return GM.isOEM((byte) 2);
	}
	
	public static boolean isChineseSurport() {
		return true;
	}
	
	public static boolean isNA() {
		return isFunctionPointEnabled(0);
	}
	
	private static boolean isFunctionPointEnabled(int point) {
		// Any exception while reading a function point turns it off instead of failing.
		try {
			return CalcCellSet.getFunctionPoint(point);
		} catch (Exception ex) {
			return false;
		}
	}
	
	///// 功能权限控制  end/////
	/**
	 * 取得一个没有被使用的表格页名称
	 * @return String
	 */
	public static String getNewName(){
        // Gives the first name of the form sheetN not already taken by an open sheet's title. For
        // example, with sheet1 and sheet3 open, the result is sheet2.
        String pre = "sheet";
        String[] titles = ((GEX) GV.appFrame).getSheetTitles().toArray(new String[0]);
        ArrayList names = new ArrayList();
        if (titles != null) {
            for (int i = 0; i < titles.length; ++i) {
                names.add(titles[i]);
            }
        }
        int index = 1;
        while (names.contains(pre + index)) { // 已存在，则递增
            ++index;
        }

        return pre + index;
	}
	
	 /**
    * 代码表
    */
    public static void dialogCodeTable(){
    	// The dialog is seeded with the global code tables, plus the names of the code tables the
    	// current sheet uses.
    	DialogCodeTable dct = new DialogCodeTable(true);
    	dct.setCodeTable(GVGex.codeTableMap);
    	//设置当前表格用过的代码表名字
        Vector usedNames = null;

    	// Names are gathered only when the current sheet is a SheetGex and an editor exists; any
    	// error while reading them leaves the list null.
    	if(GVGex.appSheet!=null && GVGex.appSheet instanceof SheetGex && GVGex.gexEditor!=null){
    		try{
				Map map = GVGex.gexEditor.getComponent().gex.getCodeTableMap();
				if(map!=null&&!map.isEmpty()){
					usedNames = new Vector();
					Iterator it = map.keySet().iterator();
					while(it.hasNext()){
						usedNames.add(it.next());
					}
				}
			}catch (Throwable t){}
    	}
    	dct.setUsedNames(usedNames);
    	dct.show();
    	// Only OK replaces the global code table map and writes it out; cancel leaves both
    	// unchanged.
    	if(dct.getOption()==JOptionPane.OK_OPTION){
    		GVGex.codeTableMap = dct.getCodeTable();
    		CodeTableUtil.writeCodeTable();
    	}
    }
    
	public static boolean isSetPassword(String[] hash, int level) {
		// True if any entry from index level onward is non-empty. For example, with a hash of ""
		// and "x", level 1 gives true and level 2 gives false.
		if( hash == null || hash.length == 0 ) return false;
		for(int i=level; i<hash.length; ++i) {
			if( hash[i]!=null && hash[i].length() > 0 ) return true;
		}
		return false;
	}
	
	// 初始化表格的汇总公式
	public static void initCellSetExpressions(CalcCellSet cellSet) {
		// Reuses the sheet's custom property map, or makes one if it has none, and always replaces
		// key 11.
		ByteMap bm = cellSet.getCustomPropMap();
		if (bm==null) {
			bm = new ByteMap();
		}
		// The array has nine slots; only the first three get sum, avg and count expressions, and
		// the rest stay null.
		String[] exps = new String[9];
		
		// 收尾汇总公式
		exps[0] = "?.sum()";
		exps[1] = "?.avg()";
		exps[2] = "?.count()";
		
		bm.put((byte) 11, exps);
		cellSet.setCustomPropMap(bm);
	}
	
	/**
	 * 判断格子是否是超链接（URL）
	 * @param cell
	 * @return
	 */
	public static boolean isHyperlinkCell(CalcNormalCell cell) {
		// Only cells of data type 0 are tested. The prefix check ignores case and accepts both
		// forward and back slashes.
		if (cell.getDataType() == 0) {
			String editVal = cell.getEditValue();
			if (StringUtils.isValidString(editVal)) {
				editVal = editVal.toLowerCase();
				if (editVal.startsWith("http://") 
						|| editVal.startsWith("https://")
						|| editVal.startsWith("http:\\")
						|| editVal.startsWith("https:\\")) return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断格子是否是超链接（文件路径）
	 * @param cell
	 * @return
	 */
	public static boolean isFileCell(CalcNormalCell cell) {
		// Uses the same rules as isHyperlinkCell, but with file prefixes.
		if (cell.getDataType() == 0) {
			String editVal = cell.getEditValue();
			if (StringUtils.isValidString(editVal)) {
				editVal = editVal.toLowerCase();
				if (editVal.startsWith("file://") 
						|| editVal.startsWith("file:\\")) return true;
			}
		}
		return false;
	}
	
	// 把表格的纵向对齐值转换为样式的纵向对齐值
	public static byte getVAlign(byte vAlign) {
		// Maps 0, 1 and 2 to 8, 16 and 32; any other value is returned unchanged.
		switch(vAlign){
			case 0:{
				vAlign = 8;
				break;
			}
			case 1:{
				vAlign = 16;
				break;
			}
			case 2:{
				vAlign = 32;
				break;
			}
			default:
				break;
		}
		return vAlign;
	}
}
