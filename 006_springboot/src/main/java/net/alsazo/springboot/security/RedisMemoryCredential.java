/*
 * Acts as a credential source whose user list, password type and expiry come either from setters
 * or from an optional JSON credential file, and which forwards each credential check,
 * registration, lookup and invalidation to RedisMemoryCredential0 along with a shared
 * configuration object. The calls must run in order: afterPropertiesSet fills defaults and
 * requires a Redis template, then the Callable from onConfigureBean sets the serializer and key
 * prefix, loads users through onReloadBean and marks the bean configured. After that, each public
 * credential method first calls BeanConfigure.checkBeanConfigure. onReloadBean can run again later
 * and changes configuration only while it holds RedisMemoryCredential0's lock.
 */
package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class RedisMemoryCredential implements SecurityCredential, InitMapper, InitializingBean, BeanReload, BeanConfigure<RedisMemoryCredential> {

	/**
	 * Holds the values the RedisMemoryCredential0 calls actually use; the setters only fill the
	 * raw fields below, which are copied in here by afterPropertiesSet, the configure callable and
	 * onReloadBean.
	 */
	private final RedisMemoryCredential0.Configuration configuration = new RedisMemoryCredential0.Configuration();	
	/**
	 * Becomes true only at the end of the configure callable, after the first reload has finished
	 * without an exception.
	 */
	private boolean configured = false;
	
	private BinarySerializer 			binarySerializer;
	private String 						credentialFile;
	private Collection<SecurityUser> 	users;
	private String 						passwordType;
	private RedisParam<String, byte[]> 	redisParam;
	private TimeValue 					expiry;
	
	public RedisMemoryCredential setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public RedisMemoryCredential setCredentialFile(String credentialFile) {
		this.credentialFile = credentialFile;
		return this;
	}
	
	public RedisMemoryCredential setUsers(Collection<SecurityUser> users) {
		this.users = users;
		return this;
	}
	
	public RedisMemoryCredential setPasswordType(String passwordType) {
		this.passwordType = passwordType;
		return this;
	}

	public RedisMemoryCredential setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}

	public RedisMemoryCredential setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		// The template is checked only after prepareDefault, so a RedisParam built with no
		// template can still pass if that call supplies one.
		redisParam.prepareDefault(); 
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		
		users = ObjectHelper.useOrDefault(users, () -> new LinkedHashSet<SecurityUser>());
		// Trimming makes a blank path count as empty, so onReloadBean then uses the setter values
		// and reads no file.
		credentialFile = ObjectHelper.useOrDefault(credentialFile, "").trim();
		passwordType = ObjectHelper.useOrDefault(passwordType, "");
		// A null, zero or negative expiry becomes 30 minutes.
		expiry = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(expiry), expiry, () -> TimeValue.of(TimeUnit.MINUTES, 30L));
		
		configuration.binarySerializer 	= binarySerializer;
		configuration.redisTemplate 	= redisParam.getRedisTemplate();
	}
	
	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}

	@Override
	public Callable<RedisMemoryCredential> onConfigureBean(ApplicationContext applicationContext) {
		final RedisMemoryCredential self = this;
		return () -> {
			// The default serializer is applied when the callable runs, and it is copied into
			// configuration again because afterPropertiesSet may already have copied a null.
			this.binarySerializer = ObjectHelper.useOrDefault(this.binarySerializer, () -> FrameworkHelper.defaultBinarySerializer());
			this.configuration.binarySerializer = this.binarySerializer;
			
			this.configuration.redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			// The reload runs before configured is set, so if loading throws, the bean stays
			// unconfigured and checkBeanConfigure keeps blocking the public methods.
			this.onReloadBean();
			this.configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// If the lock cannot be taken, nothing is reloaded and false is returned.
		if (!RedisMemoryCredential0.lock(configuration)) {
			return false;
		}
		try {
			List<SecurityUser> usersEi;
			if (!credentialFile.isEmpty()) {
				DataMapper mapper  = FrameworkHelper.defaultDataMapper();
				JsonNode 	node   = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
				// Each key in the file overrides its setter value, and a missing key falls back to
				// it; for example, a file with only "users" keeps the setter's expiry and
				// passwordType.
				usersEi	= ObjectHelper.callOrElse(node.has("users"), () -> {
					return (List<SecurityUser>) mapper.copy(node.get("users"), SecurityUserList.TypeRef);
				}, () -> new ArrayList<SecurityUser>(users));
				configuration.expiry = ObjectHelper.callOrElse(node.has("expiry"), () -> {
					return (TimeValue) mapper.copy(node.get("expiry"), TimeValue.class);
				}, () -> expiry);
				configuration.passwordType = ObjectHelper.callOrElse(node.has("passwordType"), () -> {
					return node.get("passwordType").asText();
				}, () -> passwordType);
			} else {
				usersEi	= new ArrayList<SecurityUser>(users);
				configuration.expiry = expiry;
				configuration.passwordType = passwordType;
			}
			// Both branches are normalised the same way, so " Plain " becomes "plain".
			configuration.passwordType = 
				configuration.passwordType.trim().toLowerCase();
			// A file can supply a zero or negative expiry, so the same 30-minute fallback is
			// applied here.
			if (!TimeValue.isGreaterThanZero(configuration.expiry)) {
				configuration.expiry = TimeValue.of(TimeUnit.MINUTES, 30L);
			}
			RedisMemoryCredential0.setUsers(configuration, usersEi); 			
		} finally {
			// Unlocking in finally releases the lock even when reading the file or mapping users
			// fails.
			RedisMemoryCredential0.unlock(configuration);	
		}
		return true;
	}

	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.isValidCredential(configuration, parameter);
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.registerUser(configuration, parameter);
	}
	
	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		RedisMemoryCredential0.invalidate(configuration, parameter);
	}
	
	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.getSecurityUser(configuration, parameter);
	}
}
