/*
 * Collects the import defaults into a FileDefaultConfig. When Save is checked, OK also writes them
 * under the FileDefaultConfig node of the user config file. The deal type is the index of the
 * chosen entry in the dealtypes message. The separator list shows a tab as backslash-t, and it is
 * turned into a real tab when read.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.usermodel.FileDefaultConfig;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The defaults of a file import: what to do with a table name in use (rename and add, skip,
 * merge), charset, separator and sheet. "Save" keeps them in the user config.
 */
public class DialogFileOptions extends DialogBase {
	private static final long serialVersionUID = 1L;
	private static MessageManager mm = IdeGtmMessage.get();
	private JComboBox dealType = new JComboBox(mm.getMessage("dialogfileoptions.dealtypes").split(","));
	private JComboBox charset = new JComboBox(new String[] { "GBK", "UTF8" });
	private JComboBox seperator = new JComboBox(new String[] { "\\t", ",", ";", "|" });
	private JTextField sheet = new JTextField("0");
	private JCheckBox save = new JCheckBox(mm.getMessage("dialogfileoptions.save"));

	public DialogFileOptions() {
		super(mm.getMessage("dialogfileoptions.title"), 380, 240);
		// The charset box is editable, so any typed name is passed on as it stands.
		charset.setEditable(true);
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		// The labels come from one comma-separated message with at least four entries, in the
		// order deal type, charset, separator, sheet.
		String[] labels = mm.getMessage("dialogfileoptions.labels").split(",");
		java.awt.Component[] cs = { dealType, charset, seperator, sheet };
		for (int i = 0; i < cs.length; i++) {
			p.add(new JLabel(labels[i]));
			p.add(cs[i]);
		}
		p.add(save);
		getContentPane().add(p);
	}

	public FileDefaultConfig getFileDefaultConfig() {
		FileDefaultConfig fdc = new FileDefaultConfig();
		fdc.setDealType((byte) dealType.getSelectedIndex());
		fdc.setCharset((String) charset.getSelectedItem());
		String sep = (String) seperator.getSelectedItem();
		// The shown backslash-t becomes a real tab character; the other separators pass unchanged.
		fdc.setSeperator("\\t".equals(sep) ? "\t" : sep);
		// The sheet index is kept as trimmed text and not parsed here.
		fdc.setSheetIndex(sheet.getText().trim());
		fdc.setSave(save.isSelected());
		return fdc;
	}

	protected boolean ok() {
		// With Save unchecked, OK closes and writes nothing.
		if (!save.isSelected()) {
			return true;
		}
		FileDefaultConfig fdc = getFileDefaultConfig();
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			cf.setConfigNode(FileDefaultConfig.NODE);
			cf.setAttrValue(FileDefaultConfig.SAMENAMEFILE_NODE, String.valueOf(fdc.getDealType()));
			// Always written as "true", since this code runs only when Save is checked.
			cf.setAttrValue(FileDefaultConfig.ISSAVE_NODE, "true");
			cf.setAttrValue(FileDefaultConfig.CHARSET_NODE, fdc.getCharset());
			cf.setAttrValue(FileDefaultConfig.SEPERATOR_NODE, fdc.getSeperator());
			cf.setAttrValue(FileDefaultConfig.SHEETINDEX_NODE, fdc.getSheetIndex());
			cf.save();
		} catch (Exception e) {
			// A write failure is shown, yet OK still closes the dialog.
			GM.showException(e);
		}
		return true;
	}
}
