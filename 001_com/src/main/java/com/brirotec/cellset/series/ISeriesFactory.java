package com.brirotec.cellset.series;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * 序列创建器，配置不是本创建器的类型时返回null
 */
public interface ISeriesFactory {
	/**
	 * @param bTrueCreate 为false时只生成结构，不取数据
	 */
	Sequence create(Context ctx, ISeriesConfig config, boolean bTrueCreate);
}
