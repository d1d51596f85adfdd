/*
 * Paints a calculated cell grid as a Swing panel and hosts an in-place editor for the active cell.
 * paint works out the first visible row and column from the current view rect, draws the body
 * cells, then the frozen header column, header row and their corner over them. It then draws
 * deferred overflow text and borders, the copy frame, the selection frame, the page line and
 * graphs. While drawing, drawCell records each cell's pixel rectangle in cellX, cellY, cellW and
 * cellH; the editor sizing, the selection and copy frames and mouse forwarding later read those
 * arrays. initEditor shows, refits or hides either a text area or a combo box for the active cell,
 * and submitEditor hands edited values back to the GexControl. The preventChange flag stops the
 * editor's document listener from echoing programmatic text changes. rowHeightBuffer caches the
 * top pixel of every 10000th row so that scrolling far down does not sum every row height.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.app.common.AppUtil;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.IStyleCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.cellset.graph.StatisticGraph;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.BorderStyle;
import com.brirotec.ide.common.control.CellBorder;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.util.Variant;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.awt.print.PageFormat;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Besides painting, the panel serves as its own InputMethodRequests with fixed empty answers, so
 * text from an input method reaches the cell editor only through inputMethodTextChanged.
 */
public class ContentPanel extends JPanel implements InputMethodListener,
    InputMethodRequests {
  private static final long serialVersionUID = 1L;
  /**
   * XOR partner colour for the selected-cell fill in drawCell; since XOR is its own inverse,
   * painting the same fill twice restores the original pixels.
   */
  private static Color XOR_COLOR = new Color(51, 0, 51);

  CalcCellSet cellSet;
  CellSetParser parser; // 报表单元格相关内容的解析器
  /**
   * getPreferredSize clamps endRow and endCol to the parser's counts, and paint in design mode
   * resets all four to the whole grid; paint also overwrites startRow from the 10000-row cache.
   */
  int startRow, endRow, startCol, endCol; // 绘制区域的起始行号、列号以及结束行号、列号
  boolean isEditing; // 是否为设计模式，之所以用该属性是为了和普通报表分别对待
  boolean onlyDrawCellInWin; // 是否只绘制显示在视口中的单元格
  boolean editable; // 是否允许编辑（在编辑界面中使用）
  JScrollPane jsp;
  GexControl control;
  /**
   * Indexed [row][col] from 1, sized one larger than the grid in each dimension; drawCell writes
   * an entry only for cells it actually draws, so entries for cells not drawn in the last paint
   * keep older values.
   */
  int cellX[][], cellY[][], cellW[][], cellH[][]; // 保存各单元格显示的像素区域
  private JComboBoxEx comboEditor; // 编辑控件
  private JTextArea multiEditor;
  /**
   * Points at multiEditor or comboEditor, chosen by initEditor from whether the active cell has a
   * code table; it stays null until the first initEditor and is never set when the panel is not
   * editable.
   */
  public JComponent editor;
  private JScrollPane spTextEditor;
  private JPanel panelCombo;

  /**
   * Holds COMBO_EDITOR or MULTI_EDITOR once initEditor has chosen an editor, and 0 before that;
   * getEditorBounds uses it to pick the inset of the editor box.
   */
  int editorType;

  public int rememberedRow = 0;
  public int rememberedCol = 0;

  /**
   * Picks which view rect paint reads when onlyDrawCellInWin is set: 1 takes the main viewport, 2
   * the column header and 3 the row header.
   */
  private int location = 1;

  public int drawStartRow, drawStartCol, drawEndRow, drawEndCol; // 实际绘制的起止行号、列号
  /**
   * Rebuilt on each paint that has frozen header rows; slot n holds the row whose content was
   * drawn in header row n, which may differ from n when the header follows the scrolled band.
   */
  public int[] headerRows; // 表头的第N行实际绘制的行号

  /**
   * 表头行的行号比较特殊，当存在可循环内容时，可能依赖于其上的某些表头行(即前面的某些行)的具体值
   * 我们用youngBrotherHeaderRowMap来记住当前绘制的行是受哪些行影响的
   */
  private Map youngBrotherHeaderRowMap = new java.util.HashMap();

  /**
   * Values for editorType.
   */
  public final static int COMBO_EDITOR = 1;
  public final static int MULTI_EDITOR = 2;

  /**
   * paint switches the copy-source frame between bs1 and bs2 on each repaint, so consecutive
   * frames use dash lengths 4 and 5 and the dashes appear to move.
   */
  public static BasicStroke bs1 = new BasicStroke(2, BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_MITER, 1.0f, new float[]{4}, 0.0f);
  public static BasicStroke bs2 = new BasicStroke(2, BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_MITER, 1.0f, new float[]{5}, 0.0f);
  /**
   * One-pixel solid stroke for the active graph's handles and the drag rectangle.
   */
  public static BasicStroke bs3 = new BasicStroke(1);

  /**
   * The dash stroke used for the last copy frame; null until a copy area first exists.
   */
  BasicStroke bs = null;
  /**
   * Dotted stroke with 2-pixel dashes and gaps, used for the page boundary lines in design mode.
   */
  BasicStroke bsPage = new BasicStroke(0.75f, BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_MITER, 1.0f, new float[]{2, 2}, 0.0f);
  /**
   * paint replaces this with the print setup's page format whenever the cell set has one.
   */
  PageFormat defaultPageFormat = new PageFormat();

  /**
   * Kept in unscaled coordinates; drawGraphs multiplies by control.scale, subtracts the paint
   * offsets and draws it only when width plus height is positive.
   */
  private Rectangle dragRectangle = new Rectangle();

  /**
   * Entry i holds the y at which row 10000*(i+1) starts, counted from 0; with 25000 rows of 20
   * pixels the buffer is [199980, 399980].
   */
  public IntArrayList rowHeightBuffer = new IntArrayList();

  /**
   * Returns at once for grids under 10000 rows without clearing the buffer. Otherwise it sums row
   * heights from the top and records the running total just before adding each multiple of 10000,
   * so each entry excludes that row's own height.
   */
  public void resetRow10000Height() {
    int endRow = cellSet.getRowCount();
    if (endRow < 10000) {
      return;
    }
    int y = 0;
    rowHeightBuffer.clear();
    for (int row = 1; row <= endRow; row++) {
      if (row % 10000 == 0) {
        rowHeightBuffer.addInt(y);
      }
      y += parser.getRowHeight(control, row);
    }
  }

  /**
   * 构造函数
   */
  public ContentPanel(CalcCellSet cellSet, int startRow, int endRow,
      int startCol, int endCol, boolean isEditing, boolean onlyDrawCellInWin,
      JScrollPane jsp, boolean editable, JApplet applet, String appmap,
      Color mouseOnLinkColor, int location, boolean isMainPanel) {
    // Delegates to the full constructor with isCube set to false.
    this(cellSet, startRow, endRow, startCol, endCol, isEditing,
        onlyDrawCellInWin, jsp, editable, applet, appmap, mouseOnLinkColor,
        location, isMainPanel, false/*isCube*/);
  }

  /**
   * A negative width or height is ignored and the previous rectangle is kept; zero sizes are
   * stored, and drawGraphs then draws nothing when both are zero.
   */
  public void setDragRectangle(int x, int y, int w, int h) {
    if (w < 0 || h < 0) {
      return;
    }
    dragRectangle.setBounds(x, y, w, h);
  }

  /**
   * 获取拖拽矩形
   * @return
   */
  public Rectangle getDragRectangle() {
    return dragRectangle;
  }

  /**
   * 为报表生成面板
   */
  public ContentPanel(CalcCellSet cellSet, int startRow, int endRow,
      int startCol, int endCol, boolean isEditing, boolean onlyDrawCellInWin,
      JScrollPane jsp, boolean editable, JApplet applet, String appmap,
      Color mouseOnLinkColor, int location, boolean isMainPanel, boolean isCube) {
    // The parser is built over the same cell set and answers every size, style and text query made
    // during painting and editing.
    this.cellSet = cellSet;
    parser = new CellSetParser(cellSet);
    this.startRow = startRow;
    this.endRow = endRow;
    this.startCol = startCol;
    this.endCol = endCol;
    this.isEditing = isEditing; // 是否为设计模式
    this.onlyDrawCellInWin = onlyDrawCellInWin; // 是否为只绘出可视内容
    this.jsp = jsp;

    // control is set only when the scroll pane is a GexControl; matchHomoCell, initEditor and
    // submitEditor check for a null control before editing.
    if (jsp instanceof GexControl) {
      this.control = (GexControl) jsp;
    }
    setDoubleBuffered(true);
    this.editable = editable;
    this.location = location;

    // One extra row and column so that arrays can be indexed directly by 1-based row and column
    // numbers.
    int rows = parser.getRowCount() + 1;
    int cols = parser.getColCount() + 1;

    // Simple scroll mode repaints the whole visible area on each scroll instead of copying pixels;
    // paint draws frozen headers and offsets relative to the current view rect, so copied pixels
    // would sit in the wrong place.
    jsp.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);

    // 定左上角为1,1
    cellX = new int[rows][cols];
    cellW = new int[rows][cols];
    cellY = new int[rows][cols];
    cellH = new int[rows][cols];

    // No layout manager, so the editor containers appear only where initEditor places them with
    // setBounds.
    this.setLayout(null);

    // The editors and their containers are created only for an editable panel; otherwise
    // comboEditor, multiEditor, spTextEditor and panelCombo stay null.
    if (editable) {
      comboEditor = new JComboBoxEx();
      panelCombo = new JPanel(new BorderLayout());
      panelCombo.add(comboEditor);
      ComboBoxEditor cbe = comboEditor.getEditor(); // 获得编辑器

      comboEditor.setVisible(false);
      panelCombo.setVisible(false);

      comboEditor.setEditable(true);
      comboEditor.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      multiEditor = new JTextArea();
      multiEditor.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      GM.initTextEditor(multiEditor);
      // Auto-completion from sibling rows runs after each key release in the text editor.
      multiEditor.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
          matchHomoCell(e, multiEditor);
        }
      });
      // Each document change copies the text into the toolbar property field and grows the editor
      // box; while preventChange is true, all three callbacks return at once so programmatic
      // setText calls do neither.
      multiEditor.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
          if (preventChange) {
            return;
          }
          GVGex.toolBarProperty.setTextEditorText(multiEditor.getText());
          resetEditorBounds();
        }

        public void removeUpdate(DocumentEvent e) {
          if (preventChange) {
            return;
          }
          GVGex.toolBarProperty.setTextEditorText(multiEditor.getText());
          resetEditorBounds();
        }

        public void changedUpdate(DocumentEvent e) {
          if (preventChange) {
            return;
          }
          GVGex.toolBarProperty.setTextEditorText(multiEditor.getText());
          resetEditorBounds();
        }
      });

      // The text area sits in a scroll pane with both scrollbars disabled; this pane is what
      // resetEditorBounds enlarges as the text grows.
      spTextEditor = new JScrollPane(multiEditor);
      spTextEditor.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      spTextEditor.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
      this.add(spTextEditor);

      spTextEditor.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      panelCombo.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      this.add(panelCombo);

      // Outside design mode only a ShowEditorListener is added to the panel; design mode adds
      // input-method support and the editing key and mouse listeners on both editors instead.
      if (!isEditing) {
        this.addMouseListener(new ShowEditorListener(this));
      }
      else { // 是设计模式的话，添加编辑监听器
        this.enableInputMethods(true);
        this.addInputMethodListener(this);

        CellEditingListener listener = new CellEditingListener(control, this);
        comboEditor.addKeyListener(listener);
        cbe.getEditorComponent().addKeyListener(listener);
        multiEditor.addKeyListener(listener);

        EditorRightClicked erc = new EditorRightClicked(control);
        comboEditor.addMouseListener(erc);
        cbe.getEditorComponent().addMouseListener(erc);
        multiEditor.addMouseListener(erc);

        // A double click inside either editor is forwarded to every mouse listener of the panel,
        // so it acts like a double click on the cell; the event keeps the editor as its source.
        MouseAdapter ma = new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
              MouseListener[] ml = ContentPanel.this.getMouseListeners();
              if (ml != null) {
                for (int i = 0; i < ml.length; i++) {
                  ml[i].mouseClicked(e);
                }
              }
            }
          }
        };
        // The custom UI receives the same three listeners so that the combo's arrow button reacts
        // like the rest of the editor.
        GexComboBoxUI comboUI = new GexComboBoxUI(comboEditor);
        comboUI.setConfig(listener, erc, ma);
        comboEditor.setUI(comboUI);
        comboEditor.addMouseListener(ma);
        cbe.getEditorComponent().addMouseListener(ma);
        multiEditor.addMouseListener(ma);
      }
    }
  }

  /**
   * Set true around programmatic text updates so the document listener neither pushes the text to
   * the toolbar nor resizes the editor; each setter resets it to false afterwards.
   */
  private boolean preventChange = false;

  /**
   * Only the parser is rebuilt here; the position arrays keep their size until paint sees
   * different row or column counts and reallocates them.
   */
  public void setCellSet(CalcCellSet newCellSet) {
    cellSet = newCellSet;
    parser = new CellSetParser(newCellSet);
    repaint();
  }

  public GexControl getControl() {
    return control;
  }


  /**
   * Auto-completes the typed text from the same column of the rows returned by getSiblingRows for
   * the active row. Completion happens only when the caret is at the end and the key is neither an
   * action key nor Delete or Backspace. Distinct non-blank texts from the other rows are
   * collected; if exactly one of them starts with and is longer than the typed text, the editor
   * gets that text with the added part selected. For example, after typing "Be" with siblings
   * "Berlin" and "Berlin", the text becomes "Berlin" with "rlin" selected; with "Berlin" and
   * "Bern", nothing changes.
   */
  public void matchHomoCell(KeyEvent e, JTextComponent editor) {
    if (e == null || editor == null) {
      return;
    }
    if (control == null) {
      return;
    }

    String activeText = editor.getText();

    // A caret that is not at the end means the user is editing in the middle, so no completion is
    // offered.
    if (editor.getCaretPosition() != activeText.length()) {
      return;
    }
    if (e.isActionKey()) {
      return;
    }
    switch (e.getKeyCode()) {
      case KeyEvent.VK_DELETE:
      case KeyEvent.VK_BACK_SPACE:
        return;
    }

    CellLocation cl = control.getActiveCell();
    if (cl == null) {
      return;
    }

    int row = cl.getRow();
    int col = cl.getCol();

    // A parser is built over control.gex here rather than using the panel's own parser, and the
    // active row is excluded so its current text cannot complete itself.
    int[] rows = control.gex.getSiblingRows(row);
    if (rows == null || rows.length == 0) {
      return;
    }

    CellSetParser parser = new CellSetParser(control.gex);
    HashSet hs = new HashSet();
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != row) {
        String text = parser.getDispText(rows[i], col);
        if (StringUtils.isValidString(text)) {
          hs.add(text);
        }
      }
    }
    // A second matching candidate ends the method without change, because the completion would be
    // ambiguous.
    String fullText = null;
    Iterator it = hs.iterator();
    while (it.hasNext()) {
      String text = (String) it.next();
      if (text.startsWith(activeText) && text.length() > activeText.length()) {
        if (fullText != null) {
          return;
        }
        fullText = text;
      }
    }
    if (fullText == null) {
      return;
    }
    // preventChange keeps the completed text from reaching the toolbar through the document
    // listener; the selection lets the next typed character replace the suggested tail.
    preventChange = true;
    editor.setText(fullText);
    editor.select(activeText.length(), fullText.length());
    preventChange = false;
  }

  /**
   * 取得面板的大小
   * @return
   */
  public Dimension getPreferredSize() {
    // Width sums column widths from startCol to the last column, and height comes from
    // control.getTotalRowHeight; both grow to the far edge of any graph times control.scale, plus
    // 2. The method also clamps endCol and endRow. For example, three 80-pixel columns give 240,
    // but a graph at x 200 with width 100 at scale 1.5 reaches 450, so the width becomes 452.
    if (endCol > parser.getColCount()) {
      endCol = parser.getColCount();
    }
    if (endRow > parser.getRowCount()) {
      endRow = parser.getRowCount();
    }

    int width = 0;
    for (int col = startCol; col <= parser.getColCount(); col++) {
      width += parser.getColWidth(control, col);
    }

    int height = control.getTotalRowHeight();
    int maxW = width;
    int maxH = height;

    List gl = cellSet.getGraphList();
    if (gl != null && gl.size() > 0) {
      int graphMaxX = 0;
      int graphMaxY = 0;
      for (int i = 0; i < gl.size(); i++) {
        GraphProperty gp = (GraphProperty) gl.get(i);
        graphMaxX = Math.max(gp.getX() + gp.getW(), graphMaxX);
        graphMaxY = Math.max(gp.getY() + gp.getH(), graphMaxY);
      }
      graphMaxX *= control.scale;
      graphMaxY *= control.scale;

      maxW = Math.max(maxW, graphMaxX);
      maxH = Math.max(maxH, graphMaxY);
    }

    // Outside design mode the panel is at least as large as the scaled imageable page area. The
    // test compares the cell width and height, not maxW and maxH, so when the cells are smaller
    // than the page, the page size replaces even a larger graph extent.
    if (!isEditing) {
      PrintSetup ps = cellSet.getPrintSetup();
      PageFormat pf = new PageFormat();
      if (ps != null) {
        pf = ps.getPageFormat();
      }
      int ww = (int) (pf.getImageableWidth() * control.scale);
      int hh = (int) (pf.getImageableHeight() * control.scale);

      if (width < ww) {
        maxW = ww;
      }

      if (height < hh) {
        maxH = hh;
      }

    }

    return new Dimension(maxW + 2, maxH + 2);
  }

  /**
   * Builds a string from the first getCommittedCharacterCount characters of the event text;
   * characters still being composed are not shown. If the editor is hidden it is opened with
   * MODE_SHOW, then its text or combo selection is replaced by the committed string and it takes
   * focus. A zero count still replaces the editor text with an empty string. The event is always
   * consumed.
   */
  public void inputMethodTextChanged(InputMethodEvent event) {
    int count = event.getCommittedCharacterCount();
    AttributedCharacterIterator text = event.getText();
    String composedText = "";
    if (text != null) {
      char c = text.first();
      while (count-- > 0) {
        composedText += String.valueOf(c);
        c = text.next();
      }

      // 一按住键盘就自动进入编辑状态，进入输入状态
      if (editor == null || !editor.isVisible()) {
        initEditor(MODE_SHOW);
      }
      if (editor != null) {
        if (editor instanceof JTextComponent) {
          ( (JTextComponent) editor).setText(composedText);
        }
        else if (editor instanceof JComboBoxEx) {
          ( (JComboBoxEx) editor).x_setSelectedCodeItem(composedText);
        }
        editor.requestFocus();
      }
    }

    event.consume();
  }

  /**
   * Height of the rows above row, minus the value getHeaderHeight returns for a null rectangle,
   * floored at 0; for example, four 20-pixel rows above and a 40-pixel header give 40.
   */
  public int getRowOffset(int row) {
    int h = parser.getRowsHeight(control, 1, row - 1, false);
    h -= parser.getHeaderHeight(null, control);
    if (h < 0) {
      h = 0;
    }
    return h;
  }

  /**
   * Width counterpart of getRowOffset: width of the columns left of col, minus the header width,
   * never below 0.
   */
  public int getColOffset(int col) {
    int w = parser.getColsWidth(control, 1, col - 1, false);
    w -= parser.getHeaderWidth(null, control);
    if (w < 0) {
      w = 0;
    }
    return w;
  }

  /**
   * Gap between the content's left edge and the left edge of the first drawn column, found in
   * paint's column scan; graphs, the drag rectangle and the page line are shifted left by it.
   * paint resets it to 0 first.
   */
  private int xOffset;

  public int getPaintXOffset() {
    return xOffset;
  }

  /**
   * Vertical counterpart of xOffset, found by paint's row scan.
   */
  private int yOffset;

  public int getPaintYOffset() {
    return yOffset;
  }

  /**
   * Returns the largest multiple of 10000 whose cached top lies above contentY, or 1 when none
   * does. With buffer [199980, 399980] and contentY 250000, entry 0 passes and entry 1 does not,
   * so the result is 10000.
   */
  public int get10000Row(int contentY) {
    int startRow = 1;
    for (int i = 0;
         i < rowHeightBuffer.size() && rowHeightBuffer.getInt(i) < contentY;
         i++) {
      startRow = 10000 * (i + 1);
    }
    return startRow;
  }

  /**
   * Valid only for a multiple of 10000 that has a buffer entry: row 10000 reads index 0, row 20000
   * index 1.
   */
  public int get10000H(int row10000) {
    int i = row10000 / 10000 - 1;
    return rowHeightBuffer.getInt(i);
  }
  
  public CellSetParser getCellSetParser() {
    return parser;
  }

  /**
   * 自己实现的paint方法
   */
  public void paint(Graphics g) {
    // Scale applied to text fonts; the row and column sizes come from the parser, which is handed
    // the control.
    float scale = control.scale;

    // The offsets stay 0 unless the frozen-header path below finds the first visible row and
    // column.
    xOffset = 0;
    yOffset = 0;

    int rows = parser.getRowCount() + 1;
    int cols = parser.getColCount() + 1;

    // 如果网格发生变化，重新分配所有单元格的位置
    boolean initSize = false;
    // A change in grid dimensions reallocates the position arrays, which discards every recorded
    // cell rectangle; initSize tells the empty-grid branch that this was already done.
    if (cols != cellX[0].length || rows != cellX.length) {
      initCellLocations(rows, cols);
      initSize = true;
    }

    // 设计模式下清空面板
    if (isEditing) {
      // In design mode a generous area (scaled preferred size plus 9999) is cleared and the draw
      // range is forced to the whole grid on every paint.
      Dimension d = getPreferredSize();
      g.clearRect(0, 0, (int) ( (float) d.width * control.scale + 9999),
                  (int) ( (float) d.height * control.scale + 9999));
      startCol = 1;
      startRow = 1;
      endRow = rows - 1;
      endCol = cols - 1;
    }

    // Stays null when onlyDrawCellInWin is false or location is not 1, 2 or 3; the frozen-header
    // path and the view clipping below then do not run.
    Rectangle displayWin = null;
    if (onlyDrawCellInWin) { // 根据所显示的区域来绘制可视内容
      if (location == 1) {
        displayWin = jsp.getViewport().getViewRect();
      }
      else if (location == 2) {
        displayWin = jsp.getColumnHeader().getViewRect();
      }
      else if (location == 3) {
        displayWin = jsp.getRowHeader().getViewRect();
      }
    }

    // 如果一行单元格都没有，不画
    if (control.gex.getRowCount() != 0 &&
        !parser.allRowsHide(control) && !parser.allColsHide()) {
      // Cells are drawn only when control.gex has rows and neither all rows nor all columns are
      // hidden; otherwise the else branch at the end only resets positions and draws graphs.
      int x, y; // 临时变量
      int contentX, contentY; // 记录基准位置

      // 非编辑状态下的背景清理
      if (!isEditing) {
        // Outside design mode the background is filled white, only over the view rect with a
        // 5-pixel margin when drawing just the window, or else over the scaled preferred size.
        g.setColor(Color.white);
        if (onlyDrawCellInWin) {
          g.fillRect(displayWin.x, displayWin.y,
                     displayWin.width + 5, displayWin.height + 5);
        }
        else {
          Dimension d = getPreferredSize();
          g.fillRect(0, 0, (int) ( (float) d.width * control.scale + 5),
                     (int) ( (float) d.height * control.scale + 5));
        }
      }

      int headerRow = 0; // 冻结的表头行数
      int headerCol = 0; // 冻结的表头列数

      int leftHeight = 0; // 表头列显示的总高度
      int leftWidth = 0; // 表头列显示的总宽度

      int topHeight = 0; // 表头行显示的总高度
      int topWidth = 0; // 表头行显示的总宽度

      // Pixel positions start at 1, leaving a one-pixel margin at the top and left.
      y = x = 1;
      contentX = contentY = 1;

      // Defaults for the unwindowed case: drawing starts at row and column 1 and runs to endRow
      // and endCol, and headers get no special treatment.
      drawStartRow = 1;
      drawStartCol = 1;
      drawEndRow = endRow;
      drawEndCol = endCol; // 实际画的范围

      // Only an editable panel with a known view rect handles frozen headers and scrolling;
      // leftWidth and topHeight are the pixel sizes of the header column and header row bands in
      // this view.
      if (editable && displayWin != null) {
        headerRow = cellSet.getFreezeHeaderRow();
        headerCol = cellSet.getFreezeHeaderCol();

        leftWidth = parser.getHeaderWidth(displayWin, control); // 表头列显示的总宽度
        topHeight = parser.getHeaderHeight(displayWin, control); // 表头行显示的总高度

        // -1 marks that the scans below have not yet found a visible row or column.
        drawStartRow = -1;
        drawStartCol = -1;

        // 取得内容（除表头以外）的起始（左上角）位置
        contentX = displayWin.x + leftWidth;
        // Body content starts just below the header rows and right of the header columns inside
        // the view.
        contentY = displayWin.y + topHeight;

        // 得到首个将要绘制的单元格
        startRow = get10000Row(contentY);
        // Starting from the cached block lets the row scan skip whole 10000-row blocks; y then
        // starts at that block's cached top instead of 1.
        if (startRow > 1) {
          y = get10000H(startRow);
        }
        // The first row whose top edge lies strictly below contentY becomes drawStartRow, and
        // yOffset is the gap between them. For 20-pixel rows, no header and a view top of 45, tops
        // run 1, 21, 41, 61, so row 4 is chosen with yOffset 16. The scan stops at the view bottom
        // or endRow.
        for (int row = startRow; row <= endRow && y < displayWin.y + displayWin.height;
             y += parser.getRowHeight(control, row), row++) {
          if (y > contentY) { // 行到了显示区
            yOffset = y - contentY;
            drawStartRow = row;
            break;
          }
        }

        // The same scan for columns, stopping at the view's right edge or endCol.
        for (int col = startCol; col <= endCol && x < displayWin.x + displayWin.width;
             x += parser.getColWidth(control, col), col++) {
          if (x > contentX) { // 列到了显示区
            xOffset = x - contentX;
            drawStartCol = col;
            break;
          }
        }

        // Neither scan found a start inside the view, so only graphs are drawn.
        if (drawStartRow < 0 || drawStartCol < 0) { // 说明全部隐藏了
          drawGraphs(g, displayWin);
          return;
        }
      }

      // Keeps the content origin at pixel 1 or more.
      if (contentY == 0) {
        contentY += 1;
      }
      if (contentX == 0) {
        contentX += 1;
      }

      // These lists are filled only when ConfigOptions.bDispOutCell is on; drawCell then defers
      // text and borders here so overflow text can be drawn after all cells and borders adjusted
      // around it.
      List<OutCell> textOutCells = new ArrayList<OutCell> ();
      List<OutCell> borderOutCells = new ArrayList<OutCell> ();

      // 计算表头行中需要绘出的实际的行
      int realStartRow = drawStartRow;
      // Rebuilt from scratch on each paint and left null without frozen header rows;
      // drawHideMainCell and drawSelectedRectBorder read it too.
      youngBrotherHeaderRowMap = null;
      // realStartRow is the first body row not already shown by a header row; body rows before it
      // are skipped.
      if (editable && displayWin != null && headerRow > 0) {
        youngBrotherHeaderRowMap = new HashMap();

        // A header whose last row has level 0 maps each header row to itself.
        int headerLevel = cellSet.getRowLevel(headerRow);
        if (headerLevel == 0) {
          for (int i = 1; i <= headerRow; i++) {
            youngBrotherHeaderRowMap.put(i, i);
          }
        }
        else {
          // Otherwise the header follows the band at the top of the view. If the first drawn row
          // opens a level-1 band, the search starts one row above it so that the band's own header
          // rows are found.
          int searchRow = drawStartRow;
          int activeLevel = cellSet.getRowLevel(searchRow);
          Band activeBand = cellSet.getBand(searchRow);

          if (activeLevel == 1 && activeBand.getStartRow() == drawStartRow) {
            searchRow--;
            activeLevel = cellSet.getRowLevel(searchRow);
            activeBand = cellSet.getBand(searchRow);
          }

          // 从下往上找表头的对应区域
          for (int row = headerRow; row >= 1; row--) {
            // Walks header rows from the bottom up and stops at a level-0 row; each header row
            // whose level is not above activeLevel is matched to the nearest row at or above
            // searchRow that has the same source row, and the next search starts just above that
            // match.
            int hLevel = cellSet.getRowLevel(row);
            if (hLevel == 0) {
              break;
            }

            if (hLevel <= activeLevel) {
              int sr = cellSet.getCalcRowCell(row).getSourceRow();
              for (int r = searchRow; r >= 1; r--) {
                if (cellSet.getCalcRowCell(r).getSourceRow() == sr) {
                  youngBrotherHeaderRowMap.put(row, r);
                  searchRow = r - 1;
                  break;
                }
              }
            }
          }

          // When the visible band sits at a lower level than the header, header rows of at least
          // activeLevel are matched downward inside the active band, starting after drawStartRow;
          // these put calls overwrite any earlier upward matches.
          if (activeLevel < headerLevel) { // 这种情况要特殊处理
            searchRow = drawStartRow + 1;
            int activeEndRow = activeBand.getEndRow();
            for (int row = 1; row <= headerRow; row++) {
              int tmpLevel = cellSet.getRowLevel(row);

              if (tmpLevel >= activeLevel) {
                int sr = cellSet.getCalcRowCell(row).getSourceRow();
                for (int r = searchRow; r <= activeEndRow; r++) {
                  if (cellSet.getCalcRowCell(r).getSourceRow() == sr) {
                    youngBrotherHeaderRowMap.put(row, r);
                    searchRow = r + 1;
                    break;
                  }
                }
              }
            }
          }

          // The body resumes after the row shown in the last header row, but never before
          // drawStartRow. If header row 3 maps to row 57 and drawStartRow is 50, realStartRow
          // becomes 58 and rows 50 to 57 are skipped.
          Object o = youngBrotherHeaderRowMap.get(headerRow);
          if (o != null) {
            realStartRow = (Integer) o;
            if (realStartRow != cellSet.getRowCount()) {
              realStartRow++;
            }
            if (realStartRow < drawStartRow) {
              realStartRow = drawStartRow;
            }
          }
        }
      }

      // 绘制所有行
      y = contentY;
      // Leaving the view bottom records the last row drawn; hidden rows and rows covered by the
      // header are skipped without advancing y.
      for (int row = drawStartRow; row <= endRow; row++) {
        if (displayWin != null && y >= displayWin.y + displayWin.height) {
          drawEndRow = row - 1;
          break;
        }
        if (row < realStartRow // 表头中需要绘制的行
            || !control.isRowVisible(row)) {
          continue;
        }

        x = contentX;
        // Hidden columns are skipped without advancing x, so visible columns close up; leaving the
        // view's right edge records drawEndCol.
        for (int col = drawStartCol; col <= endCol; col++) {
          if (displayWin != null && x >= displayWin.x + displayWin.width) {
            drawEndCol = col - 1;
            break;
          }
          if (!parser.isColVisible(col)) {
            continue;
          }

          int colWidth = parser.getColWidth(control, col);
          drawCell(g, row, col, x, y, scale, textOutCells, borderOutCells);
          x += colWidth;
        }
        y += parser.getRowHeight(control, row);
      }

      // 当行列过滤的时候，重新设置绘图边界
      while (!control.isRowVisible(drawEndRow)) {
        // When the loops run to the end, drawEndRow and drawEndCol are still endRow and endCol, so
        // they are walked back to the last visible row and column.
        drawEndRow--;
      }
      while (!parser.isColVisible(drawEndCol)) {
        drawEndCol--;
      }

      // 画表头内容
      if (editable && displayWin != null) {
        // Headers are drawn after the body so that they cover the body cells beneath them.
        // leftHeight becomes the header height plus the heights of the visible drawn rows, and
        // topWidth the header width plus the widths of the visible drawn columns.
        leftHeight = topHeight;
        if (headerCol > 0) {
          for (int row = drawStartRow; row <= drawEndRow; row++) {
            if (!control.isRowVisible(row)) {
              continue;
            }
            leftHeight += parser.getRowHeight(control, row);
          }
        }

        topWidth = leftWidth;
        if (headerRow > 0) {
          for (int col = drawStartCol; col <= drawEndCol; col++) {
            if (!parser.isColVisible(col)) {
              continue;
            }
            topWidth += parser.getColWidth(control, col);
          }
        }

        // Slot 0 is never filled; slots 1 to headerRow hold the mapped row painted in each header
        // row.
        headerRows = new int[headerRow + 1];

        // 准备绘制表头列
        if (headerCol > 0) {
          // Frozen columns 1 to headerCol are drawn for each visible body row, starting at the
          // view's left edge. Cells inside a merged area other than its first cell only advance x.
          g.clearRect(displayWin.x, displayWin.y + topHeight, leftWidth,
                      leftHeight);

          y = contentY;
          for (int row = drawStartRow; row <= drawEndRow; row++) {
            if (!control.isRowVisible(row)) {
              continue;
            }

            x = Math.max(displayWin.x, 1);
            for (int col = 1, colWidth; col <= headerCol &&
                 x < displayWin.x + displayWin.width; col++) {
              if (!parser.isColVisible(col)) {
                continue;
              }

              colWidth = parser.getColWidth(control, col);

              if (parser.isMerged(row, col) &&
                  !parser.isMergedFirstCell(control, row, col, false)) {
                x += colWidth;
              }
              else {
                drawCell(g, row, col, x,
                         y, scale, textOutCells, borderOutCells, displayWin);
                x += colWidth;
              }
            }
            y += parser.getRowHeight(control, row);
          }
        }

        // 准备绘制表头行
        if (headerRow > 0) {
          // Frozen rows 1 to headerRow are drawn from the view's top edge. Each slot shows its
          // mapped row's content but keeps the header row's own height.
          g.clearRect(displayWin.x + leftWidth, displayWin.y, topWidth,
                      topHeight);

          y = Math.max(displayWin.y, 1);

          for (int row = headerRow; row >= 1; row--) {
            int tmpLevel = cellSet.getRowLevel(row);
            if (tmpLevel == 0) {
              break;
            }
          }

          for (int row = 1; row <= headerRow &&
                 y < displayWin.y + displayWin.height; row++) {

            if (!control.isRowVisible(row)) {
              continue;
            }

            int drawRow = row; // 不一定绘制表头描述的行号
            if (youngBrotherHeaderRowMap != null) {
              Object val = youngBrotherHeaderRowMap.get(row);
              if (val != null) {
                drawRow = (Integer) val;
              }
            }

            // Records the row actually painted so other code can find what each header slot shows.
            headerRows[row] = drawRow;

            x = contentX;
            for (int col = drawStartCol; col <= drawEndCol &&
                 x < displayWin.x + displayWin.width; col++) {
              if (!parser.isColVisible(col)) {
                continue;
              }
              int colWidth = parser.getColWidth(control, col);
              if (parser.isMerged(row, col) &&
                  !parser.isMergedFirstCell(control, row, col, false)) {
                x += colWidth;
              }
              else if (!drawCell(g, drawRow, col, x, y, scale, textOutCells,
                                 borderOutCells, displayWin)) {
                x += colWidth;
              }
              else {
                x += colWidth;
              }
            }
            y += parser.getRowHeight(control, row);
          }
        }

        // 准备绘制表头行列交叉区域
        if (headerRow > 0 && headerCol > 0) {
          // The corner where header rows and header columns meet is cleared and redrawn last,
          // using the mapped rows like the header row band.
          g.clearRect(displayWin.x, displayWin.y, leftWidth, topHeight);

          y = Math.max(displayWin.y, 1);
          for (int row = 1; row <= headerRow &&
                 y < displayWin.y + displayWin.height; row++) {

            if (!control.isRowVisible(row)) {
              continue;
            }

            int drawRow = row;
            if (youngBrotherHeaderRowMap != null) {
              Object val = youngBrotherHeaderRowMap.get(row);
              if (val != null) {
                drawRow = (Integer) val;
              }
            }

            x = Math.max(displayWin.x, 1);
            for (int col = 1; col <= headerCol &&
                 x < displayWin.x + displayWin.width; col++) {
              if (!parser.isColVisible(col)) {
                continue;
              }
              int colWidth = parser.getColWidth(control, col);
              if (parser.isMerged(row, col) &&
                  !parser.isMergedFirstCell(control, row, col, false)) {
                x += colWidth;
              }
              else {
                drawCell(g, drawRow, col, x, y, scale, textOutCells,
                         borderOutCells, displayWin);
                x += colWidth;
              }
            }
            y += parser.getRowHeight(control, row);
          }
        }
      }

      // Deferred overflow text and borders are drawn only after every cell, so long text lands on
      // top of the empty neighbours' backgrounds.
      drawOutCell(g, textOutCells, borderOutCells);

      // 准备绘制表头行列间的分隔线
      if (headerRow > 0) {
        // Black separators mark the lower edge of the header rows and the right edge of the header
        // columns.
        g.setColor(Color.black);
        g.drawLine(displayWin.x, displayWin.y + topHeight,
                   displayWin.x + topWidth, displayWin.y + topHeight);
        // Restores paint mode in case an earlier drawCell selection fill left XOR mode set.
        g.setPaintMode();
      }

      if (headerCol > 0) {
        g.setColor(Color.black);
        g.drawLine(displayWin.x + leftWidth, displayWin.y,
                   displayWin.x + leftWidth, displayWin.y + leftHeight);
        g.setPaintMode();
      }

      //画拷贝的边线
      if (control != null && control.getCopySourceArea() != null) {
        // The copy-source area is framed with a dashed blue rectangle, and the dash pattern
        // alternates between repaints.
        if (bs == bs1) {
          bs = bs2;
        }
        else {
          bs = bs1;
        }

        Area a = control.getCopySourceArea();
        int copyBeginRow = a.getBeginRow();
        int copyEndRow = a.getEndRow();
        int copyBeginCol = a.getBeginCol();
        int copyEndCol = a.getEndCol();

        int x1 = -1;
        int y1 = -1;

        // 拷贝区域超出绘制区域时，从绘制区域的起点开始画
        if (copyBeginRow < drawStartRow && copyBeginRow > headerRow) {
          // When the copy area begins above the drawn rows but below the header, the frame starts
          // at the absolute value of the panel's own y position; columns left of the drawn range
          // are handled the same way with x.
          copyBeginRow = drawStartRow;
          y1 = new Double(Math.abs(getY())).intValue();
        }

        if (copyBeginCol < drawStartCol) {
          copyBeginCol = drawStartCol;
          x1 = new Double(Math.abs(getX())).intValue();
        }

        // Otherwise the frame starts at the recorded position of the copy area's first cell.
        if (y1 == -1) {
          y1 = cellY[copyBeginRow][copyBeginCol];
        }

        if (x1 == -1) {
          x1 = cellX[copyBeginRow][copyBeginCol];
        }

        int w = -1;
        int h = -1;

        // An area that ends past the drawn range uses the panel's full height or width instead of
        // a cell edge.
        if (copyEndRow > drawEndRow) {
          h = new Double(getBounds().getMaxY() - getBounds().getMinY()).intValue();
        }
        if (copyEndCol > drawEndCol) {
          w = new Double(getBounds().getMaxX() - getBounds().getMinX()).intValue();
        }

        // Width runs from x1 to the right edge of the last copy column: with x1 100 and a last
        // column at 260 that is 80 wide, w is 240.
        if (w == -1) {
          w = cellX[copyBeginRow][copyEndCol] - x1 + cellW[copyBeginRow][copyEndCol];
        }
        if (h == -1) {
          h = cellY[copyEndRow][copyBeginCol] - y1 + cellH[copyEndRow][copyBeginCol];
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.blue);
        BasicStroke ss = (BasicStroke) g2.getStroke();
        g2.setStroke(bs);
        g2.drawRect(x1, y1, w, h);
        g2.setStroke(ss);
      }

      // 更新编辑器
      initEditor(submitEditor(true, false));

      // The preceding submitEditor(true, false) always yields -1 during paint, so initEditor runs
      // in MODE_PAINT, refits only a visible editor and leaves the caret alone.
      drawSelectedRectBorder(g, displayWin);

      if (isEditing) {
        // The page line is drawn only after showPagerLine has been called; nothing in the panel
        // turns it off again.
        if (showPagerLine) {
          PrintSetup ps = cellSet.getPrintSetup();
          if (ps != null) {
            defaultPageFormat = ps.getPageFormat();
          }

          // Page size minus 1, times scale; the lines are drawn only when the view's top-left
          // corner lies inside that page and both sizes are below 50000.
          int ww = (int) ( (defaultPageFormat.getImageableWidth() -
                            1) * scale);
          int hh = (int) ( (defaultPageFormat.getImageableHeight() -
                            1) * scale);

          // 在可视区内，并且宽度和高度都小于50000
          if (displayWin.x < ww && displayWin.y < hh && ww < 50000 &&
              hh < 50000) {
            Graphics2D g2d = (Graphics2D) g;
            Stroke bsOld = g2d.getStroke();

            g.setColor(Color.darkGray);
            g2d.setStroke(bsPage);

            // Shifted by the paint offsets so the line stays on the same cells when the body is
            // drawn from a scrolled start.
            ww -= xOffset;
            hh -= yOffset;

            g.drawLine(ww, 0, ww, hh);
            g.drawLine(0, hh, ww, hh);
            g2d.setStroke(bsOld);
          }
        }
      }

      drawGraphs(g, displayWin);

      g.dispose();
    }
    else {
      // Empty or fully hidden grid: the positions are reset unless the dimension check above
      // already did it, and only graphs are drawn.
      if (!initSize) {
        initCellLocations(rows, cols);
      }
      drawGraphs(g, displayWin);
    }
  }

  /**
   * Turned on by showPagerLine and read only by paint in design mode.
   */
  private boolean showPagerLine = false;

  public void showPagerLine() {
    showPagerLine = true;
  }

  /**
   * Works in two passes over the deferred lists when bDispOutCell is on. First each queued text is
   * drawn with its overflow width, and any width larger than its column is stored under the key
   * "row,col". Then each queued border is drawn with that map, so drawCellBorder can suppress the
   * edges crossed by the text. Texts must come first because the border pass reads their widths.
   */
  private void drawOutCell(Graphics g, List<OutCell> textOutCells,
                           List<OutCell> borderOutCells) {
    if (ConfigOptions.bDispOutCell) {
      Map outCellWidthMap = new HashMap();

      int size = textOutCells.size();
      for (int i = 0; i < size; i++) {
        OutCell oc = textOutCells.get(i);
        int row = oc.row;
        int col = oc.col;

        List<CellLocation> cls = oc.cellLocations;
        for (int c = 0; c < cls.size(); c++) {
          CellLocation cl = cls.get(c);
          
          // 调试用
          if (row == 10 && col == 6) {
            int i1 = 1;
          }
          
          // The location's row and column fields carry the pixel x and y recorded by drawCell.
          int outWidth = drawOutCellContent(g, row, col,
              cl.getRow(), cl.getCol(), control.scale);

          if (outWidth > parser.getColWidth(control, col)) {
            outCellWidthMap.put(row + "," + col, new Integer(outWidth));
          }
        }
      }

      size = borderOutCells.size();
      for (int i = 0; i < size; i++) {
        OutCell oc = borderOutCells.get(i);
        int row = oc.row;
        int col = oc.col;

        List<CellLocation> cls = oc.cellLocations;
        for (int c = 0; c < cls.size(); c++) {
          CellLocation cl = cls.get(c);
          drawCellBorder(g, row, col, cl.getRow(), cl.getCol(),
                         isEditing, outCellWidthMap);
        }

      }
    }
  }

  /**
   * A deferred cell: its grid row and column plus the pixel origins where it was drawn.
   * addLocation stores x in the CellLocation's row slot and y in its column slot, and drawOutCell
   * reads them back the same way.
   */
  class OutCell {
    int row;
    int col;
    List<CellLocation> cellLocations = new ArrayList<CellLocation> ();

    public OutCell(int row, int col) {
      this.row = row;
      this.col = col;
    }

    public void addLocation(int x, int y) {
      cellLocations.add(new CellLocation(x, y));
    }
  }

  /**
   * Draws every graph that overlaps rect, or all graphs when rect is null, except the active one,
   * which is drawn last so it sits on top. Then it draws eight 4-pixel handles at the active
   * graph's corners and edge midpoints, each shifted by d so it is centred on the edge. For a
   * graph at 100, 50, size 200 by 80, scale 1 and zero offsets, the top-left handle is at 98, 48
   * and the right-middle one at 298, 88.
   */
  private void drawGraphs(Graphics g, Rectangle rect) {
    List gl = cellSet.getGraphList();
    if (gl == null || gl.isEmpty()) {
      return;
    }
    g.setPaintMode();
    for (int i = 0; i < gl.size(); i++) {
      GraphProperty gp = (GraphProperty) gl.get(i);
      if (rect == null ||
          (!outerGraph(rect, gp) && gp != control.getActiveGraph())) {
        drawGraph(g, gp);
      }
    }

    int d = 2; // 控制点的半边长
    // The handle coordinates are scaled and then shifted by the paint offsets, matching how
    // drawGraph places the graph itself.
    if (control.getActiveGraph() != null) {
      drawGraph(g, control.getActiveGraph());
      int x = (int) (control.getActiveGraph().getX() * control.scale) - d -
          xOffset;
      int y = (int) (control.getActiveGraph().getY() * control.scale) - d -
          yOffset;
      int W = (int) (control.getActiveGraph().getW() * control.scale);
      int H = (int) (control.getActiveGraph().getH() * control.scale);
      int L = d * 2;
      g.setColor(Color.black);
      ( (Graphics2D) g).setStroke(bs3);
      g.drawRect(x, y, L, L);
      g.drawRect(x, y + H, L, L);
      g.drawRect(x + W, y, L, L);
      g.drawRect(x + W, y + H, L, L);
      g.drawRect(x + W / 2, y, L, L);
      g.drawRect(x + W / 2, y + H, L, L);
      g.drawRect(x, y + H / 2, L, L);
      g.drawRect(x + W, y + H / 2, L, L);
    }
    // The drag rectangle is drawn whenever it has a positive width or height, whether or not a
    // graph is active.
    if (dragRectangle.getWidth() + dragRectangle.getHeight() > 0) {
      g.setColor(Color.black);
      ( (Graphics2D) g).setStroke(bs3);
      int x = (int) (dragRectangle.x * control.scale) - xOffset;
      int y = (int) (dragRectangle.y * control.scale) - yOffset;
      int W = (int) (dragRectangle.width * control.scale);
      int H = (int) (dragRectangle.height * control.scale);
      ( (Graphics2D) g).drawRect(x, y, W, H);

    }

  }

  /**
   * Discards all recorded cell rectangles and sizes the arrays from the parser's current counts.
   */
  public void initCellLocations() {
    int rows = parser.getRowCount() + 1;
    int cols = parser.getColCount() + 1;
    initCellLocations(rows, cols);
  }
  public void initCellLocations(int rows, int cols) {
    cellX = new int[rows][cols];
    cellW = new int[rows][cols];
    cellY = new int[rows][cols];
    cellH = new int[rows][cols];
  }

  /**
   * When set, graphs are rendered against this cell set instead of the panel's own.
   */
  private CalcCellSet parentCellSet = null;

  public void setParentCellSet(CalcCellSet parentCellSet) {
    this.parentCellSet = parentCellSet;
  }
  private CalcCellSet getParentCellSet() {
    if (parentCellSet == null) {
      return cellSet;
    }
    else {
      return parentCellSet;
    }
  }
  /**
   * Passes the paint offsets so graphs move with the scrolled body.
   */
  private void drawGraph(Graphics g, GraphProperty gp) {
    StatisticGraph.draw( (Graphics2D) g, getParentCellSet(), gp,
                        true, control.scale, xOffset, yOffset);
  }

  /**
   * Modes for initEditor: MODE_PAINT refits a visible editor, MODE_SHOW opens and loads it, and
   * MODE_HIDE hides it and shrinks it to one pixel.
   */
  public static final byte MODE_PAINT = 0;
  public static final byte MODE_SHOW = 1;
  public static final byte MODE_HIDE = 2;

  /**
   * Returns true when the scaled graph rectangle and rect do not overlap; shared edges count as
   * outside, so a graph starting at x 100 is outside a rect spanning x 0 to 100.
   */
  private boolean outerGraph(Rectangle rect, GraphProperty gp) {
    int x1 = rect.x;
    int y1 = rect.y;
    int h1 = rect.height;
    int w1 = rect.width;

    int x2 = (int) (gp.getX() * control.scale);
    int y2 = (int) (gp.getY() * control.scale);
    int h2 = (int) (gp.getH() * control.scale);
    int w2 = (int) (gp.getW() * control.scale);

    if (x2 + w2 > x1 && // 图形右边在区域左边的右侧
        y2 + h2 > y1 && // 图形底边在区域顶边的下方
        x2 < x1 + w1 && // 图形左边在区域右边的左侧
        y2 < y1 + h1) { // 图形顶边在区域底边的上方

      return false;
    }

    return true;
  }

  /**
   * For a merged cell, sums the widths of its merged columns and the heights of its merged rows.
   * It skips the columns and rows that lie past the frozen header but before the drawn start,
   * since those have scrolled under the header, and also skips hidden columns. With a 3-column
   * merge from column 2, one frozen column and drawStartCol 3, column 2 is skipped. Unmerged cells
   * use the parser's merged width and height.
   */
  private int[] getMergedSize(CellSetParser parser, int row, int col, int drawStartRow, int drawStartCol) {
    int width;
    int height;
    if (parser.isMerged(row, col)) {
      int fRow = cellSet.getFreezeHeaderRow();
      int fCol = cellSet.getFreezeHeaderCol();
      CalcNormalCell cell = cellSet.getCalcCell(row, col);
      int rmc = cell.getRowMergedCount();
      int cmc = cell.getColMergedCount();
      width = 0;
      for (int i = 0, c = col; i < cmc; c++, i++) {
        // 处理绘表区和表头区重合区域
        if ((c > fCol && c < drawStartCol) || !parser.isColVisible(c)) {
          continue;
        }
        width += parser.getColWidth(control, c);
      }
      height = 0;
      for (int i = 0, r = row; i < rmc; r++, i++) {
        // 处理绘表区和表头区重合区域
        if ((r > fRow && r < drawStartRow)) {
          continue;
        }
        height += parser.getRowHeight(control, r);
      }
    }
    else {
      width = parser.getMergedWidth(control, row, col, false);
      height = parser.getMergedHeight(control, row, col, false);
    }
    return new int[] { width, height };
  }

  /**
   * Overload that passes false for isEditing.
   */
  private void drawHideMainCell(Area area, int row, int col, int drawStartRow, int drawStartCol, float scale, Graphics g, int x, int y) {
    drawHideMainCell(area, row, col, drawStartRow, drawStartCol, scale, g, x, y, false);
  }

  /**
   * When a merged area's first cell has scrolled out of the drawn range, the visible cell at the
   * area's top-left visible corner draws the merged content instead. That cell must be on the
   * area's first row or drawStartRow, and on its first column or drawStartCol. A cell in a frozen
   * column qualifies only when the area begins above drawStartRow, and a row shown in the header
   * only when the area begins left of drawStartCol.
   */
  private void drawHideMainCell(Area area, int row, int col, int drawStartRow, int drawStartCol, float scale, Graphics g, int x, int y, boolean isEditing) {
    // 合并区域的主格子被滚动隐藏时，由当前可见的格子代为绘制主格子
    if (area == null) {
      return;
    }

    int fRow = cellSet.getFreezeHeaderRow();
    int fCol = cellSet.getFreezeHeaderCol();

    // 是否表头行
    boolean isHeaderRow = false;
    // A row counts as a header row when it is one of the rows the current paint mapped into the
    // header.
    if (youngBrotherHeaderRowMap != null && !youngBrotherHeaderRowMap.isEmpty()) {
      for (Iterator it = youngBrotherHeaderRowMap.values().iterator(); it.hasNext();) {
        int pr = ((Integer) it.next()).intValue();
        if (row == pr) {
          isHeaderRow = true;
          break;
        }
      }
    }

    if (isHeaderRow || col <= fCol) {
      if ( (col <= fCol && area.getBeginRow() < drawStartRow
          || isHeaderRow && area.getBeginCol() < drawStartCol)
          && (row == area.getBeginRow() || row == drawStartRow)
          && (col == area.getBeginCol() || col == drawStartCol)) {
        drawHideMainCell(g, x, y, scale, area, fRow, fCol, row, col);
      }
    }
    else {
      if ( (area.getBeginRow() < drawStartRow || area.getBeginCol() < drawStartCol)
          && (row == area.getBeginRow() || row == drawStartRow)
          && (col == area.getBeginCol() || col == drawStartCol)) {
        drawHideMainCell(g, x, y, scale, area, fRow, fCol, row, col);
      }
    }
  }

  /**
   * Covers the visible part of the area from (row, col) to its end, clamped to endRow and endCol
   * and skipping hidden rows and columns. The background comes from the current cell, while the
   * borders and text come from the area's first cell, where the merged data is kept.
   */
  private void drawHideMainCell(Graphics g, int x, int y, float scale, Area area, int fRow, int fCol, int row, int col) {
    int endCol1 = Math.min(area.getEndCol(), endCol);
    int newWidth = 0;
    for (int i = col; i <= endCol1; i++) {
      if (!parser.isColVisible(i)) {
        continue;
      }
      newWidth += parser.getColWidth(control, i);
    }
    int endRow1 = Math.min(area.getEndRow(), endRow);
    int newHeight = 0;
    for (int i = row; i <= endRow1; i++) {
      if (!control.isRowVisible(i)) {
        continue;
      }
      newHeight += parser.getRowHeight(control, i);
    }

    Color bkcolor = parser.getBackColor(row, col);
    if (bkcolor != null) {
      g.setColor(bkcolor);
      g.fillRect(x, y, newWidth, newHeight);
    }

    setStyleCell(borderStyle, parser.getCell(area.getBeginRow(), area.getBeginCol()));

    CellBorder.setEnv(g, borderStyle, row, col,
                      parser.getRowCount(), parser.getColCount(), isEditing);
    CellBorder.drawBorder(x, y, newWidth, newHeight);
    // 所有数据都是在主格子
    drawText(parser.getDispText(area.getBeginRow(), area.getBeginCol()), g, row, col, x, y, newWidth, newHeight, scale);
  }

  /**
   * Copies the left and top edges from the area's first cell and the right and bottom edges from
   * its last cell. A cell at row 4, column 2 merged over 2 rows and 3 columns takes its right and
   * bottom edges from row 5, column 4. The result goes into the shared borderStyle field, which
   * getRealCellStyle also writes.
   */
  private void setStyleCell(BorderStyle borderStyle, CalcNormalCell sc) {
    borderStyle.setLBColor(sc.getLBColor());
    borderStyle.setLBStyle(sc.getLBStyle());
    borderStyle.setLBWidth(sc.getLBWidth());
    borderStyle.setTBColor(sc.getTBColor());
    borderStyle.setTBStyle(sc.getTBStyle());
    borderStyle.setTBWidth(sc.getTBWidth());

    CalcNormalCell scTar = control.gex.getCalcCell(sc.getRow() + sc.getRowMergedCount() - 1,
                                                   sc.getCol() + sc.getColMergedCount() - 1);
    borderStyle.setRBColor(scTar.getRBColor());
    borderStyle.setRBStyle(scTar.getRBStyle());
    borderStyle.setRBWidth(scTar.getRBWidth());
    borderStyle.setBBColor(scTar.getBBColor());
    borderStyle.setBBStyle(scTar.getBBStyle());
    borderStyle.setBBWidth(scTar.getBBWidth());
  }

  /**
   * Right-aligned text is moved left so that its right edge stays at the cell's right edge: with a
   * cell 80 wide and a paintable width of 200, px moves left by 120. drawOutCell compares the
   * returned value against the column width as the drawn width.
   */
  private int drawOutCellContent(Graphics g, int row, int col, int px, int py, float scale) {
    int[] sizes = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int w = sizes[0];
    int h = sizes[1];
    int pw = getPaintableWidth(row, col);
    int halign = parser.getHAlign(row, col);
    if (halign == 4) { // 右对齐
      px = px + w - pw;
    }
    return drawText(g, row, col, px, py, pw, h, scale);
  }

  /**
   * Returns the cell width unless the text is too tall for the row, judged by the height
   * getStringHeight reports at the column width minus indent. Left-aligned text then extends
   * right, and right-aligned text left, over neighbouring columns that are empty and unmerged in
   * every visible row of the cell's merged row span; other alignments never extend. A left-aligned
   * cell 80 wide followed by two empty 60-wide columns and then text gets 200.
   */
  private int getPaintableWidth(int row, int col) {
    int[] sizes = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int w = sizes[0];
    String drawText = parser.getDispText(row, col);
    int indent = parser.getIndent(row, col);
    float cw = parser.getColWidth(control, col) - indent;
    float ch = parser.getRowHeight(control, row);
    float textH = ControlUtils.getStringHeight(drawText, cw,
                                               parser.getFont(row, col, control.scale), ch);
    if (ch > textH) {
      return w;
    }

    Area mergedArea = parser.getMergedArea(row, col);
    int br = row;
    int er = row;
    if (mergedArea != null) {
      br = mergedArea.getBeginRow();
      er = mergedArea.getEndRow();
    }

    byte halign = parser.getHAlign(row, col);
    if (halign == 0) { // 左对齐
      for (int c = col + 1; c <= cellSet.getColCount(); c++) {
        boolean canOut = true;
        for (int r = br; r <= er; r++) {
          if (!control.isRowVisible(r)) {
            continue;
          }
          if (parser.inMergedArea(r, c, control.getMergedAreas())) {
            canOut = false;
            break;
          }
          if (StringUtils.isValidString(parser.getDispText(r, c))) {
            canOut = false;
            break;
          }
        }
        if (!canOut) {
          return w;
        }
        w += parser.getColWidth(control, c);
      }
      return w;
    }
    else if (halign == 4) { // 右对齐
      for (int c = col - 1; c >= 1; c--) {
        boolean canOut = true;
        for (int r = br; r <= er; r++) {
          if (!control.isRowVisible(r)) {
            continue;
          }
          if (parser.inMergedArea(r, c, control.getMergedAreas())) {
            canOut = false;
            break;
          }
          if (StringUtils.isValidString(parser.getDispText(r, c))) {
            canOut = false;
            break;
          }
        }
        if (!canOut) {
          return w;
        }
        w += parser.getColWidth(control, c);
      }
      return w;
    }
    return w;
  }

  /**
   * Selection entries may be CellRect or Area; null entries are skipped, and a missing control
   * means nothing is selected.
   */
  private boolean isCellSelected(int row, int col) {
    if (control == null) {
      return false;
    }
    Vector areas = control.getSelectedAreas();
    for (int i = 0; i < areas.size(); i++) {
      Object one = areas.get(i);
      if (one != null) {
        Area a;
        if (one instanceof CellRect) {
          a = ( (CellRect) one).getArea();
        }
        else {
          a = (Area) one;
        }
        if (a.contains(row, col)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only enlarges the text editor's scroll pane and never shrinks it; the height never drops below
   * the current height. With overflow display on, one extra character is added before measuring
   * while the box is narrower than the editable width, so the box widens ahead of the typed text.
   * getEditorBounds returns x, y, width and height, read back here through getRowCount and
   * getColCount.
   */
  public void resetEditorBounds() {
    if (editor == null || control == null) {
      return;
    }
    if (!(editor instanceof JTextComponent)) {
      return;
    }
    Rectangle srcRect = spTextEditor.getBounds();
    String editingText = ((JTextComponent) editor).getText();
    int r = control.getActiveCell().getRow();
    int c = control.getActiveCell().getCol();
    if (ConfigOptions.bDispOutCell) {
      int ew = getEditableWidth(editingText, r, c);
      if (srcRect.width < ew) {
        editingText += "a";
      }
    }

    CellRect rect = getEditorBounds(editingText, r, c);
    int w = rect.getRowCount();
    int h = rect.getColCount();
    if (h < srcRect.height) {
      h = srcRect.height;
    }
    if (w > srcRect.width || h > srcRect.height) {
      spTextEditor.setSize(w, h);
    }
  }

  /**
   * Only a position above 0 that fits both the new text and the editor's current text is applied;
   * 0 or negative values leave the caret where setText put it.
   */
  private void setCaret(int caretPosition, String newText) {
    int len = newText.length();

    if (caretPosition > 0 && caretPosition <= len &&
            (editor instanceof JTextComponent)  &&
        caretPosition <= ( (JTextComponent) editor).getText().length()) {
      ( (JTextComponent) editor).setCaretPosition(caretPosition);
    }
  }

  /**
   * A text editor reloads the cell's editing text while keeping its caret; a combo gets the cell's
   * raw value as its selected code item, with preventChange set around the change.
   */
  public void reloadEditorText() {
    CellLocation m_activeCell = control.getActiveCell();
    if (m_activeCell == null || editor == null) {
      return;
    }
    if (editor instanceof JTextComponent) {
      String text = parser.getEditingText1(m_activeCell.getRow(), m_activeCell.getCol());
      reloadEditorText(text);
    }
    else {
      preventChange = true;
      ( (JComboBoxEx) editor).x_setSelectedCodeItem(
          parser.getCell(m_activeCell.getRow(), m_activeCell.getCol()).getValue(false));
      preventChange = false;
    }
  }

  /**
   * The old caret index is restored when it still fits the new text; preventChange keeps both
   * updates away from the document listener.
   */
  public void reloadEditorText(String text) {
    CellLocation m_activeCell = control.getActiveCell();
    if (m_activeCell == null) {
      return;
    }
    if (editor instanceof JTextComponent) {
      int i = ( (JTextComponent) editor).getCaretPosition();
      preventChange = true;
      ( (JTextComponent) editor).setText(text);
      setCaret(i, text);
      preventChange = false;
    }
    else if (editor instanceof JComboBoxEx) {
      preventChange = true;
      ( (JComboBoxEx) editor).setSelectedItem(text);
      preventChange = false;
    }
  }

  /**
   * Starts at the active cell's recorded position with the editable width. In the main viewport
   * the width is clipped to the view's right edge and to the right edge of the last drawn column.
   * The height is then computed for that clipped width and clipped the same way. The text editor
   * is inset by 2 and shrunk by 3, the combo by 1 and 1: a cell at 101, 41 measuring 80 by 20
   * gives a text editor at 103, 43, 77 by 17. Callers read the CellRect's begin row, begin column,
   * row count and column count as x, y, width and height.
   */
  private CellRect getEditorBounds(String text, int row, int col) {
    int x = cellX[row][col];
    int y = cellY[row][col];
    int w = getEditableWidth(text, row, col);

    if (onlyDrawCellInWin && location == 1) {
      int BORDER_SIZE = 0;
      Rectangle displayWin = jsp.getViewport().getViewRect();
      if (x + w > displayWin.x + displayWin.width) {
        w = displayWin.x + displayWin.width - x - BORDER_SIZE;
      }
      if (x + w > cellX[row][drawEndCol] + cellW[row][drawEndCol]) {
        w = cellX[row][drawEndCol] + cellW[row][drawEndCol] - x - BORDER_SIZE;
      }
    }

    int h = getEditableHeight(text, row, col, w);

    if (onlyDrawCellInWin && location == 1) {
      int BORDER_SIZE = 0;
      Rectangle displayWin = jsp.getViewport().getViewRect();
      if (y + h > displayWin.y + displayWin.height) {
        h = displayWin.y + displayWin.height - y - BORDER_SIZE;
      }
      if (y + h > cellY[drawEndRow][col] + cellH[drawEndRow][col]) {
        h = cellY[drawEndRow][col] + cellH[drawEndRow][col] - y - BORDER_SIZE;
      }
    }

    if (editorType == MULTI_EDITOR ) {
      x += 2;
      y += 2;
      w -= 3;
      h -= 3;
    }
    else {
      x += 1;
      y += 1;
      w -= 1;
      h -= 1;
    }

    return new CellRect(x, y, w, h);
  }

  /**
   * 取得活动单元格的可编辑宽度
   * @return
   */
  public int getEditableWidth(String editingText, int row, int col) {
    // Starts from the cell's merged width. With overflow display on, it adds the widths of
    // following columns outside merged areas while the total is at most the text width plus 5.
    // With an 80-pixel cell, 150 pixels of text and 60-pixel columns, the width goes 80, 140, 200
    // and stops. Columns inside merged areas are skipped without adding width, but the loop
    // continues past them.
    int[] ms = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int w = ms[0];
    if (ConfigOptions.bDispOutCell) {
      FontMetrics fm = getEditorFontMetrics(row, col);
      int textWidth = ControlUtils.getStringMaxWidth(fm, editingText);
      for (int c = col + 1; c <= cellSet.getColCount() && w <= textWidth + 5;
           c++) {
        if (!parser.inMergedArea(row, c, control.getMergedAreas())) {
          int[] sizes = getMergedSize(parser, row, c, drawStartRow, drawStartCol);
          w += sizes[0];
        }
      }
      return w;
    }
    else {
      return w;
    }
  }

  /**
   * 设置单元格是否可编辑
   * @param editable
   */
  public void setEditable(boolean editable) {
    // Takes effect on the next paint, where the editor, the header handling and initEditor all
    // check this flag.
    this.editable = editable;
    repaint();
  }

  public boolean isEditable() {
    return editable;
  }

  /**
   * Uses the editor component's metrics, so an editor must already exist; the font is the cell's
   * font scaled by control.scale.
   */
  private FontMetrics getEditorFontMetrics(int row, int col) {
    Font font = parser.getFont(row, col, control.scale);
    return editor.getFontMetrics(font);
  }

  /**
   * Starts from the cell's merged height and adds the heights of rows below that are outside
   * merged areas while the total is at most the text height plus 3. A 20-pixel row holding text 50
   * pixels tall grows to 20, 40, 60 and stops.
   */
  private int getEditableHeight(String text, int row, int col, int maxW) {
    int[] ms = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int h = ms[1];
    FontMetrics fm = getEditorFontMetrics(row, col);

    // 用宽度（maxW）来算更合适些
    float textH = ControlUtils.getStringHeight(fm, text, maxW);

    for (int r = row + 1; r <= cellSet.getRowCount(); r++) {
      if (h > textH + 3) {
        break;
      }
      if (!parser.inMergedArea(r, col, control.getMergedAreas())) {
        int[] sizes = getMergedSize(parser, r, col, drawStartRow, drawStartCol);
        h += sizes[1];
      }
    }
    return h;
  }

  /**
   * Overload without a view rect, so no off-screen cell is culled.
   */
  private boolean drawCell(Graphics g, int row, int col, int x, int y,
                           float scale, List<OutCell> textOutCells,
                           List<OutCell> borderOutCells) {
    return drawCell(g, row, col, x, y, scale, textOutCells, borderOutCells,
                    null);
  }

  /**
   * Returns false only when the cell lies wholly left of or above the view and is not drawn;
   * otherwise it records the cell's rectangle and returns true. An unmerged cell, or the first
   * cell of a merged area, paints the background, text and flags; other cells of the area skip
   * them. With bDispOutCell on, text and borders are queued for drawOutCell instead of drawn at
   * once.
   */
  private boolean drawCell(Graphics g, int row, int col, int x, int y,
                           float scale, List<OutCell> textOutCells,
                           List<OutCell> borderOutCells, Rectangle displayWin) {
    int[] sizes = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int width = sizes[0]; // 单元格的实际宽度
    int height = sizes[1];

    // Only the left and top view edges are tested here; the callers stop at the right and bottom
    // edges themselves.
    if (displayWin != null &&
        (x + width <= displayWin.x || y + height <= displayWin.y)) {
      // 不在显示区内，不绘制
      return false;
    }

    // These records are what the editor, the selection frame, the copy frame and
    // editorMousePressed use to find the cell on screen.
    cellX[row][col] = x;
    cellW[row][col] = width;
    cellY[row][col] = y;
    cellH[row][col] = height;

    Area ma;
    if (control != null) {
      ma = parser.getInMergedArea(row, col, control.getMergedAreas());
    }
    else {
      ma = null;
    }

    // Only the cell that owns the content paints it, so a merged area's background and text are
    // drawn once from its first cell.
    if (ma == null || (ma.getBeginRow() == row && ma.getBeginCol() == col)) {
      // 填充背景色
      Color bkcolor = parser.getBackColor(row, col);
      if (bkcolor != null) {
        g.setColor(bkcolor);
        g.fillRect(x, y, width, height);
      }

      if (!ConfigOptions.bDispOutCell) {
        drawText(g, row, col, x, y, width, height, scale);
      }
      else {
        OutCell oc = new OutCell(row, col);
        oc.addLocation(x, y);
        textOutCells.add(oc);
      }
      drawFlag(g, x, y, parser, row, col, width, height); // 画标记
    }

    // 画边框
    if (ma != null) {
      // Each cell of a merged area draws only those of its own edges that lie on the area's
      // outline, using its own column width and row height, then drawHideMainCell redraws the
      // area's content if the first cell is scrolled away.
      CellBorder.setEnv(g, getRealCellStyle(row, col),
                        row, col, parser.getRowCount(), parser.getColCount(), isEditing);

      int cw = parser.getColWidth(col, scale);
      int ch = parser.getRowHeight(row, scale);
      if (ma.getBeginRow() == row) {
        drawTopBorder(x, y, cw, ch);
      }
      if (ma.getBeginCol() == col) {
        drawLeftBorder(x, y, cw, ch);
      }
      if (ma.getEndRow() == row) {
        drawBottomBorder(x, y, cw, ch);
      }
      if (ma.getEndCol() == col) {
        drawRightBorder(x, y, cw, ch);
      }
      drawHideMainCell(ma, row, col, drawStartRow, drawStartCol, scale, g, x, y);
    }
    else {
      // Unmerged cells draw all four edges with the neighbour-aware style, or queue them when
      // overflow display is on.
      if (!ConfigOptions.bDispOutCell) {
        drawCellBorder(g, row, col, x, y, isEditing); // 再画边框
      }
      else {
        OutCell oc = new OutCell(row, col);
        oc.addLocation(x, y);
        borderOutCells.add(oc);
      }
    }

    // 单元格选中色
    if (isCellSelected(row, col)) {
      // The XOR fill covers the cell's own single column width and row height rather than its
      // merged size, and paint mode is restored right after.
      g.setColor(Color.black);
      g.setXORMode(XOR_COLOR);
      g.fillRect(cellX[row][col], cellY[row][col],
                 parser.getColWidth(control, col),
                 parser.getRowHeight(control, row));
      g.setPaintMode();
    }

    return true;
  }

  /**
   * Draws the cell's own display text.
   */
  private int drawText(Graphics g, int row, int col, int x, int y,
                       int w, int h, float scale) {
    String text = parser.getDispText(row, col);
    return drawText(text, g, row, col, x, y, w, h, scale);
  }

  /**
   * In design mode the width and height are clipped to the view's right and bottom edges, measured
   * from the cell's recorded position rather than from x and y. The return value is
   * ControlUtils.drawText's result, which drawOutCell uses as the drawn width.
   */
  private int drawText(String text, Graphics g, int row, int col, int x, int y,
                       int w, int h, float scale) {
    Font font = parser.getFont(row, col, scale);
    byte halign = parser.getHAlign(row, col); // 设计式选择的单元格对齐方式
    byte valign = parser.getVAlign(row, col); // 设计式选择的单元格对齐方式
    Color c = parser.getForeColor(row, col);
    boolean underLine = parser.isUnderline(row, col);
    int indent = parser.getIndent(row, col);

    Rectangle displayWin = jsp.getViewport().getViewRect();
    if (displayWin != null && isEditing) {
      if (x + w > displayWin.x + displayWin.width) {
        w = displayWin.x + displayWin.width - cellX[row][col];
      }
      if (y + h > displayWin.y + displayWin.height) {
        h = displayWin.y + displayWin.height - cellY[row][col];
      }
    }

    return ControlUtils.drawText(g, text, x, y, w, h,
                                 underLine, halign, valign,
                                 font, c, indent, parser.getCell(row, col).isTextWrap());
  }

  public JComponent getEditor() {
    return editor;
  }

  /**
   * Moves a press on the panel into the editor's coordinates by subtracting the cell's recorded
   * origin, then delivers it with a click count of 1 to every mouse listener of the editor.
   */
  public void editorMousePressed(MouseEvent e, int row, int col) {
    if (editor == null) {
      return;
    }

    MouseListener[] ml = editor.getMouseListeners();

    if (ml != null) {
      int x = e.getX();
      int y = e.getY();
      x -= cellX[row][col];
      y -= cellY[row][col];
      e = new MouseEvent(editor, e.getID(), e.getWhen(), e.getModifiers(),
                         x, y, 1, e.isPopupTrigger(), e.getButton());

      for (int i = 0; i < ml.length; i++) {
        ml[i].mousePressed(e);
      }
    }
  }

  /**
   * Refits the editor during paint, restoring the given caret position.
   */
  private void initEditor(int caretPosition) {
    initEditor(caretPosition, MODE_PAINT);
  }

  /**
   * Applies a mode with the caret at position 0.
   */
  public void initEditor(byte mode) {
    initEditor(0, mode);
  }

  /**
   * 更新编辑器
   *
   * @param caretPosition
   * @param mode
   */
  private void initEditor(int caretPosition, byte mode) {
    // Runs a series of guards before touching the editor. Cell editing must be enabled globally
    // and for this panel, there must be an active cell inside the grid on a visible row and
    // column, and the current privilege must allow editing the cell. Next it picks the text or
    // combo editor and applies the mode, and finally it sets alignment, colours and font.
    if (!ConfigOptions.bCellEditable) {
      if (editor != null && editor.isVisible()) {
        editor.setVisible(false);
      }
      return;
    }

    // Without a control or with editing off, any visible editor is hidden and nothing else
    // happens.
    if (!editable || control == null) {
      if (editor != null && editor.isVisible()) {
        editor.setVisible(false);
      }
      return;
    }

    if (control.getActiveCell() == null) {
      return;
    }

    int row = control.getActiveCell().getRow();
    int col = control.getActiveCell().getCol();
    // A cell outside the grid also clears the active cell through hideEditor.
    if (row > cellSet.getRowCount() || col > cellSet.getColCount() ||
        row < 1 || col < 1) {
      hideEditor();
      return;
    }

    if (!control.isRowVisible(row) || !parser.isColVisible(col)) {
      hideEditor();
      return;
    }

    // Privilege values 1 and 2 hide the editor only for linkage-calculated cells, value 3 always
    // hides it, and any other value continues.
    CalcNormalCell cell = control.gex.getCalcCell(row, col);
    switch (control.gex.getCurrentPrivilege()) {
      case 1:
      case 2:
        if (cell.isLinkageCalc()) {
          if (editor != null && editor.isVisible()) {
            editor.setVisible(false);
          }
          return;
        }
        break;
      case 3:
        if (editor != null && editor.isVisible()) {
          editor.setVisible(false);
        }
        return;
    }
    // If the nearest enclosing internal frame is not selected, pending edits are submitted and the
    // editor is left alone; the search stops at the first internal frame found.
    Container parent = getParent();
    while (parent != null) {
      if (parent instanceof JInternalFrame) {
        if (!((JInternalFrame) parent).isSelected()) {
          submitEditor();
          return;
        }
        break;
      }
      parent = parent.getParent();
    }

    // A cell with a code table gets the combo, and comboMap[0] and comboMap[1] later become its
    // data. Switching editor type hides the previous editor first, so only one is ever visible.
    Vector[] comboMap = AppUtil.getCodeTable(cell, GVGex.codeTableMap);
    if (comboMap == null) {
      if (editorType != MULTI_EDITOR && editor != null) {
        editor.setVisible(false);
      }
      editorType = MULTI_EDITOR;
      editor = multiEditor;
    }
    else {
      if (editorType != COMBO_EDITOR && editor != null) {
        editor.setVisible(false);
      }
      editorType = COMBO_EDITOR;
      editor = comboEditor;
    }

    // The switch is followed by the alignment, colour and font updates, which run for every mode.
    switch (mode) {
      case MODE_PAINT:
        // MODE_PAINT refits only a visible text editor and keeps its caret; a visible combo is
        // just revalidated, and its panel is not resized here.
        if (editor.isVisible()) {
          if (editorType == MULTI_EDITOR) {
            String text = ( (JTextComponent) editor).getText();
            CellRect rect = getEditorBounds(text, row, col);
            editor.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                             rect.getRowCount(), rect.getColCount());
            if (editorType == MULTI_EDITOR) {
              spTextEditor.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                                     rect.getRowCount(), rect.getColCount());
            }

            setCaret(caretPosition, text);
          }
          else {
            editor.validate();
          }
        }
        break;
      case MODE_SHOW:
        // MODE_SHOW reveals the editor's container as well, since the editor is visible only
        // inside it.
        if (!editor.isVisible()) {
          editor.setVisible(true);
          if (editorType == MULTI_EDITOR) {
            spTextEditor.setVisible(true);
          }
          else {
            panelCombo.setVisible(true);
          }
        }

        editor.requestFocus();

        // The text editor is loaded with the cell's editing text, and that text is kept as undoExp
        // for undoEditor.
        if (editorType == MULTI_EDITOR) {
          String text = parser.getEditingText1(row, col);
          CellRect rect = getEditorBounds(text, row, col);
          spTextEditor.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                          rect.getRowCount(), rect.getColCount());
          editor.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                           rect.getRowCount(), rect.getColCount());
          // preventChange keeps the loaded text from being pushed back to the toolbar as if typed.
          preventChange = true;
          undoExp = text;
          ( (JTextComponent) editor).setText(text);
          ( (JTextComponent) editor).setEditable(true);
          ( (JTextComponent) editor).setCaretPosition(caretPosition < 0 ? 0 :
              caretPosition);
          preventChange = false;
        }
        else if (editorType == COMBO_EDITOR) {
          // The combo's size depends only on the cell, so an empty text is measured.
          CellRect rect = getEditorBounds("", row, col);
          editor.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                           rect.getRowCount(), rect.getColCount());
          panelCombo.setBounds(rect.getBeginRow(), rect.getBeginCol(),
                           rect.getRowCount(), rect.getColCount());
          // setItemChageable(false) around the selection lets the combo show the cell's current
          // value without treating it as a change.
          comboEditor.x_setData(comboMap[0], comboMap[1]);
          comboEditor.setItemChageable(false);
          comboEditor.x_setSelectedCodeItem(cell.getValue(false));
          comboEditor.setItemChageable(true);
        }
        // Marks that a cell is being edited; submitEditor checks this global flag to decide how to
        // submit.
        GV.isCellEditing = true;
        break;

      case MODE_HIDE:
        // MODE_HIDE keeps the editor as a 1 by 1 component at the active cell, or at its current
        // spot when the arrays do not reach the cell.
        if (editor.isVisible()) {
          editor.setVisible(false);
          if (editorType == MULTI_EDITOR) {
            spTextEditor.setVisible(false);
          }
          else {
            panelCombo.setVisible(false);
          }
        }
        // 把编辑器缩到活动单元格位置
        if (cellX.length > row && cellX[row].length > col) {
          editor.setBounds(cellX[row][col], cellY[row][col], 1, 1);
          if (editorType == MULTI_EDITOR) {
            spTextEditor.setBounds(cellX[row][col], cellY[row][col], 1, 1);
          }
          else {
            panelCombo.setBounds(cellX[row][col], cellY[row][col], 1, 1);
          }
        }
        else {
          Rectangle rec = editor.getBounds();
          editor.setBounds(rec.x, rec.y, 1, 1);
          if (editorType == MULTI_EDITOR) {
            spTextEditor.setBounds(rec.x, rec.y, 1, 1);
          }
          else {
            panelCombo.setBounds(rec.x, rec.y, 1, 1);
          }
        }
        break;
    }

    // Vertical alignment follows the cell; other alignment values leave the editor's previous
    // setting.
    byte valign = parser.getVAlign(row, col);
    if (valign == 8) { // 上对齐
      editor.setAlignmentY(Component.TOP_ALIGNMENT);
    }
    else if (valign == 16) { // 居中
      editor.setAlignmentY(Component.CENTER_ALIGNMENT);
    }
    else if (valign == 32) { // 下对齐
      editor.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    }

    parser.getBackColor(row, col);
    // The background is always the default text area background; only the foreground follows the
    // cell.
    editor.setBackground(new JTextArea().getBackground());
    editor.setForeground(parser.getForeColor(row, col));

    if (editorType == MULTI_EDITOR) {
      spTextEditor.setBorder(BorderFactory.createTitledBorder(""));
      spTextEditor.setBorder(null);
      spTextEditor.setBounds(spTextEditor.getBounds());
    }
    else {
      panelCombo.setBorder(BorderFactory.createTitledBorder(""));
      panelCombo.setBorder(null);
      panelCombo.setBounds(panelCombo.getBounds());
    }
    // The cell's font scaled by control.scale, so the editor matches the painted text size.
    editor.setFont(parser.getFont(row, col, control.scale));
  }

  /**
   * Clears the active cell before hiding the editor, so later calls find no cell to edit.
   */
  private void hideEditor() {
    control.clearActiveCell();
    if (editor != null && editor.isVisible()) {
      editor.setVisible(false);
    }
  }

  /**
   * Left empty, so scroll requests that editor children pass up through
   * JComponent.scrollRectToVisible stop at this panel and do not move the scroll pane.
   */
  public void scrollRectToVisible(Rectangle rect) {
  }

  /**
   * Text loaded when the editor was last shown, or the other side of the last undo swap.
   */
  private String undoExp = null;

  /**
   * Swaps the editor text with undoExp when the current text is not blank, so repeated calls
   * toggle; after loading "=A1" and typing "=A2", undo shows "=A1" and a second undo brings back
   * "=A2". When the current text is blank, undoExp is restored and cleared. The editor is cast to
   * a text component, so this applies only to the text editor.
   */
  public void undoEditor() {
    String text = ( (JTextComponent) editor).getText();
    if (StringUtils.isValidString(text)) {
      ( (JTextComponent) editor).setText(undoExp);
      undoExp = text;
    }
    else if (StringUtils.isValidString(undoExp)) {
      ( (JTextComponent) editor).setText(undoExp);
      undoExp = null;
    }
  }

  // 选取范围的边线
  private void drawSelectedRectBorder(Graphics g, Rectangle displayWin) {
    // Frames only the first selected area, with a 3-pixel XOR line, so drawing the same frame
    // twice erases it.
    Area area = control.getSelectedArea(0);
    if (area == null) {
      return;
    }

    int row = area.getBeginRow();
    int col = area.getBeginCol();
    int endRow = area.getEndRow();
    int endCol = area.getEndCol();

    // The end row is clamped to the row count of control.gex.
    endRow = Math.min(endRow, control.gex.getRowCount());

    // An area entirely outside the drawn range is skipped unless it starts in a header row or
    // column.
    int headerRow = cellSet.getFreezeHeaderRow();
    int headerCol = cellSet.getFreezeHeaderCol();

    // 选中区域不在可视范围，并且不在表头区时不画
    if (!(endRow >= drawStartRow && endCol >= drawStartCol &&
        row <= drawEndRow && col <= drawEndCol) &&
        row > headerRow && col > headerCol) {
      return;
    }

    // 拿第一个选中的画
    CalcNormalCell cell = GMGex.cloneCell(cellSet.getCalcCell(row, col));

    CellStyle style = cell.createCellStyleFormCell();
    int bc = Color.BLACK.getRGB();
    style.setRBStyle((byte) 1);
    style.setRBColor(bc);
    style.setRBWidth(3);

    // Each edge is drawn only when its row or column is in the header or inside the drawn range.
    boolean drawTop = (row <= headerRow) || (row >= drawStartRow && row <= drawEndRow);
    boolean drawLeft = (col <= headerCol) || (col >= drawStartCol && col <= drawEndCol);
    boolean drawBottom = (endRow <= headerRow) || (endRow >= drawStartRow && endRow <= drawEndRow);
    boolean drawRight = (col <= headerCol) || (endCol >= drawStartCol && endCol <= drawEndCol);

    // Columns and rows scrolled under the frozen header are left out of the frame size, as in
    // getMergedSize.
    int width = 0; // 单元格所占的像素宽度（拖拽区域可能大于一个单元格）
    for (int c = col; c <= endCol; c++) {
      // 处理绘表区和表头区重合区域
      if (c > headerCol && c < drawStartCol) {
        continue;
      }
      width += parser.getColWidth(control, c);
    }

    int height = 0;
    for (int r = row; r <= endRow; r++) {
      if (r > headerRow && r < drawStartRow) {
        continue;
      }
      height += parser.getRowHeight(control, r);
    }

    // Nothing to frame when every spanned column or row was excluded.
    if (width == 0 || height == 0) {
      return;
    }

    // 画选取范围框
    ( (Graphics2D) g).setStroke(new BasicStroke(3));

    g.setColor(Color.BLACK);
    g.setXORMode(Color.lightGray);

    final int LINE_WIDTH = 3;

    // A selection that starts in a header row is drawn where that header row's mapped content was
    // painted.
    if (row <= headerRow && youngBrotherHeaderRowMap != null) {
      Integer realRow = (Integer) youngBrotherHeaderRowMap.get(row);
      if (realRow != null) {
        row = realRow;
      }
    }

    // Body starts are moved to the first drawn row and column, since their cell positions were
    // recorded there in this paint.
    if (row > headerRow) {
      row = Math.max(drawStartRow, row);
    }
    if (col > headerCol) {
      col = Math.max(drawStartCol, col);
    }

    int x1, y1, x2, y2;

    if (drawTop) {
      x1 = cellX[row][col];
      y1 = cellY[row][col];
      x2 = x1 + width;
      y2 = y1;
      g.drawLine(x1, y1, x2, y2);
    }

    // The vertical edges are shortened by LINE_WIDTH at ends that also get a horizontal edge, so
    // the corners are not XORed twice and erased.
    if (drawLeft) {
      x1 = cellX[row][col];
      y1 = cellY[row][col];
      x2 = x1;
      y2 = y1 + height;
      if (drawTop) {
        y1 += LINE_WIDTH;
      }
      if (drawBottom) {
        y2 -= LINE_WIDTH;
      }
      g.drawLine(x1, y1, x2, y2);
    }

    if (drawBottom) {
      x1 = cellX[row][col];
      y1 = cellY[row][col] + height;
      x2 = x1 + width;
      y2 = y1;
      g.drawLine(x1, y1, x2, y2);
    }

    if (drawRight) {
      x1 = cellX[row][col] + width;
      y1 = cellY[row][col];
      x2 = x1;
      y2 = y1 + height;
      if (drawTop) {
        y1 += LINE_WIDTH;
      }
      if (drawBottom) {
        y2 -= LINE_WIDTH;
      }
      g.drawLine(x1, y1, x2, y2);
    }
  }

  // 保持编辑数据
  public int submitEditor() {
    // Submits without treating the action as an Enter key.
    return submitEditor(false, false);
  }

  /**
   * Submits as a normal call; enterEvent marks an Enter key.
   */
  public int submitEditor(boolean enterEvent) {
    return submitEditor(false, enterEvent);
  }

  /**
   * While true, submitEditor does nothing and returns -1.
   */
  public boolean preventSubmit = false;

  /**
   * Returns the caret position after a text editor is submitted, -2 after a rejected value (the
   * editor is then hidden), and -1 otherwise. During paint (isPaint) it changes nothing and always
   * yields -1.
   */
  private int submitEditor(boolean isPaint, boolean enterEvent) {
    if (preventSubmit) {
      return -1;
    }

    // Nothing to submit without a visible editor and an active cell.
    if (control == null || editor == null || !editor.isVisible() ||
        control.getActiveCell() == null) {
      return -1;
    }

    int row = control.getActiveCell().getRow();
    int col = control.getActiveCell().getCol();

    if (row < 1 || col < 1) {
      return -1;
    }

    CalcNormalCell cell = parser.getCell(row, col);

    // With GV.isCellEditing set, only design mode outside paint submits from the editor itself; in
    // other cases the method falls through to -1.
    if (GV.isCellEditing) {
      if (isEditing && !isPaint) {
        try {
          String editVal = parser.getEditingText1(row, col);
          if (editorType == MULTI_EDITOR) {
            String text = ( (JTextComponent) editor).getText(); // 本地编辑
            int p = ( (JTextComponent) editor).getCaretPosition();
            // A formula, meaning text starting with "=", entered with Enter goes through a command
            // list rather than plain text input.
            boolean resetExp = enterEvent;
            if (resetExp) {
              resetExp = text != null && text.startsWith("=");
            }
            if (resetExp) {

              // The command list sets property 81 of the cell to TRUE, adds the cell text input
              // commands from GMGex, and runs them together through the gex editor.
              Vector cmds = new Vector();
              AtomicCell cmd = new AtomicCell(control, cell);
              cmd.setProperty((byte) 81);
              cmd.setValue(Boolean.TRUE);
              cmds.add(cmd);
              cmds.addAll(GMGex.getCellTextInputCmds(control, row, col, text));

              ControlUtils.extractGexEditor(control).executeCmd(cmds);

              // A failed check after the commands hides the editor and reports -2; success returns
              // the caret position.
              if (!control.checkValidition(row, col, text)) {
                initEditor(MODE_HIDE);
                return -2;
              }
              else {
                return p;
              }
            }
            else if (!text.equals(editVal)) {
              // Other text is sent only when it differs from the cell's editing text; a refusal
              // from fireCellTextInput hides the editor.
              if (!control.fireCellTextInput(control.getActiveCell(), text)) {
                initEditor(MODE_HIDE);
                return -2;
              }
            }
            return p;
          }
          else if (editorType == COMBO_EDITOR) {
            // When the combo's selection equals the typed editor item, the selected code item is
            // used; otherwise whatever was typed.
            Object val = ( (JComboBoxEx) editor).getSelectedItem();
            Object ev = ( (JComboBoxEx) editor).getEditor().getItem();
            if (val != null && val.equals(ev)) {
              val = ( (JComboBoxEx) editor).x_getSelectedItem();
            }
            else {
              val = ev;
            }
            // An empty choice clears the cell only when it had editing text before.
            if (val == null) {
              if (editVal != null && !editVal.equals("")) {
                if (!control.fireCellTextInput(control.getActiveCell(), null)) {
                  initEditor(MODE_HIDE);
                  return -2;
                }
              }
              return -1;
            }

            // A non-blank string is parsed to the cell's data type so it can be compared with the
            // stored value.
            String text = null;
            if (StringUtils.isValidString(val)) {
              text = (String) val;
              val = Variant.parseCellValue(text, cell.getDataType());
            }

            // An unchanged value submits nothing.
            if (Variant.isEquals(val, cell.getValue(false))) {
              return -1;
            }

            // A non-string value is turned into text with the cell's format when it has one, or
            // plain toString otherwise.
            if (text == null) {
              String format = parser.getFormat(row, col);
              if (StringUtils.isValidString(format)) {
                text = Variant.format(val, format);
              }
              else {
                text = Variant.toString(val);
              }
            }

            if (!control.fireCellTextInput(control.getActiveCell(), text)) {
              initEditor(MODE_HIDE);
              return -2;
            }
            else {
              return -1;
            }
          }
        }
        catch (Exception x) {
          // Outside paint an exception is shown and the editor hidden with -2.
          if (!isPaint) {
            GM.showException(x);
            initEditor(MODE_HIDE);
            return -2;
          }
          else {
            return -1;
          }
        }
      }
    }
    else if (!isPaint) {
      // When no cell is being edited, the toolbar's editing text is compared with the cell's
      // stored text and fired on any difference, including null versus text.
      String oldVal = parser.getEditingText2(row, col);
      String editVal = GVGex.toolBarProperty.getEditingText();
      if (oldVal == null && editVal != null ||
          oldVal != null && !oldVal.equals(editVal)) {
        if (!control.fireCellTextInput(control.getActiveCell(), editVal)) {
          initEditor(MODE_HIDE);
          return -2;
        }
      }
    }
    return -1;
  }

  /**
   * Returns this panel, whose request methods below give fixed answers.
   */
  public InputMethodRequests getInputMethodRequests() {
    return this;
  }

  /**
   * Replaces the editor content without notifying the document listener.
   */
  public void setEditorText(String text) {
    preventChange = true;
    if (editor instanceof JTextComponent) {
      ( (JTextComponent) editor).setText(text);
    }
    else if (editor instanceof JComboBoxEx) {
      ( (JComboBoxEx) editor).setSelectedItem(text);
    }
    preventChange = false;
  }

  public void caretPositionChanged(InputMethodEvent event) {}

  /**
   * The input method receives an empty rectangle at the origin, zero lengths and null texts, so no
   * text is shown or reconverted in place.
   */
  public Rectangle getTextLocation(TextHitInfo offset) {
    return new Rectangle(0, 0);
  }

  public TextHitInfo getLocationOffset(int x, int y) {
    return null;
  }

  public int getInsertPositionOffset() {
    return 0;
  }

  public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
    return null;
  }

  public int getCommittedTextLength() {
    return 0;
  }

  public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
    return null;
  }

  public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
    return null;
  }

  /**
   * Releases the cell set, scroll pane, position arrays and editors; parser and control are kept.
   */
  public void dispose() {
    cellSet = null;
    jsp = null;
    cellX = null;
    cellY = null;
    cellW = null;
    cellH = null;
    comboEditor = null;
    multiEditor = null;
    editor = null;
  }

  /**
   * No overflow map, so every edge is drawn as styled.
   */
  private void drawCellBorder(Graphics g, int row, int col, int x, int y, boolean isEditing) {
    drawCellBorder(g, row, col, x, y, isEditing, null);
  }

  /**
   * Looks up the overflow width drawOutCell stored under "row,col"; -1 when the text did not
   * overflow.
   */
  private int getCellOutWidth(Map outCellWidthMap, int row, int col) {
    Object tmp = outCellWidthMap.get(row + "," + col);
    int outWidth = -1;
    if (tmp != null) {
      outWidth = ((Integer) tmp).intValue();
    }
    return outWidth;
  }

  /**
   * Decides which edges to hide where overflow text crosses this cell. If the cell's own text does
   * not overflow, it checks the nearest non-empty cell to the left for left-aligned text and the
   * nearest to the right for right-aligned text. A cell whose own text overflows hides the edge
   * toward an empty, unmerged neighbour.
   */
  private void drawCellBorder(Graphics g, int row, int col, int x, int y, boolean isEditing, Map outCellWidthMap) {
    BorderStyle bs = getRealCellStyle(row, col);

    // 处理被相邻单元格内容越过的边线
    if (outCellWidthMap != null) {
      int outWidth = getCellOutWidth(outCellWidthMap, row, col);
      if (outWidth <= 0) {
        boolean leftOut = false;
        boolean rightOut = false;
        // The scan stops at a merged cell or the first drawn column, and stops early at
        // non-left-aligned text. For example, left-aligned text in column 2 that overflows to 200
        // pixels, while column 2 is 80 wide and column 3 is 60: for column 3, 80 < 200 hides its
        // left edge, and 140 < 200 hides its right edge.
        for (int c = col - 1; c >= drawStartCol &&
             !parser.inMergedArea(row, c, control.getMergedAreas()); c--) {
          if (!StringUtils.isValidString(parser.getDispText(row, c))) {
            continue;
          }
          byte halign = parser.getHAlign(row, c);
          if (halign != 0) { // 非左对齐
            break;
          }

          outWidth = getCellOutWidth(outCellWidthMap, row, c);
          if (outWidth > 0) {
            int colsWidth = parser.getColsWidth(control, c, col - c, false);
            if (outWidth > colsWidth) {
              leftOut = true;
            }

            colsWidth += parser.getColWidth(control, col);
            if (outWidth > colsWidth) {
              rightOut = true;
            }
          }
          break;
        }

        // Right-aligned text from the right is checked only if the right edge is still shown, with
        // the same width comparison mirrored.
        if (!rightOut) {
          for (int c = col + 1; c <= drawEndCol &&
               !parser.inMergedArea(row, c, control.getMergedAreas()); c++) {
            if (!StringUtils.isValidString(parser.getDispText(row, c))) {
              continue;
            }
            byte halign = parser.getHAlign(row, c);
            if (halign != 4) { // 非右对齐
              break;
            }

            outWidth = getCellOutWidth(outCellWidthMap, row, c);
            if (outWidth > 0) {
              int colsWidth = parser.getColsWidth(control, col + 1, c - col, false);
              if (outWidth > colsWidth) {
                rightOut = true;
              }

              if (!leftOut) {
                colsWidth += parser.getColWidth(control, col);
                if (outWidth > colsWidth) {
                  leftOut = true;
                }
              }
            }
            break;
          }
        }

        // Recolouring with 0x00FFFFFF keeps the overflowing text from being crossed by that edge.
        if (leftOut) {
          bs.setLBColor(0x00FFFFFF);
        }
        if (rightOut) {
          bs.setRBColor(0x00FFFFFF);
        }
      }
      else {
        // A cell whose own text overflows hides the right edge (left-aligned) or left edge
        // (right-aligned) only when the neighbour on that side is inside the drawn range and empty
        // and unmerged.
        byte halign = parser.getHAlign(row, col);
        if (halign == 0) {
          if (col < drawEndCol && isCellPaintable(row, col + 1)) {
            bs.setRBColor(0x00FFFFFF);
          }
        }
        else if (halign == 4) {
          if (col > drawStartCol && isCellPaintable(row, col - 1)) {
            bs.setLBColor(0x00FFFFFF);
          }
        }
      }
    }

    CellBorder.setEnv(g, bs, row, col,
                      parser.getRowCount(), parser.getColCount(), isEditing);

    int[] sizes = getMergedSize(parser, row, col, drawStartRow, drawStartCol);
    int width = sizes[0];
    int height = sizes[1];
    CellBorder.drawBorder(x, y, width, height);
  }

  /**
   * True only for a cell with no display text that lies outside every merged area.
   */
  private boolean isCellPaintable(int row, int col) {
    if (StringUtils.isValidString(parser.getDispText(row, col))) {
      return false;
    }
    else if (parser.inMergedArea(row, col, control.getMergedAreas())) {
      return false;
    }
    return true;
  }

  /**
   * Shared style object reused for each border computation, so its values hold only until the next
   * cell is styled.
   */
  private BorderStyle borderStyle = new BorderStyle();
  /**
   * Gathers the four neighbouring cells, using null at grid edges, and lets
   * GM.getCellStyleCareDouble work out the cell's border style with them.
   */
  private BorderStyle getRealCellStyle(int row, int col) {
    IStyleCell topStyle = null;
    if (row > 1) {
      topStyle = parser.getCell(row - 1, col);
    }

    IStyleCell bottomStyle = null;
    if (row < parser.getRowCount()) {
      bottomStyle = parser.getCell(row + 1, col);
    }

    IStyleCell leftStyle = null;
    if (col > 1) {
      leftStyle = parser.getCell(row, col - 1);
    }

    IStyleCell rightStyle = null;
    if (col < parser.getColCount()) {
      rightStyle = parser.getCell(row, col + 1);
    }

    borderStyle.setStyleCell(parser.getCell(row, col));

    BorderStyle bd = GM.getCellStyleCareDouble(borderStyle, topStyle,
        bottomStyle, leftStyle, rightStyle, true);

    return bd;
  }

  /**
   * Horizontal line along the cell's top, with side code 1.
   */
  private void drawTopBorder(int x, int y, int width, int height) {
    int x1 = x;
    int y1 = y;
    int x2 = x + width;
    int y2 = y;
    CellBorder.drawBorder(x1, y1, x2, y2, 1, 0);
  }

  /**
   * Horizontal line along the cell's bottom, with side code 2.
   */
  private void drawBottomBorder(int x, int y, int width, int height) {
    int x1 = x;
    int y1 = y + height;
    int x2 = x + width;
    int y2 = y + height;
    CellBorder.drawBorder(x1, y1, x2, y2, 2, 0);
  }

  /**
   * Vertical line along the cell's left edge, with side code 3.
   */
  private void drawLeftBorder(int x, int y, int width, int height) {
    int x1 = x;
    int y1 = y;
    int x2 = x;
    int y2 = y + height;
    CellBorder.drawBorder(x1, y1, x2, y2, 3, 0);
  }

  /**
   * Vertical line along the cell's right edge, with side code 4.
   */
  private void drawRightBorder(int x, int y, int width, int height) {
    int x1 = x + width;
    int y1 = y;
    int x2 = x + width;
    int y2 = y + height;
    CellBorder.drawBorder(x1, y1, x2, y2, 4, 0);
  }

  // 画单元格的标记（主格、出错引用、联动计算、独立格）
  private void drawFlag(Graphics g, int x, int y,
                        CellSetParser parser, int row, int col, int w, int h) {
    // Only in design mode. A main cell gets an XOR triangle at the top-left of up to 8 pixels. An
    // error-reference cell gets a red 10-pixel triangle at the bottom-right, or failing that a
    // linkage cell gets a blue 8-pixel one when bDrawLinkageFlag is on, each with an XOR diagonal.
    // An independent cell gets a fixed 10-pixel triangle at the bottom-left. All sizes except the
    // last are capped at the cell's smaller side.
    if (!isEditing) {
      return;
    }

    int maxFlagSize = Math.min(w, h);

    Color oldColor = g.getColor();
    CalcNormalCell cell = parser.getCell(row, col);

    if (cell.isMainCell()) {
      int flagSize = Math.min(maxFlagSize, 8);
      g.setColor(Color.white);
      g.setXORMode(Color.BLUE);
      int x1[] = {
          x, x, x + flagSize};
      int y1[] = {
          y, y + flagSize, y};
      g.fillPolygon(x1, y1, 3);
    }
    boolean isErrRef = parser.isErrorRefCell(row, col);
    boolean isLinkage = ConfigOptions.bDrawLinkageFlag &&
        cell.isLinkageCalc();
    if (isErrRef || isLinkage) {
      int flagSize = 0;
      if (isErrRef) {
        g.setColor(Color.RED);
        flagSize = 10;
      }
      else if (isLinkage) {
        g.setColor(Color.BLUE);
        flagSize = 8;
      }
      flagSize = Math.min(maxFlagSize, flagSize);
      int x1[] = {
          x + w - flagSize, x + w, x + w};
      int y1[] = {
          y + h, y + h, y + h - flagSize};
      g.fillPolygon(x1, y1, 3);

      g.setColor(Color.white);
      if (isErrRef) {
        g.setXORMode(Color.RED);
      }
      else if (isLinkage) {
        g.setXORMode(Color.BLUE);
      }
      g.drawLine(x + w - flagSize, y + h, x + w, y + h - flagSize);
    }

    if (cell.isIndependentCell()) { // 支持独立格
      g.setColor(Color.white);
      g.setXORMode(Color.magenta);

      int x1[] = {
          x + 10, x, x};
      int y1[] = {
          y + h, y + h, y + h - 10};
      g.fillPolygon(x1, y1, 3);
    }

    g.setPaintMode();
    g.setColor(oldColor);
  }

  /**
   * A text field that skips setText for an unchanged value, so no document events fire, and
   * ignores every setBorder call.
   */
  class BorderlessTextField
      extends JTextField {
    private static final long serialVersionUID = 1L;

    public BorderlessTextField(String value, int n) {
      super(value, n);
    }

    public void setText(String s) {
      if (getText().equals(s)) {
        return;
      }
      super.setText(s);
    }

    public void setBorder(Border b) {};
  }

  /**
   * The combo argument is not stored; the listeners come from setConfig.
   */
  public class GexComboBoxUI
      extends MetalComboBoxUI {

    private CellEditingListener listener;
    private EditorRightClicked erc;
    private MouseAdapter ma;


    public GexComboBoxUI(JComboBoxEx combo) {
      super();
    }

    /**
     * Has to run before setUI, because MetalComboBoxUI creates the arrow button while it is
     * installed; otherwise the null listeners would leave the button without handlers.
     */
    public void setConfig(CellEditingListener listener, EditorRightClicked erc,
                          MouseAdapter ma) {
      this.listener = listener;
      this.erc = erc;
      this.ma = ma;
    }

    /**
     * Narrow margins of 0, 1, 1 and 3 pixels, plus the editing key listener and the two mouse
     * listeners, so that a click or key on the arrow behaves like one in the editor.
     */
    protected JButton createArrowButton() {

      JButton button = super.createArrowButton();
      button.setMargin(new Insets( //
          0, // 上
          1, // 左
          1, // 下
          3 // 右
          ));
      button.addMouseListener(erc);
      button.addKeyListener(listener);
      button.addMouseListener(ma);
      return button;
    }
  }

}
