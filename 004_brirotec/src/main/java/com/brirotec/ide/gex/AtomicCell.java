/*
 * Represents one undoable change to a single property of a row, column or normal cell in the
 * control's calc cell set, carrying a new value, a new expression, or both. execute reads the
 * current value or expression through getCellProperty and writes the new one through
 * setCellProperty. It stores what it read in a clone of itself, and that clone is returned as the
 * undo command, so executing it writes the old state back. Both accessors first look up the live
 * cell in the cell set by its coordinates, then dispatch on the property code to the matching
 * typed getter or setter. The selection captured when a command is built is pushed to the editor
 * each time it executes.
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

/** 原子操作单元
 *
 */
public class AtomicCell implements IAtomicCmd {
	/**
	 * Supplies the cell set (control.gex), the current selection and the merged-area adjustment
	 * used by CELL_MERGE.
	 */
	private GexControl control;
	private Object cell;   //当不能确定是行、列单元格还是普通单元格时，该变量为空
									//否则可以为ColCell,RowCell,NormalCell，此三种Cell建议使用主Cell
	private byte property;  //属性必须写明属于何种类型的单元格
	/**
	 * GC.NULL marks "not set" and is compared by reference, which leaves null free to act as a
	 * real value that clears a string property such as notes.
	 */
	private Object value;   //属性值，用于数据、属性栏的100%正向和逆向撤回简单操作
	/**
	 * Only codes with an expression setter (format, tip, visible, colors, indent, font, link) use
	 * this; for the other codes an expression is read as null and written nowhere.
	 */
	private String exp;     //属性的表达式字符串，用于单元格格式更改等非常复杂的逆向实现
	
	
	private Vector selectedAreas;  // 每个操作单元的选中区域,每个独立操作会设置对应的区域集合
	
	public String toString(){
			return "cell:"+cell +"#key:"+ property +		 "#val:"+value + "#exp:"+exp;	
	}
	/**
	 * value and exp both start as GC.NULL, so a new command changes nothing until setValue or
	 * setExp is called; the selection is copied into a new vector, so later selection changes
	 * don't alter this list.
	 */
	public AtomicCell(GexControl control, Object cell){
		this.control = control;
		this.cell = cell;
		value = GC.NULL;
		exp = GC.NULL;
		selectedAreas = new Vector();
		selectedAreas.addAll(control.getSelectedAreas());
	}
	// 属性值
	public final static byte ROW_HEIGHT = 2; // Float
	public final static byte ROW_TYPE = 3; // Byte
	public final static byte ROW_VISIBLE = 4; // Boolean
	public final static byte ROW_BREAKPAGE = 5; // Boolean
	public final static byte ROW_REPEATPERPAGE = 6; // Boolean
	public final static byte ROW_NOTES = 7; // String
	public final static byte ROW_VISIBLE1 = 8; // Boolean
	/**
	 * ROW_END and COL_END appear in neither switch; rows use codes 2 to 8, columns 11 to 17 and
	 * normal cells 20 and up.
	 */
	public final static byte ROW_END = 10;// 不用
	public final static byte COL_WIDTH = 11; // Float
	public final static byte COL_TYPE = 12; // Byte
	public final static byte COL_VISIBLE = 13; // Boolean
	public final static byte COL_BREAKPAGE = 14; // Boolean
	public final static byte COL_REPEATPERPAGE = 15; // Boolean
	public final static byte COL_NOTES = 17; // String
	public final static byte COL_END = 19;// 不用
	public final static byte CELL_SELF = 20; // NormalCell
	public final static byte CELL_MAIN = 21; // Boolean
	public final static byte CELL_INDEPENDENT = 22; // Boolean
	public final static byte CELL_FORMAT = 23; // String
	public final static byte CELL_TYPE = 24; // Byte
	public final static byte CELL_DATA_TYPE = 25; // Byte
	public final static byte CELL_LIMIT = 26; // Integer
	public final static byte CELL_NOTES = 27; // String
	public final static byte CELL_TIP = 28; // String
	public final static byte CELL_VISIBLE = 30; // Boolean
	public final static byte CELL_BACKCOLOR = 31; // Integer
	public final static byte CELL_FORECOLOR = 32; // Integer
	public final static byte CELL_ADJUST = 33; // Byte
	public final static byte CELL_CODE_TABLE = 34; // String
	public final static byte CELL_TEXTWRAP = 35; // Boolean
	public final static byte CELL_HALIGN = 36; // Byte
	public final static byte CELL_VALIGN = 37; // Byte
	public final static byte CELL_INDENT = 38; // Float
	public final static byte CELL_FONTNAME = 40; // String
	public final static byte CELL_FONTSIZE = 41; // Short
	public final static byte CELL_BOLD = 42; // Boolean
	public final static byte CELL_ITALIC = 43; // Boolean
	public final static byte CELL_UNDERLINE = 44; // Boolean
	public final static byte CELL_VALID = 49; // String
	public final static byte CELL_LINK = 50; // String
	public final static byte CELL_LEFTBORDER = 71; // BorderDefine
	public final static byte CELL_RIGHTBORDER = 72; // BorderDefine
	public final static byte CELL_TOPBORDER = 73; // BorderDefine
	public final static byte CELL_BOTTOMBORDER = 74; // BorderDefine
	/**
	 * Index 0 is the row merge count and index 1 the column merge count, in both the getter and
	 * the setter.
	 */
	public final static byte CELL_MERGE = 76; //int[2]
	public final static byte CELL_EXPORTMODE = 77; //Byte
	public final static byte CELL_CALCED = 81; //Boolean
	
