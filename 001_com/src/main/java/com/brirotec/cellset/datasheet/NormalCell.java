/*
 * Design-time cell of a data sheet. Beside the state inherited from BaseCell, it stores a
 * byte-keyed map of property expression strings and five extra flags packed into the inherited
 * bools field. The KEY_ constants name the map slots, and each pair of Exp accessors reads or
 * writes one slot through getPropExp and setPropExp. Those helpers treat a missing map, a null
 * string or a blank string as no expression. NormalCellEngine.prepareCalculate later parses this
 * map, taking KEY_VALUE as the value expression and every other key as a property expression.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.BaseCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.RQException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 数表使用的普通单元格
 *
 */
public class NormalCell extends BaseCell
{
	private static final long serialVersionUID = 67239938L;
	
	/**
	 * These are single-bit masks at bits 24 to 28 (16777216 is 1 << 24 and each next one doubles),
	 * so each flag can be set and cleared without touching the others.
	 */
	private static final int ROW_BREAK_PAGE_FLAG = 16777216;
	private static final int COL_BREAK_PAGE_FLAG = 33554432;
	private static final int ROW_HIDDEN_FLAG = 67108864;
	private static final int COL_HIDDEN_FLAG = 134217728;
	private static final int STRETCH_WHEN_PAGED_FLAG = 268435456;
	
	// 以下是单元格的属性键
	public static final byte KEY_VALUE = 1;
	/**
	 * Each KEY_ constant is a distinct byte from 1 to 58 naming one entry of propExpMap; the flag
	 * setters below do not read or write these entries.
	 */
	public static final byte KEY_FORMAT = 2;
	public static final byte KEY_DEFVALUE = 3;
	public static final byte KEY_VALIDITY = 4;
	public static final byte KEY_EDITABLE = 5;
	public static final byte KEY_FOCUSABLE = 6;
	public static final byte KEY_INDENT = 7;
	public static final byte KEY_FORECOLOR = 8;
	public static final byte KEY_BACKCOLOR = 9;
	public static final byte KEY_FONTNAME = 10;
	public static final byte KEY_FONTSIZE = 11;
	public static final byte KEY_NOTES = 12;
	public static final byte KEY_TIP = 13;
	public static final byte KEY_LINK = 14;
	public static final byte KEY_LINKWINDOW = 15;
	public static final byte KEY_VARNAME = 16;
	public static final byte KEY_HTMLEVENT = 17;
	public static final byte KEY_VISIBLE = 18;
	public static final byte KEY_BOLD = 19;
	public static final byte KEY_ITALIC = 20;
	public static final byte KEY_UNDERLINE = 21;
	public static final byte KEY_ROWBREAKPAGE = 22;
	public static final byte KEY_COLBREAKPAGE = 23;
	public static final byte KEY_ROWHIDDEN = 24;
	public static final byte KEY_COLHIDDEN = 25;
	public static final byte KEY_TEXTWRAP = 26;
	public static final byte KEY_SPLITTED = 27;
	public static final byte KEY_EMPTYISNULL = 28;
	public static final byte KEY_PASSWORD = 29;
	public static final byte KEY_REQUIRED = 30;
	public static final byte KEY_STRETCH = 31;
	public static final byte KEY_LIMIT = 32;
	public static final byte KEY_TYPE = 33;
	public static final byte KEY_TYPEOBJ = 34;
	public static final byte KEY_GRAPHCONFIG = 35;
	public static final byte KEY_EDITSTYLE = 36;
	public static final byte KEY_STYLENAME = 37;
	public static final byte KEY_ROWMERGED = 38;
	public static final byte KEY_COLMERGED = 39;
	public static final byte KEY_ADJUSTMODE = 40;
	public static final byte KEY_EXPORTMODE = 41;
	public static final byte KEY_HALIGN = 42;
	public static final byte KEY_VALIGN = 43;
	public static final byte KEY_DIAGONALSTYLE = 44;
	public static final byte KEY_DIAGONALCOLOR = 45;
	public static final byte KEY_DIAGONALWIDTH = 46;
	public static final byte KEY_LBSTYLE = 47;
	public static final byte KEY_LBCOLOR = 48;
	public static final byte KEY_LBWIDTH = 49;
	public static final byte KEY_RBSTYLE = 50;
	public static final byte KEY_RBCOLOR = 51;
	public static final byte KEY_RBWIDTH = 52;
	public static final byte KEY_TBSTYLE = 53;
	public static final byte KEY_TBCOLOR = 54;
	public static final byte KEY_TBWIDTH = 55;
	public static final byte KEY_BBSTYLE = 56;
	public static final byte KEY_BBCOLOR = 57;
	public static final byte KEY_BBWIDTH = 58;

