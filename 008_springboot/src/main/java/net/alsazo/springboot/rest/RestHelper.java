/*
 * Static helpers for a REST client, in three groups: name-to-values maps with optional
 * case-insensitive names, conversion of a JSON envelope with status, error and data fields into a
 * Result, a Page or typed data, and factories for call strategies that run one request, a list of
 * requests or a keyed map of requests through a RestHandlerImpl. Each call strategy resolves the
 * RestClient, asks the handler for an HTTP client, and may record a nanoTime start. It then
 * executes, turns exceptions into error responses and destroys the client when the handler allows
 * it. Elapsed time is stamped by time, which never overwrites a time already set.
 */
package net.alsazo.springboot.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;

final class RestHelper {
	
	/**
	 * Private so nothing can create an instance; every method here is static.
	 */
	private RestHelper() {
		
	}
	
	/**
	 * Removes every entry for name (with allCase, also its lower- and upper-case forms) and stores
	 * the caller's list under name's exact spelling. A null map becomes a new LinkedHashMap, so
	 * callers must keep the returned map. A null name or values returns map unchanged, even when
	 * it is null.
	 */
	static Map<String, List<String>> set(boolean allCase, Map<String, List<String>> map, String name, List<String> values) {
		if (name != null && values != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			delete(allCase, map, name);
			map.put(name, values);
		}
		return map;
	}
	
	/**
	 * Wraps the single value in a new ArrayList, so a later add can append to it.
	 */
	static Map<String, List<String>> set(boolean allCase, Map<String, List<String>> map, String name, String value) {
		if (name != null && value != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			delete(allCase, map, name);
			List<String> values = new ArrayList<>();
			values.add(value);
			map.put(name, values);
		}
		return map;
	}
	
	/**
	 * Example with allCase and "ACCEPT"->["a"]: add("Accept","b") finds the upper-case list
	 * through get, deletes "ACCEPT", appends "b" and stores "Accept"->["a","b"]. The stored list
	 * itself is appended to, not a copy.
	 */
	static Map<String, List<String>> add(boolean allCase, Map<String, List<String>> map, String name, String value) {
		if (name != null && value != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			List<String> values = get(allCase, map, name);
			delete(allCase, map, name);
			values.add(value);
			map.put(name, values);
		}
		return map;
	}
	
	/**
	 * Looks up the exact name first, then, only with allCase, the all-lower and all-upper forms,
	 * so a key like "ConTent" is not found for "content". Never returns null: a miss gives a fresh
	 * empty list that is not put into the map.
	 */
	static List<String> get(boolean allCase, Map<String, List<String>> map, String name) {
		List<String> values = null;
		if (map != null && name != null) {
			values = map.get(name);
			if (values == null && allCase) {
				values = map.get(name.toLowerCase());
				if (values == null) {
					values = map.get(name.toUpperCase());
				}
			}
		}
		return values != null ? values : new ArrayList<>();
	}
	
	/**
	 * Returns the first stored value, or defaultValue when the name is absent or its list is
	 * empty.
	 */
	static String get(boolean allCase, Map<String, List<String>> map, String name, String defaultValue) {
		List<String> values = get(allCase, map, name);
		return !values.isEmpty() ? values.get(0) : defaultValue;
	}
	
	static void remove(boolean allCase, Map<String, List<String>> map, String name) {
		if (map != null && name != null) {
			delete(allCase, map, name);
		}
	}
	
	static void clear(Map<String, List<String>> map) {
		if (map != null) {
			map.clear();
		}
	}

	/**
	 * Assumes map and name are non-null; every caller checks this first.
	 */
	private static void delete(boolean allCase, Map<String, List<String>> map, String name) {
		map.remove(name);
		if (allCase) {
			map.remove(name.toLowerCase());
			map.remove(name.toUpperCase());
		}			
	}
	
