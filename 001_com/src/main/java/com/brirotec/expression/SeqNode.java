/*
 * Evaluates a sequence literal by computing each item in order into a new Sequence; an omitted
 * item becomes a null member.
 */
package com.brirotec.expression;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * 序列常数[a,b,...]
 */
public class SeqNode extends Node {
	private Node[] items;

	public SeqNode(Node[] items) {
		this.items = items;
	}

	public Object calculate(Context ctx) {
		Sequence seq = new Sequence(items.length);
		for (Node item : items) {
			seq.add(item == null ? null : item.calculate(ctx));
		}
		return seq;
	}

	Node[] items() {
		return items;
	}
}
