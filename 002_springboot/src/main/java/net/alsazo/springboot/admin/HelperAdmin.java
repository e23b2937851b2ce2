/*
 * Static helpers behind the admin handler. They filter, sort and page a list of bean descriptions,
 * and fill defaults into the admin properties. They also decide redirects for requests under the
 * admin web path, trading a central token for a local authorization, and download a zipped web
 * bundle from a central endpoint into the local web directory, keeping its version in a ".version"
 * file. getRedirect, centralRedirect and syncToCentral read values that checkProperties fills in
 * (index file, allowed paths, parameter names, header names), so checkProperties has to run first.
 * Remote calls go through handler.restHandler.
 */
package net.alsazo.springboot.admin;

import static net.alsazo.springboot.admin.HelperObject.pageOfList;
import static net.alsazo.springboot.admin.HelperObject.search;
import static net.alsazo.springboot.admin.HelperObject.searchBoolean;
import static net.alsazo.springboot.admin.HelperObject.searchString;
import static net.alsazo.springboot.admin.HelperObject.sort;
import static net.alsazo.springboot.helper.ErrorHelper.throwBlank;
import static net.alsazo.springboot.helper.ErrorHelper.throwIf;
import static net.alsazo.springboot.helper.ErrorHelper.throwNull;
import static net.alsazo.springboot.helper.FrameworkHelper.replacePath;
import static net.alsazo.springboot.helper.ObjectHelper.callIf;
import static net.alsazo.springboot.helper.ObjectHelper.callOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.runIf;
import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;
import static net.alsazo.springboot.helper.ObjectHelper.useOrElse;
import static net.alsazo.springboot.helper.StringHelper.isHttp;
import static net.alsazo.springboot.helper.StringHelper.removeEnd;
import static net.alsazo.springboot.helper.StringHelper.removeStart;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import net.alsazo.springboot.admin.HelperObject.Search;
import net.alsazo.springboot.admin.HelperObject.Sort;
import net.alsazo.springboot.helper.FrameworkHelper;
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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

@Slf4j
final class HelperAdmin 
{
	private HelperAdmin() {}
	
	static final String ROOT_PATH = "/";
	
	/**
	 * One filter per BeanInfo field. Each one takes the matching field of the search input and
	 * compares it with the same field of every item, using searchString for text fields and
	 * searchBoolean for Boolean fields.
	 */
	private static final List<Search<BeanInfo, BeanInfo>> SEARCH = Arrays.asList(
		(datas, input) -> searchString(datas, input.getBeanId(), item -> item.getBeanId()),
		(datas, input) -> searchString(datas, input.getBeanName(), item -> item.getBeanName()),
		(datas, input) -> searchString(datas, input.getBeanClass(), item -> item.getBeanClass()),
		(datas, input) -> searchString(datas, input.getBeanKind(), item -> item.getBeanKind()),
		(datas, input) -> searchBoolean(datas, input.getBeanDefault(), item -> item.getBeanDefault()),
		(datas, input) -> searchString(datas, input.getClassName(), item -> item.getClassName()),
		(datas, input) -> searchString(datas, input.getScope(), item -> item.getScope()),
		(datas, input) -> searchBoolean(datas, input.getIsProxy(), item -> item.getIsProxy()),
		(datas, input) -> searchBoolean(datas, input.getIsReloadable(), item -> item.getIsReloadable()),
		(datas, input) -> searchBoolean(datas, input.getIsReconfigure(), item -> item.getIsReconfigure())
	);
	
