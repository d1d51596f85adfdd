/*
 * Handles mouse input on the corner panel. A left press in the level-button strip applies that
 * outline level to the rows. Any other press selects everything when editable and may open the
 * context menu.
 */
package com.brirotec.ide.gex.control;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

/**
 * 角监听器
 *
 */
public class CornerListener extends MouseMotionAdapter
		implements MouseListener {
	private GexControl control;
	private boolean editable = true;

	/**
	 * 构造函数
	 * @param control 报表控件
	 */
	public CornerListener(GexControl control) {
		this(control, true);
	}

	/**
	 * 构造函数
	 * @param control 报表控件
	 * @param editable 是否可编辑
	 */
	public CornerListener(GexControl control, boolean editable) {
		this.control = control;
		this.editable = editable;
	}

	public void mouseMoved(MouseEvent e) {
		CellSetParser parser = new CellSetParser(control.gex);
		// Over the strip but past the last button, the cursor is left unchanged.
		if (e.getX() <= RowHeaderPanel.getLevelW(control, parser)) {
			int maxLevel = parser.getMaxLevel() + 1;
			for (int i = 1; i <= maxLevel; ++i) {
				int bx = i * RowHeaderPanel.getDispLevelWidth(control) + 1;
				if (e.getX() <= bx) {
					control.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					break;
				}
			}
		} else {
			control.setCursor(Cursor.getDefaultCursor());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		CellSetParser parser = new CellSetParser(control.gex);
		if (e.getButton() == MouseEvent.BUTTON1
				&& e.getX() <= RowHeaderPanel.getLevelW(control, parser)) {
			int maxLevel = parser.getMaxLevel() + 1;
			for (int i = 1; i <= maxLevel; ++i) {
				// Button i-1 ends at i*levelWidth+1, so the first bound the pointer does not pass
				// picks it. Example: width 20, x=30 passes 21 and stops at 41, giving level 1.
				int bx = i * RowHeaderPanel.getDispLevelWidth(control) + 1;
				if (e.getX() <= bx) {
					((CornerPanel) control.getCornerPanel()).setPressLevel(i
							- 1, e.isControlDown());
					break;
				}
			}
			// This runs even when the point lies past the last button.
			control.getGexEditor().setDataChanged(true);
			control.repaint();
		} else {
			if (!editable) {
				this.showPopup(e);
			} else {
				control.selectAll();
				this.showPopup(e);
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		control.repaint();
		// The popup is checked on press and on release because platforms report the popup trigger
		// on different events.
		this.showPopup(e);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		control.setCursor(Cursor.getDefaultCursor());
	}

	void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// 1 表示右键点击发生在角面板
			control.fireRightClicked(e, 1);
		}
	}
}
