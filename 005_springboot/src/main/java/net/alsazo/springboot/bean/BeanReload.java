package net.alsazo.springboot.bean;

/**
 * Implemented by beans that can rebuild their state at runtime; a reload is triggered through
 * onReloadBean.
 */
public interface BeanReload {

	/**
	 * Method yang dipanggil ketika reload bean, misal reload setting
	 * @return boolean
	 * @throws Exception pengecualian
	 */
	public boolean onReloadBean() throws Exception;
	
}
