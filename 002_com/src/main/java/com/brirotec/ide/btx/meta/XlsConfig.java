/*
 * Describes one Excel source for data import: a file path, a list of sheet names, a password and
 * an optional filter expression, plus static helpers that read the column and sheet names from a
 * file. Each read builds a script expression as text, stores the file path (and sheet name) in a
 * Context as parameters, and evaluates it with ExportDefine.calculate. getCursor turns the stored
 * settings into a cursor over the rows, and clone/deepClone copy the settings into another
 * instance.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 从Excel文件中导入数据，Excel配置类
 *
 */
@SuppressWarnings("serial")
public class XlsConfig extends SrcConfig {
	String fileName;
	List<String> sheets;
	String pwd;
	String select; // 选择

	/**
	 * 获取文件路径
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 设置文件路径
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 获取sheet列表
	 * 
	 * @return
	 */
	public List<String> getSheets() {
		return sheets;
	}

	/**
	 * 设置sheet列表
	 * 
	 * @param sheets
	 */
	public void setSheets(List<String> sheets) {
		this.sheets = sheets;
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public String getPwd() {
		return pwd;
	}

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * 获取选择条件
	 * 
	 * @return
	 */
	public String getSelect() {
		return select;
	}

	/**
	 * 设置选择条件
	 * 
	 * @param select
	 */
	public void setSelect(String select) {
		this.select = select;
	}

	/**
	 * 列出指定Excel文件中的列名
	 * 
	 * @param xlsFile
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public static List<String> listColNames(String xlsFile, String sheetName) throws Exception {
		// An empty list rather than null comes back for a blank path or for a result without a
		// data structure, so callers can iterate it directly.
		List<String> fieldNames = new ArrayList<String>();
		if (!StringUtils.isValidString(xlsFile))
			return fieldNames;
		Context ctx = new Context();
		ctx.setParamValue("fileName", xlsFile);
		ctx.setParamValue("sheetName", sheetName);
		StringBuffer str = new StringBuffer();
		// The path and sheet name are not spliced into the text; the expression reads them from
		// the context parameters set above.
		str.append("file(fileName).xlsopen().xlsimport@t(;sheetName,1:2)");
		String strExp = str.toString();
		Sequence seq = (Sequence) ExportDefine.calculate(strExp, ctx);
		if (seq == null || seq.dataStruct() == null) {
			return fieldNames;
		}
		// Only the field names of the result's data structure are kept; the imported rows
		// themselves are discarded.
		String[] fields = seq.dataStruct().getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i]);
		}
		return fieldNames;
	}

	/**
	 * 列出Excel中的sheet名称
	 * 
	 * @param xlsFile
	 * @return
	 * @throws Exception
	 */
	public static List<String> listSheetNames(String xlsFile) throws Exception {
		// Unlike listColNames, a blank path yields null here, and the file is passed to checkFile
		// before it is read.
		if (!StringUtils.isValidString(xlsFile))
			return null;
		checkFile(xlsFile);
		Context ctx = new Context();
		ctx.setParamValue("fileName", xlsFile);
		StringBuffer str = new StringBuffer();
		str.append("file(fileName).xlsopen().(#1)");
		String strExp = str.toString();
		Sequence seq = (Sequence) ExportDefine.calculate(strExp, ctx);
		List<String> sheetNames = new ArrayList<String>();
		// Sequence positions start at 1, so the loop runs from 1 to length inclusive; each element
		// is cast to String.
		for (int i = 1; i <= seq.length(); i++) {
			sheetNames.add((String) seq.get(i));
		}
		return sheetNames;
	}

	/**
	 * 获取Excel游标
	 * 
	 * @param ctx 运行上下文
	 */
	public ICursor getCursor(Context ctx) throws Exception {
		checkFile(fileName);
		ctx.setParamValue("fileName", fileName);
		// The test is case-insensitive, so "DATA.XLS" counts as .xls; any other extension, such as
		// .xlsx, takes the other branch.
		boolean isxls = fileName.toLowerCase().endsWith(".xls");
		StringBuffer str = new StringBuffer();
		str.append("file(fileName).xlsimport@t");
		// For files that are not .xls an extra "c" option is appended, and no .cursor() call is
		// added at the end.
		if (!isxls)
			str.append("c");
		// Only the first sheet in the list is read; sheets must be non-null and non-empty or this
		// line throws.
		String sheet = sheets.get(0);
		str.append("(;\"" + sheet + "\")");
		// The filter text is appended unchanged inside .select(...), so it must itself be a valid
		// expression.
		if (StringUtils.isValidString(select)) {
			str.append(".select(");
			str.append(select);
			str.append(")");
		}
		if (isxls)
			str.append(".cursor()");
		String strExp = str.toString();
		return (ICursor) ExportDefine.calculate(strExp, ctx);
	}

	/**
	 * 将本类的成员复制到目标对象中
	 * 
	 * @param xc 目标对象
	 */
	public void clone(XlsConfig xc) {
		super.clone(xc);
		xc.setFileName(fileName);
		// The list reference is handed over, so the copy and this object share one sheets list.
		xc.setSheets(sheets);
		xc.setPwd(pwd);
		xc.setSelect(select);
	}

	/**
	 * 创建本类对象的深度克隆
	 */
	public Object deepClone() {
		XlsConfig xc = new XlsConfig();
		clone(xc);
		return xc;
	}
}
