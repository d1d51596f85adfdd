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

public class WhereExpression {

	private Map<String, String> dimMap = null;
	private Map<String, Map<Table, List<String>>> expTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();
	private boolean hasJoin = false;
	private Table belongTable = null;
	private Map<String, String> aliasTableNameMap = null;
	private Table fromTable = null;
	private Map<String, String> recordMap = null;
	private Map<String, String> tableAliasNameMap = null;

	public WhereExpression(Map<String, String> onDimMap, boolean hasJoin, Table belongTable,
			Map<String, String> aliasTableNameMap, Table fromTable, Map<String, String> recordMap,
			Map<String, String> tableAliasNameMap) {
		this.hasJoin = hasJoin;
		this.belongTable = belongTable;
		this.dimMap = onDimMap;
		this.aliasTableNameMap = aliasTableNameMap;
		this.fromTable = fromTable;
		this.recordMap = recordMap;
		this.tableAliasNameMap = tableAliasNameMap;
	}

	public Map<String, Map<Table, List<String>>> getExpTableFieldsMap(Map<String, String> standardMap,
			Map<String, String> outerPseudoField2ExpMap,
			Map<String, List<String>> outerPseudoField2FieldMap) {

		Map<String, Map<Table, List<String>>> newExpTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();

		//将表达式中出现的字段转换成统一标准
		for (Map.Entry<String, Map<Table, List<String>>> expTableFieldsEntry : expTableFieldsMap.entrySet()) {
			String exp = expTableFieldsEntry.getKey();
			Map<Table, List<String>> tableFieldsMap = expTableFieldsEntry.getValue();

			Map<Table, List<String>> newTableFieldsMap = new LinkedHashMap<Table, List<String>>();

			for (Map.Entry<Table, List<String>> tableFieldsEntry : tableFieldsMap.entrySet()) {
				Table table = tableFieldsEntry.getKey();
				List<String> fieldNameList = tableFieldsEntry.getValue();
				List<String> standardList = new ArrayList<String>();
				nextField:
				for (String fieldName : fieldNameList) {
					for (String standardName : standardMap.values()) {
						if (standardName.equalsIgnoreCase(fieldName)) {
							standardList.add(standardName);
							continue nextField;
						}
					}
					if (dimMap != null) {
						for (String dimName : dimMap.keySet()) {
							if (dimName.equalsIgnoreCase(fieldName)) {
								standardList.add(dimName);
								continue nextField;
							}
						}
					}
					throw new RQException("Cannot Standard the Field Name!");
				}
				newTableFieldsMap.put(table, standardList);
			}

			newExpTableFieldsMap.put(exp, newTableFieldsMap);
		}

		expTableFieldsMap = newExpTableFieldsMap;
		newExpTableFieldsMap = new LinkedHashMap<String, Map<Table, List<String>>>();

		//将表达式中出现的外部虚拟字段转为对应的实际字段
		if (!outerPseudoField2ExpMap.isEmpty()) {
			for (Map.Entry<String, Map<Table, List<String>>> expTableFieldsEntry : expTableFieldsMap.entrySet()) {
				String filter = expTableFieldsEntry.getKey();
				Map<Table, List<String>> tableFieldListMap = expTableFieldsEntry.getValue();
				Map<Table, List<String>> newTableFieldListMap = new LinkedHashMap<Table, List<String>>();
				boolean containOuterPseudoField = false;
				for (Map.Entry<Table, List<String>> tableFieldListEntry : tableFieldListMap.entrySet()) {
					Table table = tableFieldListEntry.getKey();
					List<String> fieldList = tableFieldListEntry.getValue();
					List<String> newFieldList = new ArrayList<String>();
					for (String genericFieldName : fieldList) {
						if (outerPseudoField2ExpMap.containsKey(genericFieldName)) 
						{
							containOuterPseudoField = true;
							List<String> genericFieldNameList = outerPseudoField2FieldMap.get(genericFieldName);
							for (String newGenericFieldName : genericFieldNameList) {
								if (!newFieldList.contains(newGenericFieldName))
									newFieldList.add(newGenericFieldName);
							}
						}
						else
							newFieldList.add(genericFieldName);
					}
					newTableFieldListMap.put(table, newFieldList);
				}
				
				if (containOuterPseudoField)
					filter = ExpressionTranslator.translateExp(filter, outerPseudoField2ExpMap);
				newExpTableFieldsMap.put(filter, newTableFieldListMap);
			}
			
			expTableFieldsMap = newExpTableFieldsMap;
		}
		return expTableFieldsMap;
	}

