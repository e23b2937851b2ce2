/*
 * Helpers shared by the local and Redis credential stores. checkNotEmpty throws "<name> required"
 * for a blank value, and onInitMapper registers the security attribute, parameter, user and
 * user-list types with the default DataMapper.
 */
package net.alsazo.springboot.security;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

final class MemoryCredential0 {
	
	private MemoryCredential0() { }
	
	static void checkNotEmpty(String name, String value) {
		ErrorHelper.throwBlank(value, () -> StringHelper.format("{} required", new Object[] { name } ));
	}
	
	static void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, SecurityUser.Attribute.getInstance());
		InitMapper.loadObject(mapper, SecurityUser.Parameter.getInstance());
		InitMapper.loadObject(mapper, new SecurityUser());
		InitMapper.loadObject(mapper, new SecurityUserList());
	}

}
