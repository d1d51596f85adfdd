/*
 * Keeps two lists paired by index: codeData holds codes and the model data holds what is shown.
 * The x_ methods translate between them. Selecting by code finds its index in codeData, falling
 * back to equal text or numeric value, and selects that display item; reading returns the code at
 * the selected index. x_setModel replaces both at once, so callers must keep them the same length.
 * setItemChageable can mute item and action events.
 */
package com.brirotec.ide.common.swing;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box showing display values (data) for a parallel vector of codes (codeData). The x_
 * methods work in codes; the plain ones in display values.
 */
public class JComboBoxEx extends JComboBox {
	private static final long serialVersionUID = 1L;
	public DefaultComboBoxModel data = new DefaultComboBoxModel();
	public Vector codeData = new Vector();
	private boolean itemChangeable = true;

	public JComboBoxEx() {
		setModel(data);
	}

	/** codes[i] is shown as disps[i]; null disps shows the codes themselves. */
	public void x_setData(Vector codes, Vector disps) {
		if (codes == null) {
			codes = new Vector();
		}
		// With null disps the model gets a copy of codes, so codes show as their own text; with
		// null codes every lookup falls back to the displayed item.
		x_setModel(codes, new DefaultComboBoxModel(disps == null ? new Vector(codes) : disps));
	}

	public void x_setModel(Vector codes, DefaultComboBoxModel model) {
		codeData = codes;
		data = model;
		setModel(model);
	}

	public void setListData(Vector items) {
		// items is copied twice, so codes and display items start equal but are separate vectors.
		x_setData(new Vector(items), new Vector(items));
	}

	public void setListData(String[] items) {
		Vector v = new Vector();
		for (String s : items) {
			v.add(s);
		}
		setListData(v);
	}

	/** The code of the selected item; typed text of an editable box that matches no item. */
	public Object x_getSelectedItem() {
		int i = getSelectedIndex();
		// An index beyond codeData, as when disps was longer than codes, falls back to the shown
		// item below.
		if (i >= 0 && i < codeData.size()) {
			return codeData.get(i);
		}
		// In an editable box the editor's current text is returned, so typed "abc" comes back as
		// "abc".
		return isEditable() ? getEditor().getItem() : getSelectedItem();
	}

	/** Selects the item of code; an unknown code is shown as its own text. */
	public void x_setSelectedCodeItem(Object code) {
		int i = codeIndex(codeData, code);
		// The bound on getItemCount covers a code that has no display item.
		if (i >= 0 && i < getItemCount()) {
			setSelectedIndex(i);
		} else {
			// For a code not in the list, an editable box shows it as text, while an uneditable
			// one keeps its current selection.
			setSelectedItem(code);
		}
	}

	/**
	 * An exact equals match comes first. Failing that, it matches by toString or numeric value,
	 * scanning from the end so the last such code wins. With codes [1, 2] and Long 2, indexOf
	 * fails because Integer and Long differ, and the numeric test finds index 1. Nothing matching
	 * leaves i at -1.
	 */
	static int codeIndex(Vector codes, Object code) {
		int i = codes.indexOf(code);
		if (i < 0 && code != null) {
			for (i = codes.size() - 1; i >= 0; i--) {
				Object c = codes.get(i);
				if (c != null && (c.toString().equals(code.toString()) || c instanceof Number && code instanceof Number
						&& ((Number) c).doubleValue() == ((Number) code).doubleValue())) {
					break;
				}
			}
		}
		return i;
	}

	/** The display value of code, or code itself if it has none. */
	public Object x_getDispItem(Object code) {
		int i = codeIndex(codeData, code);
		// A code whose index has no display element is returned itself.
		return i >= 0 && i < data.getSize() ? data.getElementAt(i) : code;
	}

	/** While false, selecting an item fires no item or action events. */
	public void setItemChageable(boolean changeable) {
		itemChangeable = changeable;
	}

	/**
	 * Events dropped while itemChangeable is false are not replayed later, so listeners never see
	 * changes made in that window.
	 */
	protected void fireActionEvent() {
		if (itemChangeable) {
			super.fireActionEvent();
		}
	}

	protected void fireItemStateChanged(java.awt.event.ItemEvent e) {
		if (itemChangeable) {
			super.fireItemStateChanged(e);
		}
	}

	/** All display items joined by commas. */
	public String totalItems() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getItemCount(); i++) {
			// Items A, B and C give "A,B,C"; an empty box gives "".
			sb.append(i > 0 ? "," : "").append(getItemAt(i));
		}
		return sb.toString();
	}
}
