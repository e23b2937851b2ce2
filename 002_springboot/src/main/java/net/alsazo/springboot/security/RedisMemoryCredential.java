package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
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

/**
 * Redis-backed credential store. Settings and users go into a configuration object that
 * RedisMemoryCredential0 works on.
 */
public class RedisMemoryCredential implements SecurityCredential, InitMapper, InitializingBean, BeanReload, BeanConfigure  {
	
	private final RedisMemoryCredential0.Configuration configuration = new RedisMemoryCredential0.Configuration();
	
	private boolean configured = false;
	
	private BinarySerializer binarySerializer;
	
	private String credentialFile;
	private Collection<SecurityUser> users;
	private String passwordType;
	private RedisParam<String, byte[]> redisParam;
	private TimeValue expiry;
	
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
		// A missing RedisParam is created and given defaults, but a redis template is still
		// required. Without one, startup fails here.
		redisParam = ObjectHelper.useOrDefault(this.redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(
			redisParam.getRedisTemplate(), 
			() -> "redisParam.redisTemplate required" 
		);
		binarySerializer = ObjectHelper.useOrDefault(
			binarySerializer, 
			FrameworkHelper::defaultBinarySerializer
		);
		users = ObjectHelper.useOrDefault(this.users, LinkedHashSet::new);
		credentialFile = ObjectHelper.useOrDefault(this.credentialFile, "").trim();
		// Defaulted here because onReloadBean calls trim on passwordType with no null check.
		passwordType = ObjectHelper.useOrDefault(this.passwordType, "");
		
		// A missing or non-positive expiry becomes 30 minutes.
		expiry = ObjectHelper.useOrElse(
			TimeValue.isGreaterThanZero(expiry), 
			expiry,
			() -> TimeValue.of(TimeUnit.MINUTES, 30L)
		);
		
		this.configuration.binarySerializer = binarySerializer;
		this.configuration.redisTemplate = redisParam.getRedisTemplate();
	}

	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}

	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// The key prefix needs the application context, so it is set here, before the first
		// reload, rather than in afterPropertiesSet.
		this.configuration.redisPrefix = FrameworkHelper.createStorageKeyPrefix(this.redisParam, applicationContext);
		onReloadBean();
		this.configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() { 
		return this.configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// If a reload is already in progress, this call returns false.
		if (!RedisMemoryCredential0.lock(this.configuration)) {
			return false;
		}
		try {
			List<SecurityUser> userList;
			// File values override the setter values key by key. Absent keys keep the setter
			// values.
			if (!credentialFile.isEmpty()) {
				DataMapper mapper = FrameworkHelper.defaultDataMapper();
				JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
				userList = ObjectHelper.callOrElse(
					node.has("users"),
					() -> (List<SecurityUser>)mapper.copy(node.get("users"), SecurityUserList.TypeRef),
					() -> new ArrayList<>(users)
				);
				this.configuration.expiry = ObjectHelper.callOrElse(node.has("expiry"), () -> (TimeValue)mapper.copy(node.get("expiry"), TimeValue.class), () -> expiry);
				this.configuration.passwordType = ObjectHelper.callOrElse(node.has("passwordType"), () -> node.get("passwordType").asText(), () -> passwordType);
			}
			else {
				userList = new ArrayList<>(users);
				this.configuration.expiry = this.expiry;
				this.configuration.passwordType = this.passwordType;
			}
			// Lower-cased so that type names compare regardless of case.
			this.configuration.passwordType = this.configuration.passwordType.trim().toLowerCase();
			if (!TimeValue.isGreaterThanZero(this.configuration.expiry)) {
				this.configuration.expiry = TimeValue.of(TimeUnit.MINUTES, 30L);
			}
			RedisMemoryCredential0.setUsers(this.configuration, userList);
		} finally {
			// Released in finally so that a failed load does not block later reloads.
			RedisMemoryCredential0.unlock(this.configuration);
		}
		return true;
	}

	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		// Each entry point fails until onConfigureBean has loaded the users.
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.isValidCredential(this.configuration, parameter);
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.registerUser(this.configuration, parameter);
	}

	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		RedisMemoryCredential0.invalidate(this.configuration, parameter);
	}

	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.getSecurityUser(this.configuration, parameter);
	}

}
