/*
 * Builds the native SQL condition that matches rows whose id is in a given collection of ids,
 * binding one numbered positional parameter per id value. of() asks the entity's database type for
 * the creator that matches the entity's id type. The creators here handle no id, a single standard
 * column, and embedded or composite ids in two shapes. The "inline" shape is a chain of per-id
 * "col=?n and ..." groups joined by " or ". The "bracket" shape is a row-value "(cols) in
 * ((?n,...),...)". Each creator runs against an EntityInfo to capture field metadata and returns
 * an InIdsQuery that is called per id collection. Every placeholder is numbered parameters.size()
 * + startIndex at the moment it is added, so numbering continues from whatever the list already
 * holds, offset by startIndex.
 */
package net.alsazo.springboot.entity;

import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.helper.ErrorHelper;

final class NativeInIdsQuery {
	
	/**
	 * These joiners carry surrounding spaces, and their lengths are used to cut the trailing
	 * joiner after each loop.
	 */
	private static final String QL_AND = " and ";
	private static final String QL_OR = " or ";
	
	private NativeInIdsQuery() {}
	
	static InIdsQuery of(EntityInfo entityInfo) {
		DatabaseType databaseType = entityInfo.getTrxManagerInfo().getIntegrator().getDatabaseType();
		return databaseType.getInIdsQueryCreators().getNativeInIdsQueryCreator(entityInfo.getIdInfo().getIdType()).createInIdsQuery(entityInfo);
	}
	
	/**
	 * An entity without an id yields an empty condition and binds nothing.
	 */
	static DatabaseType.InIdsQueryCreator none = entityInfo -> (ids, alias, parameters, startIndex) -> "";
	
	static DatabaseType.InIdsQueryCreator standard = entityInfo -> {
		IdInfo idInfo = entityInfo.getIdInfo();
		FieldInfo idField = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
		return (ids, alias, parameters, startIndex) -> {
			StringBuilder query = new StringBuilder()
					.append("(").append(EntityNative.aliasColumn(alias, idField.getColumn().getName()))
					.append(" in (");
			for (Object id: ids) {
				// Example: with startIndex 1, an empty parameter list and ids [5, 7], the result
				// is "(C in (?1,?2))" with parameters [5, 7], where C is the aliased id column.
				query.append("?").append(parameters.size() + startIndex).append(",");
				parameters.add(Parameter.of(idField.getHibernateType(), id));
    		}
        	// This drops the comma left after the last placeholder before closing both brackets.
        	return query.deleteCharAt(query.length() - 1).append("))").toString();
		};
	};
	
	static class Embedded {
		private Embedded() {}
		
