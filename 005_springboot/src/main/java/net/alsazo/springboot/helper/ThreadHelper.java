package net.alsazo.springboot.helper;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import net.alsazo.springboot.future.FutureError;
import net.alsazo.springboot.future.FutureResult;
import net.alsazo.springboot.object.ThreadPoolArgs;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.object.VirtualThreadArgs;

/**
 * Common helper functions for threads
 */
public final class ThreadHelper {

	/**
	 * These handles stay null when the runtime lacks the virtual thread API. Every use below goes
	 * through isVirtualThreadSupported, or through isThreadVirtual's own null check.
	 */
	private static final Method mtdIsThreadVirtual;
	private static final Method mtdVTCreate;
	private static final Method mtdVTStart;
	private static final Method mtdVTUnstarted;
	private static final Method mtdVTFactory;
	private static final Method mtdVTInheritInheritableThreadLocals;
	private static final Method mtdVTUncaughtExceptionHandler;
	private static final Method mtdVTName;
	private static final Method mtdVTPrefixStart;
	private static final Method mtdNewVirtualThreadPerTaskExecutor;
	
	// Virtual thread API is resolved by reflection, so the class still loads on runtimes without it
	static {
		// Everything hinges on Thread.ofVirtual being found. If it is not, every builder handle
		// stays null and isVirtualThreadSupported reports false.
		Method vtCreateMethod = ObjectHelper.safeMethodOf("java.lang.Thread", "ofVirtual");
		Method vtStartMethod = null;
		Method vtUnstartedMethod = null;
		Method vtFactoryMethod = null;
		Method vtInheritInheritableThreadLocalsMethod = null;
		Method vtUncaughtExceptionHandlerMethod = null;
		Method vtNameMethod = null;
		Method vtPrefixStartMethod = null;
		Method newVirtualThreadPerTaskExecutorMethod = null;
		
		if (vtCreateMethod != null) {
			Class<?> clsVT = ObjectHelper.safeClassOf("java.lang.Thread$Builder$OfVirtual");
			if (clsVT != null) {
				vtStartMethod = ObjectHelper.safeMethodOf(clsVT, "start", Runnable.class);
				vtUnstartedMethod = ObjectHelper.safeMethodOf(clsVT, "unstarted", Runnable.class);
				vtFactoryMethod = ObjectHelper.safeMethodOf(clsVT, "factory");
				vtInheritInheritableThreadLocalsMethod = ObjectHelper.safeMethodOf(clsVT, "inheritInheritableThreadLocals", boolean.class);
				vtUncaughtExceptionHandlerMethod = ObjectHelper.safeMethodOf(clsVT, "uncaughtExceptionHandler", Thread.UncaughtExceptionHandler.class);
				vtNameMethod = ObjectHelper.safeMethodOf(clsVT, "name", String.class);
				vtPrefixStartMethod = ObjectHelper.safeMethodOf(clsVT, "name", String.class, long.class);
				// Trial call of ofVirtual. If it yields null, support is switched off even though
				// the builder methods were resolved, because support is judged by mtdVTCreate
				// alone.
				Object objVT = ObjectHelper.safeInvokeMethod(vtCreateMethod, null); 
				if (objVT == null) {
					vtCreateMethod = null;
				}
			} else {
				vtCreateMethod = null;
			}
			// Resolved whenever ofVirtual exists, even if support is switched off above. Callers
			// reach it only after checkVirtualThread.
			newVirtualThreadPerTaskExecutorMethod = ObjectHelper.safeMethodOf("java.util.concurrent.Executors", "newVirtualThreadPerTaskExecutor");
		}
		
		// Looked up on its own, so isThreadVirtual can work independently of builder support.
		mtdIsThreadVirtual = ObjectHelper.safeMethodOf("java.lang.Thread", "isVirtual");
		mtdVTCreate = vtCreateMethod;
		mtdVTStart = vtStartMethod;
		mtdVTUnstarted = vtUnstartedMethod;
		mtdVTFactory = vtFactoryMethod;
		mtdVTInheritInheritableThreadLocals = vtInheritInheritableThreadLocalsMethod;
		mtdVTUncaughtExceptionHandler = vtUncaughtExceptionHandlerMethod;
		mtdVTName = vtNameMethod;
		mtdVTPrefixStart = vtPrefixStartMethod;
		mtdNewVirtualThreadPerTaskExecutor = newVirtualThreadPerTaskExecutorMethod;
	}
	
