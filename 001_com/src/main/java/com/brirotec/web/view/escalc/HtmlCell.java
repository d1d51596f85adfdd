/*
 * Builds the CSS, text and link for one cell of an HTML table, reading everything from an
 * EsCalcParser at the cell's row and column; dispMap is only passed on to AppUtil when the text is
 * formatted. Header positions get just a width or a height, and body cells get the full font,
 * color, alignment, wrap and border style.
 */
package com.brirotec.web.view.escalc;

import com.brirotec.app.common.AppUtil;
import com.brirotec.web.demo.HtmlEncoder;

import java.util.Map;

/** One cell of an HTML export: its CSS style, shown text and link. Row 0 stands for a column, column 0 for a row. */
public class HtmlCell {
	private static final String[] LINES = { "none", "solid", "dashed", "dotted", "double", "dashed" };
	private static final String[] HALIGN = { "left", "left", "center", "center", "right" };
	private EsCalcParser parser;
	private int row, col;
	private Map dispMap;

	public HtmlCell(EsCalcParser parser, int row, int col, Map dispMap) {
		this.parser = parser;
		this.row = row;
		this.col = col;
		this.dispMap = dispMap;
	}

	public String getStyle() {
		if (row == 0) {
			return "width:" + parser.getColWidth(col) + "px";
		}
		if (col == 0) {
			return "height:" + parser.getRowHeight(row) + "px";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("font-family:").append(parser.getFontName(row,
				col)).append(";font-size:").append(parser.getFontSize(row, col)).append("px");
		if (parser.isBold(row, col)) {
			sb.append(";font-weight:bold");
		}
		if (parser.isItalic(row, col)) {
			sb.append(";font-style:italic");
		}
		if (parser.isUnderline(row, col)) {
			sb.append(";text-decoration:underline");
		}
		sb.append(";color:").append(color(parser.getForeColor(row, col).getRGB()));
		sb.append(";background-color:").append(color(parser.getBackColor(row, col).getRGB()));
		byte h = parser.getHAlign(row, col), v = parser.getVAlign(row, col);
		// Alignment codes outside 0-4 fall back to left; for example, 2 gives center and 4 gives
		// right.
		sb.append(";text-align:").append(HALIGN[h >= 0 && h < 5 ? h : 0]);
		// Only 8 and 32 are mapped; any other vertical code renders as middle.
		sb.append(";vertical-align:").append(v == 8 ? "top" : v == 32 ? "bottom" : "middle");
		if (parser.getIndent(row, col) > 0) {
			sb.append(";text-indent:").append(parser.getIndent(row, col)).append("px");
		}
		if (!parser.isTextWrap(row, col)) {
			sb.append(";white-space:nowrap");
		}
		sb.append(";overflow:hidden");
		border(sb, "left", parser.getLBStyle(row, col), parser.getLBWidth(row, col), parser.getLBColor(row, col));
		border(sb, "right", parser.getRBStyle(row, col), parser.getRBWidth(row, col), parser.getRBColor(row, col));
		border(sb, "top", parser.getTBStyle(row, col), parser.getTBWidth(row, col), parser.getTBColor(row, col));
		border(sb, "bottom", parser.getBBStyle(row, col), parser.getBBWidth(row, col), parser.getBBColor(row, col));
		return sb.toString();
	}

	private static void border(StringBuffer sb, String side, byte style, float width, int color) {
		// Styles of 0 and below, or 6 and above, draw no border. Style 4, double, is fixed at 3px,
		// and other widths round with a floor of 1, so 0.4 becomes 1px and 1.6 becomes 2px.
		if (style <= 0 || style >= LINES.length) {
			return;
		}
		int w = style == 4 ? 3 : Math.max(1, Math.round(width));
		sb.append(";border-").append(side).append(':').append(w).append("px ")
				.append(LINES[style]).append(' ').append(color(color));
	}

	private static String color(int c) {
		// An alpha of 0 gives transparent; otherwise the alpha is dropped, so 0xFF336699 gives
		// #336699.
		return (c >>> 24) == 0 ? "transparent" : String.format("#%06x", c & 0xffffff);
	}

	/** The shown text (code-table text when the cell has one), escaped; a blank cell gives a space. */
	public String getText() {
		String s = AppUtil.getCellDispValue(parser.getCell(row, col), dispMap);
		if (s == null || s.length() == 0) {
			return "&nbsp;";
		}
		// Newlines become <br> only after encoding, so the inserted tags are not escaped
		// themselves.
		return HtmlEncoder.encode(s).replace("\n", "<br>");
	}

	public String getLink() {
		return parser.getHyperlink(row, col);
	}
}
