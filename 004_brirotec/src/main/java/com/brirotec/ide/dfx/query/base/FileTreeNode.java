/*
 * Tree node of the designer's file tree. Its user object is a local path, or a file-centre Server
 * or FileInfo. It also holds flags that the tree and its renderer read: directory, expanded,
 * loaded, check and search match. getName picks the text shown for the node. getFullPath rebuilds
 * a local path by walking up the parents. getDispIcon picks a folder or leaf icon from the
 * look-and-feel according to the dir and expanded flags.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.Server;

import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the file tree: a local file (type 1, its user object a path) or a file-centre entry
 * (type 2: a Server or a FileInfo, with the name of its server).
 */
public class FileTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	/**
	 * The type byte and selectedState are stored as given; this class does not check their range.
	 */
	private byte type, selectedState;
	private String title, serverName;
	private boolean dir, expanded, loaded, checkNode, matched;

	public FileTreeNode(Object data, byte type) {
		super(data);
		this.type = type;
	}

	public byte getType() { return type; }
	public void setType(byte type) { this.type = type; }
	public String getServerName() { return serverName; }
	public void setServerName(String s) { serverName = s; }
	/**
	 * getTitle returns getName, so with no title set it gives the server or file name rather than
	 * null.
	 */
	public String getTitle() { return getName(); }
	public void setTitle(String s) { title = s; }
	public boolean isDir() { return dir; }
	public void setDir(boolean b) { dir = b; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean b) { expanded = b; }
	public boolean isLoaded() { return loaded; }
	public void setLoaded(boolean b) { loaded = b; }
	public byte getSelectedState() { return selectedState; }
	public void setSelectedState(byte b) { selectedState = b; }
	public boolean isCheckNode() { return checkNode; }
	public void setCheckNode(boolean b) { checkNode = b; }
	public boolean isMatched() { return matched; }
	public void setMatched(boolean b) { matched = b; }

	/** The title, else the server's or file's name. */
	public String getName() {
		if (title != null) {
			return title;
		}
		Object o = getUserObject();
		// The checks run in order: Server first, then FileInfo, then toString. A null user object
		// gives "" rather than throwing.
		return o instanceof Server ? ((Server) o).getName() : o instanceof FileInfo ? ((FileInfo) o).getFilename() :
				o == null ? "" : o.toString();
	}

	/** The local path: a root's own path, else the parent's path and this title. */
	public String getFullPath() {
		// A root (no parent, or a parent that is not a FileTreeNode) takes its path from its user
		// object. A File gives its absolute path, a non-empty String is used as it is, and
		// anything else falls back to getName.
		if (parent == null || !(parent instanceof FileTreeNode)) {
			Object o = getUserObject();
			return o instanceof File ? ((File) o).getAbsolutePath() : o instanceof String && ((String) o).length() > 0 ?
					(String) o : getName();
		}
		// Each child joins its parent's full path and its own name, recursing up to the root. For
		// example, root "work", child "a" and grandchild "b.txt" give work/a/b.txt, using the
		// platform separator.
		return new File(((FileTreeNode) parent).getFullPath(), getName()).getPath();
	}

	/** A folder for directories and servers, a leaf for files. */
	public Icon getDispIcon() {
		// Directories and servers get the open or closed folder icon according to the expanded
		// flag, which must be kept in step with the tree. Every other node gets the leaf icon.
		return UIManager.getIcon(dir || getUserObject() instanceof Server ?
				(expanded ? "Tree.openIcon" : "Tree.closedIcon") : "Tree.leafIcon");
	}

	public String toString() {
		return getName();
	}
}
