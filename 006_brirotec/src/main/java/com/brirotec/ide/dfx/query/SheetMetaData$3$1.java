/*
 * The action behind the tree popup's save item: it calls savePerfect on the sheet that owns the
 * tree.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SheetMetaData$3$1 implements ActionListener {

	final SheetMetaData$3 tree;

	public void actionPerformed(ActionEvent e) {
		tree.owner.savePerfect();
	}

	SheetMetaData$3$1(SheetMetaData$3 tree) {
		this.tree = tree;
	}
}
