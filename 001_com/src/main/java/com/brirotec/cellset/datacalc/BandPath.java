/*
 * A linked chain: each node names a BandStruct and points to the next, deeper node, and the chain
 * ends where sub is null.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.common.RQException;
import com.brirotec.resources.ReportMessage;

// 从外层数据区到内层数据区的一条路径
class BandPath {
	BandStruct bs;
	BandPath sub;

	void checkMainCell() {
		checkMainCell(true);
	}

	// 路径上的数据区都要有主格，checkLeaf为false时不检查最内层
	void checkMainCell(boolean checkLeaf) {
		for (BandPath p = this; p != null; p = p.sub) {
			// For a chain outer, middle, leaf where only the leaf lacks a main cell,
			// checkMainCell(false) passes and checkMainCell() throws.
			if (p.bs.mainCell == null && (checkLeaf || p.sub != null)) {
				throw new RQException(ReportMessage.get().getMessage("dc.needMainCell"));
			}
		}
	}
}