	public void setProperty(byte property){
		this.property = property;
	}
	
	public byte getProperty(){
		return property;
	}
	
	/**
	 * When this is true, execute applies the expression before the value.
	 */
	private boolean isBothSet(){
		if(value != GC.NULL && exp != GC.NULL)
			return true;
		return false;
	}
	
	public void setValue(Object value){
		if (value instanceof String && !StringUtils.isValidString(value)) 
			this.value=null;
		this.value = value;
	}

	public void setExp(String exp){
		this.exp = exp;
	}
	

	/**
	 * Copies property, value and exp but not selectedAreas; the constructor instead gives the
	 * clone the control's selection at the moment of cloning.
	 */
	public Object clone(){
		AtomicCell an = new AtomicCell(control,cell);
		an.setProperty(property);
		an.setValue(value);
		an.setExp(exp);
		return an;
	}
	/**1.在一条原子命令执行的前后cs是不会发生改变的,并与之对应的cell集合也不变,但是主Cell,
	 * 		之间的关系会改变,大不相同,因此需要根据cs,cell,property设置方式设置对应的值
	 * 		否则整个单元格命令集改变产生BUG,引用指向错误
	 */
	public void setCellProperty(CalcCellSet cellSet,Object cell, byte property, Object newVal, boolean setExp){
		// Each branch fetches the cell the set currently holds at the stored row or column, so a
		// command built earlier writes to the live object rather than to the one it captured;
		// cells of any other type are used as passed.
		if (cell instanceof CalcRowCell) {
			CalcRowCell rowCell = (CalcRowCell) cell;
			rowCell = cellSet.getCalcRowCell(rowCell.getRow());
			cell = rowCell;
		} else if (cell instanceof CalcColCell) {
			CalcColCell colCell = (CalcColCell) cell;
			colCell = (CalcColCell) cellSet.getColCell(colCell.getCol());
			cell = colCell;
		} else if (cell instanceof CalcNormalCell) {
			CalcNormalCell nc = (CalcNormalCell) cell;
			nc = cellSet.getCalcCell(nc.getRow(), nc.getCol());
			cell = nc;
		}
		// For codes without an expression setter, a call with setExp true writes nothing, and an
		// unknown code writes nothing at all.
		switch(property){
		// 行属性
		case ROW_HEIGHT:
			if(!setExp){
				// ROW_HEIGHT also accepts a plain RowCell; the other row codes cast straight to
				// CalcRowCell.
				if (cell instanceof CalcRowCell)
					((CalcRowCell) cell).setHeight(((Number) newVal).floatValue());
				else if (cell instanceof RowCell)
					((RowCell) cell).setHeight(((Number) newVal).floatValue());
			}
			break;
		case ROW_TYPE:
			if(!setExp)
				((CalcRowCell) cell).setType(((Byte)newVal).byteValue());
			break;
		case ROW_VISIBLE:
			if(!setExp)
				((CalcRowCell)cell).setVisible(((Boolean) newVal).booleanValue());
			break;
		case ROW_BREAKPAGE:
			if(!setExp)
				((CalcRowCell)cell).setBreakPage(((Boolean) newVal).booleanValue());
			break;
		case ROW_REPEATPERPAGE:
			if(!setExp)
				((CalcRowCell)cell).setRepeatPerPage(((Boolean) newVal).booleanValue());
			break;
		case ROW_NOTES:
			if(!setExp)
				((CalcRowCell)cell).setNotes(newVal==null ? null : (String)newVal);
			break;
		case ROW_VISIBLE1:
			if(!setExp)
				((CalcRowCell)cell).setVisible1(((Boolean) newVal).booleanValue());
			break;
			// 列属性
		case COL_WIDTH:
			if(!setExp){
				// COL_WIDTH also accepts a plain ColCell; the other column codes cast straight to
				// CalcColCell.
				if (cell instanceof CalcColCell)
					((CalcColCell) cell).setWidth(((Number) newVal).floatValue());
				else if (cell instanceof ColCell)
					((ColCell) cell).setWidth(((Number) newVal).floatValue());
			}
			break;
		case COL_TYPE:
			if(!setExp)
				((CalcColCell)cell).setType(((Byte)newVal).byteValue());
			break;
		case COL_VISIBLE:
			if(!setExp)
				((CalcColCell)cell).setVisible(((Boolean) newVal).booleanValue());
			break;
		case COL_BREAKPAGE:
			if(!setExp)		
				((CalcColCell)cell).setBreakPage(((Boolean) newVal).booleanValue());
			break;
		case COL_REPEATPERPAGE:
			if(!setExp)
				((CalcColCell)cell).setRepeatPerPage(((Boolean) newVal).booleanValue());
			break;
		case COL_NOTES:
			if(!setExp){
				((CalcColCell)cell).setNotes(newVal==null ? null : (String)newVal);
			}
			break;
			// 普通单元格属性
		case CELL_MAIN:
			// CELL_MAIN also accepts a plain NormalCell; the remaining cell codes cast to
			// CalcNormalCell.
			if(!setExp)
				if (cell instanceof CalcNormalCell)
					((CalcNormalCell)cell).setMainCell(((Boolean)newVal).booleanValue());
				else if (cell instanceof NormalCell)
					((NormalCell) cell).setMainCell(((Boolean) newVal)
							.booleanValue());
			break;
		case CELL_INDEPENDENT:
			if(!setExp)
				((CalcNormalCell)cell).setIndependentCell(((Boolean)newVal).booleanValue());
			break;
		case CELL_FORMAT:
			if(setExp)
				((CalcNormalCell)cell).setFormatExp(newVal==null ? null : ((String)newVal));
			else 
				((CalcNormalCell)cell).setFormat(newVal==null ? null : ((String)newVal));
			break;
		case CELL_TYPE:
			if(!setExp)
				((CalcNormalCell)cell).setType(((Byte)newVal).byteValue());
			break;
		case CELL_DATA_TYPE:
			if(!setExp)
				((CalcNormalCell)cell).setDataType(((Byte)newVal).byteValue());
			break;
		case CELL_LIMIT:
			if(!setExp)
				((CalcNormalCell)cell).setLimit(((Integer)newVal).intValue());
			break;
		case CELL_NOTES:
			if(!setExp)
				((CalcNormalCell)cell).setNotes(newVal==null ? null : (String)newVal);
			break;
		case CELL_TIP:
			if(setExp)
				((CalcNormalCell)cell).setTipExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setTip(newVal==null ? null : (String)newVal);
			break;
		case CELL_VISIBLE:
			if(setExp)
				((CalcNormalCell)cell).setVisibleExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setVisible(((Boolean) newVal).booleanValue());
			break;
		case CELL_BACKCOLOR:
			if(setExp)
				((CalcNormalCell)cell).setBackColorExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setBackColor(((Integer) newVal).intValue());
			break;
		case CELL_FORECOLOR:
			if(setExp)
				((CalcNormalCell)cell).setForeColorExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setForeColor(((Integer) newVal).intValue());
			break;
		case CELL_ADJUST:
			if(!setExp)
				((CalcNormalCell)cell).setAdjustSizeMode(((Byte)newVal).byteValue());
			break;
		case CELL_CODE_TABLE:
			if(!setExp)
			((CalcNormalCell)cell).setCodeTable(newVal==null ? null : (String)newVal);
			break;
		case CELL_TEXTWRAP:
			if(!setExp)
			((CalcNormalCell)cell).setTextWrap(((Boolean) newVal).booleanValue());
			break;
		case CELL_HALIGN:
			if(!setExp)
			((CalcNormalCell)cell).setHAlign(((Byte) newVal).byteValue());
			break;
		case CELL_VALIGN:
			if(!setExp)
			((CalcNormalCell)cell).setVAlign(((Byte) newVal).byteValue());
			break;
		case CELL_INDENT:
			if(setExp)
				((CalcNormalCell)cell).setIndentExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setIndent(((Number) newVal).floatValue());
			break;
		case CELL_FONTNAME:
			if(setExp)
				((CalcNormalCell)cell).setFontNameExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setFontName(newVal==null ? null : (String)newVal);
			break;
		case CELL_FONTSIZE:
			if(setExp)
				((CalcNormalCell)cell).setFontSizeExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setFontSize(((Short) newVal).shortValue());
			break;
		case CELL_BOLD:
			if(setExp)
				((CalcNormalCell)cell).setBoldExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setBold(((Boolean) newVal).booleanValue());
			break;
		case CELL_ITALIC:
			if(setExp)
				((CalcNormalCell)cell).setItalicExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setItalic(((Boolean) newVal).booleanValue());
			break;
		case CELL_UNDERLINE:
			if(setExp)
				((CalcNormalCell)cell).setUnderlineExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setUnderline(((Boolean) newVal).booleanValue());
			break;
		case CELL_VALID:
			if(!setExp)
				((CalcNormalCell)cell).setValidity(newVal==null ? null : (String)newVal);
			break;
		case CELL_LINK:
			if(setExp)
				((CalcNormalCell)cell).setLinkExp(newVal==null ? null : (String)newVal);
			else
				((CalcNormalCell)cell).setHyperlink(newVal==null ? null : (String)newVal);
			break;
		case CELL_LEFTBORDER:
			if (!setExp) {
				// The border value is split into its color, style and width setters;
				// getCellProperty rebuilds the same three parts, so an undo restores the whole
				// border.
				BorderDefine bd = (BorderDefine) newVal;
				((CalcNormalCell) cell).setLBColor(bd.getColor());
				((CalcNormalCell) cell).setLBStyle(bd.getStyle());
				((CalcNormalCell) cell).setLBWidth(bd.getWidth());
			}
			break;
		case CELL_RIGHTBORDER:
			if (!setExp) {
				BorderDefine bd = (BorderDefine) newVal;
				((CalcNormalCell) cell).setRBColor(bd.getColor());
				((CalcNormalCell) cell).setRBStyle(bd.getStyle());
				((CalcNormalCell) cell).setRBWidth(bd.getWidth());
			}
			break;
		case CELL_TOPBORDER:
			if (!setExp) {
				BorderDefine bd = (BorderDefine) newVal;
				((CalcNormalCell) cell).setTBColor(bd.getColor());
				((CalcNormalCell) cell).setTBStyle(bd.getStyle());
				((CalcNormalCell) cell).setTBWidth(bd.getWidth());
			}
			break;
		case CELL_BOTTOMBORDER:
			if (!setExp) {
				BorderDefine bd = (BorderDefine) newVal;
				((CalcNormalCell) cell).setBBColor(bd.getColor());
				((CalcNormalCell) cell).setBBStyle(bd.getStyle());
				((CalcNormalCell) cell).setBBWidth(bd.getWidth());
			}
			break;
		case CELL_MERGE:
			if(!setExp){
				// A two-row by three-column merge arrives as {2, 3}.
				int[]counts = (int[])newVal;
				((CalcNormalCell)cell).setRowMergedCount(counts[0]);
				((CalcNormalCell)cell).setColMergedCount(counts[1]);
				// Besides the counts on the cell, the control is told to adjust its merged areas
				// from this cell's row and column; the column and column count are narrowed to
				// short.
				control.adjustMergedAreas(((CalcNormalCell)cell).getRow(), (short)((CalcNormalCell)cell).getCol(), counts[0], (short)counts[1]);
			}
			break;
		case CELL_EXPORTMODE:
			if(!setExp){
				((CalcNormalCell)cell).setExportMode(((Byte)newVal).byteValue());
			}
			break;
		case CELL_CALCED:
			if(!setExp){
				((CalcNormalCell)cell).setCalculated(((Boolean)newVal).booleanValue());
			}
			break;
		// Runs whatever setExp says: the given NormalCell is passed to set on the independent
		// cell, and prepareCalculate is called afterwards.
		case CELL_SELF:
			((CalcNormalCell)cell).getIndependentCell().set((NormalCell)newVal);
			((CalcNormalCell)cell).getIndependentCell().prepareCalculate();
			break;
		}
	}
	
