/*
 * A modal dialog for choosing seven chart colors: the four axis sides (top, bottom, left, right),
 * the legend border, the column border and the pie join line. Colors travel as an int array with
 * fixed slots 0 to 6 in that order, and setAxisColors and getAxisColors use the same layout. A
 * disabled 2x2 BrowseControl grid previews the axis colors: redrawDemo paints each side's color
 * onto the outer borders of the two cells along that side, and it runs after setAxisColors and
 * after any change to the four axis combos. The OK, Cancel and window close paths each dispose the
 * dialog and leave the choice in m_option for getOption.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.FreeConstraints;
import com.brirotec.ide.common.swing.FreeLayout;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.control.BrowseControl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 图形设置中设置坐标轴颜色对话框
 * 
 */
public class DialogAxisColors extends JDialog {
	JPanel panel1 = new JPanel();
	FreeLayout xYLayout2 = new FreeLayout();
	JLabel labelLegend = new JLabel();
	ColorComboBox colorLegend = new ColorComboBox();
	ColorComboBox colorTop = new ColorComboBox();
	ColorComboBox colorBottom = new ColorComboBox();
	ColorComboBox colorLeft = new ColorComboBox();
	ColorComboBox colorRight = new ColorComboBox();
	ColorComboBox colorColBorder = new ColorComboBox();
	ColorComboBox colorPieJoin = new ColorComboBox();
	
	JPanel jPanel2 = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	BorderLayout borderLayout1 = new BorderLayout();
	VFlowLayout flowLayout1 = new VFlowLayout();
	JLabel labelAxis = new JLabel();
	JLabel jLT = new JLabel();
	JLabel jLB = new JLabel();
	JLabel jLL = new JLabel();
	JLabel jLR = new JLabel();
	JLabel labelPreview = new JLabel();
	JLabel labelColBorder = new JLabel();
	JLabel labelPieJoin = new JLabel();
	
	/**
	 * A 2 by 2 preview grid. init sizes its rows and columns, and redrawDemo draws its outer
	 * borders.
	 */
	BrowseControl scDemo = new BrowseControl(2, 2);
	
