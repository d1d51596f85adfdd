/*
 * Wraps one object for drag and drop or clipboard use, offering it both as the object itself and
 * as text.
 */
package com.brirotec.ide.common.control;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Drags an object within this program (also offered as its text). */
public class TransferableObject implements Transferable {
	/**
	 * javaJVMLocalObjectMimeType makes this flavor usable only within the same JVM; a receiver
	 * elsewhere can take the text flavor.
	 */
	public static final DataFlavor OBJECT_FLAVOR = new DataFlavor(Object.class, DataFlavor.javaJVMLocalObjectMimeType);
	private Object data;

	public TransferableObject(Object data) {
		this.data = data;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { OBJECT_FLAVOR, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return OBJECT_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (OBJECT_FLAVOR.equals(flavor)) {
			return data;
		}
		// Arrays join their elements with commas, e.g. {1, "a", null} gives "1,a,null"; other data
		// uses String.valueOf, so null data gives "null".
		if (DataFlavor.stringFlavor.equals(flavor))
			return data instanceof Object[] ? String.join(",",
					java.util.Arrays.stream((Object[]) data).map(String::valueOf).toArray(String[]::new)) :
					String.valueOf(data);
		throw new UnsupportedFlavorException(flavor);
	}
}
