package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表达式
 */
public class ColumnExpression {
	
	/** 当前解析的列表达式(最终表达式) */
	private String columnExp = null;
	
	/** 当前解析的列别名(空代表无别名) */
	private String aliasName = null;
	
	/** 第几列(从0开始) */
	private int index = 0;
	
	/** 当前是否是多表 */
	private boolean hasJoin = false;
	
	/** 当前的主表 */
	private Table fromTable = null;
	
	/** 表别名与表名的对照 */
	private Map<String, String> aliasTableNameMap = null;
	
	/** 表名与表别名的对照 */
	private Map<String, String> tableAliasNameMap = null;
	
	/** 关联主表字段与查询字段对照 */
	private Map<String, String> recordMap = null;
	
	public ColumnExpression(int index, boolean hasJoin, Table fromTable,
			Map<String, String> aliasTableNameMap,Map<String, String> tableAliasNameMap,
			Map<String, String> recordMap){
		this.index = index;
		this.hasJoin = hasJoin;
		this.fromTable = fromTable;
		this.aliasTableNameMap = aliasTableNameMap;
		this.tableAliasNameMap = tableAliasNameMap;
		this.recordMap = recordMap;
	}
	
	/**
	 * 获取数据列别名
	 * @return 数据列别名
	 */
	public String getAliasName(){
		return aliasName;
	}
	
	/**
	 * 获取列表达式的序号
	 * @return 列表达式的序号
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 根据较长表名关键字列表转换表达式
	 * @param translateMap 较长表名关键字列表
	 * @return 重新构建的列表达式
	 */
	public String translateColumnExp(Map<String, String> translateMap){
		columnExp = com.brirotec.dm.query.utils.ExpressionTranslator.translateExp(columnExp, translateMap);
		return columnExp;
	}
	
