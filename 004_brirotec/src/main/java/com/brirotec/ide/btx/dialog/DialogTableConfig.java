/*
 * Modal dialog that edits a TableConfig: a name, a database connection, a table, a filter string,
 * quoting options, a typed parameter list and a field list. The constructor builds the form with
 * isIniting set, so combo-box events fired during setup do not query the database, then fills the
 * table list for the selected connection and the field list for the selected table. Changing the
 * connection reloads tables; changing the table or pressing Refresh reloads fields. Callers may
 * load a config through setConfig, show the dialog, then read getOption and getConfig; OK is
 * refused until the name is non-empty, not in existNames, and at least one field is listed.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.TypesEx;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogTableConfig extends JDialog implements ActionListener, ISrcEditor {
	private static final long serialVersionUID = -5914887641723520230L;
	/**
	 * -1 equals JOptionPane.CLOSED_OPTION; the value stays there when the window is closed by its
	 * frame button.
	 */
	private int m_option = -1;
    JPanel panelRight = new JPanel();
    JButton jBOK = new JButton();
    JButton jBCancel = new JButton();

    JPanel panelCenter = new JPanel(new GridBagLayout());
    JLabel labelName = new JLabel("\u540d\u79f0");
    JTextField tfName = new JTextField();
    JLabel labelDB = new JLabel("\u6570\u636e\u8fde\u63a5");
    JComboBox cbDB = new JComboBox();
    JLabel labelTable = new JLabel("\u6570\u636e\u8868");
    JComboBox cbTable = new JComboBox();
    JLabel labelWhere = new JLabel("\u8fc7\u6ee4");
    JTextField tfWhere = new JTextField();
    JCheckBox cbAddQuote = new JCheckBox("\u8868\u540d\u52a0\u4e0a\u5f15\u53f7");
    JLabel labelQuote = new JLabel("\u5f15\u53f7\u7c7b\u578b");
    JComboBoxEx cbQuote = new JComboBoxEx();
    
    JButton addP, deleteP, refresh, addF, deleteF;
    JLabel labelParams = new JLabel("\u53c2\u6570");
    /**
     * Column indexes into tableParams; COL_INDEX also serves tableFields, whose name column is
     * COL_NAME.
     */
    int COL_INDEX = 0, COL_TYPE = 1, COL_VALUE = 2;
    JTableEx tableParams = new JTableEx("\u5e8f\u53f7,\u7c7b\u578b,\u503c");
    JScrollPane spParams = new JScrollPane(tableParams);
    JLabel labelFields = new JLabel("\u5b57\u6bb5");
    int COL_NAME = 1;
    JTableEx tableFields = new JTableEx("\u5e8f\u53f7,\u540d\u79f0");
    JScrollPane spFields = new JScrollPane(tableFields);

    /**
     * True only while rqInit runs, so refreshTables and refreshFields return at once if combo-box
     * events fire before the form is complete.
     */
    private boolean isIniting = false;
	/**
	 * Names that the new name must not match; the constructor keeps the caller's list by
	 * reference, not a copy.
	 */
	ArrayList<String> existNames;
	
    /**
     * Tables are refreshed before fields because refreshFields reads the table chosen in cbTable,
     * which refreshTables fills; exceptions are shown through GM rather than thrown.
     */
    public DialogTableConfig(ArrayList<String> existNames) {
        super(GV.appFrame, "\u6570\u636e\u8868", true);
        try {
        	this.existNames = existNames;
        	isIniting = true;
            rqInit();
            isIniting = false;
            refreshTables();
            refreshFields();
            resetLangText();
            setSize(600, 380);
            GM.setDialogDefaultButton(this, jBOK, jBCancel);
        }
        catch (Exception x) {
            GM.showException(x);
        }
    }

    public int getOption() {
        return m_option;
    }

    @Override
	public void setConfig(SrcConfig sc) {
    	// The cast assumes a TableConfig. Selecting the connection fires cbDB's listener, which
    	// reloads cbTable before the stored table is chosen; cbTable is editable, so a name
    	// missing from the list can still be set, and that selection may reload fields.
    	TableConfig tc = (TableConfig) sc;
		tfName.setText(tc.getName());
		cbAddQuote.setSelected(tc.isAddQuote());
		// The quote char is wrapped as a one-character string so it matches the codes given to
		// cbQuote in rqInit.
		cbQuote.x_setSelectedCodeItem(new String(new char[]{tc.getQuote()}));
		cbDB.setSelectedItem(tc.getDB());
		cbTable.setSelectedItem(tc.getTable());
		tfWhere.setText(tc.getWhere());
		
		List<Byte> pTypes = tc.getParamTypes();
		tableParams.removeAllRows();
		if (pTypes != null) {
			// Values are read by the same index as types, so the two stored lists are expected to
			// have equal length.
			List<String> pValues = tc.getParamValues();
			for (int i = 0; i < pTypes.size(); ++i) {
				byte type = pTypes.get(i);
				String value = pValues.get(i);
				tableParams.addRow(new Object[]{0, type, value});
			}
		}
		
		// The stored field list replaces any fields loaded by the table selection above.
		tableFields.removeAllRows();
		List<String> fields = tc.getFields();
		if (fields != null) {
			for (String field : fields) {
				tableFields.addRow(new Object[]{0, field});
			}
		}
	}

	@Override
	public TableConfig getConfig() {
		// Pending cell edits are committed first so the rows read below include text still being
		// typed.
		tableParams.acceptText();
		tableFields.acceptText();
		
		TableConfig tc = new TableConfig();
    	tc.setName( tfName.getText() );
    	tc.setAddQuote( cbAddQuote.isSelected() );
    	String tmp = (String) cbQuote.x_getSelectedItem();
    	// With no quote selected, or an empty one, setQuote is skipped and the new TableConfig
    	// keeps its own default quote.
    	if (StringUtils.isValidString(tmp)) {
    		tc.setQuote( tmp.charAt(0) );
    	}
    	tc.setDB( (String)cbDB.getSelectedItem() );
    	tc.setTable( (String)cbTable.getSelectedItem() );
    	tc.setWhere(tfWhere.getText());
    	
		// An empty parameter table leaves the type and value lists unset, whereas an empty field
		// table sets fields to null explicitly.
		int rows = tableParams.getRowCount();
		if (rows > 0) {
			List<Byte> types = new ArrayList<Byte>();
			List<String> values = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				Byte type = (Byte) tableParams.getValueAt(r, COL_TYPE);
				String value = (String) tableParams.getValueAt(r, COL_VALUE);
				types.add(type);
				values.add(value);
			}
			tc.setParamTypes(types);
			tc.setParamValues(values);
		}
		
		rows = tableFields.getRowCount();
		if (rows != 0) {
			ArrayList<String> fields = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String field = (String) tableFields.getValueAt(r, COL_NAME);
				fields.add(field);
			}
			tc.setFields(fields);
		} else {
			tc.setFields(null);
		}
		
		return tc;
	}

	private void resetLangText() {
    }

    private void rqInit() throws Exception {
        getContentPane().setLayout(new BorderLayout());
        panelRight.setLayout(new VFlowLayout());
        panelRight.setForeground(Color.black);
        jBOK.setDefaultCapable(true);
        jBOK.setMnemonic('O');
        jBOK.setText("\u786e\u5b9a(O)");
        jBOK.addActionListener(this);
        jBCancel.setMnemonic('C');
        jBCancel.setText("\u53d6\u6d88(C)");
        jBCancel.setDefaultCapable(false);
        jBCancel.addActionListener(this);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                windowClose();
            }
        });
        
        // One listener dispatches by event source for the five table buttons and both combo boxes;
        // comparing against addP and the other buttons works because they are assigned below
        // before any click can occur.
        ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == addP) {
					tableParams.addRow();
				} else if (src == refresh) {
					refreshFields();
				} else if (src == deleteP) {
					tableParams.deleteSelectedRows();
				} else if (src == addF) {
					tableFields.addRow();
				} else if (src == deleteF) {
					tableFields.deleteSelectedRows();
				} else if (src == cbDB) {
					refreshTables();
				} else if (src == cbTable) {
					refreshFields();
				}
			}
		};
            
		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		panelCenter.add(labelDB, GM.getGBC(1, 3));
		panelCenter.add(cbDB, GM.getGBC(1, 4, true));
		
		panelCenter.add(labelTable, GM.getGBC(2, 1));
		panelCenter.add(cbTable, GM.getGBC(2, 2, true));
		panelCenter.add(cbAddQuote, GM.getGBC(2, 4, true));
		
		panelCenter.add(labelWhere, GM.getGBC(3, 1));
		panelCenter.add(tfWhere, GM.getGBC(3, 2, true));
		panelCenter.add(labelQuote, GM.getGBC(3, 3));
		panelCenter.add(cbQuote, GM.getGBC(3, 4, true));

		panelCenter.add(labelFields, GM.getGBC(4, 1));
		// Refresh, Add and Delete for fields sit in a nested panel whose leading empty label takes
		// the spare width, pushing the buttons to the right.
		refresh = SheetExportConfig.createButton("Refresh", "\u5237\u65b0\u5b57\u6bb5", al);
		addF = SheetExportConfig.createButton("Add", "\u589e\u52a0", al);
		deleteF = SheetExportConfig.createButton("Delete", "\u5220\u9664", al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(refresh, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(addF, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(deleteF, GM.getGBC(1, 4, false, false, 3, 3));
		GridBagConstraints gbc = GM.getGBC(4, 2, true);
		panelCenter.add(tmp, gbc);
		
		panelCenter.add(labelParams, GM.getGBC(4, 3));
		addP = SheetExportConfig.createButton("Add", "\u589e\u52a0", al);
		deleteP = SheetExportConfig.createButton("Delete", "\u5220\u9664", al);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(addP, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(deleteP, GM.getGBC(1, 3, false, false, 3, 3));
		panelCenter.add(tmp, GM.getGBC(4, 4, true));
		
		// Both tables span two grid columns in row 5 and fill both directions, so they take the
		// space left when the dialog is resized.
		gbc = GM.getGBC(5, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spFields, gbc);
		gbc = GM.getGBC(5, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spParams, gbc);
         
        panelRight.add(jBOK);
        panelRight.add(jBCancel);
        getContentPane().add(panelCenter, BorderLayout.CENTER);
        getContentPane().add(panelRight, BorderLayout.EAST);
        this.setResizable(true);
        
        // Connection names come from the global data source model; cbDB's listener is added only
        // after filling, so these addItem calls trigger no table reload.
        Vector dbNames = GV.dsModel.listNames();
        for( int i=0; i<dbNames.size(); i++){
            cbDB.addItem(dbNames.get(i));
        }
        cbDB.addActionListener(al);
        cbTable.addActionListener(al);
        // Editable so a table name absent from the listed tables can be typed; refreshFields reads
        // it through getSelectedItem.
        cbTable.setEditable(true);
        
		tableParams.setIndexCol(COL_INDEX);
		tableFields.setIndexCol(COL_INDEX);
		
		// Parameter type cells become a dropdown of the codes and display labels listed by
		// TypesEx.
		tableParams.setColumnDropDown(COL_TYPE, 
				TypesEx.listCodeTypes(false), 
				TypesEx.listDispTypes(false));
		
		// Three quote codes paired by position with display labels; setConfig selects among them
		// by code and getConfig stores the first char of the selection.
		Vector scodes = new Vector();
		Vector sdisps = new Vector();
		scodes.add("'"); scodes.add("\""); scodes.add("`"); 
		sdisps.add("\u5355\u5f15\u53f7"); sdisps.add("\u53cc\u5f15\u53f7"); sdisps.add("MySQL");
		cbQuote.x_setData(scodes, sdisps);
    }

    /**
     * Lists the selected connection's tables through GM.listSchemaTables, sorts them in natural
     * order and replaces cbTable's items; changing those items can fire cbTable's listener and so
     * reload fields.
     */
    private void refreshTables() {
		if (isIniting) return;
		String db = (String)cbDB.getSelectedItem();
		DataSource ds = GV.dsModel.getDataSource(db);
		Vector v = GM.listSchemaTables(ds, null, false);
		cbTable.removeAllItems();
		Object[] tableNames = v.toArray();
		Arrays.sort(tableNames);
		for (int i = 0; i < tableNames.length; i++) {
			cbTable.addItem(tableNames[i]);
		}
	}

	/**
	 * Returns quietly when no table name is chosen or typed. Column names for the table replace
	 * all field rows; if the column lookup throws, the error is only printed and the current rows
	 * stay as they were, since the lookup runs before removeAllRows.
	 */
	private void refreshFields() {
		if (isIniting) return;
		
		String table = (String)cbTable.getSelectedItem();
		if (!StringUtils.isValidString(table)) return;
		
		String db = (String)cbDB.getSelectedItem();
		DataSource ds = GV.dsModel.getDataSource(db);
		try {
			String[] cols = GM.listColumnNames(ds, null, table);
			tableFields.acceptText();
			tableFields.removeAllRows();
			for (int i = 0; i < cols.length; i++) {
				tableFields.addRow(new Object[]{0, cols[i]});
			}
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
	
    /**
     * Checks run in order: empty name, name already in existNames, no fields; each failure shows a
     * message and returns with the dialog open and m_option unchanged.
     */
    void jBOK_actionPerformed() {
    	if (!StringUtils.isValidString(tfName.getText())) {
    		JOptionPane.showMessageDialog(GV.appFrame, "\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01");
    		return;
    	}
    	if (existNames.contains(tfName.getText())) {
    		JOptionPane.showMessageDialog(GV.appFrame, "\u540d\u5b57\u4e0d\u80fd\u91cd\u590d\uff01");
    		return;
    	}
    	if (tableFields.getRowCount() == 0) {
    		JOptionPane.showMessageDialog(GV.appFrame, "\u6ca1\u6709\u5b9a\u4e49\u5b57\u6bb5\uff01");
    		return;
    	}
    	GM.setWindowDimension(this);
        m_option = JOptionPane.OK_OPTION;
        dispose();
    }

    void jBCancel_actionPerformed() {
        GM.setWindowDimension(this);
        m_option = JOptionPane.CANCEL_OPTION;
        dispose();
    }

    void windowClose() {
        GM.setWindowDimension(this);
        dispose();
    }

    /**
     * Only jBOK and jBCancel register this listener, so every source other than OK is handled as
     * Cancel.
     */
    public void actionPerformed(ActionEvent e) {
        JButton btn = (JButton)e.getSource();
        if (btn == jBOK) {
            jBOK_actionPerformed();
        }
        else {
            jBCancel_actionPerformed();
        }
    }
}
