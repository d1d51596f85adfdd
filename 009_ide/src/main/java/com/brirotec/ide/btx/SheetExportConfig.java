/*
 * Provides an internal editor frame for an export configuration. On the left sit a tree of
 * SrcConfig source nodes and a tree of ExportDefine nodes, each with ViewOut children. The right
 * side shows a child list, the relations panel or a field and compute table, depending on the
 * selected export node. Edits land in the tree nodes' user objects, and saveToExportConfig copies
 * them into the shared ExportConfig ec. saveFields must run before a selection change, preview,
 * run or save so the tables reach the current ViewOut. The dataChanged flag drives the save action
 * and the prompt in close, and save writes ec as JSON to filePath.
 */
package com.brirotec.ide.btx;

import com.brirotec.cellset.datamodel.PgmNormalCell;
import com.brirotec.common.JSONUtils;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.ide.btx.dialog.DialogBCtxConfig;
import com.brirotec.ide.btx.dialog.DialogExportDefineName;
import com.brirotec.ide.btx.dialog.DialogParameter;
import com.brirotec.ide.btx.dialog.DialogPreview;
import com.brirotec.ide.btx.dialog.DialogSQLConfig;
import com.brirotec.ide.btx.dialog.DialogSrcType;
import com.brirotec.ide.btx.dialog.DialogTableConfig;
import com.brirotec.ide.btx.dialog.DialogTxtConfig;
import com.brirotec.ide.btx.dialog.DialogViewOut;
import com.brirotec.ide.btx.dialog.DialogXlsConfig;
import com.brirotec.ide.btx.dialog.ISrcEditor;
import com.brirotec.ide.btx.meta.BCtxConfig;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.ExportConfig;
import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.btx.meta.MidField;
import com.brirotec.ide.btx.meta.Relation;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.btx.meta.TxtConfig;
import com.brirotec.ide.btx.meta.ViewCompute;
import com.brirotec.ide.btx.meta.ViewField;
import com.brirotec.ide.btx.meta.ViewOut;
import com.brirotec.ide.btx.meta.XlsConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.btx.tree.DSTreeNode;
import com.brirotec.ide.btx.tree.DSTreeRender;
import com.brirotec.ide.btx.tree.ExportTreeNode;
import com.brirotec.ide.btx.tree.ExportTreeRender;
import com.brirotec.ide.btx.tree.SPView;
import com.brirotec.ide.common.EditListener;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.dialog.DialogInputArgument;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Implements EditListener so the relations panel can report its edits through editChanged, which
 * marks the sheet dirty.
 */
public class SheetExportConfig extends JInternalFrame implements EditListener, IEditSheet {
	private static final long serialVersionUID = 123456789L;
	/**
	 * Static so the table captions below can be looked up in field initializers, before the
	 * constructor body runs.
	 */
	static MessageManager mm = BtxMessage.get();
	JSplitPane jSplitPane = new JSplitPane();

	private JPanel panelLeft = new JPanel(new GridBagLayout());
	private SPView panelRelations = new SPView();
	private JPanel panelViewOut = new JPanel(new GridBagLayout());
	/**
	 * Lists the children of the selected export node; it fills the right side when neither the
	 * relations panel nor the view out panel is shown.
	 */
	JList objList = new JList();
	DefaultListModel listItems = new DefaultListModel();

	private JPanel panelRight = new JPanel(); // right panel
	private JPanel leftTool;
	private JPanel leftExportTool;
	private JPanel rightTool;
	private JTree mTree;
	private JTree mExportTree;
	private DefaultTreeModel mTreeModel;
	private DefaultTreeModel mExportTreeModel;
	private JScrollPane leftTree;
	private JScrollPane leftExportTree;

	private JButton btEdit;
	private JButton btPreview;
	private JButton btAdd;
	private JButton btDelete;
	private JButton btUp;
	private JButton btDown;

	private JButton btExportEdit;
	private JButton btExportPreview;
	private JButton btExportAdd;
	private JButton btExportDelete;
	private JButton btExportUp;
	private JButton btExportDown;

	private JButton btSelectAll;
	private JButton btSelectNone;
	private JButton btSelectUp;
	private JButton btSelectDown;

	/**
	 * Column indexes of tableFields: 0 row index, 1 alias, 2 select check box, 3 key check box, 4
	 * mid field name. Source columns start at COL_BASE, one per source instance, and
	 * refreshViewOut adds them.
	 */
	private int COL_INDEX = 0;
	private int COL_ALIAS = 1;
	private int COL_SELECT = 2;
	private int COL_KEY = 3;
	private int COL_MID = 4;
	private int COL_BASE = 5;

	/**
	 * Each row holds an alias in COL_ALIAS and an expression in COL_COMPUTE; any cell change only
	 * marks the sheet dirty.
	 */
	private JTableEx tableComputes = new JTableEx(mm.getMessage("sheetexportconfig.talblecomputes")) {
		public void stateChanged(ChangeEvent e) {
			dataChanged();
		}
	};

	/**
	 * Keeps select, alias and key consistent after a cell edit. Ticking select fills an empty
	 * alias from the mid name, and unticking it clears alias and key. Editing an alias ticks
	 * select. Ticking key fills the alias and ticks select, so a key row is always a selected row
	 * with an alias.
	 */
	private JTableEx tableFields = new JTableEx(mm.getMessage("sheetexportconfig.talblefields")) {
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			// The edited column and row are read from the table selection, so the rules apply to
			// the selected cell.
			int currentCol = tableFields.getSelectedColumn();
			if (currentCol == COL_SELECT) {
				JCheckBox cb = (JCheckBox) src;
				int r = tableFields.getSelectedRow();
				if (cb.isSelected()) {
					String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
					if (!StringUtils.isValidString(alias)) {
						String midName = (String) tableFields.getValueAt(r, COL_MID);
						tableFields.setValueAt(midName, r, COL_ALIAS);
					}
				} else { // remove alias and set key = false
					tableFields.setValueAt(null, r, COL_ALIAS);
					tableFields.setValueAt(false, r, COL_KEY);
				}
			} else if (currentCol == COL_ALIAS) {
				int r = tableFields.getSelectedRow();
				tableFields.setValueAt(true, r, COL_SELECT);
			} else if (currentCol == COL_KEY) {
				JCheckBox cb = (JCheckBox) src;
				int r = tableFields.getSelectedRow();
				if (cb.isSelected()) {
					String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
					if (!StringUtils.isValidString(alias)) {
						String midName = (String) tableFields.getValueAt(r, COL_MID);
						tableFields.setValueAt(midName, r, COL_ALIAS);
					}
					// set select = true
					tableFields.setValueAt(true, r, COL_SELECT);
				}
			}
			dataChanged();
		}

		// Appends the double-clicked row's mid name to the selected compute expression with " + ".
		// For example, expression a and mid name b give "a + b", and an empty expression becomes
		// just b. With no compute rows, one is added and row 0 is used. With rows but none
		// selected, getSelectedRow gives -1 and the user is asked to pick one.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			String midName = (String) tableFields.getValueAt(row, COL_MID);
			int rows = tableComputes.getRowCount();
			int computeRow = 0; // use the first row when the computes table is empty
			if (rows == 0) {
				addCompute();
			} else {
				computeRow = tableComputes.getSelectedRow();
			}

