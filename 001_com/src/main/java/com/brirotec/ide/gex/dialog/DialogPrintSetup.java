/*
 * A modal Swing dialog that edits a PrintSetup and the header and footer row and column counts of
 * the cell set open in GVGex.gexEditor. The constructor builds two tabs, fills the combos from
 * parallel code and label vectors, loads defaults and then swaps in localized texts. Callers push
 * values in through setPrintSetup and setProperty, show the dialog, and after it closes read
 * getOption, getPrintSetup and the head and foot getters. Footer rows and columns are held in
 * their combos as the first footer line counted back from the end, and are turned back into counts
 * against the live row and column count. The orientation handlers rotate the four margins, using
 * selectedOrientation to remember the previous choice, and small adapter classes at the end
 * forward window and button events to those handlers.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog is modal over GV.appFrame, and every exit path disposes it through closeDialog.
 */
public class DialogPrintSetup extends JDialog {
	private static final long serialVersionUID = -6181552707175639917L;
	/**
	 * Result code returned by getOption: it stays -1 unless onOk sets it to 0, so Cancel and the
	 * window close button leave -1.
	 */
	private int option = -1;
	private BorderLayout contentLayout = new BorderLayout();
	private JPanel buttonPanel = new JPanel();
	private VFlowLayout buttonLayout = new VFlowLayout();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JPanel printPanel = new JPanel();

