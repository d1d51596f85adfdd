/*
 * Renders a dot chart into the inherited graphics context and appends link markup for each dot to
 * the StringBuffer. draw() runs the shared layout steps and fits the plot rectangle to the
 * categories and ticks. It then draws the Y-axis ticks and grid lines, and for each category its X
 * tick, its label and a square marker for each non-null series value. Value labels are queued in
 * labelList and output together before the axis baselines, which are drawn last.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * 画点图
 * 
 */
public class DrawDot extends DrawBase {

	public void draw(StringBuffer sb) {
		// coorWidth is the depth offset used below; at 0, colWidth is 0 and each shadow point
		// coincides with its dot.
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
		// When the plot area is too small, nothing after the layout is drawn, including the axes.
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		// 调整坐标尺寸
		double per = gp.graphRect.width
				/ (gp.coorWidth / 200.0 + gp.categorySpan * (gp.catNum + 1)
						/ 100.0 + gp.catNum * gp.serNum);
		// per is the width of one series slot. The width is split into coorWidth/200 slots for
		// depth, categorySpan/100 slots for each of the catNum+1 gaps, and one slot per series per
		// category. E.g. width 600, coorWidth 0, categorySpan 50, catNum 3 and serNum 2 give
		// 600/(0+2+6)=75, spaceWidth 37.5 and maxWidth 0+4*37.5+3*2*75=600.
		double colWidth = per * (gp.coorWidth / 200.0);
		double spaceWidth = per * (gp.categorySpan / 100.0);
		int maxWidth = (int) (colWidth + (gp.catNum + 1) * spaceWidth + gp.catNum
				* per * gp.serNum);
		// Truncating to int can leave a few spare pixels, and the rectangle is centred in the
		// original width.
		gp.graphRect.x += (gp.graphRect.width - maxWidth) / 2;
		gp.graphRect.width = maxWidth;

		// The height less the depth is split into tickNum equal steps; coorValue must hold
		// tickNum+1 entries for the tick loop.
		double perValue = (gp.graphRect.height - colWidth) / gp.tickNum;
		int maxHeight = (int) (perValue * gp.tickNum + colWidth);
		gp.graphRect.y += (gp.graphRect.height - maxHeight) / 2;
		gp.graphRect.height = maxHeight;

		// gRect1 is moved down and gRect2 moved right, and both shrink by colWidth, so the two
		// planes sit offset diagonally by the depth.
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
			// 画标志
			Number curMark = gp.coorValue.get(i);
			String value = getFormattedValue(curMark.doubleValue());
			// Tick i is labelled tickLen left of gRect1, i*perValue above its bottom edge.
			int markX = gp.gRect1.x - gp.tickLen;
			int markY = (int) (gp.gRect1.y + gp.gRect1.height - i * perValue);
			gp.GFV_YLABEL.outText(markX, markY, value);

			// 获得基线
			if (curMark.doubleValue() == gp.baseValue + gp.minValue) {
				// The baseline is set only when a mark equals baseValue + minValue exactly; otherwise
				// valueBaseLine keeps its earlier value.
				gp.valueBaseLine = (int) (gp.gRect1.y + gp.gRect1.height - i
						* perValue);
			}
		}

		drawWarnLine();

		Point[] path = new Point[gp.serNum];
		Point[] dotCenter = new Point[gp.serNum];

