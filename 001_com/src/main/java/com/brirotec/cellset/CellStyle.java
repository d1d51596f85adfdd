/*
 * Holds up to 23 optional cell formatting properties (four borders, colors, font, visibility,
 * alignment, indent) in one Object array indexed by the public int constants, with null meaning
 * "not set". Typed getters take a default to return for unset slots, and setters box each value
 * into its slot. fill parses a CSS-like declaration string and writes only the properties it
 * recognises. It can be called several times on one instance, and later declarations overwrite
 * earlier ones. isNull and toString both scan the array in index order and look only at non-null
 * slots.
 */
package com.brirotec.cellset;

import com.brirotec.common.Sentence;

import java.util.StringTokenizer;

public class CellStyle implements IStyle{

	//************************* values key ****************************
	static public int LBStyle=0;
	static public int LBWidth=1;
	static public int LBColor=2;
	static public int RBStyle=3;
	static public int RBWidth=4;
	static public int RBColor=5;
	static public int TBStyle=6;
	static public int TBWidth=7;
	static public int TBColor=8;
	static public int BBStyle=9;
	static public int BBWidth=10;
	static public int BBColor=11;
	static public int BackColor=12;
	static public int ForeColor=13;
	static public int FontName=14;
	static public int FontSize=15;
	static public int Bold=16;
	static public int Italic=17;
	static public int Underline=18;
	static public int Visible=19;
	static public int HAlign=20;
	static public int VAlign=21;
	static public int Indent=22;

	/**
	 * Each slot holds only the boxed type its getter casts to (Byte, Float, Integer, Short,
	 * Boolean or String); storing another type there would make that getter throw
	 * ClassCastException.
	 */
	private Object[] values = new Object[23];
	
	/**
	 * Like every getter here, returns def when the slot has never been set, so getLBStyle((byte)0)
	 * on a fresh style gives 0. Parsed border styles are 0 none, 1 dotted, 2 dashed, 3 solid, 4
	 * double.
	 */
	public byte getLBStyle(byte def){
		Byte value = (Byte)values[LBStyle];
		return value==null?def:value.byteValue();		
	}
	public void setLBStyle(byte value){
		values[LBStyle] = new Byte(value);
	}
	
	/**
	 * Width is a Float in points as produced by parseLength, so "2px" is stored as 2.0.
	 */
	public float getLBWidth(float def){
		Float value = (Float)values[LBWidth];
		return value==null?def:value.floatValue();
	}
	public void setLBWidth(float value){
		values[LBWidth] = new Float(value);
	}
	
	/**
	 * Colors are packed 0xRRGGBB ints, as built by parseColor.
	 */
	public int getLBColor(int def){
		Integer value = (Integer)values[LBColor];
		return value==null?def:value.intValue();
	}
	public void setLBColor(int value){
		values[LBColor] = new Integer(value);
	}		
		
	public byte getRBStyle(byte def){
		Byte value = (Byte)values[RBStyle];
		return value==null?def:value.byteValue();		
	}
	public void setRBStyle(byte value){
		values[RBStyle] = new Byte(value);
	}
	
	public float getRBWidth(float def){
		Float value = (Float)values[RBWidth];
		return value==null?def:value.floatValue();
	}
	public void setRBWidth(float value){
		values[RBWidth] = new Float(value);
	}
	
	public int getRBColor(int def){
		Integer value = (Integer)values[RBColor];
		return value==null?def:value.intValue();
	}
	public void setRBColor(int value){
		values[RBColor] = new Integer(value);
	}	
	
	public byte getTBStyle(byte def){
		Byte value = (Byte)values[TBStyle];
		return value==null?def:value.byteValue();		
	}
	public void setTBStyle(byte value){
		values[TBStyle] = new Byte(value);
	}
	
	public float getTBWidth(float def){
		Float value = (Float)values[TBWidth];
		return value==null?def:value.floatValue();
	}
	public void setTBWidth(float value){
		values[TBWidth] = new Float(value);
	}
	
	public int getTBColor(int def){
		Integer value = (Integer)values[TBColor];
		return value==null?def:value.intValue();
	}
	public void setTBColor(int value){
		values[TBColor] = new Integer(value);
	}	
	
	public byte getBBStyle(byte def){
		Byte value = (Byte)values[BBStyle];
		return value==null?def:value.byteValue();		
	}
	public void setBBStyle(byte value){
		values[BBStyle] = new Byte(value);
	}
	
