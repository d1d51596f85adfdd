/*
 * Paints a spreadsheet-style grid from a CalcCellSet and hosts an in-place cell editor on top of
 * it. paint walks the visible rows and columns through CellSetParser and draws each cell's
 * background, text, marks and borders. It records every drawn cell's pixel box in cellX, cellY,
 * cellWidth and cellHeight, then redraws frozen header strips and adds overflow text, copy and
 * selection frames, a page line and graphs. The editor, tooltip and selection code read those
 * recorded boxes, so they reflect the most recent paint. showEditor chooses a combo or text editor
 * for the active cell, and submitEditorValue sends the edited text back through the GexControl.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.app.common.AppUtil;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.cellset.graph.StatisticGraph;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Logger;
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
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.JTextComponent;

/**
 * 内容面板，包括内容单元格和报表对象。
 */
public class ContentPanel extends JPanel implements InputMethodListener, InputMethodRequests {
	private static final long serialVersionUID = 1L;

	/**
	 * XOR滤镜颜色
	 */
	private static Color xorColor = new Color(51, 0, 51);

	/**
	 * 主格表
	 */
	CalcCellSet calcSet;

	/**
	 * Reads sizes, visibility, merges, fonts and display text from calcSet; it is rebuilt whenever
	 * calcSet is replaced (constructor, setCellSet) so the two always describe the same sheet.
	 */
	CellSetParser cellSetParser;

	/**
	 * Row and column range to lay out. getPreferredSize clamps endRow and endCol to the parser's
	 * counts, paint in printMode resets the range to the whole sheet, and the frozen path
	 * overwrites startRow with a 10000-row bucket start.
	 */
	int startRow;
	int endRow;
	int startCol;
	int endCol;

	/**
	* 是否打印状态 
	*/
	boolean printMode;

	/**
	 * 是否VIEW_PORT状态 
	 */
	boolean viewportMode;

	/**
	 * 是否有冻结 
	 */
	boolean freezeMode;

	/**
	 * 所在的容器对象 
	 */
	JScrollPane scrollPane;

	/**
	 * 格表界面
	 */
	GexControl control;

	/*
	 * 单元格的位置信息
	 */
	int[][] cellX;
	/**
	 * With cellX, these arrays are indexed [row][col] with index 0 unused and are sized rowCount+1
	 * by colCount+1. drawCellInRect fills them during paint; getEditorRect, tooltips, the copy
	 * frame and paintSelection read them, so they hold positions from the last paint only.
	 */
	int[][] cellY;
	int[][] cellWidth;
	int[][] cellHeight;

	/**
	 * 编辑状态的格子
	 */
	private JComboBoxEx comboEditor;
	private JTextArea textEditor;
	/**
	 * Whichever of comboEditor or textEditor showEditor last chose for the active cell; null until
	 * showEditor first reaches that choice.
	 */
	public JComponent editor;
	/**
	 * COMBO_EDITOR or MULTI_EDITOR once showEditor has run, 0 before; submitEditorValue uses it to
	 * decide how to read the editor's value.
	 */
	int editorKind;

	/**
	 * 被记载的编辑器
	 */
	public int rememberedRow = 0;
	public int rememberedCol = 0;

	/**
	 * 标记滚动条类型： 1为主格、2为列头、3为行头
	 */
	private int scrollPart = 1;

	/**
	 * First and last row and column actually painted by the last paint in the scrolling area. The
	 * frozen path sets the starts to -1 until it finds a visible row and column; getMergedSize,
	 * spill checks, border opening and paintSelection use them to ignore scrolled-off cells.
	 */
	public int drawStartRow;
	public int drawStartCol;
	public int drawEndRow;
	public int drawEndCol;

	/**
	 多值选择编辑器类型
	 */
	public static final int COMBO_EDITOR = 1;

	/**
	 文本编辑器类型
	 */
	public static final int MULTI_EDITOR = 2;

