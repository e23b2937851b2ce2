/*
 * Holds query helpers built once per entity from an EntityInfo; of fills only its in-ids query,
 * using EntityInIdsQuery.of.
 */
package net.alsazo.springboot.entity;

import lombok.Getter;

final class StandardEntityDefinition {

    @Getter private InIdsQuery inIdsQuery;
	
	private StandardEntityDefinition() {
		// EMPTY
	}
	
	static StandardEntityDefinition of(EntityInfo entityInfo) {
		StandardEntityDefinition definition = new StandardEntityDefinition();
		definition.inIdsQuery = EntityInIdsQuery.of(entityInfo);
			
		return definition;
	}
	
}
