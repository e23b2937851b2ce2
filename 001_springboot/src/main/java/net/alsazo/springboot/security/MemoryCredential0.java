/*
 * Static helpers shared by the memory-based credential classes: a required-field check and
 * registration of the security types with the default `DataMapper`.
 */
package net.alsazo.springboot.security;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.util.Assert;

final class MemoryCredential0 {
	
	private MemoryCredential0() {}
	
	/**
	 * Spring's `hasLength` rejects null and "", but it accepts whitespace-only values.
	 */
	static void checkNotEmpty(String name, String value) {
		Assert.hasLength(value, name + " required");
	}
	
	static void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, SecurityUser.Attribute.getInstance());
    	InitMapper.loadObject(mapper, SecurityUser.Parameter.getInstance());
    	InitMapper.loadObject(mapper, new SecurityUser());
    	InitMapper.loadObject(mapper, new SecurityUserList());
	}
	
}
