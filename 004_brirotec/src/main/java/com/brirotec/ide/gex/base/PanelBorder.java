/*
 * Builds a Swing panel where the user picks border lines (color, style, width) and applies them to
 * the top, bottom, left, right, inner horizontal, inner vertical and diagonal borders. The current
 * line choice lives in setBorder, which the combo boxes edit; the toggle and preset buttons copy
 * it into the per-edge fields BT, BB, BL, BR, BH, BV and BD. redrawDemo then writes those fields
 * onto the four cells of a 2x2 preview sheet and repaints it. Callers seed the edges with
 * setInitBorder, call redrawDemo, and read the result back with getBorderSetting. The small
 * adapter classes at the end only forward Swing events to the panel's handler methods.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.MouseAdapter;
import java.awt.event.ActionListener;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.FreeConstraints;
import com.brirotec.ide.common.swing.FreeLayout;
import com.brirotec.ide.common.swing.LineCellStyleComboBox;
import com.brirotec.ide.gex.control.BrowseControl;
import com.brirotec.ide.gex.control.GexEditor;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PanelBorder extends JPanel {
  FreeLayout fLayout2 = new FreeLayout();
  JPanel jPanel1 = new JPanel();
  FreeLayout fLayout3 = new FreeLayout();
  Border border1;
  TitledBorder titledBorder1;
  ColorComboBox jCBColor = new ColorComboBox();
  LineCellStyleComboBox jCBStyle = new LineCellStyleComboBox();
  LineCellStyleComboBox jCBInputStyle = new LineCellStyleComboBox();
  /**
   * Preset widths offered in the width box; rqInit makes it editable, so getSelectedItem can also
   * return whatever the user typed.
   */
  JComboBox jCBWidth = new JComboBox<Float>(new Float[]{
                                             new Float(0.5),
                                             new Float(0.75), new Float(1),
                                             new Float(1.5), new Float(2), new Float(3),
                                             new Float(4)
  });
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JButton jTBPlus = new JButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_PLUS.gif"));
  JButton jTBNone = new JButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_NONE.gif"));
  JButton jTBRect = new JButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_RECT.gif"));
  JToggleButton jTBT = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_T.gif"));
  JToggleButton jTBB = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_B.gif"));
  JToggleButton jTBL = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_L.gif"));
  JToggleButton jTBR = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_R.gif"));
  JToggleButton jTBH = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_H.gif"));
  JToggleButton jTBV = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_V.gif"));
  JToggleButton jTBD = new JToggleButton(GM.getImageIcon(
      "/com/brirotec/ide/common/resources/B_DIAGONAL.gif"));
  BorderLayout borderLayout1 = new BorderLayout();
  Border border2;
  TitledBorder titledBorder2;
  Border border3;
  TitledBorder titledBorder3;
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel7 = new JLabel();
  /**
   * Holds the 2x2 preview sheet; init reads its cell set through control.gex and styles the four
   * cells in it.
   */
  BrowseControl control = new BrowseControl(2, 2);
  GexEditor editor;
  CalcRowCell rCell;
  CalcColCell cCell;
  CalcNormalCell c1, c2, c3, c4;
  private MessageManager mm = IdeGexMessage.get();
  /**
   * Set while setInitBorder selects an item in jCBInputStyle, so that
   * jCBInputStyle_actionPerformed returns at once and does not overwrite BB.
   */
  private boolean isIniting = false;
  /**
   * rqInit must run before resetLangText, because titledBorder1, titledBorder3 and titledBorder4
   * are created there. Any exception is passed to GM.showException, and the panel can be left
   * partly built.
   */
  public PanelBorder(Context ctx) {
    try {
      editor = new GexEditor(ctx);
      rqInit();
      init();
      resetLangText();
    }
    catch (Exception ex) {
      GM.showException(ex);
    }
  }

  /**
   * Replaces the built-in texts set in rqInit with messages looked up through mm, so the titles
   * and labels follow the message resources.
   */
  private void resetLangText(){
    titledBorder1.setTitle(mm.getMessage("panelborder.titledborder1"));
    titledBorder3.setTitle(mm.getMessage("panelborder.titledborder3"));
    titledBorder4.setTitle(mm.getMessage("panelborder.titledborder4"));

    jLabel3.setText(mm.getMessage("panelborder.color"));
    jLabel4.setText(mm.getMessage("panelborder.style"));
    jLabel5.setText(mm.getMessage("panelborder.bold"));
    jLabel7.setText(mm.getMessage("panelborder.preset"));
  }

  /**
   * Called after rqInit, so the listeners are already attached when refreshSetBorder selects the
   * combo values.
   */
  void init() throws Exception {
    // create text
    CalcCellSet cellSet = control.gex;
    c1 = (CalcNormalCell) cellSet.getCell(1, 1);
    c2 = (CalcNormalCell) cellSet.getCell(1, 2);
    c3 = (CalcNormalCell) cellSet.getCell(2, 1);
    c4 = (CalcNormalCell) cellSet.getCell(2, 2);
    rCell = cellSet.getCalcRowCell(1);
    // Both rows get height 60 and both columns get width 72, so the four preview cells are the
    // same size.
    rCell.setHeight(60);
    rCell = cellSet.getCalcRowCell(2);
    rCell.setHeight(60);
    cCell = (CalcColCell) cellSet.getColCell(1);
    cCell.setWidth(72);
    cCell = (CalcColCell) cellSet.getColCell(2);
    cCell.setWidth(72);
    setCellProperty(c1);
    setCellProperty(c2);
    setCellProperty(c3);
    setCellProperty(c4);
    // set default border status
    setBorder = new BorderDefine();
    setBorder.setStyle((byte) 1);
    refreshSetBorder();

    // The six edge fields all point to one shared BorderDefine object, while BD gets its own
    // object with style 0. Handlers replace these references rather than changing the shared
    // object.
    BT = new BorderDefine();
    BB = BT;
    BL = BT;
    BR = BT;
    BH = BT;
    BV = BT;
    BD = new BorderDefine();
    BD.setStyle((byte) 0);
    // The cell set is given to the editor before the first draw.
    editor.setCellSet(cellSet);
    control.draw();

  }

  /**
   * Gives every preview cell the same alignment, size-18 font and sample text. The font name is
   * set only when GC.LANGUAGE is 0, so in other languages the cells keep their existing font.
   */
  private void setCellProperty(CalcNormalCell c){
    c.setHAlign((byte) 2);
    if (GC.LANGUAGE == 0) {
      c.setFontName(mm.getMessage("panelborder.fontname"));
    }
    c.setFontSize( (short) 18);
    c.setRealValue(mm.getMessage("panelborder.disptext"));
  }


  /**
   * Keys match the field names. The values are the live objects, not copies, and after a preset
   * button several keys can map to one instance. For example, after jTBRect, BT, BB, BL and BR are
   * the same object, so changing one changes all four.
   */
  public HashMap getBorderSetting() {
    HashMap hm = new HashMap();
    hm.put("BT", BT);
    hm.put("BB", BB);
    hm.put("BL", BL);
    hm.put("BR", BR);
    hm.put("BH", BH);
    hm.put("BV", BV);
    hm.put("BD", BD);
    return hm;
  }

  /**
   * The toggle's own selected state is always cleared. Whether a line exists is shown only through
   * its border: raised bevel (BDU) for styles 0 or -11, lowered bevel (BDD) for any other style.
   */
  void setButtonStatus(JToggleButton cb, byte style) {
    cb.setSelected(false);
    if (style == 0
        || style == -11) {
      cb.setBorder(BDU);
    }
    else {
      cb.setBorder(BDD);
    }
  }

  /**
   * A value that is not in a non-editable box leaves that box's selection unchanged. jCBWidth is
   * editable, so any width becomes its selected item.
   */
  private void refreshSetBorder(){
    jCBStyle.setSelectedItem(new Byte(setBorder.getStyle()));
    jCBColor.setSelectedItem(new Integer(setBorder.getColor()));
    jCBWidth.setSelectedItem(new Float(setBorder.getWidth()));
  }

  /**
   * Makes sure only the first visible border passed to setInitBorder seeds the current line
   * setting.
   */
  boolean isSetted = false;

  /**
   * Codes 1 to 6 set T, B, L, R, H and V, and code 10 sets D; any other code only has a chance to
   * seed setBorder. bd is stored by reference. setBorder is a clone, so editing the combos never
   * changes the caller's objects.
   */
  public void setInitBorder(byte border, BorderDefine bd) {
    if (bd.getStyle() != 0 &&
        bd.getStyle() != -11 &&
        !isSetted
        ) {
      isSetted = true;
      setBorder = (BorderDefine)bd.clone(); // the first visible border becomes the current line setting
      refreshSetBorder();
    }
    switch (border) { // BORDER TYPE
      case 1:
        BT = bd;
        break;
      case 2:
        BB = bd;
        // Selecting the bottom border's object style in jCBInputStyle would fire its listener. The
        // flag makes that listener return instead of rebuilding BB.
        isIniting = true;
        jCBInputStyle.setSelectedItem(BB.getObjectStyle());
        isIniting = false;
        break;
      case 3:
        BL = bd;
        break;
      case 4:
        BR = bd;
        break;
      case 5:
        BH = bd;
        break;
      case 6:
        BV = bd;
        break;
      case 10:
        BD = bd;
        break;
    }

  }

  /**
   * Only the six edges T, B, L, R, H and V are drawn here. Each setButtonStatus call updates the
   * matching toggle's bevel before that edge is written onto the cells.
   */
  public void redrawDemo() { // T,B,L,R,H,V
    setButtonStatus(jTBT, BT.getStyle());
    setBorderDefine(c1, BT, (byte) 1);
    setBorderDefine(c2, BT, (byte) 1);

    setButtonStatus(jTBB, BB.getStyle());
    setBorderDefine(c3, BB, (byte) 2);
    setBorderDefine(c4, BB, (byte) 2);

    setButtonStatus(jTBL, BL.getStyle());
    setBorderDefine(c1, BL, (byte) 3);
    setBorderDefine(c3, BL, (byte) 3);

    setButtonStatus(jTBR, BR.getStyle());
    setBorderDefine(c2, BR, (byte) 4);
    setBorderDefine(c4, BR, (byte) 4);

    setButtonStatus(jTBH, BH.getStyle());
    // The inner horizontal line is the bottom edge of c1 and c2 and the top edge of c3 and c4, so
    // these writes never touch the edges set by BT or BB. For example, c1 ends up with BT on top,
    // BL on the left, BH below and BV on the right.
    setBorderDefine(c1, BH, (byte) 2);
    setBorderDefine(c2, BH, (byte) 2);
    setBorderDefine(c3, BH, (byte) 1);
    setBorderDefine(c4, BH, (byte) 1);

    setButtonStatus(jTBV, BV.getStyle());
    // The inner vertical line is the right edge of c1 and c3 and the left edge of c2 and c4.
    setBorderDefine(c1, BV, (byte) 4);
    setBorderDefine(c3, BV, (byte) 4);
    setBorderDefine(c2, BV, (byte) 3);
    setBorderDefine(c4, BV, (byte) 3);

    control.repaint();
  }

  /**
   * Copies style, width and color from bd to one side of the cell. The type codes are 1 for top, 2
   * for bottom, 3 for left and 4 for right.
   */
  private void setBorderDefine(CalcNormalCell cell, BorderDefine bd, byte type) {
    switch (type) {
      case 1: // TOP
        cell.setTBStyle(bd.getStyle());
        cell.setTBWidth(bd.getWidth());
        cell.setTBColor(bd.getColor());
        break;
      case 2:
        cell.setBBStyle(bd.getStyle());
        cell.setBBWidth(bd.getWidth());
        cell.setBBColor(bd.getColor());
        break;
      case 3:
        cell.setLBStyle(bd.getStyle());
        cell.setLBWidth(bd.getWidth());
        cell.setLBColor(bd.getColor());
        break;
      case 4:
        cell.setRBStyle(bd.getStyle());
        cell.setRBWidth(bd.getWidth());
        cell.setRBColor(bd.getColor());
        break;
      // Any other code leaves the cell unchanged.
      default:
        break;
    }

  }

  /**
   * Creates the titled borders, the fixed-position layout and every listener. The Chinese texts
   * here are placeholders that resetLangText replaces. jPanel3, FreeLayout1, BDU and BDD are
   * declared lower in the class, but field initializers run before the constructor body, so they
   * exist by the time this runs.
   */
  private void rqInit() throws Exception {
    // Making the box editable allows widths outside the preset list; jCBWidth_actionPerformed
    // handles typed text that is not a Number.
    jCBWidth.setEditable(true);
    border4 = BorderFactory.createEtchedBorder(Color.white,
                                               new Color(142, 142, 142));
    titledBorder4 = new
        TitledBorder(border4,"单元格下划线风格");
    border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
                               new Color(165, 163, 151));
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
        Color.white, new Color(165, 163, 151)), "线条");
    border2 = BorderFactory.createEtchedBorder(Color.white,
                                               new Color(165, 163, 151));
    titledBorder2 = new
        TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(165, 163, 151)), "");
    border3 = BorderFactory.createEmptyBorder();
    titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(165, 163, 151)), "边框");
    this.setLayout(fLayout2);
    jLabel1.setBorder(titledBorder2);
    jLabel1.setToolTipText("");
    jLabel1.setText("");
    jLabel2.setBorder(titledBorder3);
    jLabel2.setText("");
    jPanel1.setLayout(fLayout3);
    jPanel1.setBorder(titledBorder1);
    jLabel3.setText("颜色");
    jLabel4.setText("风格");
    jLabel5.setText("粗度");
    jTBNone.addActionListener(new PanelBorder_jTBNone_actionAdapter(this));
    jTBRect.addActionListener(new PanelBorder_jTBRect_actionAdapter(this));
    jTBPlus.addActionListener(new PanelBorder_jTBPlus_actionAdapter(this));
    jTBL.addActionListener(new PanelBorder_jTBL_actionAdapter(this));
    jTBV.addActionListener(new PanelBorder_jTBV_actionAdapter(this));
    jTBR.addActionListener(new PanelBorder_jTBR_actionAdapter(this));
    jTBT.addActionListener(new PanelBorder_jTBT_actionAdapter(this));
    jTBH.addActionListener(new PanelBorder_jTBH_actionAdapter(this));
    jTBB.addActionListener(new PanelBorder_jTBB_actionAdapter(this));
    jTBD.addActionListener(new PanelBorder_jTBD_actionAdapter(this));
    jTBL.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBV.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBR.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBT.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBD.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBT.setContentAreaFilled(true);
    jTBH.setBorder(BorderFactory.createRaisedBevelBorder());
    jTBB.setBorder(BorderFactory.createRaisedBevelBorder());
    jLabel7.setText("预置");
    jCBColor.addActionListener(new PanelBorder_jCBColor_actionAdapter(this));
    jCBStyle.addActionListener(new PanelBorder_jCBStyle_actionAdapter(this));
    jCBWidth.addActionListener(new PanelBorder_jCBWidth_actionAdapter(this));
    jCBInputStyle.addActionListener(new PanelBorder_jCBInputStyle_actionAdapter(this));
    jPanel3.setBorder(titledBorder4);
    jPanel3.setLayout(FreeLayout1);
    jPanel1.add(jLabel3, new FreeConstraints(14, 0, -1, -1));
    jPanel1.add(jCBColor, new FreeConstraints(14, 20, 148, -1));
    jPanel1.add(jCBWidth, new FreeConstraints(14, 140, 148, -1));
    jPanel1.add(jLabel5, new FreeConstraints(14, 120, -1, -1));
    jPanel1.add(jCBStyle, new FreeConstraints(14, 80, 148, -1));
    jPanel1.add(jLabel4, new FreeConstraints(14, 60, -1, -1));
    this.add(jPanel3, new FreeConstraints(243, 222, 188, 60));
    jPanel3.add(jCBInputStyle, new FreeConstraints(14, 0, 148, -1));
    this.add(jLabel2, new FreeConstraints(10, 73, 218, 209));
    this.add(jTBRect, new FreeConstraints(108, 43, 30, -1));
    this.add(jTBNone, new FreeConstraints(41, 43, 30, -1));
    this.add(jTBPlus, new FreeConstraints(175, 43, 30, -1));
    this.add(jLabel1, new FreeConstraints(15, 33, 218, 2));
    this.add(jLabel7, new FreeConstraints(16, 14, -1, -1));
    this.add(jTBB, new FreeConstraints(22, 236, 30, 27));
    this.add(jTBT, new FreeConstraints(22, 137, 30, 27));
    this.add(jTBH, new FreeConstraints(22, 187, 30, 27));
    this.add(control, new FreeConstraints(58, 137, 151, 126));
    this.add(jTBL, new FreeConstraints(58, 102, 30, 27));
    this.add(jTBV, new FreeConstraints(119, 102, 30, 27));
    this.add(jTBR, new FreeConstraints(179, 102, 30, 27));
    this.add(jPanel1, new FreeConstraints(243, 7, 188, 210));
    // A mouse release also writes the selected width into setBorder, on top of the action
    // listener.
    jCBWidth.addMouseListener(new PanelBorder_jCBWidth_mouseAdapter(this));
  }

  /**
   * Each edge toggle works the same way: replace the edge through getRealSetBorder, then redraw
   * the whole preview.
   */
  void jTBL_actionPerformed(ActionEvent e) {
    BL = getRealSetBorder(BL);
    redrawDemo();
  }

  void jTBV_actionPerformed(ActionEvent e) {
    BV = getRealSetBorder(BV);
    redrawDemo();
  }

  void jTBR_actionPerformed(ActionEvent e) {
    BR = getRealSetBorder(BR);
    redrawDemo();
  }

  void jTBT_actionPerformed(ActionEvent e) {
    BT = getRealSetBorder(BT);
    redrawDemo();
  }

  void jTBH_actionPerformed(ActionEvent e) {
    BH = getRealSetBorder(BH);
    redrawDemo();
  }

  void jTBB_actionPerformed(ActionEvent e) {
    BB = getRealSetBorder(BB);
    redrawDemo();
  }

  void jTBD_actionPerformed(ActionEvent e) {
    BD = getRealSetBorder(BD);
    redrawDemo();
  }

  /**
   * Acts as an on/off switch for one edge. If the edge is visible (style not 0 or -11) and equals
   * reports it matching setBorder, a fresh default BorderDefine is returned. Otherwise a clone of
   * setBorder is returned. For example, if BL already equals setBorder, the first click clears it
   * and a second click applies a copy again.
   */
  private BorderDefine getRealSetBorder(BorderDefine srcBorder) {
    if (srcBorder.getStyle() != 0
        && srcBorder.getStyle() != -11
        && srcBorder.equals(setBorder)) {
      return new BorderDefine();
    }
    else {
      return (BorderDefine) setBorder.clone();
    }
  }

  /**
   * Gives all six edges one new default object; the diagonal BD keeps its current value.
   */
  void jTBNone_actionPerformed(ActionEvent e) {
    BT = new BorderDefine();
    BB = BT;
    BL = BT;
    BR = BT;
    BH = BT;
    BV = BT;
    redrawDemo();
  }

  /**
   * The four outer edges share a single clone of setBorder, while the inner lines H and V are left
   * unchanged.
   */
  void jTBRect_actionPerformed(ActionEvent e) {
    BT = (BorderDefine)setBorder.clone();
    BB = BT;
    BL = BT;
    BR = BT;
    redrawDemo();
  }

  /**
   * Only the inner lines change; both point to one clone of setBorder.
   */
  void jTBPlus_actionPerformed(ActionEvent e) {
    BH = (BorderDefine)setBorder.clone();
    BV = BH;
    redrawDemo();
  }

  /**
   * The combo handlers edit only setBorder. Edges already applied keep their values until a button
   * copies setBorder onto them again.
   */
  void jCBColor_actionPerformed(ActionEvent e) {
    setBorder.setColor(jCBColor.getColor());
  }

  void jCBStyle_actionPerformed(ActionEvent e) {
    setBorder.setStyle(((Number)jCBStyle.getSelectedItem()).byteValue());
  }

  /**
   * If the typed value is not a Number, the cast throws. The box is then reset to 0.75 and that
   * width is used. For example, typing text results in a width of 0.75 and 0.75 shown in the box.
   */
  void jCBWidth_actionPerformed(ActionEvent e) {
    Number num = new Float(0.75f);
    try{
      num = (Number)jCBWidth.getSelectedItem();
    }catch(Exception x){
      jCBWidth.setSelectedItem(num);
    }
    setBorder.setWidth(num.floatValue());
  }

  int m_option = -1;
  /**
   * BDU marks an edge with no line and BDD an edge with a line; setButtonStatus switches between
   * them.
   */
  Border BDU = BorderFactory.createRaisedBevelBorder();
  Border BDD = BorderFactory.createLoweredBevelBorder();
  /**
   * The line currently chosen in the combo boxes; each button press copies it onto edges through
   * clone.
   */
  BorderDefine setBorder;
  BorderDefine BT;
  BorderDefine BB;
  BorderDefine BL;
  BorderDefine BR;
  BorderDefine BH;
  BorderDefine BV;
  BorderDefine BD;

  int colorEgg = 0;
  JPanel jPanel3 = new JPanel();
  Border border4;
  TitledBorder titledBorder4;
  FreeLayout FreeLayout1 = new FreeLayout();

  /**
   * BB takes its color and width from setBorder but its style from jCBInputStyle. The style is
   * swapped in only for the clone and then restored, so setBorder's own style is left unchanged.
   * For example, with setBorder at style 1 and the input box at style 5, BB gets style 5 and
   * setBorder goes back to 1.
   */
  void jCBInputStyle_actionPerformed(ActionEvent e) {
    if(isIniting)
      return;
    byte oldStyle = setBorder.getStyle();
    setBorder.setStyle(((Number)jCBInputStyle.getSelectedItem()).byteValue());
    BB = (BorderDefine)setBorder.clone();
    redrawDemo();
    setBorder.setStyle(oldStyle);
  }

  /**
   * Reads the selection directly, so unlike the action handler it has no fallback for text that is
   * not a Number.
   */
  void jCBWidth_mouseReleased(MouseEvent e) {
    setBorder.setWidth( ( (Number) jCBWidth.getSelectedItem()).floatValue());
  }

}

