/*
 * Looks up message text in a Spring MessageSource, using the locale of the current work. In a
 * servlet request, getLocale asks the LocaleResolver and caches the result on the request. Outside
 * one, it reads RequestContext attributes and falls back to configured defaults.
 * afterPropertiesSet reads the supported and default locales from the resolver through reflection.
 * getText and getMessage both resolve the locale first, then call the MessageSource.
 */
package net.alsazo.springboot.message;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.RequestUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.LocaleResolver;

public class ResourceBundleMessageHandler implements MessageHandler, InitializingBean {
	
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

	@SuppressWarnings("unchecked")
	@Override
	public void afterPropertiesSet() throws Exception {
		if (localeResolver != null) {
			Class<?> resolverClass = localeResolver.getClass();
			try {
				// LocaleResolver itself declares neither method, so they are looked up by name. If
				// a resolver lacks them, the exception is swallowed and the field stays null.
				supportedLocales = (List<Locale>) resolverClass.getMethod("getSupportedLocales").invoke(localeResolver);
			} catch (Exception e) {
				BeanUtil.nothing();
			}
			try {
				defaultLocale = (Locale) resolverClass.getMethod("getDefaultLocale").invoke(localeResolver);
			} catch (Exception e) {
				BeanUtil.nothing();
			}
		}
	}

	@Override
	public Locale getLocale() {
		Locale locale = null;
		HttpServletRequest request = RequestUtil.getRequest();
		if (request != null) {
			// Web application context
			locale = (Locale) request.getAttribute(LOCALE);
			if (locale == null) {
				// Storing the locale as a request attribute means the resolver runs at most once
				// per request.
				locale = localeResolver.resolveLocale(request);
				request.setAttribute(LOCALE, locale);
			}
		} else {
			locale = (Locale)RequestContext.currentContext().getAttribute(LOCALE);
			if (locale == null) {
				// Outside a request the order is: a cached LOCALE attribute, then a LANGUAGE
				// match, then defaultLocale, then the JVM default. For example, LANGUAGE "fr-CH,
				// fr;q=0.9" with supported [en, fr] gives fr, because lookup shortens fr-CH to fr.
				Locale primaryLocale = defaultLocale;
				primaryLocale = primaryLocale != null ? primaryLocale : Locale.getDefault();
				String language = (String) RequestContext.currentContext().getAttribute(LANGUAGE);
				if (language != null && !language.isEmpty()) {
					// With no supportedLocales read from the resolver, no match is tried and the
					// primary locale is used.
					locale = supportedLocales != null ? Locale.lookup(Locale.LanguageRange.parse(language), supportedLocales) : null;
					locale = locale != null ? locale : primaryLocale;
				} else {
					locale = primaryLocale;
				} 
				// Caches the choice, so later calls in the same context skip the lookup.
				RequestContext.currentContext().setAttribute(LOCALE, locale);
			}
		}
		return locale;
	}

	@Override
	public String getText(String code, boolean checkArgs, Collection<String> args) {
		Locale locale = getLocale();
		// When checkArgs is false, args fill the placeholders as given.
		if (!checkArgs) {
			return messageSource.getMessage(code, args != null ? args.toArray() : null, locale);
		}
		// With checkArgs true, each argument is itself treated as a message code and resolved in
		// the same locale before being inserted. For example, code "x.required" with args
		// ["label.name"] fills the placeholder with the text of label.name. A code the
		// MessageSource cannot find makes it throw NoSuchMessageException.
		if (args != null) {
			String[] newArgs = new String[args.size()];
			int i = 0;
			for (String arg : args) {
				newArgs[i] = messageSource.getMessage(arg, null, locale);
				i++;
			}
			return messageSource.getMessage(code, newArgs, locale);
		} 
		return messageSource.getMessage(code, null, locale);
	}

	@Override
	public String getText(String code, Collection<String> args) {
		return getText(code, false, args);
	}

	@Override
	public String getText(String code) {
		return getText(code, false, null);
	}
	
	@Override
	public Message getMessage(String code, boolean checkArgs, Collection<String> args) {
		String text = getText(code, checkArgs, args);
		// Pairs the code with its resolved text, so callers keep both.
		return new Message(code, text);
	}

	@Override
	public Message getMessage(String code, Collection<String> args) {
		return getMessage(code, false, args);
	}

	@Override
	public Message getMessage(String code) {
		return getMessage(code, false, null);
	}
	
}
