/*
 * Opens a delimited text file as a cursor by composing an expression from the file name, optional
 * charset, option letters and separator, optionally narrowed by a select clause, and evaluating it
 * in the Context. File name and charset go in as Context parameters, while option, separator and
 * select are written straight into the expression text. types and formats are stored and copied
 * here but not read by createCursor.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;

import java.util.List;

/**
 * 文本抽取文本的配置文件
 * 包括最终生成的文件名称，字段分割符及其它格式化配置信息
 *
 */
public class TxtConfig extends SrcConfig{
	String fileName;//文件名称
	char seperator = '\t';//字段分割符
	List<Byte> types;//字段类型
	List<String>  formats;//字段格式
	String select;//选择字段的配置	
	/**
	 * Option letters appended after @; the default t stays unless replaced, and an empty value
	 * drops the @ part entirely.
	 */
	String option="t";//选项配置
	String charset;//字符集，空为缺省
	
	public TxtConfig() {
		
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public char getSeperator() {
		return seperator;
	}
	
	public void setSeperator(char c) {
		this.seperator = c;
	}
	
	public List<Byte> getTypes() {
		return types;
	}
	
	public void setTypes(List<Byte> types) {
		this.types = types;
	}
	
	public List<String> getFormats(){
		return formats;
	}
	
	public void setFormats(List<String> formats) {
		this.formats = formats;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public String getSelect(){
		return select;
	}
	
	public void setSelect(String select) {
		this.select = select;
	}
	
	/**
	 * 创建文本取数的游标
	 * @param ctx
	 * @param calcParam 是否计算参数
	 * @return
	 */
	public ICursor createCursor(Context ctx, boolean calcParam) {
		ctx.setParamValue("fileName", fileName);//文件名称
		
		//生成文本游标的表达式
		StringBuffer str = new StringBuffer();
		// The charset parameter is set even when empty, but the expression only refers to it when
		// it is a valid string.
		ctx.setParamValue("charset", charset);
		str.append(StringUtils.isValidString(charset) ? "file(fileName:charset).cursor" : "file(fileName).cursor");
		
		//选项配置
		if(StringUtils.isValidString(option)){
			str.append("@");
			str.append(option);
		}
		
		// Example: the default option and a tab separator give file(fileName).cursor@t(;,"<tab>")
		// with the tab character itself between the quotes.
		str.append("(;,\"");
		str.append(seperator);
		str.append("\")");
		
		// The select text is skipped when calcParam is false, so getDataStruct sees every column
		// of the file.
		if (StringUtils.isValidString(select) && calcParam) {//字段配置
			str.append(".select(");			
			str.append(select);
			str.append(")");	
		}
		
		String strExp = str.toString();	
		Logger.debug(name + ":" + strExp);
		Expression exp = new Expression(ctx,strExp);
		return (ICursor)exp.calculate(ctx);
	}
	
	public void setOption(String o){
		this.option = o;
	}
	
	public String getOption(){
		return this.option;
	}
	
	/*
	 * 深度复制
	 * @param tc，设置
	 */
	public void clone(TxtConfig tc) {
		super.clone(tc);
		tc.setFileName(fileName);
		tc.setSeperator(seperator);
		tc.setTypes(types);
		tc.setFormats(formats);
		tc.setOption(option);
		tc.setSelect(select);
		tc.setCharset(charset);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		TxtConfig tc = new TxtConfig();
		clone(tc);
		return tc;
	}	
}
