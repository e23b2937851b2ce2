/*
 * Warms up a Spring application at startup by running its JSON mappers, the servlet path and bean
 * validation once. initMapper serializes, deserializes and converts sample objects through every
 * ObjectMapper and DataMapper bean. It then runs each InitMapper bean's hook, and finally does the
 * same for the framework's default DataMapper plus the Redis types. initServlet either runs a
 * supplied Runnable or POSTs a JSON sample request to a configured URL. initValidation checks that
 * same sample once. Both setters affect only initServlet, so call them before it.
 */
package net.alsazo.springboot.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.redis.RedisProperties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

public class InitHandlerImpl implements InitHandler{

	private static final Logger log = LoggerFactory.getLogger(InitHandlerImpl.class);
	
	/**
	 * Source of the warm-up URL; consulted only when servletCall is null.
	 */
	private InitHandler.Endpoint endpoint;
	/**
	 * When set, replaces the HTTP request entirely.
	 */
	private Runnable servletCall;
	
	/**
	 * Returns this so setters can be chained.
	 */
	public InitHandlerImpl setEndpoint(InitHandler.Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	public InitHandlerImpl setServletCall(Runnable servletCall) {
		this.servletCall = servletCall;
		return this;
	}
	
	@Override
	public void initMapper(ApplicationContext context) throws Exception {
		// References JsonNodeType so its class is loaded early; the returned name is discarded.
		JsonNodeType.class.getName();	
		Map<String, ObjectMapper> mapObjectMapper = context.getBeansOfType(ObjectMapper.class);
		for (ObjectMapper mapper: mapObjectMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
		Map<String, DataMapper> mapDataMapper = context.getBeansOfType(DataMapper.class);
		for (DataMapper mapper: mapDataMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
		// Custom hooks run only after every ObjectMapper and DataMapper bean has had loadDefault
		// applied.
		Map<String, InitMapper> mapInitMapper = context.getBeansOfType(InitMapper.class);
		for (InitMapper initMapper: mapInitMapper.values()) {
			initMapper.onInitMapper();
		}	
		// The default DataMapper is warmed separately, and only this mapper also gets the Redis
		// types loaded.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadDefault(mapper);
		// Redis
		InitMapper.loadObject(mapper, new RedisInfo.Client());
		InitMapper.loadObject(mapper, new RedisInfo.Operation());
		InitMapper.loadObject(mapper, new RedisProperties.Client());
		InitMapper.loadObject(mapper, new RedisProperties.Cluster());
		InitMapper.loadObject(mapper, new RedisProperties.Connection());
		InitMapper.loadObject(mapper, new RedisProperties.Pool());
		InitMapper.loadObject(mapper, new RedisProperties.Sentinel());
		InitMapper.loadObject(mapper, new RedisProperties.Standalone());
		InitMapper.loadObject(mapper, new RedisProperties.Template());
		InitMapper.loadObject(mapper, new RedisProperties());
	}
	
	@Override
	public void initServlet() {
		if (servletCall != null) {
			servletCall.run();
			return;
		}
		String url = endpoint != null ? endpoint.getUrl() : null;
		// Null or blank URLs become empty, so a URL of only spaces skips the request with nothing
		// logged.
		url = url != null ? url.trim() : "";
		if (!url.isEmpty()) {
			log.info("Sending request to force DispatcherServlet initialization...");
			// Serializes the same sample InitRequest that initValidation checks.
			byte[] body = FrameworkHelper.defaultDataMapper().writeAsBytes(sampleRequest(), 0);
			long start = System.nanoTime();
			try {
				URL u = FrameworkHelper.getURL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
		        // 5 s to connect and 30 s to read bound how long a stalled endpoint can hold this
		        // call.
		        c.setConnectTimeout(5000);
		        c.setReadTimeout(30000);
		        c.setRequestMethod(HttpMethod.POST.name());
		        c.setRequestProperty("Content-Type", "application/json");
		        c.setRequestProperty("Accept", "application/json");
		        // Must be set before getOutputStream, which needs output enabled to send the POST
		        // body.
		        c.setDoOutput(true);
		        try {
		        	try (OutputStream o = c.getOutputStream()) {
		        		o.write(body);
		        		o.flush();
		        	}
		        	// For an error status such as 404 or 500, getInputStream below throws, which
		        	// the outer catch logs as a failure.
		        	int status = c.getResponseCode();
		        	String content;
		        	try (InputStream in = c.getInputStream()) {
		        		content = IOUtils.toString(in, StandardCharsets.UTF_8);
		        	}
		        	log.info("...done DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns), response status: " + status + ", content: " + content);
		        } finally {
		        	// Runs whether or not the exchange succeeded, before the outer catch logs any
		        	// error.
		        	c.disconnect();
		        }
			} catch (Exception e) {
				// Exceptions from building the URL through reading the response are logged, not
				// rethrown, so initServlet returns normally.
				log.error("... failed DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns): " + e);
			}
		}
	}

	@Override
	public void initValidation() {
		// try-with-resources closes the factory after the single validation.
		try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
			Validator validator = factory.getValidator();
			// The sample meets every constraint (matching string, 15 within 10..20, non-null TEN),
			// so zero violations are expected.
			Set<ConstraintViolation<InitRequest>> violations = validator.validate(sampleRequest());
			log.info("Number of violations found: " + violations.size());
		}
	}
	
	/**
	 * Builds a fresh instance on each call.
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
