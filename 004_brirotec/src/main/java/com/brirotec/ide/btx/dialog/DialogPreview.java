/*
 * Shows a modal, read-only preview of up to INIT_MAX_ROW_COUNT records. The records come either
 * from a data source configuration or from a cursor that is passed in. Each entry point fetches a
 * first block of records, closes the cursor and converts every field to display text. It then
 * loads the rows into the table under the field names of the data structure. Both close paths
 * store the window dimensions before disposing.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.ExportConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.util.Variant;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 数据预览对话框
 *
 */
public class DialogPreview extends JDialog {
	private static final long serialVersionUID = 1L;
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	VFlowLayout verticalFlowLayout1 = new VFlowLayout();
	JButton jBClose = new JButton();
	JTableEx tableData = new JTableEx();
	JButton jBMore = new JButton();
	/**
	 * Holds the source last given to setSrcConfig.
	 */
	transient SrcConfig config;

	public DialogPreview() {
		super(GV.appFrame, "浏览数据", true);
		try {
			jbInit();
			this.setSize(600, 500);
			resetLangText();
			GM.setDialogDefaultButton(this, jBClose, jBClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size of the single fetch made by each entry point; STEP_ROW_COUNT is not read by either
	 * entry point.
	 */
	private int INIT_MAX_ROW_COUNT = 1000;
	private int STEP_ROW_COUNT = 200;
	
	/**
	 * Argument values from the export config are placed into a fresh context before the cursor and
	 * data structure are built from it. When the structure has no field names, the method returns
	 * early and the table stays empty.
	 */
	public void setSrcConfig(SrcConfig config, ExportConfig ec) {
		this.config = config;
		this.setTitle("预览数据源：" + config.getName());
		Context ctx = new Context();
		SheetExportConfig.prepareArg(ctx, ec, true);
		ICursor icursor = config.createCursor(ctx, false);
		DataStruct ds = config.getDataStruct(ctx);
		String[] allNames = ds.getFieldNames();
		if (allNames == null) return;
		
		Sequence data = icursor.fetch(INIT_MAX_ROW_COUNT);
		icursor.close();
		// A null fetch counts as zero rows. When the fetch returns at most 1000 records, for
		// example 350, all 350 are shown and the More button is disabled.
		int rowCount = data == null ? 0 : data.length();
		int endRow;
		if(rowCount > INIT_MAX_ROW_COUNT){
			endRow = INIT_MAX_ROW_COUNT;
		}
		else{
			jBMore.setEnabled(false);
			endRow = rowCount;
		}
		Object[][] values = new Object[endRow][allNames.length];
		for (int r = 0; r < endRow; r++) {
			// Sequence positions start at 1, so table row r reads record r+1.
			Record record = (Record) data.get(r + 1);
			Object[] rowValue = record.getFieldValues();
			for (int i = 0; i < rowValue.length; i++) {
				try{
					// Values are converted to text with Variant.toString; when that throws, the
					// value's own toString is used instead.
					values[r][i] = Variant.toString(rowValue[i]);
				}
				catch(Exception e){
					values[r][i] = rowValue[i].toString();
				}
			}
		}
		// Replaces the whole table model with the new rows and headers; every column is then made
		// read-only.
		tableData.data.setDataVector(values, allNames);
		for (int c = 0; c < allNames.length; c++) {
			tableData.setColumnEditable(c, false);
		}
	}

	/**
	 * Same display as setSrcConfig, but the field names come from the fetched table itself. When
	 * nothing is returned, the title says so and the table is left unchanged.
	 */
	public void setCursor(ICursor cursor) {
		setTitle("预览视图");
		Table data = cursor.fetch(INIT_MAX_ROW_COUNT);
		if (data==null) {
			setTitle("当前连接返回空结果集");
			return;
		}
		cursor.close();
		int rowCount = data.length();
		int endRow;
		if(rowCount > INIT_MAX_ROW_COUNT){
			endRow = INIT_MAX_ROW_COUNT;
		}
		else{
			jBMore.setEnabled(false);
			endRow = rowCount;
		}
		
		DataStruct ds = data.dataStruct();
		String[] allNames = ds.getFieldNames();
		if (allNames == null) return;
		Object[][] values = new Object[endRow][allNames.length];
		for (int r = 0; r < endRow; r++) {
			// getRecord is 1-based, hence r+1.
			Object[] rowValue = data.getRecord(r+1).getFieldValues();
			for (int i = 0; i < rowValue.length; i++) {
				try{
					values[r][i] = Variant.toString(rowValue[i]);
				}
				catch(Exception e){
					values[r][i] = rowValue[i].toString();
				}
			}
		}
		tableData.data.setDataVector(values, allNames);
		for (int c = 0; c < allNames.length; c++) {
			tableData.setColumnEditable(c, false);
		}
	}
	
	private void resetLangText() {
		
	}

	private void jbInit() throws Exception {
		getContentPane().setLayout(borderLayout1);
		jPanel1.setLayout(verticalFlowLayout1);
		jBClose.setMnemonic('C');
		jBClose.setText("关闭(C)");
		jBClose.addActionListener(new DialogPreview_jBClose_actionAdapter(this));
		// Closing from the title bar goes through the window adapter below, so dimensions are
		// stored there as well.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogPreview_this_windowAdapter(this));
		
		JPanel panelCenter = new JPanel(new BorderLayout());
		jScrollPane1.getViewport().add(tableData);
		panelCenter.add(jScrollPane1, java.awt.BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(jPanel1, BorderLayout.EAST);
		jPanel1.add(jBClose, null);
		jPanel1.add(new JPanel());

		// With auto-resize off, wide results scroll horizontally instead of being squeezed; header
		// reordering is disabled.
		tableData.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tableData.getTableHeader().setReorderingAllowed(false);
	}

	void jBClose_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}
}

class DialogPreview_jBClose_actionAdapter implements java.awt.event.ActionListener {
	DialogPreview adaptee;

	DialogPreview_jBClose_actionAdapter(DialogPreview adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBClose_actionPerformed(e);
	}
}

class DialogPreview_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogPreview adaptee;

	DialogPreview_this_windowAdapter(DialogPreview adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
