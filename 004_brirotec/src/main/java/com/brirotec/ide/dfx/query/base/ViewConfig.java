/*
 * Serializable holder of a file name with table and dimension views. getView searches, by name,
 * the array that the type selects.
 */
package com.brirotec.ide.dfx.query.base;

import java.io.Serializable;

/** The structure-view layout of one .glmd file: its table and dimension boxes. */
public class ViewConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fileName;
	private View[] tableViews, dimViews;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public View[] getTableViews() { return tableViews; }
	public void setTableViews(View[] v) { tableViews = v; }
	public View[] getDimViews() { return dimViews; }
	public void setDimViews(View[] v) { dimViews = v; }

	/** The box of name and type, or null. */
	public View getView(String name, byte type) {
		// Only type 1 selects table views; any other type searches the dimension views.
		View[] vs = type == 1 ? tableViews : dimViews;
		if (vs != null) {
			for (View v : vs) {
				// Null entries are skipped, and the first view with an equal name wins.
				if (v != null && v.name.equals(name)) {
					return v;
				}
			}
		}
		return null;
	}
}
