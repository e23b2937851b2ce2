package net.alsazo.springboot.singleton;

import java.util.concurrent.Callable;

/**
 * Interface untuk singleton object handler.<br/>
 * A singleton pattern bean, but it can be dynamic.
 */
public interface SingletonHandler {

	/**
	 * Mengambil singleton object.<br/>
	 * Jika object validation berbeda dari yang diberikan, maka object lama akan dihapus dan membuat yang baru. 
	 * @param name		nama singleton
	 * @param callable	object instance generator
	 * @param validations array objects untuk validasi object
	 * @return Singleton object
	 */
	<T> T getSingleton(String name, Callable<T> callable, Object[] validations);
	
	/**
	 * Mengambil singleton object.<br/>
	 * Jika object validation berbeda dari yang diberikan, maka object lama akan dihapus dan membuat yang baru.<br/>
	 * Action onDestroy akan dijalankan saat object lama dihapus karena tidak sama dengan yang baru. 
	 * @param name		nama singleton
	 * @param callable	object instance generator
	 * @param destroyable instance interface {@link SingletonDestroyable}
	 * @param validations array objects untuk validasi object
	 * @return Singleton object
	 */
	<T> T getSingleton(String name, Callable<T> callable, SingletonDestroyable destroyable, Object[] validations);
	
}
