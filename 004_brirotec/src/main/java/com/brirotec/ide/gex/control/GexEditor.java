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

public class GexEditor{

  /**
   * This message is shown when copyHomocell finds a rectangle that fails the band and level check.
   */
  private final String PASTE_SAME_LEVEL_BAND = IdeGexMessage.get().getMessage("gexeditor.pastesame");

  private byte scrollMode = 0; //光标滚动模式， 0 - 不滚动, 1 - 自动完成滚动, 2 - 保持相对位置 3 MouseWheel

  // 设计器表格控件
  private EditControl control;

  /** 操作管理器 */
  public UndoManager undoManager;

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

  private MessageManager mm = IdeGexMessage.get();

  private Context context;

  GexControlListener gcl;

  public GexEditor(Context context) {
    // 设置表格控件
    int rowCount = 3;
    control = new EditControl(rowCount, ConfigOptions.iColCount, true);
    control.draw();

    gcl = new GexControlListener(this);
    control.addEditorListener(gcl);

    this.setContext(context);

    undoManager = new UndoManager(this);
    // 是否可以编辑
    control.getContentPanel().setEditable(GMGex.isIdeEnabled());
  }

  /**
   * The save action is enabled or disabled together with the flag.
   */
  public void setDataChanged(boolean isDataChanged) {
    this.isDataChanged = isDataChanged;
    GMGex.enableSave(isDataChanged);
  }

  
  /**
   * 弹出图形编辑
   */
  public boolean dialogEditGraph() {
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
    this.context = context;
    control.setContext(context);
  }


  public boolean setCellSet(CalcCellSet cellSet) throws Exception {
    control.setCellSet(cellSet);
    control.getContentPanel().resetRow10000Height();
    return true;
  }

  public void addGexListener(IEditorListener listener) {
    this.listener = listener;
  }

  public IEditorListener getGexListener() {
    return listener;
  }

  public GexControl getComponent() {
    return control;
  }

  public GexControl getEditControl() {
    return control;
  }

  /**
   * 按当前显示格重新定位活动格
   */
  public void resetActiveCell() {
    CalcNormalCell cell = getDisplayCell();
    if (cell != null) {
      int row = cell.getRow();
      int col = cell.getCol();
      int rc = control.gex.getRowCount();
      int cc = control.gex.getColCount();
      if (cell == null || row > rc || col > cc)
        return;
      CalcNormalCell cellNew = control.gex.getCalcCell(row, col);
      CellLocation pos = control.getActiveCell();
      // The active cell is set again only when the cell at that position changed or the active
      // cell points elsewhere.
      if (cellNew != cell || pos == null || pos.getRow() != cellNew.getRow()
          || pos.getCol() != cellNew.getCol()) {
        this.control.setActiveCell(new CellLocation(cell.getRow(), cell.getCol()),
                                   false, true, scrollMode);
        // The scroll mode applies to one move only and then returns to 0.
        scrollMode = 0;
      }
      // 行或列不可见时取消活动格
      if (!control.isRowVisible(row)
          || !((CalcColCell) control.gex.getColCell(col)).isVisible()) {
        this.control.setActiveCell(null, false);
      }


    }

  }

  /**
   * 根据各行的类型和页眉、页脚位置，重新设置各行的分页属性
   *
   */
  public void resetPageBreak() {
    CalcCellSet cellSet = control.gex;
    CellSetParser parser = new CellSetParser(cellSet);
    int rowCount = cellSet.getRowCount();
    int headRow = parser.getRowHeader();
    int footRow = parser.getRowFooter();
    CalcRowCell rc;
    Vector cmds = new Vector();
    AtomicCell cmd;

    // Rows of type 1 after the header get 0 before the footer and 2 from it on. Rows of type 2
    // before the footer get 0 after the header and 1 up to it. Any other row with a nonzero level
    // and type gets 0.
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

    // All changes go to the undo manager together, and nothing is sent when no row needs one.
    if (!cmds.isEmpty()) {
      executeCmd(cmds);
    }

  }

  public void redrawRowHeader() {
    control.getRowHeader().updateUI();
  }

  /**
   * 重置行可见性、行高、工作范围、选区、分页和合并区域
   */
  public void resetEditor() {
    control.resetRowVisible();
    control.resetTotalRowHeight();
    control.getContentPanel().resetRow10000Height();
    control.getContentPanel().revalidate();
    WorkScopeStruct.resetWorkScope(control);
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
    if (selectedRects == null || selectedRects.isEmpty())
      return null;
    return (CellRect) selectedRects.get(0);
  }

