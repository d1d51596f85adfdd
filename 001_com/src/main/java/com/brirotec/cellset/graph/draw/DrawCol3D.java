/*
 * Renders a 3D column chart in which each category has a single column slot and its series stand
 * one behind another in depth. draw reserves a square depth offset, splits it among the series and
 * sizes the category columns to match. It then paints the y grid and tick labels, which fix
 * valueBaseLine, draws a dashed depth guide for each category, and paints cubes via drawRectCube
 * from the back series forward. gRect1 is the front face of the plot box and gRect2 its back face;
 * value labels are queued and painted last, after full opacity is restored.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * 生成三维柱形图
 */
public class DrawCol3D extends DrawBase {

	public DrawCol3D() {
	}

	public void draw(StringBuffer sbHTML) {
		int xLeftSet, xLeft, xWidth, xSerWidth, xHeight, top;
		double xGap, xSerGap, dXWidth, dSerWidth, dYHeight;

		initGraphInset();

		// 生成坐标值
		createCoorValue();

		// 绘制线形图例和文字描述部分
		drawLegend(sbHTML);
		drawTitle();
		drawLabel();
		keepGraphSpace();

		adjustCoorInset();
		gp.graphRect = new Rectangle(gp.leftInset, gp.topInset,
				gp.graphWidth - gp.leftInset - gp.rightInset, gp.graphHeight
						- gp.topInset - gp.bottomInset);

		if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;

		gp.gRect1 = new Rectangle(gp.graphRect);
		gp.gRect2 = new Rectangle(gp.graphRect);
		// The depth offset is half the smaller side of the plot area; for example, 400x300 gives
		// 150.
		xLeftSet = Math.min(gp.graphRect.width, gp.graphRect.height) / 2;
		// gRect1 becomes the front face: lowered by the depth and shrunk by it in width and
		// height, leaving room up-right for the back face.
		gp.gRect1.y += xLeftSet;
		gp.gRect1.width -= xLeftSet;
		gp.gRect1.height -= xLeftSet;
		dYHeight = gp.gRect1.height / gp.tickNum; // 每一格的象素数
		// Any height not covered by a whole number of tick steps is split above and below, then
		// the height is snapped to tickNum*dYHeight.
		gp.gRect1.y += (gp.gRect1.height - dYHeight * gp.tickNum) / 2;
		gp.gRect1.height = (int) (dYHeight * gp.tickNum);

		// Depth 100, 3 series and seriesSpan 50 give 100/(2+3) = 20 per series and 10 per gap.
		dSerWidth = xLeftSet / ((gp.serNum + 1) * gp.seriesSpan / 100.0 + gp.serNum); // 每一系列的象素数
		xSerGap = dSerWidth * (gp.seriesSpan / 100.0); // 系列的间隙
		xSerWidth = (int) ((gp.serNum + 1) * xSerGap + gp.serNum * dSerWidth);
		// Half the depth lost to rounding moves the front face down, keeping the series stack
		// centred in the depth.
		int xHBetweenSer = (int) ((xLeftSet - xSerWidth) / 2.0);
		gp.gRect1.y += xHBetweenSer;

		if (gp.barDistance > 0) { // 有固定的stepWidth，按这个算，重新计算serWidth和catSpan
			double stepWidth;
			// Each category has one column here because series go into depth, so the cap leaves
			// one pixel per category.
			stepWidth = (gp.gRect1.width - gp.catNum * 1.0f) / (gp.catNum + 1.0f);
			if (gp.barDistance <= stepWidth)
				stepWidth = gp.barDistance;

			xGap = stepWidth;
			dXWidth = (gp.gRect1.width - (gp.catNum + 1) * xGap)
					/ gp.catNum;
		} else { // 按barWidth和catSpan计算barDistance
			dXWidth = gp.gRect1.width
					/ ((gp.catNum + 1) * gp.categorySpan / 100.0
							+ gp.coorWidth / 200.0 + gp.catNum);
			xGap = dXWidth * (gp.categorySpan / 100.0);
			// Columns are kept at most twice as wide as a series slab. Wider columns shrink to
			// 2*dSerWidth, with half the surplus added to the gap: 60 against 20 gives gap +10 and
			// width 40. Otherwise the slabs shrink to half the column width, and half their
			// surplus widens the series gap.
			if (dXWidth > dSerWidth * 2) {
				xGap += (dXWidth - dSerWidth * 2) / 2.0;
				dXWidth = dSerWidth * 2;
			} else {
				xSerGap += (dSerWidth - dXWidth / 2.0) / 2.0;
				dSerWidth = dXWidth / 2.0;
			}
		}
		// gRect2 is the back face: the front face moved right and up by the full depth.
		gp.gRect2.x = gp.gRect1.x + xLeftSet;
		gp.gRect2.width = gp.gRect1.width;
		gp.gRect2.y = gp.gRect1.y - xLeftSet;
		gp.gRect2.height = gp.gRect1.height;

		drawGraphRect();
		for (int i = 0; i <= gp.tickNum; i++) {
			drawGridLine(dYHeight, i);

			// 在轴上标出坐标值
			Number nValue = gp.coorValue.get(i);
			String strValue = getFormattedValue(nValue.doubleValue());
			int left = gp.gRect1.x - gp.tickLen;
			top = (int) (gp.gRect1.y + gp.gRect1.height - i * dYHeight);
			gp.GFV_YLABEL.outText(left, top, strValue);

			if (nValue.doubleValue() == gp.baseValue + gp.minValue)
				gp.valueBaseLine = (int) (gp.gRect1.y + gp.gRect1.height - i
						* dYHeight);
		}

		// draw warnLine
		drawWarnLine();

		// When transparent, cubes are drawn at 60% opacity so deeper series show through.
		if (gp.graphTransparent) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		}

