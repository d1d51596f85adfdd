/*
 * Re-types a DQL token as a SQL token, keeping its type, text, position, original text and
 * trailing spaces.
 */
package com.brirotec.dm.query;

/**
 * SQL词法单元，与DQL的词法单元相同
 */
public class Token extends com.brirotec.dm.query.dql.Token {
	public Token(char type, String s, int pos, String orig) {
		super(type, s, pos, orig);
	}

	Token(com.brirotec.dm.query.dql.Token t) {
		super(t.getType(), t.getString(), t.getPos(), t.getOriginString());
		setSpaces(t.getSpaces());
	}
}
