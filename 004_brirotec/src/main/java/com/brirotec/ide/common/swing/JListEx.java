/*
 * A JList over two vectors paired by index: codeData holds codes and the model data holds the
 * shown values. Adding, sorting and removing keep both in step; where codeData is shorter than
 * data, the shown item stands in for its code. Changing one vector directly without the other
 * breaks the pairing.
 */
package com.brirotec.ide.common.swing;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/** A list showing display values (data) for a parallel vector of codes (codeData). */
public class JListEx extends JList {
	private static final long serialVersionUID = 1L;
	public DefaultListModel data = new DefaultListModel();
	public Vector codeData = new Vector();

	public JListEx() {
		setModel(data);
	}

	public void x_setData(Vector codes, Vector disps) {
		DefaultListModel m = new DefaultListModel();
		// Display items are copied into a new model, so later changes to disps do not reach the
		// list.
		for (Object o : disps == null ? codes : disps) {
			m.addElement(o);
		}
		// codes is kept as given rather than copied, so a caller changing that vector changes the
		// list's codes.
		x_setModel(codes == null ? new Vector() : codes, m);
	}

	public void x_setModel(Vector codes, DefaultListModel model) {
		codeData = codes;
		data = model;
		setModel(model);
	}

	public void x_addElement(Object code, Object disp) {
		codeData.add(code);
		data.addElement(disp);
	}

	/** Items given as one comma separated string. */
	public void setListData(String items) {
		Vector v = new Vector();
		if (items != null && items.length() > 0) {
			// split drops trailing empty strings: "a,b," gives two items, while "a,,b" keeps an
			// empty middle one.
			for (String s : items.split(",")) {
				v.add(s);
			}
		}
		setListData(v);
	}

	public void setListData(Vector items) {
		x_setData(new Vector(items), items);
	}

	public Object[] x_getSelectedValues() {
		int[] idx = getSelectedIndices();
		Object[] res = new Object[idx.length];
		for (int i = 0; i < idx.length; i++) {
			// A selected row past the end of codeData gives its shown item instead of a code.
			res[i] = idx[i] < codeData.size() ? codeData.get(idx[i]) : data.get(idx[i]);
		}
		return res;
	}

	/** Sorts codes and items together, by display text when byDisp, else by code. */
	public void x_sort(boolean ascend, boolean byDisp) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < data.size(); i++) {
			// Each pair moves as one unit; a missing code takes the shown item, so afterwards
			// codeData is as long as data.
			rows.add(new Object[] { i < codeData.size() ? codeData.get(i) : data.get(i), data.get(i) });
		}
		int k = byDisp ? 1 : 0;
		// Keys compare by toString ignoring case, with null read as "null"; descending only flips
		// the sign, and List.sort keeps equal keys in their order.
		rows.sort((a, b) -> (ascend ? 1 : -1) * String.valueOf(a[k]).compareToIgnoreCase(String.valueOf(b[k])));
		codeData.clear();
		data.clear();
		for (Object[] r : rows) {
			x_addElement(r[0], r[1]);
		}
	}

	/** The selected display values joined by commas. */
	public String getSelectedItems() {
		StringBuilder sb = new StringBuilder();
		for (Object o : getSelectedValuesList()) {
			sb.append(sb.length() > 0 ? "," : "").append(o);
		}
		return sb.toString();
	}

	public void removeSelectedItems() {
		int[] idx = getSelectedIndices();
		// Removing from the highest index down keeps the indexes still to remove valid: with 1 and
		// 3 selected, 3 goes first, then 1.
		for (int i = idx.length - 1; i >= 0; i--) {
			data.remove(idx[i]);
			if (idx[i] < codeData.size()) {
				codeData.remove(idx[i]);
			}
		}
	}

	public String totalItems() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {
			sb.append(i > 0 ? "," : "").append(data.get(i));
		}
		return sb.toString();
	}
}