	public float getBBWidth(float def){
		Float value = (Float)values[BBWidth];
		return value==null?def:value.floatValue();
	}
	public void setBBWidth(float value){
		values[BBWidth] = new Float(value);
	}
	
	public int getBBColor(int def){
		Integer value = (Integer)values[BBColor];
		return value==null?def:value.intValue();
	}
	public void setBBColor(int value){
		values[BBColor] = new Integer(value);
	}	
	
	public int getBackColor(int def){
		Integer value = (Integer)values[BackColor];
		return value==null?def:value.intValue();
	}
	public void setBackColor(int value){
		values[BackColor] = new Integer(value);
	}	
	
	public int getForeColor(int def){
		Integer value = (Integer)values[ForeColor];
		return value==null?def:value.intValue();
	}
	public void setForeColor(int value){
		values[ForeColor] = new Integer(value);
	}		
	
	/**
	 * FontName is the one slot that stores the caller's reference directly, so setFontName(null)
	 * makes it read as unset again.
	 */
	public String getFontName(String def){
		String value = (String)values[FontName];
		return value==null?def:value;
	}
	public void setFontName(String value){
		values[FontName] = value;
	}
	
	/**
	 * When set from fill this is a truncated whole number, so "10.5pt" reads back as 10.
	 */
	public short getFontSize(short def){
		Short value = (Short)values[FontSize];
		return value==null?def:value.shortValue();
	}
	public void setFontSize(short value){
		values[FontSize] = new Short(value);
	}
	
	public boolean getBold(boolean def){
		Boolean value = (Boolean)values[Bold];
		return value==null?def:value.booleanValue();
	}
	/**
	 * Stores the shared Boolean constants instead of new instances; getBold(def) then returns the
	 * stored flag regardless of def.
	 */
	public void setBold(boolean value){
		values[Bold] = value?Boolean.TRUE:Boolean.FALSE;
	}
	
	public boolean getItalic(boolean def){
		Boolean value = (Boolean)values[Italic];
		return value==null?def:value.booleanValue();
	}
	public void setItalic(boolean value){
		values[Italic] = value?Boolean.TRUE:Boolean.FALSE;
	}		
	
	public boolean getUnderline(boolean def){
		Boolean value = (Boolean)values[Underline];
		return value==null?def:value.booleanValue();
	}
	public void setUnderline(boolean value){
		values[Underline] = value?Boolean.TRUE:Boolean.FALSE;
	}
	
	/**
	 * fill sets this slot to false for "hidden" and true for "visible", so a style without a
	 * visibility declaration reports def.
	 */
	public boolean getVisible(boolean def){
		Boolean value = (Boolean)values[Visible];
		return value==null?def:value.booleanValue();
	}
	public void setVisible(boolean value){
		values[Visible] = value?Boolean.TRUE:Boolean.FALSE;
	}
	
	/**
	 * 取得水平对齐方式
	 * @param def 未设置时的缺省值
	 * @return byte  0左对齐\1居中\2右对齐
	 */	
	public byte getHAlign(byte def){
		Byte value = (Byte)values[HAlign];
		return value==null?def:value.byteValue();
	}
	public void setHAlign(byte value){
		values[HAlign] = new Byte(value);
	}
	
	/**
	 * Codes as fill assigns them: 0 top, 1 middle, 2 bottom.
	 */
	public byte getVAlign(byte def){
		Byte value = (Byte)values[VAlign];
		return value==null?def:value.byteValue();
	}
	public void setVAlign(byte value){
		values[VAlign] = new Byte(value);
	}
	
	public float getIndent(float def){
		Float value = (Float)values[Indent];
		return value==null?def:value.floatValue();
	}
	public void setIndent(float value){
		values[Indent] = new Float(value);
	}	

