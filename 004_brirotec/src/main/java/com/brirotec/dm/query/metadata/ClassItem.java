/*
 * Represents a named category holding a list of TableItem children and a list of plain string
 * names. Callers can look children up by position or by case-insensitive name, or get their names
 * as a freshly built list. Both lists may be null, and deepClone, the object streams and JSON all
 * keep the difference between null and present. Parsing from JSON builds new lists and replaces
 * the old ones only for keys that are present.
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
 * 分类树结构类定义
 */
public class ClassItem implements IJSONObject, ICloneable,Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * 序列化与客户端json交换需要的成员
     */
    public final transient String className = ClassItem.class.getName();

    private String name = "";//分类名称
    private List<TableItem> tableItemList = null;//分类表列表
    private List<String> dimItemNameList = null;//分类虚字段列表
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * 获取表子项名称列表
     * 
     * @return 表子项名称列表
     */
    public List<String> getTableItemNameList() {
        // Returns null rather than an empty list when no table items are set. Otherwise a new list
        // is built on each call, so changes to it do not affect the items, and a null entry in
        // tableItemList would fail on getName.
        if (tableItemList==null)
            return null;
        else {
            List<String> nameList = new ArrayList<String>();
            int size = tableItemList.size();
            for (int i=0; i<size; i++){
                nameList.add(tableItemList.get(i).getName());
            }
            return nameList;
        }
    }
    
    public List<TableItem> getTableItemList() {
        return tableItemList;
    }

    public void setTableItemList(List<TableItem> tableItemList) {
        this.tableItemList = tableItemList;
    }

    public TableItem getTableItem(int index) {
        if (tableItemList==null)
            return null;
        // Index checking is left to List.get, so an out-of-range index throws
        // IndexOutOfBoundsException.
        return tableItemList.get(index);
    }

    public TableItem getTableItem(String tableItemName) {
        // A null name or a null list both give null rather than an exception.
        if (tableItemList==null || tableItemName==null)
            return null;
        int iCount = tableItemList.size();
        for (int i = 0; i < iCount; i++) {
            TableItem item = tableItemList.get(i);
            if (item == null)
                continue;
            // Matching ignores case, skips null entries and returns the first hit. For example,
            // "orders" finds an item named "ORDERS" and stops there even if a later item has the
            // same name.
            if (tableItemName.equalsIgnoreCase(item.getName())) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * 获取特殊字段名字列表
     * 
     * @return 特殊字段名字列表
     */
    public List<String> getDimItemNameList() {
        return dimItemNameList;
    }

    public void setDimItemNameList(List<String> dimItemNameList) {
        this.dimItemNameList = dimItemNameList;
    }

    public Object deepClone() {
        ClassItem ci = new ClassItem();
        ci.setName(name);
        // Null entries are kept as null so positions in the cloned list line up with the source; a
        // null list stays null in the clone.
        if(this.tableItemList!=null){
            List<TableItem> tableItemList = new ArrayList<TableItem>();
            for(TableItem item : this.tableItemList){
                if(item!=null)
                    tableItemList.add((TableItem)item.deepClone());
                else
                    tableItemList.add(null);
            }
            ci.setTableItemList(tableItemList);
        }
        
        if(this.dimItemNameList != null){
            List<String> dimItemNameList = new ArrayList<String>();
            // Copying the strings into a new list is enough for a deep copy because String is
            // immutable.
            dimItemNameList.addAll(this.dimItemNameList);
            ci.setDimItemNameList(dimItemNameList);
        }
        return ci;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version byte is read and ignored, and the three fields must be read in the same
        // order writeExternal writes them.
        in.readByte();
        name = (String)in.readObject();
        tableItemList = (List<TableItem>)in.readObject();
        dimItemNameList = (List<String>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);
        out.writeObject(name);
        out.writeObject(tableItemList);
        out.writeObject(dimItemNameList);
    }

    public void setParamsFromJson(JSONObject jo) {
        if (jo == null) return;
        this.name = JsonUtils.getString(jo, "name");
        try{
            JSONArray ja = jo.getJSONArray("tableItemList");      
            if (ja!=null){
                // A new list replaces the old one rather than clearing it, so lists obtained
                // earlier from getTableItemList keep their previous contents. A missing key makes
                // getJSONArray throw JSONException, which leaves the current list as it was.
                tableItemList = new ArrayList<TableItem>();
                for(int i=0; i<ja.length(); i++){
                    TableItem item = new TableItem();
                    item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
                    tableItemList.add(item);
                }
            }
        }catch (JSONException ex){
            // 缺少该项时忽略
        }catch(Exception ex){
            throw new RQException(ex.getMessage(), ex);
        }
        
        // The second key is parsed in its own try block, so a missing tableItemList does not stop
        // dimItemNameList from being read.
        try{
            JSONArray ja = jo.getJSONArray("dimItemNameList");      
            if (ja!=null){
                dimItemNameList = new ArrayList<String>();
                for(int i=0; i<ja.length(); i++){
                    dimItemNameList.add(ja.getString(i));
                }
            }
        }catch (JSONException ex){
            // 缺少该项时忽略
        }catch(Exception ex){
            throw new RQException(ex.getMessage(), ex);
        }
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

    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("className", className);
        jo.put("name", this.name);
        JsonUtils.setList(jo, "tableItemList", this.tableItemList);
        JsonUtils.setList(jo, "dimItemNameList", this.dimItemNameList);
        return jo.toString();
    }
}
