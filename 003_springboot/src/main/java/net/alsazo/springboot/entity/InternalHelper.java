/*
 * Provides static support for hooking the framework's entity listeners into Hibernate events.
 * `Stage` keeps per-session flags (skip, insert, delete) in a map stored on the current
 * `RequestContext`; the internal event listeners read these flags and then call `destroy` to drop
 * them. `Stage` also fans each event out to the pre and post listeners registered for a session
 * factory. `registerListeners` appends the six internal Hibernate listeners, each at most once per
 * class. `getEntityWithoutGenerator` loads the stored row matching an entity's id or composite id.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;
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
	
	static final class Stage {
		
		/**
		 * A null flag means unset, and each `is...` check treats it the same as false.
		 */
		private Boolean skip;
		private Boolean insert;
		private Boolean delete;
		
		private Stage() {};
		
		// SKIP
		
		static void setSkip(SharedSessionContract session) {
			get(session).skip = Boolean.TRUE;
		}
		
		static boolean isSkip(SharedSessionContract session) {
			return Boolean.TRUE.equals(get(session).skip);
		}
		
		// INSERT
		
		static void setInsert(SharedSessionContract session) {
			get(session).insert = Boolean.TRUE;
		}
		
		static boolean isInsert(SharedSessionContract session) {
			return Boolean.TRUE.equals(get(session).insert);
		}
		
		// DELETE
		
		static void setDelete(SharedSessionContract session) {
			get(session).delete = Boolean.TRUE;
		}
		
		static boolean isDelete(SharedSessionContract session) {
			return Boolean.TRUE.equals(get(session).delete);
		}
		
		// DESTROY
		
		static void destroy(SharedSessionContract session) {
			del(session);
		}
		
		// PRIVATE
		
		@SuppressWarnings("unchecked")
		private static Stage get(SharedSessionContract session) {
			// A null session gets a throwaway `Stage`, so setting a flag on it is lost and every
			// check on it returns false.
			if (session == null) {
				return new Stage();
			}
			// The map is created lazily, once per request context, under the class name as key.
			// Each session then gets its own `Stage` on first access.
			Map<SharedSessionContract, Stage> stages = (Map<SharedSessionContract, Stage>) RequestContext.currentContext().getAttribute(Stage.class.getName());
			if (stages == null) {
				stages = new HashMap<>();
				RequestContext.currentContext().setAttribute(Stage.class.getName(), stages);
			}
			Stage stage = stages.get(session);
			if (stage == null) {
				stage = new Stage();
				stages.put(session, stage);
			}
			return stage;
		}
		
		/**
		 * Unlike `get`, this never creates the map; it does nothing when no map or no entry
		 * exists.
		 */
		private static void del(SharedSessionContract session) {
			@SuppressWarnings("unchecked")
			Map<SharedSessionContract, Stage> stages = (Map<SharedSessionContract, Stage>) RequestContext.currentContext().getAttribute(Stage.class.getName());
			if (stages != null) {
				stages.remove(session);
			}
		}
		
		// LISTENER
		
		static void onPreInsert(SessionFactory sessionFactory, Object entity) {
			// Each dispatcher calls the factory's listeners in list order and does nothing when no
			// list is registered. An exception from one listener stops the rest.
			List<EntityPreListener> listeners = EntityIntegrator.getEntityPreListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreInsert(entity);
				}
			}
		}
		
		static void onPostInsert(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostInsert(entity);
				}
			}
		}
		
		static void onPreUpdate(SessionFactory sessionFactory, Object entity) {
			List<EntityPreListener> listeners = EntityIntegrator.getEntityPreListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreUpdate(entity);
				}
			}
		}
		
		static void onPostUpdate(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostUpdate(entity);
				}
			}
		}
				
		static void onPreDelete(SessionFactory sessionFactory, Object entity) {
			List<EntityPreListener> listeners = EntityIntegrator.getEntityPreListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPreListener listener : listeners) {
					listener.onPreDelete(entity);
				}
			}
		}
				
		static void onPostDelete(SessionFactory sessionFactory, Object entity) {
			List<EntityPostListener> listeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
			if (listeners != null) {
				for (EntityPostListener listener : listeners) {
					listener.onPostDelete(entity);
				}
			}
		}
		
	}
	
	static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
		return DepreHelper.getStateIndexes(entity, persister);
	}
	
	/**
	 * A name missing from `indexes` is skipped silently, leaving `state` unchanged.
	 */
	static void setStateValue(Map<String, Integer> indexes, Object[] state, String name, Object value) {
		Integer index = indexes.get(name);
		if (index != null) {
			state[index] = value;
		}
	}

	static void registerListeners(EntityManagerFactory entityManagerFactory) {
		SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
		registerListeners(sessionFactory);
	}
	
	/**
	 * Pre listeners are appended before post listeners. Repeated calls add nothing new, because
	 * `registerListener` skips any class already present.
	 */
	static void registerListeners(SessionFactoryImplementor sessionFactory) {
		ServiceRegistry serviceRegistry = sessionFactory.getServiceRegistry();
		registerListener(serviceRegistry, EventType.PRE_INSERT, new InternalPreInsertListener());	
		registerListener(serviceRegistry, EventType.PRE_UPDATE, new InternalPreUpdateListener());
		registerListener(serviceRegistry, EventType.PRE_DELETE, new InternalPreDeleteListener());
		
		registerListener(serviceRegistry, EventType.POST_INSERT, new InternalPostInsertListener());
		registerListener(serviceRegistry, EventType.POST_UPDATE, new InternalPostUpdateListener());
		registerListener(serviceRegistry, EventType.POST_DELETE, new InternalPostDeleteListener());
	}
	
	/**
	 * Nothing is registered when the registry or the event's group is absent. The duplicate test
	 * uses exact class equality, so a subclass of an internal listener would not count as a match.
	 */
	private static void registerListener(ServiceRegistry serviceRegistry, EventType eventType, Object listener) {
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		if (registry != null) {
			EventListenerGroup group = registry.getEventListenerGroup(eventType);
			if (group != null) {
				boolean found = false;
				Iterator<?> iter = DepreHelper.getListeners(group).iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					if (object.getClass().equals(listener.getClass())) {
						found = true;
						break;
					}
				}
				if (found) {
					return;
				}
				try {
					// Failures here are rethrown wrapped by `FrameworkUtil.exception`.
					registry.appendListeners(eventType, listener);
				} catch (Exception e) {
					throw FrameworkUtil.exception(e);
				}
			}
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object[] getEntityWithoutGenerator(QueryProducer session, Object entity, Object id, EntityPersister persister) throws Exception {
		CriteriaBuilder criteriaBuilder = ((EntityManager) session).getCriteriaBuilder();
		CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
		Root root = criteriaQuery.from(entity.getClass());				
		List<String> ignoredFields = new ArrayList<>();
		// Soft-delete and audit bookkeeping fields are added to the ignored list along with the id
		// fields.
		if (entity instanceof EntitySoftDelete) {
			ignoredFields.add("deletedOn");
		}
		if (entity instanceof EntityAudit) {
			ignoredFields.addAll(EntityAudit.Name.Field.list());
		}
		
		List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
		List<Predicate> predicates = new ArrayList<>();						
		StringBuilder key = new StringBuilder();
		if (compositeIds != null) {
			for (Field field : compositeIds) {
				ignoredFields.add(field.getName());
				// Composite id values are read directly from the entity's fields, not passed in
				// through `id`.
				predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));
				key.append(field.getName()).append(",");
			}
			// An empty composite id list is rejected the same way as a null single id.
			if (key.length() == 0) throw new SQLException("id is required");
			// Drops the trailing comma added by the loop.
			key.deleteCharAt(key.length() - 1);
		} else {
			if (id == null) throw new SQLException("id is required");
			ignoredFields.add(persister.getIdentifierPropertyName());
			key.append(persister.getIdentifierPropertyName());
			predicates.add(criteriaBuilder.equal(root.get(persister.getIdentifierPropertyName()), id));
		}
		criteriaQuery.select(root).where(predicates.toArray(new Predicate[] {}));
		Query query = ((Session) session).createQuery(criteriaQuery);
		// `uniqueResult` returns null for no row and throws when more than one row matches.
		Object dbEntity = query.uniqueResult();
		return new Object[] {dbEntity, ignoredFields, key};
	}

}
