/*
 * Applies one undoable edit to a single property of a row header, column header or normal cell in
 * the cell set held by a GexControl, and builds the command that reverses it. A caller creates the
 * command for a target cell, picks a property code with setProperty, and supplies a new plain
 * value with setValue, an expression text with setExp, or both; any part left at GC.NULL is not
 * touched. execute reads the current value and expression through getCellProperty, writes the new
 * ones through setCellProperty, and returns a clone that holds the old ones. Executing that
 * returned command undoes the edit, and executing its result redoes it. Each command also carries
 * a list of selected areas, which execute passes to the editor.
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.ColCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.common.Area;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.GexControl;

import java.util.Vector;

/**
 * Implements IAtomicCmd through execute, which both performs the change and returns the inverse
 * command; the byte constants below are the property codes that setProperty accepts and that both
 * switch statements dispatch on.
 */
public class AtomicCell implements IAtomicCmd {
    /**
     * Property codes for row header cells; the matching branches cast the resolved cell to
     * CalcRowCell, except ROW_HEIGHT, which also handles a plain RowCell.
     */
    static public final byte ROW_HEIGHT = 2;
    static public final byte ROW_TYPE = 3;
    static public final byte ROW_VISIBLE = 4;
    static public final byte ROW_BREAKPAGE = 5;
    static public final byte ROW_REPEATPERPAGE = 6;
    static public final byte ROW_NOTES = 7;
    static public final byte ROW_VISIBLE1 = 8;
    static public final byte ROW_END = 10;

    /**
     * Property codes for column header cells; the matching branches cast to CalcColCell, except
     * COL_WIDTH, which also handles a plain ColCell.
     */
    static public final byte COL_WIDTH = 11;
    static public final byte COL_TYPE = 12;
    static public final byte COL_VISIBLE = 13;
    static public final byte COL_BREAKPAGE = 14;
    static public final byte COL_REPEATPERPAGE = 15;
    static public final byte COL_NOTES = 17;
    static public final byte COL_END = 19;

    /**
     * Property codes for normal cells; most branches cast the resolved cell to CalcNormalCell, and
     * only CELL_MAIN also handles a plain NormalCell.
     */
    static public final byte CELL_SELF = 20; // self cell
    static public final byte CELL_MAIN = 21;
    static public final byte CELL_INDEPENDENT = 22;
    static public final byte CELL_FORMAT = 23;
    static public final byte CELL_TYPE = 24;
    static public final byte CELL_LIMIT = 26;
    static public final byte CELL_NOTES = 27;
    static public final byte CELL_TIP = 28;
    static public final byte CELL_VISIBLE = 30;
    static public final byte CELL_BACKCOLOR = 31;
    static public final byte CELL_FORECOLOR = 32;
    static public final byte CELL_ADJUST = 33;
    static public final byte CELL_CODE_TABLE = 34;
    static public final byte CELL_TEXTWRAP = 35;
    static public final byte CELL_HALIGN = 36;
    static public final byte CELL_VALIGN = 37;
    static public final byte CELL_INDENT = 38;
    static public final byte CELL_FONTNAME = 40;
    static public final byte CELL_FONTSIZE = 41;
    static public final byte CELL_BOLD = 42;
    static public final byte CELL_ITALIC = 43;
    static public final byte CELL_UNDERLINE = 44;
    static public final byte CELL_VALID = 49;
    static public final byte CELL_LINK = 50;

    /**
     * Border codes carry a BorderDefine whose color, style and width are written to one side of
     * the cell; CELL_MERGE carries an int array of row and column merge counts.
     */
    static public final byte CELL_LEFTBORDER = 71;
    static public final byte CELL_RIGHTBORDER = 72;
    static public final byte CELL_TOPBORDER = 73;
    static public final byte CELL_BOTTOMBORDER = 74;
    static public final byte CELL_MERGE = 76;
    static public final byte CELL_EXPORTMODE = 77;
    static public final byte CELL_CALCED = 81;