	/**
	 * Comparators keyed by the order field name. Each one swaps its operands when desc is true, so
	 * beanIds "a" and "b" give a negative result ascending and a positive one descending. Both
	 * items need a non-null value in the sorted field, because compareTo is called directly on the
	 * getter results.
	 */
	private static final Map<String, Sort<BeanInfo>> SORT = new HashMap<>();
	static {
		SORT.put(
			"beanId", 
			(first, second, desc) -> desc ? (second.getBeanId().compareTo(first.getBeanId())) : (first.getBeanId().compareTo(second.getBeanId()))
		);
		SORT.put(
			"beanName", 
			(first, second, desc) -> desc ? (second.getBeanName().compareTo(first.getBeanName())) : (first.getBeanName().compareTo(second.getBeanName()))
		);
		SORT.put(
			"beanClass", 
			(first, second, desc) -> desc ? (second.getBeanClass().compareTo(first.getBeanClass())) : (first.getBeanClass().compareTo(second.getBeanClass()))
		);
		SORT.put(
			"beanKind", 
			(first, second, desc) -> desc ? (second.getBeanKind().compareTo(first.getBeanKind())) : (first.getBeanKind().compareTo(second.getBeanKind()))
		);
		SORT.put(
			"beanDefault", 
			(first, second, desc) -> desc ? (second.getBeanDefault().compareTo(first.getBeanDefault())) : (first.getBeanDefault().compareTo(second.getBeanDefault()))
		);
		SORT.put(
			"className", 
			(first, second, desc) -> desc ? (second.getClassName().compareTo(first.getClassName())) : (first.getClassName().compareTo(second.getClassName()))
		);
		SORT.put(
			"scope", 
			(first, second, desc) -> desc ? (second.getScope().compareTo(first.getScope())) : (first.getScope().compareTo(second.getScope()))
		);
		SORT.put(
			"isProxy", 
			(first, second, desc) -> desc ? (second.getIsProxy().compareTo(first.getIsProxy())) : (first.getIsProxy().compareTo(second.getIsProxy()))
		);
		SORT.put(
			"isReloadable", 
			(first, second, desc) -> desc ? (second.getIsReloadable().compareTo(first.getIsReloadable())) : (first.getIsReloadable().compareTo(second.getIsReloadable()))
		);
		SORT.put(
			"isReconfigure", 
			(first, second, desc) -> desc ? (second.getIsReconfigure().compareTo(first.getIsReconfigure())) : (first.getIsReconfigure().compareTo(second.getIsReconfigure()))
		);
	}
	
	/**
	 * A null or empty list returns the page built from inPage without searching, sorting or
	 * paging. Otherwise the list is filtered with SEARCH, the filtered list is ordered with SORT
	 * by order, and pageOfList fills the page from it.
	 */
	static Page page(List<BeanInfo> beanInfos, Page inPage, BeanInfo search, String order) {
		val page = Page.of(inPage);
		if (beanInfos == null || beanInfos.isEmpty()) {
			return page;
		}
		val datas = search(beanInfos, search, SEARCH);
		sort(datas, order, SORT);
		pageOfList(page, datas);
		return page;
	}
	