	/**
	 * 在一条命令中,cellSet不会发生改变的
	 */
	public Object getCellProperty(CalcCellSet cellSet,Object cell, byte property, boolean getExp){
		// Uses the same coordinate lookup as setCellProperty, so the value read for undo comes
		// from the same cell that is then written.
		if (cell instanceof CalcRowCell) {
			CalcRowCell rowCell = (CalcRowCell) cell;
			rowCell = cellSet.getCalcRowCell(rowCell.getRow());
			cell = rowCell;
		} else if (cell instanceof CalcColCell) {
			CalcColCell colCell = (CalcColCell) cell;
			colCell = (CalcColCell) cellSet.getColCell(colCell.getCol());
			cell = colCell;
		} else if (cell instanceof CalcNormalCell) {
			CalcNormalCell nc = (CalcNormalCell) cell;
			nc = cellSet.getCalcCell(nc.getRow(), nc.getCol());
			cell = nc;
		}
		// Stays null for unknown codes and for codes with no expression form when getExp is true,
		// which makes the later write of that null a no-op.
		Object oldValue = null;
		switch(property){
		// 行属性
		case ROW_HEIGHT:
			if(!getExp){
				if(cell instanceof CalcRowCell)
					oldValue = new Float(((CalcRowCell)cell).getHeight());
				else if(cell instanceof RowCell)
					oldValue = new Float(((RowCell)cell).getHeight());
			}
			break;
		case ROW_TYPE:
			if(!getExp)
				oldValue = new Byte(((CalcRowCell)cell).getType());
			break;
		case ROW_VISIBLE:
			if(!getExp)
				oldValue = new Boolean(((CalcRowCell)cell).isVisible());
			break;
		case ROW_BREAKPAGE:
			if(!getExp)
				oldValue = new Boolean(((CalcRowCell)cell).isBreakPage());
			break;
		case ROW_REPEATPERPAGE:
			if(!getExp)
				oldValue = new Boolean(((CalcRowCell)cell).isRepeatPerPage());
			break;
		case ROW_NOTES:
			if(!getExp)
				oldValue = ((CalcRowCell)cell).getNotes();
			break;
		case ROW_VISIBLE1:
			if(!getExp)
				oldValue = new Boolean(((CalcRowCell)cell).isVisible1());
			break;
			// 列属性
		case COL_WIDTH:
			if(!getExp){
				if(cell instanceof CalcColCell)
					oldValue = new Float(((CalcColCell)cell).getWidth());
				else if(cell instanceof ColCell)
					oldValue = new Float(((ColCell)cell).getWidth());
			}
			break;
		case COL_TYPE:
			if(!getExp)
				oldValue = new Byte(((CalcColCell)cell).getType());
			break;
		case COL_VISIBLE:
			if(!getExp)
				oldValue = new Boolean(((CalcColCell)cell).isVisible());
			break;
		case COL_BREAKPAGE:
			if(!getExp)
				oldValue = new Boolean(((CalcColCell)cell).isBreakPage());
			break;
		case COL_REPEATPERPAGE:
			if(!getExp)
				oldValue = new Boolean(((CalcColCell)cell).isRepeatPerPage());
			break;
		case COL_NOTES:
			if(!getExp)
				oldValue = ((CalcColCell)cell).getNotes();
			break;
			// 普通单元格属性
		case CELL_SELF:
			// Returns the result of deepClone on the independent cell for any getExp, and this is
			// what CELL_SELF later hands back to set.
			oldValue = ((CalcNormalCell)cell).getIndependentCell().deepClone();
			break;
		case CELL_MAIN:
			if(!getExp)
				if (cell instanceof CalcNormalCell)
					oldValue = new Boolean(((CalcNormalCell) cell).isMainCell());
				else if (cell instanceof NormalCell)
					oldValue = new Boolean(((NormalCell) cell).isMainCell());
			break;
		case CELL_INDEPENDENT:
			if(!getExp)
				oldValue = new Boolean(((CalcNormalCell)cell).isIndependentCell());
			break;
		case CELL_FORMAT:
			if(getExp)
				oldValue = GMGex.getFormatExp((CalcNormalCell)cell);
			else
				oldValue = GMGex.getFormat((CalcNormalCell)cell);
			break;
		case CELL_TYPE:
			if(!getExp)
			oldValue = new Byte(((CalcNormalCell)cell).getType());
			break;
		case CELL_DATA_TYPE:
			if(!getExp)
			oldValue = new Byte(((CalcNormalCell)cell).getDataType());
			break;
		case CELL_LIMIT:
			if(!getExp)
			oldValue = new Integer(((CalcNormalCell)cell).getLimit());
			break;
		case CELL_NOTES:
			if(!getExp)
			oldValue = ((CalcNormalCell)cell).getNotes();
			break;
		case CELL_TIP:
			if(getExp)
				oldValue = GMGex.getTipExp((CalcNormalCell)cell);
			else
				oldValue = GMGex.getTip((CalcNormalCell)cell);
			break;
		case CELL_VISIBLE:
			if(getExp)
				oldValue = ((CalcNormalCell)cell).getVisibleExp();
			else
				oldValue = new Boolean(((CalcNormalCell)cell).isVisible());
			break;
		case CELL_BACKCOLOR:
			if(getExp)
				oldValue = GMGex.getBackColorExp((CalcNormalCell)cell);
			else
				oldValue = new Integer(GMGex.getBackColor((CalcNormalCell)cell));
			break;
		case CELL_FORECOLOR:
			if(getExp)
				oldValue = GMGex.getForeColorExp((CalcNormalCell)cell);
			else
				oldValue = new Integer(GMGex.getForeColor((CalcNormalCell)cell));
			break;
		case CELL_ADJUST:
			if(!getExp)
				oldValue = new Byte(((CalcNormalCell)cell).getAdjustSizeMode());
			break;
		case CELL_CODE_TABLE:
			if(!getExp)
			oldValue = ((CalcNormalCell)cell).getCodeTable();
			break;
		case CELL_TEXTWRAP:
			if(!getExp)
			oldValue = new Boolean(((CalcNormalCell)cell).isTextWrap());
			break;
		case CELL_HALIGN:
			if(!getExp)
			oldValue = new Byte(((CalcNormalCell)cell).getHAlign());
			break;
		case CELL_VALIGN:
			if(!getExp)
			oldValue = new Byte(((CalcNormalCell)cell).getVAlign());
			break;
		case CELL_INDENT:
			if(getExp)
				oldValue = GMGex.getIndentExp((CalcNormalCell)cell);
			else
				oldValue = new Float(GMGex.getIndent((CalcNormalCell)cell));
			break;
		case CELL_FONTNAME:
			if(getExp)
				oldValue = GMGex.getFontNameExp((CalcNormalCell)cell);
			else
				oldValue = GMGex.getFontName((CalcNormalCell)cell);
			break;
		case CELL_FONTSIZE:
			if(getExp)
				oldValue = GMGex.getFontSizeExp((CalcNormalCell)cell);
			else
				oldValue = new Short(GMGex.getFontSize((CalcNormalCell)cell).shortValue());
			break;
		case CELL_BOLD:
			if(getExp)
				oldValue = GMGex.getBoldExp((CalcNormalCell)cell);
			else
				oldValue = new Boolean(GMGex.isBold((CalcNormalCell)cell));
			break;
		case CELL_ITALIC:
			if(getExp)
				oldValue = GMGex.getItalicExp((CalcNormalCell)cell);
			else
				oldValue = new Boolean(GMGex.isItalic((CalcNormalCell)cell));
			break;
		case CELL_UNDERLINE:
			if(getExp)
				oldValue = GMGex.getUnderlineExp((CalcNormalCell)cell);
			else
				oldValue = new Boolean(GMGex.isUnderline((CalcNormalCell)cell));
			break;
		case CELL_VALID:
			if(!getExp)
			oldValue = ((CalcNormalCell)cell).getValidity();
			break;
		case CELL_LINK:
			if(getExp)
				oldValue = GMGex.getLinkExp((CalcNormalCell)cell);
			else
				oldValue = GMGex.getHyperlink((CalcNormalCell)cell);
			break;
		case CELL_LEFTBORDER:
			if (!getExp) {
				// BorderDefine takes style first, then color, then width.
				oldValue = new BorderDefine((((CalcNormalCell) cell)
						.getLBStyle()), ((CalcNormalCell) cell).getLBColor(),
						((CalcNormalCell) cell).getLBWidth());
			}
			break;
		case CELL_RIGHTBORDER:
			if (!getExp) {
				oldValue = new BorderDefine((((CalcNormalCell) cell)
						.getRBStyle()), ((CalcNormalCell) cell).getRBColor(),
						((CalcNormalCell) cell).getRBWidth());
			}
			break;
		case CELL_TOPBORDER:
			if (!getExp) {
				oldValue = new BorderDefine((((CalcNormalCell) cell)
						.getTBStyle()), ((CalcNormalCell) cell).getTBColor(),
						((CalcNormalCell) cell).getTBWidth());
			}
			break;
		case CELL_BOTTOMBORDER:
			if (!getExp) {
				oldValue = new BorderDefine((((CalcNormalCell) cell)
						.getBBStyle()), ((CalcNormalCell) cell).getBBColor(),
						((CalcNormalCell) cell).getBBWidth());
			}
			break;
		case CELL_MERGE:
			if(!getExp)
				oldValue = new int[]{((CalcNormalCell)cell).getRowMergedCount(),((CalcNormalCell)cell).getColMergedCount()};
			break;
		case CELL_EXPORTMODE:
			if(!getExp)
				oldValue = new Byte(((CalcNormalCell)cell).getExportMode());
			break;
		case CELL_CALCED:
			if(!getExp)
				oldValue = new Boolean(((CalcNormalCell)cell).isCalculated());
			break;
		}
		return oldValue;
	}
	/**
	 * Applies one value and records the previous one in the undo command.
	 */
	private void setValue(AtomicCell undoAn, Object newVal){
		// Must be read before the write below, otherwise the undo command would get the new value.
		Object oldValue = getCellProperty(control.gex,cell, property, false);
		// A string that StringUtils.isValidString rejects, or one equal to the one-character
		// marker string here, becomes null, so the property is cleared rather than set to that
		// text.
		if (newVal instanceof String && (!StringUtils.isValidString(newVal) || (newVal.equals(new String("\u007f")))))
			newVal = null;
		setCellProperty(control.gex,cell, property, newVal, false);
		// The undo command now carries the old value in place of the new one cloned from this
		// command.
		undoAn.setValue(oldValue);
	}
	/**
	 * Same read-then-write pattern as setValue, but through the expression branch of each
	 * accessor.
	 */
	private void setExp(AtomicCell undoAn, String newExp){
		// For codes without an expression form this reads null, so the undo command later writes
		// nothing for it.
		String oldExp = (String) getCellProperty(control.gex,cell, property, true);
		setCellProperty(control.gex,cell, property, newExp, true);
		undoAn.setExp(oldExp);
	}
	/**
	 * 1.执行成功并且得到Undo命令,这个命令就是历史命令
	 * 2.如果是单元格操作,会定位到其所选中的选区附近需要考虑B2外其他的NormalCell有所选中的历史和特别定位命令
	 */
	public IAtomicCmd execute(){
		// The clone starts with this command's property, value and exp; the steps below swap in
		// the old value or expression for each part that is applied.
		AtomicCell undoAn = (AtomicCell)clone();
		// A null cell means the target type was not known, so nothing is written and the unchanged
		// clone is returned.
		if(cell==null)
			return undoAn;
		if(isBothSet()){
			setExp(undoAn, exp);	//此行在setValue函数之上,因为表达式设置会改变零表达式产生普通常量,因此在此先设置表达式
			setValue(undoAn, value);
		}else{
			// Only the parts that are set get applied, so only those are reversed: if just the
			// value is set, the clone keeps exp as GC.NULL and its execute restores only the
			// value.
			if(value != GC.NULL)
				setValue(undoAn, value);
			if(exp != GC.NULL)
				setExp(undoAn, exp);
		}
		// 如果是更新单元格，初始时定位在第一个
		if(cell instanceof CalcNormalCell && (selectedAreas==null || selectedAreas.isEmpty())){
				CalcNormalCell nc = (CalcNormalCell)cell;
				Vector v = new Vector();
				v.add(new Area(nc.getRow(), nc.getCol(), nc.getRow(), nc.getCol()));
				undoAn.selectedAreas = v;
		}	
		// The editor is given the selection captured when this command was built, so running it or
		// its undo shows the area it changed.
		ControlUtils.extractGexEditor(control).setSelectedAreas(selectedAreas);
		// The caller keeps this as the history entry, and executing it restores the old state and
		// returns a command that redoes the change.
		return undoAn ;
	}
}
