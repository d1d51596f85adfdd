/*
 * Plain settings of one join, saved through ExportConfig.json. ExportDefine builds its tree from
 * srcName links to other relations' display names and matches srcFields to destFields position by
 * position.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;

import java.util.ArrayList;

/**
 * 关联：目标数据源destName以实例名dispName接到实例srcName上，srcFields与destFields按位置对应。
 * 第一个关联没有srcName，它的目标是根表。joinType 1为内连接，0为左连接。
 */
public class Relation implements IJSONObject, org.json.JSONString {
	String srcName;
	String destName;
	String dispName;
	/**
	 * The two field lists must be equal in length and order; for example, [id] with [custId].
	 */
	ArrayList<String> srcFields;
	ArrayList<String> destFields;
	/**
	 * These defaults hold whenever the JSON leaves a field out, since fromJSON sets only the
	 * fields it finds.
	 */
	int joinType = 1;
	boolean expand = true;
	boolean srcExpand = true;
	/**
	 * When true, the join keeps only the first dest record per key.
	 */
	boolean autoAdjustDestKey = false;

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	/** Without its own display name the instance is shown under the source's name. */
	public String getDispName() {
		return dispName == null ? destName : dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public ArrayList<String> getSrcFields() {
		return srcFields;
	}

	public void setSrcFields(ArrayList<String> srcFields) {
		this.srcFields = srcFields;
	}

	public ArrayList<String> getDestFields() {
		return destFields;
	}

	public void setDestFields(ArrayList<String> destFields) {
		this.destFields = destFields;
	}

	public int getJoinType() {
		return joinType;
	}

	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isSrcExpand() {
		return srcExpand;
	}

	public void setSrcExpand(boolean srcExpand) {
		this.srcExpand = srcExpand;
	}

	public boolean isAutoAdjustDestKey() {
		return autoAdjustDestKey;
	}

	public void setAutoAdjustDestKey(boolean autoAdjustDestKey) {
		this.autoAdjustDestKey = autoAdjustDestKey;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
