/*
 * Key handler attached to the cell editor components of a GexControl and its ContentPanel.
 * keyPressed turns Enter, Escape, arrows, Tab, Ctrl+Z, F2 and Ctrl+I/B/U into submit, restore,
 * cell-move, undo, focus and font-toggle actions on the control. keyReleased reports the editor's
 * current text through fireEditorInputing after ordinary character keys. Cases that reach the end
 * of the switch are consumed, while early returns leave the key to the editor component itself.
 * The isCtrlDown field is shared between the two methods: keyPressed sets it on Ctrl+Tab, and
 * keyReleased clears it when Ctrl is released.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.GEX;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class CellEditingListener implements KeyListener {
  private GexControl control;
  private ContentPanel cp;

  public CellEditingListener(GexControl control, ContentPanel cp) {
    this.control = control;
    this.cp = cp;
  }

  /**
   * 在编辑单元格时:
   * 1Esc键表示取消,控制器把单元格中的编辑内容恢复成初始状态
   * 2回车和Esc外的所有合法键都是输入;
   */
  public void keyTyped(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
    // Releasing Ctrl resets the flag, so the next Ctrl+Tab calls showNextSheet with false again.
    if (e.getKeyCode() == KeyEvent.VK_CONTROL)isCtrlDown = false;
    if (!Character.isDefined(e.getKeyChar())) {
      return; //非字符键,没有处理
    }
    else if (e.isControlDown()) {
      return;
    }
    else if (e.isAltDown()) {
      return;
    }
    else {
      int key = e.getKeyCode();
      // Escape and Enter change the text in keyPressed, so they are not reported as input here.
      if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_ENTER) {
        return;
      }
      else {
        Object obj = e.getSource();
        String text = null;
        if (obj instanceof JTextComponent) {
          text = ( (JTextComponent) obj).getText();
        }
        else if (obj instanceof JComboBoxEx) {
          // The selected item is reported as the text, and an empty selection reports null.
          Object val = ( (JComboBoxEx) obj).getSelectedItem();
          text = (val == null ? null : (String) val);
        }
        // For a source that is neither a text component nor a JComboBoxEx, the text stays null.
        control.fireEditorInputing(text);
      }
    }
  }

  /**
   * Becomes true after the first Ctrl+Tab and stays true until Ctrl is released, telling
   * showNextSheet that Ctrl+Tab is being repeated.
   */
  private boolean isCtrlDown = false;

  public void keyPressed(KeyEvent e) {
    try {
      int key = e.getKeyCode();
      switch (key) {
        case KeyEvent.VK_ENTER:
          if (!e.isAltDown()) { //在多行ctrl+enter换行
            if (e.isControlDown()) {
              // Ctrl+Enter inserts a newline only in a JTextArea, and for any source the key is
              // then consumed without submitting.
              if (e.getSource() instanceof JTextArea) {
                //如果是文本编辑框输入回车，手工把回车塞进编辑框中
                JTextArea ta = (JTextArea) e.getSource();
                int c = ta.getCaretPosition();
                try {
                  // The text is split at the caret. For "abcd" with the caret at 2, head is "ab",
                  // end is "cd", the new text is "ab\ncd" and the caret moves to 3, just after the
                  // newline.
                  String head = ta.getText(0, c);
                  String end = ta.getText(c, ta.getText().length() - c);
                  //在这儿塞入"\n"字符。
                  cp.setEditorText(head + "\n" + end);
                  ta.requestFocus();
                  ta.setCaretPosition(c + 1);
                }
                catch (BadLocationException ex) {}
              }
              break;
            }
            try {
              if (control.getActiveCell() != null) {
                control.getContentPanel().submitEditor(true);
                // Set right after submitting so the cell moves below do not trigger another
                // submit, and the finally block always clears it.
                control.getContentPanel().preventSubmit = true;
              }
              if (e.isShiftDown()) {
                Area al = control.toUpCell();
                control.scrollToArea(al, ControlUtils.SCROLL_ROW);
              }
              else if (e.isControlDown()) { //没有实现移动选择
              }
              else {
                Area al = control.toDownCell();
                if (al != null) {
                  control.scrollToArea(al, ControlUtils.SCROLL_ROW);
                }
                else {
                  control.setActiveCell(control.getActiveCell());
                }
              }
            }
            finally {
              control.getContentPanel().preventSubmit = false;
            }
          }
          break;
        case KeyEvent.VK_ESCAPE:
          // Without an active cell, Escape is still consumed but does nothing.
          if (control.getActiveCell() == null) {
            break;
          }
          {
            // 恢复单元格的初始编辑内容
            Object src = e.getSource();
            CellSetParser p = new CellSetParser( (control.gex));
            // The cell's original editing text is read back from the cell set. It is written into
            // the source component, reloaded into the content panel and reported to listeners
            // before focus returns to the panel.
            String text = p.getEditingText1(control.getActiveCell().getRow(),
                                            control.getActiveCell().getCol());
            if (src instanceof JTextComponent) {
              ( (JTextComponent) src).setText(text);
            }
            control.getContentPanel().reloadEditorText();
            control.fireEditorInputing(text);
            cp.requestFocus();
          }
          break;
        case KeyEvent.VK_LEFT:
          if (e.getSource() instanceof JTextArea) {
            JTextArea ta = (JTextArea) e.getSource();
            // Arrow keys move to another cell only when the editor is empty. With text present,
            // the method returns without consuming, so the caret moves within the text.
            if (ta.getText() != null && (!ta.getText().equals(""))) {
              return;
            }
            control.scrollToArea(control.toLeftCell(), ControlUtils.SCROLL_COL);
          }
          // For a source other than a JTextArea, Left and Right are consumed with no action,
          // unlike Up and Down, which return unconsumed.
          break;
        case KeyEvent.VK_RIGHT:
          if (e.getSource() instanceof JTextArea) {
            JTextArea ta = (JTextArea) e.getSource();
            if (ta.getText() != null && (!ta.getText().equals(""))) {
              return;
            }
            control.scrollToArea(control.toRightCell(), ControlUtils.SCROLL_COL);
          }
          break;
        case KeyEvent.VK_UP:
          if (e.getSource() instanceof JTextArea) {
            JTextArea ta = (JTextArea) e.getSource();
            if (ta.getText() != null && (!ta.getText().equals(""))) {
              return;
            }
            control.scrollToArea(control.toUpCell(), ControlUtils.SCROLL_ROW);
          }
          else {
            return;
          }
          break;
        case KeyEvent.VK_DOWN:
          // Down, unlike the other arrows, accepts any JTextComponent, not only a JTextArea.
          if (e.getSource() instanceof JTextComponent) {
            JTextComponent ta = (JTextComponent) e.getSource();
            if (ta.getText() != null && (!ta.getText().equals(""))) {
              return;
            }
            control.scrollToArea(control.toDownCell(), ControlUtils.SCROLL_ROW);
          }
          else {
            return;
          }
          break;
        case KeyEvent.VK_TAB:
          if (e.isShiftDown()) {
            if (control.getActiveCell() != null) {
              // A result of -2 from submitEditor keeps focus on the current cell, and the Tab is
              // consumed without moving.
              if (control.getContentPanel().submitEditor() == -2) {
                e.consume();
                return;
              }
            }
            Area al = control.toLeftCell();
            // When there is no cell to the left, the active cell is set again so the editor stays
            // on it.
            if (al == null) {
              if (control.getActiveCell() != null) {
                control.setActiveCell(control.getActiveCell());
              }
            }
            else {
              control.scrollToArea(al, ControlUtils.SCROLL_COL);
            }
          }
          else if (e.isControlDown()) {
            ( (GEX) GV.appFrame).showNextSheet(isCtrlDown);
            isCtrlDown = true;
          }
          else {
            if (control.getActiveCell() != null) {
              if (control.getContentPanel().submitEditor() == -2) {
                e.consume();
                return;
              }
            }
            Area al = control.toRightCell();
            if (al == null) {
              if (control.getActiveCell() != null) {
                control.setActiveCell(control.getActiveCell());
              }
            }
            else {
              control.scrollToArea(al, ControlUtils.SCROLL_COL);
            }
          }
          break;
        case KeyEvent.VK_Z:
          if (e.isControlDown()) {
            if (control.getActiveCell() != null) {
              control.getContentPanel().undoEditor();
            }
          }
          break;
        case KeyEvent.VK_F2:
          // F2 moves focus to the window editor of the property toolbar, but only while a cell is
          // active.
          if(control.getActiveCell()==null) break;
            GVGex.toolBarProperty.getWindowEditor().requestFocus();
            break;
        default:
          // Only Ctrl alone, without Alt or Shift, reaches the font toggles, and only when an
          // editor, an active cell, a calculated cell and the sheet all exist.
          if (e.isControlDown() && !e.isAltDown() && !e.isShiftDown()) {
            GexEditor editor = ControlUtils.extractGexEditor(control);
            if (editor == null) {
              return;
            }
            CellLocation activeCell = control.getActiveCell();
            if (activeCell == null) {
              return;
            }
            int curCol = activeCell.getCol();
            int curRow = activeCell.getRow();
            CalcCellSet ics = control.getCellSet();
            ByteMap am = new ByteMap();
            CalcNormalCell cell = ics.getCalcCell(curRow, curCol);
            //由点在空白单元格上,与状态条上粗体,斜体,下划线3项都不能被按下和弹出矛盾.
            if (cell != null) {
              SheetGex sheet = ((SheetGex) GV.appSheet);
              if (sheet == null) {
                return;
              }
              switch (key) {
                case KeyEvent.VK_I:
                  CellSetParser p =new CellSetParser(control.gex);
                  // Each toggle reads the cell's current style through CellSetParser and sets the
                  // opposite on the sheet. An italic cell becomes non-italic, for example.
                  sheet.setItalic(!p.isItalic(curRow, curCol));
                  return;
                case KeyEvent.VK_B:
                  p =new CellSetParser(control.gex);
                  sheet.setBold(!p.isBold(curRow, curCol));
                  return;
                case KeyEvent.VK_U:
                  p =new CellSetParser(control.gex);
                  sheet.setUnderline(!p.isUnderline(curRow, curCol));
                  return;
              }
            }
          }
          // Every default path returns, so keys not handled above are never consumed here.
          return;
      }
      // Handled keys are consumed so the editor component does not also act on them.
      e.consume();
    }
    catch (Exception x) {
      // Any exception from the handling is shown through GM rather than propagated to Swing's
      // event dispatch.
      GM.showException(x);
    }
  }

}
