/*
 * Holds one filter condition (brackets, field name, operator code, one or two values, logic sign,
 * type byte) and renders it as text. getWhere and getExpress choose a branch by comparing calSign
 * with the code constants. getWhere emits '?' placeholders and fills params in placeholder order.
 * getExpress writes values inline, typing each through compareExpression and escaping it with
 * escapeText. Comma-separated value1 lists expand into several comparisons. The text form splits
 * and joins on "_,_", and both binary forms write version byte 1 and then the fields, but not
 * params.
 */
package com.brirotec.dm;

import com.brirotec.util.Variant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

public class WhereRow implements Externalizable {
	
	/**
	 * Operator codes stored in calSign. An s_, i_ and d_ code whose trailing comments match share
	 * one branch in getWhere and getExpress, so the prefix alone does not change the text
	 * produced.
	 */
	public static String CAL_STRING_1 = "s_1"; // 包括 //$NON-NLS-1$
	public static String CAL_STRING_2 = "s_2"; // 不包括 //$NON-NLS-1$
	public static String CAL_STRING_3 = "s_3"; // 大于 //$NON-NLS-1$
	public static String CAL_STRING_4 = "s_4"; // 大于等于 //$NON-NLS-1$
	public static String CAL_STRING_5 = "s_5"; // 小于 //$NON-NLS-1$
	public static String CAL_STRING_6 = "s_6"; // 小于等于 //$NON-NLS-1$
	public static String CAL_STRING_7 = "s_7"; // 为空 //$NON-NLS-1$
	public static String CAL_STRING_8 = "s_8"; // 不为空 //$NON-NLS-1$
	/**
	 * Only string codes have contains and not-contains forms, so no i_ or d_ code reaches the like
	 * branches.
	 */
	public static String CAL_STRING_9 = "s_9"; // 包含 //$NON-NLS-1$
	public static String CAL_STRING_10 = "s_10"; // 不包含 //$NON-NLS-1$
	public static String CAL_STRING_11 = "s_11"; // >A and <B //$NON-NLS-1$
	public static String CAL_STRING_12 = "s_12"; // >=A and <=B //$NON-NLS-1$
	public static String CAL_STRING_13 = "s_13"; // <A or >B //$NON-NLS-1$
	public static String CAL_STRING_14 = "s_14"; // <=A or >=B //$NON-NLS-1$

	public static String CAL_NUMBER_1 = "i_1"; // 包括 //$NON-NLS-1$
	public static String CAL_NUMBER_2 = "i_2"; // 不包括 //$NON-NLS-1$
	public static String CAL_NUMBER_3 = "i_3"; // 大于 //$NON-NLS-1$
	public static String CAL_NUMBER_4 = "i_4"; // 大于等于 //$NON-NLS-1$
	public static String CAL_NUMBER_5 = "i_5"; // 小于 //$NON-NLS-1$
	public static String CAL_NUMBER_6 = "i_6"; // 小于等于 //$NON-NLS-1$
	public static String CAL_NUMBER_7 = "i_7"; // 为空 //$NON-NLS-1$
	public static String CAL_NUMBER_8 = "i_8"; // 不为空 //$NON-NLS-1$
	public static String CAL_NUMBER_9 = "i_9"; // >A and <B //$NON-NLS-1$
	public static String CAL_NUMBER_10 = "i_10"; // >=A and <=B //$NON-NLS-1$
	public static String CAL_NUMBER_11 = "i_11"; // <A or >B //$NON-NLS-1$
	public static String CAL_NUMBER_12 = "i_12"; // <=A or >=B //$NON-NLS-1$
	
	public static String CAL_DATE_1 = "d_1"; // 包括 //$NON-NLS-1$
	public static String CAL_DATE_2 = "d_2"; // 不包括 //$NON-NLS-1$
	public static String CAL_DATE_3 = "d_3"; // 大于 //$NON-NLS-1$
	public static String CAL_DATE_4 = "d_4"; // 大于等于 //$NON-NLS-1$
	public static String CAL_DATE_5 = "d_5"; // 小于 //$NON-NLS-1$
	public static String CAL_DATE_6 = "d_6"; // 小于等于 //$NON-NLS-1$
	public static String CAL_DATE_7 = "d_7"; // 为空 //$NON-NLS-1$
	public static String CAL_DATE_8 = "d_8"; // 不为空 //$NON-NLS-1$
	public static String CAL_DATE_9 = "d_9"; // >A and <B //$NON-NLS-1$
	public static String CAL_DATE_10 = "d_10"; // >=A and <=B //$NON-NLS-1$
	public static String CAL_DATE_11 = "d_11"; // <A or >B //$NON-NLS-1$
	public static String CAL_DATE_12 = "d_12"; // <=A or >=B //$NON-NLS-1$
	
