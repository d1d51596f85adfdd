/*
 * A GexControl with no top, left or bottom panel, since each of those factories returns null. It
 * shows only a content panel built over gex, with itself as the owner.
 */
package com.brirotec.ide.gex.control;

import javax.swing.JPanel;

public class BrowseControl extends GexControl {
	public BrowseControl(int row, int col) {
		super(row, col);
	}

	@Override
	JPanel createBottomPanel() {
		return null;
	}

	@Override
	JPanel createLeftPanel() {
		return null;
	}

	@Override
	JPanel createTopPanel() {
		return null;
	}

	@Override
	ContentPanel createContentPanel() {
		ContentPanel contentPanel = new ContentPanel(gex, 1, 2, 1, 2, true, true, this, false,
				null, null, null, 1, true);
		return contentPanel;
	}
}
