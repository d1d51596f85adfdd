/*
 * Wraps data-source metadata objects as Swing tree nodes, fixing a numeric type once in the
 * constructor, and that type selects the icon. A SrcConfig payload gets one leaf child per field
 * name when the node is built, so later changes to its field list do not reach the tree. Display
 * text, renaming and sorting all use the name read from the payload.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.btx.meta.TxtConfig;
import com.brirotec.ide.btx.meta.XlsConfig;
import com.brirotec.ide.common.GM;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DSTreeNode extends DefaultMutableTreeNode implements Comparable {

	private static final long serialVersionUID = -3594822247145541546L;

	public static final String ROOT = "数据源";

	/**
	 * Type codes are 1 for TxtConfig, 2 for XlsConfig, 3 for TableConfig, 4 for SQLConfig, 0 for
	 * the ROOT string, and 100 for anything else, such as field-name strings.
	 */
	int type = 0;

	/**
	 * The new node shares the same user object. The constructor rebuilds field children for
	 * SrcConfig payloads, but no other children are carried over.
	 */
	public DSTreeNode deepClone() {
		Object o = this.getUserObject();
		DSTreeNode node = new DSTreeNode(o);
		return node;
	}

	public int getNodeType() {
		return type;
	}

	public DSTreeNode(Object data) {
		this.setUserObject(data);
		if (data instanceof TxtConfig) {
			type = 1;
		} else if (data instanceof XlsConfig) {
			type = 2;
		} else if (data instanceof TableConfig) {
			type = 3;
		} else if (data instanceof SQLConfig) {
			type = 4;
		} else if (data.equals("数据源")) {
			type = 0;
		} else {
			type = 100;
		}
		// This runs after the type checks, so every SrcConfig subtype gets one String child of
		// type 100 per field, in list order.
		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			List<String> fields = sc.getFields();
			for (String field : fields) {
				DSTreeNode subNode = new DSTreeNode(field);
				add(subNode);
			}
			return;
		}
	}

	public Icon getDispIcon() {
		String url = Consts.IMAGE_SRC + "tree";
		switch (type) {
		case 0:
			url += "root.gif";
			break;
		case 1:
			url += "txt.gif";
			break;
		case 2:
			url += "xls.gif";
			break;
		case 3:
			url += "table.gif";
			break;
		case 4:
			url += "sql.gif";
			break;
		case 100:
			url += "field.gif";
			break;
		default:
			break;
		}
		return GM.getImageIcon(url);
	}

	public String getName() {
		Object data = this.getUserObject();
		return getObjectName(data);
	}

	/**
	 * It is static so a payload can be named without a node. SrcConfig yields its name, and
	 * anything else is cast to String.
	 */
	public static String getObjectName(Object data) {
		String tmp = "";
		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			tmp = sc.getName();
		} else {
			tmp = (String) data;
		}
		return tmp;
	}

	/**
	 * Only SrcConfig payloads are renamed, so on root or field nodes the call does nothing.
	 */
	public void setName(String newName) {
		Object data = this.getUserObject();
		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			sc.setName(newName);
		}
	}

	public String toString() {
		return getName();
	}

	/**
	 * Nodes are ordered by name using String.compareTo, and an argument that is not a DSTreeNode
	 * compares as equal.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof DSTreeNode))
			return 0;
		DSTreeNode other = (DSTreeNode) o;
		return getName().compareTo(other.getName());
	}
}
