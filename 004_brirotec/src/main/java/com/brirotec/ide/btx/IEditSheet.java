package com.brirotec.ide.btx;

/**
 * Contract for an open sheet that the frame can save, close, check for changes and title.
 */
public interface IEditSheet {
	// 保存
	boolean save();

	// 关闭
	boolean close();

	// 是否修改
	boolean isDataChanged();

	// Sheet名
	String getSheetTitle();
}
