/*
 * NormalCell is one ordinary cell of a calculation sheet: it holds a content expression plus one
 * optional expression per style attribute, all as trimmed strings, and keeps a compiled Expression
 * beside each string. Setters store the string and compile it at once, and prepareCalculate
 * recompiles them all against the current context. Each calcXxx method first marks the given
 * CalcNormalCell as current on the CalcCellSet and then evaluates, so references resolve for that
 * calculated copy. When an expression is absent or yields null, these methods return the static
 * attribute instead. Strings persist in two formats, Externalizable and byte records, and each
 * reads back fields in the same order it writes them.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.BaseCell;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 计算表一般格
 *
 */
public class NormalCell extends BaseCell {
	private static final long serialVersionUID = 67174402L;

	/**
	 * writeExternal writes this right after the superclass data, and readExternal reads it back
	 * without branching on it, so only one field layout follows it.
	 */
	private static final byte VERSION = 1; // 版本号

	/**
	 * Both flags live in the inherited bools word, bit 16 here and bit 24 below. Any other flag
	 * packed into bools must use a different bit.
	 */
	private static final int MAIN_CELL_FLAG = 0x00010000; // 是否是主格
	private static final int APOSTROPHE_FLAG = 0x01000000; // 默认值以单引号开头

	/**
	 * Stored trimmed, and null when blank. A leading "=" marks the cell as linked and is stripped
	 * before compiling. A null value makes the cell a constant cell.
	 */
	private String expString; // 表达式字符串
	private String formatExp; // 格式表达式
	private String indentExp; // 缩进位数表达式
	private String visibleExp; // 是否可见表达式
	private String boldExp; // 是否粗体表达式
	private String italicExp; // 是否斜体表达式
	private String underlineExp; // 是否有下划线表达式
	private String foreColorExp; // 字体颜色表达式
	private String backColorExp; // 背景颜色表达式
	private String fontNameExp; // 字体名表达式
	private String fontSizeExp; // 字体大小表达式
	private String tipExp; // 提示表达式
	private String linkExp; // 超链接表达式
	private String codeTable;// 代码表名

	/**
	 * The compiled forms are transient and neither serialization format writes them. After
	 * readExternal or fillRecord they keep their previous values until prepareCalculate or a
	 * setter rebuilds them.
	 */
	private transient Expression expression;

	private transient Expression formatExpression;
	/**
	 * No string field backs this one here; its source text comes from the superclass through
	 * getValidity.
	 */
	private transient Expression validityExpression;
	private transient Expression indentExpression;
	private transient Expression visibleExpression;
	private transient Expression boldExpression;
	private transient Expression italicExpression;
	private transient Expression underlineExpression;
	private transient Expression foreColorExpression;
	private transient Expression backColorExpression;
	private transient Expression fontNameExpression;
	private transient Expression fontSizeExpression;
	private transient Expression tipExpression;
	private transient Expression linkExpression;

	/**
	 * 构造函数
	 */
	public NormalCell() {
	}

	/**
	 * 构造函数
	 * @param calc 计算表
	 * @param row 行号
	 * @param col 列号
	 */
	public NormalCell(DataCalc calc, int row, int col) {
		// The DataCalc becomes the cell set cs, which getCalcCellSet later casts back to DataCalc.
		super(calc, row, col);
		// New cells wrap text by default, so needAdjustWidth stays false until wrapping is turned
		// off.
		setTextWrap(true);
	}

	/**
	 * 用一个一般格来构造一个一般格
	 * @param cc NormalCell 一般格
	 */
	public NormalCell(NormalCell cc) {
		set(cc);
	}

