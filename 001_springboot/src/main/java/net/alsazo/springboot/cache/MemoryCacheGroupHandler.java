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

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * Implementasi dari {@link CacheGroupHandler} dan {@link CacheManager} untuk disimpan pada memory aplikasi.
 * <p>
 * Bisa digunakan untuk cache benar-benar di memory, tanpa menggunakan Cache dari Spring Cache.
 * </p>
 * <p>
 * Tidak ada versioning pada implementasi classs ini.
 * </p>
 *
 */
@Slf4j
public class MemoryCacheGroupHandler implements CacheGroupHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure<CacheGroupHandler>, BeanShutdown {

	/**
	 * Created only when expiryCheckInterval is above zero. It calls removeExpired on every group
	 * handler.
	 */
	private Timer expiryCheckTimer;
	
	/**
	 * A TreeMap keeps groups in name order for info() and the expiry sweep. Names are unique and
	 * non-empty.
	 */
	private Map<String, CacheGroupVariable> mapGroupVariables;
		
	/**
	 * Set only after every group is built. getGroupVariable asserts it before any group operation.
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
		// The list is copied, so later changes to the caller's list do not affect the configured
		// groups.
		this.groups = groups != null ? new ArrayList<>(groups) : null;
		return this;
	} 
	
	public MemoryCacheGroupHandler setExpiryCheckInterval(TimeValue expiryCheckInterval) {
		this.expiryCheckInterval = expiryCheckInterval;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Null groups means no groups. Every group call then fails with "not registered".
		groups = ObjectHelper.useOrDefault(groups, ArrayList::new);
		mapGroupVariables = new TreeMap<>();
		for (CacheGroupProperties group : groups) {
			// A null name becomes empty and fails hasLength. An empty or duplicate name throws
			// IllegalArgumentException, and initialization stops.
			String name = ObjectHelper.useOrDefault(group.getName(), "");
			Assert.hasLength(name, "Cache group name is required");
			Assert.isTrue(!mapGroupVariables.containsKey(name), "Duplicate cache group name: " + name);
			// A null or non-positive limit becomes 0, for example -5 → 0 and 100 → 100. A null
			// nullable becomes false.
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
		// The timer is only ever created once. A second afterPropertiesSet rebuilds the groups,
		// and the sweep reads the current map on each run.
		if (TimeValue.isGreaterThanZero(expiryCheckInterval) && expiryCheckTimer == null) {
			long interval = expiryCheckInterval.toMillis();
			// A daemon thread, so the timer never keeps the JVM alive. nanoTime keeps thread names
			// distinct across instances.
			expiryCheckTimer = new Timer(MemoryCacheGroupHandler.class.getName() + "-" + System.nanoTime(), true);
			// The first sweep happens one interval after start and then every interval after that.
			// For example, 30 seconds gives a 30000 ms delay and a 30000 ms period.
			expiryCheckTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					for (CacheGroupVariable groupVariable : mapGroupVariables.values()) {
						((MemoryCacheHandler)groupVariable.getHandler()).removeExpired();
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
	public Callable<CacheGroupHandler> onConfigureBean(ApplicationContext applicationContext) {
		final MemoryCacheGroupHandler self = this;
		return () -> {
			// The default serializer is used only when none was set. The callable returns this
			// instance.
			self.binarySerializer = ObjectHelper.useOrDefault(self.binarySerializer, FrameworkHelper::defaultBinarySerializer);
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		// Always true, so checkBeanConfigure never rejects this bean.
		return true;
	}
	
	@Override
	public void onShutdownBean() {
		// cancel stops future sweeps. A failure here is only logged, so the shutdown of other
		// beans goes on.
		try {
			if (expiryCheckTimer != null) {
				expiryCheckTimer.cancel();
			}
		} catch (Exception e) {
			log.warn("MemoryCacheGroupHandler-onShutdownBean: {}", e.getMessage());
		}
	}
	
	/**
	 * Informasi tentang cache.
	 * @return {@link CacheInfo}
	 */
	@Override
	public CacheInfo info() {
		// Returns null until afterPropertiesSet has built the groups.
		if (mapGroupVariables != null) {
			CacheInfo info = new CacheInfo();
			
			info.setGroups(new HashMap<>());
			for (Map.Entry<String, CacheGroupVariable> entry : mapGroupVariables.entrySet()) {
				CacheGroupVariable variable = entry.getValue();
				// Expiry comes from the group properties. Limit and nullable are filled only when
				// the handler is a CacheManager.
				CacheInfo group = new CacheInfo()
					.setExpiry(variable.getGroup() != null ? variable.getGroup().getExpiry() : null)
					.setName(entry.getKey());
				
				CacheHandler handler = variable.getHandler();
				if (ObjectHelper.isInstance(CacheManager.class, handler)) {
					CacheInfo hinfo = ((CacheManager)handler).info();
					group.setLimit(hinfo.getLimit())
					 .setNullable(hinfo.getNullable());
				}
				
				info.getGroups().put(group.getName(), group);
			}
			
			return info;
		}		
		return null;
	}

