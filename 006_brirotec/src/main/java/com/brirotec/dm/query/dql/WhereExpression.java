package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Where子句表达式
 *
 */
public class WhereExpression {
	// 维表表达式（拉链表）
	private Map<String,String> onDimMap = null;
	
	// 将表达式处理成一个字符串对应的字段名（带标准别名）
	private Map<String, Map<Table,List<String>>> expTableFieldsMap = new LinkedHashMap<String, Map<Table,List<String>>>();

	// 是否Join语句
	private boolean hasJoin = false;
	// 若是非Join语句，唯一的表
	private Table fromTable = null;
	// 别名到表名的映射
	private Map<String ,String> aliasTableNameMap = null;
	
	public WhereExpression(Map<String, String> onDimMap, boolean hasJoin, Table fromTable,
			Map<String, String> aliasTableNameMap) {
		super();
		this.hasJoin = hasJoin;
		this.fromTable = fromTable;
		this.onDimMap = onDimMap;
		this.aliasTableNameMap = aliasTableNameMap;
	}
	
	public Map<String, Map<Table,List<String>>> getExpTableFieldsMap(Map<String, String> standardMap){
		Map<String, Map<Table,List<String>>> newExpTableFieldsMap = new LinkedHashMap<String, Map<Table,List<String>>>();
		for (Entry<String, Map<Table,List<String>>> expTableFieldsEntry : expTableFieldsMap.entrySet()) {
			String exp = expTableFieldsEntry.getKey();
			Map<Table,List<String>> tableFieldsMap = expTableFieldsEntry.getValue();
			
			Map<Table,List<String>> newTableFieldsMap = new LinkedHashMap<Table,List<String>>();
			for (Entry<Table, List<String>> tableFieldsEntry : tableFieldsMap.entrySet()) {
				Table table = tableFieldsEntry.getKey();
				List<String> fieldNameList = tableFieldsEntry.getValue();

				List<String> standardList = new ArrayList<String>();
				for (String fieldName : fieldNameList) {
					boolean isFind = false;
					for (String standardName : standardMap.values()) {
						if (standardName.equalsIgnoreCase(fieldName)) {
							standardList.add(standardName);
							isFind = true;
							break;
						}
					}
					// 有可能带的是维表的别名字段
					if (!isFind && onDimMap != null) {
						for (String dimName : onDimMap.keySet()) {
							if (dimName.equalsIgnoreCase(fieldName)) {
								standardList.add(dimName);
								isFind = true;
								break;
							}
						}
					}
					if (!isFind) {
						throw new RQException("Cannot Standard the Field Name!");
					}
				}
				newTableFieldsMap.put(table, standardList);
			}
			newExpTableFieldsMap.put(exp, newTableFieldsMap);
		}
		expTableFieldsMap = newExpTableFieldsMap;
		return expTableFieldsMap;
	}

	/**
	 * where 子句的语法分析，不做语法校验，只做分析。不宜错误处理。
	 * @param tokens
	 * @param expressionTokensList
	 */
	public void getExpressionTokens(Token[] tokens, List<Token[]> expressionTokensList) {
		if (tokens == null) {
			return;
		}

		// 若有or子句，不转换
		int orPos = Tokenizer.scanKeyWord("OR", tokens, 0, tokens.length);
		if (orPos >= 0) {
			expressionTokensList.add(tokens);
		} else {
			List<Token> tokenList = new ArrayList<Token>();
			for (int pos = 0; pos < tokens.length; ++pos) {
				// and连接的转化为数组
				if (tokens[pos].isKeyWord("AND")) {
					if (tokenList.size() > 0) {
						Token[] expressionTokens = new Token[tokenList.size()];
						tokenList.toArray(expressionTokens);
						expressionTokensList.add(expressionTokens);
						tokenList.clear();
					}
					continue;
				}
				// 括号内为逻辑表达式时递归拆分
				if (tokens[pos].getType() == '(') {
					// 查找对应括号的位置
					int end = Tokenizer.scanParen(tokens, pos, tokens.length);
					Token[] subTokens = Arrays.copyOfRange(tokens, pos + 1, end);
					// 检查括号内是否为逻辑表达式（含=,<,>,!,IS,IN）
					boolean isBoolExp = false;
					for (Token subToken : subTokens) {
						if (subToken.getString().equals("=")) {
							isBoolExp = true;
							break;
						}
						if (subToken.getString().equals(">")) {
							isBoolExp = true;
							break;
						}
						if (subToken.getString().equals("<")) {
							isBoolExp = true;
							break;
						}
						if (subToken.getString().equals("!")) {
							isBoolExp = true;
							break;
						}
						if (subToken.isKeyWord("IS")) {
							isBoolExp = true;
							break;
						}
						if (subToken.isKeyWord("IN")) {
							isBoolExp = true;
							break;
						}
					}
					if (isBoolExp) {
						getExpressionTokens(subTokens, expressionTokensList);
					} else {
						for (int inx = pos; inx <= end; inx++) {
							tokenList.add(tokens[inx]);
						}
					}
					pos = end;
					continue;
				}
				tokenList.add(tokens[pos]);
			}
			if (tokenList.size() > 0) {
				Token[] expressionTokens = new Token[tokenList.size()];
				tokenList.toArray(expressionTokens);
				expressionTokensList.add(expressionTokens);
				tokenList.clear();
			}
		}
	}

