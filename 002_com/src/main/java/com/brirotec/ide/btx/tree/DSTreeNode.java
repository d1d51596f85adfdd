/*
 * Tree node for the data source tree: it wraps a source configuration or a field name as its user
 * object, derives a type code from it, and takes its icon, label and sort order from that object.
 * Building a node for a source configuration also builds one child node per field name it reports,
 * so the subtree follows the configuration.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.meta.BCtxConfig;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.btx.meta.TxtConfig;
import com.brirotec.ide.btx.meta.XlsConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 数据源树的节点class
 * 树的结构，大多都是直接使用了DefaultMutableTreeNode，只对节点做了修改
 *
 */
public class DSTreeNode extends DefaultMutableTreeNode implements Comparable {
	private static final long serialVersionUID = -3594822247145541546L;
	static MessageManager mm = BtxMessage.get();

	public static final String ROOT = mm.getMessage("dstreenode.datasource");

	/**
	 * Type codes: 0 root, 1 text, 2 Excel, 3 table, 4 SQL, 5 BCtx source, 100 field; getDispIcon
	 * maps each one to an image.
	 */
	int type = 0;

	/**
	 * 创建本节点的深度克隆
	 * 
	 * @return TreeNode
	 */
	public DSTreeNode deepClone() {
		// Only the user object is reused; the constructor then rebuilds the field children from
		// the configuration, so any other children are not carried over.
		Object o = getUserObject();
		return new DSTreeNode(o);
	}

	public int getNodeType() {
		return type;
	}

	/**
	 * 创建对象
	 * 
	 * @param data 对象存放在当前节点的data中
	 */
	public DSTreeNode(Object data) {
		setUserObject(data);
		if (data instanceof TxtConfig)
			type = 1;
		else if (data instanceof XlsConfig)
			type = 2;
		else if (data instanceof BCtxConfig)
			type = 5;
		else if (data instanceof TableConfig)
			type = 3;
		else if (data instanceof SQLConfig)
			type = 4;
		else if (data.equals(ROOT))
			type = 0;
		else
			type = 100; // 文件的字段

		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			List<String> fields = sc.getFieldNames();
			// Each child gets a plain String, so it takes type 100 unless its name matches ROOT.
			for (String field : fields) {
				DSTreeNode subNode = new DSTreeNode(field);
				add(subNode);
			}
		}
	}

	/**
	 * 获取本节点的图标
	 * 
	 * @return
	 */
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
		case 5:
			url += "bctx.gif";
			break;
		case 100:
			url += "field.gif";
			break;
		}
		return GM.getImageIcon(url);
	}

	/**
	 * 获取本节点的名称
	 * 
	 * @return
	 */
	public String getName() {
		Object data = getUserObject();
		return getObjectName(data);
	}

	/**
	 * 获取对象的名称
	 * 
	 * @param data 对象
	 * @return
	 */
	public static String getObjectName(Object data) {
		String tmp = "";
		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			tmp = sc.getName();
		} else {
			// Anything that is not a SrcConfig must be a String, otherwise the cast throws.
			tmp = (String) data;
		}
		return tmp;
	}

	/**
	 * 设置本节点的名称
	 */
	public void setName(String newName) {
		Object data = getUserObject();
		// Renaming only changes source configurations; field and root nodes keep their name.
		if (data instanceof SrcConfig) {
			SrcConfig sc = (SrcConfig) data;
			sc.setName(newName);
		}
	}

	public String toString() {
		return getName();
	}

	/**
	 * 节点排序的功能
	 * 
	 * @param o 目标节点
	 */
	public int compareTo(Object o) {
		// Nodes of other classes compare as equal; otherwise names compare in String order, e.g.
		// "a" before "b".
		if (!(o instanceof DSTreeNode))
			return 0;
		DSTreeNode other = (DSTreeNode) o;
		return this.getName().compareTo(other.getName());
	}
}
