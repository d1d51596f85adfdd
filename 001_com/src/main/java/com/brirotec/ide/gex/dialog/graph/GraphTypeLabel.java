/*
 * Builds a left-aligned JLabel that shows a name beside a small icon. The icon is loaded as a
 * class resource from the path GraphUtils gives for the type and is scaled to 30 by 20 pixels, and
 * the type is kept for later lookup.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.ide.common.GM;

import java.awt.Image;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

class GraphTypeLabel
{
	private JLabel item;
	private byte type;
	
	public GraphTypeLabel(String name, byte type)
	{
		String icon = GraphUtils.getGraphSmallIcon(type);
		InputStream is = getClass().getResourceAsStream(icon);
		ImageIcon ii;
		try
		{
			byte[] bytes = GM.inputStream2Bytes(is);
			ii = new javax.swing.ImageIcon(bytes);
		}
		catch (Exception e)
		{
			// If the icon resource cannot be read, the constructor returns here, before item and
			// type are assigned, so getItem gives null and getType gives 0.
			return;
		}
		ii.setImage(ii.getImage().getScaledInstance(30, 20, Image.SCALE_SMOOTH));
		item = new JLabel(name, ii, JLabel.CENTER);
		item.setHorizontalAlignment(JLabel.LEFT);
		this.type = type;
	}
	
	public JLabel getItem()
	{
		return item;
	}
	
	public byte getType()
	{
		return type;
	}
}
