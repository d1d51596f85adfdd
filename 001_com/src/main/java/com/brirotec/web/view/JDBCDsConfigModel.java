/*
 * Plain holder whose public field names must match the config element names, because
 * ReportConfigManagerImpl fills them by reflection.
 */
package com.brirotec.web.view;

/**
 * A JDBC data source of the server config; each field is the text of the element of the same name.
 */
public class JDBCDsConfigModel {
	public String dbType, driver, url, userName, password, clientCharset, dbCharset;
	public String needTranContent, needTranSentence, caseSentence, useSchema, addTilde;
}
