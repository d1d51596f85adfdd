/*
 * Holds paper and paging settings for a cell set: paper code and size, margins, orientation,
 * layout counts, header, footer and title modes, and a pager style that picks a per-row or
 * per-size split. It can be filled from a PrintSetup, turned into a java.awt.print PageFormat and
 * read back from one, compared with a small tolerance on sizes and margins, cloned, and written or
 * read through Externalizable. Paper dimensions are resolved through
 * PrintSetup.getPaperWidth/getPaperHeight from the paper code together with the stored floats, so
 * setPaperSize sets the code to 256 whenever it stores explicit sizes.
 */
package com.brirotec.cellset.common;

import com.brirotec.dm.print.PrintSetup;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Every field is a primitive, so clone gives a copy that shares no state with the original, and
 * the two stream methods between them cover every field.
 */
public class PagerInfo implements Cloneable, Externalizable{
	private static final long serialVersionUID = 82857881736578L;
	
	/**
	 * Paper code passed with paperWidth/paperHeight to PrintSetup whenever the effective size is
	 * resolved; setPaperSize overwrites it with 256.
	 */
	private short paper=9;
	
	/**
	 * For the fields both classes hold, these defaults are the same values a new PrintSetup starts
	 * with, so copying from a fresh PrintSetup changes none of them.
	 */
	private byte layout=0;
	private short layoutRowNum=1;
	private short layoutColNum=1;
    private short tableColumnNum=1;
	private int rowNumPerPage=20;

	/**
	 * Size and margins are floats in the units that setPageFormat gets from PrintSetup.pixelToMM
	 * and getPageFormat hands to mmToPixel; the defaults are 210 by 297 with margins of 19 at the
	 * sides and 25 at top and bottom.
	 */
	private float paperWidth=210;
	private float paperHeight=297;
	private float leftMargin=19,rightMargin=19,topMargin=25,bottomMargin=25;
	private byte orientation=PageFormat.PORTRAIT;
	
	private byte titleXMode=2;
	private byte titleYMode=PrintSetup.VALIGN_TOP;
	
	private byte pageHeaderAndFooterXMode=2;
	private byte pageHeaderAndFooterYMode=PrintSetup.VALIGN_TOP;
	private byte rowTableHeaderAndFooterMode=0;
	private byte colTableHeaderAndFooterMode=0;
	
	private byte pagerStyle=PrintSetup.PAGER_SIZE;
	
	/**
	 * Externalizable needs this public no-argument constructor: deserialization builds the object
	 * with the field defaults, and readExternal then overwrites every field.
	 */
	public PagerInfo(){
		
	}
	
	public PagerInfo(PrintSetup setup){
		// A null setup leaves every field at its default instead of failing.
		if(setup==null) return;
		// Only settings with a matching field here are copied; zoom, alignment, virtual printer
		// and background flag stay behind in the setup.
		this.paper=setup.getPaper();
		this.layout=setup.getLayout();
		this.layoutColNum=setup.getLayoutColNum();
		this.layoutRowNum=setup.getLayoutRowNum();		
		this.tableColumnNum=setup.getTableColumnNum();
		this.rowNumPerPage=setup.getRowNumPerPage();
	
		this.paperWidth=setup.getPaperWidth();
		this.paperHeight=setup.getPaperHeight();		
	
		this.leftMargin=setup.getLeftMargin();
		this.rightMargin=setup.getRightMargin();
		this.topMargin=setup.getTopMargin();
		this.bottomMargin=setup.getBottomMargin();
	
		this.orientation=setup.getOrientation();
		this.titleXMode=setup.getTitleXMode();
		this.titleYMode=setup.getTitleYMode();
	
		this.pageHeaderAndFooterXMode=setup.getPageHeaderAndFooterXMode();
		this.pageHeaderAndFooterYMode=setup.getPageHeaderAndFooterYMode();
		this.rowTableHeaderAndFooterMode=setup.getRowTableHeaderAndFooterMode();
		this.colTableHeaderAndFooterMode=setup.getColTableHeaderAndFooterMode();
		this.pagerStyle=setup.getPagerStyle();
	}

	public void setPaper(short paper){
		this.paper=paper;
	}
	public short getPaper(){
		return paper;
	}

	public void setLayout(byte layout){
		this.layout=layout;
	}
	public byte getLayout(){
		return layout;
	}
	
