/*
 * Models an ETL element that holds a cursor expression and an "m" option flag and renders them as
 * an "append" function call. clone copies the state. The state is persisted in three ways:
 * writeExternal/readExternal, serialize/fillRecord with the parent's bytes nested first, and
 * getByteMap/putByteMap, which carries only cursorName under the bCursorName key. Each read path
 * must consume fields in exactly the order its write path emitted them.
 */
package com.brirotec.ide.dfx.etl.element;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.ByteMap;
import com.brirotec.ide.dfx.etl.ObjectElement;
import com.brirotec.ide.dfx.etl.ParamInfo;
import com.brirotec.ide.dfx.etl.ParamInfoList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TAppend extends ObjectElement {
	/**
	 * Map key one above BASE1, used only by getByteMap and putByteMap to store cursorName.
	 */
	public byte bCursorName = (byte) (TAppend.BASE1 + 1);
	public String cursorName;
	public boolean m;
	// when set, the return type is 0 instead of 5
	public boolean c = false;

	public ParamInfoList getParamInfoList() {
		ParamInfoList paramInfos = new ParamInfoList();
		ParamInfo.setCurrent(TAppend.class, this);
		paramInfos.add(new ParamInfo("cursorName", 1014, true));
		String group = "options";
		paramInfos.add(group, new ParamInfo("m", 10));
		return paramInfos;
	}

	public byte getParentType() {
		return 5;
	}
	public byte getReturnType() {
		if (c)
			return 0;
		else
			return 5;
	}

	/**
	 * Parent state is copied before the three own fields; deepClone runs this on a fresh instance.
	 */
	public void clone(TAppend e) {
		super.clone(e);
		e.cursorName = cursorName;
		e.m = m;
		e.c = c;
	}

	public Object deepClone() {
		TAppend ta = new TAppend();
		clone(ta);
		return ta;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// readExternal reads this byte and discards it, then reads cursorName, m and c in this
		// same order.
		byte ver = 1;
		out.writeByte(ver);
		out.writeObject(cursorName);
		out.writeBoolean(m);
		out.writeBoolean(c);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		in.readByte();
		cursorName = (String) in.readObject();
		m = in.readBoolean();
		c = in.readBoolean();
	}

	public byte[] serialize() throws IOException {
		  ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		  // The parent's record goes first as one block, which fillRecord reads back with
		  // readBytes before reading cursorName, m and c.
		  out.writeBytes(super.serialize());
		  out.writeString(cursorName);
		  out.writeBoolean(m);
		  out.writeBoolean(c);
		  return out.toByteArray();
	  }

	  public void fillRecord(byte[] bytes) throws IOException,
			  ClassNotFoundException {
		  ByteArrayInputRecord in = new ByteArrayInputRecord(bytes);
		  byte[] superRecord = in.readBytes();
		  super.fillRecord(superRecord);
		  cursorName = in.readString();
		  m = in.readBoolean();
		  c = in.readBoolean();
	  }

	/**
	 * 取函数选项
	 * @return String
	 */
	public String optionString() {
		StringBuffer sb = new StringBuffer();
		// With m false the result is an empty string.
		if (m) {
			sb.append("m");
		}
		return sb.toString();
	}

	public void getByteMap(ByteMap byteMap) {
		super.getByteMap(byteMap);
		setValue2Map(byteMap,bCursorName,cursorName);
	}

	public void putByteMap(ByteMap byteMap) {
		super.putByteMap(byteMap);
		cursorName=getValueFromMap(byteMap,bCursorName,cursorName);
	}
	public String getFuncName(){
		return "append";
	}

	  public String getFuncBody() {
		  StringBuffer sb = new StringBuffer();
		  // The body is just the cursor expression; setFuncBody parses it back and always returns
		  // true.
		  sb.append(getExpressionExp(cursorName));
		  return sb.toString();
	  }

	  public boolean setFuncBody(String funcBody) {
		  cursorName=getExpression(funcBody);
		  return true;
	  }
}
