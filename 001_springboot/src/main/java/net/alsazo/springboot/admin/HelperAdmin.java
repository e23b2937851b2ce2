/*
 * Admin-module helpers that do four jobs: page, filter and sort bean metadata; fill defaults into
 * admin properties at startup; redirect web requests inside the admin web path; and talk to an
 * optional central server over REST. checkProperties is meant to run first, since getRedirect,
 * centralRedirect and syncToCentral read the index file, allowed paths, parameter names and
 * central endpoints it normalizes. getRedirect hands index-page hits to centralRedirect, which
 * swaps a central token (via getSecurityUser) for a registered local authorization. syncToCentral
 * downloads a zipped web bundle into the web directory through saveWeb, using a .version file
 * inside that directory to send the local version.
 */
package net.alsazo.springboot.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestMethod;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.rest.RestTimeout;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
@Slf4j
final class HelperAdmin {

	private HelperAdmin() {}
	
	static final String ROOT_PATH = "/";

	/**
	 * Copies inPage into a new Page, then filters the beans, sorts them and fills the page from
	 * the resulting list; a null or empty bean list returns the page without touching it.
	 */
	static Page beanList(List<BeanInfo> beanInfos, Page inPage, BeanInfo search, String order) {
		Page page = Page.of(inPage);
		if (beanInfos == null || beanInfos.isEmpty()) {
			return page;
		}
		List<BeanInfo> datas = beanFilter(beanInfos, search);
		beanOrder(datas, order);
		HelperObject.pageOfList(page, datas);
		return page;
	}
	
