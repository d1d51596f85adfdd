/*
 * Builds the option lists shown by property combo boxes. Each property kind has a pair of vectors:
 * one of stored byte codes, and one of labels looked up from the message resources. getComboBoxEx
 * picks a pair by a property-type byte and hands both vectors to a fresh JComboBoxEx through
 * x_setData. For one type, codeTableNames builds the list from code table names, first the open
 * editor's and then the global map's. Each call creates new vectors and fetches the labels again,
 * so a change of message resources shows on the next call.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PropertyMap {
    /**
     * Row kind codes 0, 1 and 2 are in the same order as the labels in dispRowTypes, so code 1
     * pairs with the header label and code 2 with the footer label.
     */
    public static Vector codeRowTypes() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        return vec;
    }

    public static Vector dispRowTypes() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.data"));
        vec.add(mm.getMessage("gmgex.header"));
        vec.add(mm.getMessage("gmgex.footer"));
        return vec;
    }

    /**
     * The column codes skip 1 to 4: position 1 holds code 5 and position 2 holds code 6, which
     * line up with the column header and column footer labels at the same positions in
     * dispColTypes.
     */
    public static Vector codeColTypes() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 5));
        vec.add(new Byte((byte) 6));
        return vec;
    }

    public static Vector dispColTypes() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.data"));
        vec.add(mm.getMessage("gmgex.colheader"));
        vec.add(mm.getMessage("gmgex.colfooter"));
        return vec;
    }

    /**
     * Nine codes: 0 through 7 in sequence, then 20.
     */
    public static Vector codeTypes() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        vec.add(new Byte((byte) 3));
        vec.add(new Byte((byte) 4));
        vec.add(new Byte((byte) 5));
        vec.add(new Byte((byte) 6));
        vec.add(new Byte((byte) 7));
        vec.add(new Byte((byte) 20));
        return vec;
    }

    public static Vector dispTypes() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.text"));
        vec.add(mm.getMessage("gmgex.pic"));
        vec.add(mm.getMessage("gmgex.barcode"));
        vec.add(mm.getMessage("gmgex.multitext"));
        vec.add(mm.getMessage("gmgex.custom"));
        return vec;
    }

    /**
     * Codes 0, 1 and 2 match left, center and right in dispHAlign by position.
     */
    public static Vector codeHAlign() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        return vec;
    }

    public static Vector dispHAlign() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.left"));
        vec.add(mm.getMessage("gmgex.center"));
        vec.add(mm.getMessage("gmgex.right"));
        return vec;
    }

    /**
     * Codes 0, 1 and 2 match top, middle and bottom in dispVAlign by position.
     */
    public static Vector codeVAlign() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        return vec;
    }

    public static Vector dispVAlign() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.top"));
        vec.add(mm.getMessage("gmgex.middle"));
        vec.add(mm.getMessage("gmgex.bottom"));
        return vec;
    }

    /**
     * Codes 0, 1 and 2 are in the same order as the three export labels in dispExportMode.
     */
    public static Vector codeExportMode() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        return vec;
    }

    public static Vector dispExportMode() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.exportcode"));
        vec.add(mm.getMessage("gmgex.exportdisp"));
        vec.add(mm.getMessage("gmgex.exportfunc"));
        return vec;
    }

    /**
     * Four codes, 0 to 3, in the same order as the four labels in dispAdjust.
     */
    public static Vector codeAdjust() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        vec.add(new Byte((byte) 3));
        return vec;
    }

    public static Vector dispAdjust() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.atdd"));
        vec.add(mm.getMessage("gmgex.ebc"));
        vec.add(mm.getMessage("gmgex.fill"));
        vec.add(mm.getMessage("gmgex.shrink"));
        return vec;
    }

    /**
     * Six codes, 0 to 5, match the six labels of dispBorderStyle by position, so code 0 is the
     * no-border entry and code 5 the chain line.
     */
    public static Vector codeBorderStyle() {
        Vector vec = new Vector();
        vec.add(new Byte((byte) 0));
        vec.add(new Byte((byte) 1));
        vec.add(new Byte((byte) 2));
        vec.add(new Byte((byte) 3));
        vec.add(new Byte((byte) 4));
        vec.add(new Byte((byte) 5));
        return vec;
    }

    public static Vector dispBorderStyle() {
        MessageManager mm = IdeGexMessage.get();
        Vector vec = new Vector();
        vec.add(mm.getMessage("gmgex.noborder"));
        vec.add(mm.getMessage("gmgex.dottedline"));
        vec.add(mm.getMessage("gmgex.brokenline"));
        vec.add(mm.getMessage("gmgex.solidline"));
        vec.add(mm.getMessage("gmgex.doubleline"));
        vec.add(mm.getMessage("gmgex.chainline"));
        return vec;
    }

    public static JComboBoxEx getComboBoxEx(byte ptype) {
        Vector codeVec = null;
        Vector dispVec = null;
        // The combo is created before the switch so that the code table branch can make it
        // editable.
        JComboBoxEx combo = new JComboBoxEx();
        switch (ptype) {
        case 3:
            codeVec = codeRowTypes();
            dispVec = dispRowTypes();
            break;
        case 12:
            codeVec = codeColTypes();
            dispVec = dispColTypes();
            break;
        case 24:
            codeVec = codeTypes();
            dispVec = dispTypes();
            break;
        case 33:
            codeVec = codeAdjust();
            dispVec = dispAdjust();
            break;
        case 34:
            // code table names: code and display are the same, and free input is allowed
            codeVec = codeTableNames();
            dispVec = codeVec;
            combo.setEditable(true);
            break;
        case 36:
            codeVec = codeHAlign();
            dispVec = dispHAlign();
            break;
        case 37:
            codeVec = codeVAlign();
            dispVec = dispVAlign();
            break;
        case 77:
            codeVec = codeExportMode();
            dispVec = dispExportMode();
            break;
        // A ptype with no case leaves both vectors null, and they are still passed to x_setData
        // below.
        default:
            break;
        }

        // x_setData takes the code vector first and the display vector second. For code tables
        // both arguments are the same vector.
        combo.x_setData(codeVec, dispVec);
        return combo;
    }

    /**
     * Collects the code table names of the current editor first, then adds the
     * global ones that are not yet present.
     */
    private static Vector codeTableNames() {
        Vector codeVec = new Vector();
        Map map;
        Set set;
        Object obj;

        // With no open editor this block is skipped, and only the global names are collected.
        if (GVGex.gexEditor != null) {
            // Any Throwable from the call chain or the loop is swallowed. Names already added stay
            // in the vector, and collection goes on with the global map.
            try {
                map = GVGex.gexEditor.getComponent().gex.getCodeTableMap();
                if (map != null && !map.isEmpty()) {
                    set = map.keySet();
                    // Editor names are added without a duplicate check, in the key-set order of
                    // that map.
                    for (Iterator iter = set.iterator(); iter.hasNext();) {
                        obj = iter.next();
                        codeVec.add(obj);
                    }
                }
            } catch (Throwable t) {
            }
        }

        map = GVGex.codeTableMap;
        if (map != null && !map.isEmpty()) {
            set = map.keySet();
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                obj = iter.next();
                // contains compares with equals by a linear scan, so a global name already taken
                // from the editor is skipped. For example, editor keys {A, B} and global keys {B,
                // C} give [A, B, C].
                if (!codeVec.contains(obj)) {
                    codeVec.add(obj);
                }
            }
        }
        // When neither map has keys, the result is an empty vector, not null.
        return codeVec;
    }
}
