/*
 * Renders a line chart with the same layout, tick and baseline steps as the dot chart, and joins
 * the points of each series from one category to the next. For each series, path1 keeps the
 * previous category's point (null when that value was null), path2 the last non-null point, and
 * lastValue the previous raw value. Two static helpers draw optional trend marks: a horizontal
 * dark-grey line at a point's height, and a coloured vertical arrow with the change between two
 * points. Both helpers work through the passed DrawBase's graphics and parameters.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * 画线图
 * 
 */
public class DrawLine extends DrawBase {

	public void draw(StringBuffer sb) {
		gp.coorWidth = 0;
		initGraphInset();
		createCoorValue();
		drawLegend(sb);
		drawTitle();
		drawLabel();
		keepGraphSpace();
		adjustCoorInset();
		gp.graphRect = new Rectangle(gp.leftInset, gp.topInset, gp.graphWidth
				- gp.leftInset - gp.rightInset, gp.graphHeight - gp.topInset
				- gp.bottomInset);
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		// 调整坐标尺寸
		double per = gp.graphRect.width
				/ (gp.coorWidth / 200.0 + gp.categorySpan * (gp.catNum + 1)
						/ 100.0 + gp.catNum * gp.serNum);
		double colWidth = per * (gp.coorWidth / 200.0);
		double spaceWidth = per * (gp.categorySpan / 100.0);
		int maxWidth = (int) (colWidth + (gp.catNum + 1) * spaceWidth + gp.catNum
				* per * gp.serNum);
		gp.graphRect.x += (gp.graphRect.width - maxWidth) / 2;
		gp.graphRect.width = maxWidth;

		// The height less the depth is split into tickNum steps; coorValue must hold tickNum+1
		// entries for the loop below.
		double perValue = (gp.graphRect.height - colWidth) / gp.tickNum;
		int maxHeight = (int) (perValue * gp.tickNum + colWidth);
		gp.graphRect.y += (gp.graphRect.height - maxHeight) / 2;
		gp.graphRect.height = maxHeight;

		gp.gRect1 = new Rectangle(gp.graphRect);
		gp.gRect2 = new Rectangle(gp.graphRect);

		gp.gRect1.y += colWidth;
		gp.gRect1.width -= colWidth;
		gp.gRect1.height -= colWidth;

		gp.gRect2.x += colWidth;
		gp.gRect2.width -= colWidth;
		gp.gRect2.height -= colWidth;
		drawGraphRect();

		// 画Y坐标
		int tickStep = 1; // 坐标刻度步长
		for (int i = 0; i <= gp.tickNum; i += tickStep) {
			// 画网格
			drawGridLine(perValue, i);

			// 写刻度
			Number curMark = gp.coorValue.get(i);
			String value = getFormattedValue(curMark.doubleValue());
			int markX = gp.gRect1.x - gp.tickLen;
			int markY = (int) (gp.gRect1.y + gp.gRect1.height - i * perValue);
			gp.GFV_YLABEL.outText(markX, markY, value);

			// 获得基线
			if (curMark.doubleValue() == gp.baseValue + gp.minValue) {
				gp.valueBaseLine = (int) (gp.gRect1.y + gp.gRect1.height - i
						* perValue);
			}
		}

		drawWarnLine();

		Point[] path1 = new Point[gp.serNum]; // 上一次的缓存，处理线在有空值情况下的画法
		Point[] path2 = new Point[gp.serNum];
		double[] lastValue = new double[gp.serNum]; // 上一次画点的值，求趋势线使用。

		int catSize = egp.categories.size();
		for (int i = 0; i < catSize; i++) {
			ExtGraphCategory category = egp.categories
					.get(i);

			// 计算标志线的位置
			int lineX = (int) ((i + 1) * spaceWidth + i * per * gp.serNum + per
					* gp.serNum / 2.0);
			// Every (graphXInterval+1)-th category is shown; e.g. interval 1 shows categories 0, 2
			// and 4.
			boolean isShow = i % (gp.graphXInterval + 1) == 0; // 是否显示X主刻度

			// 画标志
			if (isShow) { // 画标志线
				drawLine(gp.gRect1.x + lineX, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + lineX, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, egp.getAxisColor(1));
			}
			// 写类别信息
			String cate = category.getNameString();
			int makerX = gp.gRect1.x + lineX;
			int makerY = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(makerX, makerY, cate, isShow);

			// 画每个分类中的每个对值点
			for (int j = 0; j < gp.serNum; j++) {
				String s = gp.serNames.get(j);
				ExtGraphSery sery = category.getExtGraphSery(s);

				// 计算当前对值在画布上的对应的值
				double curValue = sery.getValue();
				double offValue = curValue - gp.baseValue;
				int deltaY = (int) (perValue * gp.tickNum
						* (offValue - gp.minValue) / (gp.maxValue * gp.coorScale));
				// 点顶端的位置
				double posX = gp.gRect1.x + (i + 1) * spaceWidth
						+ (2 * i + 1) * gp.serNum * per / 2.0;
				// 线的元素点
				Point center = sery.isNull() ? null : new Point((int) posX,
						gp.valueBaseLine - deltaY);

				// center is null for a null value; the order of the && tests keeps center.x from
				// being read in that case.
				if (gp.dispValueOntop && !sery.isNull() && isShow) {
					String valueStr = getDispValue(sery);
					ValueLabel valueLabel = new ValueLabel(valueStr,
							new Point(center.x, center.y - VALUE_RADIUS),
							!gp.isMultiSeries ? getColor(i) : getColor(j));
					labelList.add(valueLabel);
				}

				// 画点
				if (!sery.isNull() && gp.drawLineDot && isShow) { // 画标志点
					int x = center.x - VALUE_RADIUS;
					int y = center.y - VALUE_RADIUS;
					int width = 2 * VALUE_RADIUS;
					int height = 2 * VALUE_RADIUS;

					if (!gp.isMultiSeries) {
						setPaint(x, y, width, height, getColor(i), true);
					} else {
						setPaint(x, y, width, height, getColor(j), true);
					}
					fillRect(x, y, width, height);

					drawRect(x, y, width, height, egp.getAxisColor(5));
					htmlLink(x, y, width, height, sb, category.getNameString(),
							sery);
				}
				// 画线
				if (i > 0) {
					// Lines take the series colour getColor(j) even for a single series, where
					// markers are coloured by category. With isIgnoreNull the line starts at the
					// last non-null point and bridges gaps; otherwise it starts at the previous
					// category's point, which is null right after a gap.
					g.setColor(getColor(j));
					if (egp.isIgnoreNull()) {
						drawLine(path2[j], center);
					} else {
						drawLine(path1[j], center);
					}
					// 趋势线
					drawVTrendLine(this, path1[j], center, curValue
							- lastValue[j]);
				}
				// 水平趋势线
				drawHTrendLine(this, path1[j]);

				// path1 is updated only after both trend calls, so the horizontal trend line sits
				// at the previous category's point, and the vertical one runs from that point to
				// the current one.
				path1[j] = center;
				if (center != null) {
					// A null center leaves path2 unchanged, so it keeps the last real point across
					// gaps.
					path2[j] = center;
				}
				lastValue[j] = curValue;
			}
		}
		outLabels();
		// 画XY基线
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				(int) (gp.gRect1.x + gp.gRect1.width + colWidth),
				(int) (gp.valueBaseLine - colWidth),
				egp.getAxisColor(1));

	}

	/**
	 * Draws a dark-grey line across the width of gRect2 at curPoint's height, only for a non-null
	 * point with drawLineTrend set; the stroke and colour it sets stay in effect after it returns.
	 */
	public static void drawHTrendLine(DrawBase draw, Point curPoint) {
		if (curPoint == null)
			return;
		if (!draw.gp.drawLineTrend)
			return;
		BasicStroke stroke = draw.getLineStroke(4, 0.1f);
		draw.g.setColor(Color.darkGray);
		draw.g.setStroke(stroke);
		draw.g.drawLine(draw.gp.gRect2.x, curPoint.y, draw.gp.gRect2.x
				+ draw.gp.gRect2.width - 1, curPoint.y);
	}

	/**
	 * Marks the change from lastPoint to curPoint with a vertical line at curPoint.x, an arrowhead
	 * and the absolute value change. It returns without drawing if either point is null, trends
	 * are off, or getLineStroke gives null; otherwise the old stroke is restored at the end.
	 */
	public static void drawVTrendLine(DrawBase draw, Point lastPoint,
			Point curPoint, double deltaValue) {
		if (lastPoint == null || curPoint == null)
			return;

		if (!draw.gp.drawLineTrend)
			return;
		// 求当前数据点和上一次的数据点差值
		BasicStroke stroke = draw.getLineStroke(3, draw.gp.getLineThick());
		if (stroke == null)
			return;
		Stroke oldStroke = draw.g.getStroke();

		// 设置向量线的颜色
		if (curPoint.y < lastPoint.y) {
			// Screen y grows downward, so a point higher than the last one (smaller y) is green,
			// and a lower or level one is red.
			draw.g.setColor(Color.green.darker());
		} else {
			draw.g.setColor(Color.red.darker());
		}

		draw.g.setStroke(stroke);
		// 画向量线
		draw.g.drawLine(curPoint.x, lastPoint.y, curPoint.x, curPoint.y);
		int deltaY = curPoint.y - lastPoint.y;
		int posX = curPoint.x;
		int posY = curPoint.y;
		if (Math.abs(deltaY) > 3) { // 画箭头，大于3个像素才画，否则没有意义
			draw.g.setStroke(draw.getLineStroke(2, 0.1f));
			int[] xCrick = new int[3];
			int[] yCrick = new int[3];
			// The arrowhead is a triangle 6 px wide and 12 px long with its tip on curPoint,
			// pointing down when the point moved down. E.g. lastPoint.y 100 and curPoint.y 140
			// give deltaY 40, a tip at (x,140), base corners at (x±3,128), and text at the
			// midpoint y 120.
			if (deltaY > 0) {
				posY = lastPoint.y + (deltaY / 2);
				xCrick[0] = curPoint.x - 3;
				yCrick[0] = curPoint.y - 12;
				xCrick[1] = curPoint.x;
				yCrick[1] = curPoint.y;
				xCrick[2] = curPoint.x + 3;
				yCrick[2] = curPoint.y - 12;
			} else {
				posY = curPoint.y - (deltaY / 2);
				xCrick[0] = curPoint.x - 3;
				yCrick[0] = curPoint.y + 12;
				xCrick[1] = curPoint.x;
				yCrick[1] = curPoint.y;
				xCrick[2] = curPoint.x + 3;
				yCrick[2] = curPoint.y + 12;
			}
			draw.g.fillPolygon(xCrick, yCrick, 3);
		}
		// posY moves to the midpoint only in the arrow branch, so after a step of 3 px or less the
		// text sits at curPoint; a zero deltaValue prints nothing, even if the heights differ.
		if (deltaValue != 0) { // 画差值
			String deltaValueStr = draw.getFormattedValue(Math.abs(deltaValue));
			draw.gp.GFV_VALUE.outText(posX, posY, deltaValueStr);
		}
		draw.g.setStroke(oldStroke);
	}

}
