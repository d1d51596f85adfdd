/*
 * Holds the evaluation state for one NormalCell: its parsed value expression, a byte-keyed map of
 * parsed property expressions built by prepareCalculate, and a second map set from outside through
 * setPagePropMap. prepareCalculate discards all of this and rebuilds it from the cell's expression
 * strings. Serialization stores every expression as its text and parses it again against the cell
 * set's context on read.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.ICellSet;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 普通单元格的计算引擎
 */
public class NormalCellEngine implements Externalizable
{
	private static final long serialVersionUID = 67239954L;

	private ICellSet cellSet; // 所属的数表
	private NormalCell sourceCell; // 对应的单元格
	private Expression expression; // 计算表达式
	private IByteMap propMap;
	private IByteMap pagePropMap;
	
	// 计算模式
	private byte mode = 1;
	
	public NormalCellEngine()
	{
	}

	public NormalCellEngine( ICellSet cs, NormalCell sourceCell )
	{
		this.cellSet = cs;
		this.sourceCell = sourceCell;
	}

	/**
	 * Each map is written as a short count followed by key and expression-text pairs; a null map
	 * writes count 0.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeByte( 1 ); // 版本号
		out.writeObject( cellSet );
		out.writeObject( sourceCell );
		
		if ( expression == null )
		{
			out.writeObject( null );
		}
		else
		{
			out.writeObject( expression.toString() );
		}
		
		if ( propMap == null )
		{
			out.writeShort( (short)0 );
		}
		else
		{
			short size = propMap.size();
			out.writeShort( size );
			for ( short i = 0; i < size; ++i )
			{
				out.writeByte( propMap.getKey( i ) );
				out.writeObject( ((Expression)propMap.getValue( i )).toString() );
			}
		}
		
		if ( pagePropMap == null )
		{
			out.writeShort( (short)0 );
		}
		else
		{
			short size = pagePropMap.size();
			out.writeShort( size );
			for ( short i = 0; i < size; ++i )
			{
				out.writeByte( pagePropMap.getKey( i ) );
				out.writeObject( ((Expression)pagePropMap.getValue( i )).toString() );
			}
		}
		
		out.writeByte( mode );
	}

	public void readExternal( ObjectInput in ) throws IOException,
			ClassNotFoundException
	{
		in.readByte(); // 版本号
		cellSet = (ICellSet)in.readObject();
		sourceCell = (NormalCell)in.readObject();
		// The cell set must be read before any expression text, because parsing needs both it and
		// its context.
		Context ctx = cellSet.getContext();
		
		String str = (String)in.readObject();
		if ( str != null )
		{
			expression = new Expression( cellSet, ctx, str );
		}
		
		short count = in.readShort();
		// A count of 0 leaves the map null, so an empty map comes back as null after a round trip.
		if ( count > 0 )
		{
			propMap = new ByteMap( count );
			for ( short i = 0; i < count; ++i )
			{
				byte key = in.readByte();
				str = (String)in.readObject();
				propMap.add( key, new Expression( cellSet, ctx, str ) );
			}
		}
		
		count = in.readShort();
		if ( count > 0 )
		{
			pagePropMap = new ByteMap( count );
			for ( short i = 0; i < count; ++i )
			{
				byte key = in.readByte();
				str = (String)in.readObject();
				pagePropMap.add( key, new Expression( cellSet, ctx, str ) );
			}
		}
		
		mode = in.readByte();
	}

	public ICellSet getCellSet()
	{
		return cellSet;
	}

	public void setCellSet( ICellSet cellSet )
	{
		this.cellSet = cellSet;
	}

	public NormalCell getSourceCell()
	{
		return sourceCell;
	}

	public String getExpString()
	{
		return sourceCell.getExpString();
	}

	public void setExpString( String exp )
	{
		sourceCell.setExpString( exp );
	}

	public Expression getExpression()
	{
		return expression;
	}
	
	public IByteMap getPropMap()
	{
		return propMap;
	}
	
	public IByteMap getPagePropMap()
	{
		return pagePropMap;
	}
	
	public void setPagePropMap( IByteMap map )
	{
		pagePropMap = map;
	}

	// 根据模板上的属性公式初始化表达式和属性表达式集合
	public void prepareCalculate()
	{
		// Previous results are cleared and mode goes back to 1, so calling this again starts from
		// a clean state.
		expression = null;
		propMap = null;
		pagePropMap = null;
		mode = 1;
		
		IByteMap map = sourceCell.getPropExpMap();
		if ( map != null )
		{
			short size = map.size();
			IByteMap calMap = new ByteMap( size );
			Context ctx = cellSet.getContext();
			
			for ( short i = 0; i < size; ++i )
			{
				byte key = map.getKey( i );
				String str = (String)map.getValue( i );
				Expression exp = new Expression( cellSet, ctx, str );
				
				// The KEY_VALUE entry becomes the main expression and is kept out of propMap.
				if ( key == NormalCell.KEY_VALUE )
				{
					expression = exp;
				}
				else
				{
					calMap.add( key, exp );
				}
			}
			
			// When the cell has only a value expression, propMap stays null rather than empty,
			// which callers such as calcProperties check for.
			if ( calMap.size() > 0 )
			{
				propMap = calMap;
			}
		}
	}
	
	/**
	 * The mode is 1 by default and after every prepareCalculate; other values come only from
	 * setMode or deserialization.
	 */
	byte getMode()
	{
		return mode;
	}
	
	void setMode( byte mode )
	{
		this.mode = mode;
	}
}
