/*
 * Base for chart drawers. It holds the graphics, a GraphParam of layout state and the
 * ExtGraphProperty data, all set by StatisticGraph.drawGraph before draw runs. The helpers mutate
 * that GraphParam: initGraphInset resets the margins, the title, legend and keepGraphSpace grow
 * them, and createCoorValue fills the ticks that keepGraphSpace and getCoorPoint read. When a
 * StringBuffer is given, the htmlLink methods append image-map areas with escaped tooltip text,
 * and labels queued in labelList are painted last by outLabels.
 */
package com.brirotec.cellset.graph.draw;

import com.brirotec.common.StringUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 各种统计图的基类：边距、图例、标题、坐标刻度、网格及基本的画图方法。
 * 子类的draw依次调用这些方法，sb不为空时生成HTML热区
 */
public abstract class DrawBase {
	public static final int VALUE_RADIUS = 3; // 数据点的半径
	/**
	 * Ten series colours, reused cyclically.
	 */
	private static final int []COLORS = {0x4f81bd, 0xc0504d, 0x9bbb59, 0x8064a2, 0x4bacc6, 0xf79646,
		0x2c4d75, 0x772c2a, 0x5f7530, 0x4d3b62};

	public Graphics2D g;
	public GraphParam gp;
	public ExtGraphProperty egp;
	protected ArrayList<ValueLabel> labelList = new ArrayList<ValueLabel>();

	public abstract void draw(StringBuffer sb);

	public Color getColor(int i) {
		// abs and modulo map any index into the table; for example, 12 gives the third colour and
		// -1 gives the second.
		return new Color(COLORS[Math.abs(i) % COLORS.length]);
	}

	protected void initGraphInset() {
		gp.leftInset = gp.rightInset = gp.topInset = gp.bottomInset = 10;
	}

	// 坐标从含0的最小值起，按整齐的步长分成tickNum格
	protected void createCoorValue() {
		// Both bounds start at 0, so the axis always includes zero, and null values are skipped.
		double min = 0, max = 0;
		for (ExtGraphCategory ec : egp.categories) {
			for (String s : gp.serNames) {
				ExtGraphSery sery = ec.getExtGraphSery(s);
				if (!sery.isNull()) {
					min = Math.min(min, sery.getValue());
					max = Math.max(max, sery.getValue());
				}
			}
		}

		// Worked example with values -3..7 and tickNum 5: raw=2, so the step starts at 1 and
		// becomes 2. Then k0=floor(-1.5)=-2 and tickNum=ceil(3.5+2)=6, giving ticks -4,-2,…,8.
		double raw = (max - min) / gp.tickNum;
		// When every value is zero, raw is 0 and step is 1, so the axis runs 0..1 with a single
		// tick interval.
		double step = raw <= 0 ? 1 : Math.pow(10, Math.floor(Math.log10(raw)));
		step *= raw <= step ? 1 : raw <= 2 * step ? 2 : raw <= 5 * step ? 5 : 10;
		long k0 = (long)Math.floor(min / step);
		// The requested tickNum only sizes the step; it is replaced here by the number of steps
		// actually needed to reach max.
		gp.tickNum = Math.max(1, (int)Math.ceil(max / step - k0));
		gp.baseValue = 0;
		gp.minValue = k0 * step;
		// maxValue is set to the span of the axis, not its top value; in the example above it is
		// 12 while the top tick is 8.
		gp.maxValue = gp.tickNum * step;
		gp.coorScale = 1;
		gp.coorValue.clear();
		for (int i = 0; i <= gp.tickNum; ++i) {
			gp.coorValue.add((k0 + i) * step);
		}
	}

