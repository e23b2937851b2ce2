/*
 * Declares how to get the current Locale and how to turn a message code and optional arguments
 * into text or into a Message.
 */
package net.alsazo.springboot.message;

import java.util.Collection;
import java.util.Locale;

import net.alsazo.springboot.object.Message;

public interface MessageHandler {
	
	/**
	 * Attribute keys prefixed with this interface's class name. LOCALE caches a resolved Locale,
	 * and LANGUAGE holds a language-range string that ResourceBundleMessageHandler reads.
	 */
	public static final String LOCALE   = MessageHandler.class.getName() + "_LOCALE";
	public static final String LANGUAGE = MessageHandler.class.getName() + "_LANGUAGE";
	
	Locale getLocale();
	
	String getText(String code, boolean checkArgs, Collection<String> args);
	String getText(String code, Collection<String> args);
	String getText(String code);
	
	Message getMessage(String code, boolean checkArgs, Collection<String> args);
	Message getMessage(String code, Collection<String> args);
	Message getMessage(String code);

}
