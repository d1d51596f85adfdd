/*
 * Runs a cell-set calculation on its own thread for one HTTP session, so the servlet can poll
 * isOver and enforce a time limit. With no run cell it resets and calculates the whole set; with
 * one it runs only that cell, and gives the set a new context only when the session's isFirst flag
 * is not "0". newContext reuses the session's DBSession from the servlet's static conns map,
 * creating it read-only on first use. Each outcome updates isFirst: "0" after success, so later
 * single-cell runs keep the context, and "1" after a failure, kill or stop, so the next run
 * rebuilds it.
 */
package com.brirotec.web.demo;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.CellLocation;
import com.brirotec.common.DBSession;
import com.brirotec.common.Logger;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;

import java.sql.Connection;

import javax.servlet.http.HttpSession;

public class CalculateThread extends Thread {
	private PgmCellSet dfx;
	private String runCell;
	public boolean isOver = false;
	private String errorMsg;
	private HttpSession session;

	public CalculateThread(PgmCellSet dfx, HttpSession session) {
		this.dfx = dfx;
		this.session = session;
	}

	public void setRunCell(String cellName) {
		runCell = cellName;
	}

	public Context newContext() throws Exception {
		Context ctx = new Context();
		DBSession dbs = (DBSession)DemoServlet.conns.get(session.getId());
		if(dbs==null){
			dbs = Env.getDBSessionFactory(DemoServlet.dsName).getSession();
			DemoServlet.conns.put(session.getId(), dbs);
			((Connection)dbs.getSession()).setReadOnly(true);
		}
		ctx.setDBSession(DemoServlet.dsName, dbs);
		return ctx;
	}

	public void run() {
		try {
			if (runCell == null) {
				dfx.reset();
				dfx.setContext(newContext());
				dfx.calculateResult();
			} else {
				if (isFirst(session)) {
					dfx.setContext(newContext());
				}
				CellLocation cl = new CellLocation(runCell);
				dfx.runCell(cl.getRow(), cl.getCol());
			}
			DemoServlet.setIsFirst(session, "0");
		} catch (OutOfMemoryError t){
			Logger.error(t.getMessage(), t);
			errorMsg = t.getMessage();
			dfx.reset();
			DemoServlet.setIsFirst(session, "1");
		} catch (Throwable t) {	//catch ThreadDeath
			// A forced stop shows up as ThreadDeath, either directly or as the cause. It is not
			// logged and leaves errorMsg as it was, so the timeout message set by kill survives.
			if (!(t instanceof ThreadDeath) && !(t.getCause() instanceof ThreadDeath)) {
				Logger.error(t.getMessage(), t);
				errorMsg = t.getMessage();
			}
			DemoServlet.setIsFirst(session, "1");
		}

		isOver = true;
	}

	public void kill() {
		isOver = true;
		errorMsg = "Calculate over-time";
		DemoServlet.setIsFirst(session, "1");
		try {
			this.stop();
		} catch (Throwable e) {
		}
	}

	public void stopMe() {
		isOver = true;
		DemoServlet.setIsFirst(session, "1");
		try {
			this.stop();
		} catch (Throwable e) {
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	private boolean isFirst(HttpSession session) {
		return !"0".equals((String) session.getAttribute("isFirst"));
	}
}