	private ThreadHelper() { }
	
	private static void checkVirtualThread() {		
		ErrorHelper.throwIf(!isVirtualThreadSupported(), () -> "Virtual Thread not supported");
	}
	
	/**
	 * Each call builds a fresh builder, so settings never leak between threads or factories. The
	 * builder setters change and return the same builder, so their return values are ignored. A
	 * name wins over prefix plus start. A prefix without a start is ignored.
	 */
	private static Object createVirtualThread(VirtualThreadArgs args) {
		checkVirtualThread();
		Object objVT = ObjectHelper.safeInvokeMethod(mtdVTCreate, null);
		ErrorHelper.throwNull(objVT, () -> "Failed to create Virtual Thread");
		if (args != null) {
			if (!StringHelper.isBlank(args.getName())) {
				ObjectHelper.safeInvokeMethod(mtdVTName, objVT, args.getName());
			} else if (!StringHelper.isBlank(args.getPrefix()) && null != args.getStart()) {
				// Counter naming: prefix "worker-" with start 1 names the threads from one factory
				// "worker-1", "worker-2", and so on.
				ObjectHelper.safeInvokeMethod(mtdVTPrefixStart, objVT, args.getPrefix(), args.getStart().longValue());
			}
			if (null != args.getInheritInheritableThreadLocals()) {
				ObjectHelper.safeInvokeMethod(mtdVTInheritInheritableThreadLocals, objVT, args.getInheritInheritableThreadLocals());
			}
			if (null != args.getUncaughtExceptionHandler()) {
				ObjectHelper.safeInvokeMethod(mtdVTUncaughtExceptionHandler, objVT, args.getUncaughtExceptionHandler());
			}
			
		}
		return objVT;
	}
	
	/**
	 * Checks if a thread is virtual
	 * @param thread thread
	 * @return is thread virtual
	 */
	public static boolean isThreadVirtual(final Thread thread) {
		if (mtdIsThreadVirtual != null && thread != null) {
			Object object = ObjectHelper.safeInvokeMethod(mtdIsThreadVirtual, thread);
			// A null result from the call is treated as not virtual.
			return object != null && ((Boolean) object);
		}
		return false;
	}
	
	/**
	 * Checks if virtual thread is supported by the java runtime.
	 * @return is virtual thread supported
	 */
	public static boolean isVirtualThreadSupported() {
		return null != mtdVTCreate;
	}
	
	/**
	 * The task is checked before support, so a null task fails first even on runtimes without
	 * virtual threads.
	 */
	public static Thread startVirtualThread(final Runnable task, final VirtualThreadArgs args) {
		ErrorHelper.throwNull(task, () -> "task required");		
		Object objVT = createVirtualThread(args);	
		return ObjectHelper.invokeMethod(mtdVTStart, objVT, task);
	}
	
	/**
	 * Start a virtual thread
	 * @param task task
	 * @return thread
	 */
	public static Thread startVirtualThread(final Runnable task) {
		return startVirtualThread(task, null);
	}
	
	public static Thread unstartedVirtualThread(final Runnable task, final VirtualThreadArgs args) {
		ErrorHelper.throwNull(task, () -> "task required");		
		Object objVT = createVirtualThread(args);	
		return ObjectHelper.invokeMethod(mtdVTUnstarted, objVT, task);
	}
	