    /**
     * Owner of the sheet, reached as control.gex, that every read and write goes through, and the
     * source of the selection copied in the constructor.
     */
    private GexControl control;
    /**
     * Cell to edit, normally a CalcRowCell, CalcColCell or CalcNormalCell; any other object skips
     * the lookup in setCellProperty and reaches the switch as given. A null target makes execute
     * change nothing.
     */
    private Object target;
    /**
     * One of the property codes above; a code that matches no case leaves the sheet unchanged and
     * reads back as null.
     */
    private byte property;
    /**
     * New plain value, or GC.NULL when the command must leave the plain value alone; its boxed
     * type must match the property, for example Boolean for CELL_BOLD or Short for CELL_FONTSIZE.
     */
    private Object value;
    /**
     * New expression text, or GC.NULL when the command must leave the expression alone.
     */
    private String exp;
    /**
     * Selection captured from the control when this command was built; execute hands this list to
     * the editor.
     */
    private Vector areas;
    /**
     * Debug text of the form cell:<target>#key:31#val:<value>#exp:<exp> for a CELL_BACKCOLOR
     * command.
     */
    public String toString() {
        return "cell:" + target + "#key:" + property + "#val:" + value + "#exp:" + exp;
    }
    
    /**
     * Starts with value and exp both at GC.NULL, so a fresh command changes nothing until setValue
     * or setExp is called. The selected areas are added to a new Vector owned by this command, so
     * later changes to the control's own list do not change it.
     */
    public AtomicCell(GexControl control, Object cell) {
        this.control = control;
        target = cell;
        value = GC.NULL;
        exp = (String)GC.NULL;
        areas = new Vector();
        areas.addAll(control.getSelectedAreas());
    }

    public void setProperty(byte p) {
        property = p;
    }

    public byte getProperty() {
        return property;
    }

    /**
     * True only when both a plain value and an expression were supplied; execute then applies the
     * expression first and the value second.
     */
    private boolean hasValueAndExp() {
        return (value != GC.NULL && exp != GC.NULL);
    }

    public void setValue(Object v) {
        if (v instanceof String && !StringUtils.isValidString(v)) {
            value = null;
        }
        value = v;
    }
    
    public void setExp(String e) {
        exp = e;
    }
    
    /**
     * Copies target, property, value and exp but not areas: the constructor fills the clone's
     * areas from the control's selection at the moment of cloning, which inside execute is the
     * selection before the edit is written.
     */
    public Object clone() {
        AtomicCell c = new AtomicCell(control, target);
        c.setProperty(property);
        c.setValue(value);
        c.setExp(exp);
        return c;
    }
    
