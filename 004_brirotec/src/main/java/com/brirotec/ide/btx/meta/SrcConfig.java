package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;

import java.util.List;

/**
 * 数据源配置文件的基类
 */
public abstract class SrcConfig extends IJSONObject{
	String name;//配置的名称
	List<String> fields;//查询的字段
	
	/**
	 * This caches the structure found by getDataStruct. Setters never reset it, so changing the
	 * source keeps the old structure.
	 */
	transient DataStruct dataStruct = null;
	
	transient String dispName;
	public void setDispName(String disp){
		dispName = disp;
	}
	
	public String getDispName(){
		return dispName;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Setting the name also resets the display name.
		this.name = name;
		this.dispName = name;
	}

	public List<String> getFields() {
		return fields;
	}
	
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	/**
	 * 创建游标
	 * @param ctx 上下文环境
	 * @param calcParam 是否计算参数
	 * @return
	 */
	public abstract ICursor createCursor(Context ctx, boolean calcParam);
	
	public ICursor createCursor(Context ctx) {
		return createCursor(ctx, true);
	}
	
	public DataStruct getDataStruct(Context ctx) {
		if(dataStruct != null) return dataStruct;
		
		// Parameters are not evaluated here, so where and select clauses are skipped. Only one row
		// is fetched.
		ICursor cs = createCursor(ctx,false);
		Sequence row = cs.fetch(1);
		// With no rows, the structure falls back to the cursor's own.
		if(row == null){
			dataStruct = cs.getDataStruct();
		}else if(row instanceof Table) {
			dataStruct = row.dataStruct();
		}else{
			// If the first element is not a Record, the result is null. Null is not cached, so the
			// next call opens the cursor again.
			Object tmp = row.get(1);
			if(tmp instanceof Record){
				Record rec = (Record)tmp;
				dataStruct = rec.dataStruct(); 
			}
		}
		cs.close();
		return dataStruct;
	}
	
	/*
	 * 深度复制
	 * @param sc，设置
	 */
	public void clone( SrcConfig sc ) {
		sc.setName(name);
		sc.setFields(fields);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		// The base class returns null; subclasses return a populated copy.
		return null;
	}
}
