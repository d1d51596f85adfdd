/*
 * Lays out a name box, a text editor and an expand button, and turns their events into calls on
 * abstract hooks that a subclass ties to its sheet. Key presses decide submit, cancel, tab or line
 * break, and key releases report all other typing through textEdited. b_PreventAction lets
 * subclasses tell their own field updates from user edits. The constructor finishes with
 * initProperties, so the bar starts empty and not editable.
 */
package com.brirotec.ide.common;

import com.brirotec.common.CellLocation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * The bar over a sheet with the cell name box and the cell text editor. Enter in the editor
 * submits the text and moves down (Alt+Enter adds a line), Escape cancels, Tab is passed on; other
 * keys report the edit. Enter in the name box goes to that cell.
 */
public abstract class ToolBarPropertyBase extends JToolBar {
	private static final long serialVersionUID = 1L;
	public JTextField cellName = new JTextField();
	public JTextArea textEditor = new JTextArea();
	/**
	 * Read from GC.font once, when the bar is created.
	 */
	protected Font textEditorFont = GC.font;
	/** Set while the bar itself changes its fields, so they are not taken as edits. */
	protected boolean b_PreventAction = false;
	protected byte selectState;
	private JScrollPane spEditor = new JScrollPane(textEditor);

	public ToolBarPropertyBase() {
		setFloatable(false);
		setLayout(new BorderLayout());
		cellName.setPreferredSize(new Dimension(100, 25));
		textEditor.setFont(textEditorFont);
		JPanel p = new JPanel(new BorderLayout());
		p.add(cellName, BorderLayout.WEST);
		p.add(spEditor, BorderLayout.CENTER);
		JButton expand = new JButton("...");
		// The "..." button leaves expanding or collapsing the editor to the subclass.
		expand.addActionListener(e -> setToolBarExpand());
		p.add(expand, BorderLayout.EAST);
		add(p, BorderLayout.CENTER);
		// Fires when Enter is pressed in the name box.
		cellName.addActionListener(e -> gotoCell(cellName.getText()));
		textEditor.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Gives the subclass a chance to react when the editor is focused.
				editorSelected();
			}
		});
		textEditor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isAltDown()) {
					// Consuming the key stops the text area from inserting its own line break
					// before the text is submitted.
					e.consume();
					submitEditor(textEditor.getText(), (byte) 2);
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Alt+Enter puts the line break in at the caret.
					textEditor.insert("\n", textEditor.getCaretPosition());
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					editCancel();
				} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
					// Consumed so that no tab character is typed; tabPressed decides what Tab
					// does.
					e.consume();
					tabPressed();
				}
			}

			public void keyReleased(KeyEvent e) {
				int k = e.getKeyCode();
				// Skips the three keys handled in keyPressed. Every other key, including arrows
				// and modifiers, is reported as an edit.
				if (k != KeyEvent.VK_ENTER && k != KeyEvent.VK_ESCAPE && k != KeyEvent.VK_TAB) {
					textEdited(e);
				}
			}
		});
		// initProperties may be overridden, and an override runs here before the subclass's own
		// fields are set.
		initProperties();
	}

	/** Clears the name box and the editor. */
	public void initProperties() {
		cellName.setText("");
		textEditor.setText("");
		// Goes through the override below, so the editor also becomes read-only.
		setEnabled(false);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Besides the toolbar's own flag, this switches the editor's editability.
		textEditor.setEditable(enabled);
	}

	/** Sizes the editor to its lines (at most 5 rows). */
	public void resetTextWindow() {
		// Keeps the row count within 1 to 5. For example, 8 lines give 5 rows and 1 line gives 1
		// row.
		textEditor.setRows(Math.max(1, Math.min(5, textEditor.getLineCount())));
		revalidate();
	}

	private void gotoCell(String id) {
		// Trimmed and upper-cased, so " b3" is read like "B3".
		CellLocation cl = CellLocation.parse(id.trim().toUpperCase());
		CellLocation max = getMaxCellLocation();
		// Rows and columns count from 1. A null max means no upper bound. On an unparsed or
		// out-of-range entry, the box shows the active cell's id again and nothing moves.
		if (cl == null || cl.getRow() < 1 || cl.getCol() < 1 || max != null &&
				(cl.getRow() > max.getRow() || cl.getCol() > max.getCol())) {
			cellName.setText(getActiveCellId());
			return;
		}
		setActiveCell(cl.getRow(), cl.getCol());
	}

	protected abstract void setToolBarExpand();

	public abstract void textEdited(KeyEvent e);

	public abstract void submitEditor(String text, byte forward);

	public abstract void editorSelected();

	public abstract void editCancel();

	public abstract void tabPressed();

	protected abstract void setActiveCell(int row, int col);

	protected abstract String getActiveCellId();

	protected abstract CellLocation getMaxCellLocation();
}
