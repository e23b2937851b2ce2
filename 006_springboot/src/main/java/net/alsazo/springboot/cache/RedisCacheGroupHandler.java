/*
 * Routes cache calls by group name to one RedisCacheHandler per configured group.
 * afterPropertiesSet validates the group list and builds each handler on the shared Redis
 * template, with a key prefix made of the base prefix plus the group name. onConfigureBean must
 * then run, because every group call goes through getGroupVariable, which checks that the bean is
 * configured. Each group's settings give its handler a limit and nullable flag, plus a default
 * expiry that put and a loading get apply after writing.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * {@link RedisCacheGroupHandler} merupakan implementasi caching lebih dari
 * satu group, yang merupakan sekumpulan instance dari {@link RedisCacheHandler}.<br/>
 * <br/>
 * Properti <b>groups</b> merupakan sekumpulan konfigurasi dari caching group.
 */
public class RedisCacheGroupHandler implements CacheGroupHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure {

	// Handler per Groups
	private Map<String, CacheGroupVariable> mapGroupVariables;
	/**
	 * Set only at the end of onConfigureBean, and reported by isBeanConfigured.
	 */
	private boolean configured = false;
	
	/*------------------------------------------------------------------------------------------------------------------------
	properties
	------------------------------------------------------------------------------------------------------------------------*/
	private RedisParam<String, byte[]> redisParam;
	private TaskHandler taskHandler;
	private BinarySerializer binarySerializer;
	/**
	 * Each entry becomes one group; its name must be non-blank and unique within the list.
	 */
	private List<CacheGroupProperties> groups; 
	
	// setter
	
