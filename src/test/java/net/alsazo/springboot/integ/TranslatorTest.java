package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.alsazo.springboot.translator.GoogleTranslator;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The translator's page cannot be reached here: it runs through its proxy parameter to the
 * stand-in stubs/TranslateProxyStub.java, whose page gives back the text it was sent. This JVM is
 * shared with other tests, so the stand-in's trust store becomes the default SSL context for the
 * test (the example takes it through the javax.net.ssl.trustStore settings).
 */
class TranslatorTest {

	@Test
	void translatorSendsLongTextInChunksAndJoinsThePages() throws Exception {
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/TranslateProxyStub.java", "0", "target/translate-stub")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		SSLContext before = SSLContext.getDefault();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
			String port = out.readLine().trim();
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(KeyStore.getInstance(new File("target/translate-stub/trust.p12"), "changeit".toCharArray()));
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, trust.getTrustManagers(), null);
			SSLContext.setDefault(trusting);
			try (AnnotationConfigApplicationContext context = IntegContext.start(Map.of("integ.translator.proxy", "127.0.0.1:" + port))) {
				GoogleTranslator translator = context.getBean(GoogleTranslator.class);
				String text = IntStream.range(0, 1200).mapToObj(i -> "w" + i).collect(Collectors.joining(" "));
				assertThat(translator.translate("")).isEmpty();
				assertThat(translator.translate(text)).isEqualToIgnoringWhitespace(text);
				assertThat(out.lines().skip(1).limit(4)).containsExactly("CONNECT translate.google.com:443 HTTP/1.1",
					"GET translate.google.com q of 4997 characters", "CONNECT translate.google.com:443 HTTP/1.1", "GET translate.google.com q of 1092 characters");
				// a leading space before a word as long as a chunk: the word is cut, no endless loop
				String word = "x".repeat(5000);
				assertThat(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> translator.translate(" " + word))).isEqualTo(word);
			}
		} finally {
			SSLContext.setDefault(before);
			stub.destroy();
		}
	}

}
