/*
 * Holds four options with chained setters: a prefix, a separator and two Boolean switches.
 * prepareDefault is meant to fill in any of them that are left unset.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

public class StorageKeyParam implements Serializable {

	private static final long serialVersionUID = 4812678765564485051L;
	public static final String DEFAULT_SEPARATOR = "~";
	
	@Getter private String prefix;
	@Getter private String separator;
	@Getter private Boolean appIdEnabled;
	@Getter private Boolean encryptEnabled;
	
	public StorageKeyParam setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}
	
	public StorageKeyParam setSeparator(String separator) {
		this.separator = separator;
		return this;
	}
	
	public StorageKeyParam setAppIdEnabled(Boolean appIdEnabled) {
		this.appIdEnabled = appIdEnabled;
		return this;
	}
	
	public StorageKeyParam setEncryptEnabled(Boolean encryptEnabled) {
		this.encryptEnabled = encryptEnabled;
		return this;
	}
	
	public StorageKeyParam prepareDefault() {
		// Each field goes to ObjectHelper.useOrDefault together with its default. The prefix
		// default is "", the separator default is DEFAULT_SEPARATOR and both switches default to
		// false. The fields are overwritten in place and this is returned.
		prefix = ObjectHelper.useOrDefault(prefix, "");
		separator = ObjectHelper.useOrDefault(separator, DEFAULT_SEPARATOR);
		appIdEnabled = ObjectHelper.useOrDefault(appIdEnabled, false);
		encryptEnabled = ObjectHelper.useOrDefault(encryptEnabled, false);
		return this;
	}
	
}
