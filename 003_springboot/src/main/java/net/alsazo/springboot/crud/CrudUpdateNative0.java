/*
 * Builds native SQL for id-based updates and deletes, and saves child "stack" rows linked to a
 * parent entity. sqlParametersByIds turns the request ids, an optional soft-delete guard and the
 * request's specific filters into a where clause with positional parameters. It packs that clause,
 * with precomputed select and delete statements, into SqlParameters, whose applyParameters binds
 * the values to a Hibernate query starting at startIndex. saveStacks copies relation values from
 * the parent into every stack row, and saveStack then either reloads, checks and merges an
 * existing row or inserts a new one.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.Condition.QueryParameters;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.entity.EntityNative.Select;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

final class CrudUpdateNative0 {
	
	private CrudUpdateNative0() {}
	
	static class SqlParameters {
				
		private final EntityInfo entityInfo;
		private final Select select;
		private final String selectQl;
		private final String deleteQl;
		private final String whereQl;
		private final List<Parameter> parameters;
		private final int startIndex;
		
		/**
		 * The column list is built by appending each field's select fragment in field order; the
		 * final character, left behind by the last appended fragment, is then removed, so the
		 * entity must have at least one field.
		 */
		protected SqlParameters(EntityInfo entityInfo, Integer replica, String whereQl, List<Parameter> parameters, int startIndex) {
			StringBuilder selectQl = new StringBuilder();
			Select selectObj = Select.of(entityInfo, 0, null);
			for (String field : selectObj.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fieldInfo = selectObj.getEntityInfo().getFieldInfo(field);
				EntityNative.appendSelect(fieldInfo, selectObj, selectQl, null, 0, false);	
			}
			this.selectQl = "select " + selectQl.deleteCharAt(selectQl.length() - 1).toString() +
							" from " + EntityNative.tableReplica(entityInfo, replica);
			this.deleteQl = "delete from " + EntityNative.tableReplica(entityInfo, replica);
			this.entityInfo = entityInfo;
			this.whereQl = whereQl;
			// A null list stays null, but applyParameters iterates it, so callers that bind
			// parameters must pass a list; sqlParametersByIds always does.
			this.parameters = parameters != null ? Collections.unmodifiableList(parameters) : null;
			this.startIndex = startIndex;
			this.select = selectObj;
		}
		
		protected String selectQl() {
			return selectQl;
		}
		
		protected String deleteQl() {
			return deleteQl;
		}
		
		protected String whereQl() {
			return whereQl;
		}
		
		protected Class<?> entityClass() {
			return entityInfo.getEntityClass();
		}
		
		protected Select getSelect() {
			return select;
		}
				
		/**
		 * The raw cast lets setParameter take the parameter's own type object regardless of the
		 * query's generic result type.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected void applyParameters(Query<?> query) {
			// Parameter i is bound at position startIndex + i, so with startIndex 1 and three
			// parameters the positions are 1, 2 and 3; this must match the numbering used when
			// whereQl was built.
			for (int i = 0; i < parameters.size(); i++) {
				Parameter parameter = parameters.get(i);
				((Query) query).setParameter(startIndex + i, parameter.getValue(), parameter.getType());
			}
		}
		
	}
	
	/**
	 * Returns null when the request has no stacks; a stack without values is skipped and does not
	 * appear in the returned list.
	 */
	static List<Stack> saveStacks(
		Session session,
		EntityInfo entityInfo, 
		CrudRequest crudRequest, 
		Object parent, 
		boolean isUpdate) throws Exception {
		
		List<Stack> items = crudRequest.getStacks();
		if (items == null || items.isEmpty()) {
			return null;
		}
		List<Stack> stacks = new ArrayList<>();
		for (Stack item : items) {
			if (item.getValues() == null || item.getValues().isEmpty()) {
				continue;
			}
			Stack stack = Stack.of(item.getEntityInfo())
					.setName(item.getName())
					.setReplica(item.getReplica())
					.setEntities(new ArrayList<>());
			// Relation values depend only on the parent, so they are resolved once per stack and
			// reused for each of its rows.
			MapStringObject mappedRefs = new MapStringObject();
			for (Relation relation : item.getRelations()) {
				FieldInfo sourceField = entityInfo.getFieldInfo(relation.getSource());
				Assert.notNull(sourceField, "Invalid stack relation, 1, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation));
				Object sourceValue = sourceField.getValue(parent);
				FieldInfo targetField = stack.getEntityInfo().getFieldInfo(relation.getTarget());
				Assert.notNull(targetField, "Invalid stack relation, 2, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation));
				// A plain target field receives the parent's source value directly, while an
				// entity-reference target must be typed as the parent's class and receives a new
				// parent-class instance carrying only the source field.
				if (!Converter.isEntity(targetField.getConverter())) {
					mappedRefs.put(relation.getTarget(), sourceValue);
				} else {
					Assert.isTrue(targetField.getType().equals(entityInfo.getEntityClass()), "Invalid stack relation, 3, stack: " + stack.getName() + ", relation: " + CrudHelper0.writeAsString(relation));
					Object targetValue = entityInfo.createEntity();
					sourceField.setValue(targetValue, sourceValue);
					mappedRefs.put(relation.getTarget(), targetValue);
				}
			}
			for (MapStringObject value : item.getValues()) {
				// The relation values are put after the row is copied, so they replace any
				// same-named keys sent by the client.
				MapStringObject newValue = new MapStringObject(value);
				newValue.putAll(mappedRefs);
				Object entity = saveStack(session, entityInfo, parent, stack, newValue, item.getRelations(), isUpdate);
				stack.getEntities().add(entity);
			}
			stacks.add(stack);
		}
		return stacks;		
	}
	
	/**
	 * On update, the mapped row is reloaded from the database by its identity, and a missing row
	 * fails the assertion; on insert, audit fields are set and the entity is saved as given.
	 */
	private static Object saveStack(
		Session session,
		EntityInfo entityInfo, 
		Object parent, 
		Stack stack, 
		MapStringObject value,
		List<Relation> relations,
		boolean isUpdate) throws Exception {
		
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		if (isUpdate) {
			entity = EntityNative.reload(session, stack.getEntityInfo(), stack.getReplica(), entity);
			Assert.notNull(entity, "Stack entity is not found, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value));
			// Id fields and relation targets are excluded from the merge, so a client cannot
			// re-key a row or move it to another parent.
			Set<String> skipFields = new HashSet<>(stack.getEntityInfo().getIdInfo().getFields());
			for (Relation relation : relations) {
				FieldInfo sourceField = entityInfo.getFieldInfo(relation.getSource());
				Object sourceValue = sourceField.getValue(parent);
				FieldInfo targetField = stack.getEntityInfo().getFieldInfo(relation.getTarget());
				Object targetValue = targetField.getValue(entity);
				if (Converter.isEntity(targetField.getConverter())) {
					Object idTarget = CrudHelper0.idFromEntity(entityInfo, targetValue);
					// Only a conflict between two non-null values fails; when either side is null
					// the check passes, and the field is skipped from the merge anyway.
					if ((sourceValue != null && idTarget != null) && !sourceValue.equals(idTarget)) {
						Assert.isTrue(false, "Invalid stack relation value, 1, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value));
					}
				} else if ((sourceValue != null && targetValue != null) && !sourceValue.equals(targetValue)) {
					Assert.isTrue(false, "Invalid stack relation value, 2, stack: " + stack.getName() + ", value: " + CrudHelper0.writeAsString(value));
				}
				skipFields.add(relation.getTarget());
			}
			// An update is issued only when merge returns true, so unchanged rows cause no write.
			if (stack.getEntityInfo().merge(value, entity, skipFields)) {
				entity = EntityNative.update(session, stack.getEntityInfo(), stack.getReplica(), entity);
			}
		} else {
			EntityHelper.setAudit(entity, false);
			entity = EntityNative.saveOrUpdate(session, stack.getEntityInfo(), stack.getReplica(), entity);
		}
		return entity;
	}
	
	/**
	 * Returns null when the ids yield no in-clause, so a request with no usable ids produces no
	 * statement.
	 */
	static SqlParameters sqlParametersByIds(CrudRequest crudRequest, int startIndex) throws Exception {
		EntityInfo entityInfo = crudRequest.getProperties().getEntityInfo();
		Integer replica = crudRequest.getReplica();
		
		List<Parameter> parameters = new ArrayList<>();
		String inIds = CrudSelectNative0.inIds(crudRequest.getIds(), entityInfo, "", parameters, startIndex);
		if (inIds.isEmpty()) {
			return null;
		}
		
		// Starting with "1=1" lets every later condition, including filter fragments, begin with
		// "and" or "or".
		String whereQl = "where 1=1 ";
		if (EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {
			whereQl += "and deleted_on is null ";
		}
		whereQl += "and " + inIds + " ";
		QueryParameters queryAndParameters = QueryParameters.of(whereQl, parameters.toArray());
		
		// The filters append to the query and to the same parameter list that already holds the id
		// parameters, so the copy below keeps the ids first and the filters after them in order.
		spesifics(crudRequest, queryAndParameters, startIndex);
		List<Parameter> allParameters = new ArrayList<>();
		for (Object parameter : queryAndParameters.getParameters()) {
			allParameters.add((Parameter) parameter);
		}
		return new SqlParameters(entityInfo, replica, queryAndParameters.getQuery(), allParameters, startIndex);
	}
	
	private static void spesifics(
		CrudRequest crudRequest,
		QueryParameters queryParameters,
		int startIndex) {
		
		if (crudRequest.getSpesifics() != null) {
			for (Filter filter : crudRequest.getSpesifics()) {
				filter(filter, crudRequest.getProperties().getEntityInfo(), queryParameters, startIndex);
			}
		}
	}
	
	/**
	 * Leaf filters append one condition with its parameters; group filters recurse, and every
	 * level joins with its logical operator, defaulting to "and".
	 */
	private static void filter(
		Filter filter, 
		EntityInfo entityInfo,
		QueryParameters queryAndParameters,
		int startIndex) {
		
		Logical logical = filter.getLogical();
		if (logical == null) {
			logical = Logical.AND;
		}
		String logic = " " + logical.name().toLowerCase();
		StringBuilder query = new StringBuilder(queryAndParameters.getQuery());
		// A group filter wraps its children in "(1=1 ...)" ("1=0" when the first child is an or)
		// after its operator. Each child reads and rewrites the shared query, so the builder is
		// synced before and after every recursive call.
		if ((filter.getFilters() != null) && !filter.getFilters().isEmpty()) {
			query.append(" ").append(logic).append(Logical.OR.equals(filter.getFilters().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				queryAndParameters.setQuery(query.toString());
				filter(child, entityInfo, queryAndParameters, startIndex);
				query = new StringBuilder(queryAndParameters.getQuery());
			}
			query.append(") ");
			queryAndParameters.setQuery(query.toString());
		} else {
			Assert.notNull(filter.getField(), "Filter field is required");
			FieldInfo fieldInfo = EntityHelper.getFieldInfo(entityInfo, filter.getField());
			Condition condition = filter.getCondition();
			List<Object> values = new ArrayList<>();
			// Convertible conditions parse each value from its string form through the field's
			// type, keeping null as null; other conditions pass the values through unchanged.
			if (condition.isConvert()) {
				for (Object svalue : filter.getValues()) {
					Object ovalue = EntityHelper.getFieldValue(entityInfo, filter.getField(), svalue != null ? "" + svalue : null);
					values.add(ovalue);
				}
			} else {
				for (Object svalue : filter.getValues()) {
					values.add(svalue);
				}
			}
			// The builder receives startIndex - 1 plus the number of parameters already collected
			// as the last used position; for example, with startIndex 1 and two parameters so far
			// it receives 2, so new placeholders continue after them.
			QueryParameters queryParams = condition
					.getBuilder()
					.build(true, logic, startIndex - 1 + queryAndParameters.getParameters().size(), fieldInfo.getColumn().getName(), values.toArray());
			query.append(queryParams.getQuery());
			// Each value is wrapped with the field's Hibernate type and appended to the shared
			// list, keeping placeholder numbers aligned with the binding order in applyParameters.
			for (Object value : queryParams.getParameters()) {
				queryAndParameters.getParameters().add(
						Parameter.of(fieldInfo.getHibernateType(), value)
				);
			}
			queryAndParameters.setQuery(query.toString());
		}
	}
	
}
