/*
 * A single untyped callback: a message name and an argument go in, an answer comes out.
 */
package com.brirotec.ide.dfx.query.configmenu;

/** The IDE side of the configured menu commands: answers a named message (getFileName, isRemoteFile, ...). */
public interface ICMHandler {
	Object processMessage(String msg, Object arg);
}
