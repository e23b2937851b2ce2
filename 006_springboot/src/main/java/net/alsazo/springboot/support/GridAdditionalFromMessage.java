/*
 * Supplies a grid's additional data by fetching the text stored under a fixed message code and
 * parsing it as a JSON array.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.databind.node.ArrayNode;

import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.message.MessageHandler;

import org.springframework.context.ApplicationContext;

public class GridAdditionalFromMessage implements GridAdditional {

	private final String messageCode;
	
	private MessageHandler messageHandler; 
	private DataMapper dataMapper;
	
	public GridAdditionalFromMessage(String messageCode) {
		this.messageCode = messageCode;
	}
	
	@Override
	public ArrayNode getAdditional(ApplicationContext context) {
		// Collaborators are resolved from the context only on the first call and then reused; if
		// looking up a DataMapper bean throws, a new DataMapperImpl is used instead.
		if (messageHandler == null) {
			messageHandler = context.getBean(MessageHandler.class);
			try {
				dataMapper = context.getBean(DataMapper.class);
			} catch (Exception ex) {
				dataMapper = new DataMapperImpl();
			}
		}
		String text = messageHandler.getText(messageCode);
		return dataMapper.read(text, ArrayNode.class);
	}
	
}
