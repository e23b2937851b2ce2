/*
 * Same callback shape as SessionCallable, but given a StatelessSession.
 */
package net.alsazo.springboot.entity;

import org.hibernate.StatelessSession;

public interface StatelessSessionCallable<V> {

	public V call(StatelessSession session) throws Exception;
	
}
