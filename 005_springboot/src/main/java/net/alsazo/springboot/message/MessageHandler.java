package net.alsazo.springboot.message;

import java.util.List;

import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;

public interface MessageHandler {
	
	public String getText(String code, final boolean checkArgs, final String...args);
	
	public String getText(String code, final String...args);
	
	public String getText(String code);
	
	public Message getMessage(String code, final boolean checkArgs, final String...args);
	
	public Message getMessage(String code, final String...args);
	
	public Message getMessage(String code);
	
	public StringMap getMap(final String...codes);
	
	public List<String> getList(final String...codes);

	/**
	 * Keys carry the interface's class name as a prefix so they do not clash with other attribute
	 * names, e.g. "net.alsazo.springboot.message.MessageHandler_LOCALE".
	 */
	public static final class Attribute {
		
		private Attribute() {}
		
		public static final String LOCALE 		= MessageHandler.class.getName()+"_LOCALE";
		public static final String LANGUAGE 	= MessageHandler.class.getName()+"_LANGUAGE";
	}
}