	/**
	 * 获取列表达式中的所有字段Tokens数组列表
	 * @param tokens 列表达式分割出来的Token数组
	 * @param fieldTokensMap 字段Tokens数组与所属表对象的映射 
	 * @param gatherExpressionList 聚合表达式列表
	 * @param defaultTable 默认的主表
	 * @param joinTypeMap 主子表关联类型
	 * @param subJoinTypeMap 子表关联类型，Key: 主表， Value: Key:子表  Value:关联类型
	 * @param firstCall 第一次调用
	 */
	public void getFieldTokensAndGatherExpression(
			Token[] tokens, Map<Table, List<Token[]>> fieldTokensMap,
			List<GatherExpression> gatherExpressionList, Table defaultTable,
			Map<Table, Integer> joinTypeMap,Map<Table, Map<Table, Integer>> subJoinTypeMap, boolean firstCall) {
		if(defaultTable == null) defaultTable = fromTable;
		StringBuffer buf = new StringBuffer();
		for(int pos = 0; pos < tokens.length; pos++){
			buf.append(tokens[pos].getOriginString());
			buf.append(tokens[pos].getSpaces());
		}
		String columnExp = buf.toString().trim();
		Token token;
		String tableName;
		
		// 分割别名
		// 递归解析聚合函数参数时不处理别名
		if(gatherExpressionList != null ){
			// [别名] An identifier after an operator is a field, not an alias: Amount + Amount.
			if(tokens.length >= 2 && tokens[tokens.length - 1].getType() == '\u0001'
					&& "+-*/%=<>!&|^~(,.".indexOf(tokens[tokens.length - 2].getType()) < 0){
				int splitPos = columnExp.lastIndexOf(" ");
				//如果没有获取到最后的空位，字段表达式等于别名，没有别名
				if(splitPos != -1){
					aliasName = columnExp.substring(splitPos + 1);
					
					if(aliasName.equals(tokens[tokens.length - 1].getOriginString())) {
						columnExp = columnExp.substring(0, splitPos).trim();
					} else {
						aliasName = null;
					}
					
				}
				// [AS 别名] 
				if(tokens.length >= 3 && tokens[tokens.length - 2].isKeyWord("AS")) {
					splitPos = columnExp.lastIndexOf(" ");
					if(splitPos != -1){
						String asKeyWord = columnExp.substring(splitPos + 1);
						if(asKeyWord.equals(tokens[tokens.length - 2].getOriginString())){
							columnExp = columnExp.substring(0, splitPos).trim();
						}
					}
				}
				
			}
			
			//如果没有别名，则使用按列序号生成的别名
			if (aliasName == null) {
				aliasName = "_" + index;
			}
			
			//如果是第一次进入，准备列表达式
			if(firstCall){
				this.columnExp = "";
			}
		}
		
		// 解析成Tokens
		tokens = Tokenizer.parse(columnExp);
		List<Token> tokenList = new ArrayList<Token>();
		StringBuffer stringBuffer = new StringBuffer();
		
		int len = tokens.length;
		for (int i = 0; i < len; i++) {
			token = tokens[i];
			if(!hasJoin && token.getType() == '\u0001' 
				&& Tokenizer.isGatherFunction(token.getString())
						&& i + 3 < len && tokens[i + 1].getType() == '(') {// 是聚合函数形式
				//字段按照主表进行处理
				if(!tokenList.isEmpty()){
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();
					if(fieldTokensMap == null){
						throw new RQException("\u5217\u8868\u8fbe\u5f0f\u4e2d\u5e7f\u4e49\u5b57\u6bb5\u89e3\u6790\u5185\u90e8\u5f02\u5e38");
					}
					if(!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(defaultTable);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(defaultTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
												
						if(gatherExpressionList != null) { 
							tks = FieldExpression.standardGenericField(hasJoin, tks, defaultTable, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
							
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					} else {
						
						Table table = null;
						if(gatherExpressionList == null){
							table = defaultTable;
						}else{
							String aliasName = tks[0].getString();
							tableName = aliasTableNameMap.get(aliasName);
							if(tableName == null){
								for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
									if (entry.getKey().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
									if (entry.getValue().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
								}
								if(tableName == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
								}
							}
							
							if(defaultTable.getName().equalsIgnoreCase(tableName)){
								table = defaultTable;
							}else{
								Table detailTable = defaultTable.getDetailTableByName(tableName);
								if(detailTable == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
								}
								table = detailTable;
							}
						}
						
						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}
						fieldTokensList.add(tks);
						
						if(gatherExpressionList != null){
							
							tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
							
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					}
				}
				
				int end = Tokenizer.scanParen(tokens, i + 1, len);
				for(int j = i; j <= end; j++){
					tokenList.add(tokens[j]);
				}
				
				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();
				
				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length-1);
				
				// 是列表达式，处理聚合函数转换
				if(gatherExpressionList == null){
					throw new RQException("\u805a\u5408\u51fd\u6570\u4e0d\u80fd\u5d4c\u5957");
				}
				GatherExpression gatherExp = new GatherExpression(defaultTable, 
							token.getString(), paramTokens, gatherExpressionList.size(),
							aliasTableNameMap,hasJoin,fromTable,recordMap,tableAliasNameMap);
				gatherExpressionList.add(gatherExp);
				paramTokens = Tokenizer.parse(gatherExp.getParamExp());
				//解析聚合函数参数中的字段
				getFieldTokensAndGatherExpression(paramTokens, fieldTokensMap, null, defaultTable,null,null, false);
				i = end;
				this.columnExp += gatherExp.getIdent();
				
			}else if (token.getType() == '\u0001' && i + 3 < len   
					&& tokens[i + 1].getType() == '(') {
				
				if(!tokenList.isEmpty()){
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();
					if(fieldTokensMap == null){
						throw new RQException("\u5217\u8868\u8fbe\u5f0f\u4e2d\u5e7f\u4e49\u5b57\u6bb5\u89e3\u6790\u5185\u90e8\u5f02\u5e38");
					}
					if(!hasJoin) {
						List<Token[]> fieldTokensList = fieldTokensMap.get(defaultTable);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(defaultTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
												
						if(gatherExpressionList != null) { 
							tks = FieldExpression.standardGenericField(hasJoin, tks, defaultTable, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
							
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					} else {
						
						Table table = null;
						if(gatherExpressionList == null){
							table = defaultTable;
						}else{
							String aliasName = tks[0].getString();
							tableName = aliasTableNameMap.get(aliasName);
							if(tableName == null){
								for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
									if (entry.getKey().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
									if (entry.getValue().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
								}
								if(tableName == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
								}
							}
							
							if(defaultTable.getName().equalsIgnoreCase(tableName)){
								table = defaultTable;
							}else{
								Table detailTable = defaultTable.getDetailTableByName(tableName);
								if(detailTable == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
								}
								table = detailTable;
							}
						}
						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}
						fieldTokensList.add(tks);
						if(gatherExpressionList != null){
							tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
							
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					}
				}
				
				if(gatherExpressionList != null){
					//普通函数，转换函数名后递归解析参数
					this.columnExp += Tokenizer.parseFunction(token.getString());
					this.columnExp += "(";
				}
				
				int end = Tokenizer.scanParen(tokens, i + 1, len);
				for(int j = i; j <= end; j++){
					tokenList.add(tokens[j]);
				}
				
				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();
				
				Token[] paramTokens = Arrays.copyOfRange(tks, 2, tks.length-1);
				
				getFieldTokensAndGatherExpression(paramTokens, 
						fieldTokensMap, gatherExpressionList, defaultTable,joinTypeMap,subJoinTypeMap, false);
				i = end;
				if(gatherExpressionList != null)
					this.columnExp += ")"; 
				
			} else if(token.getType() == '\u0001') {
				if(!tokenList.isEmpty()){
					Token[] tks = new Token[tokenList.size()];
					tokenList.toArray(tks);
					tokenList.clear();
					if(fieldTokensMap == null){
						throw new RQException("\u5217\u8868\u8fbe\u5f0f\u4e2d\u5e7f\u4e49\u5b57\u6bb5\u89e3\u6790\u5185\u90e8\u5f02\u5e38");
					}
					
					if(!hasJoin) { //单表
						List<Token[]> fieldTokensList = fieldTokensMap.get(defaultTable);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(defaultTable, fieldTokensList);
						}
						fieldTokensList.add(tks);
												
						if(gatherExpressionList != null) { 
							tks = FieldExpression.standardGenericField(hasJoin, tks, defaultTable, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
						
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					} else {									//多表
						
						Table table = null;
						if(gatherExpressionList == null){
							table = defaultTable;
						}else{
							String aliasName = tks[0].getString();
							tableName = aliasTableNameMap.get(aliasName);
							if(tableName == null){
								for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
									if (entry.getKey().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
									if (entry.getValue().equalsIgnoreCase(aliasName)) {
										tableName = entry.getValue();
									}
								}
								if(tableName == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
								}
							}
							
							if(defaultTable.getName().equalsIgnoreCase(tableName)){
								table = defaultTable;
							}else{
								Table detailTable = defaultTable.getDetailTableByName(tableName);
								if(detailTable == null){
									throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
								}
								table = detailTable;
							}
						}
						
						List<Token[]> fieldTokensList = fieldTokensMap.get(table);
						if(fieldTokensList == null){
							fieldTokensList = new ArrayList<Token[]>();
							fieldTokensMap.put(table, fieldTokensList);
						}
						fieldTokensList.add(tks);
						
						if(gatherExpressionList != null){
							tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
							for(Token tk: tks){
								this.columnExp += tk.getOriginString();
							}
							
							if(stringBuffer.length() != 0) {
								this.columnExp = this.columnExp + stringBuffer.toString();
								stringBuffer = new StringBuffer();
							}
						}
					}
				}
				tokenList.add(token); 
			} else if(token.getType() == '@'
					&& i + 5 < len 
					&& tokens[i + 1].getType() == '.' 
					&& tokens[i + 2].getType() == '\u0001'
					&& Tokenizer.isGatherFunction(tokens[i + 2].getString()) 
					&& tokens[i + 3].getType() == '(') {
				int end = Tokenizer.scanParen(tokens, i + 3, len);
				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}
				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();
				if(gatherExpressionList == null){
					throw new RQException("\u805a\u5408\u51fd\u6570\u4e0d\u80fd\u5d4c\u5957");
				}
				String aliasName = tks[0].getString();
				tableName = aliasTableNameMap.get(aliasName);
				if(tableName == null){
					for(Map.Entry<String,String> entry: aliasTableNameMap.entrySet()){
						if(entry.getKey().equalsIgnoreCase(aliasName)){
							tableName = entry.getValue();
						}
						if(entry.getValue().equalsIgnoreCase(aliasName)) {
							tableName = entry.getValue();
						}
					}
					if(tableName == null){
						throw new RQException("\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
					}
				}								
				
				Table table = null;
				if(!hasJoin) {
					if(!tableName.equals(defaultTable.getName())) {
						throw new RQException("\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
					} else {
						table = defaultTable;
					}
				} else {
					if(tableName.equals(defaultTable.getName())){
						table = defaultTable;
					} else {
						table = defaultTable.getDetailTableByName(tableName);
						if(table == null) {
							throw new RQException("\u4e3b\u5b50\u8868\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u5f02\u5e38\u7684\u5b50\u8868\u540d");
						}
					}
				}
				
				String detailTableName = token.getTableName();
				Table detailTable = table.getDetailTableByName(detailTableName);
				if(detailTable == null){
					throw new RQException("\u4e3b\u5b50\u8868\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u5f02\u5e38\u7684\u5b50\u8868\u540d");
				}
				
				if(!tableAliasNameMap.containsKey(detailTable.getName())) {
					aliasTableNameMap.put(detailTable.getName(), detailTable.getName());
					tableAliasNameMap.put(detailTable.getName(), detailTable.getName());
				} else if(!table.equals(fromTable) || joinTypeMap.get(detailTable) != Integer.valueOf(0)) {
					//子表已被引用且不能直接使用原名时，判断是否需要复制新表
					Map<Table, Integer> tempJoinTypeMap = subJoinTypeMap.get(table);
					if(tempJoinTypeMap == null || tempJoinTypeMap.get(detailTable) == null) {
						//如果重复，复制一个新的表，并放入列表
						int index = 1;
						String newName = null;
						do {
							newName = detailTable.getName() + "$" + (index++);
						} while(tableAliasNameMap.containsKey(newName));
						
						Table newTable = (Table)detailTable.deepClone();
						newTable.setName(newName);
						
						//如果有附表，去掉新表中与主键字段相同的外键
						if(!detailTable.getAnnexTableList().isEmpty()) {
							for(ForeignKey fk: detailTable.getForeignKeyList()) {
								if(fk.equalFields(detailTable.getPKFieldList())) {
									String fkName = fk.getName();
									ForeignKey theFk = newTable.getForeignKeyByName(fkName);
									if(theFk != null) newTable.getForeignKeyList().remove(theFk);
								}
							}
						}
						
						ForeignKey annexFk = new ForeignKey(newTable.getLogicMetaData());
						annexFk.setRefTableName(detailTable.getName());
						
						List<String> annexFkFieldNameList = new ArrayList<String>();
						List<String> annexFkRefFieldNameList = new ArrayList<String>();
						for(Field pkField: detailTable.getPKFieldList()) {
							annexFkFieldNameList.add(pkField.getName());
							annexFkRefFieldNameList.add(pkField.getName());
						}
						annexFk.setFieldNameList(annexFkFieldNameList);
						annexFk.setRefFieldNameList(annexFkRefFieldNameList);
						
						index = 1;
						//如果为多字段外键，判断是否存在重复的名称
						if(annexFkFieldNameList.size()>1){
							String fkName = null;
							do {
								fkName = newTable.getName() + "_" + detailTable.getName() + "$" + (index++);
							} while(newTable.getForeignKeyByName(fkName)!=null);
							annexFk.setName(fkName);
						}
						
						newTable.getForeignKeyList().add(annexFk);
						newTable.getLogicMetaData().getTableList().add(newTable);
						newTable.getLogicMetaData().prepare();
						detailTable = newTable;
						
						aliasTableNameMap.put(detailTable.getName(), detailTable.getName());
						tableAliasNameMap.put(detailTable.getName(), detailTable.getName());
					}
				}
				if(subJoinTypeMap == null){
					throw new RQException("\u805a\u5408\u51fd\u6570\u4e0d\u53ef\u5d4c\u5957");
				}
				Map<Table, Integer> tempJoinTypeMap = subJoinTypeMap.get(table);
				if(tempJoinTypeMap == null){
					tempJoinTypeMap = new LinkedHashMap<Table, Integer>();
					subJoinTypeMap.put(table, tempJoinTypeMap);
				}
				if(tempJoinTypeMap.get(detailTable) == null){
					tempJoinTypeMap.put(detailTable, TableStruct.INNERJOIN);
				}
				Token[] paramTokens = Arrays.copyOfRange(tks, 5, tks.length-1);
				GatherExpression gatherExp = new GatherExpression(detailTable, 
						tokens[i + 2].getString(), paramTokens,
						gatherExpressionList.size(),aliasTableNameMap,hasJoin,table,recordMap,tableAliasNameMap);
				gatherExpressionList.add(gatherExp);
				paramTokens = Tokenizer.parse(gatherExp.getParamExp());
				getFieldTokensAndGatherExpression(paramTokens, 
						fieldTokensMap, null, detailTable,null,null, false);
				i = end;
				this.columnExp += gatherExp.getIdent();
				
			} else if(token.getType() == '.'
					&& i + 4 < len
					&& tokens[i + 1].getType() == '\u0001'
					&& Tokenizer.isGatherFunction(tokens[i + 1].getString()) 
					&& tokens[i + 2].getType() == '(') {
				
				int end = Tokenizer.scanParen(tokens, i + 2, len);
				for (int j = i; j <= end; j++) {
					tokenList.add(tokens[j]);
				}
				Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();
				if (gatherExpressionList == null) {
					throw new RQException("\u805a\u5408\u51fd\u6570\u4e0d\u53ef\u5d4c\u5957");
				}
				
				Token[] paramTokens = Arrays.copyOfRange(tks, 4, tks.length-1);
				Table table = null;
				String aliasName = tks[0].getString();
				tableName = aliasTableNameMap.get(aliasName);
				if(tableName == null){
					for(Map.Entry<String,String> entry: aliasTableNameMap.entrySet()){
						if(entry.getKey().equalsIgnoreCase(aliasName)){
							tableName = entry.getValue();
						}
						if(entry.getValue().equalsIgnoreCase(aliasName)) {
							tableName = entry.getValue();
						}
					}
					if(tableName == null){
						throw new RQException("\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
					}
				}
				if(!hasJoin) {
					if(!tableName.equals(defaultTable.getName())) {
						throw new RQException("\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
					} else {
						table = defaultTable;
					}
				} else {
					if(defaultTable.getName().equalsIgnoreCase(tableName)){
						table = defaultTable;
					} else {
						Table detailTable = defaultTable.getDetailTableByName(tableName);
						if(detailTable == null){
							throw new RQException("\u805a\u5408\u51fd\u6570\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
						}
						table = detailTable;
					}
				}
				
				GatherExpression gatherExp = new GatherExpression(table, 
						tokens[i + 1].getString(), paramTokens,
						gatherExpressionList.size(),aliasTableNameMap,hasJoin,fromTable,recordMap,tableAliasNameMap);
				gatherExpressionList.add(gatherExp);
				paramTokens = Tokenizer.parse(gatherExp.getParamExp());
				getFieldTokensAndGatherExpression(paramTokens, 
						fieldTokensMap, null, table,null,null, false);

				i = end;
				this.columnExp += gatherExp.getIdent();
				
			} else if(token.getType() == '.'
						&& i + 1 < len
						&& tokens[i + 1].getType() == '\u0001') {
				
				tokenList.add(token); 
				tokenList.add(tokens[i + 1]);

				// 跳过已加入的字段名
				i ++;
				
			} else if(token.getType() == '#') {
            	tokenList.add(token);
            }else if(token.getType() == '@') {
            	//先将字段暂存
            	tokenList.add(token);
            	Token[] tks = new Token[tokenList.size()];
				tokenList.toArray(tks);
				tokenList.clear();
            	
            	if(fieldTokensMap == null){
					throw new RQException("Field Tokens Map is Empty!");
				}
				
				if(!hasJoin) { //单表
					List<Token[]> fieldTokensList = fieldTokensMap.get(defaultTable);
					if(fieldTokensList == null){
						fieldTokensList = new ArrayList<Token[]>();
						fieldTokensMap.put(defaultTable, fieldTokensList);
					}
					fieldTokensList.add(tks);
											
					if(gatherExpressionList != null) { 
						tks = FieldExpression.standardGenericField(hasJoin, tks, defaultTable, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
						for(Token tk: tks){
							this.columnExp += tk.getOriginString();
						}
						
						if(stringBuffer.length() != 0) {
							this.columnExp = this.columnExp + stringBuffer.toString();
							stringBuffer = new StringBuffer();
						}
					}
				} else {									//多表
					
					Table table = null;
					if(gatherExpressionList == null){
						table = defaultTable;
					}else{
						String aliasName = tks[0].getString();
						tableName = aliasTableNameMap.get(aliasName);
						if(tableName == null){
							for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
								if (entry.getKey().equalsIgnoreCase(aliasName)) {
									tableName = entry.getValue();
								}
								if (entry.getValue().equalsIgnoreCase(aliasName)) {
									tableName = entry.getValue();
								}
							}
							if(tableName == null){
								throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
							}
						}
						
						if(defaultTable.getName().equalsIgnoreCase(tableName)){
							table = defaultTable;
						}else{
							Table detailTable = defaultTable.getDetailTableByName(tableName);
							if(detailTable == null){
								throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
							}
							table = detailTable;
						}
					}
					
					List<Token[]> fieldTokensList = fieldTokensMap.get(table);
					if(fieldTokensList == null){
						fieldTokensList = new ArrayList<Token[]>();
						fieldTokensMap.put(table, fieldTokensList);
					}
					fieldTokensList.add(tks);
					
					if(gatherExpressionList != null){
						tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
						for(Token tk: tks){
							this.columnExp += tk.getOriginString();
						}
						
						if(stringBuffer.length() != 0) {
							this.columnExp = this.columnExp + stringBuffer.toString();
							stringBuffer = new StringBuffer();
						}
					}
				}
            }else {
            	if(gatherExpressionList != null) {
            		if(tokenList.isEmpty()) {
            			this.columnExp += token.getOriginString();
            		} else {
            			stringBuffer.append(token.getOriginString());
            		}
				}
            }
		}
		
		if(!tokenList.isEmpty()){
			Token[] tks = new Token[tokenList.size()];
			tokenList.toArray(tks);
			tokenList.clear();
			if(fieldTokensMap == null){
				throw new RQException("\u5217\u8868\u8fbe\u5f0f\u4e2d\u5e7f\u4e49\u5b57\u6bb5\u89e3\u6790\u5185\u90e8\u5f02\u5e38");
			}
			if(!hasJoin) { //单表
				List<Token[]> fieldTokensList = fieldTokensMap.get(defaultTable);
				if(fieldTokensList == null){
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(defaultTable, fieldTokensList);
				}
				fieldTokensList.add(tks);
										
				if(gatherExpressionList != null) { 
					tks = FieldExpression.standardGenericField(hasJoin, tks, defaultTable, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
					for(Token tk: tks){
						this.columnExp += tk.getOriginString();
					}
					if(stringBuffer.length() != 0) {
						this.columnExp = this.columnExp + stringBuffer.toString();
						stringBuffer = new StringBuffer();
					}
				}
			} else {									//多表
				
				Table table = null;
				if(gatherExpressionList == null){
					table = defaultTable;
				}else{
					String aliasName = tks[0].getString();
					tableName = aliasTableNameMap.get(aliasName);
					if(tableName == null){
						for (Map.Entry<String, String> entry : aliasTableNameMap.entrySet()) {
							if (entry.getKey().equalsIgnoreCase(aliasName)) {
								tableName = entry.getValue();
							}
							if (entry.getValue().equalsIgnoreCase(aliasName)) {
								tableName = entry.getValue();
							}
						}
						if(tableName == null){
							throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u8868\u540d\u9519\u8bef");
						}
					}
					if(defaultTable.getName().equalsIgnoreCase(tableName)){
						table = defaultTable;
					}else{
						Table detailTable = defaultTable.getDetailTableByName(tableName);
						if(detailTable == null){
							throw new RQException("\u5e7f\u4e49\u5b57\u6bb5\u8868\u8fbe\u5f0f\u4e2d\u51fa\u73b0\u672a\u77e5\u7684\u8868\u540d");
						}
						table = detailTable;
					}
				}
				List<Token[]> fieldTokensList = fieldTokensMap.get(table);
				if(fieldTokensList == null){
					fieldTokensList = new ArrayList<Token[]>();
					fieldTokensMap.put(table, fieldTokensList);
				}
				fieldTokensList.add(tks);
				
				if(gatherExpressionList != null){
					tks = FieldExpression.standardGenericField(hasJoin, tks, table, aliasTableNameMap, recordMap, fromTable, tableAliasNameMap);
					for(Token tk: tks){
						this.columnExp += tk.getOriginString();
					}
					if(stringBuffer.length() != 0) {
						this.columnExp = this.columnExp + stringBuffer.toString();
						stringBuffer = new StringBuffer();
					}
				}
			}
		}
	}
	
	/**
	 * 是否有关联
	 * @return 是否有关联
	 */
	public boolean hasJoin(){
		return hasJoin;
	}
	
}
