/*
 * Represents one row of an expanded data sheet, created from a design-time RowCell. Each row keeps
 * its own row number, height, visibility and page-break flag, while level, type, notes and similar
 * settings are read and written through the source cell. calcProperties evaluates the property
 * expressions held by the RowCellEngine. In the normal step, any expression that throws
 * StepException is moved into the engine's page map so a later call can evaluate it. A row may
 * also carry the series values that produced it and a link to the start row of its expansion
 * block, which applyParams and getParams turn into named parameters.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.StepException;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.resources.ReportMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展后的行格
 */
public class ExtRowCell implements IRowCell
{
	private static final long serialVersionUID = 67239968L;

	private RowCellEngine rowCellEngine; // 行格计算引擎
	private int row; // 行号
	private float height;
	private boolean visible = true;
	private boolean breakPage;
	/**
	 * Holds either the Sequence array itself (when set with row 0) or one value per series taken
	 * at a given row; it is null until setSeriesValues runs.
	 */
	private Object []seriesValues; // 产生该扩展行的系列值
	/**
	 * fillParams follows this link recursively, so a chain of master rows contributes parameters
	 * from the outermost row inwards.
	 */
	private ExtRowCell masterRow; // 该行所在扩展块的开始行
	
	public ExtRowCell()
	{
	}

	public ExtRowCell( SheetEngine engine, RowCell sourceCell )
	{
		this.rowCellEngine = new RowCellEngine( engine, sourceCell );
		this.row = sourceCell.getRow();
		this.height = sourceCell.getHeight();
		this.visible = sourceCell.isVisible();
		this.breakPage = sourceCell.isBreakPage();
	}

	/**
	 * The copy shares the same RowCellEngine object and seriesValues array with the original
	 * instead of duplicating them, and masterRow stays null.
	 */
	public ExtRowCell( ExtRowCell other )
	{
		this.rowCellEngine = other.rowCellEngine;
		this.row = other.row;
		this.height = other.height;
		this.visible = other.visible;
		this.breakPage = other.breakPage;
		this.seriesValues = other.seriesValues;
	}

	public Object deepClone()
	{
		return new ExtRowCell( this );
	}

	/**
	 * The field order here must match readExternal exactly; the leading version byte is written as
	 * 1 and only skipped on read.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeByte( 1 ); // 版本号
		out.writeObject( rowCellEngine );
		out.writeInt( row );
		out.writeFloat( height );
		out.writeBoolean( visible );
		out.writeBoolean( breakPage );
		out.writeObject( seriesValues );
		out.writeObject( masterRow );
	}

	public void readExternal( ObjectInput in ) throws IOException,
			ClassNotFoundException
	{
		in.readByte(); // 版本号
		rowCellEngine = (RowCellEngine)in.readObject();
		row = in.readInt();
		height = in.readFloat();
		visible = in.readBoolean();
		breakPage = in.readBoolean();
		seriesValues = (Object [])in.readObject();
		masterRow = (ExtRowCell)in.readObject();
	}

	/**
	 * Both IRecord methods always throw RQException, so this class can only be persisted through
	 * writeExternal/readExternal.
	 */
	public byte[] serialize() throws IOException
	{
		throw new RQException( "IRecord inteface is unimplemented!" );
	}
	
	public void fillRecord( byte[] buf ) throws IOException, ClassNotFoundException
	{
		throw new RQException( "IRecord inteface is unimplemented!" );
	}

	public RowCellEngine getRowCellEngine()
	{
		return rowCellEngine;
	}
	
	public boolean isExtendRow()
	{
		return rowCellEngine.isExtendRow();
	}

	public boolean isMasterRow()
	{
		return rowCellEngine.isMasterRow();
	}
	
	public void prepareCalculate()
	{
		rowCellEngine.prepareCalculate();
	}
	
	public RowCell getSourceCell()
	{
		return rowCellEngine.getSourceCell();
	}
	
	public int getSourceRow()
	{
		return this.rowCellEngine.getSourceCell().getRow();
	}

	public int getRow()
	{
		return row;
	}
	
	public void setRow( int row )
	{
		this.row = row;
	}
	
	public float getHeight()
	{
		return height;
	}
	
