package com.brirotec.dm.query.dql;

import com.brirotec.common.Logger;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Env;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.expression.Expression;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * 简单DQL处理器，不含子查询
 *
 */
public class SimpleDQL {
	
	private Context context = null;
	
	private Token []dqlTokens = null;
	private LogicMetaData metaData = null;
	
	private int parallelNum = 1;
	private boolean distinct = false;
	private int topN = -1;
	private int skipNum = 0;
	
	private Token []onWhereTokens = null;
	private Map<String, String> dimAliases = new LinkedHashMap<String, String>();
	private Map<Table, Token[]> tableWhereTokens = new LinkedHashMap<Table, Token[]>();
	private Map<Table, Integer> joinTypes = new LinkedHashMap<Table, Integer>();
	
	private Map<String, String> tableAliases = new LinkedHashMap<String, String>();
	private Map<Table, List<Token[]>> tableByExps = new LinkedHashMap<Table, List<Token[]>>();
	private List<Token[]> columnExps = new ArrayList<Token[]>();
	private Token []havingTokens = null;
	
	private List<Token[]> orderExps = new ArrayList<Token[]>();
	private boolean hasJoin = false;
	private Table mainTable = null;
	
	private static int firstPositive(int p1, int p2) {
		if (p1 > 0) return p1;
		else return p2;
	}
	
	private static int firstPositive(int p1, int p2, int p3) {
		if (p1 > 0) return p1;
		else if (p2 > 0) return p2;
		else return p3;
	}
	
	public SimpleDQL(String dql, Context ctx, LogicMetaData lmd) {
		this.context = ctx;
		this.metaData = lmd;
		try {
			this.dqlTokens = Tokenizer.parse(dql);
			parseSelect(this.dqlTokens, 0, this.dqlTokens.length);
		} catch (Throwable ex) {
			String msg = (this.dqlTokens == null ? "null" : Arrays.asList(this.dqlTokens).toString());
			Logger.debug("Select Tokens Param:"+msg);
			throw new RQException(ex.getMessage(), ex);
		}
	}
	
	private void parseSelect(Token[] tokens, int start, int next) {
		if ( !tokens[start].isKeyWord("SELECT") ) {
			throw new RQException("Must start with Select!");
		}
		
        if (++start >= next) throw new RQException("DQL with an Error End!");
        
        start = parseParallel(tokens, start, next);
        start = parseDistinctTop(tokens, start, next);
		
		int colPos = start, onPos = -1, wherePos = -1, fromPos = -1, havePos= -1, orderPos = -1;
		Token token;
		for (int i = colPos; i < next; ++i) {
			token = tokens[i];
			if (token.isKeyWord()) {
				if (fromPos == -1) {
					if (onPos == -1 && token.equals("ON")) {
						onPos = i;
					} else if (wherePos == -1 && token.equals("WHERE")) {
						wherePos = i;
					} else if (token.equals("FROM")) {
						fromPos = i;
					}
				} else if (havePos == -1 && token.equals("HAVING")) {
					havePos = i;
				} else if (token.equals("ORDER")) {
					orderPos = i;
					break;
				}
			} else if (token.getType() == '(') {
				i = Tokenizer.scanParen(tokens, i, next);
			}
		}
		
		if (fromPos < 0) throw new RQException("Less of Table Name behind From!");	
		
		if (onPos > 0) {
			int onEnd = firstPositive(wherePos, fromPos); //ON部分止于WHERE，没有WHERE则止于FROM
			parseOn(tokens, onPos, onEnd);
			if (wherePos > 0) {
				onWhereTokens = new Token[fromPos - wherePos - 1];
				System.arraycopy(tokens, wherePos + 1, onWhereTokens, 0, onWhereTokens.length);
			}
		} else if (wherePos > 0) {
			throw new RQException("Less of On between Where and From!");
		}
		
		int fromEnd = firstPositive((havePos>0?havePos:orderPos), next);//FROM部分止于HAVING或ORDER
		parseFrom(tokens, fromPos, fromEnd);
		
		int colEnd = firstPositive(onPos, fromPos);//取出 SELECT column 部份
		parseColumns(tokens, colPos, colEnd);
		
		if (havePos > 0) {//having
			int haveEnd = firstPositive(orderPos, next);
			havingTokens = new Token[haveEnd - havePos - 1];
			System.arraycopy(tokens, havePos + 1, havingTokens, 0, havingTokens.length);
		}
		
		if (orderPos > 0) parseOrder(tokens, orderPos, next);
	}
	