	/**
	 * 将where子句的表达式的字段以javaExpression方式，然后将字段pop出来。
	 * @param expressionTokensList
	 * @param fieldTokensMap
	 */
	public void getFieldFromExpression(List<Token[]> expressionTokensList, Map<Table, List<Token[]>> fieldTokensMap) {
		for (Token[] expressionTokens : expressionTokensList) {
			
			// 保存where的字段部分
			// 与fieldTokensMap的字段token进行合并
			Map<Table, List<Token[]>> whereFieldTokensMap = new LinkedHashMap<Table, List<Token[]>>();

			Token prevToken = null;
			// Token上一个分析过的Token
			Token lastToken = null;

			// 字段的JavaExpression
			StringBuffer tmp = new StringBuffer();
			// 表达式的Java Expression
			StringBuffer buf = new StringBuffer();
			// IN的列表
			StringBuffer bak = new StringBuffer();
			// 当前条件是否取反
			boolean isNot = false;
			for (Token expressionToken : expressionTokens) {
				if (expressionToken.isKeyWord("OR")) {
					// 若是IN列表，在IN的时候再做判断处理
					if (bak.length() == 0) {
						buf.append(negate(tmp.toString(), isNot));
					} else {
						buf.append(negate(buildInExpression(tmp.toString(), bak.toString()), isNot));
						bak = new StringBuffer();
					}
					buf.append("||");
					tmp = new StringBuffer();
					isNot = false;
				} else if (expressionToken.isKeyWord("AND")) {
					// 若是IN列表，在IN的时候再做判断处理
					if (bak.length() == 0) {
						buf.append(negate(tmp.toString(), isNot));
					} else {
						buf.append(negate(buildInExpression(tmp.toString(), bak.toString()), isNot));
						bak = new StringBuffer();
					}
					buf.append("&&");
					tmp = new StringBuffer();
					isNot = false;
				} else if (expressionToken.isKeyWord("IS")) {
					// do nothing
				} else if (expressionToken.isKeyWord("NOT")) {
					// IS NOT NULL 在NULL处处理，其余为取反
					if (lastToken == null || !lastToken.isKeyWord("IS")) {
						isNot = true;
					}
				} else if (expressionToken.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("IS")) {
					tmp.append("==null");// 空的判断
				} else if (expressionToken.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("NOT")
						&& prevToken != null && prevToken.isKeyWord("IS")) {
					tmp.append("!=null");// 空的判断
				} else if (expressionToken.isKeyWord("IN")) {
					bak.append(tmp.toString());
					tmp = new StringBuffer();
				} else if (expressionToken.getOriginString().equals(">") && lastToken != null
						&& lastToken.getOriginString().equals("<")) {
					// 转换
					tmp.delete(tmp.length() - 1, tmp.length());
					tmp.append("!=");
				} else if (expressionToken.getOriginString().equals("=") && lastToken != null
						&& !lastToken.getOriginString().equals(">") && !lastToken.getOriginString().equals("<")
						&& !lastToken.getOriginString().equals("!")) {
					// 转换
					tmp.append("==");
				} else if (expressionToken.getType() == '\u0003') {
					// 转换
					String strExp = expressionToken.getOriginString();
					strExp = "\"" + strExp.substring(1, strExp.length() - 1) + "\"";
					tmp.append(strExp);
				} else {
					tmp.append(expressionToken.getOriginString());
				}
				prevToken = lastToken;
				lastToken = expressionToken;
			}
			// IN的语句处理
			if (bak.length() != 0) {
				String inExp = buildInExpression(tmp.toString(), bak.toString());
				tmp = new StringBuffer();
				tmp.append(inExp);
			}

			// 未做分割
			String exp = buf.toString().trim() + negate(tmp.toString().trim(), isNot);

			// 处理拉链表字段
			if (onDimMap != null) {
				exp = ExpressionTranslator.translateExp(exp, onDimMap);
			}

			// 处理当前子句的字段token,添加之
			putFieldTokens(expressionTokens, whereFieldTokensMap);

			Map<Table, List<String>> tableFieldMap = new LinkedHashMap<Table, List<String>>();
			// 将字段Token拼接成字段名
			for (Entry<Table, List<Token[]>> whereFieldTokensEntry : whereFieldTokensMap.entrySet()) {
				Table table = whereFieldTokensEntry.getKey();
				List<Token[]> whereFieldTokensList = whereFieldTokensEntry.getValue();
				List<String> fieldList = new ArrayList<String>();
				for (Token[] whereFieldTokens : whereFieldTokensList) {
					buf = new StringBuffer();
					for (Token whereFieldToken : whereFieldTokens) {
						buf.append(whereFieldToken.getOriginString());
					}
					String field = buf.toString().trim();
					fieldList.add(field);
				}
				tableFieldMap.put(table, fieldList);
			}
			expTableFieldsMap.put(exp, tableFieldMap);

			// 合并所有字段
			for (Entry<Table, List<Token[]>> fieldTokensEntry : fieldTokensMap.entrySet()) {
				Table table = fieldTokensEntry.getKey();
				List<Token[]> fieldTokensList = fieldTokensEntry.getValue();
				List<Token[]> whereFieldTokensList = whereFieldTokensMap.get(table);
				if (whereFieldTokensList != null) {
					fieldTokensList.addAll(whereFieldTokensList);
					whereFieldTokensMap.remove(table);
				}
			}
			for (Entry<Table, List<Token[]>> whereFieldTokensEntry : whereFieldTokensMap.entrySet()) {
				Table table = whereFieldTokensEntry.getKey();
				List<Token[]> whereFieldTokensList = whereFieldTokensEntry.getValue();
				fieldTokensMap.put(table, whereFieldTokensList);
			}
		}
	}

