/*
 * Maps one source field, by its original name, to an output alias and flags whether it is a key;
 * ViewOut builds its output and key lists from these, and ExportConfig.json serialises it.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;

public class ViewField implements IJSONObject, org.json.JSONString {
	String midName;//原字段名称
	String alias;//目标字段别名
	boolean key = false;//是否主键
	
	public ViewField(){
		
	}
	
	public String getMidName(){
		return midName;
	}
	
	public void setMidName(String midName){
		this.midName = midName;
	}
	
	public String getAlias(){
		return alias;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public boolean isKey(){
		return key;
	}
	
	public void setKey(boolean key){
		this.key = key;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
