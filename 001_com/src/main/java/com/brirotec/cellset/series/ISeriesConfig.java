/*
 * Base for series configurations: it holds the settings every kind shares and externalizes them.
 * Each subclass names its creator via getFactoryClassName, and subclass fields are streamed after
 * these.
 */
package com.brirotec.cellset.series;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 数据集（序列）的配置，由getFactoryClassName指定的创建器生成序列
 */
public abstract class ISeriesConfig implements Externalizable {
	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that subclasses can read and set it directly.
	 */
	protected String name;
	private String dataSourceName; // 数据源，为空时用上下文的缺省数据源
	private boolean autoConnected = true; // 数据源没有连接时是否自动连接
	private boolean upTable; // 字段名是否转成大写
	private String listenerClass; // ISeriesFactoryListener的类名

	public abstract String getFactoryClassName();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String name) { dataSourceName = name; }
	public boolean getAutoConnected() { return autoConnected; }
	public void setAutoConnected(boolean b) { autoConnected = b; }
	public boolean isUPTable() { return upTable; }
	public void setUPTable(boolean b) { upTable = b; }
	public String getListenerClass() { return listenerClass; }
	public void setListenerClass(String className) { listenerClass = className; }

	/**
	 * Writes four values in a fixed order. Subclasses call this first and append their own fields,
	 * so readExternal must read back in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(dataSourceName);
		out.writeBoolean(autoConnected);
		out.writeBoolean(upTable);
		out.writeObject(listenerClass);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		dataSourceName = (String)in.readObject();
		autoConnected = in.readBoolean();
		upTable = in.readBoolean();
		listenerClass = (String)in.readObject();
	}
}
