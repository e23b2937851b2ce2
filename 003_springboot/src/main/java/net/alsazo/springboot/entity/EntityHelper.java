package net.alsazo.springboot.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;

/**
 * Public facade that delegates to EntityHelper0, EntityHelper1 and DepreHelper.
 */
public final class EntityHelper {
	
	private EntityHelper() {}
	
	/**
	 * Load Lazy Entity Fields
	 * <p>Agar Hibernate melakukan proses fetch, sebelumnya jalankan session.beginTransaction()</p>
	 * <p>Setelah selesai, jalankan session.close() atau panggil EntityHelper.close(session)</p>
	 * @param entity the entity
	 * @param entityInfo the entity information
	 * @param tobeLoadFields lazy fields to be loaded
	 */
	public static void loadLazy(Object entity, EntityInfo entityInfo, Collection<String> tobeLoadFields) {
		loadLazy(entity, entityInfo, tobeLoadFields, null);
	}
	
	/**
	 * Load Lazy Entity Fields
	 * <p>Agar Hibernate melakukan proses fetch, sebelumnya jalankan session.beginTransaction()</p>
	 * <p>Setelah selesai, jalankan session.close() atau panggil EntityHelper.close(session)</p>
	 * @param entity the entity
	 * @param entityInfo the entity information
	 * @param loadFields lazy fields to be loaded
	 * @param selectedFields selected fields
	 */
	public static void loadLazy(Object entity, EntityInfo entityInfo, Collection<String> loadFields, Collection<String> selectedFields) {
		try {
			EntityHelper0.loadLazy(entity, entityInfo, loadFields, selectedFields);
		} catch(Exception e) {
			// Any exception from lazy loading is passed through FrameworkUtil.exception, so
			// callers need no checked-exception handling.
			throw FrameworkUtil.exception(e);
		}
	}
	
