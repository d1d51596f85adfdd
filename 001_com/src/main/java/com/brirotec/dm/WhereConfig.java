/*
 * Keeps WhereRow objects in insertion order and writes or reads them in two binary forms, each
 * made of version byte 1, a row count, then the rows. The Externalizable pair stores each row as a
 * whole object, while read and write pass the stream to each row's own read and write.
 */
package com.brirotec.dm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WhereConfig implements Externalizable {
	
	private List rows = new ArrayList();

	public int getRowCount() {
		return this.rows.size();
	}
	public WhereRow getRow( int index ) {
		return (WhereRow) this.rows.get( index );
	}
	public void addRow( WhereRow row ) {
		this.rows.add( row );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {  
		// The version byte is read and discarded, and the list is replaced rather than appended
		// to, so earlier rows are dropped.
		in.readByte();
		int len = in.readInt();
		this.rows = new ArrayList();
		for( int i = 0; i < len; i++ ) {
			this.rows.add( in.readObject() );
		}
	}    	

	public void writeExternal( ObjectOutput out ) throws IOException {    
		byte b = 1;
		out.writeByte( b );
		out.writeInt( this.rows.size() );
		for ( int i = 0; i < this.rows.size(); i++ ) {
			out.writeObject( this.rows.get( i ) );
		}
	} 
	
	public void read( ObjectInputStream in ) throws IOException, ClassNotFoundException {  
		in.readByte();
		int len = in.readInt();
		this.rows = new ArrayList();
		for( int i = 0; i < len; i++ ) {
			WhereRow wr = new WhereRow();
			wr.read( in );
			this.rows.add( wr );
		}
	}    	
	
	public void write( ObjectOutputStream out ) throws IOException {    
		byte b = 1;
		out.writeByte( b );
		out.writeInt( this.rows.size() );
		for ( int i = 0; i < this.rows.size(); i++ ) {
			( (WhereRow) this.rows.get( i ) ).write( out );
		}
	} 
}
