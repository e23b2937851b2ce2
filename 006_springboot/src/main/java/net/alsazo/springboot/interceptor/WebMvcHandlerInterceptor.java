package net.alsazo.springboot.interceptor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.alsazo.springboot.admin.AdminHandler;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiUser;
import net.alsazo.springboot.api.WebMvcApiService;
import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * Digunakan pada MVC
 * <pre>
 * Request yang masuk akan melakukan pengecekan, untuk Handler sebagai berikut:
 * 1. HandleMethod
 *    a. Error Controller; request akan didelegasikan saja ke method yang sesuai
 *    b. Admin path; di handle oleh handleAdminApi method
 *    c. Web dan API; akan di handle oleh middleware
 * 2. ResourceHttpRequestHandler
 *    a. Admin path; di handle oleh handleAdminWeb method
 *    b. Web atau static lain; request didelegasikan untuk dihandle oleh web handler
 * </pre>
 */
public abstract class WebMvcHandlerInterceptor implements HandlerInterceptor {

	/**
	 * Order matters here. The readiness gate runs first, then the public auditor is set, then the
	 * per-handler checks run. Later steps may replace the auditor with an admin or API one.
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Returning false after 503 stops the chain, so no audit state is set for a request
		// refused while not ready.
		if (!isReady()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return false;
		}
		AuditInfo
		.fromContext()
		.setAuditor(publicAuditor());
		
		if (ObjectHelper.isInstance(HandlerMethod.class, handler)) {
			final HandlerMethod hm = (HandlerMethod)handler;
			// Error controller requests return here, before audit info is set and before any admin
			// or API access check.
			if (ObjectHelper.isAssignable(ErrorController.class, hm.getBeanType())) {
				return true;
			}
			
			AuditInfo
			.fromContext()
			.setInfo(auditInfo(request, hm));
			
			// When adminHandler() is null, no path counts as admin, so every handler method goes
			// through the API branch.
			return (boolean)ObjectHelper.callOrElse(
				null != adminHandler() && adminHandler().isAdminPath(request.getServletPath()),
				() -> handleAdminApi(request),
				() -> {
					// Methods marked as API skip bypass access checks but still keep the audit
					// info set above.
					if (FrameworkHelper.isApiSkip(hm)) {
						return true;
					}
					return handleInternalApi(request, response, hm);
				}
			);
			
		} else if (ObjectHelper.isInstance(ResourceHttpRequestHandler.class, handler)) {
			return (boolean)ObjectHelper.callOrElse(
				null != adminHandler() && adminHandler().isAdminPath(request.getServletPath()),
				() -> handleAdminWeb(request, response),
				() -> handleWeb(request, response)
			);
		} else {
			// Any other handler type passes with only the public auditor set.
			return true;
		}
	}
	
	/**
	 * This always returns true. A missing or unmatched authorization header only leaves the public
	 * auditor in place, and the request is not rejected.
	 */
	private boolean handleAdminApi(HttpServletRequest request) {
		final String language = adminLanguage(request);
		if (language != null) {
			RequestContext
			.currentContext()
			.setAttribute(MessageHandler.Attribute.LANGUAGE, language);
		}
		
		final String authorization = WebMvcHelper.getHeader(
			request,
			adminSecurity().getHeaderKey()
		);
		final SecurityUser user = adminCredential().getSecurityUser(
			new MapStringObject().setValue("authorization", authorization)
		);
		if (user != null) {
			AuditInfo
			.fromContext()
			.setAuditor(adminAuditor(user));
		}
		
		return true;
	}
	
