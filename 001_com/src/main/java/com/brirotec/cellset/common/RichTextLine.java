/*
 * Groups rich text runs into one line, tracking the largest line height and text height among them
 * and whether any run is a subscript or superscript. Callers add runs, set the line's top with
 * setBaseY, then ask for each run's draw position. The x position comes from the run itself; y is
 * derived from baseY, the line's heights and the run's own offset.
 */
package com.brirotec.cellset.common;

import java.util.ArrayList;

public class RichTextLine {

  private ArrayList elements = null;

  public boolean hasSubScript = false;
  public boolean hasSuperScript = false;

  public int baseY;
  public int height;
  public int textHeight;

  public RichTextLine() {
  }
  
  /**
   * Keeps the given list itself; height and textHeight stay 0 because only addRichTextElement
   * raises them.
   */
  public RichTextLine(ArrayList as, boolean hasSubScript, boolean hasSuperScript) {
	  elements = as;
	  this.hasSubScript = hasSubScript;
	  this.hasSuperScript = hasSuperScript;
  }

  public void addRichTextElement (RichTextElement es) {
    if (es == null) return;

    if (elements == null) {
      elements = new ArrayList();
    }

    elements.add(es);

    if (!hasSubScript && es.scriptType == RichTextUtil.RICH_SCRIPT_SUB) {
      hasSubScript = true;
    }
    if (!hasSuperScript && es.scriptType == RichTextUtil.RICH_SCRIPT_SUPER) {
      hasSuperScript = true;
    }

    // height and textHeight only grow, each ending as the maximum over the runs added so far.
    int tmpHeight = lineHeightOf(es);
    height = (tmpHeight > height) ? tmpHeight : height;

    tmpHeight = textHeightOf(es);
    textHeight = (tmpHeight > textHeight) ? tmpHeight : textHeight;
  }

  /**
   * Adds RICH_SCRIPT_RISE once if any superscript is present and once more if any subscript is
   * present.
   */
  public int getLineHeight() {
    int lh = height;
    if (hasSuperScript) lh += RichTextUtil.RICH_SCRIPT_RISE;
    if (hasSubScript) lh += RichTextUtil.RICH_SCRIPT_RISE;
    return lh;
  }

  private int lineHeightOf(RichTextElement es) {
    if (es == null) return 0;
    return  es.getLineHeight();
  }

  private int textHeightOf(RichTextElement es) {
    if (es == null) return 0;
    return  es.getTextHeight();
  }

  public int count () {
    if (elements == null) return 0;
    else return elements.size();
  }

  /**
   * An index at or past the end yields null; a negative index reaches ArrayList.get and throws.
   */
  public RichTextElement getElement (int i) {
    RichTextElement es = null;
    if (elements != null && elements.size() > i) {
      es = (RichTextElement) elements.get(i);
    }
    return es;
  }

  public int getElementX (int i) {
    RichTextElement es = null;
    if (elements != null && elements.size() > i) {
      es = (RichTextElement) elements.get(i);
    }
    return getElementX(es);
  }

  public int getElementY (int i) {
    RichTextElement es = null;
    if (elements != null && elements.size() > i) {
      es = (RichTextElement) elements.get(i);
    }
    return getElementY(es);
  }

  public int getElementX (RichTextElement es) {
    if (es == null) return 0;
    return es.getDrawX();
  }

  /**
   * Starts at the line's bottom, lifts by half the gap between height and textHeight and by
   * RICH_SCRIPT_RISE when a subscript is present, then subtracts the run's offset. Example: baseY
   * 100, height 30, textHeight 27, no scripts: 130 minus 1 gives 129 for a normal run.
   */
  public int getElementY (RichTextElement es) {
    int y = baseY + getLineHeight();
    if(textHeight < height) {
      y -= (height - textHeight)/2;
    }
    if (hasSubScript) {
      y -= RichTextUtil.RICH_SCRIPT_RISE;
    }

    // A null run returns getLineHeight alone, without baseY added.
    if (es == null) return getLineHeight();
    return y - es.getDrawY();
  }

  protected void setBaseY(int y) {
    baseY = y;
  }
}