	public void setHeight( float height )
	{
		this.height = height;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}
	
	public boolean isBreakPage()
	{
		return breakPage;
	}
	
	public void setBreakPage( boolean breakPage )
	{
		this.breakPage = breakPage;
	}
	
	public int getLevel()
	{
		return getSourceCell().getLevel();
	}
	
	/**
	 * This writes through to the source RowCell rather than to this row, so the same holds for the
	 * type, repeat, extend-mode and notes setters below.
	 */
	public void setLevel( int level )
	{
		this.getSourceCell().setLevel( level );
	}
	
	public byte getType()
	{
		return getSourceCell().getType();
	}
	
	public void setType( byte type )
	{
		this.getSourceCell().setType( type );
	}
	
	public boolean isRepeatPerPage()
	{
		return getSourceCell().isRepeatPerPage();
	}
	
	public void setRepeatPerPage( boolean isRepeatPerPage )
	{
		this.getSourceCell().setRepeatPerPage( isRepeatPerPage );
	}
	
	public byte getExtendMode()
	{
		return getSourceCell().getExtendMode();
	}
	
	public void setExtendMode( byte extendMode )
	{
		this.getSourceCell().setExtendMode( extendMode );
	}
	
	public String getNotes()
	{
		return getSourceCell().getNotes();
	}
	
	public void setNotes( String notes )
	{
		this.getSourceCell().setNotes( notes );
	}

	/**
	 * The cast requires the engine's cell set to be a SheetEngine; calcProperties relies on it for
	 * the context and the page-props flag.
	 */
	public SheetEngine getSheetEngine()
	{
		return (SheetEngine)rowCellEngine.getCellSet();
	}

	/**
	 * Key 1 sets height from any Number, key 2 sets visible and key 3 sets breakPage from a
	 * Boolean. A null value leaves the property unchanged, a value of the wrong type throws a
	 * localized RQException, and any other key throws RuntimeException.
	 */
	private void setProp( byte key, Object value )
	{
		if ( key == 1 )
		{
			if ( value instanceof Number )
			{
				this.height = ((Number)value).floatValue();
			}
			else if ( value != null )
			{
				MessageManager mm = ReportMessage.get();
				throw new RQException( mm.getMessage( "cell.expTypeError",
						mm.getMessage( "cell.height" ),
						mm.getMessage( "type.float" ) ) );
			}
		}
		else if ( key == 2 )
		{
			if ( value instanceof Boolean )
			{
				this.visible = ((Boolean)value).booleanValue();
			}
			else if ( value != null )
			{
				MessageManager mm = ReportMessage.get();
				throw new RQException( mm.getMessage( "cell.expTypeError",
						mm.getMessage( "cell.visible" ),
						mm.getMessage( "type.bool" ) ) );
			}
		}
		else if ( key == 3 )
		{
			if ( value instanceof Boolean )
			{
				this.breakPage = ((Boolean)value).booleanValue();
			}
			else if ( value != null )
			{
				MessageManager mm = ReportMessage.get();
				throw new RQException( mm.getMessage( "cell.expTypeError",
						mm.getMessage( "cell.breakpage" ),
						mm.getMessage( "type.bool" ) ) );
			}
		}
		else
		{
			throw new RuntimeException( "Unknown key" );
		}
	}
	
