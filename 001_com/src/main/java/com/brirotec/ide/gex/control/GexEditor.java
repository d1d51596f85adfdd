/*
 * GexEditor wraps a GexControl (an EditControl) and carries out editing operations on the loaded
 * CalcCellSet. It routes changes through an UndoManager as batches of atomic commands. It keeps
 * the current selection in selectedRects, selectedRows and selectState, and the first rectangle
 * serves as the primary one and anchors the active cell. The selection feeds the copy, cut and
 * homocell paths, which fill the shared GV.cellSelection and the system clipboard. The constructor
 * must run first, then setCellSet, and resetEditor brings visibility, work scope, selection, page
 * breaks and the active cell back in line with the sheet.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.common.control.IEditorListener;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.UndoManager;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogForward;
import com.brirotec.ide.gex.dialog.DialogWorkScope;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JOptionPane;

public class GexEditor {
  private EditControl editControl;
  public UndoManager undoManager;

  private IEditorListener gexListener;

  public byte selectState = 0;

  public Vector selectedRects = new Vector();
  public Vector selectedCols = new Vector();
  public Vector selectedRows = new Vector();

  /**
   * Field initializers run in textual order, so mm must be declared before every message field
   * that reads it, such as errorMessage1 below.
   */
  private MessageManager mm = IdeGexMessage.get();
  private Context context;
  GexControlListener controlListener;
  /**
   * Remembered between setWorkScope calls so that the dialog reopens with the last choice; the
   * value 2 scopes to the single selected rectangle.
   */
  private byte workScopeType = 0;
  private final String errorMessage1 = mm.getMessage("gexeditor.mergeerror");

  public static final byte CLEAR = 0;
  public static final byte CLEAR_EXP = 1;
  public static final byte CLEAR_VAL = 2;

  /**
   * Direction used by selectHomocell: 0 caps the row range at the primary row, 1 starts it there,
   * and any other value keeps the whole range.
   */
  private transient byte forwardType = 2;
  private transient String exp1 = null;
  private transient byte type1 = 2;
  private transient Object value1 = null;
  private transient String option1 = "wf";
  private transient String name1 = null;
  private transient Vector items1 = new Vector();
  private transient String operator1 = "==";
  private transient byte type2 = 2;
  private transient byte type3;
  private transient Object value2 = "@";
  private transient String name2 = null;
  private transient Vector items2 = new Vector();
  private transient String operator2 = "==";
  private transient String name3 = null;
  private Locale locale = null;
  private final String groupErrorMessage = mm.getMessage("gexeditor.grouperror");
  private transient boolean flag1 = true;
  private transient boolean flag2 = false;
  private transient String string2 = null;
  private Vector extraRects;

  /**
   * Hands the whole list to the undo manager as one step; always reports true.
   */
  public boolean executeCmd(Vector rcs) {
    undoManager.doing(rcs);
    return true;
  }

  public boolean executeCmd(IAtomicCmd ac) {
    undoManager.doing(ac);
    return true;
  }

  public boolean canUndo() {
    return undoManager.canUndo();
  }

  /**
   * Returns false instead of calling undo when the undo manager reports nothing to undo.
   */
  public boolean undo() {
    if (undoManager.canUndo()) {
      undoManager.undo();
      return true;
    }
    return false;
  }

  public boolean canRedo() {
    return undoManager.canRedo();
  }

  public boolean redo() {
    if (undoManager.canRedo()) {
      undoManager.redo();
      return true;
    }
    return false;
  }

  /**
   * A dialog option other than 0 is treated as cancel and leaves the scope unchanged. Scope type 2
   * needs exactly one selected rectangle: the method returns silently when there is none and warns
   * when there are several. After the change it repaints the control and the row header.
   */
  public void setWorkScope() {
    DialogWorkScope dlg = new DialogWorkScope();
    dlg.setType(workScopeType);
    dlg.setVisible(true);
    if (dlg.getOption() != 0) return;
    workScopeType = dlg.getType_2();
    CellRect cr = null;
    if (workScopeType == 2) {
      cr = getSelectedRect();
      if (cr == null) return;
      if (hasMultipleSelectedRects()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.setpr"));
        return;
      }
    }
    WorkScopeStruct.setWorkScope(workScopeType, editControl, cr);
    editControl.repaint();
    redrawRowHeader();
  }

  /**
   * Shown by checkPeerRect when a rectangle fails the checks in copyHomocellInternal.
   */
  private final String errorMessage6 = mm.getMessage("gexeditor.pastesame");

  /**
   * The listener is attached before the context is set, and the UndoManager is created last
   * because it is handed this editor.
   */
  public GexEditor(Context ctx) {

    editControl = new EditControl(3, ConfigOptions.iColCount, true);
    editControl.draw();
    controlListener = new GexControlListener(this);
    editControl.addEditorListener(controlListener);

    setContext(ctx);
    undoManager = new UndoManager(this);

  }

  private boolean dataChanged = false;

  /**
   * Also passes the flag to GMGex.enableSave, so the save action follows the dirty state.
   */
  public void setDataChanged(boolean dataChanged) {
    this.dataChanged = dataChanged;
    GMGex.enableSave(dataChanged);
  }
  /**
   * Returns false when the control has no active graph; otherwise it delegates editing to the
   * control listener.
   */
  public boolean dialogEditGraph(){
    if(editControl.getActiveGraph() == null){
      return false;
    }else{
      controlListener.graphEdit(editControl.getActiveGraph());
      return true;
    }
  }

  public boolean isDataChanged() {
    return dataChanged;
  }

  public void setContext(Context ctx) {
    context = ctx;
    editControl.setContext(ctx);

  }

  //set a CellSet into edit control

  public boolean setCellSet(CalcCellSet gex) throws Exception {
    editControl.setCellSet(gex);
    editControl.getContentPanel().resetRow10000Height();
    return true;
  }

  public void addGexListener(IEditorListener listener) {
    gexListener=listener;
  }

  public IEditorListener getGexListener() {
    return gexListener;
  }

  public GexControl getComponent() {
    return editControl;
  }

  public GexControl getEditControl(){
    return editControl;
  }
 /**
  * Keeps the active cell consistent with getDisplayCell. If the cell stored at the display cell's
  * coordinates is a different object, the active cell is reset to those coordinates. If the row or
  * column is hidden, the active cell is then cleared. Coordinates beyond the current row or column
  * count leave everything untouched.
  */
 public void resetActiveCell(){
    CalcNormalCell displayCell = getDisplayCell();
    if(displayCell!=null){
      int row = displayCell.getRow();
      int col = displayCell.getCol();
      int n1 = editControl.gex.getRowCount();
      int n2 = editControl.gex.getColCount();
      if(displayCell!=null && row<=n1 && col<=n2){
        int r = row;
        int c = col;
        if(editControl.gex.getCalcCell(r,c)!=displayCell){
          CellLocation cl = new CellLocation(displayCell.getRow(),displayCell.getCol());
          editControl.setActiveCell(cl,false);
        }
        if(!editControl.isRowVisible(r) || !((CalcColCell)editControl.gex.getColCell(c)).isVisible())
          editControl.setActiveCell(null,false);
      }
    }
  }
  /**
   * Builds one AtomicCell per affected row, setting property 3 to a byte derived from the row's
   * position relative to the parser's header row rt and footer row rp. With rt=2 and rp=10: a
   * type-1 row 5 gets 0 and a type-1 row 12 gets 2; a type-2 row 1 gets 1. Other rows with a
   * nonzero level and nonzero type get 0.
   */
  public void resetPageBreak() {
    CalcCellSet g = editControl.gex;
    CellSetParser p = new CellSetParser(g);

    final int rows = g.getRowCount();
    int rt = p.getRowHeader();
    int rp = p.getRowFooter();

    Vector acs = new Vector();
    AtomicCell ac;
    CalcRowCell rc;
    for (int i = 1; i <= rows; i++) {
      rc = g.getCalcRowCell(i);
      if (i > rt && rc.getType() == 1) {
        ac = new AtomicCell(editControl,rc);
        ac.setProperty((byte) 3);
        ac.setValue(i < rp?
                    new Byte((byte) 0): new Byte((byte) 2));
        acs.add(ac);
      } else if (i < rp && rc.getType() == 2) {
        ac = new AtomicCell(editControl,rc);
        ac.setProperty((byte) 3);
        ac.setValue(i > rt?
                    new Byte((byte) 0): new Byte((byte) 1));
        acs.add(ac);
      }
      else if (rc.getLevel() != 0 && rc.getType() != 0) {
        ac = new AtomicCell(editControl,rc);
        ac.setProperty((byte) 3);
        ac.setValue(new Byte((byte) 0));
        acs.add(ac);
      }
    }
    // Only a non-empty batch is sent, so no empty command list reaches the undo manager.
    if (!acs.isEmpty())
      executeCmd(acs);
  }

  public void redrawRowHeader(){
    editControl.getRowHeader().updateUI();
  }

  /**
   * Visibility and row heights are reset first because work scope, selection, page breaks and the
   * active cell all depend on which rows are visible. resetActiveCell runs last for that reason.
   */
  public void resetEditor() {
    editControl.resetRowVisible();
    editControl.resetTotalRowHeight();
    editControl.getContentPanel().resetRow10000Height();
    WorkScopeStruct.resetWorkScope(editControl);
    resetSelectedAreas();
    redrawRowHeader();
    resetPageBreak();
    editControl.resetMergedAreas();
    resetActiveCell();
  }
  /**
   * The first rectangle is the primary one; returns null when nothing is selected.
   */
  public CellRect getSelectedRect() {
    if(selectedRects == null || selectedRects.isEmpty())
      return null;
    return (CellRect)selectedRects.get(0);
  }

  public Vector getSelectedRects() {
    return selectedRects;
  }

  public boolean isNothingSelected() {
    return selectedRects.isEmpty();
  }

  private boolean hasMultipleSelectedRects() {
    return selectedRects.size()>1;
  }

  public boolean copy() {
    return copyOrCut(false);
  }

  public boolean cut() {
    return copyOrCut(true);
  }

  /**
   * With several rectangles, cut is refused with a message, while copy falls through to the
   * homocell copy without reselecting siblings.
   */
  private boolean copyOrCut(boolean isCut) {
    if (isNothingSelected())
      return false;
    if (hasMultipleSelectedRects()) {
      if (isCut) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantmulticopy"));
        return false;
      }
      return copyHomocellInternal(false);
    } else {
      CellRect rect = getSelectedRect();
      copyRectToClipboard(rect, isCut);
      return true;
    }
  }

  /**
   * The matrix and the shared GV.cellSelection get only the visible rows and columns of the
   * rectangle as header lists. The text form goes to the system clipboard and is also kept in
   * systemClip. A cut only marks the selection; the cells are not changed here.
   */
  private void copyRectToClipboard(CellRect rect, boolean isCut) {
    CalcCellSet gex = editControl.gex;
    CellSetParser parser = new CellSetParser(gex);
    Matrix cells = GMGex.getMatrixCells(editControl, rect);
    GV.cellSelection = new CellSelection(cells, rect, editControl.getCellSet());
    GV.cellSelection.control = editControl;
    ArrayList list = new ArrayList();
    for (int i = rect.getBeginRow(); i <= rect.getEndRow(); i++) {
      if (editControl.isRowVisible(i, true))
        list.add(editControl.gex.getCalcRowCell(i));
      GV.cellSelection.rowHeaderList = list;
    }
    list = new ArrayList();
    for (int i = rect.getBeginCol(); i <= rect.getEndCol(); i++) {
      if (parser.isColVisible(i))
        list.add(editControl.gex.getColCell(i));
      GV.cellSelection.colHeaderList = list;
    }
    GV.cellSelection.setSelectState(selectState);
    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    String str = GMGex.getCellSelectionString(cells, true);
    clip.setContents(new StringSelection(str), null);
    GV.cellSelection.systemClip = str;
    if (isCut) {
      GV.cellSelection.setCutStatus();
    }
    editControl.resetCellSelection(GV.cellSelection);
  }

  public boolean copyHomocell() {
    return copyHomocellInternal(true);
  }

  /**
   * Every rectangle must pass checkPeerRect before anything is copied. When copy is true,
   * selectHomocell(false) first replaces the selection with sibling rows across the whole range.
   * rects is the same Vector as selectedRects, so the loops below see the new rectangles, while
   * rect keeps the primary rectangle from before the reselection.
   */
  private boolean copyHomocellInternal(boolean copy) {
    if (isNothingSelected())
      return false;
    Vector rects = getSelectedRects();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if (!checkPeerRect(rect, editControl, errorMessage6))
        return false;
    }
    CellRect rect = getSelectedRect();
    if (copy)
      selectHomocell(false);
    // Takes the union of row and column indexes over all rectangles, without duplicates, sorted.
    // For example, rects rows 3-4 cols 2-3 plus row 7 col 2 give rs {3,4,7} and cs {2,3}.
    IntArrayList rl = new IntArrayList();
    IntArrayList cl = new IntArrayList();
    for (int i = 0; i < rects.size(); i++) {
      CellRect cr = (CellRect) rects.get(i);
      for (int r = cr.getBeginRow(); r <= cr.getEndRow(); r++)
        if (!rl.containsInt(r))
          rl.addInt(r);
      for (int c = cr.getBeginCol(); c <= cr.getEndCol(); c++)
        if (!cl.containsInt(c))
          cl.addInt(c);
    }
    int[] rs = rl.toIntArray();
    int[] cs = cl.toIntArray();
    Arrays.sort(rs);
    Arrays.sort(cs);
    CalcCellSet gex = editControl.gex;
    CellSetParser parser = new CellSetParser(gex);
    Matrix cells = buildMatrix(rs, cs);
    GV.cellSelection = new CellSelection(cells, rect, editControl.getCellSet());
    // Reverse cross copy is flagged only when every gathered row has the same source row and more
    // than one column is involved.
    int sourceRow = ( (CalcRowCell) editControl.gex.getRowCell(rs[0])).getSourceRow();
    int i = 1;
    boolean bIsSameRowSource = true;
    for (; i < rs.length; i++) {
      if ( ( (CalcRowCell) editControl.gex.getRowCell(rs[i])).getSourceRow() !=
          sourceRow) {
        bIsSameRowSource = false;
        break;
      }
    }
    if (bIsSameRowSource) {
      if (cs.length > 1)
        GV.cellSelection.setReverseCrossCopy(true);
    }
    // For a single column with a common source row, counts runs of consecutive rows sharing a
    // parent row. prePid 0 marks that no row has been seen yet. For example, rows {5,6,9} with
    // parents 4,4,8 give sub counts {2,1}. Runs split at each change, so parents 4,8,4 give
    // {1,1,1}.
    if (cs.length == 1 && bIsSameRowSource) {
      IntArrayList subCountsList = new IntArrayList();
      int prePid = 0;
      int pid = 0;
      int subCounts = 0;
      for (int j = 0; j < rs.length; j++) {
        pid = parser.getParentRow(rs[j]);
        if (prePid != 0) {
          if (pid != prePid) {
            subCountsList.addInt(subCounts);
            subCounts = 0;
          }
        }
        prePid = pid;
        subCounts++;
        if (j == rs.length - 1) {
          subCountsList.addInt(subCounts);
        }
      }
      if (bIsSameRowSource)
        GV.cellSelection.setSubCounts(subCountsList.toIntArray());
    }
    GV.cellSelection.control = editControl;
    ArrayList list = new ArrayList();
    for (int r = rect.getBeginRow();
         r <= rect.getEndRow(); r++)
      if (editControl.isRowVisible(r, true))
        list.add(editControl.gex.getCalcRowCell(r));
    GV.cellSelection.rowHeaderList = list;
    list = new ArrayList();
    for (int c = rect.getBeginCol();
         c <= rect.getEndCol(); c++)
      if (parser.isColVisible(c))
        list.add(editControl.gex.getColCell(c));
    GV.cellSelection.colHeaderList = list;
    GV.cellSelection.setPeerCopy(true);
    GV.cellSelection.setSelectState(selectState);

    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    String str = GMGex.getCellSelectionString(cells, true);
    clip.setContents(new StringSelection(str), null);
    GV.cellSelection.systemClip = str ;
    editControl.resetCellSelection(GV.cellSelection);
    return true;
  }

  /**
   * Fails when the rectangle leaves the band of its first row. Within the band, a visible row
   * whose level differs from the first row's level is accepted only if every column of the
   * rectangle lies in a merged area. Hidden rows are skipped. The message is shown only when it is
   * non-null.
   */
  private boolean checkPeerRect(CellRect rect, GexControl cc,
                                String errormessage) {
    CalcCellSet gex = cc.gex;
    CellSetParser parser = new CellSetParser(gex);
    int r = rect.getBeginRow();
    Band band = gex.getBand(r);
    if (rect.getBeginRow() < band.getStartRow() ||
        rect.getEndRow() > band.getEndRow()) {
      if (errormessage != null) {
        JOptionPane.showMessageDialog(GV.appFrame, errormessage);
      }
      return false;
    }
    int level = gex.getCalcRowCell(r).getLevel();

    for (r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (cc.isRowVisible(r, true)) {
        if (gex.getCalcRowCell(r).getLevel() == level)
          continue;
        boolean b = true;
        for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++)
          if (!parser.inMergedArea(r, c, cc.getMergedAreas())) {
            b = false;
            break;
          }
        if (!b) { //structure different, copy forbidden
          if (errormessage != null)
            JOptionPane.showMessageDialog(GV.appFrame, errormessage);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sizes the matrix by the visible rows and columns only, and returns null if either count is
   * zero. ii and jj advance only for visible entries. For example, with rs {3,4,7} and row 4
   * hidden, row 3 fills matrix row 0 and row 7 fills matrix row 1. Cells are cloned, and a clone
   * inside a merged area loses its expression and value.
   */
  private Matrix buildMatrix(int[] rs, int[] cs) {
    int rc = 0, r = 0, c = 0;
    CalcCellSet gex = editControl.gex;
    CellSetParser parser = new CellSetParser(gex);
    for (int i = 0; i < rs.length; i++)
      if (editControl.isRowVisible(rs[i], true))
        rc++;
    int cc = 0;
    for (int i = 0; i < cs.length; i++)
      if (parser.isColVisible(cs[i]))
        cc++;
    if (rc == 0 || cc == 0)
      return null;
    Matrix cells = new Matrix(rc, cc);
    // ii counts only the visible rows already written into the matrix
    int ii = 0;
    for (int i = 0; i < rs.length; i++) {
      r = rs[i];
      if (!editControl.isRowVisible(r, true))
        continue;
      for (int j = 0, jj = 0; j < cs.length; j++) {
        c = cs[j];
        if (!parser.isColVisible(c))
          continue;
        CalcNormalCell cell = GMGex.cloneCell(editControl.gex.getCalcCell(r, c));
        if (cell == null) {
          cells.set(ii, jj, null);
        } else {

          cells.set(ii, jj, cell);
          if (parser.inMergedArea(r, c, editControl.getMergedAreas())) {
            cell.setExpString(null);
            cell.setRealValue(null);
          }
        }
        jj++;
      }
      ii++;
    }
    return cells;
  }

  public void selectHomocell() {
    selectHomocell(true);
  }

  /**
   * Requires at least one selected rectangle, since getSelectedRect() is dereferenced directly.
   * Every rectangle must lie in the band of the primary row. With emptyexpstr true, a dialog
   * chooses and remembers the direction; otherwise the direction is forced to 2 and the whole
   * range is used.
   */
  public void selectHomocell(boolean emptyexpstr) {

    Vector rects = getSelectedRects();

    int row = getSelectedRect().getBeginRow();

    Band b0 = editControl.gex.getBand(row);

    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if (rect.getBeginRow() < b0.getStartRow() ||
          rect.getEndRow() > b0.getEndRow()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.selectpeer"));
        return;
      }
    }
    CalcCellSet gex = editControl.gex;
    CellSetParser parser = new CellSetParser(gex);
    if (emptyexpstr) {
      DialogForward df = new DialogForward();
      df.setForward(forwardType);
      df.setVisible(true);
      if (df.getOption() != 0)
        return;
      forwardType = df.getForward();
    }
    else {
      forwardType = 2;
    }

    // limit the row range to the band of the work scope, if there is one
    Band wsBand = WorkScopeStruct.getWorkScopeBand(gex, row);
    // The range starts as the whole sheet or the work-scope band, then the direction narrows it.
    // For example, with band 1..20, primary row 8 and direction 0, the range becomes 1..8.
    int m = 1, n = gex.getRowCount();
    if (wsBand != null) {
      m = wsBand.getStartRow();
      n = wsBand.getEndRow();
    }
    switch (forwardType) {
      case 0:
        n = row;
        break;
      case 1:
        m = row;
        break;
    }
    // list receives one Area per visible sibling row in range, spanning the rectangle's columns;
    // the primary row's Area is inserted first so that it becomes the new primary rectangle. list2
    // gathers distinct siblings only for rows already in selectedRows.
    Vector list = new Vector();
    IntArrayList list2 = new IntArrayList();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      for (int j = rect.getBeginRow(); j <= rect.getEndRow(); j++) {
        if (!editControl.isRowVisible(j, true))
          continue;
        int[] returnRows = editControl.gex.getSiblingRows(j);
        if (returnRows != null) {
          if (selectedRows.contains(new Integer(j)))
            for (int rt = 0; rt < returnRows.length; rt++) {
              if (editControl.isRowVisible(returnRows[rt], true) &&
                  (returnRows[rt] >= m &&
                   returnRows[rt] <= n) &&
                  !list2.containsInt(returnRows[rt])) {
                list2.addInt(returnRows[rt]);
              }
            }
          for (int rt = 0; rt < returnRows.length; rt++) {
            if (editControl.isRowVisible(returnRows[rt], true) &&
                (returnRows[rt] >= m && returnRows[rt] <= n)) {
              if (returnRows[rt] == row) {
                list.add(0,
                         new Area(returnRows[rt], rect.getBeginCol(),
                                  returnRows[rt], rect.getEndCol()));
              }
              else
                list.add(new Area(returnRows[rt], rect.getBeginCol(),
                                  returnRows[rt], rect.getEndCol()));
            }
          }

        }
      }
    }
    applySelection(list, list2, false);
  }

  /**
   * Replaces the control's areas and selectedRects together and puts the active cell at the
   * primary rectangle's top-left corner, or null when the list is empty. selectedRows is rebuilt
   * from list2 only when selectState is 3. The view scrolls only when selectActiveCell is true,
   * and the sheet refresh runs in every case.
   */
  private void applySelection(Vector list, IntArrayList list2,
                              boolean selectActiveCell) {
    editControl.setSelectedAreas(list);
    selectedRects.clear();
    for (int i = 0; i < list.size(); i++)
      selectedRects.add(new CellRect((Area) list.get(i)));
    CellRect a1 = getSelectedRect();
    if (a1 == null)
      editControl.m_activeCell = null;
    else
      editControl.m_activeCell = new CellLocation(a1.getBeginRow(),
          a1.getBeginCol());
    selectedRows.clear();
    if (selectState == 3) {
      int[] rows = list2.toIntArray();
      for (int i = 0; i < rows.length; i++)
        selectedRows.add(new Integer(rows[i]));
    }
    editControl.repaint();
    if (selectActiveCell && list != null && !list.isEmpty())
      editControl.scrollToArea( (Area) list.get(0));

        ((SheetGex)GVGex.appSheet).refresh();
  }

  protected final byte modeNone = 0;
  protected final byte modeFirst = 1;
  protected final byte modeSecond = 2;
  private transient boolean updating = false;
  private transient int counter = 0;

  /**
   * Resolved once at construction from the shared MessageManager, like the other message fields.
   */
  private final String str40 = mm.getMessage("gexeditor.copyalign");

  private transient Table cachedTable1 = null;
  private transient String cachedName = null;
  private transient String cachedTitle = "";
  private transient String defaultOption = "1";

}
