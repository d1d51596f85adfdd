/*
 * Modal dialog, owned by the application frame, that asks the user to pick one of five data source
 * kinds from a group of radio buttons. rqInit builds the layout and wires OK, Cancel, window
 * closing and a shared double-click listener. Callers show the dialog, then read getOption and,
 * when it equals JOptionPane.OK_OPTION, read getSrcType. Closing by the frame button leaves the
 * option at CLOSED_OPTION, so only OK or a double click on a choice marks the dialog accepted.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class DialogSrcType extends JDialog implements ActionListener {
    /**
     * Starts as CLOSED_OPTION and is overwritten only by OK, Cancel or a double click; callers
     * compare it with JOptionPane constants after the modal show returns.
     */
    private int m_option = JOptionPane.CLOSED_OPTION;
    JPanel panel1 = new JPanel();
    JButton jBOK = new JButton();
    JButton jBCancel = new JButton();
    JPanel jPanel1 = new JPanel();
    JRadioButton jRBTxt = new JRadioButton();
    JRadioButton jRBXls = new JRadioButton();
	JRadioButton jRBTable = new JRadioButton();
	JRadioButton jRBSql = new JRadioButton();
	JRadioButton jRBBCtx = new JRadioButton();
    ButtonGroup buttonGroup1 = new ButtonGroup();
    TitledBorder titledBorder1;
    VFlowLayout vFlowLayout1 = new VFlowLayout();

    /**
     * Components are built before sizing and default-button setup; any exception is shown through
     * GM instead of being thrown, so the caller still receives a dialog object.
     */
    public DialogSrcType() {
        super(GV.appFrame, "\u6570\u636e\u6e90\u7c7b\u578b", true);
        try {
            rqInit();
            resetLangText();
            setSize(400, 270);
            GM.setDialogDefaultButton(this, jBOK, jBCancel);
        }
        catch (Exception x) {
            GM.showException(x);
        }
    }

    public int getOption() {
        return m_option;
    }

    // 1 = text file, 2 = Excel file, 3 = database table, 4 = SQL, 5 = composite table (ctx)
    public int getSrcType() {
    	// The ctx button is tested first and the others in order, so the SQL choice is reached
    	// only by falling through to 4. jRBTxt starts selected and all five share one ButtonGroup,
    	// so one button is selected when the dialog opens.
    	if (jRBBCtx.isSelected()) return 5;
    	if (jRBTxt.isSelected()) {
    		return 1;
    	} else if (jRBXls.isSelected()) {
    		return 2;
    	} else if (jRBTable.isSelected()) {
    		return 3;
    	} else {
    		return 4;
    	}
    }
    
    private void resetLangText() {
    }

    private void rqInit() throws Exception {
    	titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(142, 142, 142)),"\u6570\u636e\u6e90\u7c7b\u578b");
        getContentPane().setLayout(new BorderLayout());
        panel1.setLayout(new VFlowLayout());
        panel1.setForeground(Color.black);
        jBOK.setDefaultCapable(true);
        jBOK.setMnemonic('O');
        jBOK.setText("\u786e\u5b9a(O)");
        jBOK.addActionListener(this);
        jBCancel.setMnemonic('C');
        jBCancel.setText("\u53d6\u6d88(C)");
        jBCancel.setDefaultCapable(false);
        jBCancel.addActionListener(this);
        // The frame close button goes through windowClose, which records the window size but
        // leaves m_option unchanged.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                windowClose();
            }
        });
        jPanel1.setLayout(vFlowLayout1);
        jPanel1.setBorder(titledBorder1);
        jRBTxt.setSelected(true);
        jRBTxt.setText("\u6587\u672c\u6587\u4ef6");
        // One listener serves all five radio buttons: a double click selects the button and
        // accepts the dialog at once, skipping the OK path and its GM.setWindowDimension call.
        MouseListener ml = new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		if (e.getClickCount() == 2) {
        			m_option = JOptionPane.OK_OPTION;
        			dispose();
        		}
        	}
        };
        jRBTxt.addMouseListener(ml);
        jRBXls.setText("Excel\u6587\u4ef6");
        jRBXls.addMouseListener(ml);
        jRBTable.setText("\u6570\u636e\u5e93\u8868");
        jRBTable.addMouseListener(ml);
        jRBSql.setText("SQL");
        jRBSql.addMouseListener(ml);
        jRBBCtx.setText(com.brirotec.ide.btx.resources.BtxMessage.get().getMessage("dstype.bctx"));
        jRBBCtx.addMouseListener(ml);
        jPanel1.add(jRBTxt, null);
        jPanel1.add(jRBXls, null);
        jPanel1.add(jRBTable, null);
        jPanel1.add(jRBSql, null);
        jPanel1.add(jRBBCtx, null);
        panel1.add(jBOK);
        panel1.add(jBCancel);
        getContentPane().add(jPanel1, BorderLayout.CENTER);
        getContentPane().add(panel1, BorderLayout.EAST);
        // A single group makes the selection exclusive, which the ordered checks in getSrcType
        // rely on.
        buttonGroup1.add(jRBTxt);
        buttonGroup1.add(jRBXls);
        buttonGroup1.add(jRBTable);
        buttonGroup1.add(jRBSql);
        buttonGroup1.add(jRBBCtx);
        this.setResizable(false);
    }

    void jBOK_actionPerformed() {
        GM.setWindowDimension(this);
        m_option = JOptionPane.OK_OPTION;
        dispose();
    }

    void jBCancel_actionPerformed() {
        GM.setWindowDimension(this);
        m_option = JOptionPane.CANCEL_OPTION;
        dispose();
    }

    void windowClose() {
        GM.setWindowDimension(this);
        dispose();
    }

    /**
     * Only jBOK and jBCancel register this listener, so any source other than OK is handled as
     * Cancel.
     */
    public void actionPerformed(ActionEvent e) {
        JButton btn = (JButton)e.getSource();
        if (btn == jBOK) {
            jBOK_actionPerformed();
        }
        else {
            jBCancel_actionPerformed();
        }
    }
}
