/*
 * Builds drawable data from a GraphProperty and its value records: categories and series names in
 * first-seen order, with each category's values keyed by series. It also answers axis colours and
 * display flags by reading the wrapped GraphProperty.
 */
package com.brirotec.cellset.graph.draw;

import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 统计图属性及按分类整理好的数据
 */
public class ExtGraphProperty {
	// 坐标轴颜色的缺省值：0饼图边线，1坐标轴，2网格，3背景，4图例边框，5柱形边框，6立体面
	private static final int []AXIS_COLORS = {0x404040, 0x000000, 0xc0c0c0, 0xffffff, 0x808080, 0x404040, 0x808080};

	private GraphProperty gp;
	public ArrayList<ExtGraphCategory> categories = new ArrayList<ExtGraphCategory>();
	private ArrayList<String> serNames = new ArrayList<String>();

	/**
	 * @param values 字段依次为分类、系列、值的记录，系列为空时只有一个系列
	 */
	public ExtGraphProperty(GraphProperty gp, Sequence values) {
		this.gp = gp;
		// The LinkedHashMap keeps categories in order of first appearance and uses equals on the
		// raw field value, so records with equal category values merge into one category.
		LinkedHashMap<Object, ExtGraphCategory> cats = new LinkedHashMap<Object, ExtGraphCategory>();
		int len = values == null ? 0 : values.length();
		// Members are fetched from 1 to length, so a Sequence is indexed from 1 here.
		for (int i = 1; i <= len; ++i) {
			Record r = (Record)values.getMem(i);
			Object cat = r.getFieldValue(0);
			ExtGraphCategory ec = cats.get(cat);
			if (ec == null) {
				ec = new ExtGraphCategory(cat);
				cats.put(cat, ec);
			}

			Object ser = r.getFieldValue(1);
			// A null series becomes the empty name, so data without a series column forms a single
			// series.
			String serName = ser == null ? "" : ser.toString();
			if (!serNames.contains(serName)) {
				serNames.add(serName);
			}
			Object val = r.getFieldValue(2);
			// Non-numeric values are stored as null; they then draw as 0 and are skipped when the
			// tick range is computed.
			ec.addSery(new ExtGraphSery(serName, val instanceof Number ? (Number)val : null));
		}

		categories.addAll(cats.values());
	}

	// 各系列名，按出现的顺序
	public ArrayList<String> serNames() {
		return serNames;
	}

	public GraphProperty getGraphProperty() {
		return gp;
	}

	public Color getAxisColor(int index) {
		int []colors = gp.getAxisColors();
		// The override is used only when the array is long enough. For example, a three-element
		// array customises indices 0–2 and leaves 3–6 at the defaults; index must be 0..6.
		return new Color(colors != null && index < colors.length ? colors[index] : AXIS_COLORS[index]);
	}

	public boolean isRaisedBorder() { return gp.isRaisedBorder(); }
	public boolean isIgnoreNull() { return gp.isIgnoreNull(); }
	public boolean isGradientColor() { return gp.isGradientColor(); }
	public boolean isCutPie() { return gp.isCutPie(); }
	public byte getImageFormat() { return gp.getImageFormat(); }
}
