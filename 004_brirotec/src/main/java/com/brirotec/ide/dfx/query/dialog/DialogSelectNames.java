/*
 * Shows a modal dialog that lists names in a TableSelectName, marks names that already exist, and
 * offers an optional filter field above the list. Each key release in the filter passes the text
 * to the table and reloads the full names vector through it. After the dialog closes, callers read
 * getOption and then getNames or getSelectedIndexes. OK and Cancel both go through close, which
 * saves the window size and disposes.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.dfx.query.base.TableSelectName;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogSelectNames extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private TableSelectName tableNames;
	
	private JLabel labelFilter = new JLabel();
	private JTextField textFilter = new JTextField();
	
	//选择框初始时的默认选择值
	private int m_option = JOptionPane.CANCEL_OPTION;
	
	private Vector names = null;
	private MessageManager mm = IdeGtmMessage.get();
	
	/**
	 * 带模糊搜索的选择窗口对象
	 * @param names 选择窗口的待选项集合
	 * @param existNames 选择窗口中，哪些是已经存在的项
	 * @param title 窗口的标题
	 * @param showFilter 是否显示过滤功能
	 * @param filterName 过滤标识名称
	 */
	public DialogSelectNames( Vector names, Vector existNames, String title, boolean showFilter, String filterName )
	{
		// Delegates with existing names colored and no display name.
		this(names, existNames, title, showFilter, filterName, true, null);
	}

	/**
	 * 带模糊搜索的选择窗口对象
	 * @param names 选择窗口的待选项集合
	 * @param existNames 选择窗口中，哪些是已经存在的项
	 * @param title 窗口的标题
	 * @param showFilter 是否显示过滤功能
	 * @param filterName 过滤标识名称
	 * @param existColor 是否以颜色标示已存在的项
	 * @param dispName 显示的项名称
	 */
	public DialogSelectNames(Vector names, Vector existNames, String title,
			boolean showFilter, String filterName, boolean existColor,
			String dispName) {
		super(GV.appFrame, title, true);
		
		this.names = names;
		tableNames = new TableSelectName(dispName);
		try {
			// With the filter turned off, both widgets are hidden and filterName is not used.
			if (!showFilter) {
				labelFilter.setVisible(false);
				textFilter.setVisible(false);
			} else {
				labelFilter.setText(filterName);
			}
			jbInit();
			// The existing names and the color flag are set before setNames loads the list.
			tableNames.setExistNames(existNames);
			tableNames.setExistColor(existColor);
			tableNames.setNames(names, false, true);
			setSize(450, 300);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception e) {
			GM.showException(e);
		}
	}
	
	public int getOption() {
		return m_option;
	}

	public String[] getNames() {
		String[] selectedNames = tableNames.getSelectedNames(null);
		// An empty selection is returned as null, so callers only need to check for null.
		if (selectedNames != null && selectedNames.length == 0) {
			selectedNames = null;
		}

		return selectedNames;
	}

	public int[] getSelectedIndexes() {
		return tableNames.getSelectedIndexes();
	}
	
	private void jbInit()
	{
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(0);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(jBOK);
		panelEast.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.setMnemonic('C');
		getContentPane().add(panelEast, BorderLayout.EAST);
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(labelFilter, GM.getGBC(1, 1));
		panelCenter.add(textFilter, GM.getGBC(1, 2, true));
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		// Spanning two columns lets the list sit under both the filter label and the filter field.
		gbc.gridwidth = 2;
		panelCenter.add(tableNames, gbc);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		textFilter.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String filter = textFilter.getText();
				if (!StringUtils.isValidString(filter)) {
					// Text that StringUtils.isValidString rejects is passed as a null filter.
					filter = null;
				}
				
				tableNames.setFilter(filter);
				// Reloads from the full names vector each time, so removing characters from the
				// filter brings earlier entries back.
				tableNames.setNames(names, true);
			}
		});
	}
	
	/**
	 * 关闭窗口，同时保存窗口的位置和大小
	 */
	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		// Events without a source are ignored.
		if (c == null) {
			return;
		}
		if (c.equals(jBOK))
		{
			// The only path that sets OK_OPTION; Cancel and closing the window leave
			// CANCEL_OPTION.
			m_option = JOptionPane.OK_OPTION;
			close();
		}else if (c.equals(jBCancel))
		{
			close();
		}
	}
}