	/**
	 * 通过Where选项中的语句，分析出表达式的Token组
	 */
	public void getExpressionTokens(Token[] tokens, List<Token[]> expressionTokensList) {
		if (tokens == null)
			return;
		int orPos = Tokenizer.scanKeyWord("OR", tokens, 0, tokens.length);
		if (orPos < 0) {
			List<Token> tokenList = new ArrayList<Token>();

			for (int pos = 0; pos < tokens.length; pos++) {
				if (tokens[pos].isKeyWord("AND")) {
					if (tokenList.size() > 0) {
						Token[] expressionTokens = new Token[tokenList.size()];
						tokenList.toArray(expressionTokens);
						expressionTokensList.add(expressionTokens);
						tokenList.clear();
					}
					continue;
				} else if (tokens[pos].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos, tokens.length);
					Token[] subTokens = Arrays.copyOfRange(tokens, pos + 1, end);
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
					if (!isBoolExp || (!tokenList.isEmpty() && tokenList.get(tokenList.size() - 1).isKeyWord("NOT"))){
						for(int inx = pos;inx<=end;inx++){
							tokenList.add(tokens[inx]);
						}
					}
					else{
						getExpressionTokens(subTokens, expressionTokensList);
					}
					pos = end;
				} else {
					tokenList.add(tokens[pos]);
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

	/**
	 * 通过表达式的Token组，分析出表达式的分段组成、对应的字段，及作为Where子句的过滤表达式
	 */
	public void getFieldFromExpression(List<Token[]> expressionTokensList, Map<Table, List<Token[]>> fieldTokensMap) {
		for (Token[] expressionTokens : expressionTokensList) {
			List<Token[]> whereFieldTokensList = new ArrayList<Token[]>();
			// 先标准化表达式中的字段，并取出各字段的Token组
			expressionTokens = getFieldTokens(expressionTokens, whereFieldTokensList);

			Token prevToken = null;
			Token lastToken = null;
			StringBuffer tmp = new StringBuffer();
			StringBuffer buf = new StringBuffer();
			StringBuffer bak = new StringBuffer();
			boolean notIn = false;
			for (Token expressionToken : expressionTokens) {
				if (expressionToken.isKeyWord("OR")) {
					if (bak.length() == 0)
						buf.append(tmp.toString());
					else {
						buf.append(getInExpStr(tmp.toString(), bak.toString(), notIn));
						bak = new StringBuffer();
					}
					buf.append("||");
					tmp = new StringBuffer();
				} else if (expressionToken.isKeyWord("AND")) {
					if (bak.length() == 0)
						buf.append(tmp.toString());
					else {
						buf.append(getInExpStr(tmp.toString(), bak.toString(), notIn));
						bak = new StringBuffer();
					}
					buf.append("&&");
					tmp = new StringBuffer();
				} else if (expressionToken.isKeyWord("IS") || expressionToken.isKeyWord("NOT")) {
					// 不用写，不然会在下面拼到后面。
				} else if (expressionToken.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("IS")) {
					tmp.append("==null");
				} else if (expressionToken.isKeyWord("NULL") && lastToken != null && lastToken.isKeyWord("NOT") && prevToken != null
						&& prevToken.isKeyWord("IS")) {
					tmp.append("!=null");
				} else if (expressionToken.isKeyWord("IN")) {
					notIn = lastToken != null && lastToken.isKeyWord("NOT");
					bak.append(tmp.toString());
					tmp = new StringBuffer();
				} else if (expressionToken.getOriginString().equals(">") && lastToken != null && lastToken.getOriginString().equals("<")) {
					tmp.delete(tmp.length() - 1, tmp.length());
					tmp.append("!=");
				} else if (expressionToken.getOriginString().equals("=") && lastToken != null && !lastToken.getOriginString().equals(">")
						&& !lastToken.getOriginString().equals("<") && !lastToken.getOriginString().equals("!")) {
					tmp.append("==");
				} else if (expressionToken.getType() == '(' && lastToken != null && lastToken.isKeyWord("NOT")) {
					// TableStruct.analyzeWhere needs a comparison outside the parentheses.
					tmp.append("false==(");
				} else {
					if (expressionToken.getType() == '\u0003') {
						String strExp = expressionToken.getOriginString();
						strExp = "\"" + strExp.substring(1, strExp.length() - 1) + "\"";
						tmp.append(strExp);
					} else {
						tmp.append(expressionToken.getOriginString());
					}
				}
				prevToken = lastToken;
				lastToken = expressionToken;
			}

			if (bak.length() != 0) {
				String inExp = getInExpStr(tmp.toString(), bak.toString(), notIn);
				tmp = new StringBuffer();
				tmp.append(inExp);
			}

			String exp = buf.toString().trim() + tmp.toString().trim();

			if (dimMap != null) {
				exp = ExpressionTranslator.translateExp(exp, dimMap);
			}

			Map<Table, List<String>> tableFieldMap = new LinkedHashMap<Table, List<String>>();
			List<String> fieldList = new ArrayList<String>();
			for (Token[] whereFieldTokens : whereFieldTokensList) {
				buf = new StringBuffer();
				for (Token whereFieldToken : whereFieldTokens) {
					buf.append(whereFieldToken.getOriginString());
				}
				String field = buf.toString().trim();
				fieldList.add(field);
			}
			tableFieldMap.put(belongTable, fieldList);
			expTableFieldsMap.put(exp, tableFieldMap);

			List<Token[]> fieldTokensList = fieldTokensMap.get(belongTable);
			if (fieldTokensList != null)
				fieldTokensList.addAll(whereFieldTokensList);
			else
				fieldTokensMap.put(belongTable, whereFieldTokensList);
		}
	}

	/**
	 * 将表达式转换成以.$XXX为字段方式的表达式Token，并将所有字段的Token组单独放入列表中
	 */
	private Token[] getFieldTokens(Token[] tokens, List<Token[]> fieldTokensList) {
		List<Token> expressionTokenList = new ArrayList<Token>();
		List<Token> tokenList = new ArrayList<Token>();
		List<Token> delayList = new ArrayList<Token>();

		final int len = tokens.length;
		for (int i = 0; i < len; i++) {
			Token token = tokens[i];

			if (token.getType() == '\u0001' && Tokenizer.isGatherFunction(token.getString()) && i + 3 < len
					&& tokens[i + 1].getType() == '(') {
				throw new RQException("Where中不可以使用聚合函数");
			}

			if (token.getType() == '\u0001' && i + 3 < len && tokens[i + 1].getType() == '(') {
				// 需要判断token是，之前需要将积累的字段处理掉
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensList != null) {
						if (dimMap == null) {
							tks = FieldExpression.standardGenericField(hasJoin, tks, belongTable, aliasTableNameMap, recordMap,
									fromTable, tableAliasNameMap);
						}
						fieldTokensList.add(tks);
						expressionTokenList.addAll(Arrays.asList(tks));
						expressionTokenList.addAll(delayList);
						delayList.clear();
					} else {
						throw new RQException("Where子句内部分析错误");
					}
				}
				// 需要判断函数结束标志
				int end = Tokenizer.scanParen(tokens, i + 1, len);
				List<Token> tempList = new ArrayList<Token>();
				for (int j = i; j <= end; j++) {
					tempList.add(tokens[j]);
				}
				Token[] tks = new Token[tempList.size()];
				tempList.toArray(tks);
				tempList.clear();

				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length - 1);
				paramTokens = getFieldTokens(paramTokens, fieldTokensList);

				expressionTokenList.add(new Token(token.getType(), Tokenizer.parseFunction(token.getString()), token.getPos(),
						Tokenizer.parseFunction(token.getString())));
				expressionTokenList.add(tokens[i + 1]);
				expressionTokenList.addAll(Arrays.asList(paramTokens));
				expressionTokenList.add(tokens[end]);

				i = end;
				continue;
			} else if (token.getType() == '\u0001') {
				// 需要判断token是，之前需要将积累的字段处理掉
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensList != null) {
						if (dimMap == null) {
							tks = FieldExpression.standardGenericField(hasJoin, tks, belongTable, aliasTableNameMap, recordMap,
									fromTable, tableAliasNameMap);
						}
						fieldTokensList.add(tks);
						expressionTokenList.addAll(Arrays.asList(tks));
						expressionTokenList.addAll(delayList);
						delayList.clear();
					} else {
						throw new RQException("Where子句内部分析错误");
					}
				}
				
				tokenList.add(token);
				continue;
			} else {
				if (token.getType() == '@' && i + 5 < len 
						&& tokens[i + 1].getType() == '.' 
						&& tokens[i + 2].getType() == '\u0001' 
						&& Tokenizer.isGatherFunction(tokens[i + 2].getString())
						&& tokens[i + 3].getType() == '(') {
					throw new RQException("Where中不可以使用聚合函数");
				}

				if (token.getType() == '.' && i + 4 < len 
						&& tokens[i + 1].getType() == '\u0001' 
						&& Tokenizer.isGatherFunction(tokens[i + 1].getString())
						&& tokens[i + 2].getType() == '(') {
					throw new RQException("Where中不可以使用聚合函数");
				}
				// 如果是xxx.$XXX的形态，把.和后面的字段名一起计入字段
				if (token.getType() == '.' && i + 1 < len && tokens[i + 1].getType() == '\u0001') {
					tokenList.add(token);
					tokenList.add(tokens[i + 1]);
					i = i + 1;
					continue;
				}

				if (token.getType() == '#') {
					tokenList.add(token);
					continue;
				}

				// 如果类型是@，字段到此结束，标准化后存入Token数组
				if (token.getType() == '@') {
					tokenList.add(token);
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (fieldTokensList != null) {
						if (dimMap != null) {
							throw new RQException("On子句的Where子句中只能使用维名");
						}
						tks = FieldExpression.standardGenericField(hasJoin, tks, belongTable, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
						fieldTokensList.add(tks);
						expressionTokenList.addAll(Arrays.asList(tks));
					} else {
						throw new RQException("Where子句内部分析错误");
					}
					continue;
				}

				// 除了不以空格，／，*隔开的，维名和表名后面的.和field外，其余直接放入token数组中
				if (tokenList.isEmpty()) {
					expressionTokenList.add(token);
				} else {
					delayList.add(token);
				}
			}
		}

