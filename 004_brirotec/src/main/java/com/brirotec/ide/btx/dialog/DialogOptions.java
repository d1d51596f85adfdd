/*
 * Builds and runs the modal options dialog for the application frame. The constructor first lays
 * out the widgets with rqInit, which hard-codes Chinese labels. It then fills them from the static
 * ConfigOptions fields and the license text in GV.config with load, sizes the window from the
 * font-size option, and finally replaces the labels with localized text. Pressing OK runs save,
 * which writes the widget values back into ConfigOptions and persists them together with the
 * license text. It then refreshes the main frame and closes. The three small adapter classes
 * forward button and combo events to the dialog's package-level handlers.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.BTX;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.LookAndFeelManager;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.manager.DialogScanLicense;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/**
 * 选项对话框
 *
 */
public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private JPanel jPanelButton = new JPanel();
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	JLabel labelLNF = new JLabel();
	private JComboBoxEx jCBLNF = new JComboBoxEx();
	private JCheckBox jCBAutoOpen = new JCheckBox();
	JCheckBox jCBIdeConsole = new JCheckBox();
	JLabel labelLicense = new JLabel("授权文件");
	private JTextArea jTFLicenseFile = new JTextArea();
	JScrollPane spLicenseFile = new JScrollPane(jTFLicenseFile);
	private JButton jBLicense = new JButton("打开");
	private JTabbedPane tabMain = new JTabbedPane();
	private JLabel lbIRowCount = new JLabel("每页行数");
	/**
	 * Rows-per-page spinner: starts at 1000, may go from 1 up to Integer.MAX_VALUE, and steps by
	 * 10.
	 */
	private JSpinner jspIRowCount = new JSpinner(new SpinnerNumberModel(1000, 1, Integer.MAX_VALUE, 10));
	private JLabel lbIColCount = new JLabel("界面字大小");
	/**
	 * Font-size spinner: starts at 12, is limited to 10–30 and steps by 1; its saved value also
	 * scales this dialog's size on the next open.
	 */
	private JSpinner jspIColCount = new JSpinner(new SpinnerNumberModel(12, 10, 30, 1));
	private JPanel panelNormal = new JPanel();

	private MessageManager mm = IdeCommonMessage.get();
	/**
	 * Index of the single "常规" tab, which rqInit adds; resetLangText relies on that tab already
	 * existing.
	 */
	private final byte TAB_NORMAL = 0;
	
	public DialogOptions() {
		super(GV.appFrame, "选项", true);
		try {
			// Order matters: rqInit must create the tab and the combo data before load selects
			// items, and resetLangText must run last so the localized text replaces rqInit's
			// hard-coded labels.
			rqInit();
			load();
			//确定字体大小后按比例设置尺寸
			double rate = 1d;
			// The size grows only for fonts above 12; for example, 15 gives rate 1.25 and a
			// 525x400 window, while 10–12 keep the base 420x320.
			if(ConfigOptions.iColCount.intValue()>12){
				rate = ConfigOptions.iColCount.intValue()*1.0f/12;
			}
			this.setSize((int)(420*rate), (int)(320*rate));
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}
	
	void resetLangText(){
		this.setTitle(mm.getMessage("dialogoptions.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jCBAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
		labelLNF.setText(mm.getMessage("dialogoptions.applnf"));
		jCBIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
		lbIRowCount.setText(mm.getMessage("dialogoptions.rowsperpage"));
		tabMain.setTitleAt(TAB_NORMAL, mm.getMessage("dialogoptions.panel0"));
	}

	/**
	 * Copies every widget value into the static ConfigOptions fields, then persists them and the
	 * license text; it returns true unless an earlier step throws.
	 */
	private boolean save() throws Throwable {
		ConfigOptions.bAutoOpen = new Boolean(jCBAutoOpen.isSelected());
		// The cast requires the codes passed to x_setData in rqInit to be Byte values.
		ConfigOptions.iLookAndFeel = (Byte) jCBLNF.x_getSelectedItem();
		ConfigOptions.iRowCount = (Integer)jspIRowCount.getValue();
		ConfigOptions.iColCount = (Integer)jspIColCount.getValue();
		ConfigOptions.bIdeConsole=new Boolean(jCBIdeConsole.isSelected());
		
		BrirotecConfig config = GV.config;
		// Creates GV.config on demand so that the license text below has an object to be stored
		// in.
		if(config == null) {
			config = new BrirotecConfig();
			GV.config = config;
		}
		ConfigOptions.save();
		
		GV.config.setRalbetixLicense(jTFLicenseFile.getText());
		// A failure to write the config file is shown but not rethrown, so the dialog still
		// reports success and closes.
		try{
			ConfigUtilIde.writeConfig();
		}catch(Exception ex){
			GM.showException(ex);
		}
		return true;
	}

	/**
	 * Pushes the current settings into the widgets and also registers the license button listener,
	 * so it must run only once per dialog or the button would get a second listener.
	 */
	private void load() {
		jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen);
		jspIRowCount.setValue(ConfigOptions.iRowCount);
		jspIColCount.setValue(ConfigOptions.iColCount);
		// The stored look-and-feel code is passed through getValidLookAndFeel before selection, so
		// the combo is given a value from getValidLookAndFeel rather than the raw stored code.
		jCBLNF.x_setSelectedCodeItem(LookAndFeelManager
				.getValidLookAndFeel(ConfigOptions.iLookAndFeel));
		jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole);
		jTFLicenseFile.setText(GV.config.getRalbetixLicense());
		jBLicense.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DialogScanLicense dsl = new DialogScanLicense(jTFLicenseFile.getText(), (byte) 1, DialogOptions.this);
				dsl.setVisible(true);
				// The path is read after setVisible returns; a null result leaves the existing
				// license text untouched.
				String newFile = dsl.getSelectedFile();
				if(newFile != null) {
					jTFLicenseFile.setText(newFile);
				}
			}
		});
	}

	private void rqInit() throws Exception {
		jCBAutoOpen.setForeground(Color.blue);
		jCBAutoOpen.setText("自动打开(最近文件)");
		jCBLNF.addActionListener(new DialogOptions_jCBLNF_actionAdapter(this));
		// The code list and the display list are paired by position, so the combo shows display
		// names while save reads the matching code.
		Vector lnfCodes=LookAndFeelManager.listLNFCode();
		Vector lnfDisplays=LookAndFeelManager.listLNFDisp();
		jCBLNF.x_setData(lnfCodes,lnfDisplays);
		jCBIdeConsole.setText("接管控制台");
		jCBIdeConsole.setForeground(Color.blue);
		lbIColCount.setForeground(Color.blue);
		
		jPanelButton.setLayout(new VFlowLayout());
		jBOK.setActionCommand("");
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogOptions_jBOK_actionAdapter(this));
		jBOK.setMnemonic('O');
		jBCancel.setActionCommand("");
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogOptions_jBCancel_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jPanelButton.add(jBOK, null);
		jPanelButton.add(jBCancel, null);

		// Lays out the general tab as a grid: checkboxes in row 1 across two columns, the spinners
		// in rows 2–3, the look and feel in row 4, the license label and button in row 5, the
		// license text in row 6 and a red notice in row 7.
		panelNormal.setLayout(new GridBagLayout());
		
		JPanel jPanel2 = new JPanel();
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.setColumns(2);
		gridLayout2.setRows(2);
		jPanel2.setLayout(gridLayout2);
		jPanel2.add(jCBAutoOpen,null);
		jPanel2.add(jCBIdeConsole,null);
		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		gbc.gridwidth = 2;
		panelNormal.add(jPanel2, gbc);
		
		labelLNF.setForeground(Color.blue);
		panelNormal.add(lbIRowCount, GM.getGBC(2, 1));
		panelNormal.add(jspIRowCount, GM.getGBC(2, 2, true));
		panelNormal.add(lbIColCount, GM.getGBC(3, 1));
		panelNormal.add(jspIColCount, GM.getGBC(3, 2, true));
		
		panelNormal.add(labelLNF,GM.getGBC(4,1));
		panelNormal.add(jCBLNF,	GM.getGBC(4,2, true));
		labelLicense.setForeground(Color.blue);
		panelNormal.add(labelLicense, GM.getGBC(5, 1));
		JPanel panelBtn = new JPanel(new GridBagLayout());
		// An empty stretching label takes the spare width so the license button sits at the right
		// edge.
		panelBtn.add(new JLabel(""), GM.getGBC(1, 1, true, false, 0, 0)); //占位，使按钮靠右
		panelBtn.add(jBLicense, GM.getGBC(1, 2, false, false, 0, 0));
		panelNormal.add(panelBtn, GM.getGBC(5, 2, true));
		
		gbc = GM.getGBC(6, 1, true, true);
		gbc.gridwidth = 2;
		panelNormal.add(spLicenseFile, gbc);
		// Wrapping lines with no horizontal scrollbar keeps a long license path readable inside
		// the fixed dialog width.
		jTFLicenseFile.setLineWrap(true);
		spLicenseFile.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		spLicenseFile.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		JLabel labelNotice = new JLabel(mm.getMessage("dialogoptions.attention"));
		labelNotice.setForeground(Color.red);
		gbc = GM.getGBC(7, 1, true, false);
		gbc.gridwidth = 2;
		panelNormal.add(labelNotice, gbc);
		
		tabMain.add(panelNormal,"常规");
		
		// Together with DO_NOTHING_ON_CLOSE below, this makes the window close button dispose the
		// dialog without saving or storing its dimensions.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				DialogOptions.this.dispose();
			}
		});
		getContentPane().add(tabMain, BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.EAST);
		
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setModal(true);
	}

	/**
	 * Picking a look and feel has no immediate effect; the selection is read only by save.
	 */
	void jCBLNF_actionPerformed(ActionEvent e) {
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Saves, refreshes the main frame (which must be a BTX), stores the window dimensions and
	 * closes; any throwable is shown and the dialog stays open.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		try {
			if(!save()) return;
			((BTX) GV.appFrame).refresh();
			GM.setWindowDimension(this);
			this.dispose();
		} catch (Throwable t) {
			GM.showException(t);
		}
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

}

class DialogOptions_jBOK_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogOptions_jBCancel_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogOptions_jCBLNF_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jCBLNF_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBLNF_actionPerformed(e);
	}
}