	/**
	 * Values are trimmed, non-blank expression strings keyed by KEY_ constants; the map stays null
	 * until something is stored, copied or read into it.
	 */
	private IByteMap propExpMap = null; // 可以有多个属性带表达式
	
	public NormalCell()
	{
	}

	public NormalCell( DataSheet sheet, int row, int col )
	{
		super( sheet, row, col );
	}

	/**
	 * The map is deep-cloned so that editing expressions on the copy cannot change the original's
	 * map.
	 */
	public NormalCell( NormalCell other )
	{
		super( other );
		
		if ( other.propExpMap != null )
		{
			propExpMap = (IByteMap)other.propExpMap.deepClone();
		}
	}
	
	/**
	 * A null map on the other cell clears this one; when the other cell is not a NormalCell, this
	 * cell's map is left unchanged.
	 */
	public void set( BaseCell cell )
	{
		super.set( cell );
		
		if ( cell instanceof NormalCell )
		{
			IByteMap otherMap = ((NormalCell)cell).propExpMap;
			propExpMap = otherMap == null ? null : (IByteMap)otherMap.deepClone();
		}
	}

	public Object deepClone()
	{
		return new NormalCell( this );
	}

	/**
	 * The superclass state goes first, then version byte 1, then the map; readExternal must
	 * consume them in the same order.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		super.writeExternal( out );
		out.writeByte( 1 ); // 版本号
		out.writeObject( propExpMap );
	}

	public void readExternal( ObjectInput in ) throws IOException,
			ClassNotFoundException
	{
		super.readExternal( in );
		in.readByte(); // 版本号
		propExpMap = (IByteMap)in.readObject();
	}
	
	/**
	 * Both IRecord methods always throw RQException.
	 */
	public byte[] serialize() throws IOException
	{
		throw new RQException( "IRecord inteface is unimplemented!" );
	}
	
	public void fillRecord( byte[] buf ) throws IOException, ClassNotFoundException
	{
		throw new RQException( "IRecord inteface is unimplemented!" );
	}
	
	public boolean isRowHidden()
	{
		// Each flag getter tests only its own bit in bools.
		return ( bools & ROW_HIDDEN_FLAG ) != 0;
	}
	
	public void setRowHidden( boolean hidden )
	{
		// Each flag setter ORs its mask in or clears it with AND-NOT, leaving all other bits of
		// bools as they were.
		if ( hidden )
		{
			bools |= ROW_HIDDEN_FLAG;
		}
		else
		{
			bools &= ~ROW_HIDDEN_FLAG;
		}
	}
	
	public boolean isColHidden()
	{
		return ( bools & COL_HIDDEN_FLAG ) != 0;
	}
	
	public void setColHidden( boolean hidden )
	{
		if ( hidden )
		{
			bools |= COL_HIDDEN_FLAG;
		}
		else
		{
			bools &= ~COL_HIDDEN_FLAG;
		}
	}
	
	
	/**
	 * The page-break and hidden flags here are stored apart from the KEY_ROWBREAKPAGE,
	 * KEY_COLBREAKPAGE, KEY_ROWHIDDEN and KEY_COLHIDDEN expression strings.
	 */
	public boolean isRowBreakPage()
	{
		return ( bools & ROW_BREAK_PAGE_FLAG ) != 0;
	}
	
	public void setRowBreakPage( boolean breakPage )
	{
		if ( breakPage )
		{
			bools |= ROW_BREAK_PAGE_FLAG;
		}
		else
		{
			bools &= ~ROW_BREAK_PAGE_FLAG;
		}
	}
	
