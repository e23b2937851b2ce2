package net.alsazo.springboot.example.api;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.admin.AdminHandler;
import net.alsazo.springboot.admin.AdminHandlerImpl;
import net.alsazo.springboot.admin.WebMvcAdminSecurity;
import net.alsazo.springboot.advice.WebMvcAdvice;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAccessInternalService;
import net.alsazo.springboot.api.ApiConsumerServiceImpl;
import net.alsazo.springboot.api.ApiHandlerImpl;
import net.alsazo.springboot.api.ApiJwtParam;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiProcessor;
import net.alsazo.springboot.api.ApiTokenServiceImpl;
import net.alsazo.springboot.api.WebMvcApiService;
import net.alsazo.springboot.api.WebMvcApiServiceImpl;
import net.alsazo.springboot.api.entity.ApiProvider;
import net.alsazo.springboot.api.entity.ApiProviderHost;
import net.alsazo.springboot.api.entity.ApiProviderRequest;
import net.alsazo.springboot.api.entity.ApiRole;
import net.alsazo.springboot.api.entity.ApiRoleRequest;
import net.alsazo.springboot.api.processor.AgentAuthApiProcessor;
import net.alsazo.springboot.api.processor.AgentHeaderApiProcessor;
import net.alsazo.springboot.api.processor.AgentHostAuthApiProcessor;
import net.alsazo.springboot.api.processor.AgentHostHeaderApiProcessor;
import net.alsazo.springboot.api.processor.AgentHostJwtApiProcessor;
import net.alsazo.springboot.api.processor.AgentJwtApiProcessor;
import net.alsazo.springboot.api.processor.HostAuthApiProcessor;
import net.alsazo.springboot.api.processor.HostHeaderApiProcessor;
import net.alsazo.springboot.api.processor.HostJwtApiProcessor;
import net.alsazo.springboot.api.processor.StandardAuthApiProcessor;
import net.alsazo.springboot.api.processor.StandardHeaderApiProcessor;
import net.alsazo.springboot.api.processor.StandardJwtApiProcessor;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.interceptor.WebMvcHandlerInterceptor;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.rest.ApacheHttpClient4xRestHandler;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.WebMvcSecurity;
import net.alsazo.springboot.sysparam.SysParamHandlerImpl;
import net.alsazo.springboot.sysparam.entity.SysParam;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The API gateway of the example: the registry of providers, roles and connections
 * (tables api_*, synced with the routes and entities, cached in Redis), the call checks of
 * /api-example/** with all twelve processors, tokens (JWT and signatures; tokens of other
 * providers kept in system parameters, code API_TOKEN) and a consumer that calls this application
 * as provider "example". Provider "partner" is this application too, reached through its access
 * url, so an authorization issued for "partner" is checked remotely. apiExampleData stores the
 * rows at start.
 */
@Configuration
public class ApiExampleConfig implements WebMvcConfigurer {

	public static final String API_NAME = "example";
	public static final String PARTNER = "partner";
	public static final String SECRET = "example-provider-secret";
	public static final String DIGEST = "SHA-256";
	public static final String ROLE = "USER";
	public static final String HOST = "127.0.0.1";
	public static final List<Class<? extends ApiProcessor>> PROCESSORS = List.of(
		StandardAuthApiProcessor.class, StandardHeaderApiProcessor.class, StandardJwtApiProcessor.class,
		AgentAuthApiProcessor.class, AgentHeaderApiProcessor.class, AgentJwtApiProcessor.class,
		HostAuthApiProcessor.class, HostHeaderApiProcessor.class, HostJwtApiProcessor.class,
		AgentHostAuthApiProcessor.class, AgentHostHeaderApiProcessor.class, AgentHostJwtApiProcessor.class);

	private final ObjectProvider<WebMvcApiServiceImpl> apiService;
	private final ObjectProvider<AdminHandlerImpl> adminHandler;
	private final ObjectProvider<WebMvcAdminSecurity> adminSecurity;
	private final ObjectProvider<SecurityCredential> adminCredential;

	public ApiExampleConfig(ObjectProvider<WebMvcApiServiceImpl> apiService, ObjectProvider<AdminHandlerImpl> adminHandler,
			ObjectProvider<WebMvcAdminSecurity> adminSecurity, @Qualifier("adminCredential") ObjectProvider<SecurityCredential> adminCredential) {
		this.apiService = apiService;
		this.adminHandler = adminHandler;
		this.adminSecurity = adminSecurity;
		this.adminCredential = adminCredential;
	}

	@Bean
	public WebMvcApiServiceImpl apiService(ApiHandlerImpl apiHandler, ApiTokenServiceImpl apiTokenService, ApiAccessStore apiAccessStore,
			ApacheHttpClient4xRestHandler restHandler, RedisTemplate<String, byte[]> redisTemplate) {
		return new WebMvcApiServiceImpl()
			.setApiName(API_NAME)
			.setApiHandler(apiHandler)
			.setApiTokenService(apiTokenService)
			.setApiAccessInternalService(apiAccessStore)
			.setRestHandler(restHandler)
			.setRedisParam(new RedisParam<String, byte[]>().setPrefix("apiservice").setRedisTemplate(redisTemplate))
			.setApiProcessors(PROCESSORS);
	}

	@Bean
	public ApiConsumerServiceImpl apiConsumerService(WebMvcApiServiceImpl apiService) {
		return new ApiConsumerServiceImpl().setApiService(apiService);
	}

	@Bean
	public ApiExampleData apiExampleData(EntityTrxManager entityTrxManager, Environment environment) {
		return new ApiExampleData(entityTrxManager, environment, ApiExampleController.class);
	}

