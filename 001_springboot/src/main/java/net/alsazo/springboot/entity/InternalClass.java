/*
 * Holds package-private building blocks for the entity layer: parameter holders filled while
 * reading entity fields, accessor interfaces, join descriptors, and two per-session registries
 * kept in the current RequestContext. Stage stores insert, delete and skip flags for each
 * Hibernate session, so the pre and post listeners can pass decisions to one another. It also
 * sends entity callbacks to the listeners that EntityIntegrator returns for a session factory.
 * PostListener queues post events per session and replays them once when apply is called, which
 * also removes that session's queue.
 */
package net.alsazo.springboot.entity;

import static net.alsazo.springboot.entity.EntityIntegrator.getEntityPostListeners;
import static net.alsazo.springboot.entity.EntityIntegrator.getEntityPreListeners;
import static net.alsazo.springboot.helper.ObjectHelper.callIf;
import static net.alsazo.springboot.helper.ObjectHelper.callOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.runIf;
import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;

import jakarta.persistence.EnumType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;
import org.hibernate.mapping.Column;

final class InternalClass {
	
	private InternalClass() {}
	
	/**
	 * Collects per-entity metadata keyed by field name. The LinkedHashMaps keep entries in the
	 * order they were added, so later iteration follows that order.
	 */
	static class EntityParams {
		Map<String, FieldInfo> 	collectionGenericTypes 		= new LinkedHashMap<>();
		Map<String, FieldInfo> 	columnInfos					= new LinkedHashMap<>();
		Map<String, FieldInfo>	eagerObjectFields			= new LinkedHashMap<>();
		EntityInfo				embeddedEntityInfo			= null;
		Map<String, FieldInfo>	fieldInfos					= new LinkedHashMap<>();
		Map<String, FieldInfo>	fieldTransients 			= new LinkedHashMap<>();
		StringSet				idFields					= new StringSet();
		Map<String, FieldInfo>	lazyCollectionFields		= new LinkedHashMap<>();
		Map<String, FieldInfo>	lazyObjectFields			= new LinkedHashMap<>();
		StringSet				mergeIgnoredFields 			= new StringSet();
		StringSet				uniqueFields 				= new StringSet();
		
		/**
		 * Builds a read-only counterpart for sharing. Collections.unmodifiableMap returns views,
		 * so later writes to the source collector's maps still show through. embeddedEntityInfo is
		 * the same reference and is not copied.
		 */
		static EntityParams unmodifiableCollector(EntityParams collector) {
			EntityParams ncol = new EntityParams();
			ncol.collectionGenericTypes 			= Collections.unmodifiableMap(collector.collectionGenericTypes);
			ncol.columnInfos						= Collections.unmodifiableMap(collector.columnInfos);
			ncol.eagerObjectFields					= Collections.unmodifiableMap(collector.eagerObjectFields);
			ncol.embeddedEntityInfo					= collector.embeddedEntityInfo;
			ncol.fieldInfos 						= Collections.unmodifiableMap(collector.fieldInfos);
			ncol.fieldTransients					= Collections.unmodifiableMap(collector.fieldTransients);			
			ncol.idFields							= StringSet.unmodifiable(collector.idFields);
			ncol.lazyCollectionFields				= Collections.unmodifiableMap(collector.lazyCollectionFields);
			ncol.lazyObjectFields					= Collections.unmodifiableMap(collector.lazyObjectFields);
			ncol.mergeIgnoredFields 				= StringSet.unmodifiable(collector.mergeIgnoredFields);
			ncol.uniqueFields 						= StringSet.unmodifiable(collector.uniqueFields);
			return ncol;
		}
	}
	
	/**
	 * Per-field settings gathered while reading one field. The boxed nullable, length, scale and
	 * precision fields stay null until assigned, while the primitive flags start as false.
	 */
	static class FieldParams {
		Field 			field;
		Column 			column;
		boolean 		lazyObject			= false;
		boolean			lazyCollection 		= false;
		Class<?> 		collectionGenericType;
		boolean			eagerObject			= false;
		Boolean 		nullable;
		Long 			length;
		Integer 		scale;
		Integer 		precision;
		boolean			embedded			= false;
		Setter			setter;
		Getter			getter;
		String			format;
		EnumType		enumType;
		boolean			isLob				= false;
	}
	
	/**
	 * Writes a value into a target object and can throw any checked exception. method() returns
	 * the Method that backs the write.
	 */
	interface Setter {
		
		void set(Object target, Object value) throws Exception;
		
		Method method();
		
	}

	/**
	 * Reads a value from a target object and can throw any checked exception. method() returns the
	 * Method that backs the read.
	 */
	interface Getter {
		
		Object get(Object target) throws Exception;
		
		Method method();
		
	}
	
	/**
	 * Describes a join from a source entity to a target entity as a list of field groups.
	 */
	static class JoinObject {
		EntityInfo 			sourceObject;	
		EntityInfo			targetObject;
		List<JoinField> 	joinFields			= new ArrayList<>();
	}
	
