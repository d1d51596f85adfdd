/*
 * Modal Swing dialog that builds a SQL SELECT statement for a DataSource across six tabs (tables,
 * fields, computed columns, where, sort and raw SQL), and keeps the raw SQL text as its one
 * result. The schema combo fills the available-table list. Tables moved to the selected list
 * become the FROM clause and the table list of the other tabs' combos, and picking a table in a
 * combo loads its JDBC column names into one column model shared by four available-column lists.
 * Each tab change syncs the tab being left: the FROM tab refreshes table names, the editing tabs
 * write their clause into the SQL text through SQLParser.modify, and the SQL tab, if typed into,
 * is parsed back into the other tabs. Callers show the dialog, then read getOption and getSQL once
 * it is disposed.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.app.common.Section;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.SQLParser;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JListEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The TAB_ constants must match the order in which jbInit adds panels to tabbedPane, because
 * setTexts and the tab listeners address tabs by these indexes.
 */
public class DialogSQLSrcData extends JDialog {
    // tab indexes
    public static final int TAB_FROM = 0;

    public static final int TAB_SELECT = 1;

    public static final int TAB_COMPUTE = 2;

    public static final int TAB_WHERE = 3;

    public static final int TAB_SORT = 4;

    public static final int TAB_SQL = 5;

    /**
     * Registered on the field, computed and sort table combos; a table chosen in any of them
     * reloads the shared column model.
     */
    private TableChanged_2 tableChangedListener = new TableChanged_2(this);

    /**
     * tableNames and tableNamesModel hold the same table list, one as data and one as display
     * model, and both are bound to the four table combos; loadTableNames clears and refills them
     * together.
     */
    private Vector tableNames = new Vector();
    private DefaultComboBoxModel tableNamesModel =
        new DefaultComboBoxModel();
    /**
     * Column names of the table last chosen, bound to the available lists of the field, computed,
     * sort and where tabs, so all four show the same columns.
     */
    private Vector availableColumns = new Vector();
    private DefaultListModel availableColumnsModel = new DefaultListModel();

    JTabbedPane tabbedPane = new JTabbedPane();
    JTextPane sqlPane = new JTextPane(); // include: SQL 用于存储完整的SQL
    JTextPane computedPane = new JTextPane(); // include: Computed
    JScrollPane computedPaneScroll = new JScrollPane(); // include: Computed
    TitledBorder titledBorder;
    JButton addTableButton = new JButton(); // include: FROM
    JButton removeTableButton = new JButton(); // include: FROM
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    JButton addFieldButton = new JButton(); // include: Select
    JButton removeFieldButton = new JButton(); // include: Select
    JButton addComputedButton = new JButton();
    JButton addSortButton = new JButton();
    JButton removeSortButton = new JButton();
    JLabel availableTablesLabel = new JLabel();
    JLabel selectedTablesLabel = new JLabel();
    JPanel tablePanel = new JPanel();
    JPanel fieldPanel = new JPanel();
    JPanel computedPanel = new JPanel();
    JPanel sortPanel = new JPanel();
    JPanel syntaxPanel = new JPanel();
    JPanel wherePanel = new JPanel();
    JComboBoxEx fieldTableCombo = new JComboBoxEx();
    JComboBoxEx computedTableCombo = new JComboBoxEx();
    JComboBoxEx sortTableCombo = new JComboBoxEx();
    JComboBoxEx whereTableCombo = new JComboBoxEx();
    JScrollPane availableTablesScroll = new JScrollPane();
    JScrollPane selectedTablesScroll = new JScrollPane();
    JScrollPane availableFieldsScroll = new JScrollPane();
    JScrollPane selectedFieldsScroll = new JScrollPane();
    JScrollPane availableComputedScroll = new JScrollPane();
    JScrollPane availableSortScroll = new JScrollPane();
    JScrollPane sortScroll = new JScrollPane();
    JScrollPane syntaxScroll = new JScrollPane();
    JScrollPane availableWhereScroll = new JScrollPane();
    JScrollPane whereScroll = new JScrollPane();
    JLabel sortLabel = new JLabel();
    JLabel aliasLabel = new JLabel();
    JLabel selectFieldLabel = new JLabel();

    // -1: closed by the window, 0: OK, 2: cancelled
    protected int m_option = -1;
    JTextPane whereTextPane = new JTextPane();
    JButton addWhereButton = new JButton();
    JButton andButton = new JButton();
    JButton orButton = new JButton();
    JLabel whereLabel = new JLabel();
    JComboBox schemaCombo = new JComboBox();
    JLabel schemaLabel = new JLabel();
    BorderLayout borderLayout = new BorderLayout();
    JPanel eastPanel = new JPanel();
    VFlowLayout eastLayout = new VFlowLayout();
    BorderLayout contentLayout = new BorderLayout();
    JLabel spacerLabel = new JLabel();
    BorderLayout syntaxLayout = new BorderLayout();

    JPanel southPanel = new JPanel();
    /**
     * FROM text taken either from parsed SQL or from the selected-table list; null until a table
     * set is known.
     */
    private String fromClause = null;
    /**
     * Set by any key typed in the SQL pane; tells the tab listener to re-parse the SQL into the
     * other tabs when the SQL tab is left.
     */
    private boolean sqlEdited = false;
    private MessageManager messages = IdeGexMessage.get();

