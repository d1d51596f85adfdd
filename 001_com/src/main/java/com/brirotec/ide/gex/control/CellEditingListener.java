/*
 * Handles keyboard input on the cell editor components of a GexControl. Key releases push the
 * editor's current text to the control, so the control follows typing as it happens. Key presses
 * drive navigation, commit, cancel and formatting. Arrow keys move the active cell only when the
 * editing component is empty. Tab and Enter submit the editor through the control's ContentPanel
 * before moving, Escape restores the cell's stored editing text, and Ctrl with I, B or U toggles
 * italic, bold or underline on the active sheet.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.GEX;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.util.Variant;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class CellEditingListener implements KeyListener {
	private GexControl control;
	private ContentPanel contentPanel;
	/**
	 * Set true after each Ctrl+Tab and passed to showNextSheet on the next one; reset only when
	 * Ctrl is released.
	 */
	private boolean switchedSheet = false;

	/**
	 * contentPanel is the panel that takes focus after Escape and Ctrl+Enter; the other editor
	 * operations go through control.getContentPanel().
	 */
	public CellEditingListener(GexControl control, ContentPanel contentPanel) {
		this.control = control;
		this.contentPanel = contentPanel;
	}

	/**
	 * 按键释放.
	 *
	 * @param e
	 *            KeyEvent
	 */
	public void keyReleased(KeyEvent e) {
		// This test runs before the character check below because Ctrl's key char is undefined, so
		// a later test would return first and switchedSheet would never reset.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			switchedSheet = false;
		}

		if (!Character.isDefined(e.getKeyChar())) {
			return; // 非字符键直接跳过
		}

		// Ctrl and Alt chords, and Escape and Enter, are left to keyPressed, so only plain typing
		// updates the cell text.
		if (e.isControlDown()) {
			return;
		}

		if (e.isAltDown()) {
			return;
		}

		int key = e.getKeyCode();
		if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_ENTER) {
			return;
		}

		Object comp = e.getSource();
		String text = null;

		if (comp instanceof JTextComponent) {
			text = ((JTextComponent) comp).getText();
		} else if (comp instanceof JComboBoxEx) {
			// A string item from a combo box is parsed with Variant.parseCellValue and turned back
			// into text with Variant.toString. If the source is neither kind of component, text
			// stays null and null is still passed on.
			Object obj = ((JComboBoxEx) comp).getSelectedItem();

			if (StringUtils.isValidString(obj)) {
				obj = Variant.parseCellValue((String) obj);
			}

			text = (obj == null) ? null : Variant.toString(obj);
		}
		
		control.updateCellText(text);
	}

	/**
	 * 键被按下.
	 *
	 * @param e
	 *            KeyEvent
	 */
	public void keyPressed(KeyEvent e) {
		// Keys that are handled break out of the switch and are consumed at the end, while paths
		// that return leave the event unconsumed; any exception is shown through GM.showException.
		try {
			int key = e.getKeyCode();
			switch (key) {
			case KeyEvent.VK_F2:
				if (control.getActiveCell() == null) {
					break;
				}
				// F2 moves focus to the property toolbar's window editor, but only when a cell is
				// active.
				GVGex.toolBarProperty.getWindowEditor().requestFocus();
				break;
			case KeyEvent.VK_DOWN:
				// Down moves to the next cell only when the source text component is empty; if it
				// holds text, or the source is not a text component, the method returns
				// unconsumed.
				if (e.getSource() instanceof JTextComponent) {
					JTextComponent text = (JTextComponent) e.getSource();
					if (text.getText() != null && !text.getText().equals(""))
						return;
					control.scrollToArea(control.toDownCell());
				} else
					return;
				break;
			case KeyEvent.VK_UP:
				// Up, Left and Right follow the same empty-text rule but check for a JTextArea. Up
				// returns for other sources, while Left and Right break and still consume the key.
				if (e.getSource() instanceof JTextArea) {
					JTextArea text = (JTextArea) e.getSource();
					if (text.getText() != null && !text.getText().equals(""))
						return;
					control.scrollToArea(control.toUpCell());
				} else
					return;
				break;
			case KeyEvent.VK_LEFT:
				if (e.getSource() instanceof JTextArea) {
					JTextArea text = (JTextArea) e.getSource();
					if (text.getText() != null && !text.getText().equals(""))
						return;
					control.scrollToArea(control.toLeftCell());
				}
				break;
			case KeyEvent.VK_RIGHT:
				if (e.getSource() instanceof JTextArea) {
					JTextArea text = (JTextArea) e.getSource();
					if (text.getText() != null && !text.getText().equals(""))
						return;
					control.scrollToArea(control.toRightCell());
				}
				break;
			case KeyEvent.VK_TAB:
				// Shift+Tab submits any pending edit, then moves left; when toLeftCell returns
				// null, the current active cell is set again instead of scrolling.
				if (e.isShiftDown()) {
					if (control.getActiveCell() != null) {
						control.getContentPanel().submitEditor();
					}

					Area target = control.toLeftCell();
					if (target == null) {
						if (control.getActiveCell() != null) {
							control.setActiveCell(control.getActiveCell());
						}
						break;
					}

					control.scrollToArea(target);
					break;
				} else if (e.isControlDown()) {
					// Ctrl+Tab asks the GEX frame for the next sheet, passing whether a switch
					// already happened during this Ctrl hold, then records that one did.
					GEX gex = (GEX) GV.appFrame;
					gex.showNextSheet(switchedSheet);
					switchedSheet = true;
					break;
				}

				// Plain Tab submits the edit and moves right, with the same handling when there is
				// no target cell.
				if (control.getActiveCell() != null) {
					control.getContentPanel().submitEditor();
				}

				Area target = control.toRightCell();
				if (target == null) {
					if (control.getActiveCell() != null) {
						control.setActiveCell(control.getActiveCell());
					}
					break;
				}
				control.scrollToArea(target);
				break;
			case KeyEvent.VK_ESCAPE: // 取消对单元格的修改
				if (control.getActiveCell() == null) {
					break;
				}
				// The cell's stored editing text comes from a CellSetParser and is written into
				// the source component and the panel editor. It is also pushed to the control, so
				// the shown text matches the cell again.
				JTextComponent txt = e.getSource() instanceof JTextComponent ? (JTextComponent) e.getSource() : null;
				CellSetParser parser = new CellSetParser(control.gex);
				String text = parser.getEditingText1(control.getActiveCell().getRow(),
						control.getActiveCell().getCol());
				if (txt != null) {
					txt.setText(text);
				}
				control.getContentPanel().reloadEditorText();
				control.updateCellText(text);

				// 焦点给 ContentPanel
				contentPanel.requestFocus();
				break;
			case KeyEvent.VK_ENTER:
				if (e.isControlDown()) {
					// 结束编辑
					contentPanel.requestFocus();
					contentPanel.editor.setVisible(false);
				} else if (e.isAltDown()) {
					// Alt+Enter inserts a newline at the caret of a text area and puts the caret
					// just after it: with the caret at 3 in "abcdef", the text becomes "abc\ndef"
					// and the caret moves to 4.
					if (e.getSource() instanceof JTextArea) {
						JTextArea txt1 = (JTextArea) e.getSource();
						int nCaret = txt1.getCaretPosition();
						try {
							String str1 = txt1.getText(0, nCaret);
							String str2 = txt1.getText(nCaret, txt1.getText().length() - nCaret);
							txt1.setText(str1 + "\n" + str2);
							txt1.requestFocus();
							txt1.setCaretPosition(nCaret + 1);
						} catch (BadLocationException e1) {
						}
					}

				} else {
					// Plain Enter submits the editor and moves down, and Shift+Enter moves up.
					// preventSubmit stays true during the scroll, and the finally block always
					// clears it, even when no cell was active or scrolling throws.
					try {
						if (control.getActiveCell() != null) {
							control.getContentPanel().submitEditor(true);
							control.getContentPanel().preventSubmit = true;
						}
						if (e.isShiftDown()) {
							control.scrollToArea(control.toUpCell());
						} else if (!e.isControlDown()) {
							control.scrollToArea(control.toDownCell());
						}
					} finally {
						control.getContentPanel().preventSubmit = false;
					}
				}
				break;
			default:
				// Ctrl with I, B or U, and without Alt or Shift, sets the opposite of the active
				// cell's current state; for example, Ctrl+B on a bold cell calls setBold(false).
				if (e.isControlDown() && !e.isAltDown() && !e.isShiftDown()) {
					GexEditor editor = ControlUtils.extractGexEditor(control);
					// If the editor, active cell, calculated cell or sheet is missing, handling
					// ends without consuming the key.
					if (editor == null) {
						return;
					}

					CellLocation cl = control.getActiveCell();
					if (cl == null) {
						return;
					}
					int col = cl.getCol();
					int row = cl.getRow();

					CalcCellSet cellSet = control.getCellSet();
					ByteMap bm = new ByteMap();
					CalcNormalCell cell = cellSet.getCalcCell(row, col);
					if (cell == null) {
						return;
					}

					SheetGex sheet = (SheetGex) GV.appSheet;
					if (sheet == null) {
						return;
					}

					if (key == KeyEvent.VK_I) {
						sheet.setItalic(!cell.isItalic());
						return;
					} else if (key == KeyEvent.VK_B) {
						sheet.setBold(!cell.isBold());
						return;
					} else if (key == KeyEvent.VK_U) {
						sheet.setUnderline(!cell.isUnderline());
						return;
					}
				}
				// Every other key returns unconsumed.
				return;
			}
			// Reached only through a break, which marks the key as handled.
			e.consume();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 键被敲打.
	 *
	 * @param e
	 *            KeyEvent
	 */
	public void keyTyped(KeyEvent e) {
	}
}
