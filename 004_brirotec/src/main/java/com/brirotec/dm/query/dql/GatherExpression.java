package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.AggrInfo;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聚合表达式类
 *
 */
public class GatherExpression {
	/*
	 * 聚合类型为空
	 */
	public static final int TYPE_UNKNOWN = 0;
	/*
	 * 聚合类型为求和
	 */
	public static final int TYPE_SUM = 1;
	/*
	 * 聚合类型为计数
	 */
	public static final int TYPE_COUNT = 2;
	/*
	 * 聚合类型为求均值
	 */
	public static final int TYPE_AVG = 3;
	/*
	 * 聚合类型为求最大值
	 */
	public static final int TYPE_MAX = 4;
	/*
	 * 聚合类型为求最小值
	 */
	public static final int TYPE_MIN = 5;

	private Table table = null;
	private int type = TYPE_UNKNOWN;
	private String paramExp = null;
	private String ident = null;
	private Map<String, String> aliasTableNameMap = null; // key：表别名，value：表名
	private boolean hasJoin = false;
	private Table fromTable = null;
	/* 额外的form语句的引用表中字段映射信息，第一个String为全名称，第二个String为Token的字符串拼接之后的简单名称 */
	private Map<String, String> recordMap = null;
	/* 需要按照广义字段处理的表达式的key为表名，value为key的别名 */
	private Map<String, String> tableAliasNameMap = null;

