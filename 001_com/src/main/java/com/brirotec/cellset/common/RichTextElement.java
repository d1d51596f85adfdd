/*
 * Describes one run of rich text with its font settings, script type and line spacing, and works
 * out how it is placed within a line. The vertical offset is fixed at construction from the script
 * type, the horizontal position is set later through setDrawX, and getDrawSize scales the font for
 * sub- and superscript. RichTextLine collects these runs and reads their heights and offsets.
 */
package com.brirotec.cellset.common;

public class RichTextElement {

  public int fontColor = 0;
  public boolean isBold = false;
  public boolean isItalic = false;
  public boolean isUnderline = false;
  public short fontSize = -1;
  public String fontName = null;
  public byte scriptType = RichTextUtil.RICH_SCRIPT_NORMAL;
  public boolean breakLine = false;
  public int lineHeight = 0;
  public byte multi = RichTextUtil.RICH_PARA_NONE;
  public String text = null;

  private int drawX;

  private int drawY;


  public RichTextElement(String text, String fontName, short fontSize, int fontColor,
                         boolean isBold, boolean isItalic, boolean isUnderline,
                         byte scriptType, boolean breakLine, int lineHeight, byte multi) {
    this.text = text;
    this.fontName = fontName;
    this.fontSize = fontSize;
    this.fontColor = fontColor;
    this.isBold = isBold;
    this.isItalic = isItalic;
    this.isUnderline = isUnderline;
    this.scriptType = scriptType;
    this.breakLine = breakLine;
    this.lineHeight = lineHeight;
    this.multi = multi;

    // The offset is computed once from scriptType and fontSize; changing those public fields later
    // does not update it. Normal text keeps 0.
    if (scriptType == RichTextUtil.RICH_SCRIPT_SUB) {
      drawY = -RichTextUtil.RICH_SCRIPT_RISE;
    }
    else if (scriptType == RichTextUtil.RICH_SCRIPT_SUPER) {
      drawY = (int)(fontSize * (1 - RichTextUtil.RICH_SCRIPT_ZOOM) + RichTextUtil.RICH_SCRIPT_RISE);
    }
  }

  /**
   * Same as the full constructor with breakLine set to false.
   */
  public RichTextElement(String text, String fontName, short fontSize, int fontColor,
                         boolean isBold, boolean isItalic, boolean isUnderline,
                         byte scriptType, int lineHeight, byte multi) {
    this(text, fontName, fontSize, fontColor, isBold, isItalic, isUnderline, scriptType, false,
         lineHeight, multi);
  }

  protected int getDrawX() {
    return drawX;
  }

  protected int getDrawY() {
    return drawY;
  }

  public short getDrawSize() {
    if (scriptType != RichTextUtil.RICH_SCRIPT_NORMAL) {
      return (short)(fontSize * RichTextUtil.RICH_SCRIPT_ZOOM);
    }
    else return fontSize;
  }

  protected void setDrawX(int x) {
    this.drawX = x;
  }


  /**
   * Text height is fontSize times 1.35, truncated. Under RICH_PARA_SETMUL lineHeight is a
   * percentage of fontSize. Example: fontSize 20 gives 27; lineHeight 150 as a percentage gives
   * 30, which is used; a lineHeight of 0 or any result below 27 falls back to 27.
   */
  protected int getLineHeight() {
    int lh = getTextHeight();
    int rlh = this.lineHeight;
    if (multi == RichTextUtil.RICH_PARA_SETMUL) rlh = rlh * fontSize / 100;

    return (rlh == 0 || rlh < lh) ? lh : rlh;
  }

  protected int getTextHeight() {
    return (int)(fontSize * 1.35);
  }
}
