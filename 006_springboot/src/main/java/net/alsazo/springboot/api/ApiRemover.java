/*
 * Removes CRUD-role and request-role records, each addressed by its composite id.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.api.entity.EntCrudRoleId;
import net.alsazo.springboot.api.entity.EntRequestRoleId;

public interface ApiRemover {

	void removeCrud(EntCrudRoleId id);
	
	void removeRequest(EntRequestRoleId id);
	
}
