/*
 * Reads one worksheet of an Excel file as a cursor by building an xlsimport expression and
 * evaluating it in a Context, and offers two static helpers that list sheet names and header
 * column names of a file, each with its own fresh Context. The file name goes in as a Context
 * parameter, while the sheet name and select text are written straight into the expression. Only
 * the first entry of sheets is read.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * EXCEL文件抽取的配置文件
 * 包括文件名称，工作簿列表，密码及字段选择信息
 */
public class XlsConfig extends SrcConfig{
	String fileName; //文件名称
	List<String> sheets; //工作簿列表，目前只支持单个工作簿，sheets是个列表，但只使用sheets.get(0)
	String pwd;//密码
	String select;//select语句
	
	public XlsConfig() {
		
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public List<String> getSheets() {
		return sheets;
	}
	
	public void setSheets(List<String> sheets) {
		this.sheets = sheets;
	}
	
	public String getPwd() {
		return pwd;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public String getSelect(){
		return select;
	}
	
	public void setSelect(String select) {
		this.select = select;
	}
	
	/**
	 * 列出sheet中字段名
	 * @param xlsFile
	 * @param sheetName
	 * @return
	 */
	public static List<String> listColNames(String xlsFile,String sheetName) {
		List<String> fieldNames = new ArrayList<String>();	
		// A blank file name returns an empty list, whereas listSheetNames returns null in the same
		// case.
		if(!StringUtils.isValidString(xlsFile)){
			return fieldNames;			
		}
		//选中文件和工作簿
		Context ctx = new Context();
		ctx.setParamValue("fileName", xlsFile);//文件名称
		ctx.setParamValue("sheetName", sheetName); //工作簿
		
		//生成读取表头的表达式
		StringBuffer str = new StringBuffer();
		// Only a small row range is imported; the field names come from the result's structure,
		// not from its data.
		str.append("file(fileName).xlsopen().xlsimport@t(;sheetName,1:2)");
		
		String strExp = str.toString();	
		
		Logger.debug(strExp);
		Expression exp = new Expression(ctx,strExp);
		Sequence seq = (Sequence)exp.calculate(ctx);		
		String[] fields = seq.dataStruct().getFieldNames();
		
		for(int i=0;i<fields.length;i++){
			fieldNames.add(fields[i]);
		}
		
		return fieldNames;
	}
	
	/**
	 * 列出各个工作簿的名称
	 * @param xlsFile
	 * @return
	 */
	
	public static List<String> listSheetNames(String xlsFile ) {	
		if(!StringUtils.isValidString(xlsFile)){
			return null;			
		}
		File f = new File(xlsFile);
		
		if(!f.exists()){
			Logger.severe("文件 " + xlsFile + "不存在！");
			return null;			
		}
		
		//选中文件
		Context ctx = new Context();
		ctx.setParamValue("fileName", xlsFile);//文件名称
		
		//生成列出工作簿名称的表达式
		StringBuffer str = new StringBuffer();
		str.append("file(fileName).xlsopen().(#1)");
		
		String strExp = str.toString();	
		
		Logger.debug(strExp);
		Expression exp = new Expression(ctx,strExp);
		Sequence seq = (Sequence)exp.calculate(ctx);		
		List<String> sheetNames = new ArrayList<String>();
		
		// Sequence positions start at 1, so the loop runs from 1 through length.
		for(int i=1;i<=seq.length();i++){
			sheetNames.add((String)seq.get(i));
		}
		
		return sheetNames;
	}	
	
	/**
	 * 创建Excel文件取数的游标
	 * @param ctx
	 * @param calcParam 是否计算参数
	 * @return
	 */
	public ICursor createCursor(Context ctx, boolean calcParam) {
		ctx.setParamValue("fileName", fileName);//EXCEL文件名称
		String postfix = ".xls";
		// Only a name ending in .xls counts; .xlsx and other names get the c option and no
		// trailing .cursor() call.
		boolean isxls = fileName.toLowerCase().endsWith(postfix);
		//生成xls游标的表达式
		StringBuffer str = new StringBuffer();
		str.append("file(fileName).xlsimport@t");
		if(!isxls) str.append("c");
		// Example: sheet Sales in a .xlsx file gives file(fileName).xlsimport@tc(;"Sales"); sheets
		// must hold at least one entry.
		String sheet = sheets.get(0);//只获取第一个工作簿数据
		str.append("(;\"" + sheet + "\")");
		
		// As in TxtConfig, the select text is left out when calcParam is false, so the structure
		// probe sees every column.
		if (StringUtils.isValidString(select) && calcParam) {//字段配置
			str.append(".select(");			
			str.append(select);
			str.append(")");	
		}
		
		//excel
		if(isxls) str.append(".cursor()");
		String strExp = str.toString();	
		
		Logger.debug(strExp);
		Expression exp = new Expression(ctx,strExp);
		ICursor cs = (ICursor)exp.calculate(ctx);
		
		return cs;
	}
	
	/*
	 * 深度复制
	 * @param xc，设置
	 */
	public void clone(XlsConfig xc) {
		super.clone(xc);
		xc.setFileName(fileName);
		xc.setSheets(sheets);
		xc.setPwd(pwd);
		xc.setSelect(select);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		XlsConfig xc = new XlsConfig();
		clone(xc);
		return xc;
	}
}
