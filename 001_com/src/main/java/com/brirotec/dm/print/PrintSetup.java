/*
 * Extends PageConfig with printing settings: layout counts, per-page row and column counts, zoom
 * mode and factors, alignment of the printout and of titles, headers and footers, pager style, a
 * virtual printer name and a background flag. The byte constants name the values these fields
 * take. The paper, size and margin values PagerInfo copies come through the inherited part of the
 * class. Serialization appends this class's fields after PageConfig's own data.
 */
package com.brirotec.dm.print;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PrintSetup extends PageConfig {
	private static final long serialVersionUID = 82857881736875L;
	
	
	public static final byte LAYOUT_ROW = 0;
	public static final byte LAYOUT_COL = 1;
	
	public static final byte PRINT_PER_PAGE = 0;
	public static final byte PRINT_FIRST_PAGE = 1;
	public static final byte PRINT_SPLITTED_PER_PAGE = 2;
	public static final byte PRINT_SPLITTED_FIRST_PAGE = 3;
	
	
	/**
	 * PagerInfo.equals treats PAGER_NONE as equal regardless of other settings, compares
	 * tableColumnNum under PAGER_SIZE and rowNumPerPage under PAGER_ROW, and throws for any other
	 * value.
	 */
	public final static byte PAGER_NONE = 0;
	public final static byte PAGER_ROW = 1;
	public final static byte PAGER_SIZE = 2;

	/**
	 * Zoom modes for zoomMode; zoomPageWidth, zoomPageHeight and zoomScale hold the factors,
	 * zoomScale starting at 100.
	 */
	public final static byte ZOOM_NONE = 0;
	public final static byte ZOOM_WIDTH = 1;
	public final static byte ZOOM_HEIGHT = 2;
	public final static byte ZOOM_TO_PAGE = 3;
	public final static byte ZOOM_BY_SCALE = 4;

	
	/**
	 * Values for hAlign and vAlign; VALIGN_TOP also seeds titleYMode and pageHeaderAndFooterYMode.
	 */
	public final static byte HALIGN_LEFT = 0;
	public final static byte HALIGN_CENTER = 1;
	public final static byte HALIGN_RIGHT = 2;
	public final static byte VALIGN_TOP = 0;
	public final static byte VALIGN_CENTER = 1;
	public final static byte VALIGN_BOTTOM = 2;

	/**
	 * For every field both classes hold, these defaults equal PagerInfo's, so a PagerInfo built
	 * from a fresh PrintSetup matches a default PagerInfo on those fields.
	 */
	private short tableColumnNum=1;
	private short layoutRowNum=1;
	private short layoutColNum=1;
	private int rowNumPerPage=20;
	private short zoomPageWidth=1;
	private short zoomPageHeight=1;
	private short zoomScale=100;
	/**
	 * Null by default and written with writeObject, so a null comes back as null after a round
	 * trip.
	 */
	private String virtualPrinter = null;
	private byte layout=LAYOUT_ROW;
	private byte titleXMode=2;
	private byte titleYMode=VALIGN_TOP;
	private byte pageHeaderAndFooterXMode=2;
	private byte pageHeaderAndFooterYMode=VALIGN_TOP;
	private byte rowTableHeaderAndFooterMode=0;
	private byte colTableHeaderAndFooterMode=0;
	private byte pagerStyle=PAGER_SIZE;
	private byte zoomMode = ZOOM_NONE;
	private byte hAlign = HALIGN_CENTER; 
	private byte vAlign = VALIGN_TOP;
	
	private boolean backGraphPrinted = false;

	public PrintSetup() {
		super();
	}

	public short getTableColumnNum() {
		return tableColumnNum;
	}

	/**
	 * Stores any value, zero or negative included; PagerInfo's setter ignores values below 1.
	 */
	public void setTableColumnNum(short numberColumnPerPage) {
		this.tableColumnNum = numberColumnPerPage;
	}

	public void setLayout(byte layout) {
		this.layout = layout;
	}

	public byte getLayout() {
		return layout;
	}

	public void setLayoutRowNum(short layoutRowNum) {
		this.layoutRowNum = layoutRowNum;
	}

	public short getLayoutRowNum() {
		return layoutRowNum;
	}

	public void setLayoutColNum(short layoutColNum) {
		this.layoutColNum = layoutColNum;
	}

	public short getLayoutColNum() {
		return layoutColNum;
	}

	public void setPageHeaderAndFooterXMode(byte pageHeaderAndFooterXMode) {
		this.pageHeaderAndFooterXMode = pageHeaderAndFooterXMode;
	}

	public byte getPageHeaderAndFooterXMode() {
		return pageHeaderAndFooterXMode;
	}

	public void setPageHeaderAndFooterYMode(byte pageHeaderAndFooterYMode) {
		this.pageHeaderAndFooterYMode = pageHeaderAndFooterYMode;
	}

	public byte getPageHeaderAndFooterYMode() {
		return pageHeaderAndFooterYMode;
	}

	public void setRowTableHeaderAndFooterMode(
			byte rowTableHeaderAndFooterMode) {
		this.rowTableHeaderAndFooterMode = rowTableHeaderAndFooterMode;
	}

	public byte getRowTableHeaderAndFooterMode() {
		return rowTableHeaderAndFooterMode;
	}

	public void setTitleXMode(byte titleXMode) {
		this.titleXMode = titleXMode;
	}

	public byte getTitleXMode() {
		return titleXMode;
	}

	public byte getTitleYMode() {
		return titleYMode;
	}

	public void setTitleYMode(byte titleYMode) {
		this.titleYMode = titleYMode;
	}

	public void setColTableHeaderAndFooterMode(
			byte colTableHeaderAndFooterMode) {
		this.colTableHeaderAndFooterMode = colTableHeaderAndFooterMode;
	}

	public byte getColTableHeaderAndFooterMode() {
		return colTableHeaderAndFooterMode;
	}

	public void setPagerStyle(byte pagerStyle) {
		this.pagerStyle = pagerStyle;
	}

	public byte getPagerStyle() {
		return pagerStyle;
	}

	public void setRowNumPerPage(int rowNumPerPage) {
		this.rowNumPerPage = rowNumPerPage;
	}

	public int getRowNumPerPage() {
		return rowNumPerPage;
	}

	public void setHAlign(byte hAlign) {
		this.hAlign = hAlign;
	}

	public byte getHAlign() {
		return hAlign;
	}

	public void setVAlign(byte vAlign) {
		this.vAlign = vAlign;
	}

	public byte getVAlign() {
		return vAlign;
	}

	public void setZoomMode(byte zoomMode) {
		this.zoomMode = zoomMode;
	}

	public byte getZoomMode() {
		return zoomMode;
	}

	public void setZoomPageWidth(short zoomPageWidth) {
		this.zoomPageWidth = zoomPageWidth;
	}

	public short getZoomPageWidth() {
		return zoomPageWidth;
	}
	public void setZoomPageHeight(short zoomPageHeight) {
		this.zoomPageHeight = zoomPageHeight;
	}
	public short getZoomPageHeight() {
		return zoomPageHeight;
	}
	
	public void setZoomScale(short zoomScale) {
		this.zoomScale = zoomScale;
	}
	public short getZoomScale() {
		return zoomScale;
	}
	
	public void setVirtualPrinter(String virtualPrinter) {
		this.virtualPrinter = virtualPrinter;
	}

	public String getVirtualPrinter() {
		return virtualPrinter;
	}

	public void setBackGraphPrinted(boolean flag) {
		backGraphPrinted = flag;
	}

	public boolean getBackGraphPrinted() {
		return backGraphPrinted;
	}
	/**
	 * Writes PageConfig's data first, then a marker byte, four shorts, rowNumPerPage as an int,
	 * two more shorts, eleven mode bytes, the background flag and the printer name as an object.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		// readExternal reads this marker and discards it, so its value is never checked on input.
		out.writeByte(1);
		out.writeShort(tableColumnNum);
		out.writeShort(layoutRowNum);
		out.writeShort(layoutColNum);
		out.writeInt(rowNumPerPage);
		out.writeShort(zoomPageWidth);
		out.writeShort(zoomPageHeight);
		out.writeShort(zoomScale);
		out.writeByte(layout);
		out.writeByte(pageHeaderAndFooterYMode);
		out.writeByte(pageHeaderAndFooterXMode);
		out.writeByte(rowTableHeaderAndFooterMode);
		out.writeByte(titleYMode);
		out.writeByte(titleXMode);
		out.writeByte(colTableHeaderAndFooterMode);
		out.writeByte(pagerStyle);
		out.writeByte(zoomMode);
		out.writeByte(hAlign);
		out.writeByte(vAlign);
		out.writeBoolean(backGraphPrinted);
        out.writeObject(virtualPrinter);
	}

	/**
	 * Mirrors writeExternal field for field: superclass data first, then the skipped marker, then
	 * the same fields in the same order.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		in.readByte();
		tableColumnNum = in.readShort();
		layoutRowNum = in.readShort();
		layoutColNum = in.readShort();
		rowNumPerPage = in.readInt();
		zoomPageWidth = in.readShort();
		zoomPageHeight = in.readShort();
		zoomScale = in.readShort();
		layout = in.readByte();
		// Y modes are read before X modes here and for the title, as they were written; swapping
		// only one side would exchange the two values.
		pageHeaderAndFooterYMode = in.readByte();
		pageHeaderAndFooterXMode = in.readByte();
		rowTableHeaderAndFooterMode = in.readByte();
		titleYMode = in.readByte();
		titleXMode = in.readByte();
		colTableHeaderAndFooterMode = in.readByte();
		pagerStyle = in.readByte();
		zoomMode = in.readByte();
		hAlign=in.readByte();
		vAlign=in.readByte();
		
		backGraphPrinted= in.readBoolean();
	    // A null name reads back as null; a non-String object at this position fails the cast with
	    // ClassCastException.
	    virtualPrinter = (java.lang.String) in.readObject();
	}

}
