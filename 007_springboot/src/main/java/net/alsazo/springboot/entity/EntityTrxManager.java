/*
 * Looks up TrxManagerInfo wrappers by Spring bean name, by transaction manager instance or as the
 * default, and lists them all.
 */
package net.alsazo.springboot.entity;

import java.util.Collection;

import org.springframework.transaction.PlatformTransactionManager;

public interface EntityTrxManager {

	public TrxManagerInfo getTrxManagerInfo(String name);
	
	public TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager);
	
	public TrxManagerInfo getDefaultTrxManagerInfo();
	
	public Collection<TrxManagerInfo> getTrxManagerInfos();
	
}
