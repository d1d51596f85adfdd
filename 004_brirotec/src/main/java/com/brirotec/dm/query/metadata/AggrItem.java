/*
 * Describes one aggregation applied to a field: an integer mode taken from the SUM to DCOUNT
 * constants, the field name and an alias. deepClone copies the object, and the Externalizable pair
 * writes it to and reads it from an object stream. toJsonString and the two setParamsFromJson
 * overloads exchange it as JSON, carrying the same three values under the keys name, mode and
 * alias. The string overload parses the text and then hands the resulting object to the JSONObject
 * overload.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合项，包含聚合方式、字段名和别名
 */
public class AggrItem implements IJSONObject, ICloneable, Externalizable {
    /**
     * Externalizable deserialization creates instances through the implicit public no-argument
     * constructor, so field initializers, including the transient className, run again on every
     * read.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 序列化与客户端json交换需要的成员
     */
    public final transient String className = AggrItem.class.getName();

    /**
     * 聚合方式：总和
     */
    public static final int SUM = 0;
    /**
     * 聚合方式：平均
     */
    public static final int AVG = 1;
    /**
     * 聚合方式：最大
     */
    public static final int MAX = 2;
    /**
     * 聚合方式：最小
     */
    public static final int MIN = 3;
    /**
     * 聚合方式：计数
     */
    public static final int COUNT = 4;
    /**
     * 聚合方式：去重计数
     */
    public static final int DCOUNT = 5;

    /**
     * Defaults to SUM (0); setMode and the JSON reader accept any int, so values outside 0 to 5
     * are stored unchanged.
     */
    private int mode = SUM;//聚合方式
    private String name = "";//字段名
    private String alias = "";//别名

    /**
     * 获取聚合方式
     * 
     * @return int 聚合方式
     */
    public int getMode() {
        return mode;
    }

    /**
     * 设置聚合方式
     * 
     * @param mode
     *            聚合方式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 获取字段名
     * 
     * @return String 字段名
     */
    public String getName() {
        return name;
    }

    /**
     * 设置字段名
     * 
     * @param name
     *            字段名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取别名
     * 
     * @return String 别名字符串
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 设置别名
     * 
     * @param alias
     *            别名字符串
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * 深层克隆
     * 
     * @return 克隆后的新对象
     */
    public Object deepClone() {
        // All three fields are immutable values (an int and two Strings), so copying them gives a
        // fully independent object.
        AggrItem ai = new AggrItem();
        ai.setMode(this.mode);
        ai.setName(this.name);
        ai.setAlias(this.alias);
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
        // The leading byte written by writeExternal is consumed here but not checked. The fields
        // are then read in exactly the order they were written, so any change to one method must
        // be mirrored in the other.
        in.readByte();
        this.mode = in.readInt();
        this.name = (String) in.readObject();
        this.alias = (String) in.readObject();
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
        out.writeInt(mode);
        out.writeObject(this.name);
        out.writeObject(this.alias);
    }

    /**
     * 从json格式的字串设定参数
     * 
     * @param json
     *            json格式的字串
     */
    public void setParamsFromJson(String json) {
        // Rejected input and malformed JSON both surface as RQException carrying the offending
        // text, never as JSONException.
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
        // A null object leaves all fields untouched; the className key written by toJsonString is
        // not read back.
        if (jo == null)
            return;
        this.name = JsonUtils.getString(jo, "name");
        this.mode = JsonUtils.getInt(jo, "mode");
        this.alias = JsonUtils.getString(jo, "alias");
    }

    /**
     * 转换为json格式的字串
     * 
     * @return json格式的字串
     * @throws JSONException
     */
    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        // For example, mode COUNT, name "id" and alias "cnt" produce an object with className,
        // name "id", mode 4 and alias "cnt".
        jo.put("className", className);
        jo.put("name", this.name);
        jo.put("mode", this.mode);
        jo.put("alias", this.alias);
        return jo.toString();
    }
}
