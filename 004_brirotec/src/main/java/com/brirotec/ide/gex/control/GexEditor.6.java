package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogForward;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * 条带操作相关
 * 主要负责条带的插入、移动、删除等操作
 */
public class GexEditor {
    private EditControl control;
    private MessageManager mm = IdeGexMessage.get();
    /**
     * Direction last chosen in the forward dialog, kept between calls to pasteToIndependent. In
     * the scope switch, 0 limits to rows up to the current row, 1 to rows from it on, and the
     * starting 2 applies neither limit.
     */
    private transient byte forward = 2;
    /**
     * Field initializers run in textual order, so mm must stay declared above this line or the
     * message lookup sees null.
     */
    private final String SELECT_SAME_LEVEL_BAND =
            mm.getMessage("gexeditor.grouperror");

    /**
     * 粘贴独立格子
     */
    public void pasteToIndependent(){
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        String msg = SELECT_SAME_LEVEL_BAND;
        
        // The whole selection must lie inside the band of its first row.
        if(rect.getBeginRow() < band.getStartRow() || 
                rect.getEndRow() > band.getEndRow()){
            JOptionPane.showMessageDialog(GV.appFrame, msg);
            return;
        }
        
        CellSetParser parser = new CellSetParser(control.gex);
        // Hidden rows are skipped, so only visible rows must share the first row's level.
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
        
        forward = df.getForward();
        // Scope is the work-scope band of the row, or the whole sheet when there is none, then
        // narrowed by the chosen direction.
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
                // Each selected cell's independent cell is copied into the same column of its
                // visible sibling rows within scope. Only targets that are already independent
                // cells are changed, and the row itself is skipped.
                if(sibRows!=null){
                    for(int i = 0; i < sibRows.length; i++){
                        if(!control.isRowVisible(sibRows[i], true)) continue;
                        if(sibRows[i] < br || sibRows[i] > er) continue;
                        if(sibRows[i]==r) continue;
                        CalcNormalCell tmp = control.gex.getCalcCell(sibRows[i], c);
                        if(!tmp.isIndependentCell()) continue;
                        
                        AtomicCell ac = new AtomicCell(control, tmp);
                        ac.setProperty((byte) 20);
                        // Each target gets its own deep clone so the pasted cells do not share one
                        // object.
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
        ag.setType((byte) 31);
        return ag;
    }

    /**
     * 添列
     */
    public void appendCol() {
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(getSelectedRect());
        ag.setType((byte) 33);
        executeCmd(ag);
    }

    /**
     * 删除单元格列
     */
    public void removeCol() {
        CellRect rect = getSelectedRect();
        int cc = control.gex.getColCount();
        // Refused when the selection covers every column, so at least one column always remains.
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
        ag.setType((byte) 35);
        return ag;
    }

    /**
     * 移动列
     * @param left 是否向左
     */
    public void moveCol(boolean left) {
        CellRect rect = getSelectedRect();
        int col = rect.getBeginCol();

        // Moving left from the first column or right from the last is a silent no-op. Only the
        // first selected column is tested.
        if (left && col == 1) {
            return;
        }
        if (!left && col == control.gex.getColCount()) {
            return;
        }

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rect);
        ag.setType((byte) 37);
        ag.setValue(new Boolean(left));
        executeCmd(ag);
    }

    /**
     * 插入单元格
     */
    public void insertCell() {
        AtomicGex ag = new AtomicGex(control);
        ag.setRect(getSelectedRect());
        ag.setType((byte) 41);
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
        ag.setType((byte) 43);
        executeCmd(ag);
    }

    /**
     * 在右侧插入一个单元格
     */
    public void insertRightCell() {
        CellRect rect = getSelectedRect();
        int col = rect.getBeginCol();
        // Nothing is inserted to the right of the last column. The inserted rect is one column
        // wide over the selected rows.
        if (col == control.gex.getColCount()) {
            return;
        }

        CellRect rightRect = new CellRect(rect.getBeginRow(),
                col + 1, rect.getRowCount(), 1);

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(rightRect);
        ag.setType((byte) 41);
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
        Area leftArea = 
            parser.getInMergedArea(row, col - 1, control.getMergedAreas());
        Area area = parser.getMergedArea(row, col);

        boolean canMove = true;
        Vector cmds = new Vector();
        // A merged area on the left may only be cut when it matches the selection's rows. With no
        // merge here it must be a single row, and with a merge both must span the same rows.
        if (leftArea != null) {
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

                // A left area wider than one column is shrunk by one column before the left column
                // is removed. Example: 2 rows by 3 columns becomes {2, 2}. The command order keeps
                // the shrink ahead of the removal.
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

        CellRect leftRect = new CellRect(row, col - 1, rect.getRowCount(), 1);

        AtomicGex ag = new AtomicGex(control);
        ag.setRect(leftRect);
        ag.setType((byte) 43);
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

        // All selected rows must share one band level before any direction is checked.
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
                // Up and down only need some visible row to exist in that direction. The swap
                // itself uses the directly adjacent row.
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
        for (row = rect.getBeginRow(); row <= rect.getEndRow(); row++) {
            for (col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
                CalcNormalCell cell = control.gex.getCalcCell(row, col);
                // Each pair holds the source cell and the adjacent target cell the command swaps
                // it with.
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
        ag.setType((byte) 111);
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
        
        int row = getSelectedRect().getBeginRow();

        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 53);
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
        
        int []rows = getSelectedBands();
        // Inserts before the band of the first selected record row, as many bands as record rows
        // are selected.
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
        ag.setType((byte) 55);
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
        // Appends after the band of the last selected record row.
        int row = rows[rows.length-1];
        executeCmd(getAddBandCmd(control.gex.getBand(row).getStartRow(), rows.length));
    }
    
    /**
     * 生成添加条带的命令
     * @return 命令
     */
    private IAtomicCmd getAddBandCmd(int row, int count) {
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 57);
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
        // Copies from the start of the first selected band to the end of the last one, with the
        // last selected record row as target.
        int br = control.gex.getBand(rows[0]).getStartRow();
        int tarRow = rows[rows.length-1];
        Band band = control.gex.getBand(tarRow);
        
        int er = band.getEndRow();
        AtomicGex ag=new AtomicGex(control);
        ag.setType((byte) 67);
        ag.setValue(new int[]{br,er, tarRow});
        executeCmd(ag);
    }
    
    /**
     * 获取当前所选行列首个条带
     * @return 条带
     */
    public Band getSelectedRecordBand() {
        CellRect rect = getSelectedRect();
        // Returns null when nothing is selected. Callers below use the result without checking.
        if(rect == null) {
            return null;
        }
        CellSetParser parser = new CellSetParser(control.gex);
        return parser.getSelectedRecordBand(control, rect.getBeginRow(), rect.getEndRow());
    }
    
    /**
     * 删除条带
     */
    public void removeBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 59);
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        
        executeCmd(ag);
    }
    
