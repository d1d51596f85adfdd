package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.utils.ExpressionTranslator;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Having 语句类
 */
public class HavingExpression {
	private Map<String, Map<Table, List<String>>> expTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();

	private List<String> afterFilterList = new ArrayList<String>();

	private List<GatherExpression> gatherExpressionList = null;

	private boolean hasJoin = false;
	private Table fromTable = null;

	private Map<String, String> aliasTableNameMap = null;

	private Map<String, String> recordMap = null;
	
	private Map<String, String> tableAliasNameMap = null;

	public HavingExpression(boolean hasJoin, Table fromTable, Map<String, String> aliasTableNameMap, List<GatherExpression> gatherExpressionList,
			Map<String, String> recordMap, Map<String, String> tableAliasNameMap) {
		this.hasJoin = hasJoin;
		this.fromTable = fromTable;
		this.aliasTableNameMap = aliasTableNameMap;
		this.gatherExpressionList = gatherExpressionList;

		this.recordMap = recordMap;
		this.tableAliasNameMap = tableAliasNameMap;
	}

	/**
	 * 获取Having字表达式与字段列表的对应关系
	 * 
	 * @return 对应关系
	 */
	public Map<String, Map<Table, List<String>>> getExpTableFieldsMap(Map<String, String> standardMap,
			Map<String, String> outerPseudoField2ExpMap, Map<String, List<String>> outerPseudoField2FieldMap) {
		Map<String, Map<Table, List<String>>> newExpTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();
		for (Map.Entry<String, Map<Table, List<String>>> expTableFieldsEntry : expTableFieldsMap.entrySet()) {
			String exp = expTableFieldsEntry.getKey();
			Map<Table, List<String>> tableFieldsMap = expTableFieldsEntry.getValue();
			Map<Table, List<String>> newTableFieldsMap = new LinkedHashMap<Table, List<String>>();
			for (Map.Entry<Table, List<String>> tableFieldsEntry : tableFieldsMap.entrySet()) {
				Table table = tableFieldsEntry.getKey();
				List<String> fieldNameList = tableFieldsEntry.getValue();
				List<String> standardList = new ArrayList<String>();
				for (String fieldName : fieldNameList) {
					boolean has = false;
					for (String standardName : standardMap.values()) {
						if (standardName.equalsIgnoreCase(fieldName)) {
							standardList.add(standardName);
							has = true;
							break;
						}
					}
					// 理论上全部都应该匹配到
					if (!has) {
						throw new RQException("Cannot Standard the Field Name!");
					}
				}

				newTableFieldsMap.put(table, standardList);
			}

			newExpTableFieldsMap.put(exp, newTableFieldsMap);
		}
		this.expTableFieldsMap = newExpTableFieldsMap;

		if (!outerPseudoField2ExpMap.isEmpty()) {
			newExpTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();
			for (Map.Entry<String, Map<Table, List<String>>> expTableFieldsEntry : this.expTableFieldsMap.entrySet()) {
				String filter = expTableFieldsEntry.getKey();
				Map<Table, List<String>> tableFieldListMap = expTableFieldsEntry.getValue();

				Map<Table, List<String>> newTableFieldListMap = new LinkedHashMap<Table, List<String>>();
				boolean containOuterPseudoField = false;
				for (Map.Entry<Table, List<String>> tableFieldListEntry : tableFieldListMap.entrySet()) {
					Table table = tableFieldListEntry.getKey();
					List<String> fieldList = tableFieldListEntry.getValue();

					List<String> newFieldList = new ArrayList<String>();
					for (String genericFieldName : fieldList) {
						if (outerPseudoField2ExpMap.containsKey(genericFieldName)) {
							List<String> genericFieldNameList = outerPseudoField2FieldMap.get(genericFieldName);
							for (String newGenericFieldName : genericFieldNameList) {
								if (!newFieldList.contains(newGenericFieldName)) {
									newFieldList.add(newGenericFieldName);
								}
							}
							containOuterPseudoField = true;
						} else {
							newFieldList.add(genericFieldName);
						}
					}

					newTableFieldListMap.put(table, newFieldList);
				}

				if (containOuterPseudoField) {
					filter = ExpressionTranslator.translateExp(filter, outerPseudoField2ExpMap);
				}
				newExpTableFieldsMap.put(filter, newTableFieldListMap);
			}

			this.expTableFieldsMap = newExpTableFieldsMap;
		}

		return this.expTableFieldsMap;
	}

