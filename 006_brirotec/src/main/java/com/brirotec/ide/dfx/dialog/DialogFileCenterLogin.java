/*
 * Shows a modal login form for a remote file server, prefilled from up to five recently used
 * server entries kept in the user config. On success it registers the server with the file tree.
 * Each constructor first calls loadServerUserInfo to fill the static name, URL, user and auto
 * arrays. buildUI then binds the combo boxes to those arrays by shared index, and setTexts
 * replaces the built-in labels with localized ones. The Login button runs login, which validates
 * input, creates the server class named in the system config, and on success pushes the entry to
 * the front of the recent list through saveServerUserAttr; every close path ends in saveAndClose.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.XMLFile;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterUploadFile;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;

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

public class DialogFileCenterLogin extends JDialog implements ActionListener {
    
	private static final long serialVersionUID = 1L;
    private static MessageManager msg = IdeDfxMessage.get();
	

	/**
	 * Attribute names under each serveruserN config node; saveServerUserAttr compares its attr
	 * argument with these to decide which array to shift.
	 */
	public static  final String N_NAME = "name";
	public static  final String N_URL = "url";
	public static  final String N_USER = "user";
	public static  final String N_PASSWORD = "password";
	public static final String N_AUTO = "auto";

	private JButton btnLogin = new JButton();
	private JButton btnCancel = new JButton();
	private JComboBoxEx comboServerName = new JComboBoxEx();
	private JComboBoxEx comboUrl = new JComboBoxEx();
	private JComboBoxEx comboUser = new JComboBoxEx();
	private JPasswordField txtPassword = new JPasswordField();
	private JCheckBox chkAutoLogin = new JCheckBox();
	private JLabel lblError = new JLabel();
	private JButton btnDetails = new JButton();
	
	private Throwable throwable = null;
	/**
	 * Stays -1 when the window is closed from its frame; set to OK_OPTION only after a successful
	 * login and to CANCEL_OPTION by the Cancel button.
	 */
	private int option = -1;
	
	/**
	 * Recent-entry slots shared by every instance and indexed in parallel, so slot i of each array
	 * describes the same server; slot 0 is the most recent and five is the fixed capacity.
	 */
	public static String[] names = new String[5];
	public static String[] urls = new String[5];
	public static String[] users = new String[5];
	public static boolean[] autos = new boolean[5];
	/**
	 * Number of leading slots filled by the last loadServerUserInfo call; the combos preselect
	 * slot 0 only when this is positive.
	 */
	private static int serverUserCount = 0;

	/**
	 * Loaded lazily by getServerUserAttr or saveServerUserAttr; configNode keeps the node the file
	 * pointed at when first loaded, so saveAndClose can point it back there before saving.
	 */
	private ConfigFile configFile = null;

	private String configNode = null;
	
	/**
	 * Slot i lives at this path with i appended, giving REMOTE_SERVER/serveruser0 to serveruser4.
	 */
	public static final String SERVER_NODE = "REMOTE_SERVER/serveruser";
	
	/**
	 * Set by the URL save and read by the later name, user, password and auto saves, which shift
	 * their slots only when it is positive, so the URL must be saved first.
	 */
	private static int shiftCount = 0;

	/**
	 * Reads slots 0 to 4 and copies only those with a non-empty URL, packing them to the front.
	 * For example, with URLs only in config slots 1 and 3, they land in array slots 0 and 1 and
	 * serverUserCount becomes 2. Slots past the count are not cleared, and any failure is shown to
	 * the user.
	 */
	public static void loadServerUserInfo(){
		try{
			ConfigFile cf = ConfigFile.getConfigFile();
			serverUserCount = 0;
			boolean isAuto = false;
			for (int i = 0; i < 5; i++) {				
				cf.setConfigNode(SERVER_NODE+i);
				String name = cf.getAttrValue(N_NAME);
				String url = cf.getAttrValue(N_URL);
				String user = cf.getAttrValue(N_USER);
				isAuto = Boolean.valueOf(cf.getAttrValue(N_AUTO));
				if(StringUtils.isValidString(url)){
					names[serverUserCount] = name;
					urls[serverUserCount] = url;
					users[serverUserCount] = user;
					autos[serverUserCount] = isAuto;
					serverUserCount++;
				}
			}
		} catch (Throwable e) {
			GM.showException(e);
		}
	}
	
	
	/**
	 * Data loading must precede buildUI because the combos take the arrays as list data; the size
	 * set here comes after buildUI, so it replaces the size buildUI picked from the logo shape.
	 */
	public DialogFileCenterLogin() {
		super(GV.appFrame, "登录", true);
		loadServerUserInfo();
		
		try {
			buildUI();
			setTexts();

			GM.setDialogDefaultButton(this, btnLogin, btnCancel);
			setSize(520, 210);
			setResizable(false);

		} catch (Exception ex) {
			GM.showException(ex);
		}

	}
	
	/**
	 * Same steps as the frame constructor, but owned by the given dialog.
	 */
	public DialogFileCenterLogin(JDialog parent) {
		super(parent, "登录", true);
		loadServerUserInfo();
		
		try {
			buildUI();
			setTexts();

			GM.setDialogDefaultButton(this, btnLogin, btnCancel);
			setSize(520, 210);
			setResizable(false);
		} catch (Exception ex) {
			GM.showException(ex);
		}

	}

	/**
	 * Runs after buildUI and overwrites the fixed texts set there with localized messages.
	 */
	private void setTexts() {
		setTitle(msg.getMessage("public.login"));
		btnLogin.setText(msg.getMessage("button.login"));
		btnCancel.setText(msg.getMessage("button.cancel"));
		chkAutoLogin.setText(msg.getMessage("public.savepassword"));
		btnDetails.setText(msg.getMessage("dialogfilecenterlogin.details"));
		txtPassword.setToolTipText(msg.getMessage("dialogfilecenterlogin.pwdrule"));
	}

	public int getOption() {
		return option;
	}

	public boolean isAutoLogin() {
		return chkAutoLogin.isSelected();
	}

	public String getServerName() {
		return getComboText(comboServerName);
	}

	public String getUrl() {
		return getComboText(comboUrl);
	}

	public String getUser() {
		return getComboText(comboUser);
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
	 * Validates the fields in order and stops at the first problem, writing its message into the
	 * red error label and returning false; only a missing server name also pops up an exception
	 * dialog.
	 */
	public boolean login() throws Exception {
		String name = getServerName();
		String surl = getUrl();
		String user = getUser();
		String pwd = new String(txtPassword.getPassword());
		
		if (!StringUtils.isValidString(name)) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.servernotnull"));
			GM.showException(msg.getMessage("dialogfilecenterlogin.servernotnull"));
			return false;
		}
		if (!isServerNameUnique(name)) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.servernamerepeat"));
			return false;
		}
		if (!StringUtils.isValidString(surl)) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.urlnotnull"));
			return false;
		}
		if (!StringUtils.isValidString(user)) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.usernotnull"));
			return false;
		}
		if (!StringUtils.isValidString(pwd)) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.passwordnotnull"));
			return false;
		}
		// Requires 6 to 10 ASCII letters or digits with at least one of each: abc123 passes, while
		// 123456, abcdef and ab1 fail.
		if(!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,10}$")) {
			lblError.setText(msg.getMessage("dialogfilecenterlogin.pwdrule"));
			return false;
		}
		
		Server server = null;
		// The server implementation is the class named by the Server attribute of the system
		// config, created by its no-argument constructor; without a system config, an attribute or
		// a loadable class, the user is warned and login returns false.
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			String serverClass = sysConfig.getAttrValue("Server");			
			if (StringUtils.isValidString(serverClass)) {
				try {
					server = (Server) Class.forName(serverClass).newInstance();
				} catch (InstantiationException e) {
					GM.showException(msg.getMessage("error.customclassinstantiationexception")+serverClass/*初始化自定义类错误*/);
				} catch (IllegalAccessException e) {
					GM.showException(msg.getMessage("error.customclassillegalaccessexception")+serverClass/*非法访问自定义类错误*/);
				} catch (ClassNotFoundException e) {
					GM.showException(msg.getMessage("error.notfoundcustomclass")+serverClass/*找不到自定义类"*/);
				}
			}
			if (server == null) {
				JOptionPane.showConfirmDialog(null, msg.getMessage("dialogfilecenterlogin.notfoundserverclass"),
						msg.getMessage("public.prompt"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			server.setUrl(surl);
			server.setName(name);

			boolean isLogin = false;
			// An exception during login is shown to the user and counted as a failed login.
			try {
				isLogin = server.login(user, pwd);
			} catch (Exception e) {
				GM.showException(e);
			}
			if (isLogin) {
				GV.fileTree.addServer(server);
				// The order matters: the URL save sets shiftCount, which the name, user, password
				// and auto saves use to decide whether to shift their slots.
				saveServerUserAttr("url", surl, SERVER_NODE);
				saveServerUserAttr("name", name, SERVER_NODE);
				saveServerUserAttr("user", user, SERVER_NODE);				
				// The password is stored only when the checkbox is ticked; otherwise slot 0 gets
				// an empty string.
				saveServerUserAttr("password", chkAutoLogin.isSelected() ? pwd : "", SERVER_NODE);
				if(chkAutoLogin.isSelected()) {
					saveServerUserAttr("auto", "true", SERVER_NODE);
				}else {saveServerUserAttr("auto", "false", SERVER_NODE);}
				JOptionPane.showConfirmDialog(this, msg.getMessage("dialogfilecenterlogin.successlogin"), 
						msg.getMessage("dialogfilecenterlogin.successlogin"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);				
				return true;
			} else {				
				JOptionPane.showConfirmDialog(this,
						msg.getMessage("dialogfilecenterlogin.faillogin")/*登录失败,请检查用户名或密码*/, msg.getMessage("public.prompt")/*提示*/,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		} else {			
			JOptionPane.showConfirmDialog(null, msg.getMessage("dialogfilecenterlogin.notfoundserverclass")/*没有定义团队协作的server类，无法登录*/,
					msg.getMessage("public.prompt")/*提示*/, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	//验证当前服务器名称是否唯一
	private boolean isServerNameUnique(String name) {
		// Uses exact, case-sensitive equality against GV.getServerNames; a null or empty list
		// means the name is unique.
		Vector<String> serverNames = GV.getServerNames();
		if(serverNames != null && serverNames.size() > 0) {			
			for (String string : serverNames) {
				if(name.equals(string)) {
					return false;
				}				
			}
		}else {return true;}
		return true;
	}

	/**
	 * Editable combos may hold typed text that is not the selected item, so when the selection is
	 * empty the editor text is used; returns null if the editor is not a text component.
	 */
	private String getComboText(JComboBox combo) {
		Object item = combo.getSelectedItem();
		if (StringUtils.isValidString(item)) {
			return (String) item;
		} else {
			Component c = combo.getEditor().getEditorComponent();
			if (c instanceof JTextComponent) {
				return ((JTextComponent) c).getText();
			} else {
				return null;
			}
		}
	}

	/**
	 * All close paths end here: Login after success, Cancel, and the window close box.
	 */
	private void saveAndClose() {
		if (configFile != null) {
			// Points the file back to the node that was current when it was first loaded here
			// before saving; a save failure is only printed.
			configFile.setConfigNode(configNode);
			try {
				configFile.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean hasServer = false;
		// The three menu entries are enabled only when the file tree holds at least one server.
		if(GV.fileTree.getServerList() != null && GV.fileTree.getServerList().size() > 0) {
			hasServer = true;
		}
		short[] menuIds = new short[]{
				4402,
				4403,
				4404,
				};
		GV.appMenu.setEnable(menuIds, hasServer);
		
		
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Lazily loads the config and remembers its starting node; any Throwable yields null, so
	 * callers may put a null into the password field.
	 */
	private String getServerUserAttr(String attr, String node) {
		try {
			if (configFile == null) {
				configFile = ConfigFile.getConfigFile();
				configNode = configFile.getConfigNode();
			}
			configFile.setConfigNode(node);
			return configFile.getAttrValue(attr);
		} catch (Throwable x) {
			return null;
		}
	}

	/**
	 * Pushes a value onto the front of a five-slot recent list for one attribute, writing both the
	 * static array and config node node+i. Any Throwable is caught and dropped, so the caller gets
	 * no sign of a failed write.
	 */
	private void saveServerUserAttr(String attr, String value, String node) {
		try {
			if (configFile == null) {
				configFile = ConfigFile.getConfigFile();
				configNode = configFile.getConfigNode();
			}
			if(N_URL.equals(attr)) {
				shiftCount = 0;
				// Moves each non-empty URL from slot i-1 to slot i, walking from 4 down to 1 so no
				// slot is overwritten before it is copied, and counts the moves. Example: stored
				// URLs a, b and new URL c give moves at i=2 and i=1, shiftCount 2, and the list c,
				// a, b. When all five slots are full, the old slot 4 value is lost.
				for(int i=4;i>=1;i--) {
					if(StringUtils.isValidString(urls[i-1])){
						urls[i] = urls[i-1];
						configFile.setConfigNode(node+i);
						configFile.setAttrValue(attr, urls[i]);
						shiftCount++;
						
					}
				}
				urls[0] = value;
				configFile.setConfigNode(node+0);
				configFile.setAttrValue(attr, value);											
				
			}else 
				if(N_NAME.equals(attr)) {
				// Unlike the URL loop, every slot is shifted without checking for empty values,
				// which keeps names aligned with the packed URLs.
				if(shiftCount > 0) {
					for(int i=4;i>=1;i--) {
						names[i] = names[i-1];					
						configFile.setConfigNode(node+i);					
						configFile.setAttrValue(attr, names[i]);
					}
				}
				names[0] = value;
				configFile.setConfigNode(node+0);
				configFile.setAttrValue(attr, value);
			}else 
				if(N_USER.equals(attr)) {
				if(shiftCount > 0) {
					for (int i = 4; i >= 1; i--) {
						users[i] = users[i-1];
						configFile.setConfigNode(node+i);
						configFile.setAttrValue(attr, users[i]);
					}
				}
				users[0] = value;	
				configFile.setConfigNode(node+0);					
				configFile.setAttrValue(attr, value);
				
			}else 
				if(N_PASSWORD.equals(attr)) {
				// Passwords come straight from the XML rather than from an array: those of slots
				// whose URL is non-empty are packed to the front, then moved down one slot and
				// written through cf.
				if(shiftCount > 0) {
					ConfigFile cf = ConfigFile.getConfigFile();
					XMLFile file = cf.xmlFile();
					String[] pwds = new String[5];
					int num = 0;
					for(int i=0;i<pwds.length;i++) {
						String url = file.getAttribute(SERVER_NODE+i+"/"+N_URL);
						String pwd = file.getAttribute(SERVER_NODE+i+"/"+N_PASSWORD);
						if(StringUtils.isValidString(url)){								
							pwds[num] = pwd;
							num++;
						}
					}
					for(int i=4;i>=1;i--) {
						pwds[i] = pwds[i-1];
						cf.setConfigNode(node+i);
						cf.setAttrValue(attr, pwds[i]);
					}
					// Only the local array changes here; the write to slot 0 below happens whether
					// or not a shift took place.
					pwds[0] = value;
				}
					configFile.setConfigNode(node+0);
					configFile.setAttrValue(attr, value);
				}else 
					if(N_AUTO.equals(attr)) {
					// Shifts the auto flags the same way, writing booleans into slots 1 to 4 and
					// the string value into slot 0.
					if(shiftCount > 0) {
						for (int i = 4; i >= 1; i--) {
							autos[i] = autos[i-1];
							configFile.setConfigNode(node+i);
							configFile.setAttrValue(attr, autos[i]);
						}
					}
					autos[0] = Boolean.valueOf(value);	
					configFile.setConfigNode(node+0);					
					configFile.setAttrValue(attr, value);
				}
		} catch (Throwable t) {
		}
	}
	
	/**
	   * 将选中项放在最前面，其余项按原顺序用逗号连接
	   * @param selectedItem
	   * @param totalItems
	   * @return
	   */
	  private String sortedItems(String selectedItem, String totalItems) {
		  // Puts selectedItem first, then every other item of the section in order, joined with
		  // commas; with items a, b, c and selected b, the result is b,a,c. If selectedItem is not
		  // among the items, it is simply prepended.
		  String sortString = selectedItem;
		  Section s = new Section(totalItems);
		  Vector v = s.toVector();
		  for (int i = 0; i < v.size(); i++) {
			  if (!v.get(i).equals(selectedItem)) {
				  sortString = sortString+","+v.get(i);
			  }
		  }
		  return sortString;
	  }
	
	
	/**
	 * Lays out a grid of labels and inputs with the buttons on the right, places the logo, and
	 * wires the combos so that choosing a URL or a name fills the other fields from the same slot
	 * index.
	 */
	private void buildUI() {
		btnLogin.setMnemonic('L');
		btnLogin.setText("登录(L)");
		btnCancel.setMnemonic('C');
		btnCancel.setText("取消(C)");
		btnDetails.addActionListener(this);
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

		JPanel panelInput = new JPanel(new GridBagLayout());
		panelCenter.add(panelInput);

		panelInput.add(labelName, GM.getGBC(0, 0));
		panelInput.add(comboServerName, GM.getGBC(0, 1, true));

		panelInput.add(labelUrl, GM.getGBC(1, 0));
		panelInput.add(comboUrl, GM.getGBC(1, 1, true));

		panelInput.add(labelUser, GM.getGBC(2, 0));
		panelInput.add(comboUser, GM.getGBC(2, 1, true));

		panelInput.add(labelPwd, GM.getGBC(3, 0));
		panelInput.add(txtPassword, GM.getGBC(3, 1, true));

		GridBagConstraints gbc = GM.getGBC(4, 0, true);
		gbc.gridwidth = 2;
		panelInput.add(chkAutoLogin, gbc);

		panelInput.add(new JPanel(), GM.getGBC(5, 0, false, true));

		gbc = GM.getGBC(5, 0, true);
		gbc.gridwidth = 2;
		JPanel panelError = new JPanel(new BorderLayout());
		panelError.add(lblError, BorderLayout.CENTER);
		panelError.add(btnDetails, BorderLayout.EAST);
		panelInput.add(panelError, gbc);
		lblError.setForeground(Color.RED);
		
		ImageIcon icon = GM.getLogoImage((byte) 1, false, false);
		JLabel labelLogo;
		boolean isLongLogo = false;
		if (icon != null) {
			Image image = icon.getImage();
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// A logo more than twice as wide as tall is scaled to 430 wide and placed above the
			// form; other logos have their longer side scaled to 150 and go on the left. Examples:
			// 860x200 becomes 430x100, 300x200 becomes 150x100, and 100x200 becomes 75x150.
			isLongLogo = (w * 1.0 / h) > 2;
			if (isLongLogo) {
				image = image.getScaledInstance(430, (int) (430.0 * h / w), Image.SCALE_SMOOTH);
			} else {
				if (w > h) {
					image = image.getScaledInstance(150, (int) (150 * (h * 1.0 / w)), Image.SCALE_SMOOTH);
				} else {
					image = image.getScaledInstance((int) (150 * (w * 1.0 / h)), 150, Image.SCALE_SMOOTH);
				}
			}
			labelLogo = new JLabel(new ImageIcon(image));
		} else {
			labelLogo = new JLabel();
		}
		if (isLongLogo) {
			panelCenter.add(labelLogo, BorderLayout.NORTH);
			this.setSize(500, 320);
		} else {
			panelCenter.add(labelLogo, BorderLayout.WEST);
			this.setSize(500, 180);
		}

		// Closing the window also saves and closes, leaving option at -1.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveAndClose();
			}
		});
		
		btnDetails.setText("详细信息");
		btnDetails.setVisible(false);
		comboUser.setEditable(true);
		comboUrl.setEditable(true);
		comboServerName.setEditable(true);
		comboUrl.setListData(urls);
		// Slot 0 is preselected only when an entry was loaded; the listener is added afterwards,
		// so this initial selection does not run it.
		if (serverUserCount>0) {
			comboUrl.setSelectedIndex(0);	
		}		
		comboUrl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The index selects a slot in the parallel arrays; typed text that matches no
				// entry gives -1 and changes nothing. The saved password is loaded only when that
				// slot's auto flag is set; otherwise the field is cleared.
				int index = comboUrl.getSelectedIndex();
				if (index >= 0) {
					comboServerName.setSelectedItem(names[index]);
					comboUser.setSelectedItem(users[index]);
					chkAutoLogin.setSelected(autos[index]);					
					if(autos[index]) {
						txtPassword.setText(getServerUserAttr(N_PASSWORD, SERVER_NODE+index));
					}else {
						txtPassword.setText("");
					}
				}
			}
		});
		comboServerName.setListData(names);
		if (serverUserCount>0) {
			comboServerName.setSelectedIndex(0);
		}
		comboServerName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = comboServerName.getSelectedIndex();
				if(index >= 0) {
					comboUrl.setSelectedItem(urls[index]);
					comboUser.setSelectedItem(users[index]);
					chkAutoLogin.setSelected(autos[index]);
					if(autos[index]) {
						txtPassword.setText(getServerUserAttr(N_PASSWORD, SERVER_NODE+index));
					}else {txtPassword.setText("");}				
				}
			}
		});
		comboUser.setListData(users);
		if (serverUserCount>0) {
			comboUser.setSelectedIndex(0);	
		}		
		// Because the listeners did not run for the initial selection, slot 0's password and auto
		// flag are read from the config here; the password is filled only when auto is the string
		// true.
		String pwd = getServerUserAttr(N_PASSWORD, SERVER_NODE+0);
		String auto =	getServerUserAttr(N_AUTO, SERVER_NODE+0);	
		if("true".equals(auto)) {
			chkAutoLogin.setSelected(true);
			txtPassword.setText(pwd);
		}

	
		// option becomes OK_OPTION and the dialog closes only when login returns true; on false
		// the dialog stays open showing its error text.
		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (login()) {
						option = JOptionPane.OK_OPTION;
						saveAndClose();
					}
				} catch (Exception ex) {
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
	 * Only the details button is registered with this listener; it shows the stack trace of
	 * throwable in a non-modal text dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (btnDetails == c) {
			DialogInputText dit = new DialogInputText(GV.appFrame, false);
			dit.setText(DialogFileCenterUploadFile.getStackTrace(throwable));
			dit.setVisible(true);
		}

	}

	

}
