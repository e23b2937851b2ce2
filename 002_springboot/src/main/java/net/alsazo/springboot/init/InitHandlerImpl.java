/*
 * Runs warm-up work in three independent steps. It applies default settings to every ObjectMapper
 * and DataMapper bean and lets InitMapper beans add theirs. It posts one fixed sample request to a
 * configured URL, and it validates that same sample with Jakarta Bean Validation. Endpoint and
 * Call are set through chainable setters before initEndpoint runs; when a Call is present, it
 * replaces the built-in HTTP request.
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
import java.util.Collection;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.redis.RedisProperties;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

@Slf4j
public class InitHandlerImpl implements InitHandler {

	/**
	 * Source of the target URL; when it is null, the built-in request uses an empty string as the
	 * URL.
	 */
	private Endpoint endpoint;
	/**
	 * Optional replacement for the built-in request: when set, initEndpoint passes it the endpoint
	 * and sends nothing itself.
	 */
	private Call call;
	
	/**
	 * Both setters return this, so endpoint and call can be chained on one instance.
	 */
	public InitHandlerImpl setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	public InitHandlerImpl setCall(Call call) {
		this.call = call;
		return this;
	}
	
	@Override
	public void initMapper(ApplicationContext applicationContext) throws Exception {
		JsonNodeType.class.getName();
		{
			// Every ObjectMapper and DataMapper bean gets the defaults first, so the InitMapper
			// beans below always work on mappers that already carry them.
			Collection<ObjectMapper> beans = FrameworkHelper.getBeans(applicationContext, ObjectMapper.class);
			for (ObjectMapper bean : beans) {
				InitMapper.loadDefault(bean);
			}
		}
		{
			Collection<DataMapper> beans = FrameworkHelper.getBeans(applicationContext, DataMapper.class);
			for (DataMapper bean : beans) {
				InitMapper.loadDefault(bean);
			}
		}
		{
			// InitMapper beans run only after both default passes, so their own setup is applied
			// after the defaults.
			Collection<InitMapper> beans = FrameworkHelper.getBeans(applicationContext, InitMapper.class);
			for (InitMapper bean : beans) {
				bean.onInitMapper();
			}
		}
		{
			// The default DataMapper from FrameworkHelper is configured as well. Each Redis info
			// and properties type is then handed to it as a freshly built instance.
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
	}

	@Override
	public void initEndpoint() {
		// The first lambda runs when a Call is set and delegates the whole step to it. The second
		// builds and sends the sample request over HTTP.
		ObjectHelper.runOrElse(null != call, 
			() -> {
				call.doCall(endpoint);
			},
			() -> {
				final String url = ObjectHelper.callOrElse(null != endpoint, 
					() -> {
						String u = ObjectHelper.useOrDefault(endpoint.getUrl(), "");
						return u.trim();
					},
					() -> {
						return "";
					}
				);
				log.info("{}", StringHelper.lazy(() -> StringHelper.format("Sending request to force Endpoint initialization... {}", url)));
				// The body is serialized before the timer starts, so the logged nanoseconds cover
				// only connecting, sending and reading.
				final byte[] body = FrameworkHelper.defaultDataMapper().writeAsBytes(sampleRequest(), 0);
				final long start = System.nanoTime();
				try {
					URL u = FrameworkHelper.getURL(url);
					HttpURLConnection c = (HttpURLConnection)u.openConnection();
					// Waits at most 5 s to connect and 30 s for the reply.
					c.setConnectTimeout(5000);
					c.setReadTimeout(30000);
					c.setRequestMethod(HttpMethod.POST.name());
					c.setRequestProperty("Content-Type", "application/json");
					c.setRequestProperty("Accept", "*/*");
					c.setDoOutput(true);
					try {
						try (OutputStream o = c.getOutputStream()) {
							o.write(body);
							o.flush();
						}
						// The status is read only after the body stream is closed. For an error
						// status, getInputStream throws, so such replies reach the failure log
						// below instead of the success line.
						int status = c.getResponseCode();
						try (InputStream in = c.getInputStream()) {
							String content = IOUtils.toString(in, StandardCharsets.UTF_8);
							log.info("{}", StringHelper.lazy(() -> StringHelper.format("...done Endpoint initialization ({} ns), status: {}, content: {}", System.nanoTime() - start, status, content)));
						}
					} finally {
						// Disconnects in finally, so the connection is released whether reading
						// succeeds or throws.
						c.disconnect();
					}
				} catch (Exception e) {
					// Any failure, such as a malformed or empty URL, a timeout or an error status,
					// is only logged with the elapsed time; the method then returns normally.
					log.error("{}", StringHelper.lazy(() -> StringHelper.format("... failed Endpoint initialization ({} ns)", System.nanoTime() - start)), e);
				}
			}
		);
	}

	@Override
	public void initValidation() {
		// The factory is closed by try-with-resources after the single validation. Violations are
		// only counted and logged and never thrown, so a failing sample does not stop the caller.
		try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
			Validator validator = factory.getValidator();            
			Set<ConstraintViolation<InitRequest>> violations = validator.validate(sampleRequest());
			log.info("{}", StringHelper.lazy(() -> StringHelper.format("Number of violations found: {}", violations.size())));            
		}
	}
	
	/**
	 * Both the HTTP request and the validation pass use this one sample, so they see the same
	 * values.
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
