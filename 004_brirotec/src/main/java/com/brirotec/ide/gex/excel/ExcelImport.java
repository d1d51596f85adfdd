/*
 * Opens an .xls file on first use and keeps the workbook until the path changes, then turns one
 * sheet at a time into a Table and a cell set. The column count is the widest row, and titles come
 * from the first row when hasTitle is set. Each cell is read through value, which resolves
 * formulas to their cached result and narrows numbers.
 */
package com.brirotec.ide.gex.excel;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.dm.Table;
import com.brirotec.ide.gex.GMGex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads the sheets of an .xls file (loaded by name from GMGex). Each sheet becomes a table, the
 * first row giving the column titles when hasTitle is set, and then a cell set as text import does.
 */
public class ExcelImport {
	private String filePath;
	private boolean hasTitle;
	private Workbook wb;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		// Dropping the cached workbook makes the next call reopen the new file.
		wb = null;
	}

	public void setHasTitle(boolean hasTitle) {
		this.hasTitle = hasTitle;
	}

	/**
	 * Hook for reading another workbook format from the same stream.
	 */
	protected Workbook open(InputStream in) throws IOException {
		return new HSSFWorkbook(in);
	}

	private Workbook workbook() throws IOException {
		if (wb == null) {
			try (InputStream in = new FileInputStream(filePath)) {
				wb = open(in);
			}
		}
		return wb;
	}

	public int getSheetCount() throws IOException {
		return workbook().getNumberOfSheets();
	}

	public String[] getSheetNames() throws IOException {
		String[] names = new String[getSheetCount()];
		for (int i = 0; i < names.length; i++) {
			// wb is set here because getSheetCount above has already loaded it.
			names[i] = wb.getSheetName(i);
		}
		return names;
	}

	/** The cell set of sheet index, or null for an empty sheet. */
	public CalcCellSet getCalcCellSet(int index) throws IOException {
		Sheet sh = workbook().getSheetAt(index);
		// getLastCellNum is one past the last cell index, so the maximum is the column count;
		// empty rows give -1 and do not count.
		int first = sh.getFirstRowNum(), last = sh.getLastRowNum(), cols = 0;
		for (int r = first; r <= last; r++) {
			Row row = sh.getRow(r);
			if (row != null) {
				cols = Math.max(cols, row.getLastCellNum());
			}
		}
		// A sheet with no cells yields null rather than an empty cell set.
		if (cols <= 0) {
			return null;
		}
		String[] names = new String[cols];
		for (int c = 0; c < cols; c++) {
			Object v = hasTitle ? value(sh.getRow(first), c) : null;
			// Missing or empty titles become _ plus the 1-based column, so an untitled third
			// column is named _3.
			names[c] = v == null ? "_" + (c + 1) : v.toString();
		}
		Table t = new Table(names);
		// Missing rows still produce a record, with every value null.
		for (int r = hasTitle ? first + 1 : first; r <= last; r++) {
			Object[] vals = new Object[cols];
			for (int c = 0; c < cols; c++) {
				vals[c] = value(sh.getRow(r), c);
			}
			t.newLast(vals);
		}
		return GMGex.table2Gex(t, hasTitle ? names : null);
	}

	/** Numbers come as Integer/Long when whole, Double otherwise; dates as Timestamps. */
	static Object value(Row row, int c) {
		Cell cell = row == null ? null : row.getCell(c);
		if (cell == null) {
			return null;
		}
		// Formula cells are read by the type of their cached result, so no formula is evaluated
		// here.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			String s = cell.getStringCellValue();
			// An empty string reads as null, like a blank cell.
			return s.length() == 0 ? null : s;
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return new java.sql.Timestamp(cell.getDateCellValue().getTime());
			}
			double d = cell.getNumericCellValue();
			// Whole values below 1e15 in size become integers: 3.0 gives Integer 3, 5e9 exceeds
			// int and gives Long, and 2.5 stays Double.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				long l = (long) d;
				return l == (int) l ? (Object) Integer.valueOf((int) l) : Long.valueOf(l);
			}
			return Double.valueOf(d);
		default:
			// Blank, error and other cell types read as null.
			return null;
		}
	}
}
