/*
 * Holds the foreign-key field pairings between a foreign table and a primary table. fieldMap keeps
 * every candidate pairing, and definedMap holds the one currently in use as two parallel arrays:
 * foreign fields in row 0, primary fields in row 1. setFieldMap fills both, showNext steps
 * definedMap through fieldMap in insertion order, and linkField, removeMatch and switchField
 * rewrite definedMap. Both structures travel through Externalizable after a one-byte marker.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.app.common.Section;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FKMap implements Externalizable {
	private static final long serialVersionUID = 1L;

	private String pTable;

	private String fTable;
	/**
	 * Keyed by the Section string of the foreign fields, valued by the primary field array; a
	 * LinkedHashMap keeps insertion order, which showNext relies on, and a repeated key replaces
	 * its value.
	 */
	private Map fieldMap;

	/**
	 * Null until the first setFieldMap or linkField call; entries at the same index in both rows
	 * form one foreign-to-primary pair.
	 */
	private String[][] definedMap;

	public FKMap() {
	}

	public FKMap(String pTable, String fTable) {
		this.pTable = pTable;
		this.fTable = fTable;
	}

	public void setFieldMap(String[] fFields, String[] pFields) {
		if (fieldMap == null)
			fieldMap = new LinkedHashMap();

		fieldMap.put(new Section(fFields).toString(), pFields);
		// Only the first mapping added becomes the current one; later calls just add candidates.
		if (definedMap == null) {
			definedMap = new String[2][];
			definedMap[0] = fFields;
			definedMap[1] = pFields;
		}
	}

	public boolean isEmpty() {
		if (fieldMap == null || fieldMap.size() == 0)
			return true;
		return false;
	}

	// Moves definedMap to the mapping after the current one, wrapping around to the first
	public void showNext() {
		// fieldMap is dereferenced directly, so at least one setFieldMap call must come first.
		// With keys A, B, C and definedMap equal to B, getNext is set at B, the next pass reads C
		// and breaks, giving C; if it equals C, the loop ends with getNext true and A is used; if
		// nothing matches, the last entry read, C, is kept.
		Iterator it = fieldMap.keySet().iterator();
		String[] fFields = null, firstFFields = null;
		String[] pFields = null, firstPFields = null;
		Object key;
		boolean getNext = false;
		while (it.hasNext()) {
			key = it.next();
			fFields = new Section((String) key).toStringArray();
			pFields = (String[]) fieldMap.get(key);
			if (firstFFields == null) {
				firstFFields = fFields;
				firstPFields = pFields;
			}
			// Checked after the entry is read, so fFields and pFields already hold the entry that
			// follows the match.
			if (getNext) {
				getNext = false;
				break;
			}
			if (definedMap == null) {
				break;
			}

			if (sameArray(definedMap[0], fFields) && sameArray(definedMap[1], pFields)) {
				getNext = true;
			}
		}
		if (getNext) {
			fFields = firstFFields;
			pFields = firstPFields;
		}
		if (fFields != null && pFields != null) {
			definedMap = new String[2][];
			definedMap[0] = fFields;
			definedMap[1] = pFields;
		}
	}

	private boolean sameArray(String[] array1, String[] array2) {
		if (array1 == null || array2 == null || array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; i++) {
			if (!array1[i].equals(array2[i]))
				return false;
		}
		return true;
	}

	public void removeMatch(String fieldName, boolean isP) {
		if (definedMap == null)
			return;
		List fFields = array2List(definedMap[0]);
		List pFields = array2List(definedMap[1]);
		if (fFields == null || pFields == null)
			return;

		int index;
		if (isP)
			index = pFields.indexOf(fieldName);
		else
			index = fFields.indexOf(fieldName);

		// The same index is dropped from both rows to keep pairs aligned; removing the last pair
		// makes list2Array return null for both rows.
		if (index > -1) {
			fFields.remove(index);
			pFields.remove(index);
			definedMap[0] = list2Array(fFields);
			definedMap[1] = list2Array(pFields);
		}
	}

	/**
	 * Returns the union of foreign field names over all mappings in first-seen order without
	 * duplicates, or null before any mapping is set.
	 */
	public List getTotalFFields() {
		if (fieldMap == null)
			return null;

		List list = new ArrayList();
		Iterator it = fieldMap.keySet().iterator();
		Object key;
		while (it.hasNext()) {
			key = it.next();
			String[] fFields = new Section((String) key).toStringArray();
			if (fFields != null)
				for (int i = 0; i < fFields.length; i++)
					if (!list.contains(fFields[i]))
						list.add(fFields[i]);
		}
		return list;
	}

	public List getTotalPFields() {
		if (fieldMap == null)
			return null;

		List list = new ArrayList();
		Iterator it = fieldMap.keySet().iterator();
		Object key;

		while (it.hasNext()) {
			key = it.next();
			String[] pFields = (String[]) fieldMap.get(key);
			if (pFields != null)
				for (int i = 0; i < pFields.length; i++)
					if (!list.contains(pFields[i]))
						list.add(pFields[i]);
		}
		return list;
	}

	public List getFFieldList() {
		if (definedMap == null)
			return null;
		return array2List(definedMap[0]);
	}

	public List getPFieldList() {
		if (definedMap == null)
			return null;
		return array2List(definedMap[1]);
	}

	private List array2List(String[] array) {
		if (array == null)
			return null;
		List list = new ArrayList();
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	private String[] list2Array(List list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		String[] array = new String[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (String) list.get(i);
		}
		return array;
	}

	public void linkField(String fField, String pField) {
		if (definedMap == null) {
			definedMap = new String[2][];
			definedMap[0] = new String[] { fField };
			definedMap[1] = new String[] { pField };
			return;
		}
		Section fs = new Section(definedMap[0]);
		Section ps = new Section(definedMap[1]);

		// For f=[a,b], p=[x,y], linkField(a,y) gives index1=0 and index2=1; p becomes [y,y], then
		// pair 1 is removed, leaving f=[a], p=[y], so one primary field is never paired twice.
		int index1 = fs.indexOf(fField);

		if (index1 < 0) {
			fs.addSection(fField);
			ps.addSection(pField);
		} else {
			int index2 = ps.indexOf(pField);
			ps.replaceSection(index1, pField);
			if (index2 > -1 && index2 != index1) {
				fs.remove(index2);
				ps.remove(index2);
			}
		}
		definedMap[0] = fs.toStringArray();
		definedMap[1] = ps.toStringArray();
	}

	public void switchField(String f1, String f2, boolean isP) {
		if (definedMap == null)
			return;
		int pIndex = isP ? 1 : 0;
		String[] pFields = definedMap[pIndex];
		if (pFields == null)
			return;
		Section s = new Section(pFields);
		int index1 = s.indexOf(f1);
		int index2 = s.indexOf(f2);

		// Swaps f1 and f2 within one row; if only one is present it is renamed, so p=[x,y] with
		// switchField(x,z,true) becomes [z,y].
		if (index1 > -1) {
			s.replaceSection(index1, f2);
		}

		if (index2 > -1) {
			s.replaceSection(index2, f1);
		}
		definedMap[pIndex] = s.toStringArray();
	}

	public String getFTable() {
		return this.fTable;
	}

	public void setFTable(String table) {
		this.fTable = table;
	}

	public String getPTable() {
		return pTable;
	}

	public void setPTable(String table) {
		this.pTable = table;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Discards the marker byte written by writeExternal; the reads must follow the write order
		// exactly.
		in.readByte();
		pTable = (String) in.readObject();
		fTable = (String) in.readObject();
		fieldMap = (Map) in.readObject();
		definedMap = (String[][]) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);

		out.writeObject(pTable);
		out.writeObject(fTable);
		out.writeObject(fieldMap);
		out.writeObject(definedMap);
	}
}