	/**
	 * Get data dari cache.
	 * @param type {@code T} class
	 * @param group String
	 * @param key String
	 * @param callable {@link Callable}
	 * @return {@code T}
	 */
	public<T> T get(final Class<T> type, final String group, final String key, final Callable<T> callable) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		if (null == callable) {
			return groupVariable.getHandler().get(type, key, null);
		}
		final boolean[] loaded = new boolean[1];
		final T result = groupVariable.getHandler().get(type, key, () -> {
			loaded[0] = true;
			return callable.call();
		});
		// A value produced by the loader gets the same group expiry as one written through put.
		if (loaded[0]) {
			groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		}
		return result;
	}

	/**
	 * Get data dari cache.
	 * @param type {@code T} class
	 * @param group String
	 * @param key String
	 * @return {@code T}
	 */
	public<T> T get(final Class<T> type, final String group, final String key) {
		return get(type, group, key, null);
	}
		
	/**
	 * Get multi data dari cache.
	 * @param type {@code T} class
	 * @param group String
	 * @param keys {@link Collection} dari String
	 * @return {@link List} dari {@code T}
	 */
	public<T> List<T> multiList(final Class<T> type, final String group, final Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiList(type, keys);
	}

	/**
	 * Get multi data dari cache.
	 * @param type {@code T} class
	 * @param group String
	 * @param keys {@link Collection} dari String
	 * @return {@link Map} dari String dan {@code T}
	 */
	public<T> Map<String, T> multiMap(final Class<T> type, final String group, final Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiMap(type, keys);
	}
	
	/**
	 * Simpan data ke cache.
	 * @param type {@code T} class
	 * @param group String
	 * @param key String
	 * @param value {@code T}
	 * @return {@code T}
	 */
	public<T> T put(final Class<T> type, final String group, final String key, final T value) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// Every put resets the key's expiry to the group's configured expiry. This replaces any
		// expiry set earlier through expire().
		T result = groupVariable.getHandler().put(type, key, value);
		groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		return result;
	}
	
	/**
	 * Set expire waktu dari data cache.
	 * @param group String
	 * @param key String
	 * @param expiry {@link TimeValue}
	 */
	public void expire(final String group, final String key, final TimeValue expiry) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().expire(key, expiry);
	}

	/**
	 * Hapus data di cache.
	 * @param group String
	 * @param key String
	 */
	public void delete(final String group, final String key) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().delete(key);
	}

	/**
	 * Hapus multi data di cache.
	 * @param group String
	 * @param keys {@link Collection} dari String
	 */
	@Override
	public void multiDel(final String group, final Collection<String> keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().multiDel(keys);	
	}

	/**
	 * Get jumlah data yang disimpan di cache.
	 * @param group String
	 * @return Long
	 */
	public Long size(final String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().size();
	}

	/**
	 * Clear data di cache dari group.
	 * @param group String
	 */
	@Override
	public void clear(final String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().clear();
	}

	/**
	 * Get list key dari data yang disimpan di cache dari suatu group.
	 * @param group String
	 * @return {@link List} dari String.
	 */
	@Override
	public List<String> keys(final String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().keys();
	}

	private CacheGroupVariable getGroupVariable(String group) {
		// Precondition for every group operation. Calling before afterPropertiesSet, or with an
		// unknown group name, throws IllegalArgumentException.
		Assert.isTrue(initialized, MemoryCacheGroupHandler.class.getName() + " not initialized; call afterPropertiesSet() before using it");
		CacheGroupVariable groupVariable = mapGroupVariables.get(group);
		Assert.notNull(groupVariable, "Cache group is not registered, for: " + group);
		return groupVariable;
	}
	
}