	/**
	 * Changes properties in place, replacing every missing or blank setting with a default. The
	 * other methods here read these values without null checks.
	 */
	static void checkProperties(AdminHandlerImpl handler, AdminProperties properties) {
		// These four sections are made non-null first, because the code below calls getApi and
		// getCentral directly.
		properties.setApi(useOrDefault(properties.getApi(), AdminProperties.Api::new));
		properties.setWeb(useOrDefault(properties.getWeb(), AdminProperties.Web::new));
		properties.setModules(useOrDefault(properties.getModules(), AdminProperties.Modules::new));
		properties.setCentral(useOrDefault(properties.getCentral(), AdminProperties.Central::new));
		
		var grid = properties.getGrid();		
		if (grid != null) {
			// A null enable counts as enabled, so the location is required unless enable is
			// explicitly false.
			if (!Boolean.FALSE.equals(grid.getEnable())) {
				throwBlank(grid.getLocation(), () -> "'properties.grid.location' required" );
			}
			if (grid.getLocation() != null) {
				grid.setLocation(replacePath(grid.getLocation()));
			}
		}
		// The web section is only normalized when the handler reports web enabled.
		if (handler.isWebEnabled()) {
			var web = useOrDefault(properties.getWeb(), AdminProperties.Web::new);
			
			// Each setting here follows the same pattern: trim it, then fall back to a default
			// when it is null or blank. For example, "  " becomes "index.html".
			String indexFile = useOrDefault(web.getIndexFile(), "").trim();
			indexFile = useOrElse(!indexFile.isEmpty(), indexFile, "index.html");
			web.setIndexFile(indexFile);
			
			web.setTitle(useOrDefault(web.getTitle(), ""));
			web.setAllowedPaths(useOrDefault(web.getAllowedPaths(), StringSet::new));
			web.setAlwaysToIndex(useOrDefault(web.getAlwaysToIndex(), Boolean.TRUE));
			
			String redirectParameter = useOrDefault(web.getRedirectParameter(), "").trim();
			redirectParameter = useOrElse(!redirectParameter.isEmpty(), redirectParameter, "_next_");
			web.setRedirectParameter(redirectParameter);
			
			String authParameter = useOrDefault(web.getAuthParameter(), "").trim();
			authParameter = useOrElse(!authParameter.isEmpty(), authParameter, "_auth_");
			web.setAuthParameter(authParameter);
			
			// The allowed paths are rebuilt with the surrounding '/' removed, so "/assets/"
			// becomes "assets". That form matches the first path segment that getRedirect compares
			// against. The index file name is added so it also counts as an allowed segment.
			StringSet allowedPaths = new StringSet();
			if (web.getAllowedPaths() != null) {
				for (String allowedPath : web.getAllowedPaths())  {
					String path = removeEnd(allowedPath, "/");
					path = removeStart(path, "/");
					allowedPaths.add(path);
				}
			}
			allowedPaths.add(web.getIndexFile());
			web.setAllowedPaths(allowedPaths);
		}
		
		var api = properties.getApi();
		
		// A blank login path becomes "/login", and a trailing slash is removed, so "/login/" is
		// stored as "/login".
		String loginPath = useOrDefault(api.getLoginPath(), "").trim();
		loginPath = useOrElse(!loginPath.isEmpty(), loginPath, "/login");
		api.setLoginPath(removeEnd(loginPath, "/"));
		
		String logoutPath = useOrDefault(api.getLogoutPath(), "").trim();
		logoutPath = useOrElse(!logoutPath.isEmpty(), logoutPath, "/logout");
		api.setLogoutPath(removeEnd(logoutPath, "/"));
		
		String infoHeader = useOrDefault(api.getInfoHeader(), "").trim();
		infoHeader = useOrElse(!infoHeader.isEmpty(), infoHeader, "Admin-Info");
		api.setInfoHeader(infoHeader);
		
		var central = properties.getCentral();
		
		// An endpoint that isHttp rejects is replaced by an empty string. syncToCentral treats
		// that as having no central web endpoint.
		String webEndpoint = useOrDefault(central.getWebEndpoint(), "").trim();
		webEndpoint = useOrElse(isHttp(webEndpoint), webEndpoint, "");
		central.setWebEndpoint(webEndpoint);
		
		String tokenEndpoint = useOrDefault(central.getTokenEndpoint(), "");
		tokenEndpoint = useOrElse(isHttp(tokenEndpoint), tokenEndpoint, "");
		central.setTokenEndpoint(tokenEndpoint);
		
		String tokenParam = useOrDefault(central.getTokenParam(), "").trim();
		tokenParam = useOrElse(!tokenParam.isEmpty(), tokenParam, "_token_");
		central.setTokenParam(tokenParam);
		
		String versionHeader = useOrDefault(central.getVersionHeader(), "").trim();
		versionHeader = useOrElse(!versionHeader.isEmpty(), versionHeader, "Admin-Version");
		central.setVersionHeader(versionHeader);
				
		properties.setWaitForJobsToCompleteWhenStopScheduler(useOrDefault(properties.getWaitForJobsToCompleteWhenStopScheduler(), Boolean.FALSE));
		
		properties.setCollectDatabaseMetadata(useOrDefault(properties.getCollectDatabaseMetadata(), Boolean.TRUE));
		
		properties.setShowOnlyExecutableRedis(useOrDefault(properties.getShowOnlyExecutableRedis(), Boolean.TRUE));
		
		var crud = useOrDefault(properties.getCrud(), AdminProperties.Crud::new);
		properties.setCrud(crud);
		crud.setUseNative(useOrDefault(crud.getUseNative(), Boolean.FALSE));
		// A null or non-positive limit becomes 100. For example, 0 becomes 100 and 50 stays 50.
		Integer maxLimit = useOrDefault(crud.getMaxLimit(), 0);
		maxLimit = useOrElse((maxLimit != null && maxLimit > 0), maxLimit, 100);
		crud.setMaxLimit(maxLimit);
		
	}
	
