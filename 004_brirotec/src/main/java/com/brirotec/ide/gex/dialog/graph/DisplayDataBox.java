/*
 * A combo box offering how chart data labels are shown, plus static helpers that map each display
 * text to a byte code and back. The codes are none 1, value 2, percent 3, title 4, name plus value
 * 5 and name plus percent 6; unknown text or codes fall back to none. The codes do not follow list
 * positions, so name plus value sits at index 2 but has code 5. setWithPercent adds or removes the
 * two percentage entries at the end of the list.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.common.MessageManager;

import javax.swing.JComboBox;

/**
 * 图表设置--显示方式--显示数据的选择器
 * 
 */

public class DisplayDataBox extends JComboBox {
	private static MessageManager mm = IdeGraphMessage.get();
	private static String[] items = new String[5];
	private static String none = mm.getMessage("dispdata.1");
	private static String value = mm.getMessage("dispdata.2");
	private static String namevalue = mm.getMessage("dispdata.namevalue");
	private static String percent = mm.getMessage("dispdata.3");
	private static String namepercent = mm.getMessage("dispdata.namepercent");
	private static String title;
	static {
		items[0] = none;
		items[1] = value;
		items[2] = namevalue;
		items[3] = percent;
		items[4] = namepercent;
	}

	public DisplayDataBox() {
		super(items);
	}

	/**
	 * Compares the last item by reference with the shared static string, so repeated calls with
	 * the same flag change nothing. false removes both percentage entries and leaves three items;
	 * true adds them back.
	 */
	public void setWithPercent(boolean withPercent) {
		if (withPercent) {
			Object last = getItemAt(getItemCount() - 1);
			if (last != namepercent) {
				addItem(percent);
				addItem(namepercent);
			}
		} else {
			Object last = getItemAt(getItemCount() - 1);
			if (last == namepercent) {
				removeItem(namepercent);
				removeItem(percent);
			}
		}
	}

	public static byte dispToValue(String disp) {
		if (disp.equals(none)) {
			return 1;
		} else if (disp.equals(value)) {
			return 2;
		} else if (disp.equals(namevalue)) {
			return 5;
		} else if (disp.equals(percent)) {
			return 3;
		} else if (disp.equals(namepercent)) {
			return 6;
		} else if (disp.equals(title)) {
			return 4;
		}
		return 1;
	}

	public static String valueToDisp(byte val) {
		switch (val) {
		case 1:
			return none;
		case 2:
			return value;
		case 3:
			return percent;
		case 4:
			return title;
		case 5:
			return namevalue;
		case 6:
			return namepercent;
		default:
			return none;
		}
	}
}
