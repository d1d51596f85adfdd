/*
 * Renders a 3D column chart with the series side by side inside each category, every cube sharing
 * one depth derived from coorWidth. draw stores the bar width, category gap, depth and tick step
 * in fields, shrinks the plot area to the size actually used and centres it. It then splits the
 * area into a front face gRect1 and a back face gRect2 before painting the grid, tick labels,
 * cubes and queued value labels. getCoorPoint reads the same fields afterwards, so draw must run
 * first.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class DrawCol3DObj extends DrawBase {
	/**
	 * Pixel width of one bar.
	 */
	double unitWidth;
	/**
	 * Depth of every cube and of the back-face shift: unitWidth*coorWidth/200.
	 */
	double depthOffset;
	double categoryGap;
	/**
	 * Pixels per y tick; getCoorPoint reads it after draw.
	 */
	double tickStep;
	
	/**
	 * Scratch value holding first the used width, then the used height.
	 */
	int sizeTemp;
	/**
	 * Scratch coordinates shared by draw's labels and getCoorPoint's result.
	 */
	int labelX, labelY;
	
	public void draw(StringBuffer sbHTML) {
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
		
		// An out-of-range coorWidth falls back to 0, which gives cubes no depth.
		if (gp.coorWidth < 0 || gp.coorWidth > 10000)
			gp.coorWidth = 0;
		
		// X Width
		if (gp.barDistance > 0) { // 有固定的stepWidth，按这个算，重新计算serWidth和catSpan
			double stepWidth;
			// Cap on the category gap that still leaves one pixel per bar.
			stepWidth = (gp.graphRect.width - gp.serNum * gp.catNum * 1.0f)
					/ (gp.catNum + 1.0f);
			if (gp.barDistance <= stepWidth)
				stepWidth = gp.barDistance;

			categoryGap = stepWidth;
			unitWidth = (gp.graphRect.width - (gp.catNum + 1) * categoryGap)
					/ (gp.serNum * gp.catNum);
		} else {
			// Width 400, 4 categories, 2 series, categorySpan 50 and coorWidth 100 give
			// 400/(2.5+0.5+8) ≈ 36.4 per bar, with gap and depth both ≈ 18.2.
			unitWidth = gp.graphRect.width
					/ ((gp.catNum + 1) * gp.categorySpan / 100.0
							+ gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
			categoryGap = unitWidth * (gp.categorySpan / 100.0);
		}
		depthOffset = unitWidth * (gp.coorWidth / 200.0);

		// 按实际占用的宽高将绘图区居中
		sizeTemp = (int) ((gp.catNum + 1) * categoryGap + depthOffset + gp.catNum
				* gp.serNum * unitWidth);
		// The bar-distance branch may use less than the full width, so the area moves right by
		// half the leftover and shrinks to the truncated used width.
		gp.graphRect.x += (gp.graphRect.width - sizeTemp) / 2;
		gp.graphRect.width = sizeTemp;
		
		// Ticks share the height left after the depth, and the used height is re-centred the same
		// way.
		tickStep = (gp.graphRect.height - depthOffset) / gp.tickNum;
		sizeTemp = (int) (tickStep * gp.tickNum + depthOffset);
		gp.graphRect.y += (gp.graphRect.height - sizeTemp) / 2;
		gp.graphRect.height = sizeTemp;

		gp.gRect1 = new Rectangle(gp.graphRect);
		gp.gRect2 = new Rectangle(gp.graphRect);
		// gRect1 is the front face, lowered by the depth; gRect2 is the back face, moved right by
		// it. Both lose the depth in width and height, and each compound assignment truncates the
		// double to int.
		gp.gRect1.y += depthOffset;
		gp.gRect1.width -= depthOffset;
		gp.gRect1.height -= depthOffset;
		gp.gRect2.x += depthOffset;
		gp.gRect2.width -= depthOffset;
		gp.gRect2.height -= depthOffset;
		

		drawGraphRect();
		for (int i = 0; i <= gp.tickNum; i++) {
			drawGridLine(tickStep, i);

			// 在轴上标出坐标值
			Number nValue = gp.coorValue.get(i);
			String strValue = getFormattedValue(nValue.doubleValue());
			labelX = gp.gRect1.x - gp.tickLen;
			labelY = (int) (gp.gRect1.y + gp.gRect1.height - i * tickStep);
			gp.GFV_YLABEL.outText(labelX, labelY, strValue);
			if (nValue.doubleValue() == gp.baseValue + gp.minValue)
				gp.valueBaseLine = (int) (gp.gRect1.y + gp.gRect1.height - i
						* tickStep);
		}

		// draw warnLine
		drawWarnLine();

		if (gp.graphTransparent) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		}

		ArrayList list = egp.categories;
		int categoryCount = list.size();
		for (int i = 0; i < categoryCount; i++) {// 循环画出各Category图形和坐标
			ExtGraphCategory category = (ExtGraphCategory) list.get(i);
			// Centre of category i's group of serNum bars, relative to gRect1.x, used for its tick
			// and name.
			int categoryLocationX = (int) ((i + 1) * categoryGap + i * unitWidth * gp.serNum + unitWidth * gp.serNum / 2.0);

			// 画出X轴的标记
			boolean isDispAxisLabel = (i % (gp.graphXInterval + 1) == 0);
			if (isDispAxisLabel) {
				drawLine(gp.gRect1.x + categoryLocationX, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + categoryLocationX, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, egp.getAxisColor(1));
			}

			// 输出各CategoryName
			String strName = category.getNameString();
			labelX = gp.gRect1.x + categoryLocationX;
			labelY = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(labelX, labelY, strName, isDispAxisLabel);

			for (int p = 0; p < gp.serNum; p++) {// 循环Category下各Sery柱状图形
				ExtGraphSery sery = category.getExtGraphSery(gp.serNames.get(p));
				if (sery.isNull())
					continue;

				double seryData = sery.getValue() - gp.baseValue;
				int unitHeight = (int) (tickStep * gp.tickNum * (seryData - gp.minValue) / (gp.maxValue * gp.coorScale));
				// Left edge of bar p within category i: the gaps before it plus all earlier bars.
				int unitLocationX = (int) (gp.gRect1.x + (i + 1) * categoryGap + (i * gp.serNum + p) * unitWidth);
					
				if (!gp.isMultiSeries) {
					// Each cube gets the full depthOffset and a depth shift of 0, so all series
					// share one depth plane.
					drawRectCube(unitLocationX, (int) unitWidth, unitHeight, (int) depthOffset, 0, i, sbHTML, category.getNameString(), sery);
				} else {
					drawRectCube(unitLocationX, (int) unitWidth, unitHeight, (int) depthOffset, 0, p, sbHTML, category.getNameString(), sery);
				}

				if (gp.dispValueOntop && !sery.isNull() && isDispAxisLabel) {
					String text = getDispValue(sery);
					labelX = unitLocationX + (int) unitWidth / 2;
					labelY = gp.valueBaseLine - unitHeight;
					Color color;
					if (!gp.isMultiSeries)
						color = this.getColor(i);
					else
						color = this.getColor(p);
					ValueLabel valueLabel;
					if (unitHeight < 0)
						valueLabel = new ValueLabel(text, new Point(labelX, labelY),
								color, (byte) 2);
					else
						valueLabel = new ValueLabel(text, new Point(labelX, labelY),
								color, (byte) 1);
					labelList.add(valueLabel);
				}
			}
		}

		// Full opacity is restored before the labels are painted.
		if (gp.graphTransparent) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}
		
		this.outLabels();

		// 画结束的坐标线
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				(int) (gp.gRect1.x + gp.gRect1.width + depthOffset),
				(int) (gp.valueBaseLine - depthOffset),
				egp.getAxisColor(1));
	}
	
	/**
	 * Returns the y-axis label anchor of the tick whose value equals value exactly, or null when
	 * no tick matches. It uses gRect1 and tickStep from the last draw and overwrites labelX and
	 * labelY.
	 */
	@Override
	public Point getCoorPoint(double value){
        for (int i = 0; i <= gp.tickNum; i++) {
        	Number nValue = gp.coorValue.get(i);
        	if(nValue.doubleValue() == value){
        		labelX = gp.gRect1.x - gp.tickLen;
        		labelY = (int) (gp.gRect1.y + gp.gRect1.height - i * tickStep);
        		return new Point(labelX, labelY);
        	}
        }
        return null;
	}
}
