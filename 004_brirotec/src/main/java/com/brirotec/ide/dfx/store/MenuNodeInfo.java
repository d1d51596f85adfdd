/*
 * Builds a vertical button strip with three toggles that switch card views and one refresh button.
 * Each toggle click marks itself as the single selected toggle and calls showCard with its title
 * constant; the refresh button calls refresh, and a subclass supplies both. The refresh button is
 * disabled whenever the part toggle is selected, a rule kept by both buttonSelected and
 * setEnabled.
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
 * 节点信息导航菜单
 *
 */
public abstract class MenuNodeInfo extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	// 节目按钮
	private JToggleButton bPart = new JToggleButton();

	// 任务按钮
	private JToggleButton bTask = new JToggleButton();

	// 参数按钮
	private JToggleButton bParam = new JToggleButton();

	// 刷新
	private JButton bRefresh = new JButton();

	/**
	 * 构造函数
	 */
	public MenuNodeInfo() {
		init();
		// Starts on the part toggle, which also leaves refresh disabled from the outset.
		buttonSelected(bPart);
	}

	private void init() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(0, 0);
		gbc.insets = new Insets(3, 3, 3, 3);
		Dimension buttonSize = new Dimension(115, 25);
		this.add(bPart, gbc);
		bPart.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/treepart.png"));
		Font bFont = new Font("Dialog", Font.PLAIN, 13);
		bPart.setFont(bFont);
		bPart.setText(StoreConst.TITLE_PART);
		initButton(bPart, buttonSize);

		gbc = GM.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bTask, gbc);
		bTask.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/treeseries.gif"));
		bTask.setFont(bFont);
		bTask.setText(StoreConst.TITLE_TASK);
		initButton(bTask, buttonSize);

		gbc = GM.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bParam, gbc);
		bParam.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_group.gif"));
		bParam.setFont(bFont);
		bParam.setText(StoreConst.TITLE_PARAM);
		initButton(bParam, buttonSize);

		// An empty panel separates the three toggles in rows 0 to 2 from the refresh button in row
		// 4.
		this.add(new JPanel(), GM.getGBC(0, 3, true));

		gbc = GM.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		this.add(bRefresh, gbc);
		bRefresh.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_reopen.gif"));
		bRefresh.setToolTipText(mm.getMessage("menuexplorer.refresh"));
		initButton(bRefresh, new Dimension(23, 23));
	}

	/**
	 * Declared after init but still set by field initialisation before the constructor body calls
	 * init, so the tooltip lookup there has it.
	 */
	private MessageManager mm = IdeDfxMessage.get();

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
	 * 刷新
	 */
	public abstract void refresh();

	@Override
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (bPart == c) {
			buttonSelected(c);
			showCard(StoreConst.TITLE_PART);
		} else if (bTask == c) {
			buttonSelected(c);
			showCard(StoreConst.TITLE_TASK);
		} else if (bParam == c) {
			buttonSelected(c);
			showCard(StoreConst.TITLE_PARAM);
		} else if (bRefresh == c) {
			refresh();
		}
	}

	/**
	 * Exactly one toggle stays selected, and a click on the already selected one reselects it
	 * after Swing has toggled it off. Example: choosing the task toggle selects it, clears the
	 * other two and enables refresh.
	 */
	private void buttonSelected(Object button) {
		bPart.setSelected(button == bPart);
		bTask.setSelected(button == bTask);
		bParam.setSelected(button == bParam);
		bRefresh.setEnabled(button != bPart);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		bPart.setEnabled(enabled);
		bTask.setEnabled(enabled);
		bParam.setEnabled(enabled);
		// Refresh is re-enabled only if the part toggle is not selected, so enabling the whole
		// menu while the part card is active keeps refresh off.
		bRefresh.setEnabled(enabled && !bPart.isSelected());
	}
}
