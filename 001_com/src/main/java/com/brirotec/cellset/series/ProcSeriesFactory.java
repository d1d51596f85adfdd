/*
 * Builds tables from a stored procedure or SQL query described by a ProcSeriesConfig, using a
 * database session held by the Context. create makes two passes over the configured parameters.
 * The first evaluates input expressions and widens each "?" bound to a Sequence into one
 * placeholder per element. The second binds inputs and registers output parameters on the prepared
 * statement. After execution, output values are written back into the Context as named parameters,
 * and the main result set plus any further cursors or result sets become Tables through
 * SQLSeriesFactory.populate.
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
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.resources.DataSetMessage;
import com.brirotec.util.DatabaseUtil;
import com.brirotec.util.EnvUtil;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 根据ProcSeriesConfig从数据库中读取数据生成一个结构序列
 *
 */
public class ProcSeriesFactory implements ISeriesFactory {
	/**
	 * Returns null for any other config type. The result is a single Table, or a Sequence of
	 * Tables when the call yields more than one result set or cursor and needException is true.
	 */
	public Sequence create(Context ctx, ISeriesConfig config, boolean needException) {
		if (!(config instanceof ProcSeriesConfig)) {
			return null;
		}

		boolean fieldsUpperCase = config.isUPTable();
		ProcSeriesConfig psc = (ProcSeriesConfig)config;
		MessageManager mm = DataSetMessage.get();
		//恢复数据序列的listener
		ISeriesFactoryListener listener = null;
		// A listener class name, if set, is instantiated by reflection through its no-argument
		// constructor. A load or cast failure throws even when needException is false, because
		// this runs outside the try block.
		String lstClassName = config.getListenerClass();
		if(lstClassName != null && lstClassName.trim().length() > 0) {
			try {
				Class c = Class.forName(lstClassName);
				listener = (ISeriesFactoryListener)c.newInstance();
			} catch (Exception e) {
				throw new RQException(mm.getMessage("error.noListener",
						lstClassName));
			}
		}
		
		// The listener is told before any connection is looked up.
		if(listener != null) {
			listener.beforeCreate(ctx, config);
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		Connection con = null;

		String db_charset = null, client_charset = null;
		boolean convertSql = false;
		int fetchCount = 1;
		int dbType = 0;

		try {
			// 获得连接Statement
			String dbName = config.getDataSourceName();
			if(dbName == null || dbName.trim().length() == 0) {
				dbName = ctx.getDefDBsessionName();
			}
			
			if (dbName == null || dbName.trim().length() == 0) {
				throw new RQException(mm.getMessage("error.conClosed",
						dbName));
			}
			
			DBSession ids = ctx.getDBSession(dbName);
			// With no session registered under that name, one is opened through the environment's
			// session factory only when the config allows auto-connection. Otherwise ids stays
			// null and the closed-connection check below throws.
			if (ids == null && config.getAutoConnected()) {
				ISessionFactory sf = EnvUtil.getDBSessionFactory(dbName, ctx);
				if(sf == null) {
					throw new RQException(mm.getMessage("error.conClosed",
							dbName));
				}
				ids = sf.getSession();
			}
			
			DBConfig dbConf = null;
			if (ids != null && ids.getInfo() instanceof DBConfig) {
				dbConf = (DBConfig) ids.getInfo();
			}
			if (ids != null) {
				Object o = ids.getSession();
				if (o instanceof Connection) {
					con = (Connection) o;
				}
			}
			if (con == null || con.isClosed()) {
				String tmpDBName = ""; // 若没有连接外部数据库，为空
				DBInfo info = ids == null ? null : ids.getInfo();
				if (info != null) {
					tmpDBName = info.getName();
				}
				throw new RQException(mm.getMessage("error.conClosed",
						tmpDBName));
			}
			
			// Charset settings come only from a DBConfig session. If either SQL or content
			// conversion is switched on, both the database and client charsets must be set, or the
			// call fails naming the data source.
			boolean convertContent;
			if (dbConf != null) {
				db_charset = dbConf.getDBCharset(); 
				convertSql = dbConf.getNeedTranSentence();
				
				convertContent = dbConf.getNeedTranContent();
				if ((convertContent || convertSql) && db_charset == null) {
					String tmpDBName = "";
					DBInfo info = ids.getInfo();
					if (info != null) {
						tmpDBName = info.getName();
					}
					throw new RQException(mm.getMessage("error.fromCharset",
							tmpDBName));
				}
				client_charset = dbConf.getClientCharset(); 
				if ((convertContent || convertSql) && client_charset == null) {
					String tmpDBName = "";
					DBInfo info = ids.getInfo();
					if (info != null) {
						tmpDBName = info.getName();
					}
					throw new RQException(mm.getMessage("error.toCharset",
							tmpDBName));
				}
				
				dbType = dbConf.getDBType();
			}else{
				dbType = 0;
				convertSql = false;
				convertContent = false;
				db_charset = null;
				client_charset = null;
			}

			String sql = psc.getSQL();
			// Encodes the SQL text with the platform default charset and decodes those bytes as
			// db_charset.
			if (convertSql) {
				sql = new String(sql.getBytes(), db_charset);
			}
			// A statement starting with "call" is wrapped in braces to form the JDBC escape syntax
			// for procedure calls, e.g. "call p(?)" becomes "{call p(?)}".
			if (sql.trim().startsWith("call")) {
				sql = "{" + sql + "}";
			}
			
			int paramCount = psc.getParamCount();
			Object[] params = null;

			boolean hasOutParam = false;
			Object value = null;
			int pos = 0, paramPos;
			int outParamCount = 0;
			int cursorCount = 0;

			if (paramCount > 0) {
				params = new Object[paramCount];
				for (int i = 0; i < paramCount; i++) {
					// Here pos is a character offset into sql. Each search starts one past the
					// previous placeholder, so the i-th parameter is matched to the i-th "?"
					// found.
					pos = Sentence.indexOf(sql, "?", pos + 1, 18);
					byte inout = psc.getParamMode(i);
					byte dataType = psc.getParamType(i);
					// Modes 1 and 2 mark output parameters. An output-only parameter of type 101 is
					// counted as a cursor, and all others as plain output values.
					if (inout == 1 || inout == 2) { // 判断是否有输出参数
						hasOutParam = true;
						if (dataType != 101 || inout == 2) {
							outParamCount++;
						} else {
							cursorCount++;
						}
					}

					// Input (mode 0) and in-out (mode 2) values are evaluated now, before the
					// statement is prepared, because a Sequence value changes the SQL text.
					if (inout == 0 || inout == 2) {
						value = new Expression(ctx, psc.getParamExp(i)).calculate(ctx); // 设置参数值

						// A Sequence replaces its single "?" with one placeholder per element. For
						// three elements sb becomes "?,?,?" (length 5), that text is spliced over
						// the original "?", and pos advances by 5 so the next search begins after
						// the inserted list. A one-element Sequence leaves the "?" unchanged.
						if (value instanceof Sequence) {
							paramPos = pos;
							Sequence seq = (Sequence) value;
							int len = seq.length();
							StringBuffer sb = new StringBuffer(2 * len);

							for (int j = 0; j < len; j++) {
								sb.append("?,");
							}
							if (sb.length() > 0) {
								if (sb.charAt(sb.length() - 1) == ',') {
									sb.deleteCharAt(sb.length() - 1);
								}
							}
							if (sb.length() > 1) {
								sql = sql.substring(0, paramPos) + sb.toString() + sql.substring(paramPos + 1);
							}
							pos += sb.length();
						}
						params[i] = value;
					}
				}
			}

			CallableStatement cst = null;
			int beginIndex = -1;
			Sequence resultSetIndex = new Sequence();
			String[] outParamName = new String[outParamCount];
			int[] outParamIndex = new int[outParamCount];
			int outIndex = -1;
			String[] cursorParamName = new String[cursorCount];
			int cursorCountIndex = -1;
            // Any output parameter requires a CallableStatement; otherwise a plain
            // PreparedStatement is used. A prepare failure is rethrown as RQException or turned
            // into null according to needException.
            if (hasOutParam) {
                try {
                    st = con.prepareCall(sql);
                }catch (SQLException e) {
                    if (needException)
                    {
                        e.printStackTrace();
                        throw new RQException(mm.getMessage("error.sqlException") + " : " + e.getMessage());
                    }else
                    {
                        return null;
                    }
                }
            }else
            {
                try {
                    st = con.prepareStatement(sql);
                }catch (SQLException e) {
                    if (needException)
                    {
                        e.printStackTrace();
                        throw new RQException(mm.getMessage("error.sqlException") + " : " + e.getMessage());
                    }else
                    {
                        return null;
                    }
                }
            }
		
			// From here pos counts JDBC parameter indexes starting at 1, so each expanded Sequence
			// element takes its own consecutive index.
			pos = 0;

			// 设置参数值
			for (int i = 0; i < paramCount; i++) {
				byte inout = psc.getParamMode(i);

				if (inout == 0) {
					if (params[i] instanceof Sequence) {
						Sequence seq = (Sequence) params[i];
						// With convertSql on, String elements are decoded as db_charset the same
						// way as the SQL text.
						if (convertSql) {
							int size = seq.length();
							for (int j = 1; j <= size; j++) {
								value = seq.get(j);
								if (value instanceof String) {
									value = new String(((String) value).getBytes(), db_charset);
								}
								SQLTool.setObject(dbType, st, ++pos, value, psc.getParamType(i));
							}
						} else {
							int size = seq.length();
							for (int j = 1; j <= size; j++) {
								value = seq.get(j);
								SQLTool.setObject(dbType, st, ++pos, value, psc.getParamType(i));
							}
						}
					} else { // 非序列
						value = params[i];
						if (convertSql && value instanceof String) {
							value = new String(((String) value).getBytes(), db_charset);
						}
						SQLTool.setObject(dbType, st, ++pos, value, psc.getParamType(i));
					}
				} else if (inout == 1) {
					// The index is reserved even for a cursor that is not registered, which keeps
					// later indexes aligned with the placeholders.
					pos++;

					int type = psc.getParamType(i);
					// Type 101 marks a cursor. It is registered only when dbType is 1, using the
					// CURSOR constant read at run time from the Oracle driver's OracleTypes class.
					if (type == 101) {
						// 游标参数只在Oracle下注册
						if (dbType == 1) {
							try {
								Class cl = Class.forName("oracle.jdbc.driver.OracleTypes");
								Field f = cl.getField("CURSOR");
								((CallableStatement) st).registerOutParameter(pos, f.getInt(null));
							} catch (Exception e1) {
								if (needException)
							        throw new RQException(mm.getMessage("error.cursorException"));
								else
									return null;
							}
							// The first registered cursor supplies the main result set; later ones
							// are queued in resultSetIndex and read after the main table.
							if (beginIndex < 0) {
								beginIndex = pos;
							} else {
								resultSetIndex.add(new Integer(pos));
							}
							if (beginIndex < 0) {
						        throw new RQException(mm.getMessage("error.noResultSet"));
							}
							
							//为变量赋值
							String varName = psc.getParamOutName(i);
							cursorCountIndex++;
							cursorParamName[cursorCountIndex] = varName;
						}
					} else {
						//为变量赋值
						String varName = psc.getParamOutName(i);
						// A plain output parameter records its name and index so its value can be
						// copied into the Context after execution. DatabaseUtil chooses the
						// registered SQL type from the configured parameter type.
						outIndex++;
						outParamName[outIndex] = varName;
						outParamIndex[outIndex] = pos;
						DatabaseUtil.registerOtherParameter((CallableStatement) st, pos, psc.getParamType(i), mm);
					}
				} else {
					// In-out parameters, and any other mode value, are bound as input and also
					// registered as output. Their String values are converted when convertContent
					// is on, not convertSql.
					value = params[i];
					if (convertContent && value instanceof String) {
						value = new String(((String) value).getBytes(), db_charset);
					}
					SQLTool.setObject(dbType, st, ++pos, value, psc.getParamType(i));
					
					//为变量赋值
					String varName = psc.getParamOutName(i);
					outIndex++;
					outParamName[outIndex] = varName;
					outParamIndex[outIndex] = pos;
					DatabaseUtil.registerOtherParameter((CallableStatement) st, pos, psc.getParamType(i), mm);
				}
			}

			// Output values are read only after execute and stored in the Context under their
			// configured names. Any failure here becomes error.outParam.
			if (hasOutParam) {
				cst = (CallableStatement) st;
				cst.execute();
				//获取输出参数
                try {
        			int len = outParamName.length;
        			for (int i = 0; i < len; i++) {
    					Object obj = cst.getObject(outParamIndex[i]);//为变量赋值
    					ctx.setParamValue( outParamName[i], obj);
        			}
                }catch (Exception e) {
                	throw new RQException(mm.getMessage("error.outParam"));
                }
			}
			
			// 执行Query
			try {
				// On dbType 1 the first cursor supplies the main result set. Other callable calls
				// use the statement's own result set, and plain statements run executeQuery.
				if (dbType == 1 && beginIndex > 0) {
					cst = (CallableStatement) st;
			        rs = (ResultSet) cst.getObject(beginIndex);
				}else if (hasOutParam)
				{
					rs = cst.getResultSet();
				}else
				{
					rs = st.executeQuery();
				}
			} catch (SQLException e) {
                if (needException)
                {
                    e.printStackTrace();
                    throw new RQException(mm.getMessage("error.sqlException") + " : " + e.getMessage());
                }else
                {
                    return null;
                }
			}

			// 设置返回表
			if (!needException) {
				return SQLSeriesFactory.populate(rs, listener, ctx, config, fieldsUpperCase);
			}

			// A row bound starting with "=" is an expression evaluated in the Context; a
			// non-numeric result or an evaluation error leaves it at 0. Otherwise the trimmed text
			// is parsed as an integer, e.g. " 10 " gives 10. A malformed number fails the whole
			// call through the outer catch.
			int beginRow = 0, endRow = 0;
			String sBeginRow = psc.getBeginRow();
			String sEndRow = psc.getEndRow();
			if (sBeginRow != null && sBeginRow.trim().length() > 0) {
				if (sBeginRow.trim().charAt(0) == '=') {
					try {
						Expression exp = new Expression(ctx, sBeginRow.substring(1));
						Object tmp = exp.calculate(ctx);
						if (tmp instanceof Number) {
							beginRow = ((Number) tmp).intValue();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					beginRow = Integer.parseInt(sBeginRow.trim());
				}
			}
			
			if (sEndRow != null && sEndRow.trim().length() > 0) {
				if (sEndRow.trim().charAt(0) == '=') {
					try {
						Expression exp = new Expression(ctx, sEndRow.substring(1));
						Object tmp = exp.calculate(ctx);
						if (tmp instanceof Number) {
							endRow = ((Number) tmp).intValue();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					endRow = Integer.parseInt(sEndRow.trim());
				}
			}
			
			if (dbConf == null) {
				convertContent = false;
			}
			// Both bounds are passed to populate together with the charset conversion settings,
			// and populate decides how to apply them.
			Table mainTable = SQLSeriesFactory.populate(rs, db_charset, convertContent, client_charset, dbType, false,
					listener, ctx, config, fieldsUpperCase, beginRow, endRow);

			// The first cursor's output name, when set, receives the main table as a Context
			// parameter.
			if (cursorCount > 0) {
				String varName = cursorParamName[0];//为变量赋值
				if(varName != null && varName.trim().length()>0) {
					ctx.setParamValue(varName, mainTable );
				}
			}			
			
			// Each queued cursor is read in turn after the previous result set is closed. Cursor
			// name i+1 is paired with the i-th extra table, so with cursors named a, b and c, the
			// main table goes to a and the extra tables go to b and c.
			if (resultSetIndex.length() > 0) {
				Sequence seqResult = new Sequence();
				Table table = null;
				seqResult.add(mainTable);
				
				//循环读取游标
				int length = resultSetIndex.length();
				for(int i=0;i<length;i++) {
					int index = ((Integer)resultSetIndex.get(i+1)).intValue();
					rs.close();
					try {
						rs = (ResultSet) (cst.getObject(index));
					} catch (SQLException e) {
						e.printStackTrace();
						throw new RQException(mm.getMessage("error.sqlException") + " : " + e.getMessage());
					}
					table = SQLSeriesFactory.populate(rs, db_charset, convertContent, client_charset,
							dbType, false, listener, ctx, config, fieldsUpperCase, beginRow, endRow);
					seqResult.add(table);
					
					if(cursorCount>0) {
						String cursorName = null;
						// Names beyond the end of cursorParamName are skipped rather than indexed.
						if(i<cursorParamName.length-1){
							cursorName = cursorParamName[i+1];
						}
						if(cursorName !=null && cursorName.trim().length()>0) {
							ctx.setParamValue(cursorName, table);
						}
					}
				}
				if(seqResult.length()>1) {
					return seqResult;
				}			
			}else {
				/*
				 * 若需返回多个结果集
				 */
				if (st.getMoreResults()) {
					// Without queued cursors, getMoreResults on the statement detects further
					// result sets, and each becomes another Table after the main one.
					Sequence seqResult = new Sequence();
					Table table = null;
					seqResult.add(mainTable);
					rs.close();
					rs = st.getResultSet();
					table = SQLSeriesFactory.populate(rs, db_charset, convertContent, client_charset, dbType, false,
							listener, ctx, config, fieldsUpperCase, beginRow, endRow);
					seqResult.add(table);

					while (true) {
						// A pending update count is skipped by asking for more results again. The
						// loop ends once getMoreResults is false and getUpdateCount is -1, which
						// JDBC uses to signal that no results remain.
						if (st.getMoreResults() || st.getUpdateCount() != -1) {
							if (st.getUpdateCount() != -1) {
								continue;
							} else {
								rs.close();
								rs = st.getResultSet();
								table = SQLSeriesFactory.populate(rs, db_charset, convertContent, client_charset,
										dbType, false, listener, ctx, config, fieldsUpperCase, beginRow, endRow);
								seqResult.add(table);
							}
						} else {
							break;
						}
					}
					// Closing and nulling here keeps the finally block from closing them a second
					// time.
					rs.close();
					rs = null;
					st.close();
					st = null;

					if (seqResult.length() > 1) {
						return seqResult;
					} else {
						return mainTable;
					}
				}
			}
			
			return mainTable;
		} catch (RQException e) {
			// RQExceptions pass through unchanged, and other exceptions are wrapped with their
			// cause kept. With needException false, both become null.
			if (!needException)
				return null;
			else
				throw e;
		} catch (Exception e) {
			if (!needException)
				return null;
			else
				throw new RQException(e.getMessage(), e);
		} finally {
			// Closing runs on every path, including the null returns. A failure while closing
			// throws RQException even when needException is false.
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
			} catch (Exception e) {
				throw new RQException(e.getMessage(), e);
			}
		}
	}
}
