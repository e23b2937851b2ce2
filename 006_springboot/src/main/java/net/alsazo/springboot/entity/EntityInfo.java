/*
 * Gathers reflection metadata for an entity class: public constructor, mapped table, API-exclude
 * and audit flags, persisted and transient field infos across the class hierarchy, id info, and
 * the standard and native definitions. The constructor fills an unmodifiable parameter set. The
 * protected prepare methods are then called to link this entity to the others registered in the
 * same TrxManagerInfo. prepareAttributeOverrides and prepareJoinColumns pick fields by the
 * converter each field holds, which prepareConverters prepares. Both then replace their map with
 * an unmodifiable view, so additions after that point fail. The public methods use the collected
 * field infos to merge entities, clear lazy collections and write join columns.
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

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityInfo {
	
	private static final Logger log = 
						LoggerFactory.getLogger(EntityInfo.class);
	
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
	 * Starts as a mutable, insertion-ordered map that other code in this package can fill.
	 * prepareJoinColumns freezes it, and writeJoinColumns walks it in insertion order.
	 */
	Map<String, JoinColumns> joinColumns;
	/**
	 * Mutable until prepareAttributeOverrides wraps it as unmodifiable.
	 */
	Map<String, AttributeOverrides> attributeOverrides;
	
	@JsonIgnore
	EntityInfo parentInfo;	// biasanya null, kecuali jika id type EntityIdType.EMBEDDED (berupa EmbeddedId)
	
	private final StandardEntityDefinition standardDefinition;
	private final NativeEntityDefinition nativeDefinition;

	
	EntityInfo(final TrxManagerInfo trxManagerInfo, final Class<?> entityClass) {
		this(trxManagerInfo, entityClass, null);
	}
	
	EntityInfo(final TrxManagerInfo trxManagerInfo, final Class<?> entityClass, final Table table) {		
		ErrorHelper.throwNull(trxManagerInfo, "trxManagerInfo required");		
		this.trxManagerInfo = trxManagerInfo;	
		this.entityClass = entityClass;		
		Constructor<?> entityConstructor = null;
		try {
			// getConstructor only finds a public no-argument constructor, and any lookup failure
			// is replaced by a clearer error.
			entityConstructor = entityClass.getConstructor();
		}
		catch (Exception e) {
			throw ErrorHelper.exception("Entity class must have 1 public constructor, class: {}", entityClass.getName());
		}		
		String tableName = "";		
		Table entityTable = null;		
		javax.persistence.Table annotTable = entityClass.getAnnotation(javax.persistence.Table.class);
		if (annotTable != null) {
			tableName = annotTable.name();
		}		
		// A table given by the caller takes precedence over the lookup by name.
		entityTable = table;
		if (entityTable == null) {
			entityTable = EntityHelper.findTable(trxManagerInfo.getIntegrator(), tableName);
		}		
		this.table = entityTable;
		// An @ApiExclude annotation decides the flag even when its value is false. The configured
		// class set is consulted only when the annotation is absent, and @Audit follows the same
		// rule below.
		boolean apiExcludeValue = false; 
		ApiExclude annotApiExclude = entityClass.getAnnotation(ApiExclude.class);
		if (annotApiExclude != null) {
			apiExcludeValue = annotApiExclude.value();
		} 
		else {
			apiExcludeValue = trxManagerInfo.getApiExcludeEntityClasses().contains(entityClass);
		}
		boolean auditEnabledValue = false;
		Audit annotAudit = entityClass.getAnnotation(Audit.class);
		if (annotAudit != null) {
			auditEnabledValue = annotAudit.value();
		} 
		else {
			auditEnabledValue = trxManagerInfo.getAuditEntityClasses().contains(entityClass);
		}		
		InternalClass.EntityParams entityParams = new InternalClass.EntityParams();		
		// Walks from the entity class up through every superclass, so subclass fields are visited
		// before inherited ones.
		Class<?> theClass = entityClass;
		while (theClass != null) {
			Field[] theFields = theClass.getDeclaredFields();
			for (Field theField : theFields) {
				collectField(entityParams, theClass, theField);
			}
			theClass = theClass.getSuperclass();
		}		
		if (ObjectHelper.isAssignable(EntitySoftDelete.class, entityClass)) {
			entityParams.mergeIgnoredFields.add("deletedOn");
		}
		if (ObjectHelper.isAssignable(EntityAudit.class, entityClass)) {
			entityParams.mergeIgnoredFields.addAll(EntityAudit.Name.Field.list());
		}		
		// The id info is derived from the mutable collector before it is wrapped as unmodifiable.
		idInfo = EntityInfo0.getIdInfo(entityParams);		
		params = InternalClass.EntityParams.unmodifiableCollector(entityParams);	
		apiExclude = apiExcludeValue;
		auditEnabled = auditEnabledValue;
		joinColumns = new LinkedHashMap<>();
		attributeOverrides = new LinkedHashMap<>();
		// Both definitions receive this object while `constructor` is still unassigned.
		standardDefinition = StandardEntityDefinition.of(this);
		nativeDefinition = NativeEntityDefinition.of(this);
		constructor = entityConstructor;
	}

	/**
	 * Skips static, abstract, final and native fields. A private field, or one with no modifiers
	 * at all, is collected only when a public "get" getter returns exactly the field type: field
	 * "name" needs getName(). Protected fields, and package fields carrying other modifiers such
	 * as transient, match neither branch and are skipped.
	 */
	private void collectField(InternalClass.EntityParams entityParams, Class<?> theClass, Field theField) {
		final int modifier = theField.getModifiers();
		if (Modifier.isStatic(modifier) || Modifier.isAbstract(modifier) || Modifier.isFinal(modifier) || Modifier.isNative(modifier)	
		) {
			return;
		}
		if (Modifier.isPrivate(modifier) || modifier == 0) {
			boolean exists = false;
			try {
	            final String fieldName = theField.getName();
	            final String methodNameName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
                // getMethod also finds inherited public getters. Any failure, such as no such
                // method, leaves the field uncollected.
                final Method getter = theClass.getMethod("get" + methodNameName);
                if (getter.getReturnType().equals(theField.getType())) {
                	exists = true;
                } 
            } 
            catch (Exception ignore) {
            }
			if (exists) {
				EntityInfo0.collectField(this, entityParams, theField);
			}
		}	
		else if (Modifier.isPublic(modifier)) {
			EntityInfo0.collectField(this, entityParams, theField);
		}
	}
	
	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}
	
	public <T extends Annotation> T getAnnotation(final Class<T> annotationClass) {
		return entityClass.getAnnotation(annotationClass);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(final Class<T> annotationClass) {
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
		
	public FieldInfo getFieldTransient(final String name) {
		return params.fieldTransients.get(name);
	}
	
	public Set<String> getFieldTransientNames() {
		return params.fieldTransients.keySet();
	}
	
	/**
	 * The name-keyed lookups return null for an unknown name, and the name sets are views of the
	 * unmodifiable parameters.
	 */
	public FieldInfo getFieldInfo(final String name) {
		return params.fieldInfos.get(name);
	}

	public Set<String> getFieldInfoNames() {
		return params.fieldInfos.keySet();					
	}

	public FieldInfo getColumnInfo(final String name) {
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
	
	public boolean isUniqueField(final String field) {
		return params.uniqueFields.contains(field);				
	}
		
	public IdInfo getIdInfo() {
		return idInfo;
	}

	// hanya untuk id type EntityIdType.EMBEDDED (berupa EmbeddedId)
	public EntityInfo getParentInfo() {
		return parentInfo;
	}
	
	/**
	 * Reads the converter map that prepareJoinColumns installs on the native definition.
	 */
	public EntityNative.ColumnConverter getColumnConverter(final String anyField) {
		return nativeDefinition.getColumnConverters().get(anyField);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T createEntity() throws Exception {
		return (T)constructor.newInstance();
	}
		
	
	// -------------------------------------------------------------------------
	// Protected Methods
	// -------------------------------------------------------------------------
	// ----
	protected StandardEntityDefinition getStandardDefinition() {
		return standardDefinition;
	}
	
	// ----
	protected NativeEntityDefinition getNativeDefinition() {
		return nativeDefinition;
	}
	
	// ----
	protected InternalClass.EntityParams getParams() {
		return params;
	}
		
	
	// -------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------
	// ----
	public <T> void writeJoinColumns(final T entity) throws Exception {
		// A null entity is ignored. Otherwise each join-column entry writes its values into the
		// entity, in map order.
		if (entity != null) {
			for (Map.Entry<String, JoinColumns> entry : joinColumns.entrySet()) {
				entry.getValue().writeToObject(entity);
			}
		}
	}
	
	// ----
	public EntityInfo loadLazy(final Object object, final List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}

	// ----
	public EntityInfo nullLazyCollection(final Object object){
		// Only instances of the entity class or its subclasses are touched. Every lazy collection
		// field is set to null, reflection failures are rethrown through ErrorHelper, and this
		// object is returned for chaining.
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
	
	// ----
	public <T> boolean merge(
		final T source, 
		final T target, 
		final boolean skipNull,
		final Collection<String> skipFields
	) {
		// Both merge forms delegate to EntityInfo0 with this entity's metadata.
		return EntityInfo0.merge(this, source, target, skipNull, skipFields);
	}
	
	// ----
	public <T> boolean merge(
		final MapStringObject source, 
		final T target, 
		final Collection<String> skipFields
	) throws Exception {
		return EntityInfo0.merge(this, source, target, skipFields);
	}
	
	
	// -------------------------------------------------------------------------
	// Protected Methods
	// -------------------------------------------------------------------------
	// ----
	protected void prepareConverters() {
		// normal field		
		prepareConverters(
			params.fieldTransients.values()
		);
		// Transient fields are prepared first, then persisted fields. An embedded id also needs
		// the fields of its embedded entity prepared, which are read straight from that entity's
		// params.
		prepareConverters(
			params.fieldInfos.values()
		);
		// id field
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			prepareConverters(
				idInfo.getEmbeddedEntityInfo().params.fieldInfos.values()
			);
		}
	}
	
	private void prepareConverters(final Collection<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			field.prepareConverter();
		}
	}
	
	// ----
	protected void prepareAttributeOverrides() {
		// Each field whose converter marks it as an entity is linked to the EntityInfo registered
		// for its type.
		for (FieldInfo field : params.fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareAttributeOverrides(etInfo);
			}
		}
		// id field
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// An embedded id has a single id field, which gets the overrides of the embedded
			// entity.
			FieldInfo field = params.fieldInfos.get(idInfo.getFields().iterator().next());
			field.prepareAttributeOverrides(idInfo.getEmbeddedEntityInfo());
		}
		attributeOverrides = Collections.unmodifiableMap(attributeOverrides);
	}
		
	// ----
	protected void prepareJoinColumns() {
		for (FieldInfo field : params.fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareJoinColumns(etInfo);
			}
		}		
		// Frozen before the native column converters are computed from this entity, so that step
		// sees the finished join columns.
		joinColumns = Collections.unmodifiableMap(joinColumns);
		// join columns, field OneToOne
		Map<String, EntityNative.ColumnConverter> columnConverters = 
			EntityInfo0.getColumnConverters(this);
		nativeDefinition.setColumnConverters(
			Collections.unmodifiableMap(columnConverters)
		);
	}

	// ----
	protected void prepareDefinition() {
		for (FieldInfo field : params.fieldInfos.values()) {
			field.prepareDefinition();
		}
	}
	
	// ----
	protected void prepareForeignKeys() {
		// @ForeignKeyEntity is read as a repeatable annotation and each one is run in declared
		// order. With none, nothing happens.
		ForeignKeyEntity[] fkEntities = getAnnotationsByType(ForeignKeyEntity.class);
		if (fkEntities.length == 0) {
			return;
		}
		for (ForeignKeyEntity fkEntity : fkEntities) {
			executeForeignKey(fkEntity);
		}
	}
	
	/**
	 * Validates the annotation: the name is trimmed and must not be blank, the referenced class
	 * must be registered with TrxManagerInfo, and at least one field join is required. Failures
	 * raise exceptions rather than skipping. Hibernate's ForeignKey builds the SQL, with cascade
	 * delete only for CASCADE. Source and referenced columns pair up by position in fieldJoins.
	 */
	protected String getForeignKeySql(final ForeignKeyEntity fkEntity, final boolean supportUpdateAction) {
		String name = (String)ObjectHelper.useOrDefault(fkEntity.name(), "");
		name = name.trim();
		ErrorHelper.throwBlank(name, "@ForeignKeyEntity name required, Entity: {}", entityClass.getName());
		Class<?> referencedEntity = fkEntity.referencedEntity();
		ErrorHelper.throwNull(referencedEntity, "@ForeignKeyEntity referencedEntity required, Entity: {}", entityClass.getName());
		ForeignKeyJoin[] fieldJoins = fkEntity.fieldJoins();
		ErrorHelper.throwEmpty(fieldJoins, "@ForeignKeyEntity fieldJoins are required, Entity: {}", entityClass.getName());
		EntityInfo eiTarget = trxManagerInfo.getEntityInfo(referencedEntity);
		
		ErrorHelper.throwNull(eiTarget, "@ForeignKeyEntity referencedEntity class '{}' not found in TrxManagerInfo, Entity: {}", referencedEntity.getName(), entityClass.getName());
		ForeignKey foreignKey = new ForeignKey();
		foreignKey.setName(name);
		foreignKey.setCascadeDeleteEnabled(ForeignKeyAction.CASCADE.equals(fkEntity.onDeleteAction()));
		foreignKey.setReferencedTable(eiTarget.getTable());
		foreignKey.setTable(table);
		// add column
		for (ForeignKeyJoin fieldJoin : fieldJoins) {			
			// Each join field is resolved through EntityHelper.getFieldInfo, on this entity for
			// the source side and on the referenced entity for the target side.
			FieldInfo fiSource = EntityHelper.getFieldInfo(this, fieldJoin.field());
			ErrorHelper.throwNull(fiSource, "@ForeignKeyEntity fieldJoin.field '{}' not valid, Entity: {}", fieldJoin.field(), entityClass.getName());
			FieldInfo fiTarget = EntityHelper.getFieldInfo(eiTarget, fieldJoin.referencedField());
			ErrorHelper.throwNull(fiTarget, "@ForeignKeyEntity fieldJoin.referencedField '{}' not valid for '{}', Entity: {}", fieldJoin.referencedField(), referencedEntity.getName(), entityClass.getName());
			foreignKey.addColumn(fiSource.getColumn());
			foreignKey.addReferencedColumns(Arrays.asList(fiTarget.getColumn()).iterator());
		}
		String sql = DepreHelper.sqlCreateForeignKey(trxManagerInfo.getIntegrator(), foreignKey);
		if (supportUpdateAction && !ForeignKeyAction.NO_ACTION.equals(fkEntity.onUpdateAction())) {
			// The action's constant name is lowercased with underscores turned into spaces, so
			// CASCADE appends " on update cascade".
			sql += " on update " + fkEntity.onUpdateAction().name().toLowerCase(Locale.ROOT).replace('_', ' ');
		}
		return sql;
	}
	
	private void executeForeignKey(final ForeignKeyEntity fkEntity) {
		EntityForeignKeyParam foreignKeyParam = trxManagerInfo.getForeignKeyParam();
		// Only an explicit FALSE turns execution off. A null setting still runs.
		if (Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			return;
		}
		// Validation errors from getForeignKeySql are not caught here, so they stop
		// prepareForeignKeys.
		final String sqlCreate = getForeignKeySql(fkEntity, Boolean.TRUE.equals(foreignKeyParam.getOnUpdateAction()));
		if (sqlCreate == null || sqlCreate.isEmpty()) {
			return;
		}
		final Dialect dialect = trxManagerInfo.getIntegrator().getDialect();
		final String fkName = ((String)ObjectHelper.useOrDefault(fkEntity.name(), "")).trim();
		final String tblName = table.getQualifiedTableName().render();
		// Dropping happens unless dropBeforeCreate is explicitly FALSE, so null means drop first.
		if (!Boolean.FALSE.equals(foreignKeyParam.getDropBeforeCreate())) {
			try {
				// The statement is built from the dialect's alter-table prefix and its
				// drop-foreign-key keyword, applied to the rendered qualified table name.
				String sqlDrop = dialect.getAlterTableString(tblName + " " + dialect.getDropForeignKeyString() + " " + fkName);
				// The drop runs in its own transaction, and a failure, such as a key that does not
				// exist yet, is only logged so that creation still runs.
				trxManagerInfo.transaction(true, (session) -> {
					EntityNative.queryOf(session, sqlDrop).executeUpdate();
					return null;
				});
			}
			catch (Exception e) {
				log.warn("Drop foreign key '{}' on table '{}'; {}", fkName, tblName, e.getMessage());
			}
		}
		try {
			trxManagerInfo.transaction(true, (session) -> {
				EntityNative.queryOf(session, sqlCreate).executeUpdate();
				return null;
			});
		}
		catch (Exception e) {
			// A failed creation is logged as a warning and not rethrown, so the remaining foreign
			// keys are still attempted.
			log.warn("Create foreign key '{}' on table '{}'; {}", fkName, tblName, e.getMessage());
		}
	}
	
}
