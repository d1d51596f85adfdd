/*
 * Shows one page of a PageBuilder's output on screen and also prints it. The constructor sizes the
 * panel from the PageFormat and prepares an inner null-layout panel at the imageable origin.
 * create() must run next: it builds the page's cell set into a ContentPanel placed inside that
 * inner panel. paintComponent scales the drawing and attaches the inner panel, and print renders
 * the whole component with printAll. setAlign and setVAlign move the ContentPanel within the
 * imageable area once it exists.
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
    /**
     * Zoom factor used by paintComponent and getPreferredSize. 1 draws at page size.
     */
    private double scale = 1d;
    private PageFormat pf;
    private PageBuilder pb;
    /**
     * Becomes true only at the end of create(), after the content panel has been added.
     */
    boolean isCreated = false;

    JPanel pagesPanel;

    /**
     * Imageable origin and size, truncated to int. W and H are each two units wider and taller
     * than the imageable area.
     */
    private int pointX, pointY, W, H;
    private int pageNo;

    public PrintPage(PageBuilder pb, PageFormat pf, int pageNo) {
        this.pf = pf;
        this.pb = pb;
        this.pageNo = pageNo;
        pointX = (int) pf.getImageableX();
        pointY = (int) pf.getImageableY();
        // A top offset of 0 is raised to 1, so the inner panel always starts at least one unit
        // down.
        if (pointY == 0) pointY = 1;
        // Example: an imageable width of 451.3 gives (int) 451 + 2 = 453.
        W = (int) pf.getImageableWidth() + 2;
        H = (int) pf.getImageableHeight() + 2;
        pagesPanel = new JPanel(null);
        pagesPanel.setBackground(Color.white);
        pagesPanel.setBounds(pointX, pointY, W, H);
        setBackground(Color.white);
        setPreferredSize(new Dimension((int) pf.getWidth() + 1, (int) pf.getHeight() + 1));
        setLayout(null);
    }

    public void create() throws Exception {
        // Gets this page's cell set from the builder. It then makes an EditControl sized to that
        // cell set and bound to the application sheet's context. The cast requires GVGex.appSheet
        // to be a SheetGex.
        CalcCellSet cse = pb.getPage(pageNo);
        GexControl ctrl = new EditControl(cse.getRowCount(),
        		cse.getColCount(), false);
        ctrl.setContext(((SheetGex)GVGex.appSheet).getContext());
        ctrl.setCellSet(cse);
        // The content panel covers rows 1 to rowCount and columns 1 to colCount, so the whole
        // page's cells are shown.
        ContentPanel page = new ContentPanel(cse, 1,
        		cse.getRowCount(), 1,
        		(short) cse.getColCount(), false, false, ctrl, false, null, null, null, 1, true);
        page.setParentCellSet(pb.getCellSet());
        // Starts at the inner panel's origin at full imageable size. setAlign and setVAlign later
        // change x or y from here.
        page.setBounds(0, 0, W, H);
        pagesPanel.add(page);
        isCreated = true;
    }

    public void paintComponent(Graphics g) {
        // The clear and fill use the unscaled page size. The fill runs after scale, so it covers
        // the page area at the current zoom.
        g.clearRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
        Graphics2D g2 = (Graphics2D) g;
        g2.scale(scale, scale);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, (int) pf.getWidth() + 1, (int) pf.getHeight() + 1);
        // Attaches the inner panel on every paint, so it becomes a child of this panel only after
        // the first paint.
        add(pagesPanel);
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws
            PrinterException {
        // Draws this component and its children into the printer graphics. It returns PAGE_EXISTS
        // for every pageIndex, so the caller decides which index this page serves.
        printAll(g);
        return Printable.PAGE_EXISTS;
    }

    public void setScale(double newScale) {
        scale = newScale;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Example: a page 595 wide at scale 0.5 gives (int) 297.5 + 1 = 298.
     */
    public Dimension getPreferredSize() {
        return new Dimension((int) (pf.getWidth() * scale) + 1,
                             (int) (pf.getHeight() * scale) + 1);
    }

    // align: 0 left, 1 center, 2 right
    public void setAlign(byte align) {
        Component child[] = pagesPanel.getComponents();
        // move elements
        for (int i = 0; i < child.length; i++) {
            Component c = child[i];
            if (c instanceof ContentPanel) {
                JPanel jp = (JPanel) c;
                Rectangle r = jp.getBounds();
                int w = (int) jp.getPreferredSize().getWidth();
                int x = r.x;
                if (align == 1) {
                    // Centres using the panel's preferred width. For example, W 453 and width 400
                    // give x 26, and any align value other than 0, 1 or 2 leaves x unchanged.
                    x = (W - w) / 2;
                } else if (align == 2) {
                    x = W - w;
                } else if (align == 0) {
                    x = 0;
                }
                r.x = x;
                jp.setBounds(r);
            }
        }
    }

    // align: 0 top, 1 middle, 2 bottom
    public void setVAlign(byte align) {
        Component child[] = pagesPanel.getComponents();
        // move elements
        for (int i = 0; i < child.length; i++) {
            Component c = child[i];
            if (c instanceof ContentPanel) {
                JPanel jp = (JPanel) c;
                Rectangle r = jp.getBounds();
                int h = (int) jp.getPreferredSize().getHeight();

                int y = r.y;
                if (align == 1) {
                    // Same rule as setAlign on the vertical axis. For example, H 650 and height
                    // 600 give y 25.
                    y = (H - h) / 2;
                } else if (align == 2) {
                    y = H - h;
                } else if (align == 0) {
                    y = 0;
                }
                r.y = y;
                jp.setBounds(r);
            }
        }

    }

    public void dispose() {
        // Drops the builder reference. After this, create() can no longer fetch the page.
        pb = null;
    }
}
