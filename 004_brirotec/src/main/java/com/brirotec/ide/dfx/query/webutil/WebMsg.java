/*
 * Gives static access to the webutil message bundle, with or without an explicit locale. The
 * private constructor blocks instances.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.common.MessageManager;

import java.util.Locale;

public class WebMsg {
	static String path = "com.brirotec.ide.dfx.query.webutil.webutil";
	private WebMsg(){}
	
	public static MessageManager get(){
		return MessageManager.getManager(path);
	}
	
	public static MessageManager get(Locale locale){
		return MessageManager.getManager(path, locale);
	}
}
