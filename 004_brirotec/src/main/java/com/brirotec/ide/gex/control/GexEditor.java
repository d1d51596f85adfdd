/*
 * Turns designer actions on a calculated cell-set grid into undoable commands and keeps the
 * editor's selection state. The constructor builds an EditControl, registers a GexControlListener
 * on it, passes the Context through, and creates the UndoManager. Most actions read the selection
 * from selectedRects, selectedRows, selectedCols and selectState, then build AtomicCell or
 * AtomicGex commands. Those commands go through executeCmd to the UndoManager. Copy stores its
 * result in the shared GV.cellSelection, and the paste methods read it back. Dialog-driven actions
 * keep their last options in fields, which become the defaults the next time the dialog opens.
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
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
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
import com.brirotec.ide.gex.dialog.DialogWorkScope;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JOptionPane;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.IByteMap;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.gex.AtomicGex;
import java.util.HashMap;
import java.util.Map;
import com.brirotec.cellset.datacalc.BandStruct;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.common.ByteMap;
import com.brirotec.ide.gex.dialog.DialogColProperty;
import com.brirotec.ide.gex.dialog.DialogRowProperty;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import com.brirotec.cellset.INormalCell;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.gex.dialog.DialogCellProperty;
import com.brirotec.ide.gex.dialog.DialogSearch;
import com.brirotec.ide.gex.dialog.DialogForward;
import com.brirotec.app.common.Section;
import com.brirotec.ide.gex.dialog.DialogCalcExpand;
import com.brirotec.ide.gex.dialog.DialogLocate;
import com.brirotec.common.Escape;
import com.brirotec.ide.gex.GEX;
import com.brirotec.ide.gex.dialog.DialogAlign;
import com.brirotec.ide.gex.dialog.DialogCalcDistinct;
import com.brirotec.ide.gex.dialog.DialogCalcFilter;
import com.brirotec.ide.gex.dialog.DialogCalcGroup;
import com.brirotec.ide.gex.dialog.DialogCalcJoin;
import com.brirotec.ide.gex.dialog.DialogCalcSort;
import com.brirotec.util.Variant;
import java.util.Locale;
import javax.swing.SwingUtilities;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.dialog.DialogCalcUnion;
import java.awt.Cursor;
import java.awt.Rectangle;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class GexEditor{

  /**
   * Message shown when a selection spans more than one band or mixes row levels. It is used by
   * copyHomocell, homocellMove and getHomocopySelection.
   */
  private final String PASTE_SAME_LEVEL_BAND = IdeGexMessage.get().getMessage("gexeditor.pastesame");

  /**
   * Read once by resetActiveCell, which passes it to setActiveCell and then sets it back to 0.
   * setScrollMode arms it for the next reset.
   */
  private byte scrollMode = 0; //光标滚动模式， 0 - 不滚动, 1 - 自动完成滚动, 2 - 保持相对位置 3 MouseWheel

  // 设计器表格控件
  private EditControl control;

  /** 操作管理器 */
  public UndoManager undoManager;

  /**
   * Only one listener is held, so addGexListener replaces any earlier listener instead of adding
   * another.
   */
  private IEditorListener listener;

  /**
   * 选择状态.
   * 0：cancel, 1：select by mouse, 2：select by cursor_shift, 3：ctrl select,
   * 4: shift select
   */
  public byte selectState = 0;

  /**
   * 是否有数据修改
   */
  private boolean isDataChanged = false;

  /**
   * 已经选择的区域列表，不允许有交叉区域出现. 这个区域是从上到下，从左到右排列
   */
  public Vector selectedRects = new Vector();

  /**
   * 已选择的列.
   */
  public Vector selectedCols = new Vector();

  /**
   * 已选择的行.
   */
  public Vector selectedRows = new Vector();

  /**
   * Resource lookup for every dialog text this class shows.
   */
  private MessageManager mm = IdeGexMessage.get();

  /**
   * Kept so cellProperty can hand the same Context to DialogCellProperty; setContext also pushes
   * it into the control.
   */
  private Context context;

  /**
   * Registered on the control in the constructor; dialogEditGraph also calls it directly to open
   * graph editing.
   */
  GexControlListener gcl;

  public GexEditor(Context context) {
    // 设置表格控件
    int rowCount = 3;
    // The grid starts with 3 rows and the configured column count. It must exist before setContext
    // and the UndoManager, because both use it.
    control = new EditControl(rowCount, ConfigOptions.iColCount, true);
    control.draw();

    // The listener keeps a reference to this editor, so it is created after the control and
    // attached straight away.
    gcl = new GexControlListener(this);
    control.addEditorListener(gcl);

    this.setContext(context);

    // The UndoManager is built after the context is set, so the commands it later runs see a fully
    // wired control.
    undoManager = new UndoManager(this);
    // 是否可以编辑
    control.getContentPanel().setEditable(GMGex.isIdeEnabled());
  }

  public void setDataChanged(boolean isDataChanged) {
    // Every change of the flag also enables or disables the save action, so the two stay in step.
    this.isDataChanged = isDataChanged;
    GMGex.enableSave(isDataChanged);
  }

  
  /**
   * 弹出图形编辑
   */
  public boolean dialogEditGraph() {
    // Returns false when no graph is active, so callers can tell that no editor was opened.
    if (control.getActiveGraph() == null) {
      return false;
    }
    gcl.graphEdit(control.getActiveGraph());
    return true;
  }

  /**
   * 是否有数据修改
   */
  public boolean isDataChanged() {
    return isDataChanged;
  }

  public void setContext(Context context) {
    // Stored here and in the control, so dialogs and cell rendering share the same Context.
    this.context = context;
    control.setContext(context);
  }


  public boolean setCellSet(CalcCellSet cellSet) throws Exception {
    // Any failure in loading the cell set is thrown to the caller. Otherwise the method returns
    // true after the row heights are recomputed for the new content.
    control.setCellSet(cellSet);
    control.getContentPanel().resetRow10000Height();
    return true;
  }

  public void addGexListener(IEditorListener listener) {
    // Overwrites the previous listener; passing null removes it.
    this.listener = listener;
  }

  public IEditorListener getGexListener() {
    return listener;
  }

  public GexControl getComponent() {
    // Returns the same EditControl as getEditControl; both accessors exist for different callers.
    return control;
  }

  public GexControl getEditControl() {
    return control;
  }

  /**
   * 按当前显示格重新定位活动格
   */
  public void resetActiveCell() {
    // Realigns the active cell with the display cell, which is the first non-null cell of the
    // first selected rectangle. The active cell is also cleared when that cell's row or column is
    // hidden.
    CalcNormalCell cell = getDisplayCell();
    if (cell != null) {
      int row = cell.getRow();
      int col = cell.getCol();
      int rc = control.gex.getRowCount();
      int cc = control.gex.getColCount();
      // A display cell whose row or column is beyond the current counts, for example after rows
      // were removed, leaves the active cell unchanged.
      if (cell == null || row > rc || col > cc)
        return;
      CalcNormalCell cellNew = control.gex.getCalcCell(row, col);
      CellLocation pos = control.getActiveCell();
      // The cell is compared by identity because the grid may hold a different object at the same
      // position after a rebuild. A position mismatch also triggers the move.
      if (cellNew != cell || pos == null || pos.getRow() != cellNew.getRow()
          || pos.getCol() != cellNew.getCol()) {
        this.control.setActiveCell(new CellLocation(cell.getRow(), cell.getCol()),
                                   false, true, scrollMode);
        // The scroll mode applies to one repositioning only; later resets do not scroll unless
        // setScrollMode is called again.
        scrollMode = 0;
      }
      // 行或列不可见时取消活动格
      if (!control.isRowVisible(row)
          || !((CalcColCell) control.gex.getColCell(col)).isVisible()) {
        // A hidden row or column cannot hold the active cell, so it is cleared here even when it
        // was just set above.
        this.control.setActiveCell(null, false);
      }


    }

  }

  /**
   * 根据各行的类型和页眉、页脚位置，重新设置各行的分页属性
   *
   */
  public void resetPageBreak() {
    // Rewrites property 3 of each row, the page-break setting named in the Javadoc, from its type
    // and from the header and footer rows. All changes go into one command batch. With header row
    // 2 and footer row 10, a type-1 row at 5 gets 0 and one at 12 gets 2. A type-2 row at 1 gets 1
    // and one at 5 gets 0.
    CalcCellSet cellSet = control.gex;
    CellSetParser parser = new CellSetParser(cellSet);
    int rowCount = cellSet.getRowCount();
    int headRow = parser.getRowHeader();
    int footRow = parser.getRowFooter();
    CalcRowCell rc;
    Vector cmds = new Vector();
    AtomicCell cmd;

    // Rows that match a case get a command whether or not their current value already equals the
    // new one.
    for (int row = 1; row <= rowCount; row++) {
      rc = cellSet.getCalcRowCell(row);
      if (row > headRow && rc.getType() == 1) {
        cmd = new AtomicCell(control, rc);
        cmd.setProperty((byte) 3);
        cmd.setValue(row < footRow ? new Byte((byte) 0) : new Byte((byte) 2));
        cmds.add(cmd);
      }
      else if (row < footRow && rc.getType() == 2) {
        cmd = new AtomicCell(control, rc);
        cmd.setProperty((byte) 3);
        cmd.setValue(row > headRow ? new Byte((byte) 0) : new Byte((byte) 1));
        cmds.add(cmd);
      }
      else if (rc.getLevel() != 0 && rc.getType() != 0) {
        cmd = new AtomicCell(control, rc);
        cmd.setProperty((byte) 3);
        cmd.setValue(new Byte((byte) 0));
        cmds.add(cmd);
      }
    }

    // When no row matched, nothing is sent to the undo manager.
    if (!cmds.isEmpty()) {
      executeCmd(cmds);
    }

  }

  public void redrawRowHeader() {
    // Repaints only the row header, for changes that affect it alone, such as the work scope.
    control.getRowHeader().updateUI();
  }

  /**
   * 重置行可见性、行高、工作范围、选区、分页和合并区域
   */
  public void resetEditor() {
    // The order matters. Visibility comes before heights, and heights before revalidation. The
    // selection is restored before resetActiveCell, which reads the first selected rectangle.
    // resetPageBreak runs its commands through executeCmd.
    control.resetRowVisible();
    control.resetTotalRowHeight();
    control.getContentPanel().resetRow10000Height();
    control.getContentPanel().revalidate();
    WorkScopeStruct.resetWorkScope(control);
    // Scrolling is off here so that a rebuild does not move the viewport.
    resetSelectedAreas(false);
    redrawRowHeader();
    this.resetPageBreak();
    control.resetMergedAreas();
    resetActiveCell();
  }

  /**
   * 取第一个选区的 CR 对象
   */
  public CellRect getSelectedRect() {
    // Returns the live first CellRect, not a copy, or null when nothing is selected. Callers that
    // resize it change the selection itself.
    if (selectedRects == null || selectedRects.isEmpty())
      return null;
    return (CellRect) selectedRects.get(0);
  }

  /**
   * 获取全部的选区对象
   */
  public Vector getSelectedRects() {
    // Returns the live vector. Code that changes the selection while walking it must copy it
    // first, as merge does.
    return selectedRects;
  }

  public boolean isNothingSelected() {
    return selectedRects.isEmpty();
  }

  private boolean isMultiRectSelected() {
    // More than one rectangle is selected. Cut, paste and most structural actions refuse in this
    // case.
    if (selectedRects.size() > 1) {
      return true;
    }
    return false;
  }  

  public boolean executeCmd(Vector cmds) {
    // Always returns true; whether the commands succeeded is not reported through this value.
    undoManager.doing(cmds);
    return true;
  }

  public boolean executeCmd(IAtomicCmd aCell) {
    // Single-command form of executeCmd; it also always returns true.
    undoManager.doing(aCell);
    return true;
  }

  public boolean canUndo() {
    return undoManager.canUndo();
  }

  public boolean undo() {
    // Returns false without doing anything when the history has nothing to undo.
    if (undoManager.canUndo()) {
      undoManager.undo();
      return true;
    } else {
      return false;
    }

  }

  public boolean canRedo() {
    return undoManager.canRedo();
  }

  public boolean redo() {
    // Returns false without doing anything when there is nothing to redo.
    if (undoManager.canRedo()) {
      undoManager.redo();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Last work-scope type chosen; used as the dialog's preset the next time it opens.
   */
  private byte wsType = 0; //最后一次选择的模式

  /**
   * 弹出工作范围对话框，设置工作范围
   */
  public void setWorkScope() {
    // 弹出面板
    DialogWorkScope dws = new DialogWorkScope();
    // Opens the dialog on the last chosen type. Cancelling leaves both wsType and the work scope
    // unchanged.
    dws.setType(wsType);
    dws.setVisible(true);
    if(dws.getOption() != JOptionPane.OK_OPTION)
      return;
    // 选择的工作范围类型
    wsType = dws.getWSType();
    CellRect rect = null;
    // Type 2 takes its range from the selection. It needs exactly one selected rectangle; other
    // types pass a null rect.
    if (wsType == 2) {
      // 获得已经选中的区域
      rect = getSelectedRect();
      if (rect == null)
        return;
      if (this.isMultiRectSelected()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm
                                      .getMessage("gexeditor.setpr"));
        return;
      }
    }

    // Applied directly instead of through executeCmd, so it is not undone; the grid and row header
    // are repainted by hand.
    WorkScopeStruct.setWorkScope(wsType, control, rect);
    control.repaint();
    redrawRowHeader();
  }

  /**
   * 查找和选中选择同行所形成的同序列
   * forward 选择相邻的前一个，还是后一个，还是全部.
   * 0 - 前一个，1 - 后一个，其他 - 全部
   */
  public void selectHomocell(short forward) {
    // Every selected rectangle must lie inside the band of the first rectangle's start row;
    // otherwise a message is shown and nothing changes.
    Vector rects = this.getSelectedRects();
    int row = this.getSelectedRect().getBeginRow();
    // 检查所选是否都在第一选区所属的分区内
    Band band = control.gex.getBand(row);
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if (rect.getBeginRow() < band.getStartRow() || rect.getEndRow() > band.getEndRow()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.selectpeer"));
        return;
      }
    }

    new CellSetParser(control.gex);
    // The search range is the work-scope band of the anchor row, or the whole sheet when it has
    // none.
    Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
    int br = 1;
    int er = control.gex.getRowCount();
    if (optBand != null) {
      br = optBand.getStartRow();
      er = optBand.getEndRow();
    }
    // forward 0 keeps rows up to the anchor, forward 1 keeps rows from the anchor on, and any
    // other value keeps the whole range. With a work scope of rows 3 to 20 and anchor 8, forward 0
    // searches rows 3 to 8.
    switch (forward) {
      case 0:
        er = row;
        break;
      case 1:
        br = row;
        break;
      default:
        break;
    }
    Vector areas = new Vector();
    IntArrayList newSelectedRows = new IntArrayList();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
        //取当前行的同序列
        if (control.isRowVisible(r, true)) {
          int []sibRows = control.gex.getSiblingRows(r);
          // A row with no sibling list, for example a row outside any group, adds no areas.
          if (sibRows == null) continue;

          //若当前行已选中，则其同序行也加入行选择
          if(selectedRows.contains(new Integer(r))) {
            for (int j = 0; j < sibRows.length; j++) {
              if (!control.isRowVisible(sibRows[j], true)) continue; //避开被过滤掉的行
              if(sibRows[j] >= br && sibRows[j] <= er) {
                if(!newSelectedRows.containsInt(sibRows[j])) newSelectedRows.addInt(sibRows[j]);
              }                
            }              
          }  
          //第一选区所在行的同序区域放在最前面
          for (int j = 0; j < sibRows.length; j++) {
            if (!control.isRowVisible(sibRows[j], true)) continue; //避开被过滤掉的行
            if(sibRows[j] >= br && sibRows[j] <= er) {
              // An area on the anchor row is inserted at the front, so selectAreas makes it the
              // first rectangle and its top-left the active cell. Every other sibling keeps the
              // selected column span.
              if (sibRows[j] == row)
                areas.add(0,new Area(sibRows[j], rect.getBeginCol(), sibRows[j],
                                  rect.getEndCol()));
              else
                areas.add(new Area(sibRows[j], rect.getBeginCol(), sibRows[j],
                                  rect.getEndCol()));
            }
          }
        }
      }
    }
    // 设置新的选择
    selectAreas(areas, newSelectedRows, false);
  }
  
  //选择由areas定义的区域，并且将行区域加入到行选择
  private void selectAreas( Vector areas, IntArrayList selectedRows, boolean scrollToVisible ){
    // The control's areas and this editor's selectedRects are rebuilt from the same list so that
    // both agree. The active cell becomes the top-left of the first area, or null when the list is
    // empty.
    control.setSelectedAreas(areas);

    // 修改selectedRects
    selectedRects.clear();
    for( int i = 0; i < areas.size(); i++ )
      selectedRects.add( new CellRect( (Area)areas.get( i ) ) );

    // 修改gex.m_activeCell
    CellRect rect = getSelectedRect();
    if( rect == null )
      control.m_activeCell = null;
    else
      control.m_activeCell = new CellLocation( rect.getBeginRow(),rect.getBeginCol() );

    
    // The row list is always emptied, even when areas is empty, and refilled only in select state
    // 3.
    this.selectedRows.clear();    
    if (this.selectState == 3) {
        this.selectedRows.addAll(selectedRows); 
    }

    control.repaint();
    // 滚动到选取行
    if( scrollToVisible && areas != null && !areas.isEmpty() ){
      // Only the first area is scrolled into view; it is the anchor that selectHomocell puts
      // first.
      control.scrollToArea( (Area)areas.get( 0 ) );
    }
    ( (SheetGex)GVGex.appSheet ).refresh();
  }

  /**
   * 剪切
   *
   */
  public boolean cut() {
    // A cut is a copy with the cut flag set; the cells are moved only when the paste command runs.
    return copy(true);
  }

  // 复制
  public boolean copy() {
    return copy(false);
  }

  /**
   * 根据是否剪切完成复制和剪切功能
   * @param isCut boolean
   * @return boolean
   */
  private boolean copy(boolean isCut) {
    // Returns false on an empty selection. With several rectangles, a cut is refused, while a copy
    // becomes a sibling-row copy that keeps the current selection.
    if (this.isNothingSelected())
      return false;
    // 多区域
    if (this.isMultiRectSelected()) {
      if(isCut){ // 剪切不允许多选
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
          "gexeditor.cantmulticopy"));
        return false;
      }
      else{ // 单纯复制，为了方便用户，自动按照同序列选择
        return this.copyHomocell(false);
      }
    }
    // 获得已经选中的区域
    CellRect rect = getSelectedRect();
    // A single rectangle is copied as it is, and the method then reports success.
    copyCellRect(rect, isCut);
    return true;
  }

  private void copyCellRect(CellRect rect,boolean isCut){
    // 取起点单元, 从起点单元开始复制，此种方式用于直接编辑和当前表格以外的粘接
    // 同表内部同序列等同复制和剪切的，不用此法
    CellSetParser parser = new CellSetParser(control.gex);
    // The matrix holds the rectangle's cells. It and the source cell set are stored in the shared
    // GV.cellSelection, which every paste path reads.
    Matrix matrix = GMGex.getMatrixCells(control, rect);
    GV.cellSelection = new CellSelection(matrix, rect, control.getCellSet());
    GV.cellSelection.control = control;
    ArrayList headers = new ArrayList();
    // Header lists contain only visible rows and columns, in order. The rectangle's bounds still
    // include hidden ones.
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (control.isRowVisible(r,true))
        headers.add(control.gex.getCalcRowCell(r));
    }
    GV.cellSelection.rowHeaderList = headers;

    headers = new ArrayList();
    for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
      if (parser.isColVisible(c))
        headers.add(control.gex.getColCell(c));
    }
    GV.cellSelection.colHeaderList = headers;
    GV.cellSelection.setSelectState(selectState);

    Clipboard cb;
    try {
      // In a headless environment there is no system clipboard. The internal selection is still
      // stored, but no text goes out.
      cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    catch (HeadlessException e) {
      cb = null;
    }

    // 把选区的文本写入系统剪贴板
    String strCS = GMGex.getCellSelectionString(matrix, true);
    if (cb != null)
      cb.setContents(new StringSelection(strCS), null);

    // paste later compares this string with the clipboard. A match means the clipboard still holds
    // this copy, so the cell-level paste is used.
    GV.cellSelection.systemClip = strCS;
    if(isCut) GV.cellSelection.setCutStatus();
    // Shows the copied region on the control, and the cut flag changes how it is shown or later
    // moved.
    control.resetCellSelection(GV.cellSelection);
    
  }

  
  public boolean copyHomocell(){
    // The public form first widens the selection to all sibling rows, then copies.
    return copyHomocell(true);
  }
  /**
   * 按照同序列来复制,selectCell = 选中所有同序列单元格
   * 首先检查所选是否为同序列(一级或是和名称分组的二级同序列)
   * 实现：当所选的为二级序列时，有可能是分割了几个（一）级序列分组，要将所有（一）级序列中相同的项目都选中，
   * 已通过设置所选区域为一级序列起始行的模式来完成，其他的序列处理同上
   *
   * @param selectCell 是否选择相邻区域
   * @return boolean
   */
  private boolean copyHomocell(boolean selectCell){
    // 所选可能为多区域，但是必须在同一个分区之内，同序列之间
    // 并且层相同
    if(this.isNothingSelected()) return false;
    // Each rectangle must pass checkSameBandLevel; the first failure shows the shared message and
    // returns false.
    Vector rects = getSelectedRects();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if(this.checkSameBandLevel(rect,control,this.PASTE_SAME_LEVEL_BAND) == false)
        return false;
    }
    // 是否选择同序列的其他单元格 - 常用设计选择模式
    CellRect rect = getSelectedRect();
    // rects is the live selectedRects vector, so after selectHomocell the loops below see the
    // widened selection. rect still holds the first rectangle from before.
    if(selectCell)
      selectHomocell((short) 2);

    CellSetParser parser = new CellSetParser(control.gex);

    //所选的所有单元格按照行聚集，排好序
    IntArrayList rows = new IntArrayList();
    IntArrayList cols = new IntArrayList();

    for (int i = 0; i < rects.size(); i++) {
      CellRect r2 = (CellRect) rects.get(i);
      for (int r = r2.getBeginRow(); r <= r2.getEndRow(); r++) {
        if (control.isRowVisible(r) && !rows.containsInt(r))
          rows.addInt(r);
      }
      for (int c = r2.getBeginCol(); c <= r2.getEndCol(); c++) {
        if (parser.isColVisible(c) && !cols.containsInt(c))
          cols.addInt(c);
      }
    }

    int[] rectRows = rows.toIntArray();
    int[] rectCols = cols.toIntArray();
    Arrays.sort(rectRows);
    Arrays.sort(rectCols);

    // 获得这些格所在区域的矩阵
    Matrix matrix = getRectMatrix(control, control.gex, rectRows, rectCols);
    GV.cellSelection = new CellSelection(matrix,rect, control.getCellSet());

    // 判断是否为交叉复制，需要通知单元格选择
    // 按照选中的行，看是否源行号都相同
    int sr = ( (CalcRowCell) control.gex.getRowCell(rectRows[0])).getSourceRow();
    boolean crossCopy = true;
    for (int i = 0; i < rectRows.length; i++) {
      int srTmp = ( (CalcRowCell) control.gex.getRowCell(rectRows[i])).
          getSourceRow();
      if (srTmp != sr) {
        crossCopy = false;
        break;
      }
    }

    // 获得子级数
    if (crossCopy && rectCols.length > 1) {
      GV.cellSelection.setReverseCrossCopy(true);
    }
    // For a single-column cross copy, consecutive rows are counted per parent row. Rows whose
    // parents are 5, 5, 5, 12, 12 give subCounts [3,2]. crossPaste turns each group into a row of
    // its own.
    if (rectCols.length == 1 && crossCopy) {
      IntArrayList subCount = new IntArrayList();
      int preParent = 0;
      int activeParent = 0;
      int count = 0;
      for (int i = 0; i < rectRows.length; i++) {
        activeParent = parser.getParentRow(rectRows[i]);

        // 父行改变时，记下前一组的行数
        if (preParent != 0 && activeParent != preParent) {
          subCount.addInt(count);
          count = 0;
        }
        preParent = activeParent;
        count++;
        // 最后一行，记下最后一组的行数
        if (i == rectRows.length - 1) {
          subCount.addInt(count);
        }
      }
      if (crossCopy) {
        GV.cellSelection.setSubCounts(subCount.toIntArray());
      }
    }

    GV.cellSelection.control = control;
    ArrayList headers = new ArrayList();
    // The header lists cover only the first rectangle from before any widening, not the whole
    // union.
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (control.isRowVisible(r,true))
        headers.add(control.gex.getCalcRowCell(r));
    }
    GV.cellSelection.rowHeaderList = headers;

    headers = new ArrayList();
    for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
      if (parser.isColVisible(c))
        headers.add(control.gex.getColCell(c));
    }
    GV.cellSelection.colHeaderList = headers;
    // Marks the selection as a sibling-row copy. paste then refuses it with a message pointing to
    // the sibling paste.
    GV.cellSelection.setPeerCopy(true);
    GV.cellSelection.setSelectState(selectState);
    Clipboard cb;
    try {
      cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    catch (HeadlessException e) {
      cb = null;
    }

    // 把选区的文本写入系统剪贴板
    String strCS = GMGex.getCellSelectionString(matrix, true);
    if (cb != null)
      cb.setContents(new StringSelection(strCS), null);

    GV.cellSelection.systemClip = strCS;

    // The copy succeeds even when it is not a cross copy; only the extra flags differ.
    control.resetCellSelection(GV.cellSelection);

    return true;
  }

  /**
   * 检查rect区域是否在同一分区内，且各可见行层次相同（层次不同的行须整行处于合并区域内）
   * @param rect 要检查的区域
   * @param control 表格控件
   * @param errorMsg 检查失败时提示的信息，为空时不提示
   * @return boolean
   */
  private boolean checkSameBandLevel(CellRect rect,GexControl control,String errorMsg)  {
    // Returns true when rect lies inside the band of its start row and every visible row has the
    // start row's level. A row at another level is still accepted if every cell across the
    // rectangle's columns is in a merged area. A null errorMsg makes the check silent, which
    // pasteCell relies on.
    CalcCellSet cellSet = control.gex;
    CellSetParser parser = new CellSetParser(cellSet);
    int row;
    Band band;
      //所选的必须在一个分区内
      row = rect.getBeginRow();
      band = cellSet.getBand(row);
      if (rect.getBeginRow() < band.getStartRow() ||
        rect.getEndRow() > band.getEndRow()) {
        if (errorMsg != null)
          JOptionPane.showMessageDialog(GV.appFrame, errorMsg);
        return false;
      }
      //按照行检查层次是否相同
      int level = cellSet.getCalcRowCell(row).getLevel();
      for (int i = rect.getBeginRow(); i <= rect.getEndRow(); i++) {
        if (!control.isRowVisible(i, true)) continue;
        if (cellSet.getCalcRowCell(i).getLevel() !=
            level) {
          // check each col
          boolean allMerged = true;
          // One cell outside a merged area is enough to reject the row.
          for (int col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
            if (!parser.inMergedArea(i, col, control.getMergedAreas())) {
              allMerged = false;
              break;
            }
          }
          if (!allMerged) {
            if (errorMsg != null) {
              JOptionPane.showMessageDialog(GV.appFrame, errorMsg);
            }
            return false;
          }
        }
      }
    return true;
  }

  /**
   * 获得指定行列list，构成的矩阵。
   * @param control 表格控件
   * @param cellSet 区域i内的表格数据源
   * @param rows rect在此数据源内的行
   * @param cols rect在此数据源内的列
   * @return 返回此矩阵
   */
  private Matrix getRectMatrix(GexControl control,CalcCellSet cellSet, int[] rows, int[] cols) {
    // Returns null when every listed row or every listed column is hidden. Otherwise the matrix is
    // sized by the visible counts, so its indexes are dense even when the lists have gaps.
    CalcNormalCell nc;
    int rowSize = 0;
    CellSetParser parser = new CellSetParser(cellSet);
    for (int i = 0; i < rows.length; i++) {
      // Callers may already have filtered the rows, but the count is checked again here so the
      // matrix size always matches the fill loop below.
      if (control.isRowVisible(rows[i], true)) //排除隐藏行
        rowSize++;
    }
    int colSize = 0;
    for (int i = 0; i < cols.length; i++) {
      if (parser.isColVisible(cols[i]))
        colSize++;
    }
    if (rowSize == 0 || colSize == 0) return null; //选择区全部隐藏
    Matrix m = new Matrix(rowSize, colSize);
    int row;
    int col;
    CalcNormalCell temp;
    int rs = 0;
    for (int i = 0; i < rows.length; i++) {
      row = rows[i];
      if (!control.isRowVisible( row, true )) continue;
      int cs = 0;
      for (int j = 0; j < cols.length; j++) {
        col = cols[j];
        if (!parser.isColVisible(col)) continue;
        temp = cellSet.getCalcCell(row, col);
        // Each slot stores what GMGex.cloneCell returns for the grid cell; a null result leaves
        // the slot null.
        nc = GMGex.cloneCell(temp);
        if (nc == null)
          m.set(rs, cs, null);
        else {
          m.set(rs, cs, nc);

          // Cells inside a merged area keep their other properties in the copy but lose their
          // expression and value.
          if (parser.inMergedArea(row, col, control.getMergedAreas())) {
            nc.setExpString(null);
            nc.setRealValue(null);
          }
        }
        cs++;
      }
      rs++;
    }
    return m;
  }


  
  /**
   * 粘贴
   */
  public boolean paste() {
    // Paste targets must be a single rectangle; a multi-selection is refused before the clipboard
    // is read.
    if (isMultiRectSelected()) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
          "gexeditor.cantmulticopy"));
      return false;
    }

    //只有当系统剪贴板内容与本程序复制的内容一致时，才采用内部的单元格粘贴
    if (GVGex.cellSelection != null &&
        GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
      Object clip = GVGex.cellSelection.systemClip;

      // The cell-level paste is used only when the clipboard text still equals what this program
      // wrote at copy time. Any outside copy since then falls through to the text paste.
      if (clip.equals(GM.clipBoard())) {
        // A sibling-row copy cannot be pasted this way; the user is told to use the sibling paste
        // instead.
        if (GVGex.cellSelection.isPeerCopy()) {
          JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantpastehomocopy"));
          return false;
        }
        return pasteCell();
      }
    }

    return pasteSystem();

  }


