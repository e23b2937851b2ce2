/*
 * Builds HQL where clauses with positional parameters for id-based lookups, and writes child stack
 * entities linked to a parent. hqlParametersByIds joins an id in-clause, a soft-delete filter and
 * any nested request filters into an HqlParameters, whose query strings and parameter list must be
 * used with the same start index. saveStacks copies relation values from the parent into each
 * stack row, then saveStack inserts the row or loads and merges it in the caller's session.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

final class CrudUpdateEntity0 {

	private CrudUpdateEntity0() {}

	

	@SuppressWarnings("unchecked")
	static List<Stack> saveStacks(Session session, EntityInfo entityInfo, CrudRequest crudRequest, Object parent, boolean isUpdate) throws Exception {
		// Returns null when the request has no stacks; a stack whose value list is empty is left
		// out of the returned list.
		List<Stack> items = crudRequest.getStacks();
		if (items == null || items.isEmpty()) {
			return null;
		}
		List<Stack> stacks = new ArrayList<>();
		for (Stack item : items) {
			if (item.getValues() != null && !item.getValues().isEmpty()) {
				Stack stack = Stack.of(item.getEntityInfo())
				.setName(item.getName())
				.setReplica(item.getReplica())
				.setEntities(new ArrayList<>());
				// Relation values are worked out once per stack from the parent and then applied
				// to every row of that stack.
				MapStringObject mref	= new MapStringObject();
				for (Relation relation : item.getRelations()) {
					FieldInfo fiSource	= entityInfo.getFieldInfo(relation.getSource());
					Assert.notNull(fiSource, "Invalid stack relation, 1, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation));
					Object viSource		= fiSource.getValue(parent);
					FieldInfo fiTarget	= stack.getEntityInfo().getFieldInfo(relation.getTarget());
					Assert.notNull(fiTarget, "Invalid stack relation, 2, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation));
					// For an entity-typed target, a new parent-type instance is made with only the
					// source field copied; e.g. source "id" and target "order" put a parent
					// instance holding just the parent's id under "order".
					if (Converter.isEntity(fiTarget.getConverter())) {
						Assert.isTrue(
							fiTarget.getType().equals(entityInfo.getEntityClass()), 
							"Invalid stack relation, 3, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation)
						);
						Object viTarget	= entityInfo.createEntity();
						fiSource.setValue(viTarget, viSource);
						mref.put(relation.getTarget(), viTarget);
					} else {
						mref.put(relation.getTarget(), viSource);
					}
				}
				for (MapStringObject value : item.getValues()) {
					MapStringObject newValue	= new MapStringObject(value);
					// Relation values are put after the request values, so they override whatever
					// the request sent for those target fields.
					newValue.putAll(mref);
					Object entity				= saveStack(session, entityInfo, parent, stack, newValue, item.getRelations(), isUpdate);
					stack.getEntities().add(entity);
				}
				stacks.add(stack);
			}
		}
		return stacks;
	}
	
	@SuppressWarnings("unchecked")
	private static Object saveStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, MapStringObject value, List<Relation> relations, boolean isUpdate) throws Exception {
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		if (isUpdate) {
			// In update mode each row must already hold its id, read from the entity mapped from
			// the value.
			Object idValue	= CrudHelper0.idFromEntity(stack.getEntityInfo(), entity);
			Assert.notNull(idValue, "Stack id is required, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value));
			IdInfo idInfo	= stack.getEntityInfo().getIdInfo();
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				// A composite key is looked up with one equality per id field, bound as ?1, ?2 and
				// so on in the order of the id fields.
				String hql		= "from " + stack.getEntityInfo().getEntityClass().getSimpleName() + " where 1=1 ";
				int i			= 1;
				for (String field : idInfo.getFields()) {
					hql		+= "and " + field + "=?" + i;
					i++;
				}
				Query<?> query	= session.createQuery(hql, Object.class);
				i				= 1;
				for (String field : idInfo.getFields()) {
					query.setParameter(i, stack.getEntityInfo().getFieldInfo(field).getValue(idValue));
					i++;
				}
				entity			= query.uniqueResult();
			} else {
				entity			= session.get(stack.getEntityInfo().getEntityClass(), (Serializable)idValue);
			}
			if (entity == null) {
				// A missing row raises an exception inside the caller's transaction instead of
				// being inserted.
				throw new Exception("Stack entity is not found, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value));
			}
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, stack.getEntityInfo().getEntityClass());
			// Id fields and relation targets are kept out of the merge, so neither the key nor the
			// parent link can be overwritten by the request.
			Set<String> skipFields	= new HashSet<>(stack.getEntityInfo().getIdInfo().getFields());
			for (Relation relation : relations) {
				FieldInfo fiSource	= entityInfo.getFieldInfo(relation.getSource());
				Object viSource		= fiSource.getValue(parent);
				FieldInfo fiTarget	= stack.getEntityInfo().getFieldInfo(relation.getTarget());
				Object viTarget		= fiTarget.getValue(entity);
				if (Converter.isEntity(fiTarget.getConverter())) {
					// The id of the currently linked entity is read with the parent's entity info
					// and compared with the parent's source value; a null on either side passes
					// the check.
					Object idTarget	= CrudHelper0.idFromEntity(entityInfo, viTarget);
					if (viSource != null && idTarget != null && !viSource.equals(idTarget)) {
						Assert.isTrue(
							false, 
							"Invalid stack relation value, 1, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value)
						);
					}
				} else {
					if (viSource != null && viTarget != null && !viSource.equals(viTarget)) {
						Assert.isTrue(
							false,
							"Invalid stack relation value, 2, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value)
						);
					}
				}
				skipFields.add(relation.getTarget());
			}
			stack.getEntityInfo().merge(value, entity, skipFields);
			DepreHelper.update(session, entity);
		} else {
			// In insert mode audit fields are set with the false flag, as in
			// CrudUpdateEntity.create, before saveOrUpdate.
			EntityHelper.setAudit(entity, false);
			DepreHelper.saveOrUpdate(session, entity);
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, stack.getEntityInfo().getEntityClass());
		}
		return entity;
	}
	
	static HqlParameters hqlParametersByIds(CrudRequest crudRequest, int startIndex) {
		EntityInfo entityInfo = crudRequest.getProperties().getEntityInfo();
		List<Object> parameters = new ArrayList<>();
		// inIds appends the id values to parameters, numbering them from startIndex; an empty
		// string means the ids could not be expressed, and null is returned.
		String inIds = CrudSelectEntity0.inIds(crudRequest.getIds(), entityInfo, "", parameters, startIndex);
		if (inIds.isEmpty()) {
			return null;
		} 
		String whereQl = "where 1=1 ";
		// Soft-deletable types exclude rows already marked deleted, so every lookup, update and
		// delete built here ignores them.
		if (EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {	
			whereQl += "and deletedOn is null ";
		}
		whereQl += "and " + inIds + " ";
		Condition.QueryParameters queryAndParameters = Condition.QueryParameters.of(whereQl, parameters);
		// Request filters are appended after the ids, so their placeholders continue the numbering
		// the ids began.
		spesifics(crudRequest, queryAndParameters, startIndex);
		return new HqlParameters(entityInfo, queryAndParameters.getQuery(), queryAndParameters.getParameters(), startIndex);
	}
	
	private static void spesifics(CrudRequest crudRequest, Condition.QueryParameters queryParameters, int startIndex) {
		if (crudRequest.getSpesifics() != null) {
			for (Filter filter : crudRequest.getSpesifics()) {
				filter(filter, crudRequest.getProperties().getEntityInfo(), queryParameters, startIndex);
			}
		}
	}
	
	private static void filter(Filter filter, EntityInfo entityInfo, Condition.QueryParameters queryParameters, int startIndex) {
		Logical logical = filter.getLogical();
		if (logical == null) {
			logical = Logical.AND;
		}
		String logic = " " + logical.name().toLowerCase();
		StringBuilder query = new StringBuilder(queryParameters.getQuery());
		if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
			query.append(" ")
			.append(logic)
			.append(Logical.OR.equals(filter.getFilters().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				// The recursive call replaces the shared query, so the builder is written back
				// before each child and re-read after it.
				queryParameters.setQuery(query.toString());
				filter(child, entityInfo, queryParameters, startIndex);
				query	= new StringBuilder(queryParameters.getQuery());
			}
			query.append(") ");
			queryParameters.setQuery(query.toString());
			return;
		}
		String field = filter.getField();
		Assert.notNull(field, "Filter field is required");
		// The path is checked before it is put into the HQL text, so only identifier segments
		// reach the query.
		Assert.isTrue(isFieldPath(entityInfo, field), "Invalid filter field: " + field);
		Condition condition	= filter.getCondition();
		Assert.notNull(condition, "Filter condition is required");
		List<Object> lvals	= new ArrayList<>();
		if (condition.isConvert()) {
			for (Object svalue : filter.getValues()) {
				// Values are converted from their string form to the field's type; a null value
				// stays null.
				Object ovalue = EntityHelper.getFieldValue(entityInfo, field, svalue != null ? "" + svalue : null);
				lvals.add(ovalue);
			}
		} else {
			for (Object svalue : filter.getValues()) {
				lvals.add(svalue);
			}
		}
		// The offset is the last placeholder index used so far; with startIndex 2 and three
		// parameters already bound it is 4, since ?2 to ?4 are taken.
		Condition.QueryParameters qap	= condition.getBuilder().build(false, logic, startIndex - 1 + queryParameters.getParameters().size(), field, lvals.toArray());
		query.append(qap.getQuery());
		queryParameters.getParameters().addAll(qap.getParameters());
		queryParameters.setQuery(query.toString());
	}
	
	private static boolean isFieldPath(EntityInfo entityInfo, String field) {
		// The -1 limit keeps trailing empty segments, so "name." fails the empty-segment check
		// below.
		String[] names = field.split("\\.", -1);
		// Only the first segment is checked against the entity's fields; later segments are only
		// checked to be Java identifiers.
		if (entityInfo.getFieldInfo(names[0]) == null) {
			return false;
		}
		for (String name : names) {
			if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
				return false;
			}
			for (int i = 1; i < name.length(); i++) {
				if (!Character.isJavaIdentifierPart(name.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Carries a where clause together with its parameters and the start index they were numbered
	 * from; applyParameters must bind with that same index.
	 */
	static class HqlParameters {
		
		private final EntityInfo entityInfo;
		private final String whereQl;
		private final List<Object> parameters;
		private final int startIndex;
		
		protected HqlParameters(EntityInfo entityInfo, String whereQl, List<Object> parameters, int startIndex) {
			this.entityInfo	= entityInfo;
			this.whereQl	= whereQl;
			// The list is wrapped read-only, so later changes through this object cannot shift the
			// placeholder numbering.
			this.parameters	= parameters != null ? Collections.unmodifiableList(parameters) : null;
			this.startIndex	= startIndex;
		}
		
		protected String selectQl() {
			return "from " + entityClass().getSimpleName() + " " + whereQl;
		}
		
		protected String deleteQl() {
			return "delete from " + entityClass().getSimpleName() + " " + whereQl;
		}
		
		protected String whereQl() {
			return whereQl;
		}

		protected Class<?> entityClass() {
			return entityInfo.getEntityClass();
		}
		
		protected void applyParameters(Query<?> query) {
			for (int i = 0; i < parameters.size(); i++) {
				// Parameter i is bound to position startIndex + i; with startIndex 2 the first
				// value goes to ?2.
				query.setParameter(startIndex + i, parameters.get(i));
			}
		}
		
	}
	
}
