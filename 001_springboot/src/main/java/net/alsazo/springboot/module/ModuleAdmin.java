/*
 * Prepares the bundled admin web application after a reload. It stops quietly when web support is
 * off, the central or web properties are missing, the location is blank, or the app directory
 * fails validation. Otherwise it resolves the directory, lists its assets folder, strips trailing
 * slashes from the web and API paths, and picks a page title. These values go to QuasarHelper,
 * which prepares the index JS, CSS, HTML and blank.js in that order.
 */
package net.alsazo.springboot.module;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.admin.AdminHandler;
import net.alsazo.springboot.admin.AdminProperties;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.QuasarHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.context.ApplicationContext;

@Slf4j
public class ModuleAdmin {

	private static final String ADMIN = "__admin__";
	
	private ModuleAdmin() {}
	
	public static void afterReload(
			AdminHandler adminHandler,
			ApplicationContext applicationContext,
			String altTitle
		) throws Exception {
		if (!adminHandler.isWebEnabled()) {
			return;
		}
		// A null properties object is replaced by a fresh one, so the null check on central and
		// web below runs on a non-null object.
		AdminProperties properties = ObjectHelper.useOrDefault(adminHandler.getProperties(), AdminProperties::new);
		if (properties.getCentral() == null || properties.getWeb() == null) {
			return;
		}
		// web location
		String location = ObjectHelper.useOrElse(
			(!adminHandler.getWebLocation().startsWith("file:")),
			adminHandler.getWebLocation(),
			() -> adminHandler.getWebLocation().substring(5)
		).trim();
		if (location.isEmpty()) {
			return;
		}
		File webDir = new File(location);
		if (!QuasarHelper.isValidApp(ADMIN, webDir)) {
			log.warn("Invalid application '{}' in location '{}'", ADMIN, webDir.getAbsolutePath());
			return;
		}
		File assetsDir = new File(webDir, "assets");
		// Listed once and shared by the JS, CSS and blank.js steps below.
		List<File> assetFiles = Arrays.asList(assetsDir.listFiles());
		// web path
		String webPath = ObjectHelper.useOrDefault(adminHandler.getWebPath(), "").trim();
		// A null path becomes empty, and a trailing slash is dropped, e.g. "/admin/" becomes
		// "/admin".
		webPath = StringHelper.removeEnd(webPath, "/");
		// api path
		String apiPath = ObjectHelper.useOrDefault(adminHandler.getApiPath(), "").trim();
		apiPath = StringHelper.removeEnd(apiPath, "/");
		// title, falls back to altTitle and then the application context id
		AdminProperties.Web web = ObjectHelper.useOrDefault(properties.getWeb(), AdminProperties.Web::new);
		String title = ObjectHelper.useOrDefault(web.getTitle(), "");
		title = ObjectHelper.useOrElse(
			!title.isEmpty(),
			title,
			() -> { 
				String stitle = ObjectHelper.useOrDefault(altTitle, "");
				// A null altTitle counts as empty, so it falls through to the application context
				// id.
				stitle = ObjectHelper.useOrElse(
					!stitle.isEmpty(), 
					stitle,
					applicationContext.getId()
				);
				return stitle;
			}
		);
		// js config
		QuasarHelper.prepareIndexJs(ADMIN, properties, apiPath, applicationContext, assetFiles, webPath, title);
		// css
		QuasarHelper.prepareIndexCss(ADMIN, properties, assetFiles, webPath);
		// index html
		QuasarHelper.prepareIndexHtml(ADMIN, webDir, webPath, title);
		// prepare blank.js
		QuasarHelper.prepareBlankJs(ADMIN, assetFiles, webPath);
	}
	
}