  /**
   * 获取全部的选区对象
   */
  public Vector getSelectedRects() {
    return selectedRects;
  }

  public boolean isNothingSelected() {
    return selectedRects.isEmpty();
  }

  private boolean isMultiRectSelected() {
    if (selectedRects.size() > 1) {
      return true;
    }
    return false;
  }  

  public boolean executeCmd(Vector cmds) {
    undoManager.doing(cmds);
    return true;
  }

  public boolean executeCmd(IAtomicCmd aCell) {
    undoManager.doing(aCell);
    return true;
  }

  public boolean canUndo() {
    return undoManager.canUndo();
  }

  public boolean undo() {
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
    if (undoManager.canRedo()) {
      undoManager.redo();
      return true;
    } else {
      return false;
    }
  }

  private byte wsType = 0; //最后一次选择的模式

  /**
   * 弹出工作范围对话框，设置工作范围
   */
  public void setWorkScope() {
    // 弹出面板
    DialogWorkScope dws = new DialogWorkScope();
    // The last chosen type is kept between dialogs and changes only when OK is pressed.
    dws.setType(wsType);
    dws.setVisible(true);
    if(dws.getOption() != JOptionPane.OK_OPTION)
      return;
    // 选择的工作范围类型
    wsType = dws.getWSType();
    CellRect rect = null;
    // Type 2 needs exactly one selected rectangle. It returns silently when nothing is selected
    // and shows a message when several are.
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
    Vector rects = this.getSelectedRects();
    // The first selected rectangle must exist. Its begin row fixes the band, the work-scope window
    // and which area is placed first.
    int row = this.getSelectedRect().getBeginRow();
    // 检查所选是否都在第一选区所属的分区内
    Band band = control.gex.getBand(row);
    // Every rectangle must lie in that band, or a message is shown and the selection is left
    // unchanged.
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if (rect.getBeginRow() < band.getStartRow() || rect.getEndRow() > band.getEndRow()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.selectpeer"));
        return;
      }
    }

    new CellSetParser(control.gex);
    // The window defaults to the whole sheet and is narrowed to the work-scope band when there is
    // one.
    Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
    int br = 1;
    int er = control.gex.getRowCount();
    if (optBand != null) {
      br = optBand.getStartRow();
      er = optBand.getEndRow();
    }
    // 0 keeps sibling rows up to the anchor row, 1 keeps them from the anchor row on, and any
    // other value keeps the whole window.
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
              // The area on the anchor row goes to index 0 so it becomes the first selection and
              // holds the active cell.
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
    // The control receives the areas first, then selectedRects is rebuilt in the same order.
    control.setSelectedAreas(areas);

    // 修改selectedRects
    selectedRects.clear();
    for( int i = 0; i < areas.size(); i++ )
      selectedRects.add( new CellRect( (Area)areas.get( i ) ) );

    // 修改gex.m_activeCell
    CellRect rect = getSelectedRect();
    // The active cell becomes the top-left cell of the first area, or null when there are no
    // areas.
    if( rect == null )
      control.m_activeCell = null;
    else
      control.m_activeCell = new CellLocation( rect.getBeginRow(),rect.getBeginCol() );

    
    this.selectedRows.clear();    
    // The row selection is kept only in select state 3 and is cleared otherwise.
    if (this.selectState == 3) {
        this.selectedRows.addAll(selectedRows); 
    }