	public boolean isColBreakPage()
	{
		return ( bools & COL_BREAK_PAGE_FLAG ) != 0;
	}
	
	public void setColBreakPage( boolean breakPage )
	{
		if ( breakPage )
		{
			bools |= COL_BREAK_PAGE_FLAG;
		}
		else
		{
			bools &= ~COL_BREAK_PAGE_FLAG;
		}
	}
	
	public boolean isStretchWhenPaged()
	{
		return ( bools & STRETCH_WHEN_PAGED_FLAG ) != 0;
	}
	
	public void setStretchWhenPaged( boolean stretch )
	{
		if ( stretch )
		{
			bools |= STRETCH_WHEN_PAGED_FLAG;
		}
		else
		{
			bools &= ~STRETCH_WHEN_PAGED_FLAG;
		}
	}
	
	public IByteMap getPropExpMap()
	{
		return getPropExpMap( false );
	}
	
	/**
	 * With autoCreate, an empty map with initial capacity 4 is created on first use; without it,
	 * null is returned when nothing has been stored.
	 */
	public IByteMap getPropExpMap( boolean autoCreate )
	{
		if ( propExpMap == null && autoCreate )
		{
			propExpMap = new ByteMap( (short)4 );
		}
		
		return propExpMap;
	}
	
	/**
	 * The given map is stored as is, not cloned, so later changes to it show through this cell;
	 * null removes all expressions.
	 */
	public void setPropExpMap( IByteMap map )
	{
		propExpMap = map;
	}

	/**
	 * The cast assumes every value in the map is a String, which setPropExp ensures for entries it
	 * adds.
	 */
	private String getPropExp( byte key )
	{
		if ( propExpMap == null )
		{
			return null;
		}
		
		return (String)propExpMap.get( key );
	}
	
	/**
	 * A null or all-blank string removes the key; otherwise the trimmed text is stored, so " A1+1
	 * " is kept as "A1+1" and "   " deletes the entry.
	 */
	private void setPropExp( byte key, String exp )
	{
		if ( exp == null )
		{
			if ( propExpMap != null )
			{
				propExpMap.remove( key );
			}
			
			return;
		}
		
		exp = exp.trim();
		if ( exp.length() == 0 )
		{
			if ( propExpMap != null )
			{
				propExpMap.remove( key );
			}
		}
		else
		{
			IByteMap map = getPropExpMap( true );
			map.put( key, exp );
		}
	}
	
	/**
	 * KEY_VALUE is the slot NormalCellEngine pulls out as the main expression instead of putting
	 * it in its property map.
	 */
	public String getExpString()
	{
		return getPropExp( KEY_VALUE );
	}
	
	public void setExpString( String exp )
	{
		setPropExp( KEY_VALUE, exp );
	}
	
	/**
	 * The accessor pairs from here on differ only in the key they pass to getPropExp and
	 * setPropExp.
	 */
	public String getFormatExp()
	{
		return getPropExp( KEY_FORMAT );
	}
	
	public void setFormatExp( String exp )
	{
		setPropExp( KEY_FORMAT, exp );
	}
	
	public String getDefValExp()
	{
		return getPropExp( KEY_DEFVALUE );
	}
	
	public void setDefValExp( String exp )
	{
		setPropExp( KEY_DEFVALUE, exp );
	}
	
	public String getValidityExp()
	{
		return getPropExp( KEY_VALIDITY );
	}
	
	public void setValidityExp( String exp )
	{
		setPropExp( KEY_VALIDITY, exp );
	}
	
	public String getEditableExp()
	{
		return getPropExp( KEY_EDITABLE );
	}
	
	public void setEditableExp( String exp )
	{
		setPropExp( KEY_EDITABLE, exp );
	}
	
	public String getFocusableExp()
	{
		return getPropExp( KEY_FOCUSABLE );
	}
	
	public void setFocusableExp( String exp )
	{
		setPropExp( KEY_FOCUSABLE, exp );
	}
	
	public String getIndentExp()
	{
		return getPropExp( KEY_INDENT );
	}
	
	public void setIndentExp( String exp )
	{
		setPropExp( KEY_INDENT, exp );
	}
	
