package net.alsazo.springboot.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.definition.MessageDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.LocaleResolver;

/**
 * Resolves message texts from the MessageSource in the locale of the current request, falling back
 * to a default locale.
 */
public class ResourceBundleMessageHandler implements MessageHandler, InitMapper, InitializingBean {

	private MessageSource messageSource;
	private LocaleResolver localeResolver;
	
	private List<Locale> supportedLocales;
	private Locale defaultLocale;
	
	public ResourceBundleMessageHandler setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
		return this;
	}
	
	public ResourceBundleMessageHandler setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
		return this;
	}
	
	/**
	 * Post bean properties
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(messageSource, () -> "messageSource required");
		if (localeResolver != null) {
			Class<?> kelas = localeResolver.getClass();
			try {
				// Read by reflection so that any LocaleResolver can be used. If a resolver has no
				// such method, or the call fails, the list stays null and gets replaced below.
				supportedLocales = new ArrayList<>((List<Locale>) kelas.getMethod("getSupportedLocales").invoke(localeResolver));
			} catch (Exception ign) {}
			
			try {
				defaultLocale = (Locale) kelas.getMethod("getDefaultLocale").invoke(localeResolver);
			} catch (Exception ign) {}
		}
		defaultLocale = ObjectHelper.useOrDefault(defaultLocale, Locale.getDefault());
		supportedLocales = ObjectHelper.useOrDefault(supportedLocales, ArrayList::new);
		
		// The default locale is always made one of the candidates for Locale.lookup, so a
		// requested language matching it resolves to it.
		if (!supportedLocales.contains(defaultLocale)) {
			supportedLocales.add(defaultLocale);
		}
	}
	
	/**
	 * Init Mapper
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new MessageDefinition());
	}
	
	/**
	 * Order: a LOCALE attribute already on the request, then the LANGUAGE attribute matched
	 * against supportedLocales, then defaultLocale. The result is stored as LOCALE, so later calls
	 * in the same request skip the parsing.
	 */
	private Locale getLocale() {
		RequestContext context = RequestContext.currentContext();
		Locale locale = (Locale) context.getAttribute(MessageHandler.Attribute.LOCALE);
		if (locale != null) {
			return locale;
		}
		String language = (String) context.getAttribute(MessageHandler.Attribute.LANGUAGE);
		language = ObjectHelper.useOrDefault(language, "").trim();
		if (!language.isEmpty()) {
			try {
				// LANGUAGE is read as Accept-Language style ranges, e.g. "id-ID,en;q=0.8". A
				// malformed range throws and is treated like no match. With supported [en] and
				// language "fr", the lookup gives null and defaultLocale is used.
				locale = Locale.lookup(Locale.LanguageRange.parse(language), supportedLocales);
			} catch (Exception ign) {
				locale = null;
			}
		}
		locale = ObjectHelper.useOrDefault(locale, defaultLocale);
		context.setAttribute(MessageHandler.Attribute.LOCALE, locale);
		return locale;
	}
	
	/**
	 * Get text.
	 * 
	 * @param code Message's code.
	 * @param checkArgs Whether argument values must also be mapped with text in resource bundle.
	 * @param args Message's argument.
	 * 
	 * @return Text.
	 */
	public String getText(String code, boolean checkArgs, String... args) {
		Locale locale = getLocale();
		if (!checkArgs) {
			return messageSource.getMessage(code, args, locale);
		}
		// Each argument is itself a message code and is replaced by its text before formatting.
		// Spring's getMessage without a default throws NoSuchMessageException for an unknown code,
		// including an unknown argument code.
		if (args != null) {
			String[] newArgs = new String[args.length];
			for (int i = 0; i < newArgs.length; i++) {
				newArgs[i] = messageSource.getMessage(args[i], null, locale);
			}
			return messageSource.getMessage(code, newArgs, locale);
		} else {
			return messageSource.getMessage(code, null, locale);
		}
	}

	/**
	 * Get text.
	 * 
	 * @param code Message's code.
	 * @param args Message's arguments.
	 * 
	 * @return Text.
	 */
	@Override
	public String getText(String code, String... args) {
		return getText(code, false, args);
	}
	
	/**
	 * Get text.
	 * 
	 * @param code Message's code.
	 * 
	 * @return Text.
	 */
	@Override	
	public String getText(String code) {
		return getText(code, false);
	}
	
	/**
	 * Get message.
	 * 
	 * @param code Message's code.
	 * @param checkArgs Whether argument values must also be mapped with text in resource bundle.
	 * @param args Message's argument.
	 * 
	 * @return Message.
	 */
	public Message getMessage(String code, boolean checkArgs, String... args) {
		String text = getText(code, checkArgs, args);
		return new Message(code, text);
	}

	/**
	 * Get message.
	 * 
	 * @param code Message's code.
	 * @param args Message's arguments.
	 * 
	 * @return Message.
	 */
	public Message getMessage(String code, String... args) {
		return getMessage(code, false, args);
	}
	
	/**
	 * Get message.
	 * 
	 * @param code Message's code.
	 * 
	 * @return Message.
	 */
	public Message getMessage(String code) {
		return getMessage(code, false);
	}
	
	/**
	 * Get message as map.
	 * 
	 * @param codes Message's codes.
	 * 
	 * @return Message as map, dengan key message's code, dan value message's text.
	 */
	@Override
	public StringMap getMap(String... codes) {
		StringMap map = new StringMap();
		if (codes == null || codes.length == 0) {
			return map;
		}
		for (String code : codes) {
			map.put(code, this.getText(code, false));
		}
		return map;
	}

	/**
	 * Get message as list.
	 * 
	 * @param codes Message's codes.
	 * 
	 * @return Message as list.
	 */
	public List<String> getList(String... codes) {
		// Keeps the order of the codes and one entry per code, duplicates included. Null or empty
		// codes give an empty list.
		List<String> list = new ArrayList<>();
		if (codes == null || codes.length == 0) {
			return list;
		}
		for (String code : codes) {
			list.add(this.getText(code, false));
		}
		return list;
	}
	
}