	public RedisCacheGroupHandler setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	public RedisCacheGroupHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	public RedisCacheGroupHandler setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}

	public RedisCacheGroupHandler setGroups(List<CacheGroupProperties> groups) {
		// A shallow copy, so later changes to the caller's list do not add or remove groups.
		this.groups = groups != null ? new ArrayList<>(groups) : null;
		return this;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	constructor
	------------------------------------------------------------------------------------------------------------------------*/	
	public RedisCacheGroupHandler() {
		
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: InitializingBean
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void afterPropertiesSet() throws Exception {
		// A missing redisParam gets a fresh one, and its defaults are filled in before the
		// template check.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		
		// The template is the only required setting; setup fails here without it.
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), () -> "redisParam.redisTemplate required");
		// Buatkan cache group handler
		groups = ObjectHelper.useOrDefault(groups, ArrayList::new);
		// Setup properties per group tsb
		mapGroupVariables = new TreeMap<>();
		// Processed in list order; the first blank or duplicate name aborts setup with an
		// exception.
		for (CacheGroupProperties group : groups) {
			// Group name
			String key = ObjectHelper.useOrDefault(group.getName(), "");
			ErrorHelper.throwBlank(key, () -> "Cache group name required");
			ErrorHelper.throwIf(mapGroupVariables.containsKey(key), () -> StringHelper.format("Duplicate cache group, name: {}", key));
			// Each handler gets its own RedisParam that shares the template, app-id flag and
			// encrypt flag but uses the prefix plus group name. The limit falls back to 0 unless
			// positive, and nullable falls back to false.
			RedisCacheHandler handler = new RedisCacheHandler()
					.setBinarySerializer(binarySerializer)
					.setLimit(ObjectHelper.useOrElse(group.getLimit() != null && group.getLimit() > 0, group.getLimit(), 0))
					.setNullable(ObjectHelper.useOrDefault(group.getNullable(), Boolean.FALSE))
					.setRedisParam(new RedisParam<String, byte[]>()
						.setAppIdEnabled(redisParam.getAppIdEnabled())
						.setEncryptEnabled(redisParam.getEncryptEnabled())
						.setPrefix(redisParam.getPrefix() + key)
						.setRedisTemplate(redisParam.getRedisTemplate())
					)
					.setTaskHandler(taskHandler)
					
					;
			// These handlers are created here rather than injected, so their setup is run by hand
			// before they are stored.
			handler.afterPropertiesSet();
			CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.setHandler(handler);
			groupVariable.setGroup(group);
			mapGroupVariables.put(key, groupVariable);
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: InitMapper
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: BeanConfigure
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// The default is applied only when no serializer was set.
		binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer); 
		if (mapGroupVariables != null) {
			// Each group handler that is a BeanConfigure is configured with the same context.
			for (Map.Entry<String, CacheGroupVariable> entry : mapGroupVariables.entrySet()) {
				CacheHandler cacheHandler = entry.getValue().getHandler();
				if (ObjectHelper.isInstance(BeanConfigure.class, cacheHandler)) {
					((BeanConfigure)cacheHandler).onConfigureBean(applicationContext);
				}
			}
		}
		// Marked configured after the loop, so a handler that throws leaves the bean unconfigured.
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	/*------------------------------------------------------------------------------------------------------------------------
	overriding: CacheManager
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public CacheInfo info() {
		// Returns null until afterPropertiesSet has built the group map.
		if (mapGroupVariables != null) {
			CacheInfo info = new CacheInfo();
			info.setGroups(new HashMap<String, CacheInfo>());
			for (Map.Entry<String, CacheGroupVariable> entry : mapGroupVariables.entrySet()) {
				CacheGroupVariable variable = entry.getValue();
				CacheInfo group = new CacheInfo()
						.setExpiry(variable.getGroup() != null ? variable.getGroup().getExpiry() : null)
						.setName(entry.getKey());
				CacheHandler handler = variable.getHandler();
				if (ObjectHelper.isInstance(CacheManager.class, handler)) {
					CacheInfo hinfo = ((CacheManager)handler).info();
					group
						.setLimit(hinfo.getLimit())
						.setNullable(hinfo.getNullable());
				}
				// Groups are keyed by name in a HashMap, so the result does not keep the sorted
				// order of the internal TreeMap.
				info.getGroups().put(group.getName(), group);
			}
			return info;
		}
		return null;
	}

	/*------------------------------------------------------------------------------------------------------------------------
	overriding: CacheGroupHandler
	------------------------------------------------------------------------------------------------------------------------*/
	public <T> T get(Class<T> type, String group, String key, Callable<T> callable) {
		// Throws if the bean is not configured or the group is unknown.
		CacheGroupVariable groupVariable = getGroupVariable(group);
		if (callable == null) {
			// Without a loader this is a plain read, and no expiry is touched.
			return groupVariable.getHandler().get(type, key, null);
		}
		// A one-element array lets the lambda record that the loader ran, since a captured local
		// must be effectively final.
		boolean[] loaded = new boolean[1];
		T result = groupVariable.getHandler().get(type, key, () -> {
			loaded[0] = true;
			return callable.call();
		});
		// A value produced by the loader gets the same group expiry as one written through put.
		if (loaded[0]) {
			groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		}
		return result;
	}

	public <T> T get(Class<T> type, String group, String key) {
		return get(type, group, key, null);
	}

	public <T> List<T> multiList(Class<T> type, String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// Delegated as is; reads apply no expiry.
		return groupVariable.getHandler().multiList(type, keys);
	}

	public <T> Map<String, T> multiMap(Class<T> type, String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiMap(type, keys);
	}

	public <T> T put(Class<T> type, String group, String key, T value) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// The write happens before the expiry step, so the key exists when expire runs; the
		// handler's put result is what the caller gets.
		T result = groupVariable.getHandler().put(type, key, value);
		// Set expiry dengan expiry default dari group
		groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		return result;
	}
	
	public void expire(String group, String key, TimeValue expiry) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// Sets the expiry for this key only, using the given value instead of the group default.
		groupVariable.getHandler().expire(key, expiry);
	}

	public void delete(String group, String key) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().delete(key);
	}

	@Override
	public void multiDel(String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().multiDel(keys);
	}

	public Long size(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// Passes on whatever the handler reports, including its own value for an unlimited group.
		return groupVariable.getHandler().size();
	}

	@Override
	public void clear(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().clear();
	}

	@Override
	public List<String> keys(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().keys();
	}

	/*------------------------------------------------------------------------------------------------------------------------
	internal method
	------------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Ambil {@link CacheGroupVariable} berdasarkan group name
	 * @param group
	 * @return
	 */
	private CacheGroupVariable getGroupVariable(String group) {
		// Every group operation passes through here, so all of them need onConfigureBean to have
		// completed first.
		BeanConfigure.checkBeanConfigure(this);
		CacheGroupVariable groupVariable = mapGroupVariables.get(group);
		// An unknown group name fails with an exception rather than returning null.
		ErrorHelper.throwNull(groupVariable, () -> StringHelper.format("Cache group not registered: {}", group));
		return groupVariable;
	}
	
}
