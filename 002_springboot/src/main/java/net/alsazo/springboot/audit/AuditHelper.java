/*
 * Builds Hibernate mapping objects (columns and renamed tables) for audit storage, and parses a
 * JSON request body into an AuditRequest with a page, nested filters and orders. It also
 * describes, for each transaction manager, the fields of every mapped entity as AuditAccessible
 * members. In each member the fields come in a fixed order: id fields first, then plain fields,
 * then deletedOn for soft-delete entities, then the audit fields.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.alsazo.springboot.audit.AuditAccessible.AuditField;
import net.alsazo.springboot.audit.AuditAccessible.AuditMember;
import net.alsazo.springboot.audit.InternalClass.AEnable;
import net.alsazo.springboot.audit.InternalClass.ATable;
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
import net.alsazo.springboot.helper.StringHelper;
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
	
	/**
	 * Length, scale and precision are copied only when positive, so null or 0 leaves the Column's
	 * own default. Nullable and unique become true only for an explicit Boolean.TRUE, so null
	 * means false. Type index 0 points the column at the first type of its value.
	 */
	static Column createColumn(InternalClass.ColumnCandidate candidate) {
		SimpleValue value = new InternalClass.AuditSimpleValue(candidate.getMetadataBuildingContext(), candidate.getTable());
		value.setTypeName(candidate.getJavaType().getName());
		InternalClass.setHibernateType(value, candidate.getHibernateType());
		Column column = new org.hibernate.mapping.Column();
		column.setName(candidate.getName());
		ObjectHelper.runIf(candidate.getLength() != null && candidate.getLength() > 0, () -> column.setLength(candidate.getLength()));
		ObjectHelper.runIf(candidate.getScale() != null && candidate.getScale() > 0, () -> column.setScale(candidate.getScale()));
		ObjectHelper.runIf(candidate.getPrecision() != null && candidate.getPrecision() > 0, () -> column.setPrecision(candidate.getPrecision()));
		column.setValue(value);
		column.setTypeIndex(0);
		column.setNullable(Boolean.TRUE.equals(candidate.getNullable()));
		column.setUnique(Boolean.TRUE.equals(candidate.getUnique()));
		return column;
	}
	
	/**
	 * The new name is prefix + source name + suffix, for example "aud_" + "orders" + "" gives
	 * "aud_orders". Schema and catalog come from the metadata's default namespace, not from the
	 * source table, and are left unset when that namespace has no name. The row id is carried over
	 * only when the enable settings ask for it.
	 */
	static Table copyTable(EntityIntegrator integrator, Table table, ATable ttable, AEnable ttenable) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace namespace = database.getDefaultNamespace();
		Namespace.Name name = namespace.getName();
		Identifier schema = name != null ? name.getSchema() : null;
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
		if (ttenable.isRowid()) {
			newTable.setRowId(table.getRowId());
		} else {
			newTable.setRowId(null);
		}
		return newTable;
	}
	
	/**
	 * Missing or JSON-null manager, entity and type become "". Page, filters and orders are set
	 * only when they are an object or an array respectively, and otherwise stay as the new
	 * AuditRequest left them. Any failure, including unparsable bytes, is rethrown through
	 * ErrorHelper.exception.
	 */
	static AuditRequest getAuditRequest(byte[] data) {
		try {
			AuditRequest request = new AuditRequest();
			JsonNode node = InternalClass.Mapper.nuller.read(data, JsonNode.class);
			final String manager = getStringValue(node, "manager", "");
			request.setManager(manager);
			final String entity = getStringValue(node, "entity", "");
			request.setEntity(entity);
			final String type = getStringValue(node, "type", "");
			request.setType(type);
			JsonNode jpage = getNodeValue(node, "page");
			if (jpage != null && jpage.isObject()) {
				Page page = InternalClass.Mapper.nuller.convert(jpage, Page.class);
				request.setPage(page);
			}
			JsonNode filters = getNodeValue(node, "filters");
			if (filters != null && filters.isArray()) {
				request.setFilters(nodeToFilter(filters));
			}
			JsonNode jorders = getNodeValue(node, "orders");
			if (jorders != null && jorders.isArray()) {
				StringSet orders = new StringSet();
				// Each order element is stored as its text form, so a number 3 becomes "3".
				for (JsonNode jorder : jorders) {
					orders.add(jorder.asText());
				}
				request.setOrders(orders);
			}
			return request;
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Absent keys and JSON null both yield the default. Other nodes go through asText, so 5
	 * becomes "5".
	 */
	static String getStringValue(JsonNode node, String key, String defaultValue) {
		if (!node.has(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;
	}
	
	/**
	 * Folds both an absent key and a JSON null into Java null, so callers test a single case.
	 */
	static JsonNode getNodeValue(JsonNode node, String key) {
		if (!node.has(key)) {
			return null;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	/**
	 * Recurses into each item's "filters". Every item needs a non-blank field, even a grouping
	 * item that has children. Condition and logical names are resolved with EQUAL and AND passed
	 * as fallbacks.
	 */
	static List<Filter> nodeToFilter(JsonNode node) {
		ErrorHelper.throwIf(!node.isArray(), () -> StringHelper.format("Invalid filters: {}", InternalClass.Mapper.nonull.writeAsString(node, 0)));
		List<Filter> filters = new ArrayList<>();
		for (JsonNode item : node) {
			Filter filter = new Filter();
			JsonNode children = getNodeValue(item, "filters");
			if (children != null) {
				ErrorHelper.throwIf(!children.isArray(), () -> StringHelper.format("Invalid filter child: {}", InternalClass.Mapper.nonull.writeAsString(children, 0)));
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			}
			final String field = getStringValue(item, "field", "");
			ErrorHelper.throwBlank(field, () -> StringHelper.format("Filter field required, item: {}", InternalClass.Mapper.nonull.writeAsString(item, 0)));
			filter.setField(field);
			String conditionName = getStringValue(item, "condition", "");
			Condition condition = Condition.of(conditionName, Condition.EQUAL);
			filter.setCondition(condition);
			String logicalName = getStringValue(item, "logical", "");
			Logical logical = Logical.of(logicalName, Logical.AND);
			filter.setLogical(logical);
			// A scalar "value" wins over "values". For example, {"field":"age","value":30} gives
			// values ["30"]. When neither key is present, values stay unset.
			String value = getStringValue(item, "value", null);
			if (value != null) {
				filter.setValues(Arrays.asList(value));
			} else {
				JsonNode values = getNodeValue(item, "values");
				if (values != null && values.isArray()) {
					filter.setValues(new ArrayList<Object>());
					for (JsonNode jval : values) {
						filter.getValues().add(jval.asText());
					}
				}
			}
			filters.add(filter);
		}
		return filters;
	}
	
	/**
	 * Results are keyed by transaction manager name in a TreeMap, so they iterate sorted by name
	 * and a later manager with the same name replaces an earlier one. Members keep the iteration
	 * order of the table map. A table without EntityInfo still gets a member, but with only its
	 * type and no field list.
	 */
	static Map<String, AuditAccessible> getAccessibles(Map<String, TrxManagerAccessible> trxManagerAccessibles) {
		Map<String, AuditAccessible> accessibles = new TreeMap<>();
		for (Entry<String, TrxManagerAccessible> entryTrxManager : trxManagerAccessibles.entrySet()) {
			TrxManagerAccessible trxManagerAccessible = entryTrxManager.getValue();
			AuditAccessible accessible = new AuditAccessible()
					.setIdentifier(trxManagerAccessible.getAuditIdentifier())
					.setTrxManagerName(trxManagerAccessible.getTrxManagerInfo().getName())
					.setMembers(new LinkedHashMap<>());
			Map<Class<?>, InternalClass.TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
			for (Entry<Class<?>, InternalClass.TableAccessible> entryTable : tableAccessibles.entrySet()) {
				AuditMember member = new AuditMember().setType(entryTable.getKey());
				EntityInfo entityInfo = entryTable.getValue().getEntityInfo(); 
				ObjectHelper.runIf(entityInfo != null, () -> {
					member.setFields(new ArrayList<>());
					IdInfo idInfo = entityInfo.getIdInfo();
					StringSet fnames = new StringSet(entityInfo.getFieldInfoNames());
					// The id fields, and below that deletedOn and the audit fields, are removed
					// here so that they are not listed among the plain fields. They are appended
					// separately in their fixed positions.
					fnames.removeAll(idInfo.getFields());
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntitySoftDelete.class, entityInfo.getEntityClass()), () -> {
						fnames.remove("deletedOn");
						member.setIsSoftDelete(true);
					});
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntityAudit.class, entityInfo.getEntityClass()), () -> {
						fnames.removeAll(EntityAudit.Name.Field.list());
						member.setIsAudit(true);
					});
					prepareAccessibleId(entityInfo, member);
					for (String fname : fnames) {
						AuditField field = getAuditField(entityInfo, fname);
						member.getFields().add(field);
					}
					// This second soft-delete and audit pass runs after the plain-field loop,
					// which places these fields at the end of the list.
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntitySoftDelete.class, entityInfo.getEntityClass()), () -> {
						AuditField field = getAuditField(entityInfo, "deletedOn");
						member.getFields().add(field);
					});
					ObjectHelper.runIf(ObjectHelper.isAssignable(EntityAudit.class, entityInfo.getEntityClass()), () -> {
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
	 * For an EMBEDDED id, the first id field name prefixes each field of the embedded type, for
	 * example "pk" and "orderNo" give "pk.orderNo". For COMPOSITE, each id field is read from the
	 * entity itself. For STANDARD, only the first id field is used. Any other id type adds
	 * nothing.
	 */
	private static void prepareAccessibleId(EntityInfo entityInfo, AuditMember member) {
		IdInfo idInfo = entityInfo.getIdInfo();
		ObjectHelper.runOrElse(EntityIdType.EMBEDDED == idInfo.getIdType(),
			() -> {
				String fid = idInfo.getFields().iterator().next();
				EntityInfo embedded = idInfo.getEmbeddedEntityInfo();
				for (String fname : embedded.getFieldInfoNames()) {
					AuditField field = getAuditField(embedded, fname);
					// Only the name is prefixed. The label built in getAuditField stays the
					// capitalised bare field name, for example "OrderNo".
					field.setName(fid + "." +  field.getName());
					member.getFields().add(field);
				}
			},
			() -> ObjectHelper.runOrElse(EntityIdType.COMPOSITE == idInfo.getIdType(),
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
	
	/**
	 * The label upper-cases the first character, so "createdOn" becomes "CreatedOn". An empty name
	 * would make substring(0, 1) throw.
	 */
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
