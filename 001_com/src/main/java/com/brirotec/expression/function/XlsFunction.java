/*
 * Reads and writes Excel workbooks through Apache POI. calculate sends xlsexport on a FileObject
 * to export. Otherwise it takes the workbook from an XlsObject or loads it from the FileObject,
 * then returns an XlsObject for xlsopen or imports a sheet range. Import converts cells with
 * value, names columns from the title row or as _1, _2..., and fills a Table. Export gets its
 * records from MemExport.exportData and writes each one as a row through set.
 */
package com.brirotec.expression.function;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.expression.IParam;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * Excel files. f.xlsopen(): the workbook, a table of its sheets (stname,nrows), so xo.(#1) gives the sheet names.
 * f.xlsimport@tc(;s,b:e) or xo.xlsimport(..): rows b..e (from 1) of sheet s (name or number, default the first);
 * @t the first row holds the field names, @c returns a cursor.
 * f.xlsexport@t(A,x:F,...;s): writes A (sequence or cursor) to sheet s of a new .xls/.xlsx file; @t titles first.
 */
public class XlsFunction extends UnknownMemFunction {
	/** An opened workbook */
	public static class XlsObject extends Table {
		/**
		 * The workbook loaded once by xlsopen, so later xlsimport calls on this object read it
		 * without reopening the file.
		 */
		private final Workbook book;

		XlsObject(Workbook book) {
			super(new String[] {"stname", "nrows"});
			this.book = book;
			// One row per sheet in workbook order; nrows is the last 0-based row index plus one.
			for (Sheet s : book) {
				newLast(new Object[] {s.getSheetName(), s.getLastRowNum() + 1});
			}
		}
	}

	public Object calculate(Context ctx) {
		if (name.equals("xlsexport") && srcObj instanceof FileObject && param != null) {
			return export((FileObject)srcObj, ctx);
		}
		Workbook book = srcObj instanceof XlsObject ? ((XlsObject)srcObj).book : null;
		// A file is parsed afresh on every call; WorkbookFactory tells .xls from .xlsx by content,
		// and the stream is closed once the workbook is built.
		if (srcObj instanceof FileObject && !name.equals("xlsexport")) {
			try (InputStream is = ((FileObject)srcObj).getInputStream()) {
				book = WorkbookFactory.create(is);
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			}
		}
		if (book == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"" + name + mm.getMessage("dot.leftNotSupported"));
		}
		if (name.equals("xlsopen")) {
			return new XlsObject(book);
		}
		// Parameters after ';' hold the sheet and optionally the range b:e, which is split into sp
		// and range.
		IParam sp = param != null && param.getType() == ';' ? param.getSub(1) : null, range = null;
		if (sp != null && sp.getType() == ',') {
			range = sp.getSub(1);
			sp = sp.getSub(0);
		}
		Object s = sp == null ? null : sp.getLeafExpression().calculate(ctx);
		// A number picks the sheet counting from 1, so 2 gives index 1. A string is looked up by
		// name, and no sheet means the first.
		Sheet sheet = s == null ? book.getSheetAt(0) : s instanceof Number ?
				book.getSheetAt(((Number)s).intValue() - 1) : book.getSheet((String)s);
		if (sheet == null) {
			throw new RQException("xlsimport: " + s + " not found");
		}
		// By default every row is read; b and e are 0-based row indexes.
		int b = Math.max(sheet.getFirstRowNum(), 0), e = sheet.getLastRowNum();
		if (range != null) {
			IParam bp = range.isLeaf() ? range : range.getSub(0), ep = range.isLeaf() ? null : range.getSub(1);
			if (bp != null) {
				// User rows count from 1, hence the -1: 2:5 reads indexes 1..4, and e never goes
				// past the last row.
				b = ((Number)bp.getLeafExpression().calculate(ctx)).intValue() - 1;
			}
			if (ep != null) {
				e = Math.min(e, ((Number)ep.getLeafExpression().calculate(ctx)).intValue() - 1);
			}
		}
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		int cols = 0;
		for (int r = b; r <= e; ++r) {
			Row row = sheet.getRow(r);
			// Rows POI does not hold are skipped, so they produce no empty records.
			if (row == null) {
				continue;
			}
			// getLastCellNum is one past the last cell, or negative for a row with no cells, so
			// the array covers every cell up to the last.
			Object[] vals = new Object[Math.max(row.getLastCellNum(), 0)];
			for (int c = 0; c < vals.length; ++c) {
				vals[c] = value(row.getCell(c));
			}
			rows.add(vals);
			cols = Math.max(cols, vals.length);
		}
		// The title is used only with @t and at least one row read.
		boolean title = option != null && option.indexOf('t') != -1 && !rows.isEmpty();
		String[] names = new String[cols];
		for (int c = 0; c < cols; ++c) {
			Object v = title && c < rows.get(0).length ? rows.get(0)[c] : null;
			// Columns beyond the title row's length, and all columns without @t, are named _1, _2
			// and so on by position.
			names[c] = v == null ? "_" + (c + 1) : Variant.toString(v);
		}
		Table t = new Table(names);
		for (int i = title ? 1 : 0; i < rows.size(); ++i) {
			// Each row is padded with nulls to the width of the widest row.
			t.newLast(java.util.Arrays.copyOf(rows.get(i), cols));
		}
		return option != null && option.indexOf('c') != -1 ? new MemoryCursor(t) : t;
	}

	private static Object value(Cell c) {
		if (c == null) {
			return null;
		}
		// Formula cells use their cached result type, so nothing is recalculated here.
		CellType t = c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
		if (t == CellType.STRING) {
			return c.getStringCellValue();
		}
		if (t == CellType.BOOLEAN) {
			return c.getBooleanCellValue();
		}
		if (t != CellType.NUMERIC) {
			return null;
		}
		// Numeric cells with a date format become Timestamps.
		if (DateUtil.isCellDateFormatted(c)) {
			return new java.sql.Timestamp(c.getDateCellValue().getTime());
		}
		double d = c.getNumericCellValue();
		long l = (long)d;
		// Whole numbers come back as Integer or Long, others as Double: 3.0 gives 3 and 3.5 stays
		// 3.5.
		return l != d ? (Object)d : l == (int)l ? (Object)(int)l : (Object)l;
	}

	private Object export(FileObject fo, Context ctx) {
		IParam sp = param.getType() == ';' ? param.getSub(1) : null;
		Sequence seq = MemExport.exportData(param.getType() == ';' ? param.getSub(0) : param, ctx);
		Object s = sp == null ? null : sp.getLeafExpression().calculate(ctx);
		// A name ending in .xls, in any case, gets the binary HSSF format; any other name gets
		// XSSF.
		try (Workbook book = fo.getFileName().toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook()) {
			Sheet sheet = book.createSheet(s == null ? "Sheet1" : Variant.toString(s));
			CellStyle dateStyle = book.createCellStyle();
			// One style object is shared by every date cell.
			dateStyle.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			DataStruct ds = seq.dataStruct();
			int r = 0;
			// The title row holds the field names, so it needs the sequence to have a data
			// structure.
			if (option != null && option.indexOf('t') != -1 && ds != null) {
				set(sheet.createRow(r++), ds.getFieldNames(), dateStyle);
			}
			for (int i = 1, len = seq.length(); i <= len; ++i) {
				// Records write their field values in order; any other member fills a single cell.
				Object m = seq.getMem(i);
				set(sheet.createRow(r++), m instanceof Record ? ((Record)m).getFieldValues() : new Object[] {m}, dateStyle);
			}
			// The file is opened without append only after the whole sheet is built.
			try (OutputStream os = fo.getOutputStream(false)) {
				book.write(os);
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		return null;
	}

	private static void set(Row row, Object[] vals, CellStyle dateStyle) {
		for (int c = 0; c < vals.length; ++c) {
			Object v = vals[c];
			// Null values create no cell at all.
			if (v == null) {
				continue;
			}
			Cell cell = row.createCell(c);
			// All numbers are stored as doubles, the only numeric cell value type.
			if (v instanceof Number) {
				cell.setCellValue(((Number)v).doubleValue());
			} else if (v instanceof Boolean) {
				cell.setCellValue((Boolean)v);
			} else if (v instanceof java.util.Date) {
				cell.setCellValue((java.util.Date)v);
				cell.setCellStyle(dateStyle);
			} else {
				cell.setCellValue(Variant.toString(v));
			}
		}
	}
}