	/**
	 * Text placed before this row's own opening parenthesis, so grouping across rows depends on
	 * Where's total bracket count matching.
	 */
	private String leftBracket;
	private String fieldName;
	private String calSign;
	private String value1;
	private String value2;
	/**
	 * Parsed from the eighth text part and attached to every parameter by Where.getWhere; neither
	 * getWhere nor getExpress in this class reads it.
	 */
	private byte type;
	private String rightBracket;
	/**
	 * Joins this row to the following row in Where, and is ignored on the last row.
	 */
	private String logicSign;
	/**
	 * Placeholder values from the last getWhere call; null until getWhere runs, and never
	 * serialized.
	 */
	private ArrayList params;

	public WhereRow() {

	}
	/**
	 * Expects eight parts split on "_,_" in the order leftBracket, fieldName, calSign, value1,
	 * value2, rightBracket, logicSign, type. Fewer parts throw ArrayIndexOutOfBoundsException, and
	 * a non-numeric type throws NumberFormatException. Empty middle parts are kept by split, so
	 * "(_,_f_,_s_3_,_5_,__,_)_,_&&_,_1" gives value2 "".
	 */
	public WhereRow( String a ) {
		String[] ra = a.split( "_,_" ); //$NON-NLS-1$
		this.leftBracket = ra[0];
		this.fieldName = ra[1];
		this.calSign = ra[2];
		this.value1 = ra[3];
		this.value2 = ra[4];
		this.rightBracket = ra[5];
		this.logicSign = ra[6];
		this.type = Byte.parseByte( ra[7] );
	}