/**
 * Forwards color-box selections to the panel; each adapter below only keeps its panel and calls
 * one handler.
 */
class PanelBorder_jCBColor_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jCBColor_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBColor_actionPerformed(e);
	}
}

class PanelBorder_jCBInputStyle_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jCBInputStyle_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBInputStyle_actionPerformed(e);
	}
}

class PanelBorder_jCBStyle_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jCBStyle_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBStyle_actionPerformed(e);
	}
}

class PanelBorder_jCBWidth_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jCBWidth_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBWidth_actionPerformed(e);
	}
}

/**
 * Extends MouseAdapter so only mouseReleased needs overriding; other mouse events do nothing.
 */
class PanelBorder_jCBWidth_mouseAdapter extends MouseAdapter {
	private PanelBorder adaptee;

	PanelBorder_jCBWidth_mouseAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseReleased(MouseEvent e) {
		adaptee.jCBWidth_mouseReleased(e);
	}
}

class PanelBorder_jTBB_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBB_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBB_actionPerformed(e);
	}
}

class PanelBorder_jTBD_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBD_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBD_actionPerformed(e);
	}
}

class PanelBorder_jTBH_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBH_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBH_actionPerformed(e);
	}
}

class PanelBorder_jTBL_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBL_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBL_actionPerformed(e);
	}
}

/**
 * The preset buttons, such as None here and Rect and Plus below, forward clicks the same way as
 * the edge toggles.
 */
class PanelBorder_jTBNone_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBNone_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBNone_actionPerformed(e);
	}
}

class PanelBorder_jTBPlus_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBPlus_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBPlus_actionPerformed(e);
	}
}

class PanelBorder_jTBR_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBR_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBR_actionPerformed(e);
	}
}

class PanelBorder_jTBRect_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBRect_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBRect_actionPerformed(e);
	}
}

/**
 * Forwards the top-edge toggle; the T, V, L, H, B, R and D adapters differ only in the handler
 * they call.
 */
class PanelBorder_jTBT_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBT_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBT_actionPerformed(e);
	}
}

class PanelBorder_jTBV_actionAdapter implements ActionListener {
	private PanelBorder adaptee;

	PanelBorder_jTBV_actionAdapter(PanelBorder adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jTBV_actionPerformed(e);
	}
}
