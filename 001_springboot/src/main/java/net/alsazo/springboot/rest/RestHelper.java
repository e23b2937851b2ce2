/*
 * Converts JSON result envelopes into Result, Page or plain data, keeps name-to-values maps with
 * optional case folding, and builds the call functions that run REST requests through a handler.
 * Each call function follows the same order: pick the given or the default client, get an HTTP
 * client from the handler, take an optional start time, run the requests, then release the HTTP
 * client once every response is in. Requests run on the calling thread, on the handler's
 * taskHandler, or on a fixed pool created for one batch. All responses in a batch are timed from
 * one shared start.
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
import net.alsazo.springboot.helper.FutureHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;

import org.springframework.util.Assert;

final class RestHelper {
	
	/**
	 * JSON keys of the result envelope that toResult and pageOf look for.
	 */
	private static class Field {
		private static final String STATUS = "status";
		private static final String ERROR 	= "error";
		private static final String DATA 	= "data";
	}
	
	private RestHelper() {}
	
	/**
	 * A null name or null values leaves the map untouched. Otherwise the map may be created here,
	 * so callers must keep the returned map, as RestRequest does.
	 */
	static Map<String, List<String>> set(boolean allCase, Map<String, List<String>> map, String name, List<String> values) {
		if(name != null && values != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			// Deleting first keeps one entry per name under case folding: setting "Accept" removes
			// an existing "accept" or "ACCEPT", and the value is then stored under the new
			// spelling.
			delete(allCase, map, name);
			map.put(name, values);
		}
		return map;
	}
	
	static Map<String, List<String>> set(boolean allCase, Map<String, List<String>> map, String name, String value) {
		if(name != null && value != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			delete(allCase, map, name);
			// The single value goes into a new ArrayList so that a later add can append to it.
			List<String> values = new ArrayList<>();
			values.add(value);
			map.put(name, values);
		}
		return map;
	}
	
	static Map<String, List<String>> add(boolean allCase, Map<String, List<String>> map, String name, String value) {
		if(name != null && value != null) {
			map = ObjectHelper.useOrDefault(map, LinkedHashMap::new);
			// get returns the list already stored in the map, or a new empty one. The value is
			// appended to that list, which must therefore be mutable, and the list is stored again
			// under the caller's spelling. With allCase on, add("Accept","b") on "accept"=[a]
			// leaves "Accept"=[a,b].
			List<String> values = get(allCase, map, name);
			delete(allCase, map, name);
			values.add(value);
			map.put(name, values);
		}
		return map;
	}
	
	/**
	 * Lookup tries the exact name, then, with allCase on, its lowercase and then its uppercase
	 * form. A mixed-case key such as "Content-Type" is therefore found only by that exact
	 * spelling. A miss returns a new empty list that is not put into the map, so the result is
	 * never null.
	 */
	static List<String> get(boolean allCase, Map<String, List<String>> map, String name) {
		List<String> values = null;
		if(map != null && name != null) {
			values = map.get(name);
			if(values == null && allCase) {
				values = map.get(name.toLowerCase());
				if(values == null) {
					values = map.get(name.toUpperCase());
				}
			}			
		}
		return values != null ? values : new ArrayList<>();
	}
	
	/**
	 * Returns the default when the name is missing and also when it maps to an empty list.
	 */
	static String get(boolean allCase, Map<String, List<String>> map, String name, String defaultValue) {
		List<String> values = get(allCase, map, name);
		return !values.isEmpty() ? values.get(0) : defaultValue;
	}
	
	static void remove(boolean allCase, Map<String, List<String>> map, String name) {
		if(map != null && name != null) {
			delete(allCase, map, name);
		}		
	}
		
	static void clear(Map<String, List<String>> map) {
		if(map != null) {
			map.clear();	
		}
	}
	
	/**
	 * Callers check that name is non-null before calling.
	 */
	private static void delete(boolean allCase, Map<String, List<String>> map, String name) {
		map.remove(name);
		if(allCase) {
			map.remove(name.toLowerCase());
			map.remove(name.toUpperCase());
		}
	}
	
	/**
	 * Page fields come from the whole node. The data array is then rebuilt element by element so
	 * that each item is converted to the requested type rather than left as a generic value.
	 */
	private static Page pageOf(JsonNode node, DataMapper dataMapper, Class<?> type) {
		if(node == null) {
			return null;
		}
		Page page = dataMapper.copy(node, Page.class);
		if(node.has(Field.DATA)) {
			List<Object> data = new ArrayList<>();
			ArrayNode items = dataMapper.copy(node.get(Field.DATA), ArrayNode.class);
			for(JsonNode item : items) {
			    Object object = dataMapper.copy(item, type);
			    data.add(object);
			}	
			page.setData(data);
		}
		return page;
	}
	
	private static Page pageOf(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef) {
		if(node == null) {
			return null;
		}
		Page page = dataMapper.copy(node, Page.class);
		if(node.has(Field.DATA)) {
			List<Object> data = new ArrayList<>();
			ArrayNode items = dataMapper.copy(node.get(Field.DATA), ArrayNode.class);
			for(JsonNode item : items) {
			    Object object = dataMapper.copy(item, typeRef);
			    data.add(object);
			}	
			page.setData(data);
		}
		return page;
	}
		
	/**
	 * Returns null when the node is null or has no status field. A single error value is wrapped
	 * in a one-element array and written back into the caller's node, so the node must be an
	 * ObjectNode. Data is cleared after the generic copy and then converted separately, either as
	 * a page of items or as one value of dataType.
	 */
	static Result toResult(JsonNode node, DataMapper dataMapper, Class<?> dataType, boolean isPage) {
		Result result = null;
		if(node != null && node.has(Field.STATUS)) {
			JsonNode error = null;
			if(node.has(Field.ERROR)) {
				error = node.get(Field.ERROR);
				if(!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode)node).set(Field.ERROR, error);
				}
			}
			result = dataMapper.copy(node, Result.class).setData(null);
			if(node.has(Field.DATA)) {
				JsonNode dataNode = node.get(Field.DATA);
			    Object data = isPage ? pageOf(dataNode, dataMapper, dataType) : dataMapper.copy(dataNode, dataType);
			    result.setData(data);
			}
		}
		return result;	
	}
	
	/**
	 * Same steps as the Class overload, but element types come from a TypeReference, which can
	 * carry generic parameters.
	 */
	static Result toResult(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef, boolean isPage) {
		Result result = null;
		if(node != null && node.has(Field.STATUS)) {
			JsonNode error = null;
			if(node.has(Field.ERROR)) {
				error = node.get(Field.ERROR);
				if(!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode)node).set(Field.ERROR, error);
				}
			}
			result = dataMapper.copy(node, Result.class).setData(null);
			if(node.has(Field.DATA)) {
				JsonNode dataNode = node.get(Field.DATA);
			    Object data = isPage ? pageOf(dataNode, dataMapper, typeRef) : dataMapper.copy(dataNode, typeRef);
			    result.setData(data);
			}
		}
		return result;	
	}
	
	/**
	 * Unwraps data from the envelope. An ERROR status throws ResultRuntimeException carrying the
	 * whole result, and a node with no status gives null.
	 */
	static <T> T toData(JsonNode node, DataMapper dataMapper, Class<T> type) {
		Result result = toResult(node, dataMapper, type, false);
		if(result != null) {
			if(Result.Status.ERROR == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (T)result.getData();
		}
		return null;
	}
	
	static <T> T toData(JsonNode node, DataMapper dataMapper, TypeReference<T> typeRef) {
		Result result = toResult(node, dataMapper, typeRef, false);
		if(result != null) {
			if(Result.Status.ERROR == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (T)result.getData();
		}
		return null;
	}
	
	/**
	 * Same as toData, but the data is built as a Page whose items are converted to type.
	 */
	static Page toPage(JsonNode node, DataMapper dataMapper, Class<?> type) {
		Result result = toResult(node, dataMapper, type, true);
		if(result != null) {
			if(Result.Status.ERROR == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (Page)result.getData();
		}
		return null;
	}
	
	static Page toPage(JsonNode node, DataMapper dataMapper, TypeReference<?> typeRef) {
		Result result = toResult(node, dataMapper, typeRef, true);
		if(result != null) {
			if(Result.Status.ERROR == result.getStatus().intValue()) {
				throw ResultRuntimeException.of(result);
			}
			return (Page)result.getData();
		}
		return null;
	}
	
	/**
	 * Takes futures from the head of the list, so the caller's list is empty afterwards and the
	 * responses keep submission order. A failed future still adds a RestResponse carrying the
	 * error, so the output has one entry per future.
	 */
	static List<RestResponse> getRestResponses(List<Future<RestResponse>> futures, final Long start) {
		List<RestResponse> responses = new ArrayList<>();
		while(!futures.isEmpty()) {
			Future<RestResponse> future = futures.remove(0);
			FutureHelper.get(
				future, 
				null, 
				res -> responses.add(time(res, start)), 
				err -> responses.add(time(new RestResponse().setError(err), start))
			);
		}
		return responses;
	}
	
	/**
	 * Iterates the futures map in its own order, so a LinkedHashMap keeps the caller's key order.
	 * Each key gets either its response or an error response.
	 */
	static Map<String, RestResponse> getRestResponses(Map<String, Future<RestResponse>> futures, final Long start) {
		Map<String, RestResponse> responses = new LinkedHashMap<>();
		for(Entry<String, Future<RestResponse>> entry : futures.entrySet()) {
			FutureHelper.get(
				entry.getValue(), 
				null, 
				res -> responses.put(entry.getKey(), time(res, start)), 
				err -> responses.put(entry.getKey(), time(new RestResponse().setError(err), start))
			);
		}
		return responses;
	}
	
	/**
	 * Exceptions from execute become error responses, so the future completes normally. The time
	 * is set here, when the task finishes.
	 */
	private static <T> Callable<RestResponse> callable(final RestHandlerImpl<T> handler, final Object httpClient, final RestClient restClient, final RestRequest restRequest, final Long start) {
		return () -> {
			RestResponse response;
			try {
				response = handler.execute(httpClient, restClient, restRequest);
			} catch(Exception e) {
				response = new RestResponse().setError(e);
			}
			return time(response, start);
		};	
	}
	
	/**
	 * A null or FALSE clientDestroyable leaves the HTTP client alone.
	 */
	private static <T> void destroy(final RestHandlerImpl<T> handler, final Object httpClient) {
		if(Boolean.TRUE.equals(handler.clientDestroyable)) {
			handler.destroy(httpClient);
		}
	}
	
	private static <T> Long start(final RestHandlerImpl<T> handler) {
		// Only takes a timestamp when enableExecutionTime is TRUE. With a null start, time()
		// leaves responses untimed.
		return ObjectHelper.callIf(Boolean.TRUE.equals(handler.enableExecutionTime), System::nanoTime);
	}
	
	/**
	 * Only fills in a missing time, so the first measurement wins. A response the task already
	 * timed at 40 ms keeps 40 ms when the outer code calls time() again later.
	 */
	private static RestResponse time(final RestResponse response, Long start) {
		if(response != null && response.getTime() == null && start != null) {
			response.setTime(System.nanoTime() - start);
		}
		return response;
	}
	
	private static <T> CallSingle createCallSingleByTaskHandler(final RestHandlerImpl<T> handler) {
		// Checked when the function is built, so a missing taskHandler fails at setup rather than
		// on the first call.
		Assert.notNull(handler.taskHandler, "taskHandler required");
		return (restClient, restRequest) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			Object httpClient = handler.client(rclient);
			Long start = start(handler);
			RestResponse response;
			try {
				// Waits for the task. Failures from submitting or waiting become an error
				// response, and the finally block releases the client only after the wait ends.
				Future<RestResponse> future = handler.taskHandler.submit(callable(handler, httpClient, rclient, restRequest, start));
				response = FutureHelper.get(future);
			} catch(Exception e) {
				response = new RestResponse().setError(e);				
			} finally {
				destroy(handler, httpClient);
			}
			return time(response, start);
		};	
	}
	
	/**
	 * With enableRequestLimit TRUE, single calls go through the shared taskHandler. Otherwise they
	 * run on the caller's thread. A null restClient argument falls back to
	 * handler.defaultRestClient.
	 */
	static <T> CallSingle createCallSingle(final RestHandlerImpl<T> handler) {
		if(Boolean.TRUE.equals(handler.enableRequestLimit)) {
			return createCallSingleByTaskHandler(handler);
		}
		return (restClient, restRequest) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			Object httpClient = handler.client(rclient);
			Long start = start(handler);
			RestResponse response;
			try {
				response = handler.execute(httpClient, rclient, restRequest);				
			} catch(Exception e) {
				response = new RestResponse().setError(e);				
			} finally {
				destroy(handler, httpClient);
			}
			return time(response, start);
		};
	}
	
	/**
	 * With a taskHandler, requests share that executor. Otherwise each call creates a pool with
	 * one thread per request, so the whole batch runs at once.
	 */
	static <T> CallList createCallList(final RestHandlerImpl<T> handler) {
		if(handler.taskHandler != null) {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				List<Future<RestResponse>> futures = new ArrayList<>();
				Long start = start(handler);
				List<RestResponse> responses;
				// The finally block waits for every task that was submitted before releasing the
				// client, even if a later submit throws. That exception still propagates once the
				// block ends.
				try {
					for(RestRequest restRequest : restRequests) {
						futures.add(handler.taskHandler.submit(callable(handler, httpClient, rclient, restRequest, start)));
					}
				} finally {
					responses = getRestResponses(futures, start);
					destroy(handler, httpClient);
				}
				return responses;
			};
		}
		return (restClient, restRequests) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			// One HTTP client is shared by all tasks of the batch, which may use it at the same
			// time.
			Object httpClient = handler.client(rclient);
			// a pool needs at least one thread, even for an empty request list
			ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
			List<Future<RestResponse>> futures = new ArrayList<>();
			Long start = start(handler);
			for(RestRequest restRequest : restRequests) {
				futures.add(executorService.submit(callable(handler, httpClient, rclient, restRequest, start)));
			}
			// Every response is collected before shutdownNow, so shutting down only frees idle
			// threads and interrupts no request.
			List<RestResponse> responses = getRestResponses(futures, start);
			executorService.shutdownNow();
			destroy(handler, httpClient);
			return responses;
		};
	}
	
	/**
	 * Keyed version of createCallList. Each response is stored under the key of its request.
	 */
	static <T> CallMap createCallMap(final RestHandlerImpl<T> handler) {
		if(handler.taskHandler != null) {
			return (restClient, restRequests) -> {
				RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
				Object httpClient = handler.client(rclient);
				Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
				Long start = start(handler);
				Map<String, RestResponse> responses;
				try {
					for(Entry<String, RestRequest> entry : restRequests.entrySet()) {
						Future<RestResponse> future = handler.taskHandler.submit(callable(handler, httpClient, rclient, entry.getValue(), start));
						futures.put(entry.getKey(), future);
					}
				} finally {
					responses = getRestResponses(futures, start);
					destroy(handler, httpClient);
				}
				return responses;
			};
		}
		return (restClient, restRequests) -> {
			RestClient rclient = ObjectHelper.useOrDefault(restClient, handler.defaultRestClient);
			Object httpClient = handler.client(rclient);
			// a pool needs at least one thread, even for an empty request map
			ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, restRequests.size()));
			Map<String, Future<RestResponse>> futures = new LinkedHashMap<>();
			Long start = start(handler);
			for(Entry<String, RestRequest> entry : restRequests.entrySet()) {
				Future<RestResponse> future = executorService.submit(callable(handler, httpClient, rclient, entry.getValue(), start));
				futures.put(entry.getKey(), future);
			}
			Map<String, RestResponse> responses = getRestResponses(futures, start);
			executorService.shutdownNow();
			destroy(handler, httpClient);
			return responses;
		};
	}
	
	/**
	 * Function shapes produced above for one request, a list of requests and a keyed map of
	 * requests.
	 */
	static interface CallSingle {
		RestResponse call(RestClient restClient, RestRequest restRequest);		
	}
	
	static interface CallList {
		List<RestResponse> call(RestClient restClient, List<RestRequest> restRequests);		
	}
	
	static interface CallMap {
		Map<String, RestResponse> call(RestClient restClient, Map<String, RestRequest> restRequests);		
	}
	
}
