/*
 * Base response-body advice that takes over writing of every controller return value and turns
 * uncaught exceptions into Result bodies. beforeBodyWrite sends the body itself through
 * WebMvcHelper.sendResponse and returns null, except for skip paths or skip body classes, which
 * are returned as they are, or written raw when the body is a String. handleAllException answers
 * with HTTP 200 and a Result built from the throwable, or rethrows it unchanged on its skip paths.
 * The Callable from onConfigureBean fills the mapper, matcher and skip sets from the protected
 * hooks, and beforeBodyWrite checks that it has run.
 */
package net.alsazo.springboot.advice;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

public abstract class WebMvcAdvice implements ResponseBodyAdvice<Object>, BeanConfigure {
	
	private static final Logger log = LoggerFactory.getLogger(WebMvcAdvice.class);
	
	/**
	 * Set only as the last step of the configuration callable, so a failing hook leaves the advice
	 * unconfigured.
	 */
	private boolean configured = false;
	
	private DataMapper dataMapper			= dataMapper();
	private PathMatcher pathMatcher			= pathMatcher();
	private StringSet handleAllExceptionSkipPaths = new StringSet();
	private StringSet beforeBodyWriteSkipPaths	= new StringSet();
	private Set<Class<?>> beforeBodyWriteSkipClasses = new LinkedHashSet<>();

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public Callable<?> onConfigureBean(ApplicationContext applicationContext) {
		// Captured so the callable can hand back this advice instance once configured.
		final WebMvcAdvice self = this;
		return () -> {
			dataMapper	= ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
			pathMatcher	= ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
			// Each set is cleared before refilling, so running the callable again replaces the
			// entries rather than adding to them; a null hook result leaves its set empty.
			handleAllExceptionSkipPaths.clear();
			Collection<String> exceptionSkipPaths = exceptionSkipPaths();
			ObjectHelper.runIf(null != exceptionSkipPaths, () -> handleAllExceptionSkipPaths.addAll(exceptionSkipPaths));
			beforeBodyWriteSkipPaths.clear();
			Collection<String> bodyWriteSkipPaths = bodyWriteSkipPaths();
			ObjectHelper.runIf(null != bodyWriteSkipPaths, () -> beforeBodyWriteSkipPaths.addAll(bodyWriteSkipPaths));
			beforeBodyWriteSkipClasses.clear();
			Collection<Class<?>> bodyWriteSkipClasses = bodyWriteSkipClasses();
			ObjectHelper.runIf(null != bodyWriteSkipClasses, () -> beforeBodyWriteSkipClasses.addAll(bodyWriteSkipClasses));
			// Subclass setup runs after the skip sets are filled and before the advice is marked
			// configured.
			onConfigure(applicationContext);
			this.configured = true;
			return self;
		};
	}
	
	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// Every controller response body goes through beforeBodyWrite.
		return true;
	}

	@Override
	public Object beforeBodyWrite(
		Object body, 
		MethodParameter returnType, 
		MediaType selectedContentType,
		Class<? extends HttpMessageConverter<?>> selectedConverterType, 
		ServerHttpRequest request, 
		ServerHttpResponse response
	) {
		BeanConfigure.checkBeanConfigure(this);
		// These casts assume servlet-based request and response wrappers.
		final HttpServletRequest servletRequest = ((ServletServerHttpRequest) request).getServletRequest();
		final HttpServletResponse servletResponse = ((ServletServerHttpResponse) response).getServletResponse();
		final String path = servletRequest.getServletPath();
		// Class skipping uses the exact runtime class, so a subclass of a listed class is not
		// skipped; a null body can only be skipped by path.
		boolean skip = isSkipPath(beforeBodyWriteSkipPaths, path) 
			|| (body != null && beforeBodyWriteSkipClasses.contains(body.getClass()));
		if (skip) {
			// A skipped String body is written directly as UTF-8 and null is returned; any other
			// skipped body goes back to Spring unchanged.
			return ObjectHelper.callOrElse(!ObjectHelper.isInstance(String.class, body), () -> body, () -> {
				IOUtils.write((String) body, servletResponse.getOutputStream(), StandardCharsets.UTF_8);
				return null;
			});
		}
		final boolean isWritable = WebMvcHelper.isBodyWritable(servletRequest);
		// The body is sent here, so null is returned to leave nothing more for Spring's message
		// converter to write.
		WebMvcHelper.sendResponse(servletRequest, servletResponse, dataMapper, !isWritable, body);
		return null;
	}
	
	@ExceptionHandler
    @ResponseStatus(code = HttpStatus.OK)
    @ResponseBody
    protected Result handleAllException(HttpServletRequest request, Throwable throwable) {
		String path = request.getServletPath();
		boolean skip = isSkipPath(handleAllExceptionSkipPaths, path);
		if (skip) {
			// On skip paths the original throwable propagates unchanged, so it is handled
			// elsewhere.
			throw rethrow(throwable);
		}
		return (Result) ObjectHelper.callIf(!skip, () -> {
			ObjectHelper.runIf(logAllError(), () -> log.error("", throwable));
	    	// The throwable becomes a Result stamped with a time taken from the request, and the
	    	// 200 status means clients read the error from the body.
	    	final Result result = ResultRuntimeException.of(throwable).getResult();
	    	String time = WebMvcHelper.getResultTime(request);
	    	return result.setTime(time);
		});
    }
	
	protected boolean isSkipPath(Set<String> skipPaths, String path) {
		for (String skipPath : skipPaths) {
			if (pathMatcher.match(skipPath, path)) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
	
	/**
	 * Hook for the mapper used to write bodies; a null result is replaced by the default during
	 * configuration.
	 */
	protected DataMapper dataMapper() {
		return FrameworkHelper.defaultDataMapper();
	}
	
	protected PathMatcher pathMatcher() {
		return FrameworkHelper.defaultPathMatcher();
	}
	
	/**
	 * Hook deciding whether handled exceptions are logged with their stack trace.
	 */
	protected boolean logAllError() {
		return true;
	}
	
	protected Collection<String> exceptionSkipPaths() {
		return Collections.emptySet();
	}

	protected void onConfigure(ApplicationContext applicationContext) throws Exception {
	}
	
	protected Collection<String> bodyWriteSkipPaths() {
		return Collections.emptySet();
	}
	
	/**
	 * Hook listing body classes that bypass beforeBodyWrite's own writing; by default none.
	 */
	protected Collection<Class<?>> bodyWriteSkipClasses() {
		return Collections.emptySet();
	}
	
}
