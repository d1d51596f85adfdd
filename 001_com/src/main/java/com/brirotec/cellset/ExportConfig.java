/*
 * An empty settings object: deepClone, readExternal and fillRecord create or keep no state, and
 * writeExternal and serialize emit nothing, so every copy is a plain default instance.
 */
package com.brirotec.cellset;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

/**
 * 报表的导出设置，目前没有可设置的项
 */
public class ExportConfig implements ICloneable, Externalizable, IRecord {
	private static final long serialVersionUID = 1L;

	public Object deepClone() {
		return new ExportConfig();
	}

	public void writeExternal(ObjectOutput out) {
	}

	public void readExternal(ObjectInput in) {
	}

	public byte[] serialize() {
		return new byte[0];
	}

	public void fillRecord(byte[] buf) {
	}
}
