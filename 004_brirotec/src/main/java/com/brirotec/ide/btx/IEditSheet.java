package com.brirotec.ide.btx;

/**
 * Contract for an open sheet that the frame can save, close, check for changes and title.
 */
public interface IEditSheet {
	// 保存
	boolean save();

	// 另存为
	boolean saveAs();

	// 关闭
	boolean close();

	// 是否修改
	boolean isDataChanged();

	// Sheet名
	String getSheetTitle();

	// 是否在编辑导出视图（预览、执行可用）
	default boolean isViewOutStatus() {
		return false;
	}
}
