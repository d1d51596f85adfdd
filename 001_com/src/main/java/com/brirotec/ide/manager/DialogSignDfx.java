/*
 * Provides a standalone window for choosing .dfx files and signing them with DfxSigner. main
 * resets the install directories and sets the look and feel before showing the frame. The select
 * button appends each chosen file path to the list and remembers the directory in user
 * preferences. The sign button walks the whole list in order. Closing the window or pressing the
 * close button ends the process.
 */
package com.brirotec.ide.manager;

import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.LookAndFeelManager;
import com.brirotec.ide.common.swing.FreeConstraints;
import com.brirotec.ide.common.swing.FreeLayout;
import com.brirotec.ide.common.swing.JListEx;
import com.brirotec.util.DfxSigner;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * DFX文件签名对话框
 *
 */
public class DialogSignDfx extends JFrame {
    /**
     * Per-user preferences node; its "dir" key holds the starting directory for the file chooser,
     * empty until the first selection.
     */
    private static Preferences prefs = Preferences.userRoot().node("/com/brirotec/dfxsign");
    
    FreeLayout fLayout1 = new FreeLayout();
    JButton jBselect = new JButton();
    JButton jBsign = new JButton();
    JButton jBquit = new JButton();
    JListEx jList1 = new JListEx();
    JScrollPane jScrollPane1 = new JScrollPane();

    public DialogSignDfx() {
        try {
            rqInit();
            this.setTitle("DFX文件签名");
            this.setSize(472,355);
            this.setResizable(false);
            GM.centerWindow(this);
			// Closing the window exits the JVM, matching the close button.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			this.setResizable(false);			

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rqInit() throws Exception {
    	jBselect.setFont(new Font("Dialog", 0, 12));
        jBselect.setToolTipText("");
        jBselect.setText("选择文件(F)");
        jBselect.setMnemonic('F');
        jBselect.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	jBselect_actionPerformed(e);
	        }
        });
        // The layout area is set to 462 by 345, slightly smaller than the 472 by 355 frame.
        fLayout1.setWidth(462);
        fLayout1.setHeight(345);
        this.getContentPane().setLayout(fLayout1);
        jBsign.setText("签名(S)");
		jBsign.setMnemonic('S');
        jBsign.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
				jBsign_actionPerformed(e);
	        }
        });
        jBsign.setFont(new Font("Dialog", 0, 12));
        jBsign.setToolTipText("");
        jBquit.setFont(new Font("Dialog", 0, 12));
        jBquit.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	jBquit_actionPerformed(e);
	        }
        });
        jBquit.setText("关闭(C)");
		jBquit.setMnemonic('C');
        getContentPane().add(jBselect, new FreeConstraints(19,  19, 98, 29));
        getContentPane().add(jScrollPane1, new FreeConstraints(19, 60, 424, 254));
        this.getContentPane().add(jBquit, new FreeConstraints(355,19,78,29));
        this.getContentPane().add(jBsign, new FreeConstraints(260,19,81,29));
        jScrollPane1.getViewport().add(jList1, null);
    }

    void jBsign_actionPerformed(ActionEvent e) {
        // Every path in the list is signed on each press, including ones signed earlier. The
        // success message appears once the loop finishes.
        ListModel model = jList1.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            String filename = (String) model.getElementAt(i);
            DfxSigner.sign(filename);
        }

        JOptionPane.showMessageDialog(this, "签名成功！");
        
    }

    void jBquit_actionPerformed(ActionEvent e) {
        this.dispose();
        System.exit( 0 );
    }
    
    void jBselect_actionPerformed(ActionEvent e) {
    	String dir = prefs.get("dir", "");
        // Null means the chooser was cancelled; the list and the saved directory then stay
        // unchanged.
        File[] fs = (File[]) GM.dialogSelectFiles("dfx", dir, "选择", null, true, "选择签名dfx文件", this);
        if (fs != null) {
        	// Saves GV.lastDirectory, not the dir value read above, as the next starting
        	// directory.
        	prefs.put("dir", GV.lastDirectory);
            for (int i = 0; i < fs.length; i++) {
                String  tmp = fs[i].getAbsolutePath();
                // The absolute path serves as both the item value and its display text, and the
                // sign action reads it back as the file name.
                jList1.x_addElement(tmp, tmp);
            }
        }
    }

    /**
     * 主函数
     * @param args
     */
    public static void main(String[] args) throws Exception {
    	// Runs before any window is built, so the install directories are set when the frame and
    	// chooser need them.
    	AppFrame.resetInstallDirectories();
    	
        LookAndFeelManager.setLookAndFeel((byte) 10);

        DialogSignDfx frame = new DialogSignDfx();

        frame.show();
    }
}
