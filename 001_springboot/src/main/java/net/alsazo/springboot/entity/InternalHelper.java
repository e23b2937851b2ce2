/*
 * Provides static helpers for the entity listeners. They read and write Hibernate state-array
 * slots by property name, using an index map from DepreHelper. They register the six internal pre
 * and post listeners on a session factory. They also load the stored copy of an entity by its
 * identifier, together with the names to ignore and a key describing the id.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.QueryProducer;
import org.hibernate.service.ServiceRegistry;

final class InternalHelper {
	
	private InternalHelper() {}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
		return DepreHelper.getStateIndexes(entity, persister);
	}
	
	/**
	 * Names missing from indexes are ignored, so writing an unknown property leaves state
	 * unchanged.
	 */
	static void setStateValue(Map<String, Integer> indexes, Object[] state, String name, Object value) {
		Integer index = indexes.get(name);
		if (index != null) {
			state[index] = value;
		}
	}
	
	@SuppressWarnings("unchecked")
	static <T> T getStateValue(Map<String, Integer> indexes, Object[] state, String name) {
		Integer index = indexes.get(name);
		// Returns null for a null state array or an unknown name. The cast is unchecked, so a
		// wrong T only fails when the caller uses the value.
		return state == null || index == null ? null : (T)state[index];
	}
	
	/**
	 * Daftarkan Entity Listener ke Hibernate.
	 * @param entityManagerFactory entity-manager-factory
	 */
	static void registerListeners(EntityManagerFactory entityManagerFactory) {
		// The factory must unwrap to Hibernate's SessionFactoryImpl; JPA's unwrap throws
		// PersistenceException when it cannot.
		SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
		registerListeners(sessionFactory);
	}
	
	/**
	 * Daftarkan Entity Listener ke Hibernate.
	 * @param sessionFactory session-factory
	 */
	static void registerListeners(SessionFactoryImplementor sessionFactory) {
		ServiceRegistry serviceRegistry = sessionFactory.getServiceRegistry();
		
		// Each event type gets a new listener instance, but registerListener skips it when a
		// listener of the same class is already present, so calling this twice adds nothing.
		registerListener(serviceRegistry, EventType.PRE_INSERT, new InternalPreInsertListener());
		registerListener(serviceRegistry, EventType.PRE_UPDATE, new InternalPreUpdateListener());
		registerListener(serviceRegistry, EventType.PRE_DELETE, new InternalPreDeleteListener());
		
		registerListener(serviceRegistry, EventType.POST_INSERT, new InternalPostInsertListener());
		registerListener(serviceRegistry, EventType.POST_UPDATE, new InternalPostUpdateListener());
		registerListener(serviceRegistry, EventType.POST_DELETE, new InternalPostDeleteListener());	
	}
	
	@SuppressWarnings("unchecked")
	private static void registerListener(ServiceRegistry serviceRegistry, EventType eventType, Object listener) {
		// A missing registry or event group skips registration without error. An exception from
		// appendListeners is rethrown through ErrorHelper.exception.
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		if (registry != null) {
			EventListenerGroup group = registry.getEventListenerGroup(eventType);
			if (group != null) {
				boolean exist = isListenerExist(group, listener);
				if (!exist) {
					try {
						registry.appendListeners(eventType, listener);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				}	
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unused" })
	private static boolean isListenerExist(EventListenerGroup group, Object listener) {
		boolean exist = false;
		for (Iterator iter = DepreHelper.getListeners(group).iterator(); iter.hasNext();) {
			Object object = iter.next();
			// Compares exact runtime classes, so a subclass of an internal listener counts as a
			// different listener.
			if (object.getClass().equals(listener.getClass())) {
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Ambil Old Entity.
	 * @param session entity-manager atau session
	 * @param entity entitas yang dimodifikasi
	 * @param id id entitas
	 * @param persister persister dari session
	 * @return array berisi old-entity, field yang diabaikan, dan key
	 * @throws Exception apabila terjadi error
	 */
	static Object[] getOldEntity(QueryProducer session, Object entity, Object id, EntityPersister persister) throws Exception {
		// The session must be both an EntityManager and a Hibernate Session, because it is cast to
		// each.
		CriteriaBuilder criteriaBuilder = ((EntityManager)session).getCriteriaBuilder();
		CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
		Root root = criteriaQuery.from(entity.getClass());
		
		// Collects the property names returned as the ignored list: deletedOn for soft-delete
		// entities, the audit field names for audit entities, and the id fields added below.
		List<String> ignoredFields = new ArrayList<>();
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			ignoredFields.add("deletedOn");
		}
		if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
			ignoredFields.addAll(EntityAudit.Name.Field.list());
		}
		List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
		
		List<Predicate> predicates = new ArrayList<>();
		
		StringBuilder key = new StringBuilder();
		
		// With composite ids, each id field becomes an equality predicate and the key lists their
		// names. For example, fields orderId and lineNo give "orderId,lineNo" once the trailing
		// comma is removed. An empty composite list throws "id is required". Field.get needs
		// accessible fields, otherwise IllegalAccessException propagates.
		if (compositeIds != null) {
			for (Field field: compositeIds) {
				ignoredFields.add(field.getName());
				predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));
				key.append(field.getName()).append(",");
			}
			if (key.length() == 0) {
				throw new SQLException("id is required");
			}
			key.deleteCharAt(key.length() - 1);
		} else {
			// Otherwise the persister's single identifier property is used, and a null id throws
			// SQLException.
			if (id == null) {
				throw new SQLException("id is required");
			}
			ignoredFields.add(persister.getIdentifierPropertyName());
			key.append(persister.getIdentifierPropertyName());
			predicates.add(criteriaBuilder.equal(root.get(persister.getIdentifierPropertyName()), id));
		}
		criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]));
		Query query = ((Session)session).createQuery((CriteriaQuery<?>)criteriaQuery);
		// uniqueResult returns null when no row matches, so index 0 of the result can be null.
		Object dbEntity = query.uniqueResult();
		
		// Index 2 is the StringBuilder itself, so callers need toString to get the key text.
		return new Object[] {dbEntity, ignoredFields, key};
	}
	
}
