package net.alsazo.springboot.init;

import org.springframework.context.ApplicationContext;

/**
 * Inteface untuk melakukan inisialisasi saat aplikasi mulai dijalankan
 * 
 *
 */
public interface InitHandler {
	
	/**
	 * Inisialisasi objek mapper
	 * 
	 * @param context Spring {@link org.springframework.context.ApplicationContext}
	 * @throws Exception
	 */
	public void initMapper(ApplicationContext context) throws Exception;
	
	/**
	 * Inisialisasi servlet
	 */
	public void initServlet();
	
	/**
	 * Inisialisasi Validation
	 */
	public void initValidation();
	
	/**
	 * Interface untuk mendapatkan endpoint 
	 * <p>Untuk menghindari lambat saat pertama kali aplikasi dimulai,
	 * khusunya untuk servlet container dimana method servlet tidak akan di inisialsasi
	 * secara automatic saat start up
	 * <br>Cara ini dilakukan dengan cara memanggil endpoint dimana aplikasi akan
	 * memanggil servlet method
	 *
	 */
	public interface Endpoint {
		
		/**
		 * Mendapatkan endpoint url untuk diakses otomatis
		 * @return Endpoint url, null atau empty jika tidak digunakan
		 */
		String getUrl();		
		
	}
	
}
