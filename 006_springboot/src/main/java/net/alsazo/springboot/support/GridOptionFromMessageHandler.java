/*
 * Builds grid options from a message text: each request looks up the text for messageCode and
 * parses it as a list of Option with the default data mapper.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.Option;

public class GridOptionFromMessageHandler implements GridOption {

	/**
	 * The anonymous subclass captures the full List<Option> type, which a plain class literal
	 * cannot express. It is shared because it holds no state.
	 */
	private static final TypeReference<List<Option>> TYPE_REF 
		= new TypeReference<List<Option>>() {};
		
	private final MessageHandler messageHandler;
	private final String messageCode;
	
	public GridOptionFromMessageHandler(MessageHandler messageHandler, String messageCode) {
		this.messageHandler = messageHandler;
		this.messageCode = messageCode;
	}
	
	@Override
	public List<Option> getGridOptionItems() {
		String text = messageHandler.getText(messageCode);
		return FrameworkHelper.defaultDataMapper().read(text, TYPE_REF);
	}

}
