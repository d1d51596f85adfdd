package com.brirotec.ide.gex.control;

import com.brirotec.app.common.Section;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.Escape;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GEX;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogAlign;
import com.brirotec.ide.gex.dialog.DialogCalcDistinct;
import com.brirotec.ide.gex.dialog.DialogCalcFilter;
import com.brirotec.ide.gex.dialog.DialogCalcGroup;
import com.brirotec.ide.gex.dialog.DialogCalcJoin;
import com.brirotec.ide.gex.dialog.DialogCalcSort;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 数据编辑对象，具体包括对数据的过滤、排序、分组等
 */
public class GexEditor {

	private EditControl control;
	private MessageManager mm = IdeGexMessage.get();

	/**
	 * Turns text typed for a cell into an expression literal based on the cell's data type.
	 * Strings are escaped and quoted. Date, time and datetime values are wrapped in date(), time()
	 * or datetime(). Other parsed values, such as numbers, stay as the raw text. Null input
	 * returns null.
	 */
	private String editStr2ExpString(Object editStr, CalcNormalCell cell) {
		if (editStr == null) {
			return null;
		}

		String exp = (String) editStr;
		Object val = Variant.parseCellValue(exp, cell.getDataType());
		if (val instanceof String) {
			exp = Escape.addEscAndQuote(exp);
		} else if (val instanceof java.sql.Date) {
			exp = new StringBuilder("date(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		} else if (val instanceof java.sql.Time) {
			exp = new StringBuilder("time(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		} else if (val instanceof java.sql.Timestamp) {
			exp = new StringBuilder("datetime(")
					.append(Escape.addEscAndQuote(exp)).append(")").toString();
		} else if (val instanceof java.util.Date) {
			exp = new StringBuilder("date(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		}
		return exp;
	}

	/**
	 * Get action band
	 */
	private Band getActionScope(int row) {
		return WorkScopeStruct.getWorkScopeBand(control.gex, row);
	}

	public void select() {
	}
	
	public void quickFilter(byte filterAction){
		filter(filterAction);
	}

	/**
	 * Filter settings are kept between dialogs so the next filter opens with the last choices.
	 */
	private transient byte filterType = 2;
	private transient byte filterAction;
	/**
	 * 上次选择的值
	 */
	private transient Object filterObj = "@";
	/**
	 * 上次选择过滤选项后的过滤表达式
	 */
	private transient String filterExp = null;
	/**
	 * Filter expression history, newest first and without duplicates.
	 */
	private transient Vector filterExps = new Vector();
	private transient String filterSymbols = "==";

	/**
	 * 过滤
	 */
	public void filter(){
		CellRect rect = getSelectedRect();
		if(rect==null) return;
		int row = rect.getBeginRow();
		int col = rect.getBeginCol();
		CellSetParser parser = new CellSetParser(control.gex);
		Vector vals = getHomocellValues(parser, row, col);
		DialogCalcFilter dcf = new DialogCalcFilter();
		dcf.setConfig(filterType, filterAction ,filterObj, vals, filterExps, filterSymbols);
		dcf.setVisible(true);
		// Any option other than 0 cancels, and the previous filter settings are kept.
		if(dcf.getOption()!=0) return;
		filterType = dcf.getCalcType();
		filterAction = dcf.getAction();
		filterObj = dcf.getObj();
		filterExp = dcf.getExp();
		filterSymbols = dcf.getSymbols();
		filter(filterAction);
	}
	
	/**
	 * Needs a current selection; quickFilter reaches this without the null check done in filter().
	 */
	private void filter(byte action) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int col = rect.getBeginCol();
		CellSetParser parser = new CellSetParser(control.gex);
		if (filterType == 2) {
			String val;
			if (filterObj == "@") {
				val = parser.getEditingText1(row, col);
			} else {
				val = filterObj == null ? null : (String) filterObj;
			}
			val = editStr2ExpString(val, parser.getCell(row, col));
			// Builds the expression from the symbol and the literal. For example, "==" and the
			// string abc give @== followed by abc escaped and quoted.
			filterExp = new StringBuilder("@").append(filterSymbols).append(val)
					.toString();
		}
		if(StringUtils.isValidString(filterExp)){
			if(!filterExps.contains(filterExp))
				filterExps.add(0, filterExp);
		}

		// Action 3 filters rows 2 to count-1 of a copy of the cell set and opens the result as a
		// new, changed sheet. The current sheet is not touched.
		if (action == 3) {
			CalcCellSet dupCellSet = duplicateCellSet();
			int count = dupCellSet.getRowCount();
			int startRow = 2;
			int endRow = count-1;
			dupCellSet.filter(dupCellSet.getCalcCell(startRow, col), filterExp,
					startRow,endRow,false);
			String newName = GMGex.getNewName();
			final SheetGex sheet = (SheetGex) ((GEX) GV.appFrame).openSheet(
					newName, dupCellSet, false);
			// Marking the sheet changed is queued so it runs after events already pending from
			// opening the sheet.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sheet.setChanged(true);
				}
			});
		}  else if (action == 2) {
			Band band = control.gex.getBand(row);
			Vector cmds = new Vector();
			for (int r = band.getStartRow(); r <= band.getEndRow(); r++) {
				cmds.addAll(getShowCmds(r));
			}
			executeCmd(cmds);
		} else {
			Band sBand = getActionScope(row);
			AtomicGex cmd = new AtomicGex(control);
			cmd.setType((byte) 93);
			cmd.setRect(rect);
			HashMap map = new HashMap();
			map.put("PARENT_BAND", sBand);
			// Only action 1 hides; any other action sends false.
			map.put("IS_HIDE", new Boolean(action==1));
			map.put("EXP", filterExp);
			cmd.setValue(map);
			executeCmd(cmd);			
		}
	}

