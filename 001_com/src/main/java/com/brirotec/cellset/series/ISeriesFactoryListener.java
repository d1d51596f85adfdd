/*
 * Callbacks around series creation: one receives the configuration before the sequence is created,
 * the other receives it again with the resulting sequence.
 */
package com.brirotec.cellset.series;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * 序列创建的监听器，由配置中的类名创建，需有无参构造函数
 */
public interface ISeriesFactoryListener {
	void beforeCreate(Context ctx, ISeriesConfig config);

	void afterCreate(Context ctx, ISeriesConfig config, Sequence result);
}
