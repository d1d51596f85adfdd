/*
 * Mutable layout state for one drawing pass. StatisticGraph.drawGraph fills the size, title and
 * series and category counts, and DrawBase methods then grow the insets, compute the ticks and
 * place the rectangles. Five FontViews bound to the same Graphics2D draw text relative to an
 * anchor point.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * 画图时的参数及中间结果：图区、边距、坐标刻度、各种文字的字体
 */
public class GraphParam {
	public int graphWidth, graphHeight; // 整个图的大小
	public int leftInset, rightInset, topInset, bottomInset;
	public Rectangle graphRect, gRect1, gRect2; // 图区，前立面，后立面
	public int coorWidth; // 3D深度，占宽度单位的百分比的2倍
	public int categorySpan = 100, seriesSpan = 100; // 分类、系列间隙占柱宽的百分比
	public double barDistance; // 大于0时为固定的分类间距
	public int catNum, serNum;
	public ArrayList<String> serNames = new ArrayList<String>();
	public boolean isMultiSeries;
	public double minValue, maxValue, baseValue, coorScale = 1; // 坐标从baseValue+minValue起，跨度maxValue*coorScale
	/**
	 * tickNum is only the requested count; DrawBase.createCoorValue replaces it with the count
	 * actually used.
	 */
	public int tickNum = 5, tickLen = 4;
	public ArrayList<Number> coorValue = new ArrayList<Number>();
	public int valueBaseLine;
	public int graphXInterval; // 每隔几个分类标一次
	public boolean dispValueOntop, drawLineDot = true, drawLineTrend, graphTransparent;
	public byte dispValueType = 1; // 饼图标注：1值，2百分比，3值和百分比
	public String dataMarkFormat;
	public int pieRotation = 50, pieHeight = 20; // 饼图Y/X半径比及厚度的百分比
	public Color coorColor = Color.darkGray, gridColor = Color.lightGray;
	public String title;
	/**
	 * A value of 0 or less makes DrawBase.getLineStroke return null, and such lines are skipped.
	 */
	private float lineThick = 1;

	public FontView GFV_TITLE, GFV_XLABEL, GFV_YLABEL, GFV_VALUE, GFV_LEGEND;

	public GraphParam(Graphics2D g) {
		// Alignments: the title and x labels hang below their anchor, y labels end at it, values
		// sit above it, and legend text starts at it.
		GFV_TITLE = new FontView(g, new Font("Dialog", Font.BOLD, 14), FontView.TOP);
		GFV_XLABEL = new FontView(g, new Font("Dialog", Font.PLAIN, 12), FontView.TOP);
		GFV_YLABEL = new FontView(g, new Font("Dialog", Font.PLAIN, 12), FontView.RIGHT);
		GFV_VALUE = new FontView(g, new Font("Dialog", Font.PLAIN, 11), FontView.BOTTOM);
		GFV_LEGEND = new FontView(g, new Font("Dialog", Font.PLAIN, 12), FontView.LEFT);
	}

	public float getLineThick() {
		return lineThick;
	}

	public void setLineThick(float thick) {
		lineThick = thick;
	}

	/**
	 * 一种文字的字体颜色及相对于定位点的对齐方式
	 */
	public static class FontView {
		static final byte TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3; // 定位点在文字的上边中点、右边中点、下边中点、左边中点
		public Font font;
		public Color color = Color.black;
		private Graphics2D g;
		private byte align;

		FontView(Graphics2D g, Font font, byte align) {
			this.g = g;
			this.font = font;
			this.align = align;
		}

		public void outText(int x, int y, String text) {
			outText(x, y, text, true);
		}

		public void outText(int x, int y, String text, boolean visible) {
			outText(x, y, text, visible, align);
		}

		void outText(int x, int y, String text, boolean visible, byte align) {
			// Hidden or null text draws nothing and leaves the graphics unchanged.
			if (!visible || text == null) {
				return;
			}
			// Sets the font and colour on the shared graphics, so callers that rely on the current
			// colour must set it again afterwards.
			g.setFont(font);
			g.setColor(color);
			FontMetrics fm = g.getFontMetrics();
			// Vertical placement uses only the ascent, whereas height() returns the full line
			// height including descent and leading.
			int w = fm.stringWidth(text), h = fm.getAscent();
			// For example, text 40 pixels wide with ascent 10, aligned TOP at (100,50), is drawn
			// from x 80 with its baseline at 60.
			if (align == TOP || align == BOTTOM) {
				x -= w / 2;
			} else if (align == RIGHT) {
				x -= w;
			}
			if (align == TOP) {
				y += h;
			} else if (align != BOTTOM) {
				// LEFT and RIGHT centre the text vertically on y; BOTTOM puts the baseline at y.
				y += h / 2;
			}
			g.drawString(text, x, y);
		}

		int width(String text) {
			// Metrics come from the stored font without changing the graphics' current font.
			return text == null ? 0 : g.getFontMetrics(font).stringWidth(text);
		}

		int height() {
			return g.getFontMetrics(font).getHeight();
		}
	}
}