	public void calcProperties( byte type )
	{
		// In the normal step, every expression that cannot be computed yet is moved out of the
		// engine's prop map into a new page map; in any other step, the page map is evaluated and
		// any exception propagates.
		if ( type == SheetEngine.STEP_NORMAL )
		{
			IByteMap map = rowCellEngine.getPropMap();
			if ( map == null )
			{
				return;
			}
			
			short size = map.size();
			IByteMap unknownMap = null;
			SheetEngine sheetEngine = getSheetEngine();
			Context ctx = sheetEngine.getContext();
			
			// The loop walks backwards so that removeEntry(i) only shifts entries already visited;
			// for example, with three entries, removing index 2 leaves indices 1 and 0 where the
			// loop expects them.
			for ( int i = size - 1; i >= 0; --i )
			{
				byte key = map.getKey( i );
				Expression exp = (Expression)map.getValue( i );

				try
				{
					setProp( key, exp.calculate( ctx ) );
				}
				catch ( StepException error )
				{
					// 暂时无法计算的属性移到分页后计算
					if ( unknownMap == null )
					{
						unknownMap = new ByteMap( size );
					}
					
					unknownMap.add( map.getKey( i ), exp );
					map.removeEntry( i );
					// This tells the sheet that at least one row has properties left for the later
					// step.
					sheetEngine.setPagePropsReady( true );
				}
			}
			
			if ( unknownMap != null )
			{
				// Any page map from an earlier call is replaced, not merged.
				rowCellEngine.setPagePropMap( unknownMap );
			}
		}
		else
		{
			IByteMap map = rowCellEngine.getPagePropMap();
			if ( map == null )
			{
				return;
			}
			
			Context ctx = getSheetEngine().getContext();
			
			for ( int i = map.size() - 1; i >= 0; --i )
			{
				Object result = ((Expression)map.getValue( i )).calculate( ctx );
				setProp( map.getKey( i ), result );
			}
		}
	}
	
	// 将属性恢复为设计状态
	public void reset()
	{
		// Only the three properties calcProperties can change are restored; the row number, series
		// values and master link stay as they are.
		RowCell sourceCell = this.getSourceCell();
		this.height = sourceCell.getHeight();
		this.visible = sourceCell.isVisible();
		this.breakPage = sourceCell.isBreakPage();
	}
	
	// 获取当前行所属扩展块的开始行
	public ExtRowCell getMasterRow()
	{
		return masterRow;
	}
	
	void setMasterRow( ExtRowCell masterRow )
	{
		this.masterRow = masterRow;
	}

	boolean hasSeriesValues()
	{
		return this.seriesValues != null;
	}
	
	private Context getContext()
	{
		return rowCellEngine.getCellSet().getContext();
	}
	
	void setSeriesValues( Sequence[] seriesSeqs, int row )
	{
		// With row 0 the Sequence array itself is stored. Otherwise one value is picked per
		// series, and a series shorter than row leaves null: for example, lengths 5 and 2 with row
		// 3 give { get(3), null }.
		if ( row == 0 )
		{
			seriesValues = seriesSeqs;
		}
		else
		{
			int len = seriesSeqs.length;
			seriesValues = new Object[len];
			
			for ( int i = 0; i < len; ++i )
			{
				if ( seriesSeqs[i].length() >= row )
				{
					seriesValues[i] = seriesSeqs[i].get( row );
				}
			}
		}
	}
	
	void applyParams()
	{
		if ( seriesValues != null )
		{
			// Each series name of the source row is bound in the shared context to the value at
			// the same index, so seriesValues must be at least as long as the names array.
			String []seriesNames = rowCellEngine.getSourceCell().getSeriesNames();
			Context ctx = getContext();
			int len = seriesNames.length;
			for ( int i = 0; i < len; ++i )
			{
				ctx.setParamValue( seriesNames[i], seriesValues[i] );
			}
		}
	}
	
	private void fillParams( Map map )
	{
		// Ancestors are filled first, so a nearer row's value overwrites an outer row's value with
		// the same series name.
		if ( this.masterRow != null )
		{
			masterRow.fillParams( map );
		}
		
		String []seriesNames = this.rowCellEngine.getSourceCell().getSeriesNames();
		for ( int i = 0; i < seriesNames.length; ++i )
		{
			map.put( seriesNames[i], seriesValues[i] );
		}
	}
	
	/**
	 * 每次调用返回新的Map对象
	 * @return Map
	 */
	Map getParams()
	{
		// A new map per call keeps entries from other calls and threads out of this result.
		Map paramCache = new HashMap();
		
		// The master chain is filled before this row's own values, so the row wins on name
		// clashes: if the master gives x=1 and this row gives x=2, the map holds x=2.
		if ( this.masterRow != null )
		{
			masterRow.fillParams( paramCache );
		}
		
		if ( seriesValues != null )
		{
			String []seriesNames = this.rowCellEngine.getSourceCell().getSeriesNames();
			for ( int i = 0; i < seriesNames.length; ++i )
			{
				paramCache.put( seriesNames[i], seriesValues[i] );
			}
		}
		
		return paramCache;
	}
}
