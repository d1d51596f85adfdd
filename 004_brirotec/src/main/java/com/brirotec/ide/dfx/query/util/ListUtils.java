/*
 * Finds an element of a metadata list by name and reorders list entries in place.
 * getListItemByName walks the list once and picks a name accessor for each element from a chain of
 * instanceof tests. It returns the first element whose name equals the argument, and isExistName
 * turns that lookup into a boolean. moveUp and moveDown swap an entry with its neighbour and
 * return its new index, or -1 when the move is out of range, so a caller can keep its selection on
 * the moved entry.
 */
package com.brirotec.ide.dfx.query.util;

import com.brirotec.dm.query.metadata.AggrInfo;
import com.brirotec.dm.query.metadata.AggrItem;
import com.brirotec.dm.query.metadata.BaseTable;
import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.dw.TableMetaData;
import com.brirotec.ide.common.GM;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
	
	//根据name得到List中的值
	public static <E> Object getListItemByName(List<E> list, String name) {
		// A null or empty list returns null without searching.
		if(list!=null && list.size()>0) {
			// The first instanceof branch that matches decides which name is compared. The
			// comparison is a case-sensitive equals, so a null name never matches.
			for(E e : list) {
				if(e instanceof Table) {
					if(((Table)e).getName().equals(name)) {
						return e;
					}
				}
				else if(e instanceof AggrItem) {
					if(((AggrItem)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof AggrInfo) {
					if(((AggrInfo)e).getFieldName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof BaseTable) {
					if(((BaseTable)e).getTableName().equals(name)) {
						return e;
					}
				}
				else if(e instanceof ClassItem) {
					if(((ClassItem)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof DataItem) {
					if(((DataItem)e).getName().equals(name)) {
						return e;
					}
				}
				else if(e instanceof DimItem) {
					if(((DimItem)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof Field) {
					if(((Field)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof ForeignKey) {
					if(((ForeignKey)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof LevelFunction) {
					if(((LevelFunction)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof LevelTable) {
					// A LevelTable is matched by the name of the table it wraps, not by a name of
					// its own.
					if(((LevelTable)e).getTable().getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof PseudoField) {
					if(((PseudoField)e).getName().equals(name)) {
						return e;
					}					
				}	
				else if(e instanceof TableItem) {
					if(((TableItem)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof TableVisibility) {
					if(((TableVisibility)e).getName().equals(name)) {
						return e;
					}					
				}
				else if(e instanceof TableMetaData) {
					if(((TableMetaData)e).getTableName().equals(name)) {
						return e;
					}					
				}
				else {
					// An element of any other type only triggers this message, and the loop then
					// goes on to the next element.
					GM.showException(" com.brirotec.ide.dfx.query.util.getListItemByName()  \u6682\u65f6\u4e0d\u652f\u6301\u8be5\u7c7b\u96c6\u5408\uff0c\u8bf7\u7528\u5176\u5b83\u65b9\u6cd5\uff01");
				}
			}
		}
		else {
			return null;
		}
		return null;
	}

	//判断名称是否存在
	public static <E> boolean isExistName(List<E> list, String name) {
		// Returns false for a null or empty list, since the lookup then yields null.
		Object o = getListItemByName(list, name);
		if(o!=null) {
			return true;
		}
		return false;
	}
	
	public static <E> int moveUp(List<E> list, int index) {
		// Valid indexes are 1 to size-1, since index 0 has nothing above it. For [a,b,c],
		// moveUp(list, 2) gives [a,c,b] and returns 1.
		if(list==null || index >= list.size() || index <= 0) {
			return -1;
		}
		E tmp = list.get(index);
		list.set(index, list.get(index-1));
		list.set(index-1, tmp);
		return index-1;
	}
	
	public static <E> int moveDown(List<E> list, int index) {
		// Valid indexes are 0 to size-2, since the last entry has nothing below it. For [a,b,c],
		// moveDown(list, 0) gives [b,a,c] and returns 1.
		if(list==null || index >= (list.size()-1) || index <0) {
			return -1;
		}
		E tmp = list.get(index);
		list.set(index, list.get(index+1));
		list.set(index+1, tmp);
		return index+1;
	}
	
	
	
    /**
     * A null array yields an empty list rather than null, and elements keep their array order.
     */
    public static List getListFromArray(Object[] array){
    	List list=new ArrayList();
    	if(array!=null){
    		for(int i=0;i<array.length;i++){
    			list.add(array[i]);
    		}
    		return list;
    	}
    	return list;
    }
}