		/**
		 * Inline form for embedded ids: each id becomes an and-group, and the groups are joined
		 * with or. Because SQL binds and tighter than or, no per-id brackets are needed.
		 */
		static DatabaseType.InIdsQueryCreator inline = entityInfo -> {
			InIdsQuery inIdsQuery =  null;
			IdInfo idInfo = entityInfo.getIdInfo();
			FieldInfo idField = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			// Whether to use attribute overrides is decided once per creator call, so the returned
			// InIdsQuery never re-checks it.
			if (idField.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = idField.getAttributeOverrides();
				inIdsQuery = (ids, alias, parameters, startIndex) -> {
					try {
						StringBuilder query = new StringBuilder().append("(");
						for (Object id: ids) {							
							for (String column: attributeOverrides.getColums()) {
								FieldInfo attrFieldInfo = attributeOverrides.getFieldInfo(column);
								query
								.append(EntityNative.aliasColumn(alias, column)).append("=?").append(parameters.size() + startIndex)
								.append(QL_AND);
								// Each value is read from the id object itself through the
								// override's FieldInfo.
								parameters.add(Parameter.of(attrFieldInfo.getHibernateType(), attrFieldInfo.getValue(id)));
							}
							// Replaces the trailing " and " with " or " so that the next id's
							// group can follow.
							query.delete(query.length() - QL_AND.length(), query.length()).append(QL_OR);
						}
						// Example: with two ids, override columns A and B, and startIndex 1, the
						// result is "(A=?1 and B=?2 or A=?3 and B=?4)".
						return query.delete(query.length() - QL_OR.length(), query.length()).append(")").toString();
	        		} catch (Exception e) {
	        			throw ErrorHelper.exception(e);
	        		}
				};
			} else {
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				inIdsQuery = (ids, alias, parameters, startIndex) -> {
					try {
						StringBuilder query = new StringBuilder().append("(");
						for (Object id: ids) {
							for (String name: embeddedInfo.getFieldInfoNames()) {
								FieldInfo feInfo = embeddedInfo.getFieldInfo(name);
								query
								.append(EntityNative.aliasColumn(alias, feInfo.getColumn().getName())).append("=?").append(parameters.size() + startIndex)
								.append(QL_AND);
		        				// Values come from the id object through the embedded class's
		        				// FieldInfos, in the order given by getFieldInfoNames().
		        				parameters.add(Parameter.of(feInfo.getHibernateType(), feInfo.getValue(id)));
							}
							query.delete(query.length() - QL_AND.length(), query.length()).append(QL_OR);
						}
						return query.delete(query.length() - QL_OR.length(), query.length()).append(")").toString();
	        		} catch (Exception e) {
	        			throw ErrorHelper.exception(e);
	        		}
				};
			}
			return inIdsQuery;
		};
		
		
		/**
		 * Bracket form for embedded ids: one row-value comparison listing the id columns once,
		 * followed by a tuple of placeholders per id.
		 */
		static DatabaseType.InIdsQueryCreator bracket = entityInfo -> {
			InIdsQuery inIdsQuery =  null;
			IdInfo idInfo = entityInfo.getIdInfo();
			FieldInfo idField = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			if (idField.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = idField.getAttributeOverrides();
				inIdsQuery = (ids, alias, parameters, startIndex) -> {
					try {
						// The column list depends only on metadata and the alias, so it is built
						// once per call before the ids are visited.
						StringBuilder fieldQl = new StringBuilder()
								.append("(");
						for (String column: attributeOverrides.getColums()) {
							fieldQl.append(EntityNative.aliasColumn(alias, column)).append(",");
						}
						fieldQl
						.deleteCharAt(fieldQl.length() - 1)
						.append(")");
						StringBuilder valueQl = new StringBuilder()
								.append("(");
						for (Object id: ids) {
							StringBuilder paramQl = new StringBuilder()
									.append("(");
							for (String column: attributeOverrides.getColums()) {
								FieldInfo attrFieldInfo = attributeOverrides.getFieldInfo(column);
								// Placeholder numbers keep rising across ids. With two ids,
								// columns A and B, and startIndex 1, the final text is "((A,B) in
								// ((?1,?2),(?3,?4)))".
								paramQl.append("?").append(parameters.size() + startIndex).append(",");
								parameters.add(Parameter.of(attrFieldInfo.getHibernateType(), attrFieldInfo.getValue(id)));
							}
							paramQl.deleteCharAt(paramQl.length() - 1)
							.append(")");
							valueQl.append(paramQl.toString()).append(",");
						}
						valueQl
						.deleteCharAt(valueQl.length() - 1)
						.append(")");
						// The outer brackets wrap the whole condition so it can be combined safely
						// with other clauses.
						return "(" + fieldQl.toString() + " in " + valueQl.toString() + ")";
	        		} catch (Exception e) {
	        			throw ErrorHelper.exception(e);
	        		}
				};
			} else {
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				inIdsQuery = (ids, alias, parameters, startIndex) -> {
					try {
						StringBuilder fieldQl = new StringBuilder()
								.append("(");
						for (String name: embeddedInfo.getFieldInfoNames()) {
							FieldInfo feInfo = embeddedInfo.getFieldInfo(name);
							fieldQl.append(EntityNative.aliasColumn(alias, feInfo.getColumn().getName())).append(",");
						}
						fieldQl
						.deleteCharAt(fieldQl.length() - 1)
						.append(")");
						StringBuilder valueQl = new StringBuilder()
								.append("(");
						for (Object id: ids) {
							StringBuilder paramQl = new StringBuilder()
									.append("(");
							for (String name: embeddedInfo.getFieldInfoNames()) {
								FieldInfo feInfo = embeddedInfo.getFieldInfo(name);
								// The fields are walked in the same getFieldInfoNames() order as
								// the column list, which keeps each placeholder aligned with its
								// column.
								paramQl.append("?").append(parameters.size() + startIndex).append(",");
								parameters.add(Parameter.of(feInfo.getHibernateType(), feInfo.getValue(id)));
							}
							paramQl.deleteCharAt(paramQl.length() - 1)
							.append(")");
							valueQl.append(paramQl.toString()).append(",");
						}
						valueQl
						.deleteCharAt(valueQl.length() - 1)
						.append(")");
						return "(" + fieldQl.toString() + " in " + valueQl.toString() + ")";						
	        		} catch (Exception e) {
	        			throw ErrorHelper.exception(e);
	        		}
				};
			}
			return inIdsQuery;
		};
	}
	
	
	static class Composite {
		private Composite() {}
		
