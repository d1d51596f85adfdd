/*
 * DBSessionFactory and JNDISessionFactory both open a new connection on each call.
 */
package com.brirotec.common;

/** Opens sessions (connections) to one data source. */
public interface ISessionFactory {
	DBSession getSession() throws Exception;
}
