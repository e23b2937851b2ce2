/*
 * Wraps Hibernate's deprecated Index.getColumns so the deprecation warning is suppressed in one
 * place.
 */
package net.alsazo.springboot.audit;

import java.util.List;

import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;

final class DepreHelper {
	
	private DepreHelper() {
		
	}
	
	@SuppressWarnings("deprecation")
	static List<Column> getIndexColumns(Index index) {
		return index.getColumns();
	}

}
