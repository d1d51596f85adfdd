/*
 * Wraps an InternalConnection around one LogicMetaData and hands out callable statements. Their
 * execute runs the statement text as a SimpleDQL query against that metadata and the connection
 * context, and stores the produced cursor as the result set.
 */
package com.ralbetix.dql.jdbc;

import com.brirotec.dm.query.dql.SimpleDQL;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.ralbetix.jdbc.InternalCStatement;
import com.ralbetix.jdbc.InternalConnection;
import com.ralbetix.jdbc.Server;

import java.sql.SQLException;

/**
 * A DQL connection: the config and context of an in-process connection over one logic metadata.
 * Its statements run their text as DQL (SimpleDQL, ?n parameters) and return the cursor as rows.
 */
public class DQLConnection extends InternalConnection {
	private static final long serialVersionUID = 1L;
	private LogicMetaData lmd;
	private int statementCounter;

	public DQLConnection(DQLDriver driver, String configFile, LogicMetaData lmd) throws SQLException {
		super(driver, 0, configFile);
		this.lmd = lmd;
	}

	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	public java.sql.Statement createStatement() throws SQLException {
		return prepareCall(null);
	}

	public java.sql.CallableStatement prepareCall(String dql) throws SQLException {
		if (isClosed()) {
			throw new SQLException("connection has closed!");
		}
		// Each statement gets the next counter value as its id, starting at 1.
		return new InternalCStatement(this, ++statementCounter, dql) {
			public boolean execute() throws SQLException {
				// Checked again here because the connection may be closed after the statement was
				// made.
				if (connt.isClosed()) {
					throw new SQLException("connection has closed!");
				}
				try {
					set = Server.generateResultSet(new SimpleDQL(sql, getCtx(), lmd, parameters).execute());
				} catch (RuntimeException e) {
					// Query failures are rethrown as SQLException, keeping both message and cause.
					throw new SQLException(e.getMessage(), e);
				}
				return set != null;
			}
		};
	}
}