    /**
     * Each list overrides moveDropTarget so a drop onto it runs a move action: dropping on the
     * available list removes the chosen tables from the selection, and dropping on the selected
     * list adds the chosen available tables.
     */
    JListEx availableTablesList = // include: FROM
            new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            removeTables(null);
            return true;
        }

    };
    JListEx selectedTablesList = // include: FROM
            new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            addTables(null);
            return true;
        }

    }; // include: SELECT
    JListEx availableFieldsList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            removeSelectFields(null);
            return true;
        }

    }; // include: SELECT
    JListEx selectedFieldsList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            addSelectFields(null);
            return true;
        }

    }; // include: Computed
    /**
     * Dropping on this list, like double-clicking it, appends the chosen columns as text to the
     * computed pane instead of moving list items.
     */
    JListEx availableComputedList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            addComputedFields(null);
            return true;
        }

    }; // include: Sort
    JListEx availableSortList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            removeSortFields(null);
            return true;
        }

    }; // include: Sort
    /**
     * Dropping on the sort list adds the chosen available columns as new ascending sort entries.
     */
    JListEx sortList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            addSortFields(null);
            return true;
        }

    }; // include: WHERE
    /**
     * Dropping on this list appends the chosen columns as text to the where pane.
     */
    JListEx availableWhereList = new JListEx() {
        public boolean moveDropTarget(String moveData,
                                      javax.swing.JComponent dropedControl) {
            addWhereFields(null);
            return true;
        }

    };
    /**
     * Stays false until the constructor finishes, so schema-combo events fired while
     * GM.loadSchemas fills the combo do not call loadTables early; it is set in finally, so it
     * turns true even if setup failed.
     */
    boolean initialized = false;
    final String systemTableName = "SYSTEM TABLE";
    JCheckBox addColCheckBox = new JCheckBox();
    GridBagLayout gridBagLayout = new GridBagLayout();
    JPanel mainPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();

    /**
     * 返回确定/取消选项
     */
    public int getOption() {
        // Read after the modal dialog closes: 0 after confirm, 2 after cancel, -1 when closed from
        // the window frame.
        return m_option;
    }

    /**
     * Lists the tables of the schema chosen in schemaCombo, after GM.getRealSchema maps the combo
     * item, using the same vector as display and data, and then sorts the list.
     */
    private void loadTables() {
        Object obj = schemaCombo.getSelectedItem();
        obj = GM.getRealSchema(obj);
        Vector vTableName = GM.listSchemaTables(dataSource, (String)obj, false);
        availableTablesList.x_setData(vTableName, vTableName);
        availableTablesList.x_sort(true, true);

    }

    /**
     * The SQL pane holds the dialog's result; confirm brings it up to date with the current tab
     * before closing.
     */
    public String getSQL() {
        return sqlPane.getText();
    }

    public boolean isAddCol() {
        return addColCheckBox.isSelected();
    }

    public void setAddCol(boolean isAddCol) {
        addColCheckBox.setSelected(isAddCol);
    }

    public void setAddColVisible(boolean isVisible) {
        addColCheckBox.setVisible(isVisible);
    }

    /**
     * Loads the columns of tableName into the shared column model; a null name leaves the current
     * columns in place.
     */
    private void selectTable(String tableName) throws Exception {
        if (null == tableName) return;

        // Emptied again inside loadColumns, which also clears the data vector that goes with this
        // model.
        availableColumnsModel.removeAllElements();
        loadColumns(tableName);
    }

    private DataSource dataSource;

    /**
     * Binds the shared table and column models before jbInit lays out the components, then sizes
     * the dialog, loads schemas and tables, and calls setTexts last so localized texts replace the
     * default labels set in jbInit. Any failure is shown to the user and construction still
     * completes.
     */
    public DialogSQLSrcData(DataSource dc_) {
        super(GV.appFrame);

        dataSource = dc_;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
 
        try {
            fieldTableCombo.x_setModel(tableNames, tableNamesModel);
            computedTableCombo.x_setModel(tableNames, tableNamesModel);
            sortTableCombo.x_setModel(tableNames, tableNamesModel);
            whereTableCombo.x_setModel(tableNames, tableNamesModel);

            availableFieldsList.x_setModel(availableColumns,
                                           availableColumnsModel);
            availableComputedList.x_setModel(availableColumns,
                                             availableColumnsModel);
            availableSortList.x_setModel(availableColumns,
                                         availableColumnsModel);
            availableWhereList.x_setModel(availableColumns,
                                          availableColumnsModel);
            // The available-table list starts empty; loadTables fills it once the schemas are
            // loaded.
            availableTablesList.x_setData(new Vector(), new Vector());

            jbInit();

            setSize(540, 420);
            GM.loadSchemas(dc_, schemaCombo);
            // Loaded directly here because onSchemaChanged ignores combo events until initialized
            // is true.
            loadTables();

            GM.setDialogDefaultButton(this, okButton, cancelButton);
            setTexts();
        } catch (Exception x) {
            GM.showException(x);
        } finally {
            initialized = true;
        }
    }

    /**
     * Stacks the buttons vertically; b3 is added only when b2 is also given, so a null b2 leaves
     * just b1.
     */
    private JPanel buttonPanel(JButton b1, JButton b2, JButton b3) {
        JPanel p = new JPanel(new VFlowLayout());

        p.add(b1);

        if (b2 != null) {
            p.add(b2);

            if (b3 != null) p.add(b3);
        }

        return p;
    }

    /**
     * Tab titles are set by index, so this relies on jbInit adding the panels in TAB_ order:
     * tables, fields, computed, where, sort, SQL.
     */
    private void setTexts() {
        /**
         * 设置各种标题的国际化
         */
        this.setTitle(messages.getMessage("dialogsqlsrcdata.title"));
        this.okButton.setText(messages.getMessage("button.ok"));
        this.cancelButton.setText(messages.getMessage("button.cancel"));
        this.whereLabel.setText(messages.getMessage("dialogsqlsrcdata.where"));
        this.schemaLabel.setText(messages.getMessage("dialogsqlsrcdata.schema"));
        this.availableTablesLabel.setText(messages.getMessage("dialogsqlsrcdata.availabletable"));
        this.selectedTablesLabel.setText(messages.getMessage("dialogsqlsrcdata.selecttable"));
        this.selectFieldLabel.setText(messages.getMessage("dialogsqlsrcdata.selectfield"));
        this.aliasLabel.setText(messages.getMessage("dialogsqlsrcdata.alias"));
        this.sortLabel.setText(messages.getMessage("dialogsqlsrcdata.sortcol"));
        this.tabbedPane.setTitleAt(TAB_FROM, messages.getMessage("dialogsqlsrcdata.table"));
        this.tabbedPane.setTitleAt(TAB_SELECT, messages.getMessage("dialogsqlsrcdata.field"));
        this.tabbedPane.setTitleAt(TAB_COMPUTE, messages.getMessage("dialogsqlsrcdata.alias"));
        this.tabbedPane.setTitleAt(TAB_WHERE, messages.getMessage("dialogsqlsrcdata.where"));
        this.tabbedPane.setTitleAt(TAB_SORT, messages.getMessage("dialogsqlsrcdata.sort"));
        this.tabbedPane.setTitleAt(TAB_SQL, messages.getMessage("dialogsqlsrcdata.sql"));

        this.addColCheckBox.setText(messages.getMessage("dialogsqlsrcdata.isaddcol"));
    }

    /**
     * Builds the layout and wires all actions: each editing tab pairs an available list with a
     * button column and a target list or text pane, and buttons, double clicks and drops on those
     * lists all call the same add and remove methods.
     */
    private void jbInit() throws Exception {
        addWhereButton.addActionListener(e -> addWhereFields(e));
        addWhereButton.setText(">");
        andButton.setText("and");
        orButton.setText("or");
        andButton.addActionListener(e -> appendAnd(e));
        orButton.addActionListener(e -> appendOr(e));
        whereLabel.setText("检索条件");
        schemaLabel.setText("指定模式");
        schemaCombo.addActionListener(e -> onSchemaChanged(e));
        // The close button does nothing by itself; processWindowEvent handles WINDOW_CLOSING and
        // leaves m_option at -1.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        eastPanel.setLayout(eastLayout);
        spacerLabel.setText(" ");
        southPanel.setLayout(gridBagLayout);
        this.addColCheckBox.setText("如果列数不够添加列");

        setTitle("SQL编辑器");
        getContentPane().setLayout(contentLayout);
        tablePanel.setLayout(new java.awt.GridBagLayout());
        addTableButton.setText(">");
        addTableButton.addActionListener(e -> addTables(e));
        removeTableButton.setText("<");
        removeTableButton.addActionListener(e -> removeTables(e));
        okButton.setText("确定(O)");
        okButton.setMnemonic('O');
        okButton.addActionListener(e -> confirm(e));
        cancelButton.setText("取消(C)");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(e -> closeWithOption2(e));
        availableTablesLabel.setText("可选表名");
        selectedTablesLabel.setText("选中表名");
        fieldPanel.setLayout(new java.awt.GridBagLayout());
        tabbedPane.setTabPlacement(JTabbedPane.TOP);
        computedPanel.setLayout(new java.awt.GridBagLayout());
        wherePanel.setLayout(new java.awt.GridBagLayout());
        sortPanel.setLayout(new java.awt.GridBagLayout());
        syntaxPanel.setLayout(syntaxLayout);
        fieldTableCombo.addItemListener(tableChangedListener);
        addFieldButton.setText(">");
        addFieldButton.addActionListener(e -> addSelectFields(e));
        removeFieldButton.setText("<");
        removeFieldButton.addActionListener(e -> removeSelectFields(e));
        addComputedButton.setText(">");
        addComputedButton.addActionListener(e -> addComputedFields(e));
        selectFieldLabel.setText("选中字段");
        aliasLabel.setText("计算列");
        addSortButton.setText(">");
        addSortButton.addActionListener(e -> addSortFields(e));
        removeSortButton.setText("<");
        removeSortButton.addActionListener(e -> removeSortFields(e));
        sqlPane.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                onSqlKeyTyped(e);
            }
        });
        sortLabel.setText("排序字段[双击改变升降序]");
        computedTableCombo.addItemListener(tableChangedListener);
        sortTableCombo.addItemListener(tableChangedListener);
        mainPanel.setLayout(mainLayout);
        tablePanel.add(availableTablesLabel,
                       GM.getGBC(1, 1, false, false, 0));
        tablePanel.add(selectedTablesLabel,
                       GM.getGBC(1, 3, false, false, 0));
        tablePanel.add(availableTablesScroll, GM.getGBC(2, 1, true, true, 0));
        tablePanel.add(selectedTablesScroll, GM.getGBC(2, 3, true, true, 0));
        // Panels are added in TAB_ constant order (table, field, computed, where, sort, syntax),
        // which setTexts and the tab listeners depend on.
        tabbedPane.add(tablePanel, "\u6570\u636e\u8868");
        tabbedPane.add(fieldPanel, "\u6570\u636e\u5b57\u6bb5");
        selectedTablesScroll.getViewport().add(selectedTablesList, null);
        availableTablesScroll.getViewport().add(availableTablesList, null);
        tablePanel.add(buttonPanel(removeTableButton, addTableButton, null),
                       GM.getGBC(2, 2, false, true, 0));
        availableTablesList.setDragEnabled(true);
        selectedTablesList.setDragEnabled(true);
        availableFieldsList.setDragEnabled(true);
        selectedFieldsList.setDragEnabled(true);
        availableSortList.setDragEnabled(true);
        fieldPanel.add(fieldTableCombo,
                       GM.getGBC(1, 1, false, false, 0));
        fieldPanel.add(selectFieldLabel, GM.getGBC(1, 3, false, false, 0));
        fieldPanel.add(availableFieldsScroll, GM.getGBC(2, 1, true, true, 0));
        fieldPanel.add(selectedFieldsScroll, GM.getGBC(2, 3, true, true, 0));
        tabbedPane.add(computedPanel, "\u8ba1\u7b97\u5217");
        selectedFieldsScroll.getViewport().add(selectedFieldsList, null);
        availableFieldsScroll.getViewport().add(availableFieldsList, null);
        fieldPanel
                .add(buttonPanel(removeFieldButton, addFieldButton, null),
                     GM.getGBC(2, 2, false, true, 0));
        computedPanel.add(computedTableCombo,
                          GM.getGBC(1, 1, false, false, 0));
        computedPanel.add(aliasLabel,
                          GM.getGBC(1, 3, false, false, 0));
        computedPanel.add(availableComputedScroll, GM.getGBC(2, 1, true, true, 0));
        computedPanel.add(computedPaneScroll, GM.getGBC(2, 3, true, true, 0));
        tabbedPane.add(wherePanel, "\u68c0\u7d22\u6761\u4ef6");
        computedPaneScroll.getViewport().add(computedPane, null);
        availableComputedScroll.getViewport().add(availableComputedList, null);
        computedPanel
                .add(buttonPanel(addComputedButton, null, null),
                     GM.getGBC(2, 2, false, true, 0));
        sortPanel.add(sortTableCombo,
                      GM.getGBC(1, 1, false, false, 0));
        sortPanel.add(sortLabel, GM.getGBC(1, 3, false, false, 0));
        sortPanel.add(availableSortScroll, GM.getGBC(2, 1, true, true, 0));
        sortPanel.add(sortScroll, GM.getGBC(2, 3, true, true, 0));
        syntaxPanel.add(syntaxScroll, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        syntaxScroll.getViewport().add(sqlPane, null);
        sortScroll.getViewport().add(sortList, null);
        availableSortScroll.getViewport().add(availableSortList, null);
        sortPanel.add(buttonPanel(removeSortButton, addSortButton, null),
                      GM.getGBC(2, 2, false, true, 0));
        getContentPane().add(eastPanel, BorderLayout.EAST);
        eastPanel.add(okButton, null);
        eastPanel.add(cancelButton, null);
        eastPanel.add(spacerLabel, null);
        southPanel.add(schemaLabel, GM.getGBC(1, 1));
        southPanel.add(schemaCombo, GM.getGBC(1, 2, true));
        GridBagConstraints gbc = GM.getGBC(2, 1, true);
        gbc.gridwidth = 2;
        southPanel.add(addColCheckBox, gbc);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        wherePanel
                .add(whereTableCombo,
                     GM.getGBC(1, 1, false, false, 0));
        wherePanel.add(whereLabel, GM.getGBC(1, 3, false, false, 0));
        wherePanel.add(availableWhereScroll, GM.getGBC(2, 1, true, true, 0));
        wherePanel.add(whereScroll, GM.getGBC(2, 3, true, true, 0));
        tabbedPane.add(sortPanel, "\u6392\u5e8f");
        tabbedPane.add(syntaxPanel, "\u8bed\u6cd5");
        whereScroll.getViewport().add(whereTextPane, null);
        availableWhereScroll.getViewport().add(availableWhereList, null);
        wherePanel.add(buttonPanel(andButton, orButton, addWhereButton),
                       GM.getGBC(2, 2, false, true, 0));
        availableWhereScroll.setVisible(true);
        // Multiple selection lets one button press or drop move several tables, columns or sort
        // entries at once.
        int selectionMode = DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        availableTablesList.setSelectionMode(selectionMode);
        availableFieldsList.setSelectionMode(selectionMode);
        selectedFieldsList.setSelectionMode(selectionMode);
        availableComputedList.setSelectionMode(selectionMode);
        availableSortList.setSelectionMode(selectionMode);

        sortList.setSelectionMode(selectionMode);
        // Syncs the SQL text each time the user leaves a tab.
        tabbedPane.addChangeListener(new TabChangeListener_2());
        availableTablesList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    addTables(null);
            }
        });

        selectedTablesList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    removeTables(null);
            }
        });

        availableWhereList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    addWhereFields(null);
            }
        });

        availableFieldsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    addSelectFields(null);
            }
        });

        selectedFieldsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    removeSelectFields(null);
            }
        });

        availableComputedList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    addComputedFields(null);
            }
        });

        availableSortList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    addSortFields(null);
            }
        });

        // A double click toggles the direction of the chosen sort entry: 'emp.sal ASC' becomes
        // 'emp.sal DESC', and 'emp.sal DESC' or a bare 'emp.sal' becomes 'emp.sal ASC'. The entry
        // is split on whitespace, so only its first two tokens are kept.
        sortList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int i = sortList.getSelectedIndex();
                    if (i < 0) {
                        return;
                    }
                    String dir = "";
                    String sortName = sortList.data.getElementAt(i)
                                      .toString();
                    StringTokenizer st = new StringTokenizer(sortName);

                    if (st.hasMoreTokens()) {
                        sortName = st.nextToken();
                    }

                    if (st.hasMoreTokens()) {
                        dir = st.nextToken();
                    }

                    if (dir.equalsIgnoreCase("ASC")) {
                        sortName += " DESC";
                    } else {
                        sortName += " ASC";
                    }

                    sortList.data.set(i, sortName);
                }
            }
        });

        // Opens on the table tab, which matches the tab listener's starting oldIndex of TAB_FROM.
        tabbedPane.setSelectedComponent(tablePanel);
        // Modal, so the caller's setVisible blocks until dispose, after which the caller reads
        // getOption and getSQL.
        setModal(true);
    }

    /**
     * Closing the window saves the dialog size and disposes without changing m_option, so
     * getOption returns -1.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            GM.setWindowDimension(this);
            dispose();
        }
    }

    /**
     * 将sql分析出FROM,WHERE,SELECT,ORDER BY各个子句,并给出各个文本框的赋值
     * @return int
     * @throws Exception
     */
    private int parseSql() throws Exception {
        // Spreads the SQL text back into the tabs: FROM fills the selected tables and the table
        // combos, SELECT is split into plain fields and computed expressions, then WHERE and ORDER
        // BY fill their panes. Clause index 1 is FROM, 0 SELECT, 2 WHERE and 5 ORDER BY, the same
        // indexes generateSql writes. It always returns 1, and failures propagate as exceptions.
        String sql = null;
        String selectClause = null,
               whereClause = null;
        Vector selectedFields = new Vector();
        Vector computedFields = new Vector();

        sql = sqlPane.getText();

        if (sql == null) {
            computedPane.setText("");
            selectedTablesList.data.removeAllElements();
            fromClause = null;
            whereTextPane.setText(null);
            sortList.data.removeAllElements();
        }

        // FROM
        fromClause = SQLParser.getClause(sql, 1);
        selectedTablesList.setListData(fromClause);
        // Refills the table combos and loads the columns of the first table.
        loadTableNames(fromClause);

        // Setting index 0 on the combos fires their item listener, which loads the first table's
        // columns.
        if (fieldTableCombo.getItemCount() != 0) {
            fieldTableCombo.setSelectedIndex(0);
            computedTableCombo.setSelectedIndex(0);
            sortTableCombo.setSelectedIndex(0);
        }

        // SELECT
        selectClause = SQLParser.getClause(sql, 0);

        if (StringUtils.isValidString(selectClause)) {
            ArgumentTokenizer at = new ArgumentTokenizer(selectClause);

            while (at.hasMoreTokens()) {
                String t = at.nextToken();

                // Plain column tokens go to the selected-field list. A bare '*' counts as computed
                // because it contains '*', so the else branch drops it instead of showing it as an
                // expression.
                if (!isComputedField(t)) {
                    selectedFields.add(t);
                } else if (!t.equalsIgnoreCase("*")) {
                    computedFields.add(t);
                }
            }

            selectedFieldsList.setListData(selectedFields);

            // Vector.toString wraps the items in brackets and joins them with ', ', so stripping
            // the first and last characters turns [sal*12, max(id)] into 'sal*12, max(id)', and an
            // empty vector's '[]' into an empty string.
            String v = computedFields.toString();
            v = v.substring(1, v.length() - 1);
            computedPane.setText(v);
        }

        // 以下为Where子句
        whereClause = SQLParser.getClause(sql, 2);
        whereTextPane.setText(whereClause);

        // 排序
        String sortClause = SQLParser.getClause(sql, 5);
        sortList.setListData(sortClause);
        return 1;
    }

    /**
     * 判断表达式是否是计算字段的计算公式,即是否是有公式的表达式
     * 
     * @param field String
     * @return boolean
     */
    private boolean isComputedField(String field) {
        // A token counts as computed if it contains lowercase 'as ' anywhere, or any of ( + - * /
        // ' ", or parses as a number above zero. For example, 'sal*12' and '100' are computed,
        // 'emp.name' fails to parse and returns false, and '0' returns false.
        try {
            int len = field.length();

            for (int i = 0; i < len; i++) {
                // Case-sensitive match (ignoreCase is false), so an upper-case 'AS ' is not caught
                // here.
                if (field.regionMatches(false, i, "as ", 0, 3)) {
                    return true;
                }

                char ch = field.charAt(i);

                if (ch == '(' || ch == '+' || ch == '-' || ch == '*' ||
                    ch == '/' || ch == '\'' || ch == '"') {
                    return true;
                }
            }
            // Reached only when no marker character was found; a non-numeric token throws and the
            // catch returns false.
            if (Double.parseDouble(field) > 0.000) { // 是否为数字
                return true;
            }
            return false;
        } catch (Exception x) {
            return false;
        }

    }

    /**
     * Splits the FROM text into the combos' table list using ',' as separator; a null FROM leaves
     * the combos empty and the columns unchanged. The first table's columns are loaded right away.
     */
    private void loadTableNames(String from) throws Exception {
        tableNames.removeAllElements();
        tableNamesModel.removeAllElements();

        if (from == null) return;

        Section section = new Section(from, ',', false, false);
        Vector v = section.sections;

        tableNames.addAll(v);

        for (int i = 0; i < v.size(); i++) {
            tableNamesModel.addElement(v.get(i).toString());
        }

        if (tableNames.size() > 0) {
            selectTable((String) tableNames.get(0));
        }
    }

    /**
     * Clears the shared column data, then fills it with the columns of table in the schema shown
     * in schemaCombo; when queryColumns returns null the lists stay empty.
     */
    private void loadColumns(String table) throws Exception {
        availableColumns.removeAllElements();
        availableColumnsModel.removeAllElements();

        Vector v = queryColumns(GM.getRealSchema(schemaCombo.
                                                 getSelectedItem()),
                                table);
        if (v == null) {
            return;
        }
        availableColumns.addAll(v);

        for (int i = 0; i < v.size(); i++) {
            availableColumnsModel.addElement(v.get(i));
        }

        availableFieldsList.x_sort(true, true);
    }

    /**
     * 根据模式和表名返回表的所有字段
     *
     * @param schema String 模式
     * @param table String 表名
     * @return Vector
     */
    private Vector queryColumns(String schema, String table) {
        // Returns null, so no columns are shown, when there is no data source, the source is OLAP,
        // no JDBC connection or metadata is available, or the query fails (the error is shown).
        // Otherwise it reads the column names from DatabaseMetaData.getColumns for the
        // connection's catalog, schema and table, and sorts them with GM.sort.
        try {
            if (null == dataSource) {
                return null;
            }

            if (dataSource.isOLAP()) {
                return null;
            }

            Vector v = new Vector();
            Connection conn = (Connection) dataSource.getDBSession().getSession();

            if (conn == null) return null;

            DatabaseMetaData dmd = conn.getMetaData();

            if (null == dmd) {
                return null;
            }

            ResultSet rs = dmd.getColumns(conn.getCatalog(), schema, table,
                                          null);

            // Each metadata row describes one column; only its COLUMN_NAME is kept.
            while (rs.next()) {
                v.addElement(rs.getString("COLUMN_NAME"));
            }

            rs.close();

            GM.sort(v, true);
            return v;
        } catch (Throwable x) {
            GM.showException(x);
        }
        return null;

    }

   /**
    * Copies the selected items of sourceList into dest, qualified as 'table.column' when
    * sectionName is given. A list destination skips duplicates. A text pane destination gets each
    * item appended with a space on each side, so columns id and name of table emp append ' emp.id
    * emp.name '. Any dest that is not a JListEx is cast to JTextPane.
    */
   private void appendSelected(String sectionName, JListEx sourceList,
                                Object dest) {
        Object[] os = sourceList.x_getSelectedValues();

        if (dest instanceof JListEx) {
            JListEx destList = (JListEx) dest;

            for (int i = 0; i < os.length; i++) {
                if (sectionName == null) {
                    if (!destList.data.contains(os[i])) {
                        destList.data.addElement(os[i]);
                    }
                } else if (!destList.data.contains(sectionName + "." + os[i])) {
                    destList.data.addElement(sectionName + "." + os[i]);
                }
            }
        } else {
            JTextPane npane = (JTextPane) dest;
            String text = npane.getText();
            String name = new String();

            for (int i = 0; i < os.length; i++) {
                if (sectionName == null) {
                    name += " " + os[i].toString() + " ";
                } else {
                    name += " " + sectionName + "." + os[i].toString() + " ";
                }
            }

            // Nothing selected, so the pane text stays unchanged.
            if (0 == name.length()) {
                return;
            }

            npane.setText(text + name);
        }
    }

    /**
     * 将可选字段添加到排序表
     * @param sectionName String 表名
     * @param sourceList JListEx 可选字段选择区
     * @param sortList JListEx 排序表
     */
    private void appendSort(String sectionName, JListEx sourceList,
                            JListEx sortList) {
        Object[] os = sourceList.x_getSelectedValues();

        for (int i = 0; i < os.length; i++) {
            String asc = sectionName + "." + os[i].toString() + " ASC";
            String desc = sectionName + "." + os[i].toString() + " DESC";

            // An entry is skipped if the column is already listed in either direction, so adding
            // 'emp.sal' again after toggling it to DESC does not create a second entry.
            if (!sortList.data.contains(asc) &&
                !sortList.data.contains(desc)) {
                sortList.data.addElement(sectionName + "." + os[i].toString() +
                                         " ASC");
            }
        }
    }

    /**
     * Moves the chosen tables into the selected list and rewrites the SQL's FROM clause from that
     * list. SQL that does not start with 'select', in any letter case, gets 'SELECT * ' in front
     * before FROM is set.
     */
    void addTables(ActionEvent e) {
        appendSelected(null, availableTablesList, selectedTablesList);
        String sql = sqlPane.getText();
        String fromText = selectedTablesList.totalItems();
        sql = SQLParser.modify(sql, 1, fromText);

        if (!sql.toLowerCase().startsWith("select")) {
            sql = "SELECT * " + sql;
        }

        sqlPane.setText(SQLParser.modify(sql, 1, fromText));
    }

    /**
     * Removing the last table clears the whole SQL text; otherwise only its FROM clause is
     * rewritten from the remaining tables.
     */
    void removeTables(ActionEvent e) {
        selectedTablesList.removeSelectedItems();

        String sql = sqlPane.getText();
        String from = selectedTablesList.totalItems();

        if (!StringUtils.isValidString(from)) // 所有数据表均未选择
        {
            from = "";
        } else {
            from = SQLParser.modify(sql, 1, from);
        }

        sqlPane.setText(from);
    }

    /**
     * Cancel: saves the window size and records option 2 before closing.
     */
    void closeWithOption2(ActionEvent e) {
        GM.setWindowDimension(this);
        m_option = 2;
        dispose();
    }

    /**
     * The tab listener writes a tab's clause only when that tab is left, so the current tab is
     * written into the SQL first. The option is set to 0 before the blank check, and blank SQL
     * keeps the dialog open. SQL that starts with upper-case 'FROM' gets 'SELECT * ' in front.
     */
    void confirm(ActionEvent e) {
        m_option = 0;
        generateSql(tabbedPane.getSelectedIndex());
        String sql = sqlPane.getText();

        if (!StringUtils.isValidString(sql)) {
            return;
        } else {
            sql = sql.trim();

            if (sql.startsWith("FROM")) {
                sql = "SELECT * " + sql;
                sqlPane.setText(sql);
            }

            GM.setWindowDimension(this);
            dispose();
        }
    }

    /**
     * The table shown in the field tab's combo qualifies the new entries, which read
     * 'table.column'.
     */
    void addSelectFields(ActionEvent e) {
        appendSelected((String) fieldTableCombo.x_getSelectedItem(),
                       availableFieldsList, selectedFieldsList);
    }

    void removeSelectFields(ActionEvent e) {
        selectedFieldsList.removeSelectedItems();
    }

    /**
     * Appends the chosen columns as text to the computed pane, where the user can edit them into
     * expressions.
     */
    void addComputedFields(ActionEvent e) {
        appendSelected((String) computedTableCombo.x_getSelectedItem(),
                       availableComputedList, computedPane);
    }

    /**
     * Appends the chosen columns, qualified by the where tab's table combo, to the condition text.
     */
    void addWhereFields(ActionEvent e) {
        appendSelected((String) whereTableCombo.x_getSelectedItem(),
                       availableWhereList, whereTextPane);
    }

    /**
     * AND and OR only append the keyword; the text is not checked for a complete condition.
     */
    void appendAnd(ActionEvent e) {
        String text = whereTextPane.getText();
        whereTextPane.setText(text + " AND ");
    }

    void appendOr(ActionEvent e) {
        String text = whereTextPane.getText();
        whereTextPane.setText(text + " OR ");
    }

    /**
     * New sort entries always start ascending; a double click on the sort list flips them.
     */
    void addSortFields(ActionEvent e) {
        appendSort((String) sortTableCombo.x_getSelectedItem(),
                   availableSortList, sortList);
    }

    void removeSortFields(ActionEvent e) {
        sortList.removeSelectedItems();
    }

    void showPrompt(String msg) {
        JOptionPane.showMessageDialog(this, msg,
                                      messages.getMessage("dialogsqlsrcdata.prompt"),
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Writes the content of the tab at index into its SQL clause and returns the result.
     * TAB_COMPUTE falls through to TAB_SELECT because both make up the SELECT list. TAB_SQL
     * returns the text as is, without trimming or writing it back, while the FROM tab and unknown
     * indexes only trim the pane text.
     */
    String generateSql(int index) {
        String sql = sqlPane.getText();

        switch (index) {
        case TAB_COMPUTE:

        case TAB_SELECT:

            // The SELECT list is the selected fields combined with the computed-pane text, minus
            // any bare '*'. When nothing is left it falls back to '*', so clearing both gives
            // 'SELECT *'.
            Section section = new Section(selectedFieldsList.totalItems(), ',',
                                          false, false);
            section.unionSection(computedPane.getText());
            section.removeSection("*");

            String str = section.toString();
            if (!StringUtils.isValidString(str))
                str = "*";

            sql = SQLParser.modify(sql, 0, str);
            break;

        case TAB_WHERE:
            sql = SQLParser.modify(sql, 2,
                                   whereTextPane.getText());
            break;

        // Sort entries already carry ASC or DESC, so they go into clause 5 as they are.
        case TAB_SORT:
            sql = SQLParser.modify(sql, 5,
                                   new Section(sortList.totalItems(), ',',
                                               false, false).toString());
            break;

        case TAB_SQL:
            return sql;

        default:
            break;
        }

        sqlPane.setText(sql.trim());
        return sql;
    }

    /**
     * Any typed key marks the SQL as hand edited; the flag is cleared only when the SQL tab is
     * left and the text is re-parsed.
     */
    void onSqlKeyTyped(KeyEvent e) {
        sqlEdited = true;
    }

    /**
     * Ignores events fired while the constructor fills the schema combo.
     */
    void onSchemaChanged(ActionEvent e) {
        if (initialized) loadTables();
    }


    /**
     * Same leave-tab sync as TabChangeListener_2: rebuild table names after the FROM tab, re-parse
     * edited SQL after the SQL tab, otherwise write the left tab's clause.
     */
    class TabChangeListener implements ChangeListener {
        int oldIndex = TAB_FROM;

        public void stateChanged(ChangeEvent e) {
            String tmpSql = null;

            switch (oldIndex) {
            case TAB_FROM:
                tmpSql = sqlPane.getText();
                SQLParser.getClause(tmpSql, 1);
                fromClause = selectedTablesList.totalItems();

                try {

                    loadTableNames(fromClause);
                } catch (Exception x) {
                    Logger.debug(x);
                }

                break;
            case TAB_SQL:
                if (sqlEdited) {
                    sqlEdited = false;
                    try {
                        parseSql();
                    } catch (Exception x) {
                        GM.showException(x);
                    }
                }
                break;

            default:
                generateSql(oldIndex);
                break;
            }

            oldIndex = tabbedPane.getSelectedIndex();
        }
    }

    /**
     * Same behaviour as TableChanged_2: when an item is selected, loads that table's columns
     * through the dialog's selectTable.
     */
    class TableChanged implements ItemListener {
        private DialogSQLSrcData executor = null;

        public TableChanged(DialogSQLSrcData e) {
            executor = e;
        }

        public void itemStateChanged(ItemEvent e) {
            int i = e.getStateChange();
            if (i == ItemEvent.SELECTED) {
                if (executor != null) {
                    JComboBoxEx jcb = (JComboBoxEx) e.getSource();
                    try {
                        executor.selectTable((String) jcb.x_getSelectedItem());
                    } catch (Exception x) {
                        GM.showException(x);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to SELECTED events, ignoring the DESELECTED event that comes with each change,
     * and loads the chosen table's columns into the shared column model; errors are shown to the
     * user.
     */
    class TableChanged_2 implements ItemListener {
        private DialogSQLSrcData executor = null;

        public TableChanged_2(DialogSQLSrcData e) {
            executor = e;
        }

        public void itemStateChanged(ItemEvent e) {
            int i = e.getStateChange();

            if (i == ItemEvent.SELECTED) {
                if (executor != null) {
                    JComboBoxEx jcb = (JComboBoxEx) e.getSource();

                    try {
                        executor.selectTable((String) jcb.x_getSelectedItem());
                    } catch (Exception x) {
                        GM.showException(x);
                    }
                }
            }
        }

    }

    /**
     * ChangeEvent only tells which tab is now shown, so oldIndex remembers the tab being left.
     * That tab's content is written into the SQL, or for the SQL tab parsed back, before oldIndex
     * moves to the new tab.
     */
    class TabChangeListener_2 implements ChangeListener {
        int oldIndex = TAB_FROM;

        public void stateChanged(ChangeEvent e) {
            switch (oldIndex) {
            case TAB_FROM:

                // Leaving the FROM tab rebuilds the combo table names from the selected-table
                // list; a loading failure is only logged.
                String tmpSql = sqlPane.getText();
                SQLParser.getClause(tmpSql, 1);
                fromClause = selectedTablesList.totalItems();

                try {
                    loadTableNames(fromClause);
                } catch (Exception x) {
                    Logger.debug(x);
                }
                break;

            case TAB_SQL:

                // The SQL is re-parsed only if keys were typed in it, so passing through the SQL
                // tab without editing leaves the other tabs as they are.
                if (sqlEdited) {
                    sqlEdited = false;

                    try {
                        parseSql();
                    } catch (Exception x) {
                        GM.showException(x);
                    }
                }
                break;

            // The field, computed, where and sort tabs write their clause into the SQL text.
            default:
                generateSql(oldIndex);
                break;
            }

            // Recorded after the sync so the next change knows which tab's content to write.
            oldIndex = tabbedPane.getSelectedIndex();
        }
    }
}
