/*
 * Static helpers shared by the desktop tools' Swing code. They build grid bag constraints, load
 * icons from the classpath, and build menus whose shortcuts change on macOS. They also open file
 * choosers, show errors, read and write the clipboard, parse pasted text, merge cell borders and
 * list JDBC metadata through a DataSource. The file dialogs share GV.lastDirectory as their
 * starting point and update it only when the user approves. Messages and dialogs take GV.appFrame
 * as their parent.
 */
package com.brirotec.ide.common;

import com.brirotec.cellset.IStyleCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Logger;
import com.brirotec.common.Matrix;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.control.BorderStyle;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.util.Variant;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Helpers of the desktop tools: layout, icons, menus, files, clipboard, errors. */
public class GM {
	public static final String RES = "/com/brirotec/ide/common/resources/";

	/**
	 * The shorter overloads all end up here with 4-pixel gaps, no fill unless asked for, and
	 * anchoring to the west.
	 */
	public static GridBagConstraints getGBC(int row, int col) {
		return getGBC(row, col, false, false, 4, 4);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return getGBC(row, col, hFill, false, 4, 4);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill) {
		return getGBC(row, col, hFill, vFill, 4, 4);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap) {
		return getGBC(row, col, hFill, vFill, hGap, 4);
	}

	/** Cell row, col of a grid bag; filling stretches with weight 1 that way. */
	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap, int vGap) {
		// For example, getGBC(1, 2, true, false) gives gridx 2, gridy 1, weightx 1, weighty 0 and
		// HORIZONTAL fill. Note that row maps to gridy and col to gridx.
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = col;
		g.gridy = row;
		g.weightx = hFill ? 1 : 0;
		g.weighty = vFill ? 1 : 0;
		g.fill = hFill ? (vFill ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL) : vFill ?
				GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(vGap, hGap, vGap, hGap);
		return g;
	}

	/** The start home (system property start.home, else the working directory). */
	public static String getStartHome() {
		String h = System.getProperty("start.home");
		// An unset or invalid start.home falls back to the working directory.
		return StringUtils.isValidString(h) ? h : System.getProperty("user.dir");
	}

	/** path as is when absolute, else below the start home. */
	public static String getAbsolutePath(String path) {
		if (path == null) {
			return null;
		}
		// Absolute paths are returned unchanged. For example, "log/ide.log" with start home /opt/x
		// becomes /opt/x/log/ide.log.
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(getStartHome(), path).getAbsolutePath();
	}

	public static ImageIcon getImageIcon(String path) {
		try {
			// Any exception becomes null, so callers must check the result.
			return getImageIcon(path, false);
		} catch (Exception e) {
			return null;
		}
	}

	/** The image resource at path; null (or an exception when throwException) if there is none. */
	public static ImageIcon getImageIcon(String path, boolean throwException) {
		// A leading slash is added so Class.getResource searches from the classpath root instead
		// of GM's package.
		URL url = path == null ? null : GM.class.getResource(path.startsWith("/") ? path : "/" + path);
		if (url == null) {
			if (throwException) {
				throw new com.brirotec.common.RQException(IdeCommonMessage.get().getMessage("gm.noimage", path));
			}
			return null;
		}
		return new ImageIcon(url);
	}

	/** Menu icon of an id such as "file.open": m_open.gif. */
	public static ImageIcon getMenuImageIcon(String menuId) {
		// Uses the part after the first dot, lowercased; an id with no dot gives indexOf -1 and so
		// uses the whole id. For example "file.open" gives RES + "m_open.gif".
		int dot = menuId.indexOf('.');
		return getImageIcon(RES + "m_" + menuId.substring(dot + 1).toLowerCase() + ".gif");
	}

	/** Logo of product (1 engine, 2 grid editor, 3 designer), small or large, current or old. */
	public static ImageIcon getLogoImage(byte product, boolean small, boolean old) {
		// For example, product 2, small and current gives logo2_s.gif.
		return getImageIcon(RES + "logo" + product + (small ? "_s" : "") + (old ? "_old" : "") + ".gif");
	}

	public static JMenu getMenuItem(String text, char mneKey, boolean isMain) {
		JMenu m = new JMenu(text);
		// The mnemonic is set only for top-level menus and when mneKey is not a space.
		if (isMain && mneKey != ' ') {
			m.setMnemonic(mneKey);
		}
		return m;
	}

	/**
	 * A menu item named by its command id, with the icon of menuId (or a blank one) and the
	 * shortcut mneKey+mask; mask SHIFT_DOWN_MASK means no shortcut.
	 */
	public static JMenuItem getMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon, String text) {
		JMenuItem mi = new JMenuItem(text, mneKey);
		// The command id is stored as the component name, so a handler can parse it back from the
		// item.
		mi.setName(Short.toString(cmdId));
		mi.setIcon(getMenuImageIcon(hasIcon ? menuId : "blank"));
		// On macOS a Ctrl shortcut is turned into the Command (Meta) key, keeping any other
		// modifiers in mask.
		if (mask != InputEvent.SHIFT_DOWN_MASK) {
			if (isMacOS() && (mask & InputEvent.CTRL_MASK) != 0) {
				mask = mask - InputEvent.CTRL_MASK + InputEvent.META_MASK;
			}
			mi.setAccelerator(KeyStroke.getKeyStroke(mneKey, mask));
		}
		return mi;
	}

	/** 0 Windows, 1 macOS, 2 other. */
	public static int getOperationSytem() {
		String os = System.getProperty("os.name").toLowerCase();
		// Matched by prefix of the lowercased os.name, so any "Windows ..." name gives 0.
		return os.startsWith("windows") ? 0 : os.startsWith("mac") ? 1 : 2;
	}

	public static boolean isMacOS() {
		return getOperationSytem() == 1;
	}

	public static void showException(Object e) {
		showException(e, false);
	}

	/**
	 * Logs e and, with a screen, shows it to the user: its message, or with detail the exception's
	 * kind before it (as toString gives it).
	 */
	public static void showException(Object e, boolean detail) {
		String msg;
		if (e instanceof Throwable) {
			Throwable t = (Throwable) e;
			writeLog(t);
			// A Throwable with no message shows its toString instead. For example, a
			// NullPointerException shows its class name rather than "null".
			msg = detail || t.getMessage() == null ? t.toString() : t.getMessage();
		} else {
			msg = String.valueOf(e);
			Logger.error(msg);
		}
		// The dialog is skipped without a screen, because JOptionPane cannot open there; the error
		// is still logged.
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(GV.appFrame, msg, IdeCommonMessage.get().getMessage("public.error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void writeLog(Throwable t) {
		Logger.error(t.getMessage(), t);
	}

	public static void centerWindow(Window w) {
		// A window with no owner is centred on the screen, as setLocationRelativeTo does with
		// null.
		w.setLocationRelativeTo(w.getOwner());
	}

	/** Centres a window over its owner. */
	public static void setWindowDimension(Component w) {
		if (w instanceof Window) {
			centerWindow((Window) w);
		}
	}

	/** Enter presses ok, Escape presses cancel. */
	public static void setDialogDefaultButton(JDialog d, JButton ok, JButton cancel) {
		d.getRootPane().setDefaultButton(ok);
		if (cancel == null) {
			return;
		}
		// Escape is bound to a named action, and that action clicks cancel so the button's own
		// listeners run just as for a real click.
		d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
				0), "cancel");
		d.getRootPane().getActionMap().put("cancel", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				cancel.doClick();
			}
		});
	}

	/** Tab moves through comps in the given order. */
	public static void setFocusTraversalPolicy(Container c, List comps) {
		c.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
			private static final long serialVersionUID = 1L;
			// Tab wraps around: with three components, the one after the last is index (2+1)%3 = 0
			// and the one before the first is (0+3-1)%3 = 2. Components not in comps follow the
			// normal layout order.
			public Component getComponentAfter(Container root, Component a) {
				int i = comps.indexOf(a);
				return i < 0 ? super.getComponentAfter(root, a) : (Component) comps.get((i + 1) % comps.size());
			}
			public Component getComponentBefore(Container root, Component a) {
				int i = comps.indexOf(a);
				return i < 0 ? super.getComponentBefore(root, a) : (Component) comps.get((i + comps.size() - 1) % comps.size());
			}
		});
	}

	private static JFileChooser chooser(String exts, String dir, String title) {
		// An invalid dir falls back to the last directory a dialog used.
		JFileChooser fc = new JFileChooser(StringUtils.isValidString(dir) ? dir : GV.lastDirectory);
		if (title != null) {
			fc.setDialogTitle(title);
		}
		if (StringUtils.isValidString(exts)) {
			// Quotes and dots are stripped, so "\"xls\",.csv" gives the extensions xls and csv;
			// the raw text becomes the filter's description.
			String[] es = exts.replace("\"", "").replace(".", "").split(",");
			fc.setFileFilter(new FileNameExtensionFilter(exts, es));
		}
		return fc;
	}

	/** Opens one file with one of the comma separated extensions; null when cancelled. */
	public static File dialogSelectFile(String exts) {
		return dialogSelectFile(exts, false);
	}

	public static File dialogSelectFile(String exts, boolean isSave) {
		return dialogSelectFile(exts, GV.lastDirectory, null, null, GV.appFrame, isSave);
	}

	/** A file to save to, starting at dir with the name defaultName. */
	public static File dialogSelectFile(String exts, String dir, String title, String defaultName) {
		return dialogSelectFile(exts, dir, title, defaultName, GV.appFrame, true);
	}

	public static File dialogSelectFile(String exts, String dir, String title, String defaultName, Component parent) {
		return dialogSelectFile(exts, dir, title, defaultName, parent, true);
	}

	public static File dialogSelectFile(String exts, String dir, String title, String defaultName, Component parent,
			boolean isSave) {
		JFileChooser fc = chooser(exts, dir, title);
		if (StringUtils.isValidString(defaultName)) {
			// The default name is placed in the chooser's current directory.
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName));
		}
		int r = isSave ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
		if (r != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = fc.getSelectedFile();
		// On save, the extension is added only when exactly one is given and the name lacks it.
		// For example, exts "dfx" and name "report" give report.dfx; with several extensions
		// nothing is added.
		if (isSave && StringUtils.isValidString(exts) && exts.indexOf(',') < 0 &&
				!f.getName().toLowerCase().endsWith("." + exts.toLowerCase()))
			f = new File(f.getPath() + "." + exts);
		// Only an approved choice updates the shared last directory.
		GV.lastDirectory = f.getParent();
		return f;
	}

	public static File[] dialogSelectFiles(String exts) {
		return dialogSelectFiles(exts, GV.lastDirectory, null, null, true, null, GV.appFrame);
	}

	/** Opens several files (or directories too when dirs). */
	public static File[] dialogSelectFiles(String exts, String dir, String buttonText, String defaultName, boolean dirs,
			String title, Component parent) {
		JFileChooser fc = chooser(exts, dir, title);
		fc.setMultiSelectionEnabled(true);
		if (dirs) {
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		if (fc.showDialog(parent, buttonText) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] fs = fc.getSelectedFiles();
		// Guards against an empty selection before reading the first file's parent.
		if (fs.length > 0) {
			GV.lastDirectory = fs[0].getParent();
		}
		return fs;
	}

	public static String dialogSelectDirectory(String dir) {
		JFileChooser fc = chooser(null, dir, null);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(GV.appFrame) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		// Here the chosen directory itself, not its parent, becomes the last directory.
		GV.lastDirectory = fc.getSelectedFile().getAbsolutePath();
		return GV.lastDirectory;
	}

	/** Asks for a date (yyyy-MM-dd), starting with date; null when cancelled. */
	public static String dialogSelectDate(String date) {
		// The message only shows the expected pattern; the text is returned as typed.
		return (String) JOptionPane.showInputDialog(GV.appFrame, "yyyy-MM-dd", null, JOptionPane.QUESTION_MESSAGE, null,
				null, date);
	}

	/** False when the file exists and the user does not want it overwritten. */
	public static boolean canSaveAsFile(String path) {
		// A path that does not exist yet needs no confirmation.
		if (!new File(path).exists()) {
			return true;
		}
		return JOptionPane.showConfirmDialog(GV.appFrame, IdeCommonMessage.get().getMessage("public.fileexist", path), null,
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** Edits the text of a table cell in a dialog; true when it was changed. */
	public static boolean dialogEditTableText(JTable table, int row, int col) {
		Object v = table.getValueAt(row, col);
		DialogInputText dit = new DialogInputText(true);
		dit.setText(v == null ? "" : v.toString());
		dit.setVisible(true);
		// Cancelling or leaving the text unchanged returns false without touching the table; a
		// null cell compares as "".
		if (dit.getOption() != JOptionPane.OK_OPTION || dit.getText().equals(v == null ? "" : v.toString())) {
			return false;
		}
		table.setValueAt(dit.getText(), row, col);
		return true;
	}

	/** prefix followed by the first number not yet in column col of table. */
	public static String getTableUniqueName(JTable table, int col, String prefix) {
		// Gathers every value in the column. For example, names ds1 and ds2 with prefix "ds" give
		// ds3, and ds2 alone gives ds1.
		java.util.HashSet<Object> names = new java.util.HashSet<Object>();
		for (int r = 0; r < table.getRowCount(); r++) {
			names.add(table.getModel().getValueAt(r, col));
		}
		int i = 1;
		while (names.contains(prefix + i)) {
			i++;
		}
		return prefix + i;
	}

	/** The system clipboard's text, "" if none. */
	public static String clipBoard() {
		try {
			// Any failure, such as no text on the clipboard or the clipboard being busy, gives ""
			// instead of an exception.
			Object o = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			return o == null ? "" : o.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public static String clipBoard(boolean trim) {
		return trim ? clipBoard().trim() : clipBoard();
	}

	public static void clipBoard(String text) {
		try {
			// Failures are only logged at debug level, so the caller is not told that copying
			// failed.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		} catch (Throwable e) {
			Logger.debug(e);
		}
	}

	/** Something to paste: copied cells or clipboard text. */
	public static boolean canPaste() {
		// Copied cells are checked first, so the system clipboard is read only when none are held.
		return GV.cellSelection != null || clipBoard().length() > 0;
	}

	/** Tab separated lines as a matrix; values parsed to numbers, dates... when parse. */
	public static Matrix string2Matrix(String text, boolean parse) {
		if (!StringUtils.isValidString(text)) {
			return null;
		}
		// Splits on LF or CRLF, and String.split drops trailing empty rows, so a final newline
		// adds no row.
		String[] rows = text.split("\r?\n");
		int cols = 1;
		for (String r : rows) {
			// The limit -1 keeps trailing empty fields, so "a\t\t" counts three columns. The
			// matrix is as wide as the widest row and at least one column wide.
			cols = Math.max(cols, r.split("\t", -1).length);
		}
		Matrix m = new Matrix(rows.length, cols);
		for (int i = 0; i < rows.length; i++) {
			String[] vs = rows[i].split("\t", -1);
			// Shorter rows leave their remaining cells unset; for example "1\t2\n3" gives a 2 by 2
			// matrix with the cell at row 1, column 1 unset.
			for (int j = 0; j < vs.length; j++) {
				m.set(i, j, parse ? Variant.parseCellValue(vs[j]) : vs[j]);
			}
		}
		return m;
	}

	/** A sheet not saved yet: a bare name made from prefix, such as "sheet1". */
	public static boolean isNewGrid(String path, String prefix) {
		// && binds before ||. A null path counts as new, and so does a bare name with no directory
		// that starts with prefix ignoring case. For example "Sheet3" with prefix "sheet" is true,
		// while "c:/x/sheet1.xls" is false.
		return path == null || new File(path).getParent() == null && path.toLowerCase().startsWith(prefix.toLowerCase());
	}

	public static void enableSave(boolean enable) {
		// Does nothing when no menu bar has been registered.
		if (GV.appMenu != null) {
			GV.appMenu.enableSave(enable);
		}
	}

	/** A context for computing, with the options' formats. */
	public static Context prepareParentContext() {
		return new Context();
	}

	/** Remembers the directory of the file path for the next file dialog. */
	public static void setCurrentPath(String path) {
		if (path == null) {
			return;
		}
		File f = new File(path);
		// A bare file name leaves the last directory as it was.
		if (f.getParent() != null) {
			GV.lastDirectory = f.getParent();
		}
	}

	public static String getCellID(int row, int col) {
		return CellLocation.getCellId(row, col);
	}

	public static String renderValueText(Object v) {
		return v == null ? "" : Variant.toString(v);
	}

	/** Names of the installed fonts. */
	public static String[] getFontNames() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	public static JComboBoxEx getFontSizes() {
		Vector v = new Vector();
		// Offers fixed sizes; the box is editable, so other sizes can be typed.
		for (int s : new int[] { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72 }) {
			v.add(new Short((short) s));
		}
		JComboBoxEx cb = new JComboBoxEx();
		// The same Short values are passed as both arguments.
		cb.x_setData(v, v);
		cb.setEditable(true);
		return cb;
	}

	/** Locale codes (0 zh_CN, 1 zh_TW, 2 ja, 3 ko, 4 en) and their names. */
	public static Vector getCodeLocale() {
		Vector v = new Vector();
		// The codes 0 to 4 line up, index for index, with the names from getDispLocale.
		for (byte b = 0; b < 5; b++) {
			v.add(new Byte(b));
		}
		return v;
	}

	public static Vector getDispLocale() {
		Vector v = new Vector();
		for (String s : new String[] { "简体中文", "繁體中文", "日本語", "한국어", "English" }) {
			v.add(s);
		}
		return v;
	}

	public static String getLanguageSuffix() {
		// LANGUAGE 2 and 4 both give "_en".
		return GC.LANGUAGE == 0 ? "_zh" : GC.LANGUAGE == 1 ? "_zh_TW" : GC.LANGUAGE == 3 ? "_ja" : "_en";
	}

	public static void initTextEditor(JTextArea text) {
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		text.setTabSize(4);
	}

	public static byte[] inputStream2Bytes(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns -1. The stream is left open, so the caller remains its owner.
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void browse(String url) throws Exception {
		Desktop.getDesktop().browse(new URI(url));
	}

	/** Sorts by natural order, or by text when the items are not comparable. */
	public static void sort(List list, boolean ascend) {
		// Descending order multiplies every result by -1. Values compare naturally only when both
		// are Comparable and of the same class; otherwise their texts are compared, so 10 and "9"
		// give "10" first.
		Collections.sort(list, (a, b) -> (ascend ? 1 : -1)
				* (a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) :
						String.valueOf(a).compareTo(String.valueOf(b))));
	}

	/** No product is licensed here, so none is an OEM edition. */
	public static boolean isOEM(byte product) {
		return false;
	}

	/** Puts this machine's name in GV.STAMP (shown in the title). */
	public static void loadStamp(byte product) {
		try {
			// If the host name cannot be found, STAMP is cleared to null rather than throwing.
			GV.STAMP = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			GV.STAMP = null;
		}
	}

	/**
	 * Borders of a cell with those its neighbours draw on the shared sides: a side the cell leaves
	 * empty takes the neighbour's, and with careDouble a neighbour's double line always wins.
	 */
	public static BorderStyle getCellStyleCareDouble(BorderStyle bs, IStyleCell top, IStyleCell bottom, IStyleCell left,
			IStyleCell right, boolean careDouble) {
		// bs is changed in place as well as returned. Each side copies style, colour and width
		// together from the same neighbour, so the three never mix sources.
		if (top != null && (bs.getTBStyle() == 0 || careDouble && top.getBBStyle() == 4)) {
			bs.setTBStyle(top.getBBStyle()); bs.setTBColor(top.getBBColor()); bs.setTBWidth(top.getBBWidth());
		}
		if (bottom != null && (bs.getBBStyle() == 0 || careDouble && bottom.getTBStyle() == 4)) {
			bs.setBBStyle(bottom.getTBStyle()); bs.setBBColor(bottom.getTBColor()); bs.setBBWidth(bottom.getTBWidth());
		}
		if (left != null && (bs.getLBStyle() == 0 || careDouble && left.getRBStyle() == 4)) {
			bs.setLBStyle(left.getRBStyle()); bs.setLBColor(left.getRBColor()); bs.setLBWidth(left.getRBWidth());
		}
		if (right != null && (bs.getRBStyle() == 0 || careDouble && right.getLBStyle() == 4)) {
			bs.setRBStyle(right.getLBStyle()); bs.setRBColor(right.getLBColor()); bs.setRBWidth(right.getLBWidth());
		}
		return bs;
	}

	/** Schema items may be shown as "schema (n)"; the real name is before the blank. */
	public static String getRealSchema(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString().trim();
		// For example "dbo (12)" gives "dbo". A text with no blank is returned whole after
		// trimming.
		int i = s.indexOf(' ');
		return i > 0 ? s.substring(0, i) : s;
	}

	public static void loadSchemas(DataSource ds, JComboBox combo) {
		// The combo is cleared first, so after a failure it shows only the schemas read before the
		// error.
		combo.removeAllItems();
		// Uses the DataSource's shared connection; only the result set is closed here.
		try (ResultSet rs = ds.getConnection().getMetaData().getSchemas()) {
			while (rs.next()) {
				combo.addItem(rs.getString(1));
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	/** Table names of schema (all schemas when null), with their schema prefixed when withSchema. */
	public static Vector listSchemaTables(DataSource ds, String schema, boolean withSchema) {
		Vector v = new Vector();
		try {
			Connection con = ds.getConnection();
			// Columns 2 and 3 of getTables are the schema and table name. A null schema matches
			// all schemas, and only tables and views are listed.
			try (ResultSet rs = con.getMetaData().getTables(null, schema, null, new String[] { "TABLE", "VIEW" })) {
				while (rs.next()) {
					v.add(withSchema && rs.getString(2) != null ? rs.getString(2) + "." + rs.getString(3) : rs.getString(3));
				}
			}
		} catch (Exception e) {
			// On error the caller gets null, not a partial list, unlike listColumnNames.
			showException(e);
			return null;
		}
		return v;
	}

	public static String[] listColumnNames(DataSource ds, String schema, String table) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			DatabaseMetaData md = ds.getConnection().getMetaData();
			try (ResultSet rs = md.getColumns(null, schema, table, null)) {
				while (rs.next()) {
					// Column 4 of getColumns is the column name. On error the names read so far
					// are still returned.
					names.add(rs.getString(4));
				}
			}
		} catch (Exception e) {
			showException(e);
		}
		return names.toArray(new String[names.size()]);
	}
}