	// 图例在右边，多系列时列系列，否则列分类
	protected void drawLegend(StringBuffer sb) {
		ArrayList<String> names = new ArrayList<String>();
		// Pie charts always list categories, even when there are several series.
		if (gp.isMultiSeries && !(this instanceof DrawPie3DObj)) {
			names.addAll(gp.serNames);
		} else {
			for (ExtGraphCategory ec : egp.categories) {
				names.add(ec.getNameString());
			}
		}

		int w = 0, h = gp.GFV_LEGEND.height();
		for (String s : names) {
			w = Math.max(w, gp.GFV_LEGEND.width(s));
		}
		// The box is the widest name plus a swatch of text-height width plus 12 pixels of padding,
		// and is one text line high per name plus 8.
		int boxW = w + h + 12, boxH = names.size() * h + 8;
		// The box is placed against the current right inset and centred vertically, so drawLegend
		// must run after initGraphInset.
		int x = gp.graphWidth - gp.rightInset - boxW;
		int y = (gp.graphHeight - boxH) / 2;
		drawRect(x, y, boxW, boxH, egp.getAxisColor(4));
		for (int i = 0; i < names.size(); ++i) {
			int ty = y + 4 + i * h;
			g.setColor(getColor(i));
			g.fillRect(x + 4, ty + 2, h - 4, h - 4);
			gp.GFV_LEGEND.outText(x + h + 6, ty + h / 2, names.get(i));
		}

		// Reserves the legend width plus a 10-pixel gap, so the plot area laid out afterwards
		// excludes it.
		gp.rightInset += boxW + 10;
	}

	protected void drawTitle() {
		if (StringUtils.isValidString(gp.title)) {
			// The title is centred horizontally with its top at the current top inset, and the
			// inset then moves below it.
			gp.GFV_TITLE.outText(gp.graphWidth / 2, gp.topInset, gp.title);
			gp.topInset += gp.GFV_TITLE.height() + 5;
		}
	}

	// 坐标轴没有标题，无需画
	protected void drawLabel() {
	}

	// 给坐标值和分类名留出位置
	protected void keepGraphSpace() {
		// Reads coorValue, so createCoorValue must have run first. The left margin fits the widest
		// formatted tick label plus the tick mark.
		int w = 0;
		for (Number n : gp.coorValue) {
			w = Math.max(w, gp.GFV_YLABEL.width(getFormattedValue(n.doubleValue())));
		}
		gp.leftInset += w + gp.tickLen + 4;
		gp.bottomInset += gp.GFV_XLABEL.height() + gp.tickLen;
	}

	// 标注数值时在顶部留出文字的高度
	protected void adjustCoorInset() {
		if (gp.dispValueOntop) {
			gp.topInset += gp.GFV_VALUE.height();
		}
	}

	// 前立面的两条坐标轴、后立面的边框及连接两者的深度线
	protected void drawGraphRect() {
		java.awt.Rectangle r1 = gp.gRect1, r2 = gp.gRect2;
		drawRect(r2.x, r2.y, r2.width, r2.height, gp.gridColor);
		if (r1.x != r2.x || r1.y != r2.y) {
			drawLine(r1.x, r1.y, r2.x, r2.y, gp.gridColor);
			drawLine(r1.x, r1.y + r1.height, r2.x, r2.y + r2.height, gp.gridColor);
			drawLine(r1.x + r1.width, r1.y + r1.height, r2.x + r2.width, r2.y + r2.height, gp.gridColor);
		}

		drawLine(r1.x, r1.y, r1.x, r1.y + r1.height, egp.getAxisColor(1));
		drawLine(r1.x, r1.y + r1.height, r1.x + r1.width, r1.y + r1.height, egp.getAxisColor(1));
	}

	// 第i条刻度的网格线及刻度线，step为每格的像素
	protected void drawGridLine(double step, int i) {
		// Both y values count up from the bottom of their rectangle, i steps of step pixels each;
		// gRect1 is the front face and gRect2 the back.
		int y1 = (int)(gp.gRect1.y + gp.gRect1.height - i * step);
		int y2 = (int)(gp.gRect2.y + gp.gRect2.height - i * step);
		drawLine(gp.gRect2.x, y2, gp.gRect2.x + gp.gRect2.width, y2, gp.gridColor);
		// The depth connector is drawn only when the front and back faces differ, that is, for 3D
		// charts.
		if (gp.gRect1.x != gp.gRect2.x) {
			drawLine(gp.gRect1.x, y1, gp.gRect2.x, y2, gp.gridColor);
		}
		drawLine(gp.gRect1.x - gp.tickLen, y1, gp.gRect1.x, y1, egp.getAxisColor(1));
	}

	// 没有设置警戒线
	protected void drawWarnLine() {
	}

	public String getFormattedValue(double v) {
		return getFormattedValue(v, gp.dataMarkFormat);
	}

