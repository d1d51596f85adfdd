/*
 * Edits font name, size, color and bold, italic and underline flags, and shows the result live in
 * a one-cell preview grid. The constructor builds the controls with change handling muted, sets up
 * the preview cell, unmutes, then replaces the built-in Chinese captions with localized text.
 * setProperty loads the controls from a cell while muted. Each control change writes that setting
 * to the preview cell and repaints it, and getProperty packs the current control values into a
 * byte-keyed map. The small adapter classes at the end only forward Swing events to the matching
 * handler methods.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JListEx;
import com.brirotec.ide.gex.control.BrowseControl;
import com.brirotec.ide.gex.control.GexEditor;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

/**
 * 单元格计算设置组件的字体格式设置区面板
 *
 */
public class PanelFont extends JPanel
{
	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JListEx listFont = new JListEx();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel3 = new JLabel();
	JComboBoxEx jCBSize = GM.getFontSizes();
	ColorComboBox jCBColor = new ColorComboBox();
	JCheckBox jCBBold = new JCheckBox();
	JCheckBox jCBItalic = new JCheckBox();
	JCheckBox jCBUnderLine = new JCheckBox();
	JPanel panelBold = new JPanel();
	/**
	 * One-row, one-column grid whose single cell is the preview.
	 */
	BrowseControl control = new BrowseControl(1,1);
	GexEditor editor;
	CalcNormalCell cell;

	// 构造函数执行时禁止触发事件标记
	private boolean preventChanged = true;

	public PanelFont( Context ctx )
	{
		try
		{
			editor = new GexEditor(ctx);
			rqInit();
			init();
			preventChanged = false;
			// Runs after rqInit has created titledBorder1 and set fixed captions, overwriting
			// those captions with text from the message manager.
			resetLangText();
		}
		catch(Exception ex)
		{
			GM.showException(ex);
		}
	}

	private void resetLangText()
	{
		titledBorder1.setTitle( mm.getMessage("panelfont.preview") );
		jLabel1.setText( mm.getMessage("panelfont.fontname") );
		jLabel2.setText( mm.getMessage("panelfont.fontsize") );
		jLabel3.setText( mm.getMessage("panelfont.color") );
		jCBBold.setText( mm.getMessage("panelfont.bold") );
		jCBItalic.setText( mm.getMessage("panelfont.italic") );
		jCBUnderLine.setText( mm.getMessage("panelfont.underline") );
	}

	public void setProperty( CalcNormalCell nc )
	{
		// Muting keeps the change handlers from reacting while each control is set from the cell,
		// and the flag is cleared again once all six values are in place.
		preventChanged = true;
		listFont.setSelectedValue( nc.getFontName(), true );
		// The size combo is matched by code value, so the cell's short size is boxed to Short
		// before selection.
		jCBSize.x_setSelectedCodeItem( new Short(nc.getFontSize()) );
		jCBColor.setSelectedItem( new Integer(nc.getForeColor()) );
		jCBBold.setSelected( nc.isBold() );
		jCBItalic.setSelected( nc.isItalic() );
		jCBUnderLine.setSelected( nc.isUnderline() );
		preventChanged = false;
	}

	/**
	 * Reads the controls, not the preview cell; each setting goes under its own fixed byte key,
	 * with the three style flags stored as Boolean.
	 */
	public IByteMap getProperty()
	{
		IByteMap bm = new ByteMap();
		bm.put( (byte) 40, listFont.getSelectedItems() );
		bm.put( (byte) 41, jCBSize.x_getSelectedItem() );
		bm.put( (byte) 32, jCBColor.getColor() );
		bm.put( (byte) 42, new Boolean( jCBBold.isSelected() ) );
		bm.put( (byte) 43, new Boolean( jCBItalic.isSelected() ) );
		bm.put( (byte) 44, new Boolean( jCBUnderLine.isSelected() ) );
		return bm;
	}

	private void init() throws Exception
	{
		jCBColor.setMinimumSize( new Dimension( 1, 25 ) );

		// The preview cell gets sample text; its row is set to height 50 and its column to width
		// 280 so the sample is shown.
		CalcCellSet cellSet = control.gex;
		cell = (CalcNormalCell) cellSet.getCell( 1, 1 );
		cell.setRealValue( mm.getMessage("panelfont.disptext") );

		CalcRowCell rCell = cellSet.getCalcRowCell( 1 );
		rCell.setHeight(50f);
		
		CalcColCell cCell = (CalcColCell) cellSet.getColCell(1);
		cCell.setWidth(280f);

		// Attaches the preview cell set to the editor built in the constructor, then draws the
		// control once.
		editor.setCellSet( cellSet );

		control.draw();
	}

