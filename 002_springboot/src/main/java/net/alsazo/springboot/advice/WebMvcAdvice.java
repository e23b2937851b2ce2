/*
 * Base class for Spring MVC advice that sends controller return values and uncaught throwables
 * through WebMvcHelper and Result. onConfigureBean must run first. It fills the data mapper and
 * path matcher if they are null, reloads the three skip sets from the overridable hooks, calls
 * onConfigure, and then marks the bean configured. After that, beforeBodyWrite writes every body
 * itself unless its path or exact class is listed to skip. handleAllException turns any throwable
 * into a Result unless its path is listed, in which case the throwable is rethrown.
 */
package net.alsazo.springboot.advice;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.apache.commons.io.IOUtils;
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

@Slf4j
public abstract class WebMvcAdvice implements ResponseBodyAdvice<Object>, BeanConfigure {

	/**
	 * Set to true only at the end of onConfigureBean, after every hook has run.
	 */
	private boolean configured = false;
	
	/**
	 * These initializers call overridable methods during construction, before subclass fields are
	 * assigned; onConfigureBean replaces a null result with the framework default.
	 */
	private DataMapper dataMapper = dataMapper();
	private PathMatcher pathMatcher = pathMatcher();
	
	private StringSet handleAllExceptionSkipPaths = new StringSet();
	private StringSet beforeBodyWriteSkipPaths = new StringSet();
	private Set<Class<?>> beforeBodyWriteSkipClasses = new LinkedHashSet<>();
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {		
		this.dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		this.pathMatcher = ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		
		// Each set is cleared before it is refilled, so configuring again reloads the hooks
		// instead of accumulating entries; a null collection from a hook leaves the set empty.
		this.handleAllExceptionSkipPaths.clear();
		final Collection<String> exceptionSkipPaths = exceptionSkipPaths();
		ObjectHelper.runIf(null != exceptionSkipPaths, () -> handleAllExceptionSkipPaths.addAll(exceptionSkipPaths));
		
		this.beforeBodyWriteSkipPaths.clear();
		final Collection<String> bodyWriteSkipPaths = bodyWriteSkipPaths();
		ObjectHelper.runIf(null != bodyWriteSkipPaths, () -> beforeBodyWriteSkipPaths.addAll(bodyWriteSkipPaths));
		
		this.beforeBodyWriteSkipClasses.clear();
		final Collection<Class<?>> bodyWriteSkipClasses = bodyWriteSkipClasses();
		ObjectHelper.runIf(null != bodyWriteSkipClasses, () -> beforeBodyWriteSkipClasses.addAll(bodyWriteSkipClasses));
		
		// onConfigure runs after the sets are loaded, so a subclass sees them filled, and before
		// configured becomes true.
		onConfigure(applicationContext);
		
		this.configured = true;
	}
	
	/*
	 * Methods ResponseBodyAdvice
	 */
	
