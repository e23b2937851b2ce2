package net.alsazo.springboot.rest;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.SelfReference;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;

/**
 * Base of the REST handlers: holds the settings and the single, list and map call strategies of
 * RestHelper. A subclass makes, uses and destroys its own HTTP client.
 */
public abstract class RestHandlerImpl<T> extends SelfReference<T> implements RestHandler, InitializingBean {

	private static final long serialVersionUID = -1585934361316226717L;
	
	transient DataMapper dataMapper;
	RestClient defaultRestClient;
	Boolean clientDestroyable;
	Boolean enableExecutionTime;
	Boolean enableRequestLimit;
	transient TaskHandler taskHandler;
	protected transient HttpClientCreator httpClientCreator;
	
	private transient RestHelper.CallSingle callSingle;
	private transient RestHelper.CallList callList;
	private transient RestHelper.CallMap callMap;
	
	public T setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return self();
	}
	
	public T setDefaultRestClient(RestClient defaultRestClient) {
		this.defaultRestClient = defaultRestClient;
		return self();
	}
	
	public T setClientDestroyable(Boolean clientDestroyable) {
		this.clientDestroyable = clientDestroyable;
		return self();
	}
	
	public T setEnableExecutionTime(Boolean enableExecutionTime) {
		this.enableExecutionTime = enableExecutionTime;
		return self();
	}
	
	/**
	 * With TRUE each single call runs through taskHandler, which is then required.
	 */
	public T setEnableRequestLimit(Boolean enableRequestLimit) {
		this.enableRequestLimit = enableRequestLimit;
		return self();
	}
	
	/**
	 * When set, list and map calls run on it instead of a pool made per call.
	 */
	public T setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return self();
	}
	
	public T setHttpClientCreator(HttpClientCreator httpClientCreator) {
		this.httpClientCreator = httpClientCreator;
		return self();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		// The helpers read the default parameters without a null check.
		defaultRestClient = ObjectHelper.useOrDefault(defaultRestClient, RestClient::new);
		defaultRestClient.setParameters(ObjectHelper.useOrDefault(defaultRestClient.getParameters(), MapStringObject::new));
		callSingle = RestHelper.createCallSingle(this);
		callList = RestHelper.createCallList(this);
		callMap = RestHelper.createCallMap(this);
	}
	
	@Override
	public RestResponse call(RestClient restClient, RestRequest restRequest) {
		return callSingle.call(restClient, restRequest);
	}
	
	@Override
	public List<RestResponse> call(RestClient restClient, List<RestRequest> restRequests) {
		return callList.call(restClient, restRequests);
	}
	
	@Override
	public Map<String, RestResponse> call(RestClient restClient, Map<String, RestRequest> restRequests) {
		return callMap.call(restClient, restRequests);
	}
	
	protected abstract Object client(RestClient restClient);
	
	protected abstract RestResponse execute(Object httpClient, RestClient restClient, RestRequest restRequest) throws Exception;
	
	protected abstract void destroy(Object httpClient);
	
}
