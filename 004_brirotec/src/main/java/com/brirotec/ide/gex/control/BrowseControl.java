/*
 * A GexControl variant that supplies no corner, column header or row header panel, so its only
 * view is a ContentPanel built over gex with fixed arguments.
 */
package com.brirotec.ide.gex.control;

import javax.swing.JPanel;

//让本单元不可编辑
public class BrowseControl
    extends GexControl {

  public BrowseControl(int rowCount, int colCount) {
    super(rowCount, colCount);
  }

  JPanel createCorner() {
    return null;
  }

  JPanel createColHeaderView() {
    return null;
  }

  JPanel createRowHeaderView() {
    return null;
  }

  ContentPanel createContentView() {
    return new ContentPanel(gex, 1, 2, 1, 2, true, true, this, false, null, null, null, 1, true);
  }

}