    control.repaint();
    // 滚动到选取行
    if( scrollToVisible && areas != null && !areas.isEmpty() ){
      control.scrollToArea( (Area)areas.get( 0 ) );
    }
    ( (SheetGex)GVGex.appSheet ).refresh();
  }

  /**
   * 剪切
   *
   */
  public boolean cut() {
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
    if (this.isNothingSelected())
      return false;
    // 多区域
    if (this.isMultiRectSelected()) {
      // A cut needs a single rectangle. A plain copy of several rectangles falls back to
      // copyHomocell without widening the selection.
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
    copyCellRect(rect, isCut);
    return true;
  }

  private void copyCellRect(CellRect rect,boolean isCut){
    // 取起点单元, 从起点单元开始复制，此种方式用于直接编辑和当前表格以外的粘接
    // 同表内部同序列等同复制和剪切的，不用此法
    CellSetParser parser = new CellSetParser(control.gex);
    Matrix matrix = GMGex.getMatrixCells(control, rect);
    GV.cellSelection = new CellSelection(matrix, rect, control.getCellSet());
    GV.cellSelection.control = control;
    ArrayList headers = new ArrayList();
    // Header lists hold only visible rows and columns, so they can be shorter than the rectangle.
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
    // Without a display there is no system clipboard. The internal selection and its text are
    // still recorded.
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

    // The copied text is kept so paste can tell whether the system clipboard still holds this
    // copy.
    GV.cellSelection.systemClip = strCS;
    if(isCut) GV.cellSelection.setCutStatus();
    control.resetCellSelection(GV.cellSelection);
    
  }

  
  public boolean copyHomocell(){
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
    Vector rects = getSelectedRects();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = (CellRect) rects.get(i);
      if(this.checkSameBandLevel(rect,control,this.PASTE_SAME_LEVEL_BAND) == false)
        return false;
    }
    // 是否选择同序列的其他单元格 - 常用设计选择模式
    CellRect rect = getSelectedRect();
    // selectHomocell refills selectedRects in place, and rects is that same Vector, so the loops
    // below see the widened selection. rect was read just before and still holds the original
    // first rectangle.
    if(selectCell)
      selectHomocell((short) 2);

    CellSetParser parser = new CellSetParser(control.gex);

    //所选的所有单元格按照行聚集，排好序
    IntArrayList rows = new IntArrayList();
    IntArrayList cols = new IntArrayList();

    for (int i = 0; i < rects.size(); i++) {
      CellRect r2 = (CellRect) rects.get(i);
      for (int r = r2.getBeginRow(); r <= r2.getEndRow(); r++) {
        // containsInt drops rows and columns shared by several rectangles, and only visible ones
        // are kept, so the matrix is built from distinct visible lines.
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
    // Sorting puts the matrix in sheet order whatever order the rectangles were selected in.
    Arrays.sort(rectRows);
    Arrays.sort(rectCols);

    // 获得这些格所在区域的矩阵
    Matrix matrix = getRectMatrix(control, control.gex, rectRows, rectCols);
    GV.cellSelection = new CellSelection(matrix,rect, control.getCellSet());

    // 判断是否为交叉复制，需要通知单元格选择
    // 按照选中的行，看是否源行号都相同
    int sr = ( (CalcRowCell) control.gex.getRowCell(rectRows[0])).getSourceRow();
    // This stays true only when every visible selected row has the same source row as the first
    // one.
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
    // Group sizes are only recorded for a single column whose rows all share one source row.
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
    CalcCellSet cellSet = control.gex;
    CellSetParser parser = new CellSetParser(cellSet);
    int row;
    Band band;
      //所选的必须在一个分区内
      row = rect.getBeginRow();
      band = cellSet.getBand(row);
      // The band is taken from the begin row, and the rectangle must also end inside it.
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
    CalcNormalCell nc;
    int rowSize = 0;
    CellSetParser parser = new CellSetParser(cellSet);
    // Sizes are counted first so the matrix matches the visible cells exactly. Example: rows
    // [2,3,5] with row 3 hidden and cols [1,2] give a 2x2 matrix.
    for (int i = 0; i < rows.length; i++) {
      if (control.isRowVisible(rows[i], true)) //排除隐藏行
        rowSize++;
    }
    int colSize = 0;
    for (int i = 0; i < cols.length; i++) {
      if (parser.isColVisible(cols[i]))
        colSize++;
    }
    // Returns null when every row or every column of the selection is hidden.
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
        nc = GMGex.cloneCell(temp);
        if (nc == null)
          m.set(rs, cs, null);
        else {
          m.set(rs, cs, nc);

          // Cells inside a merged area are still cloned, but their expression and value are
          // cleared.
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
    // Paste needs a single target rectangle.
    if (isMultiRectSelected()) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
          "gexeditor.cantmulticopy"));
      return false;
    }

    //只有当系统剪贴板内容与本程序复制的内容一致时，才采用内部的单元格粘贴
    if (GVGex.cellSelection != null &&
        GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
      Object clip = GVGex.cellSelection.systemClip;

      // If the clipboard text differs, something else was copied since, so the system clipboard is
      // pasted instead of the internal cells.
      if (clip.equals(GM.clipBoard())) {
        // Copies made by copyHomocell are never pasted through the internal path.
        if (GVGex.cellSelection.isPeerCopy()) {
          JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantpastehomocopy"));
          return false;
        }
        return pasteCell();
      }
    }

    return pasteSystem();

  }

}
