/*
 * Indexes, per transaction manager, each entity that has a non-blank crud name in two lookup
 * tables, one keyed by crud name and one by entity class, and answers the CrudHandler lookups from
 * them. Spring first calls afterPropertiesSet, which requires an EntityTrxManager and defaults the
 * DataMapper. The Callable from reconfigureBean then rebuilds both tables and marks the bean
 * configured; execute checks that state through BeanUtil before handing work to CrudExecutor.
 * Lookups that get no manager name fall back to the default transaction manager's name, and
 * request parsing is passed to CrudHelper together with this handler.
 */
package net.alsazo.springboot.crud;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import net.alsazo.springboot.converter.CollectionConverter;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.util.BeanUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * <p>
 * Implementasi interface CrudHandler
 * </p>
 *
 */
public class CrudHandlerImpl 
implements CrudHandler, InitializingBean, BeanUtil.BeanConfigure<CrudHandler> {

    /**
     * Manager name to crud name to CrudEntity. Filled only by reconfigure, together with
     * crudEntitiesByClass, so both maps always hold the same manager keys.
     */
    private final Map<String, Map<String, CrudEntity>> crudEntitiesByName = new HashMap<>();
    /**
     * Same CrudEntity instances as crudEntitiesByName, keyed by entity class instead of crud name.
     */
    private final Map<String, Map<Class<?>, CrudEntity>> crudEntitiesByClass = new HashMap<>();
    
    /**
     * Reported by isBeanConfigured. Stays false while a rebuild runs and after a rebuild that
     * throws.
     */
    private boolean reconfigured = false;
    
    private DataMapper dataMapper;
    private EntityTrxManager entityTrxManager;
    
    public CrudHandlerImpl() {}
    
    /**
     * <p>
     * Mengeset DataMapper. 
     * Default, menggunakan DataMapperImpl
     * </p>
     * 
     * @param dataMapper DataMapper instance
     * @return Self
     */
    public CrudHandlerImpl setDataMapper(DataMapper dataMapper) {
        this.dataMapper = dataMapper;
        return this;
    }
    
    /**
     * <p>
     * Mengeset EntityTrxManager
     * </p>
     * 
     * @param entityTrxManager EntityTrxManager instance
     * @return Self
     */
    public CrudHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
        this.entityTrxManager = entityTrxManager;
        return this;
    }
    
    /**
     * <p>
     * Inisialisasi, dipanggil oleh Spring
     * </p>
     * 
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // reconfigure and the default-manager lookups dereference entityTrxManager, so a missing
        // one fails here at startup rather than later.
        Assert.notNull(entityTrxManager, "entityTrxManager is required");
        // Only replaced when nothing was set through setDataMapper, so an injected mapper wins.
        if (dataMapper == null) {
            dataMapper = new DataMapperImpl();
        }
    }
    
    /**
     * <p>
     * Metode untuk inisialisasi
     * </p>
     */
    @Override
    public Callable<CrudHandler> reconfigureBean(Collection<Object> arguments) {
        // Inside the anonymous Callable, this refers to the Callable, so the handler is captured
        // first to be returned.
        final CrudHandler self = this;
        return new Callable<CrudHandler>() {
            @Override
            public CrudHandler call() throws Exception {
                // Reset before rebuilding so that if reconfigure throws (for example on a
                // duplicate crud name), the flag remains false and execute is refused.
                reconfigured = false;
                reconfigure();
                reconfigured = true;
                return self;
            }
        };
    }
    
    private void reconfigure() 
    throws CommonException {
        // Tables are rebuilt from scratch on each call, so entities no longer reported by the
        // manager disappear.
        crudEntitiesByName.clear();
        crudEntitiesByClass.clear();
        for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
            String managerName = trxManagerInfo.getName();
            // If two TrxManagerInfo entries share a name, the second reuses the first one's map,
            // so their crud names must also be unique together.
            Map<String, CrudEntity> mapCrudEntity = crudEntitiesByName.getOrDefault(managerName, null);
            if (mapCrudEntity == null) {
                mapCrudEntity = new HashMap<>();
                crudEntitiesByName.put(managerName, mapCrudEntity);
                // The class map is created alongside the name map, so the get(managerName) below
                // never returns null.
                crudEntitiesByClass.put(managerName, new HashMap<>());
            }
            
            for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
                EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
                String crudName = entityInfo.getCrudName();
                // A null crud name becomes "" and surrounding spaces are dropped, so " user " is
                // stored under the key "user".
                crudName = crudName != null ? crudName.trim() : "";
                // Entities without a crud name are left out of both tables and cannot be reached
                // through this handler.
                if (!crudName.isEmpty()) {
                    // A duplicate aborts the whole rebuild, leaving the tables partly filled and
                    // reconfigured false.
                    if (mapCrudEntity.getOrDefault(crudName, null) != null) {
                        throw new CommonException("Duplicate crud name: " + crudName + ", manager: " + managerName);
                    }
                    CrudEntity crudEntity = crudEntity(entityInfo);
                    mapCrudEntity.put(crudName, crudEntity);
                    crudEntitiesByClass.get(managerName).put(crudEntity.getEntityInfo().getEntityClass(), crudEntity);
                }
            }
        }
    }
    
    @Override
    public boolean isBeanConfigured() {
        return reconfigured;
    }

    @Override
    public DataMapper getDataMapper() {
        return dataMapper;
    }

    @Override
    public EntityTrxManager getEntityTrxManager() {
        return entityTrxManager;
    }
    
    @Override
    public <T> T execute(
        CrudAction crudAction, 
        EntityInfo entityInfo, 
        CrudRequest crudRequest
    ) 
    throws CommonException {
        // The configured check runs before any CRUD work. Note that CrudExecutor takes entityInfo
        // before crudAction, unlike this method.
        BeanUtil.checkBeanConfigure(this);
        return CrudExecutor.execute(entityInfo, crudAction, crudRequest);
    }
    
    @Override
    public List<String> getCrudEntityNames(String managerName) {
        // Null or empty both select the default manager. An unknown manager yields an empty list
        // rather than null.
        managerName = managerName != null ? managerName : "";
        if (managerName.isEmpty()) {
            managerName = entityTrxManager.getDefaultTrxManagerInfo().getName();
        }
        Map<String, CrudEntity> map = crudEntitiesByName.getOrDefault(managerName, new HashMap<>());
        List<String> names = new ArrayList<>(map.keySet());
        // Names come back alphabetically, e.g. keys {user, order} give [order, user].
        Collections.sort(names);
        return names;
    }
    
    @Override
    public Map<String, Set<CrudEntity>> getCrudEntityList(String managerName, String crudName) {
        managerName = managerName != null ? managerName : "";
        crudName = crudName != null ? crudName : "";
        Map<String, Set<CrudEntity>> result = new LinkedHashMap<>();
        // Three cases: manager given (optionally filtered by crud name), only crud name given
        // (searched in the default manager), or neither (every manager).
        if (!managerName.isEmpty()) {
            // The manager key is added even when the manager is unknown, so the caller gets an
            // empty set instead of a missing entry.
            result.put(managerName, new TreeSet<>());
            Map<String, CrudEntity> map = crudEntitiesByName.getOrDefault(managerName, null);
            if (map != null) {
                if (!crudName.isEmpty()) {
                    CrudEntity crudEntity = map.getOrDefault(crudName, null);
                    if (crudEntity != null) {
                        result.get(managerName).add(crudEntity);
                    }
                } else {
                    result.get(managerName).addAll(map.values());
                }
            }
        } else if (!crudName.isEmpty()) {
            managerName = entityTrxManager.getDefaultTrxManagerInfo().getName();
            result.put(managerName, new TreeSet<>());
            Map<String, CrudEntity> map = crudEntitiesByName.getOrDefault(managerName, null);
            if (map != null) {
                CrudEntity crudEntity = map.getOrDefault(crudName, null);
                if (crudEntity != null) {
                    result.get(managerName).add(crudEntity);
                }
            }
        } else {
            // Iteration follows HashMap order, so manager keys in the result are not sorted, while
            // each set is.
            for (Map.Entry<String, Map<String, CrudEntity>> entry : crudEntitiesByName.entrySet()) {
                result.put(entry.getKey(), new TreeSet<>(entry.getValue().values()));
            }
        }
        return result;
    }    
    
    @Override
    public Map<String, Set<CrudEntity>> getCrudEntityList(String managerName, Class<?> entityClass) {
        managerName = managerName != null ? managerName : "";
        Map<String, Set<CrudEntity>> result = new LinkedHashMap<>();
        // Mirrors the name-based overload, with a null entityClass meaning no class filter.
        if (!managerName.isEmpty()) {
            result.put(managerName, new TreeSet<>());
            Map<Class<?>, CrudEntity> map = crudEntitiesByClass.getOrDefault(managerName, null);
            if (map != null) {
                if (entityClass != null) {
                    CrudEntity crudEntity = map.getOrDefault(entityClass, null);
                    if (crudEntity != null) {
                        result.get(managerName).add(crudEntity);
                    }
                } else {
                    result.get(managerName).addAll(map.values());
                }
            }
        } else if (entityClass != null) {
            managerName = entityTrxManager.getDefaultTrxManagerInfo().getName();
            result.put(managerName, new TreeSet<>());
            Map<Class<?>, CrudEntity> map = crudEntitiesByClass.getOrDefault(managerName, null);
            if (map != null) {
                CrudEntity crudEntity = map.getOrDefault(entityClass, null);
                if (crudEntity != null) {
                    result.get(managerName).add(crudEntity);
                }
            }
        } else {
            for (Map.Entry<String, Map<Class<?>, CrudEntity>> entry : crudEntitiesByClass.entrySet()) {
                result.put(entry.getKey(), new TreeSet<>(entry.getValue().values()));
            }
        }
        return result;
    }
    
    @Override
    public CrudRequest getCrudRequest(byte[] data, Class<?> entityClass) {
        return CrudHelper.getCrudRequest(this, data, entityClass);
    }
    
    @Override
    public CrudRequest getCrudRequest(byte[] data) {
        // A null class is passed, leaving CrudHelper to resolve the entity from the data itself.
        return CrudHelper.getCrudRequest(this, data, null);
    }
    
    @Override
    public CrudEntity getCrudEntity(String managerName, String crudName) {
        // Only a null manager name falls back to the default; an empty string is looked up as is.
        // A null crud name or an unknown manager returns null.
        if (crudName != null) {
            if (managerName == null) {
                managerName = entityTrxManager.getDefaultTrxManagerInfo().getName();
            }
            Map<String, CrudEntity> map = crudEntitiesByName.getOrDefault(managerName, null);
            if (map != null) {
                return map.getOrDefault(crudName, null);
            }
        }
        return null;
    }
    
    @Override
    public CrudEntity getCrudEntity(String managerName, Class<?> entityClass) {
        // Same fallback rules as the name-based lookup, but keyed by class.
        if (entityClass != null) {
            if (managerName == null) {
                managerName = entityTrxManager.getDefaultTrxManagerInfo().getName();
            }
            Map<Class<?>, CrudEntity> map = crudEntitiesByClass.getOrDefault(managerName, null);
            if (map != null) {
                return map.getOrDefault(entityClass, null);
            }
        }
        return null;
    }
    
    private static CrudEntity crudEntity(EntityInfo entityInfo) {
        // crudId stays null for entities without IdInfo.
        CrudId crudId = null;
        IdInfo idInfo = entityInfo.getIdInfo();
        if (idInfo != null) {
            CrudEntity embeddedIdEntity = null;
            EntityInfo embeddedIdInfo = idInfo.getEmbeddedEntityInfo();
            // An embedded id is described as a nested CrudEntity with no crud name and no id, only
            // its fields.
            if (embeddedIdInfo != null) {
                embeddedIdEntity = new CrudEntity(
                    embeddedIdInfo, 
                    null, 
                    null, 
                    crudFields(embeddedIdInfo)
                );
            }
            crudId = new CrudId(idInfo.getIdType(), idInfo.getFields(), embeddedIdEntity);
        }
        return new CrudEntity(
            entityInfo, 
            entityInfo.getCrudName(), 
            crudId, 
            crudFields(entityInfo)
        );
    }
    
    /**
     * Managed fields are listed first, in getFieldInfoNames order, followed by transient fields.
     */
    private static List<CrudField> crudFields(EntityInfo entityInfo) {
        List<CrudField> crudFields = new ArrayList<>();
        for (String fieldInfoName : entityInfo.getFieldInfoNames()) {
            FieldInfo fieldInfo = entityInfo.getFieldInfo(fieldInfoName);
            String crudName = null;
            Boolean lazyObject = null;
            Boolean lazyCollection = null;
            // Managed fields are emitted only when the entity has a TrxManagerInfo; otherwise just
            // the transient fields appear.
            if (entityInfo.getTrxManagerInfo() != null) {
                EntityInfo fieldEntityInfo = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
                // When the field's type is itself an entity with a crud name, that name and the
                // lazy-object flag are exposed; for plain fields both stay null.
                if (fieldEntityInfo != null && fieldEntityInfo.getCrudName() != null) {
                    crudName = fieldEntityInfo.getCrudName();
                    lazyObject = fieldInfo.isLazyObject();
                }
                // lazyCollection is set only for fields converted by a CollectionConverter and
                // stays null otherwise.
                if (fieldInfo.getConverter() instanceof CollectionConverter) {
                    lazyCollection = fieldInfo.isLazyCollection();
                }
                // The fifth argument is null here, whereas transient fields pass true in that
                // position.
                CrudField crudField = new CrudField(
                    fieldInfo.getName(), 
                    fieldInfo.getType().getSimpleName(), 
                    crudName, 
                    fieldInfo.getFormat(), 
                    null, 
                    lazyObject, 
                    lazyCollection, 
                    fieldInfo.getNullable(), 
                    fieldInfo.getLength(), 
                    fieldInfo.getScale(), 
                    fieldInfo.getPrecision(), 
                    fieldInfo.getColumnDefinition()
                );
                crudFields.add(crudField);
            }
        }
        for (String fieldName : entityInfo.getFieldTransientNames()) {
            Field field = entityInfo.getFieldTransient(fieldName);
            // Transient fields carry only their name, simple type name and true in the fifth
            // position. Every other attribute is null because they have no FieldInfo.
            CrudField crudField = new CrudField(
                field.getName(), 
                field.getType().getSimpleName(), 
                null, 
                null, 
                true, 
                null, 
                null, 
                null, 
                null, 
                null, 
                null, 
                null
            );
            crudFields.add(crudField);
        }
        return crudFields;
    }
    
    
}