	public String getForeColorExp()
	{
		return getPropExp( KEY_FORECOLOR );
	}
	
	public void setForeColorExp( String exp )
	{
		setPropExp( KEY_FORECOLOR, exp );
	}
	
	public String getBackColorExp()
	{
		return getPropExp( KEY_BACKCOLOR );
	}
	
	public void setBackColorExp( String exp )
	{
		setPropExp( KEY_BACKCOLOR, exp );
	}
	
	public String getFontNameExp()
	{
		return getPropExp( KEY_FONTNAME );
	}
	
	public void setFontNameExp( String exp )
	{
		setPropExp( KEY_FONTNAME, exp );
	}
	
	public String getFontSizeExp()
	{
		return getPropExp( KEY_FONTSIZE );
	}
	
	public void setFontSizeExp( String exp )
	{
		setPropExp( KEY_FONTSIZE, exp );
	}
	
	public String getNotesExp()
	{
		return getPropExp( KEY_NOTES );
	}
	
	public void setNotesExp( String exp )
	{
		setPropExp( KEY_NOTES, exp );
	}
	
	public String getTipExp()
	{
		return getPropExp( KEY_TIP );
	}
	
	public void setTipExp( String exp )
	{
		setPropExp( KEY_TIP, exp );
	}
	
	public String getLinkExp()
	{
		return getPropExp( KEY_LINK );
	}
	
	public void setLinkExp( String exp )
	{
		setPropExp( KEY_LINK, exp );
	}
	
	public String getLinkWindowExp()
	{
		return getPropExp( KEY_LINKWINDOW );
	}
	
	public void setLinkWindowExp( String exp )
	{
		setPropExp( KEY_LINKWINDOW, exp );
	}
	
	public String getVarNameExp()
	{
		return getPropExp( KEY_VARNAME );
	}
	
	public void setVarNameExp( String exp )
	{
		setPropExp( KEY_VARNAME, exp );
	}
	
	public String getHtmlEventExp()
	{
		return getPropExp( KEY_HTMLEVENT );
	}
	
	public void setHtmlEventExp( String exp )
	{
		setPropExp( KEY_HTMLEVENT, exp );
	}
	
	/**
	 * This stores only the text; nothing in this class evaluates it.
	 */
	public String getVisibleExp()
	{
		return getPropExp( KEY_VISIBLE );
	}
	
	public void setVisibleExp( String exp )
	{
		setPropExp( KEY_VISIBLE, exp );
	}
	
	public String getBoldExp()
	{
		return getPropExp( KEY_BOLD );
	}
	
	public void setBoldExp( String exp )
	{
		setPropExp( KEY_BOLD, exp );
	}
	
	public String getItalicExp()
	{
		return getPropExp( KEY_ITALIC );
	}
	
	public void setItalicExp( String exp )
	{
		setPropExp( KEY_ITALIC, exp );
	}
	
	public String getUnderlineExp()
	{
		return getPropExp( KEY_UNDERLINE );
	}
	
	public void setUnderlineExp( String exp )
	{
		setPropExp( KEY_UNDERLINE, exp );
	}
	
	/**
	 * Setting this expression does not change the ROW_BREAK_PAGE_FLAG bit read by isRowBreakPage.
	 */
	public String getRowBreakPageExp()
	{
		return getPropExp( KEY_ROWBREAKPAGE );
	}
	
	public void setRowBreakPageExp( String exp )
	{
		setPropExp( KEY_ROWBREAKPAGE, exp );
	}
	
	public String getColBreakPageExp()
	{
		return getPropExp( KEY_COLBREAKPAGE );
	}
	
	public void setColBreakPageExp( String exp )
	{
		setPropExp( KEY_COLBREAKPAGE, exp );
	}

	public String getRowHiddenExp()
	{
		return getPropExp( KEY_ROWHIDDEN );
	}
	
	public void setRowHiddenExp( String exp )
	{
		setPropExp( KEY_ROWHIDDEN, exp );
	}
	
	public String getColHiddenExp()
	{
		return getPropExp( KEY_COLHIDDEN );
	}
	
	public void setColHiddenExp( String exp )
	{
		setPropExp( KEY_COLHIDDEN, exp );
	}
}
