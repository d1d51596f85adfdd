/*
 * A Swing internal frame that edits a Visibility document: a tabbed pane whose first tab holds a
 * tree of table-visibility entries on the left and a card panel on the right, plus an import tab
 * shown only when two global flags allow it. Tree selection first goes through validateCurrent,
 * which checks the table panel and saves it back into the model before currentNode moves and
 * showNode picks the card. Every edit in a tree or panel calls setDataChanged, which keeps the
 * save menu item and toolbar button in step with the dirty flag. Menu commands arrive through
 * executeCmd. Saving writes the model as UTF-8 JSON to a local .gvsb file or uploads it to a named
 * server; new or non-gvsb paths go through saveAs first.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.base.IPanelLogic;
import com.brirotec.ide.dfx.query.base.JSPInclude;
import com.brirotec.ide.dfx.query.base.ListView;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PanelTableVisibility;
import com.brirotec.ide.dfx.query.base.TableVisibilityTree;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.custom.ICustomSheet;
import com.brirotec.ide.dfx.query.dialog.DialogLoadLmd;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * One instance per open document; the frame's own close action is disabled and closing is routed
 * through SheetListener to the application frame.
 */
public class SheetVisibility extends ILogicSheet implements ICustomSheet {
    private static final long serialVersionUID = 1L;
    private MessageManager message = IdeGtmMessage.get();
    private final String sheetListTitle = message.getMessage("sheet.list");
    /**
     * Read once from GV.appFrame when the class is initialised, so the application frame must
     * already exist by then, and later frame resizes do not change these values.
     */
    public static final int SCREEN_WIDTH = GV.appFrame.getWidth();
    public static final int SCREEN_HEIGHT = GV.appFrame.getHeight();
    /**
     * The model this sheet edits; importVisibility replaces it, and the trees and the table panel
     * work on its table-visibility list.
     */
    private Visibility visibility;
    public Visibility getVisibility() {
        return visibility;
    }

    private String filePath;
    /**
     * Dirty flag; confirmSave and canPreview read it to decide whether to ask about saving.
     */
    private boolean dataChanged = false;

    /**
     * The node whose data fills the right-hand panel; validateCurrent uses its type to decide
     * whether the table panel must be checked and saved before the selection may change.
     */
    private LogicTreeNode currentNode = null;

    /**
     * Compared against LogicTreeNode.getType(): folder nodes show the list card and table nodes
     * show the table panel.
     */
    private final byte FOLDER_TYPE = 0;
    private final byte TABLE_TYPE = 1;

    private final String TABLE_VISIBILITY_TITLE = "表可见性";
    private final String IMPORT_VISIBILITY_TITLE = "导入可见性";

    private JTabbedPane tabbedPane = new JTabbedPane();
    private JSplitPane splitPane = new JSplitPane();
    /**
     * The main tree; its edits mark the sheet dirty and its popup menu comes from PopupVisibility.
     */
    private TableVisibilityTree visibilityTree = new TableVisibilityTree() {
        private static final long serialVersionUID = 1L;

        public void dataChanged() {
            setDataChanged(true);
        }

        // When the clicked node is a field of the table already being edited (currentNode is that
        // table or one of its fields), refreshNode stays false so the table's field children are
        // not rebuilt under the click. Example: current is table T, user clicks field F under T,
        // pNode == T, so there is no refresh.
        public void selectNode(LogicTreeNode node, TreePath path) {
            LogicTreeNode pNode = null;

            boolean refreshNode = true;
            if (currentNode != null) {
                switch (node.getType()) {
                case LogicTreeNode.TYPE_FIELD:
                    pNode = (LogicTreeNode)node.getParent();
                    if (currentNode == pNode || currentNode.getParent() == pNode)
                        refreshNode = false;
                    break;
                }
            }
            // A false result means the table panel holds invalid data; returning here leaves
            // currentNode and the old selection in place.
            if (!validateCurrent(refreshNode)) return;
            // The clicked path is selected again because validation may have rebuilt the children
            // of the current node.
            visibilityTree.setSelectionPath(path);

            currentNode = node;
            showNode(currentNode);
        }

        public JPopupMenu getPopupMenu(LogicTreeNode node) {
            PopupVisibility pop = new PopupVisibility();
            return pop.getPopupMenu(node);
        }

    };
    /**
     * Lists the entries of a folder node in the card keyed by sheetListTitle; getObjectName
     * returns null for every input.
     */
    private ListView listView = new ListView() {
        private static final long serialVersionUID = 1L;

        public void select(Object o) {
            TableVisibility tv = (TableVisibility)o;
        }

        protected String getObjectName(Object obj) {
            if (obj instanceof TableVisibility) {
            }

            return null;
        }
    };
    /**
     * Editor for one TableVisibility and the panel that currentPanel hands to row commands; its
     * edits mark the sheet dirty.
     */
    private PanelTableVisibility tablePanel = new PanelTableVisibility() {
        private static final long serialVersionUID = 1L;

        public void dataChanged() {
            setDataChanged(true);
        }
    };
    /**
     * Tree shown on the import tab; its selection, view and reset callbacks do nothing and it
     * offers no popup, so only dataChanged reacts.
     */
    private TableVisibilityTree importTree = new TableVisibilityTree() {
        private static final long serialVersionUID = 1L;

        public void dataChanged() {
            setDataChanged(true);

        }

        public void selectView(String viewName, byte type) {
        }

        public void resetNode(LogicTreeNode node) {
        }

        public void selectNode(LogicTreeNode node, TreePath path) {
        }

        public JPopupMenu getPopupMenu(LogicTreeNode node) {
            return null;
        }
    };
    /**
     * Import tab content built on importTree; save and saveOutStream refuse to go on while its
     * isValidData is false, and getData exposes the current model.
     */
    private JSPInclude importPanel = new JSPInclude(importTree, "gvsb") {

        private static final long serialVersionUID = 1L;

        public void setDataChange() {
            setDataChanged(true);
        }

        public Object loadData(String includeFile) throws Exception {
            return null;
        }

        public void showData(Object data) {
            // A null payload clears the import tree's list.
            if (data == null)
                importTree.setTableVisibilityList(null);
            else {
                Visibility vsb = (Visibility)data;
            }
        }

        public Object getData() {
            return visibility;
        }
    };

