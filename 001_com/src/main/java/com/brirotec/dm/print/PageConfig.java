/*
 * Holds a page's paper, margins, orientation and gridline flag in millimetres, turns them into a
 * PageFormat in 1/72-inch units, and stores them as bytes. The paper size comes from the PAPERS
 * table when the code is listed there, and from paperWidth/paperHeight otherwise. The stored size
 * fields therefore only matter for unlisted codes. writeExternal, readExternal, serialize and
 * fillRecord must all agree on one field order.
 */
package com.brirotec.dm.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import com.brirotec.common.IRecord;

/**
 * The paper of a page: paper code (Windows paper codes, 256 custom), size and margins in mm,
 * orientation (java.awt.print.PageFormat codes) and whether grid lines are printed.
 */
public class PageConfig implements Externalizable, IRecord {
	private static final long serialVersionUID = 1L;
	public static final short PAPER_CUSTOM = 256;
	// paper code, width, height (mm)
	private static final double[][] PAPERS = {{8, 297, 420}, {9, 210, 297}, {11, 148, 210}, {70, 105, 148},
		{9999, 353, 500}, {33, 250, 353}, {34, 176, 250}, {35, 125, 176}, {12, 257, 364}, {13, 182, 257}, {88, 128, 182}};

	/**
	 * The defaults match the PAPERS row for code 9, so a fresh object gives the same size whether
	 * or not the table is consulted.
	 */
	private short paper = 9;
	private float paperWidth = 210, paperHeight = 297;
	private float leftMargin = 19, rightMargin = 19, topMargin = 25, bottomMargin = 25;
	private byte orientation = PageFormat.PORTRAIT;
	private boolean printGridlines;

	/** mm to pixels of 1/72 inch. */
	public static double mmToPixel(double mm) {
		// 25.4 mm per inch and 72 units per inch: 210 mm gives 210 / 25.4 * 72 ≈ 595.3.
		return mm / 25.4 * 72;
	}

	public static double pixelToMM(double pixel) {
		return pixel / 72 * 25.4;
	}

	/**
	 * Linear scan of PAPERS by code, where i picks the column (1 for width, 2 for height). Codes
	 * not in the table, PAPER_CUSTOM among them, return the custom value, e.g. size(256, 1, 100f)
	 * gives 100.
	 */
	private static double size(short paper, int i, float custom) {
		for (double[] p : PAPERS) {
			if (p[0] == paper) {
				return p[i];
			}
		}
		return custom;
	}

	/** The width of the paper with the code; paperWidth for a custom paper. */
	public static double getPaperWidth(short paper, float paperWidth) {
		return size(paper, 1, paperWidth);
	}

	public static double getPaperHeight(short paper, float paperHeight) {
		return size(paper, 2, paperHeight);
	}

	public short getPaper() { return paper; }
	public void setPaper(short paper) { this.paper = paper; }
	public float getPaperWidth() { return paperWidth; }
	public void setPaperWidth(float w) { paperWidth = w; }
	public float getPaperHeight() { return paperHeight; }
	public void setPaperHeight(float h) { paperHeight = h; }
	public float getLeftMargin() { return leftMargin; }
	public void setLeftMargin(float m) { leftMargin = m; }
	public float getRightMargin() { return rightMargin; }
	public void setRightMargin(float m) { rightMargin = m; }
	public float getTopMargin() { return topMargin; }
	public void setTopMargin(float m) { topMargin = m; }
	public float getBottomMargin() { return bottomMargin; }
	public void setBottomMargin(float m) { bottomMargin = m; }
	public byte getOrientation() { return orientation; }
	public void setOrientation(byte o) { orientation = o; }
	public boolean isPrintGridlines() { return printGridlines; }
	public void setPrintGridlines(boolean b) { printGridlines = b; }

	/** The page in pixels of 1/72 inch, the imageable area inside the margins. */
	public PageFormat getPageFormat() {
		double w = getPaperWidth(paper, paperWidth), h = getPaperHeight(paper, paperHeight);
		Paper p = new Paper();
		p.setSize(mmToPixel(w), mmToPixel(h));
		// The imageable area starts at the left and top margins and spans what the margins leave.
		// With the defaults that is 210 - 19 - 19 = 172 mm wide (≈ 487.6 units) and 297 - 25 - 25
		// = 247 mm high (≈ 700.2 units).
		p.setImageableArea(mmToPixel(leftMargin), mmToPixel(topMargin), mmToPixel(w - leftMargin - rightMargin),
			mmToPixel(h - topMargin - bottomMargin));
		PageFormat pf = new PageFormat();
		// Any orientation value other than LANDSCAPE becomes PORTRAIT, so an unexpected byte read
		// back still gives one of the two settings.
		pf.setOrientation(orientation == PageFormat.LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		pf.setPaper(p);
		return pf;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading byte of 1 is written first, and readExternal reads and discards it. The fields
		// after it must stay in the same order and types as in readExternal.
		out.writeByte(1);
		out.writeShort(paper);
		out.writeFloat(paperWidth);
		out.writeFloat(paperHeight);
		out.writeFloat(leftMargin);
		out.writeFloat(rightMargin);
		out.writeFloat(topMargin);
		out.writeFloat(bottomMargin);
		out.writeByte(orientation);
		out.writeBoolean(printGridlines);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Skips the leading byte written by writeExternal.
		in.readByte();
		paper = in.readShort();
		paperWidth = in.readFloat();
		paperHeight = in.readFloat();
		leftMargin = in.readFloat();
		rightMargin = in.readFloat();
		topMargin = in.readFloat();
		bottomMargin = in.readFloat();
		orientation = in.readByte();
		printGridlines = in.readBoolean();
	}

	/** The record form is the external form (of this class and its subclasses). */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bytes carry the ObjectOutputStream stream header, so fillRecord must read them back
		// through an ObjectInputStream. writeExternal is a virtual call, so a subclass's override
		// decides the content.
		ObjectOutputStream out = new ObjectOutputStream(bos);
		writeExternal(out);
		// Closing flushes the stream's buffered data into bos before the array is taken; without
		// it the bytes could be cut short.
		out.close();
		return bos.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		// Sets the fields of this object in place through readExternal, the inverse of serialize;
		// buf must come from serialize.
		readExternal(new ObjectInputStream(new ByteArrayInputStream(buf)));
	}
}
