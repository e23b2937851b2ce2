package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.alsazo.springboot.translator.GoogleTranslator;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The translator's page cannot be reached here: it runs through its proxy parameter as far as the
 * stand-in stubs/TranslateProxyStub.java, which receives the tunnel request and refuses it.
 */
class TranslatorTest {

	@Test
	void translatorGoesThroughItsProxyToTheStandIn() throws Exception {
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/TranslateProxyStub.java", "0")
			.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
				AnnotationConfigApplicationContext context = IntegContext.start(Map.of("integ.translator.proxy", "127.0.0.1:" + out.readLine().trim()))) {
			GoogleTranslator translator = context.getBean(GoogleTranslator.class);
			assertThat(translator.translate("")).isEmpty();
			assertThatThrownBy(() -> translator.translate("selamat pagi")).hasMessageContaining("502");
			assertThat(out.readLine()).isEqualTo("CONNECT translate.google.com:443 HTTP/1.1");
		} finally {
			stub.destroy();
		}
	}

}