		/**
		 * Inline form for composite ids: values are read from each id object using the entity's
		 * own id FieldInfos, in getFields() order.
		 */
		static DatabaseType.InIdsQueryCreator inline = entityInfo -> {
			IdInfo idInfo = entityInfo.getIdInfo();
			return (ids, alias, parameters, startIndex) -> {
				try {
					StringBuilder query = new StringBuilder().append("(");
					for (Object id: ids) {
						for (String name: idInfo.getFields()) {
							FieldInfo feInfo = entityInfo.getFieldInfo(name);
							query
							.append(EntityNative.aliasColumn(alias, feInfo.getColumn().getName())).append("=?").append(parameters.size() + startIndex)
							.append(QL_AND);
							parameters.add(Parameter.of(feInfo.getHibernateType(), feInfo.getValue(id)));
						}
						// The same and-to-or swap as the embedded inline form, leaving one " or "
						// to trim after the last id.
						query.delete(query.length() - QL_AND.length(), query.length()).append(QL_OR);
					}
					return query.delete(query.length() - QL_OR.length(), query.length()).append(")").toString();
	    		} catch (Exception e) {
	    			throw ErrorHelper.exception(e);
	    		}
			};
		};
		
		/**
		 * Bracket form for composite ids: a column tuple drawn from the entity's id fields, then
		 * one placeholder tuple per id.
		 */
		static DatabaseType.InIdsQueryCreator bracket = entityInfo -> {
			IdInfo idInfo = entityInfo.getIdInfo();
			return (ids, alias, parameters, startIndex) -> {
				try {
					StringBuilder fieldQl = new StringBuilder().append("(");
					Iterator<String> iter = idInfo.getFields().iterator();
					while (iter.hasNext()) {
						FieldInfo cfInfo = entityInfo.getFieldInfo(iter.next());
						fieldQl.append(EntityNative.aliasColumn(alias, cfInfo.getColumn().getName())).append(",");
					}
					fieldQl.deleteCharAt(fieldQl.length() - 1).append(")");
					
					StringBuilder valueQl = new StringBuilder().append("(");
					for (Object id: ids) {
						StringBuilder paramQl = new StringBuilder().append("(");
						// A fresh iterator is needed for each id because the column-list pass and
						// each earlier id consume it.
						iter = idInfo.getFields().iterator();
						while (iter.hasNext()) {
							FieldInfo cfInfo = entityInfo.getFieldInfo(iter.next());
							paramQl.append("?").append(parameters.size() + startIndex).append(",");
							parameters.add(Parameter.of(cfInfo.getHibernateType(), cfInfo.getValue(id)));
						}
						paramQl.deleteCharAt(paramQl.length() - 1).append(")");
						valueQl.append(paramQl.toString()).append(",");
					}
					valueQl.deleteCharAt(valueQl.length() - 1).append(")");
					return "(" + fieldQl.toString() + " in " + valueQl.toString() + ")";	
	    		} catch (Exception e) {
	    			throw ErrorHelper.exception(e);
	    		}
			};
		};
	}
	
}
