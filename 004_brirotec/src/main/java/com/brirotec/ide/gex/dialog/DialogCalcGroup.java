/*
 * Shows a modal dialog for equal-value grouping options: whether to sort first, an optional
 * collation locale, and whether to regroup. A caller may preset the controls through setConfig,
 * shows the dialog, and afterwards reads getOption, isUngroup, isSort, getCollatorLocale and
 * isRegroup from the control states. rqInit fills the locale combo once with the available
 * locales, sorted by display name. The enabled states of the locale controls follow the sort
 * checkbox through jCBSortClicked. OK and Ungroup both report OK_OPTION and Ungroup also sets
 * isUngroup, while Cancel and the close box keep CANCEL_OPTION.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogCalcGroup extends JDialog {
	private static final long serialVersionUID = 1L;

	JPanel jPanel2 = new JPanel();

	VFlowLayout VFlowLayout1 = new VFlowLayout();

	JButton jBOK = new JButton();

	JButton jBCancel = new JButton();

	JPanel jPanel3 = new JPanel();

	JCheckBox jCBSort = new JCheckBox();

	private int m_option = JOptionPane.CANCEL_OPTION;

	private MessageManager mm = IdeGexMessage.get();

	JCheckBox jCBRegroup = new JCheckBox();

	VFlowLayout VFlowLayout2 = new VFlowLayout();

	JLabel labelNote = new JLabel();

	JComboBoxEx jCBCollatorLocale = new JComboBoxEx();
	private JCheckBox jCBUseLocale = new JCheckBox();
	private JButton jBUngroup = new JButton();

	public DialogCalcGroup() {
		super(GV.appFrame, "等值分组", true);
		try {
			rqInit();
			// Sorting starts checked, and setSort also syncs the enabled states of the locale
			// controls.
			setSort(true);
			setSize(400, 150);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			// Runs after rqInit, so the localized texts replace the literal labels and title set
			// earlier.
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void resetLangText() {
		setTitle(mm.getMessage("dialogcalcgroup.title"));
		jBOK.setText(mm.getMessage("button.group"));//分组
		jBCancel.setText(mm.getMessage("button.cancel"));
		jCBSort.setText(mm.getMessage("dialogcalcgroup.sort"));
		jCBRegroup.setText(mm.getMessage("dialogcalcgroup.regroup"));
		jBUngroup.setText(mm.getMessage("button.ungroup"));
		MessageManager mmGex = IdeGexMessage.get();
		jCBUseLocale.setText(mmGex.getMessage("dialogcalcsort.uselocale"));//使用本地化规则
	}

	public int getOption() {
		return m_option;
	}

	public void setConfig(boolean sort, Locale locale, boolean canRegroup) {
		// The locale checkbox reflects whether a locale was given. A locale missing from code is
		// not selected, which leaves the earlier selection, such as the default locale, in place.
		jCBUseLocale.setSelected(locale != null);
		jCBCollatorLocale.setEnabled(locale != null);
		if (locale != null && code.contains(locale)) {
			jCBCollatorLocale.setSelectedItem(locale.getDisplayName());
		}
		// Must come after the combo's enabled state is set, because jCBSortClicked recomputes it.
		// With sort false, the combo and the locale checkbox end up disabled even when a locale
		// was given.
		setSort(sort);
		jCBRegroup.setEnabled(canRegroup);
		// When regrouping is not allowed, the box is both disabled and cleared, so isRegroup
		// returns false.
		if(!canRegroup){
			jCBRegroup.setSelected(false);	
		}
	}

	public boolean isSort() {
		return jCBSort.isSelected();
	} 

	public Locale getCollatorLocale() {
		// Returns null while the locale box is unchecked, whatever the combo shows. Otherwise it
		// returns the combo's data item, a Locale taken from code, not the display string.
		if (!jCBUseLocale.isSelected())
			return null;
		return (Locale) jCBCollatorLocale.x_getSelectedItem();
	}
	
	public boolean isRegroup(){
		return jCBRegroup.isSelected();
	}

	private void setSort(boolean isSort) {
		jCBSort.setSelected(isSort);
		jCBSortClicked();
	}

	private void jCBSortClicked() {
		// The locale checkbox is usable only while sorting, and the combo also needs that checkbox
		// checked. Example: sort on and locale off gives an enabled checkbox and a disabled combo.
		jCBUseLocale.setEnabled(jCBSort.isSelected());
		jCBCollatorLocale.setEnabled(jCBSort.isSelected() && jCBUseLocale.isSelected());
	}

	/**
	 * Only the Ungroup button sets this, and it also reports OK_OPTION, so test this flag before
	 * treating OK as a group request.
	 */
	private boolean isUngroup = false;
	public boolean isUngroup() {
		return isUngroup;
	}

	private void rqInit() throws Exception {
		jPanel2.setLayout(VFlowLayout1);
		jBOK.setMnemonic('G');
		jBOK.setText("分组(G)");
		// The adapter calls jBOK_actionPerformed, which reports OK but leaves isUngroup false.
		jBOK.addActionListener(new DialogCalcGroup_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogCalcGroup_jBCancel_actionAdapter(
				this));
		jBUngroup.setMnemonic('U');
		jBUngroup.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				m_option = JOptionPane.OK_OPTION;
				isUngroup = true;
				close();
			}
		});
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this
				.addWindowListener(new DialogCalcGroup_this_windowAdapter(this));
		jPanel3.setLayout(VFlowLayout2);
		jCBSort.setText("先排序后分组");
		jCBSort.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				jCBSortClicked();
			}
		});
		jCBRegroup.setToolTipText(mm.getMessage("dialogcalcgroup.cantgroup"));
		jCBRegroup.setText("重新分组");
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBUngroup, null);
		jPanel2.add(new JPanel(), null);
		jPanel2.add(jBCancel, null);
		this.getContentPane().add(jPanel3, BorderLayout.CENTER);
		jPanel3.add(jCBSort, null);
		JPanel panel1 = new JPanel(new GridBagLayout());
		panel1.add(jCBUseLocale,	GM.getGBC(1, 1));
		panel1.add(jCBCollatorLocale, GM.getGBC(1, 2, true));
		jPanel3.add(panel1);
		jPanel3.add(jCBRegroup, null);
		jPanel3.add(labelNote, null);
		jPanel3.add(new JPanel(), GM.getGBC(5, 1, false, true));
		jCBUseLocale.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Ignores the sort box. The locale box can be clicked only while sort is on,
				// because jCBSortClicked disables it otherwise.
				jCBCollatorLocale.setEnabled(jCBUseLocale.isSelected());
			}
		});
		
		// code and disp are filled in step, so entry i of code is the Locale whose display name is
		// entry i of disp; x_setData pairs them for the combo.
		code = new Vector();
		Vector disp = new Vector();
		HashMap localeMap = new HashMap();
		
		try { 
			Locale[] locales = Locale.getAvailableLocales();
			String[] disps = new String[locales.length];
			for (int i = 0; i < locales.length; i++) {
				disps[i] = locales[i].getDisplayName();
				// Keyed by display name. When two locales share a name, the later one wins and the
				// sorted names list that name twice, both pointing to that locale.
				localeMap.put(disps[i], locales[i]);
			}
			// Sorting the names, not the locales, fixes the combo order; the map then recovers
			// each Locale.
			Arrays.sort(disps);

			for (int i = 0; i < disps.length; i++) {
				code.add(localeMap.get(disps[i]));
				disp.add(disps[i]);
			}
		} catch (Exception e) {
		}

		// Any exception while listing locales is swallowed. The combo is then filled from whatever
		// had been added to code before it, possibly nothing.
		jCBCollatorLocale.x_setData(code, disp);
		// Preselects the platform default locale only when it appears in the list, choosing it by
		// its display name.
		if (code.contains(Locale.getDefault()))
			jCBCollatorLocale.setSelectedItem(Locale.getDefault().getDisplayName());
	}
	
	/** 可选的排序区域，按显示名排序 */
	Vector code;

	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		close();
	}
}

/**
 * Forwards the Cancel button's action to jBCancel_actionPerformed, which closes without changing
 * the option.
 */
class DialogCalcGroup_jBCancel_actionAdapter implements ActionListener {
	private DialogCalcGroup adaptee;

	DialogCalcGroup_jBCancel_actionAdapter(DialogCalcGroup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCalcGroup_jBOK_actionAdapter implements ActionListener {
	private DialogCalcGroup adaptee;

	DialogCalcGroup_jBOK_actionAdapter(DialogCalcGroup adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCalcGroup_this_windowAdapter extends WindowAdapter {
	private DialogCalcGroup adaptee;

	DialogCalcGroup_this_windowAdapter(DialogCalcGroup adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
