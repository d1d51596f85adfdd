/*
 * Wraps export metadata objects as Swing tree nodes. The constructor classifies the user object
 * into a type code: 0 for other objects, 1 for an export definition, 2 for BTX view output and 3
 * for any other view output. That code picks the display icon. Name reads and writes dispatch on
 * the object's class, and toString and compareTo both use that name, so the tree labels and sorts
 * nodes by it.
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

public class ExportTreeNode extends DefaultMutableTreeNode implements Comparable {

	private static final long serialVersionUID = -3594822247145541546L;

	/**
	 * Set only in the constructor, so a later setUserObject call leaves the code unchanged.
	 */
	int type = 0;

	/**
	 * The new nodes share the original user objects, and their type codes are recomputed. Every
	 * descendant must be an ExportTreeNode or the cast throws.
	 */
	public ExportTreeNode deepClone() {
		Object o = this.getUserObject();
		ExportTreeNode node = new ExportTreeNode(o);
		for (int i = 0; i < getChildCount(); i++) {
			node.add(((ExportTreeNode) getChildAt(i)).deepClone());
		}
		return node;
	}

	public int getNodeType() {
		return type;
	}

	public ExportTreeNode(Object data) {
		this.setUserObject(data);
		if (data instanceof ExportDefine) {
			type = 1;
		} else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut)data;
			String edType = vo.getExportFileType();
			// A null export file type throws here.
			if(edType.equals(Consts.TYPE_BTX)){
				type = 2;
			}else{
				type = 3;
			}
		} else {
			type = 0;
		}
	}

	public Icon getDispIcon() {
		String url = Consts.IMAGE_SRC + "tree";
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
		default:
			break;
		}
		return GM.getImageIcon(url);
	}

	public String getName() {
		Object data = this.getUserObject();
		return getObjectName(data);
	}

	public static String getObjectName(Object data) {
		String tmp = "";
		if (data instanceof ExportDefine) {
			ExportDefine ed = (ExportDefine) data;
			tmp = ed.getName();
		} else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut) data;
			tmp = vo.getName();
		} else if (data instanceof ViewField){
			ViewField vf = (ViewField) data;
			tmp = vf.getAlias();
		} else if (data instanceof ViewCompute){
			ViewCompute vc = (ViewCompute) data;
			tmp = vc.getAlias();
		} else {
			tmp = data.toString();
		}
		return tmp;
	}

	/**
	 * Objects of any other class are left unchanged.
	 */
	public void setName(String newName) {
		Object data = this.getUserObject();
		if (data instanceof ExportDefine) {
			ExportDefine ed = (ExportDefine) data;
			ed.setName(newName);
		} else if (data instanceof ViewOut) {
			ViewOut vo = (ViewOut) data;
			vo.setName(newName);
		} else if (data instanceof ViewField){
			ViewField vf = (ViewField) data;
			vf.setAlias(newName);
		} else if (data instanceof ViewCompute){
			ViewCompute vc = (ViewCompute) data;
			vc.setAlias(newName);
		}
	}

	public String toString() {
		return getName();
	}

	/**
	 * Any non-node argument compares as equal. Otherwise order is case-sensitive by name, so "B"
	 * sorts before "a".
	 */
	public int compareTo(Object o) {
		if (!(o instanceof ExportTreeNode))
			return 0;
		ExportTreeNode other = (ExportTreeNode) o;
		return getName().compareTo(other.getName());
	}
}