	/**
	 * 构造函数
	 */
	public DialogAxisColors() {
		// This fixed title is replaced by the localized one in resetLangText.
		super(GV.appFrame, "轴线颜色", true);
		try {
			// jbInit sets hard-coded texts first, then resetLangText overwrites them with
			// localized ones, and pack comes last so the sizes fit the final text. An exception at
			// any step is shown, and the dialog is left partly built.
			jbInit();
			resetLangText();
			pack();
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 设置包含透明色
	 * @param withTransparentColor
	 */
	public void setWithTransparentColor(boolean withTransparentColor) {
		// Applies the transparency choice to all seven combos alike.
		colorLegend.setWithTransparentColor(withTransparentColor);
		colorTop.setWithTransparentColor(withTransparentColor);
		colorBottom.setWithTransparentColor(withTransparentColor);
		colorLeft.setWithTransparentColor(withTransparentColor);
		colorRight.setWithTransparentColor(withTransparentColor);
		colorColBorder.setWithTransparentColor(withTransparentColor);
		colorPieJoin.setWithTransparentColor(withTransparentColor);
	}

	/**
	 * 设置坐标轴颜色
	 * @param axisColors int[]
	 */
	public void setAxisColors(int[] axisColors) {
		// Slots are read in order, so an array shorter than seven throws after filling the earlier
		// combos. The exception is swallowed and the remaining combos keep their selection; a
		// length-4 array sets only the four axis sides.
		try {
			colorTop.setSelectedItem(new Integer(axisColors[0]));
			colorBottom.setSelectedItem(new Integer(axisColors[1]));
			colorLeft.setSelectedItem(new Integer(axisColors[2]));
			colorRight.setSelectedItem(new Integer(axisColors[3]));
			colorLegend.setSelectedItem(new Integer(axisColors[4]));
			colorColBorder.setSelectedItem(new Integer(axisColors[5]));
			colorPieJoin.setSelectedItem(new Integer(axisColors[6]));
		} catch (Exception e) {

		}
		// This runs even when the array was short, so the preview always reflects the current
		// combo values.
		redrawDemo();
	}

	/**
	 * 返回坐标轴颜色
	 * @return
	 */
	public int[] getAxisColors() {
		// Only slots 0 to 6 are filled. Slots 7 to 19 stay 0.
		int[] colors = new int[20];
		colors[0] = colorTop.getColor();
		colors[1] = colorBottom.getColor();
		colors[2] = colorLeft.getColor();;
		colors[3] = colorRight.getColor();;
		colors[4] = colorLegend.getColor();
		colors[5] = colorColBorder.getColor();
		colors[6] = colorPieJoin.getColor();

		return colors;
	}

	/**
	 * 初始化
	 */
	void init() {
		// Disabled and borderless, so the preview is for display only.
		scDemo.setEnabled(false);
		scDemo.setBorder(BorderFactory.createEmptyBorder());

		// Rows 1 and 2 at 62 and columns 1 and 2 at 73 give about 146 by 124. That fits the 151 by
		// 126 area the preview gets in jbInit.
		CalcRowCell rCell = scDemo.gex.getCalcRowCell(1);
		rCell.setHeight(62f);

		rCell = scDemo.gex.getCalcRowCell(2);
		rCell.setHeight(62f);

		CalcColCell cCell = (CalcColCell) scDemo.gex.getColCell(1);
		cCell.setWidth(73f);

		cCell = (CalcColCell) scDemo.gex.getColCell(2);
		cCell.setWidth(73f);
		
		scDemo.draw();
	}

	/**
	 * Copies style, width and color onto one side of the cell at the location. Mode 1 is top, 2
	 * bottom, 3 left and 4 right; any other mode changes nothing.
	 */
	private void setBorderDefine(CellLocation location, BorderDefine bd, byte mode) {
		CalcNormalCell cell = scDemo.gex.getCalcCell(location
				.getRow(), location.getCol());
		switch (mode) {
			case 1: // top
				cell.setTBStyle(bd.getStyle());
				cell.setTBWidth(bd.getWidth());
				cell.setTBColor(bd.getColor());
				break;
			case 2: // bottom
				cell.setBBStyle(bd.getStyle());
				cell.setBBWidth(bd.getWidth());
				cell.setBBColor(bd.getColor());
				break;
			case 3: // left
				cell.setLBStyle(bd.getStyle());
				cell.setLBWidth(bd.getWidth());
				cell.setLBColor(bd.getColor());
				break;
			case 4: // right
				cell.setRBStyle(bd.getStyle());
				cell.setRBWidth(bd.getWidth());
				cell.setRBColor(bd.getColor());
				break;
		}
	}

	private void redrawDemo() {
		// cp1 and cp2 form the top row, cp3 and cp4 the bottom row, cp1 and cp3 the left column,
		// and cp2 and cp4 the right column, so each side covers two cells.
		CellLocation cp1 = new CellLocation(1, 1);
		CellLocation cp2 = new CellLocation(1, 2);
		CellLocation cp3 = new CellLocation(2, 1);
		CellLocation cp4 = new CellLocation(2, 2);

		BorderDefine tmp;
		// All four sides share style 1. Only the color changes between sides, and each side gets
		// its own clone taken after its color is set.
		BorderDefine bd = new BorderDefine();
		bd.setStyle((byte) 1);
		bd.setColor(colorTop.getColor());
		tmp = (BorderDefine) bd.clone();

		// The top color goes on the top border of both cells in row 1.
		setBorderDefine(cp1, tmp, (byte) 1);
		setBorderDefine(cp2, tmp, (byte) 1);

		bd.setColor(colorBottom.getColor());
		tmp = (BorderDefine) bd.clone();
		// The bottom color goes on the bottom border of both cells in row 2.
		setBorderDefine(cp3, tmp, (byte) 2);
		setBorderDefine(cp4, tmp, (byte) 2);

		bd.setColor(colorLeft.getColor());
		tmp = (BorderDefine) bd.clone();
		// The left color goes on the left border of both cells in column 1.
		setBorderDefine(cp1, tmp, (byte) 3);
		setBorderDefine(cp3, tmp, (byte) 3);

		bd.setColor(colorRight.getColor());
		tmp = (BorderDefine) bd.clone();
		// The right color goes on the right border of both cells in column 2.
		setBorderDefine(cp2, tmp, (byte) 4);
		setBorderDefine(cp4, tmp, (byte) 4);

		scDemo.repaint();
	}

	/**
	 * 设置语言包
	 */
	private void resetLangText() {
		// Replaces every hard-coded text set in jbInit with its message-bundle entry, including
		// the title and button labels.
		MessageManager mm = IdeGraphMessage.get();
		setTitle(mm.getMessage("dialogaxiscolors.title"));
		labelLegend.setText(mm.getMessage("dialogaxiscolors.legend"));
		labelAxis.setText(mm.getMessage("dialogaxiscolors.axis"));
		labelPreview.setText(mm.getMessage("dialogaxiscolors.preview"));
		jLT.setText(mm.getMessage("dialogaxiscolors.top"));
		jLB.setText(mm.getMessage("dialogaxiscolors.bottom"));
		jLL.setText(mm.getMessage("dialogaxiscolors.left"));
		jLR.setText(mm.getMessage("dialogaxiscolors.right"));
		
		labelColBorder.setText(mm.getMessage("dialogaxiscolors.column"));
		labelPieJoin.setText(mm.getMessage("dialogaxiscolors.piejoin"));

		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
	}

	/**
	 * 初始化
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
		// The preview grid is sized and drawn before it is placed in the layout.
		init();
		panel1.setLayout(xYLayout2);
		getContentPane().setLayout(borderLayout1);
		labelLegend.setText("图例边框");
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogAxisColors_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel
				.addActionListener(new DialogAxisColors_jBCancel_actionAdapter(
						this));
		jPanel2.setLayout(flowLayout1);
		// The window close button does nothing by itself. The window adapter routes it to
		// this_windowClosing, which disposes without setting m_option.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogAxisColors_this_windowAdapter(this));
		labelAxis.setText("轴线颜色");
		jLT.setText("上");
		jLB.setText("下");
		jLL.setText("左");
		jLR.setText("右");
		labelPreview.setText("预览");
		// Only the four axis combos have listeners, because the preview shows only the axis sides.
		// Changes to the legend, column border and pie join combos do not redraw it.
		colorTop.addActionListener(new DialogAxisColors_colorTop_actionAdapter(
				this));
		colorBottom
				.addActionListener(new DialogAxisColors_colorBottom_actionAdapter(
						this));
		colorLeft
				.addActionListener(new DialogAxisColors_colorLeft_actionAdapter(
						this));
		colorRight
				.addActionListener(new DialogAxisColors_colorRight_actionAdapter(
						this));
		labelColBorder.setText("柱形边框");
		labelPieJoin.setText("饼图连接线");
		panel1.add(labelLegend, new FreeConstraints(15, 15, -1, -1));
		panel1.add(colorLegend, new FreeConstraints(168, 11, 96, -1));
		panel1.add(labelAxis, new FreeConstraints(16, 50, -1, -1));
		panel1.add(jLT, new FreeConstraints(16, 77, -1, -1));
		panel1.add(jLB, new FreeConstraints(16, 114, -1, -1));
		panel1.add(jLL, new FreeConstraints(16, 150, -1, -1));
		panel1.add(jLR, new FreeConstraints(16, 182, -1, -1));
		panel1.add(colorTop, new FreeConstraints(61, 73, 96, 27));
		panel1.add(colorBottom, new FreeConstraints(61, 110, 96, 27));
		panel1.add(colorLeft, new FreeConstraints(61, 146, 96, 27));
		panel1.add(colorRight, new FreeConstraints(61, 178, 96, 27));
		panel1.add(labelPreview, new FreeConstraints(168, 50, -1, -1));
		// The preview's bounds here must hold the row and column sizes set in init.
		panel1.add(scDemo, new FreeConstraints(168, 76, 151, 126));
		panel1.add(labelColBorder, new FreeConstraints(20, 214, -1, -1));
		panel1.add(colorColBorder, new FreeConstraints(168, 211, 96, -1));
		panel1.add(labelPieJoin, new FreeConstraints(20, 249, -1, -1));
		// The OK and Cancel buttons stack vertically on the east side, and the color controls fill
		// the center.
		getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK);
		jPanel2.add(jBCancel);
		getContentPane().add(panel1, BorderLayout.CENTER);
		panel1.add(colorPieJoin, new FreeConstraints(168, 246, 96, -1));
	}

	/**
	 * 主函数
	 * @param args
	 */
	public static void main(String args[]) {
		// Opens the dialog with default colors. Being modal, show returns only after the dialog
		// closes.
		DialogAxisColors dcb = new DialogAxisColors();
		dcb.show();
	}
	
	/**
	 * 得到OK／Cancel 按钮的选择
	 * @return 选择的选项
	 */
    public int getOption() {
        // Returns OK_OPTION after OK and CANCEL_OPTION after Cancel. It returns CLOSED_OPTION if
        // the window was closed or no button was pressed.
        return m_option;
    }


	void jBCancel_actionPerformed(ActionEvent e) {
        // Each exit path calls GM.setWindowDimension before dispose.
        GM.setWindowDimension(this);
        m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}
	
    /**
     * Starts as CLOSED_OPTION, so a dialog closed from the window frame still reports that value.
     */
    int m_option = JOptionPane.CLOSED_OPTION;
    void jBOK_actionPerformed(ActionEvent e) {
        GM.setWindowDimension(this);
        m_option = JOptionPane.OK_OPTION;
        dispose();
	}
	/**
	 * Unlike the buttons, this path leaves m_option unchanged.
	 */
	void this_windowClosing(WindowEvent e) {
        GM.setWindowDimension(this);
		dispose();
	}
	/**
	 * redrawDemo reads all four axis combos, so any one change redraws every side.
	 */
	void colorTop_actionPerformed(ActionEvent e) {
		redrawDemo();
	}
	void colorBottom_actionPerformed(ActionEvent e) {
		redrawDemo();
	}
	void colorLeft_actionPerformed(ActionEvent e) {
		redrawDemo();
	}
	void colorRight_actionPerformed(ActionEvent e) {
		redrawDemo();
	}
}

/**
 * Each of these adapters keeps the dialog and forwards its single event to the matching
 * package-level handler method there.
 */
class DialogAxisColors_colorRight_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_colorRight_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.colorRight_actionPerformed(e);
	}
}

class DialogAxisColors_colorLeft_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_colorLeft_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.colorLeft_actionPerformed(e);
	}
}

class DialogAxisColors_colorBottom_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_colorBottom_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.colorBottom_actionPerformed(e);
	}
}

class DialogAxisColors_colorTop_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_colorTop_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.colorTop_actionPerformed(e);
	}
}

/**
 * Only windowClosing is forwarded. Other window events use WindowAdapter's empty methods.
 */
class DialogAxisColors_this_windowAdapter extends
		java.awt.event.WindowAdapter {
	DialogAxisColors adaptee;

	DialogAxisColors_this_windowAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

class DialogAxisColors_jBOK_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_jBOK_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogAxisColors_jBCancel_actionAdapter implements
		java.awt.event.ActionListener {
	DialogAxisColors adaptee;

	DialogAxisColors_jBCancel_actionAdapter(DialogAxisColors adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
