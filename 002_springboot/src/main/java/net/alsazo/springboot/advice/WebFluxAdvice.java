package net.alsazo.springboot.advice;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
public abstract class WebFluxAdvice implements BeanConfigure {

	private PathMatcher pathMatcher = pathMatcher();
	private StringSet handleAllExceptionSkipPaths = new StringSet();
	
	/**
	 * Konfigurasi advice.
	 */
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		this.pathMatcher = ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		this.handleAllExceptionSkipPaths.clear();
		
		final Collection<String> exceptionSkipPaths = exceptionSkipPaths();
		ObjectHelper.runIf(null != exceptionSkipPaths, () -> handleAllExceptionSkipPaths.addAll(exceptionSkipPaths));
		
		onConfigure(applicationContext);
	}
	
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
	protected Result handleAllException(ServerHttpRequest request, Throwable throwable) {
		final String path = request.getPath().pathWithinApplication().value();
		final boolean skip = isSkipPath(handleAllExceptionSkipPaths, path);
		if (skip) {
			throw rethrow(throwable);
		}
		return ObjectHelper.callIf(!skip, () -> {
			ObjectHelper.runIf(logAllError(), () -> log.error("WebFluxAdvice", throwable));
			return ResultRuntimeException.of(throwable).getResult();
		});
	}
	
	/**
	 * Apakah path yang di minta dilewati (tidak menggunakan default handle exception).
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
		throw (T) throwable;
	}
	
	/*
	 * Methods protected
	 */
	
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
		return true;
	}
	
	/**
	 * Path ant pattern tidak untuk di handling oleh {@link #handleAllException}.
	 * 
	 * @return
	 */
	protected Collection<String> exceptionSkipPaths(){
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
	
}
