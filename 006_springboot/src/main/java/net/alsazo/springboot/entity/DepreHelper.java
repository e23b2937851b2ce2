/*
 * Static, package-private pass-throughs to Hibernate calls on sessions, mapping objects, dialects
 * and event listener groups, so EntityHelper and the rest of the package reach these APIs through
 * one class. Most methods hand their arguments straight on. The ones with logic are
 * getStateIndexes, which finds where the audit and soft-delete properties sit in an entity's
 * state; the lock-timeout get, which turns milliseconds into lock-timeout properties; and the DDL
 * builders, which combine the integrator's dialect and metadata with a mapping object's own
 * catalog and schema.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.apache.commons.collections4.IteratorUtils;
import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.dialect.DerbyDialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.Oracle9Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.tuple.NonIdentifierAttribute;

final class DepreHelper {
    
    private DepreHelper() {
        
    }
    
    static <T> Iterable<T> getListeners(EventListenerGroup<T> group) {
        return group.listeners();
    }
    
    static <R> Query<R> createNativeQuery(SharedSessionContract session, String sql, Class<R> resultClass) {
        return session.createNativeQuery(sql, resultClass);
    }
    
    static Query createNativeQuery(SharedSessionContract session, String sql) {
        return session.createNativeQuery(sql);
    }
    
    static String getCheckConstraint(Column column) {
        return column.getCheckConstraint();
    }
    
    static Iterator<String> getCheckConstraintsIterator(Table table) {
        return table.getCheckConstraintsIterator();
    }
    
    static Iterator<Index> getIndexIterator(Table table) {
        return table.getIndexIterator();
    }
    
    static Iterator<UniqueKey> getUniqueKeyIterator(Table table) {
        return table.getUniqueKeyIterator();
    }    
    
    static Iterator<ForeignKey> getForeignKeyIterator(Table table) {
        return table.getForeignKeyIterator();
    }
    
    static List<Column> getIndexColumns(Index index) {
        // Copies the index's column iterator into a new list in iterator order, so callers can
        // index it or walk it more than once.
        return IteratorUtils.toList(index.getColumnIterator());
    }
    
    static Map<Column, String> getIndexColumnOrderMap(Index index) {
        return index.getColumnOrderMap();
    }                
    
    static IdentifierGenerator newUUIDGenerator() {
        return new UUIDGenerator();
    }

    static Metamodel getMetamodel(SessionFactoryImplementor sessionFactory) {
        return sessionFactory.getMetamodel();
    }
            
    /**
     * Maps each tracked property name to its position in the persister's property array, which is
     * the order Hibernate uses for an entity's state array. Tracked names are the four audit
     * fields for EntityAudit instances plus deletedOn for EntitySoftDelete instances. Names the
     * entity does not map are absent, and an entity of neither kind gives an empty map. Example:
     * properties [title, createdBy, createdOn, updatedBy, updatedOn, deletedOn] give createdBy=1,
     * createdOn=2, updatedBy=3, updatedOn=4, deletedOn=5.
     */
    static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
        StringSet names = new StringSet();
        if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
            names.addAll(EntityAudit.Name.Field.list());
        }
        if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
            // This literal must equal the deletedOn property name of soft-delete entities such as
            // EntityAuditSoftDelete, or no index is found for it.
            names.add("deletedOn");
        }
        Map<String, Integer> indexes = new HashMap<>();
        NonIdentifierAttribute[] attributes = persister.getEntityMetamodel().getProperties();
        // The loop index i is stored, not a count of matches, because it must address the full
        // state array.
        for (int i = 0; i < attributes.length; i++) {
            if (names.contains(attributes[i].getName())) {
                indexes.put(attributes[i].getName(), i);
            }
        }
        return indexes;
    }        
    
    static <T> Query<T> createQuery(Session session, String hql) {
        return session.createQuery(hql);
    }
    
    static Query createQuery(Session session, CriteriaUpdate updateQuery) {
        return session.createQuery(updateQuery);
    }

    static Query createQuery(Session session, CriteriaDelete deleteQuery) {
        return session.createQuery(deleteQuery);
    }
    
    static NativeQuery createNativeQuery(Session session, String sql) {
        return session.createNativeQuery(sql);
    }
    
    static NativeQuery createNativeQuery(Session session, String sql, String resultSetMappingName) {
        return session.createNativeQuery(sql, resultSetMappingName);
    }
    
    /**
     * Puts the same timeout under both the javax and the jakarta lock-timeout names, so the hint
     * is read whichever persistence namespace the provider checks.
     */
    private static MapStringObject createLockTimeoutProps(int timeoutMillis) {
        return new MapStringObject().setValue("javax.persistence.lock.timeout", timeoutMillis).setValue("jakarta.persistence.lock.timeout", timeoutMillis);
    }
    
    static <T> T get(Session session, Class<T> entityType, Object id) {
        // The id is cast to Serializable for this session.get overload, so an id that is not
        // Serializable fails here with ClassCastException.
        return session.get(entityType, (Serializable)id);
    }  
    
    static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode) {
        return session.find(entityType, id, lockMode);
    }
    
    static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, Map<String,Object> properties) {
        return session.find(entityType, id, lockMode, properties);
    }
    
    /**
     * A positive timeoutMillis sends both lock-timeout properties, so 500 sends both keys set to
     * 500. Zero or a negative value calls find with the lock mode alone and sends no timeout hint.
     */
    static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, int timeoutMillis) {
        return ObjectHelper.callOrElse(
            timeoutMillis > 0, 
            () -> {
                MapStringObject mso = createLockTimeoutProps(timeoutMillis);
                return session.find(entityType, id, lockMode, mso);
            },
            () -> {
                return session.find(entityType, id, lockMode);
            }
        );
    }            
    
    /**
     * Returns the instance it was given so calls can chain. The identifier that session.save
     * returns is dropped.
     */
    static <T> T save(Session session, T object) {
        session.save(object);
        return object;
    }
    
    static <T> T update(Session session, T object) {
        session.update(object);
        return object;
    }
    
    static <T> T saveOrUpdate(Session session, T object) {
        session.saveOrUpdate(object);
        return object;
    }
        
    static <T> T delete(Session session, T object) {            
        session.delete(object);
        return object;
    }
    
    /**
     * Builds the CREATE TABLE text from the integrator's dialect and metadata and places the table
     * in its own catalog and schema.
     */
    static String sqlCreateTable(EntityIntegrator integrator, Table table) {
        Dialect dialect = integrator.getDialect();
        return table.sqlCreateString(dialect, integrator.getMetadata(), table.getCatalog(), table.getSchema());
    }
    
    static String sqlCreateIndex(EntityIntegrator integrator, Index index) {
        Dialect dialect = integrator.getDialect();
        Table table = index.getTable();
        return index.sqlCreateString(dialect, integrator.getMetadata(), table.getCatalog(), table.getSchema());
    }
    
    /**
     * Unique keys go through the dialect's unique delegate. It gives an ALTER TABLE statement that
     * adds the constraint to an existing table, not text inside CREATE TABLE.
     */
    static String sqlCreateUniqueKey(EntityIntegrator integrator, UniqueKey uniqueKey) {
        Dialect dialect = integrator.getDialect();
        return dialect.getUniqueDelegate().getAlterTableToAddUniqueKeyCommand(uniqueKey, integrator.getMetadata());
    }
    
    static String sqlCreateForeignKey(EntityIntegrator integrator, ForeignKey foreignKey) {
        Dialect dialect = integrator.getDialect();
        Table table = foreignKey.getTable();
        return foreignKey.sqlCreateString(dialect, integrator.getMetadata(), table.getCatalog(), table.getSchema());
    }
    
    /**
     * True when ObjectHelper.isInstance matches either Oracle9Dialect or Oracle8iDialect.
     */
    static boolean isOracle(Dialect dialect) {
        return 
            ObjectHelper.isInstance(Oracle9Dialect.class, dialect) ||
            ObjectHelper.isInstance(Oracle8iDialect.class, dialect); 
    }
    
    static boolean isDerby(Dialect dialect) {
        return 
            ObjectHelper.isInstance(DerbyDialect.class, dialect);
    }
    
}
