/*
 * Shows a modal dialog where the user picks one or more table names from a TableSelectName list.
 * An optional advanced panel sets a threshold, either as a percentage or as a record count, plus
 * an ignore flag. Callers fill it with setTables, setPercent and setIgnore, show it, and then read
 * getOption and, after OK, getTables, getPercent and getIgnore. OK closes the dialog only when at
 * least one name is selected. Cancel and the window close button leave the option at
 * CANCEL_OPTION, while the Advance button and the two radio buttons decide what is visible or
 * enabled.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.base.TableSelectName;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DialogSelectTable extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private JButton jBAdvance = new JButton();
	
	private MessageManager mm = IdeGtmMessage.get();
	private TableSelectName tableDB = new TableSelectName();

	/**
	 * Stays CANCEL_OPTION unless OK is pressed with a non-empty selection, so closing the dialog
	 * any other way reports a cancel.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;

	/**
	 * Allows 0 to 99 in steps of 1, and getPercent divides this value by 100.
	 */
	private JSpinner jSPercent = new JSpinner(new SpinnerNumberModel(new Integer(0),new Integer(0),new Integer(99),new Integer(1)));
	private JSpinner jSRecord = new JSpinner(new SpinnerNumberModel(new Integer(0),new Integer(0),new Integer(Integer.MAX_VALUE),new Integer(1)));
	private JCheckBox cbIgnore = new JCheckBox(mm.getMessage("dialogselecttable.cbignore"));
	JPanel panelOption = new JPanel();
	
	JPanel panelCenter = new JPanel(new GridBagLayout());
	
	private final int OPTION_HEIGHT = 120;
	private final String TITLE_NORMAL = mm.getMessage("dialogselecttable.normal");
	private final String TITLE_ADVANCE = mm.getMessage("dialogselecttable.advance");

	JRadioButton rbPercent = new JRadioButton();
	JRadioButton rbRecord = new JRadioButton();
	
	/**
	 * True while the advanced option panel is hidden; the Advance button flips it and
	 * enableAdvance applies it.
	 */
	private boolean isNormal = true;
	
	public DialogSelectTable() {
		super(GV.appFrame, "智能识别外键", true);
		try {
			init();
			
			this.setSize(500, 400);
			// With isNormal still true this hides the option panel. enablePercent then runs with
			// neither radio selected, so the percent spinner starts disabled and the record
			// spinner enabled.
			enableAdvance();
			enablePercent();
			setTitle(mm.getMessage("dialogselecttable.title"));

			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * getOption
	 *
	 * @return int
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置可选的表名
	 * @param tables 表名
	 */
	public void setTables(Vector tables) {
		tableDB.setNames(tables);
	}
	
	/**
	 * Returns whatever the last OK press read from the list, or null if OK was never pressed.
	 */
	public String[] getTables() {
		return selectedTables;
	}

	/**
	 * Returns a fraction in percent mode and a whole count otherwise: a percent spinner at 25
	 * gives 0.25, and a record spinner at 300 gives 300.0. setPercent uses the same split at 1 to
	 * choose the mode.
	 */
	public float getPercent(){
		if(rbPercent.isSelected()){
			Integer percent = (Integer) jSPercent.getValue();
			return percent/100f;
		}else{
			return ((Integer)jSRecord.getValue()).intValue();
		}
	}
	
	/**
	 * Only picks the radio button and leaves both spinner values alone: values in [0,1) select
	 * percent, 1 or more select record count, and negatives change neither.
	 */
	public void setPercent(float percent){
		if(percent>=0&&percent<1)rbPercent.setSelected(true);
		else if(percent>=1) rbRecord.setSelected(true);
		enablePercent();
	}
	
	public void setIgnore(boolean ignore){
		cbIgnore.setSelected(ignore);
	}
	
	public boolean getIgnore(){
		return cbIgnore.isSelected();
	}
	
	private void init() {
		this.getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(0);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);

		panelEast.add(jBOK);
		panelEast.add(jBCancel);
		// Empty panel used as a spacer between the OK/Cancel pair and the Advance button.
		panelEast.add(new JPanel());
		
		panelEast.add(jBAdvance);
		
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		jBAdvance.addActionListener(this);
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.setMnemonic('C');		
		jBAdvance.setText(TITLE_ADVANCE);
		jBAdvance.setMnemonic('A');
		
		this.getContentPane().add(panelEast, BorderLayout.EAST);

		panelCenter.add(new JLabel(mm.getMessage("dialogselecttable.selectmaintable")), GM.getGBC(1,1,true));
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		panelCenter.add(tableDB, gbc);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		
		
		vf = new VFlowLayout();
		vf.setAlignment(0);
		vf.setHorizontalFill(true);
		panelOption.setLayout(vf);
		
		panelCenter.add(panelOption, GM.getGBC(3, 1, true));
		JPanel panelRecord = new JPanel(new GridBagLayout());
		panelOption.add(panelRecord);
		panelRecord.setBorder(BorderFactory.createTitledBorder(mm.getMessage("dialogselecttable.ignorepercent")));
		
		rbPercent.setText("按百分比:");
		rbRecord.setText("按记录数:");
			
		panelRecord.add(rbPercent, GM.getGBC(1, 1));
		panelRecord.add(jSPercent, GM.getGBC(1, 2, true));
		panelRecord.add(new JLabel("%"), GM.getGBC(1, 3));
		panelRecord.add(rbRecord, GM.getGBC(2, 1));
		panelRecord.add(jSRecord, GM.getGBC(2, 2, true));
		panelRecord.add(new JLabel(mm.getMessage("dialogselecttable.count")), GM.getGBC(2, 3));
		
		panelOption.add(cbIgnore);
		// Fixing the height at OPTION_HEIGHT keeps the advanced block from stretching or
		// collapsing when it is shown.
		panelOption.setMaximumSize(new Dimension(400, OPTION_HEIGHT));
		panelOption.setMinimumSize(new Dimension(30, OPTION_HEIGHT));
		panelOption.setPreferredSize(new Dimension(360, OPTION_HEIGHT));
		
		this.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		
		// The group makes the two radio buttons exclusive, and their action events go to
		// actionPerformed so the spinners are re-enabled to match.
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbPercent);
		bg.add(rbRecord);
		rbPercent.addActionListener(this);
		rbRecord.addActionListener(this);

	}
	/**
	 * Closing the window also ends here, so m_option keeps whatever value it had.
	 */
	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}
	private String[] selectedTables = null;

	/**
	 * actionPerformed
	 *
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;

		if (c.equals(jBOK)) {
			// A null or empty selection keeps the dialog open with a prompt and leaves m_option
			// unchanged.
			selectedTables = tableDB.getSelectedNames(null);
			if(selectedTables == null || selectedTables.length == 0){
				JOptionPane.showMessageDialog(GV.appFrame,mm.getMessage("dialogselecttable.plzselecttable"));
				return;
			}
			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (c.equals(jBCancel)) {
			close();
		} else if(c.equals(jBAdvance)){
			// Each press switches between the normal and advanced views, and the button label then
			// names the other view.
			isNormal = !isNormal;
			enableAdvance();
		}else if(c.equals(rbPercent)||c.equals(rbRecord)){
			enablePercent();
		}
	}
	
	/**
	 * Exactly one spinner is editable: the one whose radio is selected, or the record spinner when
	 * neither is selected.
	 */
	private void enablePercent(){
		boolean enable = rbPercent.isSelected();
		jSPercent.setEnabled(enable);
		jSRecord.setEnabled(!enable);
	}
	
	private void enableAdvance(){
		panelOption.setVisible(!isNormal);
		jBAdvance.setText(isNormal?TITLE_ADVANCE:TITLE_NORMAL);
	}
	
}
