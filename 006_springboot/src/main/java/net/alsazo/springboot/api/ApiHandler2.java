/*
 * Loads an API provider and an API connection, each assembled from several queries run as separate
 * tasks on a TaskListExecutor. getApiProvider fetches the provider entity, its host names and its
 * config pairs; getApiConnect fetches the connection entity and its role map. Each query opens its
 * own transaction, and the results are attached to the DTO only after every task has finished.
 */
package net.alsazo.springboot.api;

import java.util.List;
import java.util.concurrent.Callable;

import net.alsazo.springboot.api.dto.ApiConnectDto;
import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskListExecutor;

final class ApiHandler2 {

	private ApiHandler2() {
		super();
	}

	static ApiProviderDto getApiProvider(final ApiHandlerImpl handler, final String apiName) {
		TaskListExecutor executor = TaskListExecutor.of(handler.taskHandler);
		executor.add(callableProvider(handler, apiName));
		executor.add(callableHosts(handler, apiName));
		executor.add(callableConfig(handler, apiName));
		// Results are read by position, so the casts below depend on getObjects returning them in
		// the order the callables were added. Any task error is thrown before a result is used.
		List<Object> objects = executor.getObjects();
		executor.throwErrorIfExists();
		ApiProviderDto provider = (ApiProviderDto)objects.remove(0);
		// When no provider matches, the hosts and config results are discarded and null is
		// returned.
		if (provider != null) {
			provider
				.setHosts((StringSet)objects.remove(0))
				.setConfig((StringMap)objects.remove(0));
		}
		objects.clear();
		return provider;
	}
		
	private static Callable<ApiProviderDto> callableProvider(final ApiHandlerImpl handler, final String apiName) {
		return () -> {
			Object object = handler.trxManagerInfo.transaction((SessionCallable<Object>) session -> {
				Object entity = EntityHelper.get(session, handler.entityClass.getApiProvider(), apiName);
				// Lazy associations are loaded while the session is still open in the callback,
				// because the copy into the DTO happens after the callback returns.
				handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiProvider());
				return entity;
			});
			return object != null ? 
					FrameworkHelper.defaultDataMapper().copy(object, ApiProviderDto.class) : null;
		};
	}
	
	private static Callable<StringSet> callableHosts(final ApiHandlerImpl handler, final String apiName) {
		return () -> handler.trxManagerInfo.transaction((SessionCallable<StringSet>) session -> {
			List<String> hosts = EntityHelper.createQuery(
				session,
				"select host from " + handler.entityClass.getApiProviderHost().getName() + " where apiName = ?1 ", 
				String.class
			)
			.setParameter(1, apiName)
			.getResultList();
			return new StringSet(hosts);
		});
	}
	
	private static Callable<StringMap> callableConfig(final ApiHandlerImpl handler, final String apiName) {
		return () -> {
			// Each row is a [configName, configValue] pair, drained from the front of the list
			// into the map.
			List<Object[]> items = handler.trxManagerInfo.transaction((SessionCallable<List>) session -> EntityHelper.createQuery(
				session,
				"select configName, configValue from " + handler.entityClass.getApiProviderConfig().getName() + " where apiName = ?1 ", 
				Object[].class
			)
			.setParameter(1, apiName)
			.getResultList());
			StringMap config = new StringMap();
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				config.put((String)item[0], (String)item[1]);
			}
			return config;
		};
	}
	
	static ApiConnectDto getApiConnect(final ApiHandlerImpl handler, final String apiConnectCode) {
		TaskListExecutor executor = TaskListExecutor.of(handler.taskHandler);
		executor.add(callableConnect(handler, apiConnectCode));
		executor.add(callableRoles(handler, apiConnectCode));
		// The positional contract matches getApiProvider: index 0 is the connection DTO and index
		// 1 is the role map, which is attached only when a connection exists.
		List<Object> objects = executor.getObjects();
		executor.throwErrorIfExists();
		ApiConnectDto connect = (ApiConnectDto)objects.remove(0);
		if (connect != null) {
			connect.setApiRoles((StringMap)objects.remove(0));
		}
		objects.clear();
		return connect;
		
	}
	
	private static Callable<ApiConnectDto> callableConnect(final ApiHandlerImpl handler, final String apiConnectCode) {
		return () -> {
			Object object = handler.trxManagerInfo.transaction((SessionCallable<Object>) session -> {			
				Object entity = EntityHelper.get(session, handler.entityClass.getApiConnect(), apiConnectCode);
				handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiConnect());
				return entity;
			});
			return object != null ? 
					FrameworkHelper.defaultDataMapper().copy(object, ApiConnectDto.class) : null;
		};		
	}
	
	private static Callable<StringMap> callableRoles(final ApiHandlerImpl handler, final String apiConnectCode) {
		return () -> {
			// Maps each API name to the role code granted under this connection code.
			List<Object[]> items = handler.trxManagerInfo.transaction((SessionCallable<List>) session -> EntityHelper.createQuery(
				session,
				"select apiName, apiRoleCode from " + handler.entityClass.getApiConnectRole().getName() + " where apiConnectCode = ?1 ", 
				Object[].class
			)
			.setParameter(1, apiConnectCode)
			.getResultList());
			StringMap roles = new StringMap();
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				roles.put((String)item[0], (String)item[1]);
			}
			return roles;
		};
	}
	
}
