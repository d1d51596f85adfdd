/*
 * Shows a modal dialog that takes a URL, user and password, opens a DQL JDBC connection with the
 * dialog's file path in the connection properties, and reports whether that worked. init builds
 * the layout and fills the editable combos and password field from the "REMOTE" node of the config
 * file through getInitValue. A successful upload writes the values back through setInitValue, with
 * the entry just used moved to the front of its comma list by sort. A failure goes to the red
 * error label and is kept in th, so the detail button can show its full trace. whenClose saves the
 * checkbox options, switches the config file back to its earlier node, saves it and disposes the
 * dialog; callers then read getOption.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.ralbetix.dql.jdbc.DQLConnection;
import com.ralbetix.dql.jdbc.DQLDriver;
import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.PwdUtils;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

public class DialogUploadLmd extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	/**
	 * Attribute keys read and written in the "REMOTE" node of the config file by getInitValue and
	 * setInitValue.
	 */
	public static final String N_URL = "url";
	public static final String N_USER = "user";
	public static final String N_PASSWORD = "password";
	public static final String N_AUTO = "auto";

	private JButton buttonUpload = new JButton();
	private JButton buttonCancel = new JButton();
	private JComboBoxEx comboUrl = new JComboBoxEx();
	private JComboBoxEx comboUser = new JComboBoxEx();
	private JPasswordField textPwd = new JPasswordField();
	private JCheckBox cbPwd = new JCheckBox();
	private JCheckBox cbAuto = new JCheckBox();
	private JLabel labelError = new JLabel();
	/**
	 * Hidden and disabled until upload fails; a click reaches actionPerformed, which shows the
	 * stack trace of th.
	 */
	private JButton buttonThrowable = new JButton();
	/**
	 * The last failure caught by upload; null until one happens.
	 */
	private Throwable th = null;
	/**
	 * Stays -1 on cancel or window close; becomes JOptionPane.OK_OPTION only after upload returns
	 * true.
	 */
	private int m_option = -1;
	/**
	 * Passed to the driver as a connection property under an empty key.
	 */
	private String filePath;

	/**
	 * Any exception while building is shown through GM.showException instead of thrown, so the
	 * caller still gets a dialog instance.
	 */
	public DialogUploadLmd(String filePath) {
		super(GV.appFrame, "发布", true);
		try {
			this.filePath = filePath;
			init();
			setTitle(mm.getMessage("dialogupload.title"));
			GM.setDialogDefaultButton(this, buttonUpload, buttonCancel);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public int getOption() {
		return m_option;
	}

	public boolean isAutoLogin() {
		return cbAuto.isSelected();
	}

	public String getUrl() {
		return getComboBoxText(comboUrl);
	}

	public String getUser() {
		return getComboBoxText(comboUser);
	}

	public String getPassword() {
		return new String(textPwd.getPassword());
	}

	public String getError() {
		return labelError.getText();
	}

	public Throwable getThrowable() {
		return th;
	}

	/**
	 * Returns true only when the driver returns a connection; the values are then remembered and
	 * the connection is closed at once. Returns false with labelError set when the URL is blank or
	 * when anything is thrown.
	 */
	public boolean upload() {
		String surl = getUrl();
		String user = getUser();
		String pwd = new String(textPwd.getPassword());
		// The blank-URL check runs before any connection attempt.
		if (!StringUtils.isValidString(surl)) {
			labelError.setText(mm.getMessage("dialogupload.urlempty"));
			return false;
		}
		// Hides the detail button left by an earlier failure before the new attempt.
		buttonThrowable.setEnabled(false);
		buttonThrowable.setVisible(false);
		DQLConnection con = null;
		PreparedStatement st = null;
		try {
			Properties info = new Properties();
			// Properties, being a Hashtable, rejects null values, so a missing user becomes an
			// empty string.
			info.setProperty("user", user == null ? "" : user);
			info.setProperty("password", pwd == null ? "" : pwd);
			info.setProperty("", filePath);
			// Under the JDBC Driver contract, connect returns null for a URL it does not accept;
			// the SQLException below sends that case down the same failure path.
			con = (DQLConnection) new DQLDriver().connect(surl, info);
			if (con == null) throw new SQLException("Not a DQL url: " + surl);
			// Values are saved only after a connection opened, so a failing URL or user is not
			// added to the remembered lists.
			if (StringUtils.isValidString(surl)) {
				// The URL just used becomes the head of the stored list, followed by the other
				// entries the combo already holds.
				setInitValue(N_URL, sort(surl, comboUrl.totalItems()));
			}
			if (StringUtils.isValidString(user)) {
				setInitValue(N_USER, sort(user, comboUser.totalItems()));
			}
			if (StringUtils.isValidString(pwd)) {
				// The password is stored encrypted; init decrypts it when it fills the field.
				setInitValue(N_PASSWORD, PwdUtils.encrypt(pwd));
			}
		} catch (Throwable th) {
			this.th = th;
			labelError.setText(th.getMessage());
			buttonThrowable.setVisible(true);
			buttonThrowable.setEnabled(true);
			return false;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns the selected item when it is a valid string, otherwise the editor's current text,
	 * which covers text typed but not yet committed; returns null if the editor is not a text
	 * component.
	 */
	private String getComboBoxText(JComboBox combo) {
		Object item = combo.getSelectedItem();
		if (StringUtils.isValidString(item)) {
			return (String) item;
		}
		Component c = combo.getEditor().getEditorComponent();
		if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		}
		return null;
	}

	/**
	 * Runs for Upload after success, for Cancel and for the window close button. A failed save is
	 * only printed, so the dialog still closes.
	 */
	private void whenClose() {
		ConfigOptions.bAutoLogin = new Boolean(cbAuto.isSelected());
		ConfigOptions.bRemenberPassword = new Boolean(cbPwd.isSelected());
		try {
			ConfigOptions.save();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		// cf exists only once getInitValue or setInitValue has loaded it. Its earlier node is
		// restored before saving, so the file is saved with that node selected rather than
		// "REMOTE".
		if (cf != null) {
			cf.setConfigNode(oldConfigNode);
			try {
				cf.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GM.setWindowDimension(this);
		dispose();
	}

	private ConfigFile cf = null;
	private String oldConfigNode = null;

	/**
	 * The first call loads the config file, remembers its current node and switches to "REMOTE".
	 * Any failure gives null.
	 */
	private String getInitValue(String attr) {
		try {
			if (cf == null) {
				cf = ConfigFile.getConfigFile();
				oldConfigNode = cf.getConfigNode();
				cf.setConfigNode("REMOTE");
			}

			return cf.getAttrValue(attr);
		} catch (Throwable x) {
		}

		return null;
	}

	/**
	 * Loads the config file lazily in the same way as getInitValue; a failure drops the value
	 * without notice.
	 */
	private void setInitValue(String attr, String value) {
		try {
			if (cf == null) {
				cf = ConfigFile.getConfigFile();
				oldConfigNode = cf.getConfigNode();
				cf.setConfigNode("REMOTE");
			}
			cf.setAttrValue(attr, value);
		} catch (Throwable e) {
		}
	}

	/**
	 * Puts selectedItem first and appends every other entry, skipping those equal to it. For
	 * example, if Section yields a, b, c and selectedItem is b, the result is "b,a,c".
	 */
	private String sort(String selectedItem, String totalItems) {
		String sortString = selectedItem;
		Section s = new Section(totalItems);
		Vector v = s.toVector();
		for (int i = 0; i < v.size(); i++) {
			if (!v.get(i).equals(selectedItem)) {
				sortString += "," + v.get(i);
			}
		}
		return sortString;
	}

	/**
	 * Only the detail button uses this listener; the other buttons and checkboxes get their own
	 * listeners in init.
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (buttonThrowable == c) {
			DialogInputText dit = new DialogInputText(GV.appFrame, false);
			dit.setText(getStackTrace(th));
			dit.setVisible(true);
		}
	}

	/**
	 * Builds toString plus one CRLF-separated line per frame, then recurses into the cause after
	 * "Caused by:". The cause's own toString follows that text directly on the same line. A null
	 * throwable gives null.
	 */
	public static String getStackTrace(Throwable th) {
		if (th == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(th.toString());
		StackTraceElement[] trace = th.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			buf.append("\r\n");
			buf.append(trace[i]);
		}
		Throwable cause = th.getCause();
		if (cause != null) {
			buf.append("\r\n");
			buf.append("Caused by:");
			buf.append(getStackTrace(cause));
		}
		return buf.toString();
	}

	/**
	 * Builds the layout, sizes the dialog from the logo, loads the remembered values and wires the
	 * listeners, in that order.
	 */
	private void init() {
		buttonUpload.setMnemonic('U');
		buttonUpload.setText(IdeGtmMessage.get().getMessage("dialogupload.upload"));
		buttonCancel.setMnemonic('C');
		buttonCancel.setText(IdeGtmMessage.get().getMessage("dialogupload.cancel"));
		buttonThrowable.addActionListener(this);

		JLabel labelUrl = new JLabel("URL");
		JLabel labelUser = new JLabel(IdeGtmMessage.get().getMessage("dialogupload.user"));
		JLabel labelPwd = new JLabel(IdeGtmMessage.get().getMessage("dialogupload.password"));

		cbAuto.setText(IdeGtmMessage.get().getMessage("dialogupload.auto"));
		cbPwd.setText(IdeGtmMessage.get().getMessage("dialogupload.remenberpwd"));

		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JPanel panelEast = new JPanel(new VFlowLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);
		panelEast.add(buttonUpload);
		panelEast.add(buttonCancel);

		JPanel panelInput = new JPanel(new GridBagLayout());
		panelCenter.add(panelInput);
		panelInput.add(labelUrl, GM.getGBC(0, 0));
		panelInput.add(comboUrl, GM.getGBC(0, 1, true));
		panelInput.add(labelUser, GM.getGBC(1, 0));
		panelInput.add(comboUser, GM.getGBC(1, 1, true));
		panelInput.add(labelPwd, GM.getGBC(2, 0));
		panelInput.add(textPwd, GM.getGBC(2, 1, true));
		GridBagConstraints gbc = GM.getGBC(3, 0, true);
		gbc.gridwidth = 2;
		panelInput.add(cbAuto, gbc);
		gbc = GM.getGBC(4, 0, true);
		gbc.gridwidth = 2;
		panelInput.add(cbPwd, gbc);
		JPanel panelError = new JPanel(new GridBagLayout());
		buttonThrowable.setEnabled(false);
		panelError.add(labelError, GM.getGBC(0, 0, true));
		panelError.add(buttonThrowable, GM.getGBC(0, 1));
		panelCenter.add(panelError, BorderLayout.SOUTH);
		panelError.setPreferredSize(new Dimension(500, 30));
		labelError.setForeground(Color.RED);
		ImageIcon icon = GM.getLogoImage(false, false);
		JLabel labelLogo = new JLabel();
		boolean isLongLogo = false;
		if (icon != null) {
			Image image = icon.getImage();
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// A logo more than twice as wide as it is tall counts as long. For example, 860x200
			// has a ratio of 4.3, is scaled to 430x100 and goes above the inputs in a 550x350
			// dialog.
			isLongLogo = (w * 1.0 / h) > 2.0;
			if (isLongLogo) {
				image = image.getScaledInstance(430, (int) (430.0 * h / w), Image.SCALE_SMOOTH);
			} else {
				// Other logos get their longer side scaled to 150 and go to the left in a 550x210
				// dialog. For example, 300x200 becomes 150x100 and 100x200 becomes 75x150.
				if (w > h) {
					image = image.getScaledInstance(150, (int) (150.0 * (h * 1.0 / w)), Image.SCALE_SMOOTH);
				} else {
					image = image.getScaledInstance((int) (150.0 * (w * 1.0 / h)), 150, Image.SCALE_SMOOTH);
				}
			}
			labelLogo = new JLabel(new ImageIcon(image));
		} else {
			labelLogo = new JLabel();
		}
		if (isLongLogo) {
			panelCenter.add(labelLogo, BorderLayout.NORTH);
			setSize(550, 350);
		} else {
			panelCenter.add(labelLogo, BorderLayout.WEST);
			setSize(550, 210);
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				whenClose();
			}
		});
		buttonThrowable.setText(IdeGtmMessage.get().getMessage("dialogupload.message"));
		buttonThrowable.setVisible(false);

		comboUser.setEditable(true);
		comboUrl.setEditable(true);
		// Loads the stored comma lists and the decrypted password from the config file.
		String urls = getInitValue(N_URL);
		Section s = new Section(urls);
		Vector vUrl = s.toVector();

		String users = getInitValue(N_USER);
		s = new Section(users);
		Vector vUser = s.toVector();
		String pwd = getInitValue(N_PASSWORD);
		pwd = PwdUtils.decrypt(pwd);
		// Sample entries are filled in only when nothing at all is stored yet.
		if (vUrl.isEmpty() && vUser.isEmpty() && !StringUtils.isValidString(pwd)) {
			vUrl.add("url: jdbc:ralbetix:dql://lmd=[x.glmd]&config=[xxx.xml]");
			vUser.add("root");
			pwd = "root";
		}
		comboUrl.setListData(vUrl);
		if (vUrl.size() > 0) {
			comboUrl.setSelectedIndex(0);
		}
		comboUser.setListData(vUser);
		if (vUser.size() > 0) {
			comboUser.setSelectedIndex(0);
		}
		if (ConfigOptions.bAutoLogin) {
			cbAuto.setSelected(true);
		}
		// The password field is filled only when the remember-password option is on; otherwise it
		// stays empty.
		if (ConfigOptions.bRemenberPassword) {
			textPwd.setText(pwd);
		}

		// 事件处理
		buttonUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// On failure the dialog stays open with the error shown, so the user can
					// correct the input and retry.
					if (upload()) {
						m_option = JOptionPane.OK_OPTION;
						whenClose();
					}
				} catch (Exception ex) {
					GM.showException(ex);
				}
			}
		});
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				whenClose();
			}
		});
		// Any click on auto-login ticks remember-password, whichever way auto-login was toggled.
		cbAuto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbPwd.setSelected(true);
			}
		});
		// Unticking remember-password clears auto-login, so auto-login is never left on without a
		// remembered password.
		cbPwd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!cbPwd.isSelected()) {
					cbAuto.setSelected(false);
				}
			}
		});
	}
}
