/*
 * Runs a modal progress dialog that checks whether each real table's field sources still exist in
 * its underlying source structure. The constructor starts a 500 ms Swing timer that calls
 * refreshBar, and a worker thread that scans the tables and writes the shared fields tableNames,
 * i, readAll, isInit, checkList and errorTsList, which the timer reads to draw progress. Close, or
 * the end of the scan when problems are found, sets stoped, stops the timer and disposes the
 * dialog. The worker polls stoped before each table. Findings go to the subclass through
 * showCheckList on the event thread.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.app.common.Section;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class DialogCheckData extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JProgressBar bar;
	private JButton bClose = new JButton();
	private Timer barTimer;
	private Thread checkThread;
	private JLabel labelMsg = new JLabel();
	/**
	 * Names of the T_REAL tables only; it stays null until the worker has collected them, and
	 * refreshBar treats null as an empty list.
	 */
	private String[]tableNames = null;
	private boolean readAll = false;
	private boolean stoped = false;
	private List<Table> checkList = null;
	private List<Table> errorTsList = null;
	/**
	 * Index of the table being checked. The worker advances it and the timer reads it to compute
	 * the percentage, so it ends equal to tableNames.length.
	 */
	private int i = 0;
	private boolean isInit = true;
	private MessageManager mm = IdeGtmMessage.get();
	private LogicMetaData lmd;
	public DialogCheckData(final List<Table>tableList, final LogicMetaData lmd){
		super(GV.appFrame,"检查元数据",true);
		setSize(300, 90);
		this.lmd = lmd;
		setTitle(mm.getMessage("dialogcheckdata.title"));
		GM.centerWindow(this);
		setResizable(false);
		
		Container pane = getContentPane();
		
		bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		bar.setValue(0);
		bar.setStringPainted(true);
		pane.add(bar, BorderLayout.CENTER);

		JPanel panel = new JPanel(new GridBagLayout());
		bClose.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_quit.gif"));
		bClose.addActionListener(this);
		panel.add(labelMsg, GM.getGBC(1, 1, true));
		panel.add(bClose, GM.getGBC(1, 2));
		setButtonSize(bClose);

		pane.add(panel, BorderLayout.SOUTH);
		
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// 启动进度刷新并运行检查线程。
		barTimer = getBarTimer();
		barTimer.start();
		checkThread = new Thread(){
			public void run(){
				if(tableList == null) {
					return;
				}
				List<Table> realTableList = new ArrayList<Table>();
				List<Table> tsList = null;
				Section names = new Section();
				try{
					// isInit tells refreshBar to leave the label blank instead of showing the "no
					// problems" text while tableNames is still empty.
					isInit = true;
					int size = tableList.size();
					for(int n = 0; n < size; n++){
						Table table = tableList.get(n);
						if(table.getType() == Table.T_REAL){
							names.addSection(table.getName());
							realTableList.add(table);
						}
					}
					tableNames = names.toStringArray();
				}finally {
					isInit = false;
				}
				int size = tableNames.length;
				// Above 2000 tables, one bulk read replaces per-table reads. errorTsList then
				// holds the real tables missing from the bulk result, and readAll switches the
				// label to the animated batch message.
				if(size > 2000) {
					try {
						readAll = true;
						tsList = GMGtm.getTableSourceStructList(lmd, realTableList, true);
						errorTsList = realTableList.subList(0, realTableList.size());
						errorTsList.removeAll(tsList);
					}catch(Throwable e){
						Logger.debug(e);
					}finally {
						readAll = false;
					}
				}
				checkList = new ArrayList<Table>();
				boolean addError = false;
				// When the bulk read did not fill errorTsList, tables whose source cannot be read
				// are collected in the loop instead. When it did, those tables are already listed
				// there and are not added again.
				if(errorTsList == null) {
					addError = true;
					errorTsList = new ArrayList<Table>();
				}
				for(i = 0; i < size; i++){
					if(stoped){
						return;
					}
					Table t= (Table) ListUtils.getListItemByName(tableList, tableNames[i]);
					Table ts = null;
					Table checkStruct = null;
					if(tsList !=null) {
						ts= (Table) ListUtils.getListItemByName(tsList,t.getName());
					}
					// Tables that were absent from the bulk result, or every table when there was
					// no bulk read, fall back to a single per-table read.
					if(ts==null) {
						try {
							ts=GMGtm.getTableSourceStruct(lmd,t);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (ts == null) {
						if(addError) {
							errorTsList.add(t);
						}
					} else {
						List<Field> dbfl = ts.getFieldList();
						if (dbfl != null) {
							List<Field> fieldList = t.getFieldList();
							if (fieldList != null) {
								int fs = fieldList.size();
								for (int j = 0; j < fs; j++) {
									Field field = fieldList.get(j);
									// A field counts as broken only when it has a non-empty source
									// and the source structure has no field by that name. Each
									// broken table gets one checkStruct that holds just the names
									// of its broken fields.
									if(StringUtils.isValidString(field.getSource())&&ListUtils.getListItemByName(dbfl, field.getSource())== null){
										if(checkStruct ==null) {
											checkStruct = new Table(new LogicMetaData());
											checkStruct.setName(t.getName());
										}
										List<Field> checkfl= checkStruct.getFieldList();
										if(checkfl==null) {
											checkfl= new ArrayList<Field>();
											checkStruct.setFieldList(checkfl);
										}
										Field checkf= new Field(new LogicMetaData());
										checkf.setName(field.getName());
										checkfl.add(checkf);
									} 
								}
							} 
							if(checkStruct!=null) {
								checkList.add(checkStruct);
							}
						}
					}
				}
				// Final refresh after the loop, when i equals the table count, so the bar shows
				// 100%.
				refreshBar();
				barTimer.stop();
				// If nothing was found, the dialog stays open with the "no problems" message until
				// the user closes it.
				if(!checkList.isEmpty()||!errorTsList.isEmpty()){
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showCheckList(checkList, errorTsList);
						}			
					});
					close();
				}
			}
		};
		checkThread.start();
	}

	/**
	 * Receives one Table per affected table listing its missing-source fields, plus the tables
	 * whose source structure could not be found.
	 */
	public abstract void showCheckList(List<Table>checkList, List<Table>errorTsList);

	private Timer getBarTimer() {
		return new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshBar();
			}
		});
	}
	
	private void setButtonSize(JButton b) {
		Dimension d = new Dimension(22, 22);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		b.setPreferredSize(d);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(bClose)) {
			close();
		}
	}
	
	private void close() {
		stoped = true;
		barTimer.stop();
		dispose();
	}
	
	private int j = 0;
	private final String S_NONE = mm.getMessage("dialogcheckdata.validdata");

	private void refreshBar(){
		if(tableNames==null||tableNames.length==0) {
			bar.setValue(0);
			bar.setString("0%");
			bar.repaint();
			labelMsg.setText(isInit?null:S_NONE);
			return;
		}
		// Integer arithmetic truncates before the float conversion: with i = 3 of 8 tables, 300 /
		// 8 gives 37%.
		float percent = i * 100 / tableNames.length;
		if(i >= (tableNames.length - 1) || percent > 100){
			percent = 100;
		}
		bar.setValue((int) percent);
		bar.setString(String.valueOf((int)percent)+ "%");
		bar.repaint();
		if(readAll) {
			StringBuffer sb = new StringBuffer(mm.getMessage("dialogcheckdata.batchimport"));
			int max=4;
			// Cycles 0 to 3 trailing dots on each 500 ms tick, so the batch-load message visibly
			// animates.
			int size=j%4;
			for(int k=0;k<size;k++) {
				sb.append("。");
			}
			labelMsg.setText(sb.toString());
			j++;
			return;
		}
		// From the last index onward, the label shows "no problems" only if no field errors were
		// recorded. Otherwise it keeps its last text until the dialog closes.
		if (i >= (tableNames.length - 1)) {
			if(checkList.isEmpty()) {
				labelMsg.setText(S_NONE);
				bar.setValue(100);
				bar.setString("100%");
				bar.repaint();
			}
		} else {
			labelMsg.setText(mm.getMessage("dialogcheckdata.checktable", tableNames[i]));
		}
	}
}
