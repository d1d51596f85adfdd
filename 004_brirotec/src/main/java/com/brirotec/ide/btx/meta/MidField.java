/*
 * Saved through ExportConfig.json. ExportDefine.getCursor looks the instance up by dispName in
 * each joined row, and renaming a source rewrites dispName through ExportConfig.renameSrcName.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;

/**
 * 中间字段：关联结果中名为midName的列，取自显示名为dispName的数据源实例的srcField字段
 */
public class MidField implements IJSONObject, org.json.JSONString {
	String midName;
	String dispName;
	String srcField;

	public String getMidName() {
		return midName;
	}

	public void setMidName(String midName) {
		this.midName = midName;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getSrcField() {
		return srcField;
	}

	public void setSrcField(String srcField) {
		this.srcField = srcField;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