/**
 * Gex设计器的报表编辑器,为操作提供入口
 *
 */
	
	
	
	

	/**系统剪切板复制格式的粘贴*/
	private boolean pasteSystem() {
		// Pastes the clipboard text as values and expressions. An empty or invalid string returns
		// false without any command.
		String data = com.brirotec.ide.common.GM.clipBoard();
		if (!com.brirotec.common.StringUtils.isValidString(data))
			return false;
		
		// The text is split into a matrix whose size drives the target range below.
		Matrix matrix = GMGex.string2Matrix(data, true);
		int rowCount = matrix.getRowSize();
		int colCount = matrix.getColSize();
		
		CellRect rect = getSelectedRect();
		
		boolean pasteAll = false;
		// A one-cell target, or a single selected row in state 3 or a single column in state 4,
		// grows to the size of the clipboard matrix. Any larger selection is filled to its own
		// bounds.
		if(rect.getEndRow() == rect.getBeginRow() &&
				rect.getBeginCol() == rect.getEndCol()){
			pasteAll = true;
		}else if(selectState == 3 && selectedRows.size() == 1 ||
				selectState == 4 && selectedCols.size() == 1){
			pasteAll = true;
		}
		
		CellSetParser parser = new CellSetParser(control.gex);
		
		int endRow = rect.getEndRow();
		int endCol = rect.getEndCol();
		
		//多选一格或行列方式,（处理）全选(进行计算定位)
		if(pasteAll){
			endRow = control.gex.getRowCount();
			int rc = 0;
			// Only visible rows count toward the matrix height. Pasting 3 rows at row 4 with row 5
			// hidden ends at row 7. If the sheet runs out first, endRow stays at the last row.
			for (int r = rect.getBeginRow(); r <= control.gex.getRowCount(); r++) {
				if (control.isRowVisible(r)){
					rc++;
				}
				if(rc >= matrix.getRowSize()){
					endRow = r;
					break;
				}
			}
			
			endCol = control.gex.getColCount();
			int cc = 0;
			// Columns are extended the same way, skipping hidden columns, and capped at the last
			// column.
			for (int c = rect.getBeginCol(); c <= control.gex.getColCount(); c++) {
				if (parser.isColVisible(c)){
					cc ++;
				}
				if(cc >= matrix.getColSize()){
					endCol = c;
					break;
				}
			}
		}
		int rn = -1;
		int startRow = rect.getBeginRow();
		Vector cmds = new Vector();
		// Hidden rows and columns are skipped, so pasted values land only on visible cells, in
		// order.
		for (int row = startRow; row <= endRow && row<=parser.getRowCount(); row++) {
			if (!control.isRowVisible(row, false))
				continue;
			
			rn++;
			
			int cn = -1;
			for (int col = rect.getBeginCol(); col <= endCol && col <= parser.getColCount(); col++) {
				if (!parser.isColVisible(col))
					continue;
				cn ++;
				
				CalcNormalCell cell = parser.getCell(row, col);

				// Indexes wrap around the matrix, so a small clipboard is repeated across a larger
				// target. A 2 by 2 matrix pasted over 3 rows uses matrix rows 0, 1, 0.
				Object val = matrix.get(rn % rowCount, cn % colCount);
				
				AtomicGex cmd = new AtomicGex(control);
				HashMap map = new HashMap();
				map.put("CELL", cell);
				// A string starting with = becomes an expression command without the leading =.
				// Everything else, null included, becomes a value command.
				if (val == null || !(val instanceof String) || !((String) val).startsWith("="))
				{
					cmd.setType(AtomicGex.CELL_VALUE);
					map.put("VALUE", val);
				}
				else
				{
					cmd.setType(AtomicGex.CELL_EXP);
					map.put("EXP", ((String) val).substring(1));
				}
				cmd.setValue(map);
				cmds.add(cmd);
			}
		}
		
		// All cell commands run as one batch, so a single undo reverses the whole paste.
		return executeCmd(cmds);
	}
	
	/**
	 * Shown when a merged area from the copy cannot be rebuilt at the paste target.
	 */
	private final String mergeError = mm.getMessage("gexeditor.mergeerror");
	public static final byte CLEAR = 0;
	/**
	 * clearType values for clear. CLEAR_EXP clears expressions; CLEAR_VAL clears values, or
	 * deletes the active graph when one is selected.
	 */
	public static final byte CLEAR_EXP = 1;
	public static final byte CLEAR_VAL = 2;
	
	/**同一进程内复制的单元格的粘贴*/
	private boolean pasteCell() {
		// Pastes cells copied in this process. Two parsers are needed, one for the target sheet
		// and one for the sheet the copy came from.
		CellSetParser parser = new CellSetParser(control.getCellSet());
		CellSetParser srcParser = new CellSetParser((CalcCellSet) GV.cellSelection.srcCellSet);
		
		// Unless the source was a column selection (state 4), it must pass the silent band and
		// level check. Otherwise the shared selection is dropped and the clipboard text is pasted
		// instead.
		if (GV.cellSelection.selectState != 4
				&& !checkSameBandLevel(GV.cellSelection.rect, (GexControl) GV.cellSelection.control, null)) {
			//源选区不在同一层时,按系统剪切板的内容粘贴
			GV.cellSelection = null;
			return pasteSystem();
		}
		
		Area area = GV.cellSelection.getSelectArea();
		CellRect targetRect = getSelectedRect();
		// targetRect is the live first selected rectangle, so resizing it to the copied matrix
		// also changes the selection.
		targetRect.setColCount(GV.cellSelection.matrix.getColSize());
		targetRect.setRowCount(GV.cellSelection.matrix.getRowSize());
		
		Vector cmds = new Vector();
		
		// The extent logic works on the control's first selected area, not on the source area.
		area = control.getSelectedArea(0);
		boolean pasteAll = false;
		// The target grows to the copied size only for a one-cell target, or for a single row or
		// column when this selection and the copy used the same select state.
		if(area.getEndRow() == area.getBeginRow() &&
				area.getBeginCol() == area.getEndCol()){
			pasteAll = true;
		}else if(selectState == GV.cellSelection.selectState && (selectState == 3 && selectedRows.size() == 1 ||
				selectState == 4 && selectedCols.size() == 1)){
			pasteAll = true;
		}
		
		int endRow = area.getEndRow();
		int endCol = area.getEndCol();
	
		//多选一格或行列方式,（处理）全选(进行计算定位)
		if(pasteAll){
			endRow = control.gex.getRowCount();
			int rc = 0;
			// Only visible rows and columns count toward the copied size, as in pasteSystem.
			for (int r = area.getBeginRow(); r <= control.gex.getRowCount(); r++) {
				if (control.isRowVisible(r)){
					rc++;
				}
				if(rc >= GV.cellSelection.matrix.getRowSize()){
					endRow = r;
					break;
				}
			}
			
			endCol = control.gex.getColCount();
			int cc = 0;
			for (int c = area.getBeginCol(); c <= control.gex.getColCount(); c++) {
				if (parser.isColVisible(c)){
					cc++;
				}
				if(cc >= GV.cellSelection.matrix.getColSize()){
					endCol = c;
					break;
				}
			}
		}
		
		//检查源合并格在目标位置能否合并
		int rc = -1;
		int rows = control.getCellSet().getRowCount();
		int cols = control.getCellSet().getColCount();
		// A dry run before any change: each visible target cell is paired with its wrapped source
		// cell. If that source cell heads a merged area, the area is moved to the target and
		// checked with canMergeRect.
		for (int row = area.getBeginRow(); row <= endRow && row <= rows; row++) {
			if (!control.isRowVisible(row, false))
				continue;
			rc++;

			int cc = -1;
			for (int col = area.getBeginCol(); col <= endCol; col++) {
				if(col > cols || !parser.isColVisible(col))
					continue;
				
				cc++;
				CalcNormalCell nc = (CalcNormalCell) GV.cellSelection.matrix.get(rc % targetRect.getRowCount(),
						cc % targetRect.getColCount());
				// Empty slots and source cells that are not merged need no check.
				if (nc == null || !srcParser.isMerged(nc.getRow(), nc.getCol())) continue;

				Area mergedArea = srcParser.getMergedArea(nc.getRow(), nc.getCol());
				if (mergedArea == null) continue;

				CellRect tmpRect = new CellRect(mergedArea);
				// The source area is shifted by the distance from source to target cell. Rows 2 to
				// 3 and columns 1 to 2, anchored at (2,1) and pasted at (6,4), become rows 6 to 7
				// and columns 4 to 5.
				tmpRect.offset(row - nc.getRow(), col - nc.getCol());
				// Areas that would run past the sheet's end are not checked here.
				if (tmpRect.getEndRow() > parser.getRowCount()
						|| tmpRect.getEndCol() > parser.getColCount()) continue;
				try {
					// The first area that cannot be merged stops the whole paste before any
					// command runs. A rejected merge shows mergeError; a level conflict shows the
					// message carried by the exception.
					if (!canMergeRect(tmpRect)) {
						JOptionPane.showMessageDialog(GV.appFrame, mergeError);
						return false;
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GV.appFrame, ex.getMessage());
					return false;
				}
			}
		}
		
		// From here on the shared selection is marked to paste formats along with content.
		GV.cellSelection.setPasteFormat(true);
		// Held locally so the same selection can be shown again after the command has run.
		CellSelection cs = GV.cellSelection;
		boolean isCut = GV.cellSelection.isCutStatus();
		
		AtomicGex ar = new AtomicGex(control);
		// The command type depends only on whether the copy was a cut (25) or a plain copy (23).
		// The selection object itself is the command's value.
		ar.setType(isCut ? (byte) 25 : (byte) 23);
		ar.setRect(targetRect);
		ar.setValue(GV.cellSelection);
		cmds.add(ar);

		executeCmd(cmds);
		
		// After a copy the source stays marked, so the same copy can be pasted again; after a cut
		// the marking is removed.
		if(!isCut){
			control.resetCellSelection(cs);
		}else{
			control.resetCellSelection(null);
		}
		
		return true;
	}
	
	/**
	 * 检查源矩阵单元格复制到的矩形域中是否能合并,在复制时调用
	 * @param cr CellRect
	 * @return true 能合并; false 不能合并
	 * @throws Exception 行的层级不允许合并时,异常信息为原因
	 */
	public boolean canMergeRect(CellRect cr) throws Exception {
		// T, B, L and R are the top, bottom, left and right bounds of the rectangle to merge.
		int T = cr.getBeginRow();
		int B = cr.getEndRow();
		int L = cr.getBeginCol();
		int R = cr.getEndCol();

		// Setting 9 yields every distinct cell of the rectangle, with a cell that shares a source
		// cell counted once.
		Vector cells = this.getRectCells(cr, (byte) 9);
		CellSetParser parser = new CellSetParser(control.getCellSet());

		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell nc = (CalcNormalCell) cells.get(i);
			// The first cell, the rectangle's top-left, must exist.
			if ((i == 0) && (nc == null)) {
				return false;
			}
			// A cell that lies in an existing merged area, without heading one of its own, blocks
			// the merge when that area sticks out of the rectangle. An area over columns 2 to 3
			// against a rectangle ending at column 2 fails, because rr is 3 and R is 2.
			if (nc != null && !parser.isMerged(nc.getRow(), nc.getCol())) {
				Area area = parser.getInMergedArea(nc.getRow(), nc.getCol(),
						control.getMergedAreas());
				if (area != null) {
					int tt = area.getBeginRow();
					int bb = area.getEndRow();
					int ll = area.getBeginCol();
					int rr = area.getEndCol();
					if (tt < T || bb > B || ll < L || rr > R) {
						return false;
					}
				}
			}
		}

		// 检查目标行选区是否与源选区平级
		int beginRow = cr.getBeginRow();
		int endRow = cr.getEndRow();
		Band band = control.gex.getBand(beginRow);
		int beginLevel = control.getCellSet().getCalcRowCell(beginRow).getLevel();
		boolean hasChild = false;
		// Each row is compared with the first row's level. A row with a smaller level than the
		// first throws, because it would pull a higher row into the merge.
		for (int r = beginRow; r <= endRow; r++) { //对合并区间中每一行的级别进行校验
			int tmpLevel = control.getCellSet().getCalcRowCell(r).getLevel();
			if (beginLevel > tmpLevel) {
				// 比区间内部最低行级别还低
				throw new Exception(mm.getMessage("gexeditor.mergehl"));
			} else if (beginLevel < tmpLevel) {
				// A deeper row is allowed only if every sibling of it inside the band also lies
				// inside the rectangle. Otherwise part of a repeated group would be merged.
				hasChild = true;
				// 验证平级行是否在合并区中
				int[] sibRows = control.gex.getSiblingRows(r);
				for (int s = 0; s < sibRows.length; s++) {
					// 平级行不在区源选区之中
					if (sibRows[s] >= band.getStartRow() && sibRows[s] <= band.getEndRow()
							&& (sibRows[s] < beginRow || sibRows[s] > endRow)) {
						throw new Exception(mm.getMessage("gexeditor.mergepeerrow"));
					}
				}
			}
		}

		// When there are deeper rows and the last row's level differs from the first, the last row
		// must not have sub-rows of its own below it.
		if (hasChild && beginLevel != control.gex.getRowLevel(endRow)) {//存在合并操作分级不同的情况
			if (endRow != control.gex.getSubEndRow(endRow)) {//末行有子行
				throw new Exception(mm.getMessage("gexeditor.mergesubrow"));
			}
		}

		// The rectangle must end inside the band of its first row.
		if (endRow > band.getEndRow()) {
			throw new Exception(mm.getMessage("gexeditor.mergein"));
		}

		return true;
	}
	
	/**同形复制的粘贴*/
	public boolean homocellPaste() {
		
		// Sibling paste works on a single target rectangle only.
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		Matrix matrix;
		boolean hasExp;
		// A copy from this process pastes its cell values as plain values. Text from the system
		// clipboard may hold expressions, so hasExp is true for it.
		if (GVGex.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {//同进程内的格间粘贴
			matrix = GV.cellSelection.matrix;
			hasExp = false;
		} else {//接收系统剪切板中的数据
			
			String data = com.brirotec.ide.common.GM.clipBoard();
			if (!com.brirotec.common.StringUtils.isValidString(data))
				return false;
			matrix = GMGex.string2Matrix(data, true);
			if (matrix == null)
				return false;
			hasExp = true;
		}

		// The matrix is turned into a Table with columns col1 to colN; an empty matrix gives null
		// and the paste stops.
		Table t = getMatrixTable(matrix);
		
		if (t == null)
			return false;
		return pasteValue(t, hasExp);
	}

	/**交叉复制的粘贴*/
	public boolean crossPaste() {
		
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		// Only a copy from this process can be cross-pasted, because the row grouping in subCounts
		// comes from copyHomocell.
		if (GV.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {//同进程内的格间粘贴
			Matrix clipMtx = GV.cellSelection.matrix;
			int[] subCounts = GV.cellSelection.getSubCounts();
			final int COL = 0;
			Matrix matrix;
			// With group counts, group i becomes matrix row i, filled left to right and padded
			// with nulls to the widest group. Column values a to e with subCounts [3,2] give rows
			// [a,b,c] and [d,e,null].
			if (subCounts != null) {
				int maxCol = 1;
				for (int i = 0; i < subCounts.length; i++) {
					maxCol = Math.max(maxCol, subCounts[i]);
				}
				matrix = new Matrix(subCounts.length, maxCol);
				int index = 0;
				for (int i = 0; i < subCounts.length; i++) {
					int subCount = subCounts[i];
					for (int s = 0; s < subCount; s++) {
						Object tmp = clipMtx.get(index, COL);
						matrix.set(i, s, tmp);
						index++;
					}
				}
			} else {
				// Without counts the whole copied column becomes one row.
				int size = clipMtx.getRowSize();
				matrix = new Matrix(1, size);
				for (int i = 0; i < size; i++) {
					matrix.set(0, i, clipMtx.get(i, 0));
				}
			}

			//选择的是根节点
			CellRect rect = this.getSelectedRect();
			if(rect != null){
				int beginRow = rect.getBeginRow();
				
				// When the target's first row is at level 0, only the first matrix row is kept.
				if(control.gex.getRowLevel(beginRow) == 0){ //获取根节点的层级为0
					matrix.setRowSize(1);
				}
			}
			

			Table t = getMatrixTable(matrix);
			return pasteValue(t, false);
		}

		return false;
	}
	
	/**镜像复制的粘贴*/
	public boolean reverseCrossPaste() {
		
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		// Only a copy flagged by copyHomocell as a multi-column cross copy can be pasted this way;
		// anything else gets a message.
		if (GV.cellSelection != null && GV.cellSelection.isReverseCrossCopy() && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
			Matrix clipMtx = GV.cellSelection.matrix;

			int rowSize = clipMtx.getRowSize();
			int colSize = clipMtx.getColSize();
			// The matrix is flattened row by row into a single column. A 2 by 3 copy [a b c; d e
			// f] becomes a, b, c, d, e, f.
			Matrix matrix = new Matrix(rowSize * colSize, 1);
			final int COL = 0;
			for (int r = 0; r < rowSize; r++) {
				for (int c = 0; c < colSize; c++) {
					matrix.set(r * colSize + c, COL, clipMtx.get(r, c));
				}
			}

			Table t = getMatrixTable(matrix);
			return pasteValue(t, false);
		} else {
			JOptionPane.showMessageDialog( GV.appFrame, mm.getMessage("gexeditor.must1linecopy"));
			return false;
		}
	}
	
	private boolean pasteValue(Sequence t, boolean hasExp){
		// The default form asks before new columns are added.
		return pasteValue(t, hasExp, true);
	}
	
	/**
	 * 粘贴值
	 * @param t 粘贴值
	 * @param hasExp 是否有表达式
	 * @param queryAddCol 是否在需要新加列时询问
	 */
	private boolean pasteValue(Sequence t, boolean hasExp, boolean queryAddCol) {
		// The selection gives the first target cell. colSize counts the columns from there to the
		// sheet's last column. With 10 columns and start column 8, colSize is 3, so a 5-field
		// table prompts.
		CellRect rect = getSelectedRect();
		int col = rect.getBeginCol();
		//起始列到末列的列数
		int colSize = control.gex.getColCount() - col + 1;
		
		boolean isAddCol = false;
		// When the table is wider than the remaining columns, Yes adds columns and No pastes into
		// the existing ones only. Cancel or closing the dialog stops the paste.
		if (colSize < t.dataStruct().getFieldNames().length && queryAddCol) {
			int option = JOptionPane.showOptionDialog(
					GV.appFrame,
					mm.getMessage("dialogpasteopt.addcol"),
					mm.getMessage("dialogpasteopt.title"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, 
					null,
					null,
					null);
			switch (option) {
			case JOptionPane.YES_OPTION:
				isAddCol = true;
				break;
			case JOptionPane.NO_OPTION:
				isAddCol = false;
				break;
			default:
				return false;
			}
		}

		//设置新的矩形选择框,行范围为起始行所在工作区的带
		int beginRow = rect.getBeginRow();
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex, beginRow);
		// The rect keeps its start row, but its height becomes the row count of the start row's
		// work-scope band, or of the whole sheet without one. For example, a band over rows 3-7
		// gives 5 rows.
		rect = new CellRect(beginRow,
				rect.getBeginCol(),
				band == null ? control.gex.getRowCount() : band.getEndRow() - band.getStartRow() + 1,
				rect.getColCount());
		
		// One PASTE_DATA command carries the table and both flags, so the whole paste is a single
		// undo step.
		AtomicGex cmd = new AtomicGex(control);
		cmd.setRect(rect);
		cmd.setType(AtomicGex.PASTE_DATA);
		Map map = new HashMap();
		map.put("TABLE", t);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		map.put("HAS_EXP", new Boolean(hasExp));
		cmd.setValue(map);
		
		CellSelection cs = GV.cellSelection;
		boolean b = executeCmd(cmd);
		
		// Restores the copy marking from before the command, as it was captured before execution.
		control.resetCellSelection(cs);
		
		// When getCurrentPrivilege is not 0, pasted values are checked against each column's
		// validity rule after the command has run. A false return here does not reverse the paste.
		if (b && control.gex.getCurrentPrivilege() != 0) {
			// Without added columns the check stops at the sheet's last column.
			int endCol = col + t.dataStruct().getFieldNames().length - 1;
			if(isAddCol == false){
				endCol = Math.min(control.gex.getColCount(), endCol);
			}
			int rowCount = control.gex.getRowCount();
			int len = t.length();
			for (int c = col; c <= endCol; c++) {
				CalcNormalCell cell = control.gex.getCalcCell(beginRow, c);
				NormalCell sc = cell.getSourceCell();
				// The rule is taken from the start row's cell, and only rows whose cells share
				// that cell's source cell are checked. At most as many of them are checked as the
				// table has rows.
				if (com.brirotec.common.StringUtils.isValidString(cell
						.getValidity())) {
					// 设置了有效性校验
					int l = 0;
					for (int r = beginRow; r <= rowCount && l < len; r++) {
						CalcNormalCell tmpCell = control.gex
								.getCalcCell(r, c);
						if (tmpCell.getSourceCell() == sc) {
							// 校验了一个单元格
							if (!control.checkValidition(r, c)) {
								return false;
							}
							l++;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**粘贴行或者列*/
	public boolean pasteBand() {
		// Captured before the clipboard is read so it can be shown again after the paste.
		CellSelection cs = GV.cellSelection;
		
		String str = com.brirotec.ide.common.GM.clipBoard();

		if (!com.brirotec.common.StringUtils.isValidString(str)) return false;
		
		// Row and column pastes always take the system clipboard text, never the in-process copy.
		Matrix matrix = GMGex.string2Matrix(str, true);
		if (matrix == null) return false;

		Table t = this.getMatrixTable(matrix);
		
		if (!pasteBand(t)) return false;

		//粘贴命令执行成功后，需要重新设定选择区域        
		control.resetCellSelection(cs);
		
		return true;
	}
	
	/**通过Matrix拿回对应的Table*/
	private Table getMatrixTable(Matrix matrix){
		// Returns null for an empty matrix so callers can stop before creating commands.
		int rowSize = matrix.getRowSize();
		int colSize = matrix.getColSize();
		if (rowSize == 0 || colSize == 0) return null;
		String[] fields = new String[colSize];
		// Field names are generated as col1, col2, and so on. The pasting code matches fields by
		// position.
		String colName = "col";
		for (int i = 0; i < colSize; i++) {
			fields[i] = colName + (i + 1);
		}
		
		Table t = new Table(fields);

		Object[] vals = new Object[colSize];
		for (int r = 0; r < rowSize; r++) {
			for (int c = 0; c < colSize; c++) {
				// Copied cells contribute their value as returned by getValue(false); anything
				// else, including strings parsed from text, is stored as it is.
				if (matrix.get(r, c) instanceof CalcNormalCell)
					vals[c] = ((CalcNormalCell) matrix.get(r, c))
							.getValue(false);
				else
					vals[c] = matrix.get(r, c);
			}
			t.newLast(vals);
		}
		
		return t;
	}
	
	private boolean pasteBand(Table t) {
		// Unlike pasteValue, the selected rectangle is used as it is. The command is IMPORT_DATA
		// and carries no expression flag.
		CellRect rect = getSelectedRect();
		int col = rect.getBeginCol();
		int colSize = control.gex.getColCount() - col + 1;

		boolean isAddCol = false;
		// Asks whether to add columns when the table is wider than the columns to the right of the
		// start column. Cancel aborts.
		if (colSize < t.dataStruct().getFieldNames().length) {
			int option = JOptionPane.showOptionDialog(GV.appFrame, mm
					.getMessage("dialogpasteopt.addcol"), mm
					.getMessage("dialogpasteopt.title"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					null,
					null);
			switch (option) {
			case JOptionPane.YES_OPTION:
				isAddCol = true;
				break;
			case JOptionPane.NO_OPTION:
				isAddCol = false;
				break;
			default:
				return false;
			}
		}
		
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.IMPORT_DATA);
		cmd.setRect(rect);
		Map map = new HashMap();
		map.put("TABLE", t);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		cmd.setValue(map);
		boolean b = executeCmd(cmd);
		
		// The validity check below runs only after a successful command and only when
		// getCurrentPrivilege is not 0.
		if (!b || control.gex.getCurrentPrivilege() == 0) return b;
		int endCol = col + t.dataStruct().getFieldNames().length - 1;
		if(isAddCol == false){
			endCol = Math.min(control.gex.getColCount(), endCol);
		}
		int rowCount = control.gex.getRowCount();
		int len = t.length();
		int beginRow = rect.getBeginRow();
		// Each pasted column is checked in rows that share the start cell's source cell, up to the
		// table length. The first invalid cell returns false while the import stays applied.
		for (int c = col; c <= endCol; c++) {
			CalcNormalCell cell = control.gex.getCalcCell(beginRow, c);
			NormalCell sc = cell.getSourceCell();
			if (com.brirotec.common.StringUtils.isValidString(cell
					.getValidity())) {
				// 设置了有效性校验
				int l = 0;
				for (int r = beginRow; r <= rowCount && l < len; r++) {
					CalcNormalCell tmpCell = control.gex
							.getCalcCell(r, c);
					if (tmpCell.getSourceCell() == sc) {
						// 校验了一个单元格
						if (!control.checkValidition(r, c)) {
							return false;
						}
						l++;
					}
				}
			}
		}
		return b;
	}
	
	/**设置属性*/
	public boolean setProperty(IByteMap bm){
		// A null map is refused. So is a null command list, which getSetProperty can return when
		// the selection is empty.
		if(bm == null){
			return false;
		}
		Vector cmds = getSetProperty(bm);
		if(cmds == null) return false;
		return executeCmd(cmds);
	}
	
	/**获取设置单元格属性的命令*/
	public Vector getSetProperty(IByteMap bm){
		// Applies the map under the current select state.
		return getSetProperty(bm, selectState);
	}
	
	/**获取设置单元格属性的命令*/
	public Vector getSetProperty(IByteMap bm, byte selState){
		Vector cmds = new Vector();
		if(bm == null){
			return cmds;
		}
		
		// Each map entry is expanded on its own and the results are joined in map order. Entries
		// that yield null, because nothing is selected, add nothing.
		for(int i=0; i<bm.size(); i++){
			Vector temp = getSetProperty(selState, bm.getKey(i), bm.getValue(i));
			if(temp != null){
				cmds.addAll(temp);
			}
		}
		
		return cmds;
	}
	
	public boolean setProperty(byte type, byte property, Object value){
		return setProperty(type, property, value, false);
	}
	
	/**设置属性*/
	public boolean setProperty(byte type, byte property, Object value, boolean isExp){
		// Returns false when nothing is selected, since getSetProperty then yields null.
		Vector cmds = getSetProperty(type, property, value, isExp);
		if(cmds == null) return false;
		else{
			return executeCmd(cmds);
		}
	}
	
	public Vector getSetProperty(byte type, byte property, Object value){
		// Value form: the value is stored as it is and the cell's expression is cleared.
		return getSetProperty(type, property, value, false);
	}




  
  public Vector getSetProperty(byte type, byte property, Object value, boolean isExp) {
    // null means nothing is selected. An empty vector means the selection was valid but no target
    // matched.
    if (isNothingSelected()) {
      return null;
    }

    Vector cmds = new Vector();
    // Lists each selected position across all rectangles; hidden positions and empty cells are
    // filtered below.
    Vector cells = ControlUtils.listSelectedCells(selectedRects);
    CellLocation cp;
    CalcNormalCell nc;
    CellSetParser parser = new CellSetParser(control.getCellSet());
    // Types 1 and 2 act on cells. Type 3 acts on the row cells of selectedRows and type 4 on the
    // column cells of selectedCols. Any other type gives no commands.
    switch (type) {
      case 1:
      case 2:
        for (int i = 0; i < cells.size(); i++) {
          cp = (CellLocation)cells.get(i);
          if (!isCellIgnoreable(parser, cp)) {
            nc = control.gex.getCalcCell(cp.getRow(), cp.getCol());
            switch (property) {
            // Property 21 is the main-cell flag that setMasterCell toggles. The current main cell
            // of this cell's band is cleared first, so the band ends up with only the new one.
            case 21: {
              DataCalc dc = control.gex.getDataCalc();
              BandStruct bc = dc.getBandStruct(nc.getSourceRow());
              if (bc.getMainCell() != null) {
                AtomicCell ac = new AtomicCell(control, bc.getMainCell());
                ac.setProperty((byte) 21);
                ac.setValue(Boolean.FALSE);
                cmds.add(ac);
              }
              break;
            }
            // Property 50 is paired with property 44, set to whether the value is a non-empty
            // valid string.
            case 50: {
              AtomicCell ac = new AtomicCell(control, nc);
              ac.setProperty((byte) 44);
              ac.setValue(new Boolean(StringUtils.isValidString(value)));
              ac.setExp(null);
              cmds.add(ac);
              break;
            }
            default:
              break;
            }
            // The requested property is always added last, after any companion commands above.
            AtomicCell ac = new AtomicCell(control, nc);
            ac.setProperty(property);
            // In expression mode the value must be a String or null. In value mode any expression
            // on the cell is cleared so the value takes effect.
            if (isExp) {
              ac.setExp(value == null ? null : (String)value);
            }
            else {
              ac.setValue(value);
              ac.setExp(null);
            }
            cmds.add(ac);
          }
        }
        break;
      case 3: //选择了行，那么设置行就行
        for (int r = 0; r < selectedRows.size(); r++) {
          // Row and column commands do not clear expressions in value mode, unlike cell commands.
          Object cell = control.getCellSet().getCalcRowCell( ( (Integer) selectedRows.get(r)).intValue());
          if (cell != null) {
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty(property);
          if (isExp) {
            ac.setExp(value == null ? null : (String)value);
          }
          else {
            ac.setValue(value);
          }
          cmds.add(ac);
          }
        }
        break;
      case 4:
        for (int c = 0; c < selectedCols.size(); c++) {
          Object cell = control.getCellSet().getColCell( ( (Integer) selectedCols.get(c)).intValue());
          if (cell != null) {
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty(property);
          if (isExp) {
            ac.setExp(value == null ? null : (String)value);
          }
          else {
            ac.setValue(value);
          }
          cmds.add(ac);
          }
        }
        break;
      default:
        break;
    }
    return cmds;
  }

  /**
   * 把map中的每个属性都设置给单元格，返回命令集；map为空时返回空的命令集
   * @param cell CalcNormalCell
   * @param bm IByteMap
   * @param isExp boolean
   * @return Vector
   */
  private Vector getSetProperty(CalcNormalCell cell, IByteMap bm, boolean
                                             isExp) {
    Vector cmds = new Vector();
    if (bm == null) {
      return cmds;
    }

    AtomicGex ag;
    HashMap map;
    for (int i = 0; i < bm.size(); i++) {
      //请空本格
      ag = new AtomicGex(control);
      ag.setType(AtomicGex.CELL_EXP);
      map = new HashMap();
      map.put("CELL", cell);
      map.put("EXP", null);
      ag.setValue(map);
      cmds.add(ag);

      //清除本格值
      ag = new AtomicGex(control);
      ag.setType(AtomicGex.CELL_VALUE);
      map = new HashMap();
      map.put("CELL", cell);
      map.put("VALUE", null);
      ag.setValue(map);
      cmds.add(ag);

      //设置要设置的新值
      Vector temp = getSetProperty(cell, bm.getKey(i), bm.getValue(i), isExp);
      if (temp != null) {
        cmds.addAll(temp);
      }
    }
    return cmds;
  }

  /**
   * Single-cell form of the cell branch above. There is no visibility check, so the caller chooses
   * the cell.
   */
  public Vector getSetProperty(CalcNormalCell cell, byte property, Object value,
                                                 boolean isExp) {
    Vector cmds = new Vector();

    switch (property) {
    case 21: {
      DataCalc dc = control.gex.getDataCalc();
      BandStruct bc = dc.getBandStruct(cell.getSourceRow());
      if (bc.getMainCell() != null) {
        AtomicCell ac = new AtomicCell(control, bc.getMainCell());
        ac.setProperty((byte) 21);
        ac.setValue(Boolean.FALSE);
        cmds.add(ac);
      }
      break;
    }
    case 50: {
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 44);
      ac.setValue(new Boolean(StringUtils.isValidString(value)));
      ac.setExp(null);
      cmds.add(ac);
      break;
    }
    default:
      break;
    }

    AtomicCell ac = new AtomicCell(control, cell);
    ac.setProperty(property);
    if (isExp) {
      ac.setExp(value == null ? null : (String)value);
    }
    else {
      ac.setValue(value);
      ac.setExp(null);
    }
    cmds.add(ac);

    return cmds;
  }

  public Vector getRectCells(CellRect rect, byte setting) {
    // Returns the distinct cells that the given border setting touches, rather than their
    // positions.
    return getLineCells(rect, setting, true);
  }

  /**
   * 得到所选区域内设置各边边框的命令集
   * @param setDefine HashMap
   * @return Vector
   */
  public Vector getSetCellBorder(HashMap setDefine) {
    // Each key maps to a border setting: BT 1 (top), BB 2 (bottom), BL 3 (left), BR 4 (right), BH
    // 5 (inner horizontal), BV 6 (inner vertical), BD 10. Commands for all rectangles are
    // collected without running.
    Vector cmds = new Vector();

    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect) selectedRects.get(i);

      BorderDefine bd = (BorderDefine) setDefine.get("BT");
      cmds.addAll(getSetBorder(bd, (byte) 1, rect));
      bd = (BorderDefine) setDefine.get("BB");
      cmds.addAll(getSetBorder(bd, (byte) 2, rect));
      bd = (BorderDefine) setDefine.get("BL");
      cmds.addAll(getSetBorder(bd, (byte) 3, rect));
      bd = (BorderDefine) setDefine.get("BR");
      cmds.addAll(getSetBorder(bd, (byte) 4, rect));
      bd = (BorderDefine) setDefine.get("BH");
      cmds.addAll(getSetBorder(bd, (byte) 5, rect));
      bd = (BorderDefine) setDefine.get("BV");
      cmds.addAll(getSetBorder(bd, (byte) 6, rect));
      bd = (BorderDefine) setDefine.get("BD");
      cmds.addAll(getSetBorder(bd, (byte) 10, rect));
    }
    return cmds;
  }

  public BorderDefine getRectSetBorder(BorderDefine settingBorder, CellRect rect,
                                        byte setting) {
    BorderDefine noneBorder = new BorderDefine();
    noneBorder.setStyle((byte) 0);

    // Setting 0 always gives a style-0 border.
    if (setting == 0) {
      return noneBorder;
    }

    // publicBorder is the border the rectangle already shares on that side, or null when the cells
    // differ.
    BorderDefine publicBorder = getRectBorder(rect, setting);
    if (publicBorder == null) {
      return settingBorder;
    }

    // Asking for the border the rectangle already has gives a style-0 border instead, so repeating
    // a border choice turns it off.
    if (settingBorder.equals(publicBorder)) {
      return noneBorder;
    }

    return settingBorder;
  }

  /**
   * 设置区域内各边边框样式
   * @param setDefine HashMap
   * @return boolean
   */
  public boolean setCellBorder(HashMap setDefine) {
    // Same collection as getSetCellBorder, but all rectangles' commands run as one batch.
    Vector cmds = new Vector();

    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect) selectedRects.get(i);

      BorderDefine bd = (BorderDefine) setDefine.get("BT");
      cmds.addAll(getSetBorder(bd, (byte) 1, rect));
      bd = (BorderDefine) setDefine.get("BB");
      cmds.addAll(getSetBorder(bd, (byte) 2, rect));
      bd = (BorderDefine) setDefine.get("BL");
      cmds.addAll(getSetBorder(bd, (byte) 3, rect));
      bd = (BorderDefine) setDefine.get("BR");
      cmds.addAll(getSetBorder(bd, (byte) 4, rect));
      bd = (BorderDefine) setDefine.get("BH");
      cmds.addAll(getSetBorder(bd, (byte) 5, rect));
      bd = (BorderDefine) setDefine.get("BV");
      cmds.addAll(getSetBorder(bd, (byte) 6, rect));
      bd = (BorderDefine) setDefine.get("BD");
      cmds.addAll(getSetBorder(bd, (byte) 10, rect));
    }
    return executeCmd(cmds);
  }


  public BorderDefine getRectBorder(CellRect rect, byte setting) {
    // Returns a clone of the border that every cell on the given side shares, or null when any
    // cell differs or rect is null.
    if (rect == null) {
      return null;
    }

    BorderDefine border = null;
    switch (setting) {
      // The top edge is compared along the first row, using each cell's top border.
      case 1:
        border = getTopBorder(rect.getLeftTopPos());
        for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
          BorderDefine TB = getTopBorder(rect.getBeginRow(), C);
          if (!TB.equals(border)) {
            return null;
          }
        }
        break;
        case 2:
          border = getBottomBorder(rect.getLeftBottomPos());
          for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
            BorderDefine BB = getBottomBorder(rect.getEndRow(), C);
            if (!BB.equals(border)) {
              return null;
            }
          }
          break;
        case 3:
          border = getLeftBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            BorderDefine LB = getLeftBorder(R, rect.getBeginCol());
            if (!LB.equals(border)) {
              return null;
            }
          }
          break;
        case 4:
          border = getRightBorder(rect.getRightTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            BorderDefine RB = getRightBorder(R, rect.getEndCol());
            if (!RB.equals(border)) {
              return null;
            }
          }
          break;
        // Setting 5 compares the bottom borders of every row except the last, which are the inner
        // horizontal lines.
        case 5:
          border = getBottomBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R < rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              BorderDefine BB = getBottomBorder(R, C);
              if (!BB.equals(border)) {
                return null;
              }
            }
          }
          break;
        // Setting 6 compares the right borders of every column except the last, which are the
        // inner vertical lines.
        case 6:
          border = getRightBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C < rect.getEndCol(); C++) {
              BorderDefine RB = getRightBorder(R, C);
              if (!RB.equals(border)) {
                return null;
              }
            }
          }
          break;
        // Setting 8 needs the top, bottom, left and right edges to each be uniform and all four to
        // be equal.
        case 8:
          border = getTopBorder(rect.getLeftTopPos());

          BorderDefine TB = getRectBorder(rect, (byte) 1);
          border = TB;
          if (TB == null) {
            return null;
          }
          BorderDefine BB = getRectBorder(rect, (byte) 2);
          if (BB == null || !BB.equals(TB)) {
            return null;
          }
          BorderDefine LB = getRectBorder(rect, (byte) 3);
          if (LB == null || !LB.equals(BB)) {
            return null;
          }
          BorderDefine RB = getRectBorder(rect, (byte) 4);
          if (RB == null || !RB.equals(LB)) {
            return null;
          }
          break;
        // Setting 9 needs all four sides of every cell to equal the top-left cell's top border.
        case 9:
          border = getTopBorder(rect.getLeftTopPos());

          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              TB = getTopBorder(R, C);
              if (!TB.equals(border)) {
                return null;
              }
              BB = getBottomBorder(R, C);
              if (!BB.equals(border)) {
                return null;
              }
              LB = getLeftBorder(R, C);
              if (!LB.equals(border)) {
                return null;
              }
              RB = getRightBorder(R, C);
              if (!RB.equals(border)) {
                return null;
              }
            }
          }
          break;
        // Setting 10 compares the diagonal line of every cell.
        case 10:
          border = getDiagonalBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              TB = getDiagonalBorder(R, C);
              if (!TB.equals(border)) {
                return null;
              }
            }
          }
          break;
        default:
          break;
        }

        return (BorderDefine) (border.clone());
      }

      private BorderDefine getDiagonalBorder(CellLocation cp) {
        return getDiagonalBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getDiagonalBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell nc = (CalcNormalCell) control.gex.getCell(r, c);
        // A missing cell gives a default BorderDefine instead of failing.
        if (nc != null) {
          bd.setColor(nc.getDiagonalColor());
          bd.setStyle(nc.getDiagonalStyle());
          bd.setWidth(nc.getDiagonalWidth());
        }
        return bd;
      }

      private BorderDefine getBottomBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell nc = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(nc.getBBColor());
        bd.setStyle(nc.getBBStyle());
        bd.setWidth(nc.getBBWidth());
        return bd;
      }

      private BorderDefine getBottomBorder(CellLocation cp) {
        return getBottomBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getLeftBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getLBColor());
        bd.setStyle(cp.getLBStyle());
        bd.setWidth(cp.getLBWidth());
        return bd;
      }

      private BorderDefine getLeftBorder(CellLocation cp) {
        return getLeftBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getRightBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getRBColor());
        bd.setStyle(cp.getRBStyle());
        bd.setWidth(cp.getRBWidth());
        return bd;
      }

      private BorderDefine getRightBorder(CellLocation cp) {
        return getRightBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getTopBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getTBColor());
        bd.setStyle(cp.getTBStyle());
        bd.setWidth(cp.getTBWidth());
        return bd;
      }

      private BorderDefine getTopBorder(CellLocation cp) {
        return getTopBorder(cp.getRow(), cp.getCol());
      }

      public boolean isCellIgnoreable(CellSetParser parser, CellLocation cp) {
        return isCellIgnoreable(parser, cp.getRow(), cp.getCol());
      }

      public boolean isCellIgnoreable(CellSetParser parser, int row, int col) {
        // A cell is skipped when its row or column is hidden or when no cell object exists there.
        if (!control.isRowVisible(row) || !parser.isColVisible(col)) {
          return true;
        }

        CalcNormalCell cell = (CalcNormalCell) control.getCellSet().getCell(row,
            col);
        if (cell == null) {
          return true;
        }

        return false;
      }

      public Vector getSetBorder(BorderDefine border, byte setting, CellRect rect) {
        // The default handles merged areas, so a neighbour's border across a merged area is
        // cleared as a whole.
        return getSetBorder(border, setting, rect, true);
      }

      public Vector getSetBorder(BorderDefine border, byte setting, CellRect rect,
                                 boolean careMerge) {
        Vector cmds = new Vector();
        // A border whose style is -11 gives no commands.
        if (border.getStyle() == -11) {
          return cmds;
        }

        //忽略不显示的单元格，不设置其属性
        CalcNormalCell bc;
        CellSetParser parser = new CellSetParser(control.getCellSet());

        CellLocation cp;
        // 边框属性：73上，74下，71左，72右
        switch (setting) {
          // Settings 0 and 9 set all four sides of every distinct cell in the rectangle.
          case 0:
          case 9:
            Vector poss = getRectPositions(rect, setting);
            for (int i = 0; i < poss.size(); i++) {
              cp = (CellLocation) poss.get(i);
              if (!isCellIgnoreable(parser, cp)) {
                bc = parser.getCell(cp.getRow(), cp.getCol());
                cmds.addAll(getBorderAtomics(bc, (byte) 73, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 74, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 71, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 72, border,
                                             careMerge));
              }
            }
            break;

          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            poss = getRectPositions(rect, setting);
            if (poss == null) {
              return cmds;
            }

            // Sides map to cell properties: 1 to top (73), 2 and 5 to bottom (74), 3 to left (71),
            // 4 and 6 to right (72). The inner lines are therefore stored as the bottom or right
            // border of the cell before them.
            byte setType = 0;
            if (setting == 1) {
              setType = 73;
            }
            if (setting == 2 ||
                setting == 5) {
              setType = 74;
            }
            if (setting == 3) {
              setType = 71;
            }
            if (setting == 4 ||
                setting == 6) {
              setType = 72;
            }

            for (int i = 0; i < poss.size(); i++) {
              cp = (CellLocation) poss.get(i);
              if (!isCellIgnoreable(parser, cp)) {
                cmds.addAll(getBorderAtomics(parser.getCell(cp.getRow(), cp.getCol()),
                                             setType, border, careMerge));
              }
            }
            break;

          // Setting 8 is the outline, built from the four edge settings, in the order top, bottom,
          // left, right.
          case 8:
            Vector cmd = getSetBorder(border, (byte) 1, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 2, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 3, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 4, rect);
            cmds.addAll(cmd);
            break;
          default:
            break;
        }
        return cmds;
      }

      public IByteMap getDisplayProperty() {
        // The main-cell flag (21) is dropped from the property map that is displayed.
        IByteMap bm = getProperty(false);
        bm.remove((byte) 21);
        return bm;
      }

      private Vector getRectPositions(CellRect rect, byte setting) {
        // Same traversal as getRectCells, but returns CellLocation positions.
        return getLineCells(rect, setting, false);
      }

      /**
       * Return the cell or the Point(Row, Column) in the selection Rect by the selection type
       * @param rect CellRect
       * @param setting byte
       * @param bGetCell boolean
       * @return Vector
       */
      private Vector getLineCells(CellRect rect, byte setting, boolean bGetCell) {
        if (rect == null) {
          return null;
        }

        Vector srcCells = new Vector();
        Vector cells = new Vector();
        Vector poss = new Vector();

        int RB = rect.getBeginRow();
        int RE = rect.getEndRow();
        int CB = rect.getBeginCol();
        int CE = rect.getEndCol();
        // The scan range is narrowed to the cells a setting touches. Setting 5 on rows 3 to 6
        // scans rows 3 to 5. Setting 1 scans only the first row and setting 4 only the last
        // column.
        if (setting == 5) {
          RE = rect.getEndRow() - 1;
        }
        else if (setting == 6) {
          CE = rect.getEndCol() - 1;
        }
        else if (setting == 1) {
          RE = rect.getBeginRow();
        }
        else if (setting == 2) {
          RB = rect.getEndRow();
        }
        else if (setting == 3) {
          CE = rect.getBeginCol();
        }
        else if (setting == 4) {
          CB = rect.getEndCol();
        }

        for (int R = RB; R <= RE; R++) {
          for (int C = CB; C <= CE; C++) {
            CellLocation cp = new CellLocation(R, C);
            CalcNormalCell nc = (CalcNormalCell)control.gex.getCell(R, C);
            NormalCell srcNc = nc.getSourceCell();
            // A cell that is not independent is taken once per source cell. Later cells sharing
            // the same source cell are skipped so that one command reaches each source cell.
            // Independent cells are always included.
            if (!nc.isIndependentCell() &&
               (cells.contains(nc) || srcCells.contains(srcNc))) {
              continue;
            }
            if ((setting == 5 ||
                 setting == 6) &&
                nc == null) {
              continue;
            }

            cells.add(nc);
            srcCells.add(srcNc);
            poss.add(cp);
          }
        }

        // cells and poss are filled in step, so both results cover the same cells.
        return bGetCell ? cells : poss;
      }

      public IByteMap getProperty(boolean isExp) {
        IByteMap bm = null;
        // State 1 reports cell properties only, state 2 cells plus row and column, state 3 cells
        // plus row, and state 4 cells plus column. Other states return null.
        switch (selectState) {
        case 1:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          break;
        case 2:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            // Row and column entries are added after the cell entries and override any shared
            // keys.
            bm.putAll(getCellByteMap((byte) 3, isExp));
            bm.putAll(getCellByteMap((byte) 4, isExp));
          }
          break;
        case 3:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            bm.putAll(getCellByteMap((byte) 3, isExp));
          }
          break;
        case 4:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            bm.putAll(getCellByteMap((byte) 4, isExp));
          }
          break;
        default:
          break;
        }
        return bm;
      }

      private IByteMap cloneAMap(IByteMap aMap) {
        if (aMap == null) {
          return null;
        }
        // A deep clone lets callers edit the map without touching the map that GMGex built.
        return (IByteMap)(aMap.deepClone());
      }




	private IByteMap getCellByteMap(byte type, boolean getExp) {

		IByteMap bm = new ByteMap();
		CalcRowCell rc;
		CalcColCell cc;
		CalcNormalCell nc;
		switch (type) {
		case 1: // 单元格
			// Cell properties come from the display cell; when there is none the whole result is
			// null.
			nc = getDisplayCell();
			if (nc == null)
				return null;
			bm.addAll(GMGex.getCellProperties(nc, getExp));
			break;
		case 3: // 行
			// Row properties come from the first selected row only, and are left out in expression
			// mode or with no selected rows.
			if (getExp || selectedRows.isEmpty())
				break;
			rc = (CalcRowCell) control.gex.getRowCell(((Integer) selectedRows
					.get(0)).intValue());
			bm.addAll(GMGex.getRowProperties(rc));
			break;
		case 4: // 列
			// Column properties likewise come from the first selected column only.
			if (getExp || selectedCols.isEmpty())
				break;
			cc = (CalcColCell) control.gex.getColCell(((Integer) selectedCols
					.get(0)).intValue());
			bm.addAll(GMGex.getColProperties(cc));
			break;
		}
		return bm;
	}

	// 行属性
	public void rowProperty() {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		// The dialog shows the first selected row. On OK its properties go through setProperty,
		// which applies them to the whole selection under the current select state.
		int row = rect.getBeginRow();
		CalcRowCell rowCell = control.gex.getCalcRowCell(row);
		DialogRowProperty drp = new DialogRowProperty();
		drp.setProperty(rowCell);
		drp.setVisible(true);
		if (drp.getOption() == JOptionPane.OK_OPTION)
			setProperty(drp.getProperty());
	}

	/**
	 * Per-index store that keeps the largest value given for each index, in order of first
	 * insertion. put(3, 40) followed by put(3, 25) keeps 40.
	 */
	class ResizeMap {
		IntArrayList iList;
		ArrayList vals;

		public ResizeMap() {
			iList = new IntArrayList();
			vals = new ArrayList();
		}

		public void put(int i, float val) {
			int index = iList.indexOfInt(i);
			if (index > -1) {
				float f = getFloat(index);
				if (val > f)
					vals.set(index, new Float(val));
			} else {
				iList.addInt(i);
				vals.add(new Float(val));
			}
		}

		public int size() {
			return iList.size();
		}

		public boolean isEmpty() {
			return iList.isEmpty();
		}

		public int getInt(int i) {
			return iList.getInt(i);
		}

		public Float getFloat(int i) {
			return (Float) vals.get(i);
		}
	}

	// 行最优高度
	public void autosizeRow() {
		// Row heights are fitted over every row that shares a source row with a selected row, not
		// only over the selected rows.
		Vector allRows = getSiblingRows(control.gex,selectedRows);
		autosizeRow(allRows);
	}
	
	public Vector getSiblingRows(CalcCellSet cs, Vector selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty()) {
			return null;
		}
		// Source rows are collected in a set, so several selected rows from one source row are
		// expanded only once.
		HashSet<Integer> srcRows = new HashSet<Integer>();
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Integer) selectedRows.get(i)).intValue();
			int sr = control.gex.getCalcRowCell(row).getSourceRow();
			srcRows.add(new Integer(sr));
		}
		Vector allRows = new Vector();
		Iterator<Integer> it = srcRows.iterator();
		while (it.hasNext()) {
			int sr = it.next().intValue();
			// The order of the result follows the set's iteration order, not row order.
			allRows.addAll(getSiblingRows(control.gex, sr));
		}
		return allRows;
	}
	
	private List getSiblingRows(CalcCellSet cs, int sr) {
		List rowList = new ArrayList();
		int rowCount = cs.getRowCount();
		// Linear scan over all rows. Source row 2 repeated at rows 4, 9 and 14 gives [4, 9, 14].
		for(int r = 1; r <= rowCount; r++){
			if(cs.getCalcRowCell(r).getSourceRow()==sr) rowList.add(new Integer(r));
		}
		return rowList;
	}

	public void autosizeRow(Vector selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty())
			return;
		Vector cmds = new Vector();
		// Hidden rows are skipped, and rows whose tallest cell measures 0 or less keep their
		// height. All new heights go into one undo step.
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Number) selectedRows.get(i)).intValue();
			if(!control.isRowVisible(row)) continue;
			float height = GMGex.getMaxCellHeight(control, row);
			if (height > 0) {
				AtomicCell ac = new AtomicCell(control, control.gex
						.getCalcRowCell(row));
				ac.setProperty((byte) 2); // 行高
				ac.setValue(new Float(height));
				cmds.add(ac);
			}
		}
		executeCmd(cmds);
	}

	public void setRowVisible(boolean visible) {
		IntArrayList list = new IntArrayList();
		// With no selected rows, the rows are changed only when every row is hidden. Then all of
		// them get the new visibility, so a fully hidden sheet can be shown again.
		if(selectedRows == null || selectedRows.size() == 0) {
			CellSetParser parser = new CellSetParser(control.gex);
			if(parser.allRowsHide(control)) {
				for (int r = 1; r <= control.gex.getRowCount(); r++)
					list.addInt(r);
				setRowsVisible(list, visible);				
			}
			return;
		}
		// When showing rows, an all-hidden run before the first selected row or after the last is
		// included too. Selecting rows 4 to 5 while rows 1 to 3 are all hidden also shows rows 1
		// to 3.
		if(visible) {
			int row = getMin(selectedRows);
			if(row > 1) {
				boolean allHideBefore = true;
				for (int i = 1; i < row; i++) {
					if(control.isRowVisible(i)) {
						allHideBefore = false;
						break;
					}
				}
				if(allHideBefore) {
					for (int i = 1; i < row; i++) {
						list.addInt(i);
					}
				}
			}
			int endRow = control.gex.getRowCount();
			row = getMax(selectedRows);
			if(row < endRow) {
				boolean allHideBehind = true;
				for (int i = row + 1; i <= endRow; i++) {
					if(control.isRowVisible(i)) {
						allHideBehind = false;
						break;
					}
				}
				if(allHideBehind) {
					for (int i = row + 1; i <= endRow; i++) {
						list.addInt(i);
					}
				}
			}
		}
		// The selected rows themselves are always included; a row may appear twice in the list.
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Number) selectedRows.get(i)).intValue();
			list.addInt(row);
		}
		setRowsVisible(list, visible);		
	}
	
	private int getMax(Vector data) {
		// An empty list gives one past the row count, so edge checks based on it find nothing to
		// add.
		if(data == null || data.isEmpty()) {
			return control.gex.getRowCount() + 1;
		}
		int max = ((Number)data.get(0)).intValue();
		for (int i = 0; i < data.size(); i++) {
			int v = ((Number)data.get(i)).intValue();
			if(v > max) max = v;
		}
		return max;
	}
	
	private int getMin(Vector data) {
		// An empty list gives -1, so a check for a value greater than 1 fails.
		if(data == null || data.isEmpty()) return -1;
		int min = ((Number)data.get(0)).intValue();
		for (int i = 0; i < data.size(); i++) {
			int v = ((Number)data.get(i)).intValue();
			if(v < min) min = v;
		}
		return min;
	}

	private void setRowsVisible(IntArrayList rows, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			int row = rows.getInt(i);
			CalcRowCell cell = control.getCellSet().getCalcRowCell(row);
			AtomicCell ac = new AtomicCell(control, cell);
			// Property 4 is row visibility; all rows go into one command batch.
			ac.setProperty((byte) 4); // 行可见
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);		
	}
	
	// 列属性
	public void colProperty() {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		// The dialog shows the first selected column. On OK its properties apply to the selection
		// under the current select state.
		int col = rect.getBeginCol();
		CalcColCell colCell = (CalcColCell) control.gex.getColCell(col);
		DialogColProperty dcp = new DialogColProperty();
		dcp.setProperty(colCell);
		dcp.setVisible(true);
		if (dcp.getOption() == JOptionPane.OK_OPTION)
			setProperty(dcp.getProperty());
	}

	// 列最佳宽度
	public void autosizeCol() {
		autosizeCol(selectedCols);
	}

	public void autosizeCol(Vector selectedCols) {
		if (selectedCols == null || selectedCols.size() == 0)
			return;
		// ResizeMap keeps one width per column even when a column appears twice in the list, and
		// it keeps the widest.
		ResizeMap map = new ResizeMap();
		CellSetParser parser = new CellSetParser(control.getCellSet());
		for (int i = 0; i < selectedCols.size(); i++) {
			int col = ((Number) selectedCols.get(i)).intValue();
			if(!parser.isColVisible(col)) continue;
			// Width is measured at the control's current scale. Hidden columns are skipped, and a
			// zero width keeps the old width.
			float width = GMGex.getMaxCellWidth(control.getCellSet(), col, control.scale);
			if (width > 0) {
				map.put(col, width);
			}
		}

		// No command is issued when nothing could be measured.
		if (map.isEmpty())
			return;
		Vector cmds = new Vector();
		for (int i = 0; i < map.size(); i++) {
			CalcColCell cell = (CalcColCell) control
					.getCellSet().getColCell(map.getInt(i));
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 11); // 列宽
			ac.setValue(map.getFloat(i));
			cmds.add(ac);
		}
		executeCmd(cmds);
	}

	public void setColumnVisible(boolean visible) {
		IntArrayList list = new IntArrayList();
		// Mirrors setRowVisible. With nothing selected, columns change only when all are hidden.
		if(selectedCols == null || selectedCols.size() == 0) {
			CellSetParser parser = new CellSetParser(control.gex);
			if(parser.allColsHide()) {
				for (int c = 1; c <= control.gex.getColCount(); c++)
					list.addInt(c);				
				setColumnsVisible(list, visible);
			}
			return;
		}
		// When showing columns, all-hidden runs before the first or after the last selected column
		// are included, judged by CalcColCell.isVisible.
		if(visible) {
			int col = getMin(selectedCols);
			if(col > 1) {
				boolean allHideBefore = true;
				for (int i = 1; i < col; i++) {
					CalcColCell cc = (CalcColCell)control.gex.getColCell(i);
					if(cc.isVisible()) {
						allHideBefore = false;
						break;
					}
				}
				if(allHideBefore) {
					for (int i = 1; i < col; i++) {
						list.addInt(i);
					}
				}
			}
			int endCol = control.gex.getColCount();
			col = getMax(selectedCols);
			if(col < endCol) {
				boolean allHideBehind = true;
				for (int i = col + 1; i <= endCol; i++) {
					CalcColCell cc = (CalcColCell)control.gex.getColCell(i);
					if(cc.isVisible()) {
						allHideBehind = false;
						break;
					}
				}
				if(allHideBehind) {
					for (int i = col + 1; i <= endCol; i++) {
						list.addInt(i);
					}
				}
			}
		}
		
		for (int c = 0; c < selectedCols.size(); c++) {
			int col = ((Number) selectedCols.get(c)).intValue();
			list.addInt(col);
		}
		setColumnsVisible(list, visible);
	}

	private void setColumnsVisible(IntArrayList columns, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < columns.size(); i++) {
			int col = columns.getInt(i);
			CalcColCell cell = (CalcColCell)control.getCellSet().getColCell(col);
			AtomicCell ac = new AtomicCell(control, cell);
			// Property 13 is column visibility.
			ac.setProperty((byte) 13); // 列可见
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);		
	}
	
	// 合并单元格
	public boolean merge() {
		// A copy, as each merge command resets the selection.
		Vector selectedRects = new Vector(getSelectedRects());
		return mergeRect(selectedRects);
	}

	public boolean mergeRect(Vector rects) {
		return mergeRect(rects, false);
	}

	public boolean mergeRect(Vector rects, boolean alwaysMerge) {
		// An empty list shows a message. A single one-cell rectangle returns false without one.
		if (rects == null || rects.size() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.selectmergerect"));
			return false;
		}
		if(rects.size() == 1) {
			CellRect rect = (CellRect)rects.get(0);
			if (rect.getBeginRow() == rect.getEndRow()
					&& rect.getBeginCol() == rect.getEndCol()) {
				return false;
			}
		}
		// Each rectangle is handled and run as its own command batch, so each merge or unmerge is
		// a separate undo step.
		for (int i = 0; i < rects.size(); i++) {
			Vector cmds = new Vector();
			CellRect rect = (CellRect) rects.get(i);
			// One-cell rectangles in a longer list are skipped.
			if (rect.getRowCount() == 1 && rect.getColCount() == 1)
				continue;
			int beginRow = rect.getBeginRow();
			int endRow = rect.getEndRow();

			// A rectangle that is already fully merged is unmerged by giving its top-left cell a
			// span of 1 by 1. With alwaysMerge set it is left alone.
			if (isRectMerged(rect))
			{
				if(!alwaysMerge) {
					// 取消合并
					CalcNormalCell cell = (CalcNormalCell) control.getCellSet().getCell(beginRow, rect.getBeginCol());					
					AtomicCell cmd = new AtomicCell(control, cell);
					cmd.setProperty((byte) 76);
					int counts[] = { 1, 1 };
					cmd.setValue(counts);
					cmds.add(cmd);	
				}
			}
			else
			{
				boolean isMergeCalc = true;
				// A failing check reports its message and stops. True is returned if an
				// earlier rectangle in the list was already handled or skipped.
				try {
					isMergeCalc = canMergeRect(rect);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GV.appFrame, ex.getMessage());
					if (i > 0)
						return true;
					return false;
				}
				if (!isMergeCalc) {
					JOptionPane.showMessageDialog(GV.appFrame, mergeError);
					if (i > 0)
						return true;
					return false;
				}
				
				// merge
				// 合并行数延伸到源行号最大的那一行
				int startRow = rect.getBeginRow();
				// The row span ends at the row with the largest source row, counting the last row
				// first. Rows 5 to 7 with source rows 3, 4 and 2 start from row 7 (source 2), then
				// row 6 (source 4) wins. The span is 2 rows.
				int maxRow = rect.getEndRow();
				int maxSrcRow = control.gex.getCalcRowCell(maxRow).getSourceRow();
				for(int r = startRow+1; r <= rect.getEndRow(); r++){
					int sr = control.gex.getCalcRowCell(r).getSourceRow();
					if(sr > maxSrcRow){
						maxSrcRow = sr;
						maxRow = r;
					}
				}
				int rmc = maxRow - startRow + 1; 
				
				// Property 76 carries a row and column span. The top-left cell gets the full span
				// and every other cell gets 1 by 1.
				for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
					for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {						
						CalcNormalCell cell = (CalcNormalCell) control
								.getCellSet().getCell(r, c);						
						AtomicCell cmd = new AtomicCell(control, cell);
						cmd.setProperty((byte) 76);
						int counts[];
						if (r == rect.getBeginRow() && c == rect.getBeginCol())
						counts = new int[] { rmc, rect.getColCount() };
						else
							counts = new int[] { 1, 1 };
						cmd.setValue(counts);
						cmds.add(cmd);
					}
				}
				// 边框线
				CellSetParser parser = new CellSetParser(control.gex);
				CalcNormalCell leftCell = parser.getCell(rect.getBeginRow(), rect.getBeginCol());
				boolean diffBorder = false;
				for(int r = rect.getBeginRow() + 1; r <= rect.getEndRow(); r++){
					CalcNormalCell tmpCell = parser.getCell(r, rect.getBeginCol());
					if(leftCell.getLBColor() != tmpCell.getLBColor() || 
							leftCell.getLBStyle() != tmpCell.getLBStyle() || leftCell.getLBWidth() != tmpCell.getLBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
						CalcNormalCell tmpCell = parser.getCell(r, rect.getBeginCol());
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 71, new BorderDefine((byte) 0, tmpCell.getLBColor(), tmpCell.getLBWidth())));
					}
				}
				
				CalcNormalCell rightCell = parser.getCell(rect.getBeginRow(), rect.getEndCol());
				diffBorder = false;
				for(int r = rect.getBeginRow() + 1; r <= rect.getEndRow(); r++){
					CalcNormalCell tmpCell = parser.getCell(r, rect.getEndCol());
					if(rightCell.getRBColor() != tmpCell.getRBColor() || 
							rightCell.getRBStyle() != tmpCell.getRBStyle() || rightCell.getRBWidth() != tmpCell.getRBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
						CalcNormalCell tmpCell = parser.getCell(r, rect.getEndCol());
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 72, new BorderDefine((byte) 0, tmpCell.getRBColor(), tmpCell.getRBWidth())));
					}
				}
				
				CalcNormalCell topCell = parser.getCell(rect.getBeginRow(), rect.getBeginCol());
				diffBorder = false;
				for(int c = rect.getBeginCol() + 1; c <= rect.getEndCol(); c++){
					CalcNormalCell tmpCell = parser.getCell(rect.getBeginRow(), c);
					if(topCell.getTBColor() != tmpCell.getTBColor() || 
							topCell.getTBStyle() != tmpCell.getTBStyle() || topCell.getTBWidth() != tmpCell.getTBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int c = rect.getBeginCol(); c <= rect.getEndCol(); c++){
						CalcNormalCell tmpCell = parser.getCell(rect.getBeginRow(), c);
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 73, new BorderDefine((byte) 0, tmpCell.getTBColor(), tmpCell.getTBWidth())));
					}
				}
				
				CalcNormalCell bottomCell = parser.getCell(rect.getEndRow(), rect.getBeginCol());
				diffBorder = false;
				for(int c = rect.getBeginCol() + 1; c <= rect.getEndCol(); c++){
					CalcNormalCell tmpCell = parser.getCell(rect.getEndRow(), c);
					if(bottomCell.getBBColor() != tmpCell.getBBColor() || 
							bottomCell.getBBStyle() != tmpCell.getBBStyle() || bottomCell.getBBWidth() != tmpCell.getBBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int c = rect.getBeginCol(); c <= rect.getEndCol(); c++){
						CalcNormalCell tmpCell = parser.getCell(rect.getEndRow(), c);
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 74, new BorderDefine((byte) 0, tmpCell.getBBColor(), tmpCell.getBBWidth())));
					}
				}
			}
			
			// Unmerge and merge commands run here, once per rectangle. A rectangle that was
			// skipped runs an empty batch.
			executeCmd(cmds);
		}
		return true;
	}

	public Vector getBorderAtomics(CalcNormalCell nc, byte property,
			BorderDefine border) {
		// By default a neighbour in a merged area is updated as a whole area.
		return getBorderAtomics(nc, property, border, true);
	}

  
  /**
   * Message for selections that span bands or mix row levels, used by the sibling and sort
   * actions.
   */
  private final String SELECT_SAME_LEVEL_BAND = mm.getMessage("gexeditor.grouperror");

  /**
   * 变更边框时，需要根据其它格子的边框的显示情况判断是否需要通知其它格子
   * 改变相应的边框样式
   * @param nc CalcNormalCell 进行边框设置的格子
   * @param property byte AtomicCell类里定义的设置属性
   * @param border BorderDefine 当前边框定义
   * @param careMerge boolean 是否需要处理合并
   * @return Vector
   */
  public Vector getBorderAtomics(CalcNormalCell nc, byte property,
                                 BorderDefine border, boolean careMerge) {
    // 71 左边框：设置左边格子的右边线
    // 72 右边框：设置右边格子的左边线
    // 73 上边框：设置上面格子的下边线
    // 74 下边框：设置下面格子的上边线

    CellSetParser parser = new CellSetParser(control.getCellSet());
    // Setting one side of a cell also checks the neighbour's facing side. If that side has a style
    // and differs from this cell's current side, it is set to style 0. The cell's own side is then
    // set to border.
    Vector cmds = new Vector();
    int row = nc.getRow();
    int col = nc.getCol();
    BorderDefine emptyBd = new BorderDefine();
    emptyBd.setStyle( (byte) 0);
    CalcNormalCell activeCp = parser.getCell(row, col);
    AtomicCell ac;
    switch (property) {
      case 71: //   左边框
        if (col > 1) { // 不是第一列
          CalcNormalCell tmpCp = parser.getCell(row, col - 1);
          if (tmpCp.getRBStyle() != 0) { // 前一个边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getLBStyle() == tmpCp.getRBStyle() &&
                activeCp.getLBColor() == tmpCp.getRBColor() &&
                activeCp.getLBWidth() == tmpCp.getRBWidth()) {
              break;
            }

            //       不同，将前面的格子的右边框设置为空，

            //       但如果前面是合并格，则需要将这一个合并区域的右边框设置空
            Area area = parser.getInMergedArea(row, col - 1,
                                               control.getMergedAreas());
            // When the left neighbour is the last column of a merged area, the right edge of the
            // whole area is cleared. careMerge false stops this from recursing further.
            if (careMerge && area != null) {
              // 如果是合并格的最后一列
              int endCol = area.getEndCol();
              if (endCol == col - 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 4,
                                         new CellRect(area), false));
                break;
              }
            }
            // Otherwise only the neighbouring cell's right border is cleared. Setting the left
            // border of (4,3) clears the right border of (4,2) when the two differed.
            ac = new AtomicCell(control, parser.getCell(row, col - 1));
            ac.setProperty((byte) 72);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 72: // 右边框
        if (col < parser.getColCount()) {
          CalcNormalCell tmpCp = parser.getCell(row, col + 1);
          if (tmpCp.getLBStyle() != 0) { // 后一个边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getRBStyle() == tmpCp.getLBStyle() &&
                activeCp.getRBColor() == tmpCp.getLBColor() &&
                activeCp.getRBWidth() == tmpCp.getLBWidth()) {
              break;
            }
            //       不同，将后面的格子的左边框设置为空，
            Area area = parser.getInMergedArea(row, col + 1,
                                               control.getMergedAreas());
            // For a right border, a merged area that begins in the next column has its whole left
            // edge cleared.
            if (careMerge && area != null) {
              int beginCol = area.getBeginCol();
              if (beginCol == col + 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 3,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row, col + 1));
            ac.setProperty((byte) 71);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 73: // 上边框
        if (row > 1) {
          CalcNormalCell tmpCp = parser.getCell(row - 1, col);
          if (tmpCp.getBBStyle() != 0) { // 上面格子的下边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getTBStyle() == tmpCp.getBBStyle() &&
                activeCp.getTBColor() == tmpCp.getBBColor() &&
                activeCp.getTBWidth() == tmpCp.getBBWidth()) {
              break;
            }

            //       不同，将上面的格子的下边框设置为空，
            Area area = parser.getInMergedArea(row - 1, col,
                                               control.getMergedAreas());
            // For a top border, a merged area ending on the row above has its whole bottom edge
            // cleared.
            if (careMerge && area != null) {
              int endRow = area.getEndRow();
              if (endRow == row - 1) {
                cmds.addAll(getSetBorder(emptyBd,
                                         (byte) 2,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row - 1, col));
            ac.setProperty((byte) 74);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 74: // 下边框
        if (row < parser.getRowCount()) {
          CalcNormalCell tmpCp = parser.getCell(row + 1, col);
          if (tmpCp.getTBStyle() != 0) { // 下面格子的上边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getBBStyle() == tmpCp.getTBStyle() &&
                activeCp.getBBColor() == tmpCp.getTBColor() &&
                activeCp.getBBWidth() == tmpCp.getTBWidth()) {
              break;
            }
            //       不同，将下面的格子的上边框设置为空，
            Area area = parser.getInMergedArea(row + 1, col,
                                               control.getMergedAreas());
            // For a bottom border, a merged area starting on the next row has its whole top edge
            // cleared.
            if (careMerge && area != null) {
              int beginRow = area.getBeginRow();
              if (beginRow == row + 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 1,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row + 1, col));
            ac.setProperty((byte) 73);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
    }

    // The requested side is always set last, after any neighbour updates.
    ac = new AtomicCell(control, parser.getCell(row, col));
    ac.setProperty(property);
    ac.setValue(border);
    cmds.add(ac);
    return cmds;
  }

  /**
   * 判断矩形内所有的格子是否都处于合并状态
   * @param rect
   * @return
   */
  public boolean isRectMerged(CellRect rect) {
    CellSetParser parser = new CellSetParser(control.getCellSet());
    // Every existing cell must head a merged area or lie inside one. Positions without a cell are
    // ignored, so a rectangle of empty positions counts as merged.
    for (int r = 0; r < rect.getRowCount(); r++) {
      for (int c = 0; c < rect.getColCount(); c++) {
        CalcNormalCell cell = (CalcNormalCell)control.getCellSet().getCell(r +
            rect.getBeginRow(), c + rect.getBeginCol());
        if (cell != null && !parser.isMerged(cell.getRow(), cell.getCol()) &&
            !parser.inMergedArea(cell.getRow(), cell.getCol(), control.getMergedAreas())) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * 判断两个格子是否处于同一个合并区域
   * @param srcRow int
   * @param srcCol int
   * @param tarRow int
   * @param tarCol int
   * @param areas ArrayList
   * @return boolean
   */
  public boolean isInSameMergedArea(int srcRow, int srcCol, int tarRow,
                                    int tarCol, ArrayList areas) {
    // Positions below 1 and an empty area list count as not shared.
    if (srcRow < 1 || srcCol < 1 || tarRow < 1 || tarCol < 1) {
      return false;
    }
    if (areas == null || areas.isEmpty()) {
      return false;
    }
    // -1 表示不在任何合并区域中
    int srcAreaIndex = -1;
    int tarAreaIndex = -1;
    Area area;
    // If several areas match, the last match in the list is used for each position. Both positions
    // must end on the same index.
    for (int i = 0; i < areas.size(); i++) {
      area = (Area) areas.get(i);
      if ( (srcRow == area.getBeginRow() && srcCol == area.getBeginCol()) ||
          area.contains(srcRow, srcCol)) {
        srcAreaIndex = i;
      }
      if ( (tarRow == area.getBeginRow() && tarCol == area.getBeginCol()) ||
          area.contains(tarRow, tarCol)) {
        tarAreaIndex = i;
      }
    }
    if (srcAreaIndex == tarAreaIndex && srcAreaIndex != -1) {
      return true;
    }
    return false;
  }

  /**
   * 判断矩形内所有格子是否与左上角格子处于同一个合并区域
   * @param rect
   * @return
   */
  public boolean isRectEndMerged(CellRect rect) {
    new CellSetParser(control.getCellSet());
    for (int r = 0; r < rect.getRowCount(); r++) {
      for (int c = 0; c < rect.getColCount(); c++) {
        // Each cell is compared through the rectangle's begin column at that cell's row, so the
        // result depends on the rows covered, not on the columns.
        CalcNormalCell cell = (CalcNormalCell)control.getCellSet().getCell(r +
            rect.getBeginRow(), c + rect.getBeginCol());
        if (cell != null && !isInSameMergedArea(rect.getBeginRow(), rect.getBeginCol(),
        		cell.getRow(), rect.getBeginCol(), control.getMergedAreas())) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * 设置当前格子的属性
   */
  public void cellProperty() {
    // The dialog edits the display cell. On OK the properties are applied as cell properties
    // (state 1) to every selected cell, and the border settings are added in the same batch.
    CalcNormalCell cell = getDisplayCell();
    if (cell == null)return;

    DialogCellProperty dp = new DialogCellProperty(context);
    dp.setProperty(cell);
    dp.setVisible(true);
    if (dp.getOption() == JOptionPane.OK_OPTION) {
      Vector cmds = getSetProperty(dp.getProperty(), (byte) 1);
      cmds.addAll(getSetCellBorder(dp.getBorderSetting()));
      executeCmd(cmds);
    }
  }
  
  /**
   * 批注
   */
  public void setTip() {
    Vector rects = getSelectedRects();
    if (rects == null)return;

    DialogInputText dit = new DialogInputText(true);
    // The dialog is prefilled with the display cell's tip. The new tip is written with property 28
    // to every cell in every rectangle, hidden ones included.
    dit.setText(getDisplayCell().getTip());
    dit.setTitle(mm.getMessage("gexeditor.tip"));
    dit.setVisible(true);
    if (dit.getOption() != JOptionPane.OK_OPTION)return;
    String tips = dit.getText();

    Vector cmds = new Vector();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = ( (CellRect) rects.get(i));
      for (int row = rect.getBeginRow(); row <= rect.getEndRow(); row++) {
        for (int col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
          INormalCell cell = control.gex.getCell(row, col);
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty((byte) 28);
          ac.setValue(tips);
          cmds.add(ac);
        }
      }
    }
    executeCmd(cmds);
  }

  /**
   * 清除
   * @param clearType byte
   */
  public boolean clear(byte clearType) {
    // With a graph selected, clearing values deletes the graph instead of touching cells, and the
    // active graph is reset.
    if (clearType == CLEAR_VAL && control.isGraphSelected()) {
      //删除插入的图片
      AtomicGex ag = new AtomicGex(control);
      ag.setType(AtomicGex.GRAPH_DEL);
      ag.setValue(control.getActiveGraph());
      executeCmd(ag);
      control.setActiveGraph(null);
      control.repaint();
      return true;
    }
    
    // Returns false on an empty selection. Any clearType other than CLEAR_EXP or CLEAR_VAL gives
    // an empty batch.
    if (isNothingSelected())return false;

    Vector cmds = new Vector();
    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect)selectedRects.get(i);
      switch (clearType) {
        case CLEAR_EXP: // 清除表达式
          cmds.addAll(getClearExpCmds(rect));
          break;
        case CLEAR_VAL: // 清除值
          cmds.addAll(getClearValCmds(rect));
          break;
      }
    }
    return executeCmd(cmds);
  }

  /**
   * 清除表达式操作命令集
   * @param rect
   * @return
   */
  private Vector getClearExpCmds(CellRect rect) {
    // Hidden rows are skipped but hidden columns are not, so hidden columns in visible rows also
    // lose their expressions.
    CalcCellSet cs = control.gex;
    Vector cmds = new Vector();
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (!control.isRowVisible(r)) continue;
      
      for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
        CalcNormalCell nc = (CalcNormalCell)cs.getCell(r, c);
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.CELL_EXP);
        HashMap map = new HashMap();
        map.put("CELL", nc);
        map.put("EXP", null);
        ag.setValue(map);
        cmds.add(ag);
      }
    }
    return cmds;
  }

  /**
   * 获取清除值的命令Vector
   * @param rect CellRect
   * @return Vector
   */
  private Vector getClearValCmds(CellRect rect) {
    CalcCellSet cs = control.gex;
    Vector cmds = new Vector();
    // When getCurrentPrivilege is not 0, cells with linkage calculation keep their values; with
    // privilege 0 they are cleared too.
    boolean notFull = control.gex.getCurrentPrivilege() != 0;
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (!control.isRowVisible(r)) continue;
      
      for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
        CalcNormalCell nc = (CalcNormalCell)cs.getCell(r, c);
        if (nc.isLinkageCalc() && notFull) {
          continue;
        }
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.CELL_VALUE);
        HashMap map = new HashMap();
        map.put("CELL", nc);
        map.put("VALUE", null);
        ag.setValue(map);
        cmds.add(ag);
      }
    }
    return cmds;
  }

  public void clearHomocellValue() {
    // Works only on a single rectangle that passes the band and level check.
    if (isMultiRectSelected()) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearhomoval"));
      return;
    }

    CellRect rect = getSelectedRect();
    if (!checkSameBandLevel(rect, control, SELECT_SAME_LEVEL_BAND)) return;

    int beginRow = rect.getBeginRow();
    int beginCol = rect.getBeginCol();
    int[] rows = control.gex.getSiblingRows(beginRow);
    int rowCount = rect.getRowCount();
    int colCount = rect.getColCount();
    Vector cmds = new Vector();

    CellRect cr;
    // The same-sized rectangle is cleared at every sibling of the start row. Rows 4 to 5 and
    // columns 2 to 3 with siblings [4, 9, 14] clear rows 4 to 5, 9 to 10 and 14 to 15.
    for (int i = 0; i < rows.length; i++) {
      cr = new CellRect(rows[i], beginCol, rowCount, colCount);
      cmds.addAll(getClearValCmds(cr));
    }
    executeCmd(cmds);
  }

  private DialogSearch searchDialog = null;

  public void dialogSearch(boolean replace) {
    // The dialog is created once and reused, so its fields survive between searches. setControl
    // switches it between find and replace each time.
    if (searchDialog != null) {
      searchDialog.setVisible(true);
    }
    else searchDialog = new DialogSearch();

    searchDialog.setControl(this, replace);
    // 只有完全权限时才允许搜索表达式
    searchDialog.setExpEnabled(control.gex.getCurrentPrivilege() == 0);
    searchDialog.setVisible(true);

  }

  //冻结，解冻表头
  public void fixHeader() {
    // Toggles the frozen header at the display cell. Display cell (3,2) freezes 2 rows and 1
    // column; asking again with the same cell unfreezes.
    if (isNothingSelected())return;
    
    CalcNormalCell cell = getDisplayCell();
    int frow = control.gex.getFreezeHeaderRow();
    int fcol = control.gex.getFreezeHeaderCol();
    if (frow == cell.getRow() - 1 && fcol == cell.getCol() - 1) {
      control.gex.setFreezeHeader(0, 0);
    } else {
      control.gex.setFreezeHeader(cell.getRow() - 1, cell.getCol() - 1);
    }
    // The freeze is set directly instead of through a command. The editor is rebuilt, the data
    // marked changed, and the sheet notified by hand.
    resetEditor();
    setDataChanged(true);
    ( (SheetGex) GVGex.appSheet).commandExcuted();
  }

  //添加分支
  public void appendSub() {
    // The command receives the source row of the first selected row, not its grid row.
    int row = getSelectedRect().getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    int sr = rc.getSourceRow();
    AtomicGex ag = new AtomicGex(control);
    ag.setType(AtomicGex.ADD_CHILD);
    // 记录所在的源行号
    ag.setValue(new Integer(sr));
    executeCmd(ag);
  }

  //拆分行级
  public void dismantleMaster() {
    CellSetParser parser = new CellSetParser(control.gex);
    // Refused when the sheet has no row levels to split.
    if (parser.getMaxLevel() == 0) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearslave"));
        return;
    }
    int row = getSelectedRect().getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    int sr = rc.getSourceRow();
    AtomicGex ag = new AtomicGex(control);
    ag.setType(AtomicGex.SPLIT_MASTER);
    ag.setValue(new Integer(sr));
    executeCmd(ag);
  }

  //插入同级
  public void insertSlave() {
    // One rectangle only. The command gets the source row of its first row and the rectangle's row
    // count.
    if (isMultiRectSelected()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantinsertslave"));
        return;
      }
    CellRect rect = getSelectedRect();
    int row = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    row = rc.getSourceRow();
    
    int count = rect.getRowCount();
    AtomicGex ag = new AtomicGex(control);
    ag.setType(AtomicGex.INSERT_SLAVE);
    // 记录插入的行号与插入行数
    ag.setValue(new int[]{ row, count });
    executeCmd(ag);
  }

  // 添加同级
  public void addSlave() {
    // Same inputs as insertSlave, with the ADD_SLAVE command type.
    if (isMultiRectSelected()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantaddslave"));
        return;
      }
    CellRect rect = getSelectedRect();
    int row = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    row = rc.getSourceRow();
    
    AtomicGex cmd = new AtomicGex(control);
    cmd.setType(AtomicGex.ADD_SLAVE);
    cmd.setValue(new int[]{ row, rect.getRowCount() });
    executeCmd(cmd);
  }

  // 删除同级
  public void removeSlave() {
    int[] rows = getSelectedSrcSlaves();
    DataCalc dc = control.gex.getDataCalc();
    IntArrayList allRows = new IntArrayList();
    int end;
    for (int i = 0; i < rows.length; i++) {
      // Each source row is expanded through its sub-rows. If the result covers every source row,
      // the removal is refused so the sheet keeps at least one row.
      end = dc.getSubEndRow(rows[i]);
      for (int j = rows[i]; j <= end; j++) {
        if (!allRows.containsInt(j)) {
          allRows.addInt(j);
        }
      }
    }
    if (allRows.size() == dc.getRowCount()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearslave"));
        return;
    }
    Vector cmds = new Vector();
    AtomicGex ag;
    int count = rows.length;
    // Commands are queued from the highest source row down and run as one batch.
    for (int i = count - 1; i >= 0; i--) {
      ag = new AtomicGex(control);
      ag.setType(AtomicGex.REMOVE_SLAVE);
      ag.setValue(new Integer(rows[i]));
      cmds.add(ag);
    }
    executeCmd(cmds);
  }
  
  public void dupSlave() {
    int[] rows = getSelectedSrcSlaves();
    AtomicGex ag;
    int count = rows.length;
    Vector cmds = new Vector();
    // One CLONE_SLAVE per selected source row, queued from the highest down.
    for (int i = count - 1; i >= 0; i--) {
      ag = new AtomicGex(control);
      ag.setType(AtomicGex.CLONE_SLAVE);
      ag.setValue(new Integer(rows[i]));
      cmds.add(ag);
    }
    executeCmd(cmds);
  }
  
  private int[] getSelectedSrcSlaves() {
    Vector rects = getSelectedRects();
    CellRect rect = getSelectedRect();

    IntArrayList rows = new IntArrayList();
    // The level and band of the first rectangle's start row set the filter. Every rectangle is
    // clipped to that band, and visible rows at that level give distinct source rows, returned
    // sorted.
    int br = rect.getBeginRow();
    CellSetParser parser = new CellSetParser(control.gex);
    int level = parser.getRowLevel(br);

    Band band = control.gex.getBand(br);
    int er, r, tmpLevel, srcRow;
    CalcRowCell rc;
    int[] srcRows;
    for (int i = 0; i < rects.size(); i++) {
      rect = (CellRect)rects.get(i);
      br = Math.max(band.getStartRow(), rect.getBeginRow());
      er = Math.min(band.getEndRow(),rect.getEndRow());
      for (r = br; r <= er; r++) {
        if (!control.isRowVisible(r))continue;
        tmpLevel = control.gex.getRowLevel(r);
        if (tmpLevel == level) {
          rc = control.gex.getCalcRowCell(r);
          srcRow = rc.getSourceRow();
          if (!rows.containsInt(srcRow)) rows.addInt(srcRow);
        }
      }
    }
    srcRows = rows.toIntArray();
    Arrays.sort(srcRows);
    return srcRows;
  }
  
  /**
   * 在同一组块内，将所选源行与上方或下方最近的同级源行交换位置
   * @param isUp boolean 是否向上交换
   */
  public void slaveExchange(boolean isUp) {
    CellRect rect = getSelectedRect();
    int row1 = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row1);
    // row1 becomes a source row; the search below runs over source rows of the DataCalc.
    row1 = rc.getSourceRow();
    
    int[] rows = new int[2];
    int row2 = -1;
    int level1,level2;
    DataCalc dc = control.gex.getDataCalc();
    Band band = dc.getBand(row1);
    level1 = dc.getRowCell(row1).getLevel();
    // Searches inside the band for the nearest source row at the same level, upward or downward.
    // When none is found a message is shown.
    if (isUp) {
      if (row1 == 1)return;
      for (int i = row1 - 1; i >= band.getStartRow(); i--) {
        level2 = dc.getRowCell(i).getLevel();
        if (level2 == level1) {
          row2 = i;
          break;
        }
      }
    } else {
      if (row1 == control.gex.getRowCount())return;
      for (int i = row1 + 1; i <= band.getEndRow(); i++) {
        level2 = dc.getRowCell(i).getLevel();
        if (level2 == level1) {
          row2 = i;
          break;
        }
      }
    }
    
    if(row2 == -1) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.slaveexchange"));
      return;
    }
    
    rows[0] = row1;
    rows[1] = row2;
    AtomicGex ag = new AtomicGex(control);
    // The command receives the two source rows to swap and the current selection.
    ag.setRect(getSelectedRect());
    ag.setType(AtomicGex.SLAVE_EXCHANGE);
    ag.setValue(rows);
    executeCmd(ag);
  }
  
  /**
   * 设定/取消主格
   */
  public void setMasterCell() {
    CalcNormalCell cell = getDisplayCell();
    // On a main cell the flag is cleared and nothing else happens.
    if (cell.isMainCell()) { // 取消主格
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 21);
      ac.setValue(Boolean.FALSE);
      executeCmd(ac);
      return;
    }
    
    DataCalc dc = control.gex.getDataCalc();
    Vector cmds = new Vector();
    int sr = cell.getSourceRow();
    // The band is found from the cell's source row. Its existing main cell is cleared in the same
    // batch, so the band never has two.
    sr = dc.getBand(sr).getStartRow();//根据源行找到所属组块
    BandStruct bs = dc.getBandStruct(sr);
    if (bs.getMainCell() != null) {
      AtomicCell ac = new AtomicCell(control, bs.getMainCell());
      ac.setProperty((byte) 21);
      ac.setValue(Boolean.FALSE);
      cmds.add(ac);
    }
    AtomicCell ac = new AtomicCell(control, cell);
    ac.setProperty((byte) 21);
    ac.setValue(Boolean.TRUE);
    cmds.add(ac);
    executeCmd(cmds);
  }
  
  public void setIndependentCell() {
    Vector cells = ControlUtils.listSelectedCells(selectedRects);
    Vector cmds = new Vector();
    // Each selected cell's independent flag (22) is flipped on its own, so a mixed selection swaps
    // states cell by cell.
    for (int i = 0; i < cells.size(); i++) {
      CellLocation cl = (CellLocation)cells.get(i);
      CalcNormalCell cell = control.gex.getCalcCell(cl.getRow(), cl.getCol());
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 22);
      ac.setValue(new Boolean(!cell.isIndependentCell()));
      cmds.add(ac);
    }
    executeCmd(cmds);
  }

