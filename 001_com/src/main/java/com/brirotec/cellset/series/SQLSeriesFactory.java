/*
 * Runs the SQL held in a SQLSeriesConfig on a JDBC connection taken from the context's database
 * session and turns the result into a Table. create picks the data source, reads the charset
 * flags, evaluates the parameter expressions and expands Sequence parameters into several
 * placeholders. It then binds the values, runs the query and passes the ResultSet to one of two
 * populate overloads. When bTrueCreate is false (structure only) the query is capped at one row,
 * only column names are kept, and failures inside the query steps give null instead of an
 * exception. An optional listener gets beforeCreate before the connection lookup and afterCreate
 * once the table exists.
 */
package com.brirotec.cellset.series;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBInfo;
import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.common.SQLTool;
import com.brirotec.common.Sentence;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.resources.DataSetMessage;
import com.brirotec.util.DatabaseUtil;
import com.brirotec.util.EnvUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * dm语句序列创建器,实现从SQL语句或直接根据sql内容从数据库返回一个序列对象
 *
 */
public class SQLSeriesFactory implements ISeriesFactory {

	/**
	 * 构造函数
	 */
	public SQLSeriesFactory() {
	}

	/**
	 * 根据配置和计算上下文，创建一个从sql语句执行结果生成的序列
     * @param ctx 计算上下文
     * @param config 配置
     * @param bTrueCreate 是否是真正的创建数据，不是创建只要字段(表结构)
     * @return 序列，Sequence
	 */
	public Sequence create(Context ctx, ISeriesConfig config, boolean bTrueCreate) {
		// Any other config type yields null rather than an error, so callers must handle a null
		// Sequence.
		if (!(config instanceof SQLSeriesConfig)) {
			return null;
		}

		boolean bUpTable = config.isUPTable();
		SQLSeriesConfig sqlConfig = (SQLSeriesConfig) config;
		MessageManager mm = DataSetMessage.get();

		ISeriesFactoryListener listener = null;
		String className = config.getListenerClass();
		if (className != null && className.trim().length() > 0) {
			try {
				// The listener class needs a public no-argument constructor; any reflection or
				// cast failure becomes error.noListener, and since this runs before the try block
				// it is thrown even when bTrueCreate is false.
				listener = (ISeriesFactoryListener) Class.forName(className).newInstance();
			} catch (Exception e) {
				throw new RQException(mm.getMessage("error.noListener", className));
			}
		}
		if (listener != null) listener.beforeCreate(ctx, config);

		Connection con = null;
		String dbCharset = null;		//数据库字符集
		String clientCharset = null;	//客户端字符集
		boolean needTranSentence = false;		//是否需要转换sql语句，dm->db
		boolean addTablePrefix = false;//jdbc中字段名是否增加表名前缀
		boolean needTranContent = false;		//是否需要转换sql语句内容，db->dm
		int dbType = 0;
		
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String databaseName = config.getDataSourceName();
			// A blank data source name falls back to the context's default session name; if that
			// is blank too the call fails with error.conClosed.
			if (databaseName == null || databaseName.trim().length() == 0) {
				databaseName = ctx.getDefDBsessionName();	
			}
			if (databaseName == null || databaseName.trim().length() == 0) {
				throw new RQException(mm.getMessage("error.conClosed", databaseName));
			}
			DBSession session = ctx.getDBSession( databaseName );
			if (session == null) {
				// A missing session is created through the environment's session factory only when
				// auto-connect is on; otherwise session stays null and the closed-connection check
				// below fails.
				if (config.getAutoConnected()) {
					ISessionFactory sessionfactory = EnvUtil.getDBSessionFactory(databaseName, ctx);
					if (sessionfactory != null) {
						session = sessionfactory.getSession();
					} else{
						throw new RQException(mm.getMessage("error.conClosed", databaseName));
					}
				}
			}

			DBConfig dbCfg = null;
			if (session != null && session.getInfo() instanceof DBConfig) {
				dbCfg = (DBConfig)session.getInfo();
			}

			if (session != null) {
				Object obj = session.getSession();
				if (obj instanceof Connection) {
					con = (Connection)obj;
				}
			}
	
			// A missing session, a session object that is not a JDBC Connection, and a closed
			// connection all end here; the message uses the DBInfo name, or an empty string when
			// there is none.
			if (con==null || con.isClosed()) {
				String sessionName = "";
				DBInfo info = session == null ? null : session.getInfo();
				if (info!=null) sessionName = info.getName();
				throw new RQException(mm.getMessage("error.conClosed", sessionName)); 
			}
			// Without a DBConfig no charset conversion is done and dbType stays 0. Either
			// conversion flag needs both charsets, checked database first, then client.
			if (dbCfg != null) {
				dbCharset = dbCfg.getDBCharset();			//数据库字符集
				needTranSentence = dbCfg.getNeedTranSentence();		//是否需要转换sql语句，dm->db
				needTranContent = dbCfg.getNeedTranContent();			//是否需要转换sql语句内容，db->dm
				if ((needTranContent || needTranSentence) && dbCharset == null) {
					String sessionName = "";
					DBInfo info = session.getInfo();
					if (info != null)
						sessionName = info.getName();
					throw new RQException(mm.getMessage("error.fromCharset", sessionName));
				}
				
				clientCharset = dbCfg.getClientCharset();		//客户端字符集
				if ((needTranContent || needTranSentence) && clientCharset == null) {
					String sessionName = "";
					DBInfo info = session.getInfo();
					if (info != null)
						sessionName = info.getName();
					throw new RQException(mm.getMessage("error.toCharset", sessionName));
				}
				dbType = dbCfg.getDBType();
			}
	
			String sql = sqlConfig.getSQL();
			if (needTranSentence) {
				// The SQL is encoded with the platform default charset and those bytes are decoded
				// as dbCharset.
				sql =  new String(sql.getBytes(), dbCharset);  //将dm的sql语句转换成数据库编码的
			}
			
			int paramCount = sqlConfig.getParamCount();
			Object []ands = null;
			if (paramCount > 0) {  //参数查询
				ands = new Object[paramCount];
				int index = 0;
				for (int i = 0; i < paramCount; ++i) {
					// index is the position of the i-th '?' in the current sql, searched after the
					// previous one with the IGNORE_QUOTE option; each parameter expression is
					// evaluated in order, one per placeholder.
					index = Sentence.indexOf(sql, "?", index+1, Sentence.IGNORE_QUOTE);
					Expression exp= new Expression(ctx,sqlConfig.getParamExp(i));//表达式计算
					ands[i] = exp.calculate(ctx);
					if (ands[i] != null) {
						if (ands[i] instanceof List) {
							List l = (List)ands[i];
							// List elements are replaced in place, and only when both
							// needTranContent and needTranSentence are set; a lone String needs
							// only needTranSentence.
							if (needTranContent) {
								int size = l.size();
								for (int j=0; j<size; j++) {
									Object o = l.get(j);
									if (o instanceof String) {
										//需要进行编码转换
										if (needTranSentence)
											l.set(j, new String(((String)o).getBytes(), dbCharset));
									}
								}
							}
						} else {
							if (ands[i] instanceof String) {
								//需要进行编码转换
								if (needTranSentence)
									ands[i] = new String(((String)ands[i]).getBytes(), dbCharset);
							}
						}
						// A Sequence value turns its single '?' into one '?' per element. For a
						// 3-element list, "?" becomes "?,?,?" (length 5), and index moves 5 past
						// it so the next search starts after the inserted marks.
						if (ands[i] instanceof Sequence) {
							Object arr[] = ((Sequence)ands[i]).toArray();
							int len = arr.length;
							StringBuffer buf = new StringBuffer(2*len);		//以2为基数比较合适
							for (int j = 0; j < len; ++j)
								buf.append("?,");
							if (buf.length() > 0 && buf.charAt(buf.length()-1) == ',')
								buf.deleteCharAt(buf.length()-1);
							// A one-element Sequence produces just "?", so the sql stays unchanged
							// while index still advances by 1.
							if (buf.length() > 1)
								sql = sql.substring(0, index) + buf.toString() + sql.substring(index + 1);
							//以下，移动到下一个直接应该处理的?处。
							index += buf.length();
						}
					}
				}
			}
		
			try {
				st = con.prepareStatement(sql);
			} catch (SQLException se) {
				se.printStackTrace();
				String sessionName = "";
				DBInfo info = session.getInfo();
				if (info!=null) sessionName = info.getName();
				throw new RQException(mm.getMessage("error.sqlException", sessionName, sql) + " : " + se.getMessage()); 
			}
		
			if (ands != null && ands.length > 0) {
				// setIndex is the 1-based JDBC position. With parameters [a, Sequence(x, y), b], a
				// binds at 1, x and y at 2 and 3, then the decrement leaves setIndex at 3 so the
				// next ++ binds b at 4, matching the expanded placeholders.
				int setIndex = 0;
				for (int i = 0; i < ands.length; ++i) {
					++setIndex;
					try {
						if (ands[i] != null && ands[i] instanceof Sequence) {
							String log = "args:" + i + ":";
							Object args[] = ((Sequence) ands[i]).toArray();
							for (int jIndex = 0; jIndex < args.length; jIndex++) {
								log += args[jIndex] + ",";
								SQLTool.setObject(dbType, st, setIndex, args[jIndex], 0); 
								setIndex++;
							}
							setIndex--;
						} else {
							SQLTool.setObject(dbType, st, setIndex, ands[i], 0);
						}
					} catch (Exception e) {
						// In structure mode a binding failure just yields null; otherwise the
						// error gives the 1-based parameter number.
						if(!bTrueCreate) 
							return null;
						String sessionName = "";
						DBInfo info = session.getInfo();
						if (info!=null) sessionName = info.getName();
						throw new RQException(mm.getMessage("error.argIndex", sessionName, Integer.toString(i+1))); 
					}
				}
			}
		
			//如果是创建只要字段(表结构)就要进行试探
			if (!bTrueCreate) {//必须保证这一语句在结果集rs没有生成前执行
				try {
					st.setMaxRows(1);
				} catch (Exception e) {}
			}
			try {
				rs = st.executeQuery();
			} catch (SQLException se) {
				if(!bTrueCreate) 
					return null;
        		se.printStackTrace();
	    		String serverName = "";
	    		DBInfo info = session.getInfo();
    			if (info!=null) serverName = info.getName();
	    		throw new RQException(mm.getMessage("error.sqlException", serverName, sql) + " : " + se.getMessage());
			}

			//如果是创建只要字段(表结构)
			if (!bTrueCreate) {
				// Structure mode stops here, returning a Table of column names with no rows.
				return populate(rs, listener, ctx, config, bUpTable);
			}

			int beginRow = 0;
			int endRow = 0;
			String begin = sqlConfig.getBeginRow();
			String end = sqlConfig.getEndRow();
			// Begin and end rows are either plain integers or, after a leading '=', an expression
			// that must yield a Number; a non-number or a failed expression leaves the value at 0,
			// which means no limit.
			if (begin != null && begin.trim().length() > 0) {
				if (begin.trim().charAt(0) == '=') {
					try {
						String exp = begin.substring(1);
						Expression e = new Expression(ctx, exp);
						Object ret = e.calculate(ctx);
						if (ret instanceof Number) {
							beginRow = ((Number)ret).intValue();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// A non-numeric literal throws NumberFormatException, which the generic
					// handler below wraps in an RQException.
					beginRow = Integer.parseInt(begin.trim());
				}
			}
			if (end != null && end.trim().length() > 0) {
				if (end.trim().charAt(0) == '=') {
					try {
						String exp = end.substring(1);
						Expression e = new Expression(ctx, exp);
						Object ret = e.calculate(ctx);
						if (ret instanceof Number) {
							endRow = ((Number)ret).intValue();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					endRow = Integer.parseInt(end.trim());
				}
			}

			// create always passes false for addTablePrefix, so column names come straight from
			// the metadata.
			Table table = populate(rs, dbCharset, needTranContent, clientCharset, dbType, addTablePrefix, listener, ctx, config, bUpTable, beginRow, endRow);//是否增加表名
			return table;
		} catch (RQException e) {
			if (!bTrueCreate)
				return null;
			throw e;
		} catch (Exception e) {
			if (!bTrueCreate)
				return null;
			throw new RQException(e.getMessage(), e);
		} finally {
			//只关闭结果集和语句，不关闭连接
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
			} catch (Exception e) {
				// A close failure is thrown as RQException even in structure mode.
				throw new RQException(e.getMessage(), e);
			}
		}
	}
	
    /**
     * Fills a Table from rs, keeping rows beginRow through endRow, both 1-based and inclusive with
     * 0 meaning unbounded, then calls afterCreate with the filled table.
     */
    protected static Table populate(ResultSet rs, String dbCharset, boolean needTranContent, String clientCharset, int dbType,
    		boolean bColumnNameAddTablePrefix, ISeriesFactoryListener listener, Context ctx, ISeriesConfig cfg, boolean bUpTable, int beginRow, int endRow) 
    		throws SQLException, UnsupportedEncodingException {
      if (rs == null) return null;
      
      // Going 0-based lets beginRow serve as the number of rows to skip. For beginRow 3 and endRow
      // 5: skip 2 rows, start i at 2 and load while i<=4, giving rows 3, 4 and 5.
      beginRow--;
      endRow--;

      int rs_type = rs.getType();
      // Scrollable result sets jump with absolute(beginRow), leaving the cursor on the last
      // skipped row so the loop's next() lands on the first wanted row; forward-only sets, or a
      // driver rejecting absolute, step with next() instead.
      if (beginRow > 0) {
    	  if (rs_type != ResultSet.TYPE_FORWARD_ONLY) {
    		  try {
              rs.absolute(beginRow);
    		  } catch (SQLException ex) {
    			  for (int i = 0; i < beginRow; i++) {
        	          rs.next();
        	      }
    		  }
    		  
    	  } else {
    		  for(int i=0;i<beginRow;i++) { 
	    	      rs.next();
    		  }  
    	  }
          }
      
      ResultSetMetaData md = null;
      try {
        md = rs.getMetaData();
      } catch (Exception e) {}
      // Without metadata null is returned and afterCreate is not called.
      if (md==null) return null;
      int size = md.getColumnCount();
      int[] colTypes = new int[size];
      String[] colNames = new String[size];
      for (int i = 1; i <= size; i++) {
    	//若结果集中的col是自定义函数，则md.getTable可能为空 
    	if (bColumnNameAddTablePrefix){
    		String tableName = md.getTableName(i);
    		String prefix = tableName == null ? "" : tableName + "_";
    		String colName = prefix + md.getColumnName(i);
    		colNames[i - 1] = colName;
    	}else{
	        colNames[i - 1] = md.getColumnName(i);
    	}
        colTypes[i - 1] = md.getColumnType(i);
      }//for
      
      // Content conversion cannot go ahead without a client charset, so this fails before any row
      // is read.
      if (needTranContent && (clientCharset == null || clientCharset.trim().length() == 0)) {
		    MessageManager mm = DataSetMessage.get();
		    throw new RQException(mm.getMessage("error.toCharset"));	
      }
      
      boolean sameCharset = true;
      //客户端字符集与数据库字符集是否相同
      if (clientCharset != null)
      {
    	  // sameCharset is true when clientCharset is absent, when dbCharset is absent, or when
    	  // the two match ignoring case; DatabaseUtil.tranData receives it along with both
    	  // charsets.
    	  sameCharset = (clientCharset.equalsIgnoreCase(dbCharset) || dbCharset == null);
      }
      
      Table table = new Table(colNames);
      Record r = null;

      // i counts rows against endRow and starts at the number of skipped rows, so it matches the
      // 0-based row position.
      int i = beginRow < 0 ? 0 : beginRow; 

      // After decrementing, endRow < 0 means no upper limit. This covers an original endRow of 0.
      while (rs.next() && (!(endRow>=0) || i<=endRow)) {
        r = table.newLast();
        for (int c = 1; c <= size; c++) {
          int colType = 0;
          //dbType为1时按元数据中的列类型转换数据
          if (dbType == 1) {
            // For every other database type colType is passed as 0.
            colType = md.getColumnType(c);
          }
          try {
            r.set(c - 1, DatabaseUtil.tranData(colType, dbType, rs, c, needTranContent, dbCharset, clientCharset, sameCharset));
          } catch (Exception e) {
            // A cell that fails to convert is logged and left unset; the row is still kept.
            e.printStackTrace();
          }
        }
        i++;
      }//while (rs.next())
      
      if (listener != null)
    	  listener.afterCreate(ctx, cfg, table);
      
      return table;
    }

    /**
     * Builds an empty Table named by the metadata columns, without prefixes or charset handling,
     * and passes it to afterCreate; the structure-only path of create uses it.
     */
    protected static Table populate(ResultSet rs, ISeriesFactoryListener listener, Context ctx, ISeriesConfig cfg, boolean bUpTable) throws SQLException, UnsupportedEncodingException {
      if (rs == null) return null;
      
      ResultSetMetaData md = rs.getMetaData();
      String[] colNames = new String[md.getColumnCount()];
      
      int size = md.getColumnCount();
      for (int i = 0; i < size; i++) {
    	 colNames[i] = md.getColumnName(i + 1);
      }//for
      
      Table table = new Table(colNames);
      if (listener != null)
    	  listener.afterCreate(ctx, cfg, table);
      
      return table;
    }
}