	// 没有OR运算符时将Having字句的Token按AND运算符分割
	public void getExpressionTokens(Token tokens[], List<Token[]> expressionTokensList) {
		if (tokens == null)
			return;
		int pos = Tokenizer.scanKeyWord("OR", tokens, 0, tokens.length);

		if (pos < 0) {
			List<Token> tokenList = new ArrayList<Token>();
			for (pos = 0; pos < tokens.length; ++pos) {
				if (tokens[pos].isKeyWord("AND")) {
					if (tokenList.size() > 0) {
						Token[] expressionTokens = new Token[tokenList.size()];
						tokenList.toArray(expressionTokens);
						expressionTokensList.add(expressionTokens);
						tokenList.clear();
					}
				} else {
					if (tokens[pos].getType() == '(') {
						int end = Tokenizer.scanParen(tokens, pos, tokens.length);
						Token[] subTokens = Arrays.copyOfRange(tokens, pos + 1, end);
						boolean isBoolExp = false;
						for (Token subToken : subTokens) {
							if (subToken.getString().equals("=")) {
								isBoolExp = true;
							} else if (subToken.getString().equals(">")) {
								isBoolExp = true;
							} else if (subToken.getString().equals("<")) {
								isBoolExp = true;
							} else if (subToken.getString().equals("!")) {
								isBoolExp = true;
							} else if (subToken.isKeyWord("IS")) {
								isBoolExp = true;
							} else if (subToken.isKeyWord("IN")) {
								isBoolExp = true;
							}

							if (isBoolExp) {
								break;
							}
						}

						if (!isBoolExp) {
							for (int i = pos; i <= end; i++) {
								tokenList.add(tokens[i]);
							}
						} else {
							getExpressionTokens(subTokens, expressionTokensList);
						}

						pos = end;
					} else {
						tokenList.add(tokens[pos]);
					}
				}
			}

			if (tokenList.size() > 0) {
				Token[] expressionTokens = new Token[tokenList.size()];
				tokenList.toArray(expressionTokens);
				expressionTokensList.add(expressionTokens);
				tokenList.clear();
			}
		} else {
			expressionTokensList.add(tokens);
		}
	}

	public void getFieldFromExpression(List<Token[]> expressionTokensList, Map<Table, List<Token[]>> fieldTokensMap) {
		for (Token[] expressionTokens : expressionTokensList) {
			Map<Table, List<Token[]>> havingFieldTokensMap = new LinkedHashMap<Table, List<Token[]>>();

			StringBuffer expBuf = new StringBuffer();
			getFieldTokens(expressionTokens, havingFieldTokensMap, expBuf);
			String newExp = expBuf.toString();

			if (gatherExpressionList.isEmpty()) {
				Map<Table, List<String>> tableFieldMap = new LinkedHashMap<Table, List<String>>();
				for (Map.Entry<Table, List<Token[]>> havingFieldTokensEntry : havingFieldTokensMap.entrySet()) {
					Table table = havingFieldTokensEntry.getKey();
					List<Token[]> havingFieldTokensList = havingFieldTokensEntry.getValue();

					List<String> fieldList = new ArrayList<String>();
					for (Token[] havingFieldTokens : havingFieldTokensList) {
						StringBuffer buf = new StringBuffer();
						for (Token havingFieldToken : havingFieldTokens) {
							buf.append(havingFieldToken.getOriginString());
						}

						String field = buf.toString().trim();
						fieldList.add(field);
					}

					tableFieldMap.put(table, fieldList);
				}
				expTableFieldsMap.put(newExp, tableFieldMap);

				// 合并having中的字段
				for (Map.Entry<Table, List<Token[]>> fieldTokensEntry : fieldTokensMap.entrySet()) {
					Table table = fieldTokensEntry.getKey();
					List<Token[]> fieldTokensList = fieldTokensEntry.getValue();

					List<Token[]> havingFieldTokensList = havingFieldTokensMap.get(table);
					if (havingFieldTokensList != null) {
						fieldTokensList.addAll(havingFieldTokensList);
						havingFieldTokensMap.remove(table);
					}
				}

				for (Map.Entry<Table, List<Token[]>> havingFieldTokensEntry : havingFieldTokensMap.entrySet()) {
					Table table = havingFieldTokensEntry.getKey();
					List<Token[]> havingFieldTokensList = havingFieldTokensEntry.getValue();
					fieldTokensMap.put(table, havingFieldTokensList);
				}
			} else {
				afterFilterList.add(newExp);
			}
		}
	}

