package net.alsazo.springboot.mail;

/**
 * Sends a MailObject. The boolean overload chooses between the caller's thread and a background
 * task.
 */
public interface MailHandler {

	/**
	 * Send mail
	 * 
	 * @param mail mail object
	 * @param asynchronous send asynchronously
	 * @throws Exception error process
	 */
	void send(MailObject mail, boolean asynchronous) throws Exception;
	
	/**
	 * Send mail
	 * 
	 * @param mail mail object
	 * @throws Exception error process
	 */
	void send(MailObject mail) throws Exception;
	
}
