/*
 * A progress dialog whose saveTableList merges newly loaded tables into the sheet's table list and
 * into its tree. access$38 matches each incoming table to an existing one by source, and the
 * existOpt given at construction decides what happens on a match. Tables that are appended go both
 * to the list and under the tree root, so list positions and root child positions stay the same.
 * After the merge the tree is refreshed, the last table handled is selected, and access$0 is
 * called with true.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.dialog.DialogProgressBar;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

class SheetMetaData$19 extends DialogProgressBar {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;
	private final byte existOpt;
	private final DefaultTreeModel treeModel;

	SheetMetaData$19(SheetMetaData sheetMetaData, LogicMetaData metaData,
			Map map, boolean option, byte existOpt,
			DefaultTreeModel treeModel) {
		owner = sheetMetaData;
		this.existOpt = existOpt;
		this.treeModel = treeModel;
		super(metaData, map, option);
	}

	public void saveTableList(List<Table> newList) {
		// With a null list nothing runs, not even the refresh.
		if (newList == null) {
			return;
		}
		List<Table> tableList=SheetMetaData.access$18(owner).getTableList();
		// A missing list is created and stored on access$18 first, so the appends below reach the
		// sheet.
		if (tableList == null) {
			tableList = new ArrayList<Table>();
			SheetMetaData.access$18(owner).setTableList(tableList);
		}
		Table t=null,oldTable=null;
		LogicTreeNode node=null,tnode=null;
		LogicTreeNode root=SheetMetaData.access$19(owner).getRoot();
		int index=-1;
		for (int i = 0; i < newList.size(); i++) {
			t = newList.get(i);
			index=SheetMetaData.access$38(owner,tableList, t.getSource());
			if (index>=0) { // 已经存在同源表
				// Option 0 renames only when the name is already taken, then falls through to
				// append; any value other than 1 or 2 also appends.
				if (existOpt==0) { // 重命名
					if (ListUtils.getListItemByName(tableList, t.getName()) != null) {
						String newName=SheetMetaData.access$39(owner,t.getName(), tableList);
						t.setName(newName);
					}
				} else if (existOpt==1) { // 忽略直接跳过
					continue;
				} else if (existOpt==2) { // 覆盖
					oldTable=tableList.get(index);
					t=SheetMetaData.access$40(owner,t,oldTable);
					tableList.set(index, t);
					// The overwrite relies on the list index equalling the root's child index.
					node=(LogicTreeNode)root.getChildAt(index);
					node.setUserObject(t);
					SheetMetaData.access$41(owner,node);
					continue;
				}
			}
			node = new LogicTreeNode(t, (byte) 1);
			root.add(node);
			SheetMetaData.access$41(owner,node);
			tableList.add(t);
			SheetMetaData.access$18(owner).setTableList(tableList);
		}
		treeModel.nodeStructureChanged(root);
		SheetMetaData.access$26(owner);
		// t is the last table visited, even one that was skipped; it stays null only for an empty
		// list, and then access$42 runs instead.
		if (t != null) {
			tnode = SheetMetaData.access$22(owner, t.getName());
			SheetMetaData.access$23(owner, tnode);
		} else {
			SheetMetaData.access$42(owner);
		}
		SheetMetaData.access$24(owner, node);
		SheetMetaData.access$0(owner, true);
		owner.afterLoad();
	}
}