	/**
	 * 构造函数
	 * 
	 * @param table             聚合表达式所属表对象
	 * @param type              聚合表达式的类型
	 * @param tokens            聚合表达式在from语句中参数部分的Token列表
	 * @param index             聚合表达式在所有聚合表达式中的序号
	 * @param aliasTableNameMap 当前表对象别名映射表，key：表别名，value：表名
	 */
	public GatherExpression(Table table, String type, Token[] tokens, int index, Map<String, String> aliasTableNameMap,
			boolean hasJoin, Table fromTable, Map<String, String> recordMap, Map<String, String> tableAliasNameMap) {
		this.table = table;
		this.aliasTableNameMap = aliasTableNameMap;
		this.hasJoin = hasJoin;
		this.fromTable = fromTable;
		this.recordMap = recordMap;
		this.tableAliasNameMap = tableAliasNameMap;
		this.paramExp = getParamExpFromTokens(tokens);
		this.type = getTypeFromString(type);
		String aliasName = null;
		for (Map.Entry<String, String> entry : this.aliasTableNameMap.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(table.getName())) {
				aliasName = entry.getKey();
			}
		}
		this.ident = aliasName + "." + getFunctionName() + "." + index;
	}

	/**
	 * 获取聚合表达式的标识
	 * 
	 * @return String 标识
	 */
	public String getIdent() {
		return ident;
	}

	/**
	 * 获取聚合表达式所属表对象
	 * 
	 * @return Table 表对象
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * 获取聚合表达式类型
	 * 
	 * @return int 类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获取聚合表达式的参数表达式字符串
	 * 
	 * @return String 参数表达式字符串
	 */
	public String getParamExp() {
		return paramExp;
	}

	private String getParamExpFromTokens(Token[] tokens) {
		StringBuffer expBuf = new StringBuffer();
		List<Token> tokenList = new ArrayList<Token>();
		int len = tokens.length;

		for (int i = 0; i < len; ++i) {
			Token token = tokens[i];
			if (!hasJoin && token.getType() == '\u0001' && Tokenizer.isGatherFunction(token.getString())
					&& i + 3 < len && tokens[i + 1].getType() == '(') {
				// 组合聚合情况可能造成聚合函数嵌套
				throw new RQException("聚合函数不可嵌套");
			} else if (token.getType() == '\u0001' && i + 3 < len && tokens[i + 1].getType() == '(') {
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (!hasJoin) {
						tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
					} else {
						tks = FieldExpression.standardGenericField(false, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
						String tableName = table.getName();
						String aliasName = tableAliasNameMap.get(tableName);
						if (aliasName == null) {
							for (Map.Entry<String, String> entry : tableAliasNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(tableName)) {
									aliasName = entry.getValue();
								}
							}
							// 如果不存在说明main查询为"Select 字段1 , 字段2 , ORDER.SUM( 字段3 )"这种情况
							if (aliasName == null) {
								throw new RQException("聚合字段中广义字段表达式的表别名无法获得");
							}
						}
						if (!aliasName.equalsIgnoreCase(tks[0].getOriginString())) {
							throw new RQException("聚合字段中广义字段表达式的表别名有歧义");
						} else {
							// 判断子表广义字段是否满足条件
							if (!fromTable.getName().equalsIgnoreCase(tableName)) {
								Table detailTable = fromTable.getDetailTableByName(tableName);
								if (detailTable == null) {
									throw new RQException("聚合字段中子表广义字段表达式的子表对象无法获得");
								}
							}
						}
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

				// 添加括号里面到tokenList，方便递归调用
				for (int j = i; j <= end; ++j) {
					tokenList.add(tokens[j]);
				}

				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();

				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length - 1);
				expBuf.append(getParamExpFromTokens(paramTokens));

				expBuf.append(")");
				i = end;
			} else if (token.getType() == '\u0001') {
				if (!tokenList.isEmpty()) {
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (!hasJoin) {
						tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
					} else {
						tks = FieldExpression.standardGenericField(false, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
						String tableName = table.getName();
						String aliasName = tableAliasNameMap.get(tableName);
						if (aliasName == null) {
							for (Map.Entry<String, String> entry : tableAliasNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(tableName)) {
									aliasName = entry.getValue();
								}
							}
							// 如果不存在说明main查询为"Select 字段1 , 字段2 , ORDER.SUM( 字段3 )"这种情况
							if (aliasName == null) {
								throw new RQException("聚合字段中广义字段表达式的表别名无法获得");
							}
						}
						if (!aliasName.equalsIgnoreCase(tks[0].getOriginString())) {
							throw new RQException("聚合字段中广义字段表达式的表别名有歧义");
						} else {
							// 判断子表广义字段是否满足条件
							if (!fromTable.getName().equalsIgnoreCase(tableName)) {
								Table detailTable = fromTable.getDetailTableByName(tableName);
								if (detailTable == null) {
									throw new RQException("聚合字段中子表广义字段表达式的子表对象无法获得");
								}
							}
						}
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
			} else {
				if (token.getType() == '@' && i + 5 < len && tokens[i + 1].getType() == '.'
						&& tokens[i + 2].getType() == '\u0001' && Tokenizer.isGatherFunction(tokens[i + 2].getString())
						&& tokens[i + 3].getType() == '(') {
					// 组合聚合
					throw new RQException("聚合函数不可嵌套");
				} else if (token.getType() == '.' && i + 4 < len && tokens[i + 1].getType() == '\u0001'
						&& Tokenizer.isGatherFunction(tokens[i + 1].getString()) && tokens[i + 2].getType() == '(') {
					// 区表聚合可能造成聚合函数嵌套
					throw new RQException("聚合函数不可嵌套");
				} else if (token.getType() == '.' && i + 1 < len && tokens[i + 1].getType() == '\u0001') {
					tokenList.add(token);
					tokenList.add(tokens[i + 1]);
					++i;
				} else if (token.getType() == '#') {
					// # 不做标准化
					tokenList.add(token);
				} else if (token.getType() == '@') {
					// @ 代表广义字段的表达式
					tokenList.add(token);

					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();

					if (!hasJoin) {
						tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
					} else {
						tks = FieldExpression.standardGenericField(false, tks, table, aliasTableNameMap, recordMap,
								fromTable, tableAliasNameMap);
						String tableName = table.getName();
						String aliasName = tableAliasNameMap.get(tableName);
						if (aliasName == null) {
							for (Map.Entry<String, String> entry : tableAliasNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(tableName)) {
									aliasName = entry.getValue();
								}
							}
							// 如果不存在说明main查询为"Select 字段1 , 字段2 , ORDER.SUM( 字段3 )"这种情况
							if (aliasName == null) {
								throw new RQException("聚合字段中广义字段表达式的表别名无法获得");
							}
						}
						if (!aliasName.equalsIgnoreCase(tks[0].getOriginString())) {
							throw new RQException("聚合字段中广义字段表达式的表别名有歧义");
						} else {
							// 判断子表广义字段是否满足条件
							if (!fromTable.getName().equalsIgnoreCase(tableName)) {
								Table detailTable = fromTable.getDetailTableByName(tableName);
								if (detailTable == null) {
									throw new RQException("聚合字段中子表广义字段表达式的子表对象无法获得");
								}
							}
						}
					}


					StringBuilder sb = new StringBuilder();
					for (Token tk : tks) {
						sb.append(tk.getOriginString());
					}

					int pos = expBuf.indexOf("\b");
					expBuf.replace(pos, pos + 1, sb.toString());
				} else if (token.getType() == '\u0003') {
					// 字符串改用双引号
					String strExp = token.getOriginString();
					strExp = "\"" + strExp.substring(1, strExp.length() - 1) + "\"";
					expBuf.append(strExp);
				} else {
					expBuf.append(token.getOriginString());
				}

				continue;
			}
		}

		if (!tokenList.isEmpty()) {
			Token[] tks = new Token[tokenList.size()];
			tokenList.toArray(tks);
			tokenList.clear();
			if (!hasJoin) {
				tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap,
						fromTable, tableAliasNameMap);
			} else {
				tks = FieldExpression.standardGenericField(false, tks, table, aliasTableNameMap, recordMap, fromTable,
						tableAliasNameMap);
				String tableName = table.getName();
				String aliasName = tableAliasNameMap.get(tableName);
				if (aliasName == null) {
					for (Map.Entry<String, String> entry : tableAliasNameMap.entrySet()) {
						if (entry.getKey().equalsIgnoreCase(tableName)) {
							aliasName = entry.getValue();
						}
					}
					// 如果不存在说明main查询为"Select 字段1 , 字段2 , ORDER.SUM( 字段3 )"这种情况
					if (aliasName == null) {
						throw new RQException("聚合字段中广义字段表达式的表别名无法获得");
					}
				}
				if (!aliasName.equalsIgnoreCase(tks[0].getOriginString())) {
					throw new RQException("聚合字段中广义字段表达式的表别名有歧义");
				} else {
					// 判断子表广义字段是否满足条件
					if (!fromTable.getName().equalsIgnoreCase(tableName)) {
						Table detailTable = fromTable.getDetailTableByName(tableName);
						if (detailTable == null) {
							throw new RQException("聚合字段中子表广义字段表达式的子表对象无法获得");
						}
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			for (Token tk : tks) {
				sb.append(tk.getOriginString());
			}

			int pos = expBuf.indexOf("\b");
			expBuf.replace(pos, pos + 1, sb.toString());
		}

		return expBuf.toString();
	}

	private int getTypeFromString(String typeStr) {
		if (typeStr != null) {
			typeStr = typeStr.trim();
			if (typeStr.equalsIgnoreCase("sum")) {
				return TYPE_SUM;
			} else if (typeStr.equalsIgnoreCase("count")) {
				return TYPE_COUNT;
			} else if (typeStr.equalsIgnoreCase("avg")) {
				return TYPE_AVG;
			} else if (typeStr.equalsIgnoreCase("max")) {
				return TYPE_MAX;
			} else if (typeStr.equalsIgnoreCase("min")) {
				return TYPE_MIN;
			}
		}

		throw new RQException("Unknown Gather Type!");
	}

	/**
	 * 获取聚合表达式的函数名称
	 * 
	 * @return String 函数名称
	 */
	public String getFunctionName() {
		switch (type) {
		case TYPE_SUM:
			return "sum";
		case TYPE_MAX:
			return "max";
		case TYPE_MIN:
			return "min";
		case TYPE_COUNT:
			return "count";
		case TYPE_AVG:
			return "avg";
		default:
			throw new RQException("不支持的聚合函数类型");
		}
	}

	/**
	 * 判断当前聚合表达式和给定表达式完全一致
	 * 
	 * @param gather 要比较的聚合表达式
	 * @return boolean 如果一致返回true否则返回false
	 */
	public boolean isIdentical(GatherExpression gather) {
		if (gather == null) {
			return false;
		}

		if (!table.equals(gather.getTable())) {
			return false;
		} else if (type != gather.getType()) {
			return false;
		} else if (!paramExp.trim().equalsIgnoreCase(gather.getParamExp().trim())) {
			return false;
		}

		return true;
	}

	/**
	 * 判断表字段分组列表、过滤字段对象是否能在存在对应的层次表，有则返回对应的层次表优化信息
	 * 
	 * @param byNameListMap        各表的分组字段列表
	 * @param filterTableFieldsMap 各表的过滤字段列表
	 * @return List<GatherPerfect> 层次表优化信息列表
	 */
	public List<GatherPerfect> selectLevelTable(Map<Table, List<String>> byNameListMap,
			Map<Table, List<String>> filterTableFieldsMap) {

		// 结果列表
		List<GatherPerfect> perfectList = new ArrayList<GatherPerfect>();

		// 聚合字段所在表的字段分组情况
		List<String> groupStrList = byNameListMap.get(table);
		// 如果没有字段分组，则默认使用一个空的字段分组列表
		if (groupStrList == null) {
			groupStrList = new ArrayList<String>();
		}

		// 过滤表达式从对象
		List<String> filterFieldNameList = filterTableFieldsMap.get(table);

		// 遍历附表的层次表
		for (Table annex : table.getAnnexTableList()) {
			List<LevelTable> levelTableList = annex.getLevelTableList();
			for (LevelTable levelTable : levelTableList) {
				if (levelTable != null) {
					List<AggrInfo> aggrInfoList = levelTable.getAggrInfoList();
					// 层次表的聚合信息数不少于分组数
					if (aggrInfoList != null && aggrInfoList.size() >= groupStrList.size()) {

						// 克隆一个分组列表到std
						List<String> stdGroupStrList = new ArrayList<String>();
						stdGroupStrList.addAll(groupStrList);

						List<GatherExpression> gatherExpList = new ArrayList<GatherExpression>();
						List<String> removeList = new ArrayList<String>();

						// 过滤字段是否都能由层次表分组字段得到
						boolean containAllFields = true;

						// 分组定义替换定义
						Map<String, String> groupMap = new LinkedHashMap<String, String>();
						Map<String, String> gatherMap = new LinkedHashMap<String, String>();
						Map<String, String> outerMap = new LinkedHashMap<String, String>();
						for (AggrInfo aggrInfo : aggrInfoList) {
							if (aggrInfo != null) {
								boolean hasGather = false;
								String source = aggrInfo.getSource();
								if (source != null) {
									Token[] sourceTokens = Tokenizer.parse(source);

									// 判断描述源中是否含有聚合函数
									for (Token sourceToken : sourceTokens) {
										if (sourceToken.getType() == '\u0001'
												&& Tokenizer.isGatherFunction(sourceToken.getString())) {
											hasGather = true;
											break;
										}
									}

									if (hasGather) {
										// 描述源至少形如"聚合函数(x)"
										if (sourceTokens.length >= 4
												&& Tokenizer.isGatherFunction(sourceTokens[0].getString())
												&& sourceTokens[1].getType() == '(') {

											// 扫描括号内长度
											int end = Tokenizer.scanParen(sourceTokens, 1, sourceTokens.length);

											// 要求描述源形如sum(exp)，右括号在末尾
											if (end == sourceTokens.length - 1) {
												Token[] paramTokens = Arrays.copyOfRange(sourceTokens, 2, end);

												GatherExpression gatherExp = new GatherExpression(table, sourceTokens[0].getString(),
														paramTokens, 0, aliasTableNameMap, hasJoin, fromTable, new LinkedHashMap<String, String>(),
														tableAliasNameMap);
												String paramExpStr = gatherExp.getParamExp();
												if (paramExpStr.equalsIgnoreCase(this.paramExp)) {
													gatherExpList.add(gatherExp);
													gatherMap.put(gatherExp.getTable().getName() + "."
															+ gatherExp.getFunctionName() + "(" + gatherExp.getParamExp()
															+ ")", aggrInfo.getField().getName());
												}

											}
										}
									} else {
										sourceTokens = FieldExpression.standardGenericField(hasJoin, sourceTokens, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
										StringBuffer sb = new StringBuffer();
										for (Token groupToken : sourceTokens) {
											sb.append(groupToken.getOriginString());
										}

										int index = stdGroupStrList.indexOf(sb.toString());
										if (index == -1) {
											String containStr = null;
											for (String stdGroupStr : stdGroupStrList) {
												if (stdGroupStr.startsWith(sb.toString())) {
													containStr = stdGroupStr;
												}
											}

											if (containStr == null) {
												removeList.add(sb.toString());
											} else {
												Field field = aggrInfo.getField();
												// 注意这里应该是sb的起始长度而不是分组content的起始长度
												String remainStr = containStr.substring(sb.length());
												if (field.isPrimary() && field.getTable().getPKFieldList().size() == 1) {
													Token[] remainTks = Tokenizer.parse(remainStr);
													if (remainTks[0].getType() == '.') {
														remainStr = remainStr.substring(1);
														outerMap.put(remainStr, containStr);
													} else {
														outerMap.put(field.getName() + remainStr, containStr);
													}
												} else {
													outerMap.put(field.getName() + remainStr, containStr);
												}
												stdGroupStrList.remove(containStr);
											}
										} else {
											stdGroupStrList.remove(index);
										}

										groupMap.put(sb.toString(), aggrInfo.getField().getName());
									}
								}
							}
						}

						if (stdGroupStrList.isEmpty()) {
							// 判断filter字段是否全包含在groupMap中
							if (filterFieldNameList != null) {
								filterLoop : for (String filterFieldName : filterFieldNameList) {
									for (String groupName : groupMap.keySet()) {
										if (filterFieldName.equals(groupName)) {
											// 只要找到一个就可以循环了，因为替换字符串Map的key不可能存在相互包含的情况
											if (removeList.contains(groupName)) {
												removeList.remove(groupName);
											}
											continue filterLoop;
										}
									}

									String selectGroupName = null;
									for (String groupName : groupMap.keySet()) {
										if (filterFieldName.startsWith(groupName)) {
											if (selectGroupName == null) {
												selectGroupName = groupName;
											} else {
												if (groupName.length() > selectGroupName.length()) {
													selectGroupName = groupName;
													break;
												}
											}
										}
									}

									if (selectGroupName != null) {
										Field field = levelTable.getTable().getFieldByName(groupMap.get(selectGroupName));
										String remainStr = filterFieldName.substring(selectGroupName.length());
										if (field.isPrimary() && field.getTable().getPKFieldList().size() == 1) {
											Token[] remainTks = Tokenizer.parse(remainStr);
											if (remainTks[0].getType() == '.') {
												remainStr = remainStr.substring(1);
												outerMap.put(remainStr, filterFieldName);
											} else {
												outerMap.put(groupMap.get(selectGroupName) + remainStr, filterFieldName);
											}
										} else {
											outerMap.put(groupMap.get(selectGroupName) + remainStr, filterFieldName);
										}

										if (removeList.contains(selectGroupName)) {
											removeList.remove(selectGroupName);
										}

										continue filterLoop;
									}

									containAllFields = false;
									break;
								}
							}

							if (!containAllFields) {
								continue;
							}

							for (String remove : removeList) {
								groupMap.remove(remove);
							}

							// 反转groupMap
							Map<String, String> field2ExpMap = new LinkedHashMap<String, String>();
							for (Map.Entry<String, String> groupEntry : groupMap.entrySet()) {
								field2ExpMap.put(groupEntry.getValue(), groupEntry.getKey());
							}
							groupMap = field2ExpMap;

							boolean canOptimize = false;

							// 查找计算规则
							if (this.type == TYPE_AVG) {
								Map<String, String> sumMap = new LinkedHashMap<String, String>();
								Map<String, String> countMap = new LinkedHashMap<String, String>();
								for (GatherExpression gatherExp : gatherExpList) {
									if (gatherExp.getType() == TYPE_SUM) {
										String str = gatherExp.getTable().getName() + "." + gatherExp.getFunctionName()
												+ "(" + gatherExp.getParamExp() + ")";
										if (sumMap.isEmpty()) {
											sumMap.put(gatherMap.get(str), str);
										}
									} else if (gatherExp.getType() == TYPE_COUNT) {
										String str = gatherExp.getTable().getName() + "." + gatherExp.getFunctionName()
												+ "(" + gatherExp.getParamExp() + ")";
										if (countMap.isEmpty()) {
											countMap.put(gatherMap.get(str), str);
										}
									}

									if (!sumMap.isEmpty() && !countMap.isEmpty()) {
										break;
									}
								}

								if (!sumMap.isEmpty() && !countMap.isEmpty()) {
									gatherMap.clear();
									gatherMap.putAll(sumMap);
									gatherMap.putAll(countMap);
									canOptimize = true;
								}
							} else {
								for (GatherExpression gatherExp : gatherExpList) {
									if (gatherExp.getType() == this.type) {
										String str = gatherExp.getTable().getName() + "." + gatherExp.getFunctionName()
												+ "(" + gatherExp.getParamExp() + ")";
										String fd = gatherMap.get(str);
										gatherMap.clear();
										gatherMap.put(fd, str);
										canOptimize = true;
										break;
									}
								}
							}

							Map<String, Set<String>> groupField2ExpSetMap = new LinkedHashMap<String, Set<String>>();
							for (Map.Entry<String, String> entry : groupMap.entrySet()) {
								Set<String> groupField2ExpSet = new LinkedHashSet<String>();
								groupField2ExpSet.add(entry.getValue());
								groupField2ExpSetMap.put(entry.getKey(), groupField2ExpSet);
							}

							Map<String, Set<String>> gatherField2ExpSetMap = new LinkedHashMap<String, Set<String>>();
							for (Map.Entry<String, String> entry : gatherMap.entrySet()) {
								Set<String> gatherField2ExpSet = new LinkedHashSet<String>();
								gatherField2ExpSet.add(entry.getValue());
								gatherField2ExpSetMap.put(entry.getKey(), gatherField2ExpSet);
							}

							Map<String, Set<String>> outerField2ExpSetMap = new LinkedHashMap<String, Set<String>>();
							for (Map.Entry<String, String> entry : outerMap.entrySet()) {
								Set<String> outerField2ExpSet = new LinkedHashSet<String>();
								outerField2ExpSet.add(entry.getValue());
								outerField2ExpSetMap.put(entry.getKey(), outerField2ExpSet);
							}

							if (canOptimize) {
								perfectList.add(new GatherPerfect(levelTable.getTable(), groupField2ExpSetMap,
										gatherField2ExpSetMap, outerField2ExpSetMap, this.type));
							}
						}
					}
				}
			}
		}

		return perfectList;
	}
}