	/**
	 * Copies the node onto a Page, then replaces its data with each element of the data array
	 * converted to type. A null node gives a null page, and a node without data keeps whatever the
	 * Page copy produced.
	 */
	private static Page pageOf(JsonNode node, DataMapper dataMapper, Class<?> type) {
		if (node == null) {
			return null;
		}
		Page page = dataMapper.copy(node, Page.class);
		if (node.has(Field.DATA)) {
			List<Object> data = new ArrayList<>();
			ArrayNode items = dataMapper.copy(node.get(Field.DATA), ArrayNode.class);
			for (JsonNode item : items) {
				Object object = dataMapper.copy(item, type);
				data.add(object);
			}
			page.setData(data);
		}
		return page;
	}
	
	/**
	 * Same as the Class variant, but each element is converted through a TypeReference so generic
	 * element types are kept.
	 */
	private static Page pageOf(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef) {
		if (node == null) {
			return null;
		}
		Page page = dataMapper.copy(node, Page.class);
		if (node.has(Field.DATA)) {
			List<Object> data = new ArrayList<>();
			ArrayNode items = dataMapper.copy(node.get(Field.DATA), ArrayNode.class);
			for (JsonNode item : items) {
				Object object = dataMapper.copy(item, typeRef);
				data.add(object);
			}
			page.setData(data);
		}
		return page;
	}
	
