/*
 * Renders a result set as a bordered HTML table. It writes one header row of encoded column names,
 * then one row per record. Cells alternate between the content1 and content2 classes and are
 * right-aligned when the value is numeric. Each non-null value's rendered text passes through
 * HtmlEncoder.encode, and null values become empty cells.
 */
package com.brirotec.web.demo;

import com.ralbetix.jdbc.ResultSet;
import com.ralbetix.jdbc.ResultSetMetaData;
import com.brirotec.ide.common.GM;

public class HtmlTable {
	private ResultSet rs;

	public HtmlTable(ResultSet rs) {
		this.rs = rs;
	}

	public String generateHtml() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<table cellSpacing=0 cellPadding=3 border=1 "
				+ "width=100% style='border-collapse: collapse'>\n");

		ResultSetMetaData rsmd = (ResultSetMetaData) rs.getMetaData();
		int cols = rsmd.getColumnCount();

		// 显示表头
		sb.append("<tr height=22>\n");
		for (int i = 1; i <= cols; i++) {
			sb.append("<td class=header width=60>");
			sb.append(HtmlEncoder.encode(rsmd.getColumnName(i)));
			sb.append("</td>\n");
		}
		sb.append("</tr>\n");

		int row = 0;
		while (rs.next()) {
			sb.append("<tr height=22>\n");
			// row starts at 0, so the first data row gets content1, the second content2, and the
			// third content1 again.
			String className = "content" + (row % 2 + 1);
			row++;
			for (int col = 1; col <= cols; col++) {
				Object oValue = rs.getObject(col);
				sb.append("<td class=").append(className);
				
				if (oValue instanceof Number) {
					sb.append(" style=\"text-align: right\"");
				}
				
				sb.append("><nobr>");
				String cellValue = "";
				if (oValue != null)
					cellValue = GM.renderValueText(oValue);

				sb
						.append(HtmlEncoder
								.encode(cellValue));
				sb.append("</nobr></td>\n");
			}
			sb.append("</tr>\n");
		}

		sb.append("</table>");
		return sb.toString();
	}

}