	/**
	 * True only when every one of the 23 slots is null, meaning neither a setter nor fill has
	 * stored anything.
	 */
	public boolean isNull(){
		for(int i=0;i<values.length;i++){
			if(values[i]!=null){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Produces "name=value; " for each set slot in index order. FontSize 12 and Bold true give
	 * "FontSize=12; Bold=true; ", and an empty style gives "".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(128);
		for(int i=0;i<values.length;i++){
			if(values[i]!=null){
				if(i==LBStyle){
					sb.append("LBStyle=").append(values[LBStyle]);
				}else if(i==LBWidth){
					sb.append("LBWidth=").append(values[LBWidth]);
				}else if(i==LBColor){
					sb.append("LBColor=").append(values[LBColor]);
				}else if(i==RBStyle){
					sb.append("RBStyle=").append(values[RBStyle]);
				}else if(i==RBWidth){
					sb.append("RBWidth=").append(values[RBWidth]);
				}else if(i==RBColor){
					sb.append("RBColor=").append(values[RBColor]);
				}else if(i==TBStyle){
					sb.append("TBStyle=").append(values[TBStyle]);
				}else if(i==TBWidth){
					sb.append("TBWidth=").append(values[TBWidth]);
				}else if(i==TBColor){
					sb.append("TBColor=").append(values[TBColor]);
				}else if(i==BBStyle){
					sb.append("BBStyle=").append(values[BBStyle]);
				}else if(i==BBWidth){
					sb.append("BBWidth=").append(values[BBWidth]);
				}else if(i==BBColor){
					sb.append("BBColor=").append(values[BBColor]);
				}else if(i==BackColor){
					sb.append("BackColor=").append(values[BackColor]);
				}else if(i==ForeColor){
					sb.append("ForeColor=").append(values[ForeColor]);
				}else if(i==FontName){
					sb.append("FontName=").append(values[FontName]);
				}else if(i==FontSize){
					sb.append("FontSize=").append(values[FontSize]);
				}else if(i==Bold){
					sb.append("Bold=").append(values[Bold]);
				}else if(i==Italic){
					sb.append("Italic=").append(values[Italic]);
				}else if(i==Underline){
					sb.append("Underline=").append(values[Underline]);
				}else if(i==Visible){
					sb.append("Visible=").append(values[Visible]);
				}else if(i==HAlign){
					sb.append("HAlign=").append(values[HAlign]);
				}else if(i==VAlign){
					sb.append("VAlign=").append(values[VAlign]);
				}else if(i==Indent){
					sb.append("Indent=").append(values[Indent]);
				}
				// The separator is appended after every non-null slot, so the output ends with ";
				// " whenever anything is set.
				sb.append("; ");
			}
		}
		return sb.toString();		
	}

	/**
	 * Declarations are separated by ';' and split at the first ':', so "color:red;
	 * font-weight:bold" sets ForeColor to 0xff0000 and Bold to true. Unknown keys are ignored. An
	 * unrecognised value for a known key throws RuntimeException and stops the loop, and the
	 * declarations before it stay applied.
	 */
	public void fill(String tex){
		StringTokenizer st = new StringTokenizer(tex,";");
		while(st.hasMoreTokens()){
			String tk = st.nextToken().trim();
			
			if(tk.length()==0)continue;			
			
			//找到第一个：，有：且不在最末尾
			int index = tk.indexOf(':');
			// Tokens with no colon are skipped. So are tokens whose only colon is last after
			// trimming, such as "color:", rather than being stored as empty values.
			if(index<0||index==tk.length()-1)continue;					
			String key = tk.substring(0,index).trim();
			String value = tk.substring(index+1).trim();
			//对 important 扫尾
			if(value.toLowerCase().endsWith("important")){
				// Only reached when the value ends with "important" in any case. The value is cut
				// at its first '!', so "red !important" becomes "red".
				index = value.indexOf('!');
				if(index>=0){
					value = value.substring(0,index).trim();
				}
			}
			
			// Keys compare case-insensitively. A key that appears twice takes the later value,
			// since each branch overwrites its slot.
			if("border-left-style".equalsIgnoreCase(key)){
				parseBorderStyle(CellStyle.LBStyle,value);
				
			}else if("border-left-width".equalsIgnoreCase(key)){
				parseLength(CellStyle.LBWidth,value);
								
			}else if("border-left-color".equalsIgnoreCase(key)){
				parseColor(CellStyle.LBColor,value);
			
			}else if("border-right-style".equalsIgnoreCase(key)){
				parseBorderStyle(CellStyle.RBStyle,value);
				
			}else if("border-right-width".equalsIgnoreCase(key)){
				parseLength(CellStyle.RBWidth,value);
								
			}else if("border-right-color".equalsIgnoreCase(key)){
				parseColor(CellStyle.RBColor,value);
			
			}else if("border-top-style".equalsIgnoreCase(key)){
				parseBorderStyle(CellStyle.TBStyle,value);
				
			}else if("border-top-width".equalsIgnoreCase(key)){
				parseLength(CellStyle.TBWidth,value);
								
			}else if("border-top-color".equalsIgnoreCase(key)){
				parseColor(CellStyle.TBColor,value);

			}else if("border-bottom-style".equalsIgnoreCase(key)){
				parseBorderStyle(CellStyle.BBStyle,value);
				
			}else if("border-bottom-width".equalsIgnoreCase(key)){
				parseLength(CellStyle.BBWidth,value);
								
			}else if("border-bottom-color".equalsIgnoreCase(key)){
				parseColor(CellStyle.BBColor,value);

			}else if("background-color".equalsIgnoreCase(key)){
				parseColor(CellStyle.BackColor,value);

			}else if("color".equalsIgnoreCase(key)){
				parseColor(CellStyle.ForeColor,value);

			}else if("font-family".equalsIgnoreCase(key)){
				parseString(CellStyle.FontName,value);

			}else if("font-size".equalsIgnoreCase(key)){
				//先按整数解析
				parseLengthInt(CellStyle.FontSize,value);
				//再转成short
				values[CellStyle.FontSize] = new Short(((Integer)values[CellStyle.FontSize]).shortValue());

			}else if("font-weight".equalsIgnoreCase(key)){
				// Only ever sets true. "normal" or a numeric weight leaves any earlier Bold value
				// as it was.
				if("bold".equalsIgnoreCase(value)||"bolder".equalsIgnoreCase(value)){
					values[CellStyle.Bold] = Boolean.TRUE;
				}

			}else if("font-style".equalsIgnoreCase(key)){
				if("italic".equalsIgnoreCase(value)){
					values[CellStyle.Italic] = Boolean.TRUE;
				}

			}else if("text-decoration".equalsIgnoreCase(key)){
				//还有line-through等无法处理
				if("underline".equalsIgnoreCase(value)){
					// Like Bold and Italic, this flag is only switched on; any other
					// text-decoration value is ignored.
					values[CellStyle.Underline] = Boolean.TRUE;
				}

			}else if("visibility".equalsIgnoreCase(key)){
				if("hidden".equalsIgnoreCase(value)){
					values[CellStyle.Visible] = Boolean.FALSE;
				}else if("visible".equalsIgnoreCase(value)){
					values[CellStyle.Visible] = Boolean.TRUE;
				}

			}else if("text-align".equalsIgnoreCase(key)){
				// Mapped to the codes 0 left, 1 center, 2 right that getHAlign documents. Anything
				// else, including "justify", throws.
				if("left".equalsIgnoreCase(value)){
					values[CellStyle.HAlign] = new Byte((byte)0);
				}else if("center".equalsIgnoreCase(value)){
					values[CellStyle.HAlign] = new Byte((byte)1);
				}else if("right".equalsIgnoreCase(value)){
					values[CellStyle.HAlign] = new Byte((byte)2);
				}else{
					throw new RuntimeException("uncognized text-align:"+value);
				}
				
			}else if("vertical-align".equalsIgnoreCase(key)){
				// The codes run top 0, middle 1, bottom 2, while the tests check bottom before
				// middle.
				if("top".equalsIgnoreCase(value)){
					values[CellStyle.VAlign] = new Byte((byte)0);
				}else if("bottom".equalsIgnoreCase(value)){
					values[CellStyle.VAlign] = new Byte((byte)2);
				}else if("middle".equalsIgnoreCase(value)){
					values[CellStyle.VAlign] = new Byte((byte)1);
				}else{
					throw new RuntimeException("uncognized vertical-align:"+value);
				}
				
			}else if("text-indent".equalsIgnoreCase(key)){
				// Indent reuses parseLength, so units convert to points the same way as border
				// widths.
				parseLength(CellStyle.Indent,value);
			}			
		}		
	}
	
	/**
	 * Stores a Byte code in the given slot. The keyword match ignores case, and any other keyword,
	 * such as "groove", throws.
	 */
	void parseBorderStyle(int key,String value){
		if("solid".equalsIgnoreCase(value)){
			values[key] = new Byte((byte)3);
		}else if("dashed".equalsIgnoreCase(value)){
			values[key] = new Byte((byte)2);
		}else if("dotted".equalsIgnoreCase(value)){
			values[key] = new Byte((byte)1);
		}else if("double".equalsIgnoreCase(value)){
			values[key] = new Byte((byte)4);
		}else if("none".equalsIgnoreCase(value)){
			values[key] = new Byte((byte)0);
		}else{
			throw new RuntimeException("uncognized style: "+value);
		}
	}

	/**
	 * Stores a Float. px and pt are kept as they are. "2in" gives 144, "1pc" gives 12, "1cm" gives
	 * about 28.35 and "10mm" gives about 28.35. The suffix is cut from the original value, which has the same
	 * length as the lowercased copy. A bare number is parsed directly. Any other suffix, such as
	 * "em", fails to parse and is reported as a RuntimeException.
	 */
	void parseLength(int key,String value){
		String val = value.toLowerCase();
		try{
			if(val.endsWith("px") || val.endsWith("pt")){
				// The two-character unit is cut from the original value, and the Float(String)
				// constructor parses the rest, so "1.5PX" stores 1.5.
				String str = value.substring(0,value.length()-2);
				values[key] = new Float(str);
			}else if(val.endsWith("in")){
				String str = value.substring(0,value.length()-2);
				// 72 points per inch. The cm and mm branches below divide that by 2.54, and mm
				// uses 7.2 so one millimetre is a tenth of a centimetre.
				final float inch = 72;
				values[key] = new Float(Float.parseFloat(str) * inch);
			}else if(val.endsWith("cm")){
				String str = value.substring(0,value.length()-2);
				final double cm = 72/2.54;
				values[key] = new Float(Float.parseFloat(str) * cm);
			}else if(val.endsWith("mm")){
				String str = value.substring(0,value.length()-2);
				final double mm = 7.2/2.54; 
				values[key] = new Float(Float.parseFloat(str) * mm);
			}else if(val.endsWith("pc")){
				String str = value.substring(0,value.length()-2);
				final float pc = 12;
				values[key] = new Float(Float.parseFloat(str) * pc);
			}else{
				//没有可识别单位的，直接按数值解析
				values[key] = new Float(val);
			}
		}catch(Throwable x){
			// Catching Throwable turns any parse failure, such as a NumberFormatException from
			// "abc", into one RuntimeException naming the raw value.
			throw new RuntimeException("uncognized float: "+value);
		}
	}
	
	/**
	 * Same unit rules as parseLength, but stores an Integer with the float result truncated toward
	 * zero. "1cm" is about 28.35 points and is stored as 28, and "-1.5pt" is stored as -1.
	 */
	void parseLengthInt(int key,String value){
		String val = value.toLowerCase();
		try{
			if(val.endsWith("px") || val.endsWith("pt")){
				String str = value.substring(0,value.length()-2);
				values[key] = new Integer((int)Float.parseFloat(str));
			}else if(val.endsWith("in")){
				String str = value.substring(0,value.length()-2);
				final float inch = 72;
				values[key] = new Integer((int)(Float.parseFloat(str) * inch));
			}else if(val.endsWith("cm")){
				String str = value.substring(0,value.length()-2);
				final double cm = 72/2.54;
				values[key] = new Integer((int)(Float.parseFloat(str) * cm));
			}else if(val.endsWith("mm")){
				String str = value.substring(0,value.length()-2);
				final double mm = 7.2/2.54; 
				values[key] = new Integer((int)(Float.parseFloat(str) * mm));
			}else if(val.endsWith("pc")){
				String str = value.substring(0,value.length()-2);
				final float pc = 12;
				values[key] = new Integer((int)(Float.parseFloat(str) * pc));
			}else{
				//没有可识别单位的，直接按数值解析
				values[key] = new Integer((int)Float.parseFloat(val));
			}
		}catch(Throwable x){
			throw new RuntimeException("uncognized int: "+value);
		}
	}	
	
	/**
	 * Empty input stores nothing and returns quietly, unlike unknown colors, which throw.
	 */
	void parseColor(int key,String value){
		if(value==null||value.length()==0){
			return;
		}else if(value.startsWith("#")){
			String str = value.substring(1);
			// Three-digit shorthand doubles each digit, so "#f0a" becomes "ff00aa" before parsing;
			// other lengths are parsed as they are.
			if(str.length()==3){
				str = ""+str.charAt(0)+str.charAt(0)+str.charAt(1)+str.charAt(1)+str.charAt(2)+str.charAt(2);
			}
			try{
				// Parsed as base 16, so "#ff0000" gives 0xff0000 (16711680).
				int color = Integer.parseInt(str,16);
				values[key] = new Integer(color);
			}catch(Exception x){
				throw new RuntimeException("uncognized color: "+value);
			}
		
		}else if(value.startsWith("rgb")){
			try{
				int idx1 = value.indexOf(',');
				int idx2 = value.indexOf(',',idx1+1);
				// Expects exactly "rgb(" at the start and one closing character at the end. For
				// "rgb(255, 128, 0)" the numbers are read from index 4 to the first comma, between
				// the two commas, and from the second comma to the last character.
				int r = Integer.parseInt(value.substring(4,idx1).trim());
				int g = Integer.parseInt(value.substring(idx1+1,idx2).trim());
				int b = Integer.parseInt(value.substring(idx2+1,value.length()-1).trim());
				
				// Packs to 0xRRGGBB: (255*256+128)*256+0 = 16744448, which is 0xff8000.
				int color = (r*256+g)*256+b;
				values[key] = new Integer(color);
			}catch(Exception x){
				throw new RuntimeException("uncognized color:"+value);
			}
		}else{
			// Named colors match case-insensitively. "Transparent" is stored as 0xFFFFFF, the same
			// value as "White".
			if("red".equalsIgnoreCase(value)){
				values[key] = new Integer(0xff0000);
			}else if("Transparent".equalsIgnoreCase(value)){
				values[key] = new Integer(0xFFFFFF);
			}else if("blue".equalsIgnoreCase(value)){
				values[key] = new Integer(0xff);
			}else if("yellow".equalsIgnoreCase(value)){
				values[key] = new Integer(0xffff00);
			}else if("Black".equalsIgnoreCase(value)){
				values[key] = new Integer(0x000000);
			}else if("White".equalsIgnoreCase(value)){
				values[key] = new Integer(0xffffff);
			}else if("Lime".equalsIgnoreCase(value)){
				values[key] = new Integer(0x00ff00);
			}else if("Aqua".equalsIgnoreCase(value)){
				values[key] = new Integer(0x00ffff);
			}else if("Fuchsia".equalsIgnoreCase(value)){
				values[key] = new Integer(0xff00ff);
			}else if("Gray".equalsIgnoreCase(value)){
				values[key] = new Integer(0x808080);
			}else if("Silver".equalsIgnoreCase(value)){
				values[key] = new Integer(0xc0c0c0);
			}else if("Maroon".equalsIgnoreCase(value)){
				values[key] = new Integer(0x800000);
			}else if("Olive".equalsIgnoreCase(value)){
				values[key] = new Integer(0x808000);
			}else if("Green".equalsIgnoreCase(value)){
				values[key] = new Integer(0x008000);
			}else if("Teal".equalsIgnoreCase(value)){
				values[key] = new Integer(0x008080);
			}else if("Navy".equalsIgnoreCase(value)){
				values[key] = new Integer(0x000080);
			}else if("Purple".equalsIgnoreCase(value)){		
				values[key] = new Integer(0x800080);
			}else if("skyblue".equalsIgnoreCase(value)){
				values[key] = new Integer(0x87ceeb);
			}else if("powderblue".equalsIgnoreCase(value)){
				values[key] = new Integer(0xb0e0e6);				
			}else{
				throw new RuntimeException("uncognized color: "+value);
			}
		}		
	}
	
	/**
	 * Null or empty input stores nothing.
	 */
	void parseString(int key,String value){
		if(value==null||value.length()==0)return;
		String val = value;
		try{
			// For a quoted list such as "'Courier New', Courier", the stored name is the text
			// after the opening quote up to the index Sentence.scanQuotation returns.
			char ch = val.charAt(0);
			if(ch=='"'||ch=='\''){
				//有引号的,处理 'Courier New', Courier, mono
				val = val.substring(1,Sentence.scanQuotation(val,0));
			}else{
				//没有引号的，取第一个逗号前的部分
				int idx = val.indexOf(',');
				// idx>0 means a value starting with a comma is kept whole. The part before the
				// comma is not trimmed, so "Arial ,x" stores "Arial ".
				if(idx>0){
					val = val.substring(0,idx);
				}				
			}
			// Reached only if the quoted branch did not throw. Exceptions from charAt, substring
			// or the quotation scan are rethrown as a RuntimeException naming the raw value.
			values[key] = val;
		}catch(Exception x){
			throw new RuntimeException("uncognized string: "+value);
		}
	}	
}
