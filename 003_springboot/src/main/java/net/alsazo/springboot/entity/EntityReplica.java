/*
 * Generates and runs the DDL that makes numbered copies of one entity's table: getSQL asks
 * EntityHelper1 and DepreHelper for the CREATE TABLE, index, unique-key and foreign-key
 * statements, then rewrites them once per copy with a "_1", "_2", … suffix, and create runs each
 * statement in its own transaction call. A foreign key keeps pointing at the original referenced
 * table unless that table's entity is also passed as replicated, in which case the reference gets
 * the same suffix. Failures are recorded per statement in Creation objects rather than thrown.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;

public final class EntityReplica {
	
	private EntityReplica() {
		
	}
	
	/**
	 * Result of one statement: after create, either success is "OK" or error holds "NOK: " plus
	 * the exception, and the other stays null.
	 */
	public static class Creation {
		
		private String sql;
		private String success;
		private String error;
		
		public void setSql(String sql) {
			this.sql = sql;
		}

		public void setSuccess(String success) {
			this.success = success;
		}

		public void setError(String error) {
			this.error = error;
		}

		public String getSql() {
			return sql;
		}

		public String getSuccess() {
			return success;
		}

		public String getError() {
			return error;
		}
		
	}

	/**
	 * Returns total × (1 + indexes + unique keys + foreign keys) statements; total 0 gives an
	 * empty list, and a null total fails when the loop unboxes it.
	 */
	public static List<String> getSQL(EntityInfo entityInfo, Integer total, EntityInfo... entityInfosWithReplica) {
		Set<EntityInfo> refEntityInfos = new HashSet<EntityInfo>();
		if (entityInfosWithReplica != null) {
			for (EntityInfo refEntityInfo: entityInfosWithReplica) {
				refEntityInfos.add(refEntityInfo);
			}
		}
		
		boolean isIdentityPk = NativeInsertIdentity.isSupportIdentity(entityInfo);
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		EntityIntegrator integrator = trxManagerInfo.getIntegrator();
		
		// Each entry is {key name, SQL} or {key name, SQL, referenced table name}; the empty key
		// name marks the CREATE TABLE statement.
		List<String[]> items = new ArrayList<String[]>();
		Table table = entityInfo.getTable();
		
		String sqlTable = EntityHelper1.sqlCreateTable(integrator, table, isIdentityPk);
		items.add(new String[] {"", sqlTable});
		
		Iterator<Index> iterIndex = DepreHelper.getIndexIterator(table);
		while (iterIndex.hasNext()) {
			Index index = iterIndex.next();
			String sqlIndex = EntityHelper1.sqlCreateIndex(integrator, index);
			items.add(new String[] {index.getName(), sqlIndex});
		}
		
		Iterator<UniqueKey> iterUqk = DepreHelper.getUniqueKeyIterator(table);
		while (iterUqk.hasNext()) {
			UniqueKey uniqueKey = iterUqk.next();
			String sqlUniqueKey = EntityHelper1.sqlCreateUniqueKey(integrator, uniqueKey);
			items.add(new String[] {uniqueKey.getName(), sqlUniqueKey});
		}
		
		Iterator<ForeignKey> iterFk = DepreHelper.getForeignKeyIterator(table);
		while (iterFk.hasNext()) {
			ForeignKey foreignKey = iterFk.next();
			String sqlForeignKey = DepreHelper.sqlCreateForeignKey(integrator, foreignKey, table.getCatalog(), table.getSchema());
			Table refTable = foreignKey.getReferencedTable();
			EntityInfo refEntity = trxManagerInfo.getEntityInfo(refTable.getSchema(), refTable.getName());
			// Only referenced entities that are replicated too get the third element, which later
			// redirects the REFERENCES clause to the matching copy.
			if (refEntityInfos.contains(refEntity)) {
				items.add(new String[] {foreignKey.getName(), sqlForeignKey, refTable.getName()});
			} else {
				items.add(new String[] {foreignKey.getName(), sqlForeignKey});
			}
		}
		
		List<String> sqls = new ArrayList<String>();
		// Copies are emitted in order: all statements for copy 1 (table, indexes, unique keys,
		// foreign keys), then all for copy 2, and so on.
		for (int i = 1; i <= total.intValue(); i++) {
			for (String[] query: items) {
				String s0 = query[0];
				String s1 = query[1];
				String re = query.length > 2 ? query[2] : "";
				if (!s0.isEmpty()) {
					// In alter statements the key name and the table name get the suffix only
					// before the first column list.
					if (s1.toLowerCase().indexOf("alter") != -1) {
						int idx = s1.indexOf("(");
						if (idx == -1) {
							idx = s1.length();
						}
						s1 = s1.substring(0, idx)
						   .replace(s0, s0 + "_" + i)
						   .replace(table.getName(), table.getName() + "_" + i)
						   + s1.substring(idx);
					} else {
						// For e.g. "create index idx_a on orders (x)" with i=1: idx_a is suffixed
						// before " on ", orders only between " on " and "(", giving "create index
						// idx_a_1 on orders_1 (x)".
						int idx = s1.toLowerCase().indexOf(" on ");
						String s2 = s1
								  .substring(0, idx)
								  .replace(s0, s0 + "_" + i);
						s1 = s1.substring(idx);
						idx = s1.indexOf("(");
						String s3 = s1
								  .substring(0, idx)
								  .replace(table.getName(), table.getName() + "_" + i);
						s1 = s1.substring(idx);
						s1 = s2 + s3 + s1;
					}
				} else {
					// CREATE TABLE: only the text before the column list is rewritten, so columns
					// containing the table name stay untouched.
					int idx = s1.indexOf("(");
					s1 = s1.substring(0, idx).replace(table.getName(), table.getName() + "_" + i)
					 + s1.substring(idx);
				}
				// Suffixes the referenced table name only between "references" and its column
				// list, e.g. "references customer (id)" becomes "references customer_1 (id)".
				if (!re.isEmpty()) {
					int idx = s1.toLowerCase().indexOf("references");
					if (idx != -1) {
						String t0 = s1.substring(0, idx);
						String t1 = s1.substring(idx);
						idx = t1.indexOf("(");
						String t2 = "";
						if (idx != -1) {
							t2 = t1.substring(idx);
							t1 = t1.substring(0, idx);
						}
						t1 = t1.replace(re, re + "_" + i);
						s1 = t0 + t1 + t2;
					}
				}
				sqls.add(s1);
			}
		}

		return sqls;
	}
	
	/**
	 * Every statement is attempted even after earlier ones fail, so the returned list has one
	 * Creation per SQL in getSQL's order.
	 */
	public static List<Creation> create( EntityInfo entityInfo, Integer total, EntityInfo... entityInfosWithReplica ) {
		List<Creation> creations = new ArrayList<Creation>();
		List<String> sqls = getSQL(entityInfo, total, entityInfosWithReplica);
		
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		for (String sql: sqls) {
			Creation creation = new Creation();
			creation.setSql(sql);
			try {
				trxManagerInfo.transaction( true, new SessionCallable<Void>() {
					@Override
					public Void call(Session session) throws Exception {
						DepreHelper.createNativeQuery(session, sql).executeUpdate();
						return null;
					}} );
				creation.setSuccess("OK");
			} catch (Exception e) {
				creation.setError("NOK: " + e);
			}
			creations.add(creation);
		}
		
		return creations;
	}
	
}
