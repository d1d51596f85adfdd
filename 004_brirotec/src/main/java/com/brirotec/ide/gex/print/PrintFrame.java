/*
 * A modal print-preview dialog over a spreadsheet: it lays the sheet out into pages through a
 * PageBuilder, shows one page at a time and sends the selected pages to a PrinterJob. Every page
 * is a PrintPage component held in one Book. The page on show sits in a scroll pane and the others
 * are parked in a hidden panel. The page-selection state (an explicit page set, or all, odd or
 * even pages) is resolved into one ordered list of page numbers, and navigation, the page combo
 * box and printing all read from that list. Changing the page format or shrink mode rebuilds the
 * builder, the pages and the Book together, so they must be rebuilt in that order.
 */
package com.brirotec.ide.gex.print;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashSet;

import javax.print.PrintService;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Also the listener for every button and combo box it creates; actionPerformed tells them apart by
 * comparing the event source.
 */
public class PrintFrame extends JDialog implements ActionListener {
	public static byte PAGE_ALL = 0; // 打印所有页
	public static byte PAGE_ODD = 1; // 打印奇数页
	public static byte PAGE_EVEN = 2; // 打印偶数页
	/**
	 * Replaced by a fresh builder each time createPages runs, so getPageBuilderCalc returns the
	 * builder for the current shrink mode, not the one passed in.
	 */
	private PageBuilder pb; // 用于印表文件的页构造器
	private PageFormat pf; // 页格式
	private JScrollPane dispPane; // 显示所有Page的面板
	private JPanel dispPanel; // 显示当前page的面板
	private JPanel hidePanel; // 隐藏打印页面的地方
	private JLabel pageMarkLabel; // 显示第` 页／共` 页
	private JComboBox gotoPageBox; // 选择要去到的页号
	private JButton firstPageButton = new JButton(); // 首页
	private JButton prevPageButton = new JButton(); // 前一页
	private JButton nextPageButton = new JButton(); // 下一页
	private JButton lastPageButton = new JButton(); // 末页
	private JComboBox ratioBox; // 选择屏幕显示比例
	private JComboBox alignBox; // 设置打印画纸上的水平方向对齐方式
	private JComboBox printedPagesBox; // 选择打印奇数页还是偶数页还是都打印
	private JComboBox shrinkBox; // 选择打印内容的缩印型式
	private JButton zoomoutButton = new JButton(); // 缩小按钮
	private JButton zoominButton = new JButton(); // 放大按钮
	private JButton pageSetupButton = new JButton(); // 页面设置
	private JButton printButton = new JButton(); // 打印按钮
	public JButton closeButton = new JButton(); // 关闭按钮
	private JLabel label2; // 页字符
	/**
	 * Holds one PrintPage per laid-out page, at index pageNo - 1, and the same objects are shown
	 * on screen and printed.
	 */
	private Book printBook; // 页面包构造器对象
	/**
	 * One-based; it must always index an existing entry of printBook.
	 */
	private int currPageNo = 1; // 当前打印页号
	private int pageCounts; // 总共打印页数
	public double currScale = 1; // 屏幕显示比率
	private Dimension oldSize; // 对话框原尺寸
	private boolean isMaxized; // 是否最大化
	/**
	 * 0 = left, 1 = center, 2 = right, matching the item order of alignBox.
	 */
	private byte align = 1; // 对齐方式
	private byte vAlign = 1; // 垂直对齐方式
	/**
	 * -1 means no override; any other value replaces the alignment read from the print setup in
	 * init.
	 */
	private byte savedAlign = -1; // 对齐方式
	private boolean canSetAlign = true;
	private byte printPageType = PrintFrame.PAGE_ALL; // 打印偶数页还是奇数页或是都打印
	/**
	 * 1 = no shrink, 2 = fit all columns to the page width, 3 = fit visible rows to the page
	 * height; these are the shrinkBox item indices plus one.
	 */
	private byte shrink = 1; // 缩印类型
	/**
	 * The format the pages are laid out with: equal to pf when shrink is 1, otherwise pf enlarged
	 * by 1 / shrinkScale.
	 */
	private PageFormat truePf;
	/**
	 * Factor applied to every page when printing, undoing the enlargement of truePf.
	 */
	private double shrinkScale = 1.0; // 打印的时候缩放的比率
	
	
	private int frameW = 700;
	private int frameH = 560;
	private PrinterJob job; // 打印作业对象
	/**
	 * One-based page numbers as Integer; while non-empty it takes precedence over printPageType in
	 * getDefinedPages.
	 */
	private HashSet PrintPageCalcs = new HashSet(); // 设定要打印哪些页
	private MessageManager mmGex = IdeGexMessage.get();
	private JButton jBResize = new JButton(); // 窗口最大化按钮
	private final String STR_MAX = mmGex.getMessage("printframecalc.max");
	private final String STR_RESTORE = mmGex.getMessage("printframecalc.restore");
	private final String WHOLE_PAGE = mmGex.getMessage("printframecalc.wholepage");
	
