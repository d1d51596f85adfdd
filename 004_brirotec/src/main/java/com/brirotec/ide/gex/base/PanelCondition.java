/*
 * Edits one filter condition for a cell calculation setting, offered as three radio-selected
 * modes: compare the cell value with a symbol and operand, match against a list of values, or type
 * a free expression. setConfig loads a mode and values with change events muted. getType, getObj
 * and getSymbols report the mode and its raw inputs. getExp turns value or list input into
 * expression text held in the expression combo and returns that text. The action handler keeps the
 * enabled controls, the value dropdown and the generated expression in step as the user edits.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.dialog.DialogSelectNames;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 单元格计算设置组件的条件选择面板
 *
 */
public class PanelCondition extends JPanel implements ActionListener
{	
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGexMessage.get();
	
	// 设置本类的Swing控件
	ButtonGroup bgCond = new ButtonGroup();
	VFlowLayout VFlowLayout2 = new VFlowLayout();
	Border border2;
	TitledBorder titledBorder2;
	JRadioButton jRBVal = new JRadioButton( mm.getMessage("panelcondition.cellvalue") );
	JRadioButton jRBEnum = new JRadioButton( mm.getMessage("dialogcalcfilter.enum")+"  ");
	JRadioButton jRBExp = new JRadioButton( mm.getMessage("dialogcalcfilter.exp") );
	JComboBoxEx jCBValOpt = new JComboBoxEx();
	JComboBoxEx jCBVal = new JComboBoxEx();
	JTextField textEnum = new JTextField();
	JComboBoxEx jCBExp = new JComboBoxEx();
	JButton jBEnum = new JButton("...");
	JButton jBExp = new JButton("...");

	/**
	 * Localized captions for the maximum and minimum choices, compared with equals against the
	 * operator combo's selection; they appear only when the panel is built with showMax.
	 */
	private final String OPT_MAX = mm.getMessage("panelcondition.max");
	private final String OPT_MIN = mm.getMessage("panelcondition.min");

	/**
	 * Left operand of every expression built by val2Exp and enum2Exp, and the first special entry
	 * in the value dropdown for == and !=.
	 */
	public static final String VAL_ACTIVE = "@";
	public static final String VAL_TRUE = "true";
	public static final String	VAL_FALSE = "false";
	public static final String VAL_NULL = "null";

	public static final String OPT_EQUAL = "==";
	private final String OPT_NOT_EQUAL = "!=";
	private final String OPT_MORE = ">";
	private final String OPT_LESS = "<";
	private final String OPT_MORE_EQUAL = ">=";
	private final String OPT_LESS_EQUAL = "<=";

	// 设置参数时禁止触发事件标记
	private boolean preventChange = false;

	/**
	 * Mode codes taken by setConfig as kind and returned by getType; maximum and minimum both map
	 * to value mode with a different operator selected.
	 */
	public static final byte TYPE_MAX = 0;
	public static final byte TYPE_MIN = 1;
	public static final byte TYPE_VAL = 2;
	public static final byte TYPE_ENUM = 3;
	public static final byte TYPE_EXP = 4;

	/**
	 * Caller-supplied candidate values, kept so resetDDVals can rebuild the value dropdown and the
	 * list button can offer them in the selection dialog.
	 */
	private Vector vals;


	/**
	 * 构造函数
	 * @param showMax boolean
	 * @param showEnum boolean
	 */
	public PanelCondition(boolean showMax, boolean showEnum)
	{
		// A failure while building the controls is shown to the user rather than thrown, so the
		// panel may still be created part-built.
		try
		{
			init(showMax, showEnum);
		}
		catch (Exception ex)
		{
			GM.showException(ex);
		}
	}

