/*
 * Runs a Swing window that lists the files whose names end in "dfx" under a chosen directory,
 * shows whether each one is marked as test and as signed, and sets or clears the sign flag on the
 * rows the user checks. The constructor loads the configuration and license, keeps asking for a
 * license file until one passes, then builds the window and fills the table. showListFiles
 * rebuilds the dfxFiles map (relative path to File) by a directory search and refills the table by
 * reading every listed file. exec writes the sign flag into each checked file that needs a change,
 * and the list is then reloaded. Clicks on the table header toggle signAll and actionAll, which
 * the header renderers draw as checkboxes.
 */
package com.brirotec.ide.common;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.dialog.DialogLicenseWizard;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.dfx.GMDfx;
import com.brirotec.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 集算器程序的签名设置
 */
public class DfxSign extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Field initializers run before this body, so jTFDir and the other controls already exist when
     * loadConfig writes into them. The window is built only after loadConfig succeeds or the
     * license loop in selectLicenseFile returns.
     */
    public DfxSign() {
        ImageIcon ii = GM.getLogoImage((byte) 1, true, false);
        if (ii != null)
            setIconImage(ii.getImage());
        
        try {
            loadConfig();
        }
        catch (Throwable t) {
            // Any failure in loadConfig lands here, including its final test-version check, and
            // its message is passed to the license wizard.
            selectLicenseFile(ii, t.getMessage());
        }

        try {
            init();
            showListFiles();
            setSize(800, 700);
            GM.centerWindow(this);
            setVisible(true);
        }
        catch (Throwable t) {
            GM.showException(t);
        }
    }

    /**
     * The configuration file is loaded and a default directory chosen only when the start.home
     * property is set. The test-version check runs in both cases, and any exception goes to the
     * constructor.
     */
    private void loadConfig() throws Exception {
        String startHome = System.getProperty("start.home");
        if (StringUtils.isValidString(startHome)) {
            String filePath = GM.getAbsolutePath("config/brirotecConfig.xml");
            ConfigUtil.load(filePath, (byte) 1);
            String[] paths = Env.getPaths();
            String path = null;
            if (paths != null) {
                // The first non-empty entry wins. For example, paths {"", "demo"} gives
                // GM.getAbsolutePath("demo"), and the main path is used only when no entry is
                // usable.
                for (String p : paths) {
                    if (StringUtils.isValidString(p)) {
                        // 第一个目录
                        path = GM.getAbsolutePath(p);
                        break;
                    }
                }
            }
            
            if (path == null && StringUtils.isValidString(Env.getMainPath())) {
                path = GM.getAbsolutePath(Env.getMainPath());
            }
            
            if (path != null) {
                jTFDir.setText(path);
            }
            
            ConfigUtil.checkRalbetixExpiration();
        }
        
        if (!GMDfx.isTestVersion()) {
            throw new RQException("需要内部测试版授权。");
        }
    }
    
    /**
     * Loops while message is non-null. A null message becomes " " so that the wizard opens at
     * least once and a later exception with no message keeps the loop going. The loop ends only
     * when a license is read, the expiration check passes and the test version is confirmed;
     * cancelling exits the process.
     */
    private void selectLicenseFile(ImageIcon ii, String message) {
        if (message == null) {
            message = " ";
        }
        while(message != null) {
            try {
                DialogLicenseWizard dlw = new DialogLicenseWizard(
                        (byte) 1, ii, IdeCommonMessage.get().getMessage("appframe.nolic", message),
                        false, false);
                dlw.setTitle(IdeCommonMessage.get().getMessage("appframe.note"));
                dlw.setVisible(true);
                if (dlw.getOption() == JOptionPane.CANCEL_OPTION ||
                    dlw.getOption() == JOptionPane.CLOSED_OPTION) {
                    System.exit(0);
                }

                String filePath = null;
                // For any option other than OK, cancel or closed, filePath stays null and
                // readLicense is called with null.
                if (dlw.getOption() == JOptionPane.OK_OPTION) {
                    File file = GM.dialogSelectFile("xml", false);
                    // Cancelling the file chooser ends the process rather than showing the wizard
                    // again.
                    if (file == null) {
                        System.exit(0);
                    }

                    filePath = file.getAbsolutePath();
                }

                Sequence.readLicense((byte) 1, filePath);
                ConfigUtil.checkRalbetixExpiration();
                if (!GMDfx.isTestVersion()) {
                    throw new RQException("需要内部测试版授权。");
                }
                
                message = null;
            } catch (Throwable ex) {
                message = ex.getMessage();
                if (message == null) {
                    message = " ";
                }
            }
        }
    } 
    
    /**
     * Builds a top panel with three rows of controls and the table in row 3 spanning all three
     * columns, plus a split pane whose lower half holds the message area. Every change to the
     * directory, filter text or subdirectory checkbox, and every run of exec, reloads the list.
     */
    private void init() {
        setTitle("集算器签名");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        JPanel panelTop = new JPanel(new GridBagLayout());
        
        panelTop.add(new JLabel("文件目录"), GM.getGBC(0, 0));
        panelTop.add(jTFDir, GM.getGBC(0, 1, true));
        panelTop.add(jBDir, GM.getGBC(0, 2));
        
        panelTop.add(new JLabel("文件名过滤"), GM.getGBC(1, 0));
        panelTop.add(jTFName, GM.getGBC(1, 1, true));
        panelTop.add(jCBSub, GM.getGBC(1, 2));
        
        panelTop.add(new JLabel("文件列表"), GM.getGBC(2, 0));
        panelTop.add(jBExec, GM.getGBC(2, 2));
        GridBagConstraints gbc = GM.getGBC(3, 0, true, true);
        gbc.gridwidth = 3;
        panelTop.add(new JScrollPane(jTDfx), gbc);
        
        JSplitPane jSPCenter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        jSPCenter.setOneTouchExpandable(true);
        
        jSPCenter.setDividerLocation(450);
        jSPCenter.setDividerSize(7);
        jSPCenter.setTopComponent(panelTop);

        JPanel panelBottom = new JPanel(new GridBagLayout());
        panelBottom.add(new JLabel("执行信息"), GM.getGBC(0, 0));
        panelBottom.add(new JScrollPane(jTAMessage), GM.getGBC(1, 0, true, true));
        jSPCenter.setBottomComponent(panelBottom);

        getContentPane().add(jSPCenter, BorderLayout.CENTER);

        jTFDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showListFiles();
            }
        });
        jTDfx.setColumnFixedWidth(COL_SIGN, SELECT_WIDTH);
        jTDfx.setColumnCheckBox(COL_SIGN, true);
        jTDfx.setColumnFixedWidth(COL_ACTION, SELECT_WIDTH);
        jTDfx.setColumnCheckBox(COL_ACTION, true);
        
        // columnAtPoint may return -1 or a column other than sign or action; selectAll ignores
        // those.
        jTDfx.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { // 点击标题时切换该列的全选
                int col = jTDfx.columnAtPoint(e.getPoint());
                selectAll(col);
            }
        }); 
        // The renderer ignores the cell value and draws a fresh checkbox from signAll, so the
        // header shows the flag state. Clicks on it are handled only by the header mouse listener
        // above.
        jTDfx.getColumn(COL_SIGN).setHeaderRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
            {
                return getHeaderPanel("是否签名", signAll);
            }
        });
        jTDfx.getColumn(COL_ACTION).setHeaderRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
            {
                return getHeaderPanel("是否操作", actionAll);
            }
        });
        jTDfx.setIndexCol(COL_INDEX);
        jTDfx.setColumnEditable(COL_DFX, false);
        jTDfx.setColumnFixedWidth(COL_INDEX, 60);
        jTDfx.getColumn(COL_INDEX).setPreferredWidth(60);
        jTDfx.setColumnFixedWidth(COL_TEST, 100);
        jTDfx.setColumnCheckBox(COL_TEST, false);
        
        // Fires on every keystroke, so each edit of the filter re-searches the directory and
        // re-reads every matching file.
        jTFName.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { showListFiles(); }
            public void removeUpdate(DocumentEvent e) { showListFiles(); }
            public void changedUpdate(DocumentEvent e) { showListFiles(); }
        });
        
        jCBSub.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showListFiles();
            }
        });
        jBDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String dir = GM.dialogSelectDirectory(jTFDir.getText());
                if (StringUtils.isValidString(dir)) {
                    jTFDir.setText(dir);
                    showListFiles();
                }
            }
        });
        
        jTDfx.setRowHeight(25);
        jBExec.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reloading after exec re-reads the sign flag from each file and resets the action
                // column to checked.
                exec();
                showListFiles();
            }
        });
        jTAMessage.setLineWrap(true);
        jTAMessage.setEditable(false);
        jTDfx.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    /**
     * Handles only rows whose action cell is Boolean true, and the sign cell gives the target
     * state. Files that cannot be written are reported and skipped, files already in the target
     * state are skipped without a message, and the rest are rewritten and reported. An exception
     * stops the remaining rows and is shown in a dialog. Example: a checked row with sign true for
     * an unsigned file gets setBriroTecSign(true), is written back, and "：设置成功。" is appended.
     */
    private void exec() {
        try {
            jTAMessage.setText(null);
            jTDfx.acceptText();
            int rc = jTDfx.getRowCount();
            
            for (int i = 0; i < rc; ++i) {
                Object tmp = jTDfx.data.getValueAt(i, COL_ACTION);
                if (tmp != null && tmp instanceof Boolean && (Boolean)tmp) {
                   
                    // 执行操作
                    tmp = jTDfx.data.getValueAt(i, COL_SIGN);
                    boolean isSign = tmp != null && tmp instanceof Boolean && (Boolean)tmp;
                    String name = (String)jTDfx.data.getValueAt(i, COL_DFX);
                    // The table rows were built from the keys of dfxFiles, so the file-name cell
                    // is a key of this map.
                    File f = dfxFiles.get(name);
                    
                    // 检查文件的写出权限
                    if (!f.canWrite()) {
                        appendMessage(name + "：文件没有写出权限。");
                        continue;
                    }
                    
                    // 写出程序
                    PgmCellSet cs = CellSetUtil.readPgmCellSet(f.getAbsolutePath());
                    if (cs.isBriroTec() == isSign) {
                        // 无需设置
                        continue;
                    }
                    
                    cs.setBriroTecSign(isSign);
                    CellSetUtil.writePgmCellSet(f.getAbsolutePath(), cs);
                    appendMessage(name + "：设置成功。");
                }
            }
            
        } catch (Exception e) {
            GM.showException(e);
        }
    }

    /**
     * The newline is added only between messages, so the first message has no leading blank line.
     */
    private void appendMessage(String message) {
        if (jTAMessage.getText() != null && jTAMessage.getText().length() > 0) {
            jTAMessage.append("\n");
        }
        
        jTAMessage.append(message);
    }
    
    /**
     * A new panel is built on each header paint. Its preferred width matches the fixed width given
     * to the sign and action columns.
     */
    private JPanel getHeaderPanel(String label, boolean selectAll) {
        JCheckBox cb = new JCheckBox(label);
        cb.setSelected(selectAll);
        
        JPanel p = new JPanel(new BorderLayout());
        p.add(cb, BorderLayout.CENTER);
        p.setFont(jTDfx.getFont());
        p.setBorder(new MetalBorders.TableHeaderBorder());
        p.setPreferredSize(new Dimension(SELECT_WIDTH, 20));
        
        cb.setEnabled(jTDfx.isEnabled());
        
        return p;
    }
    
    /**
     * Toggles the column's flag, writes it into every row of the data model and repaints the
     * header so the renderers pick up the new flag. Since actionAll starts true, the first click
     * on the action header clears all rows, and the first click on the sign header checks them
     * all. showListFiles does not reset these flags, while refilled rows take their values from
     * the files.
     */
    public void selectAll(int col) {
        boolean selected;
        if (col == COL_SIGN) {
            signAll = !signAll;
            selected = signAll;
        } else if (col == COL_ACTION) {
            actionAll = !actionAll;
            selected = actionAll;
        } else {
            return;
        }
        
        int count = jTDfx.getRowCount();
        for (int r = 0; r < count; r++) {
            jTDfx.data.setValueAt(new Boolean(selected), r, col);
        }
        
        jTDfx.getTableHeader().repaint();
        repaint();
    }

    /**
     * The map is cleared first, and the finally block always refills the table. An empty or
     * missing directory therefore leaves an empty table. An invalid filter pattern makes
     * Pattern.compile throw, which also leaves the table empty before the exception leaves this
     * method.
     */
    private void showListFiles() {
        try {
            dfxFiles.clear();
            
            String sdir = jTFDir.getText();
            if (!StringUtils.isValidString(sdir)) {
                return;
            }

            File dir = new File(sdir);
            if (!dir.exists() || !dir.isDirectory()) {
                JOptionPane.showMessageDialog(this, "目录：" + sdir + "不存在。");
                return;
            }    

            boolean searchSub = jCBSub.isSelected();  // 是否查找子目录
            String spattern = jTFName.getText();      // 文件名过滤正则表达式
            Pattern pattern = null;
            // With an empty filter, every file ending in "dfx" is listed.
            if (spattern != null && !spattern.equals("")) {
                pattern = Pattern.compile(spattern);
            }
            
            searchSubFiles(dir, searchSub, pattern);
        } finally {
            try {
                setListFiles2Table();
            } catch (Exception ex) {
                GM.showException(ex);
            }
        }
    }
    
    /**
     * Recurses into subdirectories only when searchSub is set. The "dfx" suffix test is
     * case-insensitive, but the pattern is matched against the name as written.
     */
    private void searchSubFiles(File pfile, boolean searchSub, Pattern pattern) {
        File []files = pfile.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                if (!f.getName().toLowerCase().endsWith("dfx")) {
                    continue;
                }
                
                if (pattern != null) {
                    Matcher m = pattern.matcher(f.getName());
                    // find() accepts a match anywhere in the name, so the filter "abc" matches
                    // "xabcy.dfx". Add ^ and $ to require a whole-name match.
                    if (!m.find()) {
                        continue;
                    }
                }
                
                dfxFiles.put(getPath(f), f);
            } else if (f.isDirectory()) {
                if (!searchSub) {
                    continue;
                }
                
                searchSubFiles(f, searchSub, pattern);
            }
        }
    }
    
    /**
     * Rows follow the insertion order of the map, which is the order of the directory traversal.
     * Each file is read in full to get its test and sign flags, and a read failure stops the
     * filling and reaches the caller's handler. The action column always starts checked.
     */
    private void setListFiles2Table() throws Exception {
        jTDfx.removeAllRows();
        jTDfx.clearSelection();
        Iterator<String> names = dfxFiles.keySet().iterator();
        int i = 0;
        while (names.hasNext()) {
            String name = names.next();
            File f =  dfxFiles.get(name);
            PgmCellSet cs = CellSetUtil.readPgmCellSet(f.getAbsolutePath());
            jTDfx.addRow(new Object[] {
                    new Integer(i + 1),     
                    name,      
                    Boolean.valueOf(cs.isTest()),
                    Boolean.valueOf(cs.isBriroTec()),
                    Boolean.TRUE}, false);
            i++;
        }
        
        jTDfx.resetIndex();
    }

    /**
     * Removes the directory's absolute path from the front of the file's absolute path, then
     * strips leading separators. For example, directory C:\work and file C:\work\sub\a.dfx give
     * "sub\a.dfx". The file must lie under the directory currently in jTFDir.
     */
    private String getPath(File f) {
        String p = new File(jTFDir.getText()).getAbsolutePath();
        String path = f.getAbsolutePath().substring(p.length());
        while (path.startsWith("\\") || path.startsWith("/")) {
            path = path.substring(1);
        }
        
        return path;
    }
    
    /**
     * Maps the relative path shown in the table to its file. It is shared by the search, the table
     * fill and exec, and a LinkedHashMap keeps the rows in search order.
     */
    private LinkedHashMap<String, File> dfxFiles = new LinkedHashMap<String, File>();
    /**
     * The fixed width of the sign and action columns and of their header panels.
     */
    private static final int SELECT_WIDTH = 110;
    
    /**
     * The header toggle states. The first header click turns signing on for all rows and action
     * off for all rows.
     */
    private boolean signAll = false;
    private boolean actionAll = true;
    
    private JTextField jTFDir = new JTextField();
    private JButton jBDir = new JButton("选择");
    private JCheckBox jCBSub = new JCheckBox("包含子目录");
    private JTextField jTFName = new JTextField();
    
    /**
     * These indices must match the order of the header names passed to jTDfx below.
     */
    private static final int COL_INDEX = 0;
    private static final int COL_DFX = 1;
    private static final int COL_TEST = 2;
    private static final int COL_SIGN = 3;
    private static final int COL_ACTION = 4;
    
    private JTableEx jTDfx = new JTableEx(new String[] {"序号","文件名","是否内部测试","是否签名","是否操作"});
    private JButton jBExec = new JButton("执行");
    private JTextArea jTAMessage = new JTextArea();
    
    public static void main(String[] args) {
        try {
            // If the system look and feel cannot be set, the error is ignored and Swing's default
            // is used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {

        }
        new DfxSign();
    }
}
