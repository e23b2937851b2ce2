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

/**
 * 
 * <pre>
 * Implementasi kelas <b>CrudHandler</b>.
 * 
 * Kelas {@link CrudResource} harus dibuat instance-nya, 
 * jika ingin menggunakan <code>CRUD</code> resource 
 * melalui komponen kelas ini.
 * 
 * Sebaiknya instance kelas ini dibuat tunggal (singleton, thread-safe)
 * sehingga bisa dipakai bersama.
 * 
 * </pre>
 *
 */
public class CrudHandlerImpl implements CrudHandler, CrudBulk, InitializingBean, InitMapper {

	/**
	 * <pre>
	 * Entity transaction manager.
	 * </pre>
	 */
	private EntityTrxManager entityTrxManager;
	
	/**
	 * <pre>
	 * CRUD resource.
	 * </pre>
	 */
	private CrudResource resource;
		
	/**
	 * <pre>
	 * CRUD permission.
	 * </pre>
	 */
	private CrudPermission permission;
			
	/**
	 * <pre>
	 * Selalu gunakan <b>native</b> query.
	 * </pre>
	 */
	private Boolean alwaysUseNative;
	
	/**
	 * <pre>
	 * Maksimum limit / batas.
	 * </pre>
	 */
	private Integer defaultMaxLimit;
	
	/**
	 * <pre>
	 * Info <code>Joins</code>, <code>Stacks</code> CRUD, <code>EntityInfos</code> enabled.
	 * </pre>
	 */
	private Boolean infoEnabled;
	
	/**
	 * <pre>
	 * Specific value getters / key selector methods.
	 * </pre>
	 */
	private Map<String, CrudSpecificValueGetter> specificValueGetters;
	
	/**
	 * <pre>
	 * Bulk enabled.
	 * </pre>
	 */
	private Boolean bulkEnabled;
	
	/**
	 * <pre>
	 * Maksimum item / size bulk.
	 * </pre>
	 */
	private Integer maxBulkSize;
	
	/**
	 * <pre>
	 * Maksimum item / size bulk layer.
	 * </pre>
	 */
	private Integer maxBulkLayer;
	
	/**
	 * <pre>
	 * Constructor.
	 * </pre>
	 */
	public CrudHandlerImpl() {
		// The map exists from construction so getters can be registered through either setter
		// before Spring calls afterPropertiesSet. LinkedHashMap keeps registration order.
		specificValueGetters = new LinkedHashMap<>();
	}

	/**
	 * <pre>
	 * Set entity transaction manager.
	 * </pre>
	 * @param entityTrxManager
	 * @return
	 */
	public CrudHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	/**
	 * <pre>
	 * Set CRUD resource.
	 * </pre>
	 * @param resource
	 * @return
	 */
	public CrudHandlerImpl setResource(CrudResource resource) {
		this.resource = resource;
		return this;
	}

	/**
	 * <pre>
	 * Set CRUD permission.
	 * </pre>
	 * @param permission
	 * @return
	 */
	public CrudHandlerImpl setPermission(CrudPermission permission) {
		this.permission = permission;
		return this;
	}
	
	/**
	 * <pre>
	 * Set selalu gunakan <b>native</b> query.
	 * </pre>
	 * @param alwaysUseNative
	 * @return
	 */
	public CrudHandlerImpl setAlwaysUseNative(Boolean alwaysUseNative) {
		this.alwaysUseNative = alwaysUseNative;
		return this;
	}

	/**
	 * <pre>
	 * Set maksimum limit default.
	 * </pre>
	 * @param defaultMaxLimit
	 * @return
	 */
	public CrudHandlerImpl setDefaultMaxLimit(Integer defaultMaxLimit) {
		this.defaultMaxLimit = defaultMaxLimit;
		return this;
	}
	
	/**
	 * <pre>
	 * Set info <code>Joins</code>, <code>Stacks</code> CRUD, <code>EntityInfos</code> enabled.
	 * </pre>
	 * @param infoEnabled
	 * @return
	 */
	public CrudHandlerImpl setInfoEnabled(Boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
		return this;
	}
	
	/**
	 * <pre>
	 * Set specific value getters.
	 * </pre>
	 * @param specificValueGetters
	 * @return
	 */
	public CrudHandlerImpl setSpecificValueGetters(Map<String, CrudSpecificValueGetter> specificValueGetters) {
		// A null argument leaves the current getters untouched. A non-null map replaces them all,
		// and its entries are copied, so later changes to the caller's map are not seen here.
		if (specificValueGetters != null) {
			this.specificValueGetters.clear();
			this.specificValueGetters.putAll(specificValueGetters);
		}
		return this;
	}
	