    /**
     * Two cards, keyed by sheetListTitle and GCGtm.TITLE_TABLE; showNode chooses between them by
     * node type.
     */
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel(cardLayout);

    /**
     * When true, filePath has the form "serverName:remotePath" and save uploads through that
     * server; saveAs clears it.
     */
    public boolean isServerFile = false;

    /**
     * Set while the tab is changed from code, so the change listener only records the index and
     * skips validation.
     */
    private boolean switchingTab = false;
    /**
     * Index of the tab selected before the latest change; validation runs only when leaving tab 0.
     */
    private int tabIndex = 0;

    private LogicMetaData metaData;
    /**
     * Remembered between import dialogs and passed to GMGtm.createVisibility.
     */
    private boolean deleteNotExist = true;

    private byte defaultType = 1;
    private boolean merging = false;

    /**
     * Uses the given model when vis is not null, otherwise reads one from filePath; the tree is
     * then built from its table list and the root is selected so the list card shows on open.
     */
    public SheetVisibility(String filePath, Visibility vis) throws Exception {
        super(filePath);
        this.filePath = filePath;
        visibility = vis != null ? vis : IOUtil.readVisibility(filePath); // an existing file is read here
        setTitle(this.filePath);

        initLayout();
        visibilityTree.setTableVisibilityList(visibility.getTableVisibilityList());

        // 选中根目录
        selectRoot();
        // A zero minimum size lets the tabbed pane shrink below its preferred size inside the
        // frame.
        tabbedPane.setMinimumSize(new Dimension(0, 0));
    }

    /**
     * Same set-up as the other constructor, but the model is read from the given stream.
     */
    public SheetVisibility(String filePath, InputStream in) throws Exception {
        super(filePath);
        this.filePath = filePath;
        visibility = IOUtil.readVisibility(in);
        setTitle(this.filePath);

        initLayout();
        visibilityTree.setTableVisibilityList(visibility.getTableVisibilityList());

        // 选中根目录
        selectRoot();
        tabbedPane.setMinimumSize(new Dimension(0, 0));
    }

    public void resetEnv() {
    }

    /**
     * 选中根目录
     */
    private void selectRoot() {
        // Goes through selectNodeAndShow, which does not validate the current node; callers that
        // need pending edits kept must validate first.
        LogicTreeNode root = (LogicTreeNode)visibilityTree.getModel().getRoot();
        this.selectNodeAndShow(root);
    }

