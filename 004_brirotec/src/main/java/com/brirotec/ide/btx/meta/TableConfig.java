/*
 * Reads a whole database table through connect(db).cursor(sql,...): the inherited sql field holds
 * the table name, from which a SELECT * query is built, optionally quoted and filtered by a WHERE
 * clause. The WHERE text and the parameters are applied only when calcParam is true, so the
 * structure probe in getDataStruct queries the bare table.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

/**
 * 数据库表抽取文本的配置文件
 * 包括连接数据库名称与TABLE名称及添加SQL语句等信息
 *
 */
public class TableConfig extends SQLConfig {
	String where;//添加SQL表达式
	
	public TableConfig() {
		
	}
	
	/**
	 * The table name lives in the inherited sql field, so getSQL and getTable return the same
	 * value.
	 */
	public String getTable() {
		return sql;
	}
	
	public void setTable(String tableName) {
		this.sql = tableName;
	}
	
	public String getWhere() {
		return where;
	}
	
	public void setWhere(String where) {
		this.where = where;
	}
	
	boolean addQuote = false;
	/**
	 * 是否给表名添加引号
	 */
	public boolean isAddQuote() {
		return addQuote;
	}
	
	public void setAddQuote(boolean addQuote) {
		this.addQuote = addQuote;
	}
	
	char quote = '"';
	public char getQuote() {
		return quote;
	}
	
	public void setQuote(char quote) {
		this.quote = quote;
	}
	
	/**
	 * 按表抽取数据生成的游标
	 * @param ctx
	 * @param calcParam 是否计算参数的值
	 * @return
	 */
	public ICursor createCursor(Context ctx, boolean calcParam) {		
		ctx.setParamValue("db", db);//连接数据库名称
				
		String tableName = sql;//表名
		// Example: with addQuote on and the default quote, table ORDERS becomes "ORDERS" and the
		// query reads SELECT * FROM "ORDERS" followed by a space.
		if(addQuote) tableName = quote + tableName + quote;
		
		//增加SQL查询语句，以增加查询参数等信息
		String querySQL = "SELECT * FROM " + tableName + " ";
		if (calcParam && StringUtils.isValidString(where)) {//添加SQL表达式
			querySQL += " WHERE " + where;
		}
		
		ctx.setParamValue("sql", querySQL);

		StringBuffer str = new StringBuffer();
		str.append("connect(db).cursor(sql");
		//整个作为db的函数参数
		StringBuffer sbParam = new StringBuffer();
		if (calcParam && paramValues != null) {//参数
			for (int i = 0; i < paramValues.size(); i++) {			
				Object val = null;
				if (calcParam) {
					Expression valExp = new Expression(ctx,paramValues.get(i));
					val = valExp.calculate(ctx);				
				}
				// Names here are param0, param1 and so on, distinct from the sqlParam names the
				// parent class uses.
				String paramName = "param" + i;
				ctx.setParamValue(paramName, val);
				sbParam.append(",");
				sbParam.append(paramName);
			}
		}
		str.append(sbParam);
		str.append(")");		
		String strExp = str.toString();
		Logger.debug(name + ":" + strExp);
		Logger.debug("SQL:" + querySQL);
		Expression exp = new Expression(ctx,strExp);
		return (ICursor)exp.calculate(ctx);
	}
	
	/*
	 * 深度复制
	 * @param tc，设置
	 */
	public void clone(TableConfig tc) {
		// The parent copies db, the table name and both parameter lists first, then the
		// table-specific settings follow.
		super.clone(tc);
		tc.setWhere(where);
		tc.setAddQuote(addQuote);
		tc.setQuote(quote);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		TableConfig tc = new TableConfig(); 
		clone(tc);
		return tc;
	}
}
