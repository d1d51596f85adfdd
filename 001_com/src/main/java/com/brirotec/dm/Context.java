package com.brirotec.dm;

import java.util.HashMap;
import java.util.Map;

import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;

/**
 * The context a computation runs in: its parameters, DB sessions, job space and compute stack.
 * Names not found here are looked up in the parent context, the job space, then Env.
 */
public class Context {
	private Context parent;
	private ParamList paramList = new ParamList();
	private HashMap<String, DBSession> dbSessions = new HashMap<String, DBSession>();
	private HashMap<String, ISessionFactory> dbsfs;
	private String defDBsessionName;
	private JobSpace jobSpace;
	private ComputeStack computeStack = new ComputeStack();

	public Context() {
	}

	public Context(Context parent) {
		this.parent = parent;
	}

	public Context getParent() {
		return parent;
	}

	public void setParent(Context parent) {
		this.parent = parent;
	}

	/** A context for a computation of its own: own compute stack, the rest shared through the parent. */
	public Context newComputeContext() {
		Context ctx = new Context(this);
		ctx.jobSpace = getJobSpace();
		return ctx;
	}

	public ComputeStack getComputeStack() {
		return computeStack;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	/** The parameter of the name, from this context, its parents, the job space, then the globals of Env. */
	public Param getParam(String name) {
		for (Context c = this; c != null; c = c.parent) {
			Param p = c.paramList.get(name);
			if (p != null) {
				return p;
			}
		}
		JobSpace js = getJobSpace();
		Param p = js == null ? null : js.getParam(name);
		return p != null ? p : Env.getParamList().get(name);
	}

	public void addParam(Param p) {
		paramList.add(p);
	}

	/** Sets the value of the parameter, adding it to this context when it does not exist. */
	public void setParamValue(String name, Object value) {
		Param p = getParam(name);
		if (p == null) {
			paramList.add(new Param(name, value));
		} else {
			p.setValue(value);
		}
	}

	public JobSpace getJobSpace() {
		return jobSpace != null || parent == null ? jobSpace : parent.getJobSpace();
	}

	public void setJobSpace(JobSpace js) {
		jobSpace = js;
	}

	public DBSession getDBSession(String name) {
		DBSession s = dbSessions.get(name);
		return s == null && parent != null ? parent.getDBSession(name) : s;
	}

	/** The default DB session (see getDefDBsessionName). */
	public DBSession getDBSession() {
		String name = getDefDBsessionName();
		return name == null ? null : getDBSession(name);
	}

	public void setDBSession(String name, DBSession session) {
		dbSessions.put(name, session);
	}

	public Map<String, DBSession> getDBSessionMap() {
		return dbSessions;
	}

	public void setDBSessionFactory(String name, ISessionFactory sf) {
		if (dbsfs == null) {
			dbsfs = new HashMap<String, ISessionFactory>();
		}
		dbsfs.put(name, sf);
	}

	/** The session factory of the name, from this context, its parents, then Env. */
	public ISessionFactory getDBSessionFactory(String name) {
		ISessionFactory sf = dbsfs == null ? null : dbsfs.get(name);
		if (sf != null) {
			return sf;
		}
		return parent != null ? parent.getDBSessionFactory(name) : Env.getDBSessionFactory(name);
	}

	/** The name of the default DB session: the one set, else the only session there is. */
	public String getDefDBsessionName() {
		if (defDBsessionName != null) {
			return defDBsessionName;
		}
		if (dbSessions.size() == 1) {
			return dbSessions.keySet().iterator().next();
		}
		return parent == null ? null : parent.getDefDBsessionName();
	}

	public void setDefDBsessionName(String name) {
		defDBsessionName = name;
	}
}
