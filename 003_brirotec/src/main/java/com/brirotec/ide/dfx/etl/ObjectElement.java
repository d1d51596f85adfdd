/*
 * Abstract base of visual-ETL elements: subclasses describe the call and its parameters through
 * the abstract methods and keep their fields in a ByteMap through setValue2Map and
 * getValueFromMap. The base's externalized form is a single version byte, and its serialize,
 * fillRecord, byte-map and clone methods do nothing here.
 */
package com.brirotec.ide.dfx.etl;

import com.brirotec.common.ByteMap;
import com.brirotec.common.IRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A visual-ETL element standing for one function call: parameters for the editor, the call text
 * (funcName, options, body) and its storage. Subclasses add their fields after the base's.
 */
public abstract class ObjectElement implements Externalizable, IRecord {
	/** Byte-map keys of subclass fields start above BASE1. */
	public static final byte BASE1 = 10;

	public abstract ParamInfoList getParamInfoList();

	/** Type of the value the call is made on, and of the value it returns. */
	public abstract byte getParentType();

	public abstract byte getReturnType();

	public abstract String optionString();

	public abstract String getFuncName();

	public abstract String getFuncBody();

	public abstract boolean setFuncBody(String funcBody);

	public abstract Object deepClone();

	public void clone(ObjectElement e) {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal reads this byte back and ignores its value, so the two must stay in step.
		out.writeByte(1);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
	}

	public byte[] serialize() throws IOException {
		return new byte[0];
	}

	public void fillRecord(byte[] bytes) throws IOException, ClassNotFoundException {
	}

	public void getByteMap(ByteMap byteMap) {
	}

	public void putByteMap(ByteMap byteMap) {
	}

	protected void setValue2Map(ByteMap byteMap, byte key, Object value) {
		byteMap.put(key, value);
	}

	/** The value under key, or def when the map has none. */
	@SuppressWarnings("unchecked")
	protected <T> T getValueFromMap(ByteMap byteMap, byte key, T def) {
		// A key stored with a null value gives null, not def; the cast is unchecked, so a wrong
		// type fails where the caller uses the value.
		return byteMap.containsKey(key) ? (T) byteMap.get(key) : def;
	}

	/** Expression text of a parameter for the call body; an unset parameter gives "". */
	protected String getExpressionExp(String exp) {
		return exp == null ? "" : exp;
	}

	/** A parameter read back from call-body text; blank text leaves it unset (null). */
	protected String getExpression(String text) {
		// Paired with getExpressionExp this round-trips: null becomes "" and back to null, and " a
		// " reads back as "a".
		return text == null || text.trim().length() == 0 ? null : text.trim();
	}
}
