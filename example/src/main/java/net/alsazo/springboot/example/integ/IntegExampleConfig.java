package net.alsazo.springboot.example.integ;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.amazon.AmazonS3HandlerImpl;
import net.alsazo.springboot.amazon.AmazonS3Properties;
import net.alsazo.springboot.htmlunit.HtmlUnitHandlerImpl;
import net.alsazo.springboot.report.ReportHandlerImpl;
import net.alsazo.springboot.rest.ApacheCommonsHttpClientRestHandler;
import net.alsazo.springboot.rest.ApacheHttpClient4xRestHandler;
import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestTimeout;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.translator.GoogleTranslator;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ClassPathResource;

/**
 * Integrations: Jasper reports (template reports/example.jrxml), HtmlUnit, S3 (integ.s3.*, the
 * endpoint points the client at a local s3proxy), two REST handlers and the translator
 * (always through integ.translator.proxy = host:port, by default the stand-in
 * stubs/TranslateProxyStub.java on 8899: its page is not reachable from here).
 */
@Configuration
public class IntegExampleConfig {

	@Bean
	public ReportHandlerImpl reportHandler() {
		return new ReportHandlerImpl();
	}

	@Bean
	public JasperReport exampleReport() throws Exception {
		try (InputStream in = new ClassPathResource("reports/example.jrxml").getInputStream()) {
			return JasperCompileManager.compileReport(in);
		}
	}

	@Bean
	public HtmlUnitHandlerImpl htmlUnitHandler() {
		return new HtmlUnitHandlerImpl();
	}

	@Bean
	public AmazonS3HandlerImpl amazonS3Handler(
		@Value("${integ.s3.endpoint:http://127.0.0.1:9090}") String endpoint,
		@Value("${integ.s3.region:us-east-1}") String region,
		@Value("${integ.s3.access-key:local-identity}") String accessKey,
		@Value("${integ.s3.secret-key:local-credential}") String secretKey
	) {
		return new AmazonS3HandlerImpl().setProperties(
			new AmazonS3Properties().setEndpoint(endpoint).setRegion(region).setAccessKey(accessKey).setSecretKey(secretKey)
		);
	}

	/**
	 * List and map calls run on the task pool; each call gets its own client, closed after it.
	 */
	@Bean
	@Primary
	public static ApacheHttpClient4xRestHandler restHandler(TaskHandler taskHandler) {
		return new ApacheHttpClient4xRestHandler()
			.setTaskHandler(taskHandler)
			.setClientDestroyable(true)
			.setEnableExecutionTime(true)
			.setDefaultRestClient(new RestClient().setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(5L).setRead(30L)));
	}

	/**
	 * List and map calls run on a pool made for each call.
	 */
	@Bean
	public ApacheCommonsHttpClientRestHandler commonsRestHandler() {
		return new ApacheCommonsHttpClientRestHandler()
			.setClientDestroyable(true)
			.setEnableExecutionTime(true)
			.setDefaultRestClient(new RestClient().setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(5L).setRead(30L)));
	}

	@Bean
	public GoogleTranslator googleTranslator(@Value("${integ.translator.proxy:127.0.0.1:8899}") String proxy) {
		int colon = proxy.lastIndexOf(':');
		return GoogleTranslator.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))), "auto", "en");
	}

}
