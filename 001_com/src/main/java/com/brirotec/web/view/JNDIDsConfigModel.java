/*
 * Public text fields filled by element name; jndiPrefix starts empty and gets a trailing slash
 * when set.
 */
package com.brirotec.web.view;

/**
 * A JNDI data source of the server config; jndiPrefix is the group's jndi-prefix.
 */
public class JNDIDsConfigModel {
	public String dbType, clientCharset, dbCharset, needTranContent, needTranSentence;
	public String jndiPrefix = "";
}
