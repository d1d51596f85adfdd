/*
 * Builds a vertical button strip that switches between two card views and fires console, broadcast
 * and refresh actions. Two text toggles sit at the top and three 23x23 icon buttons at the bottom.
 * Every button reports to this panel's actionPerformed, which dispatches by the event source. The
 * toggles call showCard with a title constant, and the icon buttons call refreshNodes, broadcast
 * and dialogConsole; a subclass supplies all four. buttonSelected keeps exactly one toggle
 * selected, starting with the node toggle.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * 服务器管理器菜单
 *
 */
public abstract class MenuExplorer extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	// 节目按钮
	private JToggleButton bPart = new JToggleButton();

	// 节点按钮
	private JToggleButton bNode = new JToggleButton();

	// 控制台
	private JButton bConsole = new JButton();

	// 广播
	private JButton bBroadcast = new JButton();

	// 刷新
	private JButton bRefresh = new JButton();

	/**
	 * Set by field initialisation before the constructor body calls init, so the tooltip lookups
	 * there can use it.
	 */
	private MessageManager mm = IdeDfxMessage.get();

	/**
	 * 构造函数
	 */
	public MenuExplorer() {
		init();
		// Marks the node toggle as selected at start; showCard is not called here, so the card
		// that is visible at start is up to the subclass.
		buttonSelected(bNode);
	}

	private void init() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(0, 0);
		gbc.insets = new Insets(3, 3, 3, 3);
		Dimension buttonSize = new Dimension(100, 25);
		this.add(bPart, gbc);
		Font bFont = new Font("Dialog", Font.PLAIN, 13);

		bPart.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/treepart.png"));
		bPart.setFont(bFont);
		bPart.setText(StoreConst.TITLE_PART);
		initButton(bPart, buttonSize);

		gbc = GM.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bNode, gbc);
		bNode.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/unitroot.png"));
		bNode.setFont(bFont);
		bNode.setText(StoreConst.TITLE_NODE);
		initButton(bNode, buttonSize);

		// An empty panel separates the toggles in rows 0 and 1 from the icon buttons in rows 4 to
		// 6.
		this.add(new JPanel(), GM.getGBC(0, 3, true));
		
		gbc = GM.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bBroadcast, gbc);

		gbc = GM.getGBC(0, 5);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bRefresh, gbc);

		gbc = GM.getGBC(0, 6);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bConsole, gbc);

		bConsole.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/console.gif"));
		bConsole.setToolTipText(mm.getMessage("menuexplorer.console"));

		bBroadcast.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/b_connect.gif"));
		bBroadcast.setToolTipText(mm.getMessage("menuexplorer.broadcast"));

		bRefresh.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_reverse.gif"));
		bRefresh.setToolTipText(mm.getMessage("menuexplorer.refresh"));

		initButton(bConsole, new Dimension(23, 23));
		initButton(bBroadcast, new Dimension(23, 23));
		initButton(bRefresh, new Dimension(23, 23));
	}

	/**
	 * Sets minimum, preferred and maximum to the same size so GridBagLayout neither shrinks nor
	 * stretches the button, and routes its clicks to actionPerformed.
	 */
	private void initButton(AbstractButton button, Dimension d) {
		button.setMaximumSize(d);
		button.setMinimumSize(d);
		button.setPreferredSize(d);
		button.addActionListener(this);
	}

	/**
	 * 显示卡片
	 * 
	 * @param cardName
	 */
	public abstract void showCard(String cardName);

	/**
	 * 刷新节点
	 */
	public abstract void refreshNodes();

	/**
	 * 广播消息
	 */
	public abstract void broadcast();

	/**
	 * 弹出控制台
	 */
	public abstract void dialogConsole();

	@Override
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		// Sources are compared by identity. A click on the already selected toggle has just
		// unselected it, and buttonSelected turns it back on.
		if (bPart == c) {
			buttonSelected(c);
			showCard(StoreConst.TITLE_PART);
		} else if (bNode == c) {
			buttonSelected(c);
			showCard(StoreConst.TITLE_NODE);
		} else if (bConsole == c) {
			dialogConsole();
		} else if (bRefresh == c) {
			refreshNodes();
		} else if (bBroadcast == c) {
			broadcast();
		}
	}

	/**
	 * Works like a radio group over the two toggles: the passed button ends up selected and the
	 * other unselected, and any other object unselects both.
	 */
	private void buttonSelected(Object button) {
		bPart.setSelected(button == bPart);
		bNode.setSelected(button == bNode);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel does not pass its enabled state to its children, so each button is set
		// explicitly.
		super.setEnabled(enabled);
		bPart.setEnabled(enabled);
		bNode.setEnabled(enabled);
		bConsole.setEnabled(enabled);
		bRefresh.setEnabled(enabled);
		bBroadcast.setEnabled(enabled);
	}
}
