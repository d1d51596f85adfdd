package com.brirotec.dm;

import java.io.Serializable;

import com.brirotec.common.RQException;
import com.brirotec.resources.EngineMessage;

/**
 * The field names of records and their primary key. Field indexes are 0-based.
 */
public class DataStruct implements Serializable {
	private static final long serialVersionUID = 1L;
	private String[] fieldNames;
	private String[] primary;
	private int[] pkIndex;

	public DataStruct() {
		this(new String[0]);
	}

	public DataStruct(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public String[] getAllFieldNames() {
		return fieldNames;
	}

	public String[] getNormalFieldNames() {
		return fieldNames;
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public int getNormalFieldCount() {
		return fieldNames.length;
	}

	public String getFieldName(int index) {
		return fieldNames[index];
	}

	/** Index of the field, or -1; a name "#n" means field n (1-based). */
	public int getFieldIndex(String name) {
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < fieldNames.length; ++i) {
			if (name.equals(fieldNames[i])) {
				return i;
			}
		}
		if (name.startsWith("#")) {
			try {
				int i = Integer.parseInt(name.substring(1)) - 1;
				if (i >= 0 && i < fieldNames.length) {
					return i;
				}
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	public int getNormalFieldIndex(String name) {
		return getFieldIndex(name);
	}

	public void setPrimary(String[] names) {
		if (names == null || names.length == 0) {
			primary = null;
			pkIndex = null;
			return;
		}
		int[] index = new int[names.length];
		for (int i = 0; i < names.length; ++i) {
			index[i] = getFieldIndex(names[i]);
			if (index[i] < 0) {
				throw new RQException(names[i] + EngineMessage.get().getMessage("ds.fieldNotExist"));
			}
		}
		primary = names;
		pkIndex = index;
	}

	public String[] getPrimary() {
		return primary;
	}

	public int[] getPKIndex() {
		return pkIndex;
	}

	/** Same field names in the same order. */
	public boolean isCompatible(DataStruct ds) {
		return ds == this || (ds != null && java.util.Arrays.equals(fieldNames, ds.fieldNames));
	}
}
