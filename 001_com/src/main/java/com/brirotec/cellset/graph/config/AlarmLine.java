/*
 * Plain serializable holder whose defaults are line type 1, thickness 1 and red as a packed RGB
 * int.
 */
package com.brirotec.cellset.graph.config;

import java.io.Serializable;

/** An alarm line of a graph: name, alarm value (a number or expression text), line type (LineTypeBox codes), colour,
 * thickness. */
public class AlarmLine implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name, alarmValue;
	private byte lineType = 1, lineThick = 1;
	/**
	 * getRGB includes an opaque alpha byte, so the stored value for red is 0xffff0000.
	 */
	private int color = java.awt.Color.red.getRGB();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAlarmValue() { return alarmValue; }
	public void setAlarmValue(String value) { alarmValue = value; }
	public byte getLineType() { return lineType; }
	public void setLineType(byte type) { lineType = type; }
	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
	public byte getLineThick() { return lineThick; }
	public void setLineThick(byte thick) { lineThick = thick; }
}
