/*
 * Tree node for the export definition tree: it holds an export definition, an output, a view field
 * or a computed column as its user object and reads its type code, icon and editable name from it.
 * Names come from getName for definitions and outputs and from getAlias for fields and computed
 * columns, and setName writes back through the matching setter, so renaming a node renames the
 * underlying object.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.btx.meta.ViewCompute;
import com.brirotec.ide.btx.meta.ViewField;
import com.brirotec.ide.btx.meta.ViewOut;
import com.brirotec.ide.common.GM;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 导出定义树的节点class
 * 树的结构，大多都是直接使用了DefaultMutableTreeNode，只对节点做了修改
 *
 */
public class ExportTreeNode extends DefaultMutableTreeNode implements Comparable {
	private static final long serialVersionUID = -3594822247145541546L;
	int type = 0;

	/**
	 * 创建本节点的深度克隆
	 * 
	 * @return TreeNode
	 */
	public ExportTreeNode deepClone() {
		Object o = getUserObject();
		// The clone shares the same user object; the child nodes are cloned in turn.
		ExportTreeNode node = new ExportTreeNode(o);
		// Every child must be an ExportTreeNode, or the cast throws ClassCastException.
		for (int i = 0; i < getChildCount(); i++)
			node.add(((ExportTreeNode) getChildAt(i)).deepClone());
		return node;
	}

	public int getNodeType() {
		return type;
	}

	/**
	 * 创建对象
	 * 
	 * @param data 对象存放在当前节点的data中
	 */
	public ExportTreeNode(Object data) {
		setUserObject(data);
		// Definitions get 1; outputs take their export type code directly, which getDispIcon maps
		// for values 2 to 7; everything else, including fields, gets 0 and shows the root icon.
		if (data instanceof ExportDefine)
			type = 1;
		else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut) data;
			type = vo.getExportType();
		} else
			type = 0;
	}

	/**
	 * 获取本节点的图标
	 * 
	 * @return
	 */
	public Icon getDispIcon() {
		String url = Consts.IMAGE_SRC + "tree";
		// An output whose export type falls outside 0 to 7 matches no case, so the path stays at
		// "tree" with no file name appended.
		switch (type) {
		case 0:
			url += "root.gif";
			break;
		case 1:
			url += "exportdefine.gif";
			break;
		case 2:
			url += "btx.gif";
			break;
		case 3:
			url += "ctx.gif";
			break;
		case 4:
			url += "table.gif";
			break;
		case 5:
			url += "txt.gif";
			break;
		case 6:
			url += "csv.gif";
			break;
		case 7:
			url += "xls.gif";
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
		if (data instanceof ExportDefine) {
			ExportDefine ed = (ExportDefine) data;
			tmp = ed.getName();
		} else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut) data;
			tmp = vo.getName();
		} else if (data instanceof ViewField) {
			ViewField vf = (ViewField) data;
			tmp = vf.getAlias();
		} else if (data instanceof ViewCompute) {
			ViewCompute vc = (ViewCompute) data;
			tmp = vc.getAlias();
		} else {
			// The fallback uses toString, so a null user object throws here.
			tmp = data.toString();
		}
		return tmp;
	}

	/**
	 * 设置本节点的名称
	 */
	public void setName(String newName) {
		Object data = getUserObject();
		// Objects of other types are left unchanged and the new name is dropped.
		if (data instanceof ExportDefine) {
			ExportDefine ed = (ExportDefine) data;
			ed.setName(newName);
		} else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut) data;
			vo.setName(newName);
		} else if (data instanceof ViewField) {
			ViewField vf = (ViewField) data;
			vf.setAlias(newName);
		} else if (data instanceof ViewCompute) {
			ViewCompute vc = (ViewCompute) data;
			vc.setAlias(newName);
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
		// Arguments that are not ExportTreeNode compare as 0; others are ordered by their name
		// strings.
		if (!(o instanceof ExportTreeNode))
			return 0;
		ExportTreeNode other = (ExportTreeNode) o;
		return this.getName().compareTo(other.getName());
	}
}