	/**
	 * Returns null when node is null or has no status field. A single error object is wrapped in a
	 * one-element array and written back into node, which changes the caller's node and needs it
	 * to be an ObjectNode. This lets the Result mapping read error as a list.
	 */
	static Result toResult(JsonNode node, DataMapper dataMapper, Class<?> dataType, boolean isPage) {
		Result result = null;
		if (node != null && node.has(Field.STATUS)) {
			JsonNode error = null;
			if (node.has(Field.ERROR)) {
				error = node.get(Field.ERROR);
				if (!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode) node).set(Field.ERROR, error);
				}
			}
			// The data from the generic copy is cleared, so data is either null (field absent) or
			// converted to dataType or to a Page below.
			result = dataMapper.copy(node, Result.class).setData(null);
			if (node.has(Field.DATA)) {
				JsonNode dataNode = node.get(Field.DATA);
				Object data = isPage
						? pageOf(dataNode, dataMapper, dataType)
						: dataMapper.copy(dataNode, dataType);
				result.setData(data);
			}
		}
		return result;
	}
	
	/**
	 * TypeReference twin of the method above, with the same null, error-wrapping and data rules.
	 */
	static Result toResult(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef, boolean isPage) {
		Result result = null;
		if (node != null && node.has(Field.STATUS)) {
			JsonNode error = null;
			if (node.has(Field.ERROR)) {
				error = node.get(Field.ERROR);
				if (!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode) node).set(Field.ERROR, error);
				}
			}
			result = dataMapper.copy(node, Result.class).setData(null);
			if (node.has(Field.DATA)) {
				JsonNode dataNode = node.get(Field.DATA);
				Object data = isPage
						? pageOf(dataNode, dataMapper, typeRef)
						: dataMapper.copy(dataNode, typeRef);
				result.setData(data);
			}
		}
		return result;
	}
	
	/**
	 * A status of 1 is treated as a failure and thrown as ResultRuntimeException. Any other status
	 * returns data through an unchecked cast. A null node, or one without status, gives null.
	 */
	static <T> T toData(JsonNode node, DataMapper dataMapper, Class<T> type) {
		Result result = toResult(node, dataMapper, type, false);
		if (result != null) {
			if (1 == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (T) result.getData();
		}
		return null;
	}
	
	static <T> T toData(JsonNode node, DataMapper dataMapper, TypeReference<T> typeRef) {
		Result result = toResult(node, dataMapper, typeRef, false);
		if (result != null) {
			if (1 == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (T) result.getData();
		}
		return null;
	}
	
	/**
	 * Like toData, but the data is built as a Page whose elements are converted to type.
	 */
	static Page toPage(JsonNode node, DataMapper dataMapper, Class<?> type) {
		Result result = toResult(node, dataMapper, type, true);
		if (result != null) {
			if (1 == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (Page) result.getData();
		}
		return null;
	}
	
	/**
	 * TypeReference twin of toPage, throwing the same exception on status 1.
	 */
	static Page toPage(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef) {
		Result result = toResult(node, dataMapper, typeRef, true);
		if (result != null) {
			if (1 == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (Page) result.getData();
		}
		return null;
	}
	
	/**
	 * Waits on the futures in submission order and removes each from the given list, which ends up
	 * empty and so must be mutable. The success callback adds the response, and the failure
	 * callback adds an error response; both are stamped with the time since start.
	 */
	static List<RestResponse> getRestResponses(List<Future<RestResponse>> futures, Long start) {
		List<RestResponse> responses = new ArrayList<>();
		while (!futures.isEmpty()) {
			Future<RestResponse> future = futures.remove(0);
			ThreadHelper.get(
				future,
				null, 
				given -> responses.add(time(given, start)),
				error -> responses.add(time(new RestResponse().setError(error), start))
			);
		}
		return responses;
	}
	
	/**
	 * Keeps the keys in the iteration order of futures through a LinkedHashMap; the input map is
	 * left unchanged.
	 */
	static Map<String, RestResponse> getRestResponses(Map<String, Future<RestResponse>> futures, Long start) {
		Map<String, RestResponse> responses = new LinkedHashMap<>();
		for (Entry<String, Future<RestResponse>> entry : futures.entrySet()) {
			ThreadHelper.get(
				entry.getValue(), 
				null, 
				given -> responses.put(entry.getKey(), time(given, start)), 
				error -> responses.put(entry.getKey(), time(new RestResponse().setError(error), start))	
			);
		}
		return responses;
	}
	
	/**
	 * Exceptions from execute become an error response instead of failing the Future. Time is
	 * measured from the batch start shared by all tasks, not from when this task began.
	 */
	private static <T> Callable<RestResponse> callable(
		RestHandlerImpl<T> handler, Object httpClient, RestClient restClient, RestRequest restRequest, Long start
	) {
		return () -> {
			RestResponse response;
			try {
				response = handler.execute(httpClient, restClient, restRequest);
			} 
			catch (Exception e) {
				response = new RestResponse().setError(e);
			}
			return time(response, start);
		};
	}
	
	/**
	 * Destroys only when clientDestroyable is Boolean.TRUE; null counts as false.
	 */
	private static <T> void destroy(RestHandlerImpl<T> handler, Object httpClient) {
		if (Boolean.TRUE.equals(handler.clientDestroyable)) {
			handler.destroy(httpClient);
		}
	}
	
	/**
	 * Takes a nanoTime start only when enableExecutionTime is Boolean.TRUE; a null start makes
	 * time skip stamping.
	 */
	private static <T> Long start(RestHandlerImpl<T> handler) {
		return ObjectHelper.callIf(Boolean.TRUE.equals(handler.enableExecutionTime), System::nanoTime);
	}
	
	/**
	 * Leaves an existing time alone, so the outer call in a strategy keeps the time already
	 * stamped inside the task. Values are in nanoseconds.
	 */
	private static RestResponse time(RestResponse response, Long start) {
		if (response != null && response.getTime() == null && start != null) {
			response.setTime(System.nanoTime() - start);
		}
		return response;
	}
	
	/**
	 * Checks taskHandler once, when the strategy is created. Each call then submits to the task
	 * handler and blocks until the response arrives, so the task handler decides how many requests
	 * run at once.
	 */
	private static <T> CallSingle createCallSingleByTaskHandler(RestHandlerImpl<T> handler) {
		ErrorHelper.throwNull(handler.taskHandler, "taskHandler required");
		return (restClient, restRequest) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			Object httpClient = handler.client(rclient);
			Long start = start(handler);
			RestResponse response;
			try {
				Future<RestResponse> future = handler.taskHandler.submit(callable(handler, httpClient, rclient, restRequest, start));
				response = ThreadHelper.get(future);
			}
			catch (Exception e) {
				response = new RestResponse().setError(e);
			}
			finally {
				// Runs after the wait on the future, whether it succeeded or failed.
				destroy(handler, httpClient);
			}
			return time(response, start);
		};
	}
	
	/**
	 * When enableRequestLimit is Boolean.TRUE, requests go through the task handler; otherwise
	 * execute runs on the caller's thread. A null restClient falls back to the handler's default.
	 */
	static <T> CallSingle createCallSingle(RestHandlerImpl<T> handler) {
		if (Boolean.TRUE.equals(handler.enableRequestLimit)) {
			return createCallSingleByTaskHandler(handler);
		}
		return (restClient, restRequest) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			Object httpClient = handler.client(rclient);
			Long start = start(handler);
			RestResponse response;
			try {
				response = handler.execute(httpClient, rclient, restRequest);
			}
			catch (Exception e) {
				response = new RestResponse().setError(e);
			}
			finally {
				destroy(handler, httpClient);
			}
			return time(response, start);
		};
	}
	
	/**
	 * All requests in a batch share one HTTP client. With a taskHandler, the finally block
	 * collects responses for every task submitted so far before destroying the client. So even
	 * when a submit throws, the client outlives the running tasks, and the exception still
	 * propagates.
	 */
	static <T> CallList createCallList(RestHandlerImpl<T> handler) {
		if (handler.taskHandler != null) {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				List<Future<RestResponse>> futures = new ArrayList<>();
				Long start = start(handler);
				List<RestResponse> responses;
				try {
					for (RestRequest restRequest : restRequests) {
						futures.add(handler.taskHandler.submit(callable(handler, httpClient, rclient, restRequest, start)));
					}
				} finally {
					responses = getRestResponses(futures, start);
					destroy(handler, httpClient);
				}
				return responses;
			};
		}
		else {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				// Without a taskHandler, a new pool with one thread per request runs them all at
				// once. The size is at least 1 because a fixed pool rejects 0, so an empty list
				// gives an empty result.
				ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
				List<Future<RestResponse>> futures = new ArrayList<>();
				Long start = start(handler);
				for (RestRequest restRequest : restRequests) {
					futures.add(executorService.submit(
						callable(handler, httpClient, rclient, restRequest, start)
					));
				}
				List<RestResponse> responses = getRestResponses(futures, start);
				// Shuts down only after every future has been collected, so no request is cut
				// short.
				executorService.shutdownNow();
				destroy(handler, httpClient);
				return responses;
			};
		}
	}

	/**
	 * Map version of createCallList; responses keep the key order of restRequests.
	 */
	static <T> CallMap createCallMap(RestHandlerImpl<T> handler) {
		if (handler.taskHandler != null) {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
				Long start = start(handler);
				Map<String, RestResponse> responses;
				try {
					for (Entry<String, RestRequest> entry : restRequests.entrySet()) {
						Future<RestResponse> future = handler.taskHandler.submit(
							callable(handler, httpClient, rclient, entry.getValue(), start)
						);
						futures.put(entry.getKey(), future);
					}
				} finally {
					responses = getRestResponses(futures, start);
					destroy(handler, httpClient);
				}
				return responses;
			};
		}
		else {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
				Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
				Long start = start(handler);
				for (Entry<String, RestRequest> entry : restRequests.entrySet()) {
					Future<RestResponse> future = executorService.submit(
						callable(handler, httpClient, rclient, entry.getValue(), start)
					);
					futures.put(entry.getKey(), future);
				}
				Map<String, RestResponse> responses = getRestResponses(futures, start);
				executorService.shutdownNow();
				destroy(handler, httpClient);
				return responses;
			};
		}
	}
	
	/**
	 * Field names of the JSON envelope read by toResult and pageOf.
	 */
	private static class Field {
		private static final String STATUS = "status";
		private static final String ERROR  = "error";
		private static final String DATA   = "data";
	}
	
	/**
	 * A null restClient falls back to the handler's default client in every strategy.
	 */
	interface CallSingle {
		RestResponse call(RestClient restClient, RestRequest restRequest);
	}
	
	interface CallList {
		List<RestResponse> call(RestClient restClient, List<RestRequest> restRequests);
	}

	interface CallMap {
		Map<String, RestResponse> call(RestClient restClient, Map<String, RestRequest> restRequests);
	}
	
}