	private JLabel rightLabel = new JLabel("");
	private JLabel topLabel = new JLabel("");
	private JLabel bottomLabel = new JLabel("");
	private JLabel leftLabel = new JLabel("");
	private GridLayout orientationLayout = new GridLayout(1, 2);
	private JLayeredPane orientationPane = new JLayeredPane();
	private JLabel typeLabel = new JLabel("");
	private JLabel hAlignLabel = new JLabel();
	private JLabel vAlignLabel = new JLabel();
	private JLabel customHeightLabel = new JLabel();
	private JLabel zoomModeLabel = new JLabel();
	private JLabel directionLabel = new JLabel();
	private JLabel widthLabel = new JLabel();
	private ButtonGroup orientationGroup = new ButtonGroup();
	private JPanel marginPanel = new JPanel();
	private TitledBorder marginBorder;
	private GridLayout marginLayout = new GridLayout();
	private JPanel paperPanel = new JPanel();
	private Border paperEtchedBorder;
	private TitledBorder paperBorder;
	private Border marginCompoundBorder;
	private Border orientationBorder;
	private JPanel zoomPanel = new JPanel();
	private Border zoomEtchedBorder;
	private TitledBorder zoomBorder;
	private JPanel alignPanel = new JPanel();
	private TitledBorder alignBorder;
	private GridBagLayout paperLayout = new GridBagLayout();
	private GridBagLayout zoomLayout = new GridBagLayout();
	private GridBagLayout alignLayout = new GridBagLayout();
	private VFlowLayout printPanelLayout = new VFlowLayout();
	private JComboBoxEx paperCombo = new JComboBoxEx();
	/**
	 * Paper size spinners hold Double values from 0 to 10000 in steps of 1; onPaperChanged enables
	 * them for the custom paper entry and disables them for any other paper.
	 */
	private JSpinner paperWidthSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 10000d, 1d));
	private JSpinner paperHeightSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 10000d, 1d));
	/**
	 * Margin spinners range from 0 to 1000; onVertical and onHorizontal move their values among
	 * each other when the orientation changes.
	 */
	private JSpinner leftMarginSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 1000d, 1d));
	private JSpinner rightMarginSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 1000d, 1d));
	private JSpinner topMarginSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 1000d, 1d));
	private JSpinner bottomMarginSpinner = new JSpinner(new SpinnerNumberModel(0d, 0d, 1000d, 1d));
	private JRadioButton verticalRadio = new JRadioButton();
	private JRadioButton horizontalRadio = new JRadioButton();
	private JComboBoxEx zoomModeCombo = new JComboBoxEx();
	private JComboBoxEx hAlignCombo = new JComboBoxEx();
	private JComboBoxEx vAlignCombo = new JComboBoxEx();
	/**
	 * Radio button chosen before the current click; the orientation handlers compare against it so
	 * margins rotate only on a real change, not when the already selected radio is clicked again.
	 */
	Object selectedOrientation = null;
	Border etchedBorder;
	TitledBorder headerBorder;
	TitledBorder footerBorder;

	private MessageManager messages = IdeGexMessage.get();
	JTabbedPane tabbedPane = new JTabbedPane();
	JLabel colFooterLabel = new JLabel();
	JPanel breakPanel = new JPanel();
	JLabel footerLabel = new JLabel();
	GridBagLayout breakLayout = new GridBagLayout();
	JLabel headerLabel = new JLabel();
	JLabel colHeaderLabel = new JLabel();
	JComboBoxEx headColCombo = new JComboBoxEx();
	JComboBoxEx footColCombo = new JComboBoxEx();
	JComboBoxEx footRowCombo = new JComboBoxEx();
	JComboBoxEx headRowCombo = new JComboBoxEx();
	JCheckBox gridlinesCheck = new JCheckBox();
	/**
	 * Orientation codes written to and read from PrintSetup: 0 for horizontal and 1 for vertical,
	 * matching printOrientationCode.
	 */
	private final byte PAGE_HORIZONTAL = 0;
	private final byte PAGE_VERTICAL = 1;
	
	/**
	 * The order matters: setTexts retitles borders and tabs that initLayout creates, and
	 * initValues selects defaults only after giving the combos their data. An exception is shown
	 * through GM.showException and leaves the dialog partly built.
	 */
	public DialogPrintSetup() {
		super(GV.appFrame, "页面设置", true);
		try {
			initLayout();
			initValues();
			setSize(620, 400);
			GM.setDialogDefaultButton(this, okButton, cancelButton);
			setTexts();
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * Fills the four page-break combos and selects the current values. Head entries are counts
	 * from the start, while foot entries are the first footer line counted back from the end, so a
	 * footer count n becomes code rows - n + 1. For example, with 20 rows, maxFootRow 3 and
	 * footRow 2, the codes are 20, 19 and 18, and 19 is selected, meaning rows 19 and 20.
	 */
	public void setProperty(int headRow, int footRow, int headCol, int footCol,
			int maxHeadRow, int maxFootRow, int maxHeadCol, int maxFootCol) {
		// The row count comes from the live cell set, and getFootRow reads it again, so a count
		// only round-trips if the row count is unchanged in between.
		CalcCellSet report = GVGex.gexEditor.getComponent().gex;
		// 设置头行
		Vector codes = new Vector();
		Vector disps = new Vector();
		// Offers counts 1 through maxHeadRow; with maxHeadRow 0, only the blank entry added by
		// fillCombo remains.
		for (int r = 1; r <= maxHeadRow; r++) {
			codes.add(new Integer(r));
			disps.add(r + "");
		}
		fillCombo(headRowCombo, codes, disps, 0);
		headRowCombo.x_setSelectedCodeItem(new Integer(headRow));
		// 设置尾行
		int rows = report.getRowCount();
		codes = new Vector();
		disps = new Vector();
		// Lists maxFootRow possible footer start rows, from the last row upward.
		for (int r = 0; r < maxFootRow; r++) {
			codes.add(new Integer(rows - r));
			disps.add((rows - r) + "");
		}
		// The blank entry carries rows + 1, which getFootRow maps back to a count of 0; a footRow
		// of 0 selects it here.
		fillCombo(footRowCombo, codes, disps, rows + 1);
		footRowCombo.x_setSelectedCodeItem(new Integer(rows - footRow + 1));
		// 设置头列
		codes = new Vector();
		disps = new Vector();
		for (int c = 1; c <= maxHeadCol; c++) {
			codes.add(new Integer(c));
			// Columns are shown with labels from StringUtils.toExcelLabel, while the stored code
			// stays the column number.
			disps.add(StringUtils.toExcelLabel(c));
		}
		fillCombo(headColCombo, codes, disps, 0);
		headColCombo.x_setSelectedCodeItem(new Integer(headCol));
		// 设置尾列
		int cols = report.getColCount();
		codes = new Vector();
		disps = new Vector();
		for (int c = 0; c < maxFootCol; c++) {
			codes.add(new Integer(cols - c));
			disps.add(StringUtils.toExcelLabel(cols - c));
		}
		// Works as for footer rows: with 10 columns, a footCol of 3 selects code 8, and the blank
		// code 11 yields 0 in getFootCol.
		fillCombo(footColCombo, codes, disps, cols + 1);
		footColCombo.x_setSelectedCodeItem(new Integer(cols - footCol + 1));
	}

	/**
	 * Prepends a blank entry carrying emptyCode so the combo can express "none". The caller's
	 * vectors are changed in place, which is harmless because setProperty builds new ones for each
	 * combo.
	 */
	private void fillCombo(JComboBoxEx combo, Vector codes, Vector disps,
			int emptyCode) {
		codes.insertElementAt(new Integer(emptyCode), 0);
		disps.insertElementAt("", 0);
		combo.x_setData(codes, disps);
	}

	/**
	 * Returns the selected head row count; the blank entry carries 0.
	 */
	public int getHeadRow() {
		Integer r = (Integer) headRowCombo.x_getSelectedItem();
		return r.intValue();
	}

	/**
	 * Inverts the setProperty mapping as count = rows - code + 1, so with 20 rows, code 19 gives 2
	 * and the blank code 21 gives 0.
	 */
	public int getFootRow() {
		CalcCellSet report = GVGex.gexEditor.getComponent().gex;
		int rows = report.getRowCount();
		Integer r = (Integer) footRowCombo.x_getSelectedItem();
		return rows - r.intValue() + 1;
	}

	public int getHeadCol() {
		Integer r = (Integer) headColCombo.x_getSelectedItem();
		return r.intValue();
	}

	/**
	 * Applies the same inversion to columns, against the cell set's current column count.
	 */
	public int getFootCol() {
		CalcCellSet report = GVGex.gexEditor.getComponent().gex;
		int cols = report.getColCount();
		Integer r = (Integer) footColCombo.x_getSelectedItem();
		return cols - r.intValue() + 1;
	}

	/**
	 * Replaces the hard-coded Chinese texts set in initLayout with texts from the IdeGexMessage
	 * resources. Tab indexes 0 and 1 rely on the print tab being added before the break tab.
	 */
	private void setTexts() {
		setTitle(messages.getMessage("dialogprintsetup.title"));
		headerBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder1"));
		marginBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder2"));
		paperBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder3"));
		zoomBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder4"));
		alignBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder5"));
		footerBorder.setTitle(messages.getMessage("dialogprintsetup.titledborder6"));

		okButton.setText(messages.getMessage("button.ok")); //$NON-NLS-1$
		cancelButton.setText(messages.getMessage("button.cancel")); //$NON-NLS-1$

		rightLabel.setText(messages.getMessage("dialogprintsetup.right")); // 右边 $NON-NLS-1$ ////$NON-NLS-1$ $NON-NLS-1$
		topLabel.setText(messages.getMessage("dialogprintsetup.top")); // 上边 //$NON-NLS-1$ $NON-NLS-1$
		bottomLabel.setText(messages.getMessage("dialogprintsetup.bottom")); // 下边 //$NON-NLS-1$ $NON-NLS-1$
		leftLabel.setText(messages.getMessage("dialogprintsetup.left")); // 左边 //$NON-NLS-1$ $NON-NLS-1$ $NON-NLS-1$
		verticalRadio.setText(messages.getMessage("dialogprintsetup.vertical")); // 纵向 $NON-NLS-1$
		typeLabel.setText(messages.getMessage("dialogprintsetup.type")); // 类型 $NON-NLS-1$
		horizontalRadio.setText(messages.getMessage("dialogprintsetup.horizon")); // 横向 $NON-NLS-1$
		hAlignLabel.setText(messages.getMessage("dialogprintsetup.halign")); // 水平对齐 $NON-NLS-1$
		vAlignLabel.setText(messages.getMessage("dialogprintsetup.valign")); // 垂直对齐 $NON-NLS-1$
		customHeightLabel.setText(messages.getMessage("dialogprintsetup.customheight")); // 自定义纸张高度 $NON-NLS-1$ $NON-NLS-1$
		zoomModeLabel.setText(messages.getMessage("dialogprintsetup.zoommode")); // 缩放模式 $NON-NLS-1$ $NON-NLS-1$
		directionLabel.setText(messages.getMessage("dialogprintsetup.direction")); // 方向 $NON-NLS-1$
		widthLabel.setText(messages.getMessage("dialogprintsetup.width")); // 宽度 $NON-NLS-1$

		tabbedPane.setTitleAt(0, messages.getMessage("dialogprintsetup.print")); // 打印 //$NON-NLS-1$ $NON-NLS-1$
		tabbedPane.setTitleAt(1, messages.getMessage("dialogprintsetup.breakpage")); // 分页 //$NON-NLS-1$
		
		headerLabel.setText(messages.getMessage("gmgex.header") + ":");
		footerLabel.setText(messages.getMessage("gmgex.footer") + ":");
		colHeaderLabel.setText(messages.getMessage("gmgex.colheader") + ":");
		colFooterLabel.setText(messages.getMessage("gmgex.colfooter") + ":");
		gridlinesCheck.setText(messages.getMessage("dialogprintsetup.exportgrid"));
	}

	/**
	 * Loads each combo from its paired code and name vectors, then sets defaults: paper code 9
	 * (commented A4) at 210 by 297, margins of 19 left and right and 25 top and bottom, vertical
	 * orientation, zoom code 1, horizontal align code 1, vertical align code 0 and gridlines on.
	 */
	private void initValues() {
		paperCombo.x_setData(paperCodes(), paperNames());
		hAlignCombo.x_setData(hAlignCodes(), hAlignNames());
		vAlignCombo.x_setData(printVAlignCode(), printVAlignDisp());
		zoomModeCombo.x_setData(printZoomModeCode(), printZoomModeDisp());
		paperCombo.x_setSelectedCodeItem(new Short((short) 9)); // A4
		paperWidthSpinner.setValue(new Double(210));
		paperHeightSpinner.setValue(new Double(297));
		leftMarginSpinner.setValue(new Double(19));
		rightMarginSpinner.setValue(new Double(19));
		topMarginSpinner.setValue(new Double(25));
		bottomMarginSpinner.setValue(new Double(25));
		verticalRadio.setSelected(true);
		// Keeps the orientation tracker in step with the preselected radio, so the first click on
		// horizontal rotates the margins.
		selectedOrientation = verticalRadio;
		zoomModeCombo.x_setSelectedCodeItem(new Byte((byte) 1)); // 无
		hAlignCombo.x_setSelectedCodeItem(new Byte((byte) 1)); // 中
		vAlignCombo.x_setSelectedCodeItem(new Byte((byte) 0)); // 上
		gridlinesCheck.setSelected(true);
	}

	/**
	 * Copies a PrintSetup into the controls, and a null argument leaves the initValues defaults.
	 * JRadioButton.setSelected fires no action event, so selectedOrientation is updated directly
	 * here to keep the rotation logic in step.
	 */
	public void setPrintSetup(PrintSetup ps) {
		if (ps == null) {
			return;
		}
		paperCombo.x_setSelectedCodeItem(new Short(ps.getPaper()));
		hAlignCombo.x_setSelectedCodeItem(new Byte(ps.getHAlign()));
		vAlignCombo.x_setSelectedCodeItem(new Byte(ps.getVAlign()));
		zoomModeCombo.x_setSelectedCodeItem(new Byte(ps.getZoomMode()));
		topMarginSpinner.setValue(new Double(ps.getTopMargin()));
		bottomMarginSpinner.setValue(new Double(ps.getBottomMargin()));
		leftMarginSpinner.setValue(new Double(ps.getLeftMargin()));
		rightMarginSpinner.setValue(new Double(ps.getRightMargin()));
		paperHeightSpinner.setValue(new Double(ps.getPaperHeight()));
		paperWidthSpinner.setValue(new Double(ps.getPaperWidth()));
		// Only code 0 counts as horizontal; any other orientation value falls back to vertical.
		boolean selected = (ps.getOrientation() == PAGE_HORIZONTAL);
		if (selected) {
			horizontalRadio.setSelected(true);
			selectedOrientation = horizontalRadio;
		} else {
			verticalRadio.setSelected(true);
			selectedOrientation = verticalRadio;
		}
		gridlinesCheck.setSelected(ps.isPrintGridlines());
	}

	/**
	 * Builds a new PrintSetup from the current controls. Combo codes are read through Number so
	 * both Short and Byte convert, and the orientation comes from horizontalRadio's state rather
	 * than selectedOrientation.
	 */
	public PrintSetup getPrintSetup() {
		PrintSetup ps = new PrintSetup();
		ps.setPaper(((Number) paperCombo.x_getSelectedItem()).shortValue());
		ps.setHAlign(((Number) hAlignCombo.x_getSelectedItem()).byteValue());
		ps.setVAlign(((Number) vAlignCombo.x_getSelectedItem()).byteValue());
		ps.setZoomMode(((Number) zoomModeCombo.x_getSelectedItem())
				.byteValue());
		// The spinner models hold Double values; PrintSetup keeps float.
		ps.setTopMargin(((Number) topMarginSpinner.getValue()).floatValue());
		ps.setBottomMargin(((Number) bottomMarginSpinner.getValue())
				.floatValue());
		ps.setLeftMargin(((Number) leftMarginSpinner.getValue()).floatValue());
		ps.setRightMargin(((Number) rightMarginSpinner.getValue())
				.floatValue());
		ps.setPaperHeight(((Number) paperHeightSpinner.getValue())
				.floatValue());
		ps.setPaperWidth(((Number) paperWidthSpinner.getValue()).floatValue());
		if (horizontalRadio.isSelected()) {
			ps.setOrientation(PAGE_HORIZONTAL);
		} else {
			ps.setOrientation(PAGE_VERTICAL);
		}
		ps.setPrintGridlines(gridlinesCheck.isSelected());		
		return ps;
	}

	/**
	 * Returns 0 after OK and -1 after Cancel or closing the window.
	 */
	public int getOption() {
		return option;
	}

	/**
	 * Creates the borders, labels and listeners, then lays out the print tab, with paper, margins,
	 * zoom, alignment and gridlines stacked vertically. It also lays out the break tab, with head
	 * and foot combos in a two-row grid, and places OK and Cancel on the east side.
	 */
	private void initLayout() throws Exception {
		marginBorder = new TitledBorder(BorderFactory.createEtchedBorder(
				new Color(255, 255, 255), new Color(142, 142, 142)), "页边距");
		paperEtchedBorder = BorderFactory.createEtchedBorder(new Color(255,
				255, 255), new Color(142, 142, 142));
		paperBorder = new TitledBorder(paperEtchedBorder, "纸张");
		marginCompoundBorder = BorderFactory.createCompoundBorder(marginBorder,
				BorderFactory.createEmptyBorder(0, 0, 5, 0));
		orientationBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(142,
						142, 142)), BorderFactory.createEmptyBorder(0, 20, 0,
						0));
		zoomEtchedBorder = BorderFactory.createEtchedBorder(new Color(255, 255,
				255), new Color(142, 142, 142));
		zoomBorder = new TitledBorder(zoomEtchedBorder, "打印缩放");
		alignBorder = new TitledBorder(BorderFactory.createEtchedBorder(
				new Color(255, 255, 255), new Color(142, 142, 142)), "其他");
		etchedBorder = new EtchedBorder(EtchedBorder.RAISED, new Color(255, 255, 255), new Color(142, 142, 142));
		headerBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
				new Color(255, 255, 255), new Color(142, 142, 142)), "组头级别（级别高于以下级别的作为组头）");
		footerBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
				new Color(255, 255, 255), new Color(142, 142, 142)), "页眉页脚");

		getContentPane().setLayout(contentLayout);
		buttonPanel.setLayout(buttonLayout);
		okButton.setMnemonic('O');
		okButton.setText("确定(O)");
		okButton.addActionListener(new DialogPrintSetup_okButton_actionAdapter(
				this));
		cancelButton.setMnemonic('C');
		cancelButton.setSelected(false);
		cancelButton.setText("取消(C)");
		cancelButton
				.addActionListener(new DialogPrintSetup_cancelButton_actionAdapter(
						this));
		printPanel.setLayout(printPanelLayout);
		rightMarginSpinner.setBorder(BorderFactory
				.createLoweredBevelBorder());
		topMarginSpinner.setBorder(BorderFactory.createLoweredBevelBorder());
		leftMarginSpinner.setBorder(BorderFactory.createLoweredBevelBorder());
		rightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		rightLabel.setText("右边");
		topLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topLabel.setText("上边");
		bottomLabel.setHorizontalAlignment(SwingConstants.CENTER);
		bottomLabel.setText("下边");
		leftLabel.setHorizontalAlignment(SwingConstants.CENTER);
		leftLabel.setText("左边");
		bottomMarginSpinner.setBorder(BorderFactory
				.createLoweredBevelBorder());
		orientationPane.setLayout(orientationLayout);
		verticalRadio.setText("纵向");
		verticalRadio
				.addActionListener(new DialogPrintSetup_verticalRadio_actionAdapter(
						this));
		typeLabel.setText("类型");
		horizontalRadio.setText("横向");
		horizontalRadio
				.addActionListener(new DialogPrintSetup_horizontalRadio_actionAdapter(
						this));
		orientationPane.setBorder(orientationBorder);
		hAlignLabel.setText("水平对齐");
		vAlignLabel.setText("垂直对齐");
		customHeightLabel.setText("自定义纸张高度");
		zoomModeLabel.setText("缩放模式");
		directionLabel.setText("方向");
		widthLabel.setText("宽度");
		// Closing the window does nothing by itself; the window adapter routes it through
		// onWindowClosing, so it takes the same path as Cancel.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogPrintSetup_this_windowAdapter(this));
		// One row of eight cells holds the four label and spinner pairs in the order top, bottom,
		// left, right.
		marginLayout.setColumns(8);
		marginLayout.setRows(1);
		marginLayout.setVgap(5);
		paperCombo.addActionListener(new DialogPrintSetup_paperCombo_actionAdapter(this));
		colFooterLabel.setText("列表尾：");
		breakPanel.setLayout(breakLayout);
		footerLabel.setText("页脚区：");
		headerLabel.setText("页眉区：");
		colHeaderLabel.setText("列表头：");
		orientationPane.add(verticalRadio, null);
		orientationPane.add(horizontalRadio, null);
		// The button group makes the two radios mutually exclusive, while the layered pane only
		// positions them.
		orientationGroup.add(horizontalRadio);
		orientationGroup.add(verticalRadio);
		paperPanel.setBorder(paperBorder);
        paperPanel.setLayout(paperLayout);
		paperPanel.add(typeLabel, GM.getGBC(1, 1));
		paperPanel.add(paperCombo, GM.getGBC(1, 2, true));
		paperPanel.add(customHeightLabel, GM.getGBC(1, 3));
		paperPanel.add(paperHeightSpinner, GM.getGBC(1, 4, true));
		paperPanel.add(directionLabel, GM.getGBC(2, 1));
		paperPanel.add(orientationPane, GM.getGBC(2, 2, true));
		paperPanel.add(widthLabel, GM.getGBC(2, 3));
		paperPanel.add(paperWidthSpinner, GM.getGBC(2, 4, true));
		printPanel.add(paperPanel, null);
		marginPanel.setBorder(marginCompoundBorder);
		marginPanel.setLayout(marginLayout);
		marginPanel.add(topLabel, null);
		marginPanel.add(topMarginSpinner, null);
		marginPanel.add(bottomLabel, null);
		marginPanel.add(bottomMarginSpinner, null);
		marginPanel.add(leftLabel, null);
		marginPanel.add(leftMarginSpinner, null);
		marginPanel.add(rightLabel, null);
		marginPanel.add(rightMarginSpinner, null);
		printPanel.add(marginPanel, null);
		zoomPanel.setBorder(zoomBorder);
		zoomPanel.setLayout(zoomLayout);
		zoomPanel.add(zoomModeLabel, GM.getGBC(1, 1));
		zoomPanel.add(zoomModeCombo, GM.getGBC(1, 2, true));
		printPanel.add(zoomPanel, null);
		alignPanel.setBorder(alignBorder);
		alignPanel.setLayout(alignLayout);
		alignPanel.add(hAlignLabel, GM.getGBC(1, 1));
		alignPanel.add(hAlignCombo, GM.getGBC(1, 2, true));
		alignPanel.add(vAlignLabel, GM.getGBC(1, 3));
		alignPanel.add(vAlignCombo, GM.getGBC(1, 4, true));
		printPanel.add(alignPanel, null);
		printPanel.add(gridlinesCheck, null);

		breakPanel.add(headerLabel, GM.getGBC(1, 1));
		breakPanel.add(headRowCombo, GM.getGBC(1, 2, true));
		breakPanel.add(footerLabel, GM.getGBC(1, 3));
		breakPanel.add(footRowCombo, GM.getGBC(1, 4, true));
		breakPanel.add(colHeaderLabel, GM.getGBC(2, 1));
		breakPanel.add(headColCombo, GM.getGBC(2, 2, true));
		breakPanel.add(colFooterLabel, GM.getGBC(2, 3));
		breakPanel.add(footColCombo, GM.getGBC(2, 4, true));
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.add(printPanel, "打印");
		tabbedPane.add(breakPanel, "分页");
		// An empty label placed in a third grid row of the break tab, after the combos.
		breakPanel.add(new JLabel(), GM.getGBC(3, 1, false, true));
	}

	/**
	 * Paper codes, paired by index with paperNames, so changing the order or count here needs the
	 * same change there. The last code, 256, is the custom entry that onPaperChanged checks for.
	 */
	private Vector paperCodes() {
		Vector v = new Vector();
		v.add(new Short((short) 8)); // A3
		v.add(new Short((short) 9)); // A4
		v.add(new Short((short) 11)); // A5
		v.add(new Short((short) 70)); // A6
		v.add(new Short((short) 9999)); // B3
		v.add(new Short((short) 33)); // B4
		v.add(new Short((short) 34)); // B5
		v.add(new Short((short) 35)); // B6
		v.add(new Short((short) 12)); // B4(JIS)
		v.add(new Short((short) 13)); // B5(JIS)
		v.add(new Short((short) 88)); // B6(JIS)
		v.add(new Short((short) 256)); // 自定义
		return v;
	}

	private Vector paperNames() {
		Vector v = new Vector();
		v.add("A3");
		v.add("A4");
		v.add("A5");
		v.add("A6");
		v.add("B3");
		v.add("B4");
		v.add("B5");
		v.add("B6");
		v.add("B4(JIS)");
		v.add("B5(JIS)");
		v.add("B6(JIS)");
		v.add(messages.getMessage("dialogprintsetup.custom")); // 自定义 //$NON-NLS-1$
		return v;
	}

	/**
	 * Horizontal alignment codes 0, 1 and 2, paired by index with hAlignNames.
	 */
	private Vector hAlignCodes() {
		Vector v = new Vector();
		v.add(new Byte((byte) 0)); // 左
		v.add(new Byte((byte) 1)); // 中
		v.add(new Byte((byte) 2)); // 右
		return v;
	}

	private Vector hAlignNames() {
		Vector v = new Vector();
		v.add(messages.getMessage("dialogprintsetup.hleft")); // 左 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.hcenter")); // 中 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.hright")); // 右 //$NON-NLS-1$
		return v;
	}

	/**
	 * Lists vertical (1) before horizontal (0), the same values as PAGE_VERTICAL and
	 * PAGE_HORIZONTAL; paired by index with printOrientationDisp.
	 */
	public static Vector printOrientationCode() {
		Vector v = new Vector();
		v.add(new Byte((byte) 1)); // 纵向
		v.add(new Byte((byte) 0)); // 横向
		return v;
	}

	public static Vector printOrientationDisp() {
		MessageManager messages = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(messages.getMessage("dialogprintsetup.vertical")); // 纵向 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.horizon")); // 横向 //$NON-NLS-1$
		return v;
	}

	/**
	 * Vertical alignment codes in the order bottom, center, top; printVAlignDisp must keep that
	 * same order.
	 */
	public static Vector printVAlignCode() {
		Vector v = new Vector();
		v.add(new Byte((byte) 2)); // 下
		v.add(new Byte((byte) 1)); // 中
		v.add(new Byte((byte) 0)); // 上
		return v;
	}

	public static Vector printVAlignDisp() {
		Vector v = new Vector();
		MessageManager messages = IdeGexMessage.get();
		v.add(messages.getMessage("dialogprintsetup.vbottom")); // 下 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.vcenter")); // 中 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.vtop")); // 上 //$NON-NLS-1$
		return v;
	}

	/**
	 * Zoom mode codes listed as 3, 1, 2, paired by index with printZoomModeDisp; initValues
	 * preselects 1.
	 */
	public static Vector printZoomModeCode() {
		Vector v = new Vector();
		v.add(new Byte((byte) 3)); // 垂直缩放（按纸张高度）
		v.add(new Byte((byte) 1)); // 无
		v.add(new Byte((byte) 2)); // 水平缩放（按纸张宽度）
		return v;
	}

	public static Vector printZoomModeDisp() {
		Vector v = new Vector();
		MessageManager messages = IdeGexMessage.get();
		v.add(messages.getMessage("dialogprintsetup.paperheight")); // 垂直缩放（按纸张高度）
		// //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.nozoom")); // 无 //$NON-NLS-1$
		v.add(messages.getMessage("dialogprintsetup.paperwidth")); // 水平缩放（按纸张宽度）
		// //$NON-NLS-1$
		return v;
	}

	/**
	 * 发生了选择纸张
	 */
	void onPaperChanged(ActionEvent e) {
		// Only code 256 enables the width and height spinners. A value that is not a Short leaves
		// their enabled state unchanged.
		Object value = paperCombo.x_getSelectedItem();
		if (value instanceof Short) {
			boolean isCustom = ((Short) value).shortValue() == 256;
			paperHeightSpinner.setEnabled(isCustom);
			paperWidthSpinner.setEnabled(isCustom);
		}
	}

	/**
	 * 关闭对话框
	 */
	private void closeDialog() {
		// OK, Cancel and the window close button all end here, so GM.setWindowDimension runs
		// before every dispose.
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 确定
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onOk(ActionEvent e) {
		// Marks acceptance; this is the only place option is changed.
		option = 0;
		closeDialog();
	}

	/**
	 * 取消
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onCancel(ActionEvent e) {
		// Leaves option at -1, so the caller sees the dialog as cancelled.
		closeDialog();
	}

	/**
	 * 关闭窗口
	 * 
	 * @param e
	 *            WindowEvent
	 */
	void onWindowClosing(WindowEvent e) {
		closeDialog();
	}

	/**
	 * 纵向
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onVertical(ActionEvent e) {
		// Rotates the margins back from horizontal: right takes top, top takes left, left takes
		// bottom, and bottom takes the old right. This exactly undoes onHorizontal; for example,
		// top/bottom/left/right 25/25/19/19 becomes 19/19/25/25 when turned horizontal and returns
		// to 25/25/19/19 here.
		if (selectedOrientation == horizontalRadio) {
			// 边界要旋转一下
			Object temp = rightMarginSpinner.getValue();
			rightMarginSpinner.setValue(topMarginSpinner.getValue());
			topMarginSpinner.setValue(leftMarginSpinner.getValue());
			leftMarginSpinner.setValue(bottomMarginSpinner.getValue());
			bottomMarginSpinner.setValue(temp);
		}
		selectedOrientation = verticalRadio;
	}

	/**
	 * 横向
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onHorizontal(ActionEvent e) {
		// Turns the margins a quarter turn for horizontal: top takes right, right takes bottom,
		// bottom takes left, and left takes the old top, which temp holds because top is
		// overwritten first.
		if (selectedOrientation == verticalRadio) {
			// 边界要旋转一下
			Object temp = topMarginSpinner.getValue();
			topMarginSpinner.setValue(rightMarginSpinner.getValue());
			rightMarginSpinner.setValue(bottomMarginSpinner.getValue());
			bottomMarginSpinner.setValue(leftMarginSpinner.getValue());
			leftMarginSpinner.setValue(temp);
		}
		selectedOrientation = horizontalRadio;
	}

}// end

/**
 * Forwards the window close button to onWindowClosing, which disposes the dialog.
 */
class DialogPrintSetup_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogPrintSetup adaptee;

	DialogPrintSetup_this_windowAdapter(DialogPrintSetup adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.onWindowClosing(e);
	}
}

