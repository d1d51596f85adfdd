/*
 * Renders a flat column chart into the shared graph state gp through DrawBase helpers, and appends
 * link markup for each bar to sbHTML. draw first lays out the insets, legend, title and labels. It
 * then derives the plot rectangle, the bar width and the category gap, and paints the y grid and
 * tick labels; the tick loop also fixes valueBaseLine. Finally it paints every category's series
 * bars up or down from that baseline. Value labels are only queued during the bar loop and are
 * painted by outLabels afterwards, and the baseline axis is drawn last, over the bars.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * 生成柱形图
 */
public class DrawCol extends DrawBase {

	public DrawCol() {
	}

	public void draw(StringBuffer sbHTML) {
		// A flat chart has no depth, so coorWidth is zeroed; this makes the coorWidth/200 term and
		// xLeftSet below both 0.
		gp.coorWidth = 0;

		initGraphInset();
		String strTest = "测试文字Kk";
		int xLeft;
		double dXWidth, dYHeight, xLeftSet, xSerGap;

		// 生成坐标值
		createCoorValue();
		// 绘制线形图例和文字描述部分
		drawLegend(sbHTML);
		drawTitle();
		drawLabel();
		keepGraphSpace();

		adjustCoorInset();

		// The plot area is what the legend, title and label steps above left unreserved, so those
		// calls must run first.
		gp.graphRect = new Rectangle(gp.leftInset, gp.topInset,
				(gp.graphWidth - gp.leftInset - gp.rightInset),
				(gp.graphHeight - gp.topInset - gp.bottomInset));

		// Below 10 pixels in either direction no plot is drawn, although the legend, title and
		// labels already were.
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;

		if (gp.coorWidth < 0 || gp.coorWidth > 10000)
			gp.coorWidth = 0;

		if (gp.barDistance > 0) { // 有固定的stepWidth，按这个算，重新计算serWidth和catSpan
			double stepWidth;
			// Largest gap between categories that still leaves each of the serNum*catNum bars one
			// pixel; barDistance is capped to it.
			stepWidth = (gp.graphRect.width - gp.serNum * gp.catNum * 1.0f)
					/ (gp.catNum + 1.0f);
			if (gp.barDistance <= stepWidth)
				stepWidth = gp.barDistance;

			xSerGap = stepWidth;
			// Example: width 400, 4 categories, 2 series, barDistance 20 gives gap 20 and bar
			// width (400-5*20)/8 = 37.5.
			dXWidth = (gp.graphRect.width - (gp.catNum + 1)
					* xSerGap)
					/ (gp.serNum * gp.catNum);
		} else { // 按barWidth和catSpan计算barDistance
			// Bars share the width with catNum+1 gaps of categorySpan percent of a bar each; width
			// 400, 4 categories, 2 series and categorySpan 50 give 400/(2.5+8) ≈ 38.1 per bar and
			// 19.05 per gap.
			dXWidth = gp.graphRect.width
					/ ((gp.catNum + 1) * gp.categorySpan / 100.0
							+ gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
			xSerGap = dXWidth * (gp.categorySpan / 100.0);
		}

		// Depth shift of the closing axis segment; with coorWidth 0 it is 0, so the ticks get the
		// full height.
		xLeftSet = dXWidth * (gp.coorWidth / 200.0);

		dYHeight = (gp.graphRect.height - xLeftSet) / gp.tickNum; // 每一格的象素数

		gp.gRect1 = new Rectangle(gp.graphRect);
		gp.gRect2 = new Rectangle(gp.graphRect);

		drawGraphRect();
		for (int i = 0; i <= gp.tickNum; i++) {
			drawGridLine(dYHeight, i);

			// 在轴上标出坐标值
			Number nValue = gp.coorValue.get(i);
			String strValue = getFormattedValue(nValue.doubleValue());
			int left = gp.gRect1.x - gp.tickLen;
			int top = (int) (gp.gRect1.y + gp.gRect1.height - i * dYHeight);
			gp.GFV_YLABEL.outText(left, top, strValue);
			// The tick whose value equals baseValue+minValue exactly becomes valueBaseLine, the y
			// from which every bar grows up or down.
			if (nValue.doubleValue() == gp.baseValue + gp.minValue)
				gp.valueBaseLine = (int) (gp.gRect1.y + gp.gRect1.height - i
						* dYHeight);
		}

		// draw warnLine
		drawWarnLine();

		ArrayList list = egp.categories;
		int xWidth;
		for (int i = 0; i < gp.catNum; i++) { // 循环画出各Category图形和坐标

			ExtGraphCategory category = (ExtGraphCategory) list.get(i);
			// Centre of category i's bar group relative to gRect1.x; in the 37.5/20 example
			// category 0 centres at 20+37.5 = 57.
			xLeft = (int) ((i + 1) * xSerGap + i * dXWidth * gp.serNum + dXWidth
					* gp.serNum / 2.0);

			// 画出X轴的标记
			boolean isDispAxisLabel = (i % (gp.graphXInterval + 1) == 0);
			// Only every (graphXInterval+1)-th category counting from 0 gets a tick, a visible
			// name and value labels; interval 1 gives categories 0, 2, 4.
			if (isDispAxisLabel) {
				drawLine(gp.gRect1.x + xLeft, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + xLeft, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, egp.getAxisColor(1));
			}

			// 输出各CategoryName
			String strName = category.getNameString();
			int left = gp.gRect1.x + xLeft;
			int top = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(left, top, strName, isDispAxisLabel);

			for (int p = 0; p < gp.serNum; p++) { // 循环Category下各Sery柱状图形
				ExtGraphSery sery = category
						.getExtGraphSery(gp.serNames.get(p));
				// A null series leaves an empty slot; the other bars keep their places because
				// xWidth depends only on i and p.
				if (sery.isNull())
					continue;

				double dbAbsH = sery.getValue() - gp.baseValue;
				// Pixel height is the value's share of maxValue*coorScale over the full
				// tickNum*dYHeight axis, truncated; below zero means the bar hangs under
				// valueBaseLine.
				int xHeight = (int) (dYHeight * gp.tickNum
						* (dbAbsH - gp.minValue) / (gp.maxValue * gp.coorScale));

				xWidth = (int) (gp.gRect1.x + (i + 1) * xSerGap + (i * gp.serNum + p)
						* dXWidth);
				if (xHeight >= 0) {
					// Without multi-series each category takes its own colour (index i); with it
					// each series keeps one colour across categories (index p).
					if (!gp.isMultiSeries) {
						this.setPaint(xWidth, gp.valueBaseLine - xHeight, (int) dXWidth,
								xHeight, i, true);
					} else {
						this.setPaint(xWidth, gp.valueBaseLine - xHeight, (int) dXWidth,
								xHeight, p, true);
					}
					this.fillRect(xWidth, gp.valueBaseLine - xHeight, (int) dXWidth,
							xHeight);
					// htmlLink receives the same rectangle, so the link markup in sbHTML matches
					// the painted bar.
					htmlLink(xWidth, gp.valueBaseLine - xHeight, (int) dXWidth,
							xHeight, sbHTML, category.getNameString(), sery);
					if (dXWidth > 3) // 柱形够宽时才画边框
						drawRect(xWidth, gp.valueBaseLine - xHeight, (int) dXWidth,
								xHeight, egp.getAxisColor(5));

				} else {
					// Negative heights are drawn from the baseline downward with the absolute
					// height, giving fillRect a positive size.
					if (!gp.isMultiSeries) {
						this.setPaint(xWidth, gp.valueBaseLine, (int) dXWidth, Math
								.abs(xHeight), i, true);
					} else {
						this.setPaint(xWidth, gp.valueBaseLine, (int) dXWidth, Math
								.abs(xHeight), p, true);
					}
					this.fillRect(xWidth, gp.valueBaseLine, (int) dXWidth, Math
							.abs(xHeight));
					htmlLink(xWidth, gp.valueBaseLine, (int) dXWidth, Math
							.abs(xHeight), sbHTML, category.getNameString(), sery);
					if (dXWidth > 3) // 柱形够宽时才画边框
						drawRect(xWidth, gp.valueBaseLine, (int) dXWidth, Math
								.abs(xHeight), egp.getAxisColor(5));

				}

				if (gp.dispValueOntop && !sery.isNull() && isDispAxisLabel) {
					String text = getDispValue(sery);
					int textLeft = xWidth + (int) dXWidth / 2;
					int textTop = gp.valueBaseLine - xHeight;
					Color color;
					if (!gp.isMultiSeries)
						color = this.getColor(i);
					else
						color = this.getColor(p);
					ValueLabel lb;
					// The last argument is 2 for bars below the baseline and 1 otherwise.
					if (xHeight < 0)
						lb = new ValueLabel(text, new Point(textLeft, textTop),
								color, (byte) 2);
					else
						lb = new ValueLabel(text, new Point(textLeft, textTop),
								color, (byte) 1);
					labelList.add(lb);
				}
			}
		}

		// Labels are painted after all bars, so no later bar covers them.
		this.outLabels();

		// 画结束的坐标线
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		// Closing segment going up-right by xLeftSet from the end of the baseline; with coorWidth
		// 0 its length is 0.
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				(int) (gp.gRect1.x + gp.gRect1.width + xLeftSet),
				(int) (gp.valueBaseLine - xLeftSet),
				egp.getAxisColor(1));
	}

}
