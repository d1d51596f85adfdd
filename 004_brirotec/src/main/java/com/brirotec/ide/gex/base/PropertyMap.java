/*
 * Static lists backing the combo boxes of a property editor: each codeX method returns stored byte
 * codes, and the matching dispX method returns localized labels in the same positions, so code k
 * is shown as label k. getComboBoxEx picks a pair by a property byte and hands it to
 * JComboBoxEx.x_setData. For one property the list is instead built from code-table names merged
 * from the open editor's gex and the global GVGex.codeTableMap, and the box is made editable.
 * Every method builds a new Vector per call, so callers may change the result freely.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PropertyMap{
	/**
	 * Codes 0, 1 and 2 pair in order with the three labels of dispRowTypes.
	 */
	public static Vector codeRowTypes(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 1));
		v.add(new Byte((byte) 2));
		return v;		
	}
	
	public static Vector dispRowTypes(){
		MessageManager mmGex = IdeGexMessage.get();		
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.data"));
		v.add(mmGex.getMessage("gmgex.header"));
		v.add(mmGex.getMessage("gmgex.footer"));
		return v;		
	}
	
	/**
	 * The codes are not consecutive: 0, 5 and 6 pair in order with the three labels of
	 * dispColTypes.
	 */
	public static Vector codeColTypes(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 5));
		v.add(new Byte((byte) 6));
		return v;		
	}
	
	public static Vector dispColTypes(){
		MessageManager mmGex = IdeGexMessage.get();		
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.data"));
		v.add(mmGex.getMessage("gmgex.colheader"));
		v.add(mmGex.getMessage("gmgex.colfooter"));
		return v;		
	}
	
	public static Vector codeTypes(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 1));
		v.add(new Byte((byte) 2));
		v.add(new Byte((byte) 3));
		v.add(new Byte((byte) 4));
		v.add(new Byte((byte) 5));
		v.add(new Byte((byte) 6));
		v.add(new Byte((byte) 7));
		v.add(new Byte((byte) 20));
		
		return v;
	}
	
	public static Vector dispTypes(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.text"));
		v.add(mmGex.getMessage("gmgex.pic"));
		v.add(mmGex.getMessage("gmgex.barcode"));
		v.add(mmGex.getMessage("gmgex.multitext"));
		v.add(mmGex.getMessage("gmgex.custom"));
		return v;		
	}
	
	/**
	 * Codes 0 and 11 pair with the auto-type and text labels, which come from the common message
	 * set rather than the gex one.
	 */
	public static Vector codeDataTypes(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 11));
		return v;
	}
	
	public static Vector dispDataTypes(){
		MessageManager mm = IdeCommonMessage.get();
		Vector v = new Vector();
		v.add(mm.getMessage("type.autotype"));
		v.add(mm.getMessage("type.txt"));
		return v;
	}
	
	/**
	 * Horizontal codes 0, 2 and 4 pair with the left, center and right labels in dispHAlign order.
	 */
	public static Vector codeHAlign(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 2));
		v.add(new Byte((byte) 4));
		return v;
	}
	
	public static Vector dispHAlign(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.left"));
		v.add(mmGex.getMessage("gmgex.center"));
		v.add(mmGex.getMessage("gmgex.right"));
		return v;		
	}
	
	/**
	 * Vertical codes 8, 16 and 32 pair with the top, middle and bottom labels in dispVAlign order.
	 */
	public static Vector codeVAlign(){
		Vector v = new Vector();
		v.add(new Byte((byte) 8));
		v.add(new Byte((byte) 16));
		v.add(new Byte((byte) 32));
		return v;
	}
	
	public static Vector dispVAlign(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector vAligns = new Vector();
		vAligns.add(mmGex.getMessage("gmgex.top"));
		vAligns.add(mmGex.getMessage("gmgex.middle"));
		vAligns.add(mmGex.getMessage("gmgex.bottom"));	
		return vAligns;
	}
	
	public static Vector codeExportMode(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 1));
		v.add(new Byte((byte) 2));
		return v;
	}

	public static Vector dispExportMode(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.exportcode"));
		v.add(mmGex.getMessage("gmgex.exportdisp"));
		v.add(mmGex.getMessage("gmgex.exportfunc"));
		return v;
	}
	
	public static Vector codeAdjust(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 1));
		v.add(new Byte((byte) 2));
		v.add(new Byte((byte) 3));
		return v;
	}
	
	public static Vector dispAdjust(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.atdd"));
		v.add(mmGex.getMessage("gmgex.ebc"));
		v.add(mmGex.getMessage("gmgex.fill"));
		v.add(mmGex.getMessage("gmgex.shrink"));
		return v;
	}
	
	/**
	 * The order 0, 3, 2, 1, 4, 5 is matched by position with dispBorderStyle, so reordering either
	 * list changes which code a label stands for.
	 */
	public static Vector codeBorderStyle(){
		Vector v = new Vector();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 3));
		v.add(new Byte((byte) 2));
		v.add(new Byte((byte) 1));
		v.add(new Byte((byte) 4));
		v.add(new Byte((byte) 5));

		return v;
	}
	
	public static Vector dispBorderStyle(){
		MessageManager mmGex = IdeGexMessage.get();
		Vector v = new Vector();
		v.add(mmGex.getMessage("gmgex.noborder"));
		v.add(mmGex.getMessage("gmgex.dottedline"));
		v.add(mmGex.getMessage("gmgex.brokenline"));
		v.add(mmGex.getMessage("gmgex.solidline"));
		v.add(mmGex.getMessage("gmgex.doubleline"));
		v.add(mmGex.getMessage("gmgex.chainline"));
		return v;
	}
	
	public static JComboBoxEx getComboBoxEx(byte property){
		Vector code = null, disp = null;
		JComboBoxEx comboBox = new JComboBoxEx();
		
		// Property values not listed fall to the default branch and leave both vectors null when
		// they reach x_setData.
		switch(property){
		case 3:
			code = codeRowTypes();
			disp = dispRowTypes();
			break;
		case 12:
			code = codeColTypes();
			disp = dispColTypes();
			break;
		case 24:
			code = codeTypes();
			disp = dispTypes();
			break;
		case 25:
			code = codeDataTypes();
			disp = dispDataTypes();
			break;
		case 33:
			code = codeAdjust();
			disp = dispAdjust();
			break;
		case 34:
			// The code-table names serve as both codes and labels, and the box is editable so a
			// name absent from the list can still be typed.
			code = getCodeTable();
			disp = code;
			comboBox.setEditable(true);
			break;
		case 36:
			code = codeHAlign();
			disp = dispHAlign();
			break;
		case 37:
			code = codeVAlign();
			disp = dispVAlign();
			break;
		case 77:
			code = codeExportMode();
			disp = dispExportMode();
			break;
		default:
			break;
		}
		
		comboBox.x_setData(code, disp);
		return comboBox;
	}
	
	/**
	 * Gathers names from the open editor's gex code-table map first, then appends global names not
	 * already present, so each name appears once and editor names come first.
	 */
	private static Vector getCodeTable(){
		Vector v = new Vector();
		
		if(GVGex.gexEditor != null){
			// Any failure while reading the editor's map is swallowed; keys added before it stay,
			// and the global map is still merged.
			try{
				Map map = (GVGex.gexEditor.getComponent().gex.getCodeTableMap());
				if(map != null && !map.isEmpty()){
					Iterator it = map.keySet().iterator();
					while(it.hasNext()){
						v.add(it.next());
					}
				}
			}catch (Throwable t) {
			}
		}
		
		Map map = GVGex.codeTableMap;		
		// With no global map, the editor's names, possibly none, are returned as they are.
		if(map == null || map.isEmpty()){
			return v;
		}else{
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				Object tmp = it.next();
				// contains is a linear scan, so the merge cost grows with the product of the two
				// map sizes.
				if(!v.contains(tmp)){
					v.add(tmp);
				}
			}
			return v;
		}
	}
}
