/*
 * Paints the corner between the row and column headers as level buttons labelled 0 to the maximum
 * level, beside a title button. It also applies a chosen level to the rows by rewriting each row's
 * expanded flag and rebuilding cached positions. It then moves a now-hidden selection onto a
 * visible parent and scrolls it into view. One CellSetParser, made in the constructor, serves
 * painting and level changes.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.common.Area;
import com.brirotec.ide.common.ConfigOptions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * 角面板，位于行标题面板与列标题面板相交位置，用于绘制层次按钮<br>
 * 
 */
public class CornerPanel extends JPanel {
	private GexControl control;
	private boolean editable = true;
	private static Color bright = new Color(236, 236, 236);

	private CellSetParser parser = null;

	/**
	 * 绘制按钮
	 * @param g 图像对象
	 * @param x 按钮横坐标
	 * @param y 按钮纵坐标
	 * @param w 按钮宽
	 * @param h 按钮高
	 * @param text 按钮文字
	 * @param on	控制按钮状态
	 * @param scale	按钮缩放参数
	 */
	public static void drawButton(Graphics g, int x, int y, int w, int h,
			String text, boolean on, float scale) {
		// On gives a raised look; off reverses the shading and shifts the text one pixel down and
		// right.
		if (on) {
			g.setColor(bright);
		} else {
			g.setColor(Color.darkGray);
		}
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		if (on) {
			g.setColor(Color.darkGray);
		} else {
			g.setColor(bright);
		}
		g.drawLine(x + w, y + h, x + w, y);
		g.drawLine(x + w, y + h, x, y + h);

		if (text != null) {
			int d = 0;
			if (!on) {
				d = 1;
			}
			int imgx = x + 3 + d;
			int imgy = y + h / 2 + 5 + d;
			g.setColor(Color.black);
			g.setFont(new Font(ConfigOptions.sFontName,Font.PLAIN,(int) (ConfigOptions.iFontSize
					* scale)));
			g.drawString(text, imgx, imgy);
		}
	}

	/**
	 * 按层次展开或收起行
	 * @param level 层次
	 * @param closeSlave 是否同时关闭从属行
	 */
	public void setPressLevel(int level, boolean closeSlave) {
		if (level < 0) {
			return;
		}

		int maxLevel = parser.getMaxLevel();
		for (int r = 1; r <= control.gex.getRowCount(); r++) {
			int tmpLevel = parser.getRowLevel(r);
			// Deepest-level rows stay expanded; others expand only when shallower than the pressed
			// level. Example: maximum 3, pressed 1 expands levels 0 and 3 and collapses 1 and 2.
			if (tmpLevel == maxLevel) {
				parser.setRowExpaned(r, true);
			} else {
				parser.setRowExpaned(r, tmpLevel < level);
			}

			// Slave rows close only when the flag is set, the row is exactly at the pressed level
			// and it starts its band.
			parser.closeSlave(r, closeSlave && tmpLevel == level
							&& parser.getCellSet().getBand(r).getStartRow() == r);
		}
		control.contentView.initCellLocations();
		((RowHeaderPanel) control.getRowHeaderPanel()).initRowLocations();

		control.getGexEditor().setDataChanged(true);

		control.resetRowVisible();

		Vector selectedAreas = control.getSelectedAreas();
		int activeRow = -1;
		int activeCol = -1;
		if (selectedAreas != null && !selectedAreas.isEmpty()) {
			Area area = (Area) selectedAreas.get(0);

			// 调整后的活动行可能为隐藏行
			activeRow = area.getBeginRow();
			activeCol = area.getBeginCol();

			// A hidden first selected row is replaced by its nearest visible parent, spanning the
			// same columns; if the walk drops below row 1, the selection is kept.
			if (!control.isRowVisible(activeRow)) {
				int pr = parser.getParentRow(activeRow);
				while (!control.isRowVisible(pr) && pr >= 1) {
					pr = parser.getParentRow(pr);
				}

				if (pr >= 1) {
					activeRow = pr;
					// 需要改变选定区域
					selectedAreas = new Vector();
					selectedAreas.add(new Area(activeRow, area.getBeginCol(), activeRow, area.getEndCol()));
				}
			}
		}

		control.setSelectedAreas(selectedAreas);
		control.getGexEditor().setSelectedAreas(selectedAreas);
		control.getGexEditor().resetEditor();
		control.getContentPanel().revalidate();
		control.getRowHeaderPanel().revalidate();
		control.getColHeaderPanel().revalidate();
		control.repaint();
		// 滚动到活动区域
		if (activeRow >= 1 && activeCol >= 1) {
			ControlUtils.scrollToVisible(control.getRowHeader(), control, activeRow, activeCol);
		}
	}

	/**
	 * 构造函数
	 * @param control 报表控件
	 */
	public CornerPanel(GexControl control) {
		this(control, true);
	}

	/**
	 * 构造函数
	 * @param control 报表控件
	 * @param editable 是否可编辑
	 */
	public CornerPanel(GexControl control, boolean editable) {
		this.control = control;
		this.editable = editable;

		parser = new CellSetParser(control.gex);

		int w = RowHeaderPanel.getW(control, parser);
		int h = (int) (25 * control.scale);
		this.setPreferredSize(new Dimension(w + 1, h + 1));
	}

	public void paint(Graphics g) {
		int w = RowHeaderPanel.getW(control, parser);
		int h = (int) (25 * control.scale);
		g.clearRect(0, 0, w + 1, h + 1);
		Color c = Color.lightGray;
		if (control.m_cornerSelected) {
			c = new Color(153, 153, 102);// 153,153,102
		}
		int lw = RowHeaderPanel.getLevelW(control, parser);
		int tw = RowHeaderPanel.getTitleW(control);

		if (editable) {
			ControlUtils.gradientPaint(g, lw, 0, tw, h, c);
		} else {
			g.clearRect(0, 0, w, h);
		}

		int maxLevel = parser.getMaxLevel() + 1;
		int levelWidth = RowHeaderPanel.getDispLevelWidth(control);
		// Button i starts at i*levelWidth+1, the spacing the corner listener uses to map a click
		// to a level.
		for (int i = 0; i < maxLevel; ++i) {
			int bx = i * levelWidth + 1;
			int by = 1;
			int bw = levelWidth - 2;
			int bh = h - 2;
			boolean on = true;
			drawButton(g, bx, by, bw, bh, Integer.toString(i), on, control.scale);
		}
		drawButton(g, lw, 0, tw, h, null, true, control.scale);
		g.dispose();
	}
}
