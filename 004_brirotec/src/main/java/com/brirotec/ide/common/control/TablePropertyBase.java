/*
 * Property grid base that registers itself as its own mouse and key listener. All listener methods
 * are empty hooks for subclasses to override, and getDefaultCellEditor builds a text editor that
 * subclasses can use for their columns.
 */
package com.brirotec.ide.common.control;

import com.brirotec.ide.common.swing.JTableEx;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/** Base of a property grid: listens to its own mouse and keys; subclasses override the hooks. */
public class TablePropertyBase extends JTableEx implements MouseListener, KeyListener {
	private static final long serialVersionUID = 1L;

	public TablePropertyBase() {
		// Because the listeners are added here, subclasses receive events just by overriding the
		// methods.
		addMouseListener(this);
		addKeyListener(this);
	}

	/** A text editor that starts on one click. */
	public TableCellEditor getDefaultCellEditor(JTextField field, JTable table) {
		DefaultCellEditor ed = new DefaultCellEditor(field);
		// One click starts editing instead of the default two.
		ed.setClickCountToStart(1);
		return ed;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}
}
