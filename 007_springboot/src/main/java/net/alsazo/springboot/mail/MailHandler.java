/*
 * Declares how a MailObject is sent, with a flag that chooses whether delivery runs
 * asynchronously.
 */
package net.alsazo.springboot.mail;

import net.alsazo.springboot.exception.CommonException;

public interface MailHandler {
	
	void send(MailObject mailObject, boolean asynchronous) throws CommonException;
	
	void send(MailObject mailObject) throws CommonException;
  
}