	private int parseParallel(Token[] tokens, int start, int next) {
		if (start + 5 < next && tokens[ start ].equals("/") && 
				   tokens[ start + 1].equals("*") && 
				   tokens[ start + 2].equals("+") && 
				   tokens[ start + 3].getString() .equalsIgnoreCase(
						   "PARALLEL")) {
			if( tokens[ start + 4].equals("*") && tokens[ start + 5].equals("/") ) {
				parallelNum = Env.getParallelNum();
				return start + 6;
			} else if ( start + 8 < next &&
					tokens[ start + 4].getType() == '(' &&
					tokens[ start + 6].getType() == ')' &&
					tokens[ start + 7].equals("*") &&
					tokens[ start + 8].equals("/") ) {
				try {
					parallelNum = Integer.parseInt(tokens[start + 5].getString());					
				} catch(NumberFormatException nfe) {
					throw new RQException("Error Parallel Number Format!", nfe);
				}
				return start + 9;
			}
		}
		return start;
	}

	private int parseDistinctTop(Token[] tokens, int start, int next) {
		int c = start;
		Token t = tokens[c];
		
		if (t.isKeyWord("DISTINCT")) {
			distinct = true;
			
			if(++c >= next) throw new RQException("Syntax Error behind Distinct!");
			t = tokens[c];
			
		}
		
		if (t.isKeyWord("TOP")) {
			if(++c >= next) throw new RQException("Syntax Error behind Top!");
			t = tokens[c];
			if(++c >= next) throw new RQException("Syntax Error behind Number of Top!");
			try {
				topN = Integer.parseInt(t.getString());
			} catch (NumberFormatException nfe) {
				throw new RQException("Error Top Number Format!", nfe);
			}
		}
		return c;
	}
	
	private void parseOn(Token[] tokens, int start, int next) {
        ++start;//到ON之后
        
        while (start < next) {//ON后到WHERE/FROM之间
            int comma = Tokenizer.scanComma(tokens, start, next);//遇','为断点
            if (comma < 0) {
            	parseDimTable(tokens, start, next);
                break;
            }
            parseDimTable(tokens, start, comma);
            
            start = comma + 1;
            if (start == next) throw new RQException("Syntax Error!");
        }
    }
	
	private void parseDimTable(Token[] tokens, int start, int next) {
        String dimTableName, aliasName = null;
        dimTableName = tokens[start].getString();
        if (dimTableName.equals("AS")) throw new RQException("Less of DimTable Name in On!");
        
        final Table dimTable = metaData.getTableByName(dimTableName);
        if (dimTable == null || !dimTable.isDim()) throw new RQException("Invalid DimTable Name!");
        
        ++start;//到dimTableName之后
        if (start < next) {
            if (tokens[start].isKeyWord("AS")) {
                ++start;
                if (start == next || tokens[start].getType() != '\u0001') {
                    throw new RQException("Less of AliasName of DimTable in On!");
                }
                aliasName = tokens[start].getString();
                ++start;//到aliasName之后
            } else if (tokens[start].getType() == '\u0001') {//别名
                aliasName = tokens[start].getString();
                ++start;//到别名之后
            }
            if (start < next) throw new RQException("Syntax Error in On!");
        }
        
        if (aliasName == null) aliasName = dimTableName;
        dimAliases.put(dimTableName, aliasName);
    }

    private int joinTypeOf(String id) {
    	if (id.equalsIgnoreCase("LEFT")) return 1;
    	else if (id.equalsIgnoreCase("FULL")) return 2;
    	else return 0;
    }
	
	private void parseFrom(Token[] tokens, int start, int next) {
        int joinType = -1;
        ++start;//到FROM之后
        while (start < next) {
            int joinPos = Tokenizer.scanKeyWord("JOIN", tokens, start, next);
            if (joinPos < 0) {
            	parseJoinPart(tokens, start, next, joinType);
                break;
            }
            hasJoin = true;
            
            String type = tokens[joinPos-1].getString();
            int end = joinPos;
            if (joinTypeOf(type.trim()) != 0) end = joinPos - 1;
            parseJoinPart(tokens, start, end, joinType);
            
            start = joinPos + 1;
            if (start == next) throw new RQException("Syntax Error!");
            
            joinType = joinTypeOf(type);
        }
	}