	/**
	 * Create unstarted virtual thread
	 * <p>
	 * To start thread, thread.start()
	 * @param task task
	 * @return thread
	 */
	public static Thread unstartedVirtualThread(final Runnable task) {
		return unstartedVirtualThread(task, null);
	} 
	
	/**
	 * All threads from this factory share one builder, and so share its name counter.
	 */
	public static ThreadFactory newVirtualThreadFactory(final VirtualThreadArgs args) {
		Object objVT = createVirtualThread(args);
		return ObjectHelper.invokeMethod(mtdVTFactory, objVT);
	}
	
	/**
	 * Create a virtual thread factory
	 * <p>
	 * Similar to Executors.defaultThreadFactory() but only works if virtual thread is supported
	 * @return thread factory
	 */
	public static ThreadFactory newVirtualThreadFactory() {
		return newVirtualThreadFactory(null);
	}

	/**
	 * Create thread per task executor
	 * @return executor
	 */
	public static ExecutorService newVirtualThreadPerTaskExecutor() {
		checkVirtualThread();
		// Every call returns a new executor.
		return (ExecutorService) ObjectHelper.safeInvokeMethod(mtdNewVirtualThreadPerTaskExecutor, null);
	}
	
	/**
	 * Create ExecutorService with single virtual thread 
	 * @param disableVirtualThread to disable virtual thread
	 * @return executor service
	 */
	public static ExecutorService newSingleThreadExecutor(final boolean disableVirtualThread) {
		// Falls back to platform threads when virtual threads are disabled or unsupported, so this
		// never throws for lack of support.
		return ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			Executors::newSingleThreadExecutor,  
			() -> Executors.newSingleThreadExecutor(newVirtualThreadFactory())			
		);
	}
	
	/**
	 * Create ExecutorService with single virtual thread 
	 * @return executor service
	 */
	public static ExecutorService newSingleThreadExecutor() {
		return newSingleThreadExecutor(false);
	}
	
	public static ExecutorService newFixedThreadPool(
		final boolean 	disableVirtualThread,
		final Integer 	threads
	) {		
		// A null or zero thread count is rejected before any executor is built.
		ErrorHelper.throwIf(
			Objects.isNull(threads) || (threads.intValue() < 1), 
			() -> StringHelper.format("Invalid threads value: {}", threads)
		);		
		return ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			() -> Executors.newFixedThreadPool(threads.intValue()),  
			() -> Executors.newFixedThreadPool(threads.intValue(), newVirtualThreadFactory())			
		);
	}
	
	/**
	 * Create fixed thread pool
	 * @param threads number of threads
	 * @return executor service
	 */
	public static ExecutorService newFixedThreadPool(final Integer threads) {
		return newFixedThreadPool(false, threads);
	}
	
	public static ExecutorService newCachedThreadPool(
		final boolean disableVirtualThread
	) {
		return ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			Executors::newCachedThreadPool,  
			() -> Executors.newCachedThreadPool(newVirtualThreadFactory())			
		);
	}
		
	/**
	 * Create thread pool with dynamic sized. Number of threads will be created based of tasks and unused thread will be removed
	 * @return executor service
	 */
	public static ExecutorService newCachedThreadPool() {
		return newCachedThreadPool(false);
	}
	
	public static ScheduledExecutorService newScheduledThreadPool(
		final boolean disableVirtualThread,
		final Integer corePoolSize
	) {
		ErrorHelper.throwIf(
			Objects.isNull(corePoolSize) || (corePoolSize.intValue() < 1), 
			() -> StringHelper.format("Invalid corePoolSize value: {}", corePoolSize)
		);		
		return ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			() -> Executors.newScheduledThreadPool(corePoolSize.intValue()),  
			() -> Executors.newScheduledThreadPool(corePoolSize.intValue(), newVirtualThreadFactory())			
		);
	}
	
	/**
	 * Create scheduled thread pool
	 * @param corePoolSize core pool size
	 * @return scheduled executor service
	 */
	public static ScheduledExecutorService newScheduledThreadPool(final Integer corePoolSize) {
		return newScheduledThreadPool(false, corePoolSize);
	}
	
	public static ScheduledExecutorService newScheduledSingleThreadExecutor(
		final boolean disableVirtualThread
	) {
		return ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			Executors::newSingleThreadScheduledExecutor,  
			() -> Executors.newSingleThreadScheduledExecutor(newVirtualThreadFactory())			
		);
	}
	
	/**
	 * Create single thread scheduled executor
	 * @return scheduled executor service
	 */
	public static ScheduledExecutorService newScheduledSingleThreadExecutor() {
		return newScheduledSingleThreadExecutor(false);
	}
	
	public static ThreadPoolExecutor newThreadPoolExecutor(
		final boolean 			disableVirtualThread, 
		final ThreadPoolArgs 	threadPoolArgs
	) {
		// A null argument object is replaced by a default one, whose corePoolSize must still pass
		// the check below.
		ThreadPoolArgs args = ObjectHelper.useOrDefault(threadPoolArgs, ThreadPoolArgs::new);		
		ErrorHelper.throwIf(
			Objects.isNull(args.getCorePoolSize()) || (args.getCorePoolSize().intValue() < 1), 
			() -> StringHelper.format("Invalid corePoolSize value: {}", args.getCorePoolSize())
		);				
		// A missing maxPoolSize means a fixed-size pool. For example, core 4 with max null runs 4
		// threads, while core 4 with max 2 is rejected.
		Integer maxPoolSize = ObjectHelper.useOrDefault(args.getMaxPoolSize(), args.getCorePoolSize());
		ErrorHelper.throwIf(
			(maxPoolSize.intValue() < 1) || (maxPoolSize.intValue() < args.getCorePoolSize().intValue()), 
			() -> StringHelper.format("Invalid maxPoolSize value: {}", maxPoolSize)
		);		
		// A null or negative keep-alive becomes 0 seconds.
		TimeValue keepAliveTime = ObjectHelper.callOrElse(
			TimeValue.isGreaterOrEqualZero(args.getKeepAliveTime()), 
			args::getKeepAliveTime,
			() -> TimeValue.ofSeconds(0L)
		);	
		// The default AbortPolicy throws RejectedExecutionException when the queue and the pool
		// are both full.
		RejectedExecutionHandler rejectedExecutionHandler = ObjectHelper.useOrDefault(
			args.getRejectedExecutionHandler(), 
			ThreadPoolExecutor.AbortPolicy::new
		);
		// virtualThreadArgs only take effect when virtual threads are actually used.
		ThreadFactory threadFactory = ObjectHelper.callOrElse(
			disableVirtualThread || !isVirtualThreadSupported(), 
			Executors::defaultThreadFactory, 
			() -> newVirtualThreadFactory(args.getVirtualThreadArgs())	
		);	
		// A positive capacity gives a bounded queue, and threads above core are added only once it
		// is full. A null, zero or negative capacity gives a SynchronousQueue, which hands tasks
		// straight to threads, so a task arriving while maxPoolSize threads are all busy is
		// rejected.
		BlockingQueue<Runnable> blockingQueue = ObjectHelper.callOrElse(
			(args.getQueueCapacity() != null) && (args.getQueueCapacity().intValue() > 0), 
			() -> new LinkedBlockingQueue<>(args.getQueueCapacity().intValue()), 
			SynchronousQueue::new
		);		
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
			args.getCorePoolSize().intValue(), 
			maxPoolSize.intValue(), 
			keepAliveTime.getValue().longValue(), 
			keepAliveTime.getUnit(), 
			blockingQueue, 
			threadFactory, 
			rejectedExecutionHandler
		);	
		// The setting is applied only when explicitly given. Passing true while keep-alive
		// resolved to 0 makes ThreadPoolExecutor throw IllegalArgumentException.
		ObjectHelper.runIf(
			args.getAllowCoreThreadTimeOut() != null, 
			() -> executor.allowCoreThreadTimeOut(args.getAllowCoreThreadTimeOut())
		);	
		// Runs after the executor is fully configured, so the prestarted threads use the chosen
		// factory.
		ObjectHelper.runIf(Boolean.TRUE.equals(args.getPrestartAllCoreThreads()), executor::prestartAllCoreThreads);
		return executor;
	}
	
	/**
	 * Create thread pool executor
	 * @param threadPoolArgs thread pool arguments
	 * @return ThreadPoolExecutor
	 */
	public static ThreadPoolExecutor newThreadPoolExecutor(final ThreadPoolArgs threadPoolArgs) {
		return newThreadPoolExecutor(false, threadPoolArgs);
	}
	
	/**
	 * Get result from Future
	 * <p>This operation is blocking
	 * @param <T> result type
	 * @param future future
	 * @param timeout timeout
	 * @return result
	 * @throws Exception can throw exception
	 */
	public static <T> T get(final Future<T> future, final TimeValue timeout) throws Exception {
		if (future == null) {
			throw new Exception("future required");
		}
		// A null, zero or negative timeout waits without limit.
		if (TimeValue.isGreaterThanZero(timeout)) {
			return future.get(timeout.getValue().longValue(), timeout.getUnit());
		} else {
			return future.get();
		}
	}
	
	/**
	 * Get result from Future
	 * <p>This operation is blocking
	 * @param <T> result type
	 * @param future future
	 * @return result
	 * @throws Exception can throw exception
	 */
	public static <T> T get(final Future<T> future) throws Exception {
		return get(future, null);
	}
	
	/**
	 * Get result from Future
	 * <p>This operation is blocking, the result is passed to the callback
	 * @param <T> result type
	 * @param future future
	 * @param timeout timeout
	 * @param result callback to be executed after get result
	 * @param error callback to be executed if error occurs (timeout or exception)
	 */
	public static <T> void get(
		final Future<T> 	future, 
		final TimeValue		timeout, 
		final FutureResult<T>		result, 
		final FutureError	error
	) {
		// An exception thrown by result.onResult is also passed to error. A null result callback
		// therefore reaches error as a NullPointerException.
		try {
			T value = get(future, timeout);
			result.onResult(value);
		} catch (Exception e) {
			error.onError(e);
		}
	}
	
	/**
	 * Get result from Future
	 * <p>This operation is blocking
	 * @param <T> result type
	 * @param future future
	 * @param timeout timeout
	 * @return result
	 */
	public static <T> T getOrThrow(final Future<T> future, final TimeValue timeout) {
		try {
			return get(future, timeout);
		} catch (Exception e) {
			// The checked exceptions from get are rethrown unchecked through ErrorHelper.
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Get result from Future
	 * <p>This operation is blocking
	 * @param <T> result type
	 * @param future future
	 * @return result
	 */
	public static <T> T getOrThrow(final Future<T> future) {
		return getOrThrow(future, null);
	}
	
	public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
		// Uses a new virtual-thread-per-task executor per call when supported, otherwise the
		// default CompletableFuture executor.
		return ObjectHelper.callOrElse(isVirtualThreadSupported(), 
									   () -> CompletableFuture.supplyAsync(supplier, newVirtualThreadPerTaskExecutor()), 
									   () -> CompletableFuture.supplyAsync(supplier)
			   );
	}
	
	public static CompletableFuture<Void> runAsync(Runnable runnable) {
		return ObjectHelper.callOrElse(isVirtualThreadSupported(), 
				   					   () -> CompletableFuture.runAsync(runnable, newVirtualThreadPerTaskExecutor()), 
				   					   () -> CompletableFuture.runAsync(runnable)
		   );
	}
	
}
