/*
 * Serves as the admin back end of a Spring application: it gathers settings and collaborators,
 * builds the admin state, and answers admin queries about beans, caches, Redis, audits, entities,
 * schedulers, tasks, requests and Kafka. Chained setters fill the fields, and afterPropertiesSet
 * then normalises paths and picks the role storage. onConfigureBean keeps the ApplicationContext,
 * derives the role key prefix and runs onReloadBean, which reloads properties and variables, calls
 * the same-package Helper classes to populate the shared fields, and rebuilds the grid handler and
 * menus. Most remaining methods pass this instance or one of its maps to those helpers.
 * afterPropertiesSet must run before onConfigureBean, because the reload reads the trimmed
 * configurationFile.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.val;
import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudHandler;
import net.alsazo.springboot.crud.CrudRequest;
import net.alsazo.springboot.definition.AdminDefinition;
import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.grid.GridHandler;
import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.rest.RestHandler;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskInfo;
import net.alsazo.springboot.task.TaskRun;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/**
 * The lifecycle interfaces set the call order; the fields without a modifier are package-private,
 * so same-package code that is handed this instance can read and fill them.
 */
@Slf4j
public class AdminHandlerImpl implements AdminHandler, AdminManager, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure {

	/**
	 * Optional hook: when set, the reload task calls it in place of HelperAdmin.syncToCentral.
	 */
	public interface SyncToCentral {
		void doSyncToCentral(AdminProperties properties) throws Exception;
	}
	
	/**
	 * Optional hook: when set, getSecurityUser resolves tokens through it in place of
	 * HelperAdmin.getSecurityUser.
	 */
	public interface CheckTokenCentral {
		SecurityUser doCheckTokenCentral(AdminProperties properties, String token) throws Exception;
	}
	
	/**
	 * Called after the sync step in the same try block, so it is skipped if the sync throws.
	 */
	public interface AfterReload {
		void doAfterReload(AdminHandler adminHandler) throws Exception;
	}
	
	/**
	 * Becomes true only after the first onReloadBean in onConfigureBean returns; crud, beans and
	 * grid check it through BeanConfigure.checkBeanConfigure.
	 */
	private boolean configured = false;
	
	/**
	 * When non-empty after trimming, each reload loads properties from this file; otherwise it
	 * copies inProperties.
	 */
	private String configurationFile;
	private SyncToCentral syncToCentral;
	private CheckTokenCentral checkTokenCentral;
	private AfterReload afterReload;
	private Map<String, GridOption> gridOptions;
	private Map<String, GridAdditional> gridAdditionals;
	/**
	 * Holds what setProperties received; the active settings live in properties, which each reload
	 * replaces.
	 */
	private AdminProperties inProperties;
	
	private String apiPath;
	private String webPath;
	private String webLocation;
	private TimeValue webCacheMaxAge;
	private Boolean webResourceChain;
	private Boolean webEnabled;
	
	/**
	 * Rebuilt on every reload from system and environment properties; unlike info, it is not
	 * wrapped as unmodifiable.
	 */
	private MapStringObject vars;
	private MapStringObject info;
	private List<AdminMenu> menus;
	
	private AdminProperties properties;
	
	/**
	 * Typed as Object; a non-null value makes afterPropertiesSet choose the Redis role operation.
	 */
	Object redisTemplate;
	StorageKeyParam storageKeyParam;
	MessageHandler messageHandler;
	ApplicationContext applicationContext;
	String requestMappingHandlerMappingBeanName;
	BinarySerializer binarySerializer;
	
	GridHandler gridHandler;
	CrudHandler crudHandler;
	RestHandler restHandler;
	
	/**
	 * Names offered by reload(); reloadBeans maps each name to the bean that reload(name) calls.
	 */
	StringSet reloadKeys;
	Map<String, BeanReload> reloadBeans;
	
