/*
 * Holds a base table's name and a list of AggrInfo entries, plus transient runtime links: the
 * bound LogicMetaData, a resolved Table and a prepared flag. Only the name and the list travel
 * through deepClone, object streams and JSON. After deserialization the table, flag and metadata
 * are left at their defaults. The metadata binding reaches the entries in two ways: entries parsed
 * from JSON are constructed with the current lmd, and setLogicMetaData pushes a new binding to
 * every non-null entry already in the list.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.utils.JsonUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基表信息
 */
public class BaseTable implements IJSONObject, ICloneable, Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * 序列化与客户端json交换需要的成员
     */
    public final transient String className = BaseTable.class.getName();

    private String tableName = "";//基表表名
    /**
     * Starts as an empty list rather than null, so a freshly built object can be parsed into or
     * iterated without a null check.
     */
    private List<AggrInfo> aiList = new ArrayList<AggrInfo>();//聚合列表
    private transient Table table = null;//表对象
    private transient LogicMetaData lmd = null;//逻辑元数据
    /**
     * Set only through setPrepared and never cleared; being transient, it reads back false after
     * deserialization.
     */
    private transient boolean isPrepared = false;//是否已初始化标记

    /**
     * 无参构造函数
     */
    public BaseTable() {
    }

    /**
     * 构造函数并绑定逻辑元数据
     * 
     * @param lmd
     *            逻辑元数据
     */
    public BaseTable(LogicMetaData lmd) {
        this.lmd = lmd;
    }

    /**
     * 获取基表表名
     * 
     * @return String 基表表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 设置基表表名
     * 
     * @param bn
     *            基表表名
     */
    public void setTableName(String bn) {
        this.tableName = bn;
    }

    /**
     * 获取聚合信息列表
     * 
     * @return List<AggrInfo> 聚合信息列表
     */
    public List<AggrInfo> getAggrInfoList() {
        return aiList;
    }

    /**
     * 设置聚合信息列表
     * 
     * @param ail
     *            聚合信息列表
     */
    public void setAggrInfoList(List<AggrInfo> ail) {
        this.aiList = ail;
    }

    /**
     * 判断对象是否已初始化
     * 
     * @return true：已初始化；false：未初始化
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * 设置为已初始化
     */
    void setPrepared() {
        this.isPrepared = true;
    }

    /**
     * 获取表对象
     * 
     * @return {@link Table}
     */
    public Table getTable() {
        return table;
    }

    /**
     * 设置表对象 注意：一般不要使用
     * 
     * @param t
     *            表对象
     */
    void setTable(Table t) {
        this.table = t;
    }

    /**
     * 获取逻辑元数据
     * 
     * @return LogicMetaData 逻辑元数据
     */
    public LogicMetaData getLogicMetaData() {
        return lmd;
    }

    /**
     * 设置逻辑元数据 注意：没有特殊需要请不要使用 通常情况下，构造函数直接传入
     * 
     * @param lmd
     *            逻辑元数据
     */
    void setLogicMetaData(LogicMetaData lmd) {
        this.lmd = lmd;
        // Rebinding here keeps each AggrInfo's metadata in step with its owner. Entries added
        // later through getAggrInfoList or setAggrInfoList are not rebound automatically.
        for (AggrInfo ai : aiList) {
            if (ai != null) {
                ai.setLogicMetaData(lmd);
            }
        }
    }

    /**
     * 深层克隆
     * 
     * @return 克隆后的新对象
     */
    public Object deepClone() {
        // The clone shares the same LogicMetaData reference but not the Table or the prepared
        // flag, which start at null and false.
        BaseTable bt = new BaseTable(lmd);
        bt.setTableName(tableName);

        // When aiList is null the clone keeps its own initial empty list, so cloning a table with
        // a null list yields an empty one rather than null. Otherwise each entry is cloned, which
        // assumes no entry is null.
        if (this.aiList != null) {
            List<AggrInfo> aiList = new ArrayList<AggrInfo>();
            int sz = this.aiList.size();
            for (int i = 0; i < sz; i++) {
                aiList.add((AggrInfo) this.aiList.get(i).deepClone());
            }
            bt.setAggrInfoList(aiList);
            return bt;
        }
        return bt;
    }

    /**
     * 读外部数据
     * 
     * @param in
     *            输入流
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        this.tableName = (String) in.readObject();
        // The list is replaced by whatever was serialized, so the restored AggrInfo entries carry
        // no LogicMetaData until setLogicMetaData is called.
        this.aiList = (List<AggrInfo>) in.readObject();
    }

    /**
     * 写外部数据
     * 
     * @param out
     *            输出流
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);
        out.writeObject(this.tableName);
        out.writeObject(this.aiList);
    }

    /**
     * 转换为json格式的字串
     * 
     * @return json格式的字串
     * @throws JSONException
     */
    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("className", this.className);
        jo.put("tableName", this.tableName);
        JsonUtils.setList(jo, "aiList", this.aiList);
        return jo.toString();
    }

    /**
     * 从json格式的字串设定参数
     * 
     * @param json
     *            json格式的字串
     */
    public void setParamsFromJson(String json) {
        if (!StringUtils.isValidString(json)) {
            throw new RQException("无效的json串:" + json);
        }
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (JSONException ex) {
            throw new RQException("无效的json串:" + json, ex);
        }
        setParamsFromJson(jo);
    }

    /**
     * 从json对象设定参数
     * 
     * @param jo
     *            json对象
     */
    public void setParamsFromJson(JSONObject jo) {
        if (jo == null)
            return;
        // getJSONArray throws JSONException when the key is absent, which is caught below, so a
        // missing aiList leaves the current list unchanged.
        this.tableName = JsonUtils.getString(jo, "tableName");
        try {
            JSONArray ja = jo.getJSONArray("aiList");
            if (ja != null) {
                // The existing list instance is cleared and refilled in place, so a list handed in
                // through setAggrInfoList or obtained from getAggrInfoList sees the new contents.
                // For example, two array elements yield two new AggrInfo entries bound to this
                // object's lmd.
                aiList.clear();
                for (int i = 0; i < ja.length(); i++) {
                    AggrInfo ai = new AggrInfo(lmd);
                    ai.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
                    aiList.add(ai);
                }
            }
        } catch (JSONException ex) {
            // 缺少该项时忽略
        } catch (Exception ex) {
            // Any other failure is rethrown wrapped in RQException, and entries already added
            // before the failure remain in the list.
            throw new RQException(ex.getMessage(), ex);
        }
    }
}
