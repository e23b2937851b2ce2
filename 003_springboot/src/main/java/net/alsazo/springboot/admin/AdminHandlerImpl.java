/*
 * Serves an admin back end whose settings come from a resource file or a supplied AdminProperties
 * object. Callers first use the chained setters, then Spring calls afterPropertiesSet, which reads
 * and checks the settings. Next, the callable returned by onConfigureBean runs onReloadBean, which
 * rebuilds every module lookup from the ApplicationContext and sets the configured flag. Most
 * public operations pass those rebuilt maps and lists to static Helper* methods. Three optional
 * hooks (SyncToCentral, CheckTokenCentral, AfterReload) either replace or extend the default
 * behaviour during reload and token checks.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudHandler;
import net.alsazo.springboot.crud.CrudRequest;
import net.alsazo.springboot.crud.CrudResult;
import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.grid.GridHandler;
import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.util.FrameworkUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

@SuppressWarnings({ "rawtypes" })
public class AdminHandlerImpl implements AdminHandler, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<AdminHandler> {
	
	// Becomes true only after the onConfigureBean callable finishes a reload without throwing.
	// crud, beans and grid hand this object to BeanConfigure.checkBeanConfigure before doing any
	// work.
	private boolean configured = false;
	
	protected DataMapper dataMapper;
	
	private RedisTemplate<String, byte[]> redisTemplate;
	
	// afterPropertiesSet turns a null path into an empty string, so onReloadBean can call isEmpty
	// without a null check; afterPropertiesSet must therefore run before any reload.
	private String configFile;
	
	private SyncToCentral syncToCentral;
	
	private CheckTokenCentral checkTokenCentral;
	
	private AfterReload afterReload;
	
	// Holds the object supplied through setProperties. It is only used when configFile is empty,
	// and it is copied through dataMapper on every reload rather than used directly.
	private AdminProperties inProperties;
		
	private Map<String, GridOption> gridOptions;
	
	private Map<String, GridAdditional> gridAdditionals;
	
	private MapStringObject info;
	
	private List<AdminMenu> menus;
	
	private CrudHandler crudHandler;
	
	protected GridHandler gridHandler;
	
	// Holds the working settings. Each successful reload replaces this field, and isAdminPath and
	// getSecurityUser read it.
	protected AdminProperties properties;
	
	// Maps each name to its reloadable bean, as found by HelperReload during the last reload; a
	// null value makes both reload methods fail their assertion.
	protected Map<String, BeanReload> reloads;
	
	protected Map<String, HelperObject.AdminCacheInfo> cacheGroupInfos;
	
	protected Map<String, HelperObject.AdminCacheInfo> cacheSingleInfos;
	
	protected Map<String, HelperObject.AdminRedisInfo> redisInfos;
	
	protected Map<String, HelperObject.AdminAuditInfo> auditInfos;
	
	protected Map<String, AdminTrxManagerInfo> trxManagerInfos;
	
	protected Map<String, SchedulerHandler> schedulers;
	
	protected List<RequestInfo> requestInfos;
	
	protected List<BeanInfo> beanInfos;
	
	private ApplicationContext applicationContext;
	
	private MessageHandler messageHandler;
	
	public AdminHandlerImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public AdminHandlerImpl setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}
	
	public AdminHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	public AdminHandlerImpl setConfigFile(String configFile) {
		this.configFile = configFile;
		return this;
	}
	
	public AdminHandlerImpl setProperties(AdminProperties properties) {
		this.inProperties = properties;
		return this;
	}
	
	public AdminHandlerImpl setGridOptions(Map<String, GridOption> gridOptions) {
		this.gridOptions = gridOptions;
		return this;
	}
	
	// Ignores the call when either argument is null, creates the map on first use and replaces any
	// entry already stored under the same name. The map is read when onReloadBean builds the grid
	// handler.
	public AdminHandlerImpl putGridOption(String name, GridOption gridOption) {
		if (name != null && gridOption != null) {
			if (gridOptions == null) {
				gridOptions = new HashMap<>();
			}
			gridOptions.put(name, gridOption);
		}
		return this;
	}
	
	public AdminHandlerImpl setGridAdditionals(Map<String, GridAdditional> gridAdditionals) {
		this.gridAdditionals = gridAdditionals;
		return this;
	}
	
	// Follows the same null-ignore, lazy-create and replace rules as putGridOption, and feeds the
	// same grid handler build.
	public AdminHandlerImpl putGridAdditional(String name, GridAdditional gridAdditional) {
		if (name != null && gridAdditional != null) {
			if (gridAdditionals == null) {
				gridAdditionals = new HashMap<>();
			}
			gridAdditionals.put(name, gridAdditional);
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
	
	// Falls back to a DataMapperImpl when none was set. A non-blank configFile takes priority over
	// setProperties; for example, a configFile of "  " trims to empty, so inProperties is then
	// required and Assert throws IllegalArgumentException if it is null.
	@Override
	public void afterPropertiesSet() throws Exception {
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		this.configFile = (this.configFile != null) ? this.configFile.trim() : "";
		if (!this.configFile.isEmpty()) {
			// The path is resolved once here and stored, so onReloadBean reads the already
			// resolved path.
			this.configFile = FrameworkUtil.replacePath(this.configFile);
			byte[] bytes = FrameworkUtil.resourceBytes(this.configFile);
			this.properties = this.dataMapper.read(bytes, AdminProperties.class);
		} else {
			Assert.notNull(this.inProperties, "properties or configFile is required");
			this.properties = this.dataMapper.copy(this.inProperties, AdminProperties.class);
		}
		HelperAdmin.checkProperties(this.properties);
	}
	
	// Stores the context right away but defers the reload until the caller invokes call().
	// configured is set only if onReloadBean returns without throwing.
	@Override
	public Callable<AdminHandler> onConfigureBean(ApplicationContext applicationContext) {
		// Inside the anonymous Callable, this refers to the Callable itself, so the handler is
		// captured here in order to be returned.
		final AdminHandlerImpl self = this;
		this.applicationContext = applicationContext;
		return new Callable<AdminHandler>() {
			@Override
			public AdminHandler call() throws Exception {
				onReloadBean();
				configured = true;
				return self;
			}
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	// Builds the new settings in a local variable. A failure while reading, checking or syncing
	// them leaves the previous properties in place. Syncing runs before the crud defaults below
	// are filled in, so the sync target receives the crud section as it was read.
	@Override
	public boolean onReloadBean() throws Exception {
		AdminProperties propertiesEi = null;
		if (!this.configFile.isEmpty()) {
			byte[] bytes = FrameworkUtil.resourceBytes(this.configFile);
			propertiesEi = this.dataMapper.read(bytes, AdminProperties.class);
		} else {
			propertiesEi = this.dataMapper.copy(this.inProperties, AdminProperties.class);
		}
		HelperAdmin.checkProperties(propertiesEi);
		if (this.syncToCentral != null) {
			this.syncToCentral.doSyncToCentral(propertiesEi);
		} else {
			HelperAdmin.syncToCentral(propertiesEi);
		}
		AdminProperties.Crud crud = propertiesEi.getCrud();
		if (crud == null) {
			crud = new AdminProperties.Crud();
			propertiesEi.setCrud(crud);
		}
		if (crud.getUseNative() == null) {
			crud.setUseNative(false);
		}
		// A missing or non-positive limit falls back to 100; for example, 0 or -5 both become 100,
		// while 250 is kept.
		if (crud.getMaxLimit() == null || crud.getMaxLimit() <= 0) {
			crud.setMaxLimit(100);
		}
		this.properties = propertiesEi;
		AdminProperties.Grid grid = this.properties.getGrid();
		// A null enable counts as enabled; only an explicit FALSE skips the grid. When the grid
		// section is absent or disabled, a handler built by an earlier reload is shut down and dropped.
		if (grid != null && !Boolean.FALSE.equals(grid.getEnable())) {
			// The old handler is kept so it can be shut down only after the new one has been
			// configured. When getGridHandler returns the same instance, that instance is not shut
			// down.
			GridHandler previousGridHandler = gridHandler;
			gridHandler = HelperAdmin.getGridHandler(
				grid.getDefinition(),
				dataMapper,
				redisTemplate,
				messageHandler,
				grid.getLocation(),
				gridOptions,
				gridAdditionals
			);
			if (gridHandler instanceof BeanConfigure) {
				((BeanConfigure) gridHandler).onConfigureBean(applicationContext).call();
			}
			if (previousGridHandler != gridHandler && previousGridHandler instanceof BeanShutdown) {
				((BeanShutdown) previousGridHandler).onShutdownBean();
			}
		} else {
			if (gridHandler instanceof BeanShutdown) {
				((BeanShutdown) gridHandler).onShutdownBean();
			}
			gridHandler = null;
		}
		// Rebuilt on each reload and wrapped as unmodifiable before it is published through
		// info().
		ApplicationInfo application = FrameworkUtil.getApplicationInfo(applicationContext);
		VersionInfo version = FrameworkUtil.getVersionInfo(applicationContext);
		this.info = new MapStringObject()
			.setValue("application", application)
			.setValue("version", version);
		this.info = MapStringObject.unmodifiable(this.info);
		
		this.beanInfos = FrameworkUtil.getBeanInfos(applicationContext);
		
		// getModules() is dereferenced without a check, so the settings must carry a modules
		// section here. The fields below are assigned one at a time, so if one helper throws, the
		// earlier fields already hold new values while the later ones keep the old ones.
		AdminProperties.Modules modules = this.properties.getModules();
		this.reloads = HelperReload.getBeans(applicationContext, modules.getReload());
		this.cacheGroupInfos = HelperCache.getGroupInfos(applicationContext, modules.getCache());
		this.cacheSingleInfos = HelperCache.getSingleInfos(applicationContext, modules.getCache());
		this.crudHandler = HelperCrud.getHandler(applicationContext, this.properties.getCrud());
		this.redisInfos = HelperRedis.getInfos(applicationContext, modules.getRedis());
		this.auditInfos = HelperAudit.getInfos(applicationContext, modules.getAudit());
		this.trxManagerInfos = HelperEntity.getTrxManagerInfos(applicationContext);
		this.schedulers = HelperScheduler.getHandlers(applicationContext, modules.getScheduler());
		this.requestInfos = HelperRequest.getInfos(applicationContext, modules.getRequest());

		// HelperMenu receives this handler, so menus are built only after every module field above
		// has been refreshed.
		this.menus = Collections.unmodifiableList(HelperMenu.getMenus(this));
		// Runs last and receives the settings that were just published.
		if (this.afterReload != null) {
			this.afterReload.doAfterReload(this.properties);
		}
		return true;
	}
	
	@Override
	public void onShutdownBean() {
		if (gridHandler instanceof BeanShutdown) {
			((BeanShutdown) gridHandler).onShutdownBean();
		}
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
		if (path.startsWith(properties.getApi().getRequestPath())) {
			return true;
		}
		if (properties.getResource() != null) {
			return path.startsWith(properties.getResource().getRequestPath());
		}
		return false;
	}
	
	@Override
	public SecurityUser getSecurityUser(String token) throws Exception {
		if (checkTokenCentral != null) {
			return checkTokenCentral.doCheckTokenCentral(properties, token);
		} else {
			return HelperAdmin.getSecurityUser(dataMapper, properties, token);
		}
	}
	
	@Override
	public MapStringObject info() {
		return info;
	}
	
	@Override
	public List<AdminMenu> menus() {
		return this.menus;
	}

	@Override
	public CrudResult crud(CrudAction action, byte[] data) {
		BeanConfigure.checkBeanConfigure(this);
		if (this.crudHandler == null) {
			throw new UnsupportedOperationException(CrudHandler.class.getSimpleName() + " is not found");
		}
		CrudRequest request = this.crudHandler.getRequest(data);
		return this.crudHandler.execute(action, request);	
	}

	@Override
	public Page beans(BeanInfo search, Integer index, Integer size, String order) {
		BeanConfigure.checkBeanConfigure(this);
		return HelperAdmin.beanList(beanInfos, search, index, size, order);
	}

	@Override
	public ObjectNode grid(String parent, String name) {
		BeanConfigure.checkBeanConfigure(this);
		ObjectNode grid = null;
		if (this.gridHandler != null) {
			grid = this.gridHandler.getGrid(parent, name);
			if (grid != null) {
				this.gridHandler.translate(grid);
				ArrayNode actions = grid.putArray("actions");
				for (CrudAction action : CrudAction.values()) {
					actions.add(action.name());
				}
			}
		}
		return grid;
	}
	
	@Override
	public Set<String> reload() {
		Assert.notNull(this.reloads, "Module reload unsupported");
		return this.reloads.keySet();
	}

	@Override
	public boolean reload(String name) throws Exception {
		Assert.notNull(this.reloads, "Module reload unsupported");
		BeanReload reload = this.reloads.get(name);
		Assert.notNull(reload, "Reaload bean is not found: " + name);
		return reload.onReloadBean();
	}

	@Override
	public Collection<CacheInfo> cacheSingleInfos() {
		return HelperCache.infos(cacheSingleInfos);
	}

	@Override
	public CacheInfo cacheGroupInfo(String name) {
		HelperObject.AdminCacheInfo adinfo = cacheGroupInfos != null
			? cacheGroupInfos.get(name)
			: null;
		return adinfo != null
			? adinfo.getInfo()
			: null;
	}

	@Override
	public Page cacheKeys(CacheInfo info, Integer index, Integer size) {
		return HelperCache.keys(cacheGroupInfos, cacheSingleInfos, info, index, size);
	}

	@Override
	public void cacheDeleteKeys(CacheInfo info, Collection<String> keys) {
		HelperCache.delete(cacheGroupInfos, cacheSingleInfos, info, keys);
	}

	@Override
	public void cacheClear(CacheInfo info) {
		HelperCache.clear(cacheGroupInfos, cacheSingleInfos, info);
	}

	@Override
	public Collection<RedisInfo> redisInfos() {
		return HelperRedis.infos(redisInfos);
	}

	@Override
	public String redisPreFlushDb(String name) {
		return HelperRedis.flushPre("DB", redisInfos, name);
	}

	@Override
	public void redisFlushDb(String name, String code) {
		HelperRedis.flushPost("DB", redisInfos, name, code);
	}

	@Override
	public String redisPreFlushAll(String name) {
		return HelperRedis.flushPre("ALL", redisInfos, name);
	}
	
	@Override
	public void redisFlushAll(String name, String code) {
		HelperRedis.flushPost("ALL", redisInfos, name, code);
	}

	@Override
	public Properties redisProperties(String name) {
		HelperObject.AdminRedisInfo rinfo = redisInfos != null
			? redisInfos.get(name)
			: null;
		Assert.notNull(rinfo, "RedisInfo is not found: " + name);
		return HelperRedis.getProperties(rinfo);
	}

	@Override
	public AuditAccessible.AuditMember auditInfo(String handler, String manager, String type) {
		return HelperAudit.info(auditInfos, handler, manager, type);
	}

	@Override
	public Page auditList(String handler, byte[] data) {
		return HelperAudit.list(auditInfos, handler, data);
	}

	@Override
	public AdminTrxManagerInfo managerInfo(String managerName) {
		return HelperEntity.managerInfo(dataMapper, trxManagerInfos, managerName);
	}

	@Override
	public Page managerEntities(String managerName, AdminTrxManagerInfo.Entity search, Integer index, Integer size, String order) {
		return HelperEntity.managerEntities(trxManagerInfos, managerName, search, index, size, order);
	}

	@Override
	public AdminTrxManagerInfo.Entity managerEntity(String managerName, String entityClass) {
		return HelperEntity.managerEntity(trxManagerInfos, managerName, entityClass);
	}

	@Override
	public List<String> entityReplica(String managerName, String entityClass, Integer numReplica) {
		return HelperEntity.entityReplica(applicationContext, managerName, entityClass, numReplica);
	}

	@Override
	public String entityGrid(String managerName, String entityClass) throws Exception {
		return HelperEntity.entityGrid(applicationContext, managerName, entityClass);
	}

	@Override
	public Set<String> schedulerPackages(String name) {
		return HelperScheduler.packages(schedulers, name);
	}

	@Override
	public MapStringObject schedulerMetadata(String name) throws Exception {
		return HelperScheduler.metadata(dataMapper, schedulers, name);
	}

	@Override
	public List<JobGroupDto> schedulerGroups(String name, Boolean isActive) throws Exception {
		return HelperScheduler.groups(schedulers, name, isActive);
	}

	@Override
	public List<JobGroupDto> schedulerTriggers(String name, Boolean isActive, Collection<String> groupIds) throws Exception {
		return HelperScheduler.triggers(schedulers, name, isActive, groupIds);
	}

	@Override
	public boolean schedulerStart(String name) throws Exception {
		return HelperScheduler.start(schedulers, name);
	}

	@Override
	public boolean schedulerStop(String name) throws Exception {
		return HelperScheduler.stop(schedulers, name);
	}

	@Override
	public boolean schedulerRunning(String name) throws Exception {
		return HelperScheduler.running(schedulers, name);
	}

	@Override
	public JobTriggerDto schedulerPause(String name, String triggerId) throws Exception {
		return HelperScheduler.pause(schedulers, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerResume(String name, String triggerId) throws Exception {
		return HelperScheduler.resume(schedulers, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerTrigger(String name, String triggerId) throws Exception {
		return HelperScheduler.trigger(schedulers, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerDelete(String name, String triggerId) throws Exception {
		return HelperScheduler.delete(schedulers, name, triggerId);
	}

	@Override
	public JobTriggerDto schedulerAdd(String name, String triggerId) throws Exception {
		return HelperScheduler.add(schedulers, name, triggerId);
	}

	@Override
	public Page requestList(RequestInfo.Search search, Integer index, Integer size, String order) {
		return HelperRequest.getPage(requestInfos, search, index, size, order);
	}

	// When set, it is called on every reload in place of HelperAdmin.syncToCentral and receives
	// the checked settings before the crud defaults are applied.
	public interface SyncToCentral {
		public void doSyncToCentral(AdminProperties properties) throws Exception;
	}
	
	// When set, it is called by getSecurityUser in place of the default HelperAdmin token lookup.
	public interface CheckTokenCentral {
		public SecurityUser doCheckTokenCentral(AdminProperties properties, String token) throws Exception;
	}
	
	// When set, it runs at the end of each reload that reaches that point, after all module
	// lookups and menus have been rebuilt.
	public interface AfterReload {
		public void doAfterReload(AdminProperties properties) throws Exception;
	}
	
}
