/*
 * Reuses ExcelExport's export logic with an .xlsx workbook, setting colours as exact RGB instead
 * of palette matches. With a password, saveTo encrypts the workbook into an OLE container using
 * agile encryption before writing it to the file. Without one it writes plainly through the
 * parent.
 */
package com.brirotec.ide.gex.excel;

import com.brirotec.common.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;

/** ExcelExport for .xlsx files: exact colours, agile encryption for a password. */
public class ExcelXExport extends ExcelExport {
	protected Workbook newWorkbook() {
		return new XSSFWorkbook();
	}

	protected void setColor(CellStyle cs, Font f, int fore, int back) {
		((XSSFFont) f).setColor(new XSSFColor(new java.awt.Color(fore), null));
		// As in the parent, a white background is left without fill.
		if ((back & 0xffffff) == 0xffffff) {
			return;
		}
		((XSSFCellStyle) cs).setFillForegroundColor(new XSSFColor(new java.awt.Color(back), null));
		cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	public void saveTo(String filePath) throws IOException {
		if (!StringUtils.isValidString(password)) {
			super.saveTo(filePath);
			return;
		}
		try (POIFSFileSystem fs = new POIFSFileSystem()) {
			Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
			enc.confirmPassword(password);
			// Closing this stream finishes the encrypted package, so it ends before the container
			// is written out; security errors surface as IOException.
			try (OutputStream os = enc.getDataStream(fs)) {
				wb.write(os);
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
			try (OutputStream out = new FileOutputStream(filePath)) {
				fs.writeFilesystem(out);
			}
		}
	}
}