	/**
	 * Holds the source-side and target-side fields of one join entry.
	 */
	static class JoinField {
		List<FieldInfo>		sourceFields 		= new ArrayList<>();
		List<FieldInfo>		targetFields		= new ArrayList<>();
	}
	
	/**
	 * Stage.
	 * Entity операция.
	 */
	static final class Stage {
		
		/**
		 * Boxed flags stay null until a setter marks them TRUE. The is-methods compare with
		 * Boolean.TRUE, so null reads as false. No method sets a flag back to false; only destroy
		 * drops the whole Stage.
		 */
		private Boolean	skip;
		private Boolean	insert;
		private Boolean	delete;
		
		private Stage() {}
		
		/**
		 * Set skip operasi sesi.
		 * @param session session
		 */
		static void setSkip(SharedSessionContract session) {
			Stage stage = get(session);
			stage.skip = Boolean.TRUE;
		}
		
		/**
		 * Apakah sesi terlewati tanpa operasi.
		 * @param session session
		 * @return apakah sesi terlewati tanpa operasi
		 */
		static boolean isSkip(SharedSessionContract session) {
			Stage stage = get(session);
			return Boolean.TRUE.equals(stage.skip);
		} 
		
		/**
		 * Set merge sesi adalah insert.
		 * @param session session
		 */
		static void setInsert(SharedSessionContract session) {
			Stage stage = get(session);
			stage.insert = Boolean.TRUE;
		}
		
		/**
		 * Apakah merge sesi adalah insert.
		 * @param session session
		 * @return Apakah merge sesi adalah insert
		 */
		static boolean isInsert(SharedSessionContract session) {
			Stage stage = get(session);
			return Boolean.TRUE.equals(stage.insert);
		} 
		
		/**
		 * Set merge sesi adalah delete.
		 * @param session session
		 */
		static void setDelete(SharedSessionContract session) {
			Stage stage = get(session);
			stage.delete = Boolean.TRUE;
		}
		
		/**
		 * Apakah merge sesi adalah delete.
		 * @param session session
		 * @return Apakah merge sesi adalah delete
		 */
		static boolean isDelete(SharedSessionContract session) {
			Stage stage = get(session);
			return Boolean.TRUE.equals(stage.delete);
		}
		
		/**
		 * Destroy sebuah stage
		 * @param session session
		 */
		static void destroy(SharedSessionContract session) {
			// After removal, the next get for this session creates a fresh Stage with all flags
			// cleared.
			del(session);
		}
		
		/**
		 * Looks up the session's Stage in a HashMap held as a request-context attribute under this
		 * class name, and stores the map and the entry back. A null session gets a new Stage that
		 * is never stored, so setters have no lasting effect on it and every is-check returns
		 * false.
		 */
		private static Stage get(SharedSessionContract session) {
			return callOrElse(
				session == null,
				Stage::new, () -> {
					RequestContext context = RequestContext.currentContext();
					@SuppressWarnings("unchecked")
					Map<SharedSessionContract, Stage> stages = (Map<SharedSessionContract, Stage>)useOrDefault(
						(HashMap<?, ?>)context.getAttribute(Stage.class.getName()), 
						HashMap::new
					);
					// Storing the map back attaches a newly created map to the context; for an
					// existing map it re-puts the same object.
					context.setAttribute(Stage.class.getName(), stages);
					Stage stage = useOrDefault(stages.get(session), Stage::new);
					stages.put(session, stage);
					return stage;
				}
			);
		}
		
		@SuppressWarnings("unchecked")
		private static void del(SharedSessionContract session) {
			Map<SharedSessionContract, Stage> stages = (Map<SharedSessionContract, Stage>)RequestContext.currentContext().getAttribute(Stage.class.getName());
			// When no map was ever created in this request there is nothing to remove, so destroy
			// does nothing.
			runIf(stages != null, () -> stages.remove(session));
		}
		