/**
 * 条带操作相关
 * 主要负责条带的插入、移动、删除等操作
 */
    private transient byte forward = 2;

    /**
     * 粘贴独立格子
     */
    public void pasteToIndependent(){
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        String msg = SELECT_SAME_LEVEL_BAND;
        
        // The rectangle must lie inside the band of its first row, and its visible rows must share
        // that row's level.
        if(rect.getBeginRow() < band.getStartRow() || 
                rect.getEndRow() > band.getEndRow()){
            JOptionPane.showMessageDialog(GV.appFrame, msg);
            return;
        }
        
        CellSetParser parser = new CellSetParser(control.gex);
        for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
            if(!control.isRowVisible(r, true)) continue;
            if(control.gex.getRowLevel(r)!=level){
                JOptionPane.showMessageDialog(GV.appFrame,msg);
                return;                
            }
        }
        
        DialogForward df = new DialogForward();
        df.setForward(forward);
        df.setVisible(true);
        if (df.getOption() != JOptionPane.OK_OPTION) {
            return;
        }
        
        // The range is the work-scope band, or the whole sheet, narrowed by direction as in
        // selectHomocell: 0 keeps rows up to the start row and 1 keeps rows from it.
        forward = df.getForward();
        Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row); 
        int br = 1;
        int er = control.gex.getRowCount();

        if (optBand != null) {
            br = optBand.getStartRow();
            er = optBand.getEndRow();
        }

        switch (forward) {
        case 0:
            er = row;
            break;
        case 1:
            br = row;
            break;
        default:break;
        }
        
        Vector cmds = new Vector();
        for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
            if(!control.isRowVisible(r, true)) continue;

            for(int c = rect.getBeginCol(); c <= rect.getEndCol(); c++){
                if(!parser.isColVisible(c)) continue;
                
                CalcNormalCell cell = control.gex.getCalcCell(r, c);
                int []sibRows = control.gex.getSiblingRows(r);
                if(sibRows!=null){
                    for(int i = 0; i < sibRows.length; i++){
                        if(!control.isRowVisible(sibRows[i], true)) continue;
                        if(sibRows[i] < br || sibRows[i] > er) continue;
                        if(sibRows[i]==r) continue;
                        CalcNormalCell tmp = control.gex.getCalcCell(sibRows[i], c);
                        // Only siblings that are independent cells receive property 20. Each gets
                        // its own deep clone of the source cell's independent cell, so no two
                        // cells share one object.
                        if(!tmp.isIndependentCell()) continue;
                        
                        AtomicCell ac = new AtomicCell(control, tmp);
                        ac.setProperty((byte) 20);
                        ac.setValue(cell.getIndependentCell().deepClone());
                        cmds.add(ac);
                    }
                }
            }
        }
        
        executeCmd(cmds);
    }
    
    /**
     * 插入单元格列
     */
    public void insertCol() {
        // Column insertion needs a single rectangle and uses it as the command's position.
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantinsertcol"));
            return;
        }
        
        IAtomicCmd cmd = getInsertColCmd(getSelectedRect());
        executeCmd(cmd);
    }

    /**
     * 生成插入列的命令
     * @param rect 位置
     * @return 命令
     */
    private IAtomicCmd getInsertColCmd(CellRect rect) {
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rect);
        ag.setType(AtomicGex.INSERT_COL);
        return ag;
    }

    /**
     * 添列
     */
    public void appendCol() {
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(getSelectedRect());
        ag.setType(AtomicGex.ADD_COL);
        executeCmd(ag);
    }

    /**
     * 删除单元格列
     */
    public void removeCol() {
        CellRect rect = getSelectedRect();
        int cc = control.gex.getColCount();
        // A selection spanning every column is refused, so at least one column remains.
        if (rect.getColCount() == cc) {
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantclearcol"));
            return;
        }
        executeCmd(getRemoveColCmd(rect));
    }

    /**
     * 生成删除列的命令
     * @return 命令
     */
    private IAtomicCmd getRemoveColCmd(CellRect rect) {
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rect);
        ag.setType(AtomicGex.REMOVE_COL);
        return ag;
    }

    /**
     * 移动列
     * @param left 是否向左
     */
    public void moveCol(boolean left) {
        CellRect rect = getSelectedRect();
        int col = rect.getBeginCol();

        // Moving is a no-op at the first column going left or the last column going right.
        if (left && col == 1) {
            return;
        }
        if (!left && col == control.gex.getColCount()) {
            return;
        }

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rect);
        ag.setType(AtomicGex.MOVE_COL);
        ag.setValue(new Boolean(left));
        executeCmd(ag);
    }

    /**
     * 插入单元格
     */
    public void insertCell() {
        // Inserts cells at the selection with INSERT_PEERCOL; removeCell issues the matching
        // REMOVE_PEERCOL.
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(getSelectedRect());
        ag.setType(AtomicGex.INSERT_PEERCOL);
        executeCmd(ag);
    }

    /**
     * 删除单元格
     */
    public void removeCell() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantremovepeercol"));
            return;
        }
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(getSelectedRect());
        ag.setType(AtomicGex.REMOVE_PEERCOL);
        executeCmd(ag);
    }

    /**
     * 在右侧插入一个单元格
     */
    public void insertRightCell() {
        CellRect rect = getSelectedRect();
        int col = rect.getBeginCol();
        // At the last column nothing happens. Otherwise a one-column rectangle right of the start
        // column, with the selection's height, receives the insertion.
        if (col == control.gex.getColCount()) {
            return;
        }

        CellRect rightRect = new CellRect(rect.getBeginRow(),
                col + 1, rect.getRowCount(), 1);

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rightRect);
        ag.setType(AtomicGex.INSERT_PEERCOL);
        executeCmd(ag);
    }

    /**
     * 删除左侧单元格
     */
    public void removeLeftCell() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantremovepeercol"));
            return;
        }
        
        CellRect rect = getSelectedRect();
        int col = rect.getBeginCol();
        if (col == 1) {
            return;
        }
        int row = rect.getBeginRow();
        
        CellSetParser parser = new CellSetParser(control.gex);
        // leftArea is the merged area covering the cell to the left; area comes from getMergedArea
        // for the current cell.
        Area leftArea = 
            parser.getInMergedArea(row, col - 1, control.getMergedAreas());
        Area area = parser.getMergedArea(row, col);

        boolean canMove = true;
        Vector cmds = new Vector();
        if (leftArea != null) {
            // Without a merged area of its own, the current cell cannot pull in a multi-row area
            // from the left. With one, both areas must cover the same rows.
            if (area == null) {
                if (leftArea.getEndRow() != leftArea.getBeginRow()) {
                    canMove = false;
                }
            } else {
                if((area.getBeginRow() != leftArea.getBeginRow())
                        || (area.getEndRow() != leftArea.getEndRow())){
                    canMove = false;
                }
            }

            if(canMove){
                int cmc = leftArea.getEndCol() - leftArea.getBeginCol() + 1;

                // A left area wider than one column first loses one column of span. An area over
                // columns 1 to 2 becomes 1 by 1 before column 2's cell is removed.
                if (cmc > 1) {
                    AtomicCell ac = new AtomicCell(control, parser.getCell(
                            leftArea.getBeginRow(), leftArea.getBeginCol()));
                    ac.setProperty((byte) 76);
                    ac.setValue(new int[] {
                            leftArea.getEndRow() - leftArea.getBeginRow() + 1,
                            cmc - 1 });
                    cmds.add(ac);
                }
            }
        }
        
        if(!canMove){
            JOptionPane.showMessageDialog(GV.appFrame, 
                    mm.getMessage("gexeditor.cantmoveleft"));
            return;
        }

        // The removed cell is the one left of the selection, with the selection's row count.
        CellRect leftRect = new CellRect(row, col - 1, rect.getRowCount(), 1);

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(leftRect);
        ag.setType(AtomicGex.REMOVE_PEERCOL);
        cmds.add(ag);

        executeCmd(cmds);
    }

    /**
     * 移动单格（交换一个格子）
     * @param forward 移动方向：0左、1右、2上、3下
     */
    public void moveCell(byte forward) {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantmovecell"));
            return;
        }
        
        CellRect rect = getSelectedRect();

        // The rectangle must pass the band and level check. Each direction then needs a neighbour:
        // a column inside the sheet, or for up and down a visible row found by skipping hidden
        // ones.
        if (!checkSameBandLevel(rect, control, SELECT_SAME_LEVEL_BAND)) {
            return;
        } else {
            switch (forward) {
            case 0:
                if (rect.getBeginCol() == 1) {
                    return;
                }
                break;

            case 1:
                if (rect.getEndCol() == control.gex.getColCount()) {
                    return;
                }
                break;

            case 2:
                int beginRow = rect.getBeginRow();
                if (beginRow == 1) {
                    return;
                }
                
                int preRow = beginRow - 1;
                while(!control.isRowVisible(preRow)){
                    preRow--;
                    if(preRow<1){
                        return;
                    }
                }
                break;

            case 3:
                int endRow = rect.getEndRow();
                if (endRow == control.gex.getRowCount()) {
                    return;
                }

                int nextRow = endRow + 1;
                while(!control.isRowVisible(nextRow)){
                    nextRow++;
                    if(nextRow>control.gex.getRowCount()){
                        return;
                    }
                }
                break;
            }
        }
        
        List<NormalCell[]> exchangeCells = new ArrayList<NormalCell[]>();
        int row, col;
        // Every cell is paired with its directly adjacent cell in the chosen direction, as source
        // cells. The hidden-row search above only decides whether the move goes ahead.
        for (row = rect.getBeginRow(); row <= rect.getEndRow(); row++) {
            for (col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
                CalcNormalCell cell = control.gex.getCalcCell(row, col);
                NormalCell [] cells = new NormalCell[2];
                cells[0] = cell.getSourceCell();
                
                CalcNormalCell tarCell = null;
                switch(forward)
                {
                case 0:
                    tarCell = control.gex.getCalcCell(row, col - 1);
                    break;
                case 1:
                    tarCell = control.gex.getCalcCell(row, col + 1);
                    break;
                case 2:
                    tarCell = control.gex.getCalcCell(row - 1, col);
                    break;
                case 3:
                    tarCell = control.gex.getCalcCell(row + 1, col);
                    break;                        
                default:
                    continue;
                }
                
                cells[1] = tarCell.getSourceCell();
                exchangeCells.add(cells);
            }
        }

        // The target rectangle is the selection shifted one step in the same direction; the
        // command swaps the pairs there.
        CellRect tarRect = null;
        int rowCount = rect.getRowCount();
        int colCount = rect.getColCount();
        switch(forward)
        {
        case 0:
            tarRect = new CellRect(rect.getBeginRow(), rect.getBeginCol() - 1, 
                    rowCount, colCount);
            break;
        case 1:
            tarRect = new CellRect(rect.getBeginRow(), rect.getBeginCol() + 1, 
                    rowCount, colCount);
            break;
        case 2:
            tarRect = new CellRect(rect.getBeginRow() - 1, rect.getBeginCol(), 
                    rowCount, colCount);
            break;
        case 3:
            tarRect = new CellRect(rect.getBeginRow() + 1, rect.getBeginCol(), 
                    rowCount, colCount);
            break;                        
        }
        
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(tarRect);
        ag.setType(AtomicGex.EXCHANGE_CELL);
        ag.setValue(exchangeCells);
        executeCmd(ag);
    }
    
    /**
     * 添加子条带
     */
    public void addSubBand() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.insertsubband"));
            return;
        }
        
        // The sub-band is added at the first selected row.
        int row = getSelectedRect().getBeginRow();

        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.INSERT_SUB_BAND);
        ag.setValue(new Integer(row));
        executeCmd(ag);
    }

    /**
     * 插入条带
     */
    public void insertBand() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantinsertband"));
            return;
        }
        
        // The insertion goes before the band of the first selected record row. Its count equals
        // the number of selected record rows.
        int []rows = getSelectedBands();
        executeCmd(getInsertBandCmd(control.gex.getBand(rows[0]).getStartRow(), rows.length));
    }
    
    private int []getSelectedBands(){
        CellRect rect=getSelectedRect();
        CellSetParser parser = new CellSetParser(control.gex);
        return parser.getSelectedRecordRows(control, rect.getBeginRow(), rect.getEndRow());
    }

    /**
     * 生成插入条带的命令
     * @return 命令
     */
    private IAtomicCmd getInsertBandCmd(int row, int count) {
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.INSERT_BAND);
        ag.setValue(new int[]{row, count});
        return ag;
    }

    /**
     * 添加条带
     */
    public void appendBand() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantaddband"));
            return;
        }
        
        int []rows = getSelectedBands();
        // The append goes after the band of the last selected record row, with the same count.
        int row = rows[rows.length-1];
        executeCmd(getAddBandCmd(control.gex.getBand(row).getStartRow(), rows.length));
    }
    
    /**
     * 生成添加条带的命令
     * @return 命令
     */
    private IAtomicCmd getAddBandCmd(int row, int count) {
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.ADD_BAND);
        ag.setValue(new int[]{row, count});
        return ag;
    }

    /**
     * 复制条带到下边
     */
    public void dupBand() {
        if(isMultiRectSelected()){
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("gexeditor.cantcloneband"));
            return;
        }
        
        int []rows = getSelectedBands();
        // The copy spans from the first selected band's start to the last selected band's end and
        // is placed relative to the last record row.
        int br = control.gex.getBand(rows[0]).getStartRow();
        int tarRow = rows[rows.length-1];
        Band band = control.gex.getBand(tarRow);
        
        int er = band.getEndRow();
        AtomicGex ag=new AtomicGex(control);
        ag.setType(AtomicGex.CLONE_BAND);
        ag.setValue(new int[]{br,er, tarRow});
        executeCmd(ag);
    }
    
    /**
     * 获取当前所选行列首个条带
     * @return 条带
     */
    public Band getSelectedRecordBand() {
        CellRect rect = getSelectedRect();
        if(rect == null) {
            return null;
        }
        CellSetParser parser = new CellSetParser(control.gex);
        // Returns null without a selection. Otherwise it gives the band of the first record inside
        // the selected rows.
        return parser.getSelectedRecordBand(control, rect.getBeginRow(), rect.getEndRow());
    }
    
    /**
     * 删除条带
     */
    public void removeBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.REMOVE_BAND);
        // Removal, merging and empty-band deletion all pass the record band's start and end rows
        // to their commands.
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        
        executeCmd(ag);
    }
    
    /**
     * 合并条带
     */
    public void mergeBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.MERGE_BAND);
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        executeCmd(ag);
    }
    
    /**
     * 删除空条带
     */
    public void deleteEmptyBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType(AtomicGex.DELETE_EMPTY_BAND);
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        executeCmd(ag);
    }
    
    /**
     * 条带向上（下）移动一次
     * @param isUp 是否向上
     */
    public void exchangeBand(boolean isUp) {
        // A single step in the given direction.
        exchangeBand(isUp, 1);
    }
    
    /**
     * 条带向上（下）移动多次
     * @param isUp 是否向上
     * @param moveCount 移动次数
     */
    public void exchangeBand(boolean isUp, int moveCount) {
        // Band moves need a single rectangle; the message names the direction.
        if(isMultiRectSelected()){
            String message;
            if(isUp){
                message = mm.getMessage("gexeditor.cantupband");
            }
            else{
                message = mm.getMessage("gexeditor.cantdownband");
            }
            JOptionPane.showMessageDialog(GV.appFrame, message);
            return;
        }
        
        CellRect rect = getSelectedRect();
        Band band = getSelectedRecordBand();

        int startRow = band.getStartRow();
        int endRow = band.getEndRow();

        CalcCellSet cs = control.gex;
        DataCalc dc = cs.getDataCalc();
        dc.getBand(cs.getCalcRowCell(startRow).getSourceRow());
        
        int pos = startRow;
        CellSetParser parser = new CellSetParser(control.gex);
        // A band with child rows is moved by source-band search. One without children is moved by
        // getMoveBandPos, which continues from the previous position on each pass.
        boolean hasChild = parser.hasChild(startRow); 
        int newPos;
        for(int i = 0; i < moveCount; i++){
            if(hasChild){
                if (!isUp) {
                    newPos = getMoveDownPos(startRow, endRow);
                } else {
                    newPos = getMoveUpPos(startRow, endRow);
                }
            }
            else{
                if(isUp){
                    newPos = getMoveBandPos(isUp, 
                            pos, 
                            cs.getCalcRowCell(startRow).getSourceRow(),
                            endRow);
                }
                else{
                    newPos = getMoveBandPos(isUp, 
                            pos, 
                            cs.getCalcRowCell(startRow).getSourceRow(),
                            endRow);                    
                }
            }
            
            // If the first pass finds no position, nothing happens. If a later pass fails, the
            // last position found is used.
            if (newPos != -1) {
                pos = newPos;
            } else {
                if(i==0){
                    return;
                }
                else{
                    break;
                }
            }
        }
        
        if (pos == -1) {
            return;
        }

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rect);
        ag.setType(AtomicGex.EXCHANGE_BAND);
        HashMap map = new HashMap();
        // The command receives the band's start and end rows, the target row and the direction.
        map.put("ROWS", new int[] { startRow, endRow, pos });
        map.put("IS_UP", isUp);
        ag.setValue(map);
        executeCmd(ag);
    }

    private int getSourceRow(int row) {
        CalcRowCell rowCell = (CalcRowCell) control.gex.getRowCell(row);
        return rowCell.getSourceRow();
    }

    private int getBandEndRow(int r, int srcStart, int srcEnd) {
        int rowCount = control.gex.getRowCount();
        // Walks forward while source rows stay within (srcStart, srcEnd] and returns the last such
        // row. With srcStart 5 and srcEnd 8, following rows with sources 6, 7 and 5 give r + 2.
        for (r = r + 1; r <= rowCount; r++) {
            int sr = getSourceRow(r);
            if (sr > srcStart && sr <= srcEnd) {
                continue;
            } else {
                return r - 1;
            }
        }

        return rowCount;
    }

    public int getMoveUpPos(int startRow, int endRow) {
        DataCalc dc = control.gex.getDataCalc();
        int sr = getSourceRow(startRow);
        Band srcBand = dc.getBand(sr);
        int srcStart = srcBand.start;
        int srcEnd = srcBand.end;
        int psr = srcStart - 1;

        boolean isParentChange = false;
        // Walks upward and returns -1 when nothing is found. A row with source srcStart returns
        // its row when no psr row came first. If a psr row came first, it returns the row after
        // that band's end. A second psr row returns the row below it.
        for (int r = startRow - 1; r > 0; r--) {
            sr = getSourceRow(r);
            if (sr == srcStart) {
                if (isParentChange) {
                    return getBandEndRow(r, srcStart, srcEnd) + 1;
                } else {
                    return r;
                }
            } else if (sr == psr) {
                if (isParentChange) {
                    return r + 1;
                } else {
                    isParentChange = true;
                }
            }
        }
        
        return -1;
    }

    private int getMoveDownPos(int startRow, int endRow) {
        DataCalc dc = control.gex.getDataCalc();
        int sr = getSourceRow(startRow);
        Band srcBand = dc.getBand(sr);
        int srcStart = srcBand.start;
        int srcEnd = srcBand.end;
        int psr = srcStart - 1;
        int rowCount = control.gex.getRowCount();
        // Walks downward from below the band. The first row with source srcStart gives the row
        // after that band's end; a psr row gives its own row.
        for (int r = endRow + 1; r <= rowCount; r++) {
            sr = getSourceRow(r);
            if (sr == srcStart) {
                return getBandEndRow(r, srcStart, srcEnd) + 1;
            } else if (sr == psr) {
                return r;
            }
        }
        
        return -1;
    }
    
    private int getBandEndRow(CalcCellSet cs, int r, int srcStart, int srcEnd) {
        int rowCount = cs.getRowCount();
        for (r = r + 1; r <= rowCount; r++) {
            int sr = cs.getCalcRowCell(r).getSourceRow();
            if (sr > srcStart && sr <= srcEnd) {
                continue;
            } else {
                return r - 1;
            }
        }

        return rowCount;
    }
    
    private int getMoveBandPos(boolean isUp, int pos, int srcRow, int endRow) {
        CellSetParser parser = new CellSetParser(control.gex);
        if(isUp){
            // Moving up from the first row is impossible.
            if(pos<=1){
                return -1;
            }
            
            int preRow = pos-1;
            boolean isMove = true;
            int parentRow = parser.getParentRow(pos);
            
            // When the row above has a smaller level, it is stepped over and isMove is cleared.
            // The search then stops at a row at the parent's level and returns the row after that
            // row's subtree.
            if(control.gex.getCalcRowCell(preRow).getLevel()<
                    control.gex.getCalcRowCell(pos).getLevel()){
                preRow--;
                isMove = false;
            }
            // Otherwise the search climbs to the next visible row with the same source row.
            // Reaching the top gives -1.
            while(!control.isRowVisible(preRow) 
                    || srcRow!=control.gex.getCalcRowCell(preRow).getSourceRow()){
                if(!isMove&&preRow>=1&&
                        control.gex.getCalcRowCell(preRow).getLevel()==
                            control.gex.getCalcRowCell(parentRow).getLevel()){
                    preRow = control.gex.getSubEndRow(preRow)+1;
                    break;
                }
                preRow--;
                if(preRow<1){
                    return -1;
                }
            }
            
            if(preRow< 1){
                return -1;
            }
            else if(!control.isRowVisible(preRow)){
                return -1;
            }
            else{
                // A match under a different parent puts the band after that match's subtree, not
                // in front of it.
                if(parser.getParentRow(pos)!=parser.getParentRow(preRow)
                        && srcRow==control.gex.getCalcRowCell(preRow).getSourceRow()){
                    preRow = control.gex.getSubEndRow(preRow);
                    preRow++;
                }
                return preRow;
            }
        }
        else{
            // Moving down starts after endRow's subtree; at the sheet's end there is no room.
            int subEndRow = control.gex.getSubEndRow(endRow);
            if(subEndRow>=control.gex.getRowCount()){
                return -1;
            }
            
            int nextRow = subEndRow+1;
            boolean isChild = true;
            // Scans for a visible row with the same source row. A row one level shallower stops
            // the scan with isChild false, and a row at the same level stops it with isChild true.
            while(!control.isRowVisible(nextRow) || srcRow != control.gex.getCalcRowCell(nextRow).getSourceRow()){
                if(control.gex.getCalcRowCell(nextRow).getLevel()==control.gex.getCalcRowCell(pos).getLevel()-1){
                    isChild = false;
                    break;
                }
                else if(control.gex.getCalcRowCell(nextRow).getLevel()==control.gex.getCalcRowCell(pos).getLevel()){
                    break;
                }
                nextRow++;
                if(nextRow>control.gex.getRowCount()) return -1;
            }
            
            if(nextRow>control.gex.getRowCount()){
                return -1;
            }
            else if(!control.isRowVisible(nextRow)){
                return -1;
            }
            else{
                // When the found row has the same parent or a different source row, the target
                // moves past its subtree when isChild is true, then one row further unless at the
                // last row.
                if(parser.getParentRow(pos)==parser.getParentRow(nextRow) 
                        || srcRow!=control.gex.getCalcRowCell(nextRow).getSourceRow()){
                    if(isChild){
                        nextRow = control.gex.getSubEndRow(nextRow);
                    }
                    if(nextRow<control.gex.getRowCount()){
                        nextRow++;
                    }
                }
                return nextRow;
            }
        }
    }

