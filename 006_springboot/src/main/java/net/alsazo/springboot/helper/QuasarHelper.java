/*
 * Rewrites a built web app's index.html and asset files in place so the app can be served under a
 * different web path with settings taken from AdminProperties. isValidApp checks for index.html,
 * an assets directory and an index JS asset that holds the app id as an object key. Each prepare
 * method calls backup before reading, so every run edits the restored original rather than
 * stacking edits. The prepare methods then replace "/appId/" prefixes with webPath, set the page
 * title, override CSS color variables and splice a generated JSON settings object into the index
 * JS.
 */
package net.alsazo.springboot.helper;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.admin.AdminProperties;
import net.alsazo.springboot.admin.AdminProperties.Api;
import net.alsazo.springboot.admin.AdminProperties.Web;
import net.alsazo.springboot.admin.AdminProperties.Web.Color;
import net.alsazo.springboot.admin.AdminProperties.Web.MenuTitle;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;

public final class QuasarHelper {
	
	private QuasarHelper() {}
	
	private static class Strings {
		private static final String INDEX = "index";
		private Strings() {}
	}

	/**
	 * Any exception while reading the index JS also yields false rather than propagating.
	 */
	public static boolean isValidApp(String appId, List<File> assetFiles) {
		if (appId == null || assetFiles == null || assetFiles.isEmpty()) {
			return false;
		}
		File indexJs = getAssetFile(assetFiles, Strings.INDEX, "js");
		if (indexJs == null || !indexJs.isFile()) {
			return false;
		}
		try {
			String ltxt = FileUtils.readFileToString(indexJs, StandardCharsets.UTF_8);
			int idx = indexOfApp(appId, ltxt);
			return (idx != -1);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Delegates to the list overload with every entry of the assets directory.
	 */
	public static boolean isValidApp(String appId, File resourceDirectory) {
		if (resourceDirectory == null || !resourceDirectory.isDirectory()) {
			return false;
		}
		File indexHtml = new File(resourceDirectory, "index.html");
		if (!indexHtml.isFile()) {
			return false;
		}
		File assetsDir = new File(resourceDirectory, "assets");
		if (!assetsDir.isDirectory()) {
			return false;
		}
		List<File> assetFiles = Arrays.asList(assetsDir.listFiles());
		return isValidApp(appId, assetFiles);
	}
	
	/**
	 * Covers both quoted and unquoted attribute forms, e.g. with appId "app" and webPath "/admin",
	 * src="/app/x.js" becomes src="/admin/x.js".
	 */
	public static void prepareIndexHtml(
		String appId, 
		File resourceDirectory, 
		String webPath, 
		String title
	) throws Exception {
		File indexHtml = new File(resourceDirectory, "index.html");
		if (indexHtml.isFile()) {
			// Must run before the read, so the replacements act on the untouched copy.
			backup(indexHtml);
			String content = FileUtils.readFileToString(indexHtml, StandardCharsets.UTF_8);
			content = content
				.replace("src=\"/" + appId + "/", "src=\"" + webPath + "/")
				.replace("src=/" + appId + "/", "src=" + webPath + "/")
				.replace("href=\"/" + appId + "/", "href=\"" + webPath + "/")
				.replace("href=/" + appId + "/", "href=" + webPath + "/");
			int idx = content.indexOf("<title>");
			if (idx != -1) {
				// 7 is the length of "<title>", so ltxt ends right after the opening tag, and
				// rtxt.substring(idx) keeps "</title>" and what follows.
				String ltxt = content.substring(0, idx + 7);
				String rtxt = content.substring(idx + 7);
				idx = rtxt.indexOf("</title>");
				if (idx != -1) {
					content = ltxt + title + rtxt.substring(idx);
				}
			}
			FileUtils.write(indexHtml, content, StandardCharsets.UTF_8);
		}
	}
	
	public static void prepareBlankJs(
		String appId, 
		List<File> assetFiles, 
		String webPath
	) throws Exception {
		File blankJs = getAssetFile(assetFiles, "Blank", "js");
		// A missing Blank asset is not an error; the method then does nothing.
		if (blankJs != null && blankJs.isFile()) {
			backup(blankJs);
			String content = FileUtils.readFileToString(blankJs, StandardCharsets.UTF_8);
			content = content
				.replace("/" + appId + "/", webPath + "/");
			FileUtils.write(blankJs, content, StandardCharsets.UTF_8);
		}
	}
	
	public static void prepareIndexCss(
		String appId, 
		AdminProperties properties, 
		List<File> assetFiles, 
		String webPath
	) throws Exception {
		File indexCss = getAssetFile(assetFiles, Strings.INDEX, "css");
		if (indexCss != null && indexCss.isFile()) {
			backup(indexCss);
			String content = FileUtils.readFileToString(indexCss, StandardCharsets.UTF_8);
			content = content
				.replace("url(/" + appId + "/", "url(" + webPath + "/");
			// A default Web may have no color, in which case only the url() prefixes are
			// rewritten.
			Web web = ObjectHelper.useOrDefault(properties.getWeb(), Web::new);
			Color color = web.getColor();
			if (color != null) {
				// A null or blank value leaves that variable as it was.
				content = replaceColor(content, "primary", color.getPrimary());
				content = replaceColor(content, "secondary", color.getSecondary());
				content = replaceColor(content, "accent", color.getAccent());
				content = replaceColor(content, "dark", color.getDark());
				content = replaceColor(content, "positive", color.getPositive());
				content = replaceColor(content, "negative", color.getNegative());
				content = replaceColor(content, "info", color.getInfo());
				content = replaceColor(content, "warning", color.getWarning());
			}
			FileUtils.write(indexCss, content, StandardCharsets.UTF_8);
		}
	}
		
	public static void prepareIndexJs(
		String appId, 
		AdminProperties properties, 
		String apiPath,
		ApplicationContext applicationContext,
		List<File> assetFiles, 
		String webPath, 
		String title
	) throws Exception {
		File indexJs = getAssetFile(assetFiles, Strings.INDEX, "js");
		if (indexJs != null && indexJs.isFile()) {
			backup(indexJs);
			String ltxt = FileUtils.readFileToString(indexJs, StandardCharsets.UTF_8);
			int idx = indexOfApp(appId, ltxt);
			// If the key is not found, the restored original is written back unchanged.
			if (idx != -1) {
				String rtxt = ltxt.substring(idx);
				ltxt = ltxt.substring(0, idx);
				
				// Keeps the text up to and including "=" of the last "={" before the key, dropping
				// the old literal's opening brace.
				idx = ltxt.lastIndexOf("={");
				ltxt = ltxt.substring(0, idx + 1);
				
				// Example: with `x={app:{a:1}},y`, rtxt becomes `{app:{a:1}},y` and is cut at the
				// first "}," to `,y`, giving `x=` + new JSON + `,y`.
				rtxt = "{" + rtxt;
				idx = rtxt.indexOf("},");
				rtxt = rtxt.substring(idx + 1);
				
				ObjectNode jnode = FrameworkHelper.defaultDataMapper().createObjectNode();
				ObjectNode japp = jnode.putObject(appId);
				
				Api api = ObjectHelper.useOrDefault(properties.getApi(), Api::new);				
				Web web = ObjectHelper.useOrDefault(properties.getWeb(), Web::new);
				
				// Concatenating "" turns a null context id into the text "null" before hashing.
				String id = FrameworkHelper.digest("sha1", applicationContext.getId() + "");
				japp.put("id", id);					
				japp.put("title", title);
				japp.put("web", webPath);
				String apiPt = ObjectHelper.useOrDefault(apiPath, "").trim();
				// A null or blank apiPath becomes "/".
				apiPt = ObjectHelper.useOrElse(!apiPt.isEmpty(), apiPt, "/");
				japp.put("api", apiPt);
				Integer timeout = ObjectHelper.useOrDefault(api.getTimeout(), 60);
				// A null or non-positive timeout falls back to 60.
				timeout = ObjectHelper.useOrElse(timeout > 0, timeout, 60);
				japp.put("timeout", timeout);
				String language = ObjectHelper.useOrDefault(api.getLanguage(), "").trim();
				japp.put("language", language);
				Boolean debug = ObjectHelper.useOrDefault(api.getDebug(), false);
				japp.put("debug", debug);
				
				Color color = web.getColor();
				// The color object is only emitted when colors are configured, and header and
				// title only when set.
				ObjectHelper.runIf(color != null, () -> {
					ObjectNode ncolor = japp.putObject("color");					
					ObjectHelper.runIf(color.getHeader() != null, () -> ncolor.put("header", color.getHeader()));
					ObjectHelper.runIf(color.getTitle() != null, () -> ncolor.put("title", color.getTitle()));
				});
				
				MenuTitle menuTitle = web.getMenuTitle();
				// parentMenu defaults to false, and separator is omitted when empty.
				ObjectHelper.runIf(menuTitle != null, () -> {
					ObjectNode mtitle = japp.putObject("menuTitle");
					Boolean parentMenu = ObjectHelper.useOrDefault(menuTitle.getParentMenu(), false);
					mtitle.put("parentMenu", parentMenu);
					String separator = ObjectHelper.useOrDefault(menuTitle.getSeparator(), "");
					ObjectHelper.runIf(!separator.isEmpty(), () -> mtitle.put("separator", separator));
				});
				
				ltxt = ltxt + FrameworkHelper.defaultDataMapper().writeAsString(jnode, 0) + rtxt;
				// Rewrites any remaining "/appId/" paths elsewhere in the script to the web path.
				ltxt = ltxt.replace("/" + appId + "/", webPath + "/");
			}
			FileUtils.write(indexJs, ltxt, StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Tries the quoted key "\"app\":" first, then the bare form "app:"; returns -1 when neither
	 * occurs.
	 */
	public static int indexOfApp(String appId, String ltxt) {
		int idx = ltxt.indexOf("\"" + appId + "\":");
		if (idx == -1 ) {
			idx = ltxt.indexOf(appId + ":");
		}
		return idx;
	}
	
	/**
	 * Exact names such as "index.js" win; only when none match are hashed names like
	 * "index-abc.js" tried. Returns the first match in list order, or null.
	 */
	public static File getAssetFile(List<File> assetFiles, String prefix, String extention) {
		List<File> filter = ObjectHelper.filterList(assetFiles, 
			f -> f.getName().startsWith(prefix + ".") && f.getName().endsWith("." + extention)
		);
		List<File> files = ObjectHelper.callOrElse(filter.isEmpty(), 
			() -> ObjectHelper.filterList(assetFiles, f -> f.getName().startsWith(prefix + "-") && f.getName().endsWith("." + extention)),
			() -> filter
		);
		return !files.isEmpty() ? files.get(0) : null;
	}
	
	/**
	 * Example: "--q-primary:#1976d2;" with value "#ff0000" becomes "--q-primary: #ff0000;"; only
	 * the first occurrence is changed, and content is returned as is when the key or its ";" is
	 * missing.
	 */
	private static String replaceColor(String content, String name, String value) {
		String ckey = "--q-" + name + ":";
		String cval = ObjectHelper.useOrDefault(value, "").trim();
		if (!cval.isEmpty()) {
			int idx = content.indexOf(ckey);
			if (idx != -1) {
				String ltext = content.substring(0, idx + ckey.length());
				String rtext = content.substring(idx + ckey.length());	
				idx = rtext.indexOf(";");
				if (idx != -1) {					
					return ltext + " " + cval + rtext.substring(idx);
				}
			}
		}
		return content;
	}
	
	/*
	 * Keeps an untouched copy of the file as ".<name>"; when that copy
	 * already exists, the file is restored from it before being edited again.
	 */
	public static void backup(File file) throws Exception {
		// The copy sits beside the file, so deleting it makes the next run treat the current,
		// already edited file as the original.
		File ori = new File(file.getParentFile(), "." + file.getName());
		if (!ori.isFile()) {
			FileUtils.copyFile(file, ori);
		} else {
			FileUtils.copyFile(ori, file);
		}
	}
	
}