		/**
		 * Calls every pre listener for every entity, with listeners in the outer loop: listeners A
		 * and B with entities x and y run A(x), A(y), B(x), B(y). Nothing runs when the factory
		 * has no listeners or entities is null. The five other on-methods follow the same pattern
		 * with their own callback.
		 */
		static void onPreInsert(SessionFactory sessionFactory, Object... entities) {
			Collection<EntityPreListener> listeners = getEntityPreListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPreListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPreInsert(entity);
					}
				}
				return null;
			});
		}
		
		static void onPostInsert(SessionFactory sessionFactory, Object... entities) {
			// Post listeners come from getEntityPostListeners, a separate collection from the pre
			// listeners used above.
			Collection<EntityPostListener> listeners = getEntityPostListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPostListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPostInsert(entity);
					}
				}
				return null;
			});
		} 
		
		static void onPreUpdate(SessionFactory sessionFactory, Object... entities) {
			Collection<EntityPreListener> listeners = getEntityPreListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPreListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPreUpdate(entity);
					}
				}
				return null;
			});
		}
		
		static void onPostUpdate(SessionFactory sessionFactory, Object... entities) {
			Collection<EntityPostListener> listeners = getEntityPostListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPostListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPostUpdate(entity);
					}
				}
				return null;
			});
		}
		
		static void onPreDelete(SessionFactory sessionFactory, Object... entities) {
			Collection<EntityPreListener> listeners = getEntityPreListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPreListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPreDelete(entity);
					}
				}
				return null;
			});
		}
		
		static void onPostDelete(SessionFactory sessionFactory, Object... entities) {
			Collection<EntityPostListener> listeners = getEntityPostListeners(sessionFactory);
			callIf(listeners != null && entities != null, () -> {
				for (EntityPostListener listener: listeners) {
					for (Object entity: entities) {
						listener.onPostDelete(entity);
					}
				}
				return null;
			});
		}
		
	}
	
	/**
	 * PostListenerObject.
	 * 
	 */
	private static final class PostObject {
		/**
		 * action holds one of the Action codes. PostObject does not override equals or hashCode,
		 * so a LinkedHashSet of them keeps every queued entry, even the same entity queued twice
		 * with the same action.
		 */
		private final int 		action;
		private final Object	entity;	
		private PostObject(int action, Object entity) {
			this.action = action;
			this.entity = entity;
		}
	}
	
	/**
	 * Action.
	 */
	static final class Action {
		/**
		 * These codes are stored in PostObject by queue and switched on in execute.
		 */
		private Action() {}
		static final int INSERT = 1;
		static final int UPDATE = 2;
		static final int DELETE = 3;
	}
	
	/**
	 * PostListener.
	 * Antrian event post-listener per sesi ({@link EntityPostListener}),
	 * event di dalam antrian dipanggil sekali oleh method apply().
	 */
	static final class PostListener {
		private PostListener() {}
		
		/**
		 * The session-to-queue map is stored in the request context under this fully qualified
		 * class name.
		 */
		private static final String ATTR_NAME = PostListener.class.getName();
		
		/**
		 * Queue.
		 * Memasukkan object ke dalam antrian, dan akan diproses jika dipanggil apply().
		 * @param session session
		 * @param action action (INSERT, UPDATE, atau DELETE)
		 * @param entities entitas
		 */
		@SuppressWarnings("unchecked")
		static void queue(SharedSessionContract session, int action, Object... entities) {
			// A null session or null entities queues nothing. A LinkedHashMap of LinkedHashSets
			// keeps sessions and events in the order they were first queued, which is the order
			// apply replays them.
			callIf(session != null && entities != null, () -> {
				RequestContext context = RequestContext.currentContext();
				Map<SharedSessionContract, Set<PostObject>> sessions = (Map<SharedSessionContract, Set<PostObject>>)useOrDefault(
					(LinkedHashMap<?, ?>)context.getAttribute(ATTR_NAME),
					LinkedHashMap::new
				);
				context.setAttribute(ATTR_NAME, sessions);
				Set<PostObject> posts = useOrDefault(sessions.get(session), LinkedHashSet::new);
				sessions.put(session, posts);
				for (Object entity: entities) {
					posts.add(new PostObject(action, entity));
				}
				return null;
			});
		}
		
		/**
		 * Dispatches each queued event, in queue order, to all listeners according to its action.
		 * An action other than INSERT, UPDATE or DELETE reaches default and is skipped.
		 */
		private static void execute(Collection<EntityPostListener> listeners, Set<PostObject> posts) {
			for (PostObject post : posts) {
				switch (post.action) {
					case Action.INSERT:
						for (EntityPostListener listener: listeners) {
							listener.onPostInsert(post.entity);
						}
						break;
						
					case Action.UPDATE:
						for (EntityPostListener listener: listeners) {
							listener.onPostUpdate(post.entity);
						}
						break;
						
					case Action.DELETE:
						for (EntityPostListener listener: listeners) {
							listener.onPostDelete(post.entity);
						}
						break;
						
					default:
				}
			}	
		}
		
		/**
		 * Terapkan post-listener yang belum dieksekusi.
		 * @param session session
		 * @param factory session-factory
		 */
		static void apply(SharedSessionContract session, SessionFactory factory) {
			callIf(session != null && factory != null, () -> {
					RequestContext context = RequestContext.currentContext();
					@SuppressWarnings("unchecked")
					Map<SharedSessionContract, Set<PostObject>> sessions = (Map<SharedSessionContract, Set<PostObject>>)context.getAttribute(ATTR_NAME);
					callIf(sessions != null, () -> {
						// Removing the set before running listeners stops a second apply from
						// replaying the same events. If a listener queues more events for this
						// session during execute, they go into a new set.
						Set<PostObject> posts = sessions.remove(session);
						callIf(posts != null && !posts.isEmpty(), () -> {
							Collection<EntityPostListener> listeners = EntityIntegrator.getEntityPostListeners(factory);
							callIf(listeners != null, () -> {
								execute(listeners, posts);
								return null;
							});
							// The set is cleared even when no post listeners are registered, so
							// that session's queued events are dropped.
							posts.clear();
							return null;	
						});
						return null;
					});
					return null;
			});
		}
	}
	
}
