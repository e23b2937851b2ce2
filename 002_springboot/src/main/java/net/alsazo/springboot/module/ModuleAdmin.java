/*
 * Rewrites the generated assets of the bundled admin web application after a module reload, so
 * that index.js, index.css, index.html and blank.js carry the configured web path, API path and
 * title. afterReload returns without doing anything when the web part is disabled, the central or
 * web properties are missing, the location is blank, or the directory is not a valid app.
 * Otherwise it gathers the asset files, the trimmed paths and the title, then passes them to the
 * four QuasarHelper prepare calls.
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

	/**
	 * Application name passed to every QuasarHelper call and shown in the invalid-application
	 * warning.
	 */
	private static final String ADMIN = "__admin__";
	
	private ModuleAdmin() {}
	
	/**
	 * After module reloaded. To update <code>blank.js, index.js, index.css, dan index.html</code>.
	 * 
	 * @param adminHandler Admin handler.
	 * @param applicationContext Application context.
	 * @param altTitle Title used when the web title is empty.
	 * 
	 * @throws Exception error.
	 */
	public static void afterReload(AdminHandler adminHandler, ApplicationContext applicationContext, String altTitle) throws Exception {
		if (!adminHandler.isWebEnabled()) {
			return;
		}
		AdminProperties properties = ObjectHelper.useOrDefault(adminHandler.getProperties(), AdminProperties::new);
		if (properties.getCentral() == null || properties.getWeb() == null) {
			return;
		}
		// A leading "file:" is removed so the rest can be used as a file system path, e.g.
		// "file:/srv/web" becomes "/srv/web"; other values are used as given.
		String location = ObjectHelper.useOrElse(
			!adminHandler.getWebLocation().startsWith("file:"),
			adminHandler.getWebLocation(),
			() -> adminHandler.getWebLocation().substring("file:".length())
		).trim();
		if (location.isEmpty()) {
			return;
		}
		File webDir	= new File(location);
		if (!QuasarHelper.isValidApp(ADMIN, webDir)) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Invalid application '{}' in location '{}'", ADMIN, webDir.getAbsolutePath())));
			return;
		}
		
		File assetsDir = new File(webDir, "assets");
		List<File> fileAssets = Arrays.asList(assetsDir.listFiles());
		
		String webPath = ObjectHelper.useOrDefault(adminHandler.getWebPath(), "").trim();
		// A null or blank path becomes an empty string, and one trailing slash is dropped, e.g.
		// "/admin/" becomes "/admin".
		webPath = StringHelper.removeEnd(webPath, "/");

		String apiPath = ObjectHelper.useOrDefault(adminHandler.getApiPath(), "").trim();
		apiPath = StringHelper.removeEnd(apiPath, "/");
		
		AdminProperties.Web web = ObjectHelper.useOrDefault(properties.getWeb(), AdminProperties.Web::new);
		String title = ObjectHelper.useOrDefault(web.getTitle(), "");
		// The title falls back in order: the configured web title, then altTitle, then the
		// application context id, each step taken only when the one before is empty.
		title = ObjectHelper.useOrElse(
			!title.isEmpty(),
			title,
			() -> {
				String stitle = ObjectHelper.useOrDefault(altTitle, "");
				stitle = ObjectHelper.useOrElse(
					!stitle.isEmpty(),
					stitle,
					applicationContext.getId()
				);
				return stitle;
			}
		);
		
		QuasarHelper.prepareIndexJs(ADMIN, properties, apiPath, applicationContext, fileAssets, webPath, title);
		QuasarHelper.prepareIndexCss(ADMIN, properties, fileAssets, webPath);
		QuasarHelper.prepareIndexHtml(ADMIN, webDir, webPath, title);
		QuasarHelper.prepareBlankJs(ADMIN, fileAssets, webPath);
	}
	
}