	/**
	 * 构造打印预览窗口
	 * 
	 * @param pb
	 *            页构造器
	 */
	public PrintFrame(PageBuilder pb) throws Throwable {
		super(GV.appFrame);
		setModal(true);
		// The order matters: init reads the print setup and builds the panels, addFunctionBar
		// creates the combo boxes that initPrintWindow and refreshDefinedPages fill, and initScale
		// needs truePf from createPages.
		try {
			this.pb = pb;
			init();
			pf = pb.getPageFormat();
			addFunctionBar();
			createPages();
			initPrintWindow();
			initScale();
			if (GC.LANGUAGE != 0) {
				label2.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void setHorizontalAlign(byte align) {
		// Any value other than left (0) or right (2) falls back to center (1); the align field
		// itself is left as it is.
		if (align != 0 && align != 2) {
			align = 1;
		}
		// Applies the alignment to every page in the Book, not only the defined ones.
		int n = printBook.getNumberOfPages();
		for (int i = 0; i < n; i++) {
			((PrintPage) printBook.getPrintable(i)).setAlign(align);
		}
	}
	
	/**
	 * 设定要打印的指定页
	 * 
	 * @param page
	 *            指定页号
	 */
	public void setPrintablePages(int page) {
		// A set, so adding a page already chosen changes nothing; the page combo box is then
		// rebuilt from the new list.
		PrintPageCalcs.add(new Integer(page));
		refreshDefinedPages();
	}
	
	/**
	 * 设定要打印的页号区段
	 * 
	 * @param beginPage
	 *            起始页号
	 * @param endPage
	 *            结束页号
	 */
	public void setPrintablePages(int beginPage, int endPage) {
		// When beginPage is greater than endPage nothing is added, but the combo box is still
		// refreshed.
		for (int i = beginPage; i <= endPage; i++) {
			PrintPageCalcs.add(new Integer(i));
		}
		refreshDefinedPages();
	}
	
	/**
	 * 设定要打印奇数页，偶数页还是所有页
	 * 
	 * @param type
	 *            = PAGE_ODD 打印奇数页， = PAGE_EVEN 打印偶数页， = PAGE_ALL 打印所有页
	 */
	public void setPrintablePages(byte type) {
		// Unknown values become PAGE_ALL; the explicit page set is cleared next because otherwise
		// it would hide the new type.
		if (!(type == PAGE_ODD || type == PAGE_EVEN)) {
			type = PAGE_ALL;
		}
		printPageType = type;
		// 清除设定的页号
		PrintPageCalcs.clear();
		refreshDefinedPages();
	}
	
	/**
	 * 清除打印页设定
	 */
	public void clearPrintablePages() {
		PrintPageCalcs.clear();
	}
	
	/**
	 * 设定页格式定义
	 * 
	 * @param pf
	 *            PageFormat
	 */
	public void setPrintPageCalcFormat(PageFormat pf) {
		// Replaces the base format and rebuilds the pages and Book from it.
		this.pf = pf;
		initPrint();
	}
	
	/**
	 * 设置显示比例
	 * 
	 * @param dispScale
	 *            比例，如20表示显示为原来的2/10倍
	 */
	public void setDisplayScale(int dispScale) {
		// The float cast makes this a fractional division, so 20 gives 0.2 instead of integer 0.
		currScale = dispScale * (float) 1/100;
		changeDisplayScale();
	}
	
	/**
	 * 设置打印时的缩放方式
	 * 
	 * @param zoomType
	 *            缩放方式
	 */
	public void setPrintZoomType(byte zoomType) {
		shrink = zoomType;
		initPrint();
	}
	
	/**
	 * 打印前设置
	 */
	private void initPrint() {
		// Failures are shown to the user instead of being thrown, so the dialog stays open with
		// its previous pages.
		try {
			createPages();
			initPrintWindow();
		} catch (Throwable ex) {
			GM.showException(ex);
		}
	}
	
	public PageBuilder getPageBuilderCalc() {
		return this.pb;
	}
	
	/**
	 * 
	 * 初始化界面以及参数
	 * 
	 */
	private void init() {
		this.setSize(frameW, frameH);
		setTitle(mmGex.getMessage("printframecalc.title"));
		// 设定frame出现在屏幕中间
		Dimension size1 = this.getSize();
		// Remembered so the maximize button can restore this size later.
		oldSize = this.getSize();
		Dimension screenSize1 = Toolkit.getDefaultToolkit().getScreenSize();
		int newX1 = (screenSize1.width - size1.width) / 2;
		int newY1 = (screenSize1.height - size1.height) / 2;
		setLocation(newX1, newY1);
		// 设定frame的最小delta值
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				PrintFrame f = (PrintFrame) e.getSource();
				Dimension d = f.getSize();
				// Enforces a minimum of 500 by 560; for example 400 by 700 becomes 500 by 700.
				if (d.width < 500 && d.height < 560) {
					f.setSize(500, 560);
				} else if (d.width < 500) {
					f.setSize(500, d.height);
				} else if (d.height < 560) {
					f.setSize(d.width, 560);
				}
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension size = f.getSize();
				// A size equal to the screen in either dimension is not kept as the restore size,
				// so a maximized frame does not overwrite it.
				if (size.width != screenSize.width && size.height != screenSize.height) {
					f.oldSize = size;
				}
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				e.getClickCount();
			}
		});
		// Zoom mode and alignment come from the builder's print setup when one exists, before the
		// function bar is built from them.
		PrintSetup setup = pb.getPrintSetup();
		if (setup != null) {
			shrink = setup.getZoomMode();
			align = setup.getHAlign();
			vAlign = setup.getVAlign();
		}
		if (savedAlign != -1) { // 优先外部设定
			align = savedAlign;
		}
		// frame显示区域
		dispPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		Container pane = this.getContentPane();
		pane.setLayout(new BorderLayout());
		hidePanel = new JPanel();
		pane.add(hidePanel);// hidepanel在下面，dispPane在上面
		pane.add(dispPane);
	}
	
