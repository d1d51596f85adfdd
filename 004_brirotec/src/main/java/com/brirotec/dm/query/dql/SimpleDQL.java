/*
 * Parses a DQL query string into clause-level token slices and runs it against a LogicMetaData
 * model. The constructor tokenizes the text, then scanSelect finds the clause keywords and hands
 * each range to a scanner. The scanners fill the instance fields: tables and aliases, per-table
 * WHERE and BY slices, columns, HAVING, ORDER and limits. disposeParams then substitutes
 * positional ?n placeholders in the ON, WHERE and HAVING slices. execute passes all of this state
 * to a TableStruct, which builds the expressions and the result cursor. When a table appears more
 * than once in FROM, scanning adds a cloned table to the shared LogicMetaData.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.expression.Expression;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleDQL{
	/**
	 * Every field below is filled during construction by the scan methods and read only later by
	 * execute.
	 */
	private Context ctx = null;
	private Token[] tokens = null;
	private LogicMetaData lmd = null;
	
	private int parallel = 1;
	private boolean distinct = false;
	/**
	 * -1 means no row limit; TOP n sets it, and a later LIMIT clause overwrites it.
	 */
	private int limit = -1;
	private int offset = 0;
	
	/**
	 * Filter tokens between WHERE and FROM, allowed only when an ON clause precedes them.
	 */
	private Token[] onExpTokens = null;
	/**
	 * One (dimension table name, alias) entry per ON item, in written order; a list rather than a
	 * map, so the same table may appear twice.
	 */
	private List<Map.Entry<String,String>> onDimAliasNameEntryList = new ArrayList<Map.Entry<String,String>>();
	/**
	 * Keyed by each FROM table in FROM order; the value is null when that item has no WHERE.
	 */
	private Map<Table,Token[]> whereExpTokensMap = new LinkedHashMap<Table,Token[]>();
	/**
	 * Holds only joined tables, never the first FROM table, which goes to fromTable instead.
	 */
	private Map<Table,Integer> joinTypeMap = new LinkedHashMap<Table,Integer>();
	/**
	 * Keyed by the table name actually used, which is the generated clone name for a repeated
	 * table; the value is the alias, defaulting to that name.
	 */
	private Map<String,String> tableAliasNameMap = new LinkedHashMap<String, String>();
	private Map<Table, List<Token[]>> groupExpTokensListMap = new LinkedHashMap<Table, List<Token[]>>();
	private List<Token[]> columnExpTokensList = new ArrayList<Token[]>();
	private Token[] havingExpTokens = null;
	private List<Token[]> orderExpTokensList = new ArrayList<Token[]>();
	
	/**
	 * Set as soon as FROM contains any JOIN; a bare "*" column is then rejected.
	 */
	private boolean hasJoin = false;
	private Table fromTable = null;
	private int mode = 0;
	private boolean useLevelTable = true;
	private Map<String,RvsFunction> rvsMap = new LinkedHashMap<String, RvsFunction>();
	
	/**
	 * Each pos overload returns its first argument that is greater than zero, else def. Clause
	 * positions use -1 for "absent", and index 0 always holds SELECT, so any positive value is a
	 * real keyword position. Because clauses appear in a fixed order, the first positive argument
	 * is also the nearest following clause. Example: pos(-1, 12, next) gives 12.
	 */
	private static int pos(int first, int def) {
		return first > 0 ? first : def;
	}
	
	private static int pos(int first, int second, int def) {
		if (first > 0) return first;
		if (second > 0) return second;
		return def;
	}
	
	private int pos(int first, int second, int third, int def) {
		if (first > 0) return first;
		if (second > 0) return second;
		if (third > 0) return third;
		return def;
	}
	
	private int pos(int first, int second, int third, int fourth, int def) {
		if (first > 0) return first;
		if (second > 0) return second;
		if (third > 0) return third;
		if (fourth > 0) return fourth;
		return def;
	}

	public SimpleDQL(String dql, Context ctx, LogicMetaData lmd, List<Object> paramList) {
		this(dql, ctx, lmd, paramList, 0);
	}

	/**
	 * Any failure in tokenizing, scanning or parameter binding, including a NumberFormatException
	 * from LIMIT or OFFSET, is rethrown as an RQException carrying the DQL text.
	 */
	public SimpleDQL(String dql, Context ctx, LogicMetaData lmd, List<Object> paramList, int mode) {
		this.ctx = ctx;
		this.lmd = lmd;
		this.mode = mode;
		try {
			tokens = Tokenizer.parse(dql);
			scanSelect(tokens, 0, tokens.length);
			// Must run after scanning, because it rewrites the token slices that the scanners cut
			// out.
			disposeParams( paramList );
			 
		}catch (Throwable ex) {
			throw new RQException("组表DQL语句语法解析异常，传入的DQL语句为:"+dql,ex);
		}
	}

	/**
	 * A placeholder token's text is '?' followed by a 1-based index into paramList. For example,
	 * "?2" with three parameters binds paramList.get(1). Matching tokens are replaced inside the
	 * stored arrays themselves, so the map values and fields see the new tokens. An index above
	 * the list size is rejected. An empty or null list leaves every placeholder untouched.
	 */
	private void disposeParams(List<Object> paramList){
		if( paramList==null || paramList.isEmpty() )
			return;
		
		
		if( onExpTokens !=null ){
			for( int i=0;i<onExpTokens.length;i++){
				Token onExpToken = onExpTokens[i];
				if(  onExpToken.getType()=='?'){						
					try {
						int index = Integer.parseInt( onExpToken.getString().substring(1));
						if( index > paramList.size() ){
							throw new RQException("参数占位符索引值超出参数列表大小");
						}
						Object param = paramList.get( index-1 );
						onExpTokens[i] = getParamToken( onExpToken, param);
					} catch (NumberFormatException nfe) {
						throw new RQException("参数占位符内部解析错误", nfe);
					}
				} 
			}
			
		}
		
		for(Token[] whereExpTokens :  whereExpTokensMap.values() ){
			if( whereExpTokens !=null ){
				for( int i=0;i<whereExpTokens.length;i++){
					Token whereExpToken = whereExpTokens[i];
					if(  whereExpToken.getType()=='?'){						
						try {
							int index = Integer.parseInt( whereExpToken.getString().substring(1));
							if( index > paramList.size() ){
								throw new RQException("参数占位符索引值超出参数列表大小");
							}
							Object param = paramList.get( index-1 );
							whereExpTokens[i] = getParamToken( whereExpToken, param);
						} catch (NumberFormatException nfe) {
							throw new RQException("参数占位符内部解析错误", nfe);
						}
					} 
				}
			}
			
		}

		if( havingExpTokens !=null ){
			for( int i=0;i<havingExpTokens.length;i++){
				Token havingExpToken = havingExpTokens[i];
				if(  havingExpToken.getType()=='?'){						
					try {
						int index = Integer.parseInt( havingExpToken.getString().substring(1));
						if( index > paramList.size() ){
							throw new RQException("参数占位符索引值超出参数列表大小");
						}
						Object param = paramList.get( index-1 );
						havingExpTokens[i] = getParamToken( havingExpToken, param);
					} catch (NumberFormatException nfe) {
						throw new RQException("参数占位符内部解析错误", nfe);
					}
				} 
			}
			
		}
		
	}
	
	
	/**
	 * Turns a Java value into a literal token at the placeholder's position. Strings are wrapped
	 * in single quotes. Dates become date/time/datetime calls with an explicit format. The
	 * java.sql types are subclasses of java.util.Date, so they must be tested before the generic
	 * Date branch or they would all be rendered as datetime.
	 */
	private Token getParamToken(Token token, Object param) {
		if( param == null ){
			return new Token('\0', "NULL", token.getPos(),"null");
		}else if( param instanceof String ){
			String paramStr = String.format("'%s'", param.toString() );
			return new Token('\3', paramStr, token.getPos(),paramStr);
		}else if( param instanceof Number ){
			return new Token('\2', param.toString(), token.getPos(),param.toString() );
		}else if(  param instanceof java.sql.Date  ){
			String paramStr = String.format("date(\"%s\",\"yyyy-MM-dd\")", new SimpleDateFormat("yyyy-MM-dd").format((java.sql.Date)param)  );
			return new Token('\2', paramStr, token.getPos(), paramStr);
		}else if( param instanceof java.sql.Time ){
			String paramStr = String.format("time(\"%s\",\"HH:mm:ss.SSS\")", new SimpleDateFormat("HH:mm:ss.SSS").format((java.sql.Time)param)  );
			return new Token('\2', paramStr, token.getPos(), paramStr);
		}else if( param instanceof java.sql.Timestamp ){
			String paramStr = String.format("datetime(\"%s\",\"yyyy-MM-dd HH:mm:ss.SSS\")", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.sql.Timestamp)param)  );
			return new Token('\2', paramStr, token.getPos(), paramStr);
		}else if (param instanceof java.util.Date){
			String paramStr = String.format("datetime(\"%s\",\"yyyy-MM-dd HH:mm:ss.SSS\")", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date)param)  );
			return new Token('\2', paramStr, token.getPos(), paramStr);
		}		
		throw new RQException("不支持的参数类型");
	}

	/**
	 * Expected layout: SELECT [hint] [DISTINCT] [TOP n] columns [ON dims [WHERE exp]] FROM items
	 * [HAVING] [ORDER BY] [LIMIT] [OFFSET].
	 */
	private void scanSelect(Token[] tokens, int start, int next) {
		if (!tokens[start].isKeyWord("SELECT")) throw new RQException("DQL语句必须以Select关键字开头");
		start++;
		if (start >= next) throw new RQException("DQL语法错误");
		
		start = scanParallel(tokens, start, next);
		start = scanQuantifies(tokens, start, next);
		
		int colPos = start;
		int onPos = -1;
		int wherePos = -1;
		int fromPos = -1;
		int havePos = -1;
		int orderPos = -1;
		int limitPos = -1;
		int offsetPos = -1;
		// A single pass records clause keyword positions and jumps over parenthesized ranges via
		// scanParen, so keywords inside parentheses are ignored. Before FROM, only the first ON
		// and WHERE count. After FROM, only the first HAVING counts, while ORDER and LIMIT keep
		// their last occurrence. WHERE and BY after FROM belong to FROM items and are found later
		// by scanJoinItem.
		for (int i = colPos; i < next; ++i) {
			Token token = tokens[i];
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
				} else if (token.equals("LIMIT")) {
					limitPos = i;
				} else if (token.equals("OFFSET")) {
					offsetPos = i;
					// OFFSET is the final clause, so scanning stops at it.
					break;
				}
			} else if (token.getType()=='(') {//左小括号
				i=Tokenizer.scanParen(tokens, i, next);
			}
		}
		if (fromPos < 0) throw new RQException("DQL查询语句必须有From关键字");
		
		if (onPos > 0) {
			int onEnd = pos(wherePos, fromPos);
			scanOn(tokens, onPos, onEnd);
			if (wherePos > 0) {
				onExpTokens = new Token[fromPos - wherePos - 1];
				System.arraycopy(tokens, wherePos + 1, onExpTokens, 0, onExpTokens.length);
			}
		} else if (wherePos > 0){
			throw new RQException("只有On子句的Where过滤可以放在From前面");
		}

		// FROM ends at the first later clause present, or at the end of the statement.
		int fromEnd = pos(havePos, orderPos, limitPos, offsetPos, next);
		// FROM is scanned before the columns because "*" and "t.*" expansion needs fromTable,
		// hasJoin and tableAliasNameMap to be filled already.
		scanFrom(tokens, fromPos, fromEnd);
		
		int colEnd = pos(onPos, fromPos);
		scanColumns(tokens, colPos, colEnd);
		
		if (havePos > 0) {
			int haveEnd = pos(orderPos, limitPos, offsetPos, next);
			havingExpTokens = new Token[haveEnd - havePos - 1];
			System.arraycopy(tokens, havePos + 1, havingExpTokens, 0, havingExpTokens.length);
		}
		if (orderPos > 0) {
			int orderEnd = pos(limitPos, offsetPos, next);
			scanOrders(tokens, orderPos, orderEnd);
		}
		if (limitPos > 0 || offsetPos > 0) {
			// If LIMIT is absent, scanLimit starts at OFFSET and parses only that.
			int beginPos = pos(limitPos, offsetPos);
			scanLimit(tokens, beginPos, next);
		}
	}

	/**
	 * Recognizes two token layouts. The 6-token form / * + PARALLEL * / takes
	 * Env.getParallelNum(). The 9-token form / * + PARALLEL ( n ) * / takes n. Returns the index
	 * just past the hint, or start unchanged when neither matches.
	 */
	private int scanParallel(Token[] tokens, int start, int next) {
		if (start + 5 < next && tokens[start].equals("/") && tokens[start + 1].equals("*")) {
			if (tokens[start + 2].equals("+") && tokens[start + 3].getString().equalsIgnoreCase("PARALLEL")) {				
				if (tokens[start + 4].equals("*") && tokens[start + 5].equals("/")) {
					parallel = Env.getParallelNum();
					return start + 6;
				} else if (start + 8 < next && tokens[start + 4].getType()=='(' && tokens[start + 6].getType()==')' && tokens[start + 7].equals("*") && tokens[start + 8].equals("/")) {
					try {
						parallel = Integer.parseInt(tokens[start + 5].getString());
					} catch (NumberFormatException nfe) {
						throw new RQException("Parallel关键字后面的并行数必须是整数", nfe);
					}
					return start + 9;
				}
			}
		}
		return start;
	}
	
	/**
	 * For "select top 5 a from t", c moves from TOP to "5", where limit becomes 5, then to "a",
	 * which is returned as the first column token. A number with nothing after it is an error.
	 */
	private int scanQuantifies(Token[] tokens, int start, int next) {
		int c = start;
		Token t = tokens[c];
		if (t.isKeyWord("DISTINCT")) {
			distinct = true;
			if (++c >= next) throw new RQException("Distinct语句有语法错误");
			t = tokens[c];
		}
		if (t.isKeyWord("TOP")) {
			if (++c >= next) throw new RQException("Top语句有语法错误");
			t = tokens[c];
			if (++c >= next) throw new RQException("Top 语句有语法错误");
			try {
				limit = Integer.parseInt(t.getString());
			} catch (NumberFormatException nfe) {
				throw new RQException("Top关键字后面必须接整数", nfe);
			}
		}
		return c;
	}

	/**
	 * Splits the ON range on commas; a trailing comma with nothing after it is a syntax error.
	 */
	private void scanOn(Token[] tokens, int start, int next) {
		start++;
		while (start < next) {
			int comma = Tokenizer.scanComma(tokens, start, next);
			if (comma < 0) {
				scanDim(tokens, start, next);
				break;
			} else {
				scanDim(tokens, start, next);
				start = comma + 1;
				if (start == next) throw new RQException("On子句语法错误");
			}
		}
	}
	
	/**
	 * Reads a dimension table name with an optional [AS] alias. The alias token must be of type
	 * '\1', and the alias defaults to the table name. The table must exist in lmd and be a
	 * dimension table.
	 */
	private void scanDim(Token[] tokens, int start, int next) {
		String aliasName = null;
		String tableName = tokens[start].getString();
		if(tableName.equals("AS")) throw new RQException("On子句中维表名缺失");
		Table table = lmd.getTableByName(tableName);
		if (table == null || !table.isDim()) {
			throw new RQException("无效的维表名");
		}

		if (++start < next) {
			if (tokens[start].isKeyWord("AS")) {
				if (++start == next || tokens[start].getType()!='\1') {
					throw new RQException("On子句中维表别名错误");
				} else {
					aliasName = tokens[start].getString();
					start++;
				}
			} else if (tokens[start].getType()=='\1') {
				aliasName = tokens[start].getString();
				start++;
			}
			if (start > next) {
				throw new RQException("ON子句语法错误");
			}
		}
		if (aliasName == null) {
			aliasName = tableName;
		}
		Map<String, String> onDimAliasNameMap = new LinkedHashMap<String,String>();
		onDimAliasNameMap.put(tableName, aliasName);
		// A one-entry LinkedHashMap is used only to obtain a Map.Entry for the list.
		onDimAliasNameEntryList.add( onDimAliasNameMap.entrySet().iterator().next() );
	}
	
	/**
	 * Case-insensitive; any word other than LEFT or FULL, including a plain table alias, maps to
	 * INNERJOIN.
	 */
	private int getValidJoinType(String id) {
		if (id.equalsIgnoreCase("LEFT")) return TableStruct.LEFTJOIN;
		if (id.equalsIgnoreCase("FULL")) return TableStruct.FULLJOIN;
		return TableStruct.INNERJOIN;
	}
	
	/**
	 * Splits FROM on JOIN keywords; each item receives the join type of the JOIN just before it,
	 * and the first item gets -1. For "Persons P by P.Id_P left join Visits V", the token before
	 * JOIN is LEFT, so the first item ends before LEFT, and Visits is recorded with LEFTJOIN. For
	 * a plain JOIN, the preceding token is part of the previous item, so the range ends at JOIN
	 * itself.
	 */
	private void scanFrom(Token[] tokens, int start, int next) {
		int joinType = -1;
		start++;
		while (start < next) {
			int joinPos = Tokenizer.scanKeyWord("JOIN", tokens, start, next);
			if (joinPos < 0) {
				scanJoinItem(tokens, start, next, joinType);		
				break;
			} else {
				hasJoin = true;
				String type = tokens[joinPos - 1].getString();
				int end = getValidJoinType(type.trim()) != TableStruct.INNERJOIN ? (joinPos - 1) : joinPos;
				scanJoinItem(tokens, start, end, joinType);				
				start = joinPos + 1;
				if (start == next) throw new RQException("Syntax Error!");
				joinType = getValidJoinType(type);
			}
		}
		
	}

	/**
	 * An item is: table [alias] [WHERE exp] [BY exp, ...]. BY is searched from WHERE onward, so a
	 * WHERE slice runs up to BY or the end of the item.
	 */
	private void scanJoinItem(Token[] tokens, int start, int next, int joinType) {
		int wherePos = Tokenizer.scanKeyWord("WHERE", tokens, start, next);
		int byPos = Tokenizer.scanKeyWord("BY", tokens, pos(wherePos, start), next);
		int tableNext = pos(wherePos, byPos, next);
		if (start >= tableNext) throw new RQException("语法错误");
		Table table = scanJoinTable(tokens, start, tableNext);
		Token[] whereTokens = null;
		if (wherePos > 0) {
			int end = pos(byPos, next);
			int count = end - wherePos - 1;
			whereTokens = new Token[count];
			System.arraycopy(tokens, wherePos + 1, whereTokens, 0, count);
		}
		// A null entry is stored even without WHERE, so every FROM table appears in this map in
		// FROM order.
		whereExpTokensMap.put(table, whereTokens);
		if (joinType != -1) {
			joinTypeMap.put(table, joinType);
		} else {
			fromTable = table;
		}
			
		if (byPos > 0) {
			scanBy(table, tokens, byPos, next);
		}		
	}
	
	/**
	 * When the table name is already registered, as in a self-join, the table is deep-cloned under
	 * the first free name of the form Name$1, Name$2 and so on. The clone is given a foreign key
	 * on the primary-key fields that points back to the original table. The clone is then added to
	 * lmd, and lmd.prepare() runs again. Because of this, the shared metadata grows with each
	 * repeated table.
	 */
	private Table scanJoinTable(Token[] tokens, int start, int next) {
		int pos = start;
		String tableName = tokens[pos].getString();
		pos++;//定位到表别名
		
		Table table = lmd.getTableByName(tableName);//验证表名是否存在
		if (table == null) throw new RQException("无效的表名");
		
		tableName = table.getName();
		if( tableAliasNameMap.containsKey(tableName) ){
			int index = 1;
			String newName = null;
			do{
				newName = new StringBuilder(tableName).append("$").append(index).toString();
				
				index++;
			}while( tableAliasNameMap.containsKey(newName) );
			Table newTable = (Table) table.deepClone();
			newTable.setName( newName );
			// When the original has annex tables, the clone drops its own foreign keys whose
			// fields equal the primary key, before the back-reference key is added.
			if( !table.getAnnexTableList().isEmpty() ){
				for( ForeignKey fk :  table.getForeignKeyList() ){
					if( fk.equalFields( table.getPKFieldList() ) ){
						String fkName = fk.getName();
						ForeignKey theFk = newTable.getForeignKeyByName(fkName);
						if( theFk!=null ){
							newTable.getForeignKeyList().remove( theFk );
						}
					}
				}				
			}
			ForeignKey annexFk = new ForeignKey(lmd);
			annexFk.setRefTableName(table.getName());
			List<String> annexFkFieldNameList = new ArrayList<String>();
			List<String> annexFkRefFieldNameList = new ArrayList<String>();
			for(Field pkField:table.getPKFieldList()){
				annexFkFieldNameList.add( pkField.getName() );
				annexFkRefFieldNameList.add( pkField.getName() );
			}
			annexFk.setFieldNameList(annexFkFieldNameList);
			annexFk.setRefFieldNameList(annexFkRefFieldNameList);
			index = 1;
			// Only a multi-field key gets an explicit name. For Orders$1 over Orders this is
			// Orders$1_Orders$1, or a higher suffix if that name is taken.
			if( annexFkFieldNameList.size()>1 ){
				String fkName = null;
				do{
					fkName = new StringBuilder(newTable.getName()).append("_").append(table.getName()).append("$").append(index).toString();
					
					index++;
				}while( newTable.getForeignKeyByName(fkName)!=null );
				annexFk.setName(fkName);				
			}
			newTable.getForeignKeyList().add(annexFk);
			
			lmd.getTableList().add(newTable);
			lmd.prepare();
			
			tableName = newName;
			table = newTable;
		}
		String aliasName = null;
		// After the table name, at most an optional AS and one alias token of type '\1' may
		// follow; anything more is a syntax error.
		if (pos < next) {
			if (tokens[pos].isKeyWord("AS")) {
				pos++;
				if (pos == next) throw new RQException("As关键字后面缺少表别名");
			}
			if (tokens[pos].getType()!='\1') {
				throw new RQException("无效的表别名");
			}
			aliasName = tokens[pos].getString();
			pos++;
			if (pos != next) {
				throw new RQException("语法错误");
			}
		}
		if (aliasName == null) {
			aliasName = tableName;
		}
		// Alias clashes are checked case-insensitively against every alias already registered.
		for (String tableAliasName:tableAliasNameMap.values()){
			if (tableAliasName.equalsIgnoreCase(aliasName)) {
				throw new RQException("重复的表别名");
			}
		}
		tableAliasNameMap.put(tableName, aliasName);
			
		return table;
	}
	
	/**
	 * Splits the tokens after BY on commas into one slice per grouping expression for this table.
	 * An empty slice after BY or after a trailing comma is a syntax error.
	 */
	private void scanBy(Table table, Token[] tokens, int start, int next) {
		int pos = start;
		
		List<Token[]> tokenList = new ArrayList<Token[]>();
		while (pos < next) {
			if (++pos == next) throw new RQException("语法错误");
			int end = Tokenizer.scanComma(tokens, pos, next);
			if (end < 0) {
				end = next;
			}
			Token[] byExpTokens = new Token[end - pos];
			System.arraycopy(tokens, pos, byExpTokens, 0, byExpTokens.length);
			tokenList.add(byExpTokens);
			pos = end;
		}
		groupExpTokensListMap.put(table, tokenList);	
	}
	
	private void scanColumns(Token[] tokens, int start, int next) {
		while (start < next) {
			int comma = Tokenizer.scanComma(tokens, start, next);
			if (comma < 0) {
				scanColumn(tokens, start, next);
				break;
			} else {
				scanColumn(tokens, start, comma);
				start = comma + 1;
				if (start == next) throw new RQException("语法错误");
			}
		}
	}
	
	/**
	 * Three forms are handled. A lone "*" is allowed only without joins and expands the FROM
	 * table. A slice of at least three tokens ending in '.' and '*' expands the table it names.
	 * Anything else is stored as a raw column expression.
	 */
	private void scanColumn(Token[] tokens, int start, int next) {
		if (start >= next) throw new RQException("语法错误");
		if ((start + 1 == next) && tokens[start].equals("*")){//*
			if (hasJoin) throw new RQException("Need From Single Table!");
			scanAllColumn(fromTable);
		} else if ((start + 2 < next) && (tokens[next-2].getType()=='.') && tokens[next-1].equals("*")){//t.*
			Token[] columnExpTokens = new Token[next - start];
			System.arraycopy(tokens, start, columnExpTokens, 0, columnExpTokens.length);
			scanAllColumn(columnExpTokens);
		} else {
			Token[] columnExpTokens = new Token[next - start];
			System.arraycopy(tokens, start, columnExpTokens, 0, columnExpTokens.length);
			columnExpTokensList.add(columnExpTokens);
		}
	}

	/**
	 * Builds an alias-to-table map from tableAliasNameMap, rejecting duplicate aliases and any
	 * alias equal to a table name seen earlier. The tokens are then standardized through
	 * FieldExpression, and the table of the last resolved generic field is taken. That table's
	 * fields and pseudo fields are each emitted as "<prefix><name> <name>", where prefix is the
	 * concatenated text of every token before the final '*'. With prefix "P." and a field Name,
	 * this gives "P.Name Name".
	 */
	private void scanAllColumn(Token[] columnExpTokens) {
		Map<String,String> aliasTableNameMap = new LinkedHashMap<String,String>();
		List<String> tableNameList = new ArrayList<String>();
		List<String> aliasNameList = new ArrayList<String>();
		for(Map.Entry<String, String> tableAliasNameEntry : tableAliasNameMap.entrySet()){
			String tableName = tableAliasNameEntry.getKey();
			String aliasName = tableAliasNameEntry.getValue();
			if( tableName==null || tableName.isEmpty() ){
				throw new RQException("缺少表名");
			}
			if ( aliasName==null || aliasName.isEmpty()){
				aliasName =tableName;
			} else if (tableNameList.contains(aliasName.toLowerCase())) {
				throw new RQException("新起的表别名不能使用其他的表名");
			}
			tableNameList.add(tableName.toLowerCase());
			if (aliasNameList.contains(aliasName.toLowerCase())){
				throw new RQException("表别名不能重复");
			}
			aliasNameList.add(aliasName.toLowerCase());
			Table table = fromTable.getLogicMetaData().getTableByName(tableName);
			if (table==null) throw new RQException("未知的表名");	
			
			tableName = table.getName();
			aliasTableNameMap.put(aliasName, tableName);
		}
		Map<String, String> recordMap = new LinkedHashMap<String,String>();
		columnExpTokens = FieldExpression.standardGenericField(hasJoin, columnExpTokens, null, aliasTableNameMap, recordMap,fromTable, tableAliasNameMap);
		FieldExpression fieldExp = new FieldExpression(columnExpTokens, aliasTableNameMap, hasJoin, fromTable,recordMap,this.tableAliasNameMap);	
		List<Object> genericField = fieldExp.getGenericField();
		Table table=((Field) genericField.get(genericField.size()-1)).getTable();
		if (table!=null) {	
			StringBuffer strBuf=new StringBuffer();			
			for (int i=0;i<columnExpTokens.length-1;i++){
				strBuf.append(columnExpTokens[i].getString());
			}
			List<Field> fieldList=table.getFieldList();
			int fcount = fieldList.size();
			for (int f=0;f<fcount;f++){			
				String columnExp=new StringBuilder(strBuf.toString()).append(fieldList.get(f).getName()).append(" ").append(fieldList.get(f).getName()).toString();
				Token[] fieldExpTokens = Tokenizer.parse(columnExp);
				columnExpTokensList.add(fieldExpTokens);
			}
			List<PseudoField> pseudoFieldList=table.getPseudoFieldList();
			int fcount1 = pseudoFieldList.size();
			for (int f=0;f<fcount1;f++){
				String columnExp=new StringBuilder(strBuf.toString()).append(pseudoFieldList.get(f).getName()).append(" ").append(pseudoFieldList.get(f).getName()).toString();
				Token[] fieldExpTokens = Tokenizer.parse(columnExp);
				columnExpTokensList.add(fieldExpTokens);
			}	
		}		
	}

	/**
	 * Expands a bare "*" to "<alias>.<field> <field>" for every field and pseudo field of the
	 * table. If there is no table, nothing is added.
	 */
	private void scanAllColumn(Table table) {
		if (table!=null) {
			String aliasName = tableAliasNameMap.get(table.getName());
			if (aliasName==null) {
				throw new RQException("字段表达式中出现未知的表名");
			}
			List<Field> fieldList=table.getFieldList();
			int fcount = fieldList.size();
			for (int f=0;f<fcount;f++){
				String columnExp=new StringBuilder(aliasName).append(".").append(fieldList.get(f).getName()).append(" ").append(fieldList.get(f).getName()).toString();
				Token[] columnExpTokens = Tokenizer.parse(columnExp);
				columnExpTokensList.add(columnExpTokens);
			}
			List<PseudoField> pseudoFieldList=table.getPseudoFieldList();
			int fcount1 = pseudoFieldList.size();
			for (int f=0;f<fcount1;f++){
				String columnExp=new StringBuilder(aliasName).append(".").append(pseudoFieldList.get(f).getName()).append(" ").append(pseudoFieldList.get(f).getName()).toString();
				Token[] fieldExpTokens = Tokenizer.parse(columnExp);
				columnExpTokensList.add(fieldExpTokens);
			}			
		}		
	}

	/**
	 * ORDER must be followed directly by BY; the rest is split on commas into one slice per sort
	 * expression.
	 */
	private void scanOrders(Token[] tokens, int start, int next) {
		int pos = start;
		if (++pos == next || !tokens[pos].isKeyWord("BY")) throw new RQException("语法错误");
		while (pos < next) {
			if (++pos == next) throw new RQException("语法错误");
			int end = Tokenizer.scanComma(tokens, pos, next);
			if (end < 0) {
				end = next;
			}
			Token[] orderExpTokens = new Token[end - pos];
			System.arraycopy(tokens, pos, orderExpTokens, 0, orderExpTokens.length);
			orderExpTokensList.add(orderExpTokens);
			pos = end;
		}
	}

	/**
	 * LIMIT ALL restores -1 (no limit). Non-integer values throw NumberFormatException, which the
	 * constructor wraps. Negative values are rejected.
	 */
	private void scanLimit(Token[] tokens, int start, int next) {
		int pos = start;
		if (pos < next && tokens[pos].isKeyWord("LIMIT")) {
			pos++;
			if (pos == next) throw new RQException("Limit子句语法错误");
			if (tokens[pos].isKeyWord("ALL")) {
				limit = -1;
			} else {
				limit = Integer.parseInt(tokens[pos].getString());
				if (limit < 0) throw new RQException("Limit关键字后面只能接非负整数");
			}
			pos++;
		}
		if (pos < next && tokens[pos].isKeyWord("OFFSET")) {
			pos++;
			if (pos == next) throw new RQException("Offset子句语法错误");
			offset = Integer.parseInt(tokens[pos].getString());
			if (offset < 0) throw new RQException("Offset关键字后面只能接非负整数");
		}		
	}
	
	public void setUseLevelTable(boolean useLevelTable) {
		this.useLevelTable = useLevelTable;
	}
	
	/**
	 * Builds a fresh TableStruct from the parsed state on each call. analyzeStruct returns the
	 * order expressions that getFinalQueryResult uses together with distinct, limit and offset.
	 */
	public ICursor execute() {
		TableStruct ts = new TableStruct(tableAliasNameMap, fromTable, ctx, parallel, rvsMap);
		ts.setUseLevelTable(useLevelTable);
		try{	
			List<Expression> orderExpList = ts.analyzeStruct(columnExpTokensList, whereExpTokensMap, groupExpTokensListMap,onDimAliasNameEntryList, onExpTokens, hasJoin, joinTypeMap, havingExpTokens, orderExpTokensList, mode);		
			return ts.getFinalQueryResult(distinct, limit, offset, orderExpList, mode == 1);
		}catch (RuntimeException re){
			// Only a RuntimeException that is not an RQException and whose message is exactly
			// "NullCursor" becomes an empty MemoryCursor; everything else is rethrown.
			if( re instanceof RQException || re.getMessage()==null || !re.getMessage().equals("NullCursor") ){
				throw re;
			}
			return new MemoryCursor( null );
		}
	}

	/**
	 * Returns the same map instance that execute hands to TableStruct, so the caller sees any
	 * entries put into it there.
	 */
	public Map<String, RvsFunction> getRvsFunctionMap() {
		return this.rvsMap;
	}

	/**
	 * 在元数据及其组表数据上执行DQL并打印结果。参数：[.glmd文件 [DQL...]]，缺省为发布的样例samples/dql/demo.glmd，
	 * 组表文件相对于.glmd所在目录
	 */
	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "samples/dql/demo.glmd";
		Env.setMainPath(new java.io.File(file).getAbsoluteFile().getParent());
		LogicMetaData lmd = com.brirotec.dm.query.utils.IOUtil.readLogicMetaData(file);
		String[] dqls = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[] {
				"select * from Orders", "select Id_O, Amount from Orders where Amount > ?1 order by Amount desc limit 2",
				"select Id_O, Id_P.Name from Orders where Id_P.City = 'London'",
				"select sum(Amount) total, count(Id_O) n on Id_P from Orders by Id_P having sum(Amount) > 10",
				"select P.Name, V.sum(Spent) s on Id_P from Persons P by P.Id_P left join Visits V by V.Id_P" };
		for (String dql : dqls) {
			System.out.println("> " + dql);
			// Every query binds 30 as parameter ?1; only the samples that contain a placeholder
			// use it.
			ICursor cs = new SimpleDQL(dql, new Context(), lmd, java.util.Arrays.asList((Object) 30)).execute();
			com.brirotec.dm.Table t = cs == null ? null : cs.fetch();
			// Prints the field names as a tab-separated header followed by the rows, or an empty
			// line when no table was fetched.
			System.out.println(t == null ? "" : String.join("\t", t.dataStruct().getFieldNames()) + "\n" + t.toExportString());
		}
	}
}
