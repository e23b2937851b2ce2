/*
 * Runs the admin backend: it takes fluent setter configuration, checks and normalizes it, loads
 * admin properties, builds registries and exposes AdminManager operations, nearly all of which
 * delegate to the Helper classes with this instance as argument. Control passes from the setters
 * to afterPropertiesSet, which validates paths and picks the role storage operation. Then the
 * Callable returned by onConfigureBean sets the serializer and key prefix, runs onReloadBean and
 * marks the bean configured. onReloadBean can run again later to rebuild properties, info, menus
 * and the grid handler. onShutdownBean unlocks the role operation and shuts down the grid handler.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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
import net.alsazo.springboot.object.ApplicationInfo;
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
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.rest.RestHandler;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskInfo;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * Plays several lifecycle roles at once: Spring calls afterPropertiesSet, the framework's
 * BeanConfigure, BeanReload and BeanShutdown hooks drive the later steps, and InitMapper registers
 * the admin types with the data mapper.
 */
@Slf4j
public class AdminHandlerImpl implements AdminHandler, AdminManager, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<AdminHandler> {

	/**
	 * Becomes true only at the end of the onConfigureBean callable, after onReloadBean has
	 * returned; crud, beans and grid call BeanConfigure.checkBeanConfigure against it before doing
	 * any work.
	 */
	private boolean configured = false;
	
	/*
	 * ------------------------------------------------------------------------
	 * CONFIGURATION - START
	 * ------------------------------------------------------------------------
	 */
	private String configurationFile;
	/**
	 * Optional hook; when null, onReloadBean falls back to HelperAdmin.syncToCentral in its
	 * background task.
	 */
	private SyncToCentral syncToCentral;
	/**
	 * Optional hook; when null, getSecurityUser resolves the token through
	 * HelperAdmin.getSecurityUser instead.
	 */
	private CheckTokenCentral checkTokenCentral;
	/**
	 * Optional hook run after the central sync in the same background task; it is skipped when
	 * null or when the sync throws.
	 */
	private AfterReload afterReload;
	
	/**
	 * Passed to HelperGrid.getGridHandler on every reload that enables the grid; stays null unless
	 * setGridOptions or putGridOption supplies it.
	 */
	private Map<String, GridOption> gridOptions;
	private Map<String, GridAdditional> gridAdditionals;
	
	/**
	 * Used only when configurationFile is empty: on each reload its non-null properties are copied
	 * into a fresh AdminProperties, so this object itself is never replaced by a reload.
	 */
	private AdminProperties inProperties;
	
	/**
	 * Normalized in afterPropertiesSet, which trims it and passes it to StringHelper.removeEnd
	 * with "/"; startup fails if it is empty after trimming.
	 */
	private String apiPath;
	private String webPath;
	private String webLocation;
	/**
	 * Replaced by a 60-minute TimeValue in afterPropertiesSet whenever TimeValue.isGreaterThanZero
	 * rejects the configured value.
	 */
	private TimeValue webCacheMaxAge;
	/**
	 * Null becomes FALSE in afterPropertiesSet, so only an explicit TRUE enables the resource
	 * chain.
	 */
	private Boolean webResourceChain;
	/**
	 * Null becomes TRUE in afterPropertiesSet, so the web part is on unless it is switched off
	 * explicitly.
	 */
	private Boolean webEnabled;
	
	/**
	 * Typed as Object; its presence alone decides in afterPropertiesSet whether the role operation
	 * comes from HelperRole1's redis path or HelperRole0's store path.
	 */
	Object redisTemplate;
	
	/**
	 * Defaulted and passed through prepareDefault in afterPropertiesSet, then combined with the
	 * application context to build rolePrefix in the configure callable.
	 */
	StorageKeyParam storageKeyParam;
	
	MessageHandler messageHandler;
	
	/**
	 * Has no setter; onConfigureBean assigns it, and the reload, info, bean list and entity
	 * operations read it afterwards.
	 */
	ApplicationContext applicationContext;
	String requestMappingHandlerMappingBeanName;
	
