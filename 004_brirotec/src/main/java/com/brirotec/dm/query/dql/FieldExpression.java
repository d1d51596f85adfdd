package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 根据表结构和Token数组获取对应的引用比表达式
 * [MainTable或其链接表中的某个表.]字段名[#层次名]|[#层次名][@维表]|[.链接表名]
 *
 */
public class FieldExpression {
	//DQL中某个字段引用Token数组,如A.B.C.D
	private Token[] gfTokens = null;
	//表结构,如当前DQL的主表结构
	private TableStruct tableStruct = null;
	//是否维表层次函数
	private boolean rvsFunction = false;
	
	private Map<String, String> aliasTableNameMap = null;
	private boolean hasJoin = false;
	private Table fromTable = null;

	public FieldExpression(Token[] gfTokens, TableStruct tableStruct) {
		this.gfTokens = gfTokens;
		this.tableStruct = tableStruct;
	}

	/**
	 * @param aliasTableNameMap 表别名到表名，hasJoin时字段须以表别名开头，否则可省略，缺省为fromTable
	 */
	public FieldExpression(Token[] gfTokens, Map<String, String> aliasTableNameMap, boolean hasJoin, Table fromTable,
			Map<String, String> recordMap, Map<String, String> tableAliasNameMap) {
		this.gfTokens = gfTokens;
		this.aliasTableNameMap = aliasTableNameMap;
		this.hasJoin = hasJoin;
		this.fromTable = fromTable;
	}

	/**
	 * 广义字段：表，接着外键(.)、字段、层函数(#名)、显示函数(#)，最后可为附表(@名)
	 */
	public List<Object> getGenericField() {
		Token[] tks = gfTokens;
		int len = tks.length, i = 0;
		Table point = fromTable;
		if (len > 2 && tks[1].getType() == '.') {
			String tableName = null;
			for (Map.Entry<String, String> e : aliasTableNameMap.entrySet()) {
				if (e.getKey().equalsIgnoreCase(tks[0].getOriginString())) tableName = e.getValue();
			}
			if (tableName != null) {
				point = fromTable.getLogicMetaData().getTableByName(tableName);
				i = 2;
			} else if (hasJoin) {
				throw new RQException("字段表达式中出现未知的表别名:" + tks[0].getOriginString());
			}
		}
		List<Object> gf = new ArrayList<Object>();
		gf.add(point);
		while (i < len) {
			if (i > 0 && i + 1 == len && tks[i].equals("*")) { // t.*：以point的首字段代表其表，调用者取字段的表
				gf.add(point.getFieldList().get(0));
				return gf;
			}
			if (tks[i].getType() != '\u0001') throw new RQException("字段表达式语法错误");
			String name = tks[i].getOriginString();
			char next = i + 1 < len ? tks[i + 1].getType() : 0;
			if (next == '.') {
				ForeignKey fk = point.getForeignKeyByName(name);
				for (Table at : point.getAnnexTableList()) {
					if (fk == null) fk = at.getForeignKeyByName(name);
				}
				if (fk == null) throw new RQException("未知的外键:" + name);
				gf.add(fk);
				point = fk.getRefTable();
				i += 2;
				continue;
			}
			if (next == '@') {
				Table at = point.getAnnexTableByName(tks[i + 1].getTableName());
				Field f = at == null ? null : findField(at, name);
				if (f == null || i + 2 != len) throw new RQException("未知的字段:" + name);
				gf.add(f);
				gf.add(at);
				return gf;
			}
			Field f = findField(point, name);
			for (Table at : point.getAnnexTableList()) {
				if (f == null) f = findField(at, name);
			}
			if (f == null) throw new RQException("未知的字段:" + name);
			gf.add(f);
			for (i++; i < len && tks[i].getType() == '#'; i++) {
				String lv = tks[i].getLevelName();
				if (lv.isEmpty()) {
					RvsFunction rvs = f.getDim() == null ? null : f.getDim().getRvsFunction();
					if (rvs == null || i + 1 != len) throw new RQException("字段没有显示函数:" + name);
					rvsFunction = true;
					gf.add(rvs);
					return gf;
				}
				LevelFunction lf = f.getLevelFunctionByName(lv);
				if (lf == null) throw new RQException("未知的层函数:" + lv);
				gf.add(lf);
				f = lf.getDestDim();
				point = lf.getRefTable();
			}
			if (i < len) {
				if (tks[i].getType() != '.' || gf.get(gf.size() - 1) instanceof Field) throw new RQException("字段表达式语法错误");
				i++;
			}
		}
		if (gf.size() == 1) throw new RQException("字段表达式语法错误");
		return gf;
	}

	private static Field findField(Table t, String name) {
		Field f = t.getFieldByName(name);
		return f != null ? f : t.getPseudoFieldByName(name);
	}

	/**
	 * 把字段Tokens转成标准的广义字段名(表别名.路径)的Tokens，table为空时用fromTable，recordMap记下标准名到原串
	 */
	public static Token[] standardGenericField(boolean hasJoin, Token[] tks, Table table,
			Map<String, String> aliasTableNameMap, Map<String, String> recordMap, Table fromTable,
			Map<String, String> tableAliasNameMap) {
		FieldExpression fe = new FieldExpression(tks, aliasTableNameMap, hasJoin, table == null ? fromTable : table,
				recordMap, tableAliasNameMap);
		String name = TableStruct.getGenericFieldName(tableAliasNameMap, fe.getGenericField());
		StringBuilder sb = new StringBuilder();
		for (Token tk : tks) sb.append(tk.getOriginString());
		if (recordMap != null) recordMap.put(name, sb.toString());
		return Tokenizer.parse(name);
	}
	
	/**
	 * 是否是维表层次函数
	 */
	public boolean isRvsFunction() {
		return this.rvsFunction;
	}
	
	/**
	 * 根据引用的Token数组和表结构,获取对应的字段对象
	 */
	public Field getField(boolean hasJoin) {
		Field f1 = findField(gfTokens, tableStruct, true);
		if(!hasJoin) {
			Field f2 = findField(gfTokens, tableStruct, false);
			if(f1 != null && f2 != null) {
				throw new RQException("Ambiguous Expression");
			}else if(f1 == null && f2 != null) {
				f1 = f2;
			}
		}
		return f1;
	}
	
	/**
	 * 根据要引用的表达式,获取表达式指向字段
	 * @param tokens 待引用token数组
	 * @param ts 表结构 
	 * @param hasTableHead 是否是添加了表头,如主表名或者主表链接表名
	 */
	private Field findField(Token[] tokens, TableStruct ts, boolean hasTableHead) {
		if(ts == null) {
			throw new RQException("TableStruct Object is Null!");
		}
		
		Table point = ts.getTable();
		Field apply = null;
		int len = tokens.length;
		for(int i = 0; i < tokens.length; i++) {
			if(tokens[i].getType() == '\u0001' && i == 0 && hasTableHead) {
				if (i + 1 >= len || tokens[i + 1].getType() != '.') {
					return null;
				}
				
				String tableName = tokens[i].getOriginString();
				//指向主表?
				if (!ts.getTableName().equalsIgnoreCase(tableName) && 
						!ts.getAliasName().equalsIgnoreCase(tableName)) {
					//指向链接表					
					for (Table at : ts.getTable().getAnnexTableList()) {
						if (at.getName().equalsIgnoreCase(tableName)) {
							point = at;
						}
					}
					//如果既不指向主表,也没有链接表
					if (point == ts.getTable()) {
						return null;
					}
				}
			}else if (tokens[i].getType() == '.' && i > 0 && i + 1 < len) {
				if ((tokens[i - 1].getType() == '\u0001' || tokens[i - 1].getType() == '#')
						&& tokens[i + 1].getType() == '\u0001') {
				} else {
					throw new RQException("Syntactic Error");
				}
			} else if (tokens[i].getType() == '\u0001' && i >= 0 && i + 1 < len && tokens[i + 1].getType() == '#') {				
				String fieldName = tokens[i].getOriginString();
				String levelFunctionName = tokens[i + 1].getLevelName();
				
				Field fd = null;
				for (Table at : point.getAnnexTableList()) {
					Field tmp = at.getFieldByName(fieldName);
					if (tmp != null) {
						if (fd != null) {
							throw new RQException("Ambiguous Expression");
						} else {
							fd = tmp;
						}
					}
				}
				
				if (fd == null) {
					return null;
				}
				
				if (levelFunctionName.isEmpty()) {
					apply = fd;
					this.rvsFunction = true;
					return apply;
				}
				
				LevelFunction lf = fd.getLevelFunctionByName(levelFunctionName);
				if (lf == null) {
					return null;
				} else if (i + 2 == len) {
					apply = lf.getDestDim();
					return apply;
				}
				point = lf.getRefTable();
				i++;			
			}else if(tokens[i].getType() == '\u0001' && i >= 0 &&
				i + 2 == len && tokens[i + 1].getType() == '@') {
				String fieldName = tokens[i].getOriginString();
				String tableName = tokens[i + 1].getTableName();
				Field fd = point.getAnnexTableByName(tableName).getFieldByName(fieldName);
				if(fd == null) {
					return null;
				}else {
					apply = fd;
					return apply;
				}
			}else if (tokens[i].getType() == '\u0001' && i >= 0 && i + 1 < len) {
				String foreignKeyName = tokens[i].getOriginString();
				ForeignKey fk = null;
				for (Table at : point.getAnnexTableList()) {
					ForeignKey tmp = at.getForeignKeyByName(foreignKeyName);
					if (tmp != null) {
						if (fk != null) {
							throw new RQException("Ambiguous Expression");
						} else {
							fk = tmp;
						}
					}
				}
				if (fk == null) {
					return null;
				}
				point = fk.getRefTable();
			} else if (tokens[i].getType() == '\u0001' && i + 1 == len) {
				String fieldName = tokens[i].getOriginString();
				Field fd = null;
				for (Table at : point.getAnnexTableList()) {
					Field tmp = at.getFieldByName(fieldName);
					if (tmp != null) {
						if (fd != null) {
							throw new RQException("Ambiguous Expression");
						} else {
							fd = tmp;
						}
					}
				}
				if (fd == null) {
					return null;
				}
				
				apply = fd;
				return apply;
			} else {
				throw new RQException("Syntactic Error!");
			}
		}
		return apply;
	}
}
