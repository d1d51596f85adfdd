/*
 * Rewrites names inside an expression: it tokenizes with the DQL Tokenizer and replaces the
 * longest run of touching name tokens that the map knows.
 */
package com.brirotec.dm.query.utils;

import com.brirotec.dm.query.dql.Token;
import com.brirotec.dm.query.dql.Tokenizer;

import java.util.Map;

/**
 * 把表达式中的名字(可带.、#层函数、@表，如聚合名T.sum.0)按映射表换成其它串，名字不分大小写，取最长的匹配，串常数不换
 */
public class ExpressionTranslator {
	public static String translateExp(String exp, Map<String, String> map) {
		if (exp == null || map == null || map.isEmpty()) {
			return exp;
		}
		Token[] tokens = Tokenizer.parse(exp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			Token t = tokens[i];
			// A name can start only at an identifier that does not directly follow a '.', so in
			// a.b the b is never looked up alone.
			boolean start = t.getType() == '\1' && (i == 0 || tokens[i - 1].getType() != '.'
					|| tokens[i - 1].getSpaces().length() > 0);
			int end = -1;
			String value = null;
			if (start) {
				StringBuilder name = new StringBuilder();
				for (int j = i; j < tokens.length; j++) {
					Token tj = tokens[j];
					char c = tj.getType();
					// The name grows while tokens touch with no spaces between them. Each token
					// must be an identifier, '.', '#', '@', or a number right after a '.', as in
					// T.sum.0.
					if (j > i && (tokens[j - 1].getSpaces().length() > 0 || !(c == '\1' || c == '.' || c == '#' || c == '@'
							|| (c == '\2' && tokens[j - 1].getType() == '.'))))
						break;
					name.append(tj.getOriginString());
					// Every prefix is tried and the last one that matches wins, which gives the
					// longest match.
					String v = get(map, name.toString());
					if (v != null) {
						end = j;
						value = v;
					}
				}
			}
			if (value != null) {
				// The whole matched span is replaced, and the loop resumes after its last token.
				sb.append(value).append(tokens[end].getSpaces());
				i = end;
			} else {
				sb.append(t.getOriginString()).append(t.getSpaces());
			}
		}
		// Trimming removes the spaces after the last token.
		return sb.toString().trim();
	}

	private static String get(Map<String, String> map, String name) {
		String v = map.get(name);
		if (v != null) {
			return v;
		}
		// Falls back to a case-insensitive scan over all keys, once for each prefix tried.
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}
}