    private void parseJoinPart(Token[] tokens, int start, int next, int joinType) {
        int wherePos = Tokenizer.scanKeyWord("WHERE", tokens, start, next);
        int byPos = Tokenizer.scanKeyWord("BY", tokens, firstPositive(wherePos, start), next);
        //BY从WHERE之后开始查找
        
        final int tableNext = firstPositive(wherePos, byPos, next);
        if (start >= tableNext) throw new RQException("Syntax Error!");
        final Table table = parseTable(tokens, start, tableNext);
        
        Token[] whereTokens = null;
        if (wherePos > 0) {
            int end = firstPositive(byPos, next);
            int count = end - wherePos - 1;
            whereTokens = new Token[count];
            System.arraycopy(tokens, wherePos + 1, whereTokens, 0, count);
        }
        tableWhereTokens.put(table, whereTokens);
        
        if (joinType != -1) joinTypes.put(table, joinType);
        else mainTable = table;
        
        if (byPos > 0) parseByExps(table, tokens, byPos, next);
    }

    private Table parseTable(Token[] tokens, int start, int next) {
        int pos = start;
        
        String tableName = tokens[pos].getString();
        ++pos;//到TableName之后
        
        Table table = metaData.getTableByName(tableName);
        if (table == null) throw new RQException("Invalid TableName!");
        
        String aliasName = null;
        if (pos < next) {
            if (tokens[pos].isKeyWord("AS"))
                if (++pos == next) throw new RQException("Less of AliasName of Table!");
            
            if (tokens[pos].getType() == '\u0001') {
                aliasName = tokens[pos].getString();
                
                ++pos; //到别名之后
                if (pos != next) throw new RQException("Syntax Error!");
            } else 
            	throw new RQException("Invalid AliasName of Table!");
        }
        if (aliasName == null) aliasName = tableName;
        
        for (String tableAliasName : tableAliases.values()) {//别名重复性检查
            if (tableAliasName.equalsIgnoreCase(aliasName))
            	throw new RQException("Repeat AliasName!");
        }
        
        tableAliases.put(tableName, aliasName);
        
        return table;
    }
    
    private void parseByExps(Table table, Token[] tokens, int start, int next) {
        List<Token[]> tokenList = new ArrayList<Token[]>();
        
        int pos = start;
        while (pos < next) {
            if (++pos == next) throw new RQException("Syntax Error!");
            
            int end = Tokenizer.scanComma(tokens, pos, next);
            if (end < 0) end = next;
            Token[] byExpTokens = new Token[end - pos];
            System.arraycopy(tokens, pos, byExpTokens, 0, byExpTokens.length);
            tokenList.add(byExpTokens);
            pos = end;//下一次循环
        }
        
        tableByExps.put(table, tokenList);
    }
    
    private void parseColumns(Token[] tokens, int start, int next) {
        while (start < next) {
            int comma = Tokenizer.scanComma(tokens, start, next);
            
            if (comma < 0) {
            	parseColumn(tokens, start, next);
                break;
            }
            parseColumn(tokens, start, comma);
            
            start = comma + 1;
            if (start == next) throw new RQException("Syntax Error!");
        }
    }
    
    private void parseColumn(Token[] tokens, int start, int next) {
        if (start >= next) throw new RQException("Syntax Error!");
        
        if ((start + 1) == next && tokens[start].equals("*")) {
            if (hasJoin) throw new RQException("Need From Single Table!");
            addAllColumns(mainTable);
        } else if ((start + 3) == next && (tokens[start + 1].getType() == '.') && tokens[start + 2].equals("*")) {
            String name = tokens[start].getString();
            for (Map.Entry<String, String> e : tableAliases.entrySet()) {
                if (e.getValue().equalsIgnoreCase(name)) name = e.getKey();
            }
            Table table = metaData.getTableByName(name);
            addAllColumns(table);
        } else {
            Token[] columnExpTokens = new Token[next - start];
            System.arraycopy(tokens, start, columnExpTokens, 0, columnExpTokens.length);
            
            if (columnExpTokens.length == 1 && columnExpTokens[0].getType() == '\u0001') {
                if (hasJoin) throw new RQException("Need From Single Table!");
                String columnExp = mainTable.getName() + "." + columnExpTokens[0].getString() + " " + columnExpTokens[0].getString();
                columnExpTokens = Tokenizer.parse(columnExp);
            } else if (columnExpTokens.length == 2 && columnExpTokens[0].getType() == '\u0001' && columnExpTokens[1].getType() == '\u0001') {
            	if (hasJoin) throw new RQException("Need From Single Table!");
            	String columnExp = mainTable.getName() + "." + columnExpTokens[0].getString() + " " + columnExpTokens[1].getString();
                columnExpTokens = Tokenizer.parse(columnExp);
            }
            
            columnExps.add(columnExpTokens);
        }
    }
    
