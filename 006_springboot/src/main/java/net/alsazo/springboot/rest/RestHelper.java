/*
 * Three groups of static helpers support the rest client: case-tolerant editing of multi-valued
 * name maps such as headers or parameters, conversion of a JSON envelope with status, error and
 * data fields into a Result, Page or plain value, and factories that turn a RestHandlerImpl into
 * CallSingle, CallList or CallMap functions. Each call function does the same steps in order. It
 * resolves the RestClient, falling back to the handler default, and obtains a client object from
 * the handler. It then takes a start mark and runs the requests directly or on an executor. The
 * client is destroyed only after the responses are gathered.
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
	 * JSON property names of the response envelope, read by toResult and pageOf.
	 */
	private static class Field {

		private static final String STATUS			= "status";
		private static final String ERROR	 		= "error";
		private static final String DATA	 		= "data";
		
	}
	
	/**
	 * Function shapes built by the create factories; a null restClient argument makes the call use
	 * the handler's defaultRestClient.
	 */
	@FunctionalInterface
	interface CallSingle {
		RestResponse call(RestClient restClient, RestRequest restRequest);
	}
	
	@FunctionalInterface
	interface CallList {
		List<RestResponse> call(RestClient restClient, List<RestRequest> restRequests);
	}
	
	@FunctionalInterface
	interface CallMap {
		Map<String, RestResponse> call(RestClient restClient, Map<String, RestRequest> restRequests);
	}
	
	private RestHelper() {
		
	}

	/**
	 * Replaces all values under name with the given list. With allCase, the exact, lower-case and
	 * upper-case keys are removed first, so a map holding "content-type" ends with only the key as
	 * passed. A null name or null values leaves the map untouched and returns it as is, even if it
	 * is null. Otherwise a null map is replaced by a new LinkedHashMap, so callers must keep the
	 * returned reference.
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
	 * Same as the list form, but wraps the single value in a new mutable list.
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
	 * Appends rather than replaces: the list found by get (or a fresh one) is reused, every case
	 * variant is removed, and the list is put back under name as given. Example with allCase:
	 * {"accept": [a]} plus add("Accept", b) finds [a] through the lower-case lookup and leaves
	 * {"Accept": [a, b]}.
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
	 * Tries the exact key first, then, with allCase, the lower-case and upper-case forms; mixed
	 * forms such as "ACCept" are not searched. Never returns null: a missing entry yields a new
	 * empty list that is not stored in the map.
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
	 * Returns only the first value, or defaultValue when the name is absent or maps to an empty
	 * list.
	 */
	static String get(boolean allCase, Map<String, List<String>> map, String name, String defaultValue) {
		List<String> values = get(allCase, map, name);
		if (!values.isEmpty()) {
			return values.get(0);
		}
		return defaultValue;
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
	 * Callers guarantee a non-null map and name; the variants removed here are exactly the ones
	 * get searches.
	 */
	private static void delete(boolean allCase, Map<String, List<String>> map, String name) {
		map.remove(name);
		if (allCase) {
			map.remove(name.toLowerCase());
			map.remove(name.toUpperCase());
		}
	}
	
	///////////////
	// For JSON //
	///////////////
	
	private static Page pageOf(JsonNode content, DataMapper objectMapper, Class<?> dataType) {
		// Copies the whole node into a Page, then replaces its data with elements converted one by
		// one to dataType, since the plain copy cannot know the element type. A null node gives
		// null; without a "data" field the data stays as the copy left it.
		if (content == null) {
			return null;
		}
		Page page = objectMapper.copy(content, Page.class);
		if (content.has(Field.DATA)) {
			List data = new ArrayList();
			ArrayNode list = objectMapper.copy(content.get(Field.DATA), ArrayNode.class);
			for (JsonNode d : list) {
				Object o = objectMapper.copy(d, dataType);
				data.add(o);
			}
			page.setData(data);
		}
		return page;
	}
	
	/**
	 * Same as the Class form, but elements are converted through a TypeReference so generic
	 * element types are kept.
	 */
	private static Page pageOf(JsonNode content, DataMapper objectMapper, TypeReference<?> dataType) {
		if (content == null) {
			return null;
		}
		Page page = objectMapper.copy(content, Page.class);
		if (content.has(Field.DATA)) {
			List data = new ArrayList();
			ArrayNode list = objectMapper.copy(content.get(Field.DATA), ArrayNode.class);
			for (JsonNode d : list) {
				Object o = objectMapper.copy(d, dataType);
				data.add(o);
			}
			page.setData(data);
		}
		return page;
	}
	
	/**
	 * Returns null unless content is non-null and has a "status" field. A non-array "error" is
	 * wrapped into a one-element array and written back into content, which is therefore changed
	 * in place and must be an ObjectNode; this lets the copy into Result read error as a list.
	 * Data is cleared after the copy and then converted on its own, to dataType or, when page is
	 * true, to a Page.
	 */
	@SuppressWarnings("unchecked")
	static Result toResult(JsonNode content, DataMapper objectMapper, Class<?> dataType, boolean page) {
		Result result = null;
		if (content != null && content.has(Field.STATUS)) {
			JsonNode error = null;
			if (content.has(Field.ERROR)) {
				error = content.get(Field.ERROR);
				if (!error.isArray()) {
					error = objectMapper.createArrayNode().add(error); 
					((ObjectNode) content).set(Field.ERROR, error);
				}
			}
			result = objectMapper.copy(content, Result.class).setData(null);
			if (content.has(Field.DATA)) {
				JsonNode data = content.get(Field.DATA);
				Object nested = page ? pageOf(data, objectMapper, dataType) : objectMapper.copy(data, dataType);
				result.setData(nested);
			}
		}
		return result;
	}
	
	/**
	 * TypeReference twin of the method above, keeping generic data types such as a list of beans.
	 */
	@SuppressWarnings("unchecked")
	static Result toResult(JsonNode content, DataMapper objectMapper, TypeReference<?> dataType, boolean page) {
		Result result = null;
		if (content != null && content.has(Field.STATUS)) {
			JsonNode error = null;
			if (content.has(Field.ERROR)) {
				error = content.get(Field.ERROR);
				if (!error.isArray()) {
					error = objectMapper.createArrayNode().add(error); 
					((ObjectNode) content).set(Field.ERROR, error);
				}
			}
			result = objectMapper.copy(content, Result.class).setData(null);
			if (content.has(Field.DATA)) {
				JsonNode data = content.get(Field.DATA);
				Object nested = page ? pageOf(data, objectMapper, dataType) : objectMapper.copy(data, dataType);
				result.setData(nested);
			}
		}
		return result;
	}
	
	/**
	 * A status of 1 is raised as ResultRuntimeException carrying the whole Result; any other
	 * status returns the converted data, and a missing envelope returns null. Example:
	 * {"status":0,"data":{...}} yields the data object, while {"status":1,"error":"x"} throws with
	 * error [x].
	 */
	@SuppressWarnings("unchecked")
	static <T> T toData(JsonNode content, DataMapper objectMapper, Class<T> dataType) {
		Result result = toResult(content, objectMapper, dataType, false);
		if (result != null) {
			if (1 != result.getStatus().intValue()) {
				return (T) result.getData();	
			}
			throw ResultRuntimeException.of(result);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	static <T> T toData(JsonNode content, DataMapper objectMapper, TypeReference<T> dataType) {
		Result result = toResult(content, objectMapper, dataType, false);
		if (result != null) {
			if (1 != result.getStatus().intValue()) {
				return (T) result.getData();	
			}
			throw ResultRuntimeException.of(result);
		}
		return null;
	}
	
	/**
	 * Same status rule as toData, but the data is read as a Page whose elements are converted to
	 * dataType.
	 */
	static Page toPage(JsonNode content, DataMapper objectMapper, Class<?> dataType) {
		Result result = toResult(content, objectMapper, dataType, true);
		if (result != null) {
			if (1 != result.getStatus().intValue()) {
				return (Page) result.getData();	
			}
			throw ResultRuntimeException.of(result);
		}
		return null;
	}
	
	static Page toPage(JsonNode content, DataMapper objectMapper, TypeReference<?> dataType) {
		Result result = toResult(content, objectMapper, dataType, true);
		if (result != null) {
			if (1 != result.getStatus().intValue()) {
				return (Page) result.getData();	
			}
			throw ResultRuntimeException.of(result);
		}
		return null;
	}
	
	
	////////////////
	// Rest Call //
	///////////////
	
	static List<RestResponse> getRestResponses(final List<Future<RestResponse>> futures, final Long start) {
		// Takes futures off the front of the given list, so the caller's list ends empty, and
		// resolves each through ThreadHelper.get in submission order. The output callback appends
		// the response and the error callback appends a RestResponse carrying the error, each
		// stamped against the shared start.
		List<RestResponse> restResponses = new ArrayList<>();
		while (!futures.isEmpty()) {
			Future<RestResponse> future = futures.remove(0);
			ThreadHelper.get(future, null, 
				output -> {
					restResponses.add(time(output, start));
				},
				error -> {
					restResponses.add(time(new RestResponse().setError(error), start));
				}
			);
		}
		return restResponses;
	}
	
	static Map<String, RestResponse> getRestResponses(final Map<String, Future<RestResponse>> futures, final Long start) {
		// Keyed form: entries are resolved in the iteration order of futures and stored in a
		// LinkedHashMap that keeps that order; the futures map itself is left as is.
		Map<String, RestResponse> restResponses = new LinkedHashMap<>();
		for (Map.Entry<String, Future<RestResponse>> entry : futures.entrySet()) {
			ThreadHelper.get(entry.getValue(), null, 
				output -> {
					RestResponse prev = restResponses.put(entry.getKey(), time(output, start));
				}, 
				error -> {
					RestResponse prev = restResponses.put(entry.getKey(), time(new RestResponse().setError(error), start));
					
				}
			);
		}
		return restResponses;
	}
	
	/**
	 * Wraps one request as a task. Exceptions from execute become an error response instead of
	 * failing the future, and the time is stamped when the task ends on the worker thread.
	 */
	private static <T> Callable<RestResponse> callable(final RestHandlerImpl<T> restHandler, final Object client, final RestClient restClient, final RestRequest restRequest, final Long start) {
		return () -> {
			RestResponse restResponse;
			try {
				restResponse = restHandler.execute(client, restClient, restRequest);
			} catch (Exception e) {
				restResponse = new RestResponse().setError(e);
			}
			return time(restResponse, start);
		};
	}
	
	private static <T> void destroy(final RestHandlerImpl<T> restHandler, final Object client) {
		// Only an explicit TRUE flag destroys the client; null counts as false.
		if (Boolean.TRUE.equals(restHandler.clientDestroyable)) {
			restHandler.destroy(client);
		}
	}
	
	private static <T> Long start(final RestHandlerImpl<T> restHandler) {
		// The start mark is requested only when enableExecutionTime is TRUE; when the result is
		// null, time() leaves responses untimed.
		return ObjectHelper.callIf(
			Boolean.TRUE.equals(restHandler.enableExecutionTime), 
			System::nanoTime
		);
	}
	
	private static RestResponse time(final RestResponse response, final Long start) {
		// Sets elapsed nanoseconds only when no time is set yet, so the first stamp wins and a
		// time set inside a worker task is not overwritten by the caller. Example: start 1000,
		// task ends at 5000 giving 4000, which is kept even if the caller stamps again at 6000.
		if (response != null && response.getTime() == null && start != null) {
			response.setTime(System.nanoTime() - start);
		}
		return response;
	}
	
	private static <T> CallSingle createCallSingleByTaskHandler(final RestHandlerImpl<T> restHandler) {
		// Fails when the call function is built, not on each call, if no taskHandler is
		// configured. Each call submits the request to the taskHandler and waits for its future.
		// The client is created before the start mark, so its setup is not timed. It is destroyed
		// even if submitting or waiting fails.
		ErrorHelper.throwNull(restHandler.taskHandler, "taskHandler required");
		return (restClient, restRequest) -> {
			final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
			final Object client = restHandler.client(rclient);
			final Long start = start(restHandler);
			RestResponse response;
			try {
				Future<RestResponse> future = restHandler.taskHandler.submit(callable(restHandler, client, rclient, restRequest, start));
				response = ThreadHelper.get(future); 
			} catch (Exception e) {
				response = new RestResponse().setError(e);
			} finally {
				destroy(restHandler, client);
			}
			return time(response, start);
		};
	}
	
	static <T> CallSingle createCallSingle(final RestHandlerImpl<T> restHandler) {
		// Uses the taskHandler only when enableRequestLimit is TRUE; otherwise the request runs on
		// the calling thread with the same client lifecycle.
		if (Boolean.TRUE.equals(restHandler.enableRequestLimit)) {
			return createCallSingleByTaskHandler(restHandler);
		}
		return (restClient, restRequest) -> {
			final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
			final Object client = restHandler.client(rclient);
			final Long start = start(restHandler);
			RestResponse response;
			try {
				response = restHandler.execute(client, rclient, restRequest);
			} catch (Exception e) {
				response = new RestResponse().setError(e);
			} finally {
				destroy(restHandler, client);
			}
			return time(response, start);
		};
	}
	
	static <T> CallList createCallList(final RestHandlerImpl<T> restHandler) {
		if (restHandler.taskHandler != null) {
			// Requests are submitted first and collected afterwards. Collection and client
			// destruction sit in finally, so if one submit throws, the futures already submitted
			// are still gathered before the shared client is destroyed, and the exception then
			// propagates.
			return (restClient, restRequests) -> {
				final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
				final Object client = restHandler.client(rclient);
				final List<Future<RestResponse>> futures = new ArrayList<>();
				// One start mark for the whole batch, so each response time runs from batch start
				// to that request's completion, including time spent queued.
				final Long start = start(restHandler);
				List<RestResponse> responses;
				try {
					// Execute
					for (RestRequest restRequest : restRequests) {
						Future<RestResponse> future = restHandler.taskHandler.submit(callable(restHandler, client, rclient, restRequest, start));					 										
						futures.add(future);
					}
				} finally {
					// Done
					responses = getRestResponses(futures, start);
					destroy(restHandler, client);
				}
				return responses;
			};
		}
		return (restClient, restRequests) -> {
			final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
			final Object client = restHandler.client(rclient);
			// Pool sized to the request count so all requests run at once: 3 requests give 3
			// threads, and an empty list still gets 1 because a fixed pool needs a positive size.
			final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
			final List<Future<RestResponse>> futures = new ArrayList<>();
			final Long start = start(restHandler);
			// Execute
			for (RestRequest restRequest : restRequests) {
				Future<RestResponse> future = executorService.submit(callable(restHandler, client, rclient, restRequest, start));
				futures.add(future);
			}
			// Done
			List<RestResponse> responses = getRestResponses(futures, start);
			// The pool belongs to this single call and is shut down once responses are gathered.
			executorService.shutdownNow();
			destroy(restHandler, client);
			return responses;
		};
	}
	
	/**
	 * Map counterpart of createCallList: keys pass through unchanged and results follow the
	 * request map's iteration order.
	 */
	static <T> CallMap createCallMap(final RestHandlerImpl<T> restHandler) {
		if (restHandler.taskHandler != null) {
			return (restClient, restRequests) -> {
				final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
				final Object client = restHandler.client(rclient);
				final Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
				final Long start = start(restHandler);
				Map<String, RestResponse> responses;
				try {
					// Execute
					for (Map.Entry<String, RestRequest> entry : restRequests.entrySet()){
						Future<RestResponse> future = restHandler.taskHandler.submit(callable(restHandler, client, rclient, entry.getValue(), start));					 										
						futures.put(entry.getKey(), future);
					}
				} finally {
					// Done
					responses = getRestResponses(futures, start);
					destroy(restHandler, client);
				}
				return responses;
			};
		}
		return (restClient, restRequests) -> {
			final RestClient rclient = ObjectHelper.useOrDefault(restClient, restHandler.defaultRestClient);
			final Object client = restHandler.client(rclient);
			// One thread per entry, at least one, as in the list form.
			final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
			final Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
			final Long start = start(restHandler);
			// Execute
			for (Map.Entry<String, RestRequest> entry : restRequests.entrySet()){
				Future<RestResponse> future = executorService.submit(callable(restHandler, client, rclient, entry.getValue(), start));
				futures.put(entry.getKey(), future);
			}
			// Done
			Map<String, RestResponse> responses = getRestResponses(futures, start);
			executorService.shutdownNow();
			destroy(restHandler, client);
			return responses;
		};
	}
	
}