    /**
     * 初始化排版
     */
    private void initLayout() {
        // Tab 0 is always the table-visibility tab; the import tab is added only when both flags
        // hold, so index 1 may not exist, and selectTab checks the tab count for that reason.
        tabbedPane.add(TABLE_VISIBILITY_TITLE, splitPane);

        // 支持导入可见性并且启用了DQL时，才添加导入可见性页签
        if (GMGtm.isIncludeVisible() && GMGtm.isDQLEnabled()) {
            tabbedPane.add(IMPORT_VISIBILITY_TITLE, importPanel);
        }
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(9);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        // The divider starts at one fifth of the application frame width, e.g. a 1000-pixel frame
        // gives 200.
        splitPane.setDividerLocation((int)(SCREEN_WIDTH * 0.2));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        splitPane.add(new JScrollPane(visibilityTree), "left");
        splitPane.add(cardPanel, "right");
        cardPanel.add(sheetListTitle, new JScrollPane(listView));
        cardPanel.add(GCGtm.TITLE_TABLE, tablePanel);

        // Leaving tab 0 while the table panel is invalid switches back to tab 0. Example: on tab 0
        // with bad data the user clicks tab 1; tab is 1, tabIndex is 0, validation fails,
        // setSelectedIndex(0) fires a nested event that sees switchingTab and just sets tabIndex
        // to 0.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int tab = tabbedPane.getSelectedIndex();
                if (switchingTab) {
                    tabIndex = tab;
                    return;
                }

                if (tabIndex == 0 && !validateCurrent()) {
                    switchingTab = true;
                    tabbedPane.setSelectedIndex(0);
                    switchingTab = false;
                    return;
                }
                tabIndex = tab;
                // Menu state depends on the tab: only tab 0 allows adding tables.
                refreshMenu();
            }

        });

        addInternalFrameListener(new SheetListener(this));
        // The frame does not close itself; the sheet disposes only in close(), after confirmSave
        // succeeds.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    }

    public String getSheetTitle() {
        return filePath;
    }

    /**
     * Ignores a tab that is already selected or that does not exist. The finally block resets
     * switchingTab even if the selection change throws, so later user tab changes are validated
     * again.
     */
    private void selectTab(byte tab) {
        if (tabbedPane.getSelectedIndex() == tab) return;
        if (tab >= tabbedPane.getTabCount()) return;

        try {
            switchingTab = true;
            tabbedPane.setSelectedIndex(tab);
        } finally {
            switchingTab = false;
        }
    }

    /**
     * 保存当前正在编辑的节点及数据
     */
    public boolean save() {
        if (this.currentNode != null) {
            LogicTreeNode pNode = null;
            switch (currentNode.getType()) {
            case LogicTreeNode.TYPE_FIELD:
                pNode = (LogicTreeNode)currentNode.getParent();
                break;
            }

            if (!validateCurrent()) return false;
            if (pNode != null) {
                currentNode = pNode;
                visibilityTree.setSelectionPath(new TreePath(currentNode.getPath()));
                showNode(currentNode);
            }
        }

        // 首先校验导入可见性页签的数据是否OK，有未保存的要先保存
        if (!importPanel.isValidData()) {
            selectTab((byte)1);
            return false;
        }

        // 服务器文件
        if (isServerFile) {
            // The path must contain a colon. Example: "srv:dir/a.gvsb" gives server "srv" and
            // remote path "dir/a.gvsb".
            String serverName = filePath.substring(0, filePath.indexOf(':'));
            if (StringUtils.isValidString(serverName)) {
                Server server = GV.getServer(serverName);
                if (server != null) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The bytes come from saveOutStream, which repeats the node and import
                        // checks and clears the dirty flag after writing into the buffer.
                        saveOutStream(out);
                        server.save(filePath.substring(filePath.indexOf(':') + 1),
                        		out.toByteArray());
                        return true;
                    } catch (Exception e) {
                        // saveOutStream has already cleared the dirty flag, so a failed upload
                        // sets it back.
                        setDataChanged(true);
                        GM.showException(e);
                    }
                } else {
                    GM.showException("未找到该服务器或该服务器已注销！");
                }
            }
            // A server path whose name part is not valid, or a failed upload, returns false
            // without offering saveAs.
            return false;
        }

        // Only existing (not new) documents whose path ends in gvsb, in any case, are written in
        // place; everything else goes to saveAs.
        if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_VISIBILITY)
                && filePath.toLowerCase().endsWith("gvsb")) {
            try {
                File f = new File(filePath);
                // An existing read-only file is reported and nothing is written.
                if (f.exists() && !f.canWrite()) {
                    String msg = IdeCommonMessage.get().getMessage("public.readonly",
                            f.getName());
                    JOptionPane.showMessageDialog(GV.appFrame, msg);
                    return false;
                }

                // With auto-backup on, any old backup is deleted and the current file is renamed
                // to path plus ".bak", e.g. a.gvsb becomes a.gvsb.bak; after the rename the
                // original no longer exists, so the delete below is skipped.
                if (ConfigOptions.bAutoBackup) {
                    String saveFile = filePath + ".bak";
                    File fb = new File(saveFile);
                    fb.delete();
                    f.renameTo(fb);
                }

                if (f.exists() && f.isFile()) {
                    f.delete();
                }
                // The whole model is written as JSON encoded in UTF-8.
                java.nio.file.Files.write(f.toPath(), visibility.toJsonString().getBytes("UTF-8"));

                // 更新菜单
                GVGtm.appMenu.refreshRecentFile(filePath);

                setDataChanged(false);
                return true;
            } catch (Exception ex) {
                GM.showException(ex);
                return false;
            }
        }
        // saveAs renames the document to a .gvsb path and then calls save again.
        return saveAs();
    }

    public void refreshMenu() {
        refreshMenu(tabbedPane.getSelectedIndex());
    }

    /**
     * Everything except add-table is disabled first and re-enabled only for a table node on tab 0.
     * For a field node currentNode is moved up to its parent table and the ids stay disabled.
     */
    public void refreshMenu(int tab) {
        // 新增可见性表
        setMenuEnabled(new short[] { 5111 }, tab == 0);

        // 删除、上移、下移
        // 新增规则、删除规则、上移规则、下移规则
        setMenuEnabled(new short[] { 5115, 5119, 5120, 5121, 5123, 5125, 5127 }, false);

        if (tab != 0 || currentNode == null) return;

        boolean enabled;
        switch (currentNode.getType()) {
        case TABLE_TYPE:
        case LogicTreeNode.TYPE_FIELD:
            if (currentNode.getType() == LogicTreeNode.TYPE_FIELD) {
                currentNode = (LogicTreeNode)currentNode.getParent();
                enabled = false;
            } else
                enabled = true;
            // 删除、上移、下移
            // 新增规则、删除规则、上移规则、下移规则
            setMenuEnabled(new short[] { 5115, 5119, 5120, 5121, 5123, 5125, 5127 }, enabled);
            break;
        }
        splitPane.setDividerLocation(splitPane.getDividerLocation());
    }

    /**
     * The default name is the first whitespace-delimited token of filePath, cut to the text
     * between its last separator and last dot. Example: "/docs/rules.gvsb" gives "rules"; a path
     * lacking a separator or a dot gives an empty default.
     */
    public boolean saveAs() {
        StringTokenizer st = new StringTokenizer(filePath);
        String defaultName = filePath;
        if (st.hasMoreTokens()) defaultName = st.nextToken();

        int slash = defaultName.lastIndexOf(File.separator);
        int dot = defaultName.lastIndexOf(".");
        if (slash > -1 && dot > -1)
            defaultName = defaultName.substring(slash + 1, dot);
        else
            defaultName = "";
        File saveFile = GM.dialogSelectFile("gvsb", GV.lastDirectory, message
                .getMessage("public.save"), defaultName);
        if (saveFile == null) return false;
        String sfile = saveFile.getAbsolutePath();
        GV.lastDirectory = saveFile.getParent();
        // A chosen name without the gvsb ending gets ".gvsb" appended, e.g. "rules" becomes
        // "rules.gvsb".
        if (!sfile.toLowerCase().endsWith("gvsb")) {
            saveFile = new File(saveFile.getParent(), saveFile.getName() + ".gvsb");
            sfile = saveFile.getAbsolutePath();
        }

        if (!GM.canSaveAsFile(sfile)) return false;

        // The rename happens before save, so save sees the new local path and isServerFile false.
        changeFileName(filePath, sfile);
        isServerFile = false;
        return save();
    }

    /**
     * Keeps every place keyed by the path in step: the live menu entry, the frame title, the tool
     * window and the data logic title.
     */
    public void changeFileName(String oldFile, String newFile) {
        GV.appMenu.removeLiveMenu(oldFile);
        GV.appMenu.addLiveMenu(newFile);

        filePath = newFile;
        setTitle(newFile);
        GVGtm.toolWin.changeFileName(this, newFile);
        GVGtm.getDataLogic().resetTitle();
    }

    /**
     * The one place that syncs the dirty flag with the save menu item 5011 and its toolbar button;
     * sheet activation calls it with the current value to restore that state.
     */
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        // 保存
        GV.appMenu.setEnable(new short[] { 5011 }, dataChanged);
        GVGtm.appTool.setButtonEnabled((short)5011, dataChanged);
    }

    /**
     * Returns prefix plus the first index from 1 not already used in objList. Example: with table
     * prefix P and names P1 and P2 present, the result is P3. Types other than TABLE_TYPE use an
     * empty prefix.
     */
    private String nextName(List objList, byte type) {
        String prefix = "";
        switch (type) {
        case TABLE_TYPE:
            prefix = GCGtm.TITLE_TABLE;
            break;
        }

        int index = 1;
        while (ListUtils.isExistName(objList, prefix + index)) {
            index++;
        }
        return prefix + index;
    }

    /**
     * Resets menu state, then fills the right panel: a folder node loads its entries into listView
     * and shows the list card; a table or field node edits the table (the field's parent), and the
     * row and move ids are enabled only for the table node itself.
     */
    private void showNode(LogicTreeNode node) {
        // 新增可见性表
        setMenuEnabled(new short[] { 5111 }, true);

        // 删除、上移、下移
        // 新增规则、删除规则、上移规则、下移规则
        setMenuEnabled(new short[] { 5115, 5119, 5120, 5121, 5123, 5125, 5127 }, false);

        if (node == null) return;
        TableVisibility table;
        boolean enabled;
        switch (node.getType()) {
        case FOLDER_TYPE:
            listView.setListData(getNodeData(node));
            cardLayout.show(cardPanel, sheetListTitle);
            break;
        case TABLE_TYPE:
        case LogicTreeNode.TYPE_FIELD:
            if (node.getType() == LogicTreeNode.TYPE_FIELD) {
                node = (LogicTreeNode)node.getParent();
                enabled = false;
            } else
                enabled = true;
            table = (TableVisibility)node.getUserObject();
            Vector fields = null;
            // metaData stays null until importVisibility or setLogicMetaData sets it; the panel
            // then receives null field names.
            if (metaData != null) {
                // Field names come from the metadata table whose name matches the visibility
                // entry; no match also leaves fields null.
                Table t = metaData.getTableByName(table.getName());
                if (t != null) {
                    List<Field> fl = t.getFieldList();
                    fields = new Vector<String>();
                    int size = fl.size();
                    for (int i = 0; i < size; i++) {
                        fields.add(fl.get(i).getName());
                    }
                }
            }
            tablePanel.setTableVisibility(table, visibility, fields);
            cardLayout.show(cardPanel, GCGtm.TITLE_TABLE);
            // 删除、上移、下移
            // 新增规则、删除规则、上移规则、下移规则
            setMenuEnabled(new short[] { 5115, 5119, 5120, 5121, 5123, 5125, 5127 }, enabled);
            break;
        }

        splitPane.setDividerLocation(splitPane.getDividerLocation());
    }

    /**
     * The menu is updated when present; the toolbar only when it is a ToolBarVisibility, since
     * another sheet type's toolbar may be the active one.
     */
    private void setMenuEnabled(short[] ids, boolean en) {
        if (GV.appMenu != null) GV.appMenu.setEnable(ids, en);
        if (GVGtm.appTool != null && (GVGtm.appTool instanceof ToolBarVisibility)) {
            ToolBarVisibility tool = (ToolBarVisibility)GVGtm.appTool;
            tool.setButtonsEnabled(ids, en);
        }
    }

    /**
     * Validates first so pending edits of the current table are saved. The new entry is appended
     * to both the model list and the root, keeping a root child's index equal to its list index,
     * which removeTable and moveNode rely on.
     */
    private boolean addTable() {
        if (!validateCurrent()) return false;

        List<TableVisibility> tvl = visibility.getTableVisibilityList();

        // A model with no list yet gets an empty one before the first table is added.
        if (tvl == null) {
            tvl = new ArrayList<TableVisibility>();
            visibility.setTableVisibilityList(tvl);
        }

        TableVisibility tv = new TableVisibility(metaData);
        tvl.add(tv);

        LogicTreeNode node = new LogicTreeNode(tv, TABLE_TYPE);
        DefaultTreeModel treeModel = (DefaultTreeModel)visibilityTree.getModel();
        LogicTreeNode root = (LogicTreeNode)treeModel.getRoot();

        root.add(node);
        treeModel.nodeStructureChanged(root);
        selectNodeAndShow(node);

        refreshChildren(currentNode);

        visibilityTree.scrollPathToVisible(new TreePath(currentNode.getPath()));

        setDataChanged(true);
        return true;
    }

    /**
     * Selects and shows the node without validating; callers that must keep pending edits validate
     * beforehand.
     */
    private void selectNodeAndShow(LogicTreeNode node) {
        if (node == null) return;
        TreeNode[] path = node.getPath();
        visibilityTree.setSelectionPath(new TreePath(path));
        currentNode = node;
        showNode(currentNode);
    }

    /**
     * Expects currentNode to be set; the delete id is enabled only while a table node is shown.
     * The list index is reused as the child index under the root.
     */
    private boolean removeTable() {
        int newIndex = -1;
        int index = -1;

        switch (currentNode.getType()) {
        case TABLE_TYPE:
            List<TableVisibility> tvl = visibility.getTableVisibilityList();

            if (currentNode.getType() == TABLE_TYPE) {
                TableVisibility tv = (TableVisibility)currentNode.getUserObject();
                index = tvl.indexOf(tv);
            } else {
                index = listView.getSelectedIndex();
            }
            if (index < 0) return false;
            // Any answer other than yes leaves the model and tree untouched.
            int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除表可见性吗？", "删除",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            if (option != JOptionPane.YES_OPTION) return false;

            tvl.remove(index);
            // The previous sibling is selected next, or the new first entry when index 0 was
            // removed, or the root when the list is empty. Example: removing index 2 of 4 selects
            // index 1; removing index 0 of 3 selects index 0.
            if (tvl.size() != 0) newIndex = index == 0 ? 0 : index - 1;
            break;
        default:
            break;
        }

        if (index < 0) return false;
        DefaultTreeModel treeModel = (DefaultTreeModel)visibilityTree.getModel();
        LogicTreeNode root = (LogicTreeNode)treeModel.getRoot();
        root.remove(index);
        treeModel.nodeStructureChanged(root);
        selectNodeAndShow(newIndex == -1 ? root : (LogicTreeNode)root.getChildAt(newIndex));
        setDataChanged(true);
        return true;
    }

    /**
     * 上移或下移节点
     */
    private boolean moveNode(boolean isUp) {
        if (currentNode == null) return false;

        if (!validateCurrent()) return false;

        List list = visibility.getTableVisibilityList();

        LogicTreeNode pNode = (LogicTreeNode)currentNode.getParent();

        int index = pNode.getIndex(currentNode);

        if (isUp) {
            if (index == 0) return false;
            ListUtils.moveUp(list, index);
            // insert detaches the node from its parent first. Example: children A, B, C; moving B
            // up removes B to give A, C, then inserts at 0 to give B, A, C.
            pNode.insert(currentNode, index - 1);
        } else {
            int count = pNode.getChildCount();
            if (index == count - 1) return false;
            ListUtils.moveDown(list, index);
            // Example: moving B down from A, B, C removes B to give A, C, then inserts at index 2
            // to give A, C, B.
            pNode.insert(currentNode, index + 1);
        }

        DefaultTreeModel treeModel = (DefaultTreeModel)visibilityTree.getModel();
        treeModel.nodeStructureChanged(pNode);
        setDataChanged(true);

        TreePath path = new TreePath(currentNode.getPath());
        visibilityTree.setSelectionPath(path);
        visibilityTree.scrollPathToVisible(path);
        showNode(currentNode);

        return true;
    }

    /**
     * 规则行的增删移
     * 
     * @param cmd short
     */
    private void rowCommand(short cmd) {
        if (currentNode == null) return;

        IPanelLogic pl = currentPanel();
        if (pl == null) return;

        switch (cmd) {
        case 5121: // 新增规则
            if (!pl.addRow()) return;
            break;
        case 5123: // 删除规则
            if (!pl.removeRow()) return;
            break;
        case 5125: // 上移规则
            if (!pl.rowUp()) return;
            break;
        case 5127: // 下移规则
            if (!pl.rowDown()) return;
            break;
        }
        setDataChanged(true);
    }

    /**
     * 当前操作的面板
     */
    private IPanelLogic currentPanel() {
        return tablePanel;
    }

    /**
     * 根据名称查找表节点
     */
    private LogicTreeNode findNode(String name) {
        LogicTreeNode root = (LogicTreeNode)visibilityTree.getModel().getRoot();
        List<TableVisibility> tl = null;
        int index = tl.indexOf(name);
        if (index > -1) return (LogicTreeNode)root.getChildAt(index);
        return null;
    }

    
    /**
     * Dispatches menu and toolbar commands by id and always returns null; ids 5121 to 5127 all go
     * to rowCommand.
     */
    public Object executeCmd(short cmd) {
        switch (cmd) {
        case 5011: // 保存
            save();
            break;
        case 5013: // 另存为
            saveAs();
            break;
        case 5111: // 新增可见性表
            addTable();
            break;
        case 5115: // 删除可见性表
            removeTable();
            break;
        case 5119: // 上移
            moveNode(true);
            break;
        case 5120: // 下移
            moveNode(false);
            break;
        case 5121:
        case 5123:
        case 5125:
        case 5127:
            rowCommand(cmd);
            break;
        case 5415: // 导入可见性
            importVisibility();
            break;
        case 5443: // 合并
            merge();
            break;
        default:
            return null;
        }
        return null;
    }

    /**
     * Preview needs a saved gvsb file. When the document is dirty: yes saves and aborts if saving
     * fails, cancel aborts, no continues with the file on disk.
     */
    private boolean canPreview() {
        if (GMGtm.isNewGrid(filePath, GCGtm.NEW_VISIBILITY)
                || !filePath.toLowerCase().endsWith("gvsb")) {
            JOptionPane.showMessageDialog(GV.appFrame, "请先保存文件后再进行预览。");
            return false;
        }

        if (dataChanged) {
            int option = JOptionPane.showOptionDialog(GV.appFrame, "文件已经修改，是否保存？", "保存",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
                    null);
            switch (option) {
            case JOptionPane.YES_OPTION:
                if (!save()) return false;
                break;
            case JOptionPane.CANCEL_OPTION:
                return false;
            }
        }

        return true;
    }
  
    /**
     * Supplies the metadata that showNode uses for field names and addTable passes to new entries.
     */
    public void setLogicMetaData(LogicMetaData lmd) {
        this.metaData = lmd;
    }

    /**
     * Validates, then asks for a metadata file. The remarks option is offered only when an active
     * data source exists and can read remarks. The loaded metadata is prepared and kept, and
     * createVisibility builds a new model from it and the current one.
     */
    private void importVisibility() {
        if (!validateCurrent()) return;

        DialogLoadLmd dll = new DialogLoadLmd(GV.dsActive != null
                && GMGtm.canReadRemarks(GV.dsActive));
        dll.setDeleteNotExist(deleteNotExist);
        dll.setVisible(true);
        if (dll.getOption() != JOptionPane.OK_OPTION) return;

        File f = new File(dll.getFilePath());
        try {
            LogicMetaData lmd = IOUtil.readLogicMetaData(GM.getStartHome(), f.getAbsolutePath());
            lmd.prepare();
            metaData = lmd;
            deleteNotExist = dll.deleteNotExist();

            Visibility tmp = GMGtm.createVisibility(lmd, visibility, deleteNotExist);
            // A null result keeps the old model, although metaData and deleteNotExist have already
            // been updated above.
            if (tmp == null) return;
            visibility = tmp;

            List<TableVisibility> tvl = visibility.getTableVisibilityList();

            // The tree is rebuilt from the new list and the root is selected without validation,
            // since the old nodes no longer exist.
            visibilityTree.setTableVisibilityList(tvl);
            DefaultTreeModel treeModel = (DefaultTreeModel)visibilityTree.getModel();
            LogicTreeNode root = (LogicTreeNode)treeModel.getRoot();

            selectNodeAndShow(root);
            setDataChanged(true);
        } catch (Exception e) {
            GM.showException(e);
        }
    }
    
    
    // 合并
    public void merge() {
        File[] files = GM.dialogSelectFiles("gvsb");
        if (files == null || files.length == 0) return;
        try {
            merging = false;
            Visibility target = this.visibility;
            for (int i = 0; i < files.length; i++) {
                if (!mergeFile(target, files[i].getAbsolutePath())) return;
            }
            visibility = target;
            setDataChanged(true);
            selectRoot();
        } catch (Exception ex) {
            GM.showException(ex);
        }
    }

    private boolean mergeFile(Visibility target, String path) throws Exception {
        Visibility source = null;

        if (source == null) return true;

        return true;

    }

    /**
     * Returns tableName plus the first "_n" suffix from 1 not already in the list. Example: with
     * "Orders_1" present, "Orders" gives "Orders_2".
     */
    private String nextTableName(List<TableVisibility> tvl, String tableName) {
        int index = 1;
        while (ListUtils.getListItemByName(tvl, tableName + "_" + index) != null) {
            index++;
        }
        return tableName + "_" + index;
    }

    /**
     * 关闭文件时，确认是否保存当前修改
     */
    private boolean confirmSave() {
        boolean saved = true;
        if (dataChanged) {
            String t1 = IdeCommonMessage.get().getMessage("public.querysave",
                    IdeCommonMessage.get().getMessage("public.file"), filePath);
            String t2 = IdeCommonMessage.get().getMessage("public.save");
            int option = JOptionPane
                    .showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
            switch (option) {
            case JOptionPane.OK_OPTION:
                saved = save();
                break;
            case JOptionPane.NO_OPTION:
                saved = true;
                break;
            default:
                saved = false;
                break;
            }
        }

        return saved;
    }

    /**
     * The window size is stored and the frame disposed only when confirmSave allows it.
     */
    public boolean close() {
        boolean closed = confirmSave();
        if (closed) {
            GM.setWindowDimension(this);
            dispose();
        }
        return closed;
    }

    /**
     * Folder nodes report their child count and other nodes 0; getNodeData uses this to size its
     * array.
     */
    private int countChildren(LogicTreeNode node) {
        switch (node.getType()) {
        case FOLDER_TYPE:
            return node.getChildCount();
        default:
            return 0;
        }
    }

    /**
     * 检验当前正在编辑的节点
     */
    private boolean validateCurrent() {
        return validateCurrent(true);
    }

    /**
     * 检验当前正在编辑的节点
     * 
     * @param refreshNode 是否更新当前节点的数据
     */
    private boolean validateCurrent(boolean refreshNode) {
        if (currentNode == null) return true;

        TreePath path = new TreePath(currentNode.getPath());
        switch (currentNode.getType()) {
        case TABLE_TYPE:
        case LogicTreeNode.TYPE_FIELD:
            if (!tablePanel.isValidData()) {
                visibilityTree.setSelectionPath(path);
                return false;
            }
            tablePanel.save();
            break;
        }

        if (refreshNode) refreshChildren(currentNode);

        return true;
    }

    /**
     * 重建表节点下的字段子节点
     */
    private void refreshChildren(LogicTreeNode node) {
        if (node == null) return;
        List ifList;
        switch (node.getType()) {
        case TABLE_TYPE:
        case LogicTreeNode.TYPE_FIELD:
            if (node.getType() == LogicTreeNode.TYPE_FIELD) node = (LogicTreeNode)node.getParent();
            TableVisibility tv = (TableVisibility)node.getUserObject();
            node.removeAllChildren();

            ifList = null;
            if (ifList != null) {
                for (int i = 0; i < ifList.size(); i++) {
                    LogicTreeNode subNode = new LogicTreeNode(ifList.get(i), LogicTreeNode.TYPE_FIELD);
                    node.add(subNode);
                }
            }
            DefaultTreeModel treeModel = (DefaultTreeModel)visibilityTree.getModel();
            treeModel.nodeStructureChanged(node);
            break;
        }
    }

    /**
     * 根据节点确定要显示的数据
     */
    private Object[] getNodeData(LogicTreeNode node) {
        if (node == null || node.getType() != FOLDER_TYPE) return null;

        String folder = (String)node.getUserObject();
        int count = countChildren(node);
        Object[] data = new Object[count];

        if (folder.equals(GCGtm.TITLE_TABLE_VISIBLE)) {
            List<TableVisibility> list = null;
            if (list == null) return null;
            for (int i = 0; i < list.size(); i++) {
                TableVisibility tv = list.get(i);
                data[i] = tv;
            }
        }
        return data;
    }

    /**
     * Runs the same checks as save, then writes the model's UTF-8 JSON to os, which is not closed
     * here. Paths that are new or lack the gvsb ending go to saveAs, which saves to a chosen local
     * file instead of os.
     */
    public boolean saveOutStream(OutputStream os) {
        if (currentNode != null) {
            LogicTreeNode pNode = null;
            switch (currentNode.getType()) {
            case LogicTreeNode.TYPE_FIELD:
                pNode = (LogicTreeNode)currentNode.getParent();
                break;
            }

            if (!validateCurrent()) return false;
            if (pNode != null) {
                currentNode = pNode;
                visibilityTree.setSelectionPath(new TreePath(currentNode.getPath()));
                showNode(currentNode);
            }
        }
        
        // 首先校验导入可见性页签的数据是否OK，有未保存的要先保存
        if (!importPanel.isValidData()) {
            selectTab((byte)1);
            return false;
        }
        
        if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_VISIBILITY)
                && filePath.toLowerCase().endsWith("gvsb")) {
            try {
                os.write(visibility.toJsonString().getBytes("UTF-8"));
                // 更新菜单
                GVGtm.appMenu.refreshRecentFile(filePath);

                setDataChanged(false);
                return true;
            } catch (Exception ex) {
                GM.showException(ex);
                return false;
            }
        }
        return saveAs();
    }
    
    public JPanel getContainPanel() {
    	return (JPanel)getContentPane();
    }

    /**
     * Makes this the active sheet, swaps in the visibility menu and toolbar, then refreshes the
     * menu and reapplies the dirty flag so the new controls reflect this sheet.
     */
    public void sheetActivated() {
        GVGtm.activeSheet = this;

        GVGtm.getDataLogic().switchMenu(new MenuVisibility(), new ToolBarVisibility());
        GV.appMenu.addLiveMenu(getSheetTitle());
        refreshMenu();
        setDataChanged(dataChanged);

        GVGtm.getDataLogic().resetTitle();

        GVGtm.toolWin.refreshSheet(this);
    }

    public boolean closeSheet() {
	    return close();
    }
    
    /**
     * Does the same activation work as sheetActivated, deferred with invokeLater so it runs after
     * the activation event has been handled; closing is forwarded to the application frame.
     */
    class Listener extends InternalFrameAdapter {
        ILogicSheet sheet;

        public Listener(SheetVisibility parent) {
            sheet = parent;
        }

        public void internalFrameActivated(InternalFrameEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    GVGtm.activeSheet = sheet;
                    GVGtm.getDataLogic().switchMenu(new MenuVisibility(), new ToolBarVisibility());
                    GV.appMenu.addLiveMenu(sheet.getSheetTitle());
                    ((SheetVisibility)sheet).refreshMenu();
                    // This calls the enclosing sheet's setDataChanged with its own flag.
                    setDataChanged(dataChanged);

                    GVGtm.getDataLogic().resetTitle();
                    
                    GVGtm.toolWin.refreshSheet(sheet);
                }
            });
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            ((GTM)GVGtm.appFrame).closeSheet(sheet);
        }
    }

    class SheetListener extends InternalFrameAdapter {
        ILogicSheet sheet;
        /**
         * Explicit reference to the enclosing sheet, used to reapply its dirty flag.
         */
        final SheetVisibility owner = SheetVisibility.this;

        public SheetListener(SheetVisibility parent) {
            sheet = parent;
        }

        /**
         * Deferred with invokeLater so the menu swap runs after the frame activation event has
         * finished.
         */
        public void internalFrameActivated(InternalFrameEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    GVGtm.activeSheet = sheet;
                    GVGtm.getDataLogic().switchMenu(new MenuVisibility(), new ToolBarVisibility());
                    GV.appMenu.addLiveMenu(sheet.getSheetTitle());
                    ((SheetVisibility)sheet).refreshMenu();
                    owner.setDataChanged(dataChanged);

                    GVGtm.getDataLogic().resetTitle();

                    GVGtm.toolWin.refreshSheet(sheet);
                }
            });
        }

        /**
         * Since the default close action is disabled, closing is handed to the application frame,
         * which receives the sheet to close.
         */
        public void internalFrameClosing(InternalFrameEvent e) {
            ((GTM)GVGtm.appFrame).closeSheet(sheet);
        }
    }
}