    private void addAllColumns(Table table) {
        if (table != null) {
            List<Field> fieldList = table.getFieldList();
            int fcount = fieldList.size();
            for (int f = 0; f < fcount; ++f) {
                String columnExp = table.getName() + "." + fieldList.get(f).getName() + " " + fieldList.get(f).getName();
                Token[] columnExpTokens = Tokenizer.parse(columnExp);
                columnExps.add(columnExpTokens);
            }
        }
    }

    private void parseOrder(Token[] tokens, int start, int next) {
        int pos = start;
        if (++pos == next || !tokens[pos].isKeyWord("BY")) 
        	throw new RQException("Syntax Error!");
        
        while (pos < next) {
            if (++pos == next) 
            	throw new RQException("Syntax Error!");
            
            int end = Tokenizer.scanComma(tokens, pos, next);
            if (end < 0) 
            	end = next;
            Token[] orderExpTokens = new Token[end - pos];
            System.arraycopy(tokens, pos, orderExpTokens, 0, orderExpTokens.length);
            orderExps.add(orderExpTokens);
            
            pos = end; //下一次循环
        }
    }
	
	public ICursor execute() {
		final TableStruct ts = new TableStruct(tableAliases, mainTable, context, parallelNum);
		List<Expression> orderExpList = ts.analyzeStruct(columnExps, tableWhereTokens, tableByExps, dimAliases, onWhereTokens, hasJoin, joinTypes, havingTokens, orderExps);
		ICursor icur = ts.getFinalQueryResult(distinct, topN, skipNum, orderExpList);
		return icur;
	}
	