	/**
	 * Default = true.
	 * 
	 */
	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// Applies the advice to every controller return type and every converter.
		return true;
	}
	
	/**
	 * Redirect body response ke @see {@link WebMvcHelper#sendResponse}.
	 * 
	 */
	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
		BeanConfigure.checkBeanConfigure(this);
		
		// The casts assume a servlet-based request and response.
		final HttpServletRequest servletRequest = ((ServletServerHttpRequest)request).getServletRequest();
		final HttpServletResponse servletResponse = ((ServletServerHttpResponse)response).getServletResponse();
		
		final String path = servletRequest.getServletPath();
		// Class matching uses Set.contains, so only the exact runtime class counts, not its
		// subclasses.
		final boolean skip = isSkipPath(beforeBodyWriteSkipPaths, path)
			|| (body != null && beforeBodyWriteSkipClasses.contains(body.getClass()));
		if (skip) {
			// A skipped String is written raw as UTF-8 and null is returned so no converter writes
			// it again; any other skipped body is returned unchanged for normal conversion.
			return ObjectHelper.callOrElse(
				!ObjectHelper.isInstance(String.class, body), 
				() -> body, 
				() -> {
					IOUtils.write((String)body, servletResponse.getOutputStream(), StandardCharsets.UTF_8);
					return null;
				}
			);
		}
		
		final boolean isWritable = WebMvcHelper.isBodyWritable(servletRequest);
		// All other bodies, including null, are written here by WebMvcHelper, and returning null
		// leaves Spring nothing more to write.
		WebMvcHelper.sendResponse(servletRequest, servletResponse, dataMapper, !isWritable, body);
		return null;
	}
	
	/*
	 * Methods
	 */
	
	/**
	 * Handle all throwable.
	 * 
	 * @param request
	 * @param throwable
	 * @return
	 */
	@ExceptionHandler
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	protected Result handleAllException(HttpServletRequest request, Throwable throwable) {
		final String path = request.getServletPath();
		final boolean skip = isSkipPath(handleAllExceptionSkipPaths, path);
		// On a skipped path the original throwable propagates unchanged to other handlers or the
		// container.
		if (skip) {
			throw rethrow(throwable);
		}
		return ObjectHelper.callIf(!skip, () -> {
			ObjectHelper.runIf(logAllError(), () -> log.error("WebMvcAdvice", throwable));
			// Any throwable becomes a Result through ResultRuntimeException, stamped with the
			// request's result time; @ResponseStatus sends it with HTTP 200.
			final Result result = ResultRuntimeException.of(throwable).getResult();
			final String time = WebMvcHelper.getResultTime(request);
			return result.setTime(time);
		});
	}
	
	/*
	 * Methods protected
	 */
	
	/**
	 * Apakah path yang di minta dilewati (tidak menggunakan default handle exception/before body write).
	 * 
	 * @param skipPaths
	 * @param path
	 * @return
	 */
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
		// The cast to T is erased, so checked throwables escape without being declared. The method
		// never returns normally; its RuntimeException return type only lets callers write throw
		// rethrow(...).
		throw (T) throwable;
	}
	
	/**
	 * {@link DataMapper}
	 * 
	 * @return
	 */
	protected DataMapper dataMapper() {
		return FrameworkHelper.defaultDataMapper();
	}
	
	/**
	 * {@link PathMatcher}
	 * 
	 * @return
	 */
	protected PathMatcher pathMatcher() {
		return FrameworkHelper.defaultPathMatcher();
	}
	
	/**
	 * Apakah semua error di log.
	 * 
	 * @return
	 */
	protected boolean logAllError() {
		// Override to return false to stop handleAllException from logging.
		return true;
	}
	
	/**
	 * Path ant pattern tidak untuk di handling oleh {@link #handleAllException}.
	 * 
	 * @return
	 */
	protected Collection<String> exceptionSkipPaths(){
		// Read only in onConfigureBean; null and an empty collection both mean that no path is
		// skipped.
		return Collections.emptySet();
	}
	
	/**
	 * Konfigurasi advice.
	 * 
	 * Dipanggil di akhir konfigurasi advice.
	 * 
	 * @param applicationContext
	 * @throws Exception
	 */
	protected void onConfigure(ApplicationContext applicationContext) throws Exception {}
	
	/**
	 * Path ant pattern yang tidak untuk di handling oleh {@link #beforeBodyWrite}.
	 * 
	 * @return
	 */
	protected Collection<String> bodyWriteSkipPaths(){
		// Read only in onConfigureBean; a matching path makes beforeBodyWrite hand the body back
		// instead of writing it.
		return Collections.emptySet();
	}
	
	/**
	 * Data class yang tidak untuk di handling oleh {@link #beforeBodyWrite}.
	 * 
	 * @return
	 */
	protected Collection<Class<?>> bodyWriteSkipClasses(){
		// Compared by exact class in beforeBodyWrite; read only in onConfigureBean.
		return Collections.emptySet();
	}
	
}
