/*
 * A plain bean that describes one file to import and is filled and read through its accessors
 * without any checks. fileName and source are kept separately, and mainDir and subDir are stored
 * exactly as given.
 */
package com.brirotec.ide.dfx.query.usermodel;

import com.brirotec.dm.query.metadata.Table;

import java.util.List;

/** How one file is imported as a table: path, suffix (txt, csv, xls, xlsx, btx, ctx), charset, separator, sheet. */
public class FileSetConfig {
	private String fileName, source, fileSuffix, chartset, seperator, sheet, mainDir, subDir;
	/**
	 * select is false and tableList is null until they are set. setTableList stores the list
	 * itself, so later changes to that list show through getTableList.
	 */
	private boolean select;
	private List<Table> tableList;

	public String getFileName() { return fileName; }
	public void setFileName(String s) { fileName = s; }
	/** Full path of the file. */
	public String getSource() { return source; }
	public void setSource(String s) { source = s; }
	public String getFileSuffix() { return fileSuffix; }
	public void setFileSuffix(String s) { fileSuffix = s; }
	public String getChartset() { return chartset; }
	public void setChartset(String s) { chartset = s; }
	public String getSeperator() { return seperator; }
	public void setSeperator(String s) { seperator = s; }
	/** Sheet index (or name) of an xls/xlsx file. */
	public String getSheet() { return sheet; }
	public void setSheet(String s) { sheet = s; }
	public String getMainDir() { return mainDir; }
	public void setMainDir(String s) { mainDir = s; }
	public String getSubDir() { return subDir; }
	public void setSubDir(String s) { subDir = s; }
	public boolean isSelect() { return select; }
	public void setSelect(boolean b) { select = b; }
	/** Tables read from a ctx file. */
	public List<Table> getTableList() { return tableList; }
	public void setTableList(List<Table> l) { tableList = l; }
}
