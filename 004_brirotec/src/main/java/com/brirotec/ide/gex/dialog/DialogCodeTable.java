/*
 * Edits a set of code tables, an ordered map from a name to a Table, in a modal dialog. The grid
 * shows the index and name of each row, while the row's Table sits in a hidden config column and
 * is edited as text in the area below the split. When row focus moves, saveRow stores the text
 * area into the row being left and dispRow loads the new row's Table into the area. The
 * preventChange flag suspends that pair while code itself adds, loads or deletes rows. Callers
 * pass usedNames and a map, show the dialog, then read getOption and getCodeTable.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.CodeTableUtil;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class DialogCodeTable extends JDialog {
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  VFlowLayout vFlowLayout1 = new VFlowLayout();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  BorderLayout borderLayout1 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JPanel jPanel3 = new JPanel();
  JButton jBAdd = new JButton();
  JButton jBDelete = new JButton();
  JButton jBClear = new JButton();
  JButton jBLoad = new JButton();
  JButton jBExport = new JButton();
  JScrollPane jScrollPane2 = new JScrollPane();
  JSplitPane jSplitPane1 = new JSplitPane();
  JTextArea textTable = new JTextArea();

  /**
   * Prefix for generated names: jBAdd appends the first free positive number, giving table1,
   * table2 and so on.
   */
  public static final String NEW_NAME = "table"; // 匹配新增的代码表名称使用

  private int m_option = JOptionPane.CANCEL_OPTION;
  /**
   * Names taken outside this grid, which jBAdd avoids as well as the grid's own names; if it stays
   * null, only the grid's names count.
   */
  private Vector usedNames; // 表格使用过的名称
  private MessageManager mm = IdeGexMessage.get();
  /**
   * Raised around construction, setMap2Table, jBAdd and jBDelete, and lowered in finally blocks so
   * an exception cannot leave row-focus handling switched off.
   */
  private boolean preventChange = false; // 是否阻止一切的动作响应

  // 代码表的各列索引号
  private final byte COL_INDEX = 0;
  /**
   * Model column indexes into codeTable.data; the config column holds a Table or null for each
   * row.
   */
  private final byte COL_NAME = 1;
  private final byte COL_CONFIG = 2;
  private final String STR_NAME = mm.getMessage("dialogcodetable.name");
  /**
   * Title of the config column; init hides the column by this title, so it must match the one
   * passed to the JTableEx constructor.
   */
  private final String STR_CONFIG = "STR_CONFIG";
  /**
   * Column titles are given as one comma-separated string, in the same order as COL_INDEX,
   * COL_NAME and COL_CONFIG.
   */
  JTableEx codeTable = new JTableEx(mm.getMessage("public.index") + ","
      + STR_NAME + "," + STR_CONFIG) {

    // 行焦点变化后要调用本方法
    public void rowfocusChanged(int oldRow, int newRow) {
      // While code is changing rows, the save and display are skipped so the text area is not
      // written into a row it does not belong to.
      if (DialogCodeTable.this.preventChange)
        return;
      DialogCodeTable.this.saveRow(oldRow);
      DialogCodeTable.this.dispRow(newRow);
    }
  };

  /**
   * isGlobal chooses the title and whether Load and Export are offered. Layout, table setup, size,
   * default buttons and texts are applied in that order with focus handling off, and an exception
   * is shown rather than thrown.
   */
  public DialogCodeTable(boolean isGlobal) {
    super(GV.appFrame, "Code Table", true);
    try {
      this.preventChange = true;
      rqInit(isGlobal);
      init();
      this.setSize(450, 350);
      GM.setDialogDefaultButton(this, jBOK, jBCancel);
      resetText(isGlobal);
    } catch (Exception ex) {
      GM.showException(ex);
    } finally {
      this.preventChange = false;
    }
  }

  public void setUsedNames(Vector usedNames) {
    this.usedNames = usedNames;
  }

  /**
   * Replaces rather than merges: all rows are removed, then the map's entries are added in its
   * iteration order. A null or empty map leaves an empty grid.
   */
  public void setCodeTable(Map map) {
    this.codeTable.acceptText();
    this.codeTable.removeAllRows();
    setMap2Table(map);
  }

  /**
   * Appends one row per entry without removing existing rows, then selects and shows row 0.
   * textEnabled runs in finally so editability follows the selection even if the loop fails, but a
   * null or empty map returns before the try and skips it.
   */
  private void setMap2Table(Map map) {
    if (map == null || map.isEmpty())
      return;
    try {
      this.preventChange = true;
      Iterator it = map.keySet().iterator();
      while (it.hasNext()) {
        Object key = it.next();
        Object value = map.get(key);
        int row = this.codeTable.addRow();
        this.codeTable.data.setValueAt(key, row, COL_NAME);
        this.codeTable.data.setValueAt(value, row, COL_CONFIG);
      }
      if (this.codeTable.getRowCount() > 0) {
        this.codeTable.setRowSelectionInterval(0, 0);
        dispRow(0);
      }
    } finally {
      this.preventChange = false;
      textEnabled();
    }
  }

  /**
   * Reads stored cell values in row order, so text typed into the area reaches the map only after
   * saveRow. If two rows are both named a, the later row's Table replaces the earlier value, and
   * the key keeps the first row's position in the LinkedHashMap.
   */
  public Map getCodeTable() {
    int count = this.codeTable.getRowCount();
    Map map = new LinkedHashMap();
    for (int i = 0; i < count; i++) {
      Object name = this.codeTable.data.getValueAt(i, COL_NAME);
      Object table = this.codeTable.data.getValueAt(i, COL_CONFIG);
      map.put(name, table);
    }
    return map;
  }

  public int getOption() {
    return m_option;
  }

  /**
   * With no selected row (-1) the area becomes read-only and is emptied, so no text can be typed
   * that saveRow would have no row to store in.
   */
  private void textEnabled() {
    boolean enabled = this.codeTable.getSelectedRow() > -1;
    this.textTable.setEditable(enabled);
    if (!enabled) {
      this.textTable.setText(null);
    }
  }

  /**
   * Overwrites the fixed button labels set in rqInit with message-catalog texts, and isGlobal
   * picks one of two title keys.
   */
  private void resetText(boolean isGlobal) {
    this
        .setTitle(isGlobal ? mm.getMessage("dialogcodetable.title")
            : mm.getMessage("dialogcodetable.title1"));
    jBOK.setText(mm.getMessage("button.ok"));
    jBCancel.setText(mm.getMessage("button.cancel"));
    jBAdd.setText(mm.getMessage("button.add"));
    jBDelete.setText(mm.getMessage("button.delete"));
    jBClear.setText(mm.getMessage("button.clear"));
    jBLoad.setText(mm.getMessage("button.load"));
    jBExport.setText(mm.getMessage("button.export"));
  }

  /**
   * Column 0 becomes the index column and the config column is hidden. The divider at 130 pixels
   * gives the grid the top part of the vertical split.
   */
  private void init() {
    codeTable.setRowHeight(22);
    codeTable.setIndexCol(0); // 设置索引列

    codeTable.setColumnVisible(STR_CONFIG, false); // 其它列都不显示
    jSplitPane1.setOneTouchExpandable(true);
    jSplitPane1.setDividerSize(8);
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setDividerLocation(130);
  }

  /**
   * The default close action is disabled here, so closing the window goes only through
   * DialogCodeTable_this_windowAdapter.
   */
  private void rqInit(boolean isGlobal) throws Exception {
    this.jPanel1.setLayout(vFlowLayout1);
    this.jBOK.setMnemonic('O');
    this.jBOK.setText("\u786e\u5b9a(O)");
    this.jBOK.addActionListener(new DialogCodeTable_jBOK_actionAdapter(this));
    this.jBCancel.setMnemonic('C');
    this.jBCancel.setText("\u53d6\u6d88(C)");
    this.jBCancel
        .addActionListener(new DialogCodeTable_jBCancel_actionAdapter(this));
    this.jPanel2.setDebugGraphicsOptions(0);
    this.jPanel2.setLayout(borderLayout1);
    this.addWindowListener(new DialogCodeTable_this_windowAdapter(this));
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.jBAdd.setMnemonic('A');
    this.jBAdd.setText("\u589e\u52a0(A)");
    this.jBAdd.addActionListener(new DialogCodeTable_jBAdd_actionAdapter(this));
    this.jBDelete.setMnemonic('D');
    this.jBDelete.setText("\u5220\u9664(D)");
    this.jBDelete
        .addActionListener(new DialogCodeTable_jBDelete_actionAdapter(this));
    this.jBClear.setMnemonic('R');
    this.jBClear.setText("\u6e05\u9664(R)");
    // Clear empties the whole grid. The selection is cleared before the rows are removed, and
    // textEnabled then locks the emptied area.
    this.jBClear.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        codeTable.acceptText();
        codeTable.clearSelection();
        codeTable.removeAllRows();
        textTable.setText(null);
        textEnabled();
      }
    });
    this.jBLoad.setMnemonic('L');
    this.jBLoad.setText("\u5bfc\u5165(L)");
    // Load reads a file chosen with the dat filter through CodeTableUtil. The selected row is
    // saved first, because setMap2Table reselects row 0 with focus handling off. Loaded entries
    // are appended after the existing rows. Cancelling the chooser does nothing, and read errors
    // are shown.
    this.jBLoad.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File f = GM.dialogSelectFile("dat");
        if (f == null)
          return;
        try {
          Map codeTableMap = CodeTableUtil
              .loadCodeTable(f.getAbsolutePath());
          saveRow(codeTable.getSelectedRow());
          setMap2Table(codeTableMap);
        } catch (Exception e1) {
          GM.showException(e1);
        }
      }
    });
    this.jBExport.setMnemonic('E');
    this.jBExport.setText("\u5bfc\u51fa(E)");
    // Export writes getCodeTable to the chosen file, so only stored cell values go out.
    this.jBExport.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File f = GM.dialogSelectFile("dat");
        if (f == null)
          return;
        try {
          CodeTableUtil
              .writeCodeTable(f.getAbsolutePath(), getCodeTable());
        } catch (Exception e1) {
          GM.showException(e1);
        }
      }
    });
    this.jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.getContentPane().add(jPanel1, BorderLayout.EAST);
    jPanel1.add(jBOK, null);
    jPanel1.add(jBCancel, null);
    // The empty panels in the vertical flow separate the OK/Cancel, Add/Delete and
    // Clear/Load/Export groups.
    jPanel1.add(jPanel3, null);
    jPanel1.add(jBAdd, null);
    jPanel1.add(jBDelete, null);
    jPanel1.add(new JPanel(), null);
    jPanel1.add(jBClear, null);
    jPanel1.add(jBLoad, null);
    jPanel1.add(jBExport, null);

    // Both buttons are hidden and also disabled, so neither can be triggered, not even by its
    // mnemonic.
    if (!isGlobal) { // 非全局变量
      this.jBLoad.setVisible(false);
      this.jBLoad.setEnabled(false);
      this.jBExport.setVisible(false);
      this.jBExport.setEnabled(false);
    }

    this.getContentPane().add(jPanel2, BorderLayout.CENTER);
    jPanel2.add(jSplitPane1, BorderLayout.CENTER);
    jSplitPane1.add(jScrollPane1, "top");
    jSplitPane1.add(jScrollPane2, "bottom");
    jScrollPane2.getViewport().add(textTable, null);
    jScrollPane1.getViewport().add(codeTable, null);
  }

  // 没有代码表时，是否提示，能否保存，
  private boolean checkData(boolean showMsg) {
    // Fails first if the name column does not pass verifyColumnData, then on the first row, top to
    // bottom, whose config cell is null; only that row's name is reported when showMsg is true. A
    // row made by Add and never saved keeps a null config, so it blocks OK.
    if (!this.codeTable.verifyColumnData(COL_NAME, this.STR_NAME))
      return false;
    int count = this.codeTable.getRowCount();
    for (int i = 0; i < count; i++) {
      if (this.codeTable.data.getValueAt(i, COL_CONFIG) == null) {
        String name = (String) this.codeTable.data.getValueAt(i, COL_NAME);
        if (showMsg) { // 提示错误
          JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
              "dialogcodetable.nulltable", name));
        }
        return false;
      }
    }
    return true;
  }

  // 保存指定行的文本区内容，在原行
  private void saveRow(int oldRow) {
    // Row -1 means no selection and stores nothing. Otherwise the whole text area is turned into a
    // Table by GMGex.getStringTable and overwrites the row's config cell, whatever it held.
    if (oldRow > -1) {
      String text = this.textTable.getText();
      Table table = GMGex.getStringTable(text);
      this.codeTable.data.setValueAt(table, oldRow, COL_CONFIG);
    }
  }

  // 显示指定行的文本区内容
  private void dispRow(int newRow) {
    // A Table is shown through GMGex.getTableString. With no selection, a null cell or a value
    // that is not a Table, the area is emptied instead, so text from another row is never left
    // behind.
    if (newRow > -1) {
      Object o = this.codeTable.data.getValueAt(newRow, COL_CONFIG);
      if (o != null && o instanceof Table) {
        String text = GMGex.getTableString((Table) o);
        this.textTable.setText(text);
        return;
      }
    }
    this.textTable.setText(null);
  }

  // -----------------------------《窗口事件监听》-------------------------------
  void jBOK_actionPerformed(ActionEvent e) {
    // Edits still in the text area count toward validation. If validation fails, the dialog stays
    // open and the option stays CANCEL; on success it records YES, stores the window dimension and
    // disposes.
    saveRow(this.codeTable.getSelectedRow()); // 先戴入当前编辑行操作
    if (!checkData(true))
      return;
    m_option = JOptionPane.YES_OPTION;
    GM.setWindowDimension(this);
    this.dispose();
  }

  /**
   * m_option stays at its initial CANCEL_OPTION, so getOption reports cancel; the window dimension
   * is still stored.
   */
  void jBCancel_actionPerformed(ActionEvent e) {
    GM.setWindowDimension(this);
    this.dispose();
  }

  /**
   * Same outcome as Cancel, reached through DialogCodeTable_this_windowAdapter.
   */
  void this_windowClosing(WindowEvent e) {
    GM.setWindowDimension(this);
    this.dispose();
  }

  /**
   * Picks the lowest positive n for which table+n is unused among usedNames and the grid's names,
   * then appends a row with that name and no Table. Example: usedNames holds table1 and the grid
   * holds table3, so n=1 is taken, n=2 is free, and the new row is named table2.
   */
  void jBAdd_actionPerformed(ActionEvent e) {
    try {
      this.preventChange = true;
      Vector names = new Vector();

      if (this.usedNames != null)
        names.addAll(this.usedNames);

      this.codeTable.acceptText();
      int count = this.codeTable.getRowCount();
      for (int i = 0; i < count; i++) { // 取得使用的名字，避免新建的同名
        Object temp = codeTable.data.getValueAt(i, COL_NAME);
        if (StringUtils.isValidString(temp) && !names.contains(temp))
          names.add(temp);
      }
      int index = 1;
      // Counting starts at 1, so no generated name is ever the bare prefix.
      while (names.contains(NEW_NAME + index))
        index++;
      String newName = NEW_NAME + index;

      // 新增行后，把新行选中
      saveRow(this.codeTable.getSelectedRow());
      int row = this.codeTable.addRow();
      this.codeTable.data.setValueAt(newName, row, this.COL_NAME);
      textEnabled();
      dispRow(this.codeTable.getSelectedRow());
    } finally {
      this.preventChange = false;
    }
  }

  /**
   * Saves the selected row before the selection is deleted. Editability is refreshed only when
   * rows were actually removed, and afterwards the area shows whatever row is selected, or
   * nothing.
   */
  void jBDelete_actionPerformed(ActionEvent e) {
    try {
      this.preventChange = true;
      saveRow(this.codeTable.getSelectedRow()); // 先戴入当前编辑行操作
      if (this.codeTable.deleteSelectedRows()) {
        textEnabled();
      }
      dispRow(this.codeTable.getSelectedRow());
    } finally {
      this.preventChange = false;
    }
  }

}

/**
 * This adapter and the four classes after it each hold the dialog and forward their event to its
 * matching package-private handler.
 */
class DialogCodeTable_jBAdd_actionAdapter implements ActionListener {
	private DialogCodeTable adaptee;

	DialogCodeTable_jBAdd_actionAdapter(DialogCodeTable adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBAdd_actionPerformed(e);
	}
}

class DialogCodeTable_jBCancel_actionAdapter implements ActionListener {
	private DialogCodeTable adaptee;

	DialogCodeTable_jBCancel_actionAdapter(DialogCodeTable adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCodeTable_jBDelete_actionAdapter implements ActionListener {
	private DialogCodeTable adaptee;

	DialogCodeTable_jBDelete_actionAdapter(DialogCodeTable adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDelete_actionPerformed(e);
	}
}

class DialogCodeTable_jBOK_actionAdapter implements ActionListener {
	private DialogCodeTable adaptee;

	DialogCodeTable_jBOK_actionAdapter(DialogCodeTable adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCodeTable_this_windowAdapter extends WindowAdapter {
	private DialogCodeTable adaptee;

	DialogCodeTable_this_windowAdapter(DialogCodeTable adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