	public String getFormattedValue(double v, String format) {
		// Blank formats fall back to a grouped pattern with up to two decimals, e.g. 1234.5
		// becomes 1,234.5 in the default locale.
		return new DecimalFormat(StringUtils.isValidString(format) ? format : "#,##0.##").format(v);
	}

	// 值为value的刻度在纵轴上的位置，不是刻度值时返回null
	public Point getCoorPoint(double value) {
		for (int i = 0; i <= gp.tickNum; i++) {
			// Matching uses exact double equality, so only values taken from coorValue itself are
			// found.
			if (gp.coorValue.get(i).doubleValue() == value) {
				// Integer arithmetic: i*height is computed before dividing by tickNum, which
				// limits rounding drift.
				return new Point(gp.gRect1.x - gp.tickLen, gp.gRect1.y + gp.gRect1.height - i * gp.gRect1.height / gp.tickNum);
			}
		}

		return null;
	}

	protected String getDispValue(ExtGraphSery sery) {
		return getFormattedValue(sery.getValue());
	}

	protected void drawLine(int x1, int y1, int x2, int y2, Color c) {
		g.setColor(c);
		g.drawLine(x1, y1, x2, y2);
	}

	// 用当前颜色画线，有一端为空时不画
	protected void drawLine(Point p1, Point p2) {
		// getCoorPoint returns null for values that are not ticks, and such lines are skipped.
		if (p1 == null || p2 == null) {
			return;
		}
		// A line thickness of 0 or less produces no stroke, and then nothing is drawn.
		BasicStroke stroke = getLineStroke(1, gp.getLineThick());
		if (stroke == null) {
			return;
		}
		// The previous stroke is restored so that later drawing is unaffected.
		java.awt.Stroke old = g.getStroke();
		g.setStroke(stroke);
		g.drawLine(p1.x, p1.y, p2.x, p2.y);
		g.setStroke(old);
	}

	protected void drawRect(int x, int y, int w, int h, Color c) {
		g.setColor(c);
		g.drawRect(x, y, w, h);
	}

	protected void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	protected void drawPolygon(int []xs, int []ys, int n, Color c) {
		g.setColor(c);
		g.drawPolygon(xs, ys, n);
	}

	protected void drawArc(int x, int y, int w, int h, int start, int extent, Color c) {
		g.setColor(c);
		g.drawArc(x, y, w, h, start, extent);
	}

	public void setPaint(int x, int y, int w, int h, int colorIdx, boolean gradient) {
		setPaint(x, y, w, h, getColor(colorIdx), gradient);
	}

	// gradient为真且设置了渐变色时从左到右由亮变暗
	public void setPaint(int x, int y, int w, int h, Color c, boolean gradient) {
		// The gradient runs horizontally across the width, from brighter at x to darker at x+w.
		if (gradient && egp.isGradientColor()) {
			g.setPaint(new GradientPaint(x, y, c.brighter(), x + w, y, c.darker()));
		} else {
			g.setColor(c);
		}
	}

	/**
	 * 立体柱：前面在x+offset处，高度为负时向下，深度向右上
	 */
	protected void drawRectCube(int x, int w, int h, int depth, int offset, int colorIdx,
			StringBuffer sb, String catName, ExtGraphSery sery) {
		// offset moves the front face right by offset and its base up by offset from
		// valueBaseLine.
		int fx = x + offset, base = gp.valueBaseLine - offset;
		// A negative height hangs below the base. For example, base 200 with h=-20 gives top 200
		// and height 20, while h=30 gives top 170.
		int hh = Math.abs(h), top = h >= 0 ? base - h : base;
		Color c = getColor(colorIdx);
		// The top face and the right side face are parallelograms shifted by depth up and to the
		// right.
		int []tx = {fx, fx + depth, fx + w + depth, fx + w}, ty = {top, top - depth, top - depth, top};
		int []sx = {fx + w, fx + w + depth, fx + w + depth, fx + w}, sy = {top, top - depth, top + hh - depth, top + hh};
		// The side faces are filled before the front, so the front rectangle overlaps their shared
		// edges.
		g.setColor(c.brighter());
		g.fillPolygon(tx, ty, 4);
		g.setColor(c.darker());
		g.fillPolygon(sx, sy, 4);
		setPaint(fx, top, w, hh, c, true);
		fillRect(fx, top, w, hh);
		drawRect(fx, top, w, hh, egp.getAxisColor(5));
		drawPolygon(tx, ty, 4, egp.getAxisColor(5));
		drawPolygon(sx, sy, 4, egp.getAxisColor(5));
		// The hot area covers only the front face.
		htmlLink(fx, top, w, hh, sb, catName, sery);
	}