	Map<String, HelperObject.AdminCacheInfo> cacheGroupInfos;
	Map<String, HelperObject.AdminCacheInfo> cacheSingleInfos;
	
	Map<String, HelperObject.AdminRedisInfo> redisInfos;
	
	Map<String, HelperObject.AdminAuditInfo> auditInfos;
	
	Map<String, AdminTrxManagerInfo> trxManagerInfos;
	
	Map<String, SchedulerHandler> schedulerHandlers;
	
	Map<String, HelperObject.AdminKafkaInfo> kafkaInfos;
	
	SchedulerHandler defaultSchedulerHandler;
	
	Map<String, TaskHandler> taskHandlers;
	TaskHandler defaultTaskHandler;
	
	List<RequestInfo> requestInfos;
	List<BeanInfo> beanInfos;
	
	/**
	 * Created eagerly, so it is never null, even before any populate step runs.
	 */
	Map<String, byte[]> roleStores = new LinkedHashMap<>();
	
	String rolePrefix;
	/**
	 * Chosen once in afterPropertiesSet and unlocked in onShutdownBean.
	 */
	HelperRole.Operation roleOperation;
	
	public AdminHandlerImpl setRequestMappingHandlerMappingBeanName(String requestMappingHandlerMappingBeanName) {
		this.requestMappingHandlerMappingBeanName = requestMappingHandlerMappingBeanName;
		return this;
	}
	
	public AdminHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public AdminHandlerImpl setRedisTemplate(Object redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}
	
	public AdminHandlerImpl setStorageKeyParam(StorageKeyParam storageKeyParam) {
		this.storageKeyParam = storageKeyParam;
		return this;
	}
	
	public AdminHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	public AdminHandlerImpl setRestHandler(RestHandler restHandler) {
		this.restHandler = restHandler;
		return this;
	}
	
