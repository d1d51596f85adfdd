/*
 * Defines the file tree panel the IDE shows: its Swing component, the servers it lists
 * (MenuFactory reads these to enable server commands) and a switch of its main path.
 */
package com.brirotec.ide.custom;

import java.awt.Component;
import java.util.List;

/** The file tree beside the desktop; the system config may name another class for it. */
public interface IResourceTree {
	Component getComponent();

	void addServer(Server server);

	void deleteServer(Server server);

	List<Server> getServerList();

	void changeMainPath(String mainPath);
}
