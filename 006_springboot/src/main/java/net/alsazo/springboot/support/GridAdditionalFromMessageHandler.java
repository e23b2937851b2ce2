/*
 * Builds additional grid items from a message text: each request looks up the text for messageCode
 * and parses it as a JSON array with the default data mapper.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.databind.node.ArrayNode;

import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.message.MessageHandler;

public class GridAdditionalFromMessageHandler implements GridAdditional {

	private final MessageHandler messageHandler;
	private final String messageCode;
	
	public GridAdditionalFromMessageHandler(MessageHandler messageHandler, String messageCode) {
		this.messageHandler = messageHandler;
		this.messageCode = messageCode;
	}
	
	@Override
	public ArrayNode getGridAdditionalItems() {
		// Nothing is cached, so the text is fetched and parsed again on every call.
		String text = messageHandler.getText(messageCode);
		return FrameworkHelper.defaultDataMapper().read(text, ArrayNode.class);
	}

}
