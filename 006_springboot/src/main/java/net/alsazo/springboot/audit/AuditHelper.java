/*
 * Static helpers for the audit feature, covering three jobs: building Hibernate columns and copied
 * tables for audit storage, parsing a JSON audit request, and describing the fields each
 * transaction manager exposes. Table copies take schema and catalog from the default namespace in
 * the integrator's metadata. Request parsing treats a missing key and a JSON null alike through
 * getStringValue and getNodeValue, and nodeToFilter recurses into nested filter arrays. In
 * getAccessibles, each entity's fields are ordered as id fields, then regular fields, then
 * deletedOn, then audit fields.
 */
package net.alsazo.springboot.audit;

import static net.alsazo.springboot.audit.InternalClass.setHibernateType;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.alsazo.springboot.audit.AuditAccessible.AuditField;
import net.alsazo.springboot.audit.AuditAccessible.AuditMember;
import net.alsazo.springboot.audit.InternalClass.AEnable;
import net.alsazo.springboot.audit.InternalClass.ATable;
import net.alsazo.springboot.audit.InternalClass.ColumnCandidate;
import net.alsazo.springboot.audit.InternalClass.Mapper;
import net.alsazo.springboot.audit.InternalClass.TableAccessible;
import net.alsazo.springboot.audit.InternalClass.TrxManagerAccessible;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.crud.Logical;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;

final class AuditHelper {
	
	private AuditHelper() {}
	
	static Column createColumn(ColumnCandidate candidate) {
		
		SimpleValue value = DepreHelper.createSimpleValue(candidate.getMetadata(), candidate.getTable());
		
		value.setTypeName(candidate.getJavaType().getName());
		setHibernateType(value, candidate.getHibernateType());
		
		Column column = new Column();
		column.setName(candidate.getName());
		
		// Length, scale and precision are applied only when non-null and above zero, so a null or
		// 0 leaves the Column default in place.
		ObjectHelper.runIf(candidate.getLength() != null && candidate.getLength() > 0,
			() -> column.setLength(candidate.getLength()));
		ObjectHelper.runIf(candidate.getScale() != null && candidate.getScale() > 0, 
			() -> column.setScale(candidate.getScale()));
		ObjectHelper.runIf(candidate.getPrecision() != null && candidate.getPrecision() > 0, 
			() -> column.setPrecision(candidate.getPrecision()));
		
		column.setValue(value);
		column.setTypeIndex(0);
		// Only Boolean.TRUE counts, so a null nullable or unique flag becomes false.
		column.setNullable(Boolean.TRUE.equals(candidate.getNullable()));
		column.setUnique(Boolean.TRUE.equals(candidate.getUnique()));
		
		return column;
	}
	
	/**
	 * Builds a fresh table rather than a clone. Its name is prefix + source name + suffix; for
	 * example, an empty prefix, table ORDERS and suffix _AUD give ORDERS_AUD.
	 */
	static Table copyTable(EntityIntegrator integrator, Table table, ATable ttable,  AEnable ttenable) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace     namespace = database.getDefaultNamespace();
		Namespace.Name name = namespace.getName();
		
		// When the namespace has no name, neither schema nor catalog is set on the copy, even if
		// the source table has them.
		Identifier schema  = name != null ? name.getSchema() : null;
		Identifier catalog = name != null ? name.getCatalog() : null;
		Table newTable = new Table("orm");
		newTable.setName(ttable.getPrefix() + table.getName() + ttable.getSuffix());
		if (schema != null) {
			newTable.setSchema(schema.render());
		}
		if (catalog != null) {
			newTable.setCatalog(catalog.render());
		}
		newTable.setComment(table.getComment());
		newTable.setAbstract(table.isAbstract());
		newTable.setQuoted(table.isQuoted());
		// The row id is carried over only when the enable settings ask for it; otherwise it is
		// cleared explicitly.
		if (ttenable.isRowid()) {
			newTable.setRowId(table.getRowId());
		} else {
			newTable.setRowId(null);
		}
		
