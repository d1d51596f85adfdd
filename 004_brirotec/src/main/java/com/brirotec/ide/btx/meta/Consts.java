/*
 * Shared constants of the export tool: file extensions without the dot, the image resource folder,
 * the drag hint text and default name prefixes.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.ide.btx.resources.BtxMessage;

/**
 * 导出工具的常量：文件类型（不带点的扩展名）、图片路径与默认名称前缀
 */
public class Consts {
	public static final String TYPE_BTX = "btx";
	public static final String TYPE_CTX = "ctx";
	public static final String TYPE_EPT = "ept";
	public static final String IMAGE_SRC = "/com/brirotec/ide/btx/resources/";
	/**
	 * Read from the message bundle once, when this class is first loaded.
	 */
	public static final String DRAG_TIPS = BtxMessage.get().getMessage("consts.dragtips");
	public static final String EXPORTDEFINE = "ExportDefine";
	public static final String VIEWOUT = "ViewOut";
}
