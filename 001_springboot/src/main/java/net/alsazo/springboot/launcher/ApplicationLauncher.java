package net.alsazo.springboot.launcher;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.task.TaskHandler;

import org.springframework.context.ApplicationContext;

/**
 * Launcher settings and callbacks. At least one of taskHandler() or executorService() must be
 * non-null, or the context refresh handler reports an error and calls onClose().
 */
public interface ApplicationLauncher {

	/**
	 * <p>Aplikasi yang sedang berjalan, akan ditutup jika Bean Configure gagal.</p>
	 * @return Closeable
	 */
	Closeable runningApp();
	
	/**
	 * <p>Task Handler.</p>
	 * @return TaskHandler
	 */
	default TaskHandler taskHandler() { return null; }
	
	/**
	 * <p>Executor service.</p>
	 * @return ExecutorService
	 */
	default ExecutorService executorService() { return null; }
	 
	/**
	 * <p>Apakah menggunakan log.</p>
	 * @return True jika menggunakan log
	 */
	default boolean logEnabled() { return true; }
	
	/**
	 * <p>Apakah harus menunggu Bean Configure selesai.<p>
	 * Secara default akan menunggu selesai.<br>
	 * @return True jika harus menunggu selesai
	 */
	default boolean waitBeanConfigure() { return true; }
	
	/**
	 * <p>Inital Bean Configure Types.</p>
	 * <p>Tipe-tipe Bean Configure yang diteruskan ke BeanConfigure.runBeanConfigure.</p>
	 * @return Initial Bean Configure Types (default array kosong)
	 */
	default Class<?>[] initialBeanConfigureTypes() { return new Class[0]; }
	
	/**
	 * <p>Method yang dipanggil saat aplikasi sudah siap.</p>
	 * <p>Secara default tidak melakukan apa-apa</p>
	 * @param applicationContext ApplicationContext
	 */
	default void onReady(ApplicationContext applicationContext) {};
	
	/**
	 * <p>Method yang dipanggil saat aplikasi ditutup karena ada kondisi-kondisi tertentu.</p>
	 * <p>Secara default akan melakukan System.exit(0)</p>
	 * @param applicationContext ApplicationContext
	 */
	default void onClose(ApplicationContext applicationContext) {
		// The default ends the JVM with status 0, even when called after a dependency or Bean
		// Configure failure.
		System.exit(0);
	}

}