		return newTable;
	}
	
	/**
	 * Any failure while reading, including malformed JSON, a page object that fails to convert or
	 * an invalid filter, is rethrown through ErrorHelper.exception.
	 */
	static AuditRequest getAuditRequest(byte[] data) {
		try {
			AuditRequest request = new AuditRequest();
			JsonNode node = Mapper.nuller.read(data, JsonNode.class);
			
			// Manager, entity and type default to an empty string, so they are never null on the
			// request.
			String manager = getStringValue(node, "manager", "");
			request.setManager(manager);
			
			String entity = getStringValue(node, "entity", "");
			request.setEntity(entity);
			
			String type = getStringValue(node, "type", "");
			request.setType(type);
			
			JsonNode jpage = getNodeValue(node, "page");
			// Page, filters and orders are set only when the node has the expected JSON shape; any
			// other shape is skipped rather than rejected.
			if (jpage != null && jpage.isObject()) {
				Page page = Mapper.nuller.convert(jpage, Page.class);
				request.setPage(page);
			}
			
			JsonNode filters = getNodeValue(node, "filters");
			if (filters != null && filters.isArray()) {
				request.setFilters(nodeToFilter(filters));
			}
			
			JsonNode jorders = getNodeValue(node, "orders");
			if (jorders != null && jorders.isArray()) {
				StringSet orders = new StringSet();
				for (JsonNode jorder : jorders) {
					// Each entry is read with asText, so numeric entries are kept in their text
					// form.
					orders.add(jorder.asText());
				}
				request.setOrders(orders);
			}
			
			return request;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * A missing key and an explicit JSON null both give defaultValue; any other node is returned
	 * as its asText form.
	 */
	static String getStringValue(JsonNode node, String key, String defaultValue) {
		if (!node.has(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;
	}
	
	/**
	 * Returns null for both a missing key and a JSON null, so callers need only a null check.
	 */
	static JsonNode getNodeValue(JsonNode node, String key) {
		if (!node.has(key)) {
			return null;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	static List<Filter> nodeToFilter(JsonNode node) {
		ErrorHelper.throwIf(
			!node.isArray(), 
			() -> ErrorHelper.exception("Invalid filters: {}", Mapper.nonull.writeAsString(node, 0))
		);
		
		List<Filter> filters = new ArrayList<>();
		// Each item becomes one Filter; an item's own filters array is converted recursively into
		// nested child filters.
		for (JsonNode item : node) {
			Filter filter = new Filter();
			JsonNode children = getNodeValue(item, "filters");
			if (children != null) {
				ErrorHelper.throwIf(
					!children.isArray(), 
					() -> ErrorHelper.exception("Invalid filter child: {}", Mapper.nonull.writeAsString(children, 0))
				);
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			}
			
			String field = getStringValue(item, "field", "");
			// The field is required; a missing, null or blank field goes to throwBlank along with
			// the item's JSON.
			ErrorHelper.throwBlank(field, () -> ErrorHelper.exception("Filter field required, item: {}", 
				Mapper.nonull.writeAsString(item, 0)));
			filter.setField(field);
			
			String str = getStringValue(item, "condition", "");
			// Empty or unrecognised text is handed to of along with a default, EQUAL for condition
			// and AND for logical.
			Condition condition = Condition.of(str, Condition.EQUAL);
			filter.setCondition(condition);
			
			str = getStringValue(item, "logical", "");
			Logical logical = Logical.of(str, Logical.AND);
			filter.setLogical(logical);
			
			// A single value takes priority over a values array. For example, {value:"5",
			// values:["1","2"]} gives ["5"], and the values array is never read.
			String value = getStringValue(item, "value", null);
			if (value != null) {
				filter.setValues(Arrays.asList(value));
			} else {
				JsonNode values = getNodeValue(item, "values");
				if (values != null && values.isArray()) {
					// The list is created only when a values array exists, so an item with neither
					// value nor values leaves the filter's values untouched.
					filter.setValues(new ArrayList<>());
					for (JsonNode jval : values) {
						filter.getValues().add(jval.asText());
					}
				}
			}
			
			filters.add(filter);
		}
		
		return filters;
	}
	
	static Map<String, AuditAccessible> getAccessibles(Map<String, TrxManagerAccessible> trxManagerAccessibles) {
		// The TreeMap keys results by manager name, so they come back sorted, and a later manager
		// with the same name replaces an earlier one.
		Map<String, AuditAccessible> accessibles = new TreeMap<>();
		
		for(Map.Entry<String, TrxManagerAccessible> entryTrxManager : trxManagerAccessibles.entrySet()) {
			TrxManagerAccessible trxManagerAccessible = entryTrxManager.getValue();
			
			AuditAccessible accessible = new AuditAccessible()
				.setIdentifier(trxManagerAccessible.getAuditIdentifier())
				.setTrxManagerName(trxManagerAccessible.getTrxManagerInfo().getName())
				.setMembers(new LinkedHashMap<>());
			
			Map<Class<?>, TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
			// Members are keyed by entity class in a LinkedHashMap, keeping the order in which the
			// table map yields them.
			for (Map.Entry<Class<?>, TableAccessible> entryTable : tableAccessibles.entrySet()) {
				AuditMember member = new AuditMember()
						.setType(entryTable.getKey());
				
				EntityInfo entityInfo = entryTable.getValue().getEntityInfo();
				// A table without entity info still gets a member, but with no field list.
				ObjectHelper.runIf(entityInfo != null, () -> {
					member.setFields(new ArrayList<>());
					
					IdInfo idInfo = entityInfo.getIdInfo();
					StringSet fnames = new StringSet(entityInfo.getFieldInfoNames());
					// Id fields are removed here because prepareAccessibleId adds them first.
					fnames.removeAll(idInfo.getFields());
					
					// deletedOn and the audit fields are pulled out of the regular set here and
					// appended after it below, so they always come last.
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntitySoftDelete.class, entityInfo.getEntityClass()), 
						() -> {
							fnames.remove("deletedOn");
							member.setIsSoftDelete(true);
						});
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntityAudit.class, entityInfo.getEntityClass()), 
						() -> {
							fnames.removeAll(EntityAudit.Name.Field.list());
							member.setIsAudit(true);
						});
					
					prepareAccessibleId(entityInfo, member);
					for (String fname : fnames) {
						AuditField field = getAuditField(entityInfo, fname);
						member.getFields().add(field);
					}
					
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntitySoftDelete.class, entityInfo.getEntityClass()), 
						() -> {
							AuditField field = getAuditField(entityInfo, "deletedOn");
							member.getFields().add(field);
						});
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntityAudit.class, entityInfo.getEntityClass()), 
						() -> {
							for (String fname : EntityAudit.Name.Field.list()) {
								AuditField field = getAuditField(entityInfo, fname);
								member.getFields().add(field);
							}
						});
				});
				accessible.getMembers().put(member.getType(), member);
			}
			accessibles.put(accessible.getTrxManagerName(), accessible);
		}
		
		return accessibles;
	}
	
	/**
	 * Adds the id fields in front of the others. An embedded id expands into the fields of the
	 * embedded entity, a composite id adds each of its id fields, and a standard id adds its first
	 * field. Any other id type adds nothing.
	 */
	private static void prepareAccessibleId(EntityInfo entityInfo, AuditMember member) {
		IdInfo idInfo = entityInfo.getIdInfo();
		ObjectHelper.runOrElse(EntityIdType.EMBEDDED == idInfo.getIdType(), 
			() -> {
				String fid = idInfo.getFields().iterator().next();
				EntityInfo embedded = idInfo.getEmbeddedEntityInfo();
				for (String fname : embedded.getFieldInfoNames()) {
					AuditField field = getAuditField(embedded, fname);
					// Embedded fields are prefixed with the id field name; for example, id field
					// pk and embedded field code give pk.code.
					field.setName(fid + "." + field.getName());
					member.getFields().add(field);
				}
			},
			() ->
				ObjectHelper.runOrElse(EntityIdType.COMPOSITE == idInfo.getIdType(),
					() -> {
						for (String fname : idInfo.getFields()) {
							AuditField field = getAuditField(entityInfo, fname);
							member.getFields().add(field);
						}
					}, 
					() -> ObjectHelper.runIf(EntityIdType.STANDARD == idInfo.getIdType(),
						() -> {
							AuditField field = getAuditField(entityInfo, idInfo.getFields().iterator().next());
							member.getFields().add(field);
						}
					)
				)
		);
	}
	
	private static AuditField getAuditField(EntityInfo einfo, String name) {
		FieldInfo finfo = einfo.getFieldInfo(name);
		return new AuditField()
				.setFormat(finfo.getFormat())
				.setLength(finfo.getLength())
				.setLabel(finfo.getName().substring(0, 1).toUpperCase() + finfo.getName().substring(1))
				.setLob(finfo.isLob())
				.setName(finfo.getName())
				.setNullable(finfo.getNullable())
				.setPrecision(finfo.getPrecision())
				.setScale(finfo.getScale())
				.setType(finfo.getType());
	}
}