/**
 * 二维表的行列运算控制类，控制二维表的编辑
 *
 */




    /**
     * 设置选中条目的可见性
     */
    public void bandVisible(boolean isVisible) {
        Band band = getSelectedRecordBand();
        Vector cmds = new Vector();
        // Property 8 is set on every row of the first selected record band.
        for (int r = band.getStartRow(); r <= band.getEndRow(); r++) {
            CalcRowCell rc = control.gex.getCalcRowCell(r);
            AtomicCell ac = new AtomicCell(control, rc);
            ac.setProperty((byte) 8);
            ac
                    .setValue(new Boolean(isVisible));
            cmds.add(ac);
        }
        
        // When showing rows, all-hidden runs before or after the selection are shown too, as in
        // setRowVisible.
        if (isVisible) { //显示时，若前面或后面的行全部隐藏，则一并显示
            IntArrayList list = new IntArrayList();
            int row = getSelectedRect().getBeginRow();
            if (row > 1) {
                boolean allHideBefore = true; //之前全部隐藏才需要显示全部上级
                for (int i = 1; i < row; i++) {
                    if (control.isRowVisible(i)) {
                        allHideBefore = false;
                        break;
                    }
                }
                if (allHideBefore) {
                    for (int i = 1; i < row; i++) {
                        list.addInt(i);
                    }
                }
            }
            int endRow = control.gex.getRowCount();
            row = getSelectedRect().getEndRow();
            if (row < endRow) {
                boolean allHideBehind = true; //之后全部隐藏才需要显示全部下级
                for (int i = row + 1; i <= endRow; i++) {
                    if (control.isRowVisible(i)) {
                        allHideBehind = false;
                        break;
                    }
                }
                if (allHideBehind) {
                    for (int i = row + 1; i <= endRow; i++) {
                        list.addInt(i);
                    }
                }
            }
            
            for (int i = 0; i < list.size(); i++) {
                CalcRowCell rc = control.gex.getCalcRowCell(list.getInt(i));
                AtomicCell ac = new AtomicCell(control, rc);
                ac.setProperty((byte) 8);
                ac.setValue(new Boolean(isVisible));
                cmds.add(ac);
            }
        }
        executeCmd(cmds);
    }

    /**
     * 在同级格子间移动选中的区域，范围为当前条目所在的工作范围
     *
     * @param insert boolean true:插入方式 false:移动方式
     */
    public void homocellMove(boolean insert) {
        if (isNothingSelected()) {
            return;
        }
        CellRect rect = getSelectedRect();
        if (!checkSameBandLevel(rect, control, PASTE_SAME_LEVEL_BAND)) {
            return;
        }
        int rc = rect.getRowCount();
        int cc = rect.getColCount();
        // Cells are stored row by row. A 2 by 3 rectangle puts row 2, column 3 at index 1 * 3 + 2.
        CalcNormalCell[] cells = new CalcNormalCell[rc * cc];
        int i = 0, j;
        for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++, i++) {
            j = 0;
            for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++, j++) {
                cells[i * cc + j] = control.gex.getCalcCell(r, c);
            }
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setRect(rect);
        
        if (insert) {
            cmd.setType(AtomicGex.HOMOCELL_INSERT);
        } else {
            cmd.setType(AtomicGex.HOMOCELL_DELETE);
        }
        
        Map map = new HashMap();
        map.put("CELL", cells);
        CellSetParser parser = new CellSetParser(control.gex);
        Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, rect
                .getBeginRow());
        // The move range ends at the work-scope band's end, or at the last row when there is none.
        int endRow = control.gex.getRowCount();
        if (optBand != null) {
            endRow = optBand.getEndRow();
        }
        map.put("END_ROW", new Integer(endRow));
        cmd.setValue(map);
        executeCmd(cmd);
    }


    //向下或向上
    /**
     * 同级拷贝往上或往下选中的数据，相应当前条目所在工作范围。
     *
     * @param isUp boolean true:向上拷贝数据
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyToHomocell(boolean isUp) {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        // The rectangle must lie in its start row's band, and its visible rows must share that
        // row's level. Otherwise a message is shown and false returned.
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            // Up copies to siblings from the band start through the start row. Down copies from
            // the start row through the band end.
            if (isUp) {
                er = row;
            } else {
                br = row;
            }
            
            Vector cmds = new Vector();
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    Object val = cell.getValue(false);

                    int[] sibRows = control.gex.getSiblingRows(r);
                    if (sibRows == null) {
                        continue;
                    }
                    // Each value goes to every visible sibling in range except the row it came
                    // from.
                    for (int i = 0; i < sibRows.length; i++) {
                        if (!control.isRowVisible(sibRows[i], true)) {

                            continue;
                        }
                        if (sibRows[i] < br || sibRows[i] > er) {

                            continue;
                        }
                        if (sibRows[i] == r) {
                            continue;
                        }
                        cell = control.gex.getCalcCell(sibRows[i], c);
                        AtomicGex cmd = new AtomicGex(control);
                        cmd.setType(AtomicGex.CELL_VALUE);
                        HashMap map = new HashMap();
                        map.put("CELL", cell);
                        map.put("VALUE", val);
                        cmd.setValue(map);
                        cmds.add(cmd);
                    }
                }
            }
            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * 拷贝往上到同源二维条目
     *
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyHomocellUp() {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            Vector cmds = new Vector();
            int preRow = -1;
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                preRow = -1;
                int sr = control.gex.getCalcRowCell(r).getSourceRow();
                // For each visible row, the nearest earlier visible row with the same source row
                // is searched from the row above the start row. If any row has none, false is
                // returned before any command runs.
                for (int homoRow = row - 1; homoRow >= br; homoRow--) {
                    if (!control.isRowVisible(homoRow)) {
                        continue;
                    }
                    if (control.gex.getCalcRowCell(homoRow).getSourceRow() == sr) {
                        preRow = homoRow;
                        break;
                    }
                }
                if (preRow == -1) {
                    return false;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    Object val = cell.getValue(false);
                    cell = control.gex.getCalcCell(preRow, c);
                    AtomicGex cmd = new AtomicGex(control);
                    cmd.setType(AtomicGex.CELL_VALUE);
                    HashMap map = new HashMap();
                    map.put("CELL", cell);
                    map.put("VALUE", val);
                    cmd.setValue(map);
                    cmds.add(cmd);
                }
            }

            AtomicGex lastCmd = (AtomicGex) cmds.get(cmds.size() - 1);
            Vector newAreas = new Vector();
            // The last command carries a selection ending at the last target row with the
            // rectangle's height. Target 10 for a 2-row rectangle selects rows 9 to 10.
            Area newArea = new Area(preRow - rect.getRowCount() + 1, rect
                    .getBeginCol(), preRow, rect.getEndCol());
            newAreas.add(newArea);
            lastCmd.setSelectedAreas(newAreas);

            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * 拷贝往下到同源二维条目
     *
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyHomocellDown() {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            Vector cmds = new Vector();
            int nextRow = -1;
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                nextRow = -1;
                int sr = control.gex.getCalcRowCell(r).getSourceRow();
                // Searches after the rectangle's end, bounded by the work-scope end. If any row
                // has no later sibling, the copy is abandoned with false.
                for (int homoRow = rect.getEndRow() + 1; homoRow <= er; homoRow++) {
                    if (!control.isRowVisible(homoRow)) {
                        continue;
                    }
                    if (control.gex.getCalcRowCell(homoRow).getSourceRow() == sr) {
                        nextRow = homoRow;
                        break;
                    }
                }
                if (nextRow == -1) {
                    return false;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    Object val = cell.getValue(false);
                    cell = control.gex.getCalcCell(nextRow, c);
                    AtomicGex cmd = new AtomicGex(control);
                    cmd.setType(AtomicGex.CELL_VALUE);
                    HashMap map = new HashMap();
                    map.put("CELL", cell);
                    map.put("VALUE", val);
                    cmd.setValue(map);
                    cmds.add(cmd);
                }
            }
            AtomicGex lastCmd = (AtomicGex) cmds.get(cmds.size() - 1);
            Vector newAreas = new Vector();
            // The new selection ends at the last target row, as in copyHomocellUp.
            Area newArea = new Area(nextRow - rect.getRowCount() + 1, rect
                    .getBeginCol(), nextRow, rect.getEndCol());
            newAreas.add(newArea);
            lastCmd.setSelectedAreas(newAreas);

            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * Expansion option from the last dialog; it becomes the next dialog's preset.
     */
    private transient String expandOpt = null;

    /**
     * 扩展表达式
     */
    public void expand() {
        CellRect rect = getSelectedRect();
        if (rect == null) {
            return;
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setType(AtomicGex.EXPAND);
        int rowCount = rect.getRowCount();
        int colCount = rect.getColCount();
        ArrayList list = new ArrayList();
        CellSetParser parser = new CellSetParser(control.gex);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int row = rect.getBeginRow() + i;
                int col = rect.getBeginCol() + j;
                CalcNormalCell tmp = control.gex.getCalcCell(row, col);
                // Cells in merged areas are not expanded. If every cell is merged, nothing
                // happens.
                if (parser.inMergedArea(row, col, control.getMergedAreas())) {
                    continue;
                }
                list.add(tmp);
            }
        }
        int count = list.size();
        if (count == 0) {
            return;
        }
        CalcNormalCell[] cells = new CalcNormalCell[count];
        for (int i = 0; i < count; i++) {
            cells[i] = (CalcNormalCell) list.get(i);
        }
        // With several cells the user picks which one leads. The dialog lists every cell id,
        // merged ones included, and the remembered option is updated only on OK.
        if (count > 1) {
            DialogCalcExpand dce = new DialogCalcExpand();
            Section ids = new Section();
            for (int i = 0; i < rect.getRowCount(); i++) {
                for (int j = 0; j < rect.getColCount(); j++) {
                    ids.addSection(control.gex.getCell(rect.getBeginRow()
                            + i, rect.getBeginCol() + j).getCellId());
                }
            }
            dce.setCells(ids.toStringArray());
            dce.setOpt(expandOpt);
            dce.setVisible(true);
            if (dce.getOption() != JOptionPane.OK_OPTION) {
                return;
            }
            expandOpt = dce.getOpt();
            String cellId = dce.getSelectedCell();
            // The chosen cell moves to the front and the others keep their order. [A1, B1, C1]
            // with B1 chosen becomes [B1, A1, C1].
            CalcNormalCell[] newCells = new CalcNormalCell[cells.length];
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].getCellId().equals(cellId)) {
                    newCells[0] = cells[i];
                    if (i > 0) {
                        System.arraycopy(cells, 0, newCells, 1, i);
                    }
                    if (i < cells.length - 1) {
                        System.arraycopy(cells, i + 1, newCells, i + 1,
                                cells.length - i - 1);
                    }
                    break;
                }
            }

            // If the chosen id belongs to no listed cell, for example a merged one, the original
            // order stays.
            if (newCells[0] != null) cells = newCells;
        }

        // The work scope comes from the first cell's row, which is the chosen cell when it was found.
        Band band = WorkScopeStruct.getWorkScopeBand(control.gex, cells[0]
                .getRow());
        HashMap map = new HashMap();
        map.put("PARENT_BAND", band);
        map.put("OPT", expandOpt);
        map.put("CELL", cells);
        cmd.setValue(map);
        executeCmd(cmd);
    }

    private transient byte locateType = 2; //0:最大， 1：最小 2：表达式
    private transient Object locateObj = null;
    /**
     * The remaining fields remember the dialog's last inputs for the next dialog and for
     * quickLocate.
     */
    private transient String locateOpt = "wf"; //a:全部 f:向前b:向后 w:循环
    private transient String locateExp = null;
    /**
     * Expression history, newest first, without duplicates.
     */
    private transient Vector locateExps = new Vector();
    private transient String locateSymbols = "==";

    /**
     * 表达式定位
     */
    public void locate() {
        locate(true);
    }

    /**
     * 快速表达式定位
     */
    public void quickLocate() {
        locate(false);
    }

    /**
     * 表达式定位
     *
     * @param showDialog boolean true：显示定位对话框 false:根据记录的信息快速定位
     */
    private void locate(boolean showDialog) {
        // Locates from the display cell's column; without one nothing happens.
        CalcNormalCell cell = getDisplayCell();
        if (cell == null) {
            return;
        }
        CellSetParser parser = new CellSetParser(control.gex);
        int row = cell.getRow();
        int col = cell.getCol();

        Vector vals = null;
        if (showDialog) {
            // Sibling values are gathered only for the dialog; quickLocate reuses the remembered
            // settings.
            vals = getHomocellValues(parser, row, col);
        }

        if (showDialog) {
            DialogLocate dl = new DialogLocate();
            dl.setConfig(locateType, locateObj, locateOpt, vals, locateExps,
                    locateSymbols);
            dl.setVisible(true);
            if (dl.getOption() != JOptionPane.OK_OPTION) {
                return;
            }
            locateType = dl.getLocateType();
            locateOpt = dl.getOpt();
            locateObj = dl.getObj();
            locateExp = dl.getExp();
            locateSymbols = dl.getSymbols();
            // A new expression goes to the front of the history list.
            if (!locateExps.contains(locateExp)) {
                locateExps.add(0, locateExp);
            }
        }
        if (locateType == 2) { //表达式定位
            // "@" means the cell's current editing text is the operand. With symbols "==" and a
            // numeric cell holding 5, the expression is "@==5"; text values are quoted.
            if (locateObj == "@") {
                String activeVal = editStr2ExpString(parser.getEditingText1(row, col), parser.getCell(row, col));
                locateExp = "@" + locateSymbols + activeVal;
            } else {
                locateExp = "@" + locateSymbols
                        + editStr2ExpString(locateObj, parser.getCell(row, col));
            }
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setType(AtomicGex.EXPAND);

        // Matches are searched within the work-scope band of the current row.
        Band sBand = getActionScope(row); //操作区域
        int br = sBand.getStartRow();
        int er = sBand.getEndRow();
        boolean selectAll = locateOpt.indexOf("a") > -1;
        boolean isForward = locateOpt.indexOf("f") > -1;
        boolean isBackward = locateOpt.indexOf("b") > -1;
        // With "a", missing "f" limits the search to rows up to the current one. With "f" but no
        // "b", the search starts at the current row.
        if (selectAll) {
            if (!isForward) {
                er = row;
            } else if (!isBackward) {
                br = row;
            }
        }
        int[] rows = null;
        switch (locateType) {
        case 0:
        // Types 0 and 1 ask for maximum or minimum rows; every other type selects rows by the
        // expression.
        case 1: //找最大值和最小值，不一定是同源行
            rows = control.gex.selectMax(cell, br, er,
                    locateType == 0);
            break;
        default:
            rows = control.gex.select(control.gex.getCalcCell(row, col),
                    locateExp, br, er);
        }
        String msg = mm.getMessage("gexeditor.strnotfind");
        // No match shows a message and leaves the selection as it was.
        if (rows == null || rows.length == 0) {
            JOptionPane.showMessageDialog(GV.appFrame, msg);
            return;
        }
        Vector areas = new Vector();
        Arrays.sort(rows);

        if (selectAll) {
            Area a;
            boolean isMerged = false;
            // Whether to select merged areas is decided once, from the first match or the current
            // cell, and then applied to every matched row; a row in no merged area selects its cell.
            if (parser.inMergedArea(rows[0], col, control
                    .getMergedAreas())) {
                isMerged = true;
            } else if (cell.isMerged()) {
                isMerged = true;
            }
            for (int i = 0; i < rows.length; i++) {
                if (isMerged) {
                    a = parser.getInMergedArea(rows[i], col, control
                            .getMergedAreas());
                    if (a == null) {
                        a = new Area(rows[i], col, rows[i], col);
                    }
                } else {
                    a = new Area(rows[i], col, rows[i], col);
                }
                areas.add(a);
            }
        } else {
            int tarRow; //选中行号
            boolean isWrap = locateOpt.indexOf("w") > -1;
            // With one match, "w" accepts it anywhere. Otherwise it is rejected when it lies on
            // the wrong side of the current row for the chosen direction.
            if (rows.length == 1) {
                tarRow = rows[0];
                if (isWrap) {
                } else if (isForward && tarRow < row) {
                    JOptionPane.showMessageDialog(GV.appFrame, msg);
                    return;
                } else if (isBackward && tarRow > row) {
                    JOptionPane.showMessageDialog(GV.appFrame, msg);
                    return;
                }
            } else {
                // Finds the neighbour of the current row among sorted matches. With matches [3, 7,
                // 12] and current row 7, forward gives 12 and backward 3. Current row 8 gives 12
                // forward and 7 backward.
                int index = 0;
                for (; index < rows.length; index++) {
                    if (row == rows[index]) {
                        if (isForward) {
                            index++;
                            break;
                        } else {
                            index--;
                            break;
                        }
                    }
                    if (row < rows[index]) {
                        if (isBackward) {
                            index--;
                        }
                        break;
                    }
                }
                // Forward past the last match wraps to the first with "w"; otherwise nothing is
                // found.
                if (isForward) {
                    if (index == rows.length && isWrap) {
                        tarRow = rows[0];
                    } else if (index == rows.length) {
                        JOptionPane.showMessageDialog(GV.appFrame, msg);
                        return;
                    } else {
                        tarRow = rows[index];
                    }
                } else {
                    // Backward before the first match wraps to the last with "w"; otherwise
                    // nothing is found.
                    if (index == rows.length) { //当前行在所有匹配行之后
                        index--;
                    }
                    if (index < 0 && isWrap) {
                        tarRow = rows[rows.length - 1];
                    } else if (index < 0) {
                        JOptionPane.showMessageDialog(GV.appFrame, msg);
                        return;
                    } else {
                        tarRow = rows[index];
                    }
                }
            }
            // A target cell inside a merged area selects the whole area.
            Area a = parser.getInMergedArea(tarRow, col, control
                    .getMergedAreas());
            if (a == null) {
                a = new Area(tarRow, col, tarRow, col);
            }
            areas.add(a);
        }
        // A single located cell is scrolled into view; a select-all result is not.
        selectAreas(areas, new IntArrayList(), !selectAll); //选中
    }

    /**
     * 取得同级格子中的值，数值取计算值，其他取编辑文本，排序后返回
     *
     * @param parser CellSetParser 解析器
     * @param row int 行号
     * @param col int 列号
     * @return Vector 排序后的同级格子的值
     */
    private Vector getHomocellValues(CellSetParser parser, int row, int col) {
        int[] rows = control.gex.getSiblingRows(row);
        HashSet vals = new HashSet();
        if (rows != null) {
            // Collection stops once the set holds more than 10000 distinct values.
            int maxSize = 10000;
            Band pBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            for (int i = 0; i < rows.length; i++) {
                // Siblings outside the work-scope band are ignored when a band exists.
                if (pBand != null && (rows[i] < pBand.getStartRow()
                        || rows[i] > pBand.getEndRow())) {
                    continue;
                }
                Object val = parser.getCell(rows[i], col).getValue(false);
                if (val == null) {
                    continue;
                }
                // Numbers are kept as numbers so they sort by value. Other non-null values are
                // represented by their editing text.
                if (val instanceof Number) {
                    vals.add(val);
                    if (vals.size() > maxSize) {
                        break;
                    }
                } else {
                    String exp = parser.getEditingText1(rows[i], col);
                    if (exp != null) {
                        vals.add(exp);
                        if (vals.size() > maxSize) {
                            break;
                        }
                    }
                }
            }
        }
        Object[] objs = vals.toArray();
        Vector orderVals = new Vector();
        if (objs != null) {
            Sequence seq = new Sequence(objs);
            try {
                // If the mixed values cannot be sorted, the error is ignored and the unsorted
                // order is kept.
                seq = seq.sort((String) null);
            } catch (Throwable e) {
            }
            int len = seq.length();
            for (int i = 1; i <= len; i++) {
                orderVals.add(seq.get(i));
            }
            return orderVals;
        }
        return orderVals;
    }


/**
 * 数据编辑对象，具体包括对数据的过滤、排序、分组等
 */


	private String editStr2ExpString(Object editStr, CalcNormalCell cell) {
		if (editStr == null) {
			return null;
		}

		// The text is parsed with the cell's data type to choose its literal form. Text abc
		// becomes a quoted, escaped string; 12 on a numeric cell stays 12.
		String exp = editStr.toString();
		Object val = Variant.parseCellValue(exp, cell.getDataType());
		if (val instanceof String) {
			exp = Escape.addEscAndQuote(exp);
		} else if (val instanceof java.sql.Date) {
			exp = new StringBuilder("date(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		} else if (val instanceof java.sql.Time) {
			exp = new StringBuilder("time(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		} else if (val instanceof java.sql.Timestamp) {
			exp = new StringBuilder("datetime(")
					.append(Escape.addEscAndQuote(exp)).append(")").toString();
		} else if (val instanceof java.util.Date) {
			exp = new StringBuilder("date(").append(Escape.addEscAndQuote(exp))
					.append(")").toString();
		}
		return exp;
	}

	/**
	 * Get action band
	 */
	private Band getActionScope(int row) {
		// The work-scope band of the row, or null when there is none.
		return WorkScopeStruct.getWorkScopeBand(control.gex, row);
	}

	public void select() {
	}
	
	public void quickFilter(byte filterAction){
		// Reruns the last filter settings with the given action and no dialog.
		filter(filterAction);
	}

	/**
	 * Defaults: type 2 builds the expression from filterObj. filterObj "@" stands for the current
	 * cell's editing text.
	 */
	private transient byte filterType = 2;
	private transient byte filterAction;
	/**
	 * 上次选择的值
	 */
	private transient Object filterObj = "@";
	/**
	 * 上次选择过滤选项后的过滤表达式
	 */
	private transient String filterExp = null;
	/**
	 * Filter expression history, newest first.
	 */
	private transient Vector filterExps = new Vector();
	private transient String filterSymbols = "==";

	/**
	 * 过滤
	 */
	public void filter(){
		CellRect rect = getSelectedRect();
		if(rect==null) return;
		int row = rect.getBeginRow();
		int col = rect.getBeginCol();
		CellSetParser parser = new CellSetParser(control.gex);
		// The dialog is seeded with sorted sibling values of the first selected cell.
		Vector vals = getHomocellValues(parser, row, col);
		DialogCalcFilter dcf = new DialogCalcFilter();
		dcf.setConfig(filterType, filterAction ,filterObj, vals, filterExps, filterSymbols);
		dcf.setVisible(true);
		// Only option 0, which is JOptionPane.OK_OPTION, applies the filter; the settings are
		// remembered before it runs.
		if(dcf.getOption()!=0) return;
		filterType = dcf.getCalcType();
		filterAction = dcf.getAction();
		filterObj = dcf.getObj();
		filterExp = dcf.getExp();
		filterSymbols = dcf.getSymbols();
		filter(filterAction);
	}
	
	private void filter(byte action) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int col = rect.getBeginCol();
		CellSetParser parser = new CellSetParser(control.gex);
		// Type 2 builds the expression as "@", then the symbols, then the value literal, the same
		// way locate does.
		if (filterType == 2) {
			String val;
			if (filterObj == "@") {
				val = parser.getEditingText1(row, col);
			} else {
				val = filterObj == null ? null : filterObj.toString();
			}
			val = editStr2ExpString(val, parser.getCell(row, col));
			filterExp = new StringBuilder("@").append(filterSymbols).append(val)
					.toString();
		}
		if(StringUtils.isValidString(filterExp)){
			if(!filterExps.contains(filterExp))
				filterExps.add(0, filterExp);
		}

		// ACTION_NEW duplicates the selected bands into a new cell set and filters its rows 2
		// through count minus 1 on the same column. The result opens in a new sheet.
		if (action == DialogCalcFilter.ACTION_NEW) {
			CalcCellSet dupCellSet = duplicateCellSet();
			int count = dupCellSet.getRowCount();
			int startRow = 2;
			int endRow = count-1;
			dupCellSet.filter(dupCellSet.getCalcCell(startRow, col), filterExp,
					startRow,endRow,false);
			String newName = GMGex.getNewName();
			final SheetGex sheet = (SheetGex) ((GEX) GV.appFrame).openSheet(
					newName, dupCellSet, false);
			// The changed flag is set on the event thread after openSheet has returned.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sheet.setChanged(true);
				}
			});
		}  else if (action == DialogCalcFilter.ACTION_SHOW) {
			Band band = control.gex.getBand(row);
			Vector cmds = new Vector();
			for (int r = band.getStartRow(); r <= band.getEndRow(); r++) {
				cmds.addAll(getShowCmds(r));
			}
			executeCmd(cmds);
		} else {
			// Otherwise a FILTER command runs in the work-scope band. IS_HIDE is true when the
			// action is 1.
			Band sBand = getActionScope(row);
			AtomicGex cmd = new AtomicGex(control);
			cmd.setType(AtomicGex.FILTER);
			cmd.setRect(rect);
			HashMap map = new HashMap();
			map.put("PARENT_BAND", sBand);
			map.put("IS_HIDE", new Boolean(action==1));
			map.put("EXP", filterExp);
			cmd.setValue(map);
			executeCmd(cmd);			
		}
	}

	private Vector getShowCmds(int row) {
		Vector cmds = new Vector();
		// Rows without siblings produce no commands.
		int[] homorows = control.gex.getSiblingRows(row);
		if (homorows == null || homorows.length <= 0) {
			return cmds;
		}
		for (int i = 0; i < homorows.length; i++) {
			CalcRowCell rc = control.gex
					.getCalcRowCell(homorows[i]);
			AtomicCell ac = new AtomicCell(control, rc);
			ac.setProperty((byte) 8);
			ac.setValue(Boolean.TRUE);
			cmds.add(ac);
		}
		return cmds;
	}

	private transient String distOpt = null;
	/**
	 * Shared by every editor. It is loaded from the configuration in the static block and replaced
	 * by the sort and group dialogs.
	 */
	private static Locale locale;

	/**
	 * 表格去重
	 */
	public void distinct(){
		DialogCalcDistinct dcd = new DialogCalcDistinct();
		dcd.setOpt(distOpt);
		dcd.setVisible(true);
		// On OK the option is remembered and a DISTINCT command runs over the work-scope band,
		// with the selection as its position.
		if(dcd.getOption()==JOptionPane.OK_OPTION){
		distOpt = dcd.getOpt();
		AtomicGex cmd = new AtomicGex(control);
		new CellSetParser(control.gex);
		int row = getSelectedRect().getBeginRow();
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex, row);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", band);
		map.put("OPT", distOpt);
		cmd.setType(AtomicGex.DISTINCT);
		cmd.setValue(map);
		cmd.setRect(getSelectedRect());
		executeCmd(cmd);
		}
	}

	// ///////////////////////////////////////////////////////////////////////排序////////////////////////////////////////////////////////////

	/**
	 * 按升降序排序
	 * 
	 * @param isDesc 是否降序
	 */
	public void quickSort(boolean isDesc){
		CalcNormalCell cell = getDisplayCell();
		CellRect rect = getSelectedRect();
		int br = rect.getBeginRow();
		int er = rect.getEndRow();
		// The range ends before the first row whose level is smaller than the start row's level.
		int level = control.gex.getRowLevel(br);
		for(int r=br+1;r<=er;r++){
			int tmpLevel = control.gex.getRowLevel(r);
			if(tmpLevel<level){
				er = r-1;
				break;
			}
		}
		// If no such row lies inside the selection, the range extends through the subtree of the
		// last row at the start level. Levels [2,3,2,3] on rows 4 to 7 extend from row 6's subtree
		// end.
		if(er==rect.getEndRow()){
			int lastSortRow = br;
			for(int r=er;r>br;r--){
				int tmpLevel = control.gex.getRowLevel(r);
				if(tmpLevel==level){
					lastSortRow = r;
					break;
				}
			}
			er = getSubEndRow(lastSortRow);
		}
		// Sorts on the display cell alone, in the requested direction.
		sort(new CalcNormalCell[]{cell}, new boolean[]{isDesc}, er);
	}
	
	public int getSubEndRow(int row){
		int level = control.gex.getRowLevel(row);
		int rowCount = control.gex.getRowCount();
		// Returns the row before the next row with a smaller level, or the last row. Levels 1, 2,
		// 2, 1 from row 5 give 7.
		for(int r=row+1;r<=rowCount;r++){
			int tmpLevel = control.gex.getRowLevel(r);
			if(tmpLevel<level)return r-1;
		}
		return rowCount;
	}

	/**
	 * At most 20 sort setups are remembered; when full, the oldest is dropped.
	 */
	private final int MAX_SORT_SIZE = 20;
	private Vector sortConfigs = new Vector(MAX_SORT_SIZE);
	/**
	 * Remembers one sort setup by source cells and directions. cellIds is refreshed whenever the
	 * setup matches a new selection.
	 */
	class SortConfig{
		NormalCell[] srcCells;
		boolean[] isAsc;
		String[] cellIds;
	}
	/**
	 * 多列排序。
	 * 表格内做多列排序，如果为行范围，则只在当前行级内做排序。
	 * 表格与表格之间不支持多区域选，多区域定位必须是同级的条带
	 */
	public void sort(){
		Vector rects = getSelectedRects();
		Section ids = new Section();
		int beginRow = getSelectedRect().getBeginRow();
		Band band = control.gex.getBand(beginRow);
		int level = control.gex.getRowLevel(beginRow);
		// Every selected row must share the start row's level and band. Cell ids are collected
		// without duplicates, in selection order.
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			  for(int r=0;r< rect.getRowCount();r++){
			  int row = rect.getBeginRow()+r;
			  int tmpLevel = control.gex.getRowLevel(row);
			  if(tmpLevel!=level||row<band.getStartRow()||row>band.getEndRow()){
		        JOptionPane.showMessageDialog(GV.appFrame,
		            SELECT_SAME_LEVEL_BAND);
		        return;
			  }
			  for(int c=0;c<rect.getColCount();c++){
				  String id = control.gex.getCell(row, rect.getBeginCol()+c).getCellId();
				  if(!ids.containsSection(id)){
				    ids.addSection(id);
				  }
			  }
			}
		}

		// A remembered setup over the same source cells preselects its columns and directions;
		// otherwise all selected cells are offered.
		SortConfig sc = getLastConfig(ids.toStringArray());
		DialogCalcSort dcs = new DialogCalcSort();
		if(sc==null){
			dcs.setSortColumns(ids.toStringArray());
		}else{
			dcs.setSortColumns(sc.cellIds,sc.isAsc);
		}
		dcs.setUseLocale(ConfigOptions.bSortUseLocale);
		dcs.setCollatorLocale(locale);
		dcs.setVisible(true);
		if (dcs.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		
		String[] cellIds = dcs.getSortColumns();
		boolean[] isAsc = dcs.getSortAsc();
		int len = cellIds.length;
		if(len<1) return;
		CalcNormalCell[] sortCells = new CalcNormalCell[len];
		NormalCell[] srcCells = new NormalCell[len];
		for(int i=0;i<len;i++){
			sortCells[i] = (CalcNormalCell) control.gex.getCell(cellIds[i]);
			srcCells[i] = sortCells[i].getSourceCell();
		}
		if(sc==null){
			sc = new SortConfig();
			// A new setup is added only when none matched. A matched setup is updated in place.
			if(sortConfigs.size()==MAX_SORT_SIZE){
				sortConfigs.remove(0);
			}
			sortConfigs.add(sc);
		}
		sc.srcCells = srcCells;
		sc.isAsc = isAsc;
		if (dcs.getCollatorLocale() != null) {
			locale = dcs.getCollatorLocale();
		}
		// The locale choice is saved as "language;country;variant", or empty when unset. A save
		// failure is only logged.
		ConfigOptions.bSortUseLocale = new Boolean(dcs.isUseLocale());
		ConfigOptions.sSortLocaleName = locale == null ? "" : new StringBuilder(
				locale.getLanguage()).append(";").append(locale.getCountry())
				.append(";").append(locale.getVariant()).toString();
		try {
			ConfigOptions.save();
		} catch (Throwable ex) {
			GM.writeLog(ex);
		}
		
		// The dialog reports ascending flags, which are inverted into the descending flags the
		// command expects.
		boolean[] isDesc = new boolean[isAsc.length];
		for(int i=0;i<isAsc.length;i++){
			isDesc[i] = !isAsc[i];
		}
		sort(sortCells, isDesc, -1);
	}

	private SortConfig getLastConfig(String[] ids) {
		if(!sortConfigs.isEmpty()){
			ArrayList selectedCells = new ArrayList();
			for(int i=0;i<ids.length;i++){//选中的单元格
				selectedCells.add(control.gex.getCell(ids[i]));
			}
			for(int i=0;i<sortConfigs.size();i++){
				SortConfig sc = (SortConfig) sortConfigs.get(i);
				NormalCell[] oldCells = sc.srcCells;
				// A setup matches when it has as many cells as the selection and each of its
				// source cells is the source of some selected cell.
				if(oldCells.length!=selectedCells.size()){
					continue;
				}
				
				boolean isMatch = true;
				String[] newIds = new String[selectedCells.size()];
				for(int j=0;j<oldCells.length;j++){
					boolean exist = false;
					for(int k=0;k<selectedCells.size();k++){
						CalcNormalCell cell = (CalcNormalCell) selectedCells.get(k);
						NormalCell srcCell = cell.getSourceCell();
						if(srcCell==oldCells[j]){
							exist = true;
							// newIds keeps the remembered order, so a past sort of B then A is
							// offered as B then A again.
							newIds[j] = cell.getCellId();
							break;
						}
					}
					if(!exist){
						isMatch = false;
						break;
					}
				}
				if(isMatch){
					sc.cellIds = newIds;
					return sc;
				}
			}
		}
		return null;
	}
	
	private void sort(INormalCell[] cells, boolean[] isDesc, int endRow) {
		int beginRow = getSelectedRect().getBeginRow();
		Band sBand = getActionScope(beginRow);
		// A positive endRow inside the scope band shortens the band's end directly, limiting
		// quickSort to its computed range.
		if(endRow>0&&endRow<sBand.getEndRow()){
			sBand.end = endRow;
		}
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.SORT);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", sBand);
		map.put("CELL", cells);
		map.put("IS_DESC", isDesc);
		map.put("LOCALE", locale==null?null:locale.getLanguage());
		cmd.setValue(map);
		executeCmd(cmd);
	}

	/**
	 * 分组
	 */
	public void group() {
		// Full grouping opens the dialog; quickGroup skips it.
		group(GROUP);
	}

	/**
	 * 快速分组
	 */
  public void quickGroup(boolean sort){
    group(sort?GROUP_SORT:GROUP_WITHOUT_SORT);
  }


	/**
	 * Remembered group dialog choices. isRegroup from the last dialog also applies to quick
	 * grouping.
	 */
	private transient boolean isSort = true;
	private transient boolean isRegroup = false;
	private final byte GROUP = 0;
	private final byte GROUP_SORT = 1;
	private final byte GROUP_WITHOUT_SORT = 2;
	private final byte UNGROUP = 3;
	private void group(byte type) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int level = control.gex.getRowLevel(row);
		control.gex.getBand(row);
		CellSetParser parser = new CellSetParser(control.gex);
		// The selection must pass the band and level check before anything happens.
		if(!checkSameBandLevel(rect, control, SELECT_SAME_LEVEL_BAND)) return;
		Vector cmds = new Vector();
		if(type==GROUP){
		  DialogCalcGroup dcg = new DialogCalcGroup();
		  // The dialog is told whether the row level is above 1. Choosing ungroup runs
		  // dismantleMaster and ends here.
		  dcg.setConfig(isSort, locale, level>1);
		  dcg.setVisible(true);
		  if(dcg.getOption()!=JOptionPane.OK_OPTION){
		    return;
		  }
		  if(dcg.isUngroup()){
			  dismantleMaster();
			  return;
		  }
		  isSort = dcg.isSort();
		  isRegroup = dcg.isRegroup();
		  locale = dcg.getCollatorLocale();
		}
		//排序
		Band pBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
		boolean doSort = false;
		switch (type) {
		case GROUP:
			doSort = isSort;
			break;
		case GROUP_SORT:
			doSort = true;
			break;
		case GROUP_WITHOUT_SORT:
			doSort = false;
			break;
		}
		// Sorting is queued before the group command in the same batch, so one undo reverts both.
		if(doSort){
			cmds.add(getSortBeforeGroupCmd(pBand,locale));
		}
		
		AtomicGex cmd = new AtomicGex(control);
		cmd.setRect(rect);
		CalcNormalCell[] groupCells = getOptCells(rect, parser);
		// Regrouping sends the band, the sort flag and the cells. A plain group sends only the
		// cells.
		if(isRegroup){//二次分组
			cmd.setType(AtomicGex.GROUP_RE);
			HashMap map = new HashMap();
			map.put("PARENT_BAND",pBand);
			map.put("OPT", new Boolean(isSort));
			map.put("CELLS", groupCells);
			cmd.setValue(map);
		}else{
			cmd.setType(AtomicGex.GROUP);
			cmd.setValue(groupCells);
		}
		cmds.add(cmd);
		executeCmd(cmds);
	}

	private CalcNormalCell[] getOptCells(CellRect rect, CellSetParser parser) {
		ArrayList cells = new ArrayList();
		// Visible cells not in a merged area, row by row.
		for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
			if (!control.isRowVisible(r, true))
				continue;
			for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
				if (parser.isColVisible(c)
						&& !parser
								.inMergedArea(r, c, control.getMergedAreas())) {
					cells.add(parser.getCell(r, c));
				}
			}
		}
		CalcNormalCell[] optCells = new CalcNormalCell[cells.size()];
		for (int i = 0; i < cells.size(); i++) {
			optCells[i] = (CalcNormalCell) cells.get(i);
		}
		return optCells;
	}

	private IAtomicCmd getSortBeforeGroupCmd(Band pBand, Locale locale) {
		CellRect rect = getSelectedRect();
		INormalCell[] cells = getOptCells(rect, new CellSetParser(control.gex));
		// The pre-group sort is ascending on every group cell.
		boolean[] isDesc = new boolean[cells.length];
		for (int i = 0; i < cells.length; i++) {
			isDesc[i] = false;
		}
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.SORT);
		cmd.setRect(rect);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", pBand);
		map.put("CELL", cells);
		map.put("IS_DESC", isDesc);
		map.put("LOCALE", locale==null?null:locale.getLanguage());
		cmd.setValue(map);
		return cmd;
	}

	private transient Table alignTable = null;
	private transient String alignName = null;
	private transient String alignOpt = "";
	private transient boolean useLevel = false;
	private transient int alignLevel = 0;

	/**
	 * The dialog opens with the last option, table, name, level setting and minimum level, all
	 * remembered again on OK.
	 */
	public void align() {
		DialogAlign da = new DialogAlign();
		da.setOpt(alignOpt);
		da.setTable(alignTable);
		da.setTableName(alignName);
		da.setUseLevel(useLevel);
		da.setMinLevel(alignLevel);
		da.setVisible(true);
		if (da.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		alignOpt = da.getOpt();
		alignName = da.getTableName();
		alignTable = da.getWholeTable();
		alignLevel = da.getMinLevel();
		useLevel = da.getUseLevel();
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.ALIGN);
		cmd.setRect(getSelectedRect());
		HashMap map = new HashMap();

		new CellSetParser(control.gex);
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex,
				getSelectedRect().getBeginRow());
		map.put("PARENT_BAND", band);
		// The command takes the dialog's current table; the whole table is what is remembered.
		map.put("TABLE", da.getTable());
		map.put("OPT", alignOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	/**
	 * Shown when join or union finds no copy from this process to work with.
	 */
	private final String COPY_ALIGN = mm.getMessage("gexeditor.copyalign");
	private transient String joinOpt = "1";
	public void join(){
		if(!(GV.cellSelection != null && GV.cellSelection.srcCellSet instanceof CalcCellSet)){
			JOptionPane.showMessageDialog(GV.appFrame, COPY_ALIGN);
			return;
		}
		// The copied selection is expanded to its sibling rows; a level or band failure stops the
		// join.
		CellSelection cl = getHomocopySelection();
		if(cl==null) return;
		DialogCalcJoin dcj = new DialogCalcJoin();
		dcj.setOpt(joinOpt);
		dcj.setVisible(true);
		if(dcj.getOption()!=JOptionPane.OK_OPTION) return;
		// On OK the option is remembered and a JOIN command receives the expanded copy and the
		// option.
		joinOpt = dcj.getOpt();
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.JOIN);
		cmd.setRect(getSelectedRect());
		HashMap map = new HashMap();
		map.put("CELL_SELECTION",cl);
		map.put("OPT",joinOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	private Band getRightBand(CellSetParser parser, int row, Band pBand,
			CalcCellSet srcCellSet) {
		int pRow = pBand.getStartRow();
		int rightStart = pBand.getStartRow();
		int rightEnd = pBand.getEndRow();
		
		Band firstBand = srcCellSet.getBand(pRow);
		
		if(firstBand.getEndRow()>=pBand.getEndRow()){
			if (WorkScopeStruct.isFixedCellSet(control.gex) || parser.getRowLevel(row)!=1) {
				int firstLevel = parser.getRowLevel(rightStart);
				pRow = -1;
				for (int r = rightStart + 1; r <= pBand.getEndRow(); r++) {
					if (control.isRowVisible(r)
							&& parser.getRowLevel(r) > firstLevel) {
						pRow = r;
						break;
					}
				}
				if (pRow == -1) {
					return new Band(row,row);
				}
				int[] homorows = srcCellSet.getSiblingRows(pRow);
				rightStart = pRow;
				rightEnd = pRow;
				for (int i = 0; i < homorows.length; i++) {
					if (homorows[i] < rightStart
							&& homorows[i] > pBand.getStartRow())
						rightStart = homorows[i];
					if (homorows[i] > rightEnd
							&& homorows[i] <= pBand.getEndRow())
						rightEnd = homorows[i];
				}
				rightEnd = srcCellSet.getSubEndRow(rightEnd);
			} else {
				rightStart = row;
			}
		}
		return new Band(rightStart,rightEnd);
	}

	/**
	 * Union option from the last dialog.
	 */
	private transient String unionOpt = null;
	
	  /**
	   * Area list kept apart from selectedRects. setSelectedAreas stores it, resetSelectedAreas
	   * restores the control from it and selectAreas reads it.
	   */
	  private Vector selectedAreas;



	


	static {
		// The stored name is "language;country;variant". Three, two or one parts build the
		// matching Locale; otherwise locale stays null.
		if (StringUtils.isValidString(ConfigOptions.sSortLocaleName)) {
			String[] strs = ConfigOptions.sSortLocaleName.split(";");
			if (strs != null) {
				if (strs.length == 3) {
					locale = new Locale(strs[0], strs[1], strs[2]);
				} else if (strs.length == 2) {
					locale = new Locale(strs[0], strs[1]);
				} else if (strs.length == 1) {
					locale = new Locale(strs[0]);
				}
			}
		}
	}

	public void union() {
		if (GV.cellSelection == null || !(GV.cellSelection.srcCellSet instanceof CalcCellSet)) {
			JOptionPane.showMessageDialog(GV.appFrame, COPY_ALIGN);
			return;
		}
		// Same checks as join; a failure stops before the dialog.
		CellSelection cl = getHomocopySelection();
		if (cl == null) {
			return;
		}

		DialogCalcUnion dcu = new DialogCalcUnion();
		dcu.setOpt(unionOpt);
		dcu.setVisible(true);
		if (dcu.getOption() != JOptionPane.OK_OPTION) {
			return;
		}

		unionOpt = dcu.getOpt();

		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.UNOIN);
		cmd.setRect(getSelectedRect());
		Map map = new HashMap();
		map.put("CELL_SELECTION", cl);
		map.put("OPT", unionOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	private CellSelection getHomocopySelection() {
		// Works on the copy source: its sheet, its control and that control's editor selection,
		// not this editor.
		CalcCellSet cellSet = (CalcCellSet) GV.cellSelection.srcCellSet;
		GexControl control = (GexControl) GV.cellSelection.control;
		GexEditor editor = ControlUtils.extractGexEditor(control);
		Vector rects = editor.getSelectedRects();
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			// Each source rectangle must pass the band and level check against the source control.
			if (!checkSameBandLevel(rect, control, PASTE_SAME_LEVEL_BAND)) return null;
		}

		CellRect rect = editor.getSelectedRect();

		CellSetParser parser = new CellSetParser(cellSet);
		IntArrayList allRows = new IntArrayList();
		IntArrayList allCols = new IntArrayList();

		for (int i = 0; i < rects.size(); i++) {
			CellRect cr = (CellRect) rects.get(i);
			for (int r = cr.getBeginRow(); r <= cr.getEndRow(); r++) {
				if (!control.isRowVisible(r)) {
					continue;
				}
				// Every visible source row adds all of its siblings, so the matrix covers each
				// repeated group.
				int[] srows = cellSet.getSiblingRows(r);
				if (srows != null) {
					for (int j = 0; j < srows.length; j++) {
						if (!allRows.containsInt(srows[j])) {
							allRows.addInt(srows[j]);
						}
					}
				}
			}
			for (int c = cr.getBeginCol(); c <= cr.getEndCol(); c++) {
				if (parser.isColVisible(c) && !allCols.containsInt(c)) {
					allCols.addInt(c);
				}
			}
		}

		int[] rectRows = allRows.toIntArray();
		int[] rectCols = allCols.toIntArray();
		Arrays.sort(rectRows);
		Arrays.sort(rectCols);

		Matrix matrix = getRectMatrix(control, cellSet, rectRows, rectCols);

		// The first source rectangle is kept as the selection's reference rectangle.
		return new CellSelection(matrix, rect, cellSet);
	}

	public void insertGraph() {
		GraphProperty gp = new GraphProperty();

		Rectangle r = control.getViewport().getViewRect();
		// The new graph is placed 100 pixels right of and below the top-left of the visible view,
		// so it shows without scrolling.
		gp.setLocation(r.x + 100, r.y + 100);

		AtomicGex ag = new AtomicGex(control);
		ag.setType(AtomicGex.GRAPH_ADD);
		ag.setRect(null);
		ag.setValue(gp);
		this.executeCmd(ag);
		control.repaint();

	}

	public boolean annex() {
		CellRect rect = this.getSelectedRect();
		int row = rect.getBeginRow();
		int endRow = rect.getEndRow();
		Band band = control.gex.getBand(row);
		// The end row is cut to the band's end, or otherwise extended to the end of its subtree.
		if (band.getEndRow() < endRow) {
			endRow = band.getEndRow();
		} else {
			endRow = control.gex.getSubEndRow(endRow);
		}

		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.PASTE_ROOT);
		Map map = new HashMap();
		map.put("ROW", new Integer(row));
		map.put("END_ROW", new Integer(endRow));
		cmd.setValue(map);
		if (!executeCmd(cmd)) return false;
		return true;
	}

	public boolean annexCellSet() {
		CellRect rect = this.getSelectedRect();
		if (rect == null) return false;
		// Needs a copy in this process. The rows come from the copy's first row through its
		// subtree, visible ones only.
		if (GV.cellSelection == null || GV.cellSelection.srcCellSet == null) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.annexnotcopy"));
			return false;
		}
		int []rows = getMergeCopyRows();
		if (rows == null) return false;
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.ANNEX_CELL_SET);
		Map map = new HashMap();
		map.put("ROWS", rows);
		map.put("CELL_SET", GV.cellSelection.srcCellSet);
		cmd.setValue(map);
		if (!executeCmd(cmd)) return false;
		return true;
	}

	public boolean mergeCellSet() {
		CellRect rect = this.getSelectedRect();
		if (rect == null) return false;
		if (GV.cellSelection == null || GV.cellSelection.srcCellSet == null) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.mergenotcopy"));
			return false;
		}

		int []rows = getMergeCopyRows();
		if (rows == null) return false;
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(AtomicGex.MERGE_CELL_SET);
		Map map = new HashMap();
		map.put("ROWS", rows);
		map.put("CELL_SET", GV.cellSelection.srcCellSet);
		cmd.setValue(map);
		// Unlike annexCellSet, merging also passes the selected rectangle as the command's
		// position.
		cmd.setRect(rect);

		if (!executeCmd(cmd)) return false;

		return true;
	}

	private int[] getMergeCopyRows() {
		IntArrayList intList = new IntArrayList();

		CellRect srcRect = GV.cellSelection.rect;
		if (srcRect == null) { return null; }
		int pr = srcRect.getBeginRow();
		CalcCellSet cellSet = (CalcCellSet) GV.cellSelection.srcCellSet;
		GexControl control = (GexControl) GV.cellSelection.control;
		// Rows run from the copy's first row to the end of its subtree, skipping rows hidden in
		// the source control.
		int endRow = cellSet.getSubEndRow(pr);
		for (int r = pr; r <= endRow; r++) {
			if (!control.isRowVisible(r)) {
				continue;
			}
			intList.add(r);
		}

		return intList.toIntArray();
	}


	public CalcCellSet duplicateCellSet() {
		// One rectangle only. The duplicate spans from the first selected band's start to the last
		// one's end.
		if (this.isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantcloneband"));
			return null;
		}
		int []rows = getSelectedBands();

		int br = control.gex.getBand(rows[0]).getStartRow();
		int tarRow = rows[rows.length-1];
		Band band = control.gex.getBand(tarRow);
		int er = band.getEndRow();

		return control.gex.fileDuplicate(br, er);
	}

	public void initActiveCell() {
		// Restores the active cell stored under key 12. A missing map, a missing entry or a
		// position outside the sheet falls back to (1,1).
		ByteMap bm = control.gex.getCustomPropMap();
		if (bm == null) {
			selectCell(new Area(1, 1, 1, 1));
			return;
		}
		// stored active cell of the cell set
		CellLocation cl = (CellLocation) bm.get((byte) 12);
		if (cl == null) {
			selectCell(new Area(1, 1, 1, 1));
		} else if (cl.getRow() > 0 && cl.getRow() <= control.gex.getRowCount()
				&& cl.getCol() > 0 && cl.getCol() <= control.gex.getColCount()) {
			selectCell(new Area(cl.getRow(), cl.getCol(),
					cl.getRow(), cl.getCol()));
		} else {
			selectCell(new Area(1, 1, 1, 1));
		}

	}

	public void selectCell(Area area) {
		// Does nothing on an empty sheet. Otherwise the selection becomes the single area in state
		// 1, and row and column selections are cleared on both editor and control.
		if (control.gex.getRowCount()<1 || control.gex.getColCount()<1) return;
		selectState=1;
		CellRect rect = new CellRect(area);
		selectedRects.clear();
		selectedRects.add(rect);
		this.selectedCols.clear();
		this.selectedRows.clear();

		control.m_selectedCols.clear();
		control.m_selectedRows.clear();
		control.m_cornerSelected=false;
		// The remembered editor position goes back to row 1, column 1, and the in-cell editor is
		// hidden.
		control.contentView.rememberedRow = 1;
		control.contentView.rememberedCol = 1;

		control.setActiveCell(new CellLocation(area.getBeginRow(), area.getBeginCol()));
		control.setSelectedArea(area);
		control.contentView.initEditor(ContentPanel.MODE_HIDE);

	}


	public void setScrollMode(byte scrollMode){
		this.scrollMode = scrollMode;
	}


	public void setSelectedAreas(Vector selectedAreas){
		this.selectedAreas=selectedAreas;
	}


	public void resetSelectedAreas() {
		resetSelectedAreas(true);
	}

	public void resetSelectedAreas(boolean scrollToVisible) {
		// Pushes the saved areas to the control, then fits them to the current sheet size.
		control.setSelectedAreas(selectedAreas);

		if(selectedAreas!=null && !selectedAreas.isEmpty()) {
			for(int i=0;i<selectedAreas.size();i++){
				Area area = (Area)selectedAreas.get(i);
				// Only the first area past the last row is handled, and the list is cleared. In
				// state 3 it becomes the last full row; in state 1 the last row over the same
				// columns. Other states end up empty.
				if(area.getEndRow() > control.gex.getRowCount()){

					selectedAreas.clear();

					if(selectState == 3){
						int endRow = control.gex.getRowCount();
						selectedAreas.add(new Area(endRow,1,endRow,control.gex.getColCount()));
					}else if(selectState == 1){
						int endRow = control.gex.getRowCount();
						selectedAreas.add(new Area(endRow,area.getBeginCol(),endRow,area.getEndCol()));
					}
					break;
				}

				// An area past the last column becomes the last full column in state 4, or the
				// last column over the same rows in state 1.
				if(area.getEndCol() > control.gex.getColCount()){
					selectedAreas.clear();

					if(selectState == 4){
						int endCol = control.gex.getColCount();
						selectedAreas.add(new Area(1,endCol,control.gex.getRowCount(),endCol));
					}else if(selectState == 1){
						int endCol = control.gex.getColCount();
						selectedAreas.add(new Area(area.getBeginRow(),endCol,area.getEndRow(),endCol));
					}

					break;
				}

			}
			if(!selectedAreas.isEmpty()){
				// In state 3 only full-width areas add rows. In state 4 only full-height areas add
				// columns. selectedRects is then rebuilt from the areas.
				if (selectState==3) {
					selectedRows .clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area=(Area)selectedAreas.get(i);
						int bc=area.getBeginCol();
						int ec=area.getEndCol();
						if(bc!=1 || ec!=control.gex.getColCount()){continue;}
						for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
							selectedRows.add(new Integer(r));
						}
					}
				}
				else if(selectState==4) {
					selectedCols .clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area=(Area)selectedAreas.get(i);
						int br=area.getBeginRow();
						int er=area.getEndRow();
						if(br!=1 || er!=control.gex.getRowCount()){continue;}
						for (int r = area.getBeginCol(); r <= area.getEndCol(); r++) {
							selectedCols.add(new Integer(r));
						}
					}
				}
				selectedRects.clear();
				for (int i = 0; i < selectedAreas.size(); i++) {
					selectedRects.add(new CellRect((Area)selectedAreas.get(i)));
				}
			}
		}
		// An empty result clears the whole selection; otherwise the first area is scrolled into
		// view when asked.
		if(selectedAreas==null || selectedAreas.isEmpty()) {
			clearSelection();
		}else{
			if(scrollToVisible){
				control.scrollToArea((Area)selectedAreas.get(0),false,ControlUtils.SCROLL_ALL);
			}
		}
	}

	public void clearSelection(){
		// Clears the editor's lists, the control's active cell and areas, and resets the state to
		// 0.
		this.selectedAreas=null;
		selectedRects.clear();
		selectedRows.clear();
		selectedCols.clear();
		control.m_activeCell = null;
		control.clearSelectedAreas();
		setSelectState((byte) 0);
	}

	public void setSelectState(byte state){
		this.selectState=state;
	}

	public byte getSelectState(){
		return selectState;
	}

	public void selectAreas(){
		// Nothing to do without a select state or saved areas, or when the active cell is already
		// the first area's top-left.
		if (this.selectState == 0) return;

		if (selectedAreas == null || selectedAreas.isEmpty()) return;

		Area area = (Area) selectedAreas.get(0);
		CellLocation pos = control.getActiveCell();
		int row = area.getBeginRow();
		int col = area.getBeginCol();

		if (pos != null && pos.getRow() == row && pos.getCol() == col) {
			return;
		}
		CellSetParser parser = new CellSetParser(control.gex);

		// A first cell inside a merged area ends the method. In state 1 the selection is also
		// cleared.
		if (parser.inMergedArea(row, col,
				control.getMergedAreas())) {
			if (this.selectState == 1){
				this.clearSelection();
			}
			return;
		}

		// A hidden row or column leaves no active cell and resets the state to 0.
		if (!control.isRowVisible(row)
				|| !((CalcColCell) control.gex.getColCell(col)).isVisible()) {
			control.m_activeCell = null;
			setSelectState((byte) 0);
			return;
		}

		control.setActiveCell(new CellLocation(row, col),false);
		if (selectState == 0){
			if(selectedRows != null && ! selectedRows.isEmpty()){
				setSelectState((byte) 3);
			}else if(selectedCols != null && ! selectedCols.isEmpty() ){
				setSelectState((byte) 4);
			}else {
				setSelectState((byte) 1);
			}
		}

		IByteMap propExps = new ByteMap();
		// The toolbar receives the current state and the active cell's editing text under key 123.
		propExps.put((byte) 123,parser.getEditingText1(row, col));
		
		GVGex.toolBarProperty.refresh(selectState,propExps);

	}

	
	
	
	public void refreshCursor()
	{
	 	// The hand cursor marks brush mode; otherwise the default cursor is restored.
	 	if (GVGex.bIsBrushing){
	 	   control.getParent().setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	 	}
	 	else
	 	{
			control.getParent().setCursor(Cursor.getDefaultCursor());
		}
	}

	public void setColumnWidth(float newWidth) {
		Vector cmds = new Vector();
		CellSetParser parser=new CellSetParser(control.getCellSet());

		// Only visible selected columns get the new width (property 11), in one batch.
		for (int c = 0; c < selectedCols.size(); c++) {
			int col = ((Integer) selectedCols.get(c)).intValue();
			if (!parser.isColVisible(col)) {
				continue;
			}
			CalcColCell cell = (CalcColCell) control.getCellSet().getColCell(col);
			AtomicCell ac = new AtomicCell(control, cell);
			// column width property
			ac.setProperty((byte) 11);
			ac.setValue(new Float(newWidth));
			cmds.add(ac);
		}

		executeCmd(cmds);

	}

	public void setRowHeight(float newHeight) {
		setRowHeight(selectedRows, newHeight);
	}
	public void setRowHeight(Vector selectedRows,float newHeight) {
		Vector cmds = getSetRowHeight(selectedRows,  newHeight);
		executeCmd(cmds);
	}
	public Vector getSetRowHeight(Vector selectedRows,float newHeight){
		// Only visible rows whose height differs get a command, so an unchanged height adds
		// nothing.
		Vector cmds = new Vector();
		for (int r = 0; r < selectedRows.size(); r++) {
			int row = ((Number) selectedRows.get(r)).intValue();
			if (!control.isRowVisible(row))
				continue;
			CalcRowCell cell = control.getCellSet().getCalcRowCell(row);
			if(newHeight!=cell.getHeight() ){
				AtomicCell ac = new AtomicCell(control, cell);
				// row height property
				ac.setProperty((byte) 2);
				ac.setValue(new Float(newHeight));
				cmds.add(ac);
			}
		}
		return cmds;
	}

	public void setSourceRowHeight(Vector selectedRows, float newHeight) {
		Vector cmds = new Vector();
		for (int r = 0; r < selectedRows.size(); r++) {
			int row = ((Number) selectedRows.get(r)).intValue();
			if (!control.isRowVisible(row)) continue;

			// The source row's own height is set, then every visible sibling row whose height
			// differs.
			RowCell cell = control.getCellSet().getCalcRowCell(row).getSourceCell();
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 2);
			ac.setValue(new Float(newHeight));
			cmds.add(ac);

			Vector v = new Vector();
			v.add(new Integer(row));
			Vector sRows = this.getSiblingRows(control.gex, v);
			
			Vector tmpCmds = this.getSetRowHeight(sRows, newHeight);
			if(tmpCmds != null){
				cmds.addAll(tmpCmds);
			}
		}

		executeCmd(cmds);
	}



	public void setEditingText(String text) {
		try {
			// preventSubmit is raised only while the text is replaced; the finally block lowers it
			// even if the update throws.
			control.getContentPanel().preventSubmit = true;
			JComponent jcp = control.getContentPanel().getEditor();
			// Text editors get the text directly and combo editors get it as the selected item;
			// other editors only get their bounds and repaint.
			if (jcp instanceof JTextComponent) {
				JTextComponent ta = (JTextComponent) jcp;
				ta.setText(text);
			} else if (jcp instanceof JComboBoxEx) {
				((JComboBoxEx) jcp).setSelectedItem(text);
			}
			control.getContentPanel().resetEditorBounds();
			control.getContentPanel().repaint();
		} finally {
			control.getContentPanel().preventSubmit = false;
		}
	}

	public CalcNormalCell getDisplayCell(){
		if (this.isNothingSelected()) return null;
		CellRect cr = (CellRect)selectedRects.get(0);

		CalcNormalCell nc = null;
		// Scans the first rectangle row by row and returns the first existing cell. A lookup that
		// throws counts as no cell.
		for (int r = cr.getBeginRow(); r <= cr.getEndRow(); r++) {
			for (int c = cr.getBeginCol(); c <= cr.getEndCol(); c++) {
				try {
					nc = (CalcNormalCell) control.gex.getCell(r, c);
				} catch (Exception e) {}
				if (nc != null) return nc;
			}
		}
		return null;
	}
}