	/**
	 * Every call of /api-example/** except the @Public ones must carry an access (a role's
	 * authorization, or a consumer's signature or token) that is allowed for the method. On /admin/**
	 * the admin user becomes the auditor, and the web app's paths are redirected (see AdminExampleConfig).
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new WebMvcHandlerInterceptor() {
			@Override
			protected String publicAuditor() {
				return "[PUBLIC]";
			}
			@Override
			protected ApiAccess publicApiAccess() {
				return new ApiAccess();
			}
			@Override
			protected String publicBaseUrl() {
				return null;
			}
			@Override
			protected AdminHandler adminHandler() {
				return adminHandler.getObject();
			}
			@Override
			protected WebMvcSecurity adminSecurity() {
				return adminSecurity.getObject();
			}
			@Override
			protected SecurityCredential adminCredential() {
				return adminCredential.getObject();
			}
			@Override
			protected WebMvcApiService apiService() {
				return apiService.getObject();
			}
		}).addPathPatterns("/api-example/**", "/admin/**");
	}

	/**
	 * Wraps the answers and errors of ApiExampleController into Result.
	 */
	@RestControllerAdvice(assignableTypes = ApiExampleController.class)
	public static class ApiAdvice extends WebMvcAdvice {
	}

	/**
	 * The part of the gateway that is not servlet-only: the registry on the api_* tables, the
	 * tokens and the accesses issued. The reactive example imports it (flux/api/FluxApiConfig).
	 */
	@Configuration
	@AutoConfigurationPackage(basePackageClasses = ApiProvider.class)
	public static class Shared {

		@Bean
		public ApiHandlerImpl apiHandler(EntityTrxManager entityTrxManager, TaskHandler taskHandler, RedisTemplate<String, byte[]> redisTemplate) {
			return new ApiHandlerImpl()
				.setEntityTrxManager(entityTrxManager)
				.setTaskHandler(taskHandler)
				.setRedisParam(new RedisParam<String, byte[]>().setPrefix("api").setRedisTemplate(redisTemplate))
				.setEnableCrud(true)
				.setEnableConsumer(true)
				.setEnableSync(true);
		}

		@Bean
		public ApiTokenServiceImpl apiTokenService(SysParamHandlerImpl sysParamHandler) {
			return new ApiTokenServiceImpl()
				.setConsumerJwtParam(new ApiJwtParam().setSecret("example-consumer-jwt-secret"))
				.setProcessorJwtParam(new ApiJwtParam().setSecret("example-processor-jwt-secret"))
				.setSysParamHandler(sysParamHandler);
		}

		@Bean
		public ApiAccessStore apiAccessStore(ApiTokenServiceImpl apiTokenService) {
			return new ApiAccessStore(apiTokenService);
		}

	}

	/**
	 * The accesses this application issued at /api-example/login, by api key; a JWT carries its
	 * access itself.
	 */
	public static class ApiAccessStore extends ConcurrentHashMap<String, ApiAccess> implements ApiAccessInternalService {

		private static final long serialVersionUID = 1L;
		private static final StringSet JWT_TYPES = new StringSet(List.of(StandardJwtApiProcessor.API_TYPE, AgentJwtApiProcessor.API_TYPE, HostJwtApiProcessor.API_TYPE, AgentHostJwtApiProcessor.API_TYPE));

		private final transient ApiTokenServiceImpl apiTokenService;

		public ApiAccessStore(ApiTokenServiceImpl apiTokenService) {
			this.apiTokenService = apiTokenService;
		}

		@Override
		public ApiAccess getApiAccessInternal(ApiParameter param) {
			return JWT_TYPES.contains(param.getApiType()) ? apiTokenService.getJwtProcessorApiAccess(param.getContent()) : get(param.getApiKey());
		}

	}

	/**
	 * Stores the rows: providers "example" (host 127.0.0.1 only) and "partner", role USER, what each
	 * may call of the given controller, and the empty API_TOKEN parameter of "partner". merge, so a
	 * second start resets them.
	 */
	public static class ApiExampleData implements BeanConfigure {

		private final EntityTrxManager entityTrxManager;
		private final Environment environment;
		private final Class<?> controller;

		public ApiExampleData(EntityTrxManager entityTrxManager, Environment environment, Class<?> controller) {
			this.entityTrxManager = entityTrxManager;
			this.environment = environment;
			this.controller = controller;
		}

		@Override
		public void onConfigureBean(ApplicationContext context) throws Exception {
			String baseUrl = "http://" + HOST + ":" + environment.getProperty("local.server.port");
			entityTrxManager.getDefaultTrxManagerInfo().transaction(true, (SessionCallable<Object>) session -> {
				session.merge(provider(API_NAME, baseUrl));
				session.merge(provider(PARTNER, baseUrl));
				session.merge(new ApiProviderHost(API_NAME, HOST));
				ApiRole role = new ApiRole(ROLE);
				role.setIsActive('Y');
				session.merge(role);
				String pkg = controller.getPackageName();
				String cls = controller.getName().substring(pkg.length() + 1);
				session.merge(new ApiRoleRequest(ROLE, pkg, cls, "hello", 0));
				session.merge(new ApiProviderRequest(API_NAME, pkg, cls, "hello", 0));
				session.merge(new ApiProviderRequest(API_NAME, pkg, cls, "access", 1));
				session.merge(new SysParam("API_TOKEN", PARTNER));
				return null;
			});
		}

		static ApiProvider provider(String apiName, String baseUrl) {
			ApiProvider provider = new ApiProvider(apiName);
			provider.setSecret(SECRET);
			provider.setDigest(DIGEST);
			provider.setBaseUrl(baseUrl);
			provider.setTokenUrl(baseUrl + "/api-example/token");
			provider.setAccessUrl("/api-example/access");
			provider.setIsActive('Y');
			return provider;
		}

	}

}