	/**
	 * Defaulted in the configure callable rather than in afterPropertiesSet, so a value set before
	 * configuration is kept.
	 */
	BinarySerializer binarySerializer;
	
	/**
	 * Each setter returns this so calls can be chained; none of them validates, because validation
	 * and defaults happen in afterPropertiesSet.
	 */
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
	
	/**
	 * Rebuilt on every reload and set to null when the grid is disabled or no transaction manager
	 * info exists; grid() then returns null.
	 */
	GridHandler gridHandler;
	
	/**
	 * Has no setter in this class; crud() fails with an error naming CrudHandler while it is null.
	 */
	CrudHandler crudHandler;
	RestHandler restHandler;
		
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
	 * Ignores a null name or option, creates a HashMap on first use and replaces any earlier
	 * option stored under the same name.
	 */
	public AdminHandlerImpl putGridOption(String name, GridOption gridOption) {
		if (name != null && gridOption != null) {
			this.gridOptions = ObjectHelper.useOrDefault(gridOptions, HashMap::new);
			this.gridOptions.put(name, gridOption);
		}
		return this;
	}
	
	public AdminHandlerImpl setGridAdditionals(Map<String, GridAdditional> gridAdditionals) {
		this.gridAdditionals = gridAdditionals;
		return this;
	}
	/**
	 * Follows the same rules as putGridOption: nulls are ignored, the map is created lazily and
	 * the last value for a name wins.
	 */
	public AdminHandlerImpl putGridAdditional(String name, GridAdditional gridAdditional) {
		if (name != null && gridAdditional != null) {
			this.gridAdditionals = ObjectHelper.useOrDefault(gridAdditionals, HashMap::new);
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
		apiPath = ObjectHelper.useOrDefault(apiPath, "").trim();
		ErrorHelper.throwIf(apiPath.isEmpty(), "apiPath required");
		apiPath = StringHelper.removeEnd(apiPath, "/");
		
		webPath = ObjectHelper.useOrDefault(webPath, "").trim();
		webPath = StringHelper.removeEnd(webPath, "/");
		
		webLocation = ObjectHelper.useOrDefault(webLocation, "").trim();
		
		webCacheMaxAge = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(webCacheMaxAge), webCacheMaxAge, () -> TimeValue.of(TimeUnit.MINUTES, 60));
		
		webResourceChain = Boolean.TRUE.equals(webResourceChain);
		webEnabled = ObjectHelper.useOrDefault(webEnabled, Boolean.TRUE);
		
		// webPath and webLocation are required only while the web part is enabled, and only then
		// is webLocation passed through FrameworkHelper.replacePath.
		if (Boolean.TRUE.equals(webEnabled)) {
			ErrorHelper.throwIf(webPath.isEmpty(), "webPath required");
			ErrorHelper.throwIf(webLocation.isEmpty(), "webLocation required");	
			webLocation = FrameworkHelper.replacePath(webLocation);
		}
		
		// Trimmed to an empty string when absent; onReloadBean reads emptiness to choose between
		// loading the file and copying inProperties.
		configurationFile = ObjectHelper.useOrDefault(configurationFile, "").trim();
		
		inProperties = ObjectHelper.useOrDefault(inProperties, () -> new AdminProperties());
		
		// prepareDefault runs on the supplied or new instance, so rolePrefix is built from
		// prepared values.
		storageKeyParam = ObjectHelper.useOrDefault(storageKeyParam, StorageKeyParam::new).prepareDefault();
		
		// The role operation is fixed here for the bean's lifetime; reloads do not pick it again,
		// and onShutdownBean unlocks whichever one was chosen.
		if (redisTemplate != null) {
			HelperRole1.redisCheck(this);
			roleOperation = HelperRole1.redisOperation(this);
		} else {
			roleOperation = HelperRole0.storeOperation(this);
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
	public Callable<AdminHandler> onConfigureBean(ApplicationContext applicationContext) {
		final AdminHandlerImpl self = this;
		this.applicationContext = applicationContext;
		return () -> {
			this.binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			// Depends on storageKeyParam having been prepared in afterPropertiesSet, so that
			// method must run before this callable is called.
			this.rolePrefix = FrameworkHelper.createStorageKeyPrefix(storageKeyParam, applicationContext);
			// The first reload runs here, inside configuration, so every registry and the
			// properties are in place before configured turns true.
			this.onReloadBean();
			this.configured = true;
			return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}

	@Override
	public boolean onReloadBean() throws Exception {
		AdminProperties propertiesEi = null;
		if (!configurationFile.isEmpty()) {
			propertiesEi = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(configurationFile), AdminProperties.class);
		} else {
			propertiesEi = new AdminProperties();
			FrameworkHelper.copyNonNullProperties(this.inProperties, propertiesEi);
		}
		
		// Api and Web sections are filled with empty instances before checking, so later code can
		// call getApi and getWeb without null checks.
		propertiesEi.setApi(ObjectHelper.useOrDefault(propertiesEi.getApi(), AdminProperties.Api::new));
		propertiesEi.setWeb(ObjectHelper.useOrDefault(propertiesEi.getWeb(), AdminProperties.Web::new));
		HelperAdmin.checkProperties(this, propertiesEi);
		// Assigned only after HelperAdmin.checkProperties returns, so if the check throws, the
		// previously loaded properties stay in effect.
		this.properties = propertiesEi;
		
		// Captures the JVM system properties again on every reload, so sysProps reflects the
		// moment of the last reload.
		this.sysProps = System.getProperties();
		
		// info
		ApplicationInfo application = FrameworkHelper.getApplicationInfo(applicationContext);
		VersionInfo version = FrameworkHelper.getVersionInfo();
		this.info = new MapStringObject()
			.setValue("application", application)
			.setValue("version", version);
		// Wrapped as unmodifiable after its two entries, "application" and "version", are set, so
		// callers of info() cannot change it.
		this.info = MapStringObject.unmodifiable(this.info);
		
		this.beanInfos		= FrameworkHelper.getBeanInfos(applicationContext);
		
		// Each populate call receives this instance; the grid check below reads trxManagerInfos
		// only after all of them have run.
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
		
		AdminProperties.Grid grid = this.properties.getGrid();
		// The grid is enabled when the grid section exists, its enable flag is not explicitly
		// FALSE (null counts as enabled) and trxManagerInfos has entries.
		if (
			grid != null && !Boolean.FALSE.equals(grid.getEnable()) &&
			!trxManagerInfos.isEmpty()
		) {
			gridHandler = HelperGrid.getGridHandler(this, gridOptions, gridAdditionals);
			// A new grid handler that implements BeanConfigure is configured at once by calling
			// its Callable, so it is ready before grid() can reach it.
			if (ObjectHelper.isInstance(BeanConfigure.class, gridHandler)) {
				((BeanConfigure<?>)gridHandler).onConfigureBean(applicationContext).call();
			}
		} else {
			// When the grid turns off, any previous handler that implements BeanShutdown is shut
			// down before the reference is dropped.
			if (ObjectHelper.isInstance(BeanShutdown.class, gridHandler)) {
				((BeanShutdown)gridHandler).onShutdownBean();
			}
			gridHandler = null;
		}
		
		// Menus are rebuilt after the grid handler is settled, and the list is made unmodifiable
		// so callers of menus() cannot change it.
		menus = Collections.unmodifiableList(HelperMenu.getMenus(this));
		
		// Central sync and the afterReload hook run in the background, so onReloadBean returns
		// true without waiting; an exception from either is only logged and never reaches the
		// caller.
		FrameworkHelper.runAsync(() -> {
			try {
				if (this.syncToCentral != null) {
					this.syncToCentral.doSyncToCentral(this.properties);
				} else {
					HelperAdmin.syncToCentral(this);
				}
				if (this.afterReload != null) {
					this.afterReload.doAfterReload(this);
				}
			} catch (Exception xe) {
				log.error("SyncToCentral", xe);
			}
		});
		
		return true;
	}
	
	@Override
	public void onShutdownBean() {
		if (roleOperation != null) {
			roleOperation.unlock();
		}
		if (ObjectHelper.isInstance(BeanShutdown.class, gridHandler)) {
			((BeanShutdown)gridHandler).onShutdownBean();
		}
	}
	
	/*
	 * ------------------------------------------------------------------------
	 * CONFIGURATION - END
	 * ------------------------------------------------------------------------
	 */
	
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
	
	@Override
	public boolean isAdminPath(String path) {
		if (path.startsWith(apiPath)) {
			return true;
		} else return isWebEnabled() && path.startsWith(webPath);
	}

	/**
	 * Uses the CheckTokenCentral hook with the current properties when one is set, otherwise
	 * HelperAdmin.getSecurityUser.
	 */
	public SecurityUser getSecurityUser(String token) throws Exception {
		if (this.checkTokenCentral != null) {
			return this.checkTokenCentral.doCheckTokenCentral(this.properties, token);
		} else {
			return HelperAdmin.getSecurityUser(this, token);
		}
	}
	
	/**
	 * Hook that replaces the built-in central sync; it receives the properties loaded by the
	 * latest reload.
	 */
	public interface SyncToCentral {
		public void doSyncToCentral(AdminProperties properties) throws Exception;
	}
	
	/**
	 * Hook that replaces the built-in token check; it receives the current properties and the raw
	 * token.
	 */
	public interface CheckTokenCentral {
		public SecurityUser doCheckTokenCentral(AdminProperties properties, String token) throws Exception;
	}
	
	/**
	 * Hook called with this handler after each reload's central sync, on the background thread.
	 */
	public interface AfterReload {
		public void doAfterReload(AdminHandler handler) throws Exception;
	}
	
	/*
	 * ------------------------------------------------------------------------
	 * AdminManager - START
	 * ------------------------------------------------------------------------
	 */
		
	private Properties							sysProps;
	/**
	 * info, menus and properties are replaced as a whole on each reload rather than changed in
	 * place.
	 */
	private MapStringObject 					info;
	private List<AdminMenu> 					menus;
	private AdminProperties 					properties;
		
	/**
	 * Keyed by name with insertion order kept by the LinkedHashMap; the values are raw byte
	 * arrays.
	 */
	Map<String, byte[]>							roleStores = new LinkedHashMap<>();
	/**
	 * Computed once in the configure callable from storageKeyParam and the application context.
	 */
	String										rolePrefix;
	/**
	 * Chosen in afterPropertiesSet and unlocked in onShutdownBean; null until afterPropertiesSet
	 * runs.
	 */
	HelperRole0.Operation 						roleOperation;
	
	/**
	 * These package-private registries are read by the delegating methods below; nothing in this
	 * class assigns them, so only code in the same package, such as the Helper classes that
	 * receive this instance, can fill them.
	 */
	StringSet 									reloadKeys;
	Map<String, BeanReload> 					reloadBeans;
	Map<String, HelperObject.AdminCacheInfo> 	cacheGroupInfos;
	Map<String, HelperObject.AdminCacheInfo> 	cacheSingleInfos;
	Map<String, HelperObject.AdminRedisInfo> 	redisInfos;
	Map<String, HelperObject.AdminAuditInfo> 	auditInfos;
	Map<String, AdminTrxManagerInfo>			trxManagerInfos;
	
	Map<String, SchedulerHandler>				schedulerHandlers;
	Map<String, HelperObject.AdminKafkaInfo>	kafkaInfos;
	
	SchedulerHandler 							defaultSchedulerHandler;
	Map<String, TaskHandler>					taskHandlers;
	TaskHandler 								defaultTaskHandler;
	
	List<RequestInfo> 							requestInfos;
	
	List<BeanInfo> 								beanInfos;
		
	@Override
	public Properties sysProps() {
		return sysProps;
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
	public Result crud(CrudAction action, byte[] data) {
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwIf(crudHandler == null, "{} is not found", CrudHandler.class.getSimpleName());
		CrudRequest req = crudHandler.getRequest(data);
		return crudHandler.execute(action, req);
	}
	
	@Override
	public Page beans(Page page, BeanInfo search, String order) {
		BeanConfigure.checkBeanConfigure(this);
		return HelperAdmin.beanList(beanInfos, page, search, order);
	}
	
	@Override
	public JsonNode grid(String parent, String name) {
		BeanConfigure.checkBeanConfigure(this);
		ObjectNode grid = null;
		if (gridHandler != null) {
			// The cast expects the handler to return a JSON object node for a found grid.
			grid = (ObjectNode)gridHandler.getGrid(parent, name);
			if (grid != null) {
				gridHandler.translate(grid);
				ArrayNode	actions	= grid.putArray("actions");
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
	
	@Override
	public boolean reload(final String name) throws Exception {
		BeanReload reload = reloadBeans.get(name);
		ErrorHelper.throwIf(
			reload == null, 
			"Reload bean is not found, name: {}", name
		);
		return reload.onReloadBean();
	}
	
	@Override
	public Collection<CacheInfo> cacheSingleInfos() {
		return HelperCache.infos(cacheSingleInfos);
	}

	@Override
	public CacheInfo cacheGroupInfo(String name) {
		// Returns null both when the map is absent and when the name is unknown, unlike the redis
		// lookups below, which throw.
		HelperObject.AdminCacheInfo cinfo = cacheGroupInfos == null ? null : cacheGroupInfos.get(name);
		return cinfo == null ? null : cinfo.getInfo();
	}

	@Override
	public Page cacheKeys(CacheInfo info, Page page) {
		return HelperCache.keys(this, info,page);
	}

	@Override
	public void cacheDeleteKeys(CacheInfo info, Collection<String> keys) {
		// Both cache maps go to the helper, so deletion covers group and single caches alike.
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
	public TaskInfo taskInfo(String name) {
		return HelperTask.info(this, name);
	}
	
	@Override
	public Collection<RedisInfo.Operation> redisInfos() {
		return HelperRedis.infos(this);
	}

	@Override
	public String redisPreFlushDb(String name) {
		// The pre and post flush calls share the scope string "DB"; flushPre returns a String, and
		// the matching post call takes a code argument.
		return HelperRedis.flushPre(this, "DB", name);
	}

	@Override
	public void redisFlushDb(String name, String code) {
		HelperRedis.flushPost(this, "DB", name, code);
	}

	@Override
	public String redisPreFlushAll(String name) {
		// Same pre and post pattern as the DB flush, with the scope string "ALL".
		return HelperRedis.flushPre(this, "ALL", name);
	}

	@Override
	public void redisFlushAll(String name, String code) {
		HelperRedis.flushPost(this, "ALL", name, code);
	}

	@Override
	public Properties redisProperties(String name) {
		// Throws with the name in the message when the redis map is absent or has no entry for the
		// name.
		HelperObject.AdminRedisInfo rinfo = redisInfos == null ? null : redisInfos.get(name);
		ErrorHelper.throwIf(rinfo == null, "RedisInfo not found, name: {}", name);
		return HelperRedis.properties(rinfo);
	}

	@Override
	public Page redisClients(String name, Page page) {
		HelperObject.AdminRedisInfo rinfo = redisInfos == null ? null : redisInfos.get(name);
		ErrorHelper.throwIf(rinfo == null, "RedisInfo not found, name: {}", name);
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
		// Entity replica and grid calls work from the application context rather than from
		// trxManagerInfos.
		return HelperEntity.entityReplica(applicationContext, managerName, entityClass, numReplica);
	}
	
	@Override
	public String entityGrid(String managerName, String entityClass, String type) throws Exception {
		// The helper takes the type as its first argument, ahead of the context and names.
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
	public boolean schedulerStart(String name) throws Exception {
		return HelperScheduler.start(this, name);
	}
	
	@Override
	public boolean schedulerStop(String name) throws Exception {
		// The wait-for-jobs flag comes from the properties loaded by the latest reload, so a
		// reload can change how stop behaves.
		return HelperScheduler.stop(this, name, properties.getWaitForJobsToCompleteWhenStopScheduler());
	}
	
	@Override
	public boolean schedulerRunning(String name) throws Exception {
		return HelperScheduler.running(this, name);
	}
	
	@Override
	public void schedulerResetRunning(String name) throws Exception {
		HelperScheduler.resetRunning(this, name);
	}

	@Override
	public void schedulerResetLocking(String name) throws Exception {
		HelperScheduler.resetLocking(this, name);
	}

	@Override
	public JobTriggerDto schedulerPause(String name, String triggerId) throws Exception {
		return HelperScheduler.pause(this, name, triggerId);
	}
		
	@Override
	public JobTriggerDto schedulerResume(String name, String triggerId) throws Exception {
		return HelperScheduler.resume(this, name, triggerId);
	}
	
	@Override
	public JobTriggerDto schedulerTrigger(String name, String triggerId) throws Exception {
		return HelperScheduler.trigger(this, name, triggerId);
	}
	
	@Override
	public JobTriggerDto schedulerDelete(String name, String triggerId) throws Exception {
		return HelperScheduler.delete(this, name, triggerId);
	}
	
	@Override
	public JobTriggerDto schedulerAdd(String name, String triggerId) throws Exception {
		return HelperScheduler.add(this, name, triggerId);
	}
	
	@Override
	public Page requestList(Page page, RequestInfo.Search search, String order) {
		return HelperRequest.page(this, page, search, order);
	}
	
	@Override
	public Page kafkaSenders(String name, Page page, KafkaInfo.Search search, String order) throws Exception {
		return HelperKafka.senders(this, name, page, search, order);
	}
	
	@Override
	public StringMap kafkaSenderProperties(String name, String topic) {
		return HelperKafka.senderProperties(this, name, topic);
	}
	
	@Override
	public synchronized void kafkaSenderStart(String name, String topic) {
		HelperKafka.senderStart(this, name, topic);
	}
	
	@Override
	public synchronized void kafkaSenderStop(String name, String topic) {
		HelperKafka.senderStop(this, name, topic);
	}
	
	@Override
	public Page kafkaContainers(String name, Page page, KafkaInfo.Search search, String order) throws Exception {
		return HelperKafka.containers(this, name, page, search, order);
	}
	
	@Override
	public StringMap kafkaContainerProperties(String name, String containerId) {
		return HelperKafka.containerProperties(this, name, containerId);
	}
	
	@Override
	public void kafkaContainerStart(String name, String containerId) {
		HelperKafka.containerStart(this, name, containerId);
	}
	
	@Override
	public void kafkaContainerStop(String name, String containerId) {
		HelperKafka.containerStop(this, name, containerId);
	}
	
	@Override
	public Page kafkaListeners(String name, String containerId, Page page, KafkaInfo.Search search, String order) throws Exception {
		return HelperKafka.listeners(this, name, containerId, page, search, order);
	}

	@Override
	public StringMap kafkaListenerProperties(String name, String containerId, String listenerId) {
		return HelperKafka.listenerProperties(this, name, containerId, listenerId);
	}
	
	@Override
	public Page kafkaProducers(String name, Page page, KafkaInfo.Search search, String order) throws Exception {
		return HelperKafka.producers(this, name, page, search, order);
	}
	
	@Override
	public Page kafkaConsumers(String name, Page page, KafkaInfo.Search search, String order) throws Exception {
		return HelperKafka.consumers(this, name, page, search, order);
	}

	@Override
	public void kafkaDeleteConsumerGroup(String name, String groupId) throws Exception {
		HelperKafka.deleteConsumerGroup(this, name, groupId);
	}

	/*
	 * ------------------------------------------------------------------------
	 * AdminManager - END
	 * ------------------------------------------------------------------------
	 */
	
}