		int catSize = egp.categories.size();
		for (int i = 0; i < catSize; i++) {
			ExtGraphCategory category = egp.categories
					.get(i);
			// 画标志
			// 计算标志线的位置
			int lineX = (int) ((i + 1) * spaceWidth + i * per * gp.serNum + per
					* gp.serNum / 2.0);

			// Only every (graphXInterval+1)-th category gets a tick line, a visible label and a
			// value label; with graphXInterval 2 these are categories 0, 3, 6 and so on.
			boolean isShow = i % (gp.graphXInterval + 1) == 0;
			if (isShow) { // 画标志线
				drawLine(gp.gRect1.x + lineX, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + lineX, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, egp.getAxisColor(1));
			}
			String cate = category.getNameString();
			int makerX = gp.gRect1.x + lineX;
			int makerY = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(makerX, makerY, cate, isShow);
			// 画每个分类中的每个对值点
			for (int j = 0; j < gp.serNum; j++) {
				String s = gp.serNames.get(j);
				ExtGraphSery sery = category.getExtGraphSery(s);
				// 计算当前对值在画布上的对应的值
				if (sery.isNull()) {
					continue;
				}
				// deltaY is the height in pixels above the baseline. E.g. perValue 40, tickNum 5,
				// value 30, baseValue and minValue 0, maxValue 10 and coorScale 10 give
				// 200*30/100=60.
				double offValue = sery.getValue() - gp.baseValue;
				int deltaY = (int) (perValue * gp.tickNum
						* (offValue - gp.minValue) / (gp.maxValue * gp.coorScale));

				// posX does not depend on j, so every series of a category is drawn at the
				// category centre; with the figures above, category 0 is at 37.5+75=112.5,
				// matching lineX.
				double posX = gp.gRect1.x + (i + 1) * spaceWidth
						+ (2 * i + 1) * gp.serNum * per / 2.0;
				Point center = new Point((int) posX, gp.valueBaseLine - deltaY);

				// The shadow point is shifted colWidth right and up, toward gRect2.
				Point shadowDot = new Point((int) (posX + colWidth),
						(int) (gp.valueBaseLine - deltaY - colWidth));

				if (gp.dispValueOntop && !sery.isNull() && isShow) {
					String valueStr = getDispValue(sery);
					ValueLabel valueLabel = new ValueLabel(valueStr,
							new Point(center.x, center.y - VALUE_RADIUS),
							!gp.isMultiSeries ? getColor(i) : getColor(j));
					labelList.add(valueLabel);
				}

				// A square of side 2*VALUE_RADIUS is filled and outlined around both the dot and
				// its shadow. It is coloured by category for a single series and by series
				// otherwise. The dot's square is then passed with sb to htmlLink.
				if (gp.coorWidth == 0) {// 画点
					// 画阴影点
					if (!gp.isMultiSeries) {
						setPaint(center.x - VALUE_RADIUS, center.y
								- VALUE_RADIUS, 2 * VALUE_RADIUS,
								2 * VALUE_RADIUS, getColor(i), true);
					} else {
						setPaint(center.x - VALUE_RADIUS, center.y
								- VALUE_RADIUS, 2 * VALUE_RADIUS,
								2 * VALUE_RADIUS, getColor(j), true);

					}
					fillRect(center.x - VALUE_RADIUS, center.y - VALUE_RADIUS,
							2 * VALUE_RADIUS, 2 * VALUE_RADIUS);
					fillRect(shadowDot.x - VALUE_RADIUS, shadowDot.y
							- VALUE_RADIUS, 2 * VALUE_RADIUS, 2 * VALUE_RADIUS);
					// 画点前景
					drawRect(center.x - VALUE_RADIUS, center.y - VALUE_RADIUS,
							2 * VALUE_RADIUS, 2 * VALUE_RADIUS,
							egp.getAxisColor(5));
					drawRect(shadowDot.x - VALUE_RADIUS, shadowDot.y
							- VALUE_RADIUS, 2 * VALUE_RADIUS, 2 * VALUE_RADIUS,
							egp.getAxisColor(5));
					htmlLink(center.x - VALUE_RADIUS, center.y - VALUE_RADIUS,
							2 * VALUE_RADIUS, 2 * VALUE_RADIUS, sb,
							category.getNameString(), sery);
				}

				path[j] = center;
				dotCenter[j] = shadowDot;
			}
		}
		// Queued value labels are output only after every marker has been painted.
		outLabels();
		// 画XY基线
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		// This short diagonal joins the right end of the front baseline to a point colWidth right
		// and up.
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				(int) (gp.gRect1.x + gp.gRect1.width + colWidth),
				(int) (gp.valueBaseLine - colWidth),
				egp.getAxisColor(1));
	}

}