	private boolean handleAdminWeb(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (adminHandler().isAdminPath(request.getServletPath())) {
			Map<String, List<String>> parameters = WebMvcHelper.getRequestParameters(request);
			String redirect = adminHandler().getRedirect(
				adminCredential(),
				request.getServletPath(),
				parameters,
				request.getQueryString()
			);
			if (redirect != null) {
				String publicBaseUrl = ObjectHelper.useOrDefault(publicBaseUrl(), "").trim();
				response.sendRedirect(publicBaseUrl + redirect);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Without an apiService, access is not resolved here and the decision is left to handleApi.
	 */
	private boolean handleInternalApi(HttpServletRequest request, HttpServletResponse response, HandlerMethod hm) {
		return (boolean)ObjectHelper.callOrElse(
			null != apiService(),
			() -> {
				final Public    anPublic   = FrameworkHelper.getAnnotation(Public.class, hm);
				// A @Public annotation counts only when its value() is true.
				final boolean   isPublic   = anPublic != null && anPublic.value();
				final ApiRequest apiRequest = apiService().getApiRequest(request, isPublic);
				
				final ApiAccess apiAccess = ObjectHelper.callOrElse(
					isPublic,
					() -> {
						// With always() set, the request's own access is never looked up.
						// Otherwise the request access is used, falling back to publicApiAccess()
						// when it is null. Public methods never go through isApiAccessAllowed.
						return ObjectHelper.callOrElse(
							anPublic.always(),
							this::publicApiAccess,
							() -> {
								final ApiAccess reqAccess = apiService().getApiAccess(apiRequest);
								return ObjectHelper.useOrDefault(reqAccess, this::publicApiAccess);
							}
						);
					},
					() -> {
						// For non-public methods, even the public fallback access must pass
						// isApiAccessAllowed. A denial throws REQ-00 naming the consumer id for
						// consumers, otherwise the role.
						final ApiAccess reqAccess = apiService().getApiAccess(apiRequest);
						final ApiAccess theAccess = ObjectHelper.useOrDefault(reqAccess, this::publicApiAccess);
						final boolean allowed     = apiService().isApiAccessAllowed(theAccess, hm);
						ObjectHelper.runIf(
							!allowed,
							() -> {
								final String target = ObjectHelper.callOrElse(
									Boolean.TRUE.equals(theAccess.getIsConsumer()),
									() -> "ApiName: " + theAccess.getConsumerId(),
									() -> "ApiRole: " + theAccess.getApiRole()
								);
								throw ResultRuntimeException.of(
									Result.error("REQ-00", "Request not allowed " + target)
								);
							}
						);
						return theAccess;
					}
				);
				// Both the auditor and the context attributes are set only after access is
				// granted, so a rejected request keeps the public auditor.
				final String auditor = apiAuditor(apiAccess);
				AuditInfo
				.fromContext()
				.setAuditor(auditor);
				
				RequestContext
				.currentContext()
				.setAttribute(ApiRequest.class, apiRequest)
				.setAttribute(ApiAccess.class,  apiAccess);
			
				return true;
			},
			() -> handleApi(request, response, hm)
		);
	}
	
	/**
	 * Method untuk menyatakan apakah sistem sudah ready atau belum
	 * <pre>
	 * Jika return false, seperti misal dari database masih belum di inisialisasi, 
	 * maka akan return HTTP status 503, dan request tidak diproses
	 * 
	 * default: true (ready / sudah di inisialisasi)
	 * </pre>
	 * @return
	 */
	protected boolean isReady() {
		return true;
	}
	
	/**
	 * Handle Web (non API) request (selain dari error controller)
	 * @param request
	 * @param response
	 * @return
	 */
	protected boolean handleWeb(HttpServletRequest request, HttpServletResponse response) {
		ObjectHelper.skip(request, response);
		return true;
	}
	
	/**
	 * Handle API request; di handle oleh sistem, bukan ilbrary luar
	 * @param request
	 * @param response
	 * @param handlerMethod
	 * @return
	 */
	protected boolean handleApi(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod) {
		ObjectHelper.skip(request, response, handlerMethod);
		return true;
	}
	
	/**
	 * Audit info
	 * @param request
	 * @param handlerMethod
	 * @return
	 */
	protected String auditInfo(HttpServletRequest request, HandlerMethod handlerMethod) {
		// Example result: "com.app.UserController:list(2)". The parameter count separates
		// overloads with the same name.
		ObjectHelper.skip(request);
		return new StringBuilder()
		.append(handlerMethod.getBeanType().getName())
		.append(":")
		.append(handlerMethod.getMethod().getName())
		.append("(").append(handlerMethod.getMethod().getParameterCount()).append(")")
		.toString();
	}
	
	/**
	 * Audit auditor pada Public API Access
	 * @see #publicApiAccess()
	 * @return
	 */
	protected abstract String publicAuditor();
	
	/**
	 * Public API Access
	 * @return
	 */
	protected abstract ApiAccess publicApiAccess();
	
	/**
	 * Bus Url World Wide Web; diperlukan untuk admin redirect jika session timeout
	 * <pre>
	 * Format: http[s]://hostname:port
	 * 
	 * Note: 
	 * - tidak di pakai oleh API Handler
	 * - yang hanya menangani admin URL dengan prefix tertentu, 
	 *   sehingga jika expired akan otomatis redirect ke login page
	 *   sesuai dengan pengaturan admin
	 *  
	 * </pre>
	 * @return
	 */
	protected abstract String publicBaseUrl();
	
	/**
	 * Admin Handler
	 * @return
	 */
	protected abstract AdminHandler adminHandler();
	
	/**
	 * WebMvc Security untuk admin
	 * @return
	 */
	protected abstract WebMvcSecurity adminSecurity();
	
	/**
	 * Admin Security Store
	 * @return
	 */
	protected abstract SecurityCredential adminCredential();
	
	/**
	 * API Access Service
	 * @return
	 */
	protected abstract WebMvcApiService apiService();
	
	/**
	 * Bahasa untuk admin API Request
	 * 
	 * <pre>
	 * untuk handling language admin, default null
	 * </pre>
	 * 
	 * @return
	 */
	protected String adminLanguage(HttpServletRequest request) {
		ObjectHelper.skip(request);
		return null;
	}
	
	/**
	 * Generate auditor (untuk syaratan audit) pada public API access / management API
	 * @return
	 */
	protected String apiAuditor(ApiAccess apiAccess) {
		// Each part is added only when present. A consumer c1 with role R and user 5/u gives
		// "[CONSUMER: c1][ROLE: R][USER: 5~u]". With none of them it gives "".
		String auditor = "";
		if (Boolean.TRUE.equals(apiAccess.getIsConsumer())) {
			auditor += "[CONSUMER: " + apiAccess.getConsumerId() + "]";
		}
		if (apiAccess.getApiRole() != null) {
			auditor += "[ROLE: " + apiAccess.getApiRole() + "]";
		}
		final ApiUser apiUser = apiAccess.getApiUser();
		if (apiUser != null) {
			auditor += "[USER: " + apiUser.getId() + "~" + apiUser.getUsername() + "]";
		}
		return auditor;
	}
	
	/**
	 * Generate auditor (untuk syaratan audit) pada admin API acess, selain dari public access
	 * @return
	 */
	protected String adminAuditor(SecurityUser user) {
		return "[ADMIN: " + user.getUsername() + "]";
	}
	
}
