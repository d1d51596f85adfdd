/*
 * Shows a modal dialog that lists tables, each with an editable record count and a select check
 * box, and hands the chosen counts back to the caller. setTableList fills the rows. The Update
 * button starts a worker thread that runs one count query per selected row. Meanwhile a Swing
 * timer reads the shared progress fields every 100 ms and paints either the dialog's own bar or
 * the bar passed in by the caller. Pause, OK, Cancel, closing the window and stop() all set
 * stopRequested, which ends the worker loop between tables. After OK, getOption returns 0 and
 * getTableRecordMap yields name-to-count entries; a subclass supplies setBarVisible for the
 * background bar.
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
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Dialog that counts the records of the selected tables, optionally in the background.
 */
public abstract class DialogUpdateRecordCount extends JDialog implements
        ActionListener {
    private static final long serialVersionUID = 1L;
    JButton okButton = new JButton();
    JButton updateButton = new JButton();

    JButton cancelButton = new JButton();

    JButton pauseButton = new JButton();

    JButton backButton = new JButton();

    private JProgressBar progressBar;

    private final byte VALUE_1 = 1;
    private final byte VALUE_2 = 2;
    private final byte VALUE_3 = 3;
    private final byte VALUE_4 = 4;
    private final byte VALUE_5 = 5;

    /**
     * Titles of the two hidden columns: column 4 holds the Table object of the row and column 5 a
     * Boolean that is true once the row's count was filled in by an update.
     */
    private final String titleTableKey = "TITLE_TABLE";
    private final String titleUpdKey = "TITLE_UPD";
    private MessageManager messageManager = IdeGtmMessage.get();
    private final String indexTitle = messageManager.getMessage("tableselectname.index");
	private final String recordCountTitle = messageManager.getMessage("tableselectname.recordcount");
	private final String selectTitle = messageManager.getMessage("tableselectname.select");
	
    /**
     * Columns by index: 0 row number, 1 table name, 2 record count, 3 select check box, 4 Table
     * object, 5 updated flag. The rest of the class reads and writes cells by these indexes.
     */
    JTableEx tableUpd = new JTableEx(indexTitle + "," + GCGtm.TITLE_TABLE_NAME + "," + recordCountTitle + "," + selectTitle + ","
            + titleTableKey + "," + titleUpdKey) {
        private static final long serialVersionUID = 1L;

        @Override
		public void setValueAt(Object aValue, int row, int column) {
			// Writes that isItemDataChanged rejects change nothing.
			if (!isItemDataChanged(row, column, aValue)) return;
			Object oldVal = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			// The value is stored first; during bulk filling the count check and header sync below
			// are skipped, so setTableList does not rescan every row for each row it adds.
			if (loadingTable) return;
	
			switch (column) {
			case 2:
				// A non-empty count that fails Integer.parseInt, such as "12a", is put back to its
				// old value through data, which does not run this override again.
				if (StringUtils.isValidString(aValue)) {
					try {
						Integer.parseInt((String)aValue);
					} catch (Throwable t) {
						data.setValueAt(oldVal, row, column);
						return;
					}
				}
				break;
			case 3:
				// A null cell counts as unchecked.
				boolean selected = aValue == null ? false : ((Boolean)aValue).booleanValue();
				boolean rSelected;
				Object tmp;
				// The header check box follows the rows only when all of them agree. With three
				// checked rows, unchecking one returns here and leaves headerChecked as it was.
				for (int i=0; i<getRowCount(); i++) {
					tmp = data.getValueAt(i, 3);
					rSelected = tmp == null ? false : ((Boolean)tmp).booleanValue();
					if (selected != rSelected) {
						return;
					}
				}
				
				headerChecked = selected;
				tableUpd.getTableHeader().repaint();
				break;
			}
		}
    };

    private Timer timer;

    /**
     * Stays 2 unless OK passes validation, which sets it to 0.
     */
    private int option = 2;

    /**
     * Drawn by the column 3 header renderer; it is also the initial check state of rows added by
     * setTableList.
     */
    private boolean headerChecked = true;

    private boolean loadingTable = false;

    private JProgressBar backBar;

    /**
     * Written on the event thread and read by the worker thread once before each table.
     */
    private boolean stopRequested = false;

    private boolean updateDone = false;

    /**
     * The counters are floats so that getPercent divides without truncating to an integer.
     */
    private float progressCount = 0;

    private float progressTotal = 0;

    private Thread updateThread = null;

   public DialogUpdateRecordCount(JProgressBar backBar) {
		// Modal with GV.appFrame as parent; the literal title is replaced by the localized
		// setTitle call below.
		super(GV.appFrame, "\u66f4\u65b0\u8bb0\u5f55\u6570", true);
		try {
			this.backBar = backBar;
			// Suppresses the checks in tableUpd.setValueAt while components are built; the finally
			// block clears it even when building throws.
			this.loadingTable = true;
			initComponents();
			setSize(450, 350);
			setTitle(messageManager.getMessage("dialogupdaterecordcount.updrecordcount"));
			
			GM.setDialogDefaultButton(this, okButton, cancelButton);
			setResizable(true);
			
		} catch (Exception e) {
			GM.showException(e);
			return;
		} finally {
			this.loadingTable = false;
		}
    }

    /**
     * Appends one row per Table without clearing existing rows. Each row is checked according to
     * headerChecked and has its updated flag false, so its count renders black. A null list
     * changes nothing.
     */
    public void setTableList(List<Table> list) {
        if (list == null) return;
        this.loadingTable = true;

        Table t;
        for (int i = 0; i < list.size(); i++) {
            t = list.get(i);
            int r = tableUpd.addRow();
            tableUpd.setValueAt(t.getName(), r, 1);
            tableUpd.setValueAt(Boolean.valueOf(headerChecked), r, 3);
            tableUpd.setValueAt(t, r, 4);
            tableUpd.setValueAt(Boolean.FALSE, r, 5);
        }
        tableUpd.resetIndex();
        if (tableUpd.getRowCount() > 0) {
            tableUpd.selectRow(0);
        }

        this.loadingTable = false;
    }

    public int getOption() {
        return option;
    }

    /**
     * Returns one entry per checked row that has a non-blank name, mapped to its count. The count
     * comes from parsing the cell text or from an Integer the update stored; it is null when the
     * cell is empty or unparsable. A checked "orders" row holding "120" gives orders=120. Rows
     * with a duplicate name overwrite the earlier entry.
     */
    public Map getTableRecordMap() {
        Map map = new HashMap();
        tableUpd.acceptText();
        Object tmp;
        String name;
        Integer io;
        int rc = 0;
        for (int i = 0; i < tableUpd.getRowCount(); i++) {
            tmp = tableUpd.data.getValueAt(i, 3);
            if (tmp != null && ((Boolean) tmp).booleanValue()) {
                tmp = tableUpd.data.getValueAt(i, 1);
                if (StringUtils.isValidString(tmp)) {
                    name = (String) tmp;
                    tmp = tableUpd.data.getValueAt(i, 2);
                    io = null;
                    if (tmp != null) {
                        if (StringUtils.isValidString(tmp)) {
                            try {
                                rc = Integer.parseInt((String) tmp);
                                // rc only carries the parsed value into the Integer; rows that
                                // fail parsing leave io null.
                                io = new Integer(rc);
                            } catch (Throwable t) {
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
     * One pass does both checks. The selection test stops once a checked row is found, but every
     * row's count text is still parsed. A bad count is reported before a missing selection is,
     * using a 1-based row number: index 2 is shown as row 3.
     */
    public boolean isValidData() {
        tableUpd.acceptText();
        Object tmp;
        boolean selected = false;
        for (int i = 0; i < tableUpd.getRowCount(); i++) {
            if (!selected) {
                tmp = tableUpd.data.getValueAt(i, 3);
                if (tmp != null && ((Boolean) tmp).booleanValue()) {
                    selected = true;
                }
            }
            tmp = tableUpd.data.getValueAt(i, 2);
            if (StringUtils.isValidString(tmp)) {
                try {
                    Integer.parseInt((String) tmp);
                } catch (Throwable t) {
                	JOptionPane.showMessageDialog(GV.appFrame, messageManager.getMessage("dialogupdaterecordcount.invalidrc",(i + 1) + ""));
                    return false;
                }
            }
        }

        if (!selected) {
        	JOptionPane.showMessageDialog(GV.appFrame, messageManager.getMessage("dialogupdaterecordcount.selecttable"));
            return false;
        }
        return true;
    }

    /**
     * Behaves like Cancel, so option keeps its value of 2.
     */
    void closeWindow(WindowEvent e) {
        this.stopRequested = true;
        GM.setWindowDimension(this);
        this.dispose();
    }

    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s == null)
            return;
        if (s.equals(okButton)) {
            // The flag is set before validation, so pressing OK halts a running update even when
            // validation fails and the dialog stays open.
            this.stopRequested = true;
            if (!isValidData()) {
                return;
            }
            option = 0;
            GM.setWindowDimension(this);
            this.dispose();
        } else if (s.equals(cancelButton)) {
            this.stopRequested = true;
            GM.setWindowDimension(this);
            this.dispose();
        } else if (s.equals(updateButton)) {
            // A new timer is made on each Update click and started before the worker, so progress
            // is painted from the first query on.
            timer = createTimer();
            timer.start();
            updateThread = new Thread() {
                public void run() {
                    // Flags are reset inside the worker, after start, so the loop begins with
                    // stopRequested false.
                    setUpdateControls(true);
                    stopRequested = false;
                    updateDone = false;
                    tableUpd.acceptText();
                    int count = tableUpd.getRowCount();
                    progressCount = 0;
                    progressTotal = countSelected();

                    Object tmp;
                    Table table;
                    int rc;
                    for (int i = 0; i < count; i++) {
                        // Checked only between tables, so a count query already running finishes
                        // before the loop returns.
                        if (stopRequested) {
                            setUpdateControls(false);
                            return;
                        }
                        tmp = tableUpd.data.getValueAt(i, 3);
                        if (tmp == null || !((Boolean) tmp).booleanValue())
                            continue;
                        // Counted before the query runs, so the bar includes the table in
                        // progress: with 4 selected tables, it reads 50% during the second query.
                        progressCount++;
                        table = (Table) tableUpd.data.getValueAt(i, 4);
                        rc = countRecords(table);
                        // -1 means there is no active source or the query failed; the row then
                        // keeps its old count and updated flag.
                        if (rc != -1) {
                            tableUpd.data.setValueAt(new Integer(rc), i, 2);
                            // Marks the row so CountRenderer draws its count in blue.
                            tableUpd.data.setValueAt(Boolean.TRUE, i, 5);
                        }
                    }
                    updateDone = true;
                    setUpdateControls(false);
                    // Bring the dialog back when the update ran in the background
                    if (!stopRequested && !isVisible()) {
                        setVisible(true);
                    }
                }
            };
            updateThread.start();
        } else if (s.equals(pauseButton)) {
            stopRequested = true;
        } else if (s.equals(backButton)) {
            // Hides the dialog; from then on updateProgress writes to backBar, because isVisible
            // is false.
            setVisible(false);
            setBarVisible(true);
        }
    }

    public abstract void setBarVisible(boolean visible);

    /**
     * The progress bar, Back and Pause only show or work while an update runs; initComponents
     * calls this with false to hide them initially.
     */
    private void setUpdateControls(boolean enabled) {
        progressBar.setVisible(enabled);
        backButton.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
    }

    private Timer createTimer() {
        // Fires every 100 ms on the event thread until stop() stops it.
        return (new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateProgress();
            }
        }));
    }

    /**
     * A stop request gives 0 and a finished run gives 100; otherwise the ratio is used, e.g. 1 of
     * 3 tables gives 33.33, painted as "33%". The visible bar receives the value: the dialog's own
     * bar, or backBar while the dialog is hidden.
     */
    private void updateProgress() {
        float percent;
        if (stopRequested) {
            percent = 0;
        } else if (updateDone) {
            percent = 100;
        } else {
            percent = getPercent();
        }
        String strPer = String.valueOf((int) percent) + "%";
        if (isVisible()) {
            progressBar.setValue((int) percent);
            progressBar.setString(strPer);
            progressBar.repaint();
        } else {
            backBar.setValue((int) percent);
            backBar.setString(strPer);
            backBar.repaint();
        }
    }

    /**
     * Sets the flag the worker polls and halts the polling timer; it does not wait for the worker
     * to end.
     */
    public void stop() {
        this.stopRequested = true;
        if (timer != null) {
            timer.stop();
        }
    }

    private int countSelected() {
        int count = tableUpd.getRowCount();
        int sc = 0;
        Object tmp;
        for (int i = 0; i < count; i++) {
            tmp = tableUpd.data.getValueAt(i, 3);
            if (tmp == null || !((Boolean) tmp).booleanValue())
                continue;
            sc++;
        }
        return sc;
    }

    /**
     * Float division: 3 of 4 gives 75.0.
     */
    private float getPercent() {
        return progressCount * 100 / progressTotal;
    }

    /**
     * Runs "select count(*) as rc from" with the name from GMGtm.getDBTableName and reads the
     * first row by its alias. Returns -1 when GV.dsActive is null, no row comes back, or anything
     * is thrown, after printing the stack trace. The statement and result set are closed in
     * finally; the connection is left open.
     */
    private int countRecords(Table t) {
        if (GV.dsActive == null) return -1;
        String asName = "rc";
        String sql = "select count(*) as " + asName + " from "
                + GMGtm.getDBTableName(t.getName());

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Connection con = (Connection) GV.dsActive.getDBSession()
                    .getSession();
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();
            int i = 0;
            if (rs.next()) {
                i = rs.getInt(asName);
                return i;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException x) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException x) {
                }
            }
        }
        return -1;
    }

    private void initComponents() throws Exception {
        JPanel jPanel2 = new JPanel();
         // Buttons are stacked on the east side, with an empty panel separating OK and Cancel from
         // the Update, Pause and Back group.
         jPanel2.setLayout(new VFlowLayout());
         okButton.setMnemonic('O');
         okButton.setText(messageManager.getMessage("button.ok"));
         okButton.addActionListener(this);
         cancelButton.setMnemonic('C');
         cancelButton.setText(messageManager.getMessage("button.cancel"));
         cancelButton.addActionListener(this);
         updateButton.setMnemonic('U');
         updateButton.setText(messageManager.getMessage("button.update"));
         updateButton.addActionListener(this);
         pauseButton.setMnemonic('S');
         pauseButton.setText(messageManager.getMessage("button.pause"));
         pauseButton.addActionListener(this);
         backButton.setMnemonic('B');
         backButton.setText(messageManager.getMessage("button.back"));
         backButton.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow(e);
            }
        });
        getContentPane().add(jPanel2, BorderLayout.EAST);
        jPanel2.add(okButton, null);
        jPanel2.add(cancelButton, null);
        jPanel2.add(new JPanel(), null);
        jPanel2.add(updateButton, null);
        jPanel2.add(pauseButton, null);
        jPanel2.add(backButton, null);

        JPanel panelCenter = new JPanel(new BorderLayout());
        panelCenter.add(new JScrollPane(tableUpd), BorderLayout.CENTER);
        getContentPane().add(panelCenter, BorderLayout.CENTER);

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        panelCenter.add(progressBar, BorderLayout.SOUTH);

        GMGtm.initTable(tableUpd);
        // Only the name column is locked here; counts stay editable, and the override of
        // setValueAt validates them.
        tableUpd.setColumnEditable(1, false);

        JTableHeader header = tableUpd.getTableHeader();
        // Clicking the header of column 3 flips headerChecked and writes that value to every row
        // through data directly, which bypasses the sync in the overridden setValueAt.
        header.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int col = tableUpd.columnAtPoint(e.getPoint());
                if (col == 3) {
                    headerChecked = !headerChecked;
                    int count = tableUpd.getRowCount();
                    for (int r = 0; r < count; r++) {
                        tableUpd.data.setValueAt(new Boolean(headerChecked),
                                r, 3);
                    }
                    tableUpd.getTableHeader().repaint();
                }
            }
        });

        int selectWidth = 75;
        // Builds a fresh check box for each header paint, reflecting headerChecked. The box is
        // only drawn; clicks reach the mouse listener above.
        TableCellRenderer headerRenderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                JCheckBox cb = new JCheckBox(messageManager.getMessage("dialogupdaterecordcount.select"));
                cb.setSelected(headerChecked);
                JPanel p = new JPanel(new BorderLayout());
                p.add(cb, BorderLayout.CENTER);
                p.setFont(table.getFont());
                p.setBorder(new MetalBorders.TableHeaderBorder());
                p.setPreferredSize(new Dimension(selectWidth, 20));
                return p;
            }
        };
        tableUpd.getColumn(3).setHeaderRenderer(headerRenderer);
        tableUpd.setColumnFixedWidth(3, selectWidth);
        tableUpd.setColumnCheckBox(3);

        tableUpd.setColumnFixedWidth(2, 75);
        // Count cells are drawn by CountRenderer so that counts filled in by an update stand out.
        TableCellRenderer renderer = new CountRenderer();
        tableUpd.getColumn(2).setCellRenderer(renderer);
        // The Table object and updated flag stay in the model but are not shown.
        tableUpd.setColumnVisible(titleTableKey, false);
        tableUpd.setColumnVisible(titleUpdKey, false);
        setUpdateControls(false);
    }

    class NumberRenderer extends JTextField implements TableCellRenderer {
        private static final long serialVersionUID = 1L;

        public NumberRenderer() {
            setBorder(null);
        }

		public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            Object tmp = tableUpd.data.getValueAt(row, 5);
            boolean upd = tmp == null ? false : ((Boolean) tmp).booleanValue();
            if (upd)
                setForeground(Color.BLUE);
            else
                setForeground(Color.BLACK);

            setHorizontalAlignment(JTextField.RIGHT);
            String strText = value == null ? null : value.toString();
            this.setText(strText);
            return this;
        }
    }

    /**
     * Shows the count right-aligned, in blue when the row's updated flag in column 5 is true and
     * in black otherwise. That color replaces the selection foreground, while a selected row still
     * gets the selection background.
     */
    class CountRenderer extends JTextField implements TableCellRenderer {
        private static final long serialVersionUID = 1L;

        final DialogUpdateRecordCount owner;

        public CountRenderer() {
            super();
            // Keeps the enclosing dialog so the renderer can read the hidden flag column from its
            // tableUpd.
            owner = DialogUpdateRecordCount.this;
            setBorder(null);
        }

		public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            Object tmp = owner.tableUpd.data.getValueAt(row, 5);
            boolean upd = tmp == null ? false : ((Boolean) tmp).booleanValue();
            if (upd)
                setForeground(Color.BLUE);
            else
                setForeground(Color.BLACK);

            this.setHorizontalAlignment(JTextField.RIGHT);
            // A null count is shown as an empty cell.
            String strText = value == null ? null : value.toString();
            this.setText(strText);
            return this;
        }
    }
}
