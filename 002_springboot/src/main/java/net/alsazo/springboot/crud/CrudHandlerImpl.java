/*
 * Configurable CRUD handler that is built with chained setters, then completed by
 * afterPropertiesSet, which requires the transaction manager and fills defaults for the unset
 * options. execute normalizes a request against its CrudProperties (native mode, stack and load
 * switches, page limit, field selection, excludes and specific filters) and then hands it to the
 * action's executor. Bulk calls pass the handler itself, with its size and layer limits, to
 * CrudHelperBulk, so every bulk item goes through the same logic. Named CrudSpecificValueGetters
 * supply the values of non-plain specific filters at execution time.
 */
package net.alsazo.springboot.crud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;

public class CrudHandlerImpl implements CrudHandler, CrudBulk, InitializingBean, InitMapper {
	
	private EntityTrxManager entityTrxManager;
	private CrudResource resource;
	private CrudPermission permission;
	private Boolean alwaysUseNative;
	private Integer defaultMaxLimit;
	private Boolean infoEnabled;
	/**
	 * Keyed by the name that a non-plain specific filter carries as its value; a LinkedHashMap
	 * keeps insertion order.
	 */
	private Map<String, CrudSpecificValueGetter> specificValueGetters = new LinkedHashMap<>();
	
	private Boolean bulkEnabled;
	private Integer maxBulkSize;
	private Integer maxBulkLayer;
		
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

	/**
	 * Flag apakah selalu menggunakan secara native.
	 * Tersedia juga parameter untuk masing-masing CRUD properties.
	 * Default: false 
	 * 
	 * @param alwaysUseNative Flag
	 * @return CrudHandlerImpl
	 */
	public CrudHandlerImpl setAlwaysUseNative(Boolean alwaysUseNative) {
		this.alwaysUseNative = alwaysUseNative;
		return this;
	}

	/**
	 * Default max limit untuk paging
	 * Default: 100
	 * 
	 * @param defaultMaxLimit
	 * @return CrudHandlerImpl
	 */
	public CrudHandlerImpl setDefaultMaxLimit(Integer defaultMaxLimit) {
		this.defaultMaxLimit = defaultMaxLimit;
		return this;
	}

	/**
	 * Flag apakah informasi terkait action disertakan dalam hasil aksi. 
	 * Default: true
	 * 
	 * @param infoEnabled Flag
	 * @return CrudHandlerImpl
	 */
	public CrudHandlerImpl setInfoEnabled(Boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
		return this;
	}
	
	public CrudHandlerImpl setSpecificValueGetters(Map<String, CrudSpecificValueGetter> specificValueGetters) {
		// A null map is ignored and leaves the current getters in place; otherwise the contents
		// are replaced, not merged.
		if (specificValueGetters != null) {
			this.specificValueGetters.clear();
			this.specificValueGetters.putAll(specificValueGetters);
		}
		return this;
	}
	
	public CrudHandlerImpl putSpecific(String name, CrudSpecificValueGetter specificValueGetter) {
		// Entries with a null name or null getter are silently skipped.
		if (name != null && specificValueGetter != null) {
			this.specificValueGetters.put(name, specificValueGetter);
		}
		return this;
	}

	public CrudHandlerImpl setBulkEnabled(Boolean bulkEnabled) {
		this.bulkEnabled = bulkEnabled;
		return this;
	}

	public CrudHandlerImpl setMaxBulkSize(Integer maxBulkSize) {
		this.maxBulkSize = maxBulkSize;
		return this;
	}
	
	public CrudHandlerImpl setMaxBulkLayer(Integer maxBulkLayer) {
		this.maxBulkLayer = maxBulkLayer;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, () -> "entityTrxManager required");
		
		alwaysUseNative = ObjectHelper.useOrDefault(alwaysUseNative, false);
		// Null or non-positive limits become 100, so -5 or 0 gives 100 while 50 stays 50.
		defaultMaxLimit = ObjectHelper.useOrElse((defaultMaxLimit != null && defaultMaxLimit > 0), defaultMaxLimit, 100);
		infoEnabled = ObjectHelper.useOrDefault(infoEnabled, true);
		
		bulkEnabled = ObjectHelper.useOrDefault(bulkEnabled, true);
		maxBulkSize = ObjectHelper.useOrDefault(maxBulkSize, 0);
		maxBulkLayer = ObjectHelper.useOrDefault(maxBulkLayer, 0);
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
	public boolean isInfoEnabled() {
		// Compared with Boolean.TRUE, so a null flag, as before afterPropertiesSet has run, counts
		// as disabled.
		return Boolean.TRUE.equals(infoEnabled);
	}
	
	@Override
	public CrudRequest getRequest(byte[] data) {
		return CrudHelper1.getRequest(this, data);
	}