		if (!tokenList.isEmpty()) {
			Token[] tks = new Token[tokenList.size()];
			tokenList.toArray(tks);
			tokenList.clear();

			if (fieldTokensList != null) {
				if (dimMap == null) {
					tks = FieldExpression.standardGenericField(hasJoin, tks, belongTable, aliasTableNameMap, recordMap, fromTable,
							tableAliasNameMap);
				}
				fieldTokensList.add(tks);
				expressionTokenList.addAll(Arrays.asList(tks));
				expressionTokenList.addAll(delayList);
				delayList.clear();
			} else {
				throw new RQException("Where子句内部分析错误");
			}
		}

		Token[] expressionTokens = new Token[expressionTokenList.size()];
		expressionTokenList.toArray(expressionTokens);
		return expressionTokens;
	}

	/**
	 * 转换表达式进行IN运算
	 */
	private String getInExpStr(String seqStr, String expStr) {
		expStr = expStr.trim();
		seqStr = seqStr.trim();

		seqStr = "[" + seqStr.substring(1, seqStr.length() - 1) + "].sort()";

		Object obj = new Expression(seqStr).calculate(new Context());

		if (obj instanceof Sequence && ((Sequence) obj).length() >= 1) {
			Sequence seq = (Sequence) obj;
			if (seq.length() == 1) {
				return expStr + "==" + toLiteralStr(seq.get(1));
			}

			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int i = 1; i <= seq.length(); ++i) {
				if (i > 1) {
					sb.append(",");
				}

				sb.append(toLiteralStr(seq.get(i)));
			}

			sb.append("].contain@b(%s)");
			return String.format(sb.toString(), expStr);

		}
		throw new RQException("Error in Expression of In!");
	}

	private String getInExpStr(String seqStr, String expStr, boolean not) {
		String inExp = getInExpStr(seqStr, expStr);
		return not ? "false==(" + inExp + ")" : inExp;
	}

	private static String toLiteralStr(Object val) {
		if (val instanceof String)
			return "\"" + val + "\"";
		return val.toString();
	}

	public boolean hasJoin() {
		return hasJoin;
	}
}
