/*
 * Renders a CalcCellSet as an HTML table and saves it as a page along with its graphs.
 * generateHtml makes two passes over the grid. The first builds one CSS class per distinct cell
 * style. The second emits a fixed-layout table whose columns, rows and cells use those styles and
 * class names. save wraps that fragment in a page body and adds each graph as an absolutely
 * positioned block. The EsCalcParser created in the constructor answers every visibility, size and
 * merge query.
 */
package com.brirotec.web.view.escalc;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.cellset.graph.StatisticGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportHtml {

	private CalcCellSet ccs;
	private EsCalcParser parser;
	private Map dispMap;

	public ExportHtml(CalcCellSet ccs, Map dispValueMap) {
		this.ccs = ccs;
		parser = new EsCalcParser(ccs);
		dispMap = dispValueMap;
	}

	private void append(StringBuffer sb, String s) {
		sb.append(s);
	}

	public String generateHtml() {
		int rows = ccs.getRowCount();
		int cols = ccs.getColCount();
		HtmlCell cell = null;
		HashMap styles = new HashMap();
		HashMap cellStyleNames = new HashMap();
		StringBuffer sb = new StringBuffer();
		String style, value, key, styleKey;
		append(sb, "<style>\n");
		for (int r = 1; r <= rows; r++) {
			for (int c = 1; c <= cols; c++) {
				// Only the top-left cell of a merged region gets a class. Covered cells have no
				// entry in cellStyleNames, so the table pass must skip them the same way before
				// its lookup.
				if (parser.isMerged(r, c)
						&& !parser.isMergedFirstCell(r, c, false)) {
					continue;
				}
				cell = new HtmlCell(parser, r, c, dispMap);
				style = cell.getStyle();
				styleKey = "grid" + r + "_" + c;
				// reuse the class of an identical style already emitted
				if (styles.containsValue(style)) {
					Iterator it = styles.keySet().iterator();
					while (it.hasNext()) {
						key = (String) it.next();
						value = (String) styles.get(key);
						if (value.equals(style)) {
							styleKey = key;
							break;
						}
					}
				} else {
					styles.put(styleKey, style);
					append(sb, "	." + styleKey + " {" + style + " }\n");
				}
				cellStyleNames.put(r + "_" + c, styleKey);
			}
		}
		append(sb, "</style>\n");
		append(sb, "<table cellSpacing=0 cellPadding=0");

		// style
		int w = 0;
		// Row 0 stands for the whole column here and at the col elements below. Column 0 plays the
		// same role for rows.
		for (int c = 1; c <= cols; c++) {
			int mw = parser.getMergedWidth(0, c, false);
			w += mw;
		}
		append(sb, " style=\"width:" + w + "px");
		append(sb, ";table-layout:fixed;border-collapse:collapse\">\n");

		// col
		append(sb, "	<colgroup>\n");
		for (int c = 1; c <= cols; c++) {
			if (!parser.isColVisible(c)) {
				continue;
			}
			cell = new HtmlCell(parser, 0, c, dispMap);
			append(sb, "		<col style=\"" + cell.getStyle());
			append(sb, "\"></col>\n");
		}
		append(sb, "	</colgroup>\n");

		// tr
		StringBuffer sbRow = new StringBuffer();
		for (int r = 1; r <= rows; r++) {
			if (!parser.isRowVisible(r)) {
				continue;
			}
			cell = new HtmlCell(parser, r, 0, dispMap);
			sbRow.append("	<tr");
			sbRow.append(" height=").append(parser.getRowHeight(r)).append(" style=\"").append(cell.getStyle());
			sbRow.append("\">\n");

			// td
			for (int c = 1; c <= cols; c++) {
				if (!parser.isColVisible(c)) {
					continue;
				}

				int width = parser.getColWidth(c);
				int height = parser.getRowHeight(r);
				cell = new HtmlCell(parser, r, c, dispMap);

				if (parser.isMerged(r, c)) {
					if (!parser.isMergedFirstCell(r, c, false))
						continue;
					sbRow.append("		<td");
					int colSpan = parser.getColSpan(r, c, false);
					int rowSpan = parser.getRowSpan(r, c, false);
					if (rowSpan > 1) {
						sbRow.append(" rowSpan=").append(rowSpan);
						height = parser.getMergedHeight(r, c, false);
					}
					if (colSpan > 1) {
						sbRow.append(" colSpan=").append(colSpan);
						width = parser.getMergedWidth(r, c, false);
					}
				} else {
					sbRow.append("		<td");
				}
				sbRow.append(" class=\"").append(cellStyleNames.get(r + "_" + c).toString()).append("\"");
				sbRow.append(">");
				// An invisible cell still emits an empty td, which keeps the column count of the
				// row intact.
				if (ccs.getCalcCell(r, c).isVisible()) {
					String link;
					link = cell.getLink();
					// The anchor is added only for a non-blank link, and the same test closes it
					// after the text.
					if (link != null && link.trim().length() > 0) {
						sbRow.append("<a href=\"").append(link).append("\"");
						sbRow.append(">");
					}
					String text = cell.getText();
					sbRow.append(text);
					if (link != null && link.trim().length() > 0) {
						sbRow.append("</a>");
					}
				}
				sbRow.append("</td>\n");
			}
			sbRow.append("	</tr>\n");
			append(sb, sbRow.toString());
			// The row buffer is reused, so it is cleared after each row is copied out.
			sbRow.setLength(0);
		}
		append(sb, "</table>");

		return sb.toString();
	}

	public void save(String fileName) throws Exception {
		PrintWriter pw = null;
		try {
			String html = generateHtml();

			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					fileName)));
			pw.println("<html><body leftMargin=10 topMargin=10>");
			pw.println(html);

			// 图形
			List list = ccs.getGraphList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					GraphProperty gp = (GraphProperty) list.get(i);
					byte[] b = StatisticGraph.calcImage(ccs, gp);
					int X = gp.getX();
					int Y = gp.getY();
					int W = gp.getW();
					int H = gp.getH();
					// The 10 px offset matches the body margins of 10 written at the top of the
					// page.
					pw.println("<div style=\"position:absolute;left:" + (X + 10)
							+ "px;top:" + (Y + 10) + "px;\">");
					byte format = gp.getImageFormat();
					if (format == GraphProperty.IMAGE_SVG) {
						// SVG is written inline with its own viewBox and size
						String svg = new String(b);
						// Everything up to and including "<svg " is dropped and a new opening with
						// the graph's size is prepended. The graph's own attributes then follow
						// the new ones inside the same tag.
						int p = svg.indexOf("<svg ");
						svg = svg.substring(p + 5);
						svg = "<svg viewBox=\"0,0," + W + "," + H + "\" width=\""
								+ W + "\" height=\"" + H + "\" " + svg;
						pw.println(svg);
					} else {
						File f = new File(fileName);
						String ppath = f.getParent();
						String name = f.getName();
						// Images go into a folder named after the whole file name. For example,
						// report.html gives report.html_files/pic0.png, which the img tag
						// references relative to the page.
						String newPath = ppath + File.separator + name + "_files";
						String fname = "pic" + i;
						if (format == GraphProperty.IMAGE_GIF) {
							fname += ".gif";
						} else if (format == GraphProperty.IMAGE_JPG) {
							fname += ".jpg";
						} else if (format == GraphProperty.IMAGE_PNG) {
							fname += ".png";
						}
						File pf = new File(newPath, fname);
						FileOutputStream out = null;
						try {
							try {
								// A failed mkdirs is ignored. Writing the image then fails at the
								// FileOutputStream instead.
								new File(newPath).mkdirs();
							} catch (Exception x) {
							}
							out = new FileOutputStream(pf);
							out.write(b);
							out.flush();
						} finally {
							try {
								out.close();
							} catch (Exception x) {
							}
						}
						pw.println("<img src=\"" + name + "_files/" + fname
								+ "\" width=" + W + " height=" + H + " border=no>");
					}
					pw.println("</div>");
				}
			}

			pw.println("</body></html>");
			pw.flush();
		} finally {
			try {
				// pw is null if generateHtml threw, and the resulting exception is swallowed here
				// with any close error.
				pw.close();
			} catch (Exception x) {
			}
		}
	}

}
