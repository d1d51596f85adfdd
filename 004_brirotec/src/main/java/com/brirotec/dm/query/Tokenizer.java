/*
 * Tokenizes SQL with the DQL rules, then copies each DQL token into a SQL token, keeping their
 * order.
 */
package com.brirotec.dm.query;

/**
 * SQL词法分析，按DQL的规则
 */
public class Tokenizer extends com.brirotec.dm.query.dql.Tokenizer {
	public static Token[] parse(String text) {
		com.brirotec.dm.query.dql.Token[] ts = com.brirotec.dm.query.dql.Tokenizer.parse(text);
		Token[] tokens = new Token[ts.length];
		for (int i = 0; i < ts.length; i++) {
			tokens[i] = new Token(ts[i]);
		}
		return tokens;
	}
}