	private void getFieldTokens(Token[] tokens, Map<Table, List<Token[]>> fieldTokensMap, StringBuffer expBuf) {
		List<Token> tokenList = new ArrayList<Token>();
		Token prevToken = null;
		Token lastToken = null;
		int len = tokens.length;
		for (int i = 0; i < len; i++) {
			Token token = tokens[i];
			if (!hasJoin && token.getType() == '\u0001' && Tokenizer.isGatherFunction(token.getString()) && i + 3 < len && tokens[i + 1].getType() == '(') {
				// 如果TokenList不为空，则说明有字段
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensMap == null) {
						throw new RQException("未知错误");
					}

					if (!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}

						tks = FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap,
								recordMap, fromTable, tableAliasNameMap);

						fieldTokensList.add(tks);
					} else {
						Table table = null;
						String aliasName = tks[0].getString();
						String tableName = aliasTableNameMap.get(aliasName);
						if (tableName == null) {
							for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(aliasName)) {
									tableName = entry.getValue();
								}
							}

							if (tableName == null) {
								throw new RQException("Having子句中广义字段表达式中表名错误");
							}
						}

						if (fromTable.getName().equalsIgnoreCase(tableName)) {
							table = fromTable;
						} else {
							Table detailTable = fromTable.getDetailTableByName(tableName);
							if (detailTable == null) {
								throw new RQException("Having子句中出现未知的表名");
							}

							table = detailTable;
						}

						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}

						fieldTokensList.add(tks);
					}

					StringBuilder sb = new StringBuilder();
					for (Token tk : tks) {
						sb.append(tk.getOriginString());
					}

					int pos = expBuf.indexOf("\b");
					expBuf.replace(pos, pos + 1, sb.toString());
				}

				int end = Tokenizer.scanParen(tokens, i + 1, len);
				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}

				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				// function( N ( p , p , p ) )
				// 0 1 2 3 4 len-3 len-2 len-1
				// 要传参数的字段
				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length - 1);

				GatherExpression gatherExp = new GatherExpression(fromTable, token.getString(), paramTokens,
						gatherExpressionList.size(), aliasTableNameMap, hasJoin, fromTable, recordMap, tableAliasNameMap);

				// 重用GatherExpression
				for (GatherExpression ge : gatherExpressionList) {
					if (gatherExp.isIdentical(ge)) {
						gatherExp = ge;
					}
				}

				if (!gatherExpressionList.contains(gatherExp)) {
					gatherExpressionList.add(gatherExp);
				}

				expBuf.append(gatherExp.getIdent());

				i = end;
			} else if (token.getType() == '\u0001' && i + 3 < len && tokens[i + 1].getType() == '(') {
				// 如果TokenList不为空，则说明有字段
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensMap == null) {
						throw new RQException("未知错误");
					}

					if (!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}

						tks = FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap,
								recordMap, fromTable, tableAliasNameMap);

						fieldTokensList.add(tks);
					} else {
						Table table = null;
						String aliasName = tks[0].getString();
						String tableName = aliasTableNameMap.get(aliasName);
						if (tableName == null) {
							for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(aliasName)) {
									tableName = entry.getValue();
								}
							}

							if (tableName == null) {
								throw new RQException("Having子句中广义字段表达式中表名错误");
							}
						}

						if (fromTable.getName().equalsIgnoreCase(tableName)) {
							table = fromTable;
						} else {
							Table detailTable = fromTable.getDetailTableByName(tableName);
							if (detailTable == null) {
								throw new RQException("Having子句中出现未知的表名");
							}

							table = detailTable;
						}

						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}

						fieldTokensList.add(tks);
					}

					StringBuilder sb = new StringBuilder();
					for (Token tk : tks) {
						sb.append(tk.getOriginString());
					}

					int pos = expBuf.indexOf("\b");
					expBuf.replace(pos, pos + 1, sb.toString());
				}

				expBuf.append(Tokenizer.parseFunction(token.getString()));
				expBuf.append("(");

				int end = Tokenizer.scanParen(tokens, i + 1, len);
				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}

				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				// function( N ( p , p , p ) )
				// 0 1 2 3 4 len-3 len-2 len-1
				// 要传参数的字段
				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length - 1);

				getFieldTokens(paramTokens, fieldTokensMap, expBuf);

				expBuf.append(")");

				i = end;
			} else if (token.getType() == '\u0001') {
				// 如果TokenList不为空，说明有字段
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensMap == null) {
						throw new RQException("未知错误");
					}

					if (!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(fromTable, fieldTokensList);
						}

						tks = FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap,
								recordMap, fromTable, tableAliasNameMap);

						fieldTokensList.add(tks);
					} else {
						Table table = null;
						String aliasName = tks[0].getString();
						String tableName = aliasTableNameMap.get(aliasName);
						if (tableName == null) {
							for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(aliasName)) {
									tableName = entry.getValue();
								}
							}

							if (tableName == null) {
								throw new RQException("Having子句中广义字段表达式中表名错误");
							}
						}

						if (fromTable.getName().equalsIgnoreCase(tableName)) {
							table = fromTable;
						} else {
							Table detailTable = fromTable.getDetailTableByName(tableName);
							if (detailTable == null) {
								throw new RQException("Having子句中出现未知的表名");
							}

							table = detailTable;
						}

						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if (fieldTokensList == null) {
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}

						fieldTokensList.add(tks);
					}

					StringBuilder sb = new StringBuilder();
					for (Token tk : tks) {
						sb.append(tk.getOriginString());
					}

					int pos = expBuf.indexOf("\b");
					expBuf.replace(pos, pos + 1, sb.toString());
				}

				tokenList.add(token);

				expBuf.append("\b");
			} else if (token.getType() == '@' && i + 5 < len && tokens[i + 1].getType() == '.'
					&& tokens[i + 2].getType() == '\u0001' && Tokenizer.isGatherFunction(tokens[i + 2].getString())
					&& tokens[i + 3].getType() == '(') {
				int end = Tokenizer.scanParen(tokens, i + 3, len);

				if (i == 0 || lastToken == null) {
					throw new RQException("语法错误");
				}

				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}

				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				String aliasName = token.getTableName();
				String tableName = aliasTableNameMap.get(aliasName);
				if (tableName == null) {
					for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
						if (entry.getKey().equalsIgnoreCase(aliasName)) {
							tableName = entry.getValue();
						}
					}

					if (tableName == null) {
						throw new RQException("Having子句中聚合函数表达式中子表名错误");
					}
				}

				Table detailTable = fromTable.getDetailTableByName(tableName);
				if (detailTable == null) {
					throw new RQException("Having子句中聚合函数表达式中出现未知的子表名");
				}

				// function( @( N ( p , p , p ) ) )
				// 0 1 2 3 4 5 len-3 len-2 len-1
				// 要传参数的字段
				Token[] paramTokens = Arrays.copyOfRange(tks, 5, tks.length - 1);

				GatherExpression gatherExp = new GatherExpression(detailTable, tokens[i + 2].getString(), paramTokens,
						gatherExpressionList.size(), aliasTableNameMap, hasJoin, fromTable, recordMap, tableAliasNameMap);

				// 重用GatherExpression
				for (GatherExpression ge : gatherExpressionList) {
					if (gatherExp.isIdentical(ge)) {
						gatherExp = ge;
					}
				}

				if (!gatherExpressionList.contains(gatherExp)) {
					gatherExpressionList.add(gatherExp);
				}

				int pos = expBuf.indexOf("\b");
				expBuf.replace(pos, pos + 1, gatherExp.getIdent());

				i = end;
			} else if (token.getType() == '.' && i + 4 < len && tokens[i + 1].getType() == '\u0001'
					&& Tokenizer.isGatherFunction(tokens[i + 1].getString()) && tokens[i + 2].getType() == '(') {
				int end = Tokenizer.scanParen(tokens, i + 2, len);

				if (i == 0 || lastToken == null) {
					throw new RQException("语法错误");
				}

				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}

				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				// function( N.N ( p , p , p ) )
				// 0 1 2 3 4 5 len-3 len-2 len-1
				// 要传参数的字段
				Token[] paramTokens = Arrays.copyOfRange(tks, 4, tks.length - 1);

				Table table = null;
				if (!hasJoin) {
					table = fromTable;
				} else {
					String aliasName = tks[0].getString();
					String tableName = aliasTableNameMap.get(aliasName);
					if (tableName == null) {
						for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
							if (entry.getKey().equalsIgnoreCase(aliasName)) {
								tableName = entry.getValue();
							}
						}

						if (tableName == null) {
							throw new RQException("Having子句中聚合函数表达式的表名错误");
						}
					}

					if (fromTable.getName().equalsIgnoreCase(tableName)) {
						table = fromTable;
					} else {
						Table detailTable = fromTable.getDetailTableByName(tableName);
						if (detailTable == null) {
							throw new RQException("Having子句中聚合函数表达式出现未知的表名");
						}

						table = detailTable;
					}
				}

				GatherExpression gatherExp = new GatherExpression(table, tokens[i + 1].getString(), paramTokens,
						gatherExpressionList.size(), aliasTableNameMap, hasJoin, fromTable, recordMap, tableAliasNameMap);

				// 重用GatherExpression
				for (GatherExpression ge : gatherExpressionList) {
					if (gatherExp.isIdentical(ge)) {
						gatherExp = ge;
					}
				}

				if (!gatherExpressionList.contains(gatherExp)) {
					gatherExpressionList.add(gatherExp);
				}

				int pos = expBuf.indexOf("\b");
				expBuf.replace(pos, pos + 1, gatherExp.getIdent());

				i = end;
			} else if (token.getType() == '.' && i + 1 < len && tokens[i + 1].getType() == '\u0001') {
				tokenList.add(token);
				tokenList.add(tokens[i + 1]);
				i++;
			} else if (token.getType() == '#') {
				tokenList.add(token);
			} else if (token.getType() == '@') {
				tokenList.add(token);
				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				if (fieldTokensMap == null) {
					throw new RQException("Having子句解析内部异常");
				}

				if (!hasJoin) {
					List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
					if (fieldTokensList == null) {
						fieldTokensList = new ArrayList<Token[]>();
						fieldTokensMap.put(fromTable, fieldTokensList);
					}

					tks = FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap,
							recordMap, fromTable, tableAliasNameMap);

					fieldTokensList.add(tks);
				} else {
					Table table = null;
					String aliasName = tks[0].getString();
					String tableName = aliasTableNameMap.get(aliasName);
					if (tableName == null) {
						for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
							if (entry.getKey().equalsIgnoreCase(aliasName)) {
								tableName = entry.getValue();
							}
						}

						if (tableName == null) {
							throw new RQException("Having子句中广义字段表达式的表名错误");
						}
					}

					if (fromTable.getName().equalsIgnoreCase(tableName)) {
						table = fromTable;
					} else {
						Table detailTable = fromTable.getDetailTableByName(tableName);
						if (detailTable == null) {
							throw new RQException("Having子句中广义字段表达式存在未知表名");
						}

						table = detailTable;
					}

					List<Token[]> fieldTokensList = fieldTokensMap.get(table);
					if (fieldTokensList == null) {
						fieldTokensList = new ArrayList<Token[]>();
						fieldTokensMap.put(table, fieldTokensList);
					}

					fieldTokensList.add(tks);
				}

				StringBuilder sb = new StringBuilder();
				for (Token tk : tks) {
					sb.append(tk.getOriginString());
				}

				int pos = expBuf.indexOf("\b");
				expBuf.replace(pos, pos + 1, sb.toString());
			} else if (token.isKeyWord("OR")) {
				expBuf.append("||");
			} else if (token.isKeyWord("AND")) {
				expBuf.append("&&");
			} else if (token.isKeyWord("IS") || token.isKeyWord("NOT")) {
				// IS、NOT 与后面的 NULL 一起处理，NOT IN 在 IN 中处理
				if (token.isKeyWord("NOT") && !(lastToken != null && lastToken.isKeyWord("IS"))
						&& !(i + 1 < len && (tokens[i + 1].isKeyWord("IN") || tokens[i + 1].isKeyWord("NULL")))) {
					expBuf.append("!");
				}
			} else if (token.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("IS")) {
				expBuf.append("==null");
			} else if (token.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("NOT")
					&& prevToken != null && prevToken.isKeyWord("IS")) {
				expBuf.append("!=null");
			} else if (token.isKeyWord("IN") && i + 3 < len && tokens[i + 1].getType() == '(') {
				String seqStr = "";
				int end = Tokenizer.scanParen(tokens, i + 1, len);
				for (int j = i + 1; j <= end; j++) {
					String s = tokens[j].getOriginString();
					// 字符串改用双引号
					seqStr += tokens[j].getType() == '\u0003' ? "\"" + s.substring(1, s.length() - 1) + "\"" : s;
				}
				i = end;

				String expStr = expBuf.toString();
				int rParen = 0;
				char last = 0;
				for (int j = expBuf.length() - 1; j >= 0; j--) {
					char c = expBuf.charAt(j);
					if (c == ')') {
						rParen++;
					} else if (c == '(') {
						rParen--;
					}

					if (rParen < 0) {
						if (expStr.endsWith("(")) {
							throw new RQException("Having子句中In子句表达式错误");
						} else {
							expStr = expBuf.substring(j + 1);
							expBuf.delete(j + 1, expBuf.length());
							break;
						}
					} else if (rParen == 0 && c == '&' && last == '&') {
						if (expStr.endsWith("&&")) {
							throw new RQException("Having子句中In子句表达式错误");
						} else {
							expStr = expBuf.substring(j + 2);
							expBuf.delete(j + 2, expBuf.length());
							break;
						}
					} else if (rParen == 0 && c == '|' && last == '|') {
						if (expStr.endsWith("||")) {
							throw new RQException("Having子句中In子句表达式错误");
						} else {
							expStr = expBuf.substring(j + 2);
							expBuf.delete(j + 2, expBuf.length());
							break;
						}
					}

					if (j == 0) {
						if (rParen > 0) {
							throw new RQException("Having子句中In子句表达式错误");
						}
						expBuf.delete(0, expBuf.length());
						break;
					}

					last = c;
				}

				String inExpStr = getInExpStr(seqStr, expStr);
				if (lastToken != null && lastToken.isKeyWord("NOT")) {
					inExpStr = "!(" + inExpStr + ")";
				}
				expBuf.append(inExpStr);

			} else if (token.getOriginString().equals(">") && lastToken != null
					&& lastToken.getOriginString().equals("<")) {
				expBuf.delete(expBuf.length() - 1, expBuf.length());
				expBuf.append("!=");
			} else if (token.getOriginString().equals("=") && lastToken != null
					&& !lastToken.getOriginString().equals(">") && !lastToken.getOriginString().equals("<")
					&& !lastToken.getOriginString().equals("!")) {
				expBuf.append("==");
			} else if (token.getType() == '\u0003') {
				String strExp = token.getOriginString();
				strExp = "\"" + strExp.substring(1, strExp.length() - 1) + "\"";
				expBuf.append(strExp);
			} else {
				expBuf.append(token.getOriginString());
			}

			prevToken = lastToken;
			lastToken = token;
		}

		// 将剩余的字段放入字段表中
		if (!tokenList.isEmpty()) {
			Token[] tks = new Token[tokenList.size()];
			tokenList.toArray(tks);
			tokenList.clear();

			if (fieldTokensMap == null) {
				throw new RQException("未知错误");
			}

			if (!hasJoin) {
				List<Token[]> fieldTokensList = fieldTokensMap.get(fromTable);
				if (fieldTokensList == null) {
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(fromTable, fieldTokensList);
				}

				tks = FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap,
						fromTable, tableAliasNameMap);

				fieldTokensList.add(tks);
			} else {
				Table table = null;
				String aliasName = tks[0].getString();
				String tableName = aliasTableNameMap.get(aliasName);
				if (tableName == null) {
					for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
						if (entry.getKey().equalsIgnoreCase(aliasName)) {
							tableName = entry.getValue();
						}
					}

					if (tableName == null) {
						throw new RQException("Having子句中广义字段表达式的表名错误");
					}
				}

				if (fromTable.getName().equalsIgnoreCase(tableName)) {
					table = fromTable;
				} else {
					Table detailTable = fromTable.getDetailTableByName(tableName);
					if (detailTable == null) {
						throw new RQException("Having子句中广义字段表达式存在未知表名");
					}

					table = detailTable;
				}

				List<Token[]> fieldTokensList = fieldTokensMap.get(table);
				if (fieldTokensList == null) {
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(table, fieldTokensList);
				}

				fieldTokensList.add(tks);
			}

			StringBuilder sb = new StringBuilder();
			for (Token tk : tks) {
				sb.append(tk.getOriginString());
			}

			int pos = expBuf.indexOf("\b");
			expBuf.replace(pos, pos + 1, sb.toString());
		}
	}

	/**
	 * 获取表达式运算之后筛选记录语句
	 * 
	 * @return 表达式运算之后筛选记录语句
	 */
	public List<String> getAfterFilterList() {
		return afterFilterList;
	}

	/**
	 * 获取聚合表达式信息
	 * 
	 * @return 聚合表达式
	 */
	public List<GatherExpression> getGatherExpressionList() {
		return gatherExpressionList;
	}

	// 将 IN 子句转换成相等比较或序列的 contain@b 表达式
	private String getInExpStr(String seqStr, String expStr) {
		expStr = expStr.trim();
		seqStr = seqStr.trim();
		seqStr = "[" + seqStr.substring(1, seqStr.length() - 1) + "].sort()";
		Expression exp = new Expression(seqStr);
		Object obj = exp.calculate(new Context());
		if (!(obj instanceof Sequence) || ((Sequence) obj).length() < 1) {
			throw new RQException("Having中In子句表达式错误");
		}

		Sequence seq = (Sequence) obj;
		if (seq.length() == 1) {
			expStr = expStr + "==" + toConstStr(seq.get(1));
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int i = 1; i <= seq.length(); i++) {
				if (i > 1) {
					sb.append(",");
				}
				sb.append(toConstStr(seq.get(i)));
			}

			sb.append("].contain@b(%s)");

			expStr = String.format(sb.toString(), expStr);
		}

		return expStr;
	}

	// 常量转换成表达式串，字符串加引号
	private static String toConstStr(Object obj) {
		if (obj instanceof String) {
			return "\"" + ((String) obj).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return obj.toString();
	}

	/**
	 * 获取Having字句于From间的关联关系
	 * 
	 * @return 是否有关联
	 */
	public boolean hasJoin() {
		return hasJoin;
	}
}