	/**
	 * <pre>
	 * Put specific value getter.
	 * </pre>
	 * @param key
	 * @param specificValueGetter
	 * @return
	 */
	public CrudHandlerImpl putSpecific(String key, CrudSpecificValueGetter specificValueGetter) {
		// A null key or getter is ignored. Reusing a key replaces the earlier getter.
		if (key != null && specificValueGetter != null) {
			this.specificValueGetters.put(key, specificValueGetter);
		}
		return this;
	}
	
	/**
	 * <pre>
	 * Set bulk enabled.
	 * </pre>
	 * @param bulkEnabled
	 * @return
	 */
	public CrudHandlerImpl setBulkEnabled(Boolean bulkEnabled) {
		this.bulkEnabled = bulkEnabled;
		return this;
	}
	
	/**
	 * <pre>
	 * Set maksimum item / size bulk.
	 * </pre>
	 * @param maxBulkSize
	 * @return
	 */
	public CrudHandlerImpl setMaxBulkSize(Integer maxBulkSize) {
		this.maxBulkSize = maxBulkSize;
		return this;
	}
	
	/**
	 * <pre>
	 * Set maksimum item / size bulk layer.
	 * </pre>
	 * @param maxBulkLayer
	 * @return
	 */
	public CrudHandlerImpl setMaxBulkLayer(Integer maxBulkLayer) {
		this.maxBulkLayer = maxBulkLayer;
		return this;
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// This runs after all setters. Every option left null is given its default here, so the
		// Boolean fields are non-null afterwards.
		ErrorHelper.throwIf(null == entityTrxManager, "entityTrxManager required");	
		this.alwaysUseNative 	= ObjectHelper.useOrDefault(alwaysUseNative, false);
		// Null, zero or negative becomes 100. For example, -5 becomes 100 and 250 stays 250.
		this.defaultMaxLimit 	= ObjectHelper.useOrElse(defaultMaxLimit != null && defaultMaxLimit > 0, defaultMaxLimit, 100);
		this.infoEnabled 		= ObjectHelper.useOrDefault(infoEnabled, true);
		this.bulkEnabled 		= ObjectHelper.useOrDefault(bulkEnabled, true);
		// Zero is passed unchanged to CrudHelperBulk, which decides what it means.
		this.maxBulkSize 		= ObjectHelper.useOrDefault(maxBulkSize, 0);
		this.maxBulkLayer 		= ObjectHelper.useOrDefault(maxBulkLayer, 0);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public void onInitMapper() throws Exception {
		// initialize global mapper
		CrudHelper0.Mapper.initialize(entityTrxManager);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public EntityTrxManager getEntityTrxManager() {
		return entityTrxManager;
	}

	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public CrudResource getCrudResource() {
		return resource;
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public boolean isInfoEnabled() {
		// Null counts as disabled, which only matters before afterPropertiesSet has run.
		return Boolean.TRUE.equals(infoEnabled);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public CrudRequest getRequest(byte[] data) {
		return CrudHelper1.getRequest(this, data);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public Result execute(final CrudAction action, final CrudRequest request) {
		// Without a permission object, this check allows every action.
		if(permission != null) {
			boolean allowed = permission.isCrudAllowed(action, request);
			ErrorMessage.throwIf(!allowed, ErrorMessage.Crud.ACTION_NOT_ALLOWED, action.name());
		}
		// A request without properties gets a fresh CrudProperties, so the steps below never meet
		// null.
		final CrudProperties properties = ObjectHelper.useOrDefault(request.getProperties(), CrudProperties::new);
		request.setProperties(properties);
		// This can only force native mode on. When the flag is false, the properties keep their
		// own setting.
		ObjectHelper.runIf(Boolean.TRUE.equals(alwaysUseNative), () -> 
			properties.setUseNative(Boolean.TRUE)
		);		
		// Only an explicit FALSE drops stacks or loads. Null keeps them.
		ObjectHelper.runIf(Boolean.FALSE.equals(properties.getEnableStack()), () -> 
			request.setStacks(null)
		);
		ObjectHelper.runIf(Boolean.FALSE.equals(properties.getEnableLoad()), () -> 
			request.setLoads(null)
		);
		// Example: a request maxLimit of 0 or null takes defaultMaxLimit (100 by default), while
		// 20 is kept.
		ObjectHelper.runIf(properties.getMaxLimit() == null || properties.getMaxLimit() <= 0, () ->
			properties.setMaxLimit(defaultMaxLimit)
		);
		// Select fields act as a whitelist. With select {id,name} and requested {name,pwd}, the
		// request gets {name}. No requested fields gives all of {id,name}. No overlap leaves an
		// empty set.
		StringSet selectFields = properties.getSelectFields();
		ObjectHelper.runIf(selectFields != null && !selectFields.isEmpty(), () -> {
			StringSet reqFields = request.getFields();
			ObjectHelper.runOrElse(reqFields != null && !reqFields.isEmpty(), () -> {
				StringSet newFields = new StringSet();
				for (String field : reqFields) {
					ObjectHelper.runIf(selectFields.contains(field), () -> newFields.add(field));
				}
				request.setFields(newFields);
			}, () -> 
				request.setFields(new StringSet(selectFields)) 
			);
		});
		// The union is built in a new set so the properties' own exclude set is not modified. The
		// request always ends up with a non-null excludes set.
		StringSet excludeFields = ObjectHelper.callOrElse(properties.getExcludeFields() != null,
			() -> new StringSet(properties.getExcludeFields()),
			() -> new StringSet()
		);
		ObjectHelper.runIf(request.getExcludes() != null, () -> excludeFields.addAll(request.getExcludes()));
		request.setExcludes(excludeFields);
		List<SpecificFilter> specificFilters = properties.getSpecificFilters();
		ObjectHelper.runIf(specificFilters != null && !specificFilters.isEmpty(), () -> {
			for (SpecificFilter specificFilter : specificFilters) {
				// A null or TRUE plain flag uses the stored value as it is. FALSE resolves the
				// value through a registered getter, and only for conditions that take a value;
				// otherwise the value is null.
				Filter specific = ObjectHelper.callOrElse(!Boolean.FALSE.equals(specificFilter.getPlain()), () -> 
					Filter.and(
						specificFilter.getField(),
						specificFilter.getCondition().getCondition(),
						specificFilter.getValue()
					),
					() -> {
						Object value = ObjectHelper.callIf(specificFilter.getCondition().isValuable(), () ->
							getCrudSpecificValue(specificFilter.getValue(), properties.getEntityInfo(), request.getReplica())
						);
						return Filter.and(
							specificFilter.getField(),
							specificFilter.getCondition().getCondition(),
							value
						);
					}
				);
				request.addSpesific(specific);
			}
		});
		return action.getExecutor().execute(request);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public List<Result> bulkList(TaskHandler taskHandler, byte[] data) {
		// Null counts as disabled, but afterPropertiesSet defaults the flag to true.
		ErrorMessage.throwIf(!Boolean.TRUE.equals(bulkEnabled), ErrorMessage.Crud.BULK_NOT_ENABLED);
		return CrudHelperBulk.bulkList(this, maxBulkSize, taskHandler, maxBulkLayer, data);
	}

	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public List<Result> bulkList(byte[] data) {
		return bulkList(null, data);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public Map<String, Result> bulkMap(TaskHandler taskHandler, byte[] data) {
		ErrorMessage.throwIf(!Boolean.TRUE.equals(bulkEnabled), ErrorMessage.Crud.BULK_NOT_ENABLED);
		return CrudHelperBulk.bulkMap(this, maxBulkSize, taskHandler, maxBulkLayer, data);
	}
	
	/**
	 * <pre>
	 * {@inheritDoc}
	 * </pre>
	 */
	@Override
	public Map<String, Result> bulkMap(byte[] data) {
		return bulkMap(null, data);
	}
	
	/**
	 * <pre>
	 * Execute specific value getter.
	 * </pre>
	 * @param name
	 * @param entityInfo
	 * @param replica
	 * @return
	 */
	private Object getCrudSpecificValue(String name, EntityInfo entityInfo, Integer replica) {
		// An unknown name fails with SPECIFIC_NOT_FOUND and the action is not executed.
		CrudSpecificValueGetter specificValueGetter = specificValueGetters.get(name);
		ErrorMessage.throwIf(null == specificValueGetter, ErrorMessage.Crud.SPECIFIC_NOT_FOUND, name);
		return specificValueGetter.getCrudSpecificValue(entityInfo, replica);
	}
	
}
