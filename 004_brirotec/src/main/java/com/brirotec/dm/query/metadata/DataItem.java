/*
 * Describes one output field: its name, owning object name, display format, alias, an optional
 * array of fake values for masked fields and an optional list of AggrItem aggregations. The fields
 * are public and are also reachable through getters and setters. deepClone, the Externalizable
 * pair and the JSON methods each carry all six values, and the array and the list may be null.
 * JSON parsing sets the four strings directly, then reads the array and the list in separate
 * blocks, so a missing key for one does not affect the other.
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
 * 表字段定义
 */
public class DataItem implements IJSONObject,ICloneable,Externalizable  {
    private static final long serialVersionUID = 1L;
    /**
     * 序列化与客户端json交换需要的成员
     */
    public final transient String className = DataItem.class.getName();
    
    /**
     * Being public, these fields can be changed without the setters; deepClone and the stream and
     * JSON methods read the fields directly.
     */
    public String name = "";//字段名称
    public String objectName = "";//所属表对象名称
    public String format = "";//显示格式     
    public String alias = "";//别名
    public String[] fakeValues = null;//脱敏字段的伪值
    
    /**
     * 聚合列表
     */
    public List<AggrItem> aggrItemList = null;        
    
    /**
     * 获取字段名字
     * 
     * @return 字段名字符串
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取所属表对象名字
     * 
     * @return 所属表对象名字符串
     */
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String on) {
        objectName = on;
    }
    
    /**
     * 获取显示格式
     * 
     * @return 显示格式字符串
     */
    public String getFormat() {
        return format;
    }
    
    public void setFormat(String fmt) {
        format = fmt;
    }   
    
    /**
     * 获取别名
     * 
     * @return 别名字符串
     */
    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    /**
     * 获取聚合列表
     * 
     * @return 聚合列表
     */
    public List<AggrItem> getAggrItemList() {
        return aggrItemList;
    }
    
    /**
     * 设定聚合列表
     * 
     * @param list
     *            聚合列表
     */
    public void setAggrItemList(List<AggrItem> list) {
        this.aggrItemList = list;
    }
    
    /**
     * 获取脱敏字段的伪值
     * 
     * @return 脱敏字段的伪值列表
     */
    public String[] getFakeValues() {
        return fakeValues;
    }
    
    /**
     * 设置脱敏字段的伪值
     * 
     * @param fakeValues
     *            脱敏字段的伪值列表
     */
    public void setFakeValues(String[] fakeValues) {
        this.fakeValues = fakeValues;
    }    
    
    public Object deepClone() {
        DataItem di = new DataItem();
        di.setName(name);
        di.setObjectName(objectName);
        di.setFormat(format);
        di.setAlias(alias);
        // The fakeValues array is assigned, not copied, so the clone and the original share one
        // array, and element changes made through either show in both.
        di.setFakeValues(fakeValues);
        // Aggregation items are cloned one by one with null entries kept in place; a null list
        // stays null in the clone.
        if(this.aggrItemList !=null ){
            List<AggrItem> aggrItemList = new ArrayList<AggrItem>();
            for(AggrItem item : this.aggrItemList){
                if(item!=null)
                    aggrItemList.add((AggrItem)item.deepClone());
                else
                    aggrItemList.add(null);                
            }
            di.setAggrItemList(aggrItemList);
        }
        return di;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version byte is consumed without checking. The six reads must match the order of the
        // six writes in writeExternal, including the String array and the list.
        in.readByte();        
        name = (String)in.readObject();
        objectName = (String)in.readObject();
        format = (String)in.readObject();
        alias = (String)in.readObject();
        fakeValues = (String[])in.readObject();
        aggrItemList = (List<AggrItem>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);
        out.writeObject(name);
        out.writeObject(objectName);
        out.writeObject(format);
        out.writeObject(alias);
        out.writeObject(fakeValues);
        out.writeObject(aggrItemList);
    }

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
     * 根据json对象设置参数
     * 
     * @param jo json对象
    */
    public void setParamsFromJson(JSONObject jo) {
        if (jo == null) return;
        this.name = JsonUtils.getString(jo, "name");
        this.objectName = JsonUtils.getString(jo, "objectName");
        this.format = JsonUtils.getString(jo, "format");
        this.alias = JsonUtils.getString(jo, "alias");
        try{
            // getJSONArray throws JSONException when fakeValues is absent, and that exception is
            // swallowed below, so a previous array stays in place.
            JSONArray ja = jo.getJSONArray("fakeValues");     
            if (ja!=null){
                int size = ja.length();
                // The array is sized from the JSON array; for example ["***","N/A"] yields a
                // String[2] holding those two values in order.
                fakeValues = new String[size];
                for(int i=0; i<size; i++){
                    fakeValues[i] = ja.getString(i);
                }
            }
        }catch (JSONException ex){
            // 缺少该项时忽略
        }catch(Exception ex){
            throw new RQException(ex.getMessage(), ex);
        }       
    
        try{
            JSONArray ja = jo.getJSONArray("aggrItemList");      
            if (ja!=null){
                // A fresh list replaces any previous one, and each element becomes a new AggrItem
                // filled by that class's own JSON reader.
                aggrItemList = new ArrayList<AggrItem>();
                for(int i=0; i<ja.length(); i++){
                    AggrItem item = new AggrItem();
                    item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
                    aggrItemList.add(item);
                }
            }
        }catch (JSONException ex){
            // 缺少该项时忽略
        }catch(Exception ex){
            // Exceptions other than JSONException are wrapped in RQException, leaving aggrItemList
            // as the partially filled new list.
            throw new RQException(ex.getMessage(), ex);
        }
    }
    
    /**
     * 生成json字串
     * 
     * @return json字串
     */
    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("className", className);
        jo.put("name", this.name);
        jo.put("objectName", this.objectName);
        jo.put("format", this.format);
        jo.put("alias", this.alias);
        // The array and the list go through JsonUtils helpers rather than plain put, pairing with
        // the JSONArray reads in setParamsFromJson.
        JsonUtils.setStringArray(jo, "fakeValues", this.fakeValues);
        JsonUtils.setList(jo, "aggrItemList", this.aggrItemList);
        return jo.toString();
    }
}