	protected void htmlLink(int x, int y, int w, int h, StringBuffer sb, String catName, ExtGraphSery sery) {
		if (sb != null) {
			appendArea(sb, "rect", x + "," + y + "," + (x + w) + "," + (y + h), catName, sery);
		}
	}

	// 形状减去内部的部分作为多边形热区
	protected void htmlLink(Shape shape, StringBuffer sb, String catName, ExtGraphSery sery, Shape inner) {
		if (sb == null) {
			return;
		}
		// Subtracting inner lets a ring or cut-out shape keep only its visible part. Curves are
		// flattened to line segments with flatness 1, and coordinates are truncated to ints.
		Area a = new Area(shape);
		if (inner != null) {
			a.subtract(new Area(inner));
		}
		StringBuffer coords = new StringBuffer();
		double []p = new double[6];
		for (PathIterator it = a.getPathIterator(null, 1); !it.isDone(); it.next()) {
			// SEG_CLOSE carries no coordinates, so it adds nothing to the list.
			if (it.currentSegment(p) != PathIterator.SEG_CLOSE) {
				if (coords.length() > 0) {
					coords.append(',');
				}
				coords.append((int)p[0]).append(',').append((int)p[1]);
			}
		}

		appendArea(sb, "poly", coords.toString(), catName, sery);
	}

	private void appendArea(StringBuffer sb, String shape, String coords, String catName, ExtGraphSery sery) {
		// An empty series name is left out, giving a tooltip such as "cat: 12" instead of "cat
		// ser: 12".
		String ser = sery.getName().length() == 0 ? "" : " " + escapeHtml(sery.getName());
		sb.append("<area shape=\"").append(shape).append("\" coords=\"").append(coords).append("\" title=\"")
			.append(escapeHtml(catName)).append(ser).append(": ").append(escapeHtml(getDispValue(sery))).append("\">\n");
	}

	/**
	 * Escapes the five characters that matter inside a quoted HTML attribute; null is returned
	 * unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer r = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': r.append("&amp;"); break;
			case '<': r.append("&lt;"); break;
			case '>': r.append("&gt;"); break;
			case '"': r.append("&quot;"); break;
			case '\'': r.append("&#39;"); break;
			default: r.append(ch);
			}
		}
		return r.toString();
	}

	// 输出画图时收集的数值标注，放在图形之上
	protected void outLabels() {
		for (ValueLabel lb : labelList) {
			gp.GFV_VALUE.color = lb.c;
			// Position 2 anchors the text's top edge at the point, placing it below; any other
			// position anchors its bottom edge, placing it above.
			gp.GFV_VALUE.outText(lb.p.x, lb.p.y, lb.text, true, lb.position == 2 ? GraphParam.FontView.TOP :
					GraphParam.FontView.BOTTOM);
		}

		// The labels changed the shared FontView colour, so it is reset here. The list is cleared
		// so that a later draw does not repeat them.
		gp.GFV_VALUE.color = Color.black;
		labelList.clear();
	}

	// 圆周外的文字：右半边左对齐，左半边右对齐，angle为度
	protected void drawOutCircleText(GraphParam.FontView fv, String text, double angle, int x, int y) {
		// A non-negative cosine covers -90..90 degrees, the right half. For example, 120° has a
		// negative cosine, so the text is right-aligned and extends leftward.
		fv.outText(x, y, text, true, Math.cos(Math.toRadians(angle)) >= 0 ? GraphParam.FontView.LEFT : GraphParam.FontView.RIGHT);
	}

	/**
	 * @param style 4为虚线，其它为实线
	 * @return 宽度不大于0时返回null
	 */
	public BasicStroke getLineStroke(int style, float width) {
		if (width <= 0) {
			return null;
		}
		if (style == 4) {
			// Dashes are 3 pixels on and 3 off.
			return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0);
		}
		return new BasicStroke(width);
	}
}
