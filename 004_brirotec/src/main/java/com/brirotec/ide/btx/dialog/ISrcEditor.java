/*
 * Contract of the source editing dialogs: load a source config, return the edited one and report
 * the chosen option.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.ide.btx.meta.SrcConfig;

/**
 * 数据源编辑对话框的共同接口
 */
public interface ISrcEditor {
	void setConfig(SrcConfig sc);

	SrcConfig getConfig();

	int getOption();

	/** The source name follows the chosen file or table until the user types one. */
	void setDefaultName();
}