	public static void main(String[] args) throws Exception {
		LogicMetaData lmd = new LogicMetaData();
		
		//构造逻辑表Orders
	    Table Orders = new Table(lmd);
	    Orders.setName("Orders");
	    Orders.setType(0);
	    Orders.setFileName("E:/ABC/Orders.ctx");
	    Orders.setSource(null);
	    		    
	    Field O_Id_O = new Field(lmd);
	    O_Id_O.setName("Id_O");
	    O_Id_O.setSource("Id_O");

	    List<LevelFunction> lvList = new ArrayList<LevelFunction>();
	    LevelFunction lv = new LevelFunction(lmd);
	    lv.setName("Divide10");
	    lv.setFormula("int(floor(?/10))");
	    lv.setDestTableName("Persons");
	    lvList.add(lv);
	    O_Id_O.setLevelFunctionList(lvList);

	    Field O_OrderNo = new Field(lmd);
	    O_OrderNo.setName("OrderNo");
	    O_OrderNo.setSource("OrderNo");

	    List<Field> Orders_FL = new ArrayList<Field>();
	    Orders_FL.add(O_Id_O);
	    Orders_FL.add(O_OrderNo);
	    Orders.setFieldList(Orders_FL);
    
	    List<String> Orders_PKL = new ArrayList<String>();
	    Orders_PKL.add("Id_O");
	    Orders.setPK(Orders_PKL);

	    //构造逻辑表Persons
	    Table Persons = new Table(lmd);
	    Persons.setName("Persons");
	    Persons.setType(0);
	    Persons.setFileName("E:/ABC/Persons.ctx");
	    Persons.setSource(null);

	    Field P_Id_P = new Field(lmd);
	    P_Id_P.setName("Id_P");
	    P_Id_P.setSource("Id_P");

	    Field P_Name = new Field(lmd);
	    P_Name.setName("Name");
	    P_Name.setSource("Name");

	    Field P_City = new Field(lmd);
	    P_City.setName("City");
	    P_City.setSource("City");

	    Field P_Address = new Field(lmd);
	    P_Address.setName("Address");
	    P_Address.setSource("Address");

	    List<Field> Persons_FL = new ArrayList<Field>();
	    Persons_FL.add(P_Id_P);
	    Persons_FL.add(P_Name);
	    Persons_FL.add(P_City);
	    Persons_FL.add(P_Address);
	    Persons.setFieldList(Persons_FL);

	    List<String> Persons_PKL = new ArrayList<String>();
	    Persons_PKL.add("Id_P");
	    Persons.setPK(Persons_PKL);
	    
	    //为逻辑表Persons添加外键Id_P
	    List<ForeignKey> Persons_FKL = new ArrayList<ForeignKey>();
	    ForeignKey Persons_FK = new ForeignKey(lmd);
	    Persons_FK.setName("Id_P");
	    Persons_FK.setRefTableName("Id_P");
	    
	    List<String> Persons_FK_FL = new ArrayList<String>();
	    Persons_FK_FL.add("Id_P");
	    Persons_FK.setFieldNameList(Persons_FK_FL);
	    
	    List<String> Persons_FK_RFL = new ArrayList<String>();
	    Persons_FK_RFL.add("Id_P");
	    Persons_FK.setRefFieldNameList(Persons_FK_RFL);
	    
	    Persons_FKL.add(Persons_FK);
	    Persons.setForeignKeyList(Persons_FKL);
	    
	    //维表Id_P
	    Table Id_P = new Table(lmd);
	    Id_P.setName("Id_P");
	    Id_P.setType(1);
	    Field I_Id_P = new Field(lmd);
	    I_Id_P.setName("Id_P");
	    List<Field> Id_P_FL = new ArrayList<Field>();
	    Id_P_FL.add(I_Id_P);
	    Id_P.setFieldList(Id_P_FL);
	    List<String> Id_P_PKL = new ArrayList<String>();
	    Id_P_PKL.add("Id_P");
	    Id_P.setPK(Id_P_PKL);
	    
	    List<Table> tbList = new ArrayList<Table>();
	    tbList.add(Persons);
	    tbList.add(Orders);
	    tbList.add(Id_P);
	    lmd.setTableList(tbList);
	    
	    IOUtil.writeLogicMetaData("D:/test3.glmd", lmd);
	    lmd = IOUtil.readLogicMetaData("D:", "test3.glmd");
	    lmd.prepare();
	    
		Context ctx = new Context();
		String dql = "select persons.*, persons@orders.sum(Orders.orderNo + 1) OrdersSum on Id_P IP where IP >= 1 "
				+ "from Persons where persons.Id_P in (2,1,3) by persons.Id_p "
				+ "left join Orders where Orders.Id_O#Divide10.city = 'London' by orders.Id_O "
				+ "having persons.Id_P in (2, 1 ,3) and Persons@Orders.sum(Orders.OrderNo + 1) * 2 > 44000 "
				+ "order by persons.Address Desc";
		String dql2 = "select Id_P, Name, City, Address from Persons";
		String dql3 = "select * from Orders";
		
		SimpleDQL sdql = new SimpleDQL(dql, ctx, lmd);
		ICursor icur = sdql.execute();
		showCursor(icur);
	}
	
	private static DefaultTableModel toTableModel(Sequence sq) {
		String []colNames = null;
		Object [][]tabValues = (Object[][])null;
		
		if (sq != null && sq.dataStruct() != null) {
			DataStruct ds = sq.dataStruct();
			colNames = ds.getFieldNames();
			ArrayList<Object[]> valList = new ArrayList<Object[]>();
			for (int i = 1; i <= sq.getMems().size(); ++i) {
				Object[] row = new Object[ds.getFieldCount()];
				Object obj = sq.getMems().get(i);
				if ( obj instanceof Record) {
					Record rd = (Record) obj;
					for (int j = 0; j < row.length; j++) row[j] = rd.getFieldValue(j);
					valList.add(row);
				}
			}
			tabValues = new Object[valList.size()][];
			valList.toArray(tabValues);
		}

		return new DefaultTableModel(tabValues, colNames);
	}
	
	private static void showCursor(ICursor icur) {
		Sequence tab = (icur == null ? null : icur.fetch());
		showTable(tab);
	}
	
	private static void showTable(Sequence tab) {
		DefaultTableModel tableModel = toTableModel(tab);
		JTable table = new JTable(tableModel);
		JScrollPane scrollPane = new JScrollPane(table);

		JFrame frame = new JFrame();
		frame.setTitle("查询结果");
		frame.setBounds(100, 100, 500, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
	}
}