	//Component initialization
	private void rqInit() throws Exception
	{
		setLayout(gridBagLayout1);

		
		// Single selection, so at most one font name feeds the preview and getProperty.
		listFont.setSelectionMode ( ListSelectionModel.SINGLE_SELECTION );
		listFont.setListData( GM.getFontNames() );
		
		border1 = new EtchedBorder( EtchedBorder.RAISED, Color.white, new Color( 142, 142, 142 ) );
		titledBorder1 = new TitledBorder( border1, "预览" );
		jLabel1.setText( "字体" );
		jLabel2.setText( "字号" );
		jLabel3.setText( "颜色" );
		jCBBold.setText( "加粗" );
		jCBBold.addActionListener(new PanelFont_jCBBold_actionAdapter(this));
		jCBItalic.setText( "倾斜" );
		jCBItalic.addActionListener(new PanelFont_jCBItalic_actionAdapter(this));
		jCBUnderLine.setText( "下划线" );
		jCBUnderLine.addActionListener(new PanelFont_jCBUnderLine_actionAdapter(this));
		listFont.addListSelectionListener(new PanelFont_listFont_listSelectionAdapter(this));
		jCBSize.addActionListener(new PanelFont_jCBSize_actionAdapter(this));
		control.setBorder( titledBorder1 );
		jCBColor.addActionListener(new PanelFont_jCBColor_actionAdapter(this));
		add(jLabel1, GM.getGBC(1,1,true));
		add(jLabel2, GM.getGBC(1,2,true));
		GridBagConstraints gbc1 = GM.getGBC( 2, 1, true, true );
		// The font list spans four rows in the first column, beside the size and color controls in
		// the second.
		gbc1.gridheight = 4;
		add(jScrollPane1, gbc1 );
		jScrollPane1.getViewport().add(listFont, null);
		add(jCBSize, GM.getGBC(2,2,true));
		add(jLabel3, GM.getGBC(3,2,true));
		add(jCBColor, GM.getGBC(4,2,true));
		// An empty panel below the color combo.
		add( new JPanel(), GM.getGBC(5, 2, false, true ) );

		panelBold.setLayout( new GridLayout(1, 3) );
		panelBold.add( jCBBold );
		panelBold.add( jCBItalic );
		panelBold.add( jCBUnderLine );
		GridBagConstraints gbc2 =  GM.getGBC( 6, 1, true );
		gbc2.gridwidth = 2;
		add( panelBold, gbc2 );
		GridBagConstraints gbc3 = GM.getGBC( 7, 1, true, true );
		gbc3.gridwidth = 2;
		add( control, gbc3 );
	}

	void listFont_valueChanged(ListSelectionEvent e)
	{
		// Each handler returns at once while muted; otherwise it copies one control's value into
		// the preview cell and repaints only the preview control.
		if (preventChanged) return;
		cell.setFontName( listFont.getSelectedItems() );
		control.repaint();
	}

	void jCBSize_actionPerformed(ActionEvent e)
	{
		if (preventChanged) return;
		// The size selection is read as a Number and narrowed to short for the cell.
		cell.setFontSize( ((Number) jCBSize.x_getSelectedItem()).shortValue() );
		control.repaint();
	}

	void jCBColor_actionPerformed(ActionEvent e)
	{
		if (preventChanged) return;
		// The color combo's selection is read as a Number and passed as an int color to the cell.
		cell.setForeColor( ((Number) jCBColor.getSelectedItem()).intValue() );
		control.repaint();
	}

	void jCBBold_actionPerformed(ActionEvent e)
	{
		if (preventChanged) return;
		cell.setBold( jCBBold.isSelected() );
		control.repaint();
	}

	void jCBItalic_actionPerformed(ActionEvent e)
	{
		if (preventChanged) return;
		cell.setItalic( jCBItalic.isSelected() );
		control.repaint();
	}

	void jCBUnderLine_actionPerformed(ActionEvent e)
	{
		if (preventChanged) return;
		cell.setUnderline( jCBUnderLine.isSelected() );
		control.repaint();
	}

	Border border1;
	TitledBorder titledBorder1;
	private MessageManager mm = IdeGexMessage.get();
}

/**
 * Forwards the bold checkbox's action events to PanelFont.jCBBold_actionPerformed.
 */
class PanelFont_jCBBold_actionAdapter implements java.awt.event.ActionListener
{
	PanelFont adaptee;

	PanelFont_jCBBold_actionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCBBold_actionPerformed(e);
	}
}

/**
 * Forwards the italic checkbox's action events to PanelFont.jCBItalic_actionPerformed.
 */
class PanelFont_jCBItalic_actionAdapter implements java.awt.event.ActionListener
{
	PanelFont adaptee;

	PanelFont_jCBItalic_actionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCBItalic_actionPerformed(e);
	}
}

/**
 * Forwards the underline checkbox's action events to PanelFont.jCBUnderLine_actionPerformed.
 */
class PanelFont_jCBUnderLine_actionAdapter implements java.awt.event.ActionListener
{
	PanelFont adaptee;

	PanelFont_jCBUnderLine_actionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCBUnderLine_actionPerformed(e);
	}
}

/**
 * Forwards font list selection changes to PanelFont.listFont_valueChanged.
 */
class PanelFont_listFont_listSelectionAdapter implements javax.swing.event.ListSelectionListener
{
	PanelFont adaptee;

	PanelFont_listFont_listSelectionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void valueChanged(ListSelectionEvent e)
	{
		adaptee.listFont_valueChanged(e);
	}
}

/**
 * Forwards the size combo's action events to PanelFont.jCBSize_actionPerformed.
 */
class PanelFont_jCBSize_actionAdapter implements java.awt.event.ActionListener
{
	PanelFont adaptee;

	PanelFont_jCBSize_actionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCBSize_actionPerformed(e);
	}
}

/**
 * Forwards the color combo's action events to PanelFont.jCBColor_actionPerformed.
 */
class PanelFont_jCBColor_actionAdapter implements java.awt.event.ActionListener
{
	PanelFont adaptee;

	PanelFont_jCBColor_actionAdapter(PanelFont adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCBColor_actionPerformed(e);
	}
}
