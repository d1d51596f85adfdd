/*
 * Fixed palette of series colours, used in turn by series number.
 */
package com.brirotec.chart;

import java.awt.Color;

/**
 * 图形参数：系列的缺省颜色，按序号循环取用
 */
public class Para {
	static final Color[] DEF_COLORS = { new Color(255, 204, 153), new Color(204, 255, 204), new Color(204, 229, 255),
			new Color(255, 255, 153), new Color(229, 204, 255), new Color(255, 204, 229), new Color(204, 255, 255),
			new Color(224, 224, 224) };

	/** The default colour of series index (from 1). */
	public static Color defColorValue(int index) {
		// Indexes from 1 wrap round the eight colours: index 9 gives (9-1) % 8 = 0, the first
		// colour again. index must be at least 1.
		return DEF_COLORS[(index - 1) % DEF_COLORS.length];
	}
}
