/*
 * Picks the write implementation for a request: native SQL when the properties' useNative flag is
 * TRUE, otherwise the entity-based one, including when the flag is null.
 */
package net.alsazo.springboot.crud;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Result;

interface CrudUpdate {

	Result create();
	
	Result update();
	
	Result save();
	
	Result delete();
	
	Result deletes();
	
	void destroy();
	
	static CrudUpdate of(final CrudRequest crudRequest) {
		return ObjectHelper.callOrElse(
			Boolean.TRUE.equals(crudRequest.getProperties().getUseNative()),
			() -> CrudUpdateNative.of(crudRequest),
			() -> CrudUpdateEntity.of(crudRequest)
		);
	}
	
}
