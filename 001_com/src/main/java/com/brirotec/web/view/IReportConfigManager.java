/*
 * Loads the server configuration from a stream, then answers init parameter lookups and hands out
 * the whole parsed model.
 */
package com.brirotec.web.view;

/**
 * The server config (serverConfig.xml): init parameters and data sources.
 */
public interface IReportConfigManager {
	void setInputStream(java.io.InputStream is) throws Exception;

	String getInitParameter(String name);

	ReportConfigModel getReportConfigModel();
}
