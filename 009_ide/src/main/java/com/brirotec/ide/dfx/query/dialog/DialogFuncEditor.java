/*
 * A modal Swing editor for SQL function definitions held in FunInfoManager. It loads every
 * registered FunInfo into a one-level tree sorted by ObjComparator. Selecting the root shows a
 * list of all names; selecting a function shows a detail form, either fixed-parameter or
 * any-parameter. Form edits reach a tree node's user object only when commitNode turns the form
 * into a fresh FunInfo, which happens on moving to another node or on save. save writes all nodes
 * to an XML file. The enabled state of the Save button serves as the unsaved-changes flag that
 * openFile and close check, and the loading field stops that flag from being raised while the form
 * is filled by code.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.sql.AnyParamFunInfo;
import com.brirotec.dm.sql.FixedParamFunInfo;
import com.brirotec.dm.sql.FunInfo;
import com.brirotec.dm.sql.FunInfoManager;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.AppFrame;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.LookAndFeelManager;
import com.brirotec.ide.dfx.query.swing.JListEx;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registered as ActionListener on every button and on both radio buttons; actionPerformed tells
 * them apart by event source.
 */
public class DialogFuncEditor extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;

  // 以下是构建界面的成员
  private JButton btnOpen = new JButton();
  private JButton btnSaveAs = new JButton();
  private JButton btnSave = new JButton();
  private JButton btnClose = new JButton();
  private JSplitPane splitPane = new JSplitPane();
  private JTextField pathField = new JTextField();
  private JButton btnAddFunc = new JButton();
  private JButton btnRemoveFunc = new JButton();
  private JButton btnMoveUp = new JButton();
  private JButton btnMoveDown = new JButton();
  private JButton btnAddInfo = new JButton();
  private JButton btnRemoveInfo = new JButton();
  private JTextField nameField = new JTextField();
  private JRadioButton radioFixed = new JRadioButton();
  private JRadioButton radioAny = new JRadioButton();
  private JTextArea textAreaAny = new JTextArea();

  /**
   * Column indexes of tableInfos: the index column is handed to setIndexCol, the db-type column
   * gets a code/display dropdown, and the info column holds the SQL expression text read by
   * buildFunInfo.
   */
  private final int colIndex = 0;
  private final int colDbType = 1;
  private final int colInfo = 2;
  /**
   * Ignores writes that leave a cell unchanged, so retyping the same value does not enable Save;
   * while loading is set the value is still stored but setModified is skipped.
   */
  private JTableEx tableInfos = new JTableEx("序号,数据库类型,数据库SQL表达式") {
    private static final long serialVersionUID = 1L;

    @Override
    public void setValueAt(Object value, int row, int col) {
      if (!isItemDataChanged(row, col, value)) {
        return;
      }
      super.setValueAt(value, row, col);
      if (loading) {
        return;
      }
      setModified();
    }
  };
  private JTree funcTree = new JTree();
  private DefaultTreeModel treeModel;
  private JScrollPane listScroll = new JScrollPane();
  private JListEx funcList = new JListEx();
  private JPanel panelDetail = new JPanel();
  private CardLayout cardLayout = new CardLayout();
  private JPanel cardPanel = new JPanel(cardLayout);
  /**
   * The model allows 0 to Integer.MAX_VALUE in steps of 1, so a negative parameter count cannot be
   * entered; buildFunInfo casts its value to Integer.
   */
  JSpinner spinnerParamCount = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

  /**
   * Keys under which the two panels are added to cardPanel; switchCard and showCurrentNode show
   * cards by these same strings, so they must stay in step.
   */
  private final String cardFixed = "fixed", cardAny = "any";

  // 其它成员
  private final int dividerSize = 5; // 拖动分割条宽度
  private final int dividerLocation = 200; // 初始分割位置

  /**
   * currentNode is the node whose data the form shows; loadFunctionTree resets it to rootNode and
   * only commitNode moves it to another node.
   */
  private FuncTreeNode rootNode, currentNode; // 树的根节点和当前节点
  /**
   * Checked by setModified and the onXxx handlers, so programmatic filling of fields and table
   * does not count as a user edit.
   */
  private boolean loading = false; // 正在装入界面数据，临时禁用某些事件响应
  private boolean quitWhenClosed = true; // 是否在关闭对话框后退出 JVM
  /**
   * Set by openFile from File.canWrite; while true, updateEditState disables editing and
   * setModified never enables Save.
   */
  private boolean readOnly = false; // 是否只读

  /**
   * Table cells whose text equals this, ignoring case, are stored as null by toInfoString.
   */
  private final String nullText = "NULL";
  /**
   * newFuncName appends the lowest unused number to this prefix.
   */
  final String funcNamePrefix = "func"; // 新增函数名称前缀

  /**
   * No parent frame, and the JVM exits when the dialog closes; main uses this form.
   */
  public DialogFuncEditor() {
    this(null, true);
  }

  /**
   * 构造函数
   * @param frame  父窗口
   * @param quitWhenClosed  关闭时，是否退出 JVM
   */
  public DialogFuncEditor(JFrame frame, boolean quitWhenClosed) {
    super(frame, "函数编辑", true);
    try {
      this.quitWhenClosed = quitWhenClosed;
      // Set before the components are built so listeners fired during setup do not enable Save;
      // the finally block clears it even if initialization throws.
      loading = true;
      initComponents();
      GM.setWindowToolSize(this);
      GM.setDialogDefaultButton(this, btnOpen, btnClose);
    } catch (Exception ex) {
      GM.showException(ex);
    } finally {
      loading = false;
    }
  }

  /**
   * 界面组件初始化
   * @throws Exception
   */
  private void initComponents() throws Exception {
    // Builds the east button column, the read-only path row, and a split pane with the function
    // tree on the left and the detail form or name list on the right; it ends by loading the tree
    // from whatever FunInfoManager holds at construction time.
    JPanel panelEast = new JPanel();
    panelEast.setLayout(new VFlowLayout());
    btnOpen.setMnemonic('O');
    btnOpen.setText("打开(O)");
    btnOpen.addActionListener(this);
    btnSave.setMnemonic('S');
    btnSave.setText("保存(S)");
    btnSave.addActionListener(this);
    btnSaveAs.setMnemonic('A');
    btnSaveAs.setText("另存为(A)");
    btnSaveAs.addActionListener(this);
    btnClose.setMnemonic('C');
    btnClose.setText("关闭(C)");
    btnClose.addActionListener(this);

    JPanel panelCenter = new JPanel();
    panelCenter.setLayout(new BorderLayout());
    JPanel panelPath = new JPanel();
    panelPath.setLayout(new GridBagLayout());
    JLabel labelPath = new JLabel();
    labelPath.setText("函数配置文件路径");

    JPanel panelWest = new JPanel();
    panelWest.setLayout(new GridBagLayout());
    // 在树上的添加删除上下移动工具条
    btnAddFunc.setToolTipText("增加函数");
    btnRemoveFunc.setToolTipText("删除函数");
    btnMoveUp.setToolTipText("向上");
    btnMoveDown.setToolTipText("向下");
    btnAddFunc.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_addrow.gif"));
    btnAddFunc.addActionListener(this);
    btnRemoveFunc.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_removerow.gif"));
    btnRemoveFunc.addActionListener(this);
    btnMoveUp.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_rowup.gif"));
    btnMoveUp.addActionListener(this);
    btnMoveDown.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_rowdown.gif"));
    btnMoveDown.addActionListener(this);
    // Both move buttons stay wired into actionPerformed but are hidden from the toolbar.
    btnMoveUp.setVisible(false);
    btnMoveDown.setVisible(false);

    // 参数列表 添加/删除工具条
    btnAddInfo.setToolTipText("增加信息");
    btnRemoveInfo.setToolTipText("删除信息");
    btnAddInfo.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_addrow.gif"));
    btnAddInfo.addActionListener(this);
    btnRemoveInfo.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_removerow.gif"));
    btnRemoveInfo.addActionListener(this);

    panelDetail.setLayout(new GridBagLayout());
    JLabel labelName = new JLabel();
    labelName.setText("名称");

    funcList.addMouseListener(new FuncListMouseListener(this));
    addWindowListener(new FuncWindowListener(this));
    // Swing itself will not dispose the window, so close() decides and its unsaved-changes prompt
    // can keep the dialog open.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    funcTree.addMouseListener(new FuncTreeMouseListener(this));
    nameField.addKeyListener(new FuncNameKeyListener(this));

    getContentPane().add(panelCenter, "Center");
    panelCenter.add(panelPath, BorderLayout.NORTH);
    panelPath.add(labelPath, GM.getGBC(1, 1));
    panelPath.add(pathField, GM.getGBC(1, 2, true));
    panelCenter.add(splitPane, BorderLayout.CENTER);
    getContentPane().add(panelEast, BorderLayout.EAST);

    panelEast.add(btnOpen, null);
    panelEast.add(btnSave, null);
    panelEast.add(btnSaveAs, null);
    panelEast.add(btnClose, null);

    splitPane.add(panelWest, JSplitPane.LEFT);
    panelWest.add(btnAddFunc, GM.getGBC(1, 1));
    panelWest.add(btnAddFunc, GM.getGBC(1, 1));
    panelWest.add(btnRemoveFunc, GM.getGBC(1, 2));
    panelWest.add(btnMoveUp, GM.getGBC(1, 3));
    panelWest.add(btnMoveDown, GM.getGBC(1, 4));
    panelWest.add(new JLabel(), GM.getGBC(1, 5, true));

    // The tree's scroll pane sits in row 2 under the toolbar row, spans five columns and stretches
    // both ways.
    GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
    gbc.gridwidth = 5;
    panelWest.add(new JScrollPane(funcTree), gbc);
    splitPane.add(panelDetail, JSplitPane.RIGHT);

    panelDetail.add(labelName, GM.getGBC(1, 1));
    panelDetail.add(nameField, GM.getGBC(1, 2, true));
    JPanel panelType = new JPanel(new GridLayout(1, 2));
    radioFixed.setText("固定参数");
    radioAny.setText("任意参数");
    radioFixed.addActionListener(this);
    radioAny.addActionListener(this);

    panelType.setBorder(BorderFactory.createTitledBorder("函数类型"));
    ButtonGroup bg = new ButtonGroup();
    bg.add(radioFixed);
    bg.add(radioAny);
    // Fixed-parameter is only the starting choice; fillForm selects the radio button matching each
    // function's type.
    radioFixed.setSelected(true);
    panelType.add(radioFixed);
    panelType.add(radioAny);
    gbc = GM.getGBC(2, 1, true);
    gbc.gridwidth = 2;
    panelDetail.add(panelType, gbc);

    // 固定参数界面
    JPanel panelFixed = new JPanel(new GridBagLayout());
    panelFixed.add(new JLabel("参数个数"), GM.getGBC(1, 1));
    panelFixed.add(spinnerParamCount, GM.getGBC(1, 2, true));
    panelFixed.add(new JLabel("函数信息"), GM.getGBC(2, 1));
    FlowLayout fl = new FlowLayout();
    fl.setAlignment(FlowLayout.RIGHT);
    JPanel panelInfoOpt = new JPanel(fl);
    panelInfoOpt.add(btnAddInfo);
    panelInfoOpt.add(btnRemoveInfo);
    panelFixed.add(panelInfoOpt, GM.getGBC(2, 2, true));

    gbc = GM.getGBC(3, 1, true, true);
    gbc.gridwidth = 2;
    panelFixed.add(new JScrollPane(tableInfos), gbc);
    Vector infos = new Vector();
    infos.add(nullText);
    infos.add("N/A");
    tableInfos.setRowHeight(22);
    tableInfos.setIndexCol(colIndex);
    // The db-type column stores the codes and shows the display names; buildFunInfo later reads
    // the stored cell as an Integer code.
    Vector code = GMGtm.getCodeDBTypes(false);
    Vector disp = GMGtm.getDispDBTypes(false);
    tableInfos.setColumnDropDown(colDbType, code, disp);

    // Any spinner value change marks the file modified unless loading is set.
    spinnerParamCount.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent arg0) {
        setModified();
      }
    });

    cardPanel.add(cardFixed, panelFixed);
    // 任意参数界面
    JPanel panelAny = new JPanel(new GridBagLayout());
    panelAny.add(new JLabel("类名称"), GM.getGBC(1, 1, true));
    panelAny.add(new JScrollPane(textAreaAny), GM.getGBC(2, 1, true, true));
    textAreaAny.setLineWrap(true);
    // Any key released in the class-name area enables Save, unless loading is set or the file is
    // read-only.
    textAreaAny.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        setModified();
      }
    });
    cardPanel.add(cardAny, panelAny);
    gbc = GM.getGBC(3, 1, true, true);
    gbc.gridwidth = 2;
    panelDetail.add(cardPanel, gbc);

    splitPane.setDividerSize(dividerSize);
    splitPane.setDividerLocation(dividerLocation);
    // listScroll wraps funcList and replaces panelDetail on the right when the root node is shown.
    listScroll.getViewport().add(funcList, null);

    // 做各种设置
    setButtonSize(btnAddFunc);
    setButtonSize(btnRemoveFunc);
    setButtonSize(btnMoveUp);
    setButtonSize(btnMoveDown);
    setButtonSize(btnAddInfo);
    setButtonSize(btnRemoveInfo);
    // The path can't be typed; openFile and save set it, and an empty path makes save ask for a
    // file.
    pathField.setEditable(false);
    btnSave.setEnabled(false);

    loadFunctionTree();
    updateEditState();
  }

  /**
   * 装入函数树
   */
  private void loadFunctionTree() {
    // Copies FunInfoManager's collection into a list, sorts it with ObjComparator and adds one
    // child node per function; a null collection leaves the root empty.
    rootNode = new FuncTreeNode("函数列表");
    currentNode = rootNode;
    try {
      Collection c = FunInfoManager.getAllFunInfo();
      if (c == null) {
        return;
      }
      Iterator it = c.iterator();
      List funList = new ArrayList();
      while (it.hasNext()) {
        FunInfo fi = (FunInfo) it.next();
        funList.add(fi);
      }
      Collections.sort(funList, new ObjComparator());
      for (int i = 0; i < funList.size(); i++) {
        FunInfo fi = (FunInfo) funList.get(i);
        FuncTreeNode funcNode = new FuncTreeNode(fi);
        rootNode.add(funcNode);
      }
    } finally {
      // In finally, so even on the early return for a null collection the tree gets a fresh model,
      // single selection and the root view; any nodes from a previous load are dropped.
      treeModel = new DefaultTreeModel(rootNode);
      funcTree.setModel(treeModel);
      funcTree.setCellRenderer(new FuncTreeCellRenderer());
      // 只能选择一个 tree node
      DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
      dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
      funcTree.setSelectionModel(dtsm);
      // currentNode was reset to the root above, so this shows the name list, not a form.
      showCurrentNode();
    }
  }

  /**
   * 显示当前选择的树结点
   */
  private void showCurrentNode() {
    // Raises loading so that fillForm's field, spinner and table updates do not enable Save. For
    // the root it lists child names in child order, which keeps list index equal to child index
    // for onFuncListClicked. For a function node it fills the form from the node's current user
    // object.
    loading = true;
    if (currentNode.isRoot()) {
      // 根节点不能上下移动
      btnMoveUp.setEnabled(false);
      btnMoveDown.setEnabled(false);
      // 选择根节点不能删除函数
      btnRemoveFunc.setEnabled(false);
      int c = rootNode.getChildCount();
      Vector funcs = new Vector();
      for (int i = 0; i < c; i++) {
        FuncTreeNode funcNode = (FuncTreeNode) rootNode.getChildAt(i);
        funcs.add(funcNode.getName());
      }
      funcList.setListData(funcs);
      // Root view disables remove and move, but does not call updateEditState.
      splitPane.setRightComponent(listScroll);
    } else {
      // 默认显示固定参数
      cardLayout.show(cardPanel, cardFixed);
      splitPane.setRightComponent(panelDetail);
      fillForm((FunInfo) currentNode.getUserObject());
      // Re-enables editing controls that the root branch disabled, as far as readOnly allows.
      updateEditState();
    }
    // Re-applies the current divider position after the right-hand component has been swapped.
    splitPane.setDividerLocation(splitPane.getDividerLocation());
    loading = false;
  }

  /**
   * 选择固定参数和任意参数时的卡片切换
   */
  private void switchCard() {
    if (radioFixed.isSelected()) {
      cardLayout.show(cardPanel, cardFixed);
    } else {
      cardLayout.show(cardPanel, cardAny);
    }
  }

  /**
   * 配置文件被修改，启用保存功能
   */
  private void setModified() {
    // The Save button's enabled state is the only modified flag, so read-only files never show
    // pending changes.
    if (loading) {
      return;
    }
    if (!readOnly) {
      btnSave.setEnabled(true);
    }
  }

  /**
   * 更新界面元素只读状态
   */
  private void updateEditState() {
    // One flag drives all editing controls; pathField and the open, save and close buttons are not
    // touched here.
    boolean enabled = !readOnly;
    nameField.setEditable(enabled);
    btnAddFunc.setEnabled(enabled);
    btnRemoveFunc.setEnabled(enabled);
    btnMoveUp.setEnabled(enabled);
    btnMoveDown.setEnabled(enabled);
    radioFixed.setEnabled(enabled);
    radioAny.setEnabled(enabled);
    spinnerParamCount.setEnabled(enabled);
    tableInfos.setEnabled(enabled);
    textAreaAny.setEnabled(enabled);
  }

  /**
   * 打开文件
   */
  private void openFile() {
    // The prompt appears only when Save is enabled. Yes saves to the current path, and a failed or
    // cancelled save aborts the open; No discards changes; Cancel or closing the prompt keeps
    // everything as it is. In JOptionPane, OK_OPTION and YES_OPTION are the same value.
    if (btnSave.isEnabled()) {
      String message = "您有未保存的信息，是否保存？";
      String title = "保存";
      int option = JOptionPane.showConfirmDialog(null, message, title,
          JOptionPane.YES_NO_CANCEL_OPTION);
      switch (option) {
      // 保存
      case JOptionPane.OK_OPTION:
        if (!save(false)) {
          return;
        }
        break;
      // 不保存
      case JOptionPane.NO_OPTION:
        break;
      // 取消
      case JOptionPane.CANCEL_OPTION:
        return;
      // 关闭提示框
      case JOptionPane.CLOSED_OPTION:
        return;
      default:
      }
    }

    // A null file means the user cancelled the chooser, and nothing is changed.
    File f = GM.dialogSelectFile("xml");
    if (f == null) {
      return;
    }

    FileInputStream fis;
    try {
      fis = new FileInputStream(f);
    } catch (FileNotFoundException e) {
      GM.showException(e);
      return;
    }

    // Write permission of the chosen file decides whether the editor is editable from now on.
    readOnly = !f.canWrite();
    updateEditState();

    // The registry is emptied and refilled from the file, then the tree is rebuilt from the
    // registry, so functions loaded earlier do not remain.
    FunInfoManager.clear();
    FunInfoManager.addFrom(fis, 0);
    loadFunctionTree();
    pathField.setText(f.getAbsolutePath());
    // Freshly loaded data matches the file, so there is nothing to save yet.
    btnSave.setEnabled(false);
  }

  /**
   * 树结点编辑完毕，生成配置树并显示树结点
   * @param activeNode 树结点
   * @return 成功返回true，否则返回false。
   */
  private boolean commitNode(FuncTreeNode activeNode) {
    // Switches the editor to activeNode. First the form is turned back into a FunInfo for
    // currentNode, unless the root is shown. If the name is empty, selection returns to
    // currentNode and false is returned, so the user stays on it. Example: editing func0 and
    // clicking func1 stores func0's form into its node, selects func1, and refills the form from
    // func1's data.
    if (!currentNode.isRoot()) {
      FunInfo fi = buildFunInfo();
      if (fi == null) { // 有输入错误
        TreeNode[] path = currentNode.getPath();
        funcTree.setSelectionPath(new TreePath(path));
        funcTree.scrollPathToVisible(new TreePath(path));
        return false;
      }
      // The node gets a new object instead of a changed one, so form edits reach the node only at
      // this point.
      currentNode.setUserObject(fi);
    }
    // 显示活动点
    treeModel.nodeStructureChanged(activeNode);
    // 在树中选中函数
    TreeNode[] path = activeNode.getPath();
    funcTree.setSelectionPath(new TreePath(path));
    funcTree.scrollPathToVisible(new TreePath(path));
    funcTree.repaint();

    // Clicking the node already shown does not reload the form, so values just typed stay visible.
    if (currentNode.equals(activeNode)) {
      return true;
    }

    currentNode = activeNode;
    showCurrentNode();
    return true;
  }

  /**
   * 根据表单内容生成函数信息
   * @return  函数信息，名称为空时返回 null
   */
  private FunInfo buildFunInfo() {
    // Builds a new FunInfo of the type chosen by the radio buttons. Fixed: name, spinner count,
    // and one setInfo call per table row keyed by the row's db-type code. Any: name and the
    // class-name text. Only the name is checked, and a blank name returns null after a message.
    String name = nameField.getText();
    if (!StringUtils.isValidString(name)) {
      JOptionPane.showMessageDialog(this, "函数名称不能为空。");
      return null;
    }

    FunInfo fi;
    if (radioFixed.isSelected()) {
      FixedParamFunInfo fixFi = new FixedParamFunInfo();
      fixFi.setName(name);
      fixFi.setParamCount(((Integer) spinnerParamCount.getValue()).intValue());
      tableInfos.acceptText();
      for (int i = 0; i < tableInfos.getRowCount(); i++) {
        // The db-type cell is cast to Integer, matching the codes that the column dropdown and
        // fillForm store.
        int dbType = ((Integer) tableInfos.data.getValueAt(i, colDbType))
            .intValue();
        // The text NULL in any case becomes a null info; other text, including N/A, is kept as it
        // is.
        String info = toInfoString(tableInfos.data.getValueAt(i, colInfo));
        fixFi.setInfo(dbType, info);
      }
      fi = fixFi;
    } else {
      AnyParamFunInfo anyFi = new AnyParamFunInfo();
      anyFi.setName(name);
      anyFi.setInfo(textAreaAny.getText());
      fi = anyFi;
    }
    return fi;
  }

  /**
   * 把 Object 转换为 String，"NULL" 转换为 null
   * @param val
   * @return
   */
  private String toInfoString(Object val) {
    // equalsIgnoreCase(null) is false, so a null cell stays null. Examples: "null" becomes null,
    // "SUBSTR(?1)" is returned unchanged.
    String info = (val == null) ? null : (String) val;
    if (nullText.equalsIgnoreCase(info)) {
      info = null;
    }
    return info;
  }

  /**
   * 根据函数元数据填充表单内容
   * @param fi
   */
  private void fillForm(FunInfo fi) {
    // The table is emptied for both types. For a fixed function it gets one row per entry in the
    // infos map, and the class-name area is cleared. For an any-parameter function only the text
    // area is filled, and the spinner keeps its previous value. Callers run this with loading set,
    // so none of it enables Save.
    nameField.setText(fi.getName());
    tableInfos.acceptText();
    tableInfos.removeAllRows();
    tableInfos.clearSelection();
    if (fi instanceof FixedParamFunInfo) {
      radioFixed.setSelected(true);
      switchCard();
      FixedParamFunInfo fixFi = (FixedParamFunInfo) fi;
      // This fires the spinner's value change, which loading suppresses.
      spinnerParamCount.setValue(new Integer(fixFi.getParamCount()));
      Map map = fixFi.getInfos();
      if (map != null && !map.isEmpty()) {
        Iterator it = map.keySet().iterator();
        if (it != null) {
          while (it.hasNext()) {
            Integer key = (Integer) it.next();
            Object val = map.get(key);
            int row = tableInfos.addRow();
            tableInfos.data.setValueAt(key, row, colDbType);
            tableInfos.data.setValueAt(val, row, colInfo);
          }
        }
      }
      textAreaAny.setText(null);
    } else if (fi instanceof AnyParamFunInfo) {
      radioAny.setSelected(true);
      switchCard();
      AnyParamFunInfo anyFi = (AnyParamFunInfo) fi;
      textAreaAny.setText(anyFi.getInfo());
    }
  }

  /**
   * 设置按钮大小
   * @param button
   */
  private void setButtonSize(JButton button) {
    // 20x20 for both preferred and maximum size keeps the icon buttons square in the GridBag and
    // Flow layouts.
    Dimension d = new Dimension(20, 20);
    button.setPreferredSize(d);
    button.setMaximumSize(d);
  }

  /**
   * 获取选中的树结点
   * @return 无选择返回 null，否则返回选择的 FuncTreeNode 
   */
  private FuncTreeNode getSelectedNode() {
    // The single-selection model installed in loadFunctionTree means the last path component is
    // the one selected node.
    if (funcTree.isSelectionEmpty()) {
      return null;
    }
    return (FuncTreeNode) funcTree.getSelectionPath().getLastPathComponent();
  }

  /**
   * 生产一个新函数名称
   * @return
   */
  private String newFuncName() {
    // Collects the current child names, which onNameKeyReleased keeps in step with typing, and
    // returns the prefix plus the smallest free number. Example: with func0 and func2 present,
    // index 0 is taken, 1 is free, so func1 is returned.
    int count = rootNode.getChildCount();
    HashSet names = new HashSet();
    for (int i = 0; i < count; i++) {
      FuncTreeNode fNode = (FuncTreeNode) rootNode.getChildAt(i);
      names.add(fNode.getName());
    }
    int index = 0;
    while (names.contains(funcNamePrefix + index)) {
      index++;
    }
    return funcNamePrefix + index;
  }

  /**
   * 列表框响应事件
   * @param e
   */
  void onFuncListClicked(MouseEvent e) {
    // Only double clicks open a function. The list index is used as a child index, which holds
    // because showCurrentNode built the list in child order.
    if (e.getClickCount() != 2) {
      return;
    }
    int index = funcList.getSelectedIndex();
    if (index < 0) {
      return;
    }
    // Called from the root view, commitNode has no form to store and just switches to the chosen
    // child.
    commitNode((FuncTreeNode) rootNode.getChildAt(index));
  }

  /**
   * 另存为
   * @return
   */
  private boolean saveAs() {
    return save(true);
  }

  /**
   * 保存xml文件
   * @param saveAs false:按当前文件保存xml true:选择路径再保存xml
   * @return true 保存成功，false 保存失败
   */
  private boolean save(boolean saveAs) {
    // The selected node is committed first so form edits are written; a blank name cancels the
    // whole save.
    FuncTreeNode activeNode = getSelectedNode();
    if (activeNode != null && !commitNode(activeNode)) {
      return false;
    }

    File f;
    // Save As, or an empty path field, asks for a file; otherwise the file shown in pathField is
    // overwritten.
    if (saveAs || !StringUtils.isValidString(pathField.getText())) {
      f = GM.dialogSelectFile("xml");
    } else {
      f = new File(pathField.getText());
    }
    if (f == null) {
      return false;
    }

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {
      builder = dbf.newDocumentBuilder();
    } catch (Exception e) {
    }

    Document doc = builder.newDocument();
    // Output is a STANDARD root with two FUNCTIONS groups. Fixed functions carry a paramcount
    // attribute and one INFO child per db type; any-parameter functions carry a classname
    // attribute. Within each group, functions keep tree order.
    Element root = doc.createElement("STANDARD");
    doc.appendChild(root);
    // 生成格式为：
    // <FUNCTIONS type="FixParam"></FUNCTIONS>
    // ....
    // <FUNCTIONS type="AnyParam"></FUNCTIONS>
    Element fixed = doc.createElement("FUNCTIONS");
    fixed.setAttribute("type", "FixParam");
    root.appendChild(fixed);
    Element any = doc.createElement("FUNCTIONS");
    any.setAttribute("type", "AnyParam");
    root.appendChild(any);
    int count = rootNode.getChildCount();
    for (int i = 0; i < count; i++) {
      FuncTreeNode funcNode = (FuncTreeNode) rootNode.getChildAt(i);
      FunInfo fi = (FunInfo) funcNode.getUserObject();
      Element efi = doc.createElement("FUNCTION");
      efi.setAttribute("name", fi.getName());
      if (fi instanceof FixedParamFunInfo) { // 固定参数数
        efi.setAttribute("paramcount", fi.getParamCount() + "");
        fixed.appendChild(efi);
        FixedParamFunInfo fixFi = (FixedParamFunInfo) fi;
        Map map = fixFi.getInfos();
        if (map != null && !map.isEmpty()) {
          Iterator it = map.keySet().iterator();
          if (it != null) {
            while (it.hasNext()) {
              Integer key = (Integer) it.next();
              int dbType = key.intValue();
              Object val = map.get(key);
              // Stored infos pass through toInfoString again, so a value saved as NULL text is
              // written the same way as a null one.
              String info = toInfoString(val);
              Element einfo = doc.createElement("INFO");
              einfo.setAttribute("dbtype", dbType + "");
              einfo.setAttribute("value", info);
              efi.appendChild(einfo);
            }
          }
        }
      } else if (fi instanceof AnyParamFunInfo) { // 任意参数数
        AnyParamFunInfo anyFi = (AnyParamFunInfo) fi;
        efi.setAttribute("classname", anyFi.getInfo());
        any.appendChild(efi);
      }
    }

    // The writer and the transformer's ENCODING property both use UTF-8, so the XML declaration
    // matches the bytes written.
    try {
      FileOutputStream fos = new FileOutputStream(f);
      OutputStreamWriter outwriter = new OutputStreamWriter(fos, "UTF-8");
      Source source = new DOMSource(doc);
      Result result = new StreamResult(outwriter);
      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      xformer.transform(source, result);
      outwriter.close();
      fos.close();
    } catch (Exception e) {
      GM.showException(e);
      return false;
    }

    // On success Save is disabled and pathField points at the written file, so a later plain Save
    // reuses it.
    btnSave.setEnabled(false);
    pathField.setText(f.getAbsolutePath());
    return true;
  }

  /**
   * 关闭窗口
   */
  private void close() {
    // Same prompt as openFile, but a failed save or a cancel keeps the dialog open. JVM exit
    // happens only when the dialog was built with quitWhenClosed.
    if (btnSave.isEnabled()) {
      String message = "您有未保存的信息，是否保存后关闭？";
      String title = "关闭";
      int option = JOptionPane.showConfirmDialog(null, message, title,
          JOptionPane.YES_NO_CANCEL_OPTION);
      switch (option) {
      case JOptionPane.OK_OPTION: // 保存成功，关闭；否则不退出
        if (!save(false)) {
          return;
        }
        break;
      case JOptionPane.NO_OPTION:
        break;
      case JOptionPane.CANCEL_OPTION: // 不退出
        return;
      case JOptionPane.CLOSED_OPTION: // 不退出
        return;
      default:
      }
    }
    GM.setWindowDimension(this);
    dispose();
    if (quitWhenClosed) {
      System.exit(0);
    }
  }

  void onCloseAction(ActionEvent e) {
    close();
  }

  void onWindowClosing(WindowEvent e) {
    close();
  }

  /**
   * 点击在树结点上后（即：选择树结点）
   * @param e
   */
  void onTreeClicked(MouseEvent e) {
    // Takes the row closest to the click point, so a click below the last row still selects that
    // row's node.
    TreePath path = funcTree.getClosestPathForLocation(e.getX(), e.getY());
    FuncTreeNode node = (FuncTreeNode) path.getLastPathComponent();
    commitNode(node);
  }

  void onFieldAction(ActionEvent e) {
    if (!loading) {
      setModified();
    }
  }

  void onOptionAction(ActionEvent e) {
    if (!loading) {
      setModified();
    }
  }

  /**
   * 函数名称字段按键后，更新函数树中的结点名称
   * @param e
   */
  void onNameKeyReleased(KeyEvent e) {
    // Renames the tree node on every key release so the tree label and newFuncName see the typed
    // name; the FunInfo itself changes only at commit.
    currentNode.setName(nameField.getText());
    treeModel.nodeStructureChanged(currentNode);
    if (!loading) {
      setModified();
    }
  }

  void onFieldKeyReleased(KeyEvent e) {
    if (!loading) {
      setModified();
    }
  }

  /**
   * 点击右键弹出右键菜单
   * @param e
   */
  void onTreeRightClicked(MouseEvent e) {
    // Acts on currentNode, not on the row under the pointer, and offers nothing while the root is
    // shown. The item inserts a new fixed-parameter function at currentNode's index, pushing
    // currentNode down one place, then commits so the current form is stored and the new node is
    // shown. Example: with currentNode at index 2 the new node takes index 2 and the old one moves
    // to 3.
    if (e.getButton() != MouseEvent.BUTTON3) { // 不是右键
      return;
    }
    if (currentNode.isRoot()) { // 选择的是根结点
      return;
    }
    JPopupMenu pop = new JPopupMenu();
    JMenuItem menu = new JMenuItem("插入函数");
    menu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index = rootNode.getIndex(currentNode);
        FunInfo fi = new FixedParamFunInfo();
        fi.setName(newFuncName());
        FuncTreeNode funcNode = new FuncTreeNode(fi);
        rootNode.insert(funcNode, index);
        treeModel.nodeStructureChanged(rootNode);
        commitNode(funcNode);
        setModified();
      }
    });
    pop.add(menu);
    pop.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * 独立运行函数编辑器
   * @param args
   */
  public static void main(String[] args) {
    // Standalone entry point; failure to set the look and feel is printed and the editor still
    // opens.
    AppFrame.resetInstallDirectories();
    try {
      UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    DialogFuncEditor dlg = new DialogFuncEditor();
    dlg.setVisible(true);
  }

  /**
   * AnyParamFunInfo 任意参数
   * @param e
   */
  void onAnyKeyReleased(KeyEvent e) {
    if (!loading) {
      setModified();
    }
  }

  /**
   * 增加函数（树中增加新结点，或者新加一个 xml 标签）
   */
  private void addFunc() {
    // Appends a fixed-parameter function with a generated name at the end of the tree, then
    // commits so the current form is stored before the new node is shown.
    FixedParamFunInfo fi = new FixedParamFunInfo();
    fi.setName(newFuncName());
    FuncTreeNode funcNode = new FuncTreeNode(fi);
    rootNode.add(funcNode);
    treeModel.nodeStructureChanged(rootNode);
    commitNode(funcNode);
    setModified();
  }

  /**
   * 删除函数（直接删除掉一个 xml 标签）
   */
  private void removeFunc() {
    // After removal the node before the removed one is selected, or the new first node if index 0
    // was removed, or the root when none remain. Example: removing index 3 of five selects index
    // 2; removing index 0 selects the node now at 0.
    FuncTreeNode funcNode = getSelectedNode();
    if (funcNode == null) {
      JOptionPane.showMessageDialog(this, "请选择要删除的函数。");
      return;
    }
    int index = rootNode.getIndex(funcNode);
    rootNode.remove(funcNode);
    treeModel.nodeStructureChanged(rootNode);
    if (rootNode.getChildCount() == 0) {
      commitNode(rootNode);
    } else {
      int newPos = 0;
      if (index > 0) {
        newPos = index - 1;
      }
      commitNode((FuncTreeNode) rootNode.getChildAt(newPos));
    }
    setModified();
  }

  /**
   * 上移函数
   */
  private void moveUpFunc() {
    FuncTreeNode funcNode = getSelectedNode();
    if (funcNode == null) {
      JOptionPane.showMessageDialog(this, "请选择要上移的函数。");
      return;
    }
    // Bounds use currentNode's index: it must be from 1 to the last index, so the first node
    // cannot move up.
    int index = rootNode.getIndex(currentNode);
    if (index < 1 || index > rootNode.getChildCount() - 1) {
      return;
    }
    rootNode.insert((FuncTreeNode) rootNode.getChildAt(index - 1), index);
    rootNode.insert(currentNode, index - 1);
    // Both moved nodes are refreshed and currentNode is selected again so the tree follows it.
    treeModel.nodeStructureChanged(currentNode);
    treeModel.nodeStructureChanged(rootNode.getChildAt(index - 1));
    TreeNode[] path = currentNode.getPath();
    funcTree.setSelectionPath(new TreePath(path));
    funcTree.scrollPathToVisible(new TreePath(path));
    setModified();
  }

  /**
   * 下移函数
   */
  private void moveDownFunc() {
    FuncTreeNode funcNode = getSelectedNode();
    if (funcNode == null) {
      JOptionPane.showMessageDialog(this, "请选择要下移的函数。");
      return;
    }
    // Index must be from 0 to count-2, so the last node cannot move down.
    int index = rootNode.getIndex(currentNode);
    if (index < 0 || index > rootNode.getChildCount() - 2) {
      return;
    }
    rootNode.insert((FuncTreeNode) rootNode.getChildAt(index + 1), index);
    rootNode.insert(currentNode, index + 1);
    treeModel.nodeStructureChanged(currentNode);
    treeModel.nodeStructureChanged(rootNode.getChildAt(index + 1));
    TreeNode[] path = currentNode.getPath();
    funcTree.setSelectionPath(new TreePath(path));
    funcTree.scrollPathToVisible(new TreePath(path));
    setModified();
  }

  /**
   * 响应各个按钮事件
   */
  public void actionPerformed(ActionEvent e) {
    // Sources are matched by identity against the fields; both radio buttons lead only to
    // switchCard.
    Component c = (Component) e.getSource();
    if (c.equals(btnOpen)) { // 打开文件
      openFile();
    } else if (c.equals(btnSave)) { // 保存
      save(false);
    } else if (c.equals(btnSaveAs)) { // 另存为
      saveAs();
    } else if (c.equals(btnClose)) { // 关闭
      close();
    } else if (c.equals(btnAddFunc)) { // 增加函数
      addFunc();
    } else if (c.equals(btnRemoveFunc)) { // 删除函数
      removeFunc();
    } else if (c.equals(btnMoveUp)) { // 上移函数
      moveUpFunc();
    } else if (c.equals(btnMoveDown)) { // 下移函数
      moveDownFunc();
    } else if (c.equals(radioFixed) || c.equals(radioAny)) { // 选择固定或任意
      switchCard();
    } else if (c.equals(btnAddInfo)) { // 增加固定参数的参数信息
      // A new row marks the file modified at once, before any cell is filled.
      tableInfos.addRow();
      setModified();
    } else if (c.equals(btnRemoveInfo)) { // 删除固定参数的参数信息
      // Save is enabled only when at least one row was actually deleted.
      boolean deleted = tableInfos.deleteSelectedRows();
      if (deleted) {
        setModified();
      }
    }
  }

  /**
   * Orders FunInfo objects for the tree: null comes first, then names by a Collator for the
   * default locale; on equal names the higher parameter count comes first. Example: two functions
   * named substr with counts 2 and 3 compare as 1 when the 2-count one is first, so the 3-count
   * one sorts ahead.
   */
  class ObjComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      int result = 1;
      if (o1 == null) {
        result = (o2 == null) ? 0 : -1;
      } else {
        if (o2 == null) {
          result = 1;
        } else {
          FunInfo fi1 = (FunInfo) o1;
          FunInfo fi2 = (FunInfo) o2;
          result = Collator.getInstance(Locale.getDefault())
              .compare(fi1.getName(), fi2.getName());
          if (result == 0) {
            if (fi1.getParamCount() == fi2.getParamCount())
              return 0;
            if (fi1.getParamCount() < fi2.getParamCount())
              return 1;
            return -1;
          }
        }
      }
      return result;
    }
  }

}
