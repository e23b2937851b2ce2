/*
 * Static Hibernate support for the entity package: it reads and writes entries of a persister
 * state array by property name using an index map, registers one instance of each of six internal
 * insert, update and delete listeners on a session factory, and loads the currently stored row for
 * an entity. Listener registration skips any event whose group already holds a listener of the
 * same class, so calling it twice for one factory adds nothing. getOldEntity returns a three-slot
 * array that callers must unpack by position.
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
import net.alsazo.springboot.helper.StringHelper;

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
	
	private InternalHelper() {
	}
	
	/**
	 * Delegates to DepreHelper; the result maps property names to positions in the state array
	 * that the two accessors below index into.
	 */
	static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
		return DepreHelper.getStateIndexes(entity, persister);
	}
	
	/**
	 * Unknown names are ignored, so the state array is left unchanged for properties the index map
	 * does not contain.
	 */
	static void setStateValue(Map<String, Integer> indexes, Object[] state, String name, Object value) {
		Integer index = indexes.get(name);
		if (index != null) {
			state[index] = value;
		}
	}
	
	/**
	 * Returns null when either the state array is absent or the name is not mapped; the cast is
	 * unchecked, so a wrong T only fails where the caller uses the value.
	 */
	static <T> T getStateValue(Map<String, Integer> indexes, Object[] state, String name) {
		Integer index = indexes.get(name);
		return state == null || index == null ? null : (T) state[index];
	}
	
	/**
	 * Unwraps the JPA factory to Hibernate's implementation so the overload below can reach its
	 * service registry.
	 */
	static void registerListeners(EntityManagerFactory entityManagerFactory) {
		SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
		registerListeners(sessionFactory);
	}
	
	static void registerListeners(SessionFactoryImplementor sessionFactory) {
		ServiceRegistry serviceRegistry = sessionFactory.getServiceRegistry();
		registerListener(serviceRegistry, EventType.PRE_INSERT, new InternalPreInsertListener());
		registerListener(serviceRegistry, EventType.PRE_UPDATE, new InternalPreUpdateListener());
		registerListener(serviceRegistry, EventType.PRE_DELETE, new InternalPreDeleteListener());
		registerListener(serviceRegistry, EventType.POST_INSERT, new InternalPostInsertListener());
		registerListener(serviceRegistry, EventType.POST_UPDATE, new InternalPostUpdateListener());
		registerListener(serviceRegistry, EventType.POST_DELETE, new InternalPostDeleteListener());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void registerListener(ServiceRegistry serviceRegistry, EventType eventType, Object listener) {
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		if (registry != null) {
			EventListenerGroup<?> group = registry.getEventListenerGroup(eventType);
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

	/**
	 * Matches by exact runtime class, not by equality or subtype, so a second
	 * InternalPreInsertListener instance counts as present while a subclass of it would not.
	 */
	private static boolean isListenerExist(EventListenerGroup<?> group, Object listener) {
		boolean exist = false;
		Iterator<?> iter = DepreHelper.getListeners(group).iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object.getClass().equals(listener.getClass())) {
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Builds a criteria query on the entity's class that matches its identifier and runs it with
	 * uniqueResult, giving null when no row is stored. Slot 0 holds that row, slot 1 the names of
	 * fields to ignore (deletedOn for soft delete, the audit fields, and the id fields), and slot
	 * 2 a StringBuilder naming the key fields.
	 */
	static Object[] getOldEntity(QueryProducer session, Object entity, Object id, EntityPersister persister) throws Exception {
		CriteriaBuilder criteriaBuilder = ((EntityManager)session).getCriteriaBuilder();
		
		@SuppressWarnings("rawtypes")
		CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
		@SuppressWarnings("unchecked")
		Root<?> root = criteriaQuery.from(entity.getClass());
		
		List<String> ignoredFields = new ArrayList<String>();
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			ignoredFields.add("deletedOn");
		}
		if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
			ignoredFields.addAll(EntityAudit.Name.Field.list());
		}
		List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
		
		List<Predicate> predicates = new ArrayList<Predicate>();
		StringBuilder key = new StringBuilder();
		// With composite ids, each id field becomes an equality predicate on the value read
		// reflectively from the entity; for fields orderId and lineNo the key ends up as
		// orderId,lineNo once the trailing comma is removed.
		if (compositeIds != null) {
			for (Field field : compositeIds) {
				ignoredFields.add(field.getName());
				predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));
				key
				.append(field.getName())
				.append(",");
			}
			// An empty composite id list leaves the key empty, which is rejected here before
			// deleteCharAt would run on an empty builder.
			if (StringHelper.isEmpty(key)) {
				throw new SQLException("id is required");
			}
			key.deleteCharAt(key.length() - 1);
		} else {
			// For a single identifier, the id argument is used rather than a value read from the
			// entity, so it must be supplied.
			if (id == null) {
				throw new SQLException("id is required");
			}
			ignoredFields.add(persister.getIdentifierPropertyName());
			key.append(persister.getIdentifierPropertyName());
			predicates.add(criteriaBuilder.equal(root.get(persister.getIdentifierPropertyName()), id));
		}
		// where with several predicates combines them with AND, so every key field must match.
		criteriaQuery.select(root).where(predicates.toArray(new Predicate[predicates.size()]));
		Query<?> query = ((Session) session).createQuery(criteriaQuery);
		Object dbEntity = query.uniqueResult();
		return new Object[] { dbEntity, ignoredFields, key };
	}

}
