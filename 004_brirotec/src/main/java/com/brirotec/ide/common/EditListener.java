/*
 * Lets an editor tell other code that an edit changed something.
 */
package com.brirotec.ide.common;

/** Told that an edit changed something (the name of what changed, or null). */
public interface EditListener {
	void editChanged(Object changed);
}
