package net.alsazo.springboot.crud;

import net.alsazo.springboot.entity.EntityInfo;

/**
 * Interface untuk memberikan nilai untuk TYPE SPECIFIC
 *
 */
public interface CrudSpecificValueGetter {
	
	/**
	 * Method untuk memberikan nilai TYPE SPECIFIC sesuai dengan index-nya
	 * @param entityInfo Entity info
	 * @param index Spesifik index dari entity
	 * @return Nilai
	 */
	Object getCrudSpecificValue(EntityInfo entityInfo, Integer index);

}
