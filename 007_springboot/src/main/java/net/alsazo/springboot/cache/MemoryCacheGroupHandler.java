/*
 * Serves named cache groups from memory. afterPropertiesSet turns each configured
 * CacheGroupProperties into its own MemoryCacheHandler and registers it under the trimmed name,
 * and every public call then finds that handler through getGroupVariable and forwards to it. Limit
 * and nullable are fixed into the handler at start-up, while expiry is read from the shared
 * properties object and applied after each put or loader fill. afterPropertiesSet must run before
 * any other call, or getGroupVariable fails.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class MemoryCacheGroupHandler implements CacheGroupHandler, InitializingBean {
	
	private Map<String, CacheGroupVariable> mapGroupVariables;
	
	private boolean initialized = false;
	
	private TaskHandler taskHandler;
	
	private DataMapper dataMapper;
	
	private List<CacheGroupProperties> groups;
	
	public MemoryCacheGroupHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	public MemoryCacheGroupHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}

	public MemoryCacheGroupHandler setGroups(List<CacheGroupProperties> groups) {
		// The list is copied so later changes to the caller's list do not change which groups
		// register; the property objects themselves stay shared.
		this.groups = groups != null ? new ArrayList<>(groups) : null;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (groups == null) {
			groups = new ArrayList<>();
		}
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		mapGroupVariables = new HashMap<>();
		for (CacheGroupProperties group : groups) {
			// The name is trimmed before the checks, so " users " registers as "users" and clashes
			// with a plain "users" as a duplicate; a null or blank name fails the assertion.
			String name = group.getName() != null ? group.getName().trim() : "";
			Assert.hasLength(name, "Cache group name is required");
			if (mapGroupVariables.containsKey(name)) {
				throw new CommonException("Duplicate cache group name: " + name);
			}
			MemoryCacheHandler handler = new MemoryCacheHandler();
			handler.setDataMapper(dataMapper);
			// Zero or a negative limit is normalized to 0, which the handler treats as no count
			// limit.
			handler.setLimit(group.getLimit() != null && group.getLimit() > 0 ? group.getLimit() : 0);
			handler.setNullable(group.getNullable() != null ? group.getNullable() : Boolean.FALSE);
			// May be null; the handler then runs its trimming inline.
			handler.setTaskHandler(taskHandler);
			handler.afterPropertiesSet();
			CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.setHandler(handler);
			groupVariable.setGroup(group);
			mapGroupVariables.put(name, groupVariable);
		}
		// Set only after every group registered, so an exception above leaves every call failing
		// the initialization check.
		initialized = true;
	}
	
	@Override
	public <T> T get(Class<T> type, String group, String key, Callable<T> loader) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		if (loader == null) {
			return groupVariable.getHandler().get(type, key, null);
		}
		// A one-element array lets the lambda report whether the handler actually ran the loader,
		// since a plain local captured by a lambda cannot be reassigned.
		boolean[] loaded = new boolean[1];
		T result = groupVariable.getHandler().get(type, key, () -> {
			loaded[0] = true;
			return loader.call();
		});
		// A value produced by the loader gets the same group expiry as one written through put.
		if (loaded[0]) {
			groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		}
		return result;
	}

	@Override
	public <T> T get(Class<T> type, String group, String key) {
		return get(type, group, key, null);
	}
	
	@Override
	public <T> List<T> multiList(Class<T> type, String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiList(type, keys);
	}
		
	@Override
	public <T> Map<String, T> multiMap(Class<T> type, String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiMap(type, keys);
	}
	
	@Override
	public <T> T put(Class<T> type, String group, String key, T value) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		T result = groupVariable.getHandler().put(type, key, value);
		// Each write resets the deadline from the group expiry, so with expiry 60 every put gives
		// a fresh 60 seconds; if a null value was dropped because the group is not nullable,
		// expire finds no entry and does nothing.
		groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		return result;
	}
	
	@Override
	public void expire(String group, String key, Integer timeout) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// Overrides the deadline for this one key; the next put through the group resets it to the
		// group expiry.
		groupVariable.getHandler().expire(key, timeout);
	}

	@Override
	public void delete(String group, String key) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().delete(key);
	}
		
	@Override
	public void multiDel(String group, Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().multiDel(keys);
	}

	@Override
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
	
	private CacheGroupVariable getGroupVariable(String group) {
		// Fails with IllegalArgumentException before initialization; the group string is matched
		// exactly, so callers must pass the trimmed name.
		Assert.isTrue(initialized, MemoryCacheGroupHandler.class.getName() + " not initialized; call afterPropertiesSet() before using it");
		CacheGroupVariable groupVariable = mapGroupVariables.get(group); 
		Assert.notNull(groupVariable, "Cache group is not registered, for: " + group);
		return groupVariable;
	}
	
}