	@Override
	public Result execute(CrudAction action, CrudRequest request) {
		CrudHelper1.checkAction(permission, action, request);
		
		// Properties are created when absent and set back on the request, so the later steps and
		// the executor work on the same object.
		CrudProperties properties = ObjectHelper.useOrDefault(request.getProperties(), CrudProperties::new);
		request.setProperties(properties);
		ObjectHelper.runIf(Boolean.TRUE.equals(alwaysUseNative), () -> properties.setUseNative(true));
		// Only an explicit FALSE disables stacks or loads; null leaves the request's values
		// untouched.
		ObjectHelper.runIf(Boolean.FALSE.equals(properties.getEnableStack()), () -> request.setStacks(null));
		ObjectHelper.runIf(Boolean.FALSE.equals(properties.getEnableLoad()), () -> request.setLoads(null));
		ObjectHelper.runIf(
			properties.getMaxLimit() == null || properties.getMaxLimit() <= 0, 
			() -> properties.setMaxLimit(defaultMaxLimit)
		);
		
		StringSet selectFields = properties.getSelectFields();
		// With a select list configured, requested fields are narrowed to it, so select {a,b} and
		// requested {b,c} give {b}; no requested fields gives a copy of the whole select list. The
		// result can be empty when nothing overlaps.
		ObjectHelper.runIf(
			selectFields != null && !selectFields.isEmpty(),
			() -> {
				StringSet reqFields = request.getFields();
				ObjectHelper.runOrElse(
					reqFields != null && !reqFields.isEmpty(), 
					() -> {
						StringSet newFields = new StringSet();
						for (String field : reqFields) {
							ObjectHelper.runIf(selectFields.contains(field), () -> newFields.add(field));
						}
						request.setFields(newFields);
					}, 
					() -> request.setFields(new StringSet(selectFields))
				);
			}
		);
		// Configured excludes and requested excludes are unioned into a fresh set, so the request
		// always leaves with a non-null exclude set.
		StringSet excludeFields = ObjectHelper.callOrElse(
			properties.getExcludeFields() != null,
			() -> new StringSet(properties.getExcludeFields()),
			() -> new StringSet()
		);
		ObjectHelper.runIf(request.getExcludes() != null, () -> excludeFields.addAll(request.getExcludes()));
		request.setExcludes(excludeFields);
	
		List<SpecificFilter> specificFilters = properties.getSpecificFilters();
		ObjectHelper.runIf(
			specificFilters != null && !specificFilters.isEmpty(),
			() -> {
				for (SpecificFilter specificFilter : specificFilters) {
					// A filter counts as plain unless getPlain is explicitly FALSE; plain filters
					// use their value literally, while the others treat the value as a getter
					// name.
					Filter specific = ObjectHelper.callOrElse(
						!Boolean.FALSE.equals(specificFilter.getPlain()),
						() -> Filter.and(specificFilter.getField(), specificFilter.getCondition().getCondition(), specificFilter.getValue()),
						() -> {
							// The getter is consulted only when the condition takes a value;
							// otherwise the filter is built with a null value.
							Object value = ObjectHelper.callIf(
								specificFilter.getCondition().isValuable(), 
								() -> getCrudSpecificValue(specificFilter.getValue(), properties.getEntityInfo(), request.getReplica())
							);
							return Filter.and(specificFilter.getField(), specificFilter.getCondition().getCondition(), value);
						}
					);
					request.addSpesific(specific);
				}
			}
		);
		
		return action.getExecutor().execute(request);
	}

	@Override
	public List<Result> bulkList(TaskHandler taskHandler, byte[] data) {
		return bulkList(taskHandler, null, data);
	}
	
	@Override
	public List<Result> bulkList(TaskHandler taskHandler, CrudPermission permission, byte[] data) {
		// Bulk is refused unless the flag is exactly TRUE; after afterPropertiesSet it defaults to
		// true.
		ErrorMessage.throwIf(!Boolean.TRUE.equals(bulkEnabled), () -> ErrorMessage.Crud.BULK_NOT_ENABLED);
		return CrudHelperBulk.bulkList(this, permission, maxBulkSize, taskHandler, maxBulkLayer, data);
	}
	
	@Override
	public List<Result> bulkList(byte[] data) {
		return bulkList(null, data);
	}
	
	@Override
	public Map<String, Result> bulkMap(TaskHandler taskHandler, byte[] data) {
		return bulkMap(taskHandler, null, data);
	}
	
	@Override
	public Map<String, Result> bulkMap(TaskHandler taskHandler, CrudPermission permission, byte[] data) {
		ErrorMessage.throwIf(!Boolean.TRUE.equals(bulkEnabled), () -> ErrorMessage.Crud.BULK_NOT_ENABLED);
		return CrudHelperBulk.bulkMap(this, permission, maxBulkSize, taskHandler, maxBulkLayer, data);
	}
	
	@Override
	public Map<String, Result> bulkMap(byte[] data) {
		return bulkMap(null, data);
	}
	
	/**
	 * An unknown name raises SPECIFIC_NOT_FOUND with the name as detail, so a misconfigured filter
	 * fails the request instead of filtering on null.
	 */
	private Object getCrudSpecificValue(String name, EntityInfo entityInfo, Integer replica) {
		CrudSpecificValueGetter specificValueGetter = specificValueGetters.get(name);
		ErrorMessage.throwIf(
			null == specificValueGetter, 
			() -> ErrorMessage.Crud.SPECIFIC_NOT_FOUND, 
			() -> name
		);
		return specificValueGetter.getCrudSpecificValue(entityInfo, replica);
	}
	
}
