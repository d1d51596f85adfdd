/*
 * A Swing tree node that carries a user object and a type byte, one of the TYPE_* constants. It
 * builds its display text from a title or from the user object, and its icon from the type and
 * whether it is the root. It can filter its children against a full child list it caches on first
 * use, and sort by title or by file modification time. The selection, online, local, changed and
 * loaded flags are only stored here and read by callers.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.ide.common.GM;
import com.brirotec.parallel.FileInfo;

import java.awt.Image;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 描述树节点对象
 * 
 */
public class StoreTreeNode extends DefaultMutableTreeNode implements Comparable {
	private static final long serialVersionUID = 1L;
	public static final byte TYPE_FILE = 1; // 文件类型的树节点
	public static final byte TYPE_PART = 2; // 分区类型的树节点
	public static final byte TYPE_NODE = 3; // 节点类型的树节点
	public static final byte TYPE_STRING = 4; // 字符串类型的树节点

	public static final byte NOT_SELECTED = 0;
	public static final byte SELECTED = 1;
	public static final byte DONT_CARE = 2;

	/**
	 * Transient, so Java serialization skips it and a deserialized node holds 0 (NOT_SELECTED)
	 * rather than this default.
	 */
	private transient byte selectedState = SELECTED;
	private boolean checkNode = false;
	private byte type;
	private String title = null;

