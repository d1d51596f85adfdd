/*
 * Turns a GraphProperty into a picture. drawGraph pulls the chart's records from the calculated
 * cell set, chooses a drawer by type, fills a GraphParam and lets the drawer paint, optionally
 * appending HTML area tags. draw places and scales the result on a caller's Graphics2D, while
 * calcImage paints onto a white image and encodes it as bytes.
 */
package com.brirotec.cellset.graph;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.graph.draw.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * 按统计图属性从格子集取值并画图
 */
public class StatisticGraph {
	/**
	 * 在g上画图，位置为图的坐标乘以scale再减去偏移，border为真时画外框
	 */
	public static void draw(Graphics2D g, CalcCellSet cs, GraphProperty gp, boolean border,
			double scale, int xOffset, int yOffset) {
		// All work is done on a copy, so the translate, scale and clip never leak back to the
		// caller's graphics; the copy is disposed in finally.
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			// The offset is computed in scaled pixels, e.g. x=100, scale=1.5, xOffset=20
			// translates by 130. After scaling, the drawer works in the chart's own unscaled
			// units, clipped to w×h.
			g2.translate((int)(gp.getX() * scale) - xOffset, (int)(gp.getY() * scale) - yOffset);
			g2.scale(scale, scale);
			g2.clipRect(0, 0, gp.getW(), gp.getH());
			drawGraph(g2, cs, gp, null);
			if (border) {
				g2.setColor(Color.gray);
				// Subtracting 1 keeps the right and bottom edges inside the clip rectangle.
				g2.drawRect(0, 0, gp.getW() - 1, gp.getH() - 1);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * 生成图片，格式为1时jpg，2时gif，5时svg（内嵌png），否则png
	 */
	public static byte[] calcImage(CalcCellSet cs, GraphProperty gp) throws IOException {
		// The image is RGB without alpha, so it is filled white first to give the chart a
		// background.
		BufferedImage img = new BufferedImage(gp.getW(), gp.getH(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, gp.getW(), gp.getH());
		drawGraph(g, cs, gp, null);
		g.dispose();

		byte format = gp.getImageFormat();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Format 5 also encodes PNG here; those bytes are then embedded below as a base64 data URI
		// inside a minimal SVG.
		ImageIO.write(img, format == 1 ? "jpg" : format == 2 ? "gif" : "png", out);
		if (format != 5) {
			return out.toByteArray();
		}

		String size = "width=\"" + gp.getW() + "\" height=\"" + gp.getH() + "\"";
		return ("<svg xmlns=\"http://www.w3.org/2000/svg\" " + size + "><image " + size
			+ " href=\"data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
			+ "\"/></svg>").getBytes("UTF-8");
	}

	/**
	 * 画图，sb不为空时往里加HTML热区
	 */
	public static void drawGraph(Graphics2D g, CalcCellSet cs, GraphProperty gp, StringBuffer sb) {
		byte type = gp.getType();
		// Any type code not listed falls through to DrawCol.
		DrawBase db = type == GraphProperty.TYPE_COL3D ? new DrawCol3D() : type == GraphProperty.TYPE_COL3DOBJ ?
				new DrawCol3DObj()
			: type == GraphProperty.TYPE_LINE ? new DrawLine() : type == GraphProperty.TYPE_DOT ? new DrawDot()
			: type == GraphProperty.TYPE_PIE3DOBJ ? new DrawPie3DObj() : new DrawCol();
		ExtGraphProperty egp = new ExtGraphProperty(gp, cs.getGraphValues(gp));
		GraphParam p = new GraphParam(g);
		p.graphWidth = gp.getW();
		p.graphHeight = gp.getH();
		p.title = gp.getTitle();
		p.setLineThick(gp.getLineThick());
		// minValue starts from GraphParam's default of 0, so it ends as the smaller of 0 and the
		// least non-null value. For example, values 5 and -3 give -3. DrawBase.createCoorValue
		// overwrites it if the drawer calls that.
		for (ExtGraphCategory ec : egp.categories) {
			for (int i = 0; i < egp.serNames().size(); ++i) {
				ExtGraphSery sery = ec.getExtGraphSery(egp.serNames().get(i));
				if (!sery.isNull()) {
					p.minValue = Math.min(p.minValue, sery.getValue());
				}
			}
		}

		p.serNames = egp.serNames();
		p.serNum = p.serNames.size();
		p.catNum = egp.categories.size();
		p.isMultiSeries = p.serNum > 1;
		// The drawer reads g, gp and egp during draw, so all three must be set before the call.
		db.g = g;
		db.gp = p;
		db.egp = egp;
		db.draw(sb);
	}
}
