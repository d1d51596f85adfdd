/*
 * Opens Excel 2007+ (.xlsx) workbooks for the shared import logic in ExcelImport, which calls open
 * and then reads the returned Workbook.
 */
package com.brirotec.ide.gex.excel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** ExcelImport for .xlsx files. */
public class ExcelXImport extends ExcelImport {
	/**
	 * The stream is handed straight to XSSFWorkbook; the caller keeps ownership of it and must
	 * close it.
	 */
	protected Workbook open(InputStream in) throws IOException {
		return new XSSFWorkbook(in);
	}
}