	/**
	 * 复制一个一般格
	 * @param baseCell BaseCell 基类格
	 */
	public void set(BaseCell baseCell) {
		// Base attributes are copied first, for any BaseCell.
		super.set(baseCell);
		// For a source that is not a NormalCell, only base attributes are copied, and this cell's
		// expression fields keep their current values.
		if (baseCell instanceof NormalCell) {
			NormalCell cc = (NormalCell) baseCell;
			this.expString = cc.expString;
			this.formatExp = cc.formatExp;
			this.indentExp = cc.indentExp;
			this.visibleExp = cc.visibleExp;
			this.boldExp = cc.boldExp;
			this.italicExp = cc.italicExp;
			this.underlineExp = cc.underlineExp;
			this.foreColorExp = cc.foreColorExp;
			this.backColorExp = cc.backColorExp;
			this.fontNameExp = cc.fontNameExp;
			this.fontSizeExp = cc.fontSizeExp;
			this.tipExp = cc.tipExp;
			this.linkExp = cc.linkExp;
			this.codeTable = cc.codeTable;
			
			// 对象可以共用，因为格式变了后，对象会被重新设置的
			this.expression = cc.expression;
			// Both cells then hold the same Expression instances, compiled with the source cell's
			// context, until a setter or prepareCalculate replaces them.
			this.formatExpression = cc.formatExpression;
			this.validityExpression = cc.validityExpression;
			this.indentExpression = cc.indentExpression;
			this.visibleExpression = cc.visibleExpression;
			this.boldExpression = cc.boldExpression;
			this.italicExpression = cc.italicExpression;
			this.underlineExpression = cc.underlineExpression;
			this.foreColorExpression = cc.foreColorExpression;
			this.backColorExpression = cc.backColorExpression;
			this.fontNameExpression = cc.fontNameExpression;
			this.fontSizeExpression = cc.fontSizeExpression;
			this.tipExpression = cc.tipExpression;
			this.linkExpression = cc.linkExpression;
		}
	}

	/**
	 * 进行深度复制
	 * @return Object 返回本对象的复制品
	 */
	public Object deepClone() {
		// The copy goes through the copy constructor, so the strings and the compiled Expression
		// objects are shared by reference with the original.
		return new NormalCell(this);
	}

	/**
	 * 输出到对象输出流
	 * @param out ObjectOutput 对象输出流
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Layout: superclass data, this version byte, then the 14 strings below in a fixed order
		// that readExternal repeats exactly.
		out.writeByte(VERSION);

		// writeObject accepts null, so unset expressions round-trip as null.
		out.writeObject(expString);
		out.writeObject(formatExp);
		out.writeObject(indentExp);
		out.writeObject(visibleExp);
		out.writeObject(boldExp);
		out.writeObject(italicExp);
		out.writeObject(underlineExp);
		out.writeObject(foreColorExp);
		out.writeObject(backColorExp);
		out.writeObject(fontNameExp);
		out.writeObject(fontSizeExp);
		out.writeObject(tipExp);
		out.writeObject(linkExp);
		out.writeObject(codeTable);
	}

	/**
	 * 从对象输入流中读入
	 * @param in ObjectInput 对象输出流
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);

		// The byte must be consumed to keep the stream aligned, even though nothing here depends
		// on its value.
		@SuppressWarnings("unused")
		byte version = in.readByte();
		// The read order mirrors writeExternal line for line. Swapping two reads would silently
		// swap two expressions without any error.
		expString = (String) in.readObject();
		formatExp = (String) in.readObject();
		indentExp = (String) in.readObject();
		visibleExp = (String) in.readObject();
		boldExp = (String) in.readObject();
		italicExp = (String) in.readObject();
		underlineExp = (String) in.readObject();
		foreColorExp = (String) in.readObject();
		backColorExp = (String) in.readObject();
		fontNameExp = (String) in.readObject();
		fontSizeExp = (String) in.readObject();
		tipExp = (String) in.readObject();
		linkExp = (String) in.readObject();
		codeTable = (String) in.readObject();
	}

	/**
	 * 将数据存入记录，用于写入文件
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		// The superclass record is embedded as one block, which fillRecord reads back with
		// readBytes. Unlike writeExternal, this format carries no version byte.
		out.writeBytes(super.serialize());

		// The 14 strings follow in the same order that fillRecord reads them.
		out.writeString(expString);
		out.writeString(formatExp);
		out.writeString(indentExp);
		out.writeString(visibleExp);
		out.writeString(boldExp);
		out.writeString(italicExp);
		out.writeString(underlineExp);
		out.writeString(foreColorExp);
		out.writeString(backColorExp);
		out.writeString(fontNameExp);
		out.writeString(fontSizeExp);
		out.writeString(tipExp);
		out.writeString(linkExp);
		out.writeString(codeTable);

		return out.toByteArray();
	}

	/**
	 * 读取记录并填写成员数据
	 * @param buf byte[]
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		// The superclass block must be read before the strings because serialize wrote it first.
		super.fillRecord(in.readBytes());

		// Only the strings are restored here. The compiled expressions are rebuilt later by
		// prepareCalculate or by the setters.
		expString = in.readString();
		formatExp = in.readString();
		indentExp = in.readString();
		visibleExp = in.readString();
		boldExp = in.readString();
		italicExp = in.readString();
		underlineExp = in.readString();
		foreColorExp = in.readString();
		backColorExp = in.readString();
		fontNameExp = in.readString();
		fontSizeExp = in.readString();
		tipExp = in.readString();
		linkExp = in.readString();
		codeTable = in.readString();
	}

	/**
	 * 判断是否为合并格的主格
	 * @return true：是合并格的主格。false：不是合并格的主格。
	 */
	public boolean isMainCell() {
		// Tests bit 16 only. For example, bools = 0x00010005 gives a non-zero result, so the
		// method returns true.
		return (bools & MAIN_CELL_FLAG) != 0;
	}

