/*
 * Describes an edit style, reported as type 6, whose only data is tableObjectName. It has two
 * encodings. The Externalizable form writes a version byte and then the name as an object, and
 * skips that byte on read. serialize and fillRecord carry the name alone through the record
 * helpers, with no version byte.
 */
package com.brirotec.dm;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.IRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 穿透where的编辑形式描述
 */
public class WhereEdit implements EditStyle, Externalizable, IRecord {

	private static final long serialVersionUID = 0x5000507;
	// 绑定的目标报表对象
	private String tableObjectName;

	private static byte version = 1;

	public String getTableObjectName() {
		return tableObjectName;
	}

	public void setTableObjectName( String targetTableName ) {
		this.tableObjectName = targetTableName;
	}

	public byte getEditStyleType() {
		return 6;
	}

	public void writeExternal( ObjectOutput out ) throws IOException {
		out.writeByte( version );
		out.writeObject( tableObjectName );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		in.readByte();
		tableObjectName = (String) in.readObject();
	}

	@Override
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeString( tableObjectName );
		return out.toByteArray();
	}

	@Override
	public void fillRecord( byte[] buf ) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord( buf );
		tableObjectName = in.readString();
	}
}
