/*
 * Menu items built from menu config elements. The text, name and hotKey attributes set up the
 * item, and the commander the element names is created once and then run with commanderArgs on
 * each click.
 */
package com.brirotec.ide.dfx.query.webutil.menu;

import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.webutil.command.Commander;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import org.jdom.Element;

/**
 * A menu item of the menu config file, e.g. {@code <menuitem name="start1" text="Start" hotKey="S">
 * <commander>...command.StartWebApp</commander><commanderArgs>demo,start1,stop1</commanderArgs></menuitem>}.
 * Its commander is made with the item, so commands can enable each other's items; a click runs it.
 */
public class HMenuItem extends JMenuItem implements ActionListener {
	private Element element;
	private Commander commander;

	public HMenuItem(Element e) throws Exception {
		super(e.getAttributeValue("text"));
		element = e;
		setName(e.getAttributeValue("name"));
		if (e.getAttributeValue("hotKey") != null) {
			// Only the first character of hotKey is used, and an empty hotKey throws.
			setMnemonic(e.getAttributeValue("hotKey").charAt(0));
		}
		// element is assigned before this line because getParamValue reads it.
		commander = Commander.getCommander(getParamValue("commander"), this, ReportListener.getHandler());
		addActionListener(this);
	}

	public static HMenuItem getNewItem(Element e) throws Exception {
		return new HMenuItem(e);
	}

	public Element getElement() {
		return element;
	}

	/** The text of the child element paramName, else the attribute paramName. */
	public String getParamValue(String paramName) {
		Element c = element.getChild(paramName);
		// The child's text wins over the attribute, and when neither exists null is returned.
		return c != null ? c.getTextTrim() : element.getAttributeValue(paramName);
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			// The args are read again on every click, and any failure is shown rather than thrown.
			commander.process(getParamValue("commanderArgs"));
		} catch (Exception x) {
			GM.showException(x);
		}
	}
}
