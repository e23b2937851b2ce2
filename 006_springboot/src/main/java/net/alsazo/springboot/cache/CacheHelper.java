/*
 * Passes new CacheGroupProperties, CacheInfo and CacheGroupDefinition instances to
 * InitMapper.loadObject with the framework's default DataMapper;
 * MemoryCacheGroupHandler.onInitMapper calls it.
 */
package net.alsazo.springboot.cache;

import net.alsazo.springboot.definition.CacheGroupDefinition;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

final class CacheHelper {
	
	private CacheHelper() {
	}
	
	static void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new CacheGroupProperties());
		InitMapper.loadObject(mapper, new CacheInfo());
		InitMapper.loadObject(mapper, new CacheGroupDefinition());
	}

}