	private void resize() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Toggles between the full screen at the origin and the remembered size centred on the
		// screen, updating the button text to match.
		if (isMaxized) {
			setSize(oldSize);
			int newX = (screenSize.width - oldSize.width) / 2;
			int newY = (screenSize.height - oldSize.height) / 2;
			setLocation(newX, newY);
			isMaxized = false;
			jBResize.setText(STR_MAX);
		} else {
			this.setLocation(0, 0);
			setSize(screenSize);
			isMaxized = true;
			jBResize.setText(STR_RESTORE);
		}
		repaint();
		// The refit runs later on the event thread so the viewport already has its new size when
		// the whole-page scale is computed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String selectedRatio = PrintFrame.this.ratioBox.getSelectedItem().toString();
				if (selectedRatio.equals(WHOLE_PAGE)) {
					// 适合整页
					selectWholePage();
				}
			}
		});
	}
	
	private void createPages() throws Throwable {
		CalcCellSet cs = pb.getCellSet();
		GexControl control = pb.getControl();
		// Shrink mode 1 prints at the plain format; modes 2 and 3 compute a scale that makes the
		// sheet fit one page dimension.
		if (shrink == 1) {
			truePf = pf;
			shrinkScale = 1.0;
		} else {
			// 求显示实际定义的总宽度
			if (shrink == 2) {
				// Sums all column widths; for example widths totalling 798 plus 2 give 800, and a
				// 400-wide imageable area gives shrinkScale 0.5.
				int w = 0;
				for (int i = 1; i <= cs.getColCount(); i++) {
					w += cs.getColCell(i).getWidth();
				}
				w += 2; // 有少许confirm时的浮动
				shrinkScale = pf.getImageableWidth() / w;
			} else if (shrink == 3) { // 总高度
				int h = 0;
				for (int i = 1; i <= cs.getRowCount(); i++) {
					if (!control.isRowVisible(i)) {
						// 不可见行要过滤掉
						continue;
					}
					h += cs.getCalcRowCell(i).getHeight();
				}
				h += 2; // 有少许confirm时的浮动
				// Same as the width case but over the visible rows' heights against the imageable
				// height.
				shrinkScale = pf.getImageableHeight() / h;
			}
			// The paper is enlarged by the inverse factor, 2 in the example above, so the builder
			// lays out content that is later printed at half size.
			truePf = getTruePageFormat(1 / shrinkScale);
		}
		// A new builder is needed because page breaks depend on the format; the control and print
		// setup are carried over from the old one.
		pb = new PageBuilder(control, pb.getPrintSetup(), truePf);
		pb.createPages();
	}
	
	private PageFormat getTruePageFormat(double scale) {
		PageFormat pageformat = new PageFormat();
		Paper paper = new Paper();
		Paper p = pf.getPaper();
		// Paper size and imageable area are scaled together so the margins keep their proportion
		// to the page.
		paper.setSize(p.getWidth() * scale, p.getHeight() * scale);
		double x = p.getImageableX() * scale;
		double y = p.getImageableY() * scale;
		double w = p.getImageableWidth() * scale;
		double h = p.getImageableHeight() * scale;
		paper.setImageableArea(x, y, w, h);
		pageformat.setPaper(paper);
		pageformat.setOrientation(pf.getOrientation());
		return pageformat;
	}
	
	/**
	 * 初始化打印窗口
	 */
	private void initPrintWindow() throws Exception {
		hidePanel.removeAll();
		// A new Book replaces the old one, so anything holding the previous Book no longer sees
		// the rebuilt pages.
		printBook = new Book();
		pageCounts = pb.getPageCount();
		for (int i = 0; i < pageCounts; i++) {
			// Pages are built against truePf so their layout matches the pages the builder
			// produced.
			PrintPage page = new PrintPage(pb, truePf, i);
			page.create();
			page.setAlign(align);
			page.setVAlign(vAlign);
			hidePanel.add(page);
			// Each page starts in the hidden panel; goToPage later moves one of them into the
			// visible panel.
			printBook.append(page, pf); // 构造pageable打印的对象
		}
		refreshDefinedPages();
		// Selecting the whole-page entry fires the ratio handler, which fits the current page into
		// the viewport.
		ratioBox.setSelectedIndex(0);
	}

	private void refreshDefinedPages() {
		// The list is rebuilt from scratch; when the emptied combo box receives its first item
		// Swing selects it, which fires the page-choice handler.
		gotoPageBox.removeAllItems();
		ArrayList pages = getDefinedPages();
		for (int i = 0; i < pages.size(); i++) {
			// Items are the page numbers as text, which the page-choice handler parses back into
			// an int.
			gotoPageBox.addItem(String.valueOf(pages.get(i)));
		}
		if (!pages.isEmpty() && !pages.contains(new Integer(currPageNo))) {
			// Jumps to the first defined page when the current one is no longer defined and at
			// least one page is defined.
			goToPage((Integer) pages.get(0));
		}
	}
	
	/**
	 * 添加功能框
	 */
	private void addFunctionBar() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		int row = 0;
		Font font = new Font(mmGex.getMessage("printframecalc.font"), 0, 12);
		this.pageMarkLabel = new JLabel();
		pageMarkLabel.setFont(font);
		panel.add(pageMarkLabel, createGBC(row++));
		// “到某页”区域
		JPanel gotoPanel = new JPanel();
		JLabel label1 = new JLabel(mmGex.getMessage("printframecalc.label1"));
		label1.setFont(font);
		gotoPanel.add(label1);
		gotoPageBox = new JComboBox();
		gotoPageBox.setFont(font);
		// Every font on the bar comes from a localized font name at size 12.
		gotoPageBox.setPreferredSize(new Dimension(50, 20));
		gotoPageBox.addActionListener(this);
		gotoPanel.add(gotoPageBox);
		label2 = new JLabel(mmGex.getMessage("printframecalc.page"));
		label2.setFont(font);
		gotoPanel.add(label2);
		panel.add(gotoPanel, createGBC(row++, 3));
		addButton(panel, this.firstPageButton, mmGex.getMessage("printframecalc.firstpage"), row++, font);
		addButton(panel, this.prevPageButton, mmGex.getMessage("printframecalc.prevpage"), row++, font);
		addButton(panel, this.nextPageButton, mmGex.getMessage("printframecalc.nextpage"), row++, font);
		addButton(panel, this.lastPageButton, mmGex.getMessage("printframecalc.lastpage"), row++, font);
		addButton(panel, this.zoominButton, mmGex.getMessage("printframecalc.zoomin"), row++, font);
		addButton(panel, this.zoomoutButton, mmGex.getMessage("printframecalc.zoomout"), row++, font);
		// 缩放比例区域
		JPanel panelCenter = new JPanel();
		panelCenter.setLayout(new GridBagLayout());
		JLabel label3 = new JLabel(mmGex.getMessage("printframecalc.scale"));
		label3.setFont(font);
		// Entries other than the first end in a percent sign, which the ratio handler strips
		// before parsing.
		ratioBox = new JComboBox(new String[] { WHOLE_PAGE, "50%", "75%", "100%", "150%", "200%" });
		ratioBox.setFont(font);
		// Editable, so the user can type a ratio, and the zoom buttons can select values that are
		// not in the list.
		ratioBox.setEditable(true);
		ratioBox.setPreferredSize(new Dimension(55, 20));
		ratioBox.addActionListener(this);
		panelCenter.add(label3, createGBC1(1, 1));
		panelCenter.add(ratioBox, createGBC1(1, 2, true));
		if (canSetAlign) {
			JLabel labelAlign = new JLabel(mmGex.getMessage("printframecalc.halign"));
			labelAlign.setToolTipText(mmGex.getMessage("printframecalc.haligntip"));
			labelAlign.setFont(font);
			alignBox = new JComboBox(new String[] { mmGex.getMessage("printframecalc.left"),
					mmGex.getMessage("printframecalc.center"), mmGex.getMessage("printframecalc.right") });
			// The listener is added only after the initial selection, so setting it here does not
			// trigger a realign.
			alignBox.setSelectedIndex(align);
			alignBox.setFont(font);
			alignBox.setPreferredSize(new Dimension(55, 20));
			alignBox.addActionListener(this);
			panelCenter.add(labelAlign, createGBC1(2, 1));
			panelCenter.add(alignBox, createGBC1(2, 2, true));
		}
		// 打印类型区域
		JLabel labelPages = new JLabel(mmGex.getMessage("printframecalc.printpage"));
		labelPages.setFont(font);
		printedPagesBox = new JComboBox(new String[] { mmGex.getMessage("printframecalc.all"),
				mmGex.getMessage("printframecalc.odd"), mmGex.getMessage("printframecalc.even") });
		printedPagesBox.setFont(font);
		printedPagesBox.setPreferredSize(new Dimension(55, 20));
		printedPagesBox.addActionListener(this);
		panelCenter.add(labelPages, createGBC1(3, 1));
		panelCenter.add(printedPagesBox, createGBC1(3, 2, true));
		// 缩印区域
		JLabel labelShrink = new JLabel(mmGex.getMessage("printframecalc.shrink"));
		labelShrink.setFont(font);
		shrinkBox = new JComboBox(new String[] { mmGex.getMessage("printframecalc.none"),
				mmGex.getMessage("printframecalc.width"), mmGex.getMessage("printframecalc.height") });
		shrinkBox.setFont(font);
		shrinkBox.setPreferredSize(new Dimension(55, 20));
		// Maps shrink modes 1 to 3 onto indices 0 to 2; larger modes leave the default selection.
		if (shrink <= 3) {
			shrinkBox.setSelectedIndex(shrink - 1);
		}
		shrinkBox.addActionListener(this);
		panelCenter.add(labelShrink, createGBC1(4, 1));
		panelCenter.add(shrinkBox, createGBC1(4, 2, true));
		// The combo-box grid occupies one row of the single-column button bar.
		panel.add(panelCenter, GM.getGBC(row++, 0, true));
		// “页面设置”区域
		addButton(panel, this.pageSetupButton, mmGex.getMessage("printframecalc.pagesetup"), row++, font);
		// “打印”区域
		addButton(panel, this.printButton, mmGex.getMessage("printframecalc.print"), row++, font);
		// “最大化”还原区域
		addButton(panel, this.jBResize, STR_MAX, row++, font);
		// “关闭”区域
		addButton(panel, this.closeButton, mmGex.getMessage("printframecalc.close"), row++, font);
		// A trailing filler with vertical weight pushes all controls to the top of the bar.
		GridBagConstraints gbc = createGBC(row);
		gbc.weighty = 1;
		panel.add(new JPanel(), gbc);
		getContentPane().add(panel, BorderLayout.EAST);
		// Only the width of 165 matters; BorderLayout.EAST stretches the bar to the dialog height.
		panel.setPreferredSize(new Dimension(165, 1));
	}
	
	private GridBagConstraints createGBC1(int r, int c) {
		return createGBC1(r, c, false);
	}
	
	/**
	 * Same grid constraints as GM.getGBC with a 5-pixel top and bottom and a 2-pixel left and
	 * right inset.
	 */
	private GridBagConstraints createGBC1(int r, int c, boolean hFill) {
		GridBagConstraints gbc = GM.getGBC(r, c, hFill);
		gbc.insets = new Insets(5, 2, 5, 2);
		return gbc;
	}
	
	private void addButton(JPanel panel, JButton button, String text, int row, Font font) {
		button.setText(text);
		button.setFont(font);
		button.setPreferredSize(new Dimension(100, 25));
		button.setMargin(new Insets(1, 5, 1, 5));
		button.addActionListener(this);
		// Every button gets this dialog as its listener and stacks in column 0 at the given row.
		panel.add(button, this.createGBC(row));
	}
	
	// 用于设定printerjob
	public void setPrinterJob(PrinterJob job) {
		this.job = job;
	}

	/**
	 * 命令执行
	 *
	 * @param e
	 *            ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		JComponent source = (JComponent) e.getSource();
		if (source.equals(gotoPageBox)) {
			// 选择不同页号
			try {
				// Parsing fails when the item is null, as happens while the box is being emptied,
				// and the exception is swallowed so nothing moves.
				int pageNo = Integer.parseInt(gotoPageBox.getSelectedItem().toString());
				goToPage(pageNo);
			} catch (Exception e1) {
			}
		} else if (source.equals(jBResize)) {
			resize();
		} else if (source.equals(firstPageButton)) { // 首页
			goToFirstPage();
		} else if (source.equals(lastPageButton)) { // 末页
			goToLastPage();
		} else if (source.equals(prevPageButton)) { // 上一页
			goToPreviousPage();
		} else if (source.equals(nextPageButton)) { // 下一页
			goToNextPage();
		} else if (source.equals(zoominButton)) { // 放大
			// Zoom changes go through the ratio box: for example 0.618 times 1.5 is 0.927, shown
			// as 93%, and the ratio handler then parses that back to 0.93.
			currScale *= 1.5;
			String scale = String.valueOf((int) Math.ceil(currScale * 100)) + "%";
			ratioBox.setSelectedItem(scale);
		} else if (source.equals(zoomoutButton)) { // 缩小
			currScale *= 0.667;
			String scale = String.valueOf((int) Math.ceil(currScale * 100)) + "%";
			ratioBox.setSelectedItem(scale);
		} else if (source.equals(ratioBox)) { // 选择缩小显示的比例
			String selectedRatio = ratioBox.getSelectedItem().toString();
			if (selectedRatio.equals(WHOLE_PAGE)) {
				// 适合整页
				selectWholePage();
			} else {
				try {
					// The last character is taken as the percent sign; if parsing fails the
					// previous scale is kept and reapplied.
					currScale = Double.parseDouble(selectedRatio.substring(0, selectedRatio.length() - 1)) / 100;
				} catch (Exception e1) {
				}
				changeDisplayScale();
			}
		} else if (source.equals(alignBox)) {
			String selectedAlign = alignBox.getSelectedItem().toString();
			// The choice is matched by its localized text, so it must equal the same message
			// strings the box was filled with.
			if (selectedAlign.equals(mmGex.getMessage("printframecalc.center"))) {
				align = 1;
			} else if (selectedAlign.equals(mmGex.getMessage("printframecalc.left"))) {
				align = 0;
			} else if (selectedAlign.equals(mmGex.getMessage("printframecalc.right"))) {
				align = 2;
			}
			setHorizontalAlign(align);
			changeDisplayScale();
		} else if (source.equals(printedPagesBox)) {
			// Only a change of type moves the view; re-selecting the same type leaves the current
			// page.
			byte oldSetting = printPageType;
			String s = printedPagesBox.getSelectedItem().toString();
			if (s.equals(mmGex.getMessage("printframecalc.all"))) {
				printPageType = PAGE_ALL;
			} else if (s.equals(mmGex.getMessage("printframecalc.odd"))) {
				printPageType = PAGE_ODD;
				if (oldSetting != printPageType) {
					// 原先为偶数页，现在设成奇数页，要马上重定位到首页
					goToPage(1);
				}
			} else if (s.equals(mmGex.getMessage("printframecalc.even"))) {
				printPageType = PAGE_EVEN;
				// goToPage returns false without moving when the sheet has a single page, since
				// page 2 is not defined.
				if (oldSetting != printPageType) {
					// 原先为奇数页，现在设成偶数页，要马上重定位到第二页
					goToPage(2);
				}
			}
		} else if (source.equals(shrinkBox)) {
			String s = shrinkBox.getSelectedItem().toString();
			if (s.equals(mmGex.getMessage("printframecalc.none"))) {
				shrink = 1;
			} else if (s.equals(mmGex.getMessage("printframecalc.width"))) {
				shrink = 2;
			} else if (s.equals(mmGex.getMessage("printframecalc.height"))) {
				shrink = 3;
			}
			try {
				// Rebuilding the pages resets the Book, page list and ratio, so the view returns
				// to the whole-page fit.
				createPages();
				initPrintWindow();
			} catch (Throwable ex) {
				GM.showException(ex);
			}
		} else if (source.equals(pageSetupButton)) {
			// Sizes are compared as truncated ints, so only a change of at least one whole point
			// in the imageable area rebuilds the pages.
			int imageWidth = (int) pf.getImageableWidth();
			int imageHeight = (int) pf.getImageableHeight();
			if (job == null) {
				job = PrinterJob.getPrinterJob();
			}
			// Creates a job lazily on first use; pageDialog hands back a page format which
			// replaces pf.
			pf = job.pageDialog(pf);
			if ((imageWidth != (int) pf.getImageableWidth())
					|| (imageHeight != (int) pf.getImageableHeight())) {
				setPrintPageCalcFormat(pf);
			}
		} else if (source.equals(printButton)) {
			print();
		} else if (source.equals(closeButton)) {
			// 关闭打印窗口
			this.hide();
			// Disposing also disposes every page in the Book through the override below.
			this.dispose();
		}
	}
	
	private void selectWholePage() {
		Rectangle r = dispPane.getViewport().getViewRect(); // 可显示界面
		int pfWidth = (int) truePf.getWidth();
		int pfHeight = (int) truePf.getHeight();
		// Leaves 20 pixels of width and 10 of height free; for a 600 by 500 viewport and a 595 by
		// 842 page, 580/595 is 0.975 and 490/842 is 0.582, so 0.582 wins.
		double hScale = ((r.width - 20) * 1.0) / pfWidth;
		double vScale = ((r.height - 10) * 1.0) / pfHeight;
		currScale = Math.min(hScale, vScale);
		changeDisplayScale();
	}
	
	/**
	 * 打印
	 * 
	 */
	public void print() {
		if (job == null) {
			job = PrinterJob.getPrinterJob();
		}
		// When no print service is installed a message is shown and nothing is queued.
		PrintService[] pss = PrinterJob.lookupPrintServices();
		if (pss.length == 0) {
			JOptionPane.showMessageDialog(this, mmGex.getMessage("printframecalc.printnotfind"));
			return;
		}
		// 去掉不需要打印的页
		prepareBooks();
		// The print scale replaces the preview scale on every page, shared with the screen, before
		// the job renders them.
		setScale(printBook, shrinkScale);
		// Cancelling the printer dialog keeps the preview open; after printing it closes whether
		// or not printing threw.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			hide();
			this.dispose();
		}
	}
	
	public static void setScale(Book book, double shrinkScale) {
		// Every printable in the Book must be a PrintPage or the cast throws.
		for (int i = 0; i < book.getNumberOfPages(); i++) {
			PrintPage pp = (PrintPage) book.getPrintable(i);
			pp.setScale(shrinkScale);
		}
	}
	
	private ArrayList getDefinedPages() {
		ArrayList pages = new ArrayList();
		// Explicit pages are returned in ascending order, and numbers outside 1 to the page count
		// are dropped.
		if (!PrintPageCalcs.isEmpty()) {
			// 按页号顺序取出设定的页
			for (int i = 0; i < printBook.getNumberOfPages(); i++) {
				Integer ii = new Integer(i + 1);
				if (PrintPageCalcs.contains(ii)) {
					pages.add(ii);
				}
			}
			return pages;
		}
		// 没有设定打印页，则判断是哪种特殊打印（奇数页，偶数页）
		if (printPageType == PAGE_ALL) {
			// With no explicit set, all pages are listed; with five pages odd gives 1, 3, 5 and
			// even gives 2, 4.
			for (int i = 0; i < printBook.getNumberOfPages(); i++) {
				pages.add(new Integer(i + 1));
			}
			return pages;
		} else {
			if (printPageType == PAGE_ODD) {
				for (int i = 0; i < printBook.getNumberOfPages(); i += 2) {
					pages.add(new Integer(i + 1));
				}
				return pages;
			} else if (printPageType == PAGE_EVEN) {
				for (int i = 1; i < printBook.getNumberOfPages(); i += 2) {
					pages.add(new Integer(i + 1));
				}
				return pages;
			}
		}
		// An empty Book gives an empty list in every branch.
		return pages;
	}

	/**
	 * 去掉不需要打印的页
	 */
	private void prepareBooks() {
		ArrayList pages = getDefinedPages();
		Book book = new Book();
		for (int i = 0; i < pages.size(); i++) {
			int pageNo = ((Integer) pages.get(i)).intValue();
			// The selected pages are appended as the same PrintPage objects, using the base format
			// pf.
			book.append((PrintPage) printBook.getPrintable(pageNo - 1), pf);
		}
		// The job prints this filtered Book, not printBook itself.
		job.setPageable(book);
	}
	
	public void backgroundPrinting() throws Exception {
		// Non-modal so show returns immediately, and placed off screen so the components are
		// realized without being seen.
		setModal(false);
		setLocation(-1000, -1000);
		show();
		// Prints straight away on the default job with no printer dialog.
		directPrint(false);
	}
	
	public PrinterJob getPrinterJob() {
		return job;
	}
	
	// 直接打印（不需打开打印预览框）
	public void directPrint(boolean needSelectPrinter) throws Exception {
		PrintService[] pss = PrinterJob.lookupPrintServices();
		if (pss.length == 0) {
			JOptionPane.showMessageDialog(this, mmGex.getMessage("printframecalc.printnotfind"));
			return;
		}
		if (job == null) {
			job = PrinterJob.getPrinterJob();
		}
		prepareBooks();
		// As in print, the defined pages are queued and every page is set to the print scale
		// before printing.
		setScale(printBook, shrinkScale);
		try {
			// When a printer must be selected, cancelling the dialog skips printing but the frame
			// is still closed below.
			if (needSelectPrinter) {
				if (job.printDialog()) // 显示打印设置对话框
				{
					job.print();
				}
			} else {
				job.print();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// Closes after any outcome, including a swallowed print exception.
		hide();
		this.dispose();
	}
	
	public void changeDisplayScale() {
		// Negative scales are ignored, as is a missing display panel; zero is still applied.
		if (currScale < 0 || dispPanel == null) {
			return;
		}
		// The scale is set on every page, since they share the Book, so a later goToPage shows the
		// new scale without recomputing it.
		setScale(printBook, currScale);
		// The panel is sized to the scaled page so the scroll pane shows scrollbars once it
		// exceeds the viewport.
		dispPanel.setPreferredSize(new Dimension((int) (truePf.getWidth() * currScale), (int) (truePf.getHeight() * currScale)));
		// Setting the view again makes the viewport lay out the resized panel.
		this.dispPane.getViewport().setView(dispPanel);
	}

	public boolean goToPage(int pageNo) {
		ArrayList definedPages = getDefinedPages();
		// ……先判断是否有该页
		if (!definedPages.contains(new Integer(pageNo))) {
			// Pages outside the defined list cannot be shown, whatever their range.
			return false;
		}
		// A Swing component has one parent, so adding the old page to the hidden panel also
		// removes it from the visible one.
		try {
			// 把当前页放置到隐藏的页面
			PrintPage oldPage = (PrintPage) printBook.getPrintable(currPageNo - 1);
			if (oldPage != null) {
				hidePanel.add(oldPage);
			}
		} catch (Exception e) {
		}
		// ……再把当前页的内容放置到显示页面中
		PrintPage currPage = (PrintPage) printBook.getPrintable(pageNo - 1);
		// A new display panel is made on every move; changeDisplayScale sizes whichever panel was
		// made last.
		dispPanel = new JPanel();
		dispPanel.add(currPage);
		this.dispPane.getViewport().setView(dispPanel);
		this.repaint();
		currPageNo = pageNo;
		pageMarkLabel.setText(mmGex.getMessage("printframecalc.pageno") + ": " + pageNo + "/" + pageCounts);
		// Buttons are enabled by position in the defined list, not by raw page number, so with
		// even pages only page 2 counts as first.
		if (pageNo == ((Integer) definedPages.get(0)).intValue()) {
			firstPageButton.setEnabled(false); // 首页
			prevPageButton.setEnabled(false); // 前一页
		} else {
			firstPageButton.setEnabled(true);
			prevPageButton.setEnabled(true);
		}
		if (pageNo == ((Integer) definedPages.get(definedPages.size() - 1)).intValue()) {
			lastPageButton.setEnabled(false); // 末页
			nextPageButton.setEnabled(false); // 下一页
		} else {
			lastPageButton.setEnabled(true); // 末页
			nextPageButton.setEnabled(true); // 下一页
		}
		return true;
	}
	
	public boolean goToFirstPage() {
		ArrayList definedPages = getDefinedPages();
		// With no defined pages the list is empty and get(0) throws.
		return goToPage(((Integer) definedPages.get(0)).intValue());
	}
	
	public boolean goToLastPage() {
		ArrayList definedPages = getDefinedPages();
		return goToPage(((Integer) definedPages.get(definedPages.size() - 1)).intValue());
	}
	
	public boolean goToPreviousPage() {
		ArrayList definedPages = getDefinedPages();
		// If the current page is not defined, indexOf gives -1 and nothing moves.
		int id = definedPages.indexOf(new Integer(currPageNo));
		if (id > 0) {
			return goToPage(((Integer) definedPages.get(--id)).intValue());
		}
		return false;
	}
	
	public boolean goToNextPage() {
		ArrayList definedPages = getDefinedPages();
		int id = definedPages.indexOf(new Integer(currPageNo));
		// If the current page is not defined, id is -1 and the move goes to the first defined
		// page.
		if (id < definedPages.size() - 1) {
			return goToPage(((Integer) definedPages.get(++id)).intValue());
		}
		return false;
	}
	
	private PrintPage getCurrentPage() {
		// The visible panel's first child is the page added by goToPage.
		JPanel panel = (JPanel) this.dispPane.getViewport().getView();
		return (PrintPage) panel.getComponent(0);
	}
	
	public JScrollPane getReportPane() {
		return dispPane;
	}
	
	private GridBagConstraints createGBC(int row, int topMargin) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		// All bar components share column 0 with 5-pixel side insets; only the top inset varies, 6
		// by default.
		gbc.insets = new Insets(topMargin, 5, 0, 5);
		return gbc;
	}

	private GridBagConstraints createGBC(int row) {
		return createGBC(row, 6);
	}

	private void initScale() {
		int pfWidth = (int) truePf.getWidth();
		int pfHeight = (int) truePf.getHeight();
		// Uses the fixed initial frame size, less 130 by 40 for the bar and borders; an A4 page of
		// 595 by 842 gives min(570/595, 520/842), about 0.618.
		double hScale = ((frameW - 130) * 1.0) / pfWidth;
		double vScale = ((frameH - 40) * 1.0) / pfHeight;
		currScale = Math.min(hScale, vScale);
		changeDisplayScale();
	}
	
	public void dispose() {
		// Every page in the current Book is disposed as well, after the builder reference is
		// dropped.
		super.dispose();
		pb = null;
		for (int i = 0; i < printBook.getNumberOfPages(); i++) {
			((PrintPage) printBook.getPrintable(i)).dispose();
		}
	}
	
	public void setPrintEnabled(boolean enable) {
		printButton.setEnabled(enable);
	}
}
