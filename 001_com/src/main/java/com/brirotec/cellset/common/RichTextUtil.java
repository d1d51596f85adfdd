/*
 * Constants only; the zoom and rise values apply to superscript and subscript text.
 */
package com.brirotec.cellset.common;

/**
 * 富文本的常量：上下标及段落行距方式
 */
public class RichTextUtil {
	public static final byte RICH_SCRIPT_NORMAL = 0;
	public static final byte RICH_SCRIPT_SUPER = 1;
	public static final byte RICH_SCRIPT_SUB = 2;
	/**
	 * For example, a 10 pt script is drawn at 6 pt.
	 */
	public static final float RICH_SCRIPT_ZOOM = 0.6f; // 上下标字号的缩放比例
	public static final int RICH_SCRIPT_RISE = 2; // 上下标的偏移像素

	public static final byte RICH_PARA_NONE = 0;
	public static final byte RICH_PARA_SETMUL = 1; // 行距为字号的百分比
}
