package net.alsazo.springboot.entity;

import java.util.List;

/**
 * Builds the "id in" condition for the given ids, adding their values to parameters; placeholders
 * are numbered from parameters.size() + startIndex.
 */
@SuppressWarnings("rawtypes")
interface InIdsQuery {
	
	String getInIdsQuery(List<Object> ids, String alias, List parameters, Integer startIndex);
	
}
