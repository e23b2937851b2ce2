/*
 * Warms up a Spring application at startup through three separate steps. initMapper applies
 * default settings to every ObjectMapper and DataMapper bean in the context and then lets each
 * InitMapper bean run its own hook. It then prepares the framework's default DataMapper with the
 * Redis types. initServlet either runs a supplied callback or posts a sample JSON request to a
 * configured URL, and initValidation runs Bean Validation once over that same sample. Both setters
 * return this, so a caller can chain them before the handler is used.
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

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.redis.RedisProperties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

public class InitHandlerImpl implements InitHandler {

	private static final Logger log = LoggerFactory.getLogger(InitHandlerImpl.class);

	/**
	 * Supplies the URL that initServlet posts to; it is ignored when servletCall is set.
	 */
	private InitHandler.Endpoint endpoint;
	/**
	 * When non-null, initServlet runs this instead of making any HTTP call.
	 */
	private java.lang.Runnable servletCall;
	
	public InitHandlerImpl() {
	}
		
	public InitHandlerImpl setEndpoint(final InitHandler.Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;		
	}
	
	public InitHandlerImpl setServletCall(final java.lang.Runnable servletCall) {
		this.servletCall = servletCall;
		return this;		
	}
	
	@Override
	public void initMapper(final ApplicationContext context) throws Exception {
		// touch the class so it is loaded up front
		JsonNodeType.class.getName();
		Map<String, ObjectMapper> mapObjectMapper = context.getBeansOfType(ObjectMapper.class);
		for (ObjectMapper mapper : mapObjectMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
				
		Map<String, DataMapper> mapDataMapper = context.getBeansOfType(DataMapper.class);
		for (DataMapper mapper : mapDataMapper.values()) {
			InitMapper.loadDefault(mapper);
		}
				
		// InitMapper hooks run only after every ObjectMapper and DataMapper bean has its defaults,
		// so a hook sees mappers that are already set up.
		Map<String, InitMapper> mapInitMapper = context.getBeansOfType(InitMapper.class);
		for (InitMapper initMapper : mapInitMapper.values()) {
			initMapper.onInitMapper();
		}
		
		// The default DataMapper from FrameworkHelper is handled separately, after the bean hooks,
		// and is given one fresh instance of each Redis info and property type.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadDefault(mapper);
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
		} else {
			// A missing endpoint, a null URL or a blank URL (after trim) all end in an early
			// return with nothing sent.
			final String url = endpoint != null ? endpoint.getUrl() : null;
			String strsend = url != null ? url.trim(): "";
			if (strsend.isEmpty()) {
				return;
			} 
			log.info("Sending request to force DispatcherServlet initialization...");
			// The body is built before timing starts, so the logged duration covers only
			// connecting, sending and reading.
			byte[] body = FrameworkHelper.defaultDataMapper().writeAsBytes(sampleRequest(), 0);
			long start = System.nanoTime();
			try {
				URL u = FrameworkHelper.getURL(strsend);
				HttpURLConnection c = (HttpURLConnection)u.openConnection();
				// Connecting gives up after 5 s and reading after 30 s; either timeout surfaces as
				// an exception that the outer catch handles.
				c.setConnectTimeout(5000);
				c.setReadTimeout(30000);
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
					// HttpURLConnection throws here for a 4xx or 5xx status, so such responses are
					// logged as failures rather than with their body.
					try (InputStream in = c.getInputStream()) {
						content = IOUtils.toString(in, StandardCharsets.UTF_8);
					}
					log.info("...done DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns), response status: " + status + ", content: " + content);
				} finally {
					// disconnect runs whether writing or reading succeeded or failed.
					c.disconnect();
				}
			} catch (Exception ignore) {
				log.error("... failed DispatcherServlet initialization (" + (System.nanoTime() - start) + " ns): " + ignore);
			}	
		}
	}
	
	@Override
	public void initValidation() {
		try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
			Validator validator = factory.getValidator();
			// The sample satisfies every constraint on InitRequest (15 lies in 10..20, the string
			// matches the pattern, the BigDecimal is set), so the logged count is expected to be
			// 0.
			Set<ConstraintViolation<InitRequest>> violations = validator.validate(sampleRequest());
			log.info("Number of violations found: " + violations.size());
		}
	}
	
	/**
	 * Builds a fresh request on each call; both the HTTP body and the validation run use it.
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
