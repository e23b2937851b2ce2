/*
 * Builds query-language fragments that limit an entity's id to a given collection of ids, and adds
 * the bound values to a shared parameter list. `of` picks a creator from the database type, keyed
 * by the entity's id type, and returns the fragment function it builds. Each placeholder is
 * numbered "?n", where n is the parameter list size at that moment plus startIndex. The list
 * passed in must therefore be the one holding every earlier parameter of the same statement.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.helper.ErrorHelper;

/*
 * Helper for creating IN_IDS QL statement for Entity
 *
 */
final class EntityInIdsQuery {
	
	/**
	 * Each term is followed by these separators, and the last one is cut off after the loop.
	 */
	private static final String QL_AND = " and ";
	private static final String QL_OR 	= " or ";	
	
	private EntityInIdsQuery() {
	}
	
	static InIdsQuery of(final EntityInfo entityInfo) {
		final DatabaseType databaseType = entityInfo.getTrxManagerInfo().getIntegrator().getDatabaseType();
		// The creator is built once per call, so the id field list is read at that time and kept
		// by the returned function.
		return databaseType.getInIdsQueryCreators().getEntityInIdsQueryCreator(entityInfo.getIdInfo().getIdType()).createInIdsQuery(entityInfo);
	}

	
	// none
	static DatabaseType.InIdsQueryCreator none = (final EntityInfo entityInfo) -> 
		(ids, alias, parameters, startIndex) ->
			""
	;
	
	// standard
	static DatabaseType.InIdsQueryCreator standard = (final EntityInfo entityInfo) -> {
		final IdInfo idInfo = entityInfo.getIdInfo();
		// Only the first id field is used, so this form fits single-column ids.
		final String idField = idInfo.getFields().iterator().next();
		return 
			(
				ids, 
				alias, 
				parameters, 
				startIndex
			) -> {
				String ql = "";
				ql += EntityHelper.aliasField(alias, idField) + " in (?";
				// The whole id collection is bound as one parameter. With 2 parameters already
				// present and startIndex 1, the fragment reads "<aliased id> in (?3)".
				ql += (parameters.size() + startIndex.intValue()) + ")";
				parameters.add(ids);
				return ql;
			};
	};

	// embedded
	static DatabaseType.InIdsQueryCreator embedded = standard;
	
	// composite
	static class Composite {
		
		private Composite() {
		}
		
		static DatabaseType.InIdsQueryCreator inline = (final EntityInfo entityInfo) -> {
			final IdInfo idInfo = entityInfo.getIdInfo();
			return 
				(
					ids, 
					alias, 
					parameters, 
					startIndex
				) -> {
					try {
						StringBuilder ql = new StringBuilder().append("(");
						// For two ids over fields f1 and f2, with an empty list and startIndex 1,
						// this yields "(f1=?1 and f2=?2 or f1=?3 and f2=?4)" with aliased names.
						// Each value is added right after its placeholder, so the numbers stay in
						// step.
						for (Object id : ids) {
							for (String name : idInfo.getFields()) {
								ql.append(EntityHelper.aliasField(alias, name)).append("=?").append(parameters.size() + startIndex.intValue())
									.append(QL_AND)
								;
								parameters.add(entityInfo.getFieldInfo(name).getValue(id));
							}
							ql.delete(ql.length() - QL_AND.length(), ql.length()).append(QL_OR);
						}
						// With no ids, this trim runs past the opening bracket, and the resulting
						// exception is rethrown through ErrorHelper.
						ql.delete(ql.length() - QL_OR.length(), ql.length()).append(")");
						return ql.toString();
					}
					catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
		};
		
		/**
		 * Row-value form of the same filter: "((f1,f2) in ((?1,?2),(?3,?4)))" for two ids,
		 * numbered as in the inline form.
		 */
		static DatabaseType.InIdsQueryCreator bracket = (final EntityInfo entityInfo) -> {
			final IdInfo idInfo = entityInfo.getIdInfo();
			return 
				(
					ids, 
					alias, 
					parameters, 
					startIndex
				) -> {
					try {
						StringBuilder fieldQl = new StringBuilder().append("(");
						for (String name : idInfo.getFields()) {
							fieldQl.append(EntityHelper.aliasField(alias, name)).append(",");	
						}
						// Drops the trailing comma before the bracket closes, and the same is done
						// for each value group below.
						fieldQl.deleteCharAt(fieldQl.length() - 1).append(")");
						StringBuilder valueQl = new StringBuilder().append("(");
						for (Object id : ids) {
							StringBuilder paramQl = new StringBuilder().append("(");
							for (String name : idInfo.getFields()) {
								paramQl.append("?").append(parameters.size() + startIndex.intValue()).append(",");
								parameters.add(entityInfo.getFieldInfo(name).getValue(id));	
							}
							paramQl.deleteCharAt(paramQl.length() - 1).append(")");
							valueQl.append(paramQl.toString()).append(",");
						}
						valueQl.deleteCharAt(valueQl.length() - 1).append(")");
						return "(" + fieldQl.toString() + " in " + valueQl.toString() + ")";
					}
					catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
		};
		
	}

}
