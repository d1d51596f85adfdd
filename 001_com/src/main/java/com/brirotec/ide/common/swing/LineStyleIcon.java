/*
 * Paints a 50x10 icon with a horizontal black line whose look depends on the dash code. Code 0
 * gives the thinnest solid line, 1 dash-dot, 2 short dashes and 3 a solid 1.2-wide line. Code 4
 * draws a double line, and any other code falls back to the solid 1.2-wide line. setIconDash
 * changes the code for later paints.
 */
package com.brirotec.ide.common.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;

class LineStyleIcon implements Icon{
	/**
	 * Style code read on each paint; the no-argument constructor sets 3, the solid line.
	 */
	private byte dash;

	public LineStyleIcon()
	{
		this((byte)3);
	}
	
	public LineStyleIcon(byte dash){
		this.dash = dash;
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;
        Stroke defaultStroke = g2.getStroke();
        // With zero-length gaps this pattern draws a continuous line, so any code that no branch
        // overwrites comes out solid.
        float[] lines = new float[]{10,0,0,0};
        float width = 1.2f;
        if(dash==0){
        	// In BasicStroke, width 0 means the thinnest line the device can render.
        	width = 0;
        }else if(dash==1){
        	lines[0] = 10;
        	lines[1] = 4;
        	lines[2] = 2;
        	lines[3] = 4;
        }else if(dash==2){
        	lines[0] = 5;
        	lines[1] = 3;
        }else if(dash==3){
        	lines[0] = 10;
        	lines[1] = 0;
        	lines[2] = 0;
        	lines[3] = 0;
        }
        Stroke lineStyle = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10,lines,0);
        g.setColor(Color.black);
        // The double line ignores lineStyle and uses the Graphics' current stroke, with rows at
        // y+4 and y+7.
        if(dash==4){
        	// 双线
        	for(int i=0;i<2;i++){
        		g.drawLine(x, y+(4+3*i), x+50, y+(4+3*i));
        	}
        }else{
        	g2.setStroke(lineStyle);
            g.drawLine(x, y+5, x+50, y+5);
            // Restore the caller's stroke so later painting with the same Graphics is unaffected.
            g2.setStroke(defaultStroke);
        }
	}

	public int getIconWidth() {
		return 50;
	}

	public int getIconHeight() {
		return 10;
	}
	
	public void setIconDash(byte dash){
		this.dash = dash;
	}
}