	/**
	 * Returns the URL to redirect to, or null when the request should be served as it is. Null is
	 * also returned whenever web is disabled.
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
		val properties = handler.getProperties();
		String resPath = handler.getWebPath() + "/";
		// Only a servlet path shorter than the web root gets a trailing '/'. With resPath
		// "/admin/", the path "/admin" becomes "/admin/" and is then treated as the root. Longer
		// paths are left unchanged.
		String serPath = useOrElse(
			(servletPath.length() < resPath.length() && !servletPath.endsWith("/")),
			servletPath + "/",
			servletPath
		);
		// The query string parameters are merged with reqparams. putAll lets reqparams replace
		// entries that have the same key.
		val parameters = StringHelper.queryStringToMap(queryString);
		runIf(reqparams != null, () -> parameters.putAll(reqparams));
		
		val web = properties.getWeb();
		
		String indexPath = resPath + web.getIndexFile();
		boolean isIndexPage = indexPath.equals(serPath);
		// A request for the index page itself only leads to the central token exchange. It never
		// gets the allowed-path or always-to-index redirect.
		if (isIndexPage) {
			return centralRedirect(handler, credential, serPath, parameters);
		}	
		if (!serPath.startsWith(resPath)) {
			return null;
		}
		String stringQuery = StringHelper.mapToQueryString(parameters);
		// The rebuilt query gets a leading '?' only when it is non-empty, so it can be appended
		// directly.
		stringQuery = useOrElse(!stringQuery.isEmpty(), "?" + stringQuery, stringQuery);
		
		String nextPath = serPath.substring(resPath.length());
		// The bare web root redirects to the index file and keeps the original parameters.
		if (nextPath.isEmpty()) {
			return resPath + web.getIndexFile() + stringQuery;
		}
		// Only the first segment is checked against the allowed paths, so "assets/app.js" is
		// checked as "assets".
		String firstPath = nextPath;
		int idx = firstPath.indexOf("/");
		if (idx != -1) {
			firstPath = firstPath.substring(0, idx);
		}
		if (web.getAllowedPaths().contains(firstPath)) {
			return null;
		}
		if (!Boolean.TRUE.equals(web.getAlwaysToIndex())) {
			return null;
		}
		// The remaining path and the query are Base64-encoded and then URL-encoded, because Base64
		// output can contain '+', '/' and '='. With resPath "/admin/" and nextPath "users/1", the
		// value "/users/1" is encoded and passed to "/admin/index.html" under the redirect
		// parameter.
		String redirect = "/" + nextPath + stringQuery;
		redirect = Base64.getEncoder().encodeToString(redirect.getBytes());
		try {
			// Java always supports UTF-8, so the ignored exception path is not expected to run.
			redirect = URLEncoder.encode(redirect, StandardCharsets.UTF_8.name());
		} catch (Exception ignore) {}
		return resPath + web.getIndexFile() + "?" + web.getRedirectParameter() + "=" + redirect;
	}
	
	/**
	 * A redirect is produced only when the request carries a non-empty token parameter and no auth
	 * parameter. The redirect target carries the auth parameter, so the following request to it
	 * returns null here. The token parameter and all other parameters are dropped from the target,
	 * which is serPath with the auth parameter only.
	 */
	private static String centralRedirect(
			AdminHandlerImpl handler,
			SecurityCredential credential,
			String serPath, 
			Map<String, List<String>> parameters
	) {
		val properties = handler.getProperties();
		val central = properties.getCentral();
		if (central == null) {
			return null;
		}
		val web = properties.getWeb();
		
		List<String> ptoken = parameters.get(central.getTokenParam());
		String token = callOrElse(
			(ptoken != null && !ptoken.isEmpty()),
			() -> ptoken.get(0),
			() -> ""
		);
		if (token.isEmpty()) {
			return null;
		}
		
		List<String> pauth = parameters.get(web.getAuthParameter());
		String auth = callOrElse(
			(pauth != null && !pauth.isEmpty()),
			() -> pauth.get(0),
			() -> ""
		);
		if (!auth.isEmpty()) {
			return null;
		}
		try {
			// The token is resolved by the handler. The redirect is only built when a user comes
			// back.
			SecurityUser user = handler.getSecurityUser(token);
			return callIf(
				user != null,
				() -> {
					// The user's "authorization" attribute is reused when present; otherwise a
					// random UUID is used. Either value is registered with the credential together
					// with the user and becomes the auth parameter in the redirect.
					String authorization = user.getAttribute(String.class, "authorization", null);
					String fauth = callOrElse(
						authorization != null,
						() -> {
							MapStringObject parameter = new MapStringObject();
							parameter.put("authorization", authorization);
							parameter.put("user", user);
							credential.registerUser(parameter);
							return authorization;
						}, 
						() ->  {
							String nauth = UUID.randomUUID().toString();
							MapStringObject parameter = new MapStringObject();
							parameter.put("authorization", nauth);
							parameter.put("user", user);
							credential.registerUser(parameter);
							return nauth;
						}
					);
					return serPath + "?" + web.getAuthParameter() + "=" + fauth;
				}
			);
		} catch (Exception e) {
			// Any failure while resolving or registering the user is logged, and no redirect is
			// made.
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed to check and register user, because: {}", "" + e)));
			return null;
		}
	}
	
