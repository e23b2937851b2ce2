/*
 * Supports the Hibernate entity listeners of this package. The nested Listener holds per-thread
 * flags and a pending entity, so a pre-event handler can steer the matching post-event handler. It
 * also forwards each event to the pre or post listener lists kept in the current RequestContext.
 * The outer static methods map audit and soft-delete property names to state-array positions,
 * register the six insert, update and delete listeners on a session factory, and load the stored
 * row for an entity by its id or composite id.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.QueryProducer;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.tuple.NonIdentifierAttribute;

final class InternalHelper {
	
	private InternalHelper() { }
	
	/**
	 * Per-thread state shared by the pre and post listeners. A pre handler stores its entity with
	 * setObject and may raise the skip, insert or delete flag. The post handler reads them, and
	 * destroy clears all four once the operation is done.
	 */
	public final static class Listener {
		
		private Listener() { }
		
		/**
		 * Set when Hibernate's own operation must not run or be reported again, and listeners that
		 * see it return early. Being an InheritableThreadLocal, threads started while it is set
		 * begin with the same value.
		 */
		private static final ThreadLocal<Boolean> skip	 	= new InheritableThreadLocal<Boolean>();
		/**
		 * Tells the post-update handler to report the update as an insert, as when a soft-deleted
		 * row is revived.
		 */
		private static final ThreadLocal<Boolean> insert 	= new InheritableThreadLocal<Boolean>();
		/**
		 * Tells the post-update handler to report the update as a delete, as when the update is a
		 * soft delete.
		 */
		private static final ThreadLocal<Boolean> delete 	= new InheritableThreadLocal<Boolean>();	
		/**
		 * Entity handed from a pre handler to the next getListeners call; it is read once and then
		 * removed.
		 */
		private static final ThreadLocal<Object> domain		= new InheritableThreadLocal<Object>();
		
		public static void setSkip() {
			skip.set(Boolean.TRUE);
		}
		
		public static boolean isSkip() {
			return Boolean.TRUE.equals(skip.get());
		} 
		
		public static void setInsert() {
			insert.set(Boolean.TRUE);
		}
		
		public static boolean isInsert() {
			return Boolean.TRUE.equals(insert.get());
		}
		
		public static void setDelete() {
			delete.set(Boolean.TRUE);
		}
		
		public static boolean isDelete() {
			return Boolean.TRUE.equals(delete.get());
		}

		public static void setObject(Object object) {
			domain.set(object);			
		}
		
		/**
		 * Reads and removes the pending entity, so a second call returns null. The type T is not
		 * checked here.
		 */
		public static <T> T getObject() {
			T object = (T) domain.get();
			domain.remove();
			return object;
		}
		
		/**
		 * Must run after each finished operation; otherwise the flags stay on the thread and steer
		 * later events on it.
		 */
		public static void destroy() {
			skip.remove();
			insert.remove();
			delete.remove();
			domain.remove();
		}
			
		/**
		 * Each pre handler runs every listener in the request's pre list, if there is one, and
		 * then stores the entity as the pending object. The matching post handler's getListeners
		 * call consumes that object.
		 */
		public static void onPreInsert(SessionFactory sessionFactory, Object entity) {
			List<EntityPreListener> listeners = getListeners(EntityListener.PRE_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreInsert(entity);
				}
			}
			setObject(entity);
		}
		
		/**
		 * The list lookup also consumes the entity stored by the matching pre call and fills this
		 * entity's empty audit fields from it.
		 */
		public static void onPostInsert(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = getListeners(EntityListener.POST_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostInsert(entity);
				}
			}
		}
		
		public static void onPreUpdate(SessionFactory sessionFactory, Object entity) {
			List<EntityPreListener> listeners = getListeners(EntityListener.PRE_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreUpdate(entity);
				}
			}
			setObject(entity);
		}
		
		public static void onPostUpdate(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = getListeners(EntityListener.POST_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostUpdate(entity);
				}
			}
		}
		
		public static void onPreDelete(SessionFactory sessionFactory, Object entity) {
			List<EntityPreListener> listeners = getListeners(EntityListener.PRE_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreDelete(entity);
				}
			}
			setObject(entity);
		}
		
		public static void onPostDelete(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = getListeners(EntityListener.POST_LISTENER, sessionFactory, entity);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostDelete(entity);
				}
			}
		}
		
		/**
		 * Finds the list by name in the current RequestContext. A null list means nothing to run,
		 * and then the pending entity and the session factory attribute are left alone. With a
		 * list, it publishes the session factory under EntityIntegrator.SESSION_FACTORY, consumes
		 * the pending entity, and fills only the null audit fields of the given entity from it.
		 * Example: a post entity with updatedBy null, following a pre entity with updatedBy "u1",
		 * ends with "u1".
		 */
		@SuppressWarnings("unchecked")
		private static <T> List<T> getListeners(String name, SessionFactory sessionFactory, Object entity) {
			RequestContext context = RequestContext.currentContext();
			// Unchecked cast: the attribute is taken to hold the listener type the caller expects,
			// pre or post.
			List<T> listeners = (List<T>)context.getAttribute(name);
			if (listeners != null) {
				context.setAttribute(EntityIntegrator.SESSION_FACTORY, sessionFactory);
				// Runs on every lookup that finds a list, so the pending entity is cleared even
				// when no audit copy happens.
				Object domain = getObject();
				// The pending object is cast to EntityAudit as well, so it must be an audit entity
				// whenever the target is.
				if ((entity != null) && (domain != null) && (entity instanceof EntityAudit)) {
					if (((EntityAudit)entity).getCreatedBy() == null) {
						((EntityAudit)entity).setCreatedBy(((EntityAudit)domain).getCreatedBy());
					}
					if (((EntityAudit)entity).getCreatedOn() == null) {
						((EntityAudit)entity).setCreatedOn(((EntityAudit)domain).getCreatedOn());
					}
					if (((EntityAudit)entity).getUpdatedBy() == null) {
						((EntityAudit)entity).setUpdatedBy(((EntityAudit)domain).getUpdatedBy());
					}
					if (((EntityAudit)entity).getUpdatedOn() == null) {
						((EntityAudit)entity).setUpdatedOn(((EntityAudit)domain).getUpdatedOn());
					}
				}
			}
			return listeners;
		}
		
	}

	/**
	 * Maps each audit and soft-delete property name found in the mapping to its position among the
	 * persister's non-identifier properties, the same order used by the state arrays of insert and
	 * update events. Names the mapping lacks are absent from the map. Example: properties [title,
	 * deletedOn] on a soft-delete entity give {deletedOn=1}.
	 */
	public static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
		Set<String> names = new HashSet<String>();
		if (entity instanceof EntityAudit) {
			names.addAll(EntityAudit.Name.Field.list());
		}
		if (entity instanceof EntitySoftDelete) {
			names.add("deletedOn");
		}
		Map<String, Integer> indexes = new HashMap<String, Integer>();
		NonIdentifierAttribute[] properties = persister.getEntityMetamodel().getProperties();
		for (int i = 0; i < properties.length; i++) {
			String name = properties[i].getName();
			if (names.contains(name)) {
				indexes.put(name, i);
			}
		}
		names.clear();
		names = null;
		return indexes;
	}
	
	/**
	 * Writes into the state array only when the name is mapped, so audit names on a non-audit
	 * entity are ignored.
	 */
	public static void setStateValue(Map<String, Integer> indexes, Object[] state, String name, Object value) {
		Integer index = indexes.get(name);
		if (index != null) {
			state[index] = value;
		}
	}
	
	/**
	 * Unwraps the JPA factory to Hibernate's implementation; unwrap throws if the factory is not
	 * of that type.
	 */
	public static void registerListeners(EntityManagerFactory entityManagerFactory) {
		SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
		registerListeners(sessionFactory);
	}
	
	/**
	 * Adds the six write-event listeners. Calling this again adds no duplicates, because
	 * registerListener skips a class already in the group. No load listener is registered here.
	 */
	public static void registerListeners(SessionFactoryImplementor sessionFactory) {
		ServiceRegistry serviceRegistry = sessionFactory.getServiceRegistry();
		registerListener(serviceRegistry, EventType.PRE_INSERT, 	new InternalPreInsertListener());
		registerListener(serviceRegistry, EventType.PRE_UPDATE, 	new InternalPreUpdateListener());
		registerListener(serviceRegistry, EventType.PRE_DELETE, 	new InternalPreDeleteListener());
		registerListener(serviceRegistry, EventType.POST_INSERT, 	new InternalPostInsertListener());
		registerListener(serviceRegistry, EventType.POST_UPDATE, 	new InternalPostUpdateListener());
		registerListener(serviceRegistry, EventType.POST_DELETE,	new InternalPostDeleteListener());
	}
	
	/**
	 * Appends the listener to the event's group unless an instance of exactly the same class is
	 * already there. A missing registry or group makes the call do nothing.
	 */
	private static void registerListener(ServiceRegistry serviceRegistry, EventType eventType, Object listener) {
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		if (registry != null) {
			EventListenerGroup group = registry.getEventListenerGroup(eventType);
			if (group != null) {
				boolean found = false;
				Iterator<Object> iter = group.listeners().iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					if (object.getClass().equals(listener.getClass())) {
						found = true;
						break;
					}
				}
				if (!found) {
					try {
						registry.appendListeners(eventType, listener);
					} catch (Exception e) {
						// A failure while appending is passed to BeanUtil.exception, and its
						// result is thrown.
						throw BeanUtil.exception(e);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the stored row that matches the entity's key, using a criteria query on the given
	 * session, which must be both a JPA EntityManager and a Hibernate Session. Returns three
	 * items: the stored entity or null, the names to leave out when copying properties
	 * (soft-delete, audit and key fields), and the key field names joined by commas for messages.
	 * Every failure, including a missing key, is wrapped in CommonException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object[] getEntityWithoutGenerator(QueryProducer session, Object entity, Object id, EntityPersister persister) throws CommonException {
		try {
			CriteriaBuilder criteriaBuilder = ((EntityManager)session).getCriteriaBuilder();
			CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
			Root root = criteriaQuery.from(entity.getClass());
			List<String> ignoredFields = new ArrayList<String>();
			if (entity instanceof EntitySoftDelete) {
				ignoredFields.add("deletedOn");
			}
			if (entity instanceof EntityAudit) {
				ignoredFields.addAll(EntityAudit.Name.Field.list());
			}
			// Composite key fields take precedence over id; each one adds an equality predicate
			// whose value is read reflectively from the entity.
			List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
			List<Predicate> predicates = new ArrayList<Predicate>();
			StringBuilder key = new StringBuilder();
			if (compositeIds != null) {
				for (Field field : compositeIds) {
					ignoredFields.add(field.getName());
					predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));
					key.append(field.getName()).append(",");
				}
				// An empty composite list leaves nothing to match on.
				if (key.length() == 0) {
					throw new SQLException("id is required");
				}
				// Drops the trailing comma: fields orgId and code give the key "orgId,code".
				key.deleteCharAt(key.length() - 1);
			} else if (id != null) {
				// Single key: matches the persister's identifier property against the given id.
				ignoredFields.add(persister.getIdentifierPropertyName());
				key.append(persister.getIdentifierPropertyName());
				predicates.add(criteriaBuilder.equal(root.get(persister.getIdentifierPropertyName()), id));
			} else {
				throw new SQLException("id is required");
			}	
			criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]));
			Query<?> query = ((Session) session).createQuery(criteriaQuery);
			// Null when no row matches; more than one match makes uniqueResult throw, which is
			// wrapped below.
			Object dbEntity = query.uniqueResult();
			return new Object[] {dbEntity, ignoredFields, key};
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
}
