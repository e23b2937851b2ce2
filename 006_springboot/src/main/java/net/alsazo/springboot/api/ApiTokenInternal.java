/*
 * Internal settings: whether processors use API tokens, and their storage index.
 */
package net.alsazo.springboot.api;

interface ApiTokenInternal {
	
	boolean isUseApiTokenInProcessor();
	
	Integer getApiTokenStorageIndex();
	
}