	private Vector getShowCmds(int row) {
		Vector cmds = new Vector();
		// No sibling rows yields an empty list.
		int[] homorows = control.gex.getSiblingRows(row);
		if (homorows == null || homorows.length <= 0) {
			return cmds;
		}
		for (int i = 0; i < homorows.length; i++) {
			CalcRowCell rc = (CalcRowCell) control.gex
					.getCalcRowCell(homorows[i]);
			AtomicCell ac = new AtomicCell(control, rc);
			ac.setProperty((byte) 8);
			ac.setValue(Boolean.TRUE);
			cmds.add(ac);
		}
		return cmds;
	}

	private transient String distOpt = null;
	/**
	 * Static, so the collator locale chosen is shared by every editor instance.
	 */
	private static Locale locale;

	/**
	 * 表格去重
	 */
	public void distinct(){
		DialogCalcDistinct dcd = new DialogCalcDistinct();
		dcd.setOpt(distOpt);
		dcd.setVisible(true);
		if(dcd.getOption()==JOptionPane.OK_OPTION){
		distOpt = dcd.getOpt();
		AtomicGex cmd = new AtomicGex(control);
		new CellSetParser(control.gex);
		int row = getSelectedRect().getBeginRow();
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex, row);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", band);
		map.put("OPT", distOpt);
		cmd.setType((byte) 101);
		cmd.setValue(map);
		cmd.setRect(getSelectedRect());
		executeCmd(cmd);
		}
	}

	// ///////////////////////////////////////////////////////////////////////排序////////////////////////////////////////////////////////////

	/**
	 * 按升降序排序
	 * 
	 * @param isDesc 是否降序
	 */
	public void quickSort(boolean isDesc){
		// Sorts the display cell within the selection. The end row is first cut back to the last
		// row before one with a lower level than the begin row.
		CalcNormalCell cell = getDisplayCell();
		CellRect rect = getSelectedRect();
		int br = rect.getBeginRow();
		int er = rect.getEndRow();
		int level = control.gex.getRowLevel(br);
		for(int r=br+1;r<=er;r++){
			int tmpLevel = control.gex.getRowLevel(r);
			if(tmpLevel<level){
				er = r-1;
				break;
			}
		}
		// If nothing cut the range, it is extended to cover the rows under the last same-level
		// row. Sub-rows then move with their parent row.
		if(er==rect.getEndRow()){
			int lastSortRow = br;
			for(int r=er;r>br;r--){
				int tmpLevel = control.gex.getRowLevel(r);
				if(tmpLevel==level){
					lastSortRow = r;
					break;
				}
			}
			er = getSubEndRow(lastSortRow);
		}
		sort(new CalcNormalCell[]{cell}, new boolean[]{isDesc}, er);
	}
	
	/**
	 * Returns the row before the first following row with a lower level, or the row count if none.
	 * Rows at the same level do not stop the scan. For example, levels 1,2,3,2,1 starting at row 2
	 * give row 4.
	 */
	public int getSubEndRow(int row){
		int level = control.gex.getRowLevel(row);
		int rowCount = control.gex.getRowCount();
		for(int r=row+1;r<=rowCount;r++){
			int tmpLevel = control.gex.getRowLevel(r);
			if(tmpLevel<level)return r-1;
		}
		return rowCount;
	}

	/**
	 * At most 20 sort setups are remembered; the oldest is dropped first.
	 */
	private final int MAX_SORT_SIZE = 20;
	private Vector sortConfigs = new Vector(MAX_SORT_SIZE);
	class SortConfig{
		NormalCell[] srcCells;
		boolean[] isAsc;
		String[] cellIds;
	}
	/**
	 * 多列排序。
	 * 表格内做多列排序，如果为行范围，则只在当前行级内做排序。
	 * 表格与表格之间不支持多区域选，多区域定位必须是同级的条带
	 */
	public void sort(){
		Vector rects = getSelectedRects();
		Section ids = new Section();
		int beginRow = getSelectedRect().getBeginRow();
		Band band = control.gex.getBand(beginRow);
		int level = control.gex.getRowLevel(beginRow);
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			  for(int r=0;r< rect.getRowCount();r++){
			  int row = rect.getBeginRow()+r;
			  int tmpLevel = control.gex.getRowLevel(row);
			  // Every selected row must share the begin row's level and lie inside its band.
			  // Otherwise the sort is refused with a message.
			  if(tmpLevel!=level||row<band.getStartRow()||row>band.getEndRow()){
		        JOptionPane.showMessageDialog(GV.appFrame,
		            SELECT_SAME_LEVEL_BAND);
		        return;
			  }
			  for(int c=0;c<rect.getColCount();c++){
				  String id = control.gex.getCell(row, rect.getBeginCol()+c).getCellId();
				  // Cell ids are collected once each, even when rects overlap.
				  if(!ids.containsSection(id)){
				    ids.addSection(id);
				  }
			  }
			}
		}

		SortConfig sc = getLastConfig(ids.toStringArray());
		DialogCalcSort dcs = new DialogCalcSort();
		if(sc==null){
			dcs.setSortColumns(ids.toStringArray());
		}else{
			dcs.setSortColumns(sc.cellIds,sc.isAsc);
		}
		dcs.setUseLocale(ConfigOptions.bSortUseLocale);
		dcs.setCollatorLocale(locale);
		dcs.setVisible(true);
		if (dcs.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		
		String[] cellIds = dcs.getSortColumns();
		boolean[] isAsc = dcs.getSortAsc();
		int len = cellIds.length;
		// An empty column list from the dialog means nothing to sort.
		if(len<1) return;
		CalcNormalCell[] sortCells = new CalcNormalCell[len];
		NormalCell[] srcCells = new NormalCell[len];
		for(int i=0;i<len;i++){
			sortCells[i] = (CalcNormalCell) control.gex.getCell(cellIds[i]);
			srcCells[i] = sortCells[i].getSourceCell();
		}
		if(sc==null){
			sc = new SortConfig();
			if(sortConfigs.size()==MAX_SORT_SIZE){
				sortConfigs.remove(0);
			}
			sortConfigs.add(sc);
		}
		sc.srcCells = srcCells;
		sc.isAsc = isAsc;
		if (dcs.getCollatorLocale() != null) {
			locale = dcs.getCollatorLocale();
		}
		ConfigOptions.bSortUseLocale = new Boolean(dcs.isUseLocale());
		ConfigOptions.sSortLocaleName = locale == null ? "" : new StringBuilder(
				locale.getLanguage()).append(";").append(locale.getCountry())
				.append(";").append(locale.getVariant()).toString();
		// A failure saving options is only logged; the sort still runs.
		try {
			ConfigOptions.save();
		} catch (Throwable ex) {
			GM.writeLog(ex);
		}
		
		// The dialog returns ascending flags, while the sort command takes descending ones.
		boolean[] isDesc = new boolean[isAsc.length];
		for(int i=0;i<isAsc.length;i++){
			isDesc[i] = !isAsc[i];
		}
		sort(sortCells, isDesc, -1);
	}

	/**
	 * Finds a remembered setup whose source cells are the same set as the selected cells, in any
	 * order. On a match, its cell ids are rewritten in the remembered column order. Returns null
	 * when nothing matches.
	 */
	private SortConfig getLastConfig(String[] ids) {
		if(!sortConfigs.isEmpty()){
			ArrayList selectedCells = new ArrayList();
			for(int i=0;i<ids.length;i++){//选中的单元格
				selectedCells.add(control.gex.getCell(ids[i]));
			}
			for(int i=0;i<sortConfigs.size();i++){
				SortConfig sc = (SortConfig) sortConfigs.get(i);
				NormalCell[] oldCells = sc.srcCells;
				if(oldCells.length!=selectedCells.size()){
					continue;
				}
				
				boolean isMatch = true;
				String[] newIds = new String[selectedCells.size()];
				for(int j=0;j<oldCells.length;j++){
					boolean exist = false;
					for(int k=0;k<selectedCells.size();k++){
						CalcNormalCell cell = (CalcNormalCell) selectedCells.get(k);
						NormalCell srcCell = cell.getSourceCell();
						if(srcCell==oldCells[j]){
							exist = true;
							newIds[j] = cell.getCellId();
							break;
						}
					}
					if(!exist){
						isMatch = false;
						break;
					}
				}
				if(isMatch){
					sc.cellIds = newIds;
					return sc;
				}
			}
		}
		return null;
	}
	
	private void sort(INormalCell[] cells, boolean[] isDesc, int endRow) {
		int beginRow = getSelectedRect().getBeginRow();
		Band sBand = getActionScope(beginRow);
		// A positive end row inside the scope narrows the band. A value of -1 keeps the whole
		// scope.
		if(endRow>0&&endRow<sBand.getEndRow()){
			sBand.end = endRow;
		}
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 95);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", sBand);
		map.put("CELL", cells);
		map.put("IS_DESC", isDesc);
		map.put("LOCALE", locale==null?null:locale.getLanguage());
		cmd.setValue(map);
		executeCmd(cmd);
	}

	/**
	 * 分组
	 */
	public void group() {
		group(GROUP);
	}

	/**
	 * 快速分组
	 */
  public void quickGroup(boolean sort){
    group(sort?GROUP_SORT:GROUP_WITHOUT_SORT);
  }

  private final String SELECT_SAME_LEVEL_BAND = mm
      .getMessage("gexeditor.grouperror");
  private final String PASTE_SAME_LEVEL_BAND = mm
      .getMessage("gexeditor.pastesame");

	private transient boolean isSort = true;
	private transient boolean isRegroup = false;
	private final byte GROUP = 0;
	private final byte GROUP_SORT = 1;
	private final byte GROUP_WITHOUT_SORT = 2;
	private final byte UNGROUP = 3;
	private void group(byte type) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int level = control.gex.getRowLevel(row);
		control.gex.getBand(row);
		CellSetParser parser = new CellSetParser(control.gex);
		// Grouping requires the selection to be on one band level.
		if(!checkSameBandLevel(rect, control, SELECT_SAME_LEVEL_BAND)) return;
		Vector cmds = new Vector();
		if(type==GROUP){
		  DialogCalcGroup dcg = new DialogCalcGroup();
		  dcg.setConfig(isSort, locale, level>1);
		  dcg.setVisible(true);
		  if(dcg.getOption()!=JOptionPane.OK_OPTION){
		    return;
		  }
		  // Ungroup chosen in the dialog replaces grouping entirely.
		  if(dcg.isUngroup()){
			  dismantleMaster();
			  return;
		  }
		  // Quick group keeps the last isSort, isRegroup and locale set by the dialog.
		  isSort = dcg.isSort();
		  isRegroup = dcg.isRegroup();
		  locale = dcg.getCollatorLocale();
		}
		//排序
		Band pBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
		boolean doSort = false;
		switch (type) {
		case GROUP:
			doSort = isSort;
			break;
		case GROUP_SORT:
			doSort = true;
			break;
		case GROUP_WITHOUT_SORT:
			doSort = false;
			break;
		}
		if(doSort){
			// The sort command goes before the group command in the same list, so both run through
			// one execute call.
			cmds.add(getSortBeforeGroupCmd(pBand,locale));
		}
		
		AtomicGex cmd = new AtomicGex(control);
		cmd.setRect(rect);
		CalcNormalCell[] groupCells = getOptCells(rect, parser);
		if(isRegroup){//二次分组
			cmd.setType((byte)89);
			HashMap map = new HashMap();
			map.put("PARENT_BAND",pBand);
			map.put("OPT", new Boolean(isSort));
			map.put("CELLS", groupCells);
			cmd.setValue(map);
		}else{
			cmd.setType((byte) 87);
			cmd.setValue(groupCells);
		}
		cmds.add(cmd);
		executeCmd(cmds);
	}

	/**
	 * Collects cells of the selection in row-major order. Hidden rows, hidden columns and cells
	 * inside merged areas are skipped.
	 */
	private CalcNormalCell[] getOptCells(CellRect rect, CellSetParser parser) {
		ArrayList cells = new ArrayList();
		for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
			if (!control.isRowVisible(r, true))
				continue;
			for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
				if (parser.isColVisible(c)
						&& !parser
								.inMergedArea(r, c, control.getMergedAreas())) {
					cells.add(parser.getCell(r, c));
				}
			}
		}
		CalcNormalCell[] optCells = new CalcNormalCell[cells.size()];
		for (int i = 0; i < cells.size(); i++) {
			optCells[i] = (CalcNormalCell) cells.get(i);
		}
		return optCells;
	}

	private IAtomicCmd getSortBeforeGroupCmd(Band pBand, Locale locale) {
		CellRect rect = getSelectedRect();
		INormalCell[] cells = getOptCells(rect, new CellSetParser(control.gex));
		// The sort before grouping is always ascending on every group cell.
		boolean[] isDesc = new boolean[cells.length];
		for (int i = 0; i < cells.length; i++) {
			isDesc[i] = false;
		}
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 95);
		cmd.setRect(rect);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", pBand);
		map.put("CELL", cells);
		map.put("IS_DESC", isDesc);
		map.put("LOCALE", locale==null?null:locale.getLanguage());
		cmd.setValue(map);
		return cmd;
	}

	private transient Table alignTable = null;
	private transient String alignName = null;
	private transient String alignOpt = "";
	private transient boolean useLevel = false;
	private transient int alignLevel = 0;

	public void align() {
		DialogAlign da = new DialogAlign();
		da.setOpt(alignOpt);
		da.setTable(alignTable);
		da.setTableName(alignName);
		da.setUseLevel(useLevel);
		da.setMinLevel(alignLevel);
		da.setVisible(true);
		if (da.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		alignOpt = da.getOpt();
		alignName = da.getTableName();
		alignTable = da.getWholeTable();
		alignLevel = da.getMinLevel();
		useLevel = da.getUseLevel();
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 97);
		cmd.setRect(getSelectedRect());
		HashMap map = new HashMap();

		new CellSetParser(control.gex);
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex,
				getSelectedRect().getBeginRow());
		map.put("PARENT_BAND", band);
		map.put("TABLE", da.getTable());
		map.put("OPT", alignOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	private final String COPY_ALIGN = mm.getMessage("gexeditor.copyalign");
	private transient String joinOpt = "1";
	public void join(){
		// Joining needs a copied selection taken from a CalcCellSet.
		if(!(GV.cellSelection != null && GV.cellSelection.srcCellSet instanceof CalcCellSet)){
			JOptionPane.showMessageDialog(GV.appFrame, COPY_ALIGN);
			return;
		}
		CellSelection cl = getHomocopySelection();
		if(cl==null) return;
		DialogCalcJoin dcj = new DialogCalcJoin();
		dcj.setOpt(joinOpt);
		dcj.setVisible(true);
		if(dcj.getOption()!=JOptionPane.OK_OPTION) return;
		joinOpt = dcj.getOpt();
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 103);
		cmd.setRect(getSelectedRect());
		HashMap map = new HashMap();
		map.put("CELL_SELECTION",cl);
		map.put("OPT",joinOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	/**
	 * Finds the row range of the right side under the parent band. When the first band at the
	 * parent's start row does not reach the parent's end, the whole parent band is returned.
	 */
	private Band getRightBand(CellSetParser parser, int row, Band pBand,
			CalcCellSet srcCellSet) {
		int pRow = pBand.getStartRow();
		int rightStart = pBand.getStartRow();
		int rightEnd = pBand.getEndRow();
		
		Band firstBand = srcCellSet.getBand(pRow);
		
		if(firstBand.getEndRow()>=pBand.getEndRow()){
			// In a fixed cell set, or for a row not at level 1, the range starts at the first
			// visible row deeper than the parent's first row. It spans that row's siblings inside
			// the parent band, then extends to the sub end. With no deeper visible row, only the
			// given row is returned.
			if (WorkScopeStruct.isFixedCellSet(control.gex) || parser.getRowLevel(row)!=1) {
				int firstLevel = parser.getRowLevel(rightStart);
				pRow = -1;
				for (int r = rightStart + 1; r <= pBand.getEndRow(); r++) {
					if (control.isRowVisible(r)
							&& parser.getRowLevel(r) > firstLevel) {
						pRow = r;
						break;
					}
				}
				if (pRow == -1) {
					return new Band(row,row);
				}
				int[] homorows = srcCellSet.getSiblingRows(pRow);
				rightStart = pRow;
				rightEnd = pRow;
				for (int i = 0; i < homorows.length; i++) {
					if (homorows[i] < rightStart
							&& homorows[i] > pBand.getStartRow())
						rightStart = homorows[i];
					if (homorows[i] > rightEnd
							&& homorows[i] <= pBand.getEndRow())
						rightEnd = homorows[i];
				}
				rightEnd = srcCellSet.getSubEndRow(rightEnd);
			} else {
				rightStart = row;
			}
		}
		return new Band(rightStart,rightEnd);
	}

	private transient String unionOpt = null;
	
	  private Vector selectedAreas;

}