	/**
	 * 设置是否为合并格的主格
	 * @param isMainCell true：是合并格的主格。false：不是合并格的主格。
	 */
	public void setMainCell(boolean isMainCell) {
		if (isMainCell) {
			// Setting or clearing touches only this bit. Clearing masks with ~0x00010000, which is
			// 0xFFFEFFFF.
			bools |= MAIN_CELL_FLAG;
		} else {
			bools &= ~MAIN_CELL_FLAG;
		}
	}

	/**
	 * 判断默认值是否为字符串（用单引号引起的字符串）
	 * @return true：默认值是字符串。false：默认值不是字符串。
	 */
	private boolean isDefValueText() {
		// This flag records that the default value was entered with a leading single quote, so
		// getEditDefValue can put the quote back.
		return (bools & APOSTROPHE_FLAG) != 0;
	}

	/**
	 * 设置默认值是否为字符串
	 * @param isDefValueText true：默认值是字符串。false：默认值不是字符串。
	 */
	private void setDefValueText(boolean isDefValueText) {
		if (isDefValueText) {
			bools |= APOSTROPHE_FLAG;
		} else {
			bools &= ~APOSTROPHE_FLAG;
		}
	}

	/**
	 * 得到本格的表达式字符串（包含等号）
	 * @return 本格的表达式字符串（包含等号）
	 */
	public String getExpString() {
		return expString;
	}

	/**
	 * 设置本格的表达式字符串
	 * @param expString String 表达式字符串
	 */
	public void setExpString(String expString) {
		// Null and blank input both end with a null string and a null expression, which turns the
		// cell back into a constant cell.
		if (expString == null) {
			this.expString = null;
			expression = null;
		} else {
			// Surrounding spaces are dropped, so "  =A1+1 " is stored as "=A1+1".
			String str = expString.trim();
			if (str.length() == 0) {
				this.expString = null;
				expression = null;
			} else {
				// For "=A1+1", "A1+1" is compiled while expString keeps the "=". Compiling calls
				// getContext, which casts cs to DataCalc.
				if (str.startsWith("=")) {
					expression = new Expression(cs, getContext(), str
							.substring(1));
				} else {
					// Text without "=" is compiled as well, so both forms get an expression. The
					// "=" only decides isLinkage.
					expression = new Expression(cs, getContext(), str);
				}
				this.expString = str;
			}
		}
	}

	/**
	 * 取消关联
	 */
	public void setUnlinkage() {
		// Removes just the leading "=", turning "=A1" into "A1". The compiled expression needs no
		// rebuild because it was compiled without the "=".
		if (isLinkage()) {
			expString = expString.substring(1);
		}
	}

	/**
	 * 设置关联
	 */
	public void setLinkage() {
		// A null string stays null, and text that already starts with "=" is left as is. For
		// example, "A1" becomes "=A1".
		if (expString != null && !expString.startsWith("=")) {
			expString = "=" + expString;
		}
	}

	/**
	 * 是否有关联
	 * @return true：有关联。
	 */
	boolean isLinkage() {
		return expString != null && expString.startsWith("=");
	}

	/**
	 * 判断是否为常数格
	 * @return 常数格返回为true，有公式的格子返回false。
	 */
	public boolean isConstCell() {
		// Any non-null expString, linked or not, makes the cell a formula cell.
		return expString == null;
	}

