/*
 * Builds a POI workbook from a cell set in export and writes it to disk in saveTo, so export must
 * run first. Visible columns and rows are packed into consecutive sheet indexes, and cells are
 * filled with typed values and cached styles. Merged areas are mapped onto the packed indexes
 * afterward. newWorkbook and setColor are the hooks a subclass overrides to produce another
 * workbook format.
 */
package com.brirotec.ide.gex.excel;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.gex.control.GexControl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.LocaleUtil;

/**
 * Writes a cell set as an .xls sheet (loaded by name from SheetGex): the visible rows and columns
 * with their values (numbers, dates and booleans typed, the rest as displayed), merges, sizes,
 * fonts, colours and horizontal alignment. A password encrypts the file.
 */
public class ExcelExport {
	protected String password;
	private Locale locale;
	private GexControl control;
	protected Workbook wb;
	/**
	 * Styles are shared per distinct look, since creating one per cell would soon hit the cap on
	 * cell styles an .xls file can hold.
	 */
	private Map<String, CellStyle> styles = new HashMap<String, CellStyle>();

	public void setFilePassword(String password) {
		this.password = password;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setControl(GexControl control) {
		this.control = control;
	}

	protected Workbook newWorkbook() {
		return new HSSFWorkbook();
	}

	public void export(CalcCellSet cs) {
		if (locale != null) {
			// Sets the locale POI uses for the current thread, and only when one was given.
			LocaleUtil.setUserLocale(locale);
		}
		wb = newWorkbook();
		Sheet sh = wb.createSheet();
		int rows = cs.getRowCount(), cols = cs.getColCount();
		// er and ec map 1-based source rows and columns to 0-based sheet indexes, with -1 for
		// hidden ones.
		int[] er = new int[rows + 1], ec = new int[cols + 1];
		int n = 0;
		for (int c = 1; c <= cols; c++) {
			CalcColCell cc = (CalcColCell) cs.getColCell(c);
			// With column 2 hidden among 4, ec becomes 0, -1, 1, 2 for columns 1 to 4.
			ec[c] = cc.isVisible() ? n++ : -1;
			if (ec[c] >= 0) {
				// The width is divided by 7 and scaled to 1/256 character units, capped at 255
				// characters, the sheet maximum: a width of 70 gives 2560, ten characters.
				sh.setColumnWidth(ec[c], Math.min(255 * 256, (int) (cc.getWidth() * 256 / 7)));
			}
		}
		n = 0;
		for (int r = 1; r <= rows; r++) {
			// With no control bound every row counts as visible.
			er[r] = control == null || control.isRowVisible(r) ? n++ : -1;
			if (er[r] < 0) {
				continue;
			}
			Row row = sh.createRow(er[r]);
			// Height is scaled by 0.75, the points-per-pixel factor at 96 dpi, so 20 gives 15
			// points.
			row.setHeightInPoints(cs.getCalcRowCell(r).getHeight() * 0.75f);
			for (int c = 1; c <= cols; c++) {
				if (ec[c] >= 0) {
					write(row.createCell(ec[c]), cs.getCalcCell(r, c));
				}
			}
		}
		// Merges are done in a second pass, once every visible row exists and both maps are
		// complete.
		for (int r = 1; r <= rows; r++) {
			for (int c = 1; c <= cols; c++) {
				CalcNormalCell nc = cs.getCalcCell(r, c);
				// Skips cells whose row or column is hidden, empty positions and single-cell
				// merges; a merge whose first row or column is hidden is dropped.
				if (er[r] < 0 || ec[c] < 0 || nc == null || !nc.isMerged() ||
						nc.getRowMergedCount() * nc.getColMergedCount() < 2) {
					continue;
				}
				int r2 = last(er, r, nc.getRowMergedCount()), c2 = last(ec, c, nc.getColMergedCount());
				// A merge over rows 3 to 5 with row 4 hidden maps to sheet rows er[3] to er[5],
				// one apart; if the rest of the span is hidden the region would be a single cell
				// and is not added.
				if (r2 > er[r] || c2 > ec[c]) {
					sh.addMergedRegion(new CellRangeAddress(er[r], r2, ec[c], c2));
				}
			}
		}
	}

	/** The last visible target index among count source indexes from i. */
	private static int last(int[] map, int i, int count) {
		int t = map[i];
		// Scans at most count entries and stops at the array end, so spans running past the sheet
		// are cut.
		for (int k = i; k < i + count && k < map.length; k++) {
			if (map[k] >= 0) {
				t = map[k];
			}
		}
		return t;
	}

	private void write(Cell cell, CalcNormalCell nc) {
		if (nc == null) {
			return;
		}
		Object v = nc.getValue();
		boolean date = v instanceof Date;
		if (v instanceof Number) {
			cell.setCellValue(((Number) v).doubleValue());
		} else if (date) {
			cell.setCellValue((Date) v);
		} else if (v instanceof Boolean) {
			cell.setCellValue(((Boolean) v).booleanValue());
		} else if (StringUtils.isValidString(nc.getDispValue())) {
			cell.setCellValue(nc.getDispValue());
		}
		cell.setCellStyle(style(nc, date));
	}

	private CellStyle style(CalcNormalCell nc, boolean date) {
		// Every attribute that shapes the POI style is part of the key, the date flag included,
		// because date cells need their own number format.
		String key = nc.isBold() + "," + nc.isItalic() + "," + nc.isUnderline() + "," + nc.getForeColor() + ","
				+ nc.getBackColor() + "," + nc.getHAlign() + "," + date + "," + nc.getFontSize() + "," + nc.getFontName();
		CellStyle cs = styles.get(key);
		if (cs != null) {
			return cs;
		}
		cs = wb.createCellStyle();
		Font f = wb.createFont();
		f.setBold(nc.isBold());
		f.setItalic(nc.isItalic());
		if (nc.isUnderline()) {
			f.setUnderline(Font.U_SINGLE);
		}
		// A non-positive size keeps the default font height, and a null name the default font.
		if (nc.getFontSize() > 0) {
			f.setFontHeightInPoints(nc.getFontSize());
		}
		if (nc.getFontName() != null) {
			f.setFontName(nc.getFontName());
		}
		setColor(cs, f, nc.getForeColor(), nc.getBackColor());
		cs.setFont(f);
		byte h = nc.getHAlign();
		// Alignment codes 2 and 4 map to centre and right; anything else becomes left.
		cs.setAlignment(h == 2 ? HorizontalAlignment.CENTER : h == 4 ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
		if (date) {
			cs.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		}
		styles.put(key, cs);
		return cs;
	}

	/** Colours from the nearest palette entry; white backgrounds stay unfilled. */
	protected void setColor(CellStyle cs, Font f, int fore, int back) {
		// fore is split into red, green and blue bytes, so 0xFF0000 gives 255, 0, 0, and the
		// closest entry of the .xls colour palette is used.
		org.apache.poi.hssf.util.HSSFColor fc = ((HSSFWorkbook) wb).getCustomPalette()
				.findSimilarColor(fore >> 16 & 255, fore >> 8 & 255, fore & 255);
		if (fc != null) {
			f.setColor(fc.getIndex());
		}
		// Only the low 24 bits are compared, so white with any alpha leaves no fill.
		if ((back & 0xffffff) == 0xffffff) {
			return;
		}
		org.apache.poi.hssf.util.HSSFColor bc = ((HSSFWorkbook) wb).getCustomPalette()
				.findSimilarColor(back >> 16 & 255, back >> 8 & 255, back & 255);
		if (bc == null) {
			return;
		}
		cs.setFillForegroundColor(bc.getIndex());
		cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	public void saveTo(String filePath) throws IOException {
		if (StringUtils.isValidString(password)) {
			// POI reads the .xls password from this per-thread key when writing; the finally
			// clears it so a later save without a password is not encrypted.
			Biff8EncryptionKey.setCurrentUserPassword(password);
		}
		try (OutputStream out = new FileOutputStream(filePath)) {
			wb.write(out);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}
}