	/**
	 * 检查界面是否合法
	 * @return true：合法，false：非法
	 */
	public boolean checkValid()
	{
		// Maximum and minimum need no operand, so they pass without one; the other value
		// comparisons need a non-empty value, e.g. ">" with an empty value shows the empty-value
		// message and returns false.
		if (jRBVal.isSelected())
		{
			Object opt = jCBValOpt.getSelectedItem();
			if (opt.equals(OPT_MAX) || opt.equals(OPT_MIN))
			{
				return true;
			}
			Object val = jCBVal.getSelectedItem();
			if (!StringUtils.isValidString(val))
			{
				JOptionPane.showMessageDialog(GV.appFrame,
				 mm.getMessage("panelcondition.emptyval"));
				return false;
			}
		}
		else if (jRBEnum.isSelected())
		{
			Object values = textEnum.getText();
			if (!StringUtils.isValidString(values))
			{
				JOptionPane.showMessageDialog(GV.appFrame,
				 mm.getMessage("panelcondition.emptyenum"));
				return false;
			}
		}
		else if (jRBExp.isSelected())
		{
			Object exp = jCBExp.getSelectedItem();
			if (!StringUtils.isValidString(exp))
			{
				JOptionPane.showMessageDialog(GV.appFrame,
				 mm.getMessage("panelcondition.emptyexp"));
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置参数
	 * @param kind byte
	 * @param obj Object
	 * @param vals Vector
	 * @param exps Vector
	 * @param symbols String
	 */
	public void setConfig(byte kind, Object obj, Vector vals, Vector exps,
						  String symbols)
	{
		try
		{
			// Setting combo selections fires their action events; the flag makes the jCBValOpt and
			// jCBVal handlers return at once so loading does not regenerate the expression, and
			// the finally block clears it even if loading throws.
			preventChange = true;
			this.vals = vals;
			jCBVal.setListData(vals);
			jCBExp.setListData(exps);

			switch (kind)
			{
				case TYPE_MAX:
					jRBVal.setSelected(true);
					jCBValOpt.setSelectedItem(OPT_MAX);
					resetDDVals();
					break;
				case TYPE_MIN:
					jRBVal.setSelected(true);
					jCBValOpt.setSelectedItem(OPT_MIN);
					resetDDVals();
					break;
				case TYPE_VAL:
					jRBVal.setSelected(true);
					// The operand is set before the symbol, then resetDDVals rebuilds the dropdown
					// for that symbol and reselects the operand.
					jCBVal.setSelectedItem(obj);
					jCBValOpt.setSelectedItem(symbols);
					resetDDVals();
					break;
				case TYPE_ENUM:
					jRBEnum.setSelected(true);
					textEnum.setText( obj==null ? null : (String) obj );
					break;
				case TYPE_EXP:
					jRBExp.setSelected(true);
					jCBExp.setSelectedItem(obj);
			}
			// setSelected on a radio button fires no action event, so the enabled state is
			// refreshed here by hand.
			enableComponent();
		}
		finally
		{
			preventChange = false;
		}
	}

	/**
	 * 取得当前选择条件的类型，一共有5种：TYPE_MIN，TYPE_MAX，TYPE_VAL，
	 * TYPE_ENUM，TYPE_EXP
	 * @return
	 */
	public byte getType()
	{
		// Any case other than value or expression mode yields TYPE_ENUM, including when no radio
		// button is selected yet.
		if (jRBVal.isSelected())
		{
			Object opt = jCBValOpt.getSelectedItem();
			if (opt.equals(OPT_MAX))
			{
				return TYPE_MAX;
			}
			else if (opt.equals(OPT_MIN))
			{
				return TYPE_MIN;
			}
			else
			{
				return TYPE_VAL;
			}
		}
		else if (jRBExp.isSelected())
		{
			return TYPE_EXP;
		}
		return TYPE_ENUM;
	}

	/**
	 * 取得对应的过滤表达式
	 * @return String
	 */
	public String getExp()
	{
		// Value and list modes first rewrite the expression combo from their inputs, so the
		// returned text is always the combo's current selection; in expression mode it is whatever
		// the user typed or picked.
		if (jRBVal.isSelected())
		{
			val2Exp();
		}
		else if (jRBEnum.isSelected())
		{
			enum2Exp();
		}
		return (String) jCBExp.getSelectedItem();
	}

	/**
	 * 取得当前选择条件的对象，可以是String、Integer等类型，
	 * 依赖于TYPE_XXX的这几个不同的类型所对应的取值的对象类型。
	 * @return Object
	 */
	public Object getObj()
	{
		if (jRBVal.isSelected())
		{
			return jCBVal.getSelectedItem();
		}
		else if (jRBExp.isSelected())
		{
			return jCBExp.getSelectedItem();
		}
		else if( jRBEnum.isSelected() ) return textEnum.getText();
		else return null;
	}

	/**
	 * 取得判别符，用于TYPE_VAL
	 * @return String
	 */
	public String getSymbols()
	{
		return (String) jCBValOpt.getSelectedItem();
	}

	private void init( boolean showMax, boolean showEnum ) throws Exception
	{
		// 加入辅助类对象
		bgCond.add(jRBVal);
		bgCond.add(jRBEnum);
		bgCond.add(jRBExp);

		// 设置本类的Swing控件
		border2 = new EtchedBorder(EtchedBorder.LOWERED,Color.white,new Color(142, 142, 142));
		titledBorder2 = new TitledBorder(border2,mm.getMessage("dialogcalcfilter.condition"));
		setLayout( new GridBagLayout() );
		setBorder(titledBorder2);
		
		// Three rows, each a radio button followed by its input panel: value mode with operator
		// and operand combos, list mode with a text field and a chooser button, expression mode
		// with an editable combo and an editor button.
		GridBagConstraints gbc = GM.getGBC( 1, 1 );
		gbc.insets = new Insets(0,0,0,0);
		add( jRBVal, gbc );
		gbc = GM.getGBC( 1, 1 );
		JPanel panelVal = new JPanel( new GridBagLayout() );
		gbc.insets = new Insets(0,0,0,3);
		panelVal.add( jCBValOpt, gbc );
		gbc = GM.getGBC( 1, 2, true );
		gbc.insets = new Insets(0,0,0,0);
		panelVal.add( jCBVal, gbc );
		gbc = GM.getGBC( 1, 2, true );
		gbc.insets = new Insets(0,0,0,0);
		add( panelVal, gbc );
		gbc = GM.getGBC( 2, 1 );
		gbc.insets = new Insets(0,0,0,0);
		add( jRBEnum, gbc );
		JPanel panelEnum = new JPanel( new GridBagLayout() );
		gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(0,0,0,3);
		panelEnum.add( textEnum, gbc );
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(0,0,0,0);
		panelEnum.add( jBEnum, gbc );
		gbc = GM.getGBC( 2, 2, true );
		gbc.insets = new Insets(0,0,0,0);
		add( panelEnum, gbc );
		gbc = GM.getGBC( 3, 1 );
		gbc.insets = new Insets(0,0,0,0);
		add( jRBExp, gbc );
		JPanel panelExp = new JPanel( new GridBagLayout() );
		gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(0,0,0,3);
		panelExp.add( jCBExp, gbc );
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(0,0,0,0);
		panelExp.add( jBExp, gbc );
		gbc = GM.getGBC( 3, 2, true );
		gbc.insets = new Insets(0,0,0,0);
		add( panelExp, gbc );

		// With showEnum false the whole list row is hidden, leaving only value and expression
		// modes.
		jRBEnum.setVisible( showEnum );
		panelEnum.setVisible( showEnum );

		jRBVal.addActionListener( this );
		jCBValOpt.addActionListener( this );
		jCBVal.setEditable( true );
		jCBVal.addActionListener( this );
		jRBEnum.addActionListener( this );
		jBEnum.addActionListener( this );
		jBExp.addActionListener( this );
		jRBExp.addActionListener( this );
		// jCBExp has no action listener; its text changes only through the user, setConfig, the
		// editor dialog or val2Exp and enum2Exp.
		jCBExp.setEditable( true );

		// With showMax the operator list starts with the maximum and minimum captions, then the
		// six comparison symbols in fixed order.
		Vector valOpts = new Vector();
		if (showMax)
		{
			valOpts.add(OPT_MAX);
			valOpts.add(OPT_MIN);
		}
		valOpts.add(OPT_EQUAL);
		valOpts.add(OPT_NOT_EQUAL);
		valOpts.add(OPT_MORE);
		valOpts.add(OPT_LESS);
		valOpts.add(OPT_MORE_EQUAL);
		valOpts.add(OPT_LESS_EQUAL);
		// 设置下拉列表值
		jCBValOpt.setListData(valOpts);
		Dimension d = new Dimension(100, 22);
		jRBVal.setMinimumSize(d);
		jRBVal.setPreferredSize(d);
		jRBExp.setMinimumSize(d);
		jRBExp.setPreferredSize(d);
	}

	private void enableComponent()
	{
		// Only the selected mode's controls are enabled; in value mode resetDDVals may then
		// disable the operand again when maximum or minimum is chosen.
		jCBValOpt.setEnabled(jRBVal.isSelected());
		jCBVal.setEnabled(jRBVal.isSelected());
		if( jRBVal.isSelected() )
		{
			resetDDVals();
		}
		textEnum.setEnabled( jRBEnum.isSelected() );
		jBEnum.setEnabled( jRBEnum.isSelected() );
		jCBExp.setEnabled(jRBExp.isSelected());
		jBExp.setEnabled(jRBExp.isSelected());
	}

	/**
	 * Writes "@" + symbol + operand into the expression combo, e.g. ">" and "100" give "@>100";
	 * maximum, minimum, and "==" with "@" all write an empty expression instead.
	 */
	private void val2Exp()
	{
		Object opt = jCBValOpt.getSelectedItem();
		if (opt.equals(OPT_MAX) || opt.equals(OPT_MIN))
		{
			jCBExp.setSelectedItem("");
			return;
		}
		String val = jCBVal.getSelectedItem()==null ? "" :
			  	jCBVal.getSelectedItem().toString();
		String symbols = getSymbols();
		if (symbols.equals(OPT_EQUAL) && "@".equals(val))
		{
			jCBExp.setSelectedItem("");
			return;
		}
		String exp = VAL_ACTIVE + symbols + val;
		jCBExp.setSelectedItem(exp);
	}

	/**
	 * Wraps the trimmed list in brackets if needed and tests membership, e.g. "a,b" becomes
	 * "[a,b].pos(@) > 0"; empty text writes an empty expression.
	 */
	private void enum2Exp()
	{
	    if( !StringUtils.isValidString( textEnum.getText() ) )
	    {
	        jCBExp.setSelectedItem( "" );
	        return;
	    }
		String enumVal = textEnum.getText();
		enumVal = enumVal.trim();
		String exp = enumVal;
		if (!exp.startsWith("[") && !exp.endsWith("]"))
		{
			exp = "[" + exp + "]";
		}
		exp = exp + ".pos(" + VAL_ACTIVE + ") > 0";
		jCBExp.setSelectedItem(exp);
	}

	/**
	 * Rebuilds the operand dropdown from the chosen operator: == and != get "@", "true", "false"
	 * and "null" ahead of the caller's values, other symbols get only the caller's values, and
	 * maximum or minimum clears and disables the operand and returns early.
	 */
	private void resetDDVals()
	{
		Object opt = jCBValOpt.getSelectedItem();
		Object item = jCBVal.getSelectedItem();
		Vector v = new Vector();
		if (opt.equals(OPT_EQUAL) || opt.equals(OPT_NOT_EQUAL))
		{
			v.add(VAL_ACTIVE);
			v.add(VAL_TRUE);
			v.add(VAL_FALSE);
			v.add(VAL_NULL);
		}
		else if (opt.equals(OPT_MAX) || opt.equals(OPT_MIN))
		{
			jCBVal.setSelectedItem("");
			jCBVal.setEnabled(false);
			return;
		}
		else if (item != null &&
				  (item.equals(VAL_ACTIVE)
				  || item.equals(VAL_TRUE)
				  || item.equals(VAL_FALSE)
				  || item.equals(VAL_NULL)))
		{
			jCBVal.setSelectedItem("");
		}
		jCBVal.setEnabled(true);
		if (vals != null && !vals.isEmpty())
		{
			v.addAll(vals);
		}
		jCBVal.setListData(v);
		// Replacing the list data can drop the selection, so the operand read at the start is put
		// back.
		jCBVal.setSelectedItem(item);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object c = e.getSource();

		if( c == jBExp )
		{
			DialogInputText dit = new DialogInputText( true );
			dit.setTitle( mm.getMessage("dialogcalcfilter.exp") );
			// If no item is selected, the editable combo's editor text is used instead, so text
			// typed but not yet committed still reaches the dialog.
			String text = jCBExp.getSelectedItem()==null ? null :
						  (String)jCBExp.getSelectedItem() ;
			if( !StringUtils.isValidString(text) )
			{
				Object obj = jCBExp.getEditor().getItem();
				text = obj==null ? null : (String)obj;
			}
			dit.setText( text );
			dit.setVisible( true );
			// Only OK replaces the expression; any other option leaves the combo unchanged.
			if( dit.getOption() == JOptionPane.OK_OPTION )
			{
				jCBExp.setSelectedItem( dit.getText() );
			}
		}
		else if( c == jRBVal
				 || c == jRBExp || c == jRBEnum )
		{
			enableComponent();
		}
		else if (c == jCBValOpt)
		{
			// Changing the operator regenerates the expression first, then adapts the operand list
			// to the new symbol.
			if (preventChange)
			{
				return;
			}
			val2Exp();
			resetDDVals();
		}
		else if (c == jCBVal)
		{
			if (preventChange)
			{
				return;
			}
			val2Exp();
		}
		else if ( c == jBEnum )
		{
			// Existing list text is stripped of its outer brackets and split through Section so
			// the dialog can preselect those names.
			String sVals = textEnum.getText();
			Vector existNames = null;
			if( StringUtils.isValidString(sVals) )
			{
				sVals = sVals.trim();
				if( sVals.startsWith( "[" ) && sVals.endsWith( "]" ) )
				{
					sVals = sVals.substring( 1, sVals.length() - 1 );
				}
				Section s = new Section( sVals );
				existNames = s.toVector();
			}
			DialogSelectNames dsn = new DialogSelectNames( vals,
				existNames, mm.getMessage("dialogcalcfilter.enum"), true,
				 mm.getMessage("panelcondition.key") );
		    dsn.setVisible( true );
		    if( dsn.getOption() == JOptionPane.OK_OPTION )
		    {
		    	String[] names = dsn.getNames();
		    	// No names chosen empties the text field; either way the expression is regenerated
		    	// so getExp stays in step with the list.
		    	if( names == null )
		    	{
		    	    textEnum.setText( null );
		    	}
		    	else
		    	{
			    	textEnum.setText( new Section(names).toString() );
			    }
			    enum2Exp();
		    }
		}
	}
}
