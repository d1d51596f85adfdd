/*
 * Names toolbar tools both by string id and by separate short codes, and looks up a tool's icon
 * among the package resources. The string ids and short codes are independent constants that
 * nothing here maps to each other. Several codes, such as the border and font ones, have no string
 * id of the same name.
 */
package com.brirotec.ide.dfx.query.common;

import javax.swing.ImageIcon;


public class GCToolBar {
  /**
   * Most string ids equal their own lowercase name, while the toolbar and border ids keep mixed
   * case, which getImageIcon lowercases.
   */
  public final static String TP_ToolBar = "TP_ToolBar";

  public final static String BOLD = "bold";

  public final static String CENTER = "center";

  public final static String EQUAL = "equal";

  public final static String ITALIC = "italic";

  public final static String LEFT = "left";

  public final static String RIGHT = "right";

  public final static String BOTH = "both";

  public final static String UNDERLINE = "underline";

  public final static String MERGE = "merge";

  public final static String BRUSH = "brush";

  public final static String B_Border = "B_Border";

  public final static String B_Width = "B_Width";

  public final static String B_Color = "B_Color";

  public final static String B_Style = "B_Style";

  public final static short iTP_ToolBar = 2000;

  public final static short iBOLD = 2005;

  public final static short iCENTER = 2010;

  public final static short iEQUAL = 2015;

  public final static short iITALIC = 2020;

  public final static short iLEFT = 2025;

  public final static short iRIGHT = 2030;

  public final static short iBOTH = 2033;

  public final static short iUNDERLINE = 2035;

  public final static short iMERGE = 2040;

  public final static short iBRUSH = 2050;

  public final static short iBRUSH_MULTI = 2051;

  public final static short iBORDER_COLOR = 2060;

  public final static short iBORDER_STYLE = 2061;

  public final static short iBORDER_WIDTH = 2062;

  public final static short iBORDER_SETTING = 2063;

  public final static short iFONT_NAME = 2070;

  public final static short iFONT_SIZE = 2071;

  public final static short iFONT_FORE_COLOR = 2072;

  public final static short iFONT_BACK_COLOR = 2073;

  /**
   * Builds the path from the lowercased id: BOLD gives .../resources/t_bold.gif and B_Border gives
   * t_b_border.gif. A null id throws NullPointerException before GM is called.
   */
  public static ImageIcon getImageIcon(String toolId) {
    String path = "/com/brirotec/ide/dfx/query/common/resources/t_" +
        toolId.toLowerCase() + ".gif";
    return GM.getImageIcon(path);
  }


}
