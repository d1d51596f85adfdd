package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.utils.ExpressionTranslator;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderExpression {
    private Map<String, String> fieldAliasNameMap=null;
    private List<String> nameList=null;
    private boolean hasJoin=false;
    private Table fromTable=null;
    private Map<String, String> aliasTableNameMap=null;
    private Map<String, String> recordMap=null;
    private List<GatherExpression> gatherExpressionList=null;
    private Map<String, String> tableAliasNameMap=null;

    public OrderExpression(Map<String, String> fieldAliasNameMap, List<String> nameList, boolean hasJoin, Table fromTable, Map<String, String> aliasTableNameMap, Map<String, String> recordMap, List<GatherExpression> gatherExpressionList, Map<String, String> tableAliasNameMap) {
        this.fieldAliasNameMap=fieldAliasNameMap;
        this.nameList=nameList;
        this.hasJoin=hasJoin;
        this.fromTable=fromTable;
        this.aliasTableNameMap=aliasTableNameMap;
        this.recordMap=recordMap;
        this.gatherExpressionList=gatherExpressionList;
        this.tableAliasNameMap=tableAliasNameMap;
    }



    public Expression getCodeExpression(Token[] ordExpTokens) {
        //排序方向，降序时为"-"
        String orderType="";
        Token lastToken=ordExpTokens[ordExpTokens.length-1];
        if(lastToken.getType()==0){
            //asc
            if(lastToken.isKeyWord("ASC")){
                orderType="";
                //去掉asc
                ordExpTokens=Arrays.copyOfRange(ordExpTokens,0,ordExpTokens.length-1);
            }else if(lastToken.isKeyWord("DESC")){
                //desc
                orderType="-";
                ordExpTokens=Arrays.copyOfRange(ordExpTokens,0,ordExpTokens.length-1);
            }else{
                //末尾关键字既不是ASC也不是DESC
                throw new RQException("Error KeyWord in Order!");
            }
        }

        StringBuffer ordExpBuf= new StringBuffer();
        for(Token ordExpToken: ordExpTokens){
            ordExpBuf.append(ordExpToken.getOriginString());
        }
        //判断一下order是否是直接数字，若是则按列序号排序
        String ordExpStr=null;
        try {
            int number=Integer.parseInt(ordExpBuf.toString());
            ordExpStr=orderType+"#"+number;
        } catch (NumberFormatException nfe) {
            //fname desc 或S.pkey asc/desc
            ordExpStr=getStandardFieldAndGatherExpression(ordExpTokens,nameList,hasJoin,fromTable,aliasTableNameMap,recordMap,gatherExpressionList,tableAliasNameMap);
            ordExpStr= ExpressionTranslator.translateExp(ordExpStr,fieldAliasNameMap);
            //将结果集列名替换为列序号
            Map<String, String> n2cMap=new LinkedHashMap<>();
            for(int i=0;i<nameList.size();i++){
                String columnName=nameList.get(i);
                n2cMap.put(columnName,"#"+(i+1));
            }
            ordExpStr=orderType+ExpressionTranslator.translateExp(ordExpStr,n2cMap);
        }

        return new Expression(ordExpStr);
    }



    /**
     * 将ORDER子句中的表达式标准化
     * 替换其中的广义字段和聚合表达式
     */
    public static String getStandardFieldAndGatherExpression(Token[] tokens, List<String> nameList, boolean hasJoin, Table fromTable, Map<String, String> aliasTableNameMap, Map<String, String> recordMap, List<GatherExpression> gatherExpressionList, Map<String, String> tableAliasNameMap){
        StringBuffer expBuf=new StringBuffer();
        List<Token> tokenList=new ArrayList<Token>();
        Token lastToken=null;
        int len=tokens.length;
        for(int i=0;i<len;i++){
            Token token=tokens[i];

            if(!hasJoin && token.getType()=='\u0001' && Tokenizer.isGatherFunction(token.getString())&& i+3 <len && tokens[i+1].getType()=='('){//聚合函数
                //先处理之前收集的字段
                if(!tokenList.isEmpty()){
                    Token[] tks=new Token[tokenList.size()];
                    tokenList.toArray(tks);
                    tokenList.clear();
					if(!hasJoin){
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							tks= FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap,  fromTable,tableAliasNameMap);
						}
					}else{
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							String aliasName=tks[0].getString();
							String tableName= aliasTableNameMap.get(aliasName);
							if (tableName==null){
								for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
									if(entry.getKey().equalsIgnoreCase(aliasName)){
										tableName=entry.getValue();
									}
								}
								if(tableName==null){
									throw new RQException("Order子句中广义字段表达式中表名错误");
								}
							}
							if(!fromTable.getName().equalsIgnoreCase(tableName)){
								Table detailTable= fromTable.getDetailTableByName(tableName);
								if(detailTable==null){
									throw new RQException("Order子句中出现未知的表名");
								}
							}
						}
					}
					StringBuilder sb=new StringBuilder();
					for(Token tk: tks){
						sb.append(tk.getOriginString());
					}

                    int pos=expBuf.indexOf("\b");
                    expBuf.replace(pos,pos+1,sb.toString());
                }

                //记录右小括号位置
                int end=Tokenizer.scanParen(tokens, i+1, len);
                //取出聚合表达式的token
                for(int j = i; j <= end; j++){
                    tokenList.add(tokens[j]);
                }
                //转换为参数数组
                Token[] tks=new Token[tokenList.size()];
                tokenList.toArray(tks);
                tokenList.clear();
                //参数为聚合表达式内的参数，在原数组中的下标为2..length-2;
                Token[] paramTokens= Arrays.copyOfRange(tks,2, tks.length-1);//length-1为右小括号

                //根据数组构造聚合表达式对象
                GatherExpression gatherExp = new GatherExpression(fromTable, token.getString(), paramTokens, gatherExpressionList.size(), aliasTableNameMap, hasJoin,fromTable,recordMap,tableAliasNameMap);
                // 如果已经存在相同的聚合表达式，就直接引用
                for(GatherExpression ge:gatherExpressionList){
                    if(gatherExp.isIdentical(ge)){
                        gatherExp=ge;
                    }
                }
                if(!gatherExpressionList.contains(gatherExp)){
                    throw new RQException("Order子句中的聚合表达式不存在");
                }
                expBuf.append(gatherExp.getIdent());
                i=end;
            }else if(token.getType()=='\u0001' &&i+3 <len && tokens[i+1].getType()=='('){//方法调用
                //先处理之前收集的字段
                if(!tokenList.isEmpty()){
                    Token[] tks=new Token[tokenList.size()];
                    tokenList.toArray(tks);
                    tokenList.clear();
					if(!hasJoin){
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							tks=FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap, fromTable,tableAliasNameMap);
						}
					}else{
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							String aliasName=tks[0].getString();
							String tableName= aliasTableNameMap.get(aliasName);
							if (tableName==null){
								for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
									if(entry.getKey().equalsIgnoreCase(aliasName)){
										tableName=entry.getValue();
									}
								}
								if(tableName==null){
									throw new RQException("Order子句中广义字段表达式中表名错误");
								}
							}
							if(!fromTable.getName().equalsIgnoreCase(tableName)){
								Table detailTable= fromTable.getDetailTableByName(tableName);
								if(detailTable==null){
									throw new RQException("Order子句中出现未知的表名");
								}
							}
						}
					}
					StringBuilder sb=new StringBuilder();
					for(Token tk: tks){
						sb.append(tk.getOriginString());
					}
                    int pos=expBuf.indexOf("\b");
                    expBuf.replace(pos,pos+1,sb.toString());
                }
                expBuf.append(Tokenizer.parseFunction(token.getString()));
                expBuf.append("(");
                int end=Tokenizer.scanParen(tokens, i+1, len);
                for(int j = i; j <= end; j++){
                    tokenList.add(tokens[j]);
                }
                Token[] tks=new Token[tokenList.size()];
                tokenList.toArray(tks);
                tokenList.clear();
                Token[] paramTokens= Arrays.copyOfRange(tks,2, tks.length-1);//length-1为右小括号
                expBuf.append(getStandardFieldAndGatherExpression(paramTokens,nameList,hasJoin,fromTable,aliasTableNameMap,recordMap, gatherExpressionList,tableAliasNameMap));//递归处理参数
                expBuf.append(")");
                i=end;//循环中的i++会跳过右小括号
            }else if(token.getType()=='\u0001' ){
                //扫描到字段名，先处理之前收集的字段
				if(!tokenList.isEmpty()){
                    Token[] tks=new Token[tokenList.size()];
                    tokenList.toArray(tks);
                    tokenList.clear();
					if(!hasJoin){
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							tks=FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap, fromTable,tableAliasNameMap);
						}
					}else{
						boolean isGenericField=true;
						if(tks.length==1){
							for(String columnName : nameList){
								if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
									isGenericField=false;
									break;
								}
							}
						}
						if(isGenericField) {
							String aliasName=tks[0].getString();
							//表别名中是否有该表别名
							String tableName= aliasTableNameMap.get(aliasName);
							if (tableName==null){
								for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
									if(entry.getKey().equalsIgnoreCase(aliasName)){
										tableName=entry.getValue();
									}
								}
								if(tableName==null){
									throw new RQException("Order子句中广义字段表达式中表名错误");
								}
							}

							if(!fromTable.getName().equalsIgnoreCase(tableName)){
								Table detailTable= fromTable.getDetailTableByName(tableName);
								if(detailTable==null){
									throw new RQException("Order子句中出现未知的表名");
								}
							}
						}
					}
					StringBuilder sb=new StringBuilder();
					for(Token tk: tks){
						sb.append(tk.getOriginString());
					}
                    int pos=expBuf.indexOf("\b");
                    expBuf.replace(pos,pos+1,sb.toString());
                }
                //用\b记录字段名所在位置，稍后替换为标准化后的字段
                tokenList.add(token);
                expBuf.append("\b");
            }
			else if(token.getType()=='\u0003'){
				String strExp=token.getOriginString();
				strExp="\""+strExp.substring(1,strExp.length()-1)+"\"";
				expBuf.append(strExp);
			} else if(token.getType()=='@' && i+5 <len && tokens[i+1].getType()=='.' &&tokens[i+2].getType()=='\u0001' && Tokenizer.isGatherFunction(tokens[i+2].getString())&& tokens[i+3].getType()=='('){ //@.聚合函数(...)，子表聚合
                int end=Tokenizer.scanParen(tokens, i+3, len);
                if (i==0 || lastToken==null) {//@前面必须有表名
                    throw new RQException("语法错误");
                }
                for (int j=i;j<=end;j++){
                    tokenList.add(tokens[j]);
                }
                //转换为参数数组
                Token[] tks=new Token[tokenList.size()];
                tokenList.toArray(tks);
                tokenList.clear();
                String aliasName= token.getTableName();
                String tableName= aliasTableNameMap.get(aliasName);
                if (tableName==null){
                    for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
                        if(entry.getKey().equalsIgnoreCase(aliasName)){
                            tableName=entry.getValue();
                        }
                    }
                    if(tableName==null){
                        throw new RQException("Order子句中聚合函数表达式中子表名错误");
                    }
                }
                Table detailTable= fromTable.getDetailTableByName(tableName);
                if(detailTable==null){
                    throw new RQException("Order子句中聚合函数表达式中出现未知的子表名");
                }
                //参数为聚合表达式内的参数，在数组中的下标为5..length-2;
                Token[] paramTokens= Arrays.copyOfRange(tks,5, tks.length-1);//length-1为右小括号

                //根据数组构造聚合表达式对象
                GatherExpression gatherExp = new GatherExpression(detailTable, tokens[i + 2].getString(), paramTokens, gatherExpressionList.size(), aliasTableNameMap, hasJoin,fromTable,recordMap,tableAliasNameMap);
                // 如果已经存在相同的聚合表达式，就直接引用
                for(GatherExpression ge:gatherExpressionList){
                    if(gatherExp.isIdentical(ge)){
                        gatherExp=ge;
                    }
                }
                if(!gatherExpressionList.contains(gatherExp)){
                    throw new RQException("Order子句中的聚合表达式不存在");
                }
                int pos=expBuf.indexOf("\b");
                expBuf.replace(pos,pos+1,gatherExp.getIdent());
                i=end;

            }else if(token.getType()=='.' && i+4 <len && tokens[i+1].getType()=='\u0001' &&Tokenizer.isGatherFunction(tokens[i+1].getString())&& tokens[i+2].getType()=='('){ //.聚合函数(...)
                //记录右小括号位置
                int end=Tokenizer.scanParen(tokens, i+2, len);
                if (i==0 || lastToken==null){ //.前面必须有表名
                    throw new RQException("语法错误");
                }
                //取出聚合表达式的token
                for(int j = i; j <= end; j++){
                    tokenList.add(tokens[j]);
                }
                //转换为参数数组
                Token[] tks=new Token[tokenList.size()];
                tokenList.toArray(tks);
                tokenList.clear();
                //参数为聚合表达式内的参数，在数组中的下标为4..length-2;
                Token[] paramTokens= Arrays.copyOfRange(tks,4, tks.length-1);//length-1为右小括号
                Table table=null;
                if (!hasJoin){
                    table=fromTable;
                }else {
                    String aliasName= tks[0].getString();
                    //表别名中是否有该表别名
                    String tableName= aliasTableNameMap.get(aliasName);
                    if (tableName==null){
                        for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
                            if(entry.getKey().equalsIgnoreCase(aliasName)){
                                tableName=entry.getValue();
                            }
                        }
                        if(tableName==null){
                            throw new RQException("Order子句中聚合函数表达式的表名错误");
                        }
                    }
                    if(fromTable.getName().equalsIgnoreCase(tableName)){ //主表
                        table=fromTable;
                    }else {
                        Table detailTable= fromTable.getDetailTableByName(tableName);
                        if(detailTable==null){
                            throw new RQException("Order子句中聚合函数表达式出现未知的表名");
                        }else {
                            //子表
                            table=detailTable;
                        }
                    }
                }

                //根据数组构造聚合表达式对象
                GatherExpression gatherExp = new GatherExpression(table, tokens[i + 1].getString(), paramTokens, gatherExpressionList.size(), aliasTableNameMap, hasJoin,fromTable,recordMap,tableAliasNameMap);
                // 如果已经存在相同的聚合表达式，就直接引用
                for(GatherExpression ge:gatherExpressionList){
                    if(gatherExp.isIdentical(ge)){
                        gatherExp=ge;
                    }
                }
                if(!gatherExpressionList.contains(gatherExp)){
                    throw new RQException("Order子句中的聚合表达式不存在");
                }
                int pos=expBuf.indexOf("\b");
                expBuf.replace(pos,pos+1,gatherExp.getIdent());//"\b"占一个位置
                i=end;

            }else if(token.getType()=='.' && i+1 <len && tokens[i+1].getType()=='\u0001') { //.field
                tokenList.add(token);
                tokenList.add(tokens[i + 1]);
                i += 1;

            }else if(token.getType()=='#'){ //#
                tokenList.add(token);
            }else if(token.getType()=='@' ){//@-广义字段
                tokenList.add(token);
                //转换为参数数组
                Token[] tks=new Token[tokenList.size()];
                tokenList.toArray(tks);
                tokenList.clear();
				if(!hasJoin){
					tks=FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap, fromTable,tableAliasNameMap);
				}else{
					String aliasName=tks[0].getString();
					String tableName= aliasTableNameMap.get(aliasName);
					if (tableName==null){
						for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
							if(entry.getKey().equalsIgnoreCase(aliasName)){
								tableName=entry.getValue();
							}
						}
						if(tableName==null){
							throw new RQException("Order子句中广义字段表达式的表名错误");
						}
					}
					if(!fromTable.getName().equalsIgnoreCase(tableName)){
						Table detailTable= fromTable.getDetailTableByName(tableName);
						if(detailTable==null){
							throw new RQException("Order子句中广义字段表达式存在未知表名");
						}
					}
				}
				StringBuilder sb=new StringBuilder();
				for(Token tk: tks){
					sb.append(tk.getOriginString());
				}
                int pos=expBuf.indexOf("\b");
                expBuf.replace(pos,pos+1,sb.toString());
            }
            else{
				//运算符等其它token
                expBuf.append(token.getOriginString());
            }
            lastToken=token;
        }
        if(!tokenList.isEmpty()){
            //处理末尾剩余的字段
            Token[] tks=new Token[tokenList.size()];
            tokenList.toArray(tks);
            tokenList.clear();
            if(!hasJoin) {
				boolean isGenericField=true;
				if(tks.length==1) {
					for (String columnName : nameList) {
						if (columnName.equalsIgnoreCase(tks[0].getOriginString())) {//name是结果集列名
							isGenericField = false;
							break;
						}
					}
				}
				if(isGenericField) {
					tks=FieldExpression.standardGenericField(hasJoin, tks, null, aliasTableNameMap, recordMap, fromTable,tableAliasNameMap);
				}
            }else{
				boolean isGenericField=true;
				if(tks.length==1){
					for(String columnName : nameList){
						if(columnName.equalsIgnoreCase(tks[0].getOriginString())){//name是结果集列名
							isGenericField=false;
							break;
						}
					}
				}
				if(isGenericField) {
					String aliasName=tks[0].getString();
					String tableName= aliasTableNameMap.get(aliasName);
					if (tableName==null){
						for(Map.Entry<String, String> entry: aliasTableNameMap.entrySet()){
							if(entry.getKey().equalsIgnoreCase(aliasName)){
								tableName=entry.getValue();
							}
						}
						if(tableName==null){
							throw new RQException("Order子句中广义字段表达式中表名错误");
						}
					}
					if(!fromTable.getName().equalsIgnoreCase(tableName)){
						Table detailTable= fromTable.getDetailTableByName(tableName);
						if(detailTable==null){
							throw new RQException("Order子句中出现未知的表名");
						}
					}
				}
            }
			StringBuilder sb=new StringBuilder();
            for(Token tk: tks){
                sb.append(tk.getOriginString());
            }
            int pos=expBuf.indexOf("\b");
            expBuf.replace(pos,pos+1,sb.toString());
        }

        return expBuf.toString();
    }


}
