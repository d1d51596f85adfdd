/*
 * Returns a DBObject for a named or default database session, connecting through a session factory
 * when no open session has that name.
 */
package com.brirotec.expression.function;

import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.expression.Function;
import com.brirotec.resources.EngineMessage;

/**
 * connect(db)：按名字取已连接的会话，没有时用同名会话工厂连接；省略名字时用缺省会话
 */
public class Connect extends Function {
	public Object calculate(Context ctx) {
		Object name = param == null ? null : param.getLeafExpression().calculate(ctx);
		// A value that is already a DBObject is passed through unchanged.
		if (name instanceof DBObject) {
			return name;
		}
		DBSession session = name == null ? ctx.getDBSession() : ctx.getDBSession((String)name);
		try {
			// A factory is consulted only for a named lookup.
			if (session == null && name != null) {
				ISessionFactory sf = ctx.getDBSessionFactory((String)name);
				if (sf != null) {
					session = sf.getSession();
				}
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		// Both an unknown name and a missing default session end here.
		if (session == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.dbsfNotExist") + name);
		}
		return new DBObject(session);
	}
}