	/**
	 * 复制区虚线笔
	 */
	public static BasicStroke bs1 = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
			new float[] { 4 }, 0f);
	/**
	 * 复制区虚线笔
	 */
	public static BasicStroke bs2 = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
			new float[] { 5 }, 0f);
	/**
	 * 细实线笔
	 */
	public static BasicStroke bs3 = new BasicStroke(1.0f);

	/**
	 * Swapped between bs1 and bs2 each time the copy-source frame is drawn, so successive repaints
	 * change the dash length between 4 and 5.
	 */
	BasicStroke copyStroke = null;

	/**
	 * Thin dotted pen, 2 pixels on and 2 off, used for the page-boundary lines in paint.
	 */
	BasicStroke pageBreakStroke = new BasicStroke(0.75f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
			new float[] { 2, 2 }, 0f);

	/**
	 * Default page format kept when the cell set has no print setup; paint replaces it with the
	 * print setup's format when one exists.
	 */
	PageFormat pageFormat = new PageFormat();
	/**
	 * Kept in unscaled sheet units; paintGraphs multiplies by the scale and subtracts the paint
	 * offsets, and draws it only while width plus height is positive.
	 */
	private Rectangle dragRect = new Rectangle();
	/**
	 * Entry i is the top offset of row 10000*(i+1), the sum of the heights of every row above it;
	 * it is filled only by resetRow10000Height.
	 */
	public IntArrayList rowHeightBuffer = new IntArrayList(); //每10000行记录一次。rowHeightBuffer[0] 为第一个1万行首行的累积高度

	/**
	 * Set by showPagerLine and not reset in this panel; the lines are drawn only when printMode is
	 * also true.
	 */
	private boolean showPageLine = false; //显示分页线没有
	/**
	 * Gap between the frozen-header edge and the first drawn row or column's natural position,
	 * computed in the frozen path; graphs, handles, the drag frame and page lines subtract it to
	 * stay aligned with cells.
	 */
	private int paintXOffset;
	private int paintYOffset;

	/**
	 * When set, graphs are drawn against this set instead of calcSet (see getGraphSet).
	 */
	private CalcCellSet parentSet = null;

	public void showPagerLine() {
		showPageLine = true;
	}

	/**
	 * Rebuilds the 10000-row prefix table used by get10000Row and get10000H. Sheets under 10000
	 * rows return early and leave the buffer as it is. Example: with 25000 rows it stores two
	 * entries, the top offset of row 10000 and of row 20000.
	 */
	public void resetRow10000Height() {
		int rowCount = calcSet.getRowCount();
		if (rowCount < 10000) {
			return;
		}
		int h = 0;
		rowHeightBuffer.clear();

		// h is appended before row r's own height is added, so each stored value ends at the top
		// edge of row r, not its bottom.
		for (int r = 1; r <= rowCount; r++) {
			if (r%10000 == 0) {
				this.rowHeightBuffer.addInt(h);
			}
			h += cellSetParser.getRowHeight(this.control, r);
		}
	}

	/**
	 * 构造器
	 * @param set 格表
	 * @param startRow 起始行
	 * @param endRow 结束行
	 * @param startCol 起始列
	 * @param endCol 结束列
	 * @param printMode 是否打印状态
	 * @param viewportmode 是否VIEW_PORT状态
	 * @param spane 所在的容器对象	
	 */
	public ContentPanel(CalcCellSet set, int startRow, int endRow, int startCol, int endCol, boolean printMode,
			boolean viewportmode, JScrollPane spane, boolean freezeMode, final JApplet app, String dsname, Color color,
			int scrollPart, boolean isPageBreak) {
		// Delegates with dispOnly false.
		this(set, startRow, endRow, startCol, endCol, printMode, viewportmode, spane, freezeMode, app, dsname, color,
				scrollPart, isPageBreak, false);
	}

	/**
	 * Negative sizes are ignored and the previous rectangle stays; a zero-size rectangle is
	 * accepted and hides the drag frame.
	 */
	public void setDragRectangle(int x, int y, int width, int height) {
		if (width >= 0 && height >= 0) {
			dragRect.setBounds(x, y, width, height);
		}
	}

	public Rectangle getDragRectangle() {
		return dragRect;
	}

	public ContentPanel(CalcCellSet set, int startRow, int endRow, int startCol, int endCol, boolean printMode,
			boolean viewportmode, JScrollPane spane, boolean freezeMode, final JApplet app, String dsname, Color color,
			int scrollPart, boolean isPageBreak, boolean dispOnly) {
		this.calcSet = set;
		// Each panel gets its own parser bound to set.
		this.cellSetParser = new CellSetParser(set);
		this.startRow = startRow;
		this.endRow = endRow;
		this.startCol = startCol;
		this.endCol = endCol;
		this.printMode = printMode;
		this.viewportMode = viewportmode;
		this.scrollPane = spane;

		// control stays null when the scroll pane is not a GexControl; paint and the editor code
		// read it.
		if (spane instanceof GexControl) {
			this.control = (GexControl) spane;
		}

		this.freezeMode = freezeMode;
		this.scrollPart = scrollPart;

		// One extra row and column so 1-based row and column numbers index the position arrays
		// directly.
		int rows = this.cellSetParser.getRowCount() + 1;
		int cols = this.cellSetParser.getColCount() + 1;

		//编辑器与内容面板的组装 
		spane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		cellX = new int[rows][cols];
		cellWidth = new int[rows][cols];
		cellY = new int[rows][cols];
		cellHeight = new int[rows][cols];

		// No layout manager: the editors are placed by explicit setBounds calls in showEditor and
		// resetEditorBounds.
		this.setLayout(null);

		// Editors exist only in freezeMode; showEditor returns early otherwise, so comboEditor and
		// textEditor stay null in other panels.
		if (freezeMode) {
			//多值选择编辑器的初始化，可以保持，在重画时也不改变	
			comboEditor = new JComboBoxEx() {
				private static final long serialVersionUID = 1L;

				@Override
				public Point getToolTipLocation(MouseEvent event) {
					// The tip is computed for a point just inside the active cell in panel
					// coordinates, then shifted by the cell origin because the editor sits at that
					// origin; with no active cell the tip is pushed far outside the view.
					if (control.getActiveCell() == null) {
						return new Point(-9999, -9999);
					}
					int r = control.getActiveCell().getRow();
					int c = control.getActiveCell().getCol();
					Point result = tipLocationOf(ContentPanel.this, 1 + cellX[r][c], 1 + cellY[r][c]);
					return new Point(result.x - cellX[r][c], result.y - cellY[r][c]);
				}
			};
			ComboBoxEditorEx cbEditor = new ComboBoxEditorEx();
			comboEditor.setEditor(cbEditor);
			comboEditor.setVisible(false);
			// Left editable so a value can be typed as well as picked from the list.
			comboEditor.setEditable(true); //目前永远都是可编辑的，可直接输入代码

			//文本编辑器的初始化，可以保持，在重画时也不改变	
			textEditor = new JTextArea() {
				private static final long serialVersionUID = 1L;

				@Override
				public Point getToolTipLocation(MouseEvent event) {
					if (control.getActiveCell() == null) {
						return new Point(-9999, -9999);
					}
					int r = control.getActiveCell().getRow();
					int c = control.getActiveCell().getCol();
					Point result = tipLocationOf(ContentPanel.this, 1 + cellX[r][c], 1 + cellY[r][c]);
					return new Point(result.x - cellX[r][c], result.y - cellY[r][c]);
				}
			};
			GM.initTextEditor(textEditor);
			// Re-measures the editor after each key so it grows to fit typed text.
			textEditor.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent ev) {
					resetEditorBounds();
				}
			});

			this.add(comboEditor);
			this.add(textEditor);

			// Without printMode the panel only gets a ShowEditorListener; with printMode it takes
			// input-method text and the editors get key, right-click and mouse listeners.
			if (!printMode) {
				this.addMouseListener(new ShowEditorListener(this));
			} else {
				// Input-method events for the panel go to inputMethodTextChanged, which opens the
				// editor with the committed text.
				this.enableInputMethods(true);
				this.addInputMethodListener(this);

				//增加编辑器的监听器：键盘 
				final CellEditingListener cellEditingListener = new CellEditingListener(this.control, this);
				comboEditor.addKeyListener(cellEditingListener);
				cbEditor.addKeyListener(cellEditingListener);
				textEditor.addKeyListener(cellEditingListener);

				//增加编辑器的监听器：鼠标右键
				final EditorRightClicked editorRightClicked = new EditorRightClicked(this.control);
				comboEditor.addMouseListener(editorRightClicked);
				cbEditor.addMouseListener(editorRightClicked);
				textEditor.addMouseListener(editorRightClicked);

				// A double click on an editor is handed to every mouse listener of the panel
				// itself (getMouseListeners resolves to ContentPanel), with the event still using
				// the editor as source.
				MouseAdapter mouseadapter = new MouseAdapter() {
					public void mouseClicked(MouseEvent mouseevent) {
						if (mouseevent.getClickCount() == 2) {
							MouseListener mouseListeners[] = getMouseListeners();
							if (mouseListeners != null) {
								for (int i = 0; i < mouseListeners.length; i++) {
									mouseListeners[i].mouseClicked(mouseevent);
								}

							}
						}
					}

					// Ctrl plus left button on an editor opens the active cell's hyperlink; the
					// row and column are checked against the parser's counts before the link is
					// read.
					public void mousePressed(MouseEvent e) {
						if (control.getActiveCell() == null) {
							return;
						}
						int r = control.getActiveCell().getRow();
						int c = control.getActiveCell().getCol();

						CalcNormalCell cell = control.gex.getCalcCell(r, c);
						/*如果鼠标按住ctrl，并单击鼠标左键跳转网页*/
						if (e.isControlDown() && e.getButton() == MouseEvent.BUTTON1) {
							if (r > cellSetParser.getRowCount() || c > cellSetParser.getColCount())
								return;

							if (StringUtils.isValidString(cell.getHyperlink())) {
								try {
									openHyperlink(cell.getHyperlink());
								} catch (IOException exc) {
									GM.showException(exc);
								}
							}
						}
					}
				};

				// The custom UI gives the combo's arrow button the same listeners as the editors.
				comboEditor.setUI(new GexComboBoxUI(cellEditingListener, editorRightClicked, mouseadapter));
				comboEditor.addMouseListener(mouseadapter);
				cbEditor.addMouseListener(mouseadapter);
				textEditor.addMouseListener(mouseadapter);
			}
		}
	}

	/**
	 * 用系统关联的程序打开超链接
	 * @param link 超链接（文件或网址）
	 */
	private static void openHyperlink(String link) throws IOException {
		// An existing local file is opened with its associated program; anything else is treated
		// as a URI to browse. A malformed URI is rethrown as IOException so the caller's single
		// catch shows it.
		Desktop desktop = Desktop.getDesktop();
		File file = new File(link);
		if (file.exists()) {
			desktop.open(file);
			return;
		}
		try {
			desktop.browse(new URI(link.trim()));
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 更改格表
	 * @param set CalcCellSet
	 */
	public void setCellSet(CalcCellSet set) {
		// The position arrays are not resized here; paint reallocates them on its next run when
		// the row or column count differs.
		this.calcSet = set;
		this.cellSetParser = new CellSetParser(set);
		this.repaint();
	}

	/**
	 * 直接获取当前IDE界面
	 * 
	 * @return GexControl
	 */
	public GexControl getControl() {
		return control;
	}

	/**
	 * 取首选的尺寸
	 * 
	 * @return 尺寸
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		// Clamps endCol and endRow to the current sheet because columns or rows may have been
		// removed since construction.
		if (endCol > this.cellSetParser.getColCount()) {
			endCol = this.cellSetParser.getColCount(); // 实际的CellSet列数可能被减少
		}
		if (endRow > this.cellSetParser.getRowCount()) {
			endRow = this.cellSetParser.getRowCount();
		}
		int iWidth = 0;
		int iHeight = 0;

		int endGexCol = endCol;
		for (int i = startCol; i <= endGexCol; i++) {
			iWidth += this.cellSetParser.getColWidth(this.control, i);
		}
		// Width sums only columns startCol..endCol, while height comes from the control's total
		// row height for the whole sheet.
		iHeight = this.control.getTotalRowHeight();

		// 变量width、height值可能被图形确定！
		int width = iWidth;
		int height = iHeight;

		// 图形对width和height的影响
		List graphList = this.calcSet.getGraphList();
		// Graphs can extend the size: their right and bottom edges, scaled, raise width and
		// height. Example: a graph at x 400 with width 300 at scale 1.5 gives 1050.
		if (graphList != null && graphList.size() > 0) {
			int maxX = 0, maxY = 0;
			for (int g = 0; g < graphList.size(); g++) {
				GraphProperty gp = (GraphProperty) graphList.get(g);
				maxX = Math.max(gp.getX() + gp.getW(), maxX);
				maxY = Math.max(gp.getY() + gp.getH(), maxY);
			}
			int gWidth = (int) (maxX * this.control.scale); // 图形右外边界
			int gHeight = (int) (maxY * this.control.scale);
			width = Math.max(width, gWidth);
			height = Math.max(height, gHeight);
		}

		// Outside printMode the panel is at least one printable page. Example: columns summing to
		// 300 against an imageable width of 451.3 at scale 1 make width 451, returned as 453 after
		// the 2-pixel margin.
		if (!printMode) {
			PrintSetup printSetup = this.calcSet.getPrintSetup();
			PageFormat pf = new PageFormat();
			if (printSetup != null) {
				pf = printSetup.getPageFormat();
			}

			// 打印格式尺寸
			int printWidth = (int) (pf.getImageableWidth() * this.control.scale);
			int printHeight = (int) (pf.getImageableHeight() * this.control.scale);
			if (iWidth < printWidth) { //格表小于打印格式
				width = printWidth;
			}
			if (iHeight < printHeight) { //格表小于打印格式
				height = printHeight;
			}
		}
		return new Dimension(width + 2, height + 2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.InputMethodListener#inputMethodTextChanged(java.awt.event.InputMethodEvent)
	 */
	public void inputMethodTextChanged(InputMethodEvent event) {
		// Only committed characters are collected: the loop reads exactly n characters from the
		// iterator's start, and composed text beyond them is ignored.
		int n = event.getCommittedCharacterCount();
		AttributedCharacterIterator aci = event.getText();
		String str = "";
		if (aci != null) {
			for (char c = aci.first(); n > 0; --n) {
				str += c;
				c = aci.next();
			}
			// A hidden editor is shown for the active cell first, so typing into the grid starts
			// editing; the committed text then replaces the editor's content.
			if (editor == null || !editor.isVisible()) {
				initEditor(ContentPanel.MODE_SHOW);
			}
			if (editor != null) {
				if (editor instanceof JTextComponent) {
					((JTextComponent) editor).setText(str);
				} else if (editor instanceof JComboBoxEx) {
					((JComboBoxEx) editor).x_setSelectedCodeItem(str);
				}
				editor.requestFocus();
			}
		}
		// Consumed whether or not any text arrived, so the panel's component does not process the
		// event further.
		event.consume();
	}

	/**
	 * Sums the heights of rows 1..row-1, so row 1 yields 0 and every other row yields its top
	 * offset.
	 */
	public int getRowOffset(int row) {
		return this.cellSetParser.getRowsHeight(this.control, 1, row - 1, false);
	}

	public int getColOffset(int col) {
		return this.cellSetParser.getColsWidth(this.control, 1, col - 1, false);
	}

	public int getPaintXOffset() {
		return this.paintXOffset;
	}

	public int getPaintYOffset() {
		return this.paintYOffset;
	}

	/**
	 * Returns the largest 10000 multiple whose stored top offset is below y, or 1. Example: buffer
	 * [200000, 400000] and y 250000 give 10000, letting paint scan from row 10000 instead of row
	 * 1.
	 */
	public int get10000Row(int y) {
		int r = 1;
		for (int i = 0; i < this.rowHeightBuffer.size(); i++) {
			if (this.rowHeightBuffer.getInt(i) < y) {
				r = 10000 * (i + 1);
			} else {
				break;
			}
		}
		return r;
	}

	/**
	 * row must be a positive multiple of 10000 within the table; 20000 reads index 1.
	 */
	public int get10000H(int row) {
		int i = row/10000 - 1;
		return this.rowHeightBuffer.getInt(i);
	}

	public CellSetParser getCellSetParser() {
		return this.cellSetParser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Container#paint(java.awt.Graphics)
	 */
	public void paint(Graphics _g) {
		// Order matters: cells are drawn first, then frozen strips over them, then overflow text
		// and borders, separator lines, copy frame, editor placement, selection frame, page lines
		// and graphs on top.
		float scale = control.scale;
		paintXOffset = 0;
		paintYOffset = 0;
		int rows = this.cellSetParser.getRowCount() + 1;
		int cols = this.cellSetParser.getColCount() + 1;

		boolean hasInit = false;
		// Arrays are reallocated when the sheet size changed since the last paint, which also
		// clears every recorded position.
		if (cols != cellX[0].length || rows != cellX.length) {
			initCellLocations(rows, cols);
			hasInit = true;
		}

		// 确定记算的范围
		if (printMode) {
			// In printMode the whole sheet is laid out and a generous area is cleared beforehand.
			Dimension d = getPreferredSize();
			_g.clearRect(0, 0, (int) (d.width * control.scale + 9999), (int) (d.height * control.scale + 9999));
			startRow = 1;
			startCol = 1;
			endRow = rows - 1;
			endCol = cols - 1;
		}

		Rectangle rect = null;

		// 当前的可视区
		if (viewportMode) {
			// rect stays null when viewportMode is off or scrollPart is not 1, 2 or 3; a null rect
			// disables all clipping and the frozen path.
			if (scrollPart == 1) { // 1 主格区
				rect = scrollPane.getViewport().getViewRect();

			} else if (scrollPart == 2) { // 2 列头 试图矩形
				rect = scrollPane.getColumnHeader().getViewRect();

			} else if (scrollPart == 3) { // 3行头 试图矩形
				rect = scrollPane.getRowHeader().getViewRect();
			}
		}

		// 如果是全隐藏的sheet，不画格子
		if (this.control.gex.getRowCount() == 0 || this.cellSetParser.allRowsHide(this.control)
				|| this.cellSetParser.allColsHide()) {
			// Fresh arrays ensure positions left from an earlier paint are not used by the editor
			// or tooltips when nothing is drawn.
			if (!hasInit) {
				initCellLocations(rows, cols);
			}

			//画报表对象
			paintGraphs(_g, rect);
			return;
		}

		Graphics g = _g;

		//如果不是打印，则先把背景填成白色
		if (!printMode) {
			// Outside printMode the area is filled white, with 5 extra pixels, before any cell
			// paints its own background.
			g.setColor(Color.white);
			if (viewportMode) {
				g.fillRect(rect.x, rect.y, rect.width + 5, rect.height + 5);
			} else {
				Dimension d = getPreferredSize();
				g.fillRect(0, 0, (int) (d.width * control.scale + 5), (int) (d.height * control.scale + 5));
			}
		}

		//如果有冻结处理
		int extFreezeRow = 0, extFreezeCol = 0, tmpCellY, tmpCellX;

		// 记录临时x,y坐标
		int tmpX;
		int tmpY;
		//0为计算前，1为计算后
		int x0 = 1, y0 = 1;
		int x1;
		int y1;
		// Without frozen headers drawing starts at row and column 1; the end values are lowered by
		// the loop when cells pass the view edge.
		drawStartRow = 1;
		drawStartCol = 1;
		drawEndRow = endRow;
		drawEndCol = endCol;
		int row, col;

		// freezeX and freezeY are the pixel width and height of the frozen header columns and rows
		// within the view.
		int freezeX = 0;
		int freezeY = 0;

		int freezeTotalHeight = 0;
		int freezeTotalWidth = 0;

		//首先计算freeze应该占的地方	(在后边重画也需要用，因此一上来就计算)
		if (freezeMode && (rect != null)) {
			//　记录冻结行列
			extFreezeRow = calcSet.getFreezeHeaderRow();
			extFreezeCol = calcSet.getFreezeHeaderCol();
			freezeX = cellSetParser.getHeaderWidth(rect, this.control);
			freezeY = cellSetParser.getHeaderHeight(rect, this.control);
			// -1 marks that no first row or column has been found yet.
			drawStartRow = -1;
			drawStartCol = -1;
			//超过第一屏时，要从滚动条算起
			x0 = rect.x + freezeX;
			y0 = rect.y + freezeY;
			x1 = 1;
			y1 = 1;
			// Starting from the nearest 10000-row bucket keeps the scan short on large sheets; y1
			// then holds that bucket's top offset.
			startRow = get10000Row(y0);
			if (startRow > 1) {
				y1 = get10000H(startRow);
			}

			//控制第一行的位置
			for (row = startRow; row <= endRow && y1 < rect.y + rect.height; y1 += cellSetParser.getRowHeight(
					control, row), row++) {
				// The first row whose top lies strictly below y0 becomes drawStartRow. Example: y0
				// 100, rows of 25 pixels from y1 1 give tops 1, 26, 51, 76, 101, so row 5 with
				// paintYOffset 1. Cells are then drawn from y0, so content snaps to whole rows at
				// the header edge.
				if (y1 > y0) {
					paintYOffset = y1 - y0;
					drawStartRow = row;
					break;
				}
			}

			//控制第一列的位置
			for (col = startCol; col <= endCol && x1 < rect.x + rect.width; x1 += cellSetParser.getColWidth(control,
					col), col++) {
				// Columns use the same rule, starting from startCol at x1 1.
				if (x1 > x0) {
					paintXOffset = x1 - x0;
					drawStartCol = col;
					break;
				}
			}
			//如果最后仍未范围，就此结束。
			boolean fromGraph = (drawStartRow < 0) || (drawStartCol < 0);

			// Scrolled past the last row or column, so only graphs remain to be drawn.
			if (fromGraph) {
				paintGraphs(_g, rect);
				return;
			}

		}

		// 坐标至少从1开始
		if (y0 == 0) {
			// Keeps coordinates at 1 or more when the view starts at the panel's top or left edge.
			y0++;
		}
		if (x0 == 0) {
			x0++;
		}

		// When overflow display is on, drawCellInRect defers text to fullCells and borders to
		// mergedCells so paintOutCells can draw them after every background is down.
		ArrayList fullCells = new ArrayList();
		ArrayList mergedCells = new ArrayList();

		//所有的cell画一遍
		for (row = drawStartRow, x1 = x0, y1 = y0; row <= endRow; row++) {
			// 如果超出画框，不画了。

			if (rect != null) {
				// Rows starting at or past the view's bottom end the loop and fix drawEndRow.
				if (y1 >= rect.y + rect.height) {
					drawEndRow = row - 1;
					break;
				}
			}
			//如果Row不显示，skip!!
			if (!control.isRowVisible(row)) {
				// Hidden rows are skipped before y1 advances, so they take no vertical space.
				continue;
			}

			for (col = drawStartCol, x1 = x0; col <= endCol; col++) {

				// 如果超过右界，也不画了
				if (rect != null) {
					if (x1 >= rect.x + rect.width) {
						drawEndCol = col - 1;
						break;
					}
				}

				//如果colCur不显示，skip!!
				if (!cellSetParser.isColVisible(col)) {
					continue;
				}

				// A merged cell other than the area's first cell is not drawn, but x1 still
				// advances by its column width so following columns stay aligned.
				int mergedWidth = cellSetParser.getColWidth(control, col);

				if (cellSetParser.isMerged(row, col) //处于合并区中
						&& !cellSetParser.isMergedFirstCell(control, row, col, false)) {//而且不是该合并区的首格
					//有合并区，而这个col不是主格子，跳过去！
					x1 += mergedWidth;
				} else {
					drawCell(g, row, col, x1, y1, scale, fullCells, mergedCells);
					x1 += mergedWidth;
				}
			} // end of for(col=...

			// Each row starts again at x0, and y1 grows by the height of each visible row.
			y1 += cellSetParser.getRowHeight(control, row);
		} // end of for(row=...

		// 注意：drawEndRow、drawEndCol在上面循环中计算。
		//有时候，最后的行列，不一定可见，这个时候就一次递减之！
		while (!control.isRowVisible(drawEndRow)) {
			// Hidden rows and columns at the end are stepped back over so drawEndRow and
			// drawEndCol name visible cells for the selection and editor code.
			drawEndRow--;
		}

		while (!cellSetParser.isColVisible(drawEndCol)) {
			drawEndCol--;
		}

		//冻结信息	
		if (freezeMode && (rect != null)) {
			// The frozen strips reuse the scrolling area's visible rows and columns, so their
			// lengths are header size plus those rows' heights or those columns' widths.
			tmpX = freezeX;
			tmpY = freezeY;

			//计算冻结列区域应该占的高度
			if (extFreezeCol > 0) {
				for (row = drawStartRow; row <= drawEndRow; row++) {
					if (!control.isRowVisible(row)) {
						continue;
					}
					tmpY += this.cellSetParser.getRowHeight(this.control, row);
				}
			}
			freezeTotalHeight = tmpY;

			//计算冻结行区域应该占的宽度
			if (extFreezeRow > 0) {
				for (col = drawStartCol; col <= drawEndCol; col++) {
					if (!cellSetParser.isColVisible(col)) {
						continue;
					}
					tmpX += cellSetParser.getColWidth(control, col);
				}
			}
			freezeTotalWidth = tmpX;

			//重画冻结的内容  格子以外的
			if (extFreezeCol > 0) {
				// Left strip: frozen columns are cleared and redrawn beside the visible scrolling
				// rows. drawCellInRect records their on-screen positions, overwriting the scrolled
				// ones.
				g.clearRect(rect.x, rect.y + freezeY, freezeX, freezeTotalHeight);
				tmpCellY = y0;
				int mergedWidth;
				for (row = drawStartRow; row <= drawEndRow; row++) {
					if (!control.isRowVisible(row)) {
						continue;
					}
					x1 = Math.max(rect.x, 1);
					for (col = 1; col <= extFreezeCol && x1 < rect.x + rect.width; col++) {
						if (!cellSetParser.isColVisible(col)) {
							// 隐藏列
							continue;
						}
						mergedWidth = cellSetParser.getColWidth(control, col);
						if (cellSetParser.isMerged(row, col) && !cellSetParser.isMergedFirstCell(control, row, col, false)) {
							x1 += mergedWidth;
						} else {
							drawCellInRect(g, row, col, x1, tmpCellY, scale, fullCells, mergedCells, rect);
							x1 += mergedWidth;
						}
					}
					tmpCellY += cellSetParser.getRowHeight(control, row);
				}
			}
			// Top strip: frozen rows are redrawn above the visible scrolling columns from the top
			// of the view.
			if (extFreezeRow > 0) {
				g.clearRect(rect.x + freezeX, rect.y, freezeTotalWidth, freezeY);
				int mergedWidth;
				tmpCellX = x0;
				y1 = Math.max(rect.y, 1);
				for (row = 1; row <= extFreezeRow && y1 < rect.y + rect.height; row++) {
					if (!control.isRowVisible(row)) {
						continue;
					}
					x1 = tmpCellX;

					for (col = drawStartCol; col <= drawEndCol && x1 < rect.x + rect.width; col++) {
						if (!cellSetParser.isColVisible(col)) {
							continue;
						}
						mergedWidth = cellSetParser.getColWidth(control, col);
						if (cellSetParser.isMerged(row, col) //处于合并区中
								&& !cellSetParser.isMergedFirstCell(control, row, col, false)) {//而且不是该合并区的首格
							//有合并区，而这个col不是主格子，跳过去！
							x1 += mergedWidth;
						} else if (!drawCellInRect(g, row, col, x1, y1, scale, fullCells, mergedCells, rect)) {
							x1 += mergedWidth;
						} else {
							x1 += mergedWidth;
						}
					}
					y1 += cellSetParser.getRowHeight(control, row);
				}
			}

			// The top-left corner is redrawn last so it sits above both strips.
			if ((extFreezeRow > 0) && (extFreezeCol > 0)) {
				g.clearRect(rect.x, rect.y, freezeX, freezeY);
				int mergedWidth;
				y1 = Math.max(rect.y, 1);
				for (row = 1; row <= extFreezeRow && y1 < rect.y + rect.height; row++) {
					if (!control.isRowVisible(row)) {
						continue;
					}
					x1 = Math.max(rect.x, 1);
					for (col = 1; col <= extFreezeCol && x1 < rect.x + rect.width; col++) {
						if (!cellSetParser.isColVisible(col)) {
							continue;
						}
						mergedWidth = cellSetParser.getColWidth(control, col);
						if (cellSetParser.isMerged(row, col)
								&& !cellSetParser.isMergedFirstCell(control, row, col, false)) {
							x1 += mergedWidth;
						} else {
							drawCellInRect(g, row, col, x1, y1, scale, fullCells, mergedCells, rect);
							x1 += mergedWidth;
						}
					}
					y1 += cellSetParser.getRowHeight(control, row);
				}
			} // end of 重画冻结的内容
		}

		// Overflow text and deferred borders come after the frozen strips so spilled text is not
		// covered by them.
		paintOutCells(g, fullCells, mergedCells);

		//冻结分隔线
		if (freezeMode) {
			// extFreezeRow and extFreezeCol stay 0 when rect is null, so these lines are drawn
			// only with a view rectangle.
			if (extFreezeRow > 0) {
				g.setColor(Color.black);
				g.drawLine(rect.x, rect.y + freezeY, rect.x + freezeTotalWidth, rect.y + freezeY);
				g.setPaintMode();
			}

			if (extFreezeCol > 0) {
				g.setColor(Color.black);
				g.drawLine(rect.x + freezeX, rect.y, rect.x + freezeX, rect.y + freezeTotalHeight);
				g.setPaintMode();
			}
		}

		// 复制源区域的虚线框
		if (this.control != null && this.control.getCopySourceArea() != null) {
			// The dashed frame around the copy source alternates its pen on each paint.
			if (copyStroke == bs1) {
				copyStroke = bs2;
			} else {
				copyStroke = bs1;
			}
			Area a = this.control.getCopySourceArea();
			int x;
			int y;
			int w = -1;
			int h = -1;

			// These locals shadow the fields and are clipped to the drawn range.
			int startRow = a.getBeginRow();
			int endRow = a.getEndRow();
			int startCol = a.getBeginCol();
			int endCol = a.getEndCol();

			x = -1;
			y = -1;
			// An area starting above the drawn rows begins at the visible top; for a view inside a
			// JViewport, getY is minus the scroll offset, so its absolute value is the visible top
			// in panel coordinates.
			if (startRow < this.drawStartRow) {
				startRow = this.drawStartRow;
				y = new Double(Math.abs(this.getY())).intValue();
			}
			if (startCol < this.drawStartCol) {
				startCol = this.drawStartCol;
				x = new Double(Math.abs(this.getX())).intValue();
			}
			if (y == -1) {
				y = cellY[startRow][startCol];
			}
			if (x == -1) {
				x = cellX[startRow][startCol];
			}

			// An area continuing past the drawn range gets the whole panel height or width, so
			// that edge lies outside the view.
			if (endRow > this.drawEndRow) {
				h = new Double(this.getBounds().getMaxY() - this.getBounds().getMinY()).intValue();
			}
			if (endCol > this.drawEndCol) {
				w = new Double(this.getBounds().getMaxX() - this.getBounds().getMinX()).intValue();
			}
			// Width runs from x to the right edge of the area's last column in the start row.
			// Example: x 100, last column at 260 with width 60 gives 220.
			if (w == -1) {
				w = this.cellX[startRow][endCol] - x + this.cellWidth[startRow][endCol];
			}
			if (h == -1) {
				h = this.cellY[endRow][startCol] - y + this.cellHeight[endRow][startCol];
			}
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.blue);
			BasicStroke stroke = (BasicStroke) g2.getStroke();
			g2.setStroke(copyStroke);
			g2.drawRect(x, y, w, h);
			g2.setStroke(stroke);
		}
		// With its first argument true, submitEditorValue submits nothing and returns -1 in every
		// path, so this only repositions a visible text editor without moving its caret.
		this.showEditor(this.submitEditorValue(true, false)); // 把编辑器飞到当前格子
		this.paintSelection(g); //把选区整个画成黑色矩形框

		// Page-boundary lines mark the printable width and height, shifted by the paint offsets;
		// they are skipped once the view starts past them or they exceed 50000 pixels.
		if (this.printMode && this.showPageLine) {
			PrintSetup printSetup = this.calcSet.getPrintSetup();
			if (printSetup != null) {
				pageFormat = printSetup.getPageFormat();
			}
			int endX = (int) ((pageFormat.getImageableWidth() - 1) * scale);
			int endY = (int) ((pageFormat.getImageableHeight() - 1) * scale);

			if (rect.x < endX && rect.y < endY && endX < 50000 && endY < 50000) {
				Graphics2D g2 = (Graphics2D) g;
				Stroke srcStroke = g2.getStroke();
				g.setColor(Color.darkGray);
				g2.setStroke(pageBreakStroke);
				g.drawLine(endX - this.paintXOffset, 0, endX - this.paintXOffset, endY - this.paintYOffset);
				g.drawLine(0, endY - this.paintYOffset, endX - this.paintXOffset, endY - this.paintYOffset);
				g2.setStroke(srcStroke);
			}
		}
		// Graphs are drawn last so they sit above cells, selection and frames.
		paintGraphs(g, rect);
		g.dispose();
	}

	private void paintOutCells(Graphics g, List fullCells, List mergedCells) {
		/*允许内容溢出时，格子的文字和边框在这里统一再画*/
		if (ConfigOptions.bDispOutCell) {
			// Maps "row,col" to the drawn text width of cells whose text is wider than their own
			// column; drawCellBorder uses it to open borders.
			Map cellOutWidths = new HashMap();

			for (int i = 0, size = fullCells.size(); i < size; i++) {
				CellLocation cl = (CellLocation) fullCells.get(i);
				int row = cl.getRow();
				int col = cl.getCol();

				// drawCellAt returns the width the text actually used.
				int outWidth = drawCellAt(g, row, col, control.scale);

				int colWidth = this.cellSetParser.getColWidth(this.control, col);
				if (outWidth > colWidth) { //比本列长了!
					cellOutWidths.put(row + "," + col, new Integer(outWidth));
				}
			}

			/* 画不在合并区中的格子的边框 */
			for (int i = 0, size = mergedCells.size(); i < size; i++) {
				CellLocation cl = (CellLocation) mergedCells.get(i);
				int row = cl.getRow();
				int col = cl.getCol();
				// Borders come after all overflow text so neighbouring spill is known when
				// deciding which sides to open.
				drawCellBorder(g, row, col, cellX[row][col], cellY[row][col], this.printMode, cellOutWidths);
			}
		}
	}

	/**
	 * 画图形、活动图形的控制点以及拖曳框
	 * @param g Graphics2D
	 * @param rect 当前可视区
	 */
	private void paintGraphs(Graphics g, Rectangle rect) {
		// 画图形
		List graphList =  this.calcSet.getGraphList();
		// Nothing is drawn when the sheet has no graphs, including the drag frame below.
		if (graphList == null || graphList.isEmpty()) {
			return;
		}

		// 图形建立在单元格之上
		g.setPaintMode(); // 防止出现XORMode
		// Paint mode is restored first because cell painting may leave XOR mode active.
		GraphProperty gp = null;
		for (int i = 0; i < graphList.size(); i++) {
			gp = (GraphProperty) graphList.get(i);
			if (rect != null) { // 可滚动的区域
				// 超出范围就不画！
				if (isGraphOutside(rect, gp) || (gp == control.getActiveGraph())) {
					// Graphs outside the view are skipped, and the active graph is left for last
					// so it and its handles sit on top.
					continue;
				}
			}
			paintGraph(g, gp);
		}

		// Handles are 4-pixel squares offset by this radius.
		int showSpotRadius = 2; // 控制点方框的半径

		// 活动图形最后画出来
		if (control.getActiveGraph() != null) {
			paintGraph(g, control.getActiveGraph());

			int x, y, w, h;

			// Handle positions come from the graph's box scaled and shifted by the paint offsets.
			// Example: graph x 100 at scale 1.5 with offset 3 gives 150 - 2 - 3 = 145.
			x = (int) (control.getActiveGraph().getX() * this.control.scale) - showSpotRadius - this.paintXOffset;
			y = (int) (control.getActiveGraph().getY() * this.control.scale) - showSpotRadius - this.paintYOffset;

			w = (int) (control.getActiveGraph().getW() * this.control.scale);
			h = (int) (control.getActiveGraph().getH() * this.control.scale);

			//画控制点的方框
			int s = showSpotRadius * 2; // 方框的大小
			// Eight handles are drawn: four corners and the four edge midpoints.
			g.setColor(Color.black);
			((Graphics2D) g).setStroke(bs3);
			g.drawRect(x, y, s, s); // 左上角
			g.drawRect(x, y + h, s, s); // 左下角

			g.drawRect(x + w, y, s, s); // 右上角
			g.drawRect(x + w, y + h, s, s); // 右下角

			g.drawRect(x + w / 2, y, s, s); // 上面那个中角
			g.drawRect(x + w / 2, y + h, s, s); // 下面中间的那个角

			g.drawRect(x, y + h / 2, s, s); // 中左的角
			g.drawRect(x + w, y + h / 2, s, s); // 中右的角
		}

		// 绘制拖曳框
		if ((dragRect.getWidth() + dragRect.getHeight()) > 0) {
			g.setColor(Color.black);
			((Graphics2D) g).setStroke(bs3);
			// The drag frame is stored unscaled and converted here the same way as graphs.
			int x = (int) (dragRect.x * this.control.scale) - this.paintXOffset;
			int y = (int) (dragRect.y * this.control.scale) - this.paintYOffset;
			int w = (int) (dragRect.width * this.control.scale);
			int h = (int) (dragRect.height * this.control.scale);

			((Graphics2D) g).drawRect(x, y, w, h);
		}
	}

	/**
	 * 为计算单元格定位做准备，必须初始化  
	 */
	public void initCellLocations() {
		// Sizes the arrays for the current sheet; any earlier positions are discarded.
		initCellLocations(this.cellSetParser.getRowCount() + 1, this.cellSetParser.getColCount() + 1);
	}

	public void initCellLocations(int rows, int cols) {
		cellX = new int[rows][cols];
		cellWidth = new int[rows][cols];
		cellY = new int[rows][cols];
		cellHeight = new int[rows][cols];
	}

	public void setParentCellSet(CalcCellSet parentSet) {
		this.parentSet = parentSet;
	}

	/**
	 * Graphs take their data from the parent set when one is given.
	 */
	private CalcCellSet getGraphSet() {
		if (this.parentSet == null) {
			return this.calcSet;
		} else {
			return this.parentSet;
		}
	}

	/**
	 * 绘制图像
	 * @param g Graphics 绘画对象
	 * @param graph GraphProperty 当前图形对象
	 */
	private void paintGraph(Graphics g, GraphProperty graph) {
		// The paint offsets are passed so graphs move with the row-snapped cell content.
		StatisticGraph.draw((Graphics2D) g, this.getGraphSet(), graph, true, this.control.scale, this.paintXOffset,
				this.paintYOffset);
	}

	/**
	* 图形是否在当前视域之外 
	*/
	private boolean isGraphOutside(Rectangle rect, GraphProperty gp) {
		// Compares in scaled pixels; a graph that only touches the view's edge counts as outside.
		// Example: view x 0 width 500 and a graph at x 500 is outside.
		int x = rect.x, y = rect.y, h = rect.height, w = rect.width;
		float s = this.control.scale;
		int gpx = (int) (gp.getX() * s), gpy = (int) (gp.getY() * s), gph = (int) (gp.getH() * s);
		int gpw = (int) (gp.getW() * s);

		return (gpx + gpw <= x) || (gpy + gph <= y) || (gpx >= x + w) || (gpy >= y + h);
	}

	/**
	 * 取合并后的宽高信息
	 * @param row int
	 * @param col int
	 * @param fromRow 非冻结区开始显示的行
	 * @param fromCol 非冻结区开始显示的列
	 * @return int[]  0为宽度，1为高度
	 */
	private int[] getMergedSize(CellSetParser cellSetParser, int row, int col, int fromRow, int fromCol) {
		// Returns {width, height}. Plain cells use the parser's merged size; merged cells sum
		// their spanned columns and rows, leaving out those scrolled off behind the frozen
		// headers.
		int mergedWidth, mergedHeight;
		if (!cellSetParser.isMerged(row, col)) { //这个是普通格子!
			mergedWidth = cellSetParser.getMergedWidth(this.control, row, col, false);
			mergedHeight = cellSetParser.getMergedHeight(this.control, row, col, false);
		} else { //这个是在一个合并区的格子。第一个格子是头
			mergedWidth = 0;
			mergedHeight = 0;
			int r, c;

			int tmpX, tmpY;

			// Freeze ends separate headers, which are always counted, from scrolling cells, which
			// count only from fromRow and fromCol on.
			int freezeEndRow = this.calcSet.getFreezeHeaderRow();
			int freezeEndCol = this.calcSet.getFreezeHeaderCol();

			//计算合并区的宽高
			int mainRow = row;
			int mainCol = col;
			// row and col are taken as the area's first cell, whose merge counts give the span.
			CalcNormalCell cell = this.calcSet.getCalcCell(mainRow, mainCol);
			int rowMerged = cell.getRowMergedCount();
			int colMerged = cell.getColMergedCount();

			for (c = mainCol, tmpX = 0; c < mainCol + colMerged; c++) {
				// Example: a merge over columns 3..6 with frozen column 2 and fromCol 5 counts
				// only columns 5 and 6.
				if ((c > freezeEndCol) && (c < fromCol)) { // 下面是不画的
					continue;
				}
				if (!cellSetParser.isColVisible(c)) {
					continue;
				}
				tmpX += cellSetParser.getColWidth(this.control, c);
			}
			mergedWidth = tmpX;

			// Rows are not checked for visibility here, unlike columns.
			for (r = mainRow, tmpY = 0; r < mainRow + rowMerged; r++) {
				if ((r > freezeEndRow) && (r < fromRow)) { // 下面是不画的
					continue;
				}
				tmpY += cellSetParser.getRowHeight(this.control, r);
			}
			mergedHeight = tmpY;

		}
		return new int[] { mergedWidth, mergedHeight };
	}

	/**
	 * 画格子的区域框，合并区可能延伸到冻结区域下面
	 * @param area Area 区域
	 * @param curRow 当前行
	 * @param curCol 当前列
	 * @param topRow 显示的顶行
	 * @param leftCol 显示的左列
	 * @param scale  当前缩放比
	 * @param g Graphics 画笔
	 * @param x 起始x坐标
	 * @param y 起始y坐标
	 */
	private void paintAreaBorder(Area area, int curRow, int curCol, int topRow, int leftCol, float scale, Graphics g,
			int x, int y) {
		// Draws the whole visible part of a merged area whose first cell has scrolled off, so its
		// background, border and text are not lost.
		paintAreaBorder(area, curRow, curCol, topRow, leftCol, scale, g, x, y, false);
	}

	private void paintAreaBorder(Area area, int curRow, int curCol, int topRow, int leftCol, float scale, Graphics g,
			int x, int y, boolean drawCopyRec) {
		if (area == null) {
			return;
		}

		int topFreezeRow = this.calcSet.getFreezeHeaderRow();
		int leftFreezeCol = this.calcSet.getFreezeHeaderCol();

		// In the scrolling part the area is painted once, at its top-left visible cell: the row is
		// the area's first row or topRow and the column its first column or leftCol.
		if (curRow > topFreezeRow && curCol > leftFreezeCol) { //非冻结区域
			if ((area.getBeginRow() < topRow || area.getBeginCol() < leftCol)
					&& (curRow == area.getBeginRow() || curRow == topRow)
					&& (curCol == area.getBeginCol() || curCol == leftCol)) {
				paintAreaCell(g, x, y, scale, area, topFreezeRow, leftFreezeCol, curRow, curCol); // 尺寸需要求
			}
		} else if (((curCol <= leftFreezeCol) && (area.getBeginRow() < topRow)) // 在冻结行区域
				|| ((curRow <= topFreezeRow && (area.getBeginCol() < leftCol)))) { // 在冻结列区域
			// Cells in the frozen strips paint the area only when it begins above the top visible
			// row or left of the left visible column, again from its top-left visible cell.
			if ((curRow == area.getBeginRow() || curRow == topRow) && (curCol == area.getBeginCol() || curCol == leftCol)) {
				paintAreaCell(g, x, y, scale, area, topFreezeRow, leftFreezeCol, curRow, curCol);
			}
		}
	}

	private void paintAreaCell(Graphics g, int x, int y, float scale, Area area, int topFreezeRow, int leftFreezeCol,
			int curRow, int curCol) {
		int topRow = curRow;
		int leftCol = curCol;
		// The painted box runs from the current cell to the area's end, clipped to endRow and
		// endCol, counting only visible columns and rows.
		int btmRow = area.getEndRow();
		btmRow = Math.min(btmRow, this.endRow);
		int rigCol = area.getEndCol();
		rigCol = Math.min(rigCol, this.endCol);

		int width = 0;
		int height = 0;

		// 求宽度
		for (int col = leftCol; col <= rigCol; col++) {
			if (this.cellSetParser.isColVisible(col)) {
				width += this.cellSetParser.getColWidth(control, col);
			}
		}

		// 求高度
		for (int row = topRow; row <= btmRow; row++) {
			if (this.control.isRowVisible(row)) {
				height += this.cellSetParser.getRowHeight(control, row);
			}
		}

		Color color;
		// The background comes from the current cell, not the area's first cell.
		color = this.cellSetParser.getBackColor(curRow, curCol);
		if (color != null) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}

		// Borders and text come from the area's first cell, so the visible part looks like the
		// merged cell itself.
		fillBorderStyle(borderStyle, this.cellSetParser.getCell(area.getBeginRow(), area.getBeginCol()));
		CellBorder.setEnv(g, borderStyle, curRow, curCol, this.cellSetParser.getRowCount(), this.cellSetParser
				.getColCount(), printMode);
		CellBorder.drawBorder(x, y, width, height);

		/*画出文字*/
		String dispText = this.cellSetParser.getDispText(area.getBeginRow(), area.getBeginCol());
		drawText(dispText, g, curRow, curCol, x, y, width, height, scale);
	}
	/**
	 * Shared scratch style, overwritten by fillBorderStyle and getCellBorderStyle; each result
	 * must be used before the next call.
	 */
	private BorderStyle borderStyle = new BorderStyle();
	/**
	 * Left and top borders come from the merge's first cell, right and bottom from its last cell.
	 */
	private void fillBorderStyle(BorderStyle style, CalcNormalCell calcCell) {
		style.setLBColor(calcCell.getLBColor());
		style.setLBStyle(calcCell.getLBStyle());
		style.setLBWidth(calcCell.getLBWidth());
		style.setTBColor(calcCell.getTBColor());
		style.setTBStyle(calcCell.getTBStyle());
		style.setTBWidth(calcCell.getTBWidth());
		
		// Example: a merge starting at (3,2) spanning 2 rows and 3 columns takes right and bottom
		// from (4,4).
		CalcNormalCell refCell = control.gex.getCalcCell(calcCell.getRow() + calcCell.getRowMergedCount() - 1, calcCell.getCol() + calcCell.getColMergedCount() - 1);
		style.setRBColor(refCell.getRBColor());
		style.setRBStyle(refCell.getRBStyle());
		style.setRBWidth(refCell.getRBWidth());
		style.setBBColor(refCell.getBBColor());
		style.setBBStyle(refCell.getBBStyle());
		style.setBBWidth(refCell.getBBWidth());	
	}

	/**
	 * 画允许溢出的格子的文字
	 * @return 文字的显示宽度
	 */
	private int drawCellAt(Graphics g, int row, int col, float scale) {
		// Draws text over the spill width. For right-aligned text the start moves left by the
		// extra width; example: merged width 80 and spill 200 shift the start left by 120 so text
		// still ends at the cell's right edge.
		int[] mergedSize = getMergedSize(this.cellSetParser, row, col, this.drawStartRow, this.drawStartCol);
		int width = mergedSize[0];
		int height = mergedSize[1];

		// Only left (0) and right (2) alignment spill; other alignments keep the merged width.
		int spillWidth = getSpillWidth(row, col);
		width = spillWidth;
		int lx = cellX[row][col];
		int ly = cellY[row][col];

		byte hAlign = cellSetParser.getHAlign(row, col);
		if (hAlign == 2) { // 右对齐
			lx += mergedSize[0] - width;
		}

		return drawDispText(g, row, col, lx, ly, width, height, scale);

	}

	/**
	 * Spills only when the wrapped text needs more height than the row offers at the column width
	 * minus the indent.
	 */
	private int getSpillWidth(int row, int col) {
		int[] mergedSize = getMergedSize(this.cellSetParser, row, col, this.drawStartRow, this.drawStartCol);

		int width = mergedSize[0];

		int nextCol;
		String dispText = this.cellSetParser.getDispText(row, col);

		int indent = this.cellSetParser.getIndent(row, col);
		float availWidth = this.cellSetParser.getColWidth(this.control, col) - (int) (indent);
		float lineHeight = cellSetParser.getRowHeight(this.control, row);
		// A row tall enough for the wrapped text keeps the text inside its own cell.
		if (lineHeight > ControlUtils.getStringHeight(dispText, availWidth, cellSetParser.getFont(row, col,
				control.scale), lineHeight)) { //行高足以显示文字，不向相邻格子延伸
			return width;
		}

		byte hAlign = cellSetParser.getHAlign(row, col);
		// Left-aligned text claims following columns while they are empty and not merged, stopping
		// at the first one with text or in a merged area, or at the sheet's last column.
		if (hAlign == 0) { //左对齐，向右溢出
			for (nextCol = col + 1; nextCol <= this.calcSet.getColCount(); nextCol++) {
				if (cellSetParser.inMergedArea(row, nextCol, this.control.getMergedAreas())) {
					break;
				}
				if (!StringUtils.isValidString(this.cellSetParser.getDispText(row, nextCol))) {
					width += cellSetParser.getColWidth(this.control, nextCol);
				} else {
					break;
				}
			}
		} else if (hAlign == 2) { //右对齐，向左溢出
			// Right-aligned text claims preceding columns the same way, down to column 1.
			for (nextCol = col - 1; nextCol >= 1; nextCol--) {
				if (cellSetParser.inMergedArea(row, nextCol, this.control.getMergedAreas())) {
					break;
				}
				if (!StringUtils.isValidString(this.cellSetParser.getDispText(row, nextCol))) {
					width += cellSetParser.getColWidth(this.control, nextCol);
				} else {
					break;
				}
			}
		}
		return width;
	}

	private boolean isCellSelected(int row, int col) {
		if (this.control == null) {
			return false;
		}

		Area a;
		Object obj;
		// Selected entries may be CellRect wrappers or plain Areas; null entries are skipped.
		Vector areas = this.control.getSelectedAreas();

		for (int i = 0; i < areas.size(); i++) {
			a = null;
			obj = areas.get(i);
			if (obj == null) {
				continue;
			}

			if (obj instanceof CellRect) {
				a = ((CellRect) obj).getArea();
			} else {
				a = (Area) obj;
			}

			if (a.contains(row, col)) { // 这个格子是选区内的格子
				return true;
			}
		}

		return false;
	}

	/**
	 * 改变编辑器
	 */
	public void resetEditorBounds() {
		// Only the text editor is resized, widened to fit its current text.
		if ((this.editor == null) || (this.control == null)) {
			return;
		}

		if (!(this.editor instanceof JTextComponent)) {
			return;
		}
		Rectangle edit = this.editor.getBounds();
		String editorStr = ((JTextComponent) this.editor).getText();
		CellRect cellRect = this.getEditorRect(editorStr, this.control.getActiveCell().getRow(), this.control
				.getActiveCell().getCol());

		// CellRect is used as a box here: getRowCount holds the width and getColCount the height.
		int newWidth = cellRect.getRowCount();
		int newHeight = cellRect.getColCount();
		// The editor never gets shorter while typing, only taller or wider.
		if (newHeight < edit.height) {
			newHeight = edit.height;
		}
		if ((newWidth != edit.width) || (newHeight != edit.height)) {
			this.editor.invalidate();
			this.editor.setSize(newWidth, newHeight);
			this.editor.validate();
		}
	}

	/**
	 * 设置编辑器光标
	 * @param caretPos
	 */
	private void setEditorCaret(int caretPos, String editorStr) {
		// Moves the caret only for positions from 1 up to both the given string's and the editor's
		// text length; 0 or negative positions leave it where it is.
		int len = editorStr.length();
		if (caretPos > 0 && caretPos <= len && editor instanceof JTextComponent) {
			if (caretPos <= ((JTextComponent) editor).getText().length()) {
				((JTextComponent) editor).setCaretPosition(caretPos);
			}
		}
	}

	/**
	 * 重新加载编辑器的内容，仍然保留着原来的编辑器位置
	 */
	public void reloadEditorText() {
		// Reloads the active cell's editing text; nothing happens without an active cell.
		CellLocation cellLoc = this.control.getActiveCell();
		if (cellLoc == null) {
			return;
		}
		this.reloadEditorText(this.cellSetParser.getEditingText1(cellLoc.getRow(), cellLoc.getCol()));
	}

	/**
	 * 重新加载编辑器的内容，仍然保留着原来的编辑器位置
	 */
	public void reloadEditorText(String html) {
		if (this.control.getActiveCell() == null) {
			return;
		}

		// The caret is kept where it was when it still fits the new text.
		if (editor instanceof JTextComponent) {
			int caretPos = ((JTextComponent) editor).getCaretPosition();
			((JTextComponent) editor).setText(html);
			setEditorCaret(caretPos, html);
		} else if (editor instanceof JComboBoxEx) {
			((JComboBoxEx) editor).setSelectedItem(html);
		}
	}

	/**
	 * Box for the editor in panel coordinates, returned as CellRect with x, y, width, height in
	 * its begin row, begin column, row count and column count.
	 */
	private CellRect getEditorRect(String editorStr, int row, int col) {
		int curX, curY, curW, curH;
		curX = cellX[row][col];
		curY = cellY[row][col];

		// Width may extend past the cell when overflow display is on.
		curW = getEditableWidth(editorStr, row, col);

		// In the main scrolling area width is cut at the view's right edge and at the last drawn
		// column's right edge.
		if (viewportMode && scrollPart == 1) {
			Rectangle rect = scrollPane.getViewport().getViewRect();
			if (curX + curW > rect.x + rect.width) { // 确保超出单元格时
				curW = rect.x + rect.width - curX - 0; // 不会溢出
			}
			if (curX + curW > cellX[row][drawEndCol] + cellWidth[row][drawEndCol]) {
				curW = cellX[row][drawEndCol] + cellWidth[row][drawEndCol] - curX - 0;
			}
		}

		// Height is measured for the final width, so a narrower box may need more rows.
		curH = getEditorHeight(editorStr, row, col, curW);

		if (viewportMode && scrollPart == 1) {
			Rectangle rect = this.scrollPane.getViewport().getViewRect();
			if (curY + curH > rect.y + rect.height) {
				curH = rect.y + rect.height - curY - 0;
			}
			if (curY + curH > cellY[drawEndRow][col] + cellHeight[drawEndRow][col]) {
				curH = cellY[drawEndRow][col] + cellHeight[drawEndRow][col] - curY - 0;
			}
		}

		// The box is inset 2 pixels and shrunk by 3 so cell borders stay visible. Example: cell at
		// (100,40) sized 80x20 gives (102,42) sized 77x17.
		curX += 2;
		curY += 2;
		curW -= 3;
		curH -= 3;

		return new CellRect(curX, curY, curW, curH);
	}

	/**
	 * 确定可以编辑的宽度
	 * @param editorString String
	 * @param cellRow int
	 * @param cellCol int
	 * @return int
	 */
	public int getEditableWidth(String editorString, int cellRow, int cellCol) {
		// Starts from the cell's merged width and, when overflow display is on, adds columns until
		// it exceeds the text width plus 5.
		int maxWidth = getMergedSize(this.cellSetParser, cellRow, cellCol, this.drawStartRow, this.drawStartCol)[0];
		if (!ConfigOptions.bDispOutCell) { // 不允许单元格溢出
			return maxWidth;
		}

		FontMetrics fm = this.cellFontMetrics(cellRow, cellCol);
		int actualWidth = ControlUtils.getStringMaxWidth(fm, editorString);

		// Example: text 150 wide, cell 80, next columns 60 each: 80, then 140, then 200, which
		// exceeds 155 and stops. Columns in merged areas are passed over, not treated as a stop.
		for (int i = cellCol + 1; i <= this.calcSet.getColCount(); i++) {
			if (maxWidth > actualWidth + 5) { // 宽度已足够
				break;
			}
			if (cellSetParser.inMergedArea(cellRow, i, this.control.getMergedAreas())) {
				continue;
			}
			maxWidth += getMergedSize(this.cellSetParser, cellRow, i, this.drawStartRow, this.drawStartCol)[0];
		}

		return maxWidth;
	}

	/**
	 * 确定字体
	 * @param cellRow int
	 * @param cellCol int
	 * @return FontMetrics
	 */
	private FontMetrics cellFontMetrics(int cellRow, int cellCol) {
		CalcNormalCell cell = this.calcSet.getCalcCell(cellRow, cellCol);
		// Font.PLAIN, BOLD and ITALIC are 0, 1 and 2, so adding them yields BOLD|ITALIC for bold
		// italic cells.
		int iFontStyle = Font.PLAIN;
		if (cell.isBold()) {
			iFontStyle++;
		}
		if (cell.isItalic()) {
			iFontStyle += 2;
		}
		// Uses the configured font size, not the cell's scaled font, so the measurement matches
		// the editor font settings.
		Font font = new Font(cell.getFontName(), iFontStyle, ConfigOptions.iFontSize.intValue());

		// Requires editor to be set; metrics come from the current editor component.
		return this.editor.getFontMetrics(font);
	}

	/**
	 * Grows downward one row at a time, skipping merged cells, until the height exceeds the
	 * wrapped text height plus 3.
	 */
	private int getEditorHeight(String dispText, int curRow, int curCol, int width) {
		int height = getMergedSize(this.cellSetParser, curRow, curCol, this.drawStartRow, this.drawStartCol)[1];
		float requiredHeight = ControlUtils.getStringHeight(this.cellFontMetrics(curRow, curCol), dispText, width);

		for (int j = curRow + 1; j <= this.calcSet.getRowCount(); j++) {
			if (height > requiredHeight + 3f) {
				break;
			}
			if (cellSetParser.inMergedArea(j, curCol, this.control.getMergedAreas())) {
				continue;
			}
			height += getMergedSize(this.cellSetParser, j, curCol, this.drawStartRow, this.drawStartCol)[1];
		}

		return height;
	}

	/**
	 * A null rect disables the off-view checks.
	 */
	private boolean drawCell(Graphics g, int row, int col, int x, int y, float scale, List fullCells,
			List needCellMergedCells) {
		return drawCellInRect(g, row, col, x, y, scale, fullCells, needCellMergedCells, null);
	}

	/**
	 * 画单一的内容格子
	 * @param g Graphics
	 * @param row int
	 * @param col int
	 * @param x int
	 * @param y int
	 * @param scale float
	 * @param fullCells List
	 * @param needCellMergedCells List
	 * @param rect Rectangle
	 * @return boolean
	 */
	private boolean drawCellInRect(Graphics g, int row, int col, int x, int y, float scale, List fullCells,
			List needCellMergedCells, Rectangle rect) {
		// Returns false, without recording a position, when the cell lies wholly left of or above
		// rect; otherwise paints and returns true.
		int[] mergedSize = getMergedSize(this.cellSetParser, row, col, this.drawStartRow, this.drawStartCol);
		int width = mergedSize[0];
		int height = mergedSize[1];

		if (rect != null) {
			if (x + width <= rect.x) {
				return false;
			}
			if (y + height <= rect.y) {
				return false;
			}
		}

		// The position is recorded before drawing because drawText, paintSelection and the editor
		// read these arrays.
		cellX[row][col] = x;
		cellWidth[row][col] = width;
		cellY[row][col] = y;
		if (y == 44) {
			System.out.println(row);
		}
		cellHeight[row][col] = height;

		Area area;
		if (this.control == null) {
			area = null;
		} else {
			area = cellSetParser.getInMergedArea(row, col, this.control.getMergedAreas());
		}

		// Only a plain cell or a merge's first cell paints background, text and marks; other
		// merged cells add only their border edges.
		if (area == null || (area.getBeginRow() == row && area.getBeginCol() == col)) { //不在一个合并区中，或者是一个合并的主格
			Color color;
			color = this.cellSetParser.getBackColor(row, col);
			if (color != null) {
				g.setColor(color);
				g.fillRect(x, y, width, height);
			}
			// With overflow display on, text is deferred to paintOutCells so spill can cover empty
			// neighbours.
			if (!ConfigOptions.bDispOutCell) {
				drawDispText(g, row, col, x, y, width, height, scale);
			} else {
				fullCells.add(new CellLocation(row, col));
			}

			paintCellMarks(g, x, y, this.cellSetParser, row, col, width, height);
		}

		//画边框, 要考虑合并区的情况
		if (area != null) {
			// Inside a merge, only edges on the area's outer boundary are drawn, each sized by
			// this single column and row at the given scale, so inner grid lines disappear.
			CellBorder.setEnv(g, getCellBorderStyle(row, col), row, col,this.cellSetParser.getRowCount(), this.cellSetParser.getColCount(), printMode);
			int curColWidth = cellSetParser.getColWidth(col, scale);
			int curRowHeight = cellSetParser.getRowHeight(row, scale);

			// 只画边框
			if (area.getBeginRow() == row) {
				drawTopBorder(x, y, curColWidth, curRowHeight);
			}

			if (area.getBeginCol() == col) {
				drawLeftBorder(x, y, curColWidth, curRowHeight);
			}

			if (area.getEndRow() == row) {
				drawBottomBorder(x, y, curColWidth, curRowHeight);
			}

			if (area.getEndCol() == col) {
				drawRightBorder(x, y, curColWidth, curRowHeight);
			}

			//画合并区域的框框
			paintAreaBorder(area, row, col, drawStartRow, drawStartCol, scale, g, x, y);
		} else {
			// Plain cells draw their full border now, or defer it when overflow display may open
			// some sides.
			if (!ConfigOptions.bDispOutCell) {
				drawCellBorder(g, row, col, x, y, printMode);
			} else {
				//记下需要之后画边框的格子
				needCellMergedCells.add(new CellLocation(row, col));
			}
		}

		// 根据选区画遮幕
		if (isCellSelected(row, col)) {
			// XOR with xorColor tints selected cells while keeping their contents visible.
			g.setColor(Color.black);
			g.setXORMode(xorColor);
			g.fillRect(cellX[row][col], cellY[row][col], cellWidth[row][col], cellHeight[row][col]);
			g.setPaintMode();
		}
		return true;
	}

	/**
	 * 画格子的文字
	 * @param g Graphics
	 * @param row int
	 * @param col int
	 * @param x int
	 * @param y int
	 * @param scale float
	 * @return int
	 */
	private int drawDispText(Graphics g, int row, int col, int x, int y, int width, int height, float scale) {
		String dispText = this.cellSetParser.getDispText(row, col);

		return drawText(dispText, g, row, col, x, y, width, height, scale);
	}

	/**
	 * Gathers font, alignment, color, underline, indent and wrap from the parser and returns the
	 * drawn width from ControlUtils.drawText.
	 */
	private int drawText(String dispText, Graphics g, int row, int col, int x, int y, int width, int height, float scale) {
		Font font = cellSetParser.getFont(row, col, scale);
		byte halign = cellSetParser.getHAlign(row, col);
		byte valign = cellSetParser.getVAlign(row, col);
		Color color = cellSetParser.getForeColor(row, col);
		boolean underline = cellSetParser.isUnderline(row, col);
		int indent = cellSetParser.getIndent(row, col);

		Rectangle rect = this.scrollPane.getViewport().getViewRect();
		// In printMode the text box is cut at the view's right and bottom edges, measured from the
		// recorded cell position.
		if (rect != null && this.printMode) {
			if (cellX[row][col] + width > rect.x + rect.width) {
				width = rect.x + rect.width - cellX[row][col];
			}
			if (cellY[row][col] + height > rect.y + rect.height) {
				height = rect.y + rect.height - cellY[row][col];
			}
		}

		return ControlUtils.drawText(g, dispText, x, y, width, height, underline, halign, valign, font, color, indent,
				cellSetParser.getCell(row, col).isTextWrap());
	}

	public JComponent getEditor() {
		return this.editor;
	}

	/**
	 * 将mousePress事件分发到编辑器
	 * @param mousePressed MouseEvent
	 */
	public void editorMousePressed(MouseEvent mousePressed, int row, int col) {
		// Forwards a mouse press on the cell to the editor's own mouse listeners.
		if (this.editor == null) {
			return;
		}

		MouseListener[] listeners;
		listeners = editor.getMouseListeners();
		if (listeners == null) {
			return;
		}

		int containerX = mousePressed.getX();
		int containerY = mousePressed.getY();
		// Panel coordinates become editor coordinates by subtracting the cell's recorded origin;
		// the click count is always 1.
		int x = containerX - cellX[row][col];
		int y = containerY - cellY[row][col];

		MouseEvent thisEvent = new MouseEvent(this.editor, mousePressed.getID(), mousePressed.getWhen(),
				mousePressed.getModifiers(), x, y, 1, mousePressed.isPopupTrigger(), mousePressed.getButton());

		for (int i = 0; i < listeners.length; i++) {
			listeners[i].mousePressed(thisEvent);
		}

	}

	/**
	 * 显示编辑器
	 * @param caretPos 编辑器光标位置
	 */
	private void showEditor(int caretPos) {
		// Paint-time call: repositions only, keeping content and visibility.
		showEditor(caretPos, ContentPanel.MODE_PAINT);
	}

	/**
	 * Mode MODE_SHOW opens the editor at the start of its text; MODE_HIDE hides it.
	 */
	public void initEditor(byte mode) {
		showEditor(0, mode);
	}

	/**
	 * 显示编辑器
	 * @param caretPos 编辑器光标位置
	 */
	private void showEditor(int caretPos, byte mode) {
		// Disabled editing hides any visible editor and stops.
		if (!ConfigOptions.bCellEditable) {
			if (this.editor != null && this.editor.isVisible())
				this.editor.setVisible(false);
			return;
		}

		if (!freezeMode) { //不采取冻结方式
			return;
		}

		if (this.control == null) {
			return;
		}

		if (this.control.getActiveCell() == null) {
			return;
		}

		int curRow = this.control.getActiveCell().getRow();
		int curCol = this.control.getActiveCell().getCol();

		// An active cell outside the sheet or in a hidden row or column hides the editor, which
		// also clears the active cell.
		if (curRow > this.calcSet.getRowCount() || curCol > this.calcSet.getColCount() || curRow < 1 || curCol < 1 ||
				// 防止鼠标点在最后的灰色位置创出编辑器
				!this.control.isRowVisible(curRow) ||
				//如果要编辑的row为隐藏，则不显示
				!this.cellSetParser.isColVisible(curCol)) { //如果要编辑的col为隐藏，则不显示
			hideEditor();
			return;
		}

		// 根据当前密级判断能否编辑这个格子
		CalcNormalCell calcCell = this.control.gex.getCalcCell(curRow, curCol);
		/*取不到当前密级时按密级1处理*/
		int accessLevel = 1;
		// Access level defaults to 1 when it cannot be read. Levels 1 and 2 block
		// linkage-calculated cells, level 3 blocks every cell, and any other level allows editing.
		try {
			accessLevel = this.control.gex.getCurrentPasswordLevel();
		} catch (Exception e) {
			Logger.debug(e);
		}

		switch (accessLevel) {
		case 1:
		case 2:
			if (calcCell.isLinkageCalc()) {
				hideEditor();
				return;
			}
			break;
		case 3:
			hideEditor();
			return;
		default:
			break;
		}

		// Looks for an enclosing JInternalFrame; inside an unselected one the pending edit is
		// submitted and no editor is shown.
		Container c = this.getParent();
		while (c != null) {
			if (!(c instanceof JInternalFrame)) {
				c = c.getParent();
			} else {
				break;
			}
		}

		if (c != null) {
			if (!((JInternalFrame) c).isSelected()) {
				this.submitEditor();
				return;
			}
		}

		//先确定编辑类型
		Vector codes[] = AppUtil.getCodeTable(calcCell, GVGex.codeTableMap);
		// A cell without a code table gets the multi-line text editor; one with a code table gets
		// the combo, and the other editor is hidden.
		if (codes == null) { // 无代码信息，多行编辑模式
			if (editorKind != ContentPanel.MULTI_EDITOR && this.editor != null) {
				this.editor.setVisible(false); //隐藏掉其他编辑器
			}

			editorKind = ContentPanel.MULTI_EDITOR;
			this.editor = textEditor;
		} else { // 单行多值选择编辑器模式
			if (editorKind != ContentPanel.COMBO_EDITOR && this.editor != null) {
				this.editor.setVisible(false); //隐藏掉其他编辑器
			}

			/*将已经输入的内容记住，设置代码表后再赋值回去*/
			Object keepValue1 = comboEditor.getEditor().getItem();

			// Text typed into the combo is saved before its code data is replaced and put back
			// afterwards.
			comboEditor.x_setData(codes[0], codes[1]);
			comboEditor.setItemChageable(false);
			comboEditor.setSelectedItem(keepValue1);
			comboEditor.setItemChageable(true);

			editorKind = ContentPanel.COMBO_EDITOR;
			this.editor = comboEditor;
		}

		//编辑器的位置和内容
		CellRect cellRect = null;

		switch (mode) {

		// MODE_PAINT only re-places a visible text editor at the active cell and restores its
		// caret; a combo is left untouched.
		case MODE_PAINT:
			/*只设置内容*/
			if (this.editor.isVisible() && editorKind == ContentPanel.MULTI_EDITOR) {
				String editorString = ((JTextComponent) this.editor).getText();

				cellRect = this.getEditorRect(editorString, curRow, curCol);
				this.editor
						.setBounds(cellRect.getBeginRow(), cellRect.getBeginCol(), cellRect.getRowCount(), cellRect
								.getColCount());

				setEditorCaret(caretPos, editorString);
			}
			break;

		case MODE_SHOW:
			/*显示并设置内容*/
			if (!this.editor.isVisible()) {
				// MODE_SHOW makes the editor visible, focuses it, sets its bounds and loads the
				// cell's editing text or code value, then marks cell editing as active.
				this.editor.setVisible(true);
			}
			this.editor.requestFocus();

			String editorString = this.cellSetParser.getEditingText1(curRow, curCol);
			cellRect = this.getEditorRect(editorString, curRow, curCol);

			this.editor.setBounds(cellRect.getBeginRow(), cellRect.getBeginCol(), cellRect.getRowCount(), cellRect
					.getColCount());

			// Text editors get the editing text and a caret clamped to 0 or above; the combo
			// selects the cell's value as a code item.
			if (editorKind == ContentPanel.MULTI_EDITOR) {
				((JTextComponent) this.editor).setText(editorString);
				((JTextComponent) this.editor).setEditable(true); //可以编辑
				((JTextComponent) this.editor).setCaretPosition(caretPos < 0 ? 0 : caretPos);
			} else if (editorKind == ContentPanel.COMBO_EDITOR) {
				comboEditor.setItemChageable(false);
				comboEditor.x_setSelectedCodeItem(calcCell.getValue(false));
				comboEditor.setItemChageable(true);
			}

			GV.isCellEditing = true;
			break;
		case MODE_HIDE: // 隐藏掉
			if (this.editor.isVisible()) {
				this.editor.setVisible(false);
			}

			// MODE_HIDE shrinks the editor to 1x1 at the cell's recorded origin when the arrays
			// cover that cell, else at its current spot.
			if (cellX.length > curRow && cellX[curRow].length > curCol) {
				this.editor.setBounds(cellX[curRow][curCol], cellY[curRow][curCol], 1, 1);
			} else {
				Rectangle rect = this.editor.getBounds();
				this.editor.setBounds(rect.x, rect.y, 1, 1);
			}

			break;
		default:
			break;
		}

		// 编辑器的垂直对齐方式
		byte valign = this.cellSetParser.getVAlign(curRow, curCol);
		// Vertical alignment codes 0, 1 and 2 become top, centre and bottom alignment.
		if (valign == 0) {
			this.editor.setAlignmentY(0.0f);
		} else if (valign == 1) {
			this.editor.setAlignmentY(0.5f);
		} else if (valign == 2) {
			this.editor.setAlignmentY(1.0f);
		}
		// 编辑器背景和前景色
		Color bg = this.cellSetParser.getBackColor(curRow, curCol);

		// Cells without a background color use a fresh JTextArea's default background.
		this.editor.setBackground((bg == null) ? new JTextArea().getBackground() : bg);
		this.editor.setForeground(this.cellSetParser.getForeColor(curRow, curCol));
		this.editor.setBorder(BorderFactory.createTitledBorder(""));
		// 编辑器的字体
		this.editor.setBorder(null);
		this.editor.setFont(this.cellSetParser.getFont(curRow, curCol, control.scale));
		// The editor's tooltip shows the cell's tip text.
		this.editor.setToolTipText(GM.transTips(calcSet.getCalcCell(curRow, curCol).getTip()));
	}

	/**
	 * Also clears the control's active cell, so callers leave no cell active.
	 */
	private void hideEditor() {
		this.control.clearActiveCell();
		if (this.editor != null && this.editor.isVisible()) {
			this.editor.setVisible(false);
		}
	}

	/**
	 * JComponent forwards scrollRectToVisible up to the enclosing JViewport; ignoring it here
	 * keeps editors and carets from scrolling the view.
	 */
	@Override
	public void scrollRectToVisible(Rectangle rect) {}

	/**
	 * 遮罩显示当前的选择格子 
	 */
	private void paintSelection(Graphics _g) {
		// Draws a thick frame around the first selected area only, using the recorded cell
		// positions.
		Object obj;
		obj = this.control.getSelectedArea(0);

		if (obj == null) {
			return;
		} //都没有格子被选中，就此打住

		Area a = null;
		a = (Area) obj;
		int r1, c1, r2, c2;

		r1 = a.getBeginRow();
		c1 = a.getBeginCol();
		r2 = a.getEndRow();
		c2 = a.getEndCol();

		int freezeEndRow = this.calcSet.getFreezeHeaderRow();
		int freezeEndCol = this.calcSet.getFreezeHeaderCol();

		// The frame is skipped when the area misses the drawn range and does not start inside the
		// frozen rows or columns.
		if (!((r2 >= this.drawStartRow && c2 >= this.drawStartCol && r1 <= this.drawEndRow && c1 <= this.drawEndCol) || (r1 <= freezeEndRow || c1 <= freezeEndCol))) { //选区既不在可见区也不在冻结区
			return;
		}
		CellStyle helpCellStyle = GMGex.cloneCell(this.calcSet.getCalcCell(r1, c1)).createCellStyleFormCell();

		// These values feed helpCellStyle's right border.
		int borderColor = Color.BLACK.getRGB();
		byte borderStyle = 3;
		float borderWidth = 3;

		helpCellStyle.setRBStyle(borderStyle);
		helpCellStyle.setRBColor(borderColor);
		helpCellStyle.setRBWidth(borderWidth);

		// 以下是画选中格子的粗框框

		boolean flagStartRow = true;
		boolean flagStartCol = true;
		boolean flagEndRow = true;
		boolean flagEndCol = true;

		// An area starting in scrolled-off rows or columns is clipped to the first drawn one, and
		// that edge is not drawn because it lies off view.
		if (r1 < this.drawStartRow && r2 >= this.drawStartRow && r1 > freezeEndRow) {
			r1 = this.drawStartRow;
			flagStartRow = false;
		}
		if (c1 < this.drawStartCol && c2 >= this.drawStartCol && c1 > freezeEndCol) {
			c1 = this.drawStartCol;
			flagStartCol = false;
		}

		// An area ending past the drawn range is clipped, and its far edge is not drawn.
		if (r2 > this.drawEndRow) {
			r2 = this.drawEndRow;
			flagEndRow = false;
		}
		if (c2 > this.drawEndCol) {
			c2 = this.drawEndCol;
			flagEndCol = false;
		}

		// Width and height skip columns and rows scrolled off behind the frozen headers, matching
		// where the cells were drawn.
		int aWidth = 0;
		for (int x = c1; x <= c2; x++) {
			if ((x <= freezeEndCol) || (x >= this.drawStartCol)) { // 滚出可见区的列不计
				aWidth += this.cellSetParser.getColWidth(this.control, x);
			}
		}

		int aHeight = 0;
		for (int x = r1; x <= r2; x++) {
			if ((x <= freezeEndRow) || (x >= this.drawStartRow)) { // 滚出可见区的行不计
				aHeight += this.cellSetParser.getRowHeight(this.control, x);
			}
		}

		// Nothing remains to frame when every spanned column or row is excluded.
		if (aWidth == 0 || aHeight == 0) {
			return;
		}

		//画选区的粗边框
		((Graphics2D) _g).setStroke(new BasicStroke(3f));
		_g.setColor(Color.BLACK);
		// XOR drawing keeps the frame visible on any background; pixels drawn twice would cancel
		// out.
		_g.setXORMode(Color.LIGHT_GRAY);

		// Edges run from the top-left cell's recorded position across the computed width and
		// height.
		if (flagStartRow) {
			int startY = cellY[r1][c1];
			int startX = cellX[r1][c1];
			int endY = cellY[r1][c1];
			int endX = cellX[r1][c1] + aWidth;
			_g.drawLine(startX, startY, endX, endY);
		}
		if (flagStartCol) {
			int startY = cellY[r1][c1];
			int startX = cellX[r1][c1];
			int endY = cellY[r1][c1] + aHeight;
			int endX = startX;
			// Vertical edges are shortened by 3 pixels where a horizontal edge is drawn, so the
			// 3-pixel strokes do not XOR the corners twice. Example: top 40 and height 60 give a
			// line from 43 to 97.
			if (flagStartRow) {
				startY += 3;
			}
			if (flagEndRow) {
				endY -= 3;
			}
			_g.drawLine(startX, startY, endX, endY); //3是多余出来的
		}

		if (flagEndRow) {
			int startY = cellY[r1][c1] + aHeight;
			int startX = cellX[r1][c1];
			int endY = cellY[r1][c1] + aHeight;
			int endX = cellX[r1][c1] + aWidth;
			_g.drawLine(startX, startY, endX, endY);
		}
		if (flagEndCol) {
			int startY = cellY[r1][c1];
			int startX = cellX[r1][c1] + aWidth;
			int endY = cellY[r1][c1] + aHeight;
			int endX = startX;
			if (flagStartRow) {
				startY += 3;
			}
			if (flagEndRow) {
				endY -= 3;
			}
			_g.drawLine(startX, startY, endX, endY); //3是多余出来的
		}

	}

	/**
	 * 提交编辑器 
	 */
	public int submitEditor() {
		// Submits the editor's value; expressions starting with "=" are not treated specially.
		return this.submitEditorValue(false, false);
	}

	/**
	 * 提交编辑器
	 * @param formuleAllowed boolean 以"="开头的内容作为表达式输入
	 * @return int -2为提交失败，-1为无需返回光标位置，否则为编辑器的caretPos
	 */
	public int submitEditor(boolean formuleAllowed) {
		// With formuleAllowed true, text beginning with "=" is submitted as an expression command.
		return this.submitEditorValue(false, formuleAllowed);
	}

	/**
	 * 提交编辑器
	 * @param kind boolean true:只定位，不提交
	 * @return int 编辑器的caretPos
	 */
	private int submitEditorValue(boolean kind, boolean formuleAllowed) {
		// Returns -2 when a submit is rejected, -1 when nothing needs the caret, otherwise the
		// text editor's caret position. With kind true nothing is submitted. preventSubmit blocks
		// everything.
		if (preventSubmit) {
			return -1;
		}

		// No submit without a control, a visible editor and an active cell at row and column 1 or
		// more.
		if ((this.control == null) || (this.editor == null) || !this.editor.isVisible()
				|| (this.control.getActiveCell() == null)) {
			return -1;
		}

		int curRow = this.control.getActiveCell().getRow();
		int curCol = this.control.getActiveCell().getCol();
		if ((curRow < 1) || (curCol < 1)) {
			return -1;
		}

		CalcNormalCell cell = this.cellSetParser.getCell(curRow, curCol);

		// When cell editing is not active the formula bar holds the edit, so its text is compared
		// with the cell's second editing text.
		if (!GV.isCellEditing) { // 不是编辑模式时，只编辑公式条
			if (!kind) {
				String formerText = this.cellSetParser.getEditingText2(curRow, curCol);
				String newText = GVGex.toolBarProperty.getEditingText();

				// A change from null to any text, or between different texts, is submitted; a
				// rejected input returns -2.
				if ((formerText == null && newText != null)
						|| (formerText != null && !formerText.equals(newText))) { // 内容有变化时才提交
					if (!this.control.fireCellTextInput(this.control.getActiveCell(), newText)) {
						return -2;
					}
				}
			}
		} else if (this.printMode) {
			// In printMode the editor's own content is submitted.
			if (!kind) {
				try {
					String text = this.cellSetParser.getEditingText1(curRow, curCol);

					if (editorKind == ContentPanel.MULTI_EDITOR) {
						String newText = ((JTextComponent) this.editor).getText();
						int newPos = ((JTextComponent) this.editor).getCaretPosition();

						// 编辑器的值为表达式的情况
						if (formuleAllowed) {
							// Only text starting with "=" counts as an expression: "=A1+1" is
							// submitted as an expression, "A1" as plain text.
							formuleAllowed = (newText != null && newText.startsWith("="));
						}
						if (formuleAllowed) {
							Vector cmds = new Vector();
							// The property change and the text input commands run together in one
							// executeCmd call, and validation follows; failing validation returns
							// -2.
							AtomicCell atomicCell = new AtomicCell(this.control, cell);
							atomicCell.setProperty((byte) 81);
							atomicCell.setValue(Boolean.TRUE);
							cmds.add(atomicCell);
							cmds.addAll(GMGex.getCellTextInputCmds(this.control, curRow, curCol, newText));
							ControlUtils.extractGexEditor(this.control).executeCmd(cmds);
							if (!this.control.checkValidition(curRow, curCol, newText)) {
								return -2;
							}
							// After a text submit the caret is returned so the following paint can
							// restore it.
							return newPos;
						}

						// 编辑器的值为普通内容的情况
						if (!newText.equals(text) && !this.control.fireCellTextInput(this.control.getActiveCell(), newText)) {
							return -2;
						}
						return newPos;
					}

					// Only the combo editor remains; any other kind submits nothing.
					if (editorKind != ContentPanel.COMBO_EDITOR) {
						return -1;
					}

					Object newItem = ((JComboBoxEx) this.editor).getSelectedItem();
					Object userInputItem = ((JComboBoxEx) this.editor).getEditor().getItem();
					Object inputItem;

					/*编辑框内容与所选项一致时取所选的代码值，否则取用户输入的内容*/
					if ((newItem != null) && newItem.equals(userInputItem)) {
						// When the edit box still shows the selected item, its code value is used;
						// otherwise what the user typed.
						inputItem = ((JComboBoxEx) this.editor).x_getSelectedItem();
					} else {
						inputItem = userInputItem;
					}

					// A null input clears the cell, firing only when the cell had non-empty text.
					if (inputItem == null) {
						/*清空值*/
						if (text != null && !text.equals("")) {
							if (!this.control.fireCellTextInput(this.control.getActiveCell(), null)) {
								return -2;
							}
						}
						return -1;
					}

					// Typed strings are parsed into cell values so numbers and similar values
					// compare and format correctly.
					if (StringUtils.isValidString(inputItem)) {
						inputItem = Variant.parseCellValue((String) inputItem);
					}

					//值不变，不触发
					if (Variant.isEquals(inputItem, this.cellSetParser.getCell(curRow, curCol).getValue(false))) {
						// An unchanged value fires nothing.
						return -1;
					}

					// 按格子的显示格式转换成字符串
					String localedInput = null;
					// The value is turned back into text with the cell's format when it has one,
					// since fireCellTextInput takes text.
					if (StringUtils.isValidString(cell.getFormat())) {
						localedInput = Variant.format(inputItem, cell.getFormat());
					} else {
						localedInput = Variant.toString(inputItem);
					}

					// An accepted combo input returns -1, a rejected one -2.
					if (this.control.fireCellTextInput(this.control.getActiveCell(), localedInput)) {
						return -1;
					}
					return -2; 
				} catch (Exception e) {
					// Errors are shown only for real submits.
					if (!kind) {
						GM.showException(e);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * The panel answers input-method requests itself; the methods below return fixed answers: an
	 * empty rectangle at the origin, no committed or selected text, and offset 0.
	 */
	public InputMethodRequests getInputMethodRequests() {
		return this;
	}

	/**
	 * Tooltip placement for the panel follows the cell under the mouse.
	 */
	public Point getToolTipLocation(MouseEvent event) {
		return getTipLocation(event.getX(), event.getY());
	}

	private Point getTipLocation(int curX, int curY) {
		// No cell under the point, or a cell without a tip, pushes the tip far outside the view.
		CellLocation loc = ControlUtils.lookupCellPosition(curX, curY, this);
		Point point = new Point(-9999, -9999);
		if (loc == null) {
			return point;
		}

		int curRow = loc.getRow();
		int curCol = loc.getCol();

		String tips = this.calcSet.getCalcCell(curRow, curCol).getTip();

		if (!StringUtils.isValidString(tips)) {
			return point;
		}

		// GM.transTips fills hw with the tip's width at index 0 and height at index 1, used to
		// place it.
		IntArrayList hw = new IntArrayList();
		GM.transTips(tips, hw);
		int width = hw.getInt(0);
		width += 10;

		Rectangle rect = this.scrollPane.getViewport().getViewRect();
		// The tip goes 15 pixels right of the cell when it fits with 10 pixels spare, else 15
		// pixels left of it. Example: cell at 100 wide 80, tip 200 plus 10, view right 600: 390
		// fits, so x is 195.
		int tipX;
		// 右边放得下时tooltip放在格子的右边，否则放在左边
		if ((cellX[curRow][curCol] + cellWidth[curRow][curCol] + width < rect.x + rect.width)) {
			tipX = cellX[curRow][curCol] + cellWidth[curRow][curCol] + 15;
		} else {
			tipX = cellX[curRow][curCol] - width - 15;
		}
		// Positions left of 0 or past the view's right edge fall back to 0.
		if (tipX < 0 || tipX > rect.x + rect.width) {
			tipX = 0;
		}

		int height = hw.getInt(1);
		int tipY;
		// Vertically the tip starts 15 pixels below the cell's top when it fits, else it ends 15
		// pixels above the view's bottom.
		if ((cellY[curRow][curCol] + 15 + height < rect.y + rect.height)) {
			tipY = cellY[curRow][curCol] + 15;
		} else {
			tipY = rect.y + rect.height - 15 - height;
		}

		if (tipY < 0 || tipY > rect.y + rect.height) {
			tipY = 0;
		}
		return new Point(tipX, tipY);
	}

	/**
	 * Caret moves from the input method are ignored.
	 */
	public void caretPositionChanged(InputMethodEvent event) {

	}

	public Rectangle getTextLocation(TextHitInfo offset) {
		return new Rectangle(0, 0);
	}

	public TextHitInfo getLocationOffset(int x, int y) {
		return null;
	}

	public int getInsertPositionOffset() {
		return 0;
	}

	public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
			AttributedCharacterIterator.Attribute[] attributes) {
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
	 * 释放资源 
	 * 
	 */
	public void dispose() {
		// Drops references to the sheet, scroll pane, position arrays and editors; paint and the
		// editor methods would then hit null fields, so it belongs at the end of the panel's life.
		calcSet = null;
		scrollPane = null;
		cellX = null;
		cellY = null;
		cellWidth = null;
		cellHeight = null;
		comboEditor = null;
		textEditor = null;
		editor = null;
	}

	/**
	 * 画边框框
	 * @param g Graphics
	 * @param curRow int
	 * @param curCol int
	 * @param x int
	 * @param y int
	 * @param printMode boolean
	 */
	private void drawCellBorder(Graphics g, int curRow, int curCol, int x, int y, boolean printMode) {
		// No overflow map, so all four sides are drawn as styled.
		drawCellBorder(g, curRow, curCol, x, y, printMode, null);
	}

	public static final byte MODE_PAINT = 0; //只设置内容，不去设置外观
	public static final byte MODE_SHOW = 1; //设置外观以及内容
	public static final byte MODE_HIDE = 2; // 只隐藏

	/**
	 * While true, submitEditorValue returns -1 at once and nothing is submitted.
	 */
	public boolean preventSubmit = false;

	/**
	 * 获取溢出宽度
	 * @param cellWidthes Map
	 * @param curRow int
	 * @param curCol int
	 * @return int -1：没有，其他正数就是要画的宽度
	 */
	private int outCellWidth(Map cellWidthes, int curRow, int curCol) {
		// Keys use the same "row,col" form as paintOutCells; -1 means the cell's text did not
		// exceed its column.
		Object obj = cellWidthes.get(curRow + "," + curCol);
		int width = -1;
		if (obj != null) {
			width = ((Integer) obj).intValue();
		}
		return width;
	}

	/**
	 * With an overflow map, sides crossed by spilled text get the color 0x00ffffff before drawing:
	 * for a non-spilling cell from a neighbour's spill, for a spilling cell on its spill side.
	 */
	private void drawCellBorder(Graphics g, int curRow, int curCol, int x, int y, boolean printMode, Map cellWidthes) {
		BorderStyle style = this.getCellBorderStyle(curRow, curCol);
		if (cellWidthes != null) {
			int outWidth = outCellWidth(cellWidthes, curRow, curCol);
			if (outWidth <= 0) { //此格子内容没有超出，检查相邻格子的溢出情况
				boolean leftOpen = false; // 左边是否开放了
				boolean rightOpen = false; //
				int nextCol;
				int tmpOutWidth;
				// Looks left within the drawn columns for the nearest cell with text, stopping at
				// merged areas; only a left-aligned one can spill over this cell.
				for (nextCol = curCol - 1; nextCol >= this.drawStartCol; nextCol--) {
					if (this.cellSetParser.inMergedArea(curRow, nextCol, this.control.getMergedAreas())) {
						break; //合并区域边上的格子的边框不清空
					}
					if (!StringUtils.isValidString(this.cellSetParser.getDispText(curRow, nextCol))) {
						continue;
					}
					if (this.cellSetParser.getHAlign(curRow, nextCol) == 0) { //看是否左对齐
						int colOutWidth = outCellWidth(cellWidthes, curRow, nextCol);
						if (colOutWidth > 0) {
							// Width from that cell up to, but not including, this one.
							tmpOutWidth = this.cellSetParser.getColsWidth(this.control, nextCol, curCol - nextCol,
									false);
							if (colOutWidth > tmpOutWidth) {
								leftOpen = true;
							}
							// Example: column 2 spills 200 pixels, column 2 is 80 wide, columns 3
							// and 4 are 60. For column 3 both sides open (200 > 80, 200 > 140);
							// for column 4 only the left (200 > 140, not > 200).
							if (colOutWidth > tmpOutWidth + this.cellSetParser.getColWidth(this.control, curCol)) {
								rightOpen = true;
							}
						}
					}
					break; // 遇到有内容的格子就退出
				}
				// Looks right for a right-aligned spilling cell only when the right side is still
				// closed.
				if (!rightOpen) {
					for (nextCol = curCol + 1; nextCol <= this.drawEndCol; nextCol++) {
						if (this.cellSetParser.inMergedArea(curRow, nextCol, this.control.getMergedAreas())) {
							break; //合并区域边上的格子的边框不清空
						}
						if (!StringUtils.isValidString(this.cellSetParser.getDispText(curRow, nextCol))) {
							continue;
						}
						if (this.cellSetParser.getHAlign(curRow, nextCol) == 2) { //看是否右对齐
							int colOutWidth = outCellWidth(cellWidthes, curRow, nextCol);
							if (colOutWidth > 0) {
								tmpOutWidth = this.cellSetParser.getColsWidth(this.control, curCol + 1, nextCol - curCol,
										false);
								if (colOutWidth > tmpOutWidth) {
									rightOpen = true;
								}
								if (!leftOpen && colOutWidth > tmpOutWidth + this.cellSetParser.getColWidth(
										this.control, curCol)) {
									leftOpen = true;
								}
							}
						}
						break; // 遇到有内容的格子就退出
					}
				}
				if (leftOpen) {
					style.setLBColor(0x00ffffff);
				}
				if (rightOpen) {
					style.setRBColor(0x00ffffff);
				}
			}
			else {
				// A cell that itself spills opens its right side when left-aligned and its left
				// side when right-aligned, if that neighbour is blank and within the drawn
				// columns.
				byte halign = this.cellSetParser.getHAlign(curRow, curCol);
				if (halign == 0) {
					if (curCol < this.drawEndCol
							&& isBlankCell(curRow, curCol + 1)) {
						style.setRBColor(0x00ffffff);
					}
				} else if (halign == 2) {
					if (curCol > this.drawStartCol && isBlankCell(curRow, curCol - 1)) {
						style.setLBColor(0x00ffffff);
					}
				}
			}
		}

		//画格子边框，溢出时相应一侧的边框已被清空
		CellBorder.setEnv(g, style, curRow, curCol, this.cellSetParser.getRowCount(), this.cellSetParser
				.getColCount(), printMode);
		// The border is drawn at the cell's merged size.
		int[] mergedSize = getMergedSize(this.cellSetParser, curRow, curCol, this.drawStartRow, this.drawStartCol);
		CellBorder.drawBorder(x, y, mergedSize[0], mergedSize[1]);
	}

	/**
	 * 格子是不是空白的格子
	 * @param curRow int
	 * @param curCol int
	 * @return boolean
	 */
	private boolean isBlankCell(int curRow, int curCol) {
		// A cell is blank when it has no display text and lies outside every merged area.
		if (StringUtils.isValidString(this.cellSetParser.getDispText(curRow, curCol))) {
			return false;
		}

		if (this.cellSetParser.inMergedArea(curRow, curCol, this.control.getMergedAreas())) {
			return false;
		}
		return true;
	}

	/**
	 * 获取指定位置的边框样式 
	 */
	private BorderStyle getCellBorderStyle(int curRow, int curCol) {
		// Neighbours are null at the sheet's edges.
		CalcNormalCell tmpCell = null; //上边的格子，为null时是外边框
		if (curRow > 1) {
			tmpCell = this.cellSetParser.getCell(curRow - 1, curCol);
		}

		CalcNormalCell nbrCell = null; //下边的格子
		if (curRow < this.cellSetParser.getRowCount()) {
			nbrCell = this.cellSetParser.getCell(curRow + 1, curCol);
		}

		CalcNormalCell prvCell = null; //左边的格子
		if (curCol > 1) {
			prvCell = this.cellSetParser.getCell(curRow, curCol - 1);
		}

		CalcNormalCell nxtCell = null; //右边的格子
		if (curCol < this.cellSetParser.getColCount()) {
			nxtCell = this.cellSetParser.getCell(curRow, curCol + 1);
		}

		// The shared borderStyle is loaded from the cell, then passed with its four neighbours to
		// GM.getCellStyleCareDouble, whose result is used.
		borderStyle.setStyleCell(this.cellSetParser.getCell(curRow, curCol));
		return GM.getCellStyleCareDouble(borderStyle, tmpCell, nbrCell, prvCell, nxtCell, true);
	}

	/**
	 * The four edge helpers pass a line's endpoints with side code 1 for top, 2 bottom, 3 left and
	 * 4 right.
	 */
	private void drawTopBorder(int startX, int startY, int curColWidth, int curRowHeight) {
		CellBorder.drawBorder(startX, startY, startX + curColWidth, startY, 1, 0);
	}

	private void drawBottomBorder(int startX, int startY, int curColWidth, int curRowHeight) {
		CellBorder.drawBorder(startX, startY + curRowHeight, startX + curColWidth, startY + curRowHeight,
				2, 0);
	}

	private void drawLeftBorder(int startX, int startY, int curColWidth, int curRowHeight) {
		CellBorder.drawBorder(startX, startY, startX, startY + curRowHeight, 3, 0);
	}

	private void drawRightBorder(int startX, int startY, int curColWidth, int curRowHeight) {

		CellBorder.drawBorder(startX + curColWidth, startY, startX + curColWidth, startY + curRowHeight,
				4, 0);
	}

	/**
	 * 画主格、提示、错误引用等标记
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cellSetParser CellSetParser
	 * @param row int
	 * @param col int
	 * @param colWidth int
	 * @param rowHeight int
	 */
	private void paintCellMarks(Graphics g, int x, int y, CellSetParser cellSetParser, int row, int col,
			int colWidth, int rowHeight) {
		// Marks are drawn only in printMode, as 7-pixel triangles in the cell's corners.
		if (!this.printMode) {
			return;
		}

		// Drawing color and XOR mode are restored at the end.
		Color oldColor = g.getColor();
		int[] xPoints = null;
		int[] yPoints = null;

		//画主格标记
		CalcNormalCell cell = cellSetParser.getCell(row, col);
		// Top-left triangle marks a main cell, XORed with red.
		if (cell.isMainCell()) {
			g.setColor(Color.white);
			g.setXORMode(Color.red);
			xPoints = new int[] { x, x, x + 7 };
			yPoints = new int[] { y, y + 7, y };
			g.fillPolygon(xPoints, yPoints, 3);
		}

		//画提示标记
		if (StringUtils.isValidString(cell.getTip())) {
			// Top-right triangle marks a cell with a tip.
			g.setColor(Color.white);
			g.setXORMode(new Color(0x33, 0x99, 0));
			xPoints = new int[] { x + colWidth - 7, x + colWidth, x + colWidth };
			yPoints = new int[] { y, y, y + 7 };
			g.fillPolygon(xPoints, yPoints, 3);
		}

		//画错误引用、联动计算或非表达式内容的标记
		boolean isErrorRefCell = cellSetParser.isErrorRefCell(row, col);
		// The linkage flag shows only when configured. The third case is an expression string that
		// does not start with "=". Error outranks linkage, which outranks that case, in choosing
		// the color.
		boolean isLinkageRefCell = ConfigOptions.bDrawLinkageFlag.booleanValue() ? cell.isLinkageCalc() : false; // 联动引用标识的配置
		boolean isExpression = cell.getExpString() != null && !cell.getExpString().startsWith("=");

		// Bottom-right triangle is filled, then a diagonal XOR line is drawn along its edge.
		if (isErrorRefCell || isLinkageRefCell || isExpression) {
			if (isErrorRefCell) {
				g.setColor(Color.RED);
			} else if (isLinkageRefCell) {
				g.setColor(Color.BLUE); 
			} else {
				g.setColor(Color.CYAN);
			}
			xPoints = new int[] { x + colWidth - 7, x + colWidth, x + colWidth };
			yPoints = new int[] { y + rowHeight, y + rowHeight, y + rowHeight - 7 };
			g.fillPolygon(xPoints, yPoints, 3);
			g.setColor(Color.white);
			if (isErrorRefCell) {
				g.setXORMode(Color.RED);
			} else if (isLinkageRefCell) {
				g.setXORMode(Color.BLUE);
			} else {
				g.setXORMode(Color.CYAN);
			}

			g.drawLine(x + colWidth - 7, y + rowHeight, x + colWidth, y + rowHeight - 7);
		}

		//画独立格子标志
		if (cell.isIndependentCell()) {
			// Bottom-left triangle marks an independent cell.
			g.setColor(Color.white);
			g.setXORMode(Color.magenta);
			xPoints = new int[] { x + 7, x, x };
			yPoints = new int[] { y + rowHeight, y + rowHeight, y + rowHeight - 7 };
			g.fillPolygon(xPoints, yPoints, 3);
		}

		g.setPaintMode();
		g.setColor(oldColor);
	}

	/**
	 * Used by the editors' tooltip overrides to get the panel's tip location.
	 */
	static Point tipLocationOf(ContentPanel ins, int curX, int curY) {
		return ins.getTipLocation(curX, curY);
	}

	/**
	 * 编辑框样式
	 *
	 */
	class ComboBoxEditorEx extends BasicComboBoxEditor {

		/**
		 * Replaces the base editor's text field with a borderless one whose tooltip follows the
		 * active cell, like the other editors.
		 */
		public ComboBoxEditorEx() {
			this.editor = new BorderlessTextField("", 9) {
				private static final long serialVersionUID = 1L;

				public Point getToolTipLocation(MouseEvent event) {
					if (control.getActiveCell() == null) {
						return new Point(-9999, -9999);
					}
					int r = control.getActiveCell().getRow();
					int c = control.getActiveCell().getCol();

					Point result = tipLocationOf(ContentPanel.this, 1 + cellX[r][c], 1 + cellY[r][c]);
					return new Point(result.x - cellX[r][c], result.y - cellY[r][c]);
				}
			};
			((JTextField) this.editor).setBorder(null);
		}

		/**
		 * Listeners given to this editor go to its inner text field, so the constructor's key and
		 * mouse listeners see typed input.
		 */
		public void addMouseListener(MouseListener ml) {
			this.editor.addMouseListener(ml);
		}

		public void addKeyListener(KeyListener kl) {
			this.editor.addKeyListener(kl);
		}
	}

	class BorderlessTextField extends JTextField {

		public BorderlessTextField(String value, int col) {
			super(value, col);
		}

		/**
		 * Setting unchanged text is skipped, so repeated combo updates do not reset the document
		 * or caret.
		 */
		public void setText(String newText) {
			if (getText().equals(newText)) {
				return;
			}
			super.setText(newText);
		}

		/**
		 * Borders set on this field, including the look and feel's, are ignored.
		 */
		public void setBorder(Border border) {}
	}

	/**
	 * 下拉框的界面，给箭头按钮加上编辑器的监听器
	 *
	 */
	public class GexComboBoxUI extends MetalComboBoxUI {
		/**
		 * Listeners given to the arrow button so clicks and keys there behave as on the editor.
		 */
		private CellEditingListener listener;
		private EditorRightClicked rightClicked;
		private MouseAdapter mouseHandler;

		public GexComboBoxUI(CellEditingListener l, EditorRightClicked right, MouseAdapter mouse) {
			this.listener = l;
			this.rightClicked = right;
			this.mouseHandler = mouse;
		}

		/**
		 * The arrow button gets the right-click, key and mouse listeners used by the editors.
		 */
		protected JButton createArrowButton() {
			JButton b = new MetalComboBoxButton(comboBox, new MetalComboBoxIcon(), comboBox.isEditable(),
					currentValuePane, listBox) {
				private static final long serialVersionUID = 1L;
			};
			// Narrow margins keep the arrow small inside a cell-sized combo.
			b.setMargin(new Insets(0, 1, 1, 3));
			b.addMouseListener(this.rightClicked);
			b.addKeyListener(this.listener);
			b.addMouseListener(this.mouseHandler);
			return b;
		}
	}
}
