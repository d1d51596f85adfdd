/*
 * Lets the user log in to a remote server and remembers up to five recent server entries in the
 * config nodes REMOTE_SERVER/serveruser0 to serveruser4. Each entry holds a name, URL, user and
 * auto-login flag, plus the password when auto-login is on. The static arrays are filled from the
 * config before the widgets are built, and the combo boxes are bound to them, so picking a URL or
 * name fills in the rest of its entry. A successful login creates the Server implementation named
 * in the system config, adds it to the file tree, and writes the entry to slot 0 while shifting
 * older ones down. Each way of closing saves the config and enables the server menus only while at
 * least one server is listed.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.common.XMLFile;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

/**
 * 文件用户登录对话框
 *
 */
public class DialogFileCenterLogin extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static MessageManager messages = IdeCommonMessage.get();
	public static final String N_NAME = "name";
	public static final String N_URL = "url";
	public static final String N_USER = "user";
	public static final String N_PASSWORD = "password";
	public static final String N_AUTO = "auto";
	private JButton btnLogin = new JButton();
	private JButton btnCancel = new JButton();
	private JComboBoxEx cmbServerName = new JComboBoxEx();
	private JComboBoxEx cmbUrl = new JComboBoxEx();
	private JComboBoxEx cmbUser = new JComboBoxEx();
	private JPasswordField txtPassword = new JPasswordField();
	private JCheckBox chkAutoLogin = new JCheckBox();
	private JLabel lblError = new JLabel();
	private JButton btnDetail = new JButton();
	private Throwable throwable = null;
	/**
	 * Stays CLOSED_OPTION when the window is closed from its title bar; a successful login sets
	 * OK_OPTION and the cancel button sets CANCEL_OPTION.
	 */
	private int option = JOptionPane.CLOSED_OPTION;
	/**
	 * Static, so every instance shares the remembered entries; index i in names, urls, users and
	 * autos describes the same server.
	 */
	public static String[] names = new String[5];
	public static String[] urls = new String[5];
	public static String[] users = new String[5];
	public static boolean[] autos = new boolean[5];
	/**
	 * Number of leading array slots filled by the last load; the combos preselect index 0 only
	 * when it is above zero.
	 */
	private static int serverCount = 0;
	private ConfigFile configFile = null;
	private String savedNode = null;
	/**
	 * Prefix of the config nodes; the slot index 0 to 4 is appended to it.
	 */
	public static final String SERVER_NODE = "REMOTE_SERVER/serveruser";
	/**
	 * Set by the URL branch of setServerAttr and read by the later branches, which shift their
	 * arrays only when it is above zero, so the URL must be saved first.
	 */
	private static int saveCount = 0;

	/**
	 * Reads the five config slots in order and packs those with a non-empty URL to the front of
	 * the arrays, squeezing out gaps: with URLs only in slots 0 and 2, the entries land at indexes
	 * 0 and 1 and serverCount becomes 2. A failure is shown to the user and leaves serverCount at
	 * the number packed so far.
	 */
	public static void loadServerUserInfo() {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			serverCount = 0;
			String name, url, user;
			boolean isAuto = false;
			for (int i = 0; i < urls.length; i++) {
				cf.setConfigNode(SERVER_NODE + i);
				name = cf.getAttrValue(N_NAME);
				url = cf.getAttrValue(N_URL);
				user = cf.getAttrValue(N_USER);
				isAuto = Boolean.valueOf(cf.getAttrValue(N_AUTO)).booleanValue();
				// Slots without a URL are skipped even if they hold a name or user.
				if (StringUtils.isValidString(url)) {
					names[serverCount] = name;
					urls[serverCount] = url;
					users[serverCount] = user;
					autos[serverCount] = isAuto;
					serverCount++;
				}
			}
		}
		catch (Throwable e) {
			GM.showException(e);
		}
	}

	/**
	 * The stored entries are loaded before jbInit because jbInit binds the combos to the static
	 * arrays; the fixed size set afterwards replaces the size jbInit chose from the logo shape.
	 */
	public DialogFileCenterLogin() {
		super(GV.appFrame, "登录", true);
		loadServerUserInfo();
		try {
			jbInit();
			GM.setDialogDefaultButton(this, btnLogin, btnCancel);
			setSize(520, 210);
			setResizable(false);
		}
		catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * Same as the no-argument constructor, but owned by the given dialog rather than the
	 * application frame.
	 */
	public DialogFileCenterLogin(JDialog parent) {
		super(parent, "登录", true);
		loadServerUserInfo();
		try {
			jbInit();
			GM.setDialogDefaultButton(this, btnLogin, btnCancel);
			setSize(520, 210);
			setResizable(false);
		}
		catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public int getOption() {
		return option;
	}

	public boolean isAutoLogin() {
		return chkAutoLogin.isSelected();
	}

	public String getServerName() {
		return getComboText(cmbServerName);
	}

	public String getUrl() {
		return getComboText(cmbUrl);
	}

	public String getUser() {
		return getComboText(cmbUser);
	}

	public String getPassword() {
		return new String(txtPassword.getPassword());
	}

	public String getError() {
		return lblError.getText();
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Checks the fields in order and stops at the first problem, putting a message in the red
	 * error label. It then creates the Server from the class named by the "Server" attribute of
	 * the system config, logs in, and on success records the entry. Every failure path returns
	 * false; exceptions from creating the class or from server.login are shown to the user rather
	 * than thrown.
	 */
	public boolean login() throws Exception {
		String name = getServerName();
		String surl = getUrl();
		String user = getUser();
		String pwd = new String(txtPassword.getPassword());
		// An empty name is the only check that also pops up an exception dialog besides setting
		// the label.
		if (!StringUtils.isValidString(name)) {
			lblError.setText("服务器名称不能为空！");
			com.brirotec.ide.common.GM.showException("服务器名称不能为空！");
			return false;
		}
		// The comparison against names of already logged-in servers is exact and case-sensitive.
		if(!isNameUnused(name)) {
			lblError.setText("服务器名称与已登录服务器重名，请更改！");
			return false;
		}
		if (!StringUtils.isValidString(surl)) {
			lblError.setText("URL不能为空。");
			return false;
		}
		if (!StringUtils.isValidString(user)) {
			lblError.setText("用户名不能为空。");
			return false;
		}
		if (!StringUtils.isValidString(pwd)) {
			lblError.setText("密码不能为空。");
			return false;
		}

		// 根据reportsystemconfig_zh.xml中配置的类名获取Server接口实现类并实例化
		Server server = null;
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			String serverClass = sysConfig.getAttrValue("Server");
			if (StringUtils.isValidString(serverClass)) {
				try {
					// Needs a public no-argument constructor; each of the three caught failures
					// leaves server null, which is reported just below.
					server = (Server) Class.forName(serverClass).newInstance();
				}
				catch (InstantiationException e) {
					GM.showException(e.toString() + "\r\n"
							+ messages.getMessage("error.customclassinstantiationexception") + serverClass);
				}
				catch (IllegalAccessException e) {
					GM.showException(e.toString() + "\r\n"
							+ messages.getMessage("error.customclassillegalaccessexception") + serverClass);
				}
				catch (ClassNotFoundException e) {
					GM.showException(e.toString() + "\r\n" + messages.getMessage("error.notfoundcustomclass")
							+ serverClass);
				}
			}
			if (server == null) {
				lblError.setText("未找到报表中心Server实现类。");
				return false;
			}
			server.setUrl(surl);
			server.setName(name);
			// A thrown exception is shown and then handled the same way as a refused login.
			boolean isLogin = false;
			try {
				isLogin = server.login(user, pwd);
			}
			catch (Exception e) {
				GM.showException(e);
			}

			if (isLogin == true) {
				GV.fileTree.addServer(server);
				// The URL must be written first: its branch shifts the stored URLs down and sets
				// saveCount, which the name, user, password and auto branches use to decide
				// whether to shift too.
				setServerAttr(N_URL, surl, SERVER_NODE);
				setServerAttr(N_NAME, name, SERVER_NODE);
				setServerAttr(N_USER, user, SERVER_NODE);
				setServerAttr(N_PASSWORD, chkAutoLogin.isSelected() ? pwd : "", SERVER_NODE); // kept only for auto login, which fills it in
				if (chkAutoLogin.isSelected()) {
					setServerAttr(N_AUTO, "true", SERVER_NODE);
				}
				else {
					setServerAttr(N_AUTO, "false", SERVER_NODE);
				}
				return true;
			}
			else {
				JOptionPane.showConfirmDialog(this, "登录失败,请重新尝试!", "登录失败", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		else {
			// Reached only when no system config file is available.
			JOptionPane.showConfirmDialog(null, "未找到报表中心Server实现类,请在系统配置文件reportsystemconfig_zh.xml中设置", "提示信息",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	/**
	 * Returns true when no server names are known; otherwise true only if name equals none of
	 * them.
	 */
	private boolean isNameUnused(String name) {
		Vector<String> serverNames = GV.getServerNames();
		if(serverNames == null || serverNames.size() <= 0) {
			return true;
		}
		for(String string : serverNames) {
			if(name.equals(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取组合框编辑器中的文本
	 * 
	 * @param combo
	 *            javax.swing.JComboBox
	 * @return String
	 */
	private String getComboText(JComboBox combo) {
		// Prefers the selected item; for an editable combo, falls back to the editor's text when
		// there is no valid selection, and returns null when the editor is not a text component.
		Object item = combo.getSelectedItem();
		if (StringUtils.isValidString(item))
			return (String) item;
		Component c = combo.getEditor().getEditorComponent();
		if (c instanceof JTextComponent) {
			JTextComponent textc = (JTextComponent) c;
			return textc.getText();
		}
		return null;
	}

	/**
	 * Shared by login success, cancel and window closing, so the config is saved on each of these
	 * exits, a cancel included.
	 */
	private void saveAndClose() {
		if (configFile != null) {
			// Puts back the node that was current before getAttr or setServerAttr first moved it,
			// then saves; a save failure is only printed and the dialog still closes.
			configFile.setConfigNode(savedNode);
			try {
				configFile.save();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 只要服务器列表中有服务器，启用相关主菜单
		boolean hasServer = false;
		// Checks the file tree's whole server list, not just this login, so the menus stay enabled
		// while any earlier server remains.
		if (GV.fileTree.getServerList() != null && GV.fileTree.getServerList().size() > 0) {
			hasServer = true;
		}
		GV.appMenu.setMenuIdEnabled((short) 5802, hasServer);
		GV.appMenu.setMenuIdEnabled((short) 5811, hasServer);
		GV.appMenu.setMenuIdEnabled((short) 5812, hasServer);
		com.brirotec.ide.dfx.query.GVGtm.appTool.setButtonsEnabled(new short[] { 5802, 5812 }, hasServer);
		GM.setWindowDimension(this); // 保存对话框的尺寸
		dispose();
	}

	/**
	 * Fetches the config file lazily and remembers its current node on first use so saveAndClose
	 * can restore it; any error yields null.
	 */
	private String getAttr(String attr, String node) {
		try {
			if (configFile == null) {
				configFile = ConfigFile.getConfigFile();
				savedNode = configFile.getConfigNode();
			}
			configFile.setConfigNode(node);
			return configFile.getAttrValue(attr);
		}
		catch (Throwable x) {
			return null;
		}
	}

	/**
	 * Writes one attribute of the newly used entry into slot 0 and, when older entries exist,
	 * moves that attribute of slots 0 to 3 into slots 1 to 4, so slot 4's old value is
	 * overwritten. Errors are swallowed, and writes made before the error stay in place.
	 */
	private void setServerAttr(String attr, String value, String node) {
		try {
			if (configFile == null) {
				configFile = ConfigFile.getConfigFile();
				savedNode = configFile.getConfigNode();
			}
			if (N_URL.equals(attr)) { // 当前的url存到第一个serveruser下，其余依次后移
				saveCount = 0;
				// Copies only slots whose URL is set and counts them: with urls [a, b, null, null,
				// null] it writes b to slot 2 and a to slot 1, saveCount becomes 2, and the new
				// URL then goes to slot 0.
				for (int i = 4; i >= 1; i--) {
					if (StringUtils.isValidString(urls[i - 1])) {
						urls[i] = urls[i - 1];
						configFile.setConfigNode(node + i);
						configFile.setAttrValue(attr, urls[i]);
						saveCount++;
					}
				}
				urls[0] = value;
				configFile.setConfigNode(node + 0);
				configFile.setAttrValue(attr, value);
			}
			else if (N_NAME.equals(attr)) { // 当前的name存到第一个serveruser下，其余依次后移
				// Unlike the URL loop, this shifts all four slots, empty ones included.
				if (saveCount > 0) {
					for (int i = 4; i >= 1; i--) {
						names[i] = names[i - 1];
						configFile.setConfigNode(node + i);
						configFile.setAttrValue(attr, names[i]);
					}
				}
				names[0] = value;
				configFile.setConfigNode(node + 0);
				configFile.setAttrValue(attr, value);
			}
			else if (N_USER.equals(attr)) { // 当前的user存到第一个serveruser下，其余依次后移
				if (saveCount > 0) {
					for (int i = 4; i >= 1; i--) {
						users[i] = users[i - 1];
						configFile.setConfigNode(node + i);
						configFile.setAttrValue(attr, users[i]);
					}
				}
				users[0] = value;
				configFile.setConfigNode(node + 0);
				configFile.setAttrValue(attr, value);
			}
			else if (N_PASSWORD.equals(attr)) { // 存的位置:当前的password存到第一个serveruser下，其余依次后移
				// Passwords have no static array, so they are read straight from the config XML,
				// taking only slots that carry a URL and packing them to the front before shifting
				// them down one slot.
				if (saveCount > 0) {
					ConfigFile cf = ConfigFile.getConfigFile();
					XMLFile file = cf.xmlFile();
					String pwds[] = new String[5];
					int num = 0;
					for (int i = 0; i < pwds.length; i++) {
						String url = file.getAttribute("BRIROTEC/" + SERVER_NODE + i + "/" + N_URL);
						String pwd = file.getAttribute("BRIROTEC/" + SERVER_NODE + i + "/" + N_PASSWORD);
						if (StringUtils.isValidString(url)) {
							pwds[num] = pwd;
							num++;
						}
					}
					for (int i = 4; i >= 1; i--) {
						pwds[i] = pwds[i - 1];
						cf.setConfigNode(node + i);
						cf.setAttrValue(attr, pwds[i]);
					}
					pwds[0] = value;
				}
				// Slot 0 always receives the new password, which is empty unless auto-login is
				// checked.
				configFile.setConfigNode(node + 0);
				configFile.setAttrValue(attr, value);
			}
			else if (N_AUTO.equals(attr)) { // 存的位置:当前的auto存到第一个serveruser下，其余依次后移
				if (saveCount > 0) {
					for (int i = 4; i >= 1; i--) {
						autos[i] = autos[i - 1];
						configFile.setConfigNode(node + i);
						configFile.setAttrValue(attr, autos[i]);
					}
				}
				// Boolean.valueOf ignores case, so anything other than "true" in any case stores
				// false in the array.
				autos[0] = Boolean.valueOf(value).booleanValue();
				configFile.setConfigNode(node + 0);
				configFile.setAttrValue(attr, value);
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Returns selectedItem followed by each element of the Section built from totalItems that
	 * differs from it, joined with commas; if the Section yields a, b and c and b is selected, the
	 * result is "b,a,c".
	 */
	private String sortItems(String selectedItem, String totalItems) {
		String sortString = selectedItem;
		Section s = new Section(totalItems);
		Vector v = s.toVector();
		for (int i = 0; i < v.size(); i++) {
			if (!v.get(i).equals(selectedItem)) {
				sortString += ("," + v.get(i));
			}
		}
		return sortString;
	}

	/**
	 * Puts the buttons on the east and a grid of labels and inputs in the centre, with the error
	 * row at the bottom and the logo beside or above the grid. It then binds the combos to the
	 * stored entries and wires up the buttons.
	 */
	private void jbInit() {

		btnLogin.setMnemonic('L');
		btnLogin.setText("登录(L)");
		btnCancel.setMnemonic('C');
		btnCancel.setText("取消(C)");
		btnDetail.addActionListener(this);
		JLabel labelName = new JLabel("服务器名称");
		JLabel labelUrl = new JLabel("URL");
		JLabel labelUser = new JLabel("用户名");
		JLabel labelPwd = new JLabel("密码");
		chkAutoLogin.setText("自动登录");

		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JPanel panelEast = new JPanel(new VFlowLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);

		panelEast.add(btnLogin);
		panelEast.add(btnCancel);

		// 在panelCenter中,西边放图标，中间放输入面板
		JPanel panelInput = new JPanel(new GridBagLayout());
		panelCenter.add(panelInput);
		GridBagConstraints gbc;

		panelInput.add(labelName, GM.getGBC(0, 0));
		panelInput.add(cmbServerName, GM.getGBC(0, 1, true));
		panelInput.add(labelUrl, GM.getGBC(1, 0));
		panelInput.add(cmbUrl, GM.getGBC(1, 1, true));
		panelInput.add(labelUser, GM.getGBC(2, 0));
		panelInput.add(cmbUser, GM.getGBC(2, 1, true));
		panelInput.add(labelPwd, GM.getGBC(3, 0));
		panelInput.add(txtPassword, GM.getGBC(3, 1, true));
		gbc = GM.getGBC(4, 0, true);
		gbc.gridwidth = 2;
		panelInput.add(chkAutoLogin, gbc);

		panelInput.add(new JPanel(), GM.getGBC(5, 0, false, true));
		gbc = GM.getGBC(5, 0, true);
		gbc.gridwidth = 2;
		JPanel panelError = new JPanel(new BorderLayout());
		panelError.add(lblError, BorderLayout.CENTER);
		panelError.add(btnDetail, BorderLayout.EAST);
		panelInput.add(panelError, gbc);

		lblError.setForeground(Color.RED);

		// panelCenter中，西边放图标
		ImageIcon icon = GM.getLogoImage(false, false);
		JLabel labelLogo = new JLabel();
		boolean isLongLogo = false;
		if (icon != null) { // 图标存在
			Image image = icon.getImage();
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// An aspect ratio above 2 counts as a long logo: a 600x100 image is scaled to 430x71
			// and placed on top, while a 200x100 one (ratio exactly 2) is scaled to 150x75 and
			// placed on the left.
			isLongLogo = w * 1.0 / h > 2;
			if (isLongLogo) { // 长图标
				image = image.getScaledInstance(430, (int) (430.0 * h / w), Image.SCALE_SMOOTH);
			}
			else { // 标准图标
				// A standard logo is scaled so its longer side is 150 pixels, keeping its
				// proportions.
				if (w > h) {
					image = image.getScaledInstance(150, (int) (150 * (h * 1.0 / w)), Image.SCALE_SMOOTH);
				}
				else {
					image = image.getScaledInstance((int) (150 * (w * 1.0 / h)), 150, Image.SCALE_SMOOTH);
				}
			}

			labelLogo = new JLabel(new ImageIcon(image));
		}
		else { // 图标不存在
			labelLogo = new JLabel();
		}

		if (isLongLogo) {
			panelCenter.add(labelLogo, BorderLayout.NORTH);
			setSize(500, 320);
		}
		else {
			panelCenter.add(labelLogo, BorderLayout.WEST);
			setSize(500, 180);
		}

		// Closing from the title bar also saves and closes, leaving option as CLOSED_OPTION.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveAndClose();
			}
		});

		btnDetail.setText("详细信息");
		btnDetail.setVisible(false);
		cmbUser.setEditable(true);
		cmbUrl.setEditable(true);
		cmbServerName.setEditable(true);

		// Index 0 is selected before the listener is attached, so this initial selection does not
		// trigger the fill-in; slot 0's password and auto flag are read directly further below.
		cmbUrl.setListData(urls);
		if (serverCount > 0) {
			cmbUrl.setSelectedIndex(0);
		}
		cmbUrl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the same index in the other arrays, so picking the second URL fills in the
				// second name, user and auto flag. The password is read from the config slot with
				// that index only when its auto flag is set; otherwise the field is cleared.
				int index = cmbUrl.getSelectedIndex();
				if (index >= 0 && names.length > 0) {
					cmbServerName.setSelectedItem(names[index]);
					cmbUser.setSelectedItem(users[index]);
					chkAutoLogin.setSelected(autos[index]);
					if (autos[index]) {
						txtPassword.setText(getAttr(N_PASSWORD, SERVER_NODE + index));
					}
					else {
						txtPassword.setText("");
					}
				}
			}
		});
		cmbServerName.setListData(names);
		if (serverCount > 0) {
			cmbServerName.setSelectedIndex(0);
		}
		cmbServerName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Mirrors the URL listener, driven by the name combo instead.
				int index = cmbServerName.getSelectedIndex();
				if (index >= 0 && urls.length > 0) {
					cmbUrl.setSelectedItem(urls[index]);
					cmbUser.setSelectedItem(users[index]);
					chkAutoLogin.setSelected(autos[index]);
					if (autos[index]) {
						txtPassword.setText(getAttr(N_PASSWORD, SERVER_NODE + index));
					}
					else {
						txtPassword.setText("");
					}
				}
			}
		});
		cmbUser.setListData(users);
		if (serverCount > 0) {
			cmbUser.setSelectedIndex(0);
		}
		// Fills the password only when slot 0's auto flag is stored as exactly "true", matching
		// the entry preselected above.
		String pwd = getAttr(N_PASSWORD, SERVER_NODE + 0);
		String auto = getAttr(N_AUTO, SERVER_NODE + 0);
		if ("true".equals(auto)) {
			chkAutoLogin.setSelected(true);
			txtPassword.setText(pwd);
		}

		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// option is set before closing, so a caller sees OK only after a successful
					// login; a failed login keeps the dialog open for another try.
					if (login()) {
						option = JOptionPane.OK_OPTION;
						saveAndClose();
					}
				}
				catch (Exception ex) {
					GM.showException(ex);
				}
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				option = JOptionPane.CANCEL_OPTION;
				saveAndClose();
			}
		});
	}

	/**
	 * Handles only the initially hidden details button, opening a text dialog with the stack trace
	 * of throwable.
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (btnDetail == c) {
			DialogInputText dit = new DialogInputText(GV.appFrame, false);
			dit.setText(DialogFileCenterUploadFile.getStackTrace(throwable));
			dit.setVisible(true);
		}
	}
}
