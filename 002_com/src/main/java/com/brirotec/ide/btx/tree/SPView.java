/*
 * Panel that places a PanelView inside a scroll pane filling its centre and forwards the edit
 * listener, refresh calls and the export definition to that view. Resizing the scroll pane makes
 * the view resize and repaint, so its layout follows the visible area.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.common.EditListener;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class SPView extends JPanel {

	private static final long serialVersionUID = 1L;

	private JScrollPane jSPView = new JScrollPane();
	/**
	 * The view is given the scroll pane it lives in, so the pane must be created first; this field
	 * order matters.
	 */
	private PanelView panelView = new PanelView(jSPView);

	public SPView() {
		init();
	}

	public void setEditListener(EditListener el) {
		panelView.setEditListener(el);
	}

	public void refresh() {
		panelView.refresh();
	}

	public void setExportDefine(ExportDefine ed) {
		panelView.setConfig(ed);
		jSPView.getViewport().setView(panelView);
	}

	private void init() {
		jSPView.getViewport().setView(panelView);
		setLayout(new BorderLayout());
		add(jSPView, BorderLayout.CENTER);
		// One arrow or wheel step scrolls 50 pixels in either direction.
		jSPView.getVerticalScrollBar().setUnitIncrement(50);
		jSPView.getHorizontalScrollBar().setUnitIncrement(50);

		// 使用简单滚动模式
		jSPView.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		// 处理大小改变事件
		jSPView.addComponentListener(new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				panelView.resizePanel();
				panelView.repaint();
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
	}
}
