/*
 * Holds the settings shared by each data source configuration (name, chosen fields, key columns
 * and per-field statistic codes) and gives subclasses one way to open a cursor and learn the
 * record structure. Subclasses override createCursor(ctx, calcParam), and getCursor,
 * createCursor(ctx) and getDataStruct all reach that override. getDataStruct opens a cursor
 * without calculating parameters, reads at most one row to find the structure, caches it in a
 * transient field and closes the cursor. JSON output goes through ExportConfig.json.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 数据源配置文件的基类
 */
public abstract class SrcConfig implements IJSONObject, org.json.JSONString {
	String name;//配置的名称
	List<String> fields;//查询的字段
	List<String> keys;//主键
	boolean keysSorted = false;//已按主键升序排序
	List<Byte> statistics;//字段的统计方式，与fields对应，0为普通字段
	
	/**
	 * Filled by getDataStruct and cleared by no setter here, so a changed source keeps the old
	 * structure on this instance.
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
		this.name = name;
		// Renaming also resets the display name to the new name.
		this.dispName = name;
	}

	public List<String> getFields() {
		return fields;
	}
	
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public List<String> getFieldNames() {
		return fields == null ? new ArrayList<String>() : fields;
	}

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

	public boolean isKeysSorted() {
		return keysSorted;
	}

	public void setKeysSorted(boolean keysSorted) {
		this.keysSorted = keysSorted;
	}

	/** Index-aligned with fields; a config without statistics counts every field as normal (0). */
	public List<Byte> getStatistics() {
		// Built once and stored, so fields added later get no matching entry; with three fields it
		// becomes [0, 0, 0].
		if (statistics == null && fields != null) {
			statistics = new ArrayList<Byte>();
			for (int i = 0; i < fields.size(); i++) statistics.add((byte) 0);
		}
		return statistics;
	}

	public void setStatistics(List<Byte> statistics) {
		this.statistics = statistics;
	}

	/** 0 normal, 1 sum, 2 count, 3 max, 4 min, 5 avg */
	public static Vector<Byte> statisticCodes() {
		Vector<Byte> v = new Vector<Byte>();
		for (byte i = 0; i < 6; i++) v.add(i);
		return v;
	}

	/**
	 * Messages are looked up as statistic.normal through statistic.avg in the same order as
	 * statisticCodes, so index i of both lists describes one statistic.
	 */
	public static Vector<String> statisticDisps() {
		Vector<String> v = new Vector<String>();
		for (String s : new String[] { "normal", "sum", "count", "max", "min", "avg" })
			v.add(com.brirotec.ide.btx.resources.BtxMessage.get().getMessage("statistic." + s));
		return v;
	}

	public static void checkFile(String file) throws Exception {
		if (file == null || !new File(file).exists()) throw new Exception(
				com.brirotec.ide.btx.resources.BtxMessage.get().getMessage("sheetbrowser.filenotexist", file));
	}

	/** The source's cursor with its parameters calculated. */
	public ICursor getCursor(Context ctx) throws Exception {
		return createCursor(ctx, true);
	}

	/** Structure of the source as read, before fields are chosen. */
	public DataStruct getOriginalDataStruct(Context ctx) {
		return getDataStruct(ctx);
	}

	/**
	 * 创建游标
	 * @param ctx 上下文环境
	 * @param calcParam 是否计算参数
	 * @return
	 */
	public ICursor createCursor(Context ctx, boolean calcParam) {
		try {
			return getCursor(ctx);
		} catch (Exception e) {
			// Checked exceptions are rewrapped as RQException so callers of this unchecked
			// signature still see the cause.
			throw new com.brirotec.common.RQException(e.getMessage(), e);
		}
	}
	
	public ICursor createCursor(Context ctx) {
		return createCursor(ctx, true);
	}
	
	public DataStruct getDataStruct(Context ctx) {
		if(dataStruct != null) return dataStruct;
		
		// Parameters are not calculated here, so the probe runs without the values a real read
		// would use.
		ICursor cs = createCursor(ctx,false);
		Sequence row = cs.fetch(1);
		// No row gives the cursor's own structure, a Table gives its structure, otherwise the
		// first element is used only if it is a Record; any other value leaves the result null.
		if(row == null){
			dataStruct = cs.getDataStruct();
		}else if(row instanceof Table) {
			dataStruct = row.dataStruct();
		}else{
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
		sc.setKeys(keys);
		sc.setKeysSorted(keysSorted);
		sc.setStatistics(statistics);
	}
	
	/**
	 * 深度复制
	 * @return
	 */
	public Object deepClone(){
		return null;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
