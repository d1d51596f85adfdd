/*
 * Describes a group-table (ctx file) source and turns it into a cursor over its base table. The
 * file is opened as a group table and checked against the password when one is set. When a select
 * expression is also set, it is evaluated as a filter over that cursor. Cloning copies the
 * superclass state first, then these three fields.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dw.GroupTable;

import java.io.File;

/**
 * 组表（ctx文件）数据源：文件名、密码与过滤表达式，读取基表
 */
public class BCtxConfig extends SrcConfig {
	String fileName;
	String pwd;
	String select;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public ICursor getCursor(Context ctx) throws Exception {
		// Fails early, before the file is opened, when the path does not pass the check.
		checkFile(fileName);
		GroupTable gt = GroupTable.createGroupTable(new File(fileName), ctx);
		// When no password is set, the check is skipped.
		if (StringUtils.isValidString(pwd)) {
			gt.checkPassword(pwd);
		}
		ICursor cs = gt.getBaseTable().cursor();
		if (!StringUtils.isValidString(select)) {
			return cs;
		}
		// The cursor is bound to the parameter cs so the expression text can refer to it; for
		// example, select x>5 becomes cs.select(x>5).
		ctx.setParamValue("cs", cs);
		return (ICursor) ExportDefine.calculate("cs.select(" + select + ")", ctx);
	}

	/** The base table's structure, with its primary key. */
	public DataStruct getOriginalDataStruct(Context ctx) {
		try {
			return GroupTable.createGroupTable(new File(fileName), ctx).getBaseTable().getDataStruct();
		} catch (Exception e) {
			throw new com.brirotec.common.RQException(e.getMessage(), e);
		}
	}

	/**
	 * Fills the given bc rather than creating one, so deepClone and callers that own an object can
	 * both use it.
	 */
	public void clone(BCtxConfig bc) {
		super.clone(bc);
		bc.setFileName(fileName);
		bc.setPwd(pwd);
		bc.setSelect(select);
	}

	public Object deepClone() {
		BCtxConfig bc = new BCtxConfig();
		clone(bc);
		return bc;
	}
}