			if (computeRow >= 0) {
				tableComputes.acceptText(); // accept edit
				// COL_COMPUTE is declared after this class body, but it is read only when the
				// event fires, after the frame is built, so it already holds 2.
				String compute = (String) tableComputes.getValueAt(computeRow, COL_COMPUTE);
				String exp = null;
				if (StringUtils.isValidString(compute)) {
					exp = compute + " + " + midName;
				} else {
					exp = midName;
				}
				tableComputes.setValueAt(exp, computeRow, COL_COMPUTE);
				dataChanged();
			} else {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("sheetexportconfig.selectfields"));
			}
		}
	};

	/**
	 * Column of the expression in tableComputes; the alias sits in column 1 and is reached through
	 * COL_ALIAS.
	 */
	private int COL_COMPUTE = 2;

	private JButton btAddCompute;
	private JButton btDeleteCompute;
	private JButton btUpCompute;
	private JButton btDownCompute;

	JLabel labelComputes = new JLabel(mm.getMessage("sheetexportconfig.computes"));
	private JScrollPane rightFields = new JScrollPane(tableFields);

	/**
	 * Selected node of the source tree, read by edit, preview, delete, shift and the drag source.
	 */
	DSTreeNode currentNode = null;
	/**
	 * Selected node of the export tree; the view out helpers treat it as a view out node whose
	 * parent holds an ExportDefine.
	 */
	ExportTreeNode currentExportNode = null;
	/**
	 * Right-side panel on display: panelRelations, panelViewOut, or null while the child list is
	 * shown. saveFields and refreshRight branch on it.
	 */
	JPanel currentPanel = null;
	String filePath;
	/**
	 * Model being edited; the constructor replaces it with the file's contents when the file
	 * exists.
	 */
	ExportConfig ec = new ExportConfig();
	transient DSTreeNode root;
	transient ExportTreeNode exportRoot;
	/**
	 * Set by dataChanged and cleared only by a successful save; close asks to save while it is
	 * true.
	 */
	boolean dataChanged = false;

	/**
	 * Prefix for default source names, so getDefaultDSName yields ds1, ds2 and so on.
	 */
	private String DS = "ds";

	/**
	 * Lays out the widgets before anything is loaded, then reads ec from filePath when that file
	 * exists. A missing relative path leaves an empty config, while a missing absolute path is
	 * reported. Both trees are built from ec only after loading, and their selection listeners are
	 * attached once the models are set.
	 */
	public SheetExportConfig(String filePath) {
		super(filePath, true, true, true, true);
		this.filePath = filePath;
		Image pImage = GV.appFrame.getIconImage();
		int size = 18;
		ImageIcon image = new ImageIcon(pImage.getScaledInstance(size, size, java.awt.Image.SCALE_DEFAULT));
		setFrameIcon(image);

		init();
		rqInit();

		if (StringUtils.isValidString(filePath)) {
			try {
				File f = new File(filePath);
				if (f.exists()) {
					ec = ExportConfig.readExportConfig(filePath);
				} else if (f.isAbsolute()) {
					GM.showException(filePath + mm.getMessage("sheetexportconfig.notexist"));
				}
			} catch (Exception e1) {
				GM.showException(e1);
			}
		}
		// Built after ec is loaded, because both trees take their nodes from ec.
		root = generateDSTree();
		exportRoot = generateExportTree();

		mTreeModel = new DefaultTreeModel(root);
		mTree.setModel(mTreeModel);
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				try {
					currentNode = (DSTreeNode) e.getPath().getLastPathComponent();
					setSelectedNode(currentNode);
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		});
		nodeStructureChanged(root);

		mExportTreeModel = new DefaultTreeModel(exportRoot);
		mExportTree.setModel(mExportTreeModel);
		mExportTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				try {
					// Stores the tables into the view out being left before currentExportNode
					// moves on; saveFields reads currentExportNode, so this must come first.
					saveFields();
					currentExportNode = (ExportTreeNode) e.getPath().getLastPathComponent();
					showNodePanel(currentExportNode);
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		});
		nodeStructureChanged(exportRoot);
	}

	/**
	 * Builds the split pane. The left side stacks the source toolbar and tree above the export
	 * toolbar and tree, and the right side starts as the child list. A single listener dispatches
	 * every toolbar button by its event source, and the default close action is turned off so
	 * closing goes through the frame listener added last.
	 */
	private void init() {
		this.getContentPane().add(jSplitPane, BorderLayout.CENTER);
		jSplitPane.setOneTouchExpandable(true);
		jSplitPane.setDividerSize(8);
		jSplitPane.add(panelLeft, JSplitPane.LEFT);
		jSplitPane.add(panelRight, JSplitPane.RIGHT);

		// The table shift branches mark the sheet dirty only when shiftUp or shiftDown returns a
		// row above -1, meaning a row moved; deleting compute rows always marks it dirty.
		ActionListener alistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = e.getSource();
				int r = -1;
				if (o == btEdit) {
					edit();
				} else if (o == btExportEdit) {
					exportEdit();
				} else if (o == btPreview) {
					preview();
				} else if (o == btExportPreview) {
					previewViewOut();
				} else if (o == btAdd) {
					add();
				} else if (o == btExportAdd) {
					exportAdd();
				} else if (o == btDelete) {
					delete();
				} else if (o == btExportDelete) {
					exportDelete();
				} else if (o == btUp) {
					shift(true);
				} else if (o == btDown) {
					shift(false);
				} else if (o == btExportUp) {
					exportShift(true);
				} else if (o == btExportDown) {
					exportShift(false);
				} else if (o == btSelectAll) {
					selectFields(true);
				} else if (o == btSelectNone) {
					selectFields(false);
				} else if (o == btSelectUp) {
					r = tableFields.shiftUp();
					if (r > -1)
						dataChanged();
				} else if (o == btSelectDown) {
					r = tableFields.shiftDown();
					if (r > -1)
						dataChanged();
				} else if (o == btAddCompute) {
					addCompute();
				} else if (o == btDeleteCompute) {
					tableComputes.deleteSelectedRows();
					dataChanged();
				} else if (o == btUpCompute) {
					r = tableComputes.shiftUp();
					if (r > -1)
						dataChanged();
				} else if (o == btDownCompute) {
					r = tableComputes.shiftDown();
					if (r > -1)
						dataChanged();
				}
			}
		};

		// Buttons that need a selection start disabled; setSelectedNode and showNodePanel enable
		// them per node type.
		btEdit = createButton("edit", mm.getMessage("button.edit"), alistener);
		btEdit.setEnabled(false);
		
		btPreview = createButton("preview", mm.getMessage("button.preview"), alistener); // "view content"
		btPreview.setEnabled(false);
		
		btAdd = createButton("add", mm.getMessage("button.add"), alistener);
		
		btDelete = createButton("delete", mm.getMessage("button.delete"), alistener);
		btDelete.setEnabled(false);
		
		btUp = createButton("up", mm.getMessage("button.shiftup"), alistener); // "Shift Up"
		btUp.setEnabled(false);
		
		btDown = createButton("down", mm.getMessage("button.shiftdown"), alistener); // "Shift Down"
		btDown.setEnabled(false);
		
		btExportEdit = createButton("edit", mm.getMessage("button.edit"), alistener);
		btExportEdit.setEnabled(false);
		
		btExportPreview = createButton("preview", mm.getMessage("button.preview"), alistener); // "view content"
		btExportPreview.setEnabled(false);
		btExportAdd = createButton("add", mm.getMessage("button.add"), alistener);
		
		btExportDelete = createButton("delete", mm.getMessage("button.delete"), alistener);
		btExportDelete.setEnabled(false);
		
		btExportUp = createButton("up", mm.getMessage("button.shiftup"), alistener); // "Shift Up"
		btExportUp.setEnabled(false);
		
		btExportDown = createButton("down", mm.getMessage("button.shiftdown"), alistener); // "Shift Down"
		btExportDown.setEnabled(false);

		btAddCompute = createButton("add", mm.getMessage("button.add"), alistener);
		
		btDeleteCompute = createButton("delete", mm.getMessage("button.delete"), alistener);
		btUpCompute = createButton("up", mm.getMessage("button.shiftup"), alistener); // "Shift Up"
		
		btDownCompute = createButton("down", mm.getMessage("button.shiftdown"), alistener); // "Shift Down"

		leftTool = new JPanel(new GridBagLayout());
		leftTool.add(new JLabel(""), GM.getGBC(1, 1, true, false, 3, 3));
		leftTool.add(btEdit, GM.getGBC(1, 2, false, false, 3, 3));
		leftTool.add(btPreview, GM.getGBC(1, 3, false, false, 3, 3));
		leftTool.add(btAdd, GM.getGBC(1, 4, false, false, 3, 3));
		leftTool.add(btDelete, GM.getGBC(1, 5, false, false, 3, 3));
		leftTool.add(btUp, GM.getGBC(1, 6, false, false, 3, 3));
		leftTool.add(btDown, GM.getGBC(1, 7, false, false, 3, 3));

		leftExportTool = new JPanel(new GridBagLayout());
		leftExportTool.add(new JLabel(""), GM.getGBC(1, 1, true, false, 3, 3));
		leftExportTool.add(btExportEdit, GM.getGBC(1, 2, false, false, 3, 3));
		leftExportTool.add(btExportPreview, GM.getGBC(1, 3, false, false, 3, 3));
		leftExportTool.add(btExportAdd, GM.getGBC(1, 4, false, false, 3, 3));
		leftExportTool.add(btExportDelete, GM.getGBC(1, 5, false, false, 3, 3));
		leftExportTool.add(btExportUp, GM.getGBC(1, 6, false, false, 3, 3));
		leftExportTool.add(btExportDown, GM.getGBC(1, 7, false, false, 3, 3));

		panelLeft.add(leftTool, GM.getGBC(1, 1, true));

		mTree = new JTree();
		mExportTree = new JTree();
		leftTree = new JScrollPane(mTree);
		leftExportTree = new JScrollPane(mExportTree);

		panelLeft.add(leftTree, GM.getGBC(2, 1, true, true));
		panelLeft.add(leftExportTool, GM.getGBC(3, 1, true));
		panelLeft.add(leftExportTree, GM.getGBC(4, 1, true, true));
		mTree.setCellRenderer(new DSTreeRender());
		mExportTree.setCellRenderer(new ExportTreeRender());

		btSelectAll = new JButton(mm.getMessage("button.selectall"));
		btSelectAll.addActionListener(alistener);
		btSelectNone = new JButton(mm.getMessage("button.selectnone"));
		btSelectNone.addActionListener(alistener);
		btSelectUp = createButton("up", mm.getMessage("button.shiftup"), alistener); // "Shift Up"
		
		btSelectDown = createButton("down", mm.getMessage("button.shiftdown"), alistener); // "Shift Down"
		
		rightTool = new JPanel(new GridBagLayout());
		rightTool.add(new JLabel(mm.getMessage("label.columnandalias")), GM.getGBC(1, 1, false, false, 3, 3));
		rightTool.add(new JLabel(""), GM.getGBC(1, 2, true, false, 3, 3));
		rightTool.add(btSelectAll, GM.getGBC(1, 3, false, false, 3, 3));
		rightTool.add(btSelectNone, GM.getGBC(1, 4, false, false, 3, 3));
		rightTool.add(btSelectUp, GM.getGBC(1, 5, false, false, 3, 3));
		rightTool.add(btSelectDown, GM.getGBC(1, 6, false, false, 3, 3));

		panelViewOut.add(rightTool, GM.getGBC(1, 1, true));
		panelViewOut.add(rightFields, GM.getGBC(2, 1, true, true));

		JPanel computesTool = new JPanel(new GridBagLayout());
		computesTool.add(labelComputes, GM.getGBC(1, 1, false, false, 3, 3));
		computesTool.add(new JLabel(""), GM.getGBC(1, 2, true, false, 3, 3));
		computesTool.add(btAddCompute, GM.getGBC(1, 3, false, false, 3, 3));
		computesTool.add(btDeleteCompute, GM.getGBC(1, 4, false, false, 3, 3));
		computesTool.add(btUpCompute, GM.getGBC(1, 5, false, false, 3, 3));
		computesTool.add(btDownCompute, GM.getGBC(1, 6, false, false, 3, 3));

		panelViewOut.add(computesTool, GM.getGBC(3, 1, true));
		panelViewOut.add(new JScrollPane(tableComputes), GM.getGBC(4, 1, true, true));

		panelRight.setLayout(new BorderLayout());
		panelRight.add(new JScrollPane(objList), BorderLayout.CENTER);

		objList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		objList.setModel(listItems);
		// Draws each child ExportTreeNode with its icon and name; the label is made opaque so the
		// selection background is visible.
		objList.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				if (value == null) {
					return null;
				}

				ExportTreeNode node = (ExportTreeNode) value;
				JLabel label = new JLabel();
				label.setIcon(node.getDispIcon());
				label.setText(node.getName());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(list.getSelectionBackground());
				} else {
					label.setBackground(list.getBackground());
				}
				return label;
			} // function getListCellRendererComponent
		}); // ListCellRenderer

		// Enter or a double click on a list item selects that node in the export tree and opens
		// its panel.
		objList.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (c == '\n') {
					showSelectedListItem();
				}
			}
		});

		objList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2)
					return;
				showSelectedListItem();
			}
		});
		this.addInternalFrameListener(new IFAListener(this));
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Makes the source tree a drag source with a copy action. Only a level-1 source node is
	 * dragged, as its name string, and the cursor shows the forbidden image unless the relations
	 * panel is open. Edits inside panelRelations come back through editChanged.
	 */
	private void rqInit() {
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					mTree.getSelectionPaths();
					Transferable tf = getTransferable();
					if (tf != null) {
						dge.startDrag(getDragCursor(), tf);
					}
				} catch (Exception e) {
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(mTree, DnDConstants.ACTION_COPY, dgl);

		panelRelations.setEditListener(this);
		
		tableComputes.setIndexCol(COL_INDEX);
		tableComputes.setColumnFixedWidth(COL_ALIAS, 200);
	}

	/**
	 * Wraps an ExportDefine in a node and adds one child node per ViewOut, in list order; a null
	 * list gives a node with no children.
	 */
	private ExportTreeNode newExportDefineNode(ExportDefine exportDefine) {
		ExportTreeNode exportDefineNode = new ExportTreeNode(exportDefine);
		List<ViewOut> viewOuts = exportDefine.getViewOuts();
		if (viewOuts != null) {
			ExportTreeNode viewOutNode;
			for (ViewOut vo : viewOuts) {
				viewOutNode = newViewOutNode(vo);
				exportDefineNode.add(viewOutNode);
			}
		}
		return exportDefineNode;
	}

	private ExportTreeNode newViewOutNode(ViewOut viewOut) {
		return new ExportTreeNode(viewOut);
	}

	private void showSelectedListItem() {
		// Nothing happens when no list item is selected, since the index is then -1.
		int index = objList.getSelectedIndex();
		if (index < 0)
			return;
		ExportTreeNode node = (ExportTreeNode) listItems.getElementAt(index);
		setSelectedNode(node);
	}

	/**
	 * Setting the tree selection fires the export tree listener when the path changes. The
	 * explicit assignment and showNodePanel call cover the case where the path was already
	 * selected and no event fires.
	 */
	private void setSelectedNode(ExportTreeNode node) {
		TreeNode[] path = node.getPath();
		mExportTree.setSelectionPath(new TreePath(path));
		currentExportNode = node;
		showNodePanel(node);
	}

	/**
	 * Swaps the right side of the split pane by node type. Type 1 (export define) shows the
	 * relations panel. Types 2 to 7 (view outs) reload and show the field tables. Any other type
	 * lists the current node's children in objList. It also sets which export buttons are enabled,
	 * and the BTX status becomes true only for view outs. A null node leaves the status off and
	 * changes nothing else.
	 */
	private void showNodePanel(ExportTreeNode node) {
		BTX btx = (BTX) GV.appFrame;
		btx.setStatus(false);
		if (node == null) {
			return;
		}
		JPanel p = panelRight;
		switch (node.getNodeType()) {
		case 1: { // export define
			p = panelRelations;
			ExportDefine ed = (ExportDefine) node.getUserObject();
			panelRelations.setExportDefine(ed);
			btExportEdit.setEnabled(true);
			btExportPreview.setEnabled(false);
			btExportAdd.setEnabled(true);
			btExportDelete.setEnabled(true);
			btExportUp.setEnabled(true);
			btExportDown.setEnabled(true);
			break;
		}
		case 2: // view outs
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			p = panelViewOut;
			refreshViewOut();
			btExportEdit.setEnabled(true);
			btExportPreview.setEnabled(true);
			btExportAdd.setEnabled(false);
			btExportDelete.setEnabled(true);
			btExportUp.setEnabled(true);
			btExportDown.setEnabled(true);

			btx.setStatus(true);
			break;

		default:
			btExportEdit.setEnabled(false);
			btExportPreview.setEnabled(false);
			btExportAdd.setEnabled(true);
			btExportDelete.setEnabled(false);
			btExportUp.setEnabled(false);
			btExportDown.setEnabled(false);
		}
		// Adding a component at the RIGHT position replaces the previous right component of the
		// split pane.
		jSplitPane.add(p, JSplitPane.RIGHT);
		if (p == panelRight) {
			listItems.removeAllElements();
			// Fills the list from currentExportNode rather than node; both callers set
			// currentExportNode to node before calling.
			int n = currentExportNode.getChildCount();
			for (int i = 0; i < n; i++) {
				ExportTreeNode sub = (ExportTreeNode) currentExportNode.getChildAt(i);
				listItems.addElement(sub);
			}
			currentPanel = null;
		} else {
			currentPanel = p;
			refreshRight();
		}
	}

	/*
	 * 
	 * @param name String
	 * 
	 * @return String
	 */
	public static String getUniqueName(String name, List<String> existNames) {
		// Always numbers the name, starting at 1.
		return getUniqueName(name, existNames, true);
	}

	/**
	 * With base1 true a number is always appended, starting at 1 and skipping taken names: ds with
	 * [ds1, ds2] gives ds3. With base1 false a free name is kept as is, so ds with [ds1] gives ds,
	 * but with [ds, ds1] it gives ds2.
	 */
	public static String getUniqueName(String name, List<String> existNames, boolean base1) {
		String pre = name;
		int index = 1;
		if (base1 || existNames.contains(pre)) {
			while (existNames.contains(pre + index)) {
				index++;
			}
			return pre + index;
		} else {
			return pre;
		}
	}

	public Cursor getDragCursor() {
		// The hotspot is the image's top-left corner; the allowed image is used only while the
		// relations panel is shown.
		String path = Consts.IMAGE_SRC + "dnd_cursor.gif";
		if (currentPanel != panelRelations) {
			path = Consts.IMAGE_SRC + "dnd_forbidden.gif";
		}
		Image im = GM.getImageIcon(path).getImage();
		return Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(0, 0), "cur");
	}

	private Transferable getTransferable() {
		// Only direct children of the root (level 1) can be dragged; the root and deeper nodes
		// give null, and then no drag starts.
		DSTreeNode node = currentNode;
		if (node != null && node.getLevel() == 1) {
			String dsName = node.getName();
			return new StringSelection(dsName);
		}
		return null;
	}

	/**
	 * 创建一个按扭，图标地址名为icon代表的字符串。
	 * 
	 * @param icon     String
	 * @param text     String
	 * @param listener ActionListener
	 * @return JButton
	 */
	public static JButton createButton(String icon, String text, ActionListener listener) {
		// The icon is loaded from Consts.IMAGE_SRC plus the name plus ".gif", and the text is used
		// only as the tooltip; a null listener adds none.
		JButton b = new JButton();
		b.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + icon + ".gif"));
		b.setToolTipText(text);
		if (listener != null) {
			b.addActionListener(listener);
		}
		return b;
	}

	/***************************************************************************
	 * 显示当前结点数据
	 */
	private void refreshRelations() {
		// Pushes the current source list into ec and reloads the relations panel, but only when an
		// export define node is current. With no sources it returns without touching the panel.
		List<SrcConfig> srcConfigs = getSrcConfigs();
		if (srcConfigs == null || srcConfigs.isEmpty()) {
			return;
		}
		if (currentExportNode != null && currentExportNode.getNodeType() == 1) {
			ec.setSrc(srcConfigs);
			ExportDefine ed = (ExportDefine) currentExportNode.getUserObject();
			panelRelations.setExportDefine(ed);
		}
	}

	/**
	 * Rebuilds both tables for the current view out from its export define. Old source columns are
	 * dropped, and one column is added per source instance of the relations. Rows are laid out so
	 * each relation pair shares a row. Then mid names, stored selections and the stored row order
	 * are applied, and the computes are listed last. Without relations both tables stay empty.
	 */
	private void refreshViewOut() {
		tableFields.removeAllRows();
		tableComputes.removeAllRows();

		int c = tableFields.getColumnCount();
		TableColumnModel tcm = tableFields.getColumnModel();
		// Deletes from the last column down so the indexes of columns still to delete do not
		// shift; columns below COL_BASE stay.
		for (int i = c - 1; i > COL_BASE - 1; i--) {
			tableFields.deleteColumn(tcm.getColumn(i));
		}
		int nodeType = currentExportNode.getNodeType();
		// Only view out node types 2 to 7 carry a ViewOut; any other node leaves the tables
		// cleared.
		if (nodeType != 2 && nodeType != 3 && nodeType != 5 && nodeType != 6 && nodeType != 7
				&& nodeType != 4) {
			return;
		}

		ViewOut vo = (ViewOut) currentExportNode.getUserObject();
		ExportTreeNode exportDefineNode = (ExportTreeNode) currentExportNode.getParent();
		ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();
		List<Relation> joins = ed.getRelations();
		if (joins == null || joins.isEmpty()) {
			return;
		}

		// Maps each source display name to a copy of its field list. Fields used by relations are
		// removed from these copies, so only the leftovers get their own rows later.
		HashMap<String, List<String>> dsColumns = new HashMap<String, List<String>>();// all ds names and fields
		List<SrcConfig> srcInstances = ed.listRelationSrcInstances();
		for (SrcConfig srcConfig : srcInstances) {
			String colName = srcConfig.getDispName();

			tableFields.addColumn(colName);
			List<String> tmpCols = new ArrayList<String>();
			tmpCols.addAll(srcConfig.getFields());
			dsColumns.put(colName, tmpCols);
		}

		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_SELECT);
		tableFields.setColumnFixedWidth(COL_SELECT, 50);
		tableFields.setColumnCheckBox(COL_KEY);
		tableFields.setColumnFixedWidth(COL_KEY, 50);
		tableFields.setColumnFixedWidth(COL_ALIAS, 200);
		tableFields.setColumnFixedWidth(COL_MID, 200);

		// Starting at COL_BASE - 1 makes the mid column and every source column read-only; index,
		// alias, select and key stay editable.
		c = tableFields.getColumnCount();
		for (int i = COL_BASE - 1; i < c; i++) {
			tableFields.setColumnEditable(i, false);
		}

		List<Relation> relations = ed.getRelations();
		if (relations != null) {
			// remove relations fields from all ds
			for (Relation join : relations) {
				String srcName = join.getSrcName();
				// A relation without a source name adds no rows.
				if (srcName == null) {
					continue;
				}
				int srcColumn = tableFields.getColumnIndex(srcName);
				String dstName = join.getDispName();
				int dstColumn = tableFields.getColumnIndex(dstName);

				List<String> srcFields = join.getSrcFields();
				List<String> dstFields = join.getDestFields();
				int srcCount = srcFields.size();
				for (int n = 0; n < srcCount; n++) {
					String srcField = srcFields.get(n);// src field
					// Reuses a row that already holds this source field. Chained relations such as
					// A.x to B.y and then B.y to C.z therefore share one row holding x, y and z;
					// otherwise a new row is started.
					int row = locateDSFieldRow(srcName, srcField);
					if (row == -1) {
						row = tableFields.addRow();
					}
					tableFields.setValueAt(false, row, COL_SELECT);// fields of relations are set false.

					List<String> srcColumns = dsColumns.get(srcName);
					srcColumns.remove(srcField);// remove relation field of left srcfield;
					String dstField = dstFields.get(n);// add to dest field
					List<String> dstColumns = dsColumns.get(dstName);
					dstColumns.remove(dstField);
					tableFields.setValueAt(srcField, row, srcColumn);
					tableFields.setValueAt(dstField, row, dstColumn);
				}
			}
		}

		// add left fields of ds
		for (SrcConfig sc : srcInstances) {
			// Each field not used by any relation gets its own row, with only its source column
			// filled.
			String dsName = sc.getDispName();
			int col = tableFields.getColumnIndex(dsName);
			List<String> leftColumns = dsColumns.get(dsName);
			for (String field : leftColumns) {
				int row = tableFields.addRow();
				tableFields.setValueAt(field, row, col);
			}
		}

		int rows = tableFields.getRowCount();

		List<String> existNames = new ArrayList<String>();
		// add mid fields column
		for (int r = 0; r < rows; r++) {
			// The mid name is the row's first source field. When an earlier row already used that
			// name, it becomes dispName_field: sources A and B each with an unrelated field id
			// give rows named id and B_id.
			MidField mf = getRowMidField(r);
			String midField;
			if (existNames.contains(mf.getSrcField())) {
				midField = mf.getDispName() + "_" + mf.getSrcField();
			} else {
				midField = mf.getSrcField();
			}
			existNames.add(midField);
			tableFields.setValueAt(midField, r, COL_MID);
		}
		// set alias for selected rows
		List<ViewField> viewFields = vo.getViewFields();
		if (viewFields != null) {
			// Stored view fields are matched to rows by mid name; one whose mid name no longer
			// appears is skipped.
			for (ViewField vf : viewFields) {
				String midName = vf.getMidName();
				String alias = vf.getAlias();
				int row = locateMidFieldRow(midName);
				if (row > -1) {
					tableFields.setValueAt(alias, row, COL_ALIAS);
					tableFields.setValueAt(true, row, COL_SELECT);
					tableFields.setValueAt(vf.isKey(), row, COL_KEY);
				}
			}
		}

		// reorder rows
		List<MidField> midFields = ed.getMidFields();
		if (midFields != null) {
			// Moves each stored mid field to its saved position in list order, so the rows follow
			// the order last written by saveFields.
			for (int i = 0; i < midFields.size(); i++) {
				MidField mf = midFields.get(i);
				reOrderRow(mf, i);
			}
		}

		// table computes
		List<ViewCompute> viewComputes = vo.getViewComputes();
		if (viewComputes != null) {
			for (ViewCompute vc : viewComputes) {
				// Computes are listed in stored order, each as a new row with alias and
				// expression.
				int row = tableComputes.addRow();
				tableComputes.setValueAt(vc.getAlias(), row, COL_ALIAS);
				tableComputes.setValueAt(vc.getCompute(), row, COL_COMPUTE);
			}
		}
	}

	private void reOrderRow(MidField mf, int index) {
		// Moves the row holding the mid name to index one step at a time, following the new row
		// index each shift returns. For example, row 5 to index 2 takes three upward shifts. A
		// name that is not found changes nothing.
		int row = locateMidFieldRow(mf.getMidName());
		if (row > -1) {
			if (row > index) {
				while (row != index) {
					row = tableFields.shiftRowUp(row);
				}
			} else if (row < index) {
				while (row != index) {
					row = tableFields.shiftRowDown(row);
				}
			}
		}
	}

	// @dsName: column name of ds
	// @field: relation field name
	private int locateDSFieldRow(String dsName, String field) {
		// Returns the first row whose cell in the named source column equals field, or -1 when the
		// column or the value is absent.
		int rows = tableFields.getRowCount();
		int column = tableFields.getColumnIndex(dsName);
		if (column < 0) {
			return -1;
		}
		for (int r = 0; r < rows; r++) {
			String tmp = (String) tableFields.getValueAt(r, column);
			if (field.equals(tmp)) {
				return r;
			}
		}
		return -1;
	}

	private int locateMidFieldRow(String midField) {
		// Returns the first row whose mid column equals midField, else -1; midField must not be
		// null, since equals is called on it.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String tmp = (String) tableFields.getValueAt(r, COL_MID);
			if (midField.equals(tmp)) {
				return r;
			}
		}
		return -1;
	}

	private MidField getRowMidField(int row) {
		// Takes the leftmost non-empty source column of the row as its source, so on a relation
		// row the left side of the join wins. With no source value, both the display name and the
		// field stay null. The mid name is not set here.
		MidField mf = new MidField();
		String dispName = null;
		String srcField = null;

		String tmp;
		int cols = tableFields.getColumnCount();
		for (int c = COL_BASE; c < cols; c++) {
			tmp = (String) tableFields.getValueAt(row, c);
			if (tmp != null) {
				dispName = tableFields.getColumnName(c);
				srcField = tmp;
				break;
			}
		}
		mf.setDispName(dispName);
		mf.setSrcField(srcField);
		return mf;
	}

	private ViewOut getCurrentViewOut() {
		// Casts the selected export node's object to ViewOut without a check, so a view out node
		// must be current.
		return (ViewOut) currentViewOutNode().getUserObject();
	}

	ExportTreeNode currentViewOutNode() {
		return currentExportNode;
	}

	private ExportDefine getCurrentExportDefine() {
		// The export define is the user object of the view out node's parent.
		ExportTreeNode viewOutNode = currentViewOutNode();
		ExportTreeNode exportDefineNode = (ExportTreeNode) viewOutNode.getParent();
		return (ExportDefine) exportDefineNode.getUserObject();
	}

	/**
	 * Cleared by exportDelete while the selection moves off a removed node. The removed node has
	 * no parent, so saveFields could not reach its export define.
	 */
	private boolean needSave = true;

	/**
	 * Copies the field and compute tables into the current view out and its export define, but
	 * only while the view out panel is shown and needSave is set; otherwise it returns true at
	 * once. Every row becomes a MidField in table order, and only selected rows become ViewFields.
	 * It returns false, after a message, when a selected row or a compute has no alias, or when a
	 * compute has no expression.
	 */
	private boolean saveFields() {
		if (currentPanel == panelViewOut && needSave) {
			// Pending cell edits are committed first so the values read below include what is
			// being typed.
			tableFields.acceptText();// accept edit cell
			tableComputes.acceptText();
			int rows = tableFields.getRowCount();
			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			// An empty field table clears mid fields, view fields and computes together.
			if (rows == 0) {
				ed.setMidFields(null);
				vo.setViewFields(null);
				vo.setViewComputes(null);
				return true;
			}

			List<MidField> midFields = new ArrayList<MidField>();
			List<ViewField> viewFields = new ArrayList<ViewField>();

			for (int r = 0; r < rows; r++) {
				String midName = (String) tableFields.getValueAt(r, COL_MID);
				MidField mf = getRowMidField(r);
				mf.setMidName(midName);
				midFields.add(mf);

				Object isSelect = tableFields.getValueAt(r, COL_SELECT);
				// A null check cell counts as not selected; the key flag is read the same way
				// below.
				if (isSelect != null && (boolean) isSelect) { // selected
					String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
					if (!StringUtils.isValidString(alias)) {
						// alias of row (r+1) is empty
						JOptionPane.showMessageDialog(GV.appFrame,
								mm.getMessage("sheetexportconfig.emptyalias", r + 1));
						return false;
					}
					ViewField vf = new ViewField();
					vf.setMidName(midName);
					vf.setAlias(alias);
					isSelect = tableFields.getValueAt(r, COL_KEY);
					if (isSelect != null && (boolean) isSelect) {
						vf.setKey(true);
					}
					viewFields.add(vf);
				}
			}
			// The mid field list covers all rows, selected or not, while the view field list holds
			// only the selected ones.
			ed.setMidFields(midFields);
			vo.setViewFields(viewFields);

			rows = tableComputes.getRowCount();
			List<ViewCompute> viewComputes = new ArrayList<ViewCompute>();

			for (int r = 0; r < rows; r++) {
				String alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
				if (!StringUtils.isValidString(alias)) {
					JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("sheetexportconfig.emptycompute", r + 1));
					return false;
				}
				String compute = (String) tableComputes.getValueAt(r, COL_COMPUTE);
				if (!StringUtils.isValidString(compute)) {
					JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("sheetexportconfig.emptyexpression", r + 1));
					return false;
				}
				ViewCompute vc = new ViewCompute();
				vc.setCompute(compute);
				vc.setAlias(alias);

				viewComputes.add(vc);
			}
			vo.setViewComputes(viewComputes);
			return true;
		}
		return true;
	}

	public static JButton createButton(String icon, String text) {
		return createButton(icon, text, null);
	}

	/**
	 * Puts the config's parameters into ctx and returns true at once when there are none. Each
	 * stored edit string is parsed as a constant, and a null value stays null. With
	 * useDefaultValue the parsed values go straight into ctx; otherwise a dialog lets the user
	 * edit them, and cancelling returns false. Errors are shown, and the method still returns
	 * true.
	 */
	public static boolean prepareArg(Context ctx, ExportConfig ec, boolean useDefaultValue) {
		List<String> pNames = ec.getParamNames();
		if (pNames == null || pNames.size() == 0) {
			return true;
		}
		try {

			ParamList paras = new ParamList();
			List<String> pValues = ec.getParamValues();
			Param p;
			for (int i = 0; i < pNames.size(); i++) {
				p = new Param();
				p.setName(pNames.get(i));
				// Values are read at the same index as names, so the value list needs at least as
				// many entries as the name list.
				String editValue = pValues.get(i);
				if (editValue == null)
					p.setValue(null);
				else
					p.setValue(PgmNormalCell.parseConstValue(editValue));

				p.setEditValue(pValues.get(i));
				paras.add(p);
			}
			if (useDefaultValue) {
				for (int i = 0; i < paras.count(); i++) {
					p = paras.get(i);
					String paraName = p.getName();
					Object value = p.getValue();
					ctx.setParamValue(paraName, value);
				}
				return true;
			}

			DialogInputArgument dia = new DialogInputArgument(ctx);
			dia.setParam(paras);
			dia.setVisible(true);
			if (dia.getOption() != JOptionPane.OK_OPTION)
				return false;

			// The dialog's map is copied into ctx key by key, so each parameter gets the value
			// edited in the dialog.
			HashMap values = dia.getParamValue();
			Iterator it = values.keySet().iterator();
			while (it.hasNext()) {
				String paraName = (String) it.next();
				Object value = values.get(paraName);
				ctx.setParamValue(paraName, value);
			}
		} catch (Throwable t) {
			GM.showException(t);
		}
		return true;
	}

	/**
	 * Fills ctx with the stored parameter values without asking, writes the tables and trees into
	 * ec, then runs ec.preview for the current export define and view out and shows the returned
	 * cursor.
	 */
	public void previewViewOut() {
		try {
			Context ctx = GM.prepareParentContext();
			if (!prepareArg(ctx, ec, true))
				return;

			saveFields();
			saveToExportConfig();
			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			String exportDefine = ed.getName();
			String viewOut = vo.getName();
			ICursor iCursor = ec.preview(ctx, exportDefine, viewOut);
			DialogPreview dp = new DialogPreview();
			dp.setCursor(iCursor);
			// The cursor is closed and the define's temporary files are deleted after the dialog
			// has taken the cursor and before the dialog is shown.
			iCursor.close();
			ed.deleteTmpFiles();
			dp.setVisible(true);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Asks the user for parameter values and stops if that is cancelled or if saveFields rejects
	 * the tables. It then runs the current view out and reports the target: the view out's table
	 * when no export file is set, otherwise a file name.
	 */
	public void execute() {
		Context ctx = GM.prepareParentContext();
		if (!prepareArg(ctx, ec, false)) {
			return;
		}

		try {
			if (!saveFields()) {
				return;
			}
			saveToExportConfig();
			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			String exportDefine = ed.getName();
			String viewOut = vo.getName();
			ec.execute(ctx, exportDefine, viewOut);
			String outer = vo.getExportFile();
			if (!StringUtils.isValidString(outer)) {
				outer = vo.getTable();
			} else {
				String fileExp = "file(exportFile).name@p()";
				// The file name shown is computed by evaluating this expression in ctx rather than
				// taken from the stored export file string.
				outer = (String) ExportDefine.calculate(fileExp, ctx);
			}
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("sheetexportconfig.finish", outer));
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * params
	 */
	public void params() {
		// Edits parameter names and values in a dialog. On OK a null result clears both lists;
		// otherwise element 0 holds the names and element 1 the values. Only OK marks the sheet
		// dirty.
		DialogParameter dp = new DialogParameter();
		dp.setParameters((ArrayList) ec.getParamNames(), (ArrayList) ec.getParamValues());
		dp.setVisible(true);
		int o = dp.getOption();
		if (o == JOptionPane.OK_OPTION) {
			Object[] params = dp.getParameters();
			if (params == null) {
				ec.setParamNames(null);
				ec.setParamValues(null);
			} else {
				ec.setParamNames((java.util.List) params[0]);
				ec.setParamValues((java.util.List) params[1]);
			}
			dataChanged();
		}
	}

	/**
	 * saveAs
	 */
	public boolean saveAs() {
		// Builds a default name from the first whitespace-separated token of filePath, without its
		// folder and extension, so /work/a.ept offers a. A path lacking either a separator or a
		// dot offers an empty name.
		StringTokenizer st = new StringTokenizer(filePath);
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > -1) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		String tmpExt = Consts.TYPE_EPT;
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory, mm.getMessage("label.saveas"), defaultName,
				GV.appFrame);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();

		// Checks the lower-cased path against Consts.TYPE_EPT and, when it does not end with it,
		// appends a dot and the extension.
		if (!sfile.toLowerCase().endsWith(Consts.TYPE_EPT)) {
			// 没有扩展名，自动加上扩展名
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + Consts.TYPE_EPT);
			sfile = saveFile.getAbsolutePath(); // 用新文件名另存
		}
		// Stops when GM.canSaveAsFile refuses the target, leaving filePath unchanged.
		if (!GM.canSaveAsFile(sfile))
			return false;
		// The sheet is renamed before saving so save writes to the new path, and that path now
		// contains a dot.
		changeFileName(sfile);
		return this.save();
	}

	/**
	 * changeFileName
	 */
	public void changeFileName(String newName) {
		// Moves the application's window menu entry from the old path to the new one, then updates
		// filePath and the frame title.
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		filePath = newName;
		setTitle(newName);
	}

	/**
	 * getSrcConfigs
	 * 
	 * @return List
	 */
	private List<SrcConfig> getSrcConfigs() {
		// Returns the source configs in the current order of the tree's children; the list is new,
		// but the configs are the nodes' own objects.
		int c = root.getChildCount();
		List<SrcConfig> configs = new ArrayList<SrcConfig>();
		for (int i = 0; i < c; i++) {
			DSTreeNode sub = (DSTreeNode) root.getChildAt(i);
			SrcConfig sc = (SrcConfig) sub.getUserObject();
			configs.add(sc);
		}
		return configs;
	}

	/**
	 * Rebuilds the define's view out list from its child nodes in their current order, so moves
	 * and deletions in the tree reach the model. No children gives null rather than an empty list.
	 */
	void saveExportDefine(ExportTreeNode exportDefineNode) {
		ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();
		int c = exportDefineNode.getChildCount();
		if (c != 0) {
			List<ViewOut> viewOuts = new ArrayList<ViewOut>();
			for (int i = 0; i < c; i++) {
				ExportTreeNode viewOutNode = (ExportTreeNode) exportDefineNode.getChildAt(i);
				ViewOut vo = (ViewOut) viewOutNode.getUserObject();
				viewOuts.add(vo);
			}
			ed.setViewOuts(viewOuts);
		} else {
			ed.setViewOuts(null);
		}
	}

	/**
	 * Copies the whole left side into ec: the sources in tree order, then each export define after
	 * its view outs are refreshed. An empty export tree sets the defines to null.
	 */
	private void saveToExportConfig() {
		ec.setSrc(getSrcConfigs());
		int c = exportRoot.getChildCount();
		if (c != 0) {
			List<ExportDefine> exportDefines = new ArrayList<ExportDefine>();
			for (int i = 0; i < c; i++) {
				ExportTreeNode exportDefineNode = (ExportTreeNode) exportRoot.getChildAt(i);
				saveExportDefine(exportDefineNode);
				ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();
				exportDefines.add(ed);
			}
			ec.setExportDefines(exportDefines);
		} else {
			ec.setExportDefines(null);
		}
	}

	/**
	 * save
	 */
	public boolean save() {
		// A path without a '.' (char code 46) goes through saveAs, which picks a file, renames the
		// sheet and calls save again.
		if (filePath.indexOf(46) < 0) {
			return this.saveAs();
		}
		// Table errors stop the save before anything is written.
		if (!saveFields())
			return false;
		saveToExportConfig();
		try {
			// Writes ec as JSON. On any failure the trace is printed, the message is shown and
			// false is returned, with the dirty flag left set.
			FileOutputStream os = new FileOutputStream(filePath);
			JSONUtils.writeObject(os, ec);
			PrjxAppMenu appMenu = GV.appMenu;
			appMenu.refreshRecentFile(filePath);
		} catch (Throwable x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(GV.appFrame, x.getMessage());
			return false;
		}
		// Only a written file clears the dirty flag and disables the save action.
		dataChanged = false;
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(false);
		return true;
	}

	/**
	 * generateDSTree
	 * 
	 * @return DSTreeNode
	 */
	private DSTreeNode generateDSTree() {
		// Assigns root directly because addConfigNode appends to root and refreshes ec's sources
		// from it for every node.
		root = new DSTreeNode(DSTreeNode.ROOT);
		List<SrcConfig> configs = ec.getSrcConfigs();
		if (configs != null) {
			for (SrcConfig sc : configs) {
				DSTreeNode dsNode = new DSTreeNode(sc);
				this.addConfigNode(dsNode);
			}
		}
		return root;
	}
	
	private ExportTreeNode generateExportTree(){
		// The root holds only a caption string; each ExportDefine becomes a child, with its view
		// outs below it.
		String rootmsg = mm.getMessage("exporttreenode.relations");
		exportRoot = new ExportTreeNode(rootmsg);
		List<ExportDefine> exportDefines = ec.getExportDefines();
		if(exportDefines != null ){
			ExportTreeNode exportNode;
			for(ExportDefine ed:exportDefines){
				exportNode = newExportDefineNode(ed);
				exportRoot.add(exportNode);
			}
		}
		return exportRoot;
	}

	/**
	 * getDefaultDSName
	 * 
	 * @return String
	 */
	private String getDefaultDSName() {
		// Always numbered: with children ds1 and ds3 it returns ds2.
		ArrayList<String> dsNames = listSubNodeNames(root);
		return getUniqueName(DS, dsNames);
	}

	private void nodeStructureChanged(TreeNode node) {
		// DSTreeNode refreshes go to the source tree's model; any other node goes to the export
		// tree's model.
		if (node instanceof DSTreeNode) {
			mTreeModel.nodeStructureChanged(node);
		} else {
			mExportTreeModel.nodeStructureChanged(node);
		}
	}

	private void dataChanged() {
		// Marks the sheet dirty and enables the application's save action; the editing paths in
		// this frame end here.
		this.dataChanged = true;
		this.enableMenu();
	}
	private void enableMenu(){
		BTX btx = (BTX)GV.appFrame;
		btx.enableSave(this.dataChanged);
	}

	/**
	 * editChanged
	 * 
	 * @param newval Object
	 */
	public void editChanged(Object newval) {
		// Called by the relations panel and by the shift and export edit actions; any change marks
		// the sheet dirty.
		this.dataChanged();
	}

	private boolean isFieldsChanged(List<String> f1, List<String> f2) {
		// Reports a change when exactly one list is null, when the sizes differ, or when a name of
		// f1 is missing from f2. Order is ignored, so [a, b] against [b, a] counts as unchanged.
		if (f1 == null) {
			if (f2 != null) {
				return true;
			} else {
				return false;
			}
		} 
		if(f2 == null){
			if (f1 != null) {
				return true;
			} else {
				return false;
			}
		}
		
		if (f1.size() != f2.size()) {
			return true;
		}
		for (String name : f1) {
			if (!f2.contains(name)) {
				return true;
			}
		}
		return false;
	}

	private void exportEdit() {
		// Renames an export define through a name dialog, or edits a view out through
		// DialogViewOut and replaces the node's user object with the result. The sibling names
		// given to the dialogs exclude the node's own name, so its unchanged name is not among the
		// taken ones.
		if (currentExportNode == null)
			return;
		String currentName = currentExportNode.getName();
		if (currentExportNode.getNodeType() == 1) {
			ArrayList<String> existNames = listSubNodeNames(exportRoot);
			existNames.remove(currentName);
			DialogExportDefineName dedn = new DialogExportDefineName(existNames);
			dedn.setName(currentName);
			dedn.setVisible(true);
			int o = dedn.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;
			String newName = dedn.getName();
			currentExportNode.setName(newName);
		} else {
			ArrayList<String> existNames = listSubNodeNames((ExportTreeNode)currentExportNode.getParent());
			existNames.remove(currentName);
			DialogViewOut dvo = new DialogViewOut(existNames);
			ViewOut vo = (ViewOut) currentExportNode.getUserObject();
			dvo.setViewOut(vo);
			dvo.setVisible(true);
			int o = dvo.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;
			vo = dvo.getViewOut();
			currentExportNode.setUserObject(vo);
		}
		
		// Only a confirmed dialog reaches this refresh, which marks the sheet dirty.
		nodeStructureChanged(currentExportNode);
		editChanged(null);
	}

	/**
	 * edit
	 */
	private void edit() {
		// Opens the dialog that matches the source's config class, passing the other sources'
		// names. On OK it stores the result and renames the source in ec when its name changed. It
		// drops the source's relations, with a message, when ec finds them invalid for the new
		// fields. It rebuilds the tree node when the field list changed, and any of these cases
		// refreshes the right panel.
		if (currentNode == null) {
			return;
		}
		SrcConfig sc = (SrcConfig) currentNode.getUserObject();
		// Fields and name are captured before the dialog so they can be compared with its result.
		List<String> beforeFields = sc.getFields();
		String oldName = sc.getName();
		ArrayList<String> existNames = listSubNodeNames(root);
		existNames.remove(oldName);
		ISrcEditor ise = null;
		if (sc instanceof TxtConfig) {
			ise = new DialogTxtConfig(existNames);
		} else if (sc instanceof XlsConfig) {
			ise = new DialogXlsConfig(existNames);
		} else if (sc instanceof BCtxConfig) {
			ise = new DialogBCtxConfig(existNames);
		} else if (sc instanceof TableConfig) {
			ise = new DialogTableConfig(existNames);
		} else if (sc instanceof SQLConfig) {
			ise = new DialogSQLConfig(existNames, ec);
		}
		ise.setConfig(sc);
		((JDialog) ise).setVisible(true);
		int o = ise.getOption();
		if (o == JOptionPane.OK_OPTION) {
			sc = ise.getConfig();
			List<String>afterFields = sc.getFields();
			String newName = sc.getName();
			currentNode.setUserObject(sc);
			// ec is updated first because the rename and relation checks below work on ec.
			this.saveToExportConfig();
			this.dataChanged();
			this.nodeStructureChanged(currentNode);
			boolean needRefresh = false;
			if (!oldName.equals(newName)) {
				ec.renameSrcName(oldName, newName);
				needRefresh = true;
			}
			if(!ec.isRelationFieldsValid(newName, afterFields)){
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("sheetexportconfig.relationtip"));
				ec.deleteDSRelations(newName);
				needRefresh = true;
			}
			if(this.isFieldsChanged(beforeFields, afterFields)){
				// A fresh node is built from the new config, inserted at the old index before the
				// old node is removed, and then selected.
				DSTreeNode dsNode = new DSTreeNode(sc);
				int childIndex = root.getIndex(currentNode);
				root.insert(dsNode, childIndex);
				root.remove(currentNode);
				nodeStructureChanged(root);
				setSelectedNode(dsNode);
				needRefresh = true;
			}
			if(needRefresh){
				this.refreshRight();				
			}
		}
	}
	
	private void refreshRight(){
		// Reloads whichever right panel is shown; the child list is left as it is.
		if (currentPanel == panelRelations) {
			this.refreshRelations();
		}else if(currentPanel == panelViewOut){
			this.refreshViewOut();
		}
	}

	/**
	 * preview
	 */
	private void preview() {
		if (currentNode == null) {
			return;
		}
		// Previews the selected source's data in a dialog, with ec passed along.
		SrcConfig sc = (SrcConfig) currentNode.getUserObject();
		DialogPreview dp = new DialogPreview();
		dp.setSrcConfig(sc, ec);
		dp.setVisible(true);
	}

	private void addCompute(){
		// Adds a compute row with a numbered default alias: with aliases Compute1 and Compute2 it
		// adds Compute3, and an empty table gives Compute1.
		List<String> names = new ArrayList<String>();
		int rows = tableComputes.getRowCount();
		for(int r=0; r<rows; r++){
			String alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
			names.add(alias);
		}
		
		String newName = getUniqueName("Compute", names);
		
		int r = tableComputes.addRow();
		tableComputes.setValueAt(newName, r, COL_ALIAS);
		
		dataChanged();
	}
	/**
	 * listSubNodeNames
	 * 
	 * @param parentNode TreeNode
	 * @return ArrayList
	 */
	private ArrayList<String> listSubNodeNames(TreeNode parentNode) {
		// Collects the names of the direct children; any child that is not a DSTreeNode is cast to
		// ExportTreeNode.
		int c = parentNode.getChildCount();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < c; i++) {
			TreeNode sub = parentNode.getChildAt(i);
			String name;
			if (sub instanceof DSTreeNode) {
				name = ((DSTreeNode) sub).getName();
			} else {
				name = ((ExportTreeNode) sub).getName();
			}
			names.add(name);
		}
		return names;
	}

	private void exportAdd() {
		// With nothing selected, the export root is used. On an export define node a new view out
		// is added as its child through DialogViewOut; on any other node a new export define,
		// linked to ec, is added under the export root. The default name is unique among the
		// current node's children, and the new node is selected before ec is refreshed.
		if (currentExportNode == null) {
			currentExportNode = exportRoot;
		}
		ArrayList<String> subNames = listSubNodeNames(currentExportNode);
		String prefix = Consts.EXPORTDEFINE;
		if (currentExportNode.getNodeType() == 1) {
			prefix = Consts.VIEWOUT;
		}
		String defName = getUniqueName(prefix, subNames);
		Object data;
		if (currentExportNode.getNodeType() == 1) {
			// the new view out is a child of the current export define
			ArrayList<String> existNames = listSubNodeNames(currentExportNode);
			DialogViewOut dvo = new DialogViewOut(existNames);
			ViewOut vo = new ViewOut();
			vo.setName(defName);
			dvo.setViewOut(vo);
			dvo.setVisible(true);
			int o = dvo.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;
			data = dvo.getViewOut();
		} else {

			ArrayList<String> existNames = listSubNodeNames(exportRoot);
			DialogExportDefineName dedn = new DialogExportDefineName(existNames);
			dedn.setName(defName);
			dedn.setVisible(true);
			int o = dedn.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;
			String newName = dedn.getName();
			ExportDefine ed = new ExportDefine();
			ed.setExportConfig(ec);
			ed.setName(newName);
			data = ed;
		}

		ExportTreeNode subNode = new ExportTreeNode(data);
		if (currentExportNode.getNodeType() == 1) {
			currentExportNode.add(subNode);
			nodeStructureChanged(currentExportNode);
		} else {
			exportRoot.add(subNode);
			nodeStructureChanged(exportRoot);
		}
		setSelectedNode(subNode);
		saveToExportConfig();
		this.dataChanged();
	}

	/**
	 * add
	 */
	private void add() {
		// Asks for a source kind, then opens the matching config dialog prefilled with a default
		// name such as ds1. Cancelling any dialog adds nothing. On OK the node is appended and
		// selected, and ec's source list is refreshed.
		DialogSrcType dst = new DialogSrcType();
		dst.setVisible(true);
		if (dst.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		ArrayList<String> existNames = listSubNodeNames(root);
		String defName = getDefaultDSName();
		int type = dst.getSrcType();
		SrcConfig sc = null;
		if (type == 1) { // txt
			DialogTxtConfig dtc = new DialogTxtConfig(existNames);
			sc = new TxtConfig();
			sc.setName(defName);
			dtc.setDefaultName();
			dtc.setConfig(sc);
			dtc.setVisible(true);
			if (dtc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dtc.getConfig();
		} else if (type == 2) { // xls
			DialogXlsConfig dxc = new DialogXlsConfig(existNames);
			sc = new XlsConfig();
			sc.setName(defName);
			dxc.setDefaultName();
			dxc.setConfig(sc);
			dxc.setVisible(true);
			if (dxc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dxc.getConfig();
		} else if (type == 5) { // bctx
			DialogBCtxConfig dbc = new DialogBCtxConfig(existNames);
			sc = new BCtxConfig();
			sc.setName(defName);
			dbc.setDefaultName();
			dbc.setConfig(sc);
			dbc.setVisible(true);
			if (dbc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dbc.getConfig();
		} else if (type == 4) { // sql
			DialogSQLConfig dsc = new DialogSQLConfig(existNames, ec);
			sc = new SQLConfig();
			sc.setName(defName);
			dsc.setDefaultName();
			dsc.setConfig(sc);
			dsc.setVisible(true);
			if (dsc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dsc.getConfig();
		} else if (type == 3) { // table
			DialogTableConfig dtc = new DialogTableConfig(existNames);
			sc = new TableConfig();
			sc.setName(defName);
			dtc.setDefaultName();
			dtc.setConfig(sc);
			dtc.setVisible(true);
			if (dtc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dtc.getConfig();
		}
		DSTreeNode subNode = new DSTreeNode(sc);
		addConfigNode(subNode);
		nodeStructureChanged(root);
		setSelectedNode(subNode);
		ec.setSrc(getSrcConfigs());
		this.dataChanged();
	}

	private void addConfigNode(DSTreeNode configNode) {
		// Keeps ec's source list in step with the tree after each append.
		root.add(configNode);
		ec.setSrc(getSrcConfigs());
	}

	/**
	 * setSelectedNode
	 * 
	 * @param node DSTreeNode
	 */
	private void setSelectedNode(DSTreeNode node) {
		// Selects the node in the source tree and sets its buttons. All start off; the root (type
		// 0) enables only Add, any type other than 0 and 100 enables all six, and type 100 enables
		// none.
		TreeNode[] path = node.getPath();
		mTree.setSelectionPath(new TreePath(path));
		currentNode = node;
		int type = currentNode.getNodeType();
		btEdit.setEnabled(false);
		btPreview.setEnabled(false);
		btAdd.setEnabled(false);
		btDelete.setEnabled(false);
		btUp.setEnabled(false);
		btDown.setEnabled(false);

		if (type == 0) { // root
			btAdd.setEnabled(true);
		} else if (type != 100) {
			btEdit.setEnabled(true);
			btPreview.setEnabled(true);
			btAdd.setEnabled(true);
			btDelete.setEnabled(true);
			btUp.setEnabled(true);
			btDown.setEnabled(true);
		}

	}

	private void exportDelete() {
		// After confirmation, removes the selected export node and selects its next sibling, else
		// its previous one, else its parent.
		if (currentExportNode == null)
			return;

		String name = currentExportNode.getName();
		String t1 = mm.getMessage("label.askdelete", name); // "Delete [" + name + "]?"
		String t2 = mm.getMessage("label.tip");
		int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_OPTION);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		// Off while the selection moves: the listener's saveFields would otherwise try to store
		// tables through the removed node.
		needSave = false;

		ExportTreeNode next = (ExportTreeNode) currentExportNode.getNextSibling();
		if (next == null) {
			next = (ExportTreeNode) currentExportNode.getPreviousSibling();
		}
		ExportTreeNode parent = (ExportTreeNode) currentExportNode.getParent();
		currentExportNode.removeFromParent();
		if (next != null) {
			setSelectedNode(next);
		} else {
			setSelectedNode(parent);
		}
		nodeStructureChanged(parent);
		needSave = true;
		// ec is rebuilt from the trees so the removed define or view out leaves the model.
		saveToExportConfig();
		this.dataChanged();

	}

	/**
	 * delete
	 */
	private void delete() {
		// After confirmation, removes the selected source. When it was the last one, both the
		// sources and the export defines of ec are cleared. Otherwise the node now at the same
		// index, or the new last node, is selected, and relations naming the removed source are
		// deleted before the source list is refreshed.
		if (currentNode == null)
			return;

		String t1 = mm.getMessage("sheetexportconfig.askdelete", currentNode.getName());
		String t2 = mm.getMessage("label.caution");
		int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_OPTION);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}
		String dsName = currentNode.getName();
		int index = root.getIndex(currentNode);
		root.remove(currentNode);

		if (root.getChildCount() == 0) {
			currentNode = null;
			ec.setSrc(null);
			ec.setExportDefines(null);
		} else {
			DSTreeNode next;
			// Removing index 2 of three leaves two children, so index 2 is past the end and the
			// last child is chosen.
			if (index >= root.getChildCount()) {
				next = (DSTreeNode) root.getLastChild();
			} else {
				next = (DSTreeNode) root.getChildAt(index);
			}
			setSelectedNode(next);
			ec.deleteDSRelations(dsName);
			ec.setSrc(getSrcConfigs());
		}
		refreshRight();
		nodeStructureChanged(root);
		dataChanged();
	}

	private void swap(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2) {
		// DefaultMutableTreeNode.insert first detaches n2 from its parent, so inserting it at n1's
		// index puts adjacent sibling n2 just before n1.
		DefaultMutableTreeNode p = (DefaultMutableTreeNode) n1.getParent();
		int index = p.getIndex(n1);
		p.insert(n2, index);
		nodeStructureChanged(p);
	}

	private void selectFields(boolean isSelectAll) {
		// Applies doSelectRow to each row and marks the sheet dirty, even when the table has no
		// rows.
		int c = tableFields.getRowCount();
		for (int r = 0; r < c; r++) {
			doSelectRow(r, isSelectAll);
		}
		dataChanged();
	}

	private void doSelectRow(int row, boolean select) {
		// Follows the same rules as a manual check box edit: selecting fills an empty alias from
		// the mid name, and unselecting clears alias and key.
		int r = row;
		if (select) {
			String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
			if (!StringUtils.isValidString(alias)) {
				String midName = (String) tableFields.getValueAt(r, COL_MID);
				tableFields.setValueAt(midName, r, COL_ALIAS);
			}
		} else { // remove alias and set key = false
			tableFields.setValueAt(null, r, COL_ALIAS);
			tableFields.setValueAt(false, r, COL_KEY);
		}
		tableFields.setValueAt(select, r, COL_SELECT);
	}

	private void exportShift(boolean up) {
		// Moves the selected export node one place among its siblings, and does nothing at either
		// end. The node is selected again afterwards so the tree, the panel and the buttons follow
		// it.
		ExportTreeNode selectedNode = currentExportNode;
		if (up) {
			if (currentExportNode.getPreviousSibling() == null) {
				return;
			}
			ExportTreeNode prevNode = (ExportTreeNode) currentExportNode.getPreviousSibling();
			swap(prevNode, currentExportNode);
		} else {
			if (currentExportNode.getNextSibling() == null) {
				return;
			}
			ExportTreeNode nextNode = (ExportTreeNode) currentExportNode.getNextSibling();
			swap(currentExportNode, nextNode);
		}
		setSelectedNode(selectedNode);
		editChanged(null);
	}

	private void shift(boolean up) {
		// Same move for a source node; the ends are checked against the root's first and last
		// child.
		DSTreeNode selectedNode = currentNode;
		if (up) {
			if (root.getFirstChild() == currentNode) {
				return;
			}
			DSTreeNode prevNode = (DSTreeNode) currentNode.getPreviousSibling();
			swap(prevNode, currentNode);
		} else {
			if (root.getLastChild() == currentNode) {
				return;
			}
			DSTreeNode nextNode = (DSTreeNode) currentNode.getNextSibling();
			swap(currentNode, nextNode);
		}
		setSelectedNode(selectedNode);
		editChanged(null);
	}

	/***************************************************************************
	 * 关闭页面，有修改时提示保存
	 * 
	 * @return boolean：是否允许结束
	 */
	public boolean close() {
		tableFields.acceptText();// accept edit cell
		// Yes closes only if save succeeds, No discards the changes, and Cancel or dismissing the
		// prompt keeps the frame open. The frame is disposed only when closing is allowed.
		boolean closed = true;
		if(dataChanged){
			String t1 = filePath + mm.getMessage("sheetexportconfig.asksave2");
			String t2 = mm.getMessage("label.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
				case JOptionPane.YES_OPTION:
					closed = this.save();
					break;
				case JOptionPane.NO_OPTION:
					closed = true ;
					break;
				default:
					closed = false;
			}
		}
		if(closed){
			this.dispose();
		}
		return closed;
	}

	/*
	 * 返回页面标题
	 */
	public String getSheetTitle() {
		return this.getTitle();
	}

	/**
	 * True from the first edit until a successful save.
	 */
	public boolean isDataChanged() {
		return dataChanged;
	}

	/**
	 * True only while the view out field tables are on the right side.
	 */
	@Override
	public boolean isViewOutStatus() {
		if(currentPanel == panelViewOut){
			return true;
		}
		return false;
	}

}