	/**
	 * Prepares the local web directory, then asks the central web endpoint whether a newer bundle
	 * exists, sending the local version. Failures inside the try block are logged and not
	 * rethrown. The directory checks and the restHandler check above it throw to the caller.
	 */
	static void syncToCentral(AdminHandlerImpl handler) {
		val properties = handler.getProperties();
		val central = properties.getCentral();
		if (central == null || !handler.isWebEnabled()) {
			return;
		}
		File webDir = null;
		// A "file:" prefix (five characters) is stripped so the rest can be used as a filesystem
		// path.
		String location = useOrElse(
			!handler.getWebLocation().startsWith("file:"),
			handler.getWebLocation(),
			() -> handler.getWebLocation().substring(5)
		);
		webDir = new File(location);
		throwIf(
			webDir.isFile(), 
			() -> StringHelper.format("WebDir exists as file, location: {}", location)
		);
		// The directory is created even when no central endpoint is configured below.
		webDir.mkdirs();
				
		String webEndpoint = useOrDefault(central.getWebEndpoint(), "").trim();
		if (!isHttp(webEndpoint)) {
			return;
		}
		
		throwNull(handler.restHandler, () -> "AdminHandler.restHandler required");
		try {
			// A missing ".version" file means the version sent is empty.
			File fileVersion = new File(webDir, ".version");
			String localVersion = callOrElse(
				!fileVersion.isFile(),
				() -> "",
				() -> FileUtils.readFileToString(fileVersion, StandardCharsets.UTF_8).trim()
			);
			// Redirects are not followed automatically, so that a 301 can be handled by the branch
			// below.
			RestClient client = new RestClient()
					.setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(10L).setRead(60L))
					.setFollowRedirects(false);
			RestRequest request = new RestRequest()
					.setUrl(webEndpoint)
					.setQueryValue("version", localVersion);
			RestResponse response = handler.restHandler.call(client, request);
			response.throwError();
			val fWebDir = webDir;
			// A 200 response is saved only when its content type is application/octet-stream;
			// other content types are ignored.
			callOrElse(
				HttpStatus.OK.value() == response.getStatus(),
				() -> {
					String contentType = response.getHeaderValue("Content-Type", "").trim();
					MediaType mediaType = callIf(
						!contentType.isEmpty(),
						() -> MediaType.valueOf(contentType)
					);
					return callIf(
						MediaType.APPLICATION_OCTET_STREAM.equals(mediaType),
						() -> {
							saveWeb(central, fileVersion, response, fWebDir);
							return null;
						}
					);
				},
				() -> callIf(
					HttpStatus.MOVED_PERMANENTLY.value() == response.getStatus(),
					() -> {
						String hdrLoc = response.getHeaderValue("Location", "").trim();
						String redirect = callOrElse(
							isHttp(hdrLoc),
							() -> hdrLoc,
							() -> {
								URL url = FrameworkHelper.getURL(webEndpoint);
								return url.getProtocol() + "://" + url.getAuthority() + hdrLoc;
							}
						);
						RestRequest req = new RestRequest().setUrl(redirect);
						RestResponse resp = handler.restHandler.call(client, req);
						resp.throwError();
						return callIf(
							HttpStatus.OK.value() == resp.getStatus(),
							() -> {
								// The followed response is saved on 200 without checking its
								// content type.
								saveWeb(central, fileVersion, resp, fWebDir);
								return null;
							}
						);
					}
				)
			);
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("SyncToCentral ({})", webEndpoint)), e);
		}
	}
	
	/**
	 * Replaces the web directory with the zip contents of the response, then records the server's
	 * version header so the next sync sends it.
	 */
	private static void saveWeb(AdminProperties.Central central, File fileVersion, RestResponse response, File webDir) throws Exception {
		// An empty body leaves both the existing directory and the version file untouched.
		if (response.getBodyAsByteArray().length == 0) {
			return;
		}
		// The whole old directory is deleted before extraction, so files missing from the new
		// bundle do not remain.
		FileUtils.deleteQuietly(webDir);
		// entries must stay inside the web directory
		String webPath = webDir.getCanonicalPath() + File.separator;
		try (ZipInputStream zis = new ZipInputStream(response.getBodyAsByteStream())) {
		ZipEntry zen = zis.getNextEntry();
		byte[] buffer = new byte[1024];
		while (zen != null) {
			String entryName = zen.getName();
			File destFile = new File(webDir, entryName);
			throwIf(
				!destFile.getCanonicalPath().startsWith(webPath),
				() -> StringHelper.format("Invalid zip entry: {}", entryName)
			);
			if (zen.isDirectory()) {
                throwIf(
                	 !destFile.isDirectory() && !destFile.mkdirs(),
                	 () -> StringHelper.format("Failed to create directory: {}", destFile) 
                );
            } else {
            	// A file entry may come before its directory entry, so the parent directory is
            	// created here as well.
            	File parent = destFile.getParentFile();
                throwIf(
                	 !parent.isDirectory() && !parent.mkdirs(),
                	 () -> StringHelper.format("Failed to create directory: {}", parent) 
                );
                try (
                	FileOutputStream fos = new FileOutputStream(destFile)	
                ) {
                	int len;
                    // read returns the bytes of the current entry only and returns -1 at its end,
                    // so each file gets exactly its own entry's contents, copied in 1024-byte
                    // chunks.
                    while ((len = zis.read(buffer)) > 0) {
                    	fos.write(buffer, 0, len);
        			};
        			fos.flush();
                }
            }
			zen = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
		}
		// The version is written only after every entry has been extracted. A failure during
		// extraction leaves the old version file in place.
		String serverVersion = response.getHeaderValue(central.getVersionHeader());
		FileUtils.write(fileVersion, serverVersion, StandardCharsets.UTF_8);
	}
	
	/**
	 * Exchanges a central token for a user by POSTing it as the "token" parameter to the token
	 * endpoint. Null is returned when central is missing, when the endpoint is not http, when the
	 * status is not 200, or when the call fails; failures are logged with the endpoint.
	 */
	static SecurityUser getSecurityUser(AdminHandlerImpl handler, String token) {
		val central = handler.getProperties().getCentral();
		if (central == null) {
			return null;
		}
		String tokenEndpoint = useOrDefault(central.getTokenEndpoint(), "").trim();
		if (!isHttp(tokenEndpoint)) {
			return null;
		}
		try {
			RestClient client = new RestClient()
					.setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(10L).setRead(60L));
			RestRequest request = new RestRequest()
					.setMethod(RestMethod.POST)
					.setUrl(tokenEndpoint)
					.setParameterValue("token", token);
			RestResponse response = handler.restHandler.call(client, request);
			response.throwError();
			if (HttpStatus.OK.value() != response.getStatus()) {
				return null;
			}
			// The response body is mapped directly onto SecurityUser.
			return response.getBodyAsData(SecurityUser.class);
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("GetSecurityUser ({})", tokenEndpoint)), e);
			return null;
		}
	}

}
