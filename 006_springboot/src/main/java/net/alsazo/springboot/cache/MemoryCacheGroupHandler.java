/*
 * Keeps named in-memory cache groups, each backed by its own MemoryCacheHandler, and routes each
 * cache call to the handler of the named group. afterPropertiesSet builds the handlers from the
 * group properties and can start a daemon timer that periodically removes expired entries in all
 * groups. Until it completes, every cache call is rejected. Writes and loader-produced values
 * receive the group's configured expiry. onShutdownBean stops the timer, and info reports each
 * group's expiry, limit and nullability.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class MemoryCacheGroupHandler implements 
	CacheGroupHandler, 
	CacheManager, 
	InitMapper, 
	InitializingBean, 
	BeanConfigure<CacheGroupHandler>, 
	BeanShutdown 
{

	private static final Logger log = LoggerFactory.getLogger(MemoryCacheGroupHandler.class);
	
	private Timer expiryCheckTimer;
	/**
	 * Keyed by group name in a TreeMap, so info and the timer visit groups in sorted name order;
	 * it is replaced wholesale on each afterPropertiesSet.
	 */
	private Map<String, CacheGroupVariable> mapGroupVariables;
	/**
	 * Set only at the end of a successful afterPropertiesSet; getGroupVariable checks it before
	 * any lookup.
	 */
	private boolean initialized = false;
	
	private TaskHandler taskHandler;
	private BinarySerializer binarySerializer;
	private List<CacheGroupProperties> groups;
	private TimeValue expiryCheckInterval;
	
	public MemoryCacheGroupHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public MemoryCacheGroupHandler setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public MemoryCacheGroupHandler setGroups(List<CacheGroupProperties> groups) {
		// Copies the list so later changes to the caller's list do not alter the groups; the
		// elements themselves are shared.
		this.groups = groups != null ? new ArrayList<>(groups) : null;
		return this;
	}
	
	public MemoryCacheGroupHandler setExpiryCheckInterval(TimeValue expiryCheckInterval) {
		this.expiryCheckInterval = expiryCheckInterval;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		groups = ObjectHelper.useOrDefault(groups, ArrayList::new);
		mapGroupVariables = new TreeMap<>();
		for (CacheGroupProperties group : groups) {
			// A null name is turned into the empty string and then goes through the same blank
			// check as any other name.
			String name = ObjectHelper.useOrDefault(group.getName(), "");
			ErrorHelper.throwBlank(name, "Cache group name required");
			// A repeated name fails the whole initialization, leaving initialized false on a first
			// call.
			ErrorHelper.throwIf(mapGroupVariables.containsKey(name), "Duplicate cache group name: {}", name);
			// A limit that is null, zero or negative becomes 0, for example -5 gives 0 and 100
			// stays 100; nullable defaults to false.
			MemoryCacheHandler handler = new MemoryCacheHandler()
					.setBinarySerializer(binarySerializer)
					.setLimit(ObjectHelper.callOrElse(group.getLimit() != null && group.getLimit() > 0, group::getLimit, () -> 0))
					.setNullable(ObjectHelper.useOrDefault(group.getNullable(), false))
					.setTaskHandler(taskHandler);
			handler.afterPropertiesSet();
			CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.setHandler(handler);
			groupVariable.setGroup(group);
			mapGroupVariables.put(name, groupVariable);
		}
		// The timer is created only once, so calling afterPropertiesSet again rebuilds the groups
		// but keeps the running timer, whose task reads the current map field on each run.
		if (TimeValue.isGreaterThanZero(expiryCheckInterval) && expiryCheckTimer == null) {
			long interval = expiryCheckInterval.toMillis();
			expiryCheckTimer = new Timer(MemoryCacheGroupHandler.class.getName() + "-" + System.nanoTime(), true);
			// With an interval of 30 seconds, the first sweep runs 30 seconds after scheduling and
			// then every 30 seconds; the cast holds because each handler here is built as a
			// MemoryCacheHandler.
			expiryCheckTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					for (CacheGroupVariable groupVariable : mapGroupVariables.values()) {
						((MemoryCacheHandler) groupVariable.getHandler()).removeExpired();
					}
				}
			}, interval, interval);
		}
		initialized = true;
	}
	
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}
	
	@Override
	public Callable<CacheGroupHandler> onConfigureBean(ApplicationContext context) {
		MemoryCacheGroupHandler self = this;
		// The serializer default is filled in only when the returned callable runs, not when
		// onConfigureBean is called.
		return () -> {
			binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return true;
	}
	
	@Override
	public void onShutdownBean() {
		// A failure while cancelling is logged as a warning and not rethrown.
		try {
			if (expiryCheckTimer != null) {
				expiryCheckTimer.cancel();
			}
		} catch (Exception e) {
			log.warn("MemoryCacheGroupHandler-onShutdownBean: {}", e.getMessage());
		}
	}
	
	@Override
	public CacheInfo info() {
		// Returns null before afterPropertiesSet has built the groups; limit and nullable are
		// filled in only for handlers that also implement CacheManager.
		if (mapGroupVariables != null) {
			CacheInfo info = new CacheInfo();
			info.setGroups(new HashMap<>());
			for (Map.Entry<String, CacheGroupVariable> entry : mapGroupVariables.entrySet()) {
				CacheGroupVariable variable = entry.getValue();
				CacheInfo group = new CacheInfo()
						.setExpiry(variable.getGroup() != null ? variable.getGroup().getExpiry() : null)
						.setName(entry.getKey());
				CacheHandler handler = variable.getHandler();
				if (ObjectHelper.isInstance(CacheManager.class, handler)) {
					CacheInfo hinfo = ((CacheManager)handler).info();
					group.setLimit(hinfo.getLimit()).setNullable(hinfo.getNullable());
				}
				info.getGroups().put(group.getName(), group);
			}
			return info;
		}
		return null;
	}
	
	/*
	 * ====================================================================
	 * Cache Handler
	 * ====================================================================
	 */
	
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> type, String group, String key, Callable<T> callable) {
		// Without a loader the lookup goes straight to the handler; with one, the loader is
		// wrapped so a one-element array can record, from inside the lambda, whether it ran.
		CacheGroupVariable groupVariable = getGroupVariable(group);
		if (callable == null) {
			return (T) groupVariable.getHandler().get(type, key, null);
		}
		boolean[] loaded = new boolean[1];
		T result = (T) groupVariable.getHandler().get(type, key, () -> {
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
		return groupVariable.getHandler().multiList(type, keys);
	}
	
	public <T> Map<String, T> multiMap(Class<T> type, String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiMap(type, keys);
	}
	
	public <T> T put(Class<T> type, String group, String key, T value) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		T result = groupVariable.getHandler().put(type, key, value);
		groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		return result;
	}
		
	/**
	 * Sets a per-key expiry that can differ from the group's, but a later put on the same key
	 * applies the group expiry again.
	 */
	public void expire(String group, String key, TimeValue expiry) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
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
	
	/**
	 * Every cache operation passes through here; it fails before afterPropertiesSet has completed
	 * and for an unregistered name, and a null name makes the TreeMap lookup throw
	 * NullPointerException.
	 */
	private CacheGroupVariable getGroupVariable(String group) {
		ErrorHelper.throwIf(!initialized, () -> ErrorHelper.exception("{} not initialized yet, please call afterPropertiesSet() before using it", MemoryCacheGroupHandler.class.getName()));
		CacheGroupVariable groupVariable = mapGroupVariables.get(group);
		ErrorHelper.throwNull(groupVariable, () -> ErrorHelper.exception("Cache group not registered: {}", group));
		return groupVariable;
	}
	
}
