/*
 * Describes one output step: which source fields and computed expressions to keep under which
 * aliases, and where to send the result. getOutExp turns the field and compute lists into an
 * expression list, getExportType picks the target from the export file's extension or a database
 * table when no file is set, and getExecuteExp builds the matching export expression. preview and
 * execute store the incoming cursor and targets as Context parameters under fixed names that the
 * generated expressions refer to.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;
import com.brirotec.common.Logger;
import com.brirotec.dm.Context;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;

import java.io.File;
import java.util.List;

public class ViewOut implements IJSONObject, org.json.JSONString {
	String name;//配置名称
	
	List<ViewField> viewFields;
	List<ViewCompute> viewComputes;
	String exportFile;
	boolean isOverWrite = true;
	String db;//导出到数据库表时的连接名
	String table;//导出到的数据库表
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public List<ViewField> getViewFields(){
		return viewFields;
	}
	
	public void setViewFields(List<ViewField> viewFields){
		this.viewFields = viewFields;
	}
	
	public List<ViewCompute> getViewComputes(){
		return viewComputes;
	}
	
	public void setViewComputes(List<ViewCompute> viewComputes){
		this.viewComputes = viewComputes;
	}
	
	public String getOutExp(){	
		return getOutExp(false);
	}
	
	/**
	 * Example: fields a→x and b→y plus compute a+b→z give a:x,b:y,a+b:z, or x,y,z when onlyAlias
	 * is true; fields always come before computes.
	 */
	public String getOutExp(boolean onlyAlias){		
		StringBuffer sb = new StringBuffer();
		List<ViewField> viewFields = this.getViewFields();
		if(viewFields != null){
			for(ViewField vf : viewFields){
				if(sb.length() > 0){
					sb.append(",");
				}				
				if(!onlyAlias){
					sb.append(vf.getMidName());	
					sb.append(":");
				}				
				sb.append(vf.getAlias());
			}
		}
		
		List<ViewCompute> viewComputes = this.getViewComputes();
		if(viewComputes != null){
			for(ViewCompute vc : viewComputes){
				if(sb.length() > 0){
					sb.append(",");
				}	
				if(!onlyAlias){
					sb.append(vc.getCompute());	
					sb.append(":");
				}				
				sb.append(vc.getAlias());
			}
		}
		
		return sb.toString();
	}
	
	public String getExportFile(){
		return exportFile;
	}
	
	public void setExportFile(String exportFile){
		this.exportFile = exportFile;
	}
	
	public String getDB(){
		return db;
	}
	
	public void setDB(String db){
		this.db = db;
	}
	
	public String getTable(){
		return table;
	}
	
	public void setTable(String table){
		this.table = table;
	}
	
	/**
	 * 2 btx, 3 ctx, 4 database table (no export file), 5 txt, 6 csv, 7 xls/xlsx
	 */
	public int getExportType(){
		// A null or blank file means database output; otherwise the lowercased ending decides, and
		// any unmatched ending falls back to 3.
		if(exportFile == null || exportFile.trim().length() == 0) return 4;
		String f = exportFile.toLowerCase();
		if(f.endsWith(Consts.TYPE_BTX)) return 2;
		if(f.endsWith(".txt")) return 5;
		if(f.endsWith(".csv")) return 6;
		if(f.endsWith(".xls") || f.endsWith(".xlsx")) return 7;
		return 3;
	}
	
	public boolean isOverWrite(){
		return isOverWrite;
	}
	
	public void setOverWrite(boolean isOverWrite){
		this.isOverWrite = isOverWrite;
	}
	
	/**
	 * 验证有要选出的字段或表达式
	 * @throws Exception
	 */
	void check() throws Exception {
		boolean hasOut = viewFields!= null && !viewFields.isEmpty();
		hasOut = hasOut || (viewComputes != null && !viewComputes.isEmpty());
		
		if(!hasOut){
			throw new Exception(name + " 没有选出任何字段或计算列！");
		}
	}
	
	/**
	 * 获取create语句
	 * @param outExp
	 * @return
	 */
	private String getCreateSyntax(String outExp){
		StringBuffer sb = new StringBuffer();
		sb.append("create");
		// Overwrite gives create@y(x,y). Appending gives create(x,y) only when the file does not
		// yet exist, and create() when it does.
		if(isOverWrite){//覆盖
			sb.append("@y(");
			sb.append(outExp);	
		}else{//追加
             File f = new File(exportFile);
             sb.append("(");
             if(!f.exists()){//不存在
            	 sb.append(outExp);
             }
		}
		
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * 获取导出文件类型
	 * @return
	 */
	public String getExportFileType(){
		boolean isBTX = exportFile.toLowerCase().endsWith(Consts.TYPE_BTX);
		if(isBTX){
			return Consts.TYPE_BTX;
		}else{
			return Consts.TYPE_CTX;
		}
	}
	
	/**
	 * 获取执行表达式
	 * @param outExp
	 * @return
	 */
	String getExecuteExp(String outExp){
		StringBuffer sb = new StringBuffer();
		int type = getExportType();
		// Example: aliases x,y with key x in append mode give
		// connect(db).update@i(iCursor.new(a:x,b:y),table,x,y;x).
		if(type == 4){//数据库表，键为主键
			sb.append("connect(db).update");
			if(!isOverWrite) sb.append("@i");//追加时只插入
			sb.append("(iCursor.new(" + outExp + "),table," + getOutExp(true) + ";" + getKeyExp() + ")");
		}else if(type > 4){//txt/csv/xls带标题
			sb.append(type == 7 ? "file(exportFile).xlsexport@t" : "file(exportFile).export@t");
			if(type == 6) sb.append("c");
			if(!isOverWrite && type != 7) sb.append("a");
			sb.append("(iCursor," + outExp + ")");
		}else if(type == 2){
			sb.append("file(exportFile).export@b");
			if(!isOverWrite){
				sb.append("a");
			}
			sb.append("(iCursor,");
			sb.append(outExp);
			sb.append(")");
		}else{//ctx格式
			sb.append("file(exportFile).");
			//create 语句需要别名
			String createFields = getOutExp(true);  
			sb.append(getCreateSyntax(createFields));
			sb.append(".append(iCursor.new(");
            sb.append(outExp);			
			sb.append(")).close()");
		}
		
		String strExp = sb.toString();	
		Logger.debug(strExp);
		return strExp;
	}
	
	/**
	 * Returns the aliases of fields flagged as key, comma separated, or an empty string when none
	 * are flagged.
	 */
	private String getKeyExp(){
		StringBuffer sb = new StringBuffer();
		if(viewFields != null) for(ViewField vf : viewFields){
			if(!vf.isKey()) continue;
			if(sb.length() > 0) sb.append(",");
			sb.append(vf.getAlias());
		}
		return sb.toString();
	}
	
	ICursor preview(Context ctx, ICursor iCursor) throws Exception {		
       //先检查
		check();
		
		ctx.setParamValue("iCursor", iCursor);
		StringBuffer sb = new StringBuffer();
		sb.append("iCursor.new(");
		sb.append(getOutExp());
		sb.append(")");
		
		String strExp = sb.toString();	
		Logger.debug(strExp);
		Expression exp = new Expression(ctx,strExp);
		iCursor = (ICursor)exp.calculate(ctx);
		return iCursor;
	}
	
	void execute(Context ctx, ICursor iCursor) throws Exception{
		//设置导出文件
		ctx.setParamValue("exportFile", this.exportFile);	
		// db and table are set even for file output; each expression uses only the names its
		// export type needs.
		ctx.setParamValue("iCursor", iCursor);
		ctx.setParamValue("db", db);
		ctx.setParamValue("table", table);
		String outExp = getOutExp();
		String strExp = getExecuteExp(outExp);
		Expression exp = new Expression(ctx,strExp);
		exp.calculate(ctx);
		
		// When exportFile is null the table name is logged as the destination instead.
		Logger.debug("执行[ " + name + " ]成功，结果已输出到：" + (exportFile == null ? table : exportFile) + "。");
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