	public void setLayoutRowNum(short layoutRowNum){
		this.layoutRowNum=layoutRowNum;
	}
	public short getLayoutRowNum(){
		return layoutRowNum;
	}
	
	public void setLayoutColNum(short layoutColNum){
		this.layoutColNum=layoutColNum;
	}
	public short getLayoutColNum(){
		return layoutColNum;
	}

	public short getTableColumnNum() {
		return tableColumnNum;
	}

	public void setTableColumnNum(short numberColumnPerPage) {
		// Zero or negative counts are ignored and the previous value is kept; PrintSetup's setter
		// has no such check.
		if(numberColumnPerPage>0)
			this.tableColumnNum = numberColumnPerPage;
	}
	/**
	 * A side within 0.00001 of zero keeps its current resolved size, and if both sides are near
	 * zero the method returns with nothing changed, paper code included. Example: setPaperSize(0,
	 * 280) reads the current width, say 210, then stores 210 by 280 and sets the code to 256.
	 */
	public void setPaperSize(float width, float height) {
	       if (isNearlyEqual((double)width,(double) 0)){
		       if(isNearlyEqual((double)height, (double)0)) return;		 	   
		    	   
	           // getPaperWidth runs while paper still holds the old code, so the kept side comes
	           // from the previous setting rather than from code 256.
	           width = (float)getPaperWidth();
	       }else if (isNearlyEqual((double)height,(double) 0)){
	           height =(float)getPaperHeight();
	       }
	
	       // A negative size is stored as positive infinity; imageableWidth and imageableHeight
	       // then return infinity instead of subtracting margins.
	       if (width < 0) {
	           paperWidth = Float.POSITIVE_INFINITY;
	       } else {
	           paperWidth = width;
	       }
	
	       if (height < 0) {
	           paperHeight = Float.POSITIVE_INFINITY;
	       } else {
	           paperHeight =height;
	       }
	
	       // Set after any stored size, so getPaperWidth/getPaperHeight from now on pass code 256
	       // with the floats just stored.
	       paper=256;
	}
	
	
	public void setOrientation(byte orientation){
		this.orientation=orientation;
	}
	public byte getOrientation(){
		return orientation;
	}

	
	public void setLeftMargin(float leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setRightMargin(float rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setTopMargin(float topMargin) {
		this.topMargin = topMargin;
	}

	public void setBottomMargin(float bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public float getLeftMargin() {
		return leftMargin;
	}

	public float getRightMargin() {
		return rightMargin;
	}

	public float getTopMargin() {
		return topMargin;
	}

	public float getBottomMargin() {
		return bottomMargin;
	}
	
	public void setPageHeaderAndFooterXMode(byte pageHeaderAndFooterXMode){		
		this.pageHeaderAndFooterXMode=pageHeaderAndFooterXMode;
	}
	public byte getPageHeaderAndFooterXMode(){		
		return pageHeaderAndFooterXMode;
	}
	public void setPageHeaderAndFooterYMode(byte pageHeaderAndFooterYMode){		
		this.pageHeaderAndFooterYMode=pageHeaderAndFooterYMode;
	}
	public byte getPageHeaderAndFooterYMode(){
		return pageHeaderAndFooterYMode;
	}
	public void setRowTableHeaderAndFooterMode(byte rowTableHeaderAndFooterMode){		
		this.rowTableHeaderAndFooterMode=rowTableHeaderAndFooterMode;
	}
	public byte getRowTableHeaderAndFooterMode(){
		return rowTableHeaderAndFooterMode;
	}

	public void setTitleXMode(byte titleXMode) {
		this.titleXMode = titleXMode;
	}
	
	public byte getTitleXMode() {
		return titleXMode ;
	}	
	public byte getTitleYMode() {
		return titleYMode ;
	}
	public void setTitleYMode(byte titleYMode) {
		this.titleYMode = titleYMode;
	}
	public void setColTableHeaderAndFooterMode(byte colTableHeaderAndFooterMode) {
		this.colTableHeaderAndFooterMode = colTableHeaderAndFooterMode;
	}

	public byte getColTableHeaderAndFooterMode() {
		return colTableHeaderAndFooterMode;
	}

	public void setPagerStyle(byte pagerStyle){		
		this.pagerStyle=pagerStyle;
	}
	public byte getPagerStyle(){
		return pagerStyle;
	}
	public void setRowNumPerPage(int rowNumPerPage){		
		this.rowNumPerPage=rowNumPerPage;
	}
	public int getRowNumPerPage(){
		return rowNumPerPage;
	}

	/**
	 * Resolves the width from the paper code and the stored float through PrintSetup; equals and
	 * getPageFormat use this resolved value, not the raw field.
	 */
	public double getPaperWidth() {
		return PrintSetup.getPaperWidth(paper,paperWidth);
	}


	public double getPaperHeight() {
		return PrintSetup.getPaperHeight(paper,paperHeight);
	}
		
	/**
	 * Width between the side margins, converted with mmToPixel and truncated by the int cast.
	 * Example: a resolved width of 210 with margins of 19 and 19 converts 172. An infinite width
	 * stays infinite.
	 */
	private float imageableWidth(){		
		double w=PrintSetup.getPaperWidth(paper,paperWidth);
		if (w >= Double.POSITIVE_INFINITY) {
			return Float.POSITIVE_INFINITY;
		} else {
			return (int) PrintSetup.mmToPixel(w -leftMargin-rightMargin);
		}
	}

	private float imageableHeight(){
		double h=PrintSetup.getPaperHeight(paper,paperHeight);
	    if (h >= Double.POSITIVE_INFINITY) {
	        return Float.POSITIVE_INFINITY;
	    } else {
	        return (int) PrintSetup.mmToPixel(h - topMargin-bottomMargin);
	    }
	}
	
	/**
	 * Builds a new Paper from the resolved size converted with mmToPixel, with its imageable area
	 * starting at the converted left and top margins, and wraps it in a new PageFormat each call.
	 */
	public PageFormat getPageFormat(){		
	    Paper paper0 = new Paper();
	    paper0.setSize(PrintSetup.mmToPixel(getPaperWidth()), PrintSetup.mmToPixel(getPaperHeight()));
	    // imageableWidth and imageableHeight already apply mmToPixel, so their results are passed
	    // unconverted.
	    paper0.setImageableArea(PrintSetup.mmToPixel(this.leftMargin), PrintSetup.mmToPixel(this.topMargin), imageableWidth(), imageableHeight());
	    PageFormat landscape = new PageFormat();
	    // Any stored orientation other than LANDSCAPE is mapped to PORTRAIT.
	    if (this.orientation==PageFormat.LANDSCAPE){
	    	landscape.setOrientation(PageFormat.LANDSCAPE);
	    }else{
	    	landscape.setOrientation(PageFormat.PORTRAIT);
	    }
	    landscape.setPaper(paper0);
		return landscape;
		
	}
	
	  /**
	   * Reverses getPageFormat: the Paper size goes through setPaperSize and the imageable area is
	   * turned back into four margins, each converted with pixelToMM.
	   */
	  public void setPageFormat(PageFormat pFormat) {
	       Paper p = pFormat.getPaper();
	       // This must run before the right and bottom margins are derived, because they subtract
	       // from the paperWidth/paperHeight fields it updates; when both sides come in near zero
	       // the fields keep their old values.
	       setPaperSize((float)PrintSetup.pixelToMM(p.getWidth()), (float)PrintSetup.pixelToMM(p.getHeight()));
	       leftMargin=(float)PrintSetup.pixelToMM(p.getImageableX());
	       topMargin=(float)PrintSetup.pixelToMM(p.getImageableY());
	       float ab=(float)PrintSetup.pixelToMM(p.getImageableWidth());
	       float cd=(float)PrintSetup.pixelToMM(p.getImageableHeight());
	       // Right and bottom margins are what remains of the stored size after the imageable
	       // extent and the opposite margin. Example: width 210, imageable x 19 and imageable
	       // width 172 give a right margin of 19.
	       rightMargin=paperWidth-ab-leftMargin;
	       bottomMargin=paperHeight-cd-topMargin;            
	         
	       // Any orientation other than PORTRAIT, REVERSE_LANDSCAPE included, is stored as
	       // LANDSCAPE.
	       if (pFormat.getOrientation() == PageFormat.PORTRAIT)
	    	   this.orientation=PageFormat.PORTRAIT;
	       else
	    	   this.orientation=PageFormat.LANDSCAPE;
	}
	
	 /**
	  * A difference within 0.00001 either way, bounds included, counts as equal; used for the zero
	  * tests in setPaperSize and for sizes and margins in equals.
	  */
	 private static boolean isNearlyEqual(double a, double b) {
         double ab=a-b;
		 return ab>=-0.00001 && ab<=0.00001;
	 }

	 /**
	  * Pager style is compared first, and two objects with PAGER_NONE are equal whatever else they
	  * hold. Otherwise the modes, resolved paper size, margins and orientation must match, then
	  * tableColumnNum under PAGER_SIZE or rowNumPerPage under PAGER_ROW. Paper code, layout and
	  * layout counts are never compared.
	  */
	 public boolean equals(Object o){
		 if (this==o) return true;
		 if(!(o instanceof PagerInfo)) return false;

		 PagerInfo pi=(PagerInfo)o;
		 if(pagerStyle!=pi.pagerStyle)return false;
		 if(pagerStyle==PrintSetup.PAGER_NONE)return true;

		 if(titleXMode!=pi.titleXMode)return false;
		 if(titleYMode!=pi.titleYMode)return false;
		 
		 if(pageHeaderAndFooterXMode!=pi.pageHeaderAndFooterXMode)return false;
		 if(pageHeaderAndFooterYMode!=pi.pageHeaderAndFooterYMode)return false;
		 if(rowTableHeaderAndFooterMode!=pi.rowTableHeaderAndFooterMode)return false;
		 if(colTableHeaderAndFooterMode!=pi.colTableHeaderAndFooterMode)return false;
		 
		 if(!isNearlyEqual(getPaperWidth(),pi.getPaperWidth()))return false;
		 if(!isNearlyEqual(getPaperHeight(),pi.getPaperHeight()))return false;

		 if(!isNearlyEqual(leftMargin,pi.leftMargin))return false;
		 if(!isNearlyEqual(topMargin,pi.topMargin))return false;
		 if(!isNearlyEqual(rightMargin,pi.rightMargin))return false;
		 if(!isNearlyEqual(bottomMargin,pi.bottomMargin))return false;
		 
		 if(orientation!=pi.orientation) return false;
		
		 if(pagerStyle==PrintSetup.PAGER_SIZE){
			 if(tableColumnNum !=pi.tableColumnNum)return false;		
		 }else if(pagerStyle==PrintSetup.PAGER_ROW){
			 if(rowNumPerPage !=pi.rowNumPerPage)return false;
		 }else{
			 // A pager style outside the three PrintSetup constants makes equals throw rather than
			 // return false.
			 throw new RuntimeException("Unknown pager style!");
		 }
		 
		 return true;
	 }
	 
	 public Object clone(){
			try{
				return super.clone();
			}catch(CloneNotSupportedException e){ 
				return null;
			}
	}
	 

	/**
	 * Reads fields in exactly the order writeExternal writes them; changing one side alone
	 * misaligns every later field.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        paper=in.readShort();
        layout=in.readByte();
        layoutRowNum=in.readShort();
        layoutColNum=in.readShort();
        tableColumnNum=in.readShort();
        rowNumPerPage=in.readInt();
        paperWidth=in.readFloat();
        paperHeight=in.readFloat();
        leftMargin=in.readFloat();
        rightMargin=in.readFloat();
        topMargin=in.readFloat();
        bottomMargin=in.readFloat();
        orientation=in.readByte();
        
        titleXMode=in.readByte();
        titleYMode=in.readByte();
        pageHeaderAndFooterXMode=in.readByte();
        pageHeaderAndFooterYMode=in.readByte();
        rowTableHeaderAndFooterMode=in.readByte();
        colTableHeaderAndFooterMode=in.readByte();
        pagerStyle=in.readByte();
	}

	/**
	 * Stream layout: paper short, layout byte, three count shorts, rowNumPerPage int, six floats
	 * for size and margins, then eight bytes from orientation to pagerStyle.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
    
        out.writeShort(paper);
        out.writeByte(layout);
        out.writeShort(layoutRowNum);
        out.writeShort(layoutColNum);
        out.writeShort(tableColumnNum);
        out.writeInt(rowNumPerPage) ;
     
        out.writeFloat(paperWidth);
        out.writeFloat(paperHeight);
        out.writeFloat(leftMargin);
        out.writeFloat(rightMargin);
        out.writeFloat(topMargin);
        out.writeFloat(bottomMargin);
        out.writeByte(orientation);
        
        out.writeByte(titleXMode);
        out.writeByte(titleYMode);
        out.writeByte(pageHeaderAndFooterXMode);
        out.writeByte(pageHeaderAndFooterYMode);
        out.writeByte(rowTableHeaderAndFooterMode);
        out.writeByte(colTableHeaderAndFooterMode);
        out.writeByte(pagerStyle);
	}

	
}
