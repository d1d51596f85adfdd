package com.brirotec.dm.query.metadata;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.utils.JsonUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合表子结构
 */
public class AggrInfo implements IJSONObject, ICloneable, Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * 序列化与客户端json交换需要的成员
     */
    public final transient String className = AggrInfo.class.getName();

    /**
     * Only fieldName and source are serialized and exchanged as JSON; field and lmd are transient
     * and must be bound again after reading.
     */
    private String fieldName = "";//字段名
    private String source = "";//来源表名
    private transient Field field = null;//字段
    private transient LogicMetaData lmd = null;//逻辑元数据

    /**
     * 无参构造函数
     */
    public AggrInfo() {
    }

    /**
     * 构造函数并绑定逻辑元数据
     * 
     * @param lmd
     *            逻辑元数据
     */
    public AggrInfo(LogicMetaData lmd) {
        this.lmd = lmd;
    }

    /**
     * 获取字段名
     * 
     * @return String 字段名
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * 设置字段名
     * 
     * @param fn
     *            字段名
     */
    public void setFieldName(String fn) {
        this.fieldName = fn;
    }

    /**
     * 获取来源表名
     * 
     * @return String 来源表名
     */
    public String getSource() {
        return source;
    }

    /**
     * 设置来源表名
     * 
     * @param src
     *            来源表名
     */
    public void setSource(String src) {
        this.source = src;
    }

    /**
     * 获取字段对象
     * 
     * @return Field 字段对象
     */
    public Field getField() {
        return field;
    }

    /**
     * 设置字段对象 注意：一般情况下禁止设置
     * 
     * @param f
     *            字段对象
     */
    void setField(Field f) {
        this.field = f;
    }

    /**
     * 判断是否为主键
     * 
     * @return true：是主键；false：不是主键
     */
    public boolean isPKField() {
        // Requires field to have been set through setField first; with the default null this
        // throws NullPointerException.
        return field.isPrimary();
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
    }

    /**
     * 深层克隆
     * 
     * @return 克隆后的新对象
     */
    public Object deepClone() {
        // The clone shares the same lmd but does not carry field, so isPKField on the clone fails
        // until setField is called.
        AggrInfo ai = new AggrInfo(this.lmd);
        ai.setFieldName(this.fieldName);
        ai.setSource(this.source);
        return ai;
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
        // Discards the version byte written as 1 by writeExternal; the read order must match the
        // write order exactly.
        in.readByte();
        this.fieldName = (String) in.readObject();
        this.source = (String) in.readObject();
    }

    /**
     * 写外部数据
     * 
     * @param out
     *            输出流
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Leading version byte, read back and discarded by readExternal.
        out.writeByte(1);
        out.writeObject(fieldName);
        out.writeObject(source);
    }

    /**
     * 从json格式的字串设定参数
     * 
     * @param json
     *            json格式的字串
     */
    public void setParamsFromJson(String json) {
        if (!StringUtils.isValidString(json)) {
            // Both an invalid string and a parse failure surface as RQException.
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
     * 从json对象设定参数 注意：不设定className
     * 
     * @param jo
     *            json对象
     */
    public void setParamsFromJson(JSONObject jo) {
        // A null object leaves all fields unchanged.
        if (jo == null)
            return;
        // className is not read back, even though toJsonString writes it.
        this.fieldName = JsonUtils.getString(jo, "fieldName");
        this.source = JsonUtils.getString(jo, "source");
    }

    /**
     * 转换为json格式的字串
     * 
     * @return json格式的字串
     * @throws JSONException
     */
    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("className", className);
        jo.put("fieldName", this.fieldName);
        jo.put("source", this.source);
        return jo.toString();
    }
}
