/*
 * Holds the settings of one chart laid over a cell set: its pixel box, the source cell names for
 * category, series and value, a chart type code, title, output image format, line thickness,
 * optional axis colour overrides and four display flags. serialize writes every field in a fixed
 * order, and fillRecord reads them back in exactly that order, so the two must always change
 * together. writeExternal, readExternal and deepClone all go through this one byte record.
 */
package com.brirotec.cellset.graph;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 格子集上的统计图：位置大小，分类、系列、值所在的源格，图形类型及显示属性
 */
public class GraphProperty implements ICloneable, Externalizable, IRecord {
	private static final long serialVersionUID = 1L;

	/**
	 * Chart type codes. StatisticGraph.drawGraph maps each one to a drawer, and any other value is
	 * drawn as a plain column chart.
	 */
	public static final byte TYPE_COL = 1;
	public static final byte TYPE_COL3D = 2;
	public static final byte TYPE_COL3DOBJ = 3;
	public static final byte TYPE_LINE = 4;
	public static final byte TYPE_DOT = 5;
	public static final byte TYPE_PIE3DOBJ = 6;

	/**
	 * Output formats read by StatisticGraph.calcImage, which tests the literals 1, 2 and 5 and
	 * writes PNG for every other value.
	 */
	public static final byte IMAGE_JPG = 1;
	public static final byte IMAGE_GIF = 2;
	public static final byte IMAGE_PNG = 3;
	public static final byte IMAGE_SVG = 5;

	/**
	 * The chart defaults to 400×300 pixels at position 0,0.
	 */
	private int x, y, w = 400, h = 300;
	private String category, series, value; // 源格名，如A2
	private byte type = TYPE_COL;
	private String title;
	private byte imageFormat = IMAGE_PNG;
	private int lineThick = 1;
	private int []axisColors; // 坐标轴等的颜色，见ExtGraphProperty.getAxisColor
	private boolean raisedBorder, ignoreNull, gradientColor, cutPie;

	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public int getW() { return w; }
	public void setW(int w) { this.w = w; }
	public int getH() { return h; }
	public void setH(int h) { this.h = h; }

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String getCategory() { return category; }
	public void setCategory(String cell) { category = cell; }
	public String getSeries() { return series; }
	public void setSeries(String cell) { series = cell; }
	public String getValue() { return value; }
	public void setValue(String cell) { value = cell; }
	public byte getType() { return type; }
	public void setType(byte type) { this.type = type; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public byte getImageFormat() { return imageFormat; }
	public void setImageFormat(byte format) { imageFormat = format; }
	public int getLineThick() { return lineThick; }
	public void setLineThick(int thick) { lineThick = thick; }
	public int[] getAxisColors() { return axisColors; }
	public void setAxisColors(int []colors) { axisColors = colors; }
	public boolean isRaisedBorder() { return raisedBorder; }
	public void setRaisedBorder(boolean b) { raisedBorder = b; }
	public boolean isIgnoreNull() { return ignoreNull; }
	public void setIgnoreNull(boolean b) { ignoreNull = b; }
	public boolean isGradientColor() { return gradientColor; }
	public void setGradientColor(boolean b) { gradientColor = b; }
	public boolean isCutPie() { return cutPie; }
	public void setCutPie(boolean b) { cutPie = b; }

	/**
	 * The copy is built by round-tripping through serialize and fillRecord, and fillRecord
	 * allocates a fresh axisColors array, so the copy never shares that array with this object.
	 * Any IOException is rethrown wrapped in a RuntimeException.
	 */
	public Object deepClone() {
		GraphProperty gp = new GraphProperty();
		try {
			gp.fillRecord(serialize());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return gp;
	}

	/**
	 * The stream holds a single byte[] object, so its layout is exactly what serialize produces.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(serialize());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fillRecord((byte[])in.readObject());
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(w);
		out.writeInt(h);
		out.writeString(category);
		out.writeString(series);
		out.writeString(value);
		out.writeByte(type);
		out.writeString(title);
		out.writeByte(imageFormat);
		out.writeInt(lineThick);
		// A count of -1 marks a null array, so fillRecord can tell null from empty. An empty array
		// writes 0 and reads back as an empty array.
		int n = axisColors == null ? -1 : axisColors.length;
		out.writeInt(n);
		for (int i = 0; i < n; ++i) {
			out.writeInt(axisColors[i]);
		}
		out.writeBoolean(raisedBorder);
		out.writeBoolean(ignoreNull);
		out.writeBoolean(gradientColor);
		out.writeBoolean(cutPie);
		return out.toByteArray();
	}

	/**
	 * Fields must be read in exactly the order serialize writes them; any mismatch shifts every
	 * value after it.
	 */
	public void fillRecord(byte []buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		x = in.readInt();
		y = in.readInt();
		w = in.readInt();
		h = in.readInt();
		category = in.readString();
		series = in.readString();
		value = in.readString();
		type = in.readByte();
		title = in.readString();
		imageFormat = in.readByte();
		lineThick = in.readInt();
		int n = in.readInt();
		// A negative count restores null, and the loop below then runs zero times.
		axisColors = n < 0 ? null : new int[n];
		for (int i = 0; i < n; ++i) {
			axisColors[i] = in.readInt();
		}
		raisedBorder = in.readBoolean();
		ignoreNull = in.readBoolean();
		gradientColor = in.readBoolean();
		cutPie = in.readBoolean();
	}
}
