package com.brirotec.dm;

import java.util.LinkedList;

/**
 * The stack of objects that expressions compute over (Sequence.Current, cells...). The top is at
 * index 0 of the stack list. Arguments of functions (@N) have their own stack.
 */
public class ComputeStack implements Cloneable {
	private LinkedList<Object> stack = new LinkedList<Object>();
	private LinkedList<Sequence.Current> argStack = new LinkedList<Sequence.Current>();

	public void push(Object obj) {
		stack.addFirst(obj);
	}

	public Object pop() {
		return stack.removeFirst();
	}

	public LinkedList<Object> getStackList() {
		return stack;
	}

	/** Pushes the arguments (@1, @2...) of a function call. */
	public void pushArg(Sequence args) {
		argStack.addFirst(args.new Current());
	}

	public Sequence.Current popArg() {
		return argStack.removeFirst();
	}

	/** The current argument sequence, null if none. */
	public Sequence.Current getArg() {
		return argStack.peekFirst();
	}

	/** The current member of seq being computed over, null if seq is not on the stack. */
	public Object getCurrentValue(Sequence seq) {
		for (Object o : stack) {
			if (o instanceof Sequence.Current && ((Sequence.Current)o).getSequence() == seq) {
				return ((Sequence.Current)o).getCurrent();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		ComputeStack cs = new ComputeStack();
		cs.stack = (LinkedList<Object>)stack.clone();
		cs.argStack = (LinkedList<Sequence.Current>)argStack.clone();
		return cs;
	}
}