/**
 * Forwards OK clicks to onOk, which sets option to 0.
 */
class DialogPrintSetup_okButton_actionAdapter implements
		java.awt.event.ActionListener {
	DialogPrintSetup adaptee;

	DialogPrintSetup_okButton_actionAdapter(DialogPrintSetup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onOk(e);
	}
}

/**
 * Forwards Cancel clicks to onCancel.
 */
class DialogPrintSetup_cancelButton_actionAdapter implements
		java.awt.event.ActionListener {
	DialogPrintSetup adaptee;

	DialogPrintSetup_cancelButton_actionAdapter(DialogPrintSetup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onCancel(e);
	}
}

/**
 * Forwards clicks on the vertical radio to onVertical, which may rotate the margins.
 */
class DialogPrintSetup_verticalRadio_actionAdapter implements
		java.awt.event.ActionListener {
	DialogPrintSetup adaptee;

	DialogPrintSetup_verticalRadio_actionAdapter(DialogPrintSetup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onVertical(e);
	}
}

/**
 * Forwards clicks on the horizontal radio to onHorizontal, which may rotate the margins.
 */
class DialogPrintSetup_horizontalRadio_actionAdapter implements
		java.awt.event.ActionListener {
	DialogPrintSetup adaptee;

	DialogPrintSetup_horizontalRadio_actionAdapter(DialogPrintSetup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onHorizontal(e);
	}
}

/**
 * Forwards paper combo actions to onPaperChanged, which toggles the custom size spinners.
 */
class DialogPrintSetup_paperCombo_actionAdapter implements java.awt.event.ActionListener {
  DialogPrintSetup adaptee;

  DialogPrintSetup_paperCombo_actionAdapter(DialogPrintSetup adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onPaperChanged(e);
  }
}