	/**
	 * 得到格式表达式字符串
	 * @return 格式表达式字符串
	 */
	public String getFormatExp() {
		return formatExp;
	}

	/**
	 * 设置格式表达式字符串
	 * @param formatExp String 格式表达式字符串
	 */
	public void setFormatExp(String formatExp) {
		// Follows the same rule as setExpString: null or blank clears both fields, and anything
		// else is trimmed and compiled. No "=" is stripped here.
		if (formatExp == null) {
			this.formatExp = null;
			formatExpression = null;
		} else {
			String fmt = formatExp.trim();
			if (fmt.length() == 0) {
				this.formatExp = null;
				formatExpression = null;
			} else {
				this.formatExp = fmt;
				formatExpression = new Expression(cs, getContext(), fmt);
			}
		}
	}

	/**
	 * 设置输入校验，并同步输入校验表达式
	 * @param validity String
	 */
	public void setValidity(String validity) {
		super.setValidity(validity);

		// The compiled form is built from what the superclass stored, read back through
		// getValidity, rather than from the raw argument.
		String str = getValidity();
		if (str == null) {
			validityExpression = null;
		} else {
			validityExpression = new Expression(cs, getContext(), str);
		}
	}

	/**
	 * 得到缩进位数表达式字符串
	 * @return 缩进位数表达式字符串
	 */
	public String getIndentExp() {
		return indentExp;
	}