	public AdminHandlerImpl setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
		return this;
	}
	
	public AdminHandlerImpl setGridOptions(Map<String, GridOption> gridOptions) {
		this.gridOptions = gridOptions;
		return this;
	}
	
	/**
	 * Null names or options are ignored; a HashMap is created on first use, while a map given
	 * through setGridOptions is written into as is.
	 */
	public AdminHandlerImpl putGridOption(String name, GridOption gridOption) {
		if (name != null && gridOption != null) {
			this.gridOptions = ObjectHelper.useOrDefault(this.gridOptions, HashMap::new);
			this.gridOptions.put(name, gridOption);
		}
		return this;
	}
	
	public AdminHandlerImpl setGridAdditionals(Map<String, GridAdditional> gridAdditionals) {
		this.gridAdditionals = gridAdditionals;
		return this;
	}
	
	/**
	 * Same rules as putGridOption: nulls ignored, HashMap created lazily.
	 */
	public AdminHandlerImpl putGridAdditional(String name, GridAdditional gridAdditional) {
		if (name != null && gridAdditional != null) {
			this.gridAdditionals = ObjectHelper.useOrDefault(this.gridAdditionals, HashMap::new);
			this.gridAdditionals.put(name, gridAdditional);
		}
		return this;
	}
	
	public AdminHandlerImpl setSyncToCentral(SyncToCentral syncToCentral) {
		this.syncToCentral = syncToCentral;
		return this;
	}
	
	public AdminHandlerImpl setCheckTokenCentral(CheckTokenCentral checkTokenCentral) {
		this.checkTokenCentral = checkTokenCentral;
		return this;
	}
	
	public AdminHandlerImpl setAfterReload(AfterReload afterReload) {
		this.afterReload = afterReload;
		return this;
	}
	
	/**
	 * Stores into inProperties, not properties, so getProperties stays null until the first
	 * reload.
	 */
	public AdminHandlerImpl setProperties(AdminProperties properties) {
		this.inProperties = properties;
		return this;
	}
	
	public AdminHandlerImpl setApiPath(String apiPath) {
		this.apiPath = apiPath;
		return this;
	}

	public AdminHandlerImpl setWebPath(String webPath) {
		this.webPath = webPath;
		return this;
	}

	public AdminHandlerImpl setWebLocation(String webLocation) {
		this.webLocation = webLocation;
		return this;
	}

	public AdminHandlerImpl setWebCacheMaxAge(TimeValue webCacheMaxAge) {
		this.webCacheMaxAge = webCacheMaxAge;
		return this;
	}

	public AdminHandlerImpl setWebResourceChain(Boolean webResourceChain) {
		this.webResourceChain = webResourceChain;
		return this;
	}
	
	public AdminHandlerImpl setWebEnabled(Boolean webEnabled) {
		this.webEnabled = webEnabled;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// A null apiPath becomes "" and then fails the required check; a trailing "/" is dropped,
		// so " /admin/ " becomes "/admin".
		apiPath = ObjectHelper.useOrDefault(apiPath, "").trim();
		ErrorHelper.throwEmpty(apiPath, () -> "apiPath required");
		apiPath = StringHelper.removeEnd(apiPath, "/");
		webPath = ObjectHelper.useOrDefault(webPath, "").trim();
		webPath = StringHelper.removeEnd(webPath, "/");
		webLocation = ObjectHelper.useOrDefault(webLocation, "").trim();
		// Kept only when greater than zero; null or zero falls back to 60 minutes.
		webCacheMaxAge = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(webCacheMaxAge), webCacheMaxAge, () -> TimeValue.of(TimeUnit.MINUTES, 60L));
		// Null webResourceChain becomes false, while null webEnabled becomes true, so the web part
		// is on by default.
		webResourceChain = Boolean.TRUE.equals(webResourceChain);
		webEnabled = ObjectHelper.useOrDefault(webEnabled, Boolean.TRUE);
		// webPath and webLocation are required only while web is enabled; when it is disabled they
		// may stay empty.
		if (Boolean.TRUE.equals(webEnabled)) {
			ErrorHelper.throwEmpty(webPath, () -> "webPath required");
			ErrorHelper.throwEmpty(webLocation, () -> "webLocation required");
			webLocation = FrameworkHelper.replacePath(webLocation);
		}
		binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		// Trimmed to a non-null value so that onReloadBean can call isEmpty on it safely.
		this.configurationFile = ObjectHelper.useOrDefault(this.configurationFile, "").trim();
		this.inProperties = ObjectHelper.useOrDefault(this.inProperties, AdminProperties::new);
		this.storageKeyParam = ObjectHelper.useOrDefault(this.storageKeyParam, StorageKeyParam::new).prepareDefault();
		// Role operations go through Redis when a redisTemplate is given; otherwise
		// HelperRole.storeOperation is used.
		if (this.redisTemplate != null) {
			// The Redis check runs before the Redis operation is created.
			HelperRole.redisCheck(this);
			roleOperation = HelperRole.redisOperation(this);
		} else {
			roleOperation = HelperRole.storeOperation(this);
		}
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new AdminProperties.Api());
		InitMapper.loadObject(mapper, new AdminProperties.Central());
		InitMapper.loadObject(mapper, new AdminProperties.Crud());
		InitMapper.loadObject(mapper, new AdminProperties.Grid());
		InitMapper.loadObject(mapper, new AdminProperties.Module());
		InitMapper.loadObject(mapper, new AdminProperties.Modules());
		InitMapper.loadObject(mapper, new AdminProperties.Role());
		InitMapper.loadObject(mapper, new AdminProperties.Web());
		InitMapper.loadObject(mapper, new AdminProperties.Web.Color());
		InitMapper.loadObject(mapper, new AdminProperties.Web.MenuTitle());
		InitMapper.loadObject(mapper, new AdminProperties());
		InitMapper.loadObject(mapper, new AdminDefinition.Credential());
		InitMapper.loadObject(mapper, new AdminDefinition.Handler());
		InitMapper.loadObject(mapper, new AdminDefinition.Security());
		InitMapper.loadObject(mapper, new AdminDefinition());
		InitMapper.loadObject(mapper, new AdminRole.Reload());
		InitMapper.loadObject(mapper, new AdminRole.RuleRedis());
		InitMapper.loadObject(mapper, new AdminRole.Redis());
		InitMapper.loadObject(mapper, new AdminRole.RuleCache());
		InitMapper.loadObject(mapper, new AdminRole.TypeCache());
		InitMapper.loadObject(mapper, new AdminRole.Cache());
		InitMapper.loadObject(mapper, new AdminRole.Grid());
		InitMapper.loadObject(mapper, new AdminRole.RuleKafka());
		InitMapper.loadObject(mapper, new AdminRole.Kafka());
		InitMapper.loadObject(mapper, new AdminRole.RuleScheduler());
		InitMapper.loadObject(mapper, new AdminRole.Scheduler());
		InitMapper.loadObject(mapper, new AdminRole());
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		this.applicationContext = applicationContext;
		// Derived before the first reload runs, from the prepared storageKeyParam and the context.
		this.rolePrefix = FrameworkHelper.createStorageKeyPrefix(this.storageKeyParam, applicationContext);
		// If the reload throws, configured stays false and the configured-only methods keep
		// rejecting calls.
		onReloadBean();
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// With a file, properties come from it on each reload; without one, a fresh
		// AdminProperties receives a copy of inProperties.
		final AdminProperties loadedProperties = ObjectHelper.callOrElse(!this.configurationFile.isEmpty(), () -> {
				return FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(this.configurationFile), AdminProperties.class);
			}, () -> {
				AdminProperties ap = new AdminProperties();
				FrameworkHelper.copyProperties(this.inProperties, ap, true);
				return ap;
			}
		);
		// The check runs before the assignment, so when checkProperties throws, the properties
		// from the previous reload stay active.
		HelperAdmin.checkProperties(this, loadedProperties);
		this.properties = loadedProperties;
		// System.getProperties returns the live system properties object, not a snapshot.
		val sysVar = System.getProperties();
		val envVar = new Properties();
		val environment = applicationContext.getEnvironment();
		// Only an AbstractEnvironment exposes its sources, and only enumerable sources list names;
		// other environments leave envVar empty.
		ObjectHelper.callIf(ObjectHelper.isInstance(AbstractEnvironment.class, environment), () -> {
			for (PropertySource<?> source : ((AbstractEnvironment) environment).getPropertySources()) {
				ObjectHelper.callIf(ObjectHelper.isInstance(EnumerablePropertySource.class, source), () -> {
					for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
						// Each value is read through environment.getProperty, so a name found in
						// several sources gets the resolved value every time. isMaskValue reads
						// this.properties, so the assignment above must come first.
						envVar.put(name, isMaskValue(name) ? "************" : environment.getProperty(name));
					}
					return null;
				});
			}
			return null;
		});
		this.vars = new MapStringObject()
		.setValue("system", sysVar)
		.setValue("environment", envVar);
		val application = FrameworkHelper.getApplicationInfo(applicationContext);
		val version = FrameworkHelper.getVersionInfo();
		this.info = new MapStringObject()
		.setValue("application", application)
		.setValue("version", version);
		// info is made unmodifiable after it is built, so callers of info() cannot change it.
		this.info = MapStringObject.unmodifiable(this.info);
		this.beanInfos = FrameworkHelper.getBeanInfos(applicationContext);
		// populate
		HelperReload.populate(this);
		HelperCache.populate(this);
		HelperCrud.populate(this);
		HelperRedis.populate(this);
		HelperAudit.populate(this);
		HelperEntity.populate(this);
		HelperScheduler.populate(this);
		HelperTask.populate(this);
		HelperRequest.populate(this);
		HelperKafka.populate(this);
		HelperRole.populate(this);
		{
			val grid = properties.getGrid();
			// The grid counts as enabled when the grid section exists, its enable flag is not
			// explicitly false (null counts as on), and at least one transaction manager info is
			// present.
			val gridEnabled = grid != null && !Boolean.FALSE.equals(grid.getEnable()) && !trxManagerInfos.isEmpty();
			// When the grid is disabled, the field is cleared before the old handler is shut down,
			// so grid() returns null from then on.
			if (!gridEnabled && gridHandler != null) {
				val oldGridHandler = gridHandler;
				gridHandler = null;
				if (ObjectHelper.isInstance(BeanShutdown.class, oldGridHandler)) {
					((BeanShutdown) oldGridHandler).onShutdownBean();
				}
			}
			// When the grid is enabled, a handler is built on every reload and configured with the
			// context if it implements BeanConfigure.
			ObjectHelper.callIf(gridEnabled, () -> {
				gridHandler = HelperGrid.getGridHandler(this, gridOptions, gridAdditionals);
				return ObjectHelper.callIf(ObjectHelper.isInstance(BeanConfigure.class, gridHandler), () -> {
					((BeanConfigure) gridHandler).onConfigureBean(applicationContext);
					return null;
				});
			});
		}
		// Wrapped as unmodifiable so callers of menus() cannot change the list.
		menus = Collections.unmodifiableList(HelperMenu.getMenus(this));
		// The sync and afterReload steps are handed to TaskRun.run; any exception from them is
		// caught and logged under "SyncToCentral", never rethrown.
		TaskRun.run(() -> {
			try {
				ObjectHelper.callOrElse(syncToCentral != null, () -> {
					syncToCentral.doSyncToCentral(properties);
					return null;
				}, () -> {
					HelperAdmin.syncToCentral(this);
					return null;
				});
				ObjectHelper.callIf(afterReload != null, () -> {
					afterReload.doAfterReload(this);
					return null;
				});
			} catch (Exception e) {
				log.error("SyncToCentral", e);
			}
		});
		// The method always returns true; failures in the steps before it propagate as exceptions.
		return true;
	}
	
	/**
	 * Masking is on unless the property is explicitly false. The suffix match is case-sensitive
	 * and needs the dot: "spring.datasource.password" is masked, but "password" and "db.Password"
	 * are not.
	 */
	private boolean isMaskValue(final String key) {
		return !Boolean.FALSE.equals(this.properties.getMaskingPasswordProperties()) &&
			   (key.endsWith(".password") || key.endsWith(".secret") || key.endsWith(".credential"));
	}
	
	@Override
	public void onShutdownBean() {
		// roleOperation is null if afterPropertiesSet never ran, hence the check.
		if (roleOperation != null) {
			roleOperation.unlock();
		}
		// Only a handler that implements BeanShutdown is shut down.
		if (ObjectHelper.isInstance(BeanShutdown.class, gridHandler)) {
			((BeanShutdown)gridHandler).onShutdownBean();
		}
	}
	
	@Override
	public String getApiPath() {
		return apiPath;
	}

	@Override
	public String getWebPath() {
		return webPath;
	}

	@Override
	public String getWebLocation() {
		return webLocation;
	}

	public TimeValue getWebCacheMaxAge() {
		return webCacheMaxAge;
	}
	
	/**
	 * Boolean.TRUE.equals treats null as false, so this is safe even before afterPropertiesSet.
	 */
	public boolean isWebResourceChain() {
		return Boolean.TRUE.equals(webResourceChain);
	}
	
	@Override
	public boolean isWebEnabled() {
		return Boolean.TRUE.equals(webEnabled);
	}

	@Override
	public AdminProperties getProperties() {
		return properties;
	}
	
	@Override
	public String getRedirect(SecurityCredential credential, String path, Map<String, List<String>> params, String query) {
		return HelperAdmin.getRedirect(this, credential, path, params, query);
	}
	
	/**
	 * This is a plain prefix match, so with apiPath "/admin" both "/admin/x" and "/administrator"
	 * match. The isWebEnabled guard matters: while web is disabled webPath may be "", and
	 * startsWith("") would match every path.
	 */
	@Override
	public boolean isAdminPath(String path) {
		if (path.startsWith(this.apiPath)) {
			return true;
		}
		return isWebEnabled() && path.startsWith(webPath);
	}
	
	/**
	 * The token check uses the properties from the latest reload.
	 */
	public SecurityUser getSecurityUser(String token) throws Exception {
		if (checkTokenCentral != null) {
			return checkTokenCentral.doCheckTokenCentral(properties, token);
		} else {
			return HelperAdmin.getSecurityUser(this, token);
		}
	}
	
	@Override
	public MapStringObject vars() {
		return vars;
	}

	@Override
	public MapStringObject info() {
		return info;
	}

	@Override
	public List<AdminMenu> menus() {
		return menus;
	}
	
	@Override
	public AdminRole getAdminRole(String roleName) {
		return HelperRole.getRole(this, roleName);
	}
	
	@Override
	public Result crud(final CrudAction action, final byte[] data) {
		// The configured check comes first, then a missing crudHandler throws; the raw bytes are
		// turned into a request by the handler itself.
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwNull(crudHandler, () -> StringHelper.format("{} not found", CrudHandler.class.getSimpleName()));
		CrudRequest request = crudHandler.getRequest(data);
		return crudHandler.execute(action, request);	
	}
	
	@Override
	public Page beans(final Page page, final BeanInfo search, final String order) {
		BeanConfigure.checkBeanConfigure(this);
		return HelperAdmin.page(beanInfos, page, search, order);
	}
	
	/**
	 * Returns null when there is no grid handler or no grid of that name. Otherwise the grid is
	 * translated and its "actions" array is replaced with every CrudAction name in enum order; the
	 * cast needs the handler to return an object node.
	 */
	@Override
	public JsonNode grid(final String parent, final String name) {
		BeanConfigure.checkBeanConfigure(this);
		ObjectNode grid = null;
		if (gridHandler != null) {
			grid = (ObjectNode)gridHandler.getGrid(parent, name);
			if (grid != null) {
				gridHandler.translate(grid);
				val actions = grid.putArray("actions");
				for (CrudAction action : CrudAction.values()) {
					actions.add(action.name());
				}
			}
		}
		return grid;
	}
	
	@Override
	public StringSet reload() {
		return reloadKeys;
	}
	
	/**
	 * An unknown name throws; otherwise the result is whatever that bean's onReloadBean returns.
	 */
	@Override
	public boolean reload(String name) throws Exception{
		val reload = reloadBeans.get(name);
		ErrorHelper.throwNull(reload, () -> StringHelper.format("Reload bean not found, name: {}", name));
		return reload.onReloadBean();
	}
	
	@Override
	public Collection<CacheInfo> cacheSingleInfos() {
		return HelperCache.infos(cacheSingleInfos);
	}
	
	/**
	 * Returns null when the group map is unset or the name is missing, unlike redisProperties,
	 * which throws.
	 */
	@Override
	public CacheInfo cacheGroupInfo(String name) {
		val cinfo = this.cacheGroupInfos != null ? this.cacheGroupInfos.get(name) : null;
		return cinfo != null ? cinfo.getInfo() : null;
	}
	
	@Override
	public Page cacheKeys(CacheInfo info, Page page) {
		return HelperCache.keys(this, info, page);
	}
	
	/**
	 * Both cache maps are passed, so the helper can resolve the info against either the group or
	 * the single caches.
	 */
	@Override
	public void cacheDeleteKeys(CacheInfo info, Collection<String> keys) {
		HelperCache.delete(cacheGroupInfos, cacheSingleInfos, info, keys);
	}
	
	@Override
	public void cacheClear(CacheInfo info) {
		HelperCache.clear(cacheGroupInfos, cacheSingleInfos, info);
	}
	
	@Override
	public Collection<TaskInfo> taskInfos() {
		return HelperTask.infos(this);
	}
	
	@Override
	public TaskInfo taskInfo(final String name) {
		return HelperTask.info(this, name);
	}
	
	@Override
	public Collection<RedisInfo.Operation> redisInfos() {
		return HelperRedis.infos(this);
	}
	
	/**
	 * The pre call returns a String; the matching post call takes it back as code with the same
	 * scope literal, "DB" here and "ALL" for the flush-all pair.
	 */
	@Override
	public String redisPreFlushDb(String name) {
		return HelperRedis.flushPre(this, "DB", name);
	}
	
	@Override
	public void redisFlushDb(String name, String code) {
		HelperRedis.flushPost(this, "DB", name, code);
	}
	
	@Override
	public String redisPreFlushAll(String name) {
		return HelperRedis.flushPre(this, "ALL", name);
	}
	
	@Override
	public void redisFlushAll(String name, String code) {
		HelperRedis.flushPost(this, "ALL", name, code);
	}
	
	/**
	 * Throws when the map is unset or has no entry for the name.
	 */
	@Override
	public Properties redisProperties(String name) {
		val rinfo = redisInfos != null ? redisInfos.get(name) : null;
		ErrorHelper.throwNull(rinfo, () -> StringHelper.format("RedisInfo not found, name: {}", name));
		return HelperRedis.properties(rinfo);
	}
	
	@Override
	public Page redisClients(String name, Page page) {
		val rinfo = redisInfos != null ? redisInfos.get(name) : null;
		ErrorHelper.throwNull(rinfo, () -> StringHelper.format("RedisInfo not found, name: {}", name));
		return HelperRedis.clients(rinfo, page);
	}
	
	@Override
	public AuditAccessible.AuditMember auditInfo(String handler, String manager, String type) {
		return HelperAudit.info(this, handler, manager, type);
	}
	
	@Override
	public Page auditList(String handler, byte[] data) {
		return HelperAudit.list(this, handler, data);
	}
	
	/**
	 * Passes the map itself, not this instance; the two entity methods below pass
	 * applicationContext instead.
	 */
	@Override
	public AdminTrxManagerInfo managerInfo(String managerName) {
		return HelperEntity.managerInfo(trxManagerInfos, managerName);
	}
	
	@Override
	public Page managerEntities(String managerName, Page page, AdminTrxManagerInfo.Entity search, String order) {
		return HelperEntity.managerEntities(trxManagerInfos, managerName, page, search, order);
	}
	
	@Override
	public AdminTrxManagerInfo.Entity managerEntity(String managerName, String entityClass) {
		return HelperEntity.managerEntity(trxManagerInfos, managerName, entityClass);
	}
	
	@Override
	public StringList entityReplica(String managerName, String entityClass, Integer numReplica) {
		return HelperEntity.entityReplica(applicationContext, managerName, entityClass, numReplica);
	}
	
	@Override
	public String entityGrid(final String managerName, final String entityClass, final String type) throws Exception {
		return HelperEntity.entityGrid(type, applicationContext, managerName, entityClass);
	}
	
	@Override
	public StringSet schedulerPackages(String name) {
		return HelperScheduler.packages(this, name);
	}
	
	@Override
	public MapStringObject schedulerMetadata(String name) throws Exception {
		return HelperScheduler.metadata(this, name);
	}
	
	@Override
	public Page schedulerGroups(String name, Page page, Boolean isActive, String order) throws Exception {
		return HelperScheduler.groups(this, name, page, isActive, order);
	}
	
	@Override
	public Page schedulerTriggers(String name, Page page, Boolean isActive, String groupId, String order) throws Exception {
		return HelperScheduler.triggers(this, name, page, isActive, groupId, order);
	}
	
	@Override
	public boolean schedulerStart(final String name) throws Exception {
		return HelperScheduler.start(this, name);
	}
	
	/**
	 * The wait-for-jobs flag is read from the properties active at call time.
	 */
	@Override
	public boolean schedulerStop(final String name) throws Exception {
		return HelperScheduler.stop(this, name, properties.getWaitForJobsToCompleteWhenStopScheduler());
	}
	
	@Override
	public boolean schedulerRunning(final String name) throws Exception {
		return HelperScheduler.running(this, name);
	}
	
	@Override
	public void schedulerResetRunning(final String name) throws Exception {
		HelperScheduler.resetRunning(this, name);
	}

	@Override
	public void schedulerResetLocking(final String name) throws Exception {
		HelperScheduler.resetLocking(this, name);
	}

	@Override
	public JobTriggerDto schedulerPause(final String name, final String triggerId) throws Exception {
		return HelperScheduler.pause(this, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerResume(final String name, final String triggerId) throws Exception {
		return HelperScheduler.resume(this, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerTrigger(final String name, final String triggerId) throws Exception {
		return HelperScheduler.trigger(this, name, triggerId);
	}
	
	@Override
	public JobTriggerDto schedulerDelete(final String name, final String triggerId) throws Exception {
		return HelperScheduler.delete(this, name, triggerId);
	}
	
	@Override
	public JobTriggerDto schedulerAdd(final String name, final String triggerId) throws Exception {
		return HelperScheduler.add(this, name, triggerId);
	}
	
	@Override
	public Page requestList(Page page, RequestInfo.Search search, String order) {
		return HelperRequest.page(this, page, search, order);
	}
	
	@Override
	public Page kafkaSenders(final String name, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.senders(this, name, page, search, order);
	}
	
	@Override
	public StringMap kafkaSenderProperties(final String name, final String senderId) {
		return HelperKafka.senderProperties(this, name, senderId);
	}

	/**
	 * Only the sender start and stop methods are synchronized on this instance, so those two never
	 * run at the same time; the container start and stop calls are not synchronized.
	 */
	@Override
	public synchronized void kafkaSenderStart(final String name, final String senderId) {
		HelperKafka.senderStart(this, name, senderId);
	}

	@Override
	public synchronized void kafkaSenderStop(final String name, final String senderId) {
		HelperKafka.senderStop(this, name, senderId);
	}
	
	@Override
	public Page kafkaContainers(final String name, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.containers(this, name, page, search, order);
	}
	
	@Override
	public StringMap kafkaContainerProperties(final String name, final String containerId) {
		return HelperKafka.containerProperties(this, name, containerId);
	}

	@Override
	public void kafkaContainerStart(final String name, final String containerId) {
		HelperKafka.containerStart(this, name, containerId);
	}

	@Override
	public void kafkaContainerStop(final String name, final String containerId) {
		HelperKafka.containerStop(this, name, containerId);
	}
	
	@Override
	public Page kafkaListeners(final String name, final String containerId, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.listeners(this, name, containerId, page, search, order);
	}
	
	@Override
	public StringMap kafkaListenerProperties(String name, String containerId, String listenerId) {
		return HelperKafka.listenerProperties(this, name, containerId, listenerId);
	}
	
	@Override
	public Page kafkaProducers(final String name, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.producers(this, name, page, search, order);
	}
	
	@Override
	public Page kafkaConsumers(final String name, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.consumers(this, name, page, search, order);
	}
	
	@Override
	public void kafkaDeleteConsumerGroup(final String name, final String groupId) throws Exception {
		HelperKafka.deleteConsumerGroup(this, name, groupId);
	}
	
	@Override
	public Page kafkaTopics(final String name, final Page page, final KafkaInfo.Search search, final String order) throws Exception {
		return HelperKafka.topics(this, name, page, search, order);
	}
	
	@Override
	public void kafkaDeleteTopic(final String name, final String topic) throws Exception {
		HelperKafka.deleteTopic(this, name, topic);
	}
	
}
