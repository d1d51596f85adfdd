/*
 * Lets the user check database tables in a grid, count their rows in a background thread and
 * return the checked names with their record counts. setTableList fills the grid. The Update
 * button starts a worker that runs one count query per checked row and writes the results into
 * columns 2 and 5. Meanwhile a Swing timer copies progress to either the dialog's own bar or a bar
 * passed in by the caller. The shared cancelled and finished flags tie the worker, timer and
 * buttons together, and after the modal dialog closes, getOption and getTableRecordMap give the
 * outcome.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Abstract because subclasses must supply setBarVisible, which is called when the user sends a
 * running count to the background.
 */
public abstract class DialogUpdateRecordCount extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
		
	JButton okButton = new JButton();
	JButton updateButton = new JButton();
	JButton cancelButton = new JButton();
	JButton pauseButton = new JButton();
	JButton backButton = new JButton();
	private JProgressBar progressBar;

    /**
     * Column indices used both as switch cases and for column lookups: 2 record count, 3 select
     * check box, 4 the Table object, 5 the updated flag.
     */
    private final byte VALUE_1 = 1;
	private final byte VALUE_2 = 2;
	private final byte VALUE_3 = 3;
	private final byte VALUE_4 = 4;
	private final byte VALUE_5 = 5;
	
	/**
	 * Names of the two hidden columns that hold the Table object and the updated flag.
	 */
	private final String TITLE_TABLE_COLUMN = "TITLE_TABLE";
	private final String TITLE_UPD_COLUMN = "TITLE_UPD";
	
	private MessageManager messages = IdeGtmMessage.get();
	private final String indexTitle = messages.getMessage("tableselectname.index");
	private final String recordCountTitle = messages.getMessage("tableselectname.recordcount");
	private final String selectTitle = messages.getMessage("tableselectname.select");
	
	/**
	 * Columns are 0 index, 1 table name, 2 record count, 3 select, 4 Table object, 5 updated flag;
	 * setValueAt is overridden to validate counts and keep the header check box in step.
	 */
	JTableEx table = new JTableEx(indexTitle+","+GCGtm.TITLE_TABLE_NAME+","+recordCountTitle+","+selectTitle+","+TITLE_TABLE_COLUMN+","+TITLE_UPD_COLUMN) {
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row,column,aValue)) return;
			
			Object oldVal = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			// While settingTable is true (constructor, setTableList) values are stored without the
			// checks below.
			if (settingTable) return;
			
			switch (column) {
			case VALUE_2:
				if (StringUtils.isValidString(aValue)) {
					try {
						Integer.parseInt((String)aValue);
					} catch(Throwable t) {
						// A non-empty count that does not parse, such as "12a", is put back to its
						// previous value; writing through data does not re-enter this override.
						data.setValueAt(oldVal, row, column);
					}
				}				
				break;
			case VALUE_3:
				// The header check box follows the rows only when all rows agree
				boolean selected = (aValue!=null && (Boolean)aValue);
				// Example: with three rows where two are checked, checking the third makes all
				// agree, so allSelected becomes true; any mismatch returns and leaves the header
				// as it was.
				for (int i=0;i<getRowCount();i++) {
					Object tmp = data.getValueAt(i, VALUE_3);
					boolean rSelected = (tmp!=null && (Boolean)tmp);
					if (selected!=rSelected) {
						return;
					}
				}
				allSelected = selected;
				table.getTableHeader().repaint();
				break;
			}
		}
	};
	
	private Timer timer;	
	/**
	 * Stays 2 unless OK passes isValidData, which sets 0.
	 */
	private int option = 2;
	/**
	 * Drives the header check box and is also the initial select value for rows added by
	 * setTableList.
	 */
	private boolean allSelected = true;	
	private boolean settingTable = false;	
	private JProgressBar backProgressBar;	
	/**
	 * cancelled and finished are written by the buttons, the worker, closeWindow and stop, and
	 * read by the worker loop and the timer.
	 */
	private boolean cancelled = false;
	private boolean finished = false;
	/**
	 * Kept as floats so getPercent divides without integer truncation.
	 */
	private float doneCount = 0;
	private float totalCount = 0;
	private Thread worker = null;
	
	public DialogUpdateRecordCount(JProgressBar backBar) {
		super(GV.appFrame,"更新记录数",true);

		try {
			backProgressBar = backBar;
			
			// The finally block resets the flag even when initComponents throws.
			settingTable = true;
			initComponents();
			setSize(450,350);
			setTitle(messages.getMessage("dialogupdaterecordcount.updrecordcount"));
			
			GM.setDialogDefaultButton(this, okButton, cancelButton);
			setResizable(true);
		} catch (Exception e) {
			GM.showException(e);
		} finally {
			settingTable = false;
		}
	}

	/**
	 * Appends one row per Table with its name, the current header selection, the Table object and
	 * updated set to false, then renumbers the index column and selects the first row.
	 */
	public void setTableList(List<Table> list) {
		if (list == null) return;

		settingTable = true;
		for (int i=0;i<list.size();i++) {
			Table t = list.get(i);
			int r = table.addRow();
			table.setValueAt(t.getName(), r, 1);
			table.setValueAt(Boolean.valueOf(allSelected), r, VALUE_3);
			table.setValueAt(t, r, VALUE_4);
			table.setValueAt(Boolean.FALSE, r, VALUE_5);
		}
		
		table.resetIndex();
		if (table.getRowCount()>0) {
			table.selectRow(0);		
		}
		
		settingTable= false;
	}
	
	public int getOption() {
		return option;
	}
		
	/**
	 * Maps each checked row's name to its count: a numeric string is parsed, an Integer from an
	 * update is kept, and anything else gives null. A repeated name keeps the later row's value.
	 */
	public Map getTableRecordMap() {
		Map map = new HashMap<>();
		int rc = 0;
		Object tmp;
		String name;
		Integer io;

		table.acceptText();
		for (int i=0;i<table.getRowCount();i++) {
			tmp = table.data.getValueAt(i, 3);
			if (tmp != null && ((Boolean) tmp)) {
				tmp = table.data.getValueAt(i, 1);
				if (StringUtils.isValidString(tmp)) {
					name = (String)tmp;
					tmp = table.data.getValueAt(i, 2);
					io = null;
					if (tmp!=null) {
						if (StringUtils.isValidString(tmp)) {
							try {
								rc = Integer.parseInt((String)tmp);
								io = new Integer(rc);
							} catch(Throwable t) {
								
							}
						} else if (tmp instanceof Integer) {
							io = (Integer) tmp;
						}
					}
					map.put(name, io);
				}				
			}
		}
		
		return map;
	}
	
	/**
	 * Fails with a message on the first non-numeric count, giving the 1-based row number, or when
	 * no row is checked.
	 */
	public boolean isValidData() {
		table.acceptText();
		Object tmp;
		boolean selected = false;
		for (int i=0;i<table.getRowCount();i++) {	
			if (!selected) {
				tmp = table.data.getValueAt(i, 3);
				if (tmp!=null && ((Boolean) tmp)==true) {
					selected = true;
				}
			}
			tmp = table.data.getValueAt(i, 2);
			if (StringUtils.isValidString(tmp)) {
				try {
					Integer.parseInt((String)tmp);
				} catch(Throwable t) {
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("dialogupdaterecordcount.invalidrc",((i+1)+"")));
					return false;
				}
			}
		}
		
		if (false==selected) {
			JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("dialogupdaterecordcount.selecttable"));
			return false;
		}
		
		return true;
	}
	
	void closeWindow(WindowEvent e) {
		cancelled = true;
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s==null) return;
		
		if (s.equals(okButton)) {
			// Setting cancelled first makes a running worker stop at its next row, even if
			// validation then fails and the dialog stays open.
			cancelled = true;
			if (!isValidData()) return;
			
			option = 0;
			GM.setWindowDimension(this);
			dispose();
		} else if (s.equals(cancelButton)) {
			cancelled = true;
			GM.setWindowDimension(this);
			dispose();
		} else if (s.equals(updateButton)) {
			// Each Update press creates a new timer ticking every 100 ms and a new worker thread.
			timer = createTimer();
			timer.start();
			
			worker = new Thread() {
				public void run() {
					// Shows the progress bar and enables Back and Pause for the duration of the
					// run.
					setControlsEnabled(true);
					cancelled = false;
					finished = false;
					
					Table t; 
					Object tmp;
					int rc = -1;
					table.acceptText();
					int count = table.getRowCount();
					doneCount = 0;
					totalCount = countSelected();
					
					for (int i=0;i<count;i++) {
						// Checked once per row, so Pause or close lets the current query finish
						// and then stops the loop.
						if (cancelled) {
							setControlsEnabled(false);
							return;
						}
						
						tmp = table.data.getValueAt(i, 3);
						if (tmp!=null && ((Boolean) tmp)) {
							// doneCount rises before the query, so the percent counts rows
							// started.
							doneCount++;
							
							t = (Table) table.data.getValueAt(i, 4);
							rc = getRecordCount(t);
							// A result of -1 leaves the row's count and updated flag unchanged.
							if (rc!=-1) {
								table.data.setValueAt(new Integer(rc), i, 2);						
								table.data.setValueAt(Boolean.TRUE, i, 5);
							}
						}
					}
					finished = true;
					setControlsEnabled(false);
					
					// After Back hid the dialog, it is shown again when counting completes, but
					// not after Pause.
					if (!cancelled && !isVisible()) {
						setVisible(true);
					}
				}
			};
			worker.start();
		} else if (s.equals(pauseButton)) {
			cancelled = true;
		} else if (s.equals(backButton)) {
			// With the dialog hidden, updateProgress writes to backProgressBar instead of the
			// dialog's own bar.
			setVisible(false);
			setBarVisible(true);
		}
	}
	
	public abstract void setBarVisible(boolean b);
	
	private void setControlsEnabled(boolean enabled) {
		progressBar.setVisible(enabled);
		backButton.setEnabled(enabled);
		pauseButton.setEnabled(enabled);
	}

	private Timer createTimer() {
		return new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateProgress();
			}
		});		
	}
	
	/**
	 * Cancelled shows 0 and finished shows 100; otherwise getPercent is used. With no checked
	 * rows, 0/0 gives NaN, which the int cast turns into 0.
	 */
	private void updateProgress() {
		float percent;
		if (cancelled) {
			percent = 0;
		} else if (finished) {
			percent = 100;
		} else {
			percent = getPercent();
		}
		
		String strPer = String.valueOf((int)percent)+"%";
		if (isVisible()) {
			progressBar.setValue((int)percent);
			progressBar.setString(strPer);
			progressBar.repaint();
		} else {
			backProgressBar.setValue((int)percent);
			backProgressBar.setString(strPer);
			backProgressBar.repaint();
		}
	}
	
	/**
	 * Lets the owner end a run; the worker stops at its next row and the timer stops ticking.
	 */
	public void stop() {
		cancelled = true;
		if (timer!=null) {
			timer.stop();
		}
	}
	
	private int countSelected() {
		int count = table.getRowCount();
		Object tmp;
		int sc = 0;
		for (int i=0;i<count;i++) {
			tmp = table.data.getValueAt(i, 3);
			if (tmp!=null && ((Boolean) tmp)) {
				sc++;
			}
		}
		return sc;
	}
	
	private float getPercent() {
		// Example: 1 of 3 checked rows started gives 33.33, shown as 33%.
		return doneCount*100f/totalCount;
	}

	/**
	 * Runs a count(*) query for the table's database name on the active data source's connection.
	 * It returns -1 when there is no active data source, the query returns no row, or anything
	 * throws.
	 */
	private int getRecordCount(Table t) {
		if (GV.dsActive==null) return -1;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		String asName = "rc";
		String sql = "select count(*) as "+asName+" from "+GMGtm.getDBTableName(t.getName());
		try {
			Connection con = (Connection) GV.dsActive.getDBSession().getSession();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();

			// The count is read by its alias rather than by position.
			if (rs.next()) {
				int i= rs.getInt(asName); 
				return i;
			}
		} catch(Throwable e) {
			e.printStackTrace();
		} finally {
			if (rs!=null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps!=null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return -1;
	}
	
	private void initComponents() throws Exception {
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new VFlowLayout());

		okButton.setMnemonic('O');
		okButton.setText(messages.getMessage("button.ok"));
		okButton.addActionListener(this);

		cancelButton.setMnemonic('C');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.addActionListener(this);
		
		updateButton.setMnemonic('U');
		updateButton.setText(messages.getMessage("button.update"));
		updateButton.addActionListener(this);
		
		pauseButton.setMnemonic('S');
		pauseButton.setText(messages.getMessage("button.pause"));
		pauseButton.addActionListener(this);
		
		backButton.setMnemonic('B');
		backButton.setText(messages.getMessage("button.back"));
		backButton.addActionListener(this);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow(e);
			}
		});
		
		// Buttons are stacked in the east panel and the table with the progress bar below it fills
		// the center.
		getContentPane().add(jPanel2, java.awt.BorderLayout.EAST);
		jPanel2.add(okButton, null);
		jPanel2.add(cancelButton, null);
		// An empty panel separates OK and Cancel from the update controls.
		jPanel2.add(new JPanel(), null);
		jPanel2.add(updateButton, null);
		jPanel2.add(pauseButton, null);
		jPanel2.add(backButton, null);

		JPanel panelCenter = new JPanel(new BorderLayout());
		panelCenter.add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(panelCenter, java.awt.BorderLayout.CENTER);
		// Horizontal bar with range 0 to 100, matching the percent values from updateProgress.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		panelCenter.add(progressBar,BorderLayout.SOUTH);
		
		GMGtm.initTable(table);
		
		table.setColumnEditable(1, false);
		
		// Clicking the select column header toggles all rows
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				int col = table.columnAtPoint(e.getPoint());
				// Pressing the select header flips allSelected and writes every row directly to
				// data, bypassing the table's setValueAt checks.
				if (col==3) {
					allSelected = !allSelected;
					int count = table.getRowCount();
					for (int r=0;r<count;r++) {
						table.data.setValueAt(new Boolean(allSelected), r, 3);
					}
					
					table.getTableHeader().repaint();
				}
			}
			
		});
		
		int selectWidth = 75; 
		table.getColumn(VALUE_3).setHeaderRenderer(new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 1L;
			public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
				// A new check box is built on each header paint, so it always reflects the current
				// allSelected.
				JCheckBox cb = new JCheckBox(messages.getMessage("dialogupdaterecordcount.select"));
				cb.setSelected(allSelected);
				JPanel p = new JPanel(new BorderLayout());
				p.add(cb,BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(selectWidth,20));
				return p;
			}
			
		});		
		table.setColumnFixedWidth(VALUE_3, selectWidth);
		table.setColumnCheckBox(VALUE_3);

		table.setColumnFixedWidth(VALUE_2, 75);
		table.getColumn(VALUE_2).setCellRenderer(new NumberRenderer());		
		// The Table object and updated flag stay in the model but are hidden from view.
		table.setColumnVisible(TITLE_TABLE_COLUMN, false);
		table.setColumnVisible(TITLE_UPD_COLUMN, false);
		
		// Progress bar, Back and Pause stay hidden or disabled until an update runs.
		setControlsEnabled(false);
	}

	/**
	 * Right-aligns record counts and colors a count blue when its row's updated flag (column 5) is
	 * set, black otherwise.
	 */
	class NumberRenderer extends JTextField implements TableCellRenderer {
		
		private static final long serialVersionUID = 1L;
		final DialogUpdateRecordCount dialog;

		public NumberRenderer() {
			super();
			dialog = DialogUpdateRecordCount.this;
			setBorder(null);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}

			// Updated record counts are shown in blue
			Object tmp;
			// Uses the row index passed by the table to read the updated flag from the dialog's
			// data model.
			tmp = dialog.table.data.getValueAt(row, VALUE_5);
				
			boolean upd = tmp!=null && ((Boolean) tmp)==true;
			if (upd) {
				setForeground(Color.BLUE);
			} else {
				setForeground(Color.BLACK);
			}
			setHorizontalAlignment(SwingConstants.RIGHT);
			
			String strText = (value == null) ? null : value.toString();
			setText(strText);
			return this;
		}
	}	
}
