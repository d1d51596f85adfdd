/*
 * Evaluates operator nodes. Assignment, logical and dot forms are handled first because they
 * control whether and how their operands are evaluated; every other operator evaluates both sides
 * once and then dispatches to comparison, indexing, string concatenation or the numeric helper
 * arithmetic.
 */
package com.brirotec.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 运算符结点：= || && == != < <= > >= + - * / % \ 单目- !，"."成员，"("取序列成员
 */
public class Operator extends Node {
	private String op;
	private UnknownSymbol dotted; // a.b可以是当前记录中名为"a.b"的字段

	public Operator(String op, Node left, Node right) {
		this.op = op;
		this.left = left;
		this.right = right;
		// Built only when both sides of a dot are plain names, so a.b can first be tried as a
		// field literally named "a.b" in the current record.
		if (op.equals(".") && left instanceof UnknownSymbol && right instanceof UnknownSymbol) {
			dotted = new UnknownSymbol(((UnknownSymbol)left).getName() + "." + ((UnknownSymbol)right).getName());
		}
	}

	public String getOperator() {
		return op;
	}

	public Node optimize(Context ctx) {
		super.optimize(ctx);
		// Assignment is never folded because it must run each time for its effect; any other
		// operator with two constant children is evaluated once here and replaced by a Constant.
		if (left instanceof Constant && right instanceof Constant && !op.equals("=")) {
			return new Constant(calculate(ctx));
		}
		return this;
	}

	public Object calculate(Context ctx) {
		Object obj;
		switch (op) {
		case "=":
			return left.assign(right.calculate(ctx), ctx);
		case "||":
			// Java's || and && short-circuit, so the right operand is not evaluated when the left
			// one already decides the result.
			return Variant.isTrue(left.calculate(ctx)) || Variant.isTrue(right.calculate(ctx));
		case "&&":
			return Variant.isTrue(left.calculate(ctx)) && Variant.isTrue(right.calculate(ctx));
		case "!":
			return !Variant.isTrue(right.calculate(ctx));
		case ".(": // A.(x): x computed over each member of A (over A itself if not a sequence)
			obj = left.calculate(ctx);
			Sequence seq = obj instanceof Sequence ? (Sequence)obj : new Sequence(new Object[] {obj});
			Sequence.Current cur = seq.new Current();
			// The Current entry is pushed so that names in x resolve against the member at
			// position i; the finally block pops it even if x throws, keeping the compute stack
			// balanced.
			ctx.getComputeStack().push(cur);
			try {
				Sequence result = new Sequence(seq.length());
				for (int i = 1; i <= seq.length(); ++i) {
					cur.setCurrent(i);
					result.add(right.calculate(ctx));
				}
				// A non-sequence left value was wrapped in a one-member sequence, so its single
				// result is unwrapped again.
				return obj instanceof Sequence ? result : result.get(1);
			} finally {
				ctx.getComputeStack().pop();
			}
		case ".":
			// stackField returns the symbol itself when no such field exists, so obj == dotted
			// means fall through to normal member access; with no dotted symbol obj is null and
			// also equals dotted.
			obj = dotted == null ? dotted : dotted.stackField(ctx);
			if (obj != dotted) {
				return obj; // 名为"a.b"的字段
			}
			obj = left.calculate(ctx);
			// The right node holds its left object in a field only for this evaluation and is
			// released in finally, so a throw cannot leave it attached.
			right.setDotLeftObject(obj);
			try {
				return right.calculate(ctx);
			} finally {
				right.releaseDotLeftObject();
			}
		}
		Object a = left == null ? null : left.calculate(ctx);
		Object b = right.calculate(ctx);
		// Only unary minus is built with no left child, since ! was handled above; it is computed
		// as 0 - b, and a null operand gives null.
		if (left == null) {
			return arithmetic('-', 0, b); // 单目负号
		}
		switch (op) {
		case "==": return Variant.isEquals(a, b);
		case "!=": return !Variant.isEquals(a, b);
		case "<": return Variant.compare(a, b, true) < 0;
		case "<=": return Variant.compare(a, b, true) <= 0;
		case ">": return Variant.compare(a, b, true) > 0;
		case ">=": return Variant.compare(a, b, true) >= 0;
		case "(": return element(a, b);
		case "+":
			if (a instanceof String || b instanceof String) {
				// Either operand being a string makes + a concatenation with null as empty text:
				// "a" + null gives "a".
				return (a == null ? "" : Variant.toString(a)) + (b == null ? "" : Variant.toString(b));
			}
			if (!(a instanceof Number && b instanceof Number)) {
				// When a non-number is involved, a null side yields the other side unchanged;
				// otherwise Variant.add decides.
				return a == null ? b : b == null ? a : Variant.add(a, b);
			}
		}
		return arithmetic(op.charAt(0), a, b);
	}

	private static Object element(Object a, Object b) {
		if (!(a instanceof Sequence)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("()" + mm.getMessage("dot.seriesLeft"));
		}
		Sequence seq = (Sequence)a;
		if (b instanceof Sequence) {
			return seq.get((Sequence)b);
		}
		if (!(b instanceof Number)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("()" + mm.getMessage("function.paramTypeError"));
		}
		return seq.get(((Number)b).intValue());
	}

	/** 数值运算，整数运算结果不溢出时保持Integer，除法/得到浮点数，\为整除 */
	static Object arithmetic(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illArithmetic") + Variant.toString(a) + op + Variant.toString(b));
		}
		Number x = (Number)a, y = (Number)b;
		if (x instanceof BigDecimal || y instanceof BigDecimal) {
			// Both operands go through toString so the exact decimal text is used; division keeps
			// 16 places rounded half up.
			BigDecimal d1 = new BigDecimal(x.toString()), d2 = new BigDecimal(y.toString());
			switch (op) {
			case '+': return d1.add(d2);
			case '-': return d1.subtract(d2);
			case '*': return d1.multiply(d2);
			case '/': return d1.divide(d2, 16, RoundingMode.HALF_UP).stripTrailingZeros();
			case '%': return d1.remainder(d2);
			default: return d1.divideToIntegralValue(d2);
			}
		}
		boolean isInt = (x instanceof Integer || x instanceof Long || x instanceof Short || x instanceof Byte)
				&& (y instanceof Integer || y instanceof Long || y instanceof Short || y instanceof Byte);
		if (isInt && op != '/') {
			long l1 = x.longValue(), l2 = y.longValue(), r;
			switch (op) {
			case '+': r = l1 + l2; break;
			case '-': r = l1 - l2; break;
			case '*': r = l1 * l2; break;
			case '%': r = l1 % l2; break;
			default: r = l1 / l2;
			}
			// Example: Integer 2147483647 + 1 gives r = 2147483648, which differs from (int) r, so
			// a Long is returned, while 3 + 4 stays Integer 7.
			boolean isLong = x instanceof Long || y instanceof Long || r != (int)r;
			return isLong ? (Object)Long.valueOf(r) : (Object)Integer.valueOf((int)r);
		}
		// / on two integers reaches this double branch, so 7 / 2 gives 3.5, whereas 7 \ 2 took the
		// integer branch above and gives 3.
		double d1 = x.doubleValue(), d2 = y.doubleValue();
		switch (op) {
		case '+': return d1 + d2;
		case '-': return d1 - d2;
		case '*': return d1 * d2;
		case '/': return d1 / d2;
		case '%': return d1 % d2;
		default: return Math.floor(d1 / d2);
		}
	}
}
