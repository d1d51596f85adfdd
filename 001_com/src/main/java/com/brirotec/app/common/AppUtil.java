/*
 * Helpers for application code: reflective method calls, ARGB colours, code-table lookup for
 * calculated cells, format objects built from a pattern and data type, and local network
 * addresses. getCellDispValue builds on getCodeTable, which reads a named Table from a map the
 * caller passes in. The other methods stand alone, and the class keeps no state.
 */
package com.brirotec.app.common;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.common.Types;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;
import com.brirotec.util.Variant;

public class AppUtil {
	/** Calls the public method name of obj that takes args.length arguments; what it throws is passed on. */
	public static Object invokeMethod(Object obj, String name, Object[] args) throws Exception {
		// A null args array is treated as a call with no arguments.
		int n = args == null ? 0 : args.length;
		for (Method m : obj.getClass().getMethods()) {
			// Only the name and the argument count are compared. Among overloads with the same
			// count, the first one getMethods lists is called, and arguments of the wrong type
			// make invoke throw IllegalArgumentException.
			if (m.getName().equals(name) && m.getParameterCount() == n) {
				try {
					return m.invoke(obj, args);
				} catch (InvocationTargetException e) {
					// An Exception thrown by the called method is rethrown unwrapped. When the
					// cause is an Error, the InvocationTargetException itself is thrown.
					if (e.getCause() instanceof Exception) {
						throw (Exception) e.getCause();
					}
					throw e;
				}
			}
		}
		throw new RQException(obj.getClass().getName() + "." + name + ": no such method");
	}

	/** The colour of an ARGB int. */
	public static Color getColor(int c) {
		// The high byte is kept as alpha, so 0x80FF0000 gives red at alpha 128 rather than opaque
		// red.
		return new Color(c, true);
	}

	/** Codes and texts ({codes, texts}) of the cell's code table in map (a Table: code, text), or null. */
	public static Vector[] getCodeTable(CalcNormalCell cell, Map map) {
		String name = cell == null ? null : cell.getCodeTable();
		Object t = name == null || map == null ? null : map.get(name);
		// The result is also null when the cell, its code-table name or the map is null, or when
		// the map entry is not a Table.
		if (!(t instanceof Table)) {
			return null;
		}
		Table table = (Table) t;
		Vector<Object> codes = new Vector<Object>(), disps = new Vector<Object>();
		// Table records are numbered from 1 to length(), and the first field of each record is the
		// code.
		for (int i = 1; i <= table.length(); i++) {
			Record r = table.getRecord(i);
			codes.add(r.getNormalFieldValue(0));
			// A one-column table shows the code itself as its text.
			disps.add(r.getFieldCount() > 1 ? r.getNormalFieldValue(1) : r.getNormalFieldValue(0));
		}
		return new Vector[] { codes, disps };
	}

	/** The text shown for the cell: the code table's text for its value, else the value in the cell format. */
	public static String getCellDispValue(CalcNormalCell cell, Map map) {
		Object v = cell.getValue(false);
		Vector[] ct = getCodeTable(cell, map);
		if (ct != null) {
			for (int i = 0; i < ct[0].size(); i++) {
				// The first matching code wins. With no table or no match, the value falls through
				// to plain formatting.
				if (Variant.isEquals(ct[0].get(i), v)) {
					return Variant.toString(ct[1].get(i));
				}
			}
		}
		return Variant.format(v, cell.getFormat());
	}

	/** A number or date format of pattern for the data type; null without a pattern. */
	public static Format getFormatter(String pattern, byte dataType) {
		if (!StringUtils.isValidString(pattern)) {
			return null;
		}
		// Date types get SimpleDateFormat and every other type gets DecimalFormat; both
		// constructors throw IllegalArgumentException on a malformed pattern.
		return Types.isDateType(dataType) ? new SimpleDateFormat(pattern) : new DecimalFormat(pattern);
	}

	/** The addresses of all network interfaces of this machine. */
	public static String[] getAllLocalHosts() throws Exception {
		ArrayList<String> l = new ArrayList<String>();
		// No interface is filtered out, so loopback and IPv6 addresses are included, in the order
		// the interfaces are listed.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				l.add(a.getHostAddress());
			}
		}
		return l.toArray(new String[l.size()]);
	}
}
