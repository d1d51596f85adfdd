/*
 * Tree node that pairs a user object with a TYPE_* kind, selection, check, expand and visibility
 * flags, and an optional display name. Its text comes from toString, and getName and getTitle both
 * return it, so a name set with setDispName also decides which children a filter keeps. setFilter
 * keeps only the children whose text contains the filter, ignoring case. It draws them from a
 * snapshot of the children taken on the first filter call, not from the current child list.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class LogicTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

    public static final byte TYPE_FOLDER = 0;
    public static final byte TYPE_TABLE = 1;
    public static final byte TYPE_FIELD = 2;
    
    public static final byte TYPE_TABLE_WORD = 3;
    public static final byte TYPE_FIELD_WORD= 4;
    public static final byte TYPE_LEVEL_TABLE = 5;
    
    public static final byte NOT_SELECTED = 0;
	public static final byte SELECTED = 1;
	public static final byte DONT_CARE = 2;

    /**
     * Transient, so it is not written when the node is serialized; a deserialized node reads 0
     * (NOT_SELECTED), not the SELECTED initializer.
     */
    private transient byte selectedState = SELECTED;   //NOT_SELECTED, SELECTED, DONT_CARE
    private boolean isCheckNode = false; //for check tree
    private boolean isVisible = true;
    private boolean isExpand = true;
    
    private byte type;  //one of the TYPE_* constants
    private String dispName = null;
    private String filter = null;
    private ArrayList childBuffer = null;
    private boolean isMatched = false;
    
    /**
     * Precondition: filter is non-null, since it is lowercased at once. An empty filter matches
     * every title because indexOf returns 0, so it brings back all buffered children.
     */
    public void setFilter(String filter){
    	this.filter = filter.toLowerCase();
    	filter();
    }
    
    private void filter(){
    	// Later filter calls reuse this snapshot, so the children shown always come from the list
    	// present at the first call; removeAllChildren below detaches anything else.
    	if(childBuffer == null){
    		childBuffer = new ArrayList();
    		for(int i=0;i<getChildCount();i++)
    			childBuffer.add(this.getChildAt(i));
    	}
    	removeAllChildren();
		
    	for(int c=0;c<childBuffer.size();c++){
    		LogicTreeNode childNode = (LogicTreeNode) childBuffer.get(c);
    		// Example: with filter "ord", a child titled "Orders" matches at position 0 and is
    		// re-added, while "Items" gives -1 and stays detached.
    		String lowerTitle = childNode.getTitle().toLowerCase ();
    		int pos = lowerTitle.indexOf (filter);
			if(pos >= 0)
				this.add(childNode);
		}
    }
    
    public String getFilter(){
    	return filter;
    }
    
    /**
     * Copies only the user object: the result is a TYPE_FOLDER node with no children, parent,
     * display name, filter or non-default flags.
     */
    public LogicTreeNode deepClone(){
    	Object o = getUserObject ();
    	return new LogicTreeNode (o);
    }

	public LogicTreeNode(Object data){
		this(data,TYPE_FOLDER);
	}
    
	public LogicTreeNode(Object data,byte type){
		super();
		this.setUserObject(data);
		this.type = type;
	}
	
	public void setMatched(boolean isMatched){
		this.isMatched = isMatched;
	}
	
	public boolean isMatched(){
		return isMatched;
	}
	
	public Icon getDispIcon(){
		return getDispIcon(isRoot());
	}
	
	/**
	 * Returns node's icon according to node type: table/field/type codes.
	 * @param isRoot
	 */
	public Icon getDispIcon(boolean isRoot)
	{
		return GMGtm.getDispIcon(type,getUserObject(),isRoot);
	}
	
	public byte getType(){
		return type;
	}
	
	public void setType(byte type){
		this.type = type;
	}
	
	/**
	 * Returns the node name, same as toString().
	 */
	public String getName()
	{
	    return toString ();
	}
	
	/**
	 * Returns text-oriented name for tree node.
	 */
	public String getTitle()
	{
		return toString ();
	}
	
	/**
	 * Sets the visible name (dispName) that overrides the default node text; null restores the default.
	 * @param dispName
	 */
	public void setDispName(String dispName)
	{
		this.dispName = dispName;
	}
	
	public byte getSelectedState()
	{
		return selectedState;
	}
	public void setSelectedState(byte selectedState)
	{
		this.selectedState = selectedState;
	} 
	
	private MessageManager mm = IdeGtmMessage.get();

	/**
	 * Provides text name for node (not supposed to be code-oriented name).
	 * @see com.brirotec.ide.dfx.query.base.LogicTreeNode#getName()
	 */
	@Override
	public String toString()
	{
		// A display name set with setDispName wins over every user-object rule below.
		if(dispName != null) return dispName;
		
		Object data = this.getUserObject();
		// Table and Field yield getName(). TableItem, TableVisibility, DataItem and LevelTable
		// reach the shared return at the end, which uses the object's own toString, or an empty
		// string when no user object is set.
		if(data instanceof Table)
		{
		    if (type == TYPE_LEVEL_TABLE) {
		        Table t = (Table) data;
		        return  t.getName ();
		    }
		    else
		        return ((Table)data).getName ();
		}
		else if(data instanceof TableItem || data instanceof TableVisibility)
		{
		}
		else if(data instanceof Field)
		{
			return ((Field)data).getName();
		}
		else if (data instanceof DataItem)
		{
		}
		else if (data instanceof LevelTable) {
		}
		
		return data == null ? "" : data.toString();
	}

	public boolean isCheckNode()
	{
		return isCheckNode;
	}
	public void setCheckNode(boolean isCheckNode)
	{
		this.isCheckNode = isCheckNode;
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
	}

	public boolean isVisible()
	{
		return isVisible;
	}

	public void setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
	}
}