    /**
     * Writes one property onto the cell that calcsheet holds. When exp is true the text goes to
     * the property's expression setter, and properties without one ignore the call. Values are
     * unboxed by cast, so a value of the wrong type throws ClassCastException, and a null value
     * for a Boolean, Number, Byte, Integer or Short property throws NullPointerException; the
     * String properties pass null through.
     */
    public void setCellProperty(CalcCellSet calcsheet, Object sheetCell, byte property, Object value, boolean exp) {
        // Swaps the passed cell for the one calcsheet returns at the same row, column or row and
        // column, so the write lands on the cell the sheet holds for those coordinates rather than
        // on the passed object.
        if (sheetCell instanceof CalcRowCell) {
            sheetCell = calcsheet.getCalcRowCell(((CalcRowCell)sheetCell).getRow());
        } else if (sheetCell instanceof CalcColCell) {
            sheetCell = (CalcColCell) calcsheet.getColCell(((CalcColCell)sheetCell).getCol());
        } else if (sheetCell instanceof CalcNormalCell) {
            CalcNormalCell tCell = (CalcNormalCell) sheetCell;
            sheetCell = calcsheet.getCalcCell(tCell.getRow(), tCell.getCol());
        }
        switch (property) {
        case ROW_HEIGHT:
            if (! exp) {
                // A plain RowCell is not replaced by the lookup above and is still handled here.
                if (sheetCell instanceof CalcRowCell) 
                    ((CalcRowCell) sheetCell).setHeight(((Number) value).floatValue());
                else if (sheetCell instanceof RowCell) 
                    ((RowCell) sheetCell).setHeight(((Number) value).floatValue());
            }
            break;
        case ROW_TYPE:
            if (! exp) {
                ((CalcRowCell) sheetCell).setType(((Byte) value).byteValue());
            }
            break;
        case ROW_VISIBLE:
            if (! exp) {
                ((CalcRowCell) sheetCell).setVisible(((Boolean)value).booleanValue());
            }
            break;
        case ROW_BREAKPAGE:
            if (! exp) {
                ((CalcRowCell) sheetCell).setBreakPage(((Boolean)value).booleanValue());
            }
            break;
        case ROW_REPEATPERPAGE:
            if (! exp) {
                ((CalcRowCell) sheetCell).setRepeatPerPage(((Boolean)value).booleanValue());
            }
            break;
        case ROW_NOTES:
            if (! exp) {
                ((CalcRowCell) sheetCell).setNotes(value == null ? null : (String) value);
            }
            break;
        case ROW_VISIBLE1:
            if (! exp) {
                ((CalcRowCell) sheetCell).setVisible1(((Boolean)value).booleanValue());
            }
            break;
        case COL_WIDTH:
            if (! exp) {
                // A plain ColCell is not replaced by the lookup above and is still handled here.
                if (sheetCell instanceof CalcColCell) 
                    ((CalcColCell) sheetCell).setWidth(((Number) value).floatValue());
                else if (sheetCell instanceof ColCell) 
                    ((ColCell) sheetCell).setWidth(((Number) value).floatValue());
            }
            break;
        case COL_TYPE:
            if (! exp) {
                ((CalcColCell) sheetCell).setType(((Byte) value).byteValue());
            }
            break;
        case COL_VISIBLE:
            if (! exp) {
                ((CalcColCell) sheetCell).setVisible(((Boolean)value).booleanValue());
            }
            break;
        case COL_BREAKPAGE:
            if (! exp) {
                ((CalcColCell) sheetCell).setBreakPage(((Boolean)value).booleanValue());
            }
            break;
        case COL_REPEATPERPAGE:
            if (! exp) {
                ((CalcColCell) sheetCell).setRepeatPerPage(((Boolean)value).booleanValue());
            }
            break;
        case COL_NOTES:
            if (! exp) {
                ((CalcColCell) sheetCell).setNotes(value == null ? null : (String) value);
            }
            break;
        // Runs whatever exp says: the cell's independent cell takes over the contents of the
        // NormalCell given as value and is then prepared for calculation. getCellProperty returns
        // a deep clone for this code, so the old value held for undo is a separate object.
        case CELL_SELF:
                ((CalcNormalCell) sheetCell).getIndependentCell().set((NormalCell) value);
                ((CalcNormalCell) sheetCell).getIndependentCell().prepareCalculate();
            break;
        case CELL_MAIN:
            if (! exp) {
                // Also handles a plain NormalCell, which the lookup above does not replace.
                if (sheetCell instanceof CalcNormalCell) 
                    ((CalcNormalCell) sheetCell).setMainCell(((Boolean)value).booleanValue());
                else if (sheetCell instanceof NormalCell) 
                    ((NormalCell) sheetCell).setMainCell(((Boolean)value).booleanValue());
            }
            break;
        case CELL_INDEPENDENT:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setIndependentCell(((Boolean)value).booleanValue());
            }
            break;
        case CELL_FORMAT:
            // Format is one of the properties with both forms: exp true stores the text as an
            // expression, false stores it as the literal format.
            if (exp) {
                ((CalcNormalCell) sheetCell).setFormatExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setFormat(value == null ? null : (String) value);
            }
            break;
        case CELL_TYPE:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setType(((Byte) value).byteValue());
            }
            break;
        case CELL_LIMIT:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setLimit(((Integer) value).intValue());
            }
            break;
        case CELL_NOTES:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setNotes(value == null ? null : (String) value);
            }
            break;
        case CELL_TIP:
            if (exp) {
                ((CalcNormalCell) sheetCell).setTipExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setTip(value == null ? null : (String) value);
            }
            break;
        case CELL_VISIBLE:
            // In expression mode the visibility is a String; in plain mode it must be a Boolean.
            if (exp) {
                ((CalcNormalCell) sheetCell).setVisibleExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setVisible(((Boolean)value).booleanValue());
            }
            break;
        case CELL_BACKCOLOR:
            if (exp) {
                ((CalcNormalCell) sheetCell).setBackColorExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setBackColor(((Integer) value).intValue());
            }
            break;
        case CELL_FORECOLOR:
            if (exp) {
                ((CalcNormalCell) sheetCell).setForeColorExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setForeColor(((Integer) value).intValue());
            }
            break;
        case CELL_ADJUST:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setAdjustSizeMode(((Byte) value).byteValue());
            }
            break;
        case CELL_CODE_TABLE:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setCodeTable(value == null ? null : (String) value);
            }
            break;
        case CELL_TEXTWRAP:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setTextWrap(((Boolean)value).booleanValue());
            }
            break;
        case CELL_HALIGN:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setHAlign(((Byte) value).byteValue());
            }
            break;
        case CELL_VALIGN:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setVAlign(((Byte) value).byteValue());
            }
            break;
        case CELL_INDENT:
            if (exp) {
                ((CalcNormalCell) sheetCell).setIndentExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setIndent(((Number) value).floatValue());
            }
            break;
        case CELL_FONTNAME:
            if (exp) {
                ((CalcNormalCell) sheetCell).setFontNameExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setFontName(value == null ? null : (String) value);
            }
            break;
        case CELL_FONTSIZE:
            if (exp) {
                ((CalcNormalCell) sheetCell).setFontSizeExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setFontSize(((Short) value).shortValue());
            }
            break;
        case CELL_BOLD:
            if (exp) {
                ((CalcNormalCell) sheetCell).setBoldExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setBold(((Boolean)value).booleanValue());
            }
            break;
        case CELL_ITALIC:
            if (exp) {
                ((CalcNormalCell) sheetCell).setItalicExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setItalic(((Boolean)value).booleanValue());
            }
            break;
        case CELL_UNDERLINE:
            if (exp) {
                ((CalcNormalCell) sheetCell).setUnderlineExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setUnderline(((Boolean)value).booleanValue());
            }
            break;
        case CELL_VALID:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setValidity(value == null ? null : (String) value);
            }
            break;
        case CELL_LINK:
            if (exp) {
                ((CalcNormalCell) sheetCell).setLinkExp(value == null ? null : (String) value);
            } else {
                ((CalcNormalCell) sheetCell).setHyperlink(value == null ? null : (String) value);
            }
            break;
        case CELL_LEFTBORDER:
            if (! exp) {
                // The BorderDefine's color, style and width are written as three separate settings
                // of the left side; the other three sides follow the same pattern.
                BorderDefine b = (BorderDefine)value;
                ((CalcNormalCell) sheetCell).setLBColor(b.getColor());
                ((CalcNormalCell) sheetCell).setLBStyle(b.getStyle());
                ((CalcNormalCell) sheetCell).setLBWidth(b.getWidth());
            }
            break;
        case CELL_RIGHTBORDER:
            if (! exp) {
                BorderDefine b = (BorderDefine)value;
                ((CalcNormalCell) sheetCell).setRBColor(b.getColor());
                ((CalcNormalCell) sheetCell).setRBStyle(b.getStyle());
                ((CalcNormalCell) sheetCell).setRBWidth(b.getWidth());
            }
            break;
        case CELL_TOPBORDER:
            if (! exp) {
                BorderDefine b = (BorderDefine)value;
                ((CalcNormalCell) sheetCell).setTBColor(b.getColor());
                ((CalcNormalCell) sheetCell).setTBStyle(b.getStyle());
                ((CalcNormalCell) sheetCell).setTBWidth(b.getWidth());
            }
            break;
        case CELL_BOTTOMBORDER:
            if (! exp) {
                BorderDefine b = (BorderDefine)value;
                ((CalcNormalCell) sheetCell).setBBColor(b.getColor());
                ((CalcNormalCell) sheetCell).setBBStyle(b.getStyle());
                ((CalcNormalCell) sheetCell).setBBWidth(b.getWidth());
            }
            break;
        case CELL_MERGE:
            if (! exp) {
                // value is {rowMergedCount, colMergedCount}; for example {2, 3} sets the row merge
                // count to 2 and the column merge count to 3, then passes the cell's row, its
                // column cast to short, 2 and 3 to control.adjustMergedAreas.
                int[] rc = (int[]) value;
                ((CalcNormalCell) sheetCell).setRowMergedCount(rc[0]);
                ((CalcNormalCell) sheetCell).setColMergedCount(rc[1]);
                control.adjustMergedAreas(((CalcNormalCell) sheetCell).getRow(),
                        (short) ((CalcNormalCell) sheetCell).getCol(), rc[0], (short) rc[1]);
            }
            break;
        case CELL_EXPORTMODE:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setExportMode(((Byte) value).byteValue());
            }
            break;
        case CELL_CALCED:
            if (! exp) {
                ((CalcNormalCell) sheetCell).setCalculated(((Boolean)value).booleanValue());
            }
            break;
        }
    }
    
    /**
     * Reads one property from the cell that calcsheet holds, found the same way as in
     * setCellProperty, and boxes it in the type setCellProperty expects for that code, so the
     * result can be written back unchanged. Returns null when exp is true for a property with no
     * expression form, and for an unknown code.
     */
    public Object getCellProperty(CalcCellSet calcsheet, Object sheetCell, byte property, boolean exp) {
        if (sheetCell instanceof CalcRowCell) {
            sheetCell = calcsheet.getCalcRowCell(((CalcRowCell)sheetCell).getRow());
        } else if (sheetCell instanceof CalcColCell) {
            sheetCell = (CalcColCell) calcsheet.getColCell(((CalcColCell)sheetCell).getCol());
        } else if (sheetCell instanceof CalcNormalCell) {
            CalcNormalCell tCell = (CalcNormalCell) sheetCell;
            sheetCell = calcsheet.getCalcCell(tCell.getRow(), tCell.getCol());
        }
        Object tmp = null;
        switch(property) {
        case ROW_HEIGHT:
            if (! exp) {
                if (sheetCell instanceof CalcRowCell) 
                    tmp = new Float(((CalcRowCell) sheetCell).getHeight());
                else if (sheetCell instanceof RowCell) 
                    tmp = new Float(((RowCell) sheetCell).getHeight());
            }
            break;
        case ROW_TYPE:
            if (! exp) {
                tmp = new Byte(((CalcRowCell) sheetCell).getType());
            }
            break;
        case ROW_VISIBLE:
            if (! exp) {
                tmp = new Boolean(((CalcRowCell) sheetCell).isVisible());
            }
            break;
        case ROW_BREAKPAGE:
            if (! exp) {
                tmp = new Boolean(((CalcRowCell) sheetCell).isBreakPage());
            }
            break;
        case ROW_REPEATPERPAGE:
            if (! exp) {
                tmp = new Boolean(((CalcRowCell) sheetCell).isRepeatPerPage());
            }
            break;
        case ROW_NOTES:
            if (! exp) {
                tmp = ((CalcRowCell) sheetCell).getNotes();
            }
            break;
        case ROW_VISIBLE1:
            if (! exp) {
                tmp = new Boolean(((CalcRowCell) sheetCell).isVisible1());
            }
            break;
        case COL_WIDTH:
            if (! exp) {
                if (sheetCell instanceof CalcColCell) 
                    tmp = new Float(((CalcColCell) sheetCell).getWidth());
                else if (sheetCell instanceof ColCell) 
                    tmp = new Float(((ColCell) sheetCell).getWidth());
            }
            break;
        case COL_TYPE:
            if (! exp) {
                tmp = new Byte(((CalcColCell) sheetCell).getType());
            }
            break;
        case COL_VISIBLE:
            if (! exp) {
                tmp = new Boolean(((CalcColCell) sheetCell).isVisible());
            }
            break;
        case COL_BREAKPAGE:
            if (! exp) {
                tmp = new Boolean(((CalcColCell) sheetCell).isBreakPage());
            }
            break;
        case COL_REPEATPERPAGE:
            if (! exp) {
                tmp = new Boolean(((CalcColCell) sheetCell).isRepeatPerPage());
            }
            break;
        case COL_NOTES:
            if (! exp) {
                tmp = ((CalcColCell) sheetCell).getNotes();
            }
            break;
        case CELL_SELF:
            // A deep clone rather than the independent cell itself, so the value saved for undo is
            // a separate object from the cell that setCellProperty then overwrites with set.
            tmp = ((CalcNormalCell) sheetCell).getIndependentCell().deepClone();
            break;
        case CELL_MAIN:
            if (! exp) {
                if (sheetCell instanceof CalcNormalCell) 
                    tmp = new Boolean(((CalcNormalCell) sheetCell).isMainCell());
                else if (sheetCell instanceof NormalCell) 
                    tmp = new Boolean(((NormalCell) sheetCell).isMainCell());
            }
            break;
        case CELL_INDEPENDENT:
            if (! exp) {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isIndependentCell());
            }
            break;
        case CELL_FORMAT:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getFormatExp();
            } else {
                tmp = ((CalcNormalCell) sheetCell).getFormat();
            }
            break;
        case CELL_TYPE:
            if (! exp) {
                tmp = new Byte(((CalcNormalCell) sheetCell).getType());
            }
            break;
        case CELL_LIMIT:
            if (! exp) {
                tmp = new Integer(((CalcNormalCell) sheetCell).getLimit());
            }
            break;
        case CELL_NOTES:
            // Notes have no expression form, so expression mode returns null here.
            if (exp) {
                break;
            } else {
                tmp = ((CalcNormalCell) sheetCell).getNotes();
            }
            break;
        case CELL_TIP:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getTipExp();
            } else {
                tmp = ((CalcNormalCell) sheetCell).getTip();
            }
            break;
        case CELL_VISIBLE:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getVisibleExp();
            } else {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isVisible());
            }
            break;
        case CELL_BACKCOLOR:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getBackColorExp();
            } else {
                tmp = new Integer(((CalcNormalCell) sheetCell).getBackColor());
            }
            break;
        case CELL_FORECOLOR:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getForeColorExp();
            } else {
                tmp = new Integer(((CalcNormalCell) sheetCell).getForeColor());
            }
            break;
        case CELL_ADJUST:
            if (! exp) {
                tmp = new Byte(((CalcNormalCell) sheetCell).getAdjustSizeMode());
            }
            break;
        case CELL_CODE_TABLE:
            if (! exp) {
                tmp = ((CalcNormalCell) sheetCell).getCodeTable();
            }
            break;
        case CELL_TEXTWRAP:
            if (! exp) {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isTextWrap());
            }
            break;
        case CELL_HALIGN:
            if (! exp) {
                tmp = new Byte(((CalcNormalCell) sheetCell).getHAlign());
            }
            break;
        case CELL_VALIGN:
            if (! exp) {
                tmp = new Byte(((CalcNormalCell) sheetCell).getVAlign());
            }
            break;
        case CELL_INDENT:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getIndentExp();
            } else {
                tmp = new Float(((CalcNormalCell) sheetCell).getIndent());
            }
            break;
        case CELL_FONTNAME:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getFontNameExp();
            } else {
                tmp = ((CalcNormalCell) sheetCell).getFontName();
            }
            break;
        case CELL_FONTSIZE:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getFontSizeExp();
            } else {
                tmp = new Short(((CalcNormalCell) sheetCell).getFontSize());
            }
            break;
        case CELL_BOLD:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getBoldExp();
            } else {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isBold());
            }
            break;
        case CELL_ITALIC:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getItalicExp();
            } else {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isItalic());
            }
            break;
        case CELL_UNDERLINE:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getUnderlineExp();
            } else {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isUnderline());
            }
            break;
        case CELL_VALID:
            if (! exp) {
                tmp = ((CalcNormalCell) sheetCell).getValidity();
            }
            break;
        case CELL_LINK:
            if (exp) {
                tmp = ((CalcNormalCell) sheetCell).getLinkExp();
            } else {
                tmp = ((CalcNormalCell) sheetCell).getHyperlink();
            }
            break;
        case CELL_LEFTBORDER:
            if (! exp) {
                // BorderDefine is built as style, color, width, which differs from the color,
                // style, width order of the setter calls in setCellProperty.
                tmp = new BorderDefine(((CalcNormalCell) sheetCell).getLBStyle(), 
                        ((CalcNormalCell) sheetCell).getLBColor(),
                ((CalcNormalCell) sheetCell).getLBWidth());
            }
            break;
        case CELL_RIGHTBORDER:
            if (! exp) {
                tmp = new BorderDefine(((CalcNormalCell) sheetCell).getRBStyle(), 
                        ((CalcNormalCell) sheetCell).getRBColor(),
                ((CalcNormalCell) sheetCell).getRBWidth());
            }
            break;
        case CELL_TOPBORDER:
            if (! exp) {
                tmp = new BorderDefine(((CalcNormalCell) sheetCell).getTBStyle(), 
                        ((CalcNormalCell) sheetCell).getTBColor(),
                ((CalcNormalCell) sheetCell).getTBWidth());
            }
            break;
        case CELL_BOTTOMBORDER:
            if (! exp) {
                tmp = new BorderDefine(((CalcNormalCell) sheetCell).getBBStyle(), 
                        ((CalcNormalCell) sheetCell).getBBColor(),
                ((CalcNormalCell) sheetCell).getBBWidth());
            }
            break;
        case CELL_MERGE:
            if (! exp) {
                // A new two-element array in the same {rows, cols} order that the CELL_MERGE write
                // expects.
                tmp = new int[] {((CalcNormalCell) sheetCell).getRowMergedCount(),
                        ((CalcNormalCell) sheetCell).getColMergedCount()};
            }
            break;
        case CELL_EXPORTMODE:
            if (! exp) {
                tmp = new Byte(((CalcNormalCell) sheetCell).getExportMode());
            }
            break;
        case CELL_CALCED:
            if (! exp) {
                tmp = new Boolean(((CalcNormalCell) sheetCell).isCalculated());
            }
            break;
        }
        return tmp;
    }
    
    /**
     * Reads the current plain value before overwriting it and stores it in nCell, which becomes
     * the inverse command.
     */
    private void executeValue(AtomicCell nCell, Object value) {
        Object oldValue = getCellProperty(control.gex, target, property, false);
        // Strings that StringUtils.isValidString rejects, and the one-character string of code
        // 127, are written as null.
        if ((value instanceof String)) {
            if (!StringUtils.isValidString(value) || value.equals(new String(new char[]{127}))) {
                value = null;
            }
        }
        setCellProperty(control.gex, target, property, value, false);
        nCell.setValue(oldValue);
    }
    
    /**
     * Same pattern for the expression: the old text is read with exp true, which yields null for
     * properties without an expression form, and handed to nCell.
     */
    private void executeExp(AtomicCell nCell, String value) {
        String oldExp = (String) getCellProperty(control.gex, target, property, true);
        setCellProperty(control.gex, target, property, value, true);
        nCell.setExp(oldExp);
    }
        
    /**
     * Example: with CELL_BOLD, value Boolean.TRUE and exp left at GC.NULL on a cell that is not
     * bold, only executeValue runs; the cell becomes bold and the returned command holds
     * Boolean.FALSE with exp still GC.NULL, so executing it makes the cell not bold again and
     * returns a command holding TRUE.
     */
    public IAtomicCmd execute() {
        // The clone is taken before any write, so it keeps the same target and property and gets
        // the current selection through its constructor. Its value and exp are replaced below only
        // for the parts this command applies; the rest stay GC.NULL.
        AtomicCell nCell = (AtomicCell) clone();
        // A null target returns the unchanged clone without touching the sheet or the editor
        // selection.
        if (target == null) {
            return nCell;
        }
        if (hasValueAndExp()) {
            executeExp(nCell, exp);
            executeValue(nCell, value);
        } else {
            if (value != GC.NULL) {
                executeValue(nCell, value);
            }
            if (exp != GC.NULL) {
                executeExp(nCell, exp);
            }
        }
        //----------------Fill area with Destination cell
        if ((target instanceof CalcNormalCell) && (areas == null || areas.isEmpty())) {
            CalcNormalCell tcell = (CalcNormalCell)target;
            Vector dummyAreas = new Vector();
            dummyAreas.add(new Area(tcell.getRow(), tcell.getCol(),  
                    tcell.getRow(), tcell.getCol()));
            nCell.areas = dummyAreas;
        }
        // Hands the editor this command's own area list, captured when it was built; it may be
        // empty, since only the inverse command's list is filled in above.
        ControlUtils.extractGexEditor(control).setSelectedAreas(areas);
        return nCell;
    }
}
