/*
 * Edits a graph's properties on a deep copy, so cancelling leaves the caller's GraphProperty
 * untouched. The constructor fills the controls from the copy. The axis button opens
 * DialogAxisColors and keeps its colours only on OK. ok writes every control back into the copy,
 * which getGraphProperty then returns. Type and image format live in combos as indexes and are
 * converted to codes on the way in and out.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.ide.gex.dialog.DialogGex;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Properties of a graph in a sheet: type, title, the category, series and value cells, position
 * and size, line thickness, image format, drawing options and the axis colours (DialogAxisColors).
 * Edits a copy; getGraphProperty gives it after OK.
 */
public class DialogGraphProperty extends DialogGex {
	private GraphProperty gp;
	/**
	 * The format names must stay in the same order as FORMATS, since the selected index picks the
	 * code.
	 */
	private JComboBox jCBType = new JComboBox(), jCBFormat = new JComboBox(new String[] { "JPG", "GIF", "PNG", "SVG" });
	private JTextField jTFTitle = new JTextField(), jTFCat = new JTextField(), jTFSer = new JTextField(),
			jTFVal = new JTextField();
	private JSpinner[] jSBounds = new JSpinner[4];
	private JSpinner jSThick = new JSpinner(new SpinnerNumberModel(1, 0, 20, 1));
	private JCheckBox[] jCB = new JCheckBox[4];
	private JButton jBAxis = new JButton();
	/**
	 * Held apart from gp, so colours chosen in the sub-dialog only reach the graph when ok runs.
	 */
	private int[] axisColors;
	private static final byte[] FORMATS = { GraphProperty.IMAGE_JPG, GraphProperty.IMAGE_GIF, GraphProperty.IMAGE_PNG,
			GraphProperty.IMAGE_SVG };

	public DialogGraphProperty(GraphProperty graph) {
		super("dialoggraph.title", 440, 520);
		gp = (GraphProperty) graph.deepClone();
		// One entry per type code from TYPE_COL to TYPE_PIE3DOBJ, so combo index i stands for the
		// code TYPE_COL + i.
		for (byte t = GraphProperty.TYPE_COL; t <= GraphProperty.TYPE_PIE3DOBJ; t++) {
			jCBType.addItem(new GraphTypeLabel(mm.getMessage("dialoggraph.type" + t), t));
		}
		jCBType.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object v, int i, boolean sel, boolean focus) {
				GraphTypeLabel l = (GraphTypeLabel) v;
				// Shows the GraphTypeLabel item's text and icon; anything else falls back to the
				// value's default rendering.
				boolean ok = l != null && l.getItem() != null;
				super.getListCellRendererComponent(list, ok ? l.getItem().getText() : v, i, sel, focus);
				if (ok) {
					setIcon(l.getItem().getIcon());
				}
				return this;
			}
		});
		int[] b = { gp.getX(), gp.getY(), gp.getW(), gp.getH() };
		String[] keys = { "x", "y", "w", "h" };
		addRow(0, "dialoggraph.type", jCBType);
		addRow(1, "dialoggraph.titletext", jTFTitle);
		addRow(2, "dialoggraph.category", jTFCat);
		addRow(3, "dialoggraph.series", jTFSer);
		addRow(4, "dialoggraph.value", jTFVal);
		for (int i = 0; i < 4; i++) {
			// Spinners start at the graph's x, y, width and height and allow 0 to 100000 in steps
			// of 10.
			jSBounds[i] = new JSpinner(new SpinnerNumberModel(b[i], 0, 100000, 10));
			addRow(5 + i, "dialoggraph." + keys[i], jSBounds[i]);
		}
		addRow(9, "dialoggraph.thick", jSThick);
		addRow(10, "dialoggraph.format", jCBFormat);
		boolean[] on = { gp.isRaisedBorder(), gp.isIgnoreNull(), gp.isGradientColor(), gp.isCutPie() };
		for (int i = 0; i < 4; i++) {
			// Check boxes 0 to 3 are raised border, ignore null, gradient colour and cut pie, in
			// the same order ok reads them back.
			jCB[i] = new JCheckBox(mm.getMessage("dialoggraph.option" + i), on[i]);
			addRow(11 + i, null, jCB[i]);
		}
		jBAxis.setText(mm.getMessage("dialoggraph.axis"));
		jBAxis.addActionListener(this);
		addRow(15, null, jBAxis);
		// The type code minus one is the combo index, clamped to 0..5 so an unknown code still
		// selects an entry; ok adds the one back.
		jCBType.setSelectedIndex(Math.max(0, Math.min(5, gp.getType() - 1)));
		jTFTitle.setText(gp.getTitle());
		jTFCat.setText(gp.getCategory());
		jTFSer.setText(gp.getSeries());
		jTFVal.setText(gp.getValue());
		jSThick.setValue(new Integer(gp.getLineThick()));
		for (int i = 0; i < FORMATS.length; i++) {
			// If the stored format is not in FORMATS the combo keeps its first entry, and ok then
			// writes JPG.
			if (FORMATS[i] == gp.getImageFormat()) {
				jCBFormat.setSelectedIndex(i);
			}
		}
		// May be null, in which case DialogAxisColors opens with its own defaults.
		axisColors = gp.getAxisColors();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() != jBAxis) {
			super.actionPerformed(e);
			return;
		}
		DialogAxisColors dac = new DialogAxisColors();
		if (axisColors != null) {
			dac.setAxisColors(axisColors);
		}
		dac.setVisible(true);
		// Only OK in the sub-dialog replaces the colours; cancelling keeps the previous ones.
		if (dac.getOption() == JOptionPane.OK_OPTION) {
			axisColors = dac.getAxisColors();
		}
	}

	protected boolean ok() {
		gp.setType((byte) (jCBType.getSelectedIndex() + 1));
		gp.setTitle(jTFTitle.getText());
		// The title keeps its blanks, while the cell references are trimmed.
		gp.setCategory(jTFCat.getText().trim());
		gp.setSeries(jTFSer.getText().trim());
		gp.setValue(jTFVal.getText().trim());
		gp.setLocation(((Number) jSBounds[0].getValue()).intValue(), ((Number) jSBounds[1].getValue()).intValue());
		gp.setW(((Number) jSBounds[2].getValue()).intValue());
		gp.setH(((Number) jSBounds[3].getValue()).intValue());
		gp.setLineThick(((Number) jSThick.getValue()).intValue());
		gp.setImageFormat(FORMATS[jCBFormat.getSelectedIndex()]);
		gp.setRaisedBorder(jCB[0].isSelected());
		gp.setIgnoreNull(jCB[1].isSelected());
		gp.setGradientColor(jCB[2].isSelected());
		gp.setCutPie(jCB[3].isSelected());
		gp.setAxisColors(axisColors);
		return true;
	}

	public GraphProperty getGraphProperty() {
		return gp;
	}
}
