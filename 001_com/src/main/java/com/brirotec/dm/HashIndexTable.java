/*
 * Maps each key of a sequence to its member in a HashMap, after norm has turned the key into a
 * form whose equals compares by value. Integral numbers of any class become Long, lists of values
 * become a List of normalized values, and a one-value list becomes that value. For example Integer
 * 3, Double 3.0 and a one-member sequence holding 3 all find the same member.
 */
package com.brirotec.dm;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

import com.brirotec.expression.Expression;

/**
 * A hash index of the members of a sequence by key: the value of a key expression, or the
 * primary key of the records. Numbers of different classes with the same value are one key.
 */
public class HashIndexTable {
	private final HashMap<Object, Object> map;

	public HashIndexTable(int capacity) {
		// Sized so that capacity entries fit under the default load factor of 0.75 without
		// rehashing; for example 12 gives 17.
		map = new HashMap<Object, Object>(Math.max(16, capacity * 4 / 3 + 1));
	}

	/** Indexes the members of seq by exp (computed over each member), or by their primary key when exp is null. */
	public void create(Sequence seq, Expression exp, Context ctx) {
		Sequence keys = exp == null ? null : seq.calc(exp, ctx);
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			Object m = seq.getMem(i);
			Object key = keys != null ? keys.getMem(i) : m instanceof Record ? ((Record)m).getPKValue() : m;
			// putIfAbsent keeps the first member with each key, so for duplicate keys find returns
			// the earliest one.
			map.putIfAbsent(norm(key), m);
		}
	}

	/** Indexes the members of seq by the values of exps (a key of several values). */
	public void create(Sequence seq, Expression[] exps, Context ctx) {
		if (exps == null) {
			create(seq, (Expression)null, ctx);
			return;
		}
		Sequence[] keys = new Sequence[exps.length];
		for (int k = 0; k < exps.length; ++k) {
			keys[k] = seq.calc(exps[k], ctx);
		}
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			Object[] key = new Object[exps.length];
			for (int k = 0; k < exps.length; ++k) {
				key[k] = keys[k].getMem(i);
			}
			map.putIfAbsent(norm(exps.length == 1 ? key[0] : key), seq.getMem(i));
		}
	}

	/** The member with the key; null if there is none. */
	public Object find(Object key) {
		return map.get(norm(key));
	}

	private static Object norm(Object key) {
		if (key instanceof Sequence) {
			key = ((Sequence)key).toArray();
		}
		if (key instanceof Object[] && ((Object[])key).length == 1) {
			return norm(((Object[])key)[0]);
		}
		if (key instanceof Object[]) {
			Object[] k = ((Object[])key).clone();
			for (int i = 0; i < k.length; ++i) {
				k[i] = norm(k[i]);
			}
			return Arrays.asList(k);
		}
		if (key instanceof Integer || key instanceof Long || key instanceof Short || key instanceof Byte) {
			return ((Number)key).longValue();
		}
		if (key instanceof Double || key instanceof Float || key instanceof BigDecimal || key instanceof BigInteger) {
			double d = ((Number)key).doubleValue();
			// Whole values below 9e15 in magnitude become Long, so 2.0 and 2L match, while 2.5
			// stays a Double. Larger doubles stay Double because past that size not every long has
			// an exact double.
			return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object)(long)d : (Object)d;
		}
		return key;
	}
}