	private String filter = null;
	/**
	 * Snapshot of every child taken on the first applyFilter call. Later filters rebuild from it,
	 * so children hidden by an earlier filter come back.
	 */
	private ArrayList<StoreTreeNode> childCache = null;
	private boolean matched = false;
	private boolean on = true;
	private boolean local = false;
	private boolean changed = false;
	private boolean loaded = false; // children listed from the server

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean b) {
		loaded = b;
	}

	boolean sortByTitle = true;

	public void setSort(boolean b) {
		sortByTitle = b;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean b) {
		changed = b;
	}

	/** 设置过滤条件 */
	public void setFilter(String filter) {
		// The filter must not be null, because toLowerCase is called on it. An empty string
		// matches every title, which restores the full child list.
		this.filter = filter.toLowerCase();
		applyFilter();
	}

	private void applyFilter() {
		if (childCache == null) {
			childCache = new ArrayList<StoreTreeNode>();
			// The cache is filled only once, so children added after the first filter are not in
			// the snapshot that later filters rebuild from.
			for (int i = 0; i < getChildCount(); i++) {
				childCache.add((StoreTreeNode) getChildAt(i));
			}
		}
		removeAllChildren();
		for (int c = 0; c < childCache.size(); c++) {
			StoreTreeNode childNode = childCache.get(c);
			String lowerTitle = childNode.getTitle().toLowerCase();
			// A case-insensitive substring match: a filter of "ab" keeps a child titled "TABLE".
			if (lowerTitle.indexOf(filter) >= 0) {
				add(childNode);
			}
		}
	}

	/** 返回当前过滤条件,如无过滤条件返回null */
	public String getFilter() {
		return filter;
	}

	/** 复制节点的属性, 不复制子节点 */
	public StoreTreeNode deepClone() {
		StoreTreeNode newNode = new StoreTreeNode(getUserObject(), type);
		newNode.setTitle(title);
		newNode.setMatched(matched);
		newNode.setSelectedState(selectedState);
		newNode.setCheckNode(checkNode);
		newNode.setOn(on);
		newNode.setLocal(local);
		return newNode;
	}

	/**
	 * 构造指定类型和对象的树节点
	 * 
	 * @param data
	 *            Object用户对象
	 * @param type
	 *            byte树节点类型，参见TYPE_*常量的定义
	 */
	public StoreTreeNode(Object data, byte type) {
		setUserObject(data);
		this.type = type;
	}

	public void setLocal(boolean b) {
		local = b;
	}

	public boolean isLocal() {
		return local;
	}

	/** 设置节点在线与否 */
	public void setOn(boolean isOn) {
		// Changed reflects only the latest call. If on is true, setOn(false) sets changed to true,
		// and a second setOn(false) sets it back to false.
		setChanged(on != isOn);
		on = isOn;
	}

	/** 返回节点在线与否 */
	public boolean isOn() {
		return on;
	}

	public void setMatched(boolean isMatched) {
		matched = isMatched;
	}

	public boolean isMatched() {
		return matched;
	}

	/** 返回用于显示的图标资源 */
	public ImageIcon getDispIcon() {
		String imgPath = "/com/brirotec/ide/common/resources/";
		// A root's icon depends only on its type. TYPE_PART and TYPE_STRING roots both get the
		// partition icon.
		if (isRoot()) {
			if (type == TYPE_NODE) {
				imgPath += "unitroot.png"; // 集群根目录
			} else if (type == TYPE_FILE) {
				imgPath += "treefolder.gif"; // 自由目录
			} else {
				imgPath += "treepart.png"; // 分区根目录
			}
		} else {
			if (type == TYPE_FILE) {
				Object file = getUserObject();
				boolean isDir = false;
				// Any other kind of user object counts as a non-directory and gets the file icon.
				if (file instanceof FileInfo) {
					FileInfo fi = (FileInfo) file;
					isDir = fi.isDir();
				} else if (file instanceof FileNode) {
					FileNode fn = (FileNode) file;
					isDir = fn.isDir();
				}
				if (isDir) {
					imgPath += "treefolder.gif";
				} else {
					imgPath += "file.gif";
				}
			} else if (type == TYPE_PART) {
				imgPath += "treepart.png";
			} else if (type == TYPE_NODE) {
				if (on) {
					imgPath += "unitnode.png";
				} else {
					imgPath += "unitnodeoff.png";
				}
			} else {
				imgPath += "treefolder.gif"; // 自由目录
			}
		}
		ImageIcon img = GM.getImageIcon(imgPath);
		// Every icon is rescaled to 22x22 pixels with the default scaling hint.
		img.setImage(img.getImage().getScaledInstance(22, 22, Image.SCALE_DEFAULT));
		return img;
	}

	/**
	 * 返回树节点的类型
	 * 
	 * @return byte，参见TYPE_*常量的定义
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 设置树节点的类型
	 * 
	 * @param type
	 *            byte，参见TYPE_*常量的定义
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/** 返回名称,如果已设置标题则返回标题 */
	public String getName() {
		return toString();
	}

	/** 返回标题,如果未设置则返回名称 */
	public String getTitle() {
		// Both getTitle and getName resolve through toString, which already prefers the title, so
		// they give the same result.
		return title == null ? getName() : title;
	}

	/** 设置节点标题 */
	public void setTitle(String title) {
		this.title = title;
	}

	public byte getSelectedState() {
		return selectedState;
	}

	public void setSelectedState(byte selectedState) {
		this.selectedState = selectedState;
	}

	/**
	 * 返回树节点的名称
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		if (title != null) return title;
		Object data = getUserObject();
		if (data instanceof FileInfo) {
			return ((FileInfo) data).getFileName();
		} else if (data instanceof NodeInfo) {
			return ((NodeInfo) data).toString();
		}
		// A node with no title and no user object has a null name, which makes getTitle,
		// applyFilter and compareTo fail with a NullPointerException.
		return (data == null) ? null : data.toString();
	}

	public boolean isCheckNode() {
		return checkNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		checkNode = isCheckNode;
	}

	// 实现Comparable 按标题或修改日期比较
	public int compareTo(Object o) {
		StoreTreeNode other = ((StoreTreeNode) o);
		// Title order uses String.compareTo, which is case-sensitive, so "Zeta" sorts before
		// "alpha".
		if (sortByTitle) return getTitle().compareTo(other.getTitle());

		Object uo = getUserObject();
		if (uo instanceof FileInfo) {
			FileInfo thisfi = (FileInfo) uo;
			// In date mode both nodes must hold FileInfo objects, or this cast throws.
			FileInfo fi = (FileInfo) other.getUserObject();
			long d1 = thisfi.lastModified();
			long d2 = fi.lastModified();
			// Only the sign of the difference is returned. For times 500 and 200, d is 300 and the
			// result is 1.
			long d = d1 - d2;
			if (d == 0) {
				return 0;
			} else {
				if (d > 0) {
					return 1;
				} else {
					return -1;
				}
			}
		}
		// In date mode, any user object that is not a FileInfo compares as equal.
		return 0;
	}
}
