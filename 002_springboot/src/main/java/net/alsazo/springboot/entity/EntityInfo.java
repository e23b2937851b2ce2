/*
 * Builds the reflective metadata for one entity class and runs the startup steps that depend on
 * it. The constructor needs a public no-argument constructor on the class, resolves the Hibernate
 * Table, and takes the API-exclude and audit flags from class annotations or, failing that, from
 * the owning TrxManagerInfo. It then walks the class hierarchy to collect the mapped fields,
 * derives the id info, and freezes the collected params. The prepare methods run afterwards:
 * prepareAttributeOverrides and prepareJoinColumns replace the still-mutable attributeOverrides
 * and joinColumns maps with unmodifiable views, and prepareJoinColumns also installs the native
 * column converters. prepareForeignKeys builds and executes foreign-key DDL, which needs the
 * referenced entity's EntityInfo to be registered in the same TrxManagerInfo.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Table;

@Slf4j
public class EntityInfo {	
	
	@JsonIgnore
	private final TrxManagerInfo trxManagerInfo;
	
	private final Class<?> entityClass;
	private final Constructor<?> constructor;
	private final IdInfo idInfo;
	private final Table table;
	
	private final InternalClass.EntityParams params;
	
	private final boolean apiExclude;
	private final boolean auditEnabled;
	
	/**
	 * Package-private and mutable until prepareJoinColumns wraps it, so entries must be in place
	 * before that call; LinkedHashMap keeps insertion order, which writeJoinColumns follows.
	 */
	Map<String, JoinColumns> joinColumns;
	Map<String, AttributeOverrides> attributeOverrides;
	
	/**
	 * Never assigned in this class, so getParentInfo returns null unless package code sets it.
	 */
	@JsonIgnore
	EntityInfo parentInfo;
	
	private final StandardEntityDefinition standardDefinition;
	private final NativeEntityDefinition nativeDefinition;
	
	EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		this(trxManagerInfo, entityClass, null);
	}
	
	EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass, Table table) {
		ErrorHelper.throwNull(trxManagerInfo, () -> "trxManagerInfo required");
		this.trxManagerInfo = trxManagerInfo;
		this.entityClass = entityClass;
		Constructor<?> constructorValue = null;
		// getConstructor only finds a public no-argument constructor; any failure becomes an
		// exception naming the class, and the cause is dropped.
		try {
			constructorValue = entityClass.getConstructor();
		} catch (Exception e) {
			throw ErrorHelper.exception(() -> StringHelper.format("Entity class must have 1 public constructor, class: {}", entityClass.getName()));
		}
		// Stays empty when the class has no @Table annotation.
		String tableName = "";
		jakarta.persistence.Table tableAnnotation = entityClass.getAnnotation(jakarta.persistence.Table.class);
		if (tableAnnotation != null) {
			tableName = tableAnnotation.name();
		}
		// An explicitly supplied table always wins over the lookup.
		Table resolvedTable = table;
		if (resolvedTable == null) {
			resolvedTable = EntityHelper.findTable(trxManagerInfo.getIntegrator(), tableName);
		}
		this.table = resolvedTable;		
		ApiExclude apiExcludeAnnotation = entityClass.getAnnotation(ApiExclude.class);
		// An annotation on the class overrides the manager's set even when its value is false: a
		// class listed in getApiExcludeEntityClasses but marked @ApiExclude(false) is not
		// excluded.
		boolean apiExcludeValue = (apiExcludeAnnotation != null ? apiExcludeAnnotation.value() : trxManagerInfo.getApiExcludeEntityClasses().contains(entityClass));
		Audit auditAnnotation = entityClass.getAnnotation(Audit.class);
		boolean auditValue = (auditAnnotation != null ? auditAnnotation.value() : trxManagerInfo.getAuditEntityClasses().contains(entityClass));		
		InternalClass.EntityParams collected = new InternalClass.EntityParams();
		Class<?> theClass = entityClass;
		// Walks from the entity class up through every superclass, so subclass fields are
		// collected before inherited ones.
		while (theClass != null) {			
			for (Field field : theClass.getDeclaredFields()) {
				collectField(collected, theClass, field);
			}			
			theClass = theClass.getSuperclass();			
		}
		// Soft-delete and audit entities put their bookkeeping fields into mergeIgnoredFields
		// before the params are frozen.
		if (ObjectHelper.isAssignable(EntitySoftDelete.class, entityClass)) {
			collected.mergeIgnoredFields.add("deletedOn");
		}
		if (ObjectHelper.isAssignable(EntityAudit.class, entityClass)) {
			collected.mergeIgnoredFields.addAll(EntityAudit.Name.Field.list());
		}		
		// Id info is derived from the collected params while they are still mutable, before they
		// are wrapped.
		idInfo = EntityInfo0.getIdInfo(collected);
		params = InternalClass.EntityParams.unmodifiableCollector(collected);		
		apiExclude = apiExcludeValue;
		auditEnabled = auditValue;		
		joinColumns = new LinkedHashMap<>();
		attributeOverrides = new LinkedHashMap<>();		
		// Both definitions receive this instance after the params, id info, flags and the two maps
		// are set.
		standardDefinition = StandardEntityDefinition.of(this);
		nativeDefinition = NativeEntityDefinition.of(this);
		constructor = constructorValue;
	}
	
	/**
	 * Static, abstract, final and native fields are skipped. A private field, or one with no
	 * modifiers at all, is kept only when a public get method exists whose return type exactly
	 * equals the field type: a private field "name" of type String needs "String getName()", while
	 * a boolean field with only "isActive" is skipped. Public fields are always kept. Protected
	 * fields are skipped, as is a package-private transient field, because its modifiers are not
	 * 0.
	 */
	private void collectField(InternalClass.EntityParams entityParams, Class<?> theClass, Field field) {
		int modifiers = field.getModifiers();
		if (	Modifier.isStatic(modifiers) ||
				Modifier.isAbstract(modifiers) ||
				Modifier.isFinal(modifiers) ||
				Modifier.isNative(modifiers)) {
			return;
		}
		boolean canPopulate = false;
		if (Modifier.isPrivate(modifiers) || modifiers == 0) {
			try {
				String fieldName = field.getName();
				String methodName = (fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1));
			    // getMethod also finds inherited public getters; a missing getter throws and
			    // leaves canPopulate false.
			    Method getter = theClass.getMethod("get" + methodName);
			    canPopulate = getter.getReturnType().equals(field.getType());
			} catch (Exception e) {
				// no matching public getter, field is skipped
			}
		} else if (Modifier.isPublic(modifiers)) {
			canPopulate = true;
		}
		if (canPopulate) {
			EntityInfo0.collectField(this, entityParams, field);
		}
	}
	
	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}
	
	public Class<?> getEntityClass() {
		return entityClass;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return entityClass.getAnnotation(annotationClass);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return entityClass.getAnnotationsByType(annotationClass);
	}
	
	public Annotation[] getAnnotations() {
		return entityClass.getAnnotations();
	}
	
	public Table getTable() {
		return table;
	}
	
	public boolean isApiExclude() {
		return apiExclude;
	}
	
	public boolean isAuditEnabled() {
		return auditEnabled;
	}
	
	public FieldInfo getFieldTransient(String name) {
		return params.fieldTransients.get(name);
	}
	
	public Set<String> getFieldTransientNames() {
		return params.fieldTransients.keySet();
	}

	public FieldInfo getFieldInfo(String name) {
		return params.fieldInfos.get(name);
	}
	
	public Set<String> getFieldInfoNames() {
		return params.fieldInfos.keySet();
	}
	
	public FieldInfo getColumnInfo(String name) {
		return params.columnInfos.get(name);
	}
	
	public Set<String> getColumnInfoNames() {
		return params.columnInfos.keySet();
	}
	
	public Map<String, FieldInfo> getEagerObjectFields() {
		return params.eagerObjectFields;
	}
	
	public Map<String, FieldInfo> getLazyObjectFields() {
		return params.lazyObjectFields;
	}
	
	public Map<String, FieldInfo> getLazyCollectionFields() {
		return params.lazyCollectionFields;
	}
	
	public Map<String, FieldInfo> getCollectionGenericTypes() {
		return params.collectionGenericTypes;
	}
	
	public boolean isUniqueField(String field) {
		return params.uniqueFields.contains(field);
	}
	
	public IdInfo getIdInfo() {
		return idInfo;
	}
	
	public EntityInfo getParentInfo() {
		return parentInfo;
	}
	
	/**
	 * Reads the map that prepareJoinColumns installs on the native definition.
	 */
	public EntityNative.ColumnConverter getColumnConverter(String anyField) {
		return nativeDefinition.getColumnConverters().get(anyField);
	}
	
	/**
	 * Uses the public no-argument constructor found at construction time; the unchecked cast means
	 * a wrong T only fails where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T createEntity() throws Exception {
		return (T)constructor.newInstance();
	}
	
	protected StandardEntityDefinition getStandardDefinition() {
		return standardDefinition;
	}
	
	protected NativeEntityDefinition getNativeDefinition() {
		return nativeDefinition;
	}
	
	protected InternalClass.EntityParams getParams() {
		return params;
	}
	
	/**
	 * A null entity is a no-op; otherwise each join column writes its values into the entity in
	 * insertion order.
	 */
	public <T> void writeJoinColumns(T entity) throws Exception {
		if (entity != null) {
			for (Map.Entry<String, JoinColumns> entry : joinColumns.entrySet()) {
				entry.getValue().writeToObject(entity);
			}
		}
	}
	
	public EntityInfo loadLazy(Object object, List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}
	
	/**
	 * Clears every lazy collection field only for instances of entityClass or a subclass; any
	 * other object is silently left alone. A failure from setValue is rethrown wrapped.
	 */
	public EntityInfo nullLazyCollection(Object object) {
		if (object != null && entityClass.isAssignableFrom(object.getClass())) {
			try {
				for (FieldInfo fieldInfo : params.lazyCollectionFields.values()) {
					fieldInfo.setValue(object, null);
				}
			}
			catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return this;		
	}

	public <T> boolean merge(T source, T target, boolean skipNull, Collection<String> skipFields) {
		return EntityInfo0.merge(this, source, target, skipNull, skipFields);
	}
	
	public <T> boolean merge(MapStringObject source, T target, Collection<String> skipFields) throws Exception {
		return EntityInfo0.merge(this, source, target, skipFields);
	}
	
	/**
	 * Transient and regular fields get converters; with an embedded id, the fields of the embedded
	 * id's own EntityInfo are prepared as well.
	 */
	protected void prepareConverters() {
		prepareConverters(params.fieldTransients.values());
		prepareConverters(params.fieldInfos.values());
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			prepareConverters(idInfo.getEmbeddedEntityInfo().params.fieldInfos.values());
		}
	}
	
	private void prepareConverters(Collection<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			field.prepareConverter();
		}		
	}
	
	/**
	 * Each field whose converter marks it as an entity looks up the target's EntityInfo from the
	 * manager. An embedded id uses the first name from idInfo.getFields(), so that collection must
	 * not be empty. After the final line, any further put on attributeOverrides throws
	 * UnsupportedOperationException.
	 */
	protected void prepareAttributeOverrides() {
		for (FieldInfo field : params.fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareAttributeOverrides(entityInfo);
			}
		}
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			FieldInfo field = params.fieldInfos.get(idInfo.getFields().iterator().next());
			field.prepareAttributeOverrides(idInfo.getEmbeddedEntityInfo());
		}
		attributeOverrides = Collections.unmodifiableMap(attributeOverrides);
	}
	
	/**
	 * Column converters are computed only after every entity-typed field has prepared its join
	 * columns and the map has been frozen.
	 */
	protected void prepareJoinColumns() {
		for (FieldInfo field : params.fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareJoinColumns(entityInfo);
			}
		}
		joinColumns = Collections.unmodifiableMap(joinColumns);
		Map<String, EntityNative.ColumnConverter> columnConverters = EntityInfo0.getColumnConverters(this);
		this.nativeDefinition.setColumnConverters(Collections.unmodifiableMap(columnConverters));
	}	
	
	protected void prepareDefinition() {
		for (FieldInfo field : params.fieldInfos.values()) {
			field.prepareDefinition();
		}
	}
	
	protected void prepareForeignKeys() {
		ForeignKeyEntity[] fkEntities = getAnnotationsByType(ForeignKeyEntity.class);
		if (fkEntities.length != 0) {
			for (ForeignKeyEntity fkEntity : fkEntities) {
				executeForeignKey(fkEntity);
			}
		}
	}
	
	/**
	 * The name must be non-blank after trimming, the referenced entity must be registered in the
	 * manager, and at least one field join is required. Each join adds one source column and one
	 * referenced column in the same position, so the annotation order defines the column pairing.
	 */
	protected String getForeignKeySql(ForeignKeyEntity fkEntity, boolean supportUpdateAction) {
		String name = ObjectHelper.useOrDefault(fkEntity.name(), "").trim();				
		ErrorHelper.throwBlank(name, () -> StringHelper.format("@ForeignKeyEntity name required, Entity: {}", entityClass.getName()));
		
		Class<?> referencedEntity = fkEntity.referencedEntity();
		ErrorHelper.throwNull(referencedEntity, () -> StringHelper.format("@ForeignKeyEntity referencedEntity required, Entity: {}", entityClass.getName()));
		
		ForeignKeyJoin[] fieldJoins = fkEntity.fieldJoins();
		ErrorHelper.throwEmpty(fieldJoins, () -> StringHelper.format("@ForeignKeyEntity fieldJoins are required, Entity: {}", entityClass.getName()));
		
		EntityInfo targetInfo = trxManagerInfo.getEntityInfo(referencedEntity);
		ErrorHelper.throwNull(targetInfo, () -> StringHelper.format("@ForeignKeyEntity referencedEntity class '{}' not found in TrxManagerInfo, Entity: {}", 
				referencedEntity.getName(), entityClass.getName()));
		
		ForeignKey foreignKey = new ForeignKey();
		foreignKey.setName(name);		
		// Maps by constant name into Hibernate's OnDeleteAction; a name missing there throws
		// IllegalArgumentException.
		foreignKey.setOnDeleteAction(OnDeleteAction.valueOf(fkEntity.onDeleteAction().name()));
		foreignKey.setReferencedTable(targetInfo.getTable());
		foreignKey.setTable(table);
		
		for (ForeignKeyJoin fieldJoin : fieldJoins) {
			
			FieldInfo sourceField = EntityHelper.getFieldInfo(this, fieldJoin.field());
			ErrorHelper.throwNull(sourceField, () -> StringHelper.format("@ForeignKeyEntity fieldJoin.field '{}' not valid, Entity: {}", 
					fieldJoin.field(), entityClass.getName()));			
			
			FieldInfo targetField = EntityHelper.getFieldInfo(targetInfo, fieldJoin.referencedField());
			ErrorHelper.throwNull(targetField, () -> StringHelper.format("@ForeignKeyEntity fieldJoin.referencedField '{}' not valid for '{}', Entity: {}", 
					fieldJoin.referencedField(), referencedEntity.getName(), entityClass.getName()));			
			
			foreignKey.addColumn(sourceField.getColumn());
			foreignKey.addReferencedColumns(Arrays.asList(targetField.getColumn()));			
		}
		
		String sql = DepreHelper.sqlCreateForeignKey(trxManagerInfo.getIntegrator(), foreignKey);
		// Appends the update rule only when the caller allows it and the action is not NO_ACTION:
		// SET_NULL becomes " on update set null" and CASCADE becomes " on update cascade".
		if (supportUpdateAction && ForeignKeyAction.NO_ACTION != fkEntity.onUpdateAction()) {
			sql += " on update " + fkEntity.onUpdateAction().name().toLowerCase(Locale.ROOT).replace('_', ' ');	
		}
		return sql;
	}
	
	/**
	 * A null enableExecution counts as enabled and a null dropBeforeCreate counts as drop; only an
	 * explicit TRUE turns on the update action.
	 */
	private void executeForeignKey(ForeignKeyEntity fkEntity) {
		EntityForeignKeyParam foreignKeyParam = trxManagerInfo.getForeignKeyParam();
		
		if (Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			return;
		}
		String sqlCreate = getForeignKeySql(fkEntity, Boolean.TRUE.equals(foreignKeyParam.getOnUpdateAction()));
		if (sqlCreate == null || sqlCreate.isEmpty()) {
			return;
		}
		EntityIntegrator integrator = trxManagerInfo.getIntegrator();
		SqlStringGenerationContext context = integrator.getSqlStringGenerationContext();
		Dialect dialect = trxManagerInfo.getIntegrator().getDialect();
		
		String fkName = ObjectHelper.useOrDefault(fkEntity.name(), "").trim();
		String tblName = table.getQualifiedName(context);
		// drop before create
		if (!Boolean.FALSE.equals(foreignKeyParam.getDropBeforeCreate())) {
			try {
				// Builds the dialect's ALTER TABLE statement with its drop-foreign-key clause and
				// the trimmed name against the qualified table name.
				String sqlDrop = dialect.getAlterTableString(tblName + " " + dialect.getDropForeignKeyString() + " " + fkName);
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					EntityNative.queryOf(session, sqlDrop).executeUpdate();
					return null;
				});
				
			} catch (Exception e) {
				// A failed drop, for example when the key does not exist yet, is only logged, and
				// the create still runs.
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format(
						"Drop foreign key '{}' on table '{}': {}", fkName, tblName, "" + e)));				
			}			
		}
		// create
		try {
			// The create runs in its own transaction, separate from the drop, so a drop failure
			// cannot roll it back; a failed create is also only logged.
			trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
				EntityNative.queryOf(session, sqlCreate).executeUpdate();
				return null;
			});
			
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format(
					"Create foreign key '{}' on table '{}': {}", fkName, tblName, "" + e)));
		}		
	}
	
}