	/**
	 * Mencari field info berdasarkan nama field
	 * <p>Nama field bisa dalam bentuk nested, dipisah dengan titik (.)</p>
	 * @param entityInfo the entity information
	 * @param anyFieldName any field name
	 * @return FieldInfo, jika tidak ditemukan akan mengembalikan null
	 */
	public static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName) {
		return EntityHelper0.getFieldInfo(entityInfo, anyFieldName);
	}
	
	/**
	 * Membuat objek berdasarkan field name
	 * @param entityInfo the entity information
	 * @param anyFieldName any field name
	 * @param value value
	 * @return objek terkait
	 */
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, Collection<String> value) {
		return EntityHelper0.getFieldValue(entityInfo, anyFieldName, value);
	}
	
	/**
	 * Membuat objek berdasarkan field name
	 * @param entityInfo the entity information
	 * @param anyFieldName any field name
	 * @param value value
	 * @return objek terkait
	 */
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String value) {
		return EntityHelper0.getFieldValue(entityInfo, anyFieldName, value);
	}
	
	/**
	 * A null session is ignored. Otherwise the session's current transaction is committed.
	 */
	public static void commit(Session session) {
		if (session != null) {
			commit(session.getTransaction());
		}
	}
	
	public static void commit(StatelessSession session) {
		if (session != null) {
			commit(session.getTransaction());
		}
	}
	
	public static void commit(Transaction transaction) {
		if (transaction != null) {
			try {
				transaction.commit();
			} catch (Exception e) {
				// An IllegalStateException from commit is ignored. Every other exception is
				// rethrown through FrameworkUtil.exception.
				if (!(e instanceof IllegalStateException)) {
					throw FrameworkUtil.exception(e);
				}
			}
		}
	}
	
	public static void rollback(Session session) {
		if (session != null) {
			rollback(session.getTransaction());
		}
	}
	
	public static void rollback(StatelessSession session) {
		if (session != null) {
			rollback(session.getTransaction());
		}
	}
	
	/**
	 * A null transaction is ignored, and any exception from rollback is discarded. This lets the
	 * call sit in a cleanup path without throwing.
	 */
	public static void rollback(Transaction transaction) {
		if (transaction != null) {
			try {
				transaction.rollback();
			} catch (Exception e) {}
		}
	}

	/**
	 * A null session is ignored, and any exception from close is discarded.
	 */
	public static void close(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {}
		}
	}
	
	public static void close(StatelessSession session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {}
		}
	}

	public static void close(Connection connection) {
		EntityHelper1.close(connection);
	}
	
	public static List<String> getCatalogs(DatabaseMetaData dbMetaData) throws SQLException {
		return EntityHelper1.getCatalogs(dbMetaData);
	}
	
	public static Table findTable(EntityIntegrator integrator, String name) {
		return EntityHelper1.findTable(integrator, name);
	}
	
	public static Column findColumn(Table table, String name) {
		return EntityHelper1.findColumn(table, name);
	}
	
	public static boolean createTable(EntityIntegrator integrator, Table table, boolean isIdentityPk) {
		return EntityHelper1.createTable(integrator, table, isIdentityPk);
	}
	
	public static String aliasField(String alias, String field) {
		// The "alias." prefix is added only for a non-empty alias. For example, ("t", "name")
		// gives "t.name", while (null, "name") or ("", "name") gives "name".
		return (alias != null && !alias.isEmpty() ? alias + "." : "") + field;
	}
	
	/**
	 * Objects that are not EntityAudit are left unchanged.
	 */
	public static void setAudit(Object object, boolean isUpdate) {
		if (object instanceof EntityAudit) {
			final EntityAudit entity	= (EntityAudit)object;
			final AuditInfo info		= AuditInfo.context();
			// One timestamp is read and used for every field set below. On insert, createdOn
			// equals updatedOn and createdBy equals updatedBy.
			final Long now 				= TimeUtil.currentEpochMillis();
			// An update touches only the updated fields, so the created values keep what they
			// held.
			if (isUpdate) {
				entity.setUpdatedBy(info.getAuditor());
				entity.setUpdatedOn(now);
			} else {
				entity.setCreatedBy(info.getAuditor());
				entity.setCreatedOn(now);
				entity.setUpdatedBy(info.getAuditor());
				entity.setUpdatedOn(now);
			}
		}
	}
	
	public static String generateInIdsQuery(List<Object> ids, EntityInfo entityInfo, String alias, List<Object> parameters, Integer startIndex) {
		// Null ids yield an empty string. Otherwise the clause is built by the entity's InIdsQuery
		// from the given alias, parameter list and start index.
		return ids != null 
				? entityInfo.getStandardDefinition().getInIdsQuery().getInIdsQuery(
						ids, 
						alias, 
						parameters, 
						startIndex
					)
				: "";
	}
	
	/************************************************************************************
	 * 
	 * Session operations via deprecated Hibernate API
	 * 
	 ************************************************************************************/

	/**
	 * Save entity
	 * @param session any type session
	 * @param object entity object
	 * @return identifier
	 */
	public static Object save(Session session, Object object) {
		// This returns the identifier produced by the session.
		return DepreHelper.save(session, object);
	}
	
	/**
	 * Save entity
	 * @param session any type session
	 * @param entityName entity name
	 * @param object entity object
	 * @return identifier
	 */
	public static Object save(Session session, String entityName, Object object) {
		return DepreHelper.save(session, entityName, object);
	}
	
	/**
	 * Perform update
	 * @param session any type session
	 * @param object object
	 */
	public static void update(Session session, Object object) {
		DepreHelper.update(session, object);
	}
	
	/**
	 * Perform update
	 * @param session any type session
	 * @param entityName entity name
	 * @param object object
	 */
	public static void update(Session session, String entityName, Object object) {
		DepreHelper.update(session, entityName, object);
	}
	
	/**
	 * Perform saveOrUpdate
	 * @param session any type session
	 * @param object object
	 */
	public static void saveOrUpdate(Session session, Object object) {
		DepreHelper.saveOrUpdate(session, object);
	}
	
	/**
	 * Perform saveOrUpdate
	 * @param session any type session
	 * @param entityName entity name
	 * @param object object
	 */
	public static void saveOrUpdate(Session session, String entityName, Object object) {
		DepreHelper.saveOrUpdate(session, entityName, object);
	}
	
	/**
	 * Perform delete
	 * @param session any type session
	 * @param object object
	 */
	public static void delete(Session session, Object object) {
		DepreHelper.delete(session, object);
	}
	
	/**
	 * Perform delete
	 * @param session any type session
	 * @param entityName entity name
	 * @param object object
	 */
	public static void delete(Session session, String entityName, Object object) {
		DepreHelper.delete(session, entityName, object);
	}
	
}
