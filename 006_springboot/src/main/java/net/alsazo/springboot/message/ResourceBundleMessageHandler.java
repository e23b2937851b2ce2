/*
 * Resolves message codes to localized text through a Spring MessageSource, choosing the locale per
 * request. At startup it reads the default and supported locales from the LocaleResolver by
 * reflection, when the resolver exposes them. At call time getLocale matches the request's
 * language attribute against those locales and caches the choice in the RequestContext. The public
 * getText, getMessage, getMap and getList methods all route through the private getText.
 */
package net.alsazo.springboot.message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.object.Message;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.LocaleResolver;

public class ResourceBundleMessageHandler 
implements MessageHandler, InitializingBean {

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
	 * Calls getSupportedLocales and getDefaultLocale only if the resolver's class has them. Any
	 * lookup or invocation failure leaves the field null, and the fallbacks below apply: the JVM
	 * default locale and a one-element supported list holding it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterPropertiesSet() throws Exception {
		if (localeResolver != null) {
			Class<?> klass = localeResolver.getClass();
			try {
				Method method = klass.getMethod("getSupportedLocales");
				this.supportedLocales = (List<Locale>)method.invoke(localeResolver);
			} catch (Exception e) {
				// Do nothing
			}
			try {
				Method method = klass.getMethod("getDefaultLocale");
				this.defaultLocale = (Locale)method.invoke(localeResolver);
			} catch (Exception e) {
				// Do nothing
			}
		}
		if (this.defaultLocale == null) {
			this.defaultLocale = Locale.getDefault();
		}
		if (this.supportedLocales == null) {
			this.supportedLocales = new ArrayList<Locale>();
			this.supportedLocales.add(defaultLocale);			
		}
	}
	
	/**
	 * A locale already stored for the current request wins. Otherwise the language attribute, a
	 * range list such as "fr-CA,fr;q=0.8", is matched against supportedLocales, and an unparsable
	 * or unmatched value falls back to defaultLocale. The result is stored so later lookups in the
	 * same request skip the matching.
	 */
	private Locale getLocale() {
		RequestContext context = RequestContext.currentContext();
		Locale locale = (Locale)context.getAttribute(Attribute.LOCALE);
		if (locale != null) {
			return locale;
		}
		String language = (String)context.getAttribute(Attribute.LANGUAGE, "");
		language = language.trim();
		if (!language.isEmpty()) {
			try {
				locale = Locale.lookup(Locale.LanguageRange.parse(language), this.supportedLocales);						
			} catch (Exception e) {
				locale = null;
			}
		}
		if (locale == null) {
			locale = defaultLocale;
		}
		context.setAttribute(MessageHandler.Attribute.LOCALE, locale);
		return locale;
	}
	
	/**
	 * With checkArgs, each argument is first resolved as a message code itself, so args
	 * {"field.email"} put the localized field name into {0}. MessageSource.getMessage with no
	 * default throws NoSuchMessageException for a missing code.
	 */
	private String getText(Locale locale, final String code, boolean checkArgs, String ...args) {
		if (!checkArgs) {
			return messageSource.getMessage(code, args, locale);
		} else {
			if (args != null) {
				String []newargs = new String[args.length];
				for (int i = 0; i < newargs.length; i++) {
					newargs[i] = messageSource.getMessage(args[i], null, locale);
				}
				return messageSource.getMessage(code, newargs, locale);
			} else {
				return messageSource.getMessage(code, null, locale);
			}				
		}
	}
	
	public String getText(final String code, boolean checkArgs, String ...args) {
		Locale locale = getLocale();
		return getText(locale, code, checkArgs, args);
	}
	
	@Override
	public String getText(String code, String... args) {
		return getText(code, false, args);
	}
	
	@Override
	public String getText(String code) {
		// Passes an empty argument array, not null.
		return getText(code, false);
	}
	
	public Message getMessage(String code, boolean checkArgs, String... args) {
		String text = getText(code, checkArgs, args);
		return new Message(code, text);
	}
	
	public Message getMessage(String code, String... args) {
		return getMessage(code, false, args);
	}
	
	public Message getMessage(final String code) {
		return getMessage(code, false);
	}
	
	@Override
	public Map<String, String> getMap(String... codes) {
		Locale locale = getLocale();
		// Keeps codes in their given order, and a repeated code keeps one entry; the locale is
		// resolved once for all codes.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (codes != null && codes.length > 0) {			
			for (String code : codes) {
				map.put(code, getText(locale, code, false));
			}			
		}
		return map;
	}

	public List<String> getList(String... codes) {
		Locale locale = getLocale();
		// Unlike getMap, repeated codes produce repeated entries.
		List<String> list = new ArrayList<String>();
		if (codes != null && codes.length > 0) {			
			for (String code : codes) {
				list.add(getText(locale, code, false));
			}			
		}
		return list;
	}
}
