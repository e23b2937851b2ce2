/*
 * Builds the reflective and Hibernate mapping metadata for one entity class and acts on entities
 * through it. The constructor resolves the public no-arg constructor, the mapping table and the
 * API-exclude and audit flags, then walks the class hierarchy to collect fields, derives the id
 * info and freezes the collected params. The prepare methods then finish it: converters first,
 * then attribute overrides and join columns, which read field converters and wrap their maps as
 * unmodifiable. Join columns also install the native column converters. Foreign keys are
 * validated, rendered to SQL and dropped and recreated in separate transactions.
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

import org.hibernate.Session;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityInfo {

	private static final Logger log = LoggerFactory.getLogger(EntityInfo.class);
	
	/**
	 * Kept out of JSON output along with parentInfo.
	 */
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
	 * Package-private and mutable only until prepareJoinColumns wraps it; writeJoinColumns walks
	 * it in insertion order.
	 */
	Map<String, JoinColumns> joinColumns;
	Map<String, AttributeOverrides> attributeOverrides;
	
	/**
	 * Never set by the constructors, so it stays null until assigned from elsewhere in the
	 * package.
	 */
	@JsonIgnore
	EntityInfo parentInfo;
	
	private final StandardEntityDefinition standardDefinition;
	private final NativeEntityDefinition nativeDefinition;
	
	EntityInfo(
		TrxManagerInfo trxManagerInfo, 
		Class<?> entityClass
	) {
		// A null table makes the main constructor look the table up by the @Table name.
		this(trxManagerInfo, entityClass, null);
	}
	
	EntityInfo(
		TrxManagerInfo trxManagerInfo, 
		Class<?> entityClass,
		Table table
	) {
		// Only trxManagerInfo is checked here; entityClass is used right away through reflection.
		ErrorHelper.throwNull(trxManagerInfo, "trxManagerInfo required");
		
		this.trxManagerInfo = trxManagerInfo;
		this.entityClass = entityClass;

		Constructor<?> entityConstructor = null;
		// getConstructor finds only a public no-arg constructor, and any failure here, such as a
		// missing one, becomes the error below.
		try {
			entityConstructor = entityClass.getConstructor();	
		} catch (Exception e) {
			throw ErrorHelper.exception("Entity class must have 1 public constructor, class: {}", entityClass.getName());
		}
		
		Table entityTable = table;
		
		// Stays empty when the class has no @Table annotation, and that empty name is what
		// findTable then receives.
		String tableName = "";
		jakarta.persistence.Table tableAnnotation = entityClass.getAnnotation(jakarta.persistence.Table.class);
		if (tableAnnotation != null) {
			tableName = tableAnnotation.name();
		}
		
		if (entityTable == null) {
			entityTable = EntityHelper.findTable(trxManagerInfo.getIntegrator(), tableName);
		}
		this.table = entityTable;
		
		ApiExclude apiExcludeAnnotation = entityClass.getAnnotation(ApiExclude.class);
		// An explicit annotation always wins, even with value false: @ApiExclude(false) on a class
		// that is in the manager's exclude set still yields false. The same holds for @Audit
		// below.
		boolean excludeApi = apiExcludeAnnotation != null ? apiExcludeAnnotation.value() : trxManagerInfo.getApiExcludeEntityClasses().contains(entityClass);
		
		Audit auditAnnotation = entityClass.getAnnotation(Audit.class);
		boolean auditOn = auditAnnotation != null ? auditAnnotation.value() : trxManagerInfo.getAuditEntityClasses().contains(entityClass);
		
		InternalClass.EntityParams entityParams = new InternalClass.EntityParams();
		
		Class<?> theClass = entityClass;
		// Subclass fields are visited before inherited ones, up to and including Object.
		while (theClass != null) {
			for (Field field : theClass.getDeclaredFields()) {
				collectField(entityParams, theClass, field);
			}
			theClass = theClass.getSuperclass();
		}
		
		if (ObjectHelper.isAssignable(EntitySoftDelete.class, entityClass)) {
			// Soft-delete entities keep deletedOn out of merges, and audit entities below keep
			// their audit fields out.
			entityParams.mergeIgnoredFields.add("deletedOn");
		}
		
		if (ObjectHelper.isAssignable(EntityAudit.class, entityClass)) {
			entityParams.mergeIgnoredFields.addAll(EntityAudit.Name.Field.list());
		}
		
		// The id info is derived from the mutable params before they are frozen on the next line.
		idInfo = EntityInfo0.getIdInfo(entityParams);
		params = InternalClass.EntityParams.unmodifiableCollector(entityParams);
		
		this.apiExclude = excludeApi;
		this.auditEnabled = auditOn;
		
		joinColumns = new LinkedHashMap<>();
		attributeOverrides = new LinkedHashMap<>();
		
		this.standardDefinition = StandardEntityDefinition.of(this);
		this.nativeDefinition = NativeEntityDefinition.of(this);
		
		this.constructor = entityConstructor;
	}
	
	private void collectField(InternalClass.EntityParams entityParams, Class<?> theClass, Field field) {
		// Static and final fields are skipped, along with the abstract and native checks.
		// Protected fields match neither branch below and are never collected. Package-private
		// fields carrying any modifier, such as transient, have modifiers other than 0 and are
		// skipped too.
		final int modifiers = field.getModifiers();
		if (Modifier.isStatic(modifiers)) {
			return;
		}
		if (Modifier.isAbstract(modifiers)) {
			return;
		}
		if (Modifier.isFinal(modifiers)) {
			return;
		}
		if (Modifier.isNative(modifiers)) {
			return;
		}
		boolean canPopulate = false;
		if (Modifier.isPrivate(modifiers) || modifiers == 0) {
			// non-public fields are only collected when a matching public getter exists
			try {
				String fieldName = field.getName();
				// For example, a field "name" needs a public getName() whose return type is
				// exactly the field's type. getMethod also finds inherited public getters, but an
				// isActive()-style boolean getter does not qualify.
				String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
				Method getter = theClass.getMethod("get" + methodName);
				canPopulate = getter.getReturnType().equals(field.getType());
			} catch (Exception e) {}
		} else if (Modifier.isPublic(modifiers)){
			canPopulate = true;
		}
		if (canPopulate) {
			EntityInfo0.collectField(this, entityParams, field);
		}
	}
	
	// GETTER
	// ==================================================================================================================================
	
	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}
	
	public Class<?> getEntityClass() {
		return this.entityClass;
	}
	
	/**
	 * These read annotations of the entity class only, not of its fields.
	 */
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
		return this.table;
	}
	
	public boolean isApiExclude() {
		return this.apiExclude;
	}
	
	public boolean isAuditEnabled() {
		return this.auditEnabled;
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
	 * The converters are installed by prepareJoinColumns, so lookups depend on it having run.
	 */
	public EntityNative.ColumnConverter getColumnConverter(String anyField) {
		return this.nativeDefinition.getColumnConverters().get(anyField);
	}
	
	/**
	 * Exceptions thrown by the entity's constructor arrive wrapped by reflection. The cast is
	 * unchecked, so a mismatched T fails only where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T createEntity() throws Exception {
		return (T) constructor.newInstance();
	}
	
	// ==================================================================================================================================
	
	protected StandardEntityDefinition getStandardDefinition() {
		return this.standardDefinition;
	}
	
	protected NativeEntityDefinition getNativeDefinition() {
		return this.nativeDefinition;
	}
	
	protected InternalClass.EntityParams getParams() {
		return this.params;
	}
	
	// METHOD
	// ==================================================================================================================================
	
	public <T> void writeJoinColumns(T entity) throws Exception {
		// A null entity is a no-op; otherwise each join column set writes its values onto the
		// entity.
		if (entity != null) {
			for (Map.Entry<String, JoinColumns> entry : joinColumns.entrySet()) {
				entry.getValue().writeToObject(entity);
			}
		}
	}
	
	public EntityInfo loadLazy(Object object, List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		// Returns this so calls can be chained, as nullLazyCollection does.
		return this;
	}
	
	public EntityInfo nullLazyCollection(Object object) {
		if (object != null) {
			// Objects that are not the entity class or a subclass of it are silently left alone.
			if (entityClass.isAssignableFrom(object.getClass())) {
				try {
					for (FieldInfo fieldInfo : params.lazyCollectionFields.values()) {
						fieldInfo.setValue(object, null);
					}
				} catch (Exception e) {
					// Fields already nulled before a failure stay null.
					throw ErrorHelper.exception(e);
				}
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
	
	// INTERNAL METHOD
	// ==================================================================================================================================
	
	protected void prepareConverters() {
		prepareConverters(params.fieldTransients.values());
		prepareConverters(params.fieldInfos.values());
		// Embedded ids also need the converters of the id class's own fields.
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			prepareConverters(idInfo.getEmbeddedEntityInfo().params.fieldInfos.values());
		}
	}
	
	private void prepareConverters(Collection<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			field.prepareConverter();
		}
	}
	
	protected void prepareAttributeOverrides() {
		for (FieldInfo field : params.fieldInfos.values()) {
			// This reads the converter set by prepareConverters, which therefore has to run first;
			// the target entity's info is looked up in the manager.
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareAttributeOverrides(etInfo);
			}
		}
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// An embedded id is handled through its first id field name.
			FieldInfo field = params.fieldInfos.get(idInfo.getFields().iterator().next());
			field.prepareAttributeOverrides(idInfo.getEmbeddedEntityInfo());
		}
		// From here on any put into attributeOverrides throws UnsupportedOperationException, so
		// every override must be added before this wrap.
		attributeOverrides = Collections.unmodifiableMap(attributeOverrides);
	}
	
	protected void prepareJoinColumns() {
		for (FieldInfo field : params.fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareJoinColumns(etInfo);
			}
		}
		// Join columns are frozen before the native column converters are computed from this
		// entity.
		joinColumns = Collections.unmodifiableMap(joinColumns);
		Map<String, EntityNative.ColumnConverter> columnConverters = EntityInfo0.getColumnConverters(this);
		nativeDefinition.setColumnConverters(Collections.unmodifiableMap(columnConverters));
	}
	
	protected void prepareDefinition() {
		for (FieldInfo field : params.fieldInfos.values()) {
			field.prepareDefinition();
		}
	}
	
	protected void prepareForeignKeys() {
		// Picks up repeated @ForeignKeyEntity annotations as well. Validation errors from
		// getForeignKeySql propagate, while SQL execution failures are only logged, so later keys
		// still run.
		ForeignKeyEntity[] fkEntities = getAnnotationsByType(ForeignKeyEntity.class);
		if (fkEntities.length != 0) {
			for (ForeignKeyEntity fkEntity : fkEntities) {
				executeForeignKey(fkEntity);
			}
		}
	}
	
	// HELPER
	// ==================================================================================================================================
	
	protected String getForeignKeySql(ForeignKeyEntity fkEntity, boolean supportUpdateAction) {
		// A whitespace-only name trims to blank and is rejected.
		final String name = ObjectHelper.useOrDefault(fkEntity.name(), "").trim();
		ErrorHelper.throwBlank(name, "@ForeignKeyEntity name required, Entity: {}", entityClass.getName());
		
		final Class<?> referencedEntity = fkEntity.referencedEntity();
		ErrorHelper.throwNull(referencedEntity, "@ForeignKeyEntity referencedEntity required, Entity: {}", entityClass.getName());
		
		final ForeignKeyJoin[] fieldJoins = fkEntity.fieldJoins();
		ErrorHelper.throwEmpty(fieldJoins, "@ForeignKeyEntity fieldJoins are required, Entity: {}", entityClass.getName());
		
		EntityInfo eiTarget = trxManagerInfo.getEntityInfo(referencedEntity);
		ErrorHelper.throwNull(eiTarget, "@ForeignKeyEntity referencedEntity class '{}' not found in TrxManagerInfo, Entity: {}", referencedEntity.getName(), entityClass.getName());
		
		ForeignKey foreignKey = new ForeignKey();
		foreignKey.setName(name);
		// Maps by constant name, so each onDeleteAction value needs a Hibernate OnDeleteAction of
		// the same name.
		foreignKey.setOnDeleteAction(OnDeleteAction.valueOf(fkEntity.onDeleteAction().name()));
		foreignKey.setReferencedTable(eiTarget.getTable());
		foreignKey.setTable(table);
		// Each join adds one source column and one referenced column, so the order of fieldJoins
		// fixes the column pairing.
		for (ForeignKeyJoin fieldJoin : fieldJoins) {
			FieldInfo fiSource = EntityHelper.getFieldInfo(this, fieldJoin.field());
			ErrorHelper.throwNull(fiSource, "@ForeignKeyEntity fieldJoin.field '{}' not valid, Entity: {}", fieldJoin.field(), entityClass.getName());
			
			FieldInfo fiTarget = EntityHelper.getFieldInfo(eiTarget, fieldJoin.referencedField());
			ErrorHelper.throwNull(fiTarget, "@ForeignKeyEntity fieldJoin.referencedField '{}' not valid for '{}', Entity: {}", fieldJoin.referencedField(), referencedEntity.getName(), entityClass.getName());
			
			foreignKey.addColumn(fiSource.getColumn());
			foreignKey.addReferencedColumns(Arrays.asList(new Column[] { fiTarget.getColumn() }));
		}
		
		String sql = DepreHelper.sqlCreateForeignKey(trxManagerInfo.getIntegrator(), foreignKey);
		if (supportUpdateAction && !ForeignKeyAction.NO_ACTION.equals(fkEntity.onUpdateAction())) {
			// For example, SET_NULL appends " on update set null". NO_ACTION, or a dialect flag
			// that is not TRUE, appends nothing.
			sql += (" on update " + fkEntity.onUpdateAction().name().toLowerCase(Locale.ROOT).replace('_', ' '));
		}
		return sql;
	}
	
	private void executeForeignKey(final ForeignKeyEntity fkEntity) {
		EntityForeignKeyParam foreignKeyParam = trxManagerInfo.getForeignKeyParam();
		// Only an explicit FALSE disables execution, and a null setting lets it run. The update
		// action likewise applies only on an explicit TRUE.
		if (Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			return;
		}
		
		final String sqlCreate = getForeignKeySql(fkEntity, Boolean.TRUE.equals(foreignKeyParam.getOnUpdateAction()));
		if (sqlCreate == null || sqlCreate.isEmpty()) {
			return;
		}
		
		final EntityIntegrator integrator = trxManagerInfo.getIntegrator();
		final SqlStringGenerationContext context = integrator.getSqlStringGenerationContext();
		final Dialect dialect = trxManagerInfo.getIntegrator().getDialect();
		// Same trimmed name that getForeignKeySql validated.
		final String fkName = ObjectHelper.useOrDefault(fkEntity.name(), "").trim();
		final String tblName = table.getQualifiedName(context);
		
		// Dropping happens unless explicitly disabled. It runs in its own transaction, so a
		// failing drop, for example when the key does not yet exist, is logged and does not stop
		// the create below.
		if (!Boolean.FALSE.equals(foreignKeyParam.getDropBeforeCreate())) {
			try {
				// Renders as the dialect's alter-table prefix followed by the table, the drop
				// keyword and the key name.
				String sqlDrop = dialect.getAlterTableString(tblName + ' ' + dialect.getDropForeignKeyString() + ' ' + fkName);
				trxManagerInfo.transaction(true, (Session session) -> {
					EntityNative.queryOf(session, sqlDrop).executeUpdate();
					return null;
				});
			} catch (Exception e) {
				log.warn("Drop foreign key '{}' on table '{}'; {}", fkName, tblName, e.getMessage());
			}
		}
		
		try {
			trxManagerInfo.transaction(true, (Session session) -> {
				EntityNative.queryOf(session, sqlCreate).executeUpdate();
				return null;
			});
		} catch (Exception e) {
			// A failed create is only logged, and construction of the remaining keys continues.
			log.warn("Create foreign key '{}' on table '{}'; {}", fkName, tblName, e.getMessage());
		}
	}
}