	/**
	 * Works on a copy, so the caller's list is never reordered or shrunk. Filters stack as AND: a
	 * search with beanName "user" and isProxy TRUE keeps only proxied beans whose name contains
	 * "user", ignoring case.
	 */
	private static List<BeanInfo> beanFilter(List<BeanInfo> beanInfos, BeanInfo search) {
		List<BeanInfo> datas = new ArrayList<BeanInfo>(beanInfos);
		if (search != null) {
			String beanName = 
					ObjectHelper.useOrDefault(search.getBeanName(), "")
					.trim().toLowerCase();
			// A blank or whitespace-only text criterion is skipped, not matched against an empty
			// string.
			if (!beanName.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> 
					o.getBeanName().toLowerCase().contains(beanName)
				);
			}
			String className = 
					ObjectHelper.useOrDefault(search.getClassName(), "")
					.trim().toLowerCase();
			if (!className.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> 
					o.getClassName().toLowerCase().contains(className)
				);
			}
			// Boolean criteria match by exact equality, and a null criterion means no filter on
			// that field.
			if (search.getIsProxy() != null) {
				datas = ObjectHelper.filterList(datas, o -> 
					o.getIsProxy().equals(search.getIsProxy())
				);
			}
			if (search.getIsReconfigure() != null) {
				datas = ObjectHelper.filterList(datas, o -> 
					o.getIsReconfigure().equals(search.getIsReconfigure())
				);
			}
			if (search.getIsReloadable() != null) {
				datas = ObjectHelper.filterList(datas, o -> 
					o.getIsReloadable().equals(search.getIsReloadable())
				);
			}
		}
		return new ArrayList<>(datas);
	}
	
	/**
	 * order is a field name with an optional leading "-" for descending; for example "-className"
	 * sorts by class name Z to A. Unknown names leave the list as it is.
	 */
	private static void beanOrder(List<BeanInfo> datas, String order) {
		String sortby = order != null ? order.trim() : "";
		if (sortby.isEmpty()) {
			return;
		}
		// Lists of zero or one element need no sort, so the order string is not parsed for them.
		if (datas.size() > 1) {
			boolean descending = sortby.startsWith("-");
    		sortby = ObjectHelper.useOrElse(descending, sortby.substring(1), sortby);
    		if ("beanName".equals(sortby)) {
    			Collections.sort(
    				datas,
    				(o1, o2) -> (Integer)ObjectHelper.useOrElse(descending, o2.getBeanName().compareTo(o1.getBeanName()), o1.getBeanName().compareTo(o2.getBeanName()))
    			);
    		} else if ("className".equals(sortby)) {
    			Collections.sort(
    				datas,
    				(o1, o2) -> (Integer)ObjectHelper.useOrElse(descending, o2.getClassName().compareTo(o1.getClassName()), o1.getClassName().compareTo(o2.getClassName()))
    			);
    		} else if ("isProxy".equals(sortby)) {
    			Collections.sort(
    				datas,
    				(o1, o2) -> (Integer)ObjectHelper.useOrElse(descending, o2.getIsProxy().compareTo(o1.getIsProxy()), o1.getIsProxy().compareTo(o2.getIsProxy()))
    			);
    		} else if ("isReloadable".equals(sortby)) {
    			Collections.sort(
    				datas,
    				(o1, o2) -> (Integer)ObjectHelper.useOrElse(descending, o2.getIsReloadable().compareTo(o1.getIsReloadable()), o1.getIsReloadable().compareTo(o2.getIsReloadable()))
    			);
    		} else if ("isReconfigure".equals(sortby)) {
    			Collections.sort(
    				datas,
    				(o1, o2) -> (Integer)ObjectHelper.useOrElse(descending, o2.getIsReconfigure().compareTo(o1.getIsReconfigure()), o1.getIsReconfigure().compareTo(o2.getIsReconfigure()))
    			);
    		} 
		}
	}
	
	/**
	 * Fills missing or blank settings with defaults, in place. It needs a non-null api section,
	 * because api is read without a default. Central is created first, so the central block below
	 * can read it without a null check.
	 */
	static void checkProperties(AdminHandlerImpl handler, AdminProperties properties) {
		properties.setModules(
			ObjectHelper.useOrDefault(properties.getModules(), AdminProperties.Modules::new)
		);
		
		properties.setCentral(
			ObjectHelper.useOrDefault(properties.getCentral(), AdminProperties.Central::new)
		);
		
		AdminProperties.Grid grid = properties.getGrid();
		if (grid != null) {
			// Grid location is required unless enable is explicitly FALSE; a null enable counts as
			// enabled.
			if (!Boolean.FALSE.equals(grid.getEnable())) {
				Assert.hasLength(grid.getLocation(), "'properties.grid.location' required");
			}
			if (grid.getLocation() != null) {
				grid.setLocation(FrameworkHelper.replacePath(grid.getLocation()));
			}
		}

		// Web settings are only normalized when the web module is enabled; getRedirect reads them
		// under the same condition.
		if (handler.isWebEnabled()) {
			AdminProperties.Web web = ObjectHelper.useOrDefault(
				properties.getWeb(), 
				AdminProperties.Web::new
			);
			properties.setWeb(web);
			String indexFile =  ObjectHelper.useOrDefault(web.getIndexFile(), "").trim();
			indexFile = ObjectHelper.useOrElse(!indexFile.isEmpty(), indexFile, "index.html");
			web.setIndexFile(indexFile);
			
			web.setTitle( ObjectHelper.useOrDefault(web.getTitle(), "") );
			web.setAllowedPaths( ObjectHelper.useOrDefault(web.getAllowedPaths(), StringSet::new) );
			
			web.setAlwaysToIndex( ObjectHelper.useOrDefault(web.getAlwaysToIndex(), Boolean.TRUE) );
			String redirectParameter = ObjectHelper.useOrDefault(web.getRedirectParameter(), "").trim();
			redirectParameter = ObjectHelper.useOrElse(!redirectParameter.isEmpty(), redirectParameter, "_next_");
			web.setRedirectParameter(redirectParameter);
			
			String authParameter = ObjectHelper.useOrDefault(web.getAuthParameter(), "").trim();
			authParameter = ObjectHelper.useOrElse(!authParameter.isEmpty(), authParameter, "_auth_");
			web.setAuthParameter(authParameter);
			
			// Strips one leading and one trailing slash so entries match the first path segment in
			// getRedirect; for example "/static/" becomes "static".
			StringSet allowedPaths = new StringSet();
			if (web.getAllowedPaths() != null) {
				for (String allowedPath : web.getAllowedPaths()) {
					String path = StringHelper.removeEnd(allowedPath, "/");
					path = StringHelper.removeStart(path, "/");
					allowedPaths.add(path);
				}
			}
			// The index file is always allowed, so requests for it never trigger the index
			// redirect.
			allowedPaths.add(web.getIndexFile());
			web.setAllowedPaths(allowedPaths);
		}
		
		AdminProperties.Api api = properties.getApi(); 
		String loginPath = ObjectHelper.useOrDefault(api.getLoginPath(), "").trim();
		loginPath = ObjectHelper.useOrElse(!loginPath.isEmpty(), loginPath, "/login");
		// A trailing slash is dropped, so "/login/" is stored as "/login".
		api.setLoginPath( StringHelper.removeEnd(loginPath, "/") );
		
		String logoutPath = ObjectHelper.useOrDefault(api.getLogoutPath(), "").trim();
		logoutPath = ObjectHelper.useOrElse(!logoutPath.isEmpty(), logoutPath, "/logout");
		api.setLogoutPath( StringHelper.removeEnd(logoutPath, "/") );
		
		String infoHeader = ObjectHelper.useOrDefault(api.getInfoHeader(), "").trim();
		infoHeader = ObjectHelper.useOrElse(!infoHeader.isEmpty(), infoHeader, "Admin-Info");
		api.setInfoHeader(infoHeader);
		
		AdminProperties.Central central = properties.getCentral();
		String webEndpoint = ObjectHelper.useOrDefault(central.getWebEndpoint(), "").trim();
		// An endpoint that does not pass the HTTP check is stored as an empty string, which later
		// turns off syncing and token lookups.
		webEndpoint = ObjectHelper.useOrElse(StringHelper.isHttp(webEndpoint), webEndpoint, "");
		central.setWebEndpoint(webEndpoint);
		
		String tokenEndpoint = ObjectHelper.useOrDefault(central.getTokenEndpoint(), "");
		tokenEndpoint = ObjectHelper.useOrElse(StringHelper.isHttp(tokenEndpoint), tokenEndpoint, "");
		central.setTokenEndpoint(tokenEndpoint);
		
		String tokenParam = ObjectHelper.useOrDefault(central.getTokenParam(), "").trim();
		tokenParam = ObjectHelper.useOrElse(!tokenParam.isEmpty(), tokenParam, "_token_");
		central.setTokenParam(tokenParam);
		
		String versionHeader = ObjectHelper.useOrDefault(central.getVersionHeader(), "").trim();
		versionHeader = ObjectHelper.useOrElse(!versionHeader.isEmpty(), versionHeader, "Admin-Version");
		central.setVersionHeader(versionHeader);
		
		properties.setWaitForJobsToCompleteWhenStopScheduler(
			ObjectHelper.useOrDefault(properties.getWaitForJobsToCompleteWhenStopScheduler(), Boolean.FALSE)
		);
		
		properties.setCollectDatabaseMetadata(
			ObjectHelper.useOrDefault(properties.getCollectDatabaseMetadata(), Boolean.TRUE)
		);
		
		properties.setShowOnlyExecutableRedis(
			ObjectHelper.useOrDefault(properties.getShowOnlyExecutableRedis(), Boolean.TRUE)
		);
		
		AdminProperties.Crud crud = ObjectHelper.useOrDefault(properties.getCrud(), AdminProperties.Crud::new);
		properties.setCrud(crud);
		
		crud.setUseNative(ObjectHelper.useOrDefault(crud.getUseNative(), Boolean.FALSE));
		// Zero, negative or missing limits become 100.
		Integer maxLimit = ObjectHelper.useOrDefault(crud.getMaxLimit(), 0);
		maxLimit = ObjectHelper.useOrElse(maxLimit != null && maxLimit > 0, maxLimit, 100);
		crud.setMaxLimit(maxLimit);
	}
	
	/**
	 * Returns a redirect target, or null to let the request continue as it is. For webPath
	 * "/admin" and index "index.html": "/admin" and "/admin/" go to "/admin/index.html" plus the
	 * query; "/admin/index.html" is passed to centralRedirect.
	 */
	static String getRedirect(
		AdminHandlerImpl handler, 
		SecurityCredential credential,
		String servletPath,
		Map<String, List<String>> reqparams, 
		String queryString
	) {
		if (!handler.isWebEnabled()) {
			return null;
		}
		
		AdminProperties properties = handler.getProperties();
		
		String resPath = handler.getWebPath() + "/";
		// Adds a trailing slash only to paths shorter than resPath, so "/admin" becomes "/admin/"
		// and matches resPath, while longer paths stay unchanged.
		String serPath = ObjectHelper.useOrElse(
			servletPath.length() < resPath.length() && !servletPath.endsWith("/"), 
			servletPath + "/",
			servletPath
		);
		
		// Request parameters are added after the parsed query string, so a key present in both
		// takes the request's values.
		Map<String, List<String>> parameters = StringHelper.queryStringToMap(queryString);
		ObjectHelper.runIf(reqparams != null, () -> {
			parameters.putAll(reqparams);
		});
		
		AdminProperties.Web web = properties.getWeb();
		String indexPath = resPath + web.getIndexFile();
		
		boolean isIndexPage = indexPath.equals(serPath);
		if (isIndexPage) {
			return centralRedirect(handler, credential, serPath, parameters);
		}

		if (serPath.startsWith(resPath)) {
			String stringQuery = StringHelper.mapToQueryString(parameters);
			stringQuery = ObjectHelper.useOrElse(!stringQuery.isEmpty(), "?" + stringQuery, stringQuery);
			
			String nextPath = serPath.substring(resPath.length());
			if (nextPath.isEmpty()) {
				return resPath + web.getIndexFile() + stringQuery;
			}
			String firstPath = nextPath;
			// Only the first segment is checked against the allowed set; "app/x/y" is checked as
			// "app".
			int idx = firstPath.indexOf("/");
			if (idx != -1) {
				firstPath = firstPath.substring(0, idx);
			}
			if (!web.getAllowedPaths().contains(firstPath)) {
				// For "/admin/app/x?a=1" with "app" not allowed, "/app/x?a=1" is Base64-encoded,
				// then URL-encoded, and passed as the redirect parameter to the index page, for
				// example "/admin/index.html?_next_=<encoded>".
				if (Boolean.TRUE.equals(web.getAlwaysToIndex())) {
					String redirect = "/" + nextPath + stringQuery;
					redirect = Base64.getEncoder().encodeToString(redirect.getBytes());
					try {
						// UTF-8 is always supported, so this catch has no expected path; if it
						// were hit, the Base64 text would be used without URL encoding.
						redirect = URLEncoder.encode(redirect, StandardCharsets.UTF_8.name());
					} catch (Exception e) {}
					return resPath + web.getIndexFile() + "?" + web.getRedirectParameter() + "=" + redirect;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Acts only when the token parameter is present and the auth parameter is absent. It then
	 * resolves the user from the token and returns serPath with the auth parameter set. Every
	 * other case returns null, including an unknown user or a failed lookup.
	 */
	private static String centralRedirect(
		AdminHandlerImpl  handler,
		SecurityCredential credential, 
		String serPath, 
		Map<String, List<String>> parameters
	) {
		AdminProperties properties = handler.getProperties();
		AdminProperties.Central central = properties.getCentral();
		if (central != null) {
			AdminProperties.Web web = properties.getWeb();
			List<String> ptoken = parameters.get(central.getTokenParam());
			String token = 
			ObjectHelper.callOrElse(
				ptoken != null && !ptoken.isEmpty(), 
				() -> ptoken.get(0),
				() -> ""
			);
			if (!token.isEmpty()) {
				List<String> pauth = parameters.get(web.getAuthParameter());
				String auth = 
				ObjectHelper.callOrElse(
					pauth != null && !pauth.isEmpty(), 
					() -> pauth.get(0),
					() -> ""
				);
				if (auth.isEmpty()) {
					try {
						SecurityUser user = handler.getSecurityUser(token);
						return ObjectHelper.callIf(user != null, () -> {
							// An authorization already carried by the user is reused; otherwise a
							// random UUID is issued. Either way the user is registered with the
							// credential under that value before redirecting.
							String authorization = user.getAttribute(String.class, "authorization", null);
							String fauth = 
							ObjectHelper.callOrElse(
								authorization != null,
								() -> {
									MapStringObject parameter = new MapStringObject();
									parameter.put("authorization", authorization);
									parameter.put("user", user);
									credential.registerUser(parameter);
									return authorization;
								},
								() -> {
									String nauth = UUID.randomUUID().toString();
									MapStringObject parameter = new MapStringObject();
									parameter.put("authorization", nauth);
									parameter.put("user", user);
									credential.registerUser(parameter);
									return nauth;
								}
							);
							return serPath + "?" + web.getAuthParameter() + "=" + fauth;
						});
					} catch (Exception e) {
						log.warn("Failed to check and register user, because: " + e);
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Makes sure the web directory exists, then asks the central web endpoint for a newer bundle.
	 * Assertion failures before the try propagate to the caller, while request and extraction
	 * errors are only logged.
	 */
	static void syncToCentral(AdminHandlerImpl handler) throws Exception {
		AdminProperties properties = handler.getProperties();
		AdminProperties.Central central = properties.getCentral();
		if (central != null && handler.isWebEnabled()) {
			File webDir = null;
			// Drops a "file:" prefix (five characters), so "file:/srv/web" becomes "/srv/web".
			String location = ObjectHelper.useOrElse(
				!handler.getWebLocation().startsWith("file:"),
				handler.getWebLocation(),
				() -> handler.getWebLocation().substring(5)
			);
			webDir = new File(location);
			Assert.isTrue(!webDir.isFile(), "WebDir exists as file, location: " + location);
			webDir.mkdirs();
			
			String webEndpoint = ObjectHelper.useOrDefault(central.getWebEndpoint(), "").trim();
			if (StringHelper.isHttp(webEndpoint)) {
				Assert.notNull(handler.restHandler, "AdminHandler.restHandler required");
				try  {
					File fileVersion = new File(webDir, ".version");
					// With no .version file yet, an empty version is sent.
					String localVersion = ObjectHelper.useOrElse(
						!fileVersion.isFile(),
						"",
						() -> FileUtils.readFileToString(fileVersion, StandardCharsets.UTF_8).trim()
					);
					
					// Redirects are not followed automatically, so a 301 is handled by hand below.
					RestClient client = 
					new RestClient()
					.setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(10L).setRead(60L))
					.setFollowRedirects(false);
							
					RestRequest request = new RestRequest().setUrl(webEndpoint).setQueryValue("version", localVersion);
					RestResponse response = handler.restHandler.call(client, request);
					response.throwError();
					
					File fWebDir = webDir;
					// A 200 with an octet-stream content type is extracted. A 301 is followed
					// once. Any other status, or a 200 with another type, leaves the directory as
					// it is.
					ObjectHelper.callOrElse(
						HttpStatus.OK.value() == response.getStatus(),
						() -> {
							String contentType = response.getHeaderValue(HttpHeaders.CONTENT_TYPE, "").trim();
							MediaType mediaType = ObjectHelper.callIf(!contentType.isEmpty(), () -> MediaType.valueOf(contentType));
							return ObjectHelper.callIf(MediaType.APPLICATION_OCTET_STREAM.equals(mediaType), () -> {
								saveWeb(central, fileVersion, response, fWebDir);
								return null;
							});
						},
						() -> ObjectHelper.callIf(
							HttpStatus.MOVED_PERMANENTLY.value() == response.getStatus(),
							() -> {
								String hdrLoc = response.getHeaderValue(HttpHeaders.LOCATION, "").trim();
								String redirect = ObjectHelper.useOrElse(
									StringHelper.isHttp(hdrLoc),
									hdrLoc,
									() -> {
										URL url = FrameworkHelper.getURL(webEndpoint);
										return url.getProtocol() + "://" + url.getAuthority() + hdrLoc;
									}
								);
								RestRequest req = new RestRequest().setUrl(redirect);
								RestResponse resp = handler.restHandler.call(client, req);
								resp.throwError();
								return ObjectHelper.callIf(
									HttpStatus.OK.value() == resp.getStatus(),
									() -> {
										saveWeb(central, fileVersion, resp, fWebDir);
										return null;
									}
								);
							}
						)
					);
				} catch (Exception e) {
					log.warn("SyncToCentral ({}): {}", webEndpoint, e != null ? e.getMessage() : e);
				}
			}
		}
	}
	
	/**
	 * An empty body changes nothing. Otherwise the whole web directory, .version included, is
	 * deleted before extraction. An error during extraction leaves no .version file, so the next
	 * sync sends an empty version.
	 */
	private static void saveWeb(AdminProperties.Central central, File fileVersion, RestResponse response, File webDir) throws Exception {
		if (response.getBodyAsByteArray().length != 0) {
			FileUtils.deleteQuietly(webDir);
			try (ZipInputStream zis = new ZipInputStream(response.getBodyAsByteStream())) {
			ZipEntry zen = zis.getNextEntry();
			byte[] buffer = new byte[1024];
			// Canonical paths resolve ".." and links before the containment check.
			String webDirPath = webDir.getCanonicalPath();
			while (zen != null) {
				File destFile = new File(webDir, zen.getName());
				// entries must stay inside the web directory
				String destPath = destFile.getCanonicalPath();
				// An entry is accepted only if it resolves to the directory itself or below it
				// plus a separator. With webDirPath "/srv/web", "/srv/webx/a" fails while
				// "/srv/web/a" passes.
				ErrorHelper.throwIf(
					!destPath.equals(webDirPath) && !destPath.startsWith(webDirPath + File.separator),
					"Invalid zip entry: {}", zen.getName()
				);
				if (zen.isDirectory()) {
					ErrorHelper.throwIf(
						(!destFile.isDirectory() && !destFile.mkdirs()), 
						"Failed to create directory: {}", destFile
					);
				} else {
					// Parent folders are created because zip files may list a file before, or
					// without, its directory entry.
					File parent = destFile.getParentFile();
					ErrorHelper.throwIf(
						(!parent.isDirectory() && !parent.mkdirs()), 
						"Failed to create directory: {}", parent
					);
			        try (FileOutputStream fos = new FileOutputStream(destFile)) {
			            int len;
			            // Reads the current entry only; read returns -1 at the entry's end, which
			            // ends the loop.
			            while ((len = zis.read(buffer)) > 0) {
			                fos.write(buffer, 0, len);
			            }
			            fos.flush();
			        }
				}
				zen = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			}
			// The version is written only after every entry is extracted, so the next sync reports
			// the version of the bundle actually on disk.
			String serverVersion = response.getHeaderValue(central.getVersionHeader());
			FileUtils.write(fileVersion, serverVersion, StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Posts the token as a form parameter to the central token endpoint and maps a 200 body to a
	 * SecurityUser. It returns null when no usable endpoint is set, on a non-200 status, or on any
	 * error, which is logged.
	 */
	static SecurityUser getSecurityUser(AdminHandlerImpl  handler, String token) {
		AdminProperties.Central central = handler.getProperties().getCentral();
		if (central != null) {
			String tokenEndpoint = ObjectHelper.useOrDefault(central.getTokenEndpoint(), "").trim();
			if (StringHelper.isHttp(tokenEndpoint)) {
				try  {
					RestClient client = 
					new RestClient()
					.setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(10L).setRead(60L));
					RestRequest request = new RestRequest().setMethod(RestMethod.POST).setUrl(tokenEndpoint).setParameterValue("token", token);
					RestResponse response = handler.restHandler.call(client, request);
					response.throwError();
					if (HttpStatus.OK.value() != response.getStatus()) {
						return null;
					}
					return response.getBodyAsData(SecurityUser.class);
				} catch (Exception e) {
					log.warn("GetSecurityUser ({}): {}", tokenEndpoint, e != null ? e.getMessage() : e);
				}
			}
		}
		return null;
	}
	
}