		ArrayList list = egp.categories;
		int size = list.size();
		for (int i = 0; i < size; i++) {// 循环画出各Category图形和坐标
			ExtGraphCategory category = (ExtGraphCategory) list.get(i);
			xLeft = (int) ((i + 1) * xGap + i * dXWidth + dXWidth / 2.0);

			// 画深度背景线
			g.setColor(gp.gridColor);
			// A near-zero stroke width gives the thinnest line, and dash 2 dots the depth guide
			// from the baseline up-right to the back face.
			float bsv = 0.00001f;
			float[] dash = { 2.0f };
			g.setStroke(new BasicStroke(bsv, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash, 0.0F));

			g.drawLine(gp.gRect1.x + xLeft, gp.valueBaseLine, gp.gRect1.x
					+ xLeft + xLeftSet, gp.valueBaseLine - xLeftSet);

			g.setStroke(new BasicStroke(bsv));// 恢复实线

			// 画出X轴的标记
			boolean isDispAxisLabel = (i % (gp.graphXInterval + 1) == 0);
			if (isDispAxisLabel) {
				drawLine(gp.gRect1.x + xLeft, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + xLeft, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, egp.getAxisColor(1));
			}

			// 输出各CategoryName
			String strName = category.getNameString();
			int left = gp.gRect1.x + xLeft;
			top = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(left, top, strName, isDispAxisLabel);

			// Series p sits (p+1)*xSerGap + p*dSerWidth up and right of the front, so looping from
			// the last series down draws the deepest cube first and nearer cubes cover it.
			for (int p = gp.serNum - 1; p >= 0; p--) {// 循环Category下各Sery柱状图形
				ExtGraphSery sery = category.getExtGraphSery(gp.serNames
						.get(p));
				if (sery.isNull())
					continue;

				double dbAbsH = sery.getValue() - gp.baseValue;
				// Same value-to-pixel scale as the y labels, rounded; a negative result means the
				// cube lies below valueBaseLine.
				xHeight = (int) Math.round(dYHeight * gp.tickNum * (dbAbsH - gp.minValue)
						/ (gp.maxValue * gp.coorScale));
				xWidth = (int) Math.round(gp.gRect1.x + (i + 1) * xGap + i * dXWidth);
				int xHSerGap = (int) Math.round((p + 1) * xSerGap + p * dSerWidth);
				if (!gp.isMultiSeries) {
					drawRectCube(xWidth, (int) dXWidth, xHeight, (int) dSerWidth, xHSerGap, i, sbHTML, category.getNameString(), sery);
				} else {
					drawRectCube(xWidth, (int) dXWidth, xHeight, (int) dSerWidth, xHSerGap, p, sbHTML, category.getNameString(), sery);
				}

				if (gp.dispValueOntop && !sery.isNull() && isDispAxisLabel) {
					String text = getDispValue(sery);
					// The label is shifted up and right by the series' depth offset so it sits
					// over that series' cube.
					int textLeft = xWidth + xHSerGap + (int) dXWidth / 2;
					int textTop = gp.valueBaseLine - xHeight - xHSerGap;
					Color color;
					if (!gp.isMultiSeries)
						color = this.getColor(i);
					else
						color = this.getColor(p);
					ValueLabel lb;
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

		if (gp.graphTransparent) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
		}
		this.outLabels();

		// 画结束的坐标线
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		// Closing segment from the right end of the baseline to the back face, xLeftSet up and
		// right.
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				gp.gRect1.x + gp.gRect1.width + xLeftSet,
				gp.valueBaseLine - xLeftSet,
				egp.getAxisColor(1));
	}
}
