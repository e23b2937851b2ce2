/*
 * Translates text by fetching Google Translate's mobile page with jsoup and reading the first
 * result-container div. translate cuts long input into chunks of at most maxCharacters, breaking
 * at spaces where it can, and sends each chunk through convert. convert calls request and, if the
 * service answers HTTP 400, retries once after removing text that matches the skip pattern.
 * request picks proxies round-robin from a counter shared by all calls on the instance. Instances
 * come from the static of factories, and the setters supply optional overrides that are read on
 * each call.
 */
package net.alsazo.springboot.translator;

import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleTranslator {
	
	private static final Integer MAX_CHARACTERS = 5000;
	
	/**
	 * Default pattern removed from the text before the retry in convert when no patternSkip was
	 * set.
	 */
	private static final Pattern PATTERN_SKIP = Pattern.compile("!([@A-Za-z0-9_\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640]+)|[^\\w\\s]|#|http\\S+");
	
	private static final String USER_AGENT = "Mozilla/4.0 (compatible;MSIE 6.0;Windows NT 5.1;SV1;.NET CLR 1.1.4322;.NET CLR 2.0.50727;.NET CLR 3.0.04506.30)";
	
	/**
	 * Counts requests so successive calls rotate through the proxies.
	 */
	private final AtomicInteger atomic = new AtomicInteger();
	private final List<Proxy> proxies;
	private final String sourceLanguage;
	private final String targetLanguage;
	
	private Pattern patternSkip;
	private String userAgent;
	private Integer maxCharacters;
	
	public List<Proxy> getProxies() {
		return proxies;
	}
	
	public String getSourceLanguage() {
		return sourceLanguage;
	}
	
	public String getTargetLanguage() {
		return targetLanguage;
	}

	public GoogleTranslator setPatternSkip(Pattern patternSkip) {
		this.patternSkip = patternSkip;
		return this;
	}

	public GoogleTranslator setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	public GoogleTranslator setMaxCharacters(Integer maxCharacters) {
		this.maxCharacters = maxCharacters;
		return this;
	}

	/**
	 * Null or blank languages become "auto" for the source and "en" for the target, and null
	 * proxies become an empty list, meaning a direct connection.
	 */
	private GoogleTranslator(List<Proxy> proxies, String sourceLanguage, String targetLanguage) {
		List<Proxy> fProxies = ObjectHelper.useOrDefault(proxies, Collections::emptyList);
		String fSourceLanguage = ObjectHelper.useOrDefault(sourceLanguage, "").trim();
		String fTargetLanguage = ObjectHelper.useOrDefault(targetLanguage, "").trim();
		this.proxies = fProxies;
		this.sourceLanguage = ObjectHelper.callOrElse(!fSourceLanguage.isEmpty(), () -> fSourceLanguage, () -> "auto");
		this.targetLanguage = ObjectHelper.callOrElse(!fTargetLanguage.isEmpty(), () -> fTargetLanguage, () -> "en");
	}
	
	public String translate(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		// A null or non-positive maxCharacters falls back to 5000.
		Integer maxChars = ObjectHelper.callOrElse(maxCharacters != null && maxCharacters > 0, () -> maxCharacters, () -> MAX_CHARACTERS);
		StringBuilder res = new StringBuilder();
		String str = text;
		do {
			// With a limit of 10, "hello world again" is cut into "hello", " world" and " again":
			// each cut moves the split word back into the remaining text. If the chunk has no
			// space after index 0, the word is cut where the limit falls.
			if (str.length() > maxChars) {
				String csr = str.substring(0, maxChars);
				str = str.substring(maxChars);
				if (!str.startsWith(" ")) {
					int lidx = csr.lastIndexOf(" ");
					if (lidx > 0) {
						// move the cut-off word back to the remaining text
						str = (csr.substring(lidx)) + str;
						csr = csr.substring(0, lidx);
					}	
				}		
				res.append(convert(csr));
			} else {
				res.append(convert(str));
				str = null;
			}
		} while (str != null);
		return res.toString();
	}
	
	/**
	 * Only an HTTP 400 earns a retry; any other failure, and any failure of the retry, is rethrown
	 * through ErrorHelper.exception.
	 */
	private String convert(String text) {
		try {
			return request(text);
		} catch (Exception e1) {
			if (ObjectHelper.isInstance(HttpStatusException.class, e1)) {
				HttpStatusException hse = (HttpStatusException)e1;
				if (400 == hse.getStatusCode()) {
					// A pattern set through setPatternSkip replaces the default.
					Matcher matcher = ObjectHelper.callOrElse(patternSkip != null, () -> patternSkip.matcher(text), () -> PATTERN_SKIP.matcher(text));
					String string = matcher.replaceAll("");
					try {
						return request(string);
					} catch (Exception e2) {
						throw ErrorHelper.exception(e2);
					}
				}
				throw ErrorHelper.exception(e1);
			}
			throw ErrorHelper.exception(e1);
		}
	}

	private String request(String text) throws Exception {
		// Only the text is URL-encoded as UTF-8; the language codes go into the URL as they are.
		String q = URLEncoder.encode(text, StandardCharsets.UTF_8.name());
        String ua = ObjectHelper.useOrDefault(userAgent, USER_AGENT);
        Connection connection = Jsoup
        		.connect("https://translate.google.com/m?tl=" + targetLanguage + "&sl=" + sourceLanguage + "&q=" + q)
        		.userAgent(ua);
        if (!proxies.isEmpty()) {
        	// With three proxies the counter values 0, 1, 2, 3 pick proxies 0, 1, 2, 0.
        	Integer i = atomic.getAndIncrement() % proxies.size();
        	connection.proxy(proxies.get(i));
        }
        Document doc = connection.get();
        Elements elements = doc.select("div.result-container");
        // Returns an empty string when the page holds no result element.
        return (elements == null || elements.isEmpty() ? "" : elements.get(0).text());
	}
	
	public static GoogleTranslator of(List<Proxy> proxies, String sourceLanguage, String targetLanguage) {
		return new GoogleTranslator(proxies, sourceLanguage, targetLanguage);
	}

	public static GoogleTranslator of(List<Proxy> proxies, String targetLanguage) {
		return new GoogleTranslator(proxies, null, targetLanguage);
	}

	public static GoogleTranslator of(String sourceLanguage, String targetLanguage) {
		return new GoogleTranslator(null, sourceLanguage, targetLanguage);
	}
	
	public static GoogleTranslator of(String targetLanguage) {
		return new GoogleTranslator(null, null, targetLanguage);
	}
	
	/**
	 * A single proxy is wrapped in a one-element list; overloads without a source language get
	 * "auto".
	 */
	public static GoogleTranslator of(Proxy proxy, String sourceLanguage, String targetLanguage) {
		return new GoogleTranslator(Arrays.asList(proxy), sourceLanguage, targetLanguage);
	}

	public static GoogleTranslator of(Proxy proxy, String targetLanguage) {
		return new GoogleTranslator(Arrays.asList(proxy), null, targetLanguage);
	}
	
}
