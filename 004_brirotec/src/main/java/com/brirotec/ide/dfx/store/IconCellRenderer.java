/*
 * Adds nothing to ImageCellRenderer.
 */
package com.brirotec.ide.dfx.store;

/** The icon renderer under the name the partition table uses. */
public class IconCellRenderer extends ImageCellRenderer {
	private static final long serialVersionUID = 1L;
}
