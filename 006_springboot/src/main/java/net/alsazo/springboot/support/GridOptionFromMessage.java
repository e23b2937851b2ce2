/*
 * Supplies a grid's option list by fetching the text stored under a fixed message code and reading
 * it as JSON into a list of Option objects.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.Option;

import org.springframework.context.ApplicationContext;

public class GridOptionFromMessage implements GridOption {

	/**
	 * The anonymous subclass keeps the full generic type List<Option> at runtime, so the mapper
	 * sees the element type, which a plain Class argument cannot express.
	 */
	private final static TypeReference<List<Option>> TYPE_REF = new TypeReference<List<Option>>() {};
	
	private final String messageCode;
	
	private MessageHandler messageHandler; 
	private DataMapper dataMapper;
	
	public GridOptionFromMessage(String messageCode) {
		this.messageCode = messageCode;
	}
	
	@Override
	public List<Option> getOption(ApplicationContext context) {
		// Resolved once and cached; a failing DataMapper bean lookup falls back to a new
		// DataMapperImpl.
		if (messageHandler == null) {
			messageHandler = context.getBean(MessageHandler.class);
			try {
				dataMapper = context.getBean(DataMapper.class);
			} catch (Exception ex) {
				dataMapper = new DataMapperImpl();
			}
		}
		String text = messageHandler.getText(messageCode);
		return dataMapper.read(text, TYPE_REF);
	}

}
