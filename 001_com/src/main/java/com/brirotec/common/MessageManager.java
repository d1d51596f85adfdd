package com.brirotec.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of one .properties bundle; {0}, {1}... in a text are replaced by the arguments. */
public class MessageManager {
	private static final HashMap<String, MessageManager> managers = new HashMap<String, MessageManager>();
	private ResourceBundle bundle;

	private MessageManager(String baseName, Locale locale) {
		try {
			bundle = ResourceBundle.getBundle(baseName, locale);
		} catch (MissingResourceException e) {
		}
	}

	public static MessageManager getManager(String baseName) {
		return getManager(baseName, Locale.getDefault());
	}

	public static synchronized MessageManager getManager(String baseName, Locale locale) {
		String key = baseName + '_' + locale;
		MessageManager mm = managers.get(key);
		if (mm == null) {
			mm = new MessageManager(baseName, locale);
			managers.put(key, mm);
		}
		return mm;
	}

	/** The text of key with its arguments filled in; the key itself when the bundle lacks it. */
	public String getMessage(String key, Object... args) {
		String text = key;
		if (bundle != null && key != null && bundle.containsKey(key)) {
			text = bundle.getString(key);
		}
		if (text == null || args == null) {
			return text;
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
