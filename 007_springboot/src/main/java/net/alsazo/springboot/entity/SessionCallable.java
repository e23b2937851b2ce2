/*
 * Callback given a Hibernate Session; it returns a V or throws.
 */
package net.alsazo.springboot.entity;

import org.hibernate.Session;

public interface SessionCallable<V> {

	public V call(Session session) throws Exception;
	
}
