/*
 * Configures and runs CRUD requests. Fluent setters collect the collaborators and options,
 * afterPropertiesSet checks the required ones and fills in defaults, and execute applies the
 * permission check and per-request property rules before handing the request to the action's
 * executor. The handler-wide options (native mode, default limit, named specifics) are shared by
 * every request, and execute relies on the defaults filled in by afterPropertiesSet.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.init.InitMapper;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public class CrudHandlerImpl implements CrudHandler, InitializingBean, InitMapper {

	private ApplicationContext applicationContext;
	private EntityTrxManager entityTrxManager;
	private CrudResource resource;
	private CrudPermission permission;
	
	private Boolean alwaysUseNative;
	private Integer defaultMaxLimit;
	/**
	 * Maps a name to the provider that resolves the value of a non-plain specific filter.
	 */
	private Map<String, CrudSpecific> specifics = new LinkedHashMap<>();
	
	public CrudHandlerImpl setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		return this;
	}
	
	public CrudHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	public CrudHandlerImpl setResource(CrudResource resource) {
		this.resource = resource;
		return this;
	}
	
	public CrudHandlerImpl setPermission(CrudPermission permission) {
		this.permission = permission;
		return this;
	}
	
	public CrudHandlerImpl setAlwaysUseNative(Boolean alwaysUseNative) {
		this.alwaysUseNative = alwaysUseNative;
		return this;
	}
	
	public CrudHandlerImpl setDefaultMaxLimit(Integer defaultMaxLimit) {
		this.defaultMaxLimit = defaultMaxLimit;
		return this;
	}
	
	/**
	 * The entries are copied, so later changes to the caller's map don't reach the handler; a null
	 * argument keeps the current map.
	 */
	public CrudHandlerImpl setSpecifics(Map<String, CrudSpecific> specifics) {
		if (specifics != null) {
			this.specifics = new LinkedHashMap<String, CrudSpecific>(specifics);
		}
		return this;
	}
	
	/**
	 * Both arguments must be non-null; a duplicate name replaces the earlier entry.
	 */
	public CrudHandlerImpl putSpecific(String name, CrudSpecific specific) {
		Assert.isTrue(name != null && specific != null, "CrudSpesific cannot be null");
		this.specifics.put(name, specific);
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(applicationContext, "applicationContext is required");
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		if (alwaysUseNative == null) {
			alwaysUseNative = false;
		}
		// A missing or non-positive limit, such as 0 or -5, becomes 100.
		if (defaultMaxLimit == null || defaultMaxLimit <= 0) {
			defaultMaxLimit = 100;
		}
	}
	
	@Override 
	public void onInitMapper() throws Exception {
		CrudHelper0.Mapper.initialize(entityTrxManager);
	}
	
	@Override
	public EntityTrxManager getEntityTrxManager() {
		return entityTrxManager;
	}
		
	@Override
	public CrudResource getCrudResource() {
		return resource;
	}
	
	@Override
	public CrudResult execute(CrudAction action, CrudRequest request) {
		// Permission is optional, so with none set every request passes; a refusal returns
		// NOT_ALLOWED without running the executor.
		if (permission != null) {
			boolean allowed = permission.isCrudAllowed(action, request);
			if (!allowed) {
				return CrudConstant.Error.NOT_ALLOWED;
			}
		}
		
		CrudProperties properties = request.getProperties();
		
		// The handler-wide flag can only switch native mode on; when it is false, the request
		// keeps its own setting.
		if (Boolean.TRUE.equals(this.alwaysUseNative)) {
			properties.setUseNative(true);
		}
		// Only an explicit FALSE drops stacks or loads; null leaves them in place.
		if (Boolean.FALSE.equals(properties.getEnableStack())) {
			request.setStacks(null);
		}
		if (Boolean.FALSE.equals(properties.getEnableLoad())) {
			request.setLoads(null);
		}
		// A request limit of null or 0 falls back to the handler default, e.g. 100 when nothing
		// was configured.
		if (properties.getMaxLimit() == null || properties.getMaxLimit() <= 0) {
			properties.setMaxLimit(defaultMaxLimit);
		}
		// selectFields acts as a whitelist: a request with no fields gets all of them, otherwise
		// only the allowed fields are kept, in request order, e.g. select [a,b] and request [b,c]
		// give [b].
		List<String> selectFields = properties.getSelectFields();
		if (selectFields != null && !selectFields.isEmpty()) {
			List<String> reqFields = request.getFields();
			if (reqFields == null || reqFields.isEmpty()) {
				request.setFields(new ArrayList<>(selectFields));
			} else {
				List<String> newFields = new ArrayList<>();
				for (String field : reqFields) {
					if (selectFields.contains(field)) {
						newFields.add(field);
					}
				}
				request.setFields(newFields);
			}
		}
		List<CrudProperties.SpecificFilter> filters = properties.getSpecificFilters();
		if (filters != null && !filters.isEmpty()) {
			List<Filter> spesifics = request.getSpesifics();
			if (spesifics == null) {
				spesifics = new ArrayList<>();
				request.setSpesifics(spesifics);
			}
			for (CrudProperties.SpecificFilter filter : filters) {
				Filter specific;
				// A null plain flag counts as plain and uses the configured value directly; only
				// an explicit FALSE treats the value as the name of a registered CrudSpecific.
				if (!Boolean.FALSE.equals(filter.getPlain())) {
					specific = Filter.and(filter.getField(), Condition.EQUAL, new Object[]{filter.getValue()});
				} else {
					// value is resolved by the named CrudSpecific
					Object value = getCrudSpecificValue(filter.getValue());
					specific = Filter.and(filter.getField(), Condition.EQUAL, new Object[]{value});
				}
				// The new filters are appended to any specifics already on the request rather than
				// replacing them.
				spesifics.add(specific);
			}
		}
		return action.getExecutor().execute(request);
	}
	
	@Override
	public CrudRequest getRequest(byte[] data) {
		return CrudHelper1.getRequest(this, data);
	}
	
	/**
	 * Assert throws IllegalArgumentException when no specific is registered under the name.
	 */
	private Object getCrudSpecificValue(String name) {
		CrudSpecific specific = specifics.get(name);
		Assert.notNull(specific, "CrudSpecific is not found: " + name);
		return specific.getCrudSpecificValue(applicationContext);
	}
	
}
