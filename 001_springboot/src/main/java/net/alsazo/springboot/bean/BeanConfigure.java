package net.alsazo.springboot.bean;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * Interface yang digunakan sebagai template untuk proses bean inisialisasi.
 * Dengan menggunakan interface ini, maka proses inisialisasi bean kustom akan mengikuti alur
 * dari bean bawaan dari framework Alsazo ini.
 *
 */
public interface BeanConfigure<T> {

	/**
	 * Proses inisialisasi bean.
	 * @param applicationContext {@link ApplicationContext}
	 * @return {@link Callable}
	 */
	Callable<T> onConfigureBean(ApplicationContext applicationContext);
	
	/**
	 * Apakah bean sudah dikonfigurasi.
	 * Return true jika bean telah diinisialisasi, return false jika bean belum diinsialisasi.
	 * Default: true.
	 * Unutk bean yang membutuhkan inisialisasi, method ini harus diimplementasikan agar 
	 * mereturn false hingga bean sudah diinisialisasi. Hal ini untuk memastikan bahwa semua bean (yang membutuhkan inisialisasi)
	 * telah ter-inisialisasi, sebelum bean tersebut digunakan.
	 * @return boolean
	 */
	default boolean isBeanConfigured() {
		return true;
	}
	
	/**
	 * Cek apakah bean sudah dikonfigurasi.
	 * @param bean {@link BeanConfigure}
	 */
	static <T> void checkBeanConfigure(BeanConfigure<T> bean) {
		Assert.notNull(bean, "bean is required");
		if (!bean.isBeanConfigured()) {
			throw ErrorHelper.exception(bean.getClass().getName() + " not configured; call method configureBean() before using it");
		}
	}
	
	/**
	 * Inisialisasi bean.
	 * <p>
	 * Method ini dipakai, misalnya, untuk inisialisasi bean yang harus dilakukan sebelum bean lain diinisialsasi.
	 * </p> 
	 * @param waitAllBeanConfigured boolean
	 * @param taskHandler {@link TaskHandler}
	 * @param applicationContext {@link ApplicationContext}
	 * @param onError {@link Runnable}
	 * @param types {@link BeanConfigure} class
	 * @throws Exception Error
	 */
	static void runBeanConfigure(
		boolean waitAllBeanConfigured,
		TaskHandler taskHandler,
		ApplicationContext applicationContext, Runnable onError, 
		Class<?>... types
	) throws Exception {
		// Beans named in types are configured here first, one by one on the calling thread and in
		// the given order. This set lets the later pass skip them so none is configured twice.
		Set<BeanConfigure> beans = new HashSet<>();
		// With null types nothing runs up front, and every BeanConfigure in the context is handled
		// by the later pass.
		if (types != null) {
			try {
				for (Class<?> type : types) {
					// The first failing type stops the loop. Types after it are not configured,
					// and the later pass never runs.
					BeanConfigure bean = BeanConfigure0.configure(applicationContext, type);
					beans.add(bean);
				}
			} catch (Exception e) {
				// onError runs before the exception is rethrown, so the caller sees both.
				if (onError != null) {
					onError.run();
				}
				throw e;
			}
		}
		// wait blocks until every remaining bean has finished. nowait returns as soon as the tasks
		// are handed over.
		if (waitAllBeanConfigured) {
			BeanConfigure0.wait(taskHandler, applicationContext, beans, onError);
		} else {
			BeanConfigure0.nowait(taskHandler, applicationContext, beans, onError);
		}
	}

	/**
	 * Inisialisasi bean.
	 * <p>
	 * Method ini dipakai, misalnya, untuk inisialisasi bean yang harus dilakukan sebelum bean lain diinisialsasi.
	 * </p> 
	 * @param waitAllBeanConfigured boolean
	 * @param executorService {@link ExecutorService}
	 * @param applicationContext {@link ApplicationContext}
	 * @param onError {@link Runnable}
	 * @param types {@link BeanConfigure} class
	 * @throws Exception Error
	 */
	static void runBeanConfigure(
		boolean waitAllBeanConfigured,
		ExecutorService executorService,
		ApplicationContext applicationContext, Runnable onError, 
		Class<?>... types
	) throws Exception {
		// Same flow as the TaskHandler overload. Only the runner for the remaining beans differs.
		Set<BeanConfigure> beans = new HashSet<>();
		if (types != null) {
			try {
				for (Class<?> type : types) {
					BeanConfigure bean = BeanConfigure0.configure(applicationContext, type);
					beans.add(bean);
				}
			} catch (Exception e) {
				if (onError != null) {
					onError.run();
				}
				throw e;
			}
		}
		if (waitAllBeanConfigured) {
			BeanConfigure0.wait(executorService, applicationContext, beans, onError);
		} else {
			BeanConfigure0.nowait(executorService, applicationContext, beans, onError);
		}
	}

	
}
