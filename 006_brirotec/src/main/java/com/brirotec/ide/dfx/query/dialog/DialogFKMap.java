/*
 * Shows a modal dialog that lists candidate foreign-key mappings, each pairing a foreign table
 * with a referenced table, and writes the ones the user confirms into logical metadata. A caller
 * passes the candidates to setFKMapList, shows the dialog, checks getOption and then calls save.
 * The list, the detail panel and the buttons share one byte state per row, kept in an array
 * parallel to the candidate list. Changing the selection refreshes the detail panel, and
 * confirming rows marks them selected and advances to the next unhandled row. OK is refused while
 * any row is still unhandled.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.FKMap;
import com.brirotec.ide.dfx.query.base.SPFKMap;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JListEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// 构建外键 -- 结果对话框
public class DialogFKMap extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Each row is in one of these states; save writes only STATE_SELECTED rows, and OK will not
	 * close while any row is STATE_NONE.
	 */
	private static final byte STATE_NONE = 0; // 未处理
	private static final byte STATE_SELECTED = 1; // 选中
	private static final byte STATE_DELETED = 2; // 已删除

	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton resumeButton = new JButton();
	private JButton confirmButton = new JButton();
	private JButton noteButton = new JButton();
	/**
	 * Stays CANCEL_OPTION unless OK passes its check, so Cancel or the window close box both
	 * report cancel.
	 */
	private int option = JOptionPane.CANCEL_OPTION;
	private MessageManager messages = IdeGtmMessage.get();

	private JLabel tableMapLabel = new JLabel(messages
			.getMessage("dialogfkmap.tablemap"));
	private JLabel fieldMapLabel = new JLabel(messages
			.getMessage("dialogfkmap.fieldmap"));
	private JListEx fkJList = new JListEx();
	JScrollPane listScroll = new JScrollPane(fkJList);
	/**
	 * Shows the field mapping of the row currently selected in the list.
	 */
	private SPFKMap fkMapDetail = new SPFKMap();

	/**
	 * Row i of the list, states[i], sameTableFlags[i] and fkMaps.get(i) all describe the same
	 * candidate.
	 */
	private List fkMaps;
	private byte[] states;

	// 按引用表分组交替取值，用于相邻分组的背景着色:
	// true 表示灰色背景
	private boolean[] sameTableFlags;

	/**
	 * Set while setFKMapList fills the list, so the selection listener ignores the events fired
	 * then; setFKMapList calls refreshSelection once itself at the end.
	 */
	private boolean loading = false;

	public DialogFKMap() {
		super(GV.appFrame, "智能识别外键结果", true);
		// The UI is built first so the OK and Cancel buttons exist before they are registered as
		// default buttons; any exception is shown to the user rather than thrown.
		try {
			initUI();
			setSize(600, 500);
			setTitle(messages.getMessage("dialogfkmap.title"));

			GM.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	public void setFKMapList(List fkMapList) {
		fkMaps = fkMapList;
		// On null or empty input states becomes null and the list contents are left as they were.
		if (fkMapList == null || fkMapList.isEmpty()) {
			states = null;
			return;
		}

		try {
			int size = fkMapList.size();
			states = new byte[size];
			sameTableFlags = new boolean[size];
			loading = true;

			// Holds the previous row's referenced table; the shading flag flips whenever it
			// changes. For referenced tables A, A, B, A the flags are false, false, true, false,
			// so grouping only joins consecutive rows.
			String oldTable = null;
			Vector code = new Vector();
			Vector disp = new Vector();
			for (int i = 0; i < size; i++) {
				FKMap fkMap = (FKMap) fkMapList.get(i);
				String pTable = fkMap.getPTable();
				code.add(fkMap);
				disp.add(fkMap.getFTable() + ">" + pTable);

				states[i] = STATE_NONE;
				if (oldTable == null) {
					sameTableFlags[i] = false;
				} else if (pTable.equals(oldTable)) {
					sameTableFlags[i] = sameTableFlags[i - 1];
				} else {
					sameTableFlags[i] = !sameTableFlags[i - 1];
				}

				oldTable = fkMap.getPTable();
			}
			fkJList.x_setData(code, disp);
			// The first row is selected so the detail panel has content; because loading
			// suppresses the listener, refreshSelection is called directly.
			if (!code.isEmpty()) fkJList.setSelectedIndex(0);
			refreshSelection();
		} finally {
			loading = false;
		}

	}

	public void save(LogicMetaData lmd) {
		// Returns quietly when there is no metadata or no tables; otherwise it needs setFKMapList
		// to have been given a non-empty list, since it reads fkMaps and states.
		if (lmd == null) {
			return;
		}
		List<Table> tl = lmd.getTableList();
		if (tl == null || tl.isEmpty()) {
			return;
		}

		for (int i = 0; i < fkMaps.size(); i++) {
			if (states[i] != STATE_SELECTED) {
				continue;
			}

			FKMap fkMap = (FKMap) fkMaps.get(i);
			String tableName = fkMap.getFTable();
			// The owning table is found by the row's foreign table name in the metadata's table
			// list.
			Table t = (Table) ListUtils.getListItemByName(tl, tableName);

			List<ForeignKey> fkList = t.getForeignKeyList();
			// A new list is attached to the table when it has none, so later rows for the same
			// table append to that same list.
			if (fkList == null) {
				fkList = new ArrayList<ForeignKey>();
				t.setForeignKeyList(fkList);
			}

			ForeignKey fk = new ForeignKey(lmd);

			// 名称取为前缀+引用表名
			String fkName = messages.getMessage("dialogfkmap.fk")
					+ fkMap.getPTable();
			// On a name clash the suffixes 1, 2 and so on are tried and the first free one is
			// used: if X and X1 exist the new key is named X2. Each key is added before the next
			// row is handled, so two selected rows with the same referenced table in one table get
			// X and X1.
			if (ListUtils.getListItemByName(fkList, fkName) != null) { // 重名
				int index = 1;
				while (ListUtils.getListItemByName(fkList, fkName + index) != null) {
					index++;
				}
				fk.setName(fkName + index);
			} else {
				fk.setName(fkName);
			}

			fk.setRefTableName(fkMap.getPTable());

			fk.setFieldNameList(fkMap.getFFieldList());
			fk.setRefFieldNameList(fkMap.getPFieldList());

			fkList.add(fk);
		}

	}

	public int getOption() {
		return option;
	}

	private ImageIcon getStateIcon(int index) {
		// A negative index means no row and gives no icon; an unknown state byte also gives none.
		if (index < 0) {
			return null;
		}

		String imagePath;
		byte type = states[index];
		switch (type) {
		case STATE_NONE:
			imagePath = "m_logout.gif";
			break;
		case STATE_SELECTED:
			imagePath = "m_selected.gif";
			break;
		case STATE_DELETED:
			imagePath = "m_removetable.gif";
			break;
		default:
			return null;
		}
		return GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/"
				+ imagePath);
	}

	private void initUI() {
		getContentPane().setLayout(new BorderLayout());

		JPanel panelButton1 = new JPanel();
		VFlowLayout vf1 = new VFlowLayout();
		vf1.setAlignment(0);
		vf1.setHorizontalFill(true);
		panelButton1.setLayout(vf1);
		VFlowLayout vf2 = new VFlowLayout();
		vf2.setAlignment(0);
		vf2.setHorizontalFill(true);
		JPanel panelButton2 = new JPanel(vf2);

		// The first column holds OK, Cancel, a spacer, Delete and Resume, and the second holds a
		// spacer, Confirm and Note; every button is routed to actionPerformed.
		panelButton1.add(okButton);
		panelButton1.add(cancelButton);
		panelButton1.add(new JPanel());
		panelButton1.add(deleteButton);
		panelButton1.add(resumeButton);
		panelButton2.add(new JPanel());
		panelButton2.add(confirmButton);
		panelButton2.add(noteButton);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(messages.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');

		deleteButton.addActionListener(this);
		resumeButton.addActionListener(this);
		confirmButton.addActionListener(this);
		noteButton.addActionListener(this);
		deleteButton.setText(messages.getMessage("button.delete"));
		deleteButton.setMnemonic('D');
		resumeButton.setText(messages.getMessage("button.resume"));
		resumeButton.setMnemonic('R');
		confirmButton.setText(messages.getMessage("button.confirm"));
		confirmButton.setMnemonic('F');
		noteButton.setText(messages.getMessage("button.note"));
		noteButton.setMnemonic('T');
		JPanel panelEast = new JPanel(new GridLayout(2, 1));
		panelEast.add(panelButton1);
		panelEast.add(panelButton2);
		getContentPane().add(panelEast, BorderLayout.EAST);

		JPanel panelCenter = new JPanel(new GridLayout(2, 1));
		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(tableMapLabel, GM.getGBC(1, 1, true));
		panelTop.add(listScroll, GM.getGBC(2, 1, true, true));
		JPanel panelBottom = new JPanel(new GridBagLayout());
		panelBottom.add(fieldMapLabel, GM.getGBC(1, 1, true));
		panelBottom.add(fkMapDetail, GM.getGBC(2, 1, true, true));
		panelCenter.add(panelTop);
		panelCenter.add(panelBottom);
		fkJList.setFixedCellHeight(20);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		// Closing from the title bar goes through closeDialog, so the window size is recorded and
		// option stays cancel.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		fkJList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (loading) { // 避免setFKMapList()方法执行中反复刷新
					return;
				}
				refreshSelection();
			}
		});
		// A double-click confirms the lowest selected row, as given by getSelectedIndex, and then
		// moves on to the next unhandled row.
		fkJList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (fkJList.isSelectionEmpty()) {
						return;
					}
					int index = fkJList.getSelectedIndex();
					mapRow(index);
					moveToNextUnmapped();
				}
			}
		});
		fkJList.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// A new panel is built for every row, with the foreign table and an arrow on the
				// left and the right-aligned referenced table with its state icon on the right.
				JPanel panel = new JPanel(new GridLayout(1, 2));
				FKMap fkMap = (FKMap) fkJList.x_getCodeItem((String) value);
				JPanel panelLeft = new JPanel(new BorderLayout());
				JPanel panelRight = new JPanel(new BorderLayout());
				JTextField jtf1 = new JTextField(fkMap.getFTable());
				JLabel jl1 = new JLabel(
						GM
								.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_right.gif"));
				JTextField jtf2 = new JTextField(fkMap.getPTable());
				JLabel jl2 = new JLabel(getStateIcon(index));
				panelLeft.add(jtf1, BorderLayout.CENTER);
				panelLeft.add(jl1, BorderLayout.EAST);
				panelRight.add(jtf2, BorderLayout.CENTER);
				panelRight.add(jl2, BorderLayout.EAST);
				jtf2.setHorizontalAlignment(JTextField.RIGHT);
				jtf1.setBorder(null);
				jtf2.setBorder(null);
				panel.add(panelLeft);
				panel.add(panelRight);

				setProperty(panel, isSelected, list, index);
				setProperty(panelLeft, isSelected, list, index);
				setProperty(panelRight, isSelected, list, index);
				setProperty(jtf1, isSelected, list, index);
				setProperty(jtf2, isSelected, list, index);
				return panel;
			}

			private void setProperty(Component c, boolean isSelected,
					JList list, int index) {
				// Selected rows use the list's selection colours; other rows are light gray when
				// their shading flag is true and use the list background otherwise.
				if (isSelected) {
					c.setBackground(list.getSelectionBackground());
					c.setForeground(list.getSelectionForeground());
				} else {
					if (sameTableFlags[index]) { // 灰色分组
						c.setBackground(Color.lightGray);
					} else { // 默认背景分组
						c.setBackground(list.getBackground());
					}
					c.setForeground(list.getForeground());
				}
				c.setEnabled(list.isEnabled());
				c.setFont(list.getFont());
			}
		});
	}

	private void refreshSelection() {
		// The index is -1 when nothing is selected, and showDetail then leaves the panel empty.
		int index = fkJList.getSelectedIndex();
		showDetail(index);
		updateRowState(index);
	}

	private void showDetail(int index) {
		// The panel is cleared first so it never keeps the previous row's mapping when there is no
		// selection.
		fkMapDetail.setFKMap(null);
		if (index < 0) {
			return;
		}

		FKMap fkMap = (FKMap) fkMaps.get(index);
		fkMapDetail.setFKMap(fkMap);
	}

	private void updateRowState(int index) {
	}

	private void mapSelected() {
		if (fkJList.isSelectionEmpty()) {
			return;
		}
		// Every selected row is confirmed, then the selection moves forward from the lowest
		// selected index.
		int[] indices = fkJList.getSelectedIndices();
		for (int i = 0; i < indices.length; i++) {
			mapRow(indices[i]);
		}
		moveToNextUnmapped();
	}

	// 确认映射正确
	private boolean mapRow(int index) {
		FKMap fkMap = (FKMap) fkMaps.get(index);
		// A mapping that reports itself empty cannot be confirmed, and false is returned for it.
		if (fkMap.isEmpty()) {
			return false;
		}

		// Only unhandled rows become selected, so confirming never undoes a delete; Resume has to
		// be used first.
		if (states[index] == STATE_NONE) {
			states[index] = STATE_SELECTED;
		}
		return true;
	}

	// 选择下一个还未处理的项
	private void moveToNextUnmapped() {
		int index = fkJList.getSelectedIndex();
		// The scan starts at the current row itself, so if that row is still unhandled the
		// selection stays put. It never wraps: with states SELECTED, SELECTED, NONE, NONE and row
		// 0 selected it moves to row 2, but with no unhandled row after the current one nothing
		// moves.
		for (int i = index; i < fkJList.data.size(); i++) {
			if (states[i] == STATE_NONE) {
				index = i;
				break;
			}
		}
		if (index > fkJList.getSelectedIndex()) {
			fkJList.setSelectedIndex(index);
			fkJList.ensureIndexIsVisible(index);
		}
		updateRowState(index);
		// The state icons come from the renderer and the list data does not change, so a repaint
		// is needed to show new states.
		repaint();
	}

	// 显示下一个候选字段映射
	private void showNextCandidate() {
		if (fkJList.isSelectionEmpty()) {
			return;
		}
		int index = fkJList.getSelectedIndex();
		FKMap fkMap = (FKMap) fkMaps.get(index);
		// The mapping advances to its next candidate, and the row goes back to unhandled whatever
		// its state was, including deleted, so the new candidate has to be confirmed again.
		fkMap.showNext();
		states[index] = STATE_NONE;
		updateRowState(index);
		repaint();
	}

	private void closeDialog() {
		// The window dimension is recorded before the dialog is disposed.
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null) {
			return;
		}
		if (c.equals(okButton)) {
			// Rows are checked in order; the first unhandled one is selected, scrolled into view
			// and named in a message, and the dialog stays open. Deleted and selected rows both
			// pass, and with states null OK closes at once.
			for (int i = 0; states != null && i < states.length; i++) {
				switch (states[i]) {
				case STATE_NONE:
					fkJList.setSelectedIndex(i);
					fkJList.ensureIndexIsVisible(i);
					FKMap fkMap = (FKMap) fkMaps.get(i);
					JOptionPane.showMessageDialog(GV.appFrame,
							messages.getMessage("dialogfkmap.confirmmap", fkMap.getFTable(),
									fkMap.getPTable()));
					return;
				}
			}

			option = JOptionPane.OK_OPTION;
			closeDialog();
		} else if (c.equals(cancelButton)) {
			closeDialog();
		} else if (c.equals(deleteButton)) {
			if (fkJList.isSelectionEmpty()) {
				return;
			}
			int[] indices = fkJList.getSelectedIndices();
			for (int i = 0; i < indices.length; i++) {
				// Delete marks every selected row, whatever its previous state.
				states[indices[i]] = STATE_DELETED;
			}
			updateRowState(indices[0]);
			repaint();
		} else if (c.equals(resumeButton)) {
			if (fkJList.isSelectionEmpty()) {
				return;
			}
			int[] indices = fkJList.getSelectedIndices();
			for (int i = 0; i < indices.length; i++) {
				// Resume returns only deleted rows to unhandled; rows already selected stay
				// selected.
				if (states[indices[i]] == STATE_DELETED) {
					states[indices[i]] = STATE_NONE;
				}
			}
			updateRowState(indices[0]);
			repaint();
		} else if (c.equals(confirmButton)) {
			mapSelected();
		} else if (c.equals(noteButton)) {
			showNextCandidate();
		}
	}
}
