/*
 * Holds an ordered list of filter rows and joins their text into one filter string, either with
 * '?' placeholders plus a parallel list of values and type bytes, or with the values written
 * inline. Rows are appended in order, and each row is joined to the next by its own logic sign.
 * The result must have as many '(' as ')'. getWhere refills the parameter lists and getExpress
 * empties them, so the lists reflect the last getWhere only when no getExpress call followed it.
 * Rows round-trip as text through the string constructor and toString, or through two binary
 * forms.
 */
package com.brirotec.dm;

import com.brirotec.common.Logger;
import com.brirotec.common.RQException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Where 条件容器
 */
public class Where implements Externalizable {
	private WhereConfig config;
	private ArrayList params;// 参数
	/**
	 * Type byte for the entry of params at the same index, copied from the row that value came
	 * from.
	 */
	private ArrayList paramTypes;
	public Where() {
		this.config = new WhereConfig();

		this.params = new ArrayList();

		this.paramTypes = new ArrayList();
	}
	public Where( String express ) {
		this.config = new WhereConfig();

		this.params = new ArrayList();

		this.paramTypes = new ArrayList();

		// Rows are separated by "_;_" and blank segments are skipped, so "A_;_ _;_B" gives two
		// rows. Each kept segment must hold all eight "_,_" parts that WhereRow(String) reads.
		String[] ra = express.split( "_;_" );
		for ( int i = 0; i < ra.length; i++ ) {
			if ( ra[i].trim().length() > 0 ) {
				this.config.addRow( new WhereRow( ra[i] ) );
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < this.config.getRowCount(); i++ ) {
			if ( i > 0 ) {
				sb.append( "_;_" );
			}
			sb.append( this.config.getRow( i ).toString() );
		}
		return sb.toString();
	}

	public WhereConfig getConfig() {
		return this.config;
	}
	public void setConfig( WhereConfig config ) {
		this.config = config;
	}

	public String getWhere() throws Exception {
		StringBuffer sb = new StringBuffer();
		String s = "";
		this.resetParams(); 
		for ( int i = 0; i < this.config.getRowCount(); i++ ) {
			WhereRow row = this.config.getRow( i );
			if ( s != "" ) {
				sb.append( " " + s + " " );
			}
			sb.append( row.getWhere() );
			ArrayList a = row.getParams();
			for ( int j = 0; j < a.size(); j++ ) {
				// Every value from a row is tagged with that row's type, so a row whose in-list
				// yields three values adds three equal type bytes.
				this.addParam( a.get( j ), row.getType() );
			}
			// The sign stored on a row sits between it and the next row, so the last row's logic
			// sign is never written.
			s = row.getLogicSign();
		}

		// Only totals are compared, not nesting order: ")(" passes, while "((" with a single ")"
		// throws.
		int l = 0, r = 0;
		for ( int i = 0; i < sb.toString().length(); i++ ) {
			if ( sb.charAt( i ) == '(' ) {
				l++;
			} else if ( sb.charAt( i ) == ')' ) {
				r++;
			}
		}
		if ( l != r ) {
			throw new Exception( "\u201c(\u201d\u3001\u201c)\u201d\u6570\u91cf\u4e0d\u5339\u914d" );//$NON-NLS-1$
		}

		return sb.toString();
	}
	
	public String getExpress() {
		StringBuffer sb = new StringBuffer();
		String s = "";
		// Clears the parameter lists even though values are written inline here, so getParamCount
		// returns 0 afterwards.
		this.resetParams();
		for ( int i = 0; i < this.config.getRowCount(); i++ ) {
			WhereRow row = this.config.getRow( i );
			if ( s != "" ) {
				sb.append( " " + s + " " );
			}
			sb.append( row.getExpress() );
			s = row.getLogicSign();
		}

		int l = 0, r = 0;
		for ( int i = 0; i < sb.toString().length(); i++ ) {
			if ( sb.charAt( i ) == '(' ) {
				l++;
			} else if ( sb.charAt( i ) == ')' ) {
				r++;
			}
		}
		if ( l != r ) {
			throw new RQException( "\u201c(\u201d\u3001\u201c)\u201d\u6570\u91cf\u4e0d\u5339\u914d" );//$NON-NLS-1$
		}
		Logger.debug("express is : " + sb.toString());
		return sb.toString();
	}

	public int getParamCount() {
		return this.params.size();
	}

	public Object getParam( int index ) {
		return this.params.get( index );
	}

	public byte getParamType( int i ) {
		return ( (Byte) this.paramTypes.get( i ) ).byteValue();
	}

	private void resetParams() {
		this.params = new ArrayList();
		this.paramTypes = new ArrayList();
	}

	private void addParam( Object param, byte type ) {
		this.params.add( param );
		this.paramTypes.add( new Byte( type ) );
	}

	public static void main( String[] args ) {
		String[] a;
		a = "".split( "_,_" );
		System.out.println( a.length );
		a = "_,_".split( "_,_" );
		System.out.println( a.length );
		a = "_,_3_,_".split( "_,_" );
		System.out.println( a[1] );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		in.readByte();
		this.config = (WhereConfig) in.readObject();
	}

	public void writeExternal( ObjectOutput out ) throws IOException {
		byte b = 1;
		out.writeByte( b );
		out.writeObject( this.config );
	}
	
	public void read( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.readByte();
		this.config = new WhereConfig();
		this.config.read( in );
	}

	public void write( ObjectOutputStream out ) throws IOException {
		byte b = 1;
		out.writeByte( b );
		this.config.write( out );
	}

}
