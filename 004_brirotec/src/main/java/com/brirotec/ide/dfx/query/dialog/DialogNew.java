/*
 * Shows a modal dialog that asks which kind of item to create and reports the choice to the caller
 * once it closes. Four radio buttons sit in one ButtonGroup, so only one can be selected, and the
 * first one starts selected. The constructor builds the widgets, then may hide the lexicon and
 * visible options depending on GMGtm flags, shrinking the height for each one hidden. After the
 * dialog closes, a caller reads getOption and then getNewType. Every way of closing saves the
 * window size through GM.setWindowDimension before disposing.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 新建时选择类型的对话框
 *
 */
public class DialogNew extends JDialog
{
  private static final long serialVersionUID = 1L;
  JPanel jPanel2 = new JPanel();
  VFlowLayout vFlowLayout1 = new VFlowLayout();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  JPanel jPanel1 = new JPanel();
  VFlowLayout vFlowLayout2 = new VFlowLayout();
  JRadioButton jRBData = new JRadioButton();
  JRadioButton jRBDict = new JRadioButton();
  JRadioButton jRBVisible = new JRadioButton();
  JRadioButton jRBLexicon = new JRadioButton();
  ButtonGroup buttonGroup1 = new ButtonGroup();
  
  /**
   * Stays CLOSED_OPTION unless OK is pressed; Cancel and the window's close box leave it
   * unchanged, so callers must check for OK_OPTION explicitly.
   */
  private int m_option = JOptionPane.CLOSED_OPTION;
  
  /**
   * 构造函数
   */
  public DialogNew()
  {
    // Because the dialog is modal, a caller's setVisible(true) returns only after one of the
    // handlers below disposes it.
    super( GV.appFrame, "新建", true );
    try
    {
      // rqInit must come first because it creates, labels and groups the buttons that init and the
      // visibility checks below act on.
      rqInit();
      init();
      resetText();
      
      // Each hidden option takes 25 off the height, so with both hidden the dialog is 200 - 25 -
      // 25 = 150 high.
      int height = 200;
      if( !GMGtm.isLexiconVisible() )
      {
    	  // Hidden and disabled so it cannot be chosen; since init has already selected jRBData, a
    	  // hidden button is never the initial selection.
    	  jRBLexicon.setVisible( false );	
    	  jRBLexicon.setEnabled( false );
    	  height -= 25;
      }
      
      if( !GMGtm.isVisibleEnabled() )
      {
          jRBVisible.setVisible(false);
          jRBVisible.setEnabled(false);
          height -= 25;
      }
      
      setSize( 350, height );
      GM.setDialogDefaultButton( this, jBOK, jBCancel );
    }
    catch(Exception e)
    {
      // Setup failures are shown to the user instead of thrown, so the dialog may still appear
      // partly built.
      GM.showException( e );
    }
  }
  
  private void resetText()
  {
  }
  
  public int getOption()
  {
    return m_option;
  }
  
  /**
   * Maps the selection to a code: dictionary 1, visible 2, lexicon 3, anything else 0, which
   * covers the default data option; the group allows only one selection, so the order of checks
   * does not change the result.
   */
  public byte getNewType()
  {
    if( jRBDict.isSelected() )
    {
      return 1;
    }else if( jRBVisible.isSelected() ){
      return 2;
    }else if( jRBLexicon.isSelected() ){
    	return 3;
    }
    
    return 0;
  }
  
  /**
   * 初始化容器及界面元素
   */
  private void init()
  {
    // Gives the group a starting selection, so getNewType returns 0 if the user confirms without
    // changing anything.
    jRBData.setSelected( true );
  }

  Border border1;
  TitledBorder titledBorder1;
  private void rqInit() throws Exception
  {
    border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142));
    titledBorder1 = new TitledBorder(border1,"\u7c7b\u578b");
    
    jRBData.setText( "元数据" );
    jRBDict.setText( "字典" );
    jRBVisible.setText( "可视" );
    jRBLexicon.setText( "词典" );

	// All options start visible here; the constructor decides afterwards which to hide.
	jRBDict.setVisible( true );
    jRBVisible.setVisible(true);
    //是否隐藏由构造函数决定
    jRBLexicon.setVisible( true );
    
    jPanel1.setLayout(vFlowLayout2);
    
    jPanel2.setLayout(vFlowLayout1);
    
    jBOK.setMnemonic('O');
    jBOK.setText("确定(O)");
    // The adapter classes at the end of this file forward events to the package-private handlers
    // below.
    jBOK.addActionListener(new DialogNewCellSet_jBOK_actionAdapter(this));
    
    jBCancel.setMnemonic('C');
    jBCancel.setText("取消(C)");
    jBCancel.addActionListener(new DialogNewCellSet_jBCancel_actionAdapter(this));
    
    addWindowListener(new DialogNewCellSet_this_windowAdapter(this));
    
    jPanel1.setBorder(titledBorder1);
    getContentPane().add( jPanel2, java.awt.BorderLayout.EAST );
    jPanel2.add( jBOK, null );
    jPanel2.add( jBCancel, null );
    
    getContentPane().add( jPanel1, BorderLayout.CENTER );
    
    jPanel1.add(jRBData, null);
    jPanel1.add(jRBDict, null);
    jPanel1.add(jRBVisible, null);
    jPanel1.add(jRBLexicon, null);
    
    // Adding the buttons to one group makes selecting one deselect the others.
    buttonGroup1.add( jRBData );
    buttonGroup1.add( jRBDict );
    buttonGroup1.add( jRBVisible );
    buttonGroup1.add(jRBLexicon);
  }
  
  void jBOK_actionPerformed(ActionEvent e)
  {
    // The only place m_option becomes OK_OPTION.
    m_option = JOptionPane.OK_OPTION;
    
    GM.setWindowDimension( this );
    dispose();
  }
  /**
   * “取消”事件处理
   * @param e ActionEvent
   */
  void jBCancel_actionPerformed(ActionEvent e)
  {
    GM.setWindowDimension( this );
    dispose();
  }
  
  /**
   * Closing the window behaves like Cancel and leaves m_option as CLOSED_OPTION.
   */
  void this_windowClosing(WindowEvent e)
  {
    GM.setWindowDimension( this );
    dispose();
  }
}

/**
 * Each adapter only holds the dialog and forwards its event to the matching handler.
 */
class DialogNewCellSet_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	private DialogNew adaptee;

	DialogNewCellSet_jBCancel_actionAdapter(DialogNew adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogNewCellSet_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogNew adaptee;

	DialogNewCellSet_jBOK_actionAdapter(DialogNew adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogNewCellSet_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogNew adaptee;

	DialogNewCellSet_this_windowAdapter(DialogNew adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