	/**
	 * 设置缩进位数表达式字符串
	 * @param indentExp String 缩进位数表达式字符串
	 */
	public void setIndentExp(String indentExp) {
		// Like the other style setters below, this keeps the string and its compiled expression in
		// step, both null or both set.
		if (indentExp == null) {
			this.indentExp = null;
			indentExpression = null;
		} else {
			String str = indentExp.trim();
			if (str.length() == 0) {
				this.indentExp = null;
				indentExpression = null;
			} else {
				this.indentExp = str;
				indentExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到是否可见的表达式字符串
	 * @return 是否可见的表达式字符串
	 */
	public String getVisibleExp() {
		return visibleExp;
	}

	/**
	 * 设置是否可见的表达式字符串
	 * @param visibleExp String 是否可见的表达式字符串
	 */
	public void setVisibleExp(String visibleExp) {
		if (visibleExp == null) {
			this.visibleExp = null;
			visibleExpression = null;
		} else {
			String str = visibleExp.trim();
			if (str.length() == 0) {
				this.visibleExp = null;
				visibleExpression = null;
			} else {
				this.visibleExp = str;
				visibleExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到是否粗体的表达式字符串
	 * @return 是否粗体的表达式字符串
	 */
	public String getBoldExp() {
		return boldExp;
	}

	/**
	 * 设置是否粗体的表达式字符串
	 * @param boldExp String 是否粗体的表达式字符串
	 */
	public void setBoldExp(String boldExp) {
		if (boldExp == null) {
			this.boldExp = null;
			boldExpression = null;
		} else {
			String str = boldExp.trim();
			if (str.length() == 0) {
				this.boldExp = null;
				boldExpression = null;
			} else {
				this.boldExp = str;
				boldExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到是否斜体的表达式字符串
	 * @return 是否斜体的表达式字符串
	 */
	public String getItalicExp() {
		return italicExp;
	}

	/**
	 * 设置是否斜体的表达式字符串
	 * @param italicExp String 是否斜体的表达式字符串
	 */
	public void setItalicExp(String italicExp) {
		if (italicExp == null) {
			this.italicExp = null;
			italicExpression = null;
		} else {
			String str = italicExp.trim();
			if (str.length() == 0) {
				this.italicExp = null;
				italicExpression = null;
			} else {
				this.italicExp = str;
				italicExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到是否有下划线的表达式字符串
	 * @return 是否有下划线的表达式字符串
	 */
	public String getUnderlineExp() {
		return underlineExp;
	}

	/**
	 * 设置是否有下划线的表达式字符串
	 * @param underlineExp String 是否有下划线的表达式字符串
	 */
	public void setUnderlineExp(String underlineExp) {
		if (underlineExp == null) {
			this.underlineExp = null;
			underlineExpression = null;
		} else {
			String str = underlineExp.trim();
			if (str.length() == 0) {
				this.underlineExp = null;
				underlineExpression = null;
			} else {
				this.underlineExp = str;
				underlineExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到字体颜色的表达式字符串
	 * @return 字体颜色的表达式字符串
	 */
	public String getForeColorExp() {
		return foreColorExp;
	}

	/**
	 * 设置字体颜色的表达式字符串
	 * @param foreColorExp String 字体颜色的表达式字符串
	 */
	public void setForeColorExp(String foreColorExp) {
		if (foreColorExp == null) {
			this.foreColorExp = null;
			foreColorExpression = null;
		} else {
			String str = foreColorExp.trim();
			if (str.length() == 0) {
				this.foreColorExp = null;
				foreColorExpression = null;
			} else {
				this.foreColorExp = str;
				foreColorExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到背景颜色的表达式字符串
	 * @return 背景颜色的表达式字符串
	 */
	public String getBackColorExp() {
		return backColorExp;
	}

	/**
	 * 设置背景颜色的表达式字符串
	 * @param backColorExp String 背景颜色的表达式字符串
	 */
	public void setBackColorExp(String backColorExp) {
		if (backColorExp == null) {
			this.backColorExp = null;
			backColorExpression = null;
		} else {
			String str = backColorExp.trim();
			if (str.length() == 0) {
				this.backColorExp = null;
				backColorExpression = null;
			} else {
				this.backColorExp = str;
				backColorExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到字体名的表达式字符串
	 * @return 字体名的表达式字符串
	 */
	public String getFontNameExp() {
		return fontNameExp;
	}

	/**
	 * 设置字体名的表达式字符串
	 * @param fontNameExp String 字体名的表达式字符串
	 */
	public void setFontNameExp(String fontNameExp) {
		if (fontNameExp == null) {
			this.fontNameExp = null;
			fontNameExpression = null;
		} else {
			String str = fontNameExp.trim();
			if (str.length() == 0) {
				this.fontNameExp = null;
				fontNameExpression = null;
			} else {
				this.fontNameExp = str;
				fontNameExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到字体大小的表达式字符串
	 * @return 字体大小的表达式字符串
	 */
	public String getFontSizeExp() {
		return fontSizeExp;
	}

	/**
	 * 设置字体大小的表达式字符串
	 * @param fontSizeExp String 字体大小的表达式字符串
	 */
	public void setFontSizeExp(String fontSizeExp) {
		if (fontSizeExp == null) {
			this.fontSizeExp = null;
			fontSizeExpression = null;
		} else {
			String str = fontSizeExp.trim();
			if (str.length() == 0) {
				this.fontSizeExp = null;
				fontSizeExpression = null;
			} else {
				this.fontSizeExp = str;
				fontSizeExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到提示表达式字符串
	 * @return 提示表达式字符串
	 */
	public String getTipExp() {
		return tipExp;
	}

	/**
	 * 设置提示表达式字符串
	 * @param tipExp String 提示表达式字符串
	 */
	public void setTipExp(String tipExp) {
		if (tipExp == null) {
			this.tipExp = null;
			tipExpression = null;
		} else {
			String str = tipExp.trim();
			if (str.length() == 0) {
				this.tipExp = null;
				tipExpression = null;
			} else {
				this.tipExp = str;
				tipExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 得到超级连接表达式字符串
	 * @return 超级连接表达式字符串
	 */
	public String getLinkExp() {
		return linkExp;
	}

	/**
	 * 设置超级连接表达式字符串
	 * @param linkExp String 超级连接表达式字符串
	 */
	public void setLinkExp(String linkExp) {
		if (linkExp == null) {
			this.linkExp = null;
			linkExpression = null;
		} else {
			String str = linkExp.trim();
			if (str.length() == 0) {
				this.linkExp = null;
				linkExpression = null;
			} else {
				this.linkExp = str;
				linkExpression = new Expression(cs, getContext(), str);
			}
		}
	}

	/**
	 * 设置默认值
	 * @param defValue Object 默认值
	 */
	public void setDefValue(Object defValue) {
		// The flag is cleared first so that a non-string or unquoted value never keeps a stale
		// text marker.
		setDefValueText(false);
		if (defValue instanceof String) {
			String str = (String) defValue;
			// "'123" sets the flag and stores the String "123". Unquoted text goes through
			// Variant.parse(str, false) instead, so it may be stored as a parsed value rather than
			// a String.
			if (str.startsWith("\'")) {
				setDefValueText(true);
				super.setDefValue(str.substring(1));
			} else {
				super.setDefValue(Variant.parse(str, false));
			}
		} else {
			// Non-string values are passed on unchanged and leave the text flag cleared.
			super.setDefValue(defValue);
		}
	}

	/**
	 * 得到默认值字符串（在编辑框中用的，带单引号）
	 * @return 默认值字符串（在编辑框中用的，带单引号）
	 */
	public String getEditDefValue() {
		// If the flag is set and the default is "123", this returns "'123", restoring what the
		// user typed.
		String str = Variant.toString(getDefValue());
		if (isDefValueText()) {
			return "\'" + str;
		} else {
			return str;
		}
	}

	/**
	 * 设置格子的值，以单引号开头的字符串按文本处理，其它字符串先解析
	 * @param value Object 值
	 */
	public void setValue(Object value) {
		// The same quote rule as setDefValue applies, except no flag is recorded, so the quote
		// cannot be restored for the value.
		if (value instanceof String) {
			String str = (String) value;
			if (str.startsWith("\'")) {
				super.setValue(str.substring(1));
			} else {
				super.setValue(Variant.parse(str, false));
			}
		} else {
			super.setValue(value);
		}
	}

	/**
	 * 判断是否需要调整列宽
	 * @return true：需要调整列宽，false：不需要调整列宽
	 */
	boolean needAdjustWidth() {
		// Width is adjusted only in size mode 1, without wrapping, and when the cell is visible or
		// has a visibility expression that could make it visible.
		return getAdjustSizeMode() == 1 && !isTextWrap()
				&& (isVisible() || visibleExp != null);
	}

	/**
	 * 判断是否需要调整行高
	 * @return true：需要调整行高，false：不需要调整行高
	 */
	boolean needAdjustHeight() {
		// Any size mode other than 1 turns adjustment off, whatever the other settings.
		if (getAdjustSizeMode() != 1) {
			return false;
		}

		int type = getType();
		// Type 1 cells qualify even without wrapping. For example, type 2 with wrapping off
		// returns false here.
		if (type != 1 && !isTextWrap()) {
			return false;
		}

		// A visibility expression counts as possibly visible, even when the static visible flag is
		// false.
		if (isVisible() || visibleExp != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 得到计算表
	 * @return 计算表
	 */
	public CalcCellSet getCalcCellSet() {
		// Requires cs to be a DataCalc, otherwise the cast throws ClassCastException.
		return ((DataCalc) cs).getCalcCellSet();
	}

	/**
	 * 计算中引用源格时，取与当前计算格相关的那个计算格的值
	 */
	public Object getValue(boolean doCalc) {
		// Outside a DataCalc, or when no calculation cell is current, this falls back to the
		// cell's own stored value.
		CalcCellSet ccs = cs instanceof DataCalc ? getCalcCellSet() : null;
		// With a current calculation cell set by one of the calcXxx methods, the source cell is
		// mapped to its related calculated copy through getCell.
		CalcNormalCell cell = ccs == null || ccs.getCurrent() == null ? null : ccs.getCell(this);
		return cell == null ? super.getValue(doCalc) : cell.getValue(doCalc);
	}

	/**
	 * 设置执行的CalcCellSet。
	 * @param calcCellSet CalcCellSet 计算表
	 */
	void setCalcCellSet(CalcCellSet calcCellSet) {
		((DataCalc) cs).setCalcCellSet(calcCellSet);
	}

	/**
	 * 得到计算上下文
	 * @return 计算上下文
	 */
	private Context getContext() {
		// This is used by every setter that compiles and by every calcXxx method, so all of them
		// depend on a reachable CalcCellSet.
		return getCalcCellSet().getContext();
	}

	/**
	 * 准备执行计算表应该先调用本格的方法
	 */
	public void prepareCalculate() {
		// Recompiles every non-null expression string against one freshly fetched context. It is
		// needed after deserialization, when no compiled form was restored, and before any calcXxx
		// call.
		Context ctx = getContext();
		if (expString != null) {
			// Applies the same "=" stripping as setExpString, so a linked and an unlinked string
			// compile to the same expression.
			if (expString.startsWith("=")) {
				expression = new Expression(cs, ctx, expString.substring(1));
			} else {
				expression = new Expression(cs, ctx, expString);
			}
		}

		if (formatExp != null) {
			formatExpression = new Expression(cs, ctx, formatExp);
		}
		// The validity source again comes from the superclass rather than from a field of this
		// class.
		String str = getValidity();
		if (str != null) {
			validityExpression = new Expression(cs, ctx, str);
		}
		if (indentExp != null) {
			indentExpression = new Expression(cs, ctx, indentExp);
		}
		if (visibleExp != null) {
			visibleExpression = new Expression(cs, ctx, visibleExp);
		}
		if (boldExp != null) {
			boldExpression = new Expression(cs, ctx, boldExp);
		}
		if (italicExp != null) {
			italicExpression = new Expression(cs, ctx, italicExp);
		}
		if (underlineExp != null) {
			underlineExpression = new Expression(cs, ctx, underlineExp);
		}
		if (foreColorExp != null) {
			foreColorExpression = new Expression(cs, ctx, foreColorExp);
		}
		if (backColorExp != null) {
			backColorExpression = new Expression(cs, ctx, backColorExp);
		}
		if (fontNameExp != null) {
			fontNameExpression = new Expression(cs, ctx, fontNameExp);
		}
		if (fontSizeExp != null) {
			fontSizeExpression = new Expression(cs, ctx, fontSizeExp);
		}
		if (tipExp != null) {
			tipExpression = new Expression(cs, ctx, tipExp);
		}
		if (linkExp != null) {
			linkExpression = new Expression(cs, ctx, linkExp);
		}
	}

	/**
	 * 得到格子内容表达式
	 * @return Expression 内容表达式
	 */
	Expression getExpression() {
		// Returns null for a constant cell, or when nothing has been compiled yet.
		return expression;
	}

	/**
	 * 计算格式串
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcFormat(CalcNormalCell calcCell) {
		// Without a format expression the static format applies, and calcCell is not touched.
		if (formatExpression == null) {
			return getFormat();
		}

		// Marking calcCell as current makes source-cell references inside the expression resolve
		// to that calculation's copies, through getValue.
		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = formatExpression.calculate(getContext());
			// A String is used as is and null falls back to the static format. Any other type
			// raises a type error naming the format attribute.
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj == null) {
				return getFormat();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.format"),
						mm.getMessage("type.string")));
			}
		} catch (RQException e) {
			// The catch also receives the type error thrown just above. Either way, the same
			// exception object is rethrown with the cell id prefixed to its message.
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算输入校验
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcValidity(CalcNormalCell calcCell) {
		// Unlike the other attributes, a missing expression or a null result yields null rather
		// than a static fallback.
		if (validityExpression == null) {
			return null;
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = validityExpression.calculate(getContext());
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj == null) {
				return null;
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.validity"),
						mm.getMessage("type.string")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算缩进
	 * @param calcCell CalcNormalCell 计算格子
	 * @return float
	 */
	float calcIndent(CalcNormalCell calcCell) {
		// A Number result is narrowed with floatValue, so an Integer 2 becomes 2.0f. Null falls
		// back to the static indent.
		if (indentExpression == null) {
			return getIndent();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = indentExpression.calculate(getContext());
			if (obj instanceof Number) {
				return ((Number) obj).floatValue();
			} else if (obj == null) {
				return getIndent();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.indent"),
						mm.getMessage("type.float")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算是否可见
	 * @param calcCell CalcNormalCell 计算格子
	 * @return boolean
	 */
	boolean calcVisible(CalcNormalCell calcCell) {
		if (visibleExpression == null) {
			return isVisible();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			// Any result type is accepted and judged by Variant.isTrue, so visibility raises no
			// type error. Only errors from the calculation itself are rewrapped.
			return Variant.isTrue(visibleExpression.calculate(getContext()));
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算是否粗体
	 * @param calcCell CalcNormalCell 计算格子
	 * @return boolean
	 */
	boolean calcBold(CalcNormalCell calcCell) {
		if (boldExpression == null) {
			return isBold();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			// Uses the same truthiness rule as visibility, so non-boolean results are accepted
			// here too.
			return Variant.isTrue(boldExpression.calculate(getContext()));
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算是否斜体
	 * @param calcCell CalcNormalCell 计算格子
	 * @return boolean
	 */
	boolean calcItalic(CalcNormalCell calcCell) {
		if (italicExpression == null) {
			return isItalic();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			return Variant.isTrue(italicExpression.calculate(getContext()));
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算是否有下划线
	 * @param calcCell CalcNormalCell 计算格子
	 * @return boolean
	 */
	boolean calcUnderline(CalcNormalCell calcCell) {
		if (underlineExpression == null) {
			return isUnderline();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			return Variant.isTrue(underlineExpression.calculate(getContext()));
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算字体颜色
	 * @param calcCell CalcNormalCell 计算格子
	 * @return int
	 */
	int calcForeColor(CalcNormalCell calcCell) {
		if (foreColorExpression == null) {
			return getForeColor();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = foreColorExpression.calculate(getContext());
			// A Number result is narrowed with intValue, so a Double 255.9 gives 255.
			if (obj instanceof Number) {
				return ((Number) obj).intValue();
			} else if (obj == null) {
				return getForeColor();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.foreColor"),
						mm.getMessage("type.int")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算背景颜色
	 * @param calcCell CalcNormalCell 计算格子
	 * @return int
	 */
	int calcBackColor(CalcNormalCell calcCell) {
		if (backColorExpression == null) {
			return getBackColor();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = backColorExpression.calculate(getContext());
			// The background color follows the same rules as the font color: a Number is narrowed
			// to int, and null falls back to the static color.
			if (obj instanceof Number) {
				return ((Number) obj).intValue();
			} else if (obj == null) {
				return getBackColor();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.backColor"),
						mm.getMessage("type.int")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算字体名
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcFontName(CalcNormalCell calcCell) {
		if (fontNameExpression == null) {
			return getFontName();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = fontNameExpression.calculate(getContext());
			// Only a String result is accepted, and null falls back to the static font name.
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj == null) {
				return getFontName();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.fontName"),
						mm.getMessage("type.string")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算字体大小
	 * @param calcCell CalcNormalCell 计算格子
	 * @return short
	 */
	short calcFontSize(CalcNormalCell calcCell) {
		if (fontSizeExpression == null) {
			return getFontSize();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = fontSizeExpression.calculate(getContext());
			if (obj instanceof Number) {
				// The narrowing with shortValue wraps large values, so 70000 becomes 4464. The
				// error message still names the expected type as int.
				return ((Number) obj).shortValue();
			} else if (obj == null) {
				return getFontSize();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.fontSize"),
						mm.getMessage("type.int")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算批注
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcNotes(CalcNormalCell calcCell) {
		// Notes have no expression, so calcCell is ignored and the static notes are returned.
		return getNotes();
	}

	/**
	 * 计算提示
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcTip(CalcNormalCell calcCell) {
		if (tipExpression == null) {
			return getTip();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = tipExpression.calculate(getContext());
			// A String result is used as the tip. Null falls back to the static tip, and other
			// types raise a type error.
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj == null) {
				return getTip();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError", mm
						.getMessage("cell.tip"), mm.getMessage("type.string")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * 计算超级连接
	 * @param calcCell CalcNormalCell 计算格子
	 * @return String
	 */
	String calcHyperlink(CalcNormalCell calcCell) {
		if (linkExpression == null) {
			return getHyperlink();
		}

		getCalcCellSet().setCurrent(calcCell);
		try {
			Object obj = linkExpression.calculate(getContext());
			// The hyperlink follows the same rules as the tip: a String is used, null falls back
			// to the static link, and other types raise an error.
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj == null) {
				return getHyperlink();
			} else {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage(
						"cell.expTypeError", mm.getMessage("cell.hyperlink"),
						mm.getMessage("type.string")));
			}
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The code table name has no compiled form, and both serialization formats carry it as the
	 * last string.
	 */
	public String getCodeTable() {
		return this.codeTable;
	}
	
	/**
	 * Unlike the expression setters, this stores the value as given, without trimming or turning
	 * blank into null.
	 */
	public void setCodeTable(String codeTable) {
		this.codeTable = codeTable;
	}
}
