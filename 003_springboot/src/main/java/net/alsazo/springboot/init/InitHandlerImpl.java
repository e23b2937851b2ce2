/*
 * Warms up a Spring application before it serves requests. It applies default settings to every
 * ObjectMapper and DataMapper bean and then runs each InitMapper bean's hook. It loads Jackson,
 * entity and Hibernate classes ahead of first use. It triggers servlet start-up, either through a
 * supplied Runnable or by posting a sample JSON request to a configured URL, and it runs Bean
 * Validation once on that same sample request. The two setters return this so the handler can be
 * configured in a chain, and they should be called before initServlet.
 */
package net.alsazo.springboot.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;

import org.apache.commons.io.IOUtils;
import org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl;
import org.hibernate.engine.spi.SessionEventListenerManager;
import org.hibernate.engine.transaction.spi.TransactionImplementor;
import org.hibernate.query.spi.QueryImplementor;
import org.hibernate.query.sql.spi.NativeQueryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

public class InitHandlerImpl implements InitHandler {

	private static final Logger log = LoggerFactory.getLogger(InitHandlerImpl.class);
	
	private Endpoint endpoint;
	private Runnable servletCall;
	
	public InitHandlerImpl setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	public InitHandlerImpl setServletCall(Runnable servletCall) {
		this.servletCall = servletCall;
		return this;
	}
	
	/**
	 * Defaults are loaded into every mapper before any onInitMapper hook runs, so the hooks see
	 * mappers that already have their defaults. Any exception stops the loops and goes to the
	 * caller.
	 */
	@Override
	public void initMapper(ApplicationContext context) throws Exception {
		Map<String, ObjectMapper> mapObjectMapper = context.getBeansOfType(ObjectMapper.class);
		for (ObjectMapper mapper : mapObjectMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
		Map<String, DataMapper> mapDataMapper = context.getBeansOfType(DataMapper.class);
		for (DataMapper mapper : mapDataMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
		Map<String, InitMapper> mapInitMapper = context.getBeansOfType(InitMapper.class);
		for (InitMapper initMapper : mapInitMapper.values()) {
			initMapper.onInitMapper();
		}
	}

	@Override
	public void initClass() {
		// Each class literal makes the JVM load that class, so a later first real use skips the
		// loading cost. The getName results are thrown away, and a class literal alone does not
		// run static initializers.
		JsonNodeType.class.getName();
		EntityNative.class.getName();
		EntityNative.ColumnConverter.class.getName();
		EntityNative.LazyLoad.class.getName();
		EntityNative.Parameter.class.getName();
		EntityNative.Select.class.getName();
		JdbcCoordinatorImpl.class.getName();
		SessionEventListenerManager.class.getName();
		QueryImplementor.class.getName();
		NativeQueryImplementor.class.getName();
		TransactionImplementor.class.getName();
	}

	@Override
	public void initServlet() {
		// A supplied Runnable takes priority, and the endpoint is then ignored completely.
		if (servletCall != null) {
			servletCall.run();
		} else {
			// A null endpoint, a null URL or a blank one all reduce to an empty string. For
			// example, "  " trims to "" and the method returns without logging anything.
			String url = endpoint != null ? endpoint.getUrl() : null;
			url = url != null ? url.trim() : "";
			if (!url.isEmpty()) {
				log.info("Sending request to force DispatcherServlet initialization...");
				DataMapper mapper = new DataMapperImpl();
				// The body is serialized before the timer starts, so the logged time covers only
				// the HTTP exchange.
				byte[] body = mapper.writeAsBytes(sampleRequest(), 1);
				long start = System.nanoTime();
				try {
					URL u = new URL(url);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					// A connect timeout of 5 s and a read timeout of 30 s keep a server that does
					// not answer from stalling start-up for longer than that.
					c.setConnectTimeout(5 * 1000);
					c.setReadTimeout(30 * 1000);
					c.setRequestMethod(HttpMethod.POST.name());
					c.setRequestProperty("Content-Type", "application/json");
					c.setRequestProperty("Accept", "application/json");
					c.setDoOutput(true);
					try {
						try (OutputStream o = c.getOutputStream()) {
							o.write(body);
							o.flush();
						}
						int status = c.getResponseCode();
						String content;
						// For a status of 400 or above, HttpURLConnection's getInputStream throws
						// an IOException. The request is then logged as failed, not as done.
						try (InputStream in = c.getInputStream()) {
							content = IOUtils.toString(in, StandardCharsets.UTF_8);
						}
						log.info("...done DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns), response status: " + status + ", content: " + content);
					} finally {
						// Disconnects in a finally block, so the connection is released whether
						// the exchange succeeds or fails.
						c.disconnect();
					}
				} catch (Exception e) {
					log.error("... failed DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns): " + e);
				}
			}
		}
	}
	
	@Override
	public void initValidation() {
		try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
	        Validator validator = factory.getValidator();
	        // Only the number of violations is logged; a non-zero count does not raise an error.
	        Set<ConstraintViolation<InitRequest>> violations = validator.validate(sampleRequest());
	        log.info("Number of violations found: " + violations.size());
		}
	}
	
	/**
	 * Builds a new request on each call, and both the HTTP warm-up and the validation warm-up use
	 * these same values.
	 */
	private InitRequest sampleRequest() {
		InitRequest message = new InitRequest();
		message.setInitString("init string");
		message.setInitNumber(15);
		message.setInitBigDecimal(BigDecimal.TEN);
		message.setInitEnum(InitEnum.WARM);
		return message;
	}

}
