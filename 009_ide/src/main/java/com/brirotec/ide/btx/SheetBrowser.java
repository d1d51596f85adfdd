/*
 * Shows a btx file or a group-table file a page at a time in a PanelValue grid, with pageRows rows
 * per page. A btx file is read through one read-only BFileCursor. Any other file is opened as a
 * GroupTable: the base table and each attached table get a MetaInfo holding its own cursor and
 * pending edits, and the combo box switches between them while keyPages remembers the page shown
 * for each. Navigation methods move the spinner with initing raised so its listener stays quiet,
 * then call showPage. showPage rewinds the cursor, skips to the page, fetches its rows and
 * overlays unsaved edits; those edits reach the file only through save.
 */
package com.brirotec.ide.btx;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.BFileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.ide.btx.dialog.DialogPassword;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.EditListener;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdePrjxMessage;
import com.brirotec.ide.dfx.base.PanelValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SheetBrowser extends JInternalFrame
		implements EditListener,IEditSheet {
	private static final long serialVersionUID = 69196792784562178L;

	/**
	 * Suffix tested with endsWith; any path not ending in it is opened as a group table.
	 */
	public static String TYPE_BTX = "btx";
	public static String TYPE_CTX = "ctx";

	/**
	 * The cursor pages are read from: the file's BFileCursor for btx, otherwise the cursor of the
	 * selected MetaInfo.
	 */
	transient ICursor dispCursor = null;
	/**
	 * Rows of the page on screen; grid row r maps to dispData.get(r + 1) because the Sequence is
	 * indexed from 1.
	 */
	transient Sequence dispData = null;
	transient MetaInfo currentMeta = null;
	transient HashMap<String, MetaInfo> keyMetas = new HashMap<String, MetaInfo>();
	/**
	 * Last page shown per combo key, restored when the user switches back to that table.
	 */
	transient HashMap<String, Integer> keyPages = new HashMap<String, Integer>();

	JPanel panelCenter = new JPanel();
	JPanel panelEast = new JPanel();

	JLabel labelKeys = new JLabel("表名称");
	JComboBox cbKeys = new JComboBox();

	JLabel labelGoto = new JLabel("跳到第 ");
	/**
	 * The maximum is replaced by the page count each time showPage recounts.
	 */
	SpinnerNumberModel snmGoto = new SpinnerNumberModel(1, 1, 10000, 1); // 初始值1，最小值1，最大值10000，步长1
	JSpinner jSGoto = new JSpinner(snmGoto);
	JLabel labelGoto2 = new JLabel(" 页/共 ");
	JLabel labelTotal = new JLabel("1");
	JLabel labelTotal2 = new JLabel(" 页");

	PanelValue tableData = new PanelValue();

	/**
	 * Raised around programmatic spinner and combo changes so their listeners return without
	 * rendering a page.
	 */
	boolean initing = false;
	String filePath;
	/**
	 * Starts at 0, so the first displayData call always differs from the configured row count and
	 * loads the file.
	 */
	long pageRows = 0;
	boolean dataChanged = false;
	/**
	 * Cleared for btx files, for a password-checked table that fails checkWritable, and for a base
	 * table without a primary key.
	 */
	boolean isEditable = true;// 是否可以编辑数据
	static MessageManager mm = BtxMessage.get();
	String pwd = null;
	GroupTable gt = null;

	/**
	 * A failure while setting the icon is ignored; a failure while building or loading is shown to
	 * the user and not rethrown.
	 */
	public SheetBrowser(String filePath,String pwd) {
		super(filePath, true, true, true, true);
		try {
			this.pwd = pwd;
			Image pImage = GV.appFrame.getIconImage();
			int size = 18;
			ImageIcon image = new ImageIcon(pImage.getScaledInstance(size,
					size, java.awt.Image.SCALE_DEFAULT));
			setFrameIcon(image);
		} catch (Throwable e) {
		}
		try {
			this.filePath = filePath;
			init();
			rqInit();
			displayData();
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	void resetLangText() {
		labelKeys.setText(mm.getMessage("sheetbrowser.keys"));
		labelGoto.setText(mm.getMessage("sheetbrowser.goto"));
		labelGoto2.setText(mm.getMessage("sheetbrowser.goto2"));
		labelTotal2.setText(mm.getMessage("sheetbrowser.total2"));
	}
	
	public boolean isDataChanged(){
		return dataChanged;
	}

	private void init() throws Exception {
		JPanel panelMid = new JPanel(new GridBagLayout());
		panelMid.add(labelKeys, GM.getGBC(1, 1));
		Dimension dim = cbKeys.getPreferredSize();
		cbKeys.setPreferredSize(new Dimension(200, dim.height));
		panelMid.add(cbKeys, GM.getGBC(1, 2));
		panelMid.add(new JLabel(), GM.getGBC(1, 3, true));

		panelMid.add(labelGoto, GM.getGBC(1, 4));
		panelMid.add(jSGoto, GM.getGBC(1, 5));
		panelMid.add(labelGoto2, GM.getGBC(1, 6));
		panelMid.add(labelTotal, GM.getGBC(1, 7));
		panelMid.add(labelTotal2, GM.getGBC(1, 8));

		panelCenter.setLayout(new GridBagLayout());
		panelCenter.add(panelMid, GM.getGBC(1, 1, true));
		panelCenter.add(tableData, GM.getGBC(2, 1, true, true));

		getContentPane().add(panelCenter, BorderLayout.CENTER);
	}

	private void rqInit() {
		// A page change keeps the current page count, so no recount is asked for.
		jSGoto.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (initing)
					return;
				showPage(false);
			}
		});

		cbKeys.addActionListener(new ActionListener() {
			// Each table has its own cursor and row count, so switching restores its saved page (1
			// if none) and then recounts pages.
			public void actionPerformed(ActionEvent e) {
				if (initing)
					return;
				String key = (String) cbKeys.getSelectedItem();
				currentMeta = keyMetas.get(key);
				dispCursor = currentMeta.cursor;
				Integer dispPage = keyPages.get(key);
				initing = true;
				if (dispPage == null) {
					jSGoto.setValue(1);
				} else {
					jSGoto.setValue(dispPage.intValue());
				}
				initing = false;
				showPage(true);
			}
		});

		this.addInternalFrameListener(new Listener(this));
		// The close button does not dispose the frame by itself; disposal happens in close().
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		tableData.valueBar.disablePin();
		tableData.setEditListener(this);
	}

	public void firstPage() {
		int page = ((Number) jSGoto.getValue()).intValue();
		if (page == 1)
			return;
		initing = true;
		jSGoto.setValue(1);
		initing = false;
		showPage(false);
	}

	public void nextPage() {
		int page = ((Number) jSGoto.getValue()).intValue();
		// labelTotal holds the page count as text, written by showPage.
		int pageSize = Integer.parseInt(labelTotal.getText());
		if (page == pageSize)
			return;
		initing = true;
		jSGoto.setValue(page + 1);
		initing = false;
		showPage(false);
	}

	public void previousPage() {
		int page = ((Number) jSGoto.getValue()).intValue();
		if (page == 1)
			return;
		initing = true;
		jSGoto.setValue(page - 1);
		initing = false;
		showPage(false);
	}

	public void delete() {
		// Selected grid rows are turned into records and queued before the rows are removed, since
		// removal shifts the remaining indexes.
		int rows[] = tableData.tableValue.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			Record record = (Record) dispData.get(row + 1);
			currentMeta.delRecord(record);
		}
		tableData.tableValue.deleteSelectedRows(); // 行删除
		dataChanged = true;
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(dataChanged);
	}

	public void append() {
	}

	/**
	 * The first table whose save throws stops the loop and returns false, leaving dataChanged set
	 * so the user is still prompted on close.
	 */
	public boolean save() {
		try {
			Iterator<String> keys = keyMetas.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				MetaInfo mi = keyMetas.get(key);
				mi.save();
			}
		} catch (Exception x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(GV.appFrame, x.getMessage());
			return false;
		}
		dataChanged = false;
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(dataChanged);
		return true;
	}

	public void lastPage() {
		int page = ((Number) jSGoto.getValue()).intValue();
		int pageSize = Integer.parseInt(labelTotal.getText());
		if (page == pageSize)
			return;
		initing = true;
		jSGoto.setValue(pageSize);
		initing = false;
		showPage(false);
	}

	public String getSheetTitle(){
		return this.getTitle();
	}
	
	public void displayData() {
		// Reloads only when the configured row count changed; with the same setting a later call
		// returns at once.
		if (pageRows == ConfigOptions.iRowCount.intValue())
			return;
		pageRows = ConfigOptions.iRowCount.intValue();

		clear();
		loadDataCursor();
		showPage(true);
	}

	public boolean close() {
		// Yes saves and aborts the close if saving fails; No discards the edits; Cancel or closing
		// the dialog keeps the frame open.
		boolean isChanged = dataChanged;
		if (isChanged) {
			String t1 = IdePrjxMessage.get().getMessage("public.querysave",
					IdePrjxMessage.get().getMessage("public.file"), filePath);
			String t2 = IdePrjxMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				if (!save())
					return false;
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return false;
			}
		}
		if(gt!=null){
			gt.close();
		}
		if (dispCursor != null)
			dispCursor.close();
		this.dispose();
		return true;
	}

	private void clear() {
		// Closes every table cursor and empties the combo under initing so its listener does not
		// run on an empty selection.
		if (!keyMetas.isEmpty()) {
			Iterator<String> keys = keyMetas.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				ICursor cursor = keyMetas.get(key).cursor;
				cursor.close();
			}
			keyMetas.clear();
			keyPages.clear();

			initing = true;
			cbKeys.removeAllItems();
			initing = false;
		}
		if (dispCursor != null) {
			dispCursor.close();
			dispCursor = null;
		}

		tableData.tableValue.setValue(null);
	}

	private void resetCursor() {
		String file = filePath;
		// A btx cursor is rewound by opening a fresh BFileCursor; a group-table cursor is rewound
		// with reset().
		if (file.endsWith(TYPE_BTX)) {
			if (dispCursor != null) {
				dispCursor.close();
			}
			FileObject fo = new FileObject(file);
			dispCursor = new BFileCursor(fo, null, "b");
		} else {
			dispCursor.reset();
		}
	}

	void showPage(boolean calcPageSize) {
		if (dispCursor == null)
			return;
		resetCursor();
		long dispPage = ((Number) jSGoto.getValue()).intValue();
		// skip() with no count runs through the cursor and returns the row count. For example, 250
		// rows at 100 per page gives 2 pages plus a remainder of 50, so 3 pages. An empty table
		// gives 0, raised to 1, and a current page past the end is clamped to the last page.
		if (calcPageSize) {
			long totalRow = dispCursor.skip();
			resetCursor();
			long pageSize = totalRow / pageRows;
			long left = totalRow % pageRows;
			if (left > 0)
				++pageSize;
			if (pageSize < 1)
				pageSize = 1;
			if (dispPage > pageSize) {
				dispPage = pageSize;
				initing = true;
				jSGoto.setValue((int) dispPage);
				initing = false;
			}
			labelTotal.setText("" + pageSize);
			initing = true;
			snmGoto.setMaximum((int) pageSize);
			initing = false;
		}
		// Page 3 at 100 rows skips 200 rows, then fetches up to 100.
		long skip = (dispPage - 1) * pageRows;
		skip = dispCursor.skip((int) skip);
		dispData = dispCursor.fetch((int) pageRows);
		// Overlays unsaved edits and hides unsaved deletions, so a page visited again shows the
		// user's pending changes.
		if (currentMeta != null) {
			currentMeta.mergeTable(dispData);
		}
		tableData.tableValue.setValue(dispData, isEditable);
		String key = (String) cbKeys.getSelectedItem();
		if (key != null)
			keyPages.put(key, (int) dispPage);
	}

	/**
	 * 校验Btx文件合法性
	 * 
	 * @param file
	 * @return
	 */
	public static Object[] verifyFile(String file) {
		// Returns {Boolean valid, String password}. A missing file or an exception leaves {false,
		// ""}. A btx file is valid if a cursor opens. A group table with a password asks for it
		// and is invalid if the dialog is not confirmed.
		File f = new File(file);
		Object[] res = new Object[]{false,""};
		if (!f.exists()) {
			GM.showException(mm.getMessage("sheetbrowser.filenotexist", file));
			return res;
		}

		try {
			FileObject fo = new FileObject(file);
			boolean b = true;
			if (file.endsWith(TYPE_BTX)) { // 导入btx文件
				ICursor cursor = new BFileCursor(fo, null, "b");
				cursor.close();			
			} else {
				GroupTable gt = GroupTable.createGroupTable(f, new Context());
				if (gt.hasPassword()) {
					DialogPassword dp = new DialogPassword(gt);
					dp.setVisible(true);
					int o = dp.getOption();
					if (o == JOptionPane.OK_OPTION) {
						String pwd = dp.getPassword();
						res[1]=pwd;
					}else{
						b = false;
					}
				}
				gt.close();
			}
			res[0] = b;
		} catch (Exception x) {
			GM.showException(x);
		}
		return res;
	}
	
	
	
	private void loadDataCursor() {
		String file = filePath;
		File f = new File(file);
		try {
			labelKeys.setEnabled(false);
			cbKeys.setEnabled(false);
			FileObject fo = new FileObject(file);
			// A btx file gets no MetaInfo, so currentMeta stays null and the combo stays disabled.
			if (file.endsWith(TYPE_BTX)) {// 导入btx文件
				isEditable = false;
				dispCursor = new BFileCursor(fo, null, "b");
				return;
			}
			labelKeys.setEnabled(true);
			cbKeys.setEnabled(true);		
			gt = GroupTable.createGroupTable(f, new Context());
			// Without a password no check is made; with one, a failed writability check only makes
			// the view read-only.
			if(pwd!=null){
				gt.checkPassword(pwd);
				try {
					gt.checkWritable();
				}catch(Exception x){
					isEditable = false;
				}
			}
			
			TableMetaData tmd = gt.getBaseTable();
			// Edits are matched to rows by primary key, so a table without one is shown read-only.
			isEditable = isEditable && tmd.hasPrimaryKey();
			tmd.getColNames();
			
			cbKeys.removeAllItems();
			// The base table is listed first under a localized name, followed by the attached
			// tables under their own names.
			String key1 = mm.getMessage("sheetbrowser.keytable");
			initing = true;
			cbKeys.addItem(key1);
			keyMetas.put(key1, new MetaInfo(tmd));
			ArrayList<TableMetaData> metas = tmd.getTableList();
			if(metas!=null){
				for(int i=0;i<metas.size();i++){
					tmd = metas.get(i);
					String keyName = tmd.getTableName();
					cbKeys.addItem(keyName);
					keyMetas.put(keyName, new MetaInfo(tmd));
				}
			}
			initing = false;
			// The selection is made after initing is cleared, so the combo's listener is free to
			// run.
			cbKeys.setSelectedItem(key1);			
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void dataChanged(Object newVal) {
		// The grid's first column is not a field, hence col - 1; the whole record is queued,
		// replacing any queued record with the same key.
		int row = tableData.tableValue.getSelectedRow();
		int col = tableData.tableValue.getSelectedColumn();
		Record record = (Record) dispData.get(row + 1);
		record.set(col - 1, newVal);
		currentMeta.addRecord(record);
		dataChanged = true;
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(dataChanged);
	}

	/**
	 * Cursor and pending edits for one table; edits are held by record and written only by save().
	 */
	class MetaInfo {
		TableMetaData tmd;
		ICursor cursor;
		Sequence updateBuffer = new Sequence();
		Sequence deleteBuffer = new Sequence();

		public MetaInfo(TableMetaData tmd) {
			this.tmd = tmd;
			this.cursor = tmd.cursor();
		}

		public void save() throws Exception {
			// Updates are written before deletions, and each buffer is cleared only after its
			// write succeeds.
			if (updateBuffer.length() > 0) {
				tmd.update(updateBuffer, null);
				updateBuffer.clear();
			}
			if (deleteBuffer.length() > 0) {
				tmd.delete(deleteBuffer, null);
				deleteBuffer.clear();
			}
		}

		public void mergeTable(Sequence data) {
			//合并没有保存的新修改数据
			for (int i = 1; i <= updateBuffer.length(); i++) {
				Record rec = (Record) updateBuffer.get(i);
				Object key = rec.getPKValue();
				// Rows are matched by primary key; buffered records whose key is not on this page
				// are left alone.
				Record existRec = (Record)data.findByKey(key, false);
				if(existRec!=null){
					existRec.set(rec);
				}
			}
			//删除没有保存的删除数据
			for (int i = 1; i <=deleteBuffer.length(); i++) {
				Record rec = (Record) deleteBuffer.get(i);
				Object key = rec.getPKValue();
				Record existRec = (Record)data.findByKey(key, false);
				if(existRec!=null){
					int index = data.firstIndexOf(existRec);
					data.delete(index);
				}
			}
		}

		public void addRecord(Record r) {
			// Keeps one update entry per primary key, the latest record replacing the earlier one.
			int index = indexOfRecord(r);
			if (index == -1)
				updateBuffer.add(r);
			else {
				updateBuffer.set(index, r);
			}
		}

		public void delRecord(Record r) {
			// Deleted records are appended without checking for duplicates.
			deleteBuffer.add(r);
		}

		/**
		 * Returns the 1-based position of the queued record with the same primary key, or -1 if
		 * none.
		 */
		private int indexOfRecord(Record rec) {
			if (updateBuffer.length() == 0)
				return -1;
			Object recPKeys = rec.getPKValue();
			for (int i = 1; i <= updateBuffer.length(); i++) {
				Record tmp = (Record) updateBuffer.get(i);
				Object tmpKeys = tmp.getPKValue();
				if(tmpKeys.equals(recPKeys)){
					return i;
				}
			}
			return -1;
		}
	}

	@Override
	public void editChanged(Object newVal) {
		this.dataChanged(newVal);
	}

	@Override
	public boolean saveAs() {
		return false;
	}
}
