/*
 * Generates and runs DDL that creates numbered copies of an entity's table, such as orders_1 to
 * orders_n. getSQL gathers the base statements for the table, its indexes and unique keys, and its
 * foreign keys. If the mapping has no foreign keys, it uses the ForeignKeyEntity annotations
 * instead. Each statement is an array of name, SQL and an optional referenced table. getSQLList
 * rewrites each one per replica number by suffixing names. create runs every resulting statement
 * in its own transaction and records each outcome.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringList;

import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;

public final class EntityReplica {
	
	private EntityReplica() {}
	
	/**
	 * Outcome of one DDL statement: success holds "OK", or error holds "NOK: " followed by the
	 * exception text.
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
	 * entityInfosWithReplica lists entities that are replicated too. Foreign keys pointing at them
	 * also get the referenced table suffixed, so replica n references replica n. The table
	 * statement's empty name selects the create-table rewrite.
	 */
	public static StringList getSQL(EntityInfo entityInfo, Integer total, EntityInfo... entityInfosWithReplica) {
		Set<EntityInfo> refEntityInfos = new HashSet<>();
		if (entityInfosWithReplica != null) {
			refEntityInfos.addAll(Arrays.asList(entityInfosWithReplica));
		}
		boolean isSupportIdentity = NativeInsertIdentity.isSupportIdentity(entityInfo);
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		EntityIntegrator integrator = trxManagerInfo.getIntegrator();		
		List<String[]> items = new ArrayList<>();
		Table table = entityInfo.getTable();
		String sqlTable = DepreHelper.sqlCreateTable(integrator, table, isSupportIdentity);		
		items.add(new String[] { "", sqlTable });
		Iterator<Index> iterIndex = DepreHelper.getIndexIterator(table);
		while (iterIndex.hasNext()) {
			Index index = iterIndex.next();
			String sqlIndex = DepreHelper.sqlCreateIndex(integrator, index);
			items.add(new String[] { index.getName(), sqlIndex });
		}		
		Iterator<UniqueKey> iterUqk = DepreHelper.getUniqueKeyIterator(table);
		while (iterUqk.hasNext()) {
			UniqueKey uniqueKey = iterUqk.next();
			String sqlUniqueKey = DepreHelper.sqlCreateUniqueKey(integrator, uniqueKey);
			items.add(new String[] { uniqueKey.getName(), sqlUniqueKey });
		}
		// Annotation foreign keys are used only when the mapped table has none. They carry no
		// referenced table, so their references keep the base name.
		boolean hasForeignKey = populateSQLForeignKey(refEntityInfos, trxManagerInfo, table, items);
		if (!hasForeignKey) {
			ForeignKeyEntity[] fkEntities = entityInfo.getAnnotationsByType(ForeignKeyEntity.class);
			if (fkEntities.length != 0) {
				for (ForeignKeyEntity fkEntity : fkEntities) {			
					// A blank name sends this statement down the create-table rewrite in
					// populateSQLList.
					String name = ObjectHelper.useOrDefault(fkEntity.name(), "").trim();
					String sqlForeignKey = entityInfo.getForeignKeySql(fkEntity, true);
					if (sqlForeignKey != null && !sqlForeignKey.isEmpty()) {
						items.add(new String[] { name, sqlForeignKey });
					}
				}
			}
		}
		return getSQLList(table, total, items);
	}
	
	private static boolean populateSQLForeignKey(Set<EntityInfo> refEntityInfos, TrxManagerInfo trxManagerInfo, Table table, List<String[]> items) {
		boolean hasForeignKey = false;
		Iterator<ForeignKey> iterFk = DepreHelper.getForeignKeyIterator(table);
		while (iterFk.hasNext()) {			
			ForeignKey foreignKey = iterFk.next();
			String sqlForeignKey = DepreHelper.sqlCreateForeignKey(trxManagerInfo.getIntegrator(), foreignKey);
			Table refTable = foreignKey.getReferencedTable();
			EntityInfo refEntity = trxManagerInfo.getEntityInfo(refTable.getSchema(), refTable.getName());
			if (refEntityInfos.contains(refEntity)) {
				items.add(new String[] { foreignKey.getName(), sqlForeignKey, refTable.getName() });
			} else {
				items.add(new String[] { foreignKey.getName(), sqlForeignKey });
			}
			hasForeignKey = true;
		}
		return hasForeignKey;
	}
	
	/**
	 * Emits every statement for replica 1, then for replica 2, and so on. With total 2 and items
	 * [table, index], the order is table_1, index_1, table_2, index_2. A total of 0 or less gives
	 * an empty list.
	 */
	private static StringList getSQLList(Table table, Integer total, List<String[]> items) {
		StringList sqls = new StringList();
		for (int i = 1; i <= total; i++) {
			for (String[] query : items) {
				populateSQLList(sqls, table, query, i);
			}
		}
		return sqls;
	}
	
	private static void populateSQLList(List<String> sqls, Table table, String[] query, int i) {
		String name = query[0];
		String statement = query[1];
		String refName = query.length > 2 ? query[2] : "";
		
		if (!name.isEmpty()) {
			// ALTER statements: the name and the table name get the suffix only before the first
			// column list.
			if (statement.toLowerCase().indexOf("alter") != -1) {
				int idx = statement.indexOf("(");
				if (idx == -1) {
					idx = statement.length();
				}
				statement = statement.substring(0, idx)
					.replace(name, name + "_" + i)
					.replace(table.getName(), table.getName() + "_" + i)
					+ statement.substring(idx);
			} else {
				// Named statements without "alter", such as create index: the name is suffixed
				// before " on ", and the table name between " on " and the first "(". With i=2,
				// "create index ix_a on orders (a)" becomes "create index ix_a_2 on orders_2 (a)".
				// Without " on ", the statement is left unchanged.
				int idx = statement.toLowerCase().indexOf(" on ");
				if (idx != -1) {
					String head = statement.substring(0, idx).replace(name, name + "_" + i);
					statement = statement.substring(idx);
					idx = statement.indexOf("(");
					String middle = statement.substring(0, idx).replace(table.getName(), table.getName() + "_" + i);
					statement = statement.substring(idx);
					statement = head + middle + statement;
				}
			}
		} else {
			// Create table: the table name is suffixed only before the first "(", so a column
			// sharing the table's name keeps it. With i=3, "create table orders (id ...)" becomes
			// "create table orders_3 (id ...)".
			int idx = statement.indexOf("(");
			statement = statement.substring(0, idx).replace(table.getName(), table.getName() + "_" + i) + statement.substring(idx);
		}
	
		// Only the text from "references" up to its next "(" is rewritten, so "references customer
		// (id)" becomes "references customer_2 (id)" for i=2.
		if (!refName.isEmpty()) {
			int idx = statement.toLowerCase().indexOf("references");
			if (idx != -1) {
				String head = statement.substring(0, idx);
				String middle = statement.substring(idx);
				idx = middle.indexOf("(");
				String tail = "";
				if (idx != -1) {
					tail = middle.substring(idx);
					middle = middle.substring(0, idx);
				}
				middle = middle.replace(refName, refName + "_" + i);
				statement = head + middle + tail;
			}
		}
		
		final String finalSql = statement;
		// Statements that end up empty are not added.
		ObjectHelper.runIf(!finalSql.isEmpty(), () -> sqls.add(finalSql));
	}
	
	/**
	 * Each statement runs alone via executeUpdate in its own transaction. A failure is recorded
	 * and later statements still run. Results keep the order of the generated SQL.
	 */
	public static List<Creation> create(EntityInfo entityInfo, Integer total, EntityInfo... entityInfosWithReplica) {
		List<Creation> creations = new ArrayList<>();
		List<String> sqls = getSQL(entityInfo, total, entityInfosWithReplica);
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		for (String sql : sqls) {
			Creation creation = new Creation();
			creation.setSql(sql);
			try {
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					DepreHelper.createNativeQuery(session, sql).executeUpdate();
					return null;
				});
				creation.setSuccess("OK");
			} catch (Exception e) {
				creation.setError("NOK: " + e);
			}
			creations.add(creation);
		}
		return creations;
	}

}
