package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.Table;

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
	
	public FieldExpression(Token[] gfTokens, TableStruct tableStruct) {
		this.gfTokens = gfTokens;
		this.tableStruct = tableStruct;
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
					throw new RQException("Syntactic Error");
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