	/**
	 * 提取子句中的字段表达式，按所属的表归类。
	 * @param tokens
	 * @param fieldTokensMap
	 */
	private void putFieldTokens(Token[] tokens, Map<Table, List<Token[]>> fieldTokensMap) {
		List<Token> tokenList = new ArrayList<Token>();
		int len = tokens.length;
		for (int i = 0; i < len; ++i) {
			Token token = tokens[i];
			// 分组函数不能出现在where条件中
			if (token.getType() == '\u0001' && Tokenizer.isGatherFunction(token.getString()) && i + 3 < len
					&& tokens[i + 1].getType() == '(') {
				throw new RQException("Gather Function cannot in Where!");
			}
			if (token.getType() == '\u0001') {
				if (!tokenList.isEmpty()) {
					
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensMap == null) {
						throw new RQException("");
					}

					if (!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
					} else if (onDimMap != null) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
					} else {
						Table table = null;
						String tableName = aliasTableNameMap.get(tks[0].getString());
						if (tableName == null) {
							tableName = tks[0].getString();
							aliasTableNameMap.put(tableName, tableName);
						}
						if (fromTable.getName().equalsIgnoreCase(tableName)) {
							table = fromTable;
						} else {
							Table detailTable = fromTable.getDetailTableByName(tableName);
							if (detailTable == null) {
								throw new RQException("Unknown TableName from GenericField Expression!");
							} else {
								table = detailTable;
							}
						}
						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}
						fieldTokensList.add(tks);
					}
				}
				tokenList.add(token);

			} else {
				if (token.getType() == '@' && i + 5 < len && tokens[i + 1].getType() == '.'
						&& tokens[i + 2].getType() == '\u0001'
						&& Tokenizer.isGatherFunction(tokens[i + 2].getString()) && tokens[i + 3].getType() == '(') {
					throw new RQException("Gather Function cannot in Where!");
				}
				if (token.getType() == '.' && i + 4 < len && tokens[i + 1].getType() == '\u0001'
						&& Tokenizer.isGatherFunction(tokens[i + 1].getString()) && tokens[i + 2].getType() == '(') {
					// 分组函数不能出现在where条件中
					throw new RQException("Gather Function cannot in Where!");
				}

				if (token.getType() == '.' && i + 1 < len && tokens[i + 1].getType() == '\u0001') {
					tokenList.add(token);
					tokenList.add(tokens[i + 1]);
					i += 1;
				} else if (token.getType() == '#') {
					tokenList.add(token);
				} else if (token.getType() == '@') {
					tokenList.add(token);

					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensMap == null) {
						throw new RQException("");
					}

					if (!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
					} else if (onDimMap != null) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
					} else {
						Table table = null;
						String tableName = aliasTableNameMap.get(tks[0].getString());
						if (tableName == null) {
							tableName = tks[0].getString();
							aliasTableNameMap.put(tableName, tableName);
						}
						if (fromTable.getName().equalsIgnoreCase(tableName)) {
							table = fromTable;
						} else {
							Table detailTable = fromTable.getDetailTableByName(tableName);
							if (detailTable == null) {
								throw new RQException("Unknown TableName from GenericField Expression!");
							} else {
								table = detailTable;
							}
						}
						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}
						fieldTokensList.add(tks);
					}
				}
			}
		}
		if (!tokenList.isEmpty()) {

			Token[] tks = new Token[tokenList.size()];

			tokenList.toArray(tks);
			tokenList.clear();

			if (fieldTokensMap == null) {
				throw new RQException("");
			}

			if (!hasJoin) {
				List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
				if (fieldTokensList == null) {
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(fromTable, fieldTokensList);
				}
				fieldTokensList.add(tks);
			} else if (onDimMap != null) {
				List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
				if (fieldTokensList == null) {
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(fromTable, fieldTokensList);
				}
				fieldTokensList.add(tks);
			} else {
				Table table = null;
				String tableName = aliasTableNameMap.get(tks[0].getString());
				if (tableName == null) {
					tableName = tks[0].getString();
					aliasTableNameMap.put(tableName, tableName);
				}
				if (fromTable.getName().equalsIgnoreCase(tableName)) {
					table = fromTable;
				} else {
					Table detailTable = fromTable.getDetailTableByName(tableName);
					if (detailTable == null) {
						throw new RQException("Unknown TableName from GenericField Expression!");
					} else {
						table = detailTable;
					}
				}

				List<Token[]> fieldTokensList = fieldTokensMap.get(table);
				if (fieldTokensList == null) {
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(table, fieldTokensList);
				}
				fieldTokensList.add(tks);
			}
		}
	}

	/**
	 * 处理in的语句
	 * 
	 * @param seqStr
	 * @param expStr
	 * @return
	 */
	private String buildInExpression(String seqStr, String expStr) {
		expStr = expStr.trim();
		seqStr = seqStr.trim();
		seqStr = "[" + seqStr.substring(1, seqStr.length() - 1) + "].sort()";
		Object obj = (new Expression(seqStr)).calculate(new Context());
		if (obj instanceof Sequence && ((Sequence) obj).length() >= 1) {
			Sequence seq = (Sequence) obj;
			if (seq.length() == 1) {
				expStr = expStr + "==" + toExpValue(seq.get(1));
			} else {
				// [...].contain@b(a)
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				for (int i = 1; i <= seq.length(); i++) {
					if (i > 1)
						sb.append(",");
					sb.append(toExpValue(seq.get(i)));
				}
				sb.append("].contain@b(%s)");
				expStr = String.format(sb.toString(), expStr);
			}
			return expStr;
		} else {
			throw new RQException("Error in Expression of In!");
		}
	}

	private static String toExpValue(Object value) {
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		return value.toString();
	}

	private static String negate(String exp, boolean isNot) {
		return isNot ? "false==(" + exp + ")" : exp;
	}
}
