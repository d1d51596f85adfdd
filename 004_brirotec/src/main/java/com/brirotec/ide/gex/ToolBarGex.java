/*
 * Toolbar of the grid editor. Its command buttons pass their numeric id to GMGex.executeCmd, and
 * its format controls apply fonts, colours, alignment, borders, zoom and a format brush to the
 * active sheet's selection. refresh shows the active cell's format with actions suppressed by
 * preventAction, so showing values does not re-apply them. Buttons that need a sheet and the
 * format controls start disabled and are enabled by setSheetButtonsEnabled and setBarEnabled.
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.LineCellStyleComboBox;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Toolbar of an active sheet: file and edit commands (run as menu commands) and the format
 * controls (font, colours, alignment, borders, format brush, zoom) applied to the selection.
 */
public class ToolBarGex extends JToolBar implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Read from the message bundle when the class loads; the zoom combo shows it for the fit-whole
	 * choice.
	 */
	public static final String STR_WHOLE = IdeGexMessage.get().getMessage("toolbargex.whole");
	/**
	 * Only the property keys listed here are copied into the brush.
	 */
	private static final byte[] BRUSH_KEYS = { 31, 32, 36, 37, 40, 41, 42, 43, 44 };

	/**
	 * Items are Integers, which the Number cast in actionPerformed relies on.
	 */
	public JComboBox fontSize = new JComboBox(new Object[] { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36, 48, 72 });
	public ColorComboBox foreColor = new ColorComboBox(), backColor = new ColorComboBox(), borderColor = new ColorComboBox();
	public JComboBox borderWidth = new JComboBox(new Object[] { 1f, 1.5f, 2f, 3f });
	public LineCellStyleComboBox borderStyle = new LineCellStyleComboBox();
	/** 0 all cells, 8 outline, 1 top, 2 bottom, 3 left, 4 right, -1 remove */
	public JComboBox borderSetting = new JComboBox();
	public JToggleButton brush = new JToggleButton("\u2712");
	/**
	 * Parallel to the items of borderSetting: entry i is the setting for combo index i.
	 */
	private static final byte[] SETTINGS = { 0, 8, 1, 2, 3, 4, -1 };
	private JComboBox ratio = new JComboBox(new Object[] { "200%", "150%", "100%", "75%", "50%", STR_WHOLE });
	private JToggleButton bold = new JToggleButton("B"), italic = new JToggleButton("I"), underline = new JToggleButton("U");
	private JButton left = new JButton("\u2190"), center = new JButton("\u2194"), right = new JButton("\u2192");
	/**
	 * Command buttons keyed by their numeric command id.
	 */
	private Map<Short, AbstractButton> buttons = new HashMap<Short, AbstractButton>();
	/**
	 * The first six entries are added before the zoom combo and the rest by addButtons, after it.
	 */
	private JComponent[] formats;
	/**
	 * True while values are set from code, so actionPerformed ignores the events this triggers.
	 */
	private boolean preventAction = false;
	/**
	 * The properties captured when the brush is switched on, applied later by applyBrush.
	 */
	private IByteMap brushMap;

	public ToolBarGex() {
		// Each entry is a command id and a message key, and null marks a separator; the id becomes
		// the button's action command.
		String[][] cmds = { { "5", "file.new" }, { "10", "file.open" }, { "2011", "file.save" }, null, { "6101", "edit.undo" },
				{ "6103", "edit.redo" }, null, { "6150", "edit.cut" }, { "6151", "edit.copy" }, { "6153", "edit.paste" }, null,
				{ "6181", "edit.merge" } };
		for (String[] c : cmds) {
			if (c == null) {
				addSeparator();
				continue;
			}
			JButton b = new JButton(GM.getMenuImageIcon(c[1]));
			String text = IdeGexMessage.get().getMessage("menu." + c[1]);
			// Text is shown only when no icon exists, but the tooltip always carries it.
			if (b.getIcon() == null) {
				b.setText(text);
			}
			b.setToolTipText(text);
			b.setActionCommand(c[0]);
			b.addActionListener(this);
			buttons.put(Short.valueOf(c[0]), b);
			add(b);
		}
		addSeparator();
		for (int s : SETTINGS) {
			// Label keys are built from the setting value, for example "toolbargex.border8" or
			// "toolbargex.border-1".
			borderSetting.addItem(IdeGexMessage.get().getMessage("toolbargex.border" + s));
		}
		// Colour combos hold RGB values as Integers.
		foreColor.setSelectedItem(new Integer(Color.black.getRGB()));
		backColor.setSelectedItem(new Integer(Color.white.getRGB()));
		borderColor.setSelectedItem(new Integer(Color.black.getRGB()));
		formats = new JComponent[] { bold, italic, underline, left, center, right, fontSize, foreColor, backColor, borderWidth,
				borderStyle, borderColor, borderSetting, brush };
		for (JComponent c : formats) {
			if (c instanceof AbstractButton) {
				((AbstractButton) c).addActionListener(this);
			} else {
				((JComboBox) c).addActionListener(this);
			}
			// Combos may grow to 70 pixels wide and buttons to 30, both at most 28 high.
			c.setMaximumSize(new Dimension(c instanceof JComboBox ? 70 : 30, 28));
		}
		for (int i = 0; i < 6; i++) {
			add(formats[i]);
		}
		ratio.setMaximumSize(new Dimension(90, 28));
		ratio.setEditable(true);
		ratio.setSelectedItem("100%");
		ratio.addActionListener(this);
		add(ratio);
		addButtons();
		// Everything starts disabled; opening a sheet enables the sheet buttons.
		setBarEnabled(false);
		setSheetButtonsEnabled(false);
	}

	/** The buttons that act on a sheet (all but new and open), off while no sheet is open; cut and copy follow the
	 * menu's output gate. */
	public void setSheetButtonsEnabled(boolean on) {
		for (Map.Entry<Short, AbstractButton> e : buttons.entrySet()) {
			boolean gated = e.getKey() == 6150 || e.getKey() == 6151;
			// Ids 5 and 10 (new and open) are never touched here, so they stay usable without a
			// sheet. Cut (6150) and copy (6151) also need GMGex.isOutputEnabled.
			if (e.getKey() > 10) {
				e.getValue().setEnabled(on && (!gated || GMGex.isOutputEnabled()));
			}
		}
	}

	/** Puts the font, colour, border and brush controls back on this bar. */
	public void addButtons() {
		// Starts at index 6, after the six controls placed before the zoom combo.
		for (int i = 6; i < formats.length; i++) {
			add(formats[i]);
		}
	}

	/** Shows the format of the active cell. */
	public void refresh(GexControl control, CalcNormalCell cell) {
		// The zoom is always updated; a null cell leaves the format controls as they are.
		setRatio(new Float(control.scale));
		if (cell == null) {
			return;
		}
		// Guarded so that selecting the cell's values does not fire them back at the sheet;
		// finally releases the guard even on failure.
		preventAction = true;
		try {
			bold.setSelected(cell.isBold());
			italic.setSelected(cell.isItalic());
			underline.setSelected(cell.isUnderline());
			fontSize.setSelectedItem(Integer.valueOf(cell.getFontSize()));
			foreColor.setSelectedItem(new Integer(cell.getForeColor()));
			backColor.setSelectedItem(new Integer(cell.getBackColor()));
		} finally {
			preventAction = false;
		}
	}

	public void setBarEnabled(boolean enabled) {
		// Even when enabled is true, the controls stay off unless GMGex.isAppearanceEnabled allows
		// them.
		boolean on = enabled && GMGex.isAppearanceEnabled();
		for (JComponent c : formats) {
			c.setEnabled(on);
		}
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		// An id without a button is ignored.
		AbstractButton b = buttons.get(cmdId);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	/** The zoom shown: a Float (1 is 100%) or STR_WHOLE. */
	public Object getRatio() {
		Object o = ratio.getSelectedItem();
		if (STR_WHOLE.equals(o)) {
			return STR_WHOLE;
		}
		try {
			// The percent sign is stripped and the number divided by 100; for example, "150%"
			// gives 1.5. Edited text that does not parse gives 1.
			return new Float(Float.parseFloat(String.valueOf(o).replace("%", "").trim()) / 100);
		} catch (NumberFormatException e) {
			return new Float(1);
		}
	}

	public void setRatio(Object r) {
		preventAction = true;
		// A number becomes a rounded percentage, for example 0.75 becomes "75%"; anything else
		// selects the whole choice.
		ratio.setSelectedItem(r instanceof Number ? Math.round(((Number) r).floatValue() * 100) + "%" : STR_WHOLE);
		preventAction = false;
	}

	/** Applies the format taken by the brush to the current selection and ends brushing. */
	public void applyBrush() {
		SheetGex sheet = (SheetGex) GVGex.appSheet;
		// The sheet is marked changed only when setProperty reports a change.
		if (brushMap != null && sheet != null && sheet.gexEditor.setProperty(brushMap)) {
			sheet.setChanged(true);
		}
		// Brushing always ends here, whether or not anything was applied.
		GVGex.bIsBrushing = false;
		brush.setSelected(false);
		if (sheet != null) {
			sheet.gexEditor.refreshCursor();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (preventAction) {
			return;
		}
		Object s = e.getSource();
		try {
			// Command buttons only forward their id and work without a sheet; every format control
			// below needs an active sheet.
			if (s instanceof JButton && buttons.containsValue(s)) {
				GMGex.executeCmd(Short.parseShort(e.getActionCommand()));
				return;
			}
			SheetGex sheet = (SheetGex) GVGex.appSheet;
			if (sheet == null) {
				return;
			}
			if (s == ratio) {
				Object r = getRatio();
				// Identity comparison works because getRatio returns the constant itself.
				if (r == STR_WHOLE) {
					sheet.executeCmd(GCGex.iZOOM);
				} else {
					// The Float fraction goes back to a percentage; 1.5 becomes 150.
					sheet.zoom(((Float) r).floatValue() * 100);
				}
			} else if (s == bold) {
				sheet.setBold(bold.isSelected());
			} else if (s == italic) {
				sheet.setItalic(italic.isSelected());
			} else if (s == underline) {
				sheet.setUnderline(underline.isSelected());
			} else if (s == left || s == center || s == right) {
				// Left maps to 0, centre to 2 and right to 4.
				sheet.setHalign((byte) (s == left ? 0 : s == center ? 2 : 4));
			} else if (s == fontSize) {
				sheet.setFontSize(((Number) fontSize.getSelectedItem()).shortValue());
			} else if (s == foreColor) {
				sheet.setForeColor(new Color(foreColor.getColor().intValue()));
			} else if (s == backColor) {
				sheet.setBackColor(backColor.getColor());
			} else if (s == borderSetting) {
				// The selected index picks the setting from SETTINGS; -1 passes style 0 and
				// setting 0 instead of the chosen style.
				byte set = SETTINGS[borderSetting.getSelectedIndex()];
				BorderDefine bd = new BorderDefine(set < 0 ? 0 : ((Byte) borderStyle.getSelectedItem()).byteValue(),
						borderColor.getColor().intValue(), ((Number) borderWidth.getSelectedItem()).floatValue());
				sheet.setCellBorder(bd, set < 0 ? 0 : set);
			} else if (s == brush) {
				// Each toggle captures the current selection's properties again, limited to the
				// BRUSH_KEYS present. The capture happens when brushing is switched off as well.
				GVGex.bIsBrushing = brush.isSelected();
				IByteMap all = sheet.gexEditor.getProperty(false);
				brushMap = new ByteMap();
				for (byte k : BRUSH_KEYS) {
					if (all != null && all.containsKey(k)) {
						brushMap.put(k, all.get(k));
					}
				}
				sheet.gexEditor.refreshCursor();
			}
		} catch (Exception x) {
			GM.showException(x);
		}
	}
}
