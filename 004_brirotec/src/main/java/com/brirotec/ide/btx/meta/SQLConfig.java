/*
 * Builds a database query cursor by composing the expression connect(db).cursor(sql,...) and
 * evaluating it in the given Context. The connection name, the SQL text and each computed
 * parameter value are first stored as Context parameters, and the expression refers to them by
 * name, so the Context is changed as a side effect. The clone methods copy this object's field
 * values onto another instance, starting with the base class fields.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.Logger;
import com.brirotec.dm.Context;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

import java.util.List;

/**
 * 数据库抽取文本的配置文件
 * 包括连接数据库名称与查询及其参数等信息
 *
 */
public class SQLConfig extends SrcConfig {
	String db;//连接数据库名称
	String sql;//SQL 查询语句
	List<Byte> paramTypes;//参数类型列表
	List<String> paramValues;//参数值列表
	
	public SQLConfig() {
		
	}
	
	public String getDB() {
		return db;
	}
	
	public void setDB(String db) {
		this.db = db;
	}
	
	public String getSQL() {
		return sql;
	}
	
	public void setSQL(String sql) {
		this.sql = sql;
	}
	
	public List<Byte> getParamTypes(){
		return paramTypes;
	}
	
	public void setParamTypes(List<Byte> paramTypes) {
		this.paramTypes = paramTypes;
	}
	
	public List<String> getParamValues(){
		return paramValues;
	}
	
	public void setParamValues(List<String> paramValues) {
		this.paramValues = paramValues;
	}
	
	/**
	 * 生成查询的游标
	 * @param ctx
	 * @return 返回query表达式生成的游标
	 */
	public ICursor createCursor(Context ctx) {
		return createCursor(ctx, true);
	}
	
	/**
	 * 生成查询的游标
	 * @param ctx
	 * @param calcParam 是否计算参数的值
	 * @return 返回query表达式生成的游标
	 */
	public ICursor createCursor(Context ctx, boolean calcParam) {
		ctx.setParamValue("db", db);
		ctx.setParamValue("sql", sql);
		StringBuffer str = new StringBuffer();
		str.append("connect(db).cursor(sql");
		//整个作为db的函数参数
		StringBuffer sbParam = new StringBuffer();
		// A null parameter list yields plain connect(db).cursor(sql) with no extra arguments.
		if (paramValues != null) {
			for (int i = 0; i < paramValues.size(); i++) {
				Object val = null;
				// When calcParam is false the parameter names are still appended but each is bound
				// to null; getDataStruct's structure probe calls in this mode.
				if (calcParam) {
					Expression valExp = new Expression(ctx,paramValues.get(i));
					val = valExp.calculate(ctx);
				}
				// Example: two entries give "connect(db).cursor(sql,sqlParam0,sqlParam1)", where
				// each name refers to a context parameter holding the computed value.
				String paramName = "sqlParam" + i;
				ctx.setParamValue(paramName, val);
				sbParam.append(",");
				sbParam.append(paramName);
			}
		}
		str.append(sbParam);
		str.append(")");
		
		String strExp = str.toString();
		Logger.debug(name + ":" + strExp);
		Expression exp = new Expression(ctx,strExp);
		return (ICursor)exp.calculate(ctx);
	}
	
	/*
	 * 深度复制
	 * @param sc，设置
	 */
	public void clone(SQLConfig sc) {
		// The lists are handed over as the same objects, so the copy shares paramTypes and
		// paramValues with this instance and changing one changes both.
		super.clone(sc);
		sc.setDB(db);
		sc.setSQL(sql);
		sc.setParamTypes(paramTypes);
		sc.setParamValues(paramValues);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		SQLConfig sc = new SQLConfig();
		clone(sc);
		return sc;
	}
}
