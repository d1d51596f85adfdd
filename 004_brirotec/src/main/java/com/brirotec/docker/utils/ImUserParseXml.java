/*
 * Passed to a SAX parser, startElement builds an ImUserInfo for each User element whose name and
 * passwd attributes equal the given pair, and attaches the Buddy elements that follow it; element
 * names match case-insensitively.
 */
package com.brirotec.docker.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of docker_users.xml: {@code <Users><User name passwd mem cpu home><Buddy ip port/></User></Users>}.
 * Collects the user whose name and password match.
 */
public class ImUserParseXml extends DefaultHandler {
	private String m_user, m_passwd;
	private List<ImUserInfo> m_list = new ArrayList<ImUserInfo>();
	private ImUserInfo m_cur;

	public ImUserParseXml(String user, String passwd) {
		m_user = user;
		m_passwd = passwd;
	}

	public List<ImUserInfo> getUserList() {
		return m_list;
	}

	public void startElement(String uri, String localName, String qName, Attributes a) {
		if (qName.equalsIgnoreCase("User")) {
			// Reset at every User, so Buddy elements after a user that does not match are dropped
			// instead of joining the previous match.
			m_cur = null;
			if (m_user.equals(a.getValue("name")) && m_passwd.equals(a.getValue("passwd"))) {
				m_cur = new ImUserInfo();
				m_cur.m_name = m_user;
				m_cur.m_passwd = m_passwd;
				// Every parse assigns a new random UUID.
				m_cur.m_uuid = UUID.randomUUID().toString();
				m_cur.m_mem = a.getValue("mem");
				m_cur.m_cpu = a.getValue("cpu");
				m_cur.m_homePath = a.getValue("home");
				m_list.add(m_cur);
			}
		} else if (qName.equalsIgnoreCase("Buddy") && m_cur != null) {
			// A missing or non-numeric port makes parseInt throw NumberFormatException, which
			// stops the parse.
			m_cur.m_buddies.add(new ImUserInfo.Buddy(a.getValue("ip"), Integer.parseInt(a.getValue("port"))));
		}
	}
}