    /**
     * 合并条带
     */
    public void mergeBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 61);
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        executeCmd(ag);
    }
    
    /**
     * 删除空条带
     */
    public void deleteEmptyBand() {
        Band band = getSelectedRecordBand();
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) -120);
        ag.setValue(new int[] { band.getStartRow(), band.getEndRow() });
        executeCmd(ag);
    }
    
    /**
     * 条带向上（下）移动一次
     * @param isUp 是否向上
     */
    public void exchangeBand(boolean isUp) {
        exchangeBand(isUp, 1);
    }
    
    /**
     * 条带向上（下）移动多次
     * @param isUp 是否向上
     * @param moveCount 移动次数
     */
    public void exchangeBand(boolean isUp, int moveCount) {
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
        boolean hasChild = parser.hasChild(startRow); 
        int newPos;
        // hasChild is decided once from the band's first row. A failure on the first step cancels
        // the move. A later failure keeps the position already reached.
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
        ag.setType((byte) 63);
        HashMap map = new HashMap();
        // The command reads "ROWS" as {startRow, endRow, target row} and "IS_UP" as the direction.
        map.put("ROWS", new int[] { startRow, endRow, pos });
        map.put("IS_UP", isUp);
        ag.setValue(map);
        executeCmd(ag);
    }

    private int getSourceRow(int row) {
        CalcRowCell rowCell = (CalcRowCell) control.gex.getRowCell(row);
        return rowCell.getSourceRow();
    }

    /**
     * Last display row of the band instance starting at r: rows after r belong to it while their
     * source row lies in (srcStart, srcEnd]. A row whose source equals srcStart starts a new
     * instance and ends this one. Example: srcStart 5, srcEnd 7, following sources 6, 7, 5 gives r
     * + 2. Returns rowCount when the instance runs to the end.
     */
    private int getBandEndRow(int r, int srcStart, int srcEnd) {
        int rowCount = control.gex.getRowCount();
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

    /**
     * Finds where a band with children lands when moved up. It walks upward by expanded source
     * row, where psr is the source row just before the band's source start. A srcStart row reached
     * first gives that row, so the band goes before its previous sibling. If one psr row is
     * crossed first, the band goes after the end of the previous group's last instance. If a
     * second psr row is crossed, it goes right after that row. Returns -1 on reaching the top.
     */
    public int getMoveUpPos(int startRow, int endRow) {
        DataCalc dc = control.gex.getDataCalc();
        int sr = getSourceRow(startRow);
        Band srcBand = dc.getBand(sr);
        int srcStart = srcBand.start;
        int srcEnd = srcBand.end;
        int psr = srcStart - 1;

        boolean isParentChange = false;
        for (int r = startRow - 1; r > 0; r--) {
            sr = getSourceRow(r);
            if (sr == srcStart) {
                // Example: rows 1 psr, 2 srcStart, 3 psr, 4 the band. Row 3 sets the flag, row 2
                // matches, and getBandEndRow(2) + 1 = 3 places the band right after row 2's
                // instance.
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

    /**
     * Downward counterpart: the first later row from srcStart gives the row after that sibling
     * instance. A row from psr found first gives that row's own index. Returns -1 if neither
     * occurs before the last row.
     */
    private int getMoveDownPos(int startRow, int endRow) {
        DataCalc dc = control.gex.getDataCalc();
        int sr = getSourceRow(startRow);
        Band srcBand = dc.getBand(sr);
        int srcStart = srcBand.start;
        int srcEnd = srcBand.end;
        int psr = srcStart - 1;
        int rowCount = control.gex.getRowCount();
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
    
    /**
     * Target row for moving a band without children. Only visible rows expanded from srcRow count
     * as candidates. Returns -1 when none is reachable.
     */
    private int getMoveBandPos(boolean isUp, int pos, int srcRow, int endRow) {
        CellSetParser parser = new CellSetParser(control.gex);
        if(isUp){
            if(pos<=1){
                return -1;
            }
            
            int preRow = pos-1;
            boolean isMove = true;
            int parentRow = parser.getParentRow(pos);
            
            // A shallower previous row is skipped and isMove cleared. The walk then may stop at a
            // row on the parent's level and land after that row's sub rows.
            if(control.gex.getCalcRowCell(preRow).getLevel()<
                    control.gex.getCalcRowCell(pos).getLevel()){
                preRow--;
                isMove = false;
            }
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
                // A candidate under another parent lands after that candidate's sub rows rather
                // than before it.
                if(parser.getParentRow(pos)!=parser.getParentRow(preRow)
                        && srcRow==control.gex.getCalcRowCell(preRow).getSourceRow()){
                    preRow = control.gex.getSubEndRow(preRow);
                    preRow++;
                }
                return preRow;
            }
        }
        else{
            // Searching starts below the band's own sub rows. A band whose sub rows reach the last
            // row cannot move down.
            int subEndRow = control.gex.getSubEndRow(endRow);
            if(subEndRow>=control.gex.getRowCount()){
                return -1;
            }
            
            int nextRow = subEndRow+1;
            boolean isChild = true;
            while(!control.isRowVisible(nextRow) || srcRow != control.gex.getCalcRowCell(nextRow).getSourceRow()){
                // The walk stops at a row one level shallower, which marks that the next row is
                // not a child, or at a row on the band's own level.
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
                // The target moves past its sub rows when it is a child, then one row further
                // unless already at the last row.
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
}