	/**
	 * Joins the parts in the same order the string constructor reads them, with type last; a null
	 * field appears as the text "null".
	 */
	public String toString() {
		return this.leftBracket + "_,_" + this.fieldName + "_,_" + this.calSign + "_,_" + this.value1 + "_,_" + this.value2 + "_,_" + this.rightBracket + "_,_" + this.logicSign + "_,_" + this.type; //$NON-NLS-1$
	}
	
	
	/**
	 * Placeholder form wrapped in "(...)" and the row's brackets. params is rebuilt on each call in the order the "?"
	 * marks appear. An unknown calSign gives "()" and no params.
	 */
	public String getWhere() {
		
		this.params = new ArrayList();

		String s = this.leftBracket + "(";
		if ( this.calSign.equals( CAL_STRING_1 ) || this.calSign.equals( CAL_NUMBER_1 ) || this.calSign.equals( CAL_DATE_1 ) ) // 包括
		{
			// In-list: value1 is split on commas and blank pieces are skipped, but kept pieces are
			// not trimmed. With empty brackets, "a, ,b" gives "(f=? || f=?)" with params "a" and
			// "b", while "a, b" keeps " b" with its space.
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					// params.size() serves as the first-item test, so a joiner is only placed
					// between kept pieces.
					if ( this.params.size() > 0 ) {
						s += " || ";
					}
					s += fieldName + "=?";
					this.params.add( ra[i] );
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_2 ) || this.calSign.equals( CAL_NUMBER_2 ) || this.calSign.equals( CAL_DATE_2 ) ) // 不包括
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( this.params.size() > 0 ) {
						s += " && ";
					}
					s += fieldName + "<>?";
					this.params.add( ra[i] );
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_3 ) || this.calSign.equals( CAL_NUMBER_3 ) || this.calSign.equals( CAL_DATE_3 ) ) // 大于
		{
			s += fieldName + ">?";
			this.params.add( this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_4 ) || this.calSign.equals( CAL_NUMBER_4 ) || this.calSign.equals( CAL_DATE_4 ) ) // 大于等于
		{
			s += fieldName + ">=?";
			this.params.add( this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_5 ) || this.calSign.equals( CAL_NUMBER_5 ) || this.calSign.equals( CAL_DATE_5 ) ) // 小于
		{
			s += fieldName + "<?";
			this.params.add( this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_6 ) || this.calSign.equals( CAL_NUMBER_6 ) || this.calSign.equals( CAL_DATE_6 ) ) // 小于等于
		{
			s += fieldName + "<=?";
			this.params.add( this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_7 ) || this.calSign.equals( CAL_NUMBER_7 ) || this.calSign.equals( CAL_DATE_7 ) ) // 为空
		{
			// The empty test binds one empty-string parameter for its second comparison, so the
			// placeholder count still matches params.
			s += "(" + fieldName + " == null || " + fieldName + " == ?)";
			this.params.add( "" );
		} else if ( this.calSign.equals( CAL_STRING_8 ) || this.calSign.equals( CAL_NUMBER_8 ) || this.calSign.equals( CAL_DATE_8 ) ) // 不为空
		{
			s += "(" + fieldName + " != null && " + fieldName + " != ?)";
			this.params.add( "" );
		} else if ( this.calSign.equals( CAL_STRING_9 ) ) // 包含
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( this.params.size() > 0 ) {
						s += " || ";
					}
					s += fieldName + " like ?";
					// The percent signs are added to the bound value, not to the placeholder text,
					// so "ab" binds as "%ab%".
					this.params.add( "%" + ra[i] + "%" );
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_10 ) ) // 不包含
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( this.params.size() > 0 ) {
						s += " && ";
					}
					s += " (!(" + fieldName + " like ?))";
					this.params.add( "%" + ra[i] + "%" );
				}
			}
		} 
		else if ( this.calSign.equals( CAL_STRING_11 ) || this.calSign.equals( CAL_NUMBER_9 ) || this.calSign.equals( CAL_DATE_9 ) ) // >A and <B
		{
			// Range forms bind value1 and then value2, in placeholder order; value2 is used only
			// by these four branches.
			s += fieldName + ">? && " + fieldName + "<?";
			this.params.add( this.value1 );
			this.params.add( this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_12 ) || this.calSign.equals( CAL_NUMBER_10 ) || this.calSign.equals( CAL_DATE_10 ) ) // >=A and <=B
		{
			s += fieldName + ">=? && " + fieldName + "<=?";
			this.params.add( this.value1 );
			this.params.add( this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_13 ) || this.calSign.equals( CAL_NUMBER_11 ) || this.calSign.equals( CAL_DATE_11 ) ) // <A or >B
		{
			s += fieldName + "<? || " + fieldName + ">?";
			this.params.add( this.value1 );
			this.params.add( this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_14 ) || this.calSign.equals( CAL_NUMBER_12 ) || this.calSign.equals( CAL_DATE_12 ) ) // <=A or >=B
		{
			s += fieldName + "<=? || " + fieldName + ">=?";
			this.params.add( this.value1 );
			this.params.add( this.value2 );
		} 

		return s + ")" + this.rightBracket;
	}
	
	public String getExpress() {
		// Uses the same branch layout as getWhere, but writes values inline and leaves params
		// untouched; an unknown calSign likewise yields "()" inside the brackets, and a null
		// calSign throws NullPointerException at the first equals.
		String s = this.leftBracket + "(";
		if ( this.calSign.equals( CAL_STRING_1 ) || this.calSign.equals( CAL_NUMBER_1 ) || this.calSign.equals( CAL_DATE_1 ) ) // 包括
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					// The joiner is skipped while the text still ends with the opening "(", which
					// marks the first kept piece; for "1,2" on field f this builds (f==1 || f==2)
					// if both values come back from Variant.parse as numbers.
					if ( !s.endsWith( "(" ) ) {
						s += " || ";
					}
					s += compareExpression( fieldName, "==", ra[i] );
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_2 ) || this.calSign.equals( CAL_NUMBER_2 ) || this.calSign.equals( CAL_DATE_2 ) ) // 不包括
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( !s.endsWith( "(" ) ) {
						s += " && ";
					}
					s += compareExpression( fieldName, "!=", ra[i] );
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_3 ) || this.calSign.equals( CAL_NUMBER_3 ) || this.calSign.equals( CAL_DATE_3 ) ) // 大于
		{
			s += compareExpression( fieldName, ">", this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_4 ) || this.calSign.equals( CAL_NUMBER_4 ) || this.calSign.equals( CAL_DATE_4 ) ) // 大于等于
		{
			s += compareExpression( fieldName, ">=", this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_5 ) || this.calSign.equals( CAL_NUMBER_5 ) || this.calSign.equals( CAL_DATE_5 ) ) // 小于
		{
			s += compareExpression( fieldName, "<", this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_6 ) || this.calSign.equals( CAL_NUMBER_6 ) || this.calSign.equals( CAL_DATE_6 ) ) // 小于等于
		{
			s += compareExpression( fieldName, "<=", this.value1 );
		} else if ( this.calSign.equals( CAL_STRING_7 ) || this.calSign.equals( CAL_NUMBER_7 ) || this.calSign.equals( CAL_DATE_7 ) ) // 为空
		{
			// The empty test is written with a literal empty string where getWhere uses a
			// placeholder.
			s += "(" + fieldName + " == null || " + fieldName + " == \"\")";
		} else if ( this.calSign.equals( CAL_STRING_8 ) || this.calSign.equals( CAL_NUMBER_8 ) || this.calSign.equals( CAL_DATE_8 ) ) // 不为空
		{
			s += "(" + fieldName + " != null && " + fieldName + " != \"\")";
		} else if ( this.calSign.equals( CAL_STRING_9 ) ) // 包含
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( !s.endsWith( "(" ) ) {
						s += " || ";
					}
					// Every backtick is removed, then the piece is escaped and wrapped in '*'
					// wildcards, so "a`b" becomes (like(f, "*ab*")).
					s += "(like(" + fieldName + ", \"*"+ escapeText( ra[i].replaceAll("`","") ) + "*\"))";
				}
			}
		} else if ( this.calSign.equals( CAL_STRING_10 ) ) // 不包含
		{
			String[] ra = this.value1.split( "," ); // 取多个参数 //$NON-NLS-1$
			for ( int i = 0; i < ra.length; i++ ) {
				if ( ra[i].trim().length() > 0 ) {
					if ( !s.endsWith( "(" ) ) {
						s += " && ";
					}
					s += "(!like(" + fieldName + ", \"*"+ escapeText( ra[i].replaceAll("`","") ) + "*\"))";
				}
			}
		} 
		else if ( this.calSign.equals( CAL_STRING_11 ) || this.calSign.equals( CAL_NUMBER_9 ) || this.calSign.equals( CAL_DATE_9 ) ) // >A and <B
		{
			// Each bound goes through compareExpression separately, so each one is typed from its
			// own value.
			s += compareExpression( fieldName, ">", this.value1 ) + " && " + compareExpression( fieldName, "<", this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_12 ) || this.calSign.equals( CAL_NUMBER_10 ) || this.calSign.equals( CAL_DATE_10 ) ) // >=A and
																															// <=B
		{
			s += compareExpression( fieldName, ">=", this.value1 ) + " && " + compareExpression( fieldName, "<=", this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_13 ) || this.calSign.equals( CAL_NUMBER_11 ) || this.calSign.equals( CAL_DATE_11 ) ) // <A or >B
		{
			s += compareExpression( fieldName, "<", this.value1 ) + " || " + compareExpression( fieldName, ">", this.value2 );
		} else if ( this.calSign.equals( CAL_STRING_14 ) || this.calSign.equals( CAL_NUMBER_12 ) || this.calSign.equals( CAL_DATE_12 ) ) // <=A or
																																// >=B
		{
			s += compareExpression( fieldName, "<=", this.value1 ) + " || " + compareExpression( fieldName, ">=", this.value2 );
		} 
		return s + ")" + this.rightBracket;
	}
	
	/**
	 * Builds field, operator and literal with no spaces, and value must not be null because
	 * startsWith is called first. A leading backtick forces a quoted string from the rest of the
	 * value, so "`12" gives f=="12" without consulting Variant.parse. Otherwise the literal's form
	 * follows the type of the object Variant.parse returns. Strings are quoted and escaped, and
	 * numbers are written as the raw text. The three java.sql date and time types wrap both sides
	 * in date(), time() or datetime(), and any other result type returns null.
	 */
	private String compareExpression( String fieldName, String condition, String value ) {
		if ( value.startsWith("`") ) {
			return fieldName + condition + "\"" + escapeText( value.substring(1) ) + "\"";
		}
		Object obj = Variant.parse( value );
		if ( obj instanceof String ) {
			return fieldName + condition + "\"" + escapeText( value ) + "\"";
		} else if ( obj instanceof Number ) {
			return fieldName + condition + value;
		} else if ( obj instanceof Date ) {
			return "date(" + fieldName + ")" + condition + "date(\"" + escapeText( value ) + "\")";
		} else if ( obj instanceof Time ) {
			return "time(" + fieldName + ")" + condition + "time(\"" + escapeText( value ) + "\")";
		} else if ( obj instanceof Timestamp ) {
			return "datetime(" + fieldName + ")" + condition + "datetime(\"" + escapeText( value ) + "\")";
		}
		return null;
	}

	/**
	 * Puts a backslash before each backslash and each double quote so the value can sit inside a
	 * double-quoted literal; a"b\ becomes a\"b\\. All other characters, including newlines, pass
	 * through unchanged.
	 */
	private static String escapeText( String value ) {
		StringBuffer sb = new StringBuffer( value.length() + 8 );
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			if ( c == '\\' || c == '"' ) {
				sb.append( '\\' );
			}
			sb.append( c );
		}
		return sb.toString();
	}

	/**
	 * Returns null before the first getWhere call; each later getWhere assigns a new list rather
	 * than clearing the one already returned.
	 */
	public ArrayList getParams() {
		return this.params;
	}

	public String getCalSign() {
		return this.calSign;
	}
	public void setCalSign( String calSign ) {
		this.calSign = calSign;
	}

	public String getFieldName() {
		return this.fieldName;
	}
	public void setFieldName( String fieldName ) {
		this.fieldName = fieldName;
	}

	public String getLeftBracket() {
		return this.leftBracket;
	}
	public void setLeftBracket( String bracket ) {
		this.leftBracket = bracket;
	}

	public String getLogicSign() {
		return this.logicSign;
	}
	public void setLogicSign( String logic ) {
		this.logicSign = logic;
	}

	public String getRightBracket() {
		return this.rightBracket;
	}
	public void setRightBracket( String bracket ) {
		this.rightBracket = bracket;
	}

	public byte getType() {
		return this.type;
	}
	public void setType( byte type ) {
		this.type = type;
	}

	public String getValue1() {
		return this.value1;
	}
	public void setValue1( String value1 ) {
		this.value1 = value1;
	}

	public String getValue2() {
		return this.value2;
	}
	public void setValue2( String value2 ) {
		this.value2 = value2;
	}

	/**
	 * Fields are read in writeExternal order, where type sits between value2 and rightBracket,
	 * unlike the text form. The version byte is discarded and params is not restored.
	 */
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		in.readByte();
		this.leftBracket = (String) in.readObject();
		this.fieldName = (String) in.readObject();
		this.calSign = (String) in.readObject();
		this.value1 = (String) in.readObject();
		this.value2 = (String) in.readObject();
		this.type = in.readByte();
		this.rightBracket = (String) in.readObject();
		this.logicSign = (String) in.readObject();
	}

	public void writeExternal( ObjectOutput out ) throws IOException {
		byte b = 1;
		out.writeByte( b );
		out.writeObject( this.leftBracket );
		out.writeObject( this.fieldName );
		out.writeObject( this.calSign );
		out.writeObject( this.value1 );
		out.writeObject( this.value2 );
		out.writeByte(this.type);
		out.writeObject( this.rightBracket );
		out.writeObject( this.logicSign );
	}
	
	/**
	 * Mirrors readExternal on a plain object stream for WhereConfig.read, so any change to the
	 * field order must be made in all four read and write methods together.
	 */
	public void read( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.readByte();
		this.leftBracket = (String) in.readObject();
		this.fieldName = (String) in.readObject();
		this.calSign = (String) in.readObject();
		this.value1 = (String) in.readObject();
		this.value2 = (String) in.readObject();
		this.type = in.readByte();
		this.rightBracket = (String) in.readObject();
		this.logicSign = (String) in.readObject();
	}

	public void write( ObjectOutputStream out ) throws IOException {
		byte b = 1;
		out.writeByte( b );
		out.writeObject( this.leftBracket );
		out.writeObject( this.fieldName );
		out.writeObject( this.calSign );
		out.writeObject( this.value1 );
		out.writeObject( this.value2 );
		out.writeByte(this.type);
		out.writeObject( this.rightBracket );
		out.writeObject( this.logicSign );
	}
}
