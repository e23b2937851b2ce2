/*
 * Caches named objects and returns the stored one while the caller's validation values still equal
 * the stored ones. On a mismatch, the old object's destroy callback runs, the entry is removed,
 * and the callable builds a replacement. The method is synchronized, so the check, the destroy and
 * the rebuild happen as one step.
 */
package net.alsazo.springboot.singleton;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.util.BeanUtil;

public class SingletonHandlerImpl implements SingletonHandler {

	private final Map<String, SingletonObject> singletons = new ConcurrentHashMap<String, SingletonObject>();
	
	@Override
	@SuppressWarnings({ "unchecked" })
	public synchronized <T> T getSingleton(String name, Callable<T> callable, SingletonDestroyable destroyable, Object[] validations) {
		// Null becomes an empty array, so null and new Object[0] count as equal validations.
		if (validations == null) {
			validations = new Object[0];
		}
		SingletonObject singleton = singletons.get(name);
		if (singleton != null) {
			if (Arrays.equals(validations, singleton.getValidations())) {
				return (T)singleton.getObject();
			}
			if (singleton.getDestroyable() != null) {
				singleton.getDestroyable().onDestroy(singleton.getObject());
			}
			singletons.remove(name);
		}
		// With no callable, the stale entry stays removed and null is returned. If the callable
		// fails, the old object has already been destroyed and removed.
		if (callable != null) {
			try {
				Object object = callable.call();
				singleton = SingletonObject.of(object, validations, destroyable);
				singletons.put(name, singleton);
				return (T)singleton.getObject();
			} catch (Exception e) {
				throw BeanUtil.exception(e);
			}
		}
		return null;
	}

	@Override
	public <T> T getSingleton(String name, Callable<T> callable, Object[] validations) {
		return getSingleton(name, callable, null, validations);
	}

}
