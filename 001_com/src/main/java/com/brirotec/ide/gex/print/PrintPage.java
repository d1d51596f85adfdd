/*
 * Panel that previews one printed page and also prints it as a Printable. The constructor sizes
 * the page from the PageFormat and places a white inner panel over the imageable area. create then
 * fills that panel with a ContentPanel for the builder's page, and must run before any content
 * appears. paintComponent attaches the inner panel, setAlign and setVAlign move the content within
 * it, and print paints the whole component.
 */
package com.brirotec.ide.gex.print;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.control.ContentPanel;
import com.brirotec.ide.gex.control.EditControl;
import com.brirotec.ide.gex.control.GexControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JPanel;

public class PrintPage extends JPanel implements Printable {
	private double scale = 1f;
	private PageFormat pageFormat;
	private PageBuilder builder;
	boolean created = false;

	JPanel pagePanel;
	
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	
	private int pageIndex;

	public PrintPage(PageBuilder builder, PageFormat pageFormat, int pageIndex) {
		this.pageFormat = pageFormat;
		this.builder = builder;
		this.pageIndex = pageIndex;
		
		contentX = (int)pageFormat.getImageableX();		
		contentY = (int)pageFormat.getImageableY(); //可印刷区域的起始Y
		// A zero top offset becomes 1, so the inner panel never starts at the top edge of the
		// page.
		if (contentY==0) contentY = 1;
		
		// Both sizes are truncated and then widened by 2 pixels; for example, an imageable width
		// of 451.3 gives 453.
		contentWidth = (int) pageFormat.getImageableWidth()+2;
		contentHeight = (int) pageFormat.getImageableHeight()+2;
		
		pagePanel = new JPanel(null);
		pagePanel.setBackground(Color.white);
		pagePanel.setBounds(contentX,contentY,contentWidth,contentHeight);//设置内容区域的位置和大小
		
		
		setBackground(Color.white);	
		setPreferredSize(new Dimension((int) pageFormat.getWidth()+1,(int) pageFormat.getHeight()+1));	
		setLayout(null);		
	}

	public void create() throws Exception {
		// Reads builder, so this call must come before dispose, which clears builder.
		CalcCellSet cs = builder.getPage(pageIndex);
		GexControl context = new EditControl(cs.getRowCount(),cs.getColCount(),false);		
		context.setContext(((SheetGex)GVGex.appSheet).getContext());
		context.setCellSet(cs);
		// Shows the whole page cell set, from row 1 and column 1 up to its row and column counts.
		ContentPanel content = new ContentPanel(
				cs, 1,cs.getRowCount(), 1, (short)cs.getColCount(),
				false, false, context, false, null,null,null,1,true);		
		content.setParentCellSet(builder.getCellSet());
		// Content starts at the inner panel's top-left corner; setAlign and setVAlign may move it
		// later.
		content.setBounds(0,0,contentWidth,contentHeight);
		pagePanel.add(content);
		created = true;
	}

	public void paintComponent(Graphics g) {
		// Clears the unscaled page area first, then scales and fills white in scaled coordinates.
		g.clearRect(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
		
		Graphics2D g2 = (Graphics2D)g;
		g2.scale(scale,scale);//设置比例
		g2.setColor(Color.white);
		g2.fillRect(0, 0, (int) pageFormat.getWidth()+1, (int) pageFormat.getHeight()+1);
		
		// Runs on every repaint; Container.add removes the panel from its current parent first, so
		// it stays a single child.
		add(pagePanel);
	}
	
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Returns PAGE_EXISTS for any index, so stopping after this page is left to whoever drives
		// the printing.
		printAll(g);
		return PAGE_EXISTS;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getScale() {
		return scale;
	}

	public Dimension getPreferredSize() {
		// Page size times scale, truncated, plus 1; for example, a 595 by 842 page at scale 0.5
		// gives 298 by 422.
		return new Dimension( (int) (pageFormat.getWidth()*scale) + 1,
			(int) (pageFormat.getHeight()*scale) + 1	);
	}
	
	/**
	 * 设置内容面板在页面内容区域中的水平位置
	 * @param align 0 左对齐，1 居中，2 右对齐
	 */
	public void setAlign(byte align){
		Component[] cs = pagePanel.getComponents();
		for(int i=0;i<cs.length;i++){
			Component c = cs[i];
			if (c instanceof ContentPanel) {
				JPanel cc = (JPanel)c;
				Rectangle r = cc.getBounds();
				// Uses the content's preferred width, while r keeps its current width and only its
				// x changes.
				int conWidth = (int)cc.getPreferredSize().getWidth();
				int lx = r.x;
				if (align==1){
					// For example, contentWidth 453 and a content width of 400 give x = 26; wider
					// content gives a negative x. Align values other than 0, 1 and 2 leave x
					// unchanged.
					lx = (contentWidth - conWidth)/2;
				}else if (align==2){
					lx = contentWidth -conWidth;//对应内容区域的右边
				}else if (align==0){
					lx = 0; //对应内容区域的左边，也就是0
				}
				r.x = lx;
				cc.setBounds(r);
			}
		}
	}
	
	/**
	 * 设置内容面板在页面内容区域中的垂直位置
	 * @param align 0 顶端，1 居中，2 底端
	 */
	public void setVAlign(byte align){
		Component[] cs = pagePanel.getComponents();
		for(int i=0;i<cs.length;i++){
			Component c = cs[i];
			if (c instanceof ContentPanel) {
				JPanel cc = (JPanel)c;
				Rectangle r = cc.getBounds();
				int conHeight = (int)cc.getPreferredSize().getHeight();
				int ly = r.y;
				if (align==1){
					// For example, contentHeight 700 and a content height of 500 give y = 100;
					// align values other than 0, 1 and 2 leave y unchanged.
					ly = (contentHeight - conHeight)/2;
				}else if (align==2){
					ly = contentHeight -conHeight;//对应内容区域的下边
				}else if (align==0){
					ly = 0; //对应内容区域的上边，也就是0
				}
				r.y = ly;
				cc.setBounds(r);
			}
		}
	}


	public void dispose() {
		// Once builder is cleared, calling create throws NullPointerException.
		builder = null;
	}

}
