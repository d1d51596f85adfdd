/*
 * Searches a database for undeclared foreign-key links, on a background thread, and can pause and
 * resume that search through a saved file. For each name in pTableNames, the worker takes that
 * table's primary-key columns from the real tables in tableList. It then tests every other table
 * for column combinations whose non-null values all, or nearly all, exist in those key columns.
 * Each match becomes an FKMap in fkMapList. stop() records the current pair of tables, save()
 * writes the state to CONFIG_FILE, and load() plus setTableList() and continueStart() resume from
 * that pair. setTableList must run before start, because it builds the worker and supplies the
 * tables.
 */
package com.brirotec.ide.dfx.query;

import com.ibm.icu.util.Calendar;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Logger;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FKMapConfig implements Externalizable {

	private static final long serialVersionUID = 1L;
	/**
	 * Names of candidate primary tables; each is looked up by name in tableList.
	 */
	private String[] pTableNames;
	/**
	 * The primary and foreign table being processed when stop() ran; resuming skips ahead to this
	 * pair.
	 */
	private String lastPTable;
	private String lastFTable;
	/**
	 * Accumulated FKMap results over all primary tables; it is kept, not replaced, when resuming.
	 */
	private List fkMapList;
	/**
	 * Polled by both scan loops and by buildFKMap, so the worker ends after the pair it is
	 * testing.
	 */
	private transient boolean stopped;
	private transient boolean resuming;
	private transient Thread worker;
	private transient Connection conn;
	private transient DatabaseMetaData metaData;
	
	/**
	 * Loop positions shared by the worker with stop, getPercent and getInfo.
	 */
	private transient int pIndex;
	private transient int fIndex;
	
	private transient boolean finished = false;
	
	private transient List<Table> tableList;
	
  /**
   * 0 accepts a match only with no orphan rows; a value of 1 or more is a maximum orphan-row
   * count; a value between 0 and 1 is a maximum orphan fraction of the foreign table's rows.
   */
  private float threshold = 0f;//阀值
  private boolean convertNumbers = false;
	
	private static final String CONFIG_FILE = "config/fkconfig.xml";
	/**
	 * Column metadata per table, keyed by source plus ";" plus the onlyPk flag, for example
	 * "orders;true".
	 */
	private transient Map metaCache;

	/**
	 * Externalizable needs this public no-arg constructor for load(); the object still has no
	 * tableList until setTableList runs.
	 */
	public FKMapConfig() {
		initWorker();
	}

	/**
	 * Builds no worker, so setTableList must run before start (dup does this).
	 */
	public FKMapConfig(String[] pTables) {
		this.pTableNames = pTables;
	}

	/**
	 * Keeps only T_REAL tables in a new list, so a null argument leaves an empty list; it also
	 * builds a fresh worker.
	 */
	public void setTableList(List<Table> tl1){
		tableList = new ArrayList<Table>();
		if(tl1 != null){
			int size = tl1.size();
			for(int i=0; i<size; i++){
				 Table t = tl1.get(i);
				if(t.getType() == Table.T_REAL)tableList.add(t);//只取普通表
			}
		}
		initWorker();
	}
	
  public void setOptions(float f, boolean b){
    threshold = f;
    convertNumbers = b;
  }
  
	private void initWorker() {
		// A new Thread each time, because a Thread object can be started only once.
		worker = new Thread() {
			public void run() {
				try {
					pIndex = 0;
					fIndex = 0;
					finished = false;
					stopped = false;
					// Without an active, open data source the worker returns quietly, and finished
					// stays false.
					if (GV.dsActive == null || GV.dsActive.isClosed()) {
						return;
					}
					conn = (Connection) GV.dsActive.getDBSession().getSession();
					if (conn == null) {
						return;
					}
					long sTime = Calendar.getInstance().getTimeInMillis();
					metaData = conn.getMetaData();
					// On resume the earlier results are kept and new ones are appended.
					if(!resuming || fkMapList == null)fkMapList = new ArrayList();
					for (pIndex = 0; pIndex < pTableNames.length && !stopped; pIndex++) {
						//从上次中断的主表开始
						if(!resuming || pTableNames[pIndex].equals(lastPTable)) {
							List tmpList = buildFKMapList((Table)ListUtils.getListItemByName(tableList, pTableNames[pIndex]), tableList);
							if (tmpList != null) {
								fkMapList.addAll(tmpList);
							}
						}
					}
					long eTime = Calendar.getInstance().getTimeInMillis();
					// Only a run that ends without stop counts as finished; the saved progress
					// file is then deleted, since nothing is left to resume.
					finished = !stopped;
					if(finished){
						removeConfigFile();
					}
				} catch (Throwable ex) {
					GM.showException(ex);
				}
			}
		};
	}

	public boolean isFinished(){
		return finished;
	}

	/** True while the worker runs. */
	public boolean isRunning(){
		return worker.isAlive();
	}
	
	private void removeConfigFile(){
		String sfile = GM.getAbsolutePath(CONFIG_FILE);
		File f = new File(sfile);
		if(f.exists()){
			f.delete();
		}
		
	}
	
	public void start() {
		worker.start();
	}
	
	public void continueStart(){
		resuming = true;
		start();
	}

	public void stop() {
		stopped = true;
		// fIndex can equal tableList.size() after the inner loop ends, hence the clamp: with 5
		// tables an fIndex of 5 records table 4.
		lastPTable = pTableNames[pIndex];
		lastFTable = (tableList.get(Math.min(fIndex, tableList.size() - 1))).getName();
	}
	
	public List getFKMapList(){
		return fkMapList;
	}
	
	/**
	 * Clamps the shared indexes back from their end-of-loop values, then computes pairs done over
	 * all pairs. With 3 primary tables, 4 tables, pIndex 1 and fIndex 2, that is (1*4+2+1)*100/12
	 * ≈ 58.3.
	 */
	public float getPercent() {
		int tableSize = tableList.size();
		if(pIndex == pTableNames.length)pIndex--;
		if(fIndex == tableSize)fIndex--;
		float total = tableSize * pTableNames.length;
		float current = pIndex * tableSize + fIndex + 1;
		return current*100/total;
	}
	
	public String getInfo(){
		return (tableList.get(fIndex).getSource() + " -> " + pTableNames[pIndex]);
	}

	
	/**
	 * The copy refers to the same result list, and setTableList refilters the tables and gives the
	 * copy its own worker.
	 */
	public FKMapConfig dup() {
		FKMapConfig config = new FKMapConfig(pTableNames);
		config.setLastPTable(lastPTable);
		config.setLastFTable(lastFTable);
		config.setFkMapList(fkMapList);
		config.setTableList(tableList);
		return config;
	}

	/**
	 * Replaces any earlier file with this object as written by writeExternal. Transient fields
	 * such as the worker and tableList are not stored, and any failure returns false.
	 */
	public boolean save() {
		String sfile = GM.getAbsolutePath(CONFIG_FILE);
		File f = new File(sfile);
		if (f.exists() && f.isFile()) {
			f.delete();
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			return true;
		} catch (Exception ex) {
			return false;
		}
		finally{
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}




	public void deleteFile() {
		String sfile = GM.getAbsolutePath(CONFIG_FILE);
		File f = new File(sfile);
		if (f.exists() && f.isFile()) {
			f.delete();
		}
	}

	/**
	 * Returns null when the file is missing or unreadable, or on any other failure.
	 */
	public static FKMapConfig load() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			String sfile = GM.getAbsolutePath(CONFIG_FILE);
			fis = new FileInputStream(sfile);
			ois = new ObjectInputStream(fis);
			return (FKMapConfig) ois.readObject();
		} catch (Exception ex) {
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A primary table with no primary-key columns yields null and is skipped. The local fkMapList
	 * shadows the field and holds only this table's matches.
	 */
	private List buildFKMapList(Table pTable, List<Table> tl) throws Exception {
		if (pTable == null)
			return null;
		List dsList1 = getColumnStructs(pTable, metaData, true);
		if (dsList1 == null || dsList1.isEmpty()) {
			return null;
		}
		List fkMapList = new ArrayList();
		for (fIndex = 0; fIndex < tl.size() && !stopped; fIndex++) {
			 Table fTable = tl.get(fIndex);
			// Resumption restarts at lastFTable itself, so the interrupted pair is tested again.
			if (resuming) {
				//找到上次主外表的时候就暂停续做
				if (fTable.getName().equals(lastFTable)) {
					resuming = false;
				} else {
					continue;
				}
			}
			FKMap fkMap = buildFKMap(pTable, fTable, dsList1);
			if (fkMap != null) {
				fkMapList.add(fkMap);
			}
		}
		return fkMapList;

	}

	private FKMap buildFKMap(Table pTable, Table fTable, List dsList1) throws Exception {
		if(stopped)return null;
		// The loop passes every table, including the primary itself, which is rejected here.
		if (pTable == fTable) {
			return null;
		}
		List fkList = fTable.getForeignKeyList();
		if(fkList != null){
			for(int i=0; i<fkList.size(); i++){
				ForeignKey fk = (ForeignKey) fkList.get(i);
				// A foreign table that already declares a key referencing this primary table by
				// name is skipped.
				if(fk.getRefTableName().equals(pTable.getName())){//已有关联关系不需再找
					return null;
				}
			}
		}
		List dsList2 = getColumnStructs(fTable, metaData, false);
		if (dsList2 == null) {
			return null;
		}
		FKMap fkMap = matchColumns(dsList1, dsList2);
		if (fkMap == null) {
			return null;
		} else {
			fkMap.setPTable(pTable.getName());
			fkMap.setFTable(fTable.getName());
			return fkMap;
		}
	}

	private List getColumnStructs(Table t, DatabaseMetaData md, boolean onlyPk)
			throws Exception {
		// The first call only creates the map and skips the lookup. Empty results are never
		// cached, so they are queried again next time.
		if (metaCache == null) {
			metaCache = new HashMap();
		} else {
			List dsList = (List) metaCache.get(t.getSource() + ";" + onlyPk);
			if (dsList != null)
				return dsList;
		}
		List pks = null;
		if (onlyPk) {
			pks = t.getPK();
			if (pks == null || pks.size() == 0) {
				return null;
			}
		}

		String realTableName = GMGtm.getDBTableName(t.getSource());
		ResultSet rs = null;
		List dsList = new ArrayList();
		try {
			rs = md.getColumns(null, null, realTableName, null);
			while (rs.next()) {
				DataStruct ds = new DataStruct();
				ds.tableName = realTableName;
				String colName = rs.getString("COLUMN_NAME");
				// The match against the primary-key names is exact String.contains, so the case
				// must agree with the metadata.
				if (onlyPk && !pks.contains(colName))
					continue;
				ds.colName = colName;
				ds.dataType = rs.getInt("DATA_TYPE");
				ds.decimalDigits = rs.getInt("DECIMAL_DIGITS");
				ds.columnSize = rs.getInt("COLUMN_SIZE");
				ds.numPrecRadix = rs.getInt("NUM_PREC_RADIX");
				dsList.add(ds);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		if(dsList.isEmpty())return null;
		metaCache.put(t.getSource() + ";" + onlyPk, dsList);
		return dsList;
	}

	/**
	 * 从全切组合开始配对
	 * 如ABCD的配对是 ABCD,ABC,ABD,ACD,BCD,AB等，即先匹配长的
	 */
	private FKMap matchColumns(List pList, List fList) throws Exception {
		FKMap fkMap = new FKMap();
		//可配字段数
		int maxSize = Math.min(pList.size(), fList.size());
		List pDsList = new ArrayList();
		List fDsList = new ArrayList();
		int s = maxSize;
		for(; s>= 1; s--){//从全切组合开始配对
			// combineDataSturct writes into combIndex, so its length must equal the current size
			// s.
			combIndex = new int[s];
			pDsList.clear();
			fDsList.clear();
			combineDataSturct(pDsList, pList, pList.size(), s);
			combineDataSturct(fDsList, fList, fList.size(), s);
			if(pList.isEmpty() || fList.isEmpty())continue;//有可能空fList
			for(int i=0; i<pDsList.size(); i++){
				for(int j=0; j<fDsList.size(); j++){
					DataStruct[] pDs = (DataStruct[])pDsList.get(i);
					DataStruct[] fDs = (DataStruct[])fDsList.get(j);
					fDs = matchDataStructs(pDs, fDs);
					if (fDs != null) {//配上就添加
						fkMap.setFieldMap(getColNames(fDs), getColNames(pDs));
					}
				}
			}
		}
		//全部遍历完后极端情况仍然没有找到
		if(fkMap.isEmpty()){
			return null;
		}else{
			return fkMap;
		}
	}
	
	private int[] combIndex;//组合算法与存放索引的数组

	/**
	 * Fixes the last chosen index at each i from n down to m, then recurses on the first i-1
	 * items. For n=3, m=2 it yields indexes {1,2}, {0,2}, {0,1}, each ascending.
	 */
	public void combineDataSturct(List comList, List dsList, int n, int m) {
		for (int i = n; i >= m; i--) {//选取最后一个数
			combIndex[m - 1] = i - 1;//数字从0开始
			if (m > 1) {//需要挑选多个数时，进行递归
				combineDataSturct(comList, dsList, i - 1, m - 1);
			} else {//否则，将数组写入列表中
				DataStruct[] comDS = new DataStruct[combIndex.length];
				for(int c=0; c<combIndex.length; c++){
					comDS[c] = (DataStruct)dsList.get(combIndex[c]);
				}
				comList.add(comDS);
			}
		}
	}

	// 是否同一个dataStruct，返回dsList2匹配对应dsList1的次序，失败返回null
	private DataStruct[] matchDataStructs(DataStruct[] ds1, DataStruct[] ds2)throws Exception {
		if (ds1 == null || ds2 == null)
			return null;
		if (ds1.length != ds2.length)
			return null;//一一对应匹配，要求相同大小的字段组合
		// Greedy pairing: each ds1 column takes the first unused ds2 column that sameColumn
		// accepts; index[i] records which one.
		int index[] = new int[ds2.length];
		IntArrayList usedCols = new IntArrayList();
		for (int i = 0; i < ds1.length; i++) {
			boolean sameCol = false;
			for (int j = 0; j < ds2.length; j++) {
				//找到没有用过的可用列,防止重复
				if(!usedCols.containsInt(j) && sameColumn(ds1[i], ds2[j])){
					index[i] = j;
					usedCols.addInt(j);
					sameCol = true;
					break;
				}
			}
			if (!sameCol)//有一个字段匹配不到就认为此组合不成功
				return null;
		}
		StringBuffer where = new StringBuffer();
		StringBuffer fields = new StringBuffer();//加上不为空条件
		for (int i = 0; i < ds1.length; i++) {
			if(i>0){where.append(" and ");fields.append(" and ");}
			where.append(ds1[i].tableName + "." + ds1[i].colName);
			where.append(" = ");
			//自动转换类型
			where.append(castField(ds2[index[i]].tableName + "." + ds2[index[i]].colName, ds1[i].dataType, ds2[index[i]].dataType));
			fields.append(ds2[index[i]].tableName + "." + ds2[index[i]].colName + " is not null");
		}
		// Lists foreign rows whose chosen columns are all non-null but have no primary row with
		// equal values. For one pair this is: select 1 from F where F.c is not null and not
		// exists(select 1 from P where P.id = F.c).
		String sql = "select 1 from " + ds2[0].tableName + " where " + fields.toString() + " and not exists(select 1 from "
				+ ds1[0].tableName + " where " + where.toString() + ")";
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			boolean accept;
			if(threshold == 0){
			  accept = !rs.next();
			}else if(threshold >= 1){
			  accept = true;
			  int count = 0;
			  while(rs.next()){
			    count++;
			    if(count > threshold){
			      accept = false;
			      break;
			    }
			  }
			}else{
  			// Fraction mode: with threshold 0.05 and 3 orphan rows out of 100, 0.03 ≤ 0.05 and the
  			// match is accepted. A negative threshold also lands here and accepts only when no
  			// orphans exist.
  			int recordCount = 0;
  			while(rs.next()){
  				recordCount++;
  			}
  			if(recordCount>0){
  				rs.close();pst.close();
  				String TABLE_COUNT = "TABLE_COUNT";
  				Statement st = null;
  				try {
  					st = conn.createStatement();
  					rs = st.executeQuery("select count(*) as TABLE_COUNT from "+ ds2[0].tableName);
  					int tableCount = 0;
  					if(rs.next()){
  						tableCount = rs.getInt(TABLE_COUNT);
  					}
  					if(tableCount <= 0)return null;//表数据为空
  					float percent = (float)recordCount/tableCount; 
  					accept = percent <= threshold;
  				} finally {
  					if (rs != null) {
  						rs.close();
  					}
  					if (st != null) {
  						st.close();
  					}
  				}
  			}else{
  			  accept = true;
  			}
			}
			if(!accept) return null;
			// Reorders the foreign columns so ds3[i] pairs with ds1[i], so getColNames lists line
			// up position by position in setFieldMap.
			DataStruct[] ds3 = new DataStruct[ds2.length];
			for (int i = 0; i < ds2.length; i++) {
				ds3[i] = ds2[index[i]];
			}
			return ds3;
		} catch (Throwable t) {
			//可能由于to_number导致错误
			Logger.debug(t);
			return null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
		}
	}
	
	/**
	 * Only with convertNumbers, and only when a numeric primary column meets a CHAR or VARCHAR
	 * foreign column, is the foreign side wrapped in to_number.
	 */
	private String castField(String field, int dataType1, int dataType2){
		if(convertNumbers && isNumericType(dataType1) && isCharType(dataType2)){
			return ("to_number(" + field + ")");
		}else{
			return field;
		}
	}

	/**
	 * With convertNumbers, a numeric primary column matches a foreign column of any type;
	 * otherwise type, scale, size and radix must all be equal.
	 */
	private boolean sameColumn(DataStruct ds1, DataStruct ds2){
		if(convertNumbers && isNumericType(ds1.dataType)){
			return true;
		}else{
			return ((ds1.dataType == ds2.dataType) && (ds1.decimalDigits == ds2.decimalDigits) 
					&& (ds1.columnSize == ds2.columnSize) && (ds1.numPrecRadix == ds2.numPrecRadix));
		}
	}
	
	// JDBC类型码见java.sql.Types
	private boolean isNumericType(int dataType){
		// Only the five listed codes count as numeric here.
		switch(dataType){
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
				return true;
			default:
				return false;
		}
	}
	
	private boolean isCharType(int dataType){
		switch(dataType){
			case Types.CHAR:
			case Types.VARCHAR:
				return true;
			default:
				return false;
		}
	}
	
	private String[] getColNames(DataStruct[] ds) {
		if (ds == null)
			return null;
		String[] names = new String[ds.length];
		for (int i = 0; i < ds.length; i++) {
			names[i] = ds[i].colName;
		}
		return names;
	}

	/**
	 * The fields must be read in the order writeExternal writes them. Version-1 streams carry no
	 * options, so threshold and convertNumbers keep their defaults of 0 and false.
	 */
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		int ver = in.readByte();
		pTableNames = (String[]) in.readObject();
		lastPTable = (String) in.readObject();
		lastFTable = (String) in.readObject();
		fkMapList = (List) in.readObject();
		if (ver > 1) {
			threshold = in.readFloat();
			convertNumbers = in.readBoolean();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 2 adds threshold and convertNumbers after the list; readExternal checks this
		// byte before reading them.
		out.writeByte(2);//版本
		out.writeObject(pTableNames);
		out.writeObject(lastPTable);
		out.writeObject(lastFTable);
		out.writeObject(fkMapList);
		out.writeFloat(threshold);
    out.writeBoolean(convertNumbers);
	}


	public String getLastFTable() {
		return lastFTable;
	}

	public void setLastFTable(String lastFTable) {
		this.lastFTable = lastFTable;
	}

	public String getLastPTable() {
		return lastPTable;
	}

	public void setLastPTable(String lastPTable) {
		this.lastPTable = lastPTable;
	}

	public List getFkMapList() {
		return fkMapList;
	}

	public void setFkMapList(List fkMapList) {
		this.fkMapList = fkMapList;
	}

}
