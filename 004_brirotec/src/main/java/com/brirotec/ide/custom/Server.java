/*
 * Defines what the IDE needs from a remote file centre: a name and URL, a login and logout
 * session, reading and writing files by name, listing a path as FileInfo entries, and fetching its
 * data source configurations.
 */
package com.brirotec.ide.custom;

import com.brirotec.common.DBConfig;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** A remote file centre the IDE logs in to (ReportCenterServer talks to one over HTTP). */
public interface Server {
	String getName();

	void setName(String name);

	String getUrl();

	void setUrl(String url);

	boolean login(String user, String pwd);

	void logout();

	InputStream open(String fileName);

	void save(String fileName, byte[] fileBytes);

	void save(String fileName, File localFile);

	List<FileInfo> listFiles(String path);

	List<DBConfig> getDBConfigList();
}
