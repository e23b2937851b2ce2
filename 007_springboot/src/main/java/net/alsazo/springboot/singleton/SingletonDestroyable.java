package net.alsazo.springboot.singleton;

/**
 * Interface untuk mengimplementasi aksi saat object singleton dihapus.<br/>
 * @see net.alsazo.springboot.singleton.SingletonHandler 
 */
public interface SingletonDestroyable {

	/**
	 * Aksi yang akan dilakukan saat object singleton dihapus.
	 
	 * @param object
	 */
	void onDestroy(Object object);
	
}
