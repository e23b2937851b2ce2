package net.alsazo.springboot.crud;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.mapper.DataMapper;

/**
 * <p>Interface untuk CrudHandler
 *
 */
public interface CrudHandler {

    /**
     * <p>
     * Mendapatkan DataMapper yang digunakan
     * </p>
     * @return DataMapper instance
     */
    DataMapper getDataMapper();
    
    /**
     * <p>
     * Mendapatkan manager instance dari EntityTrxManager yang digunakan
     * </p>
     * @return EntityTrxManager instance
     */
    EntityTrxManager getEntityTrxManager();

    /**
     * <p>
     * Mendapatkan nama-nama CRUD entity, berdasarkan nama transaction manager
     * </p>
     * 
     * @param managerName nama transaction manager
     * @return list nama-nama crud entity
     */
    List<String> getCrudEntityNames(String managerName);
    
    /**
     * <p>
     * Mendapatkan map CRUD entity, berdasarkan nama transaction manager 
     * dan nama CRUD entity. Jika kedua parameter bernilai null, 
     * maka mengembalikan semua CRUD Entity
     * </p>
     * 
     * @param managerName nama transaction manager
     * @param crudName nama CRUD entity
     * @return map CRUD Entity
     */
    Map<String, Set<CrudEntity>> getCrudEntityList(String managerName, String crudName);
    
    /**
     * <p>
     * Mendapatkan map CRUD entity, berdasarkan nama transaction manager 
     * dan entity class. Jika kedua parameter bernilai null, 
     * maka mengembalikan semua CRUD Entity
     * </p>
     * 
     * @param managerName nama transaction manager
     * @param entityClass entity class
     * @return map CRUD Entity
     */
    Map<String, Set<CrudEntity>> getCrudEntityList(String managerName, Class<?> entityClass);

    /**
     * <p>
     * Mendapatkan CRUD entity, berdasarkan nama transaction manager 
     * dan nama CRUD entity
     * </p>
     * 
     * @param managerName nama transaction manager
     * @param crudName nama CRUD entity
     * @return CrudEntity instance
     */
    CrudEntity getCrudEntity(String managerName, String crudName);
    
    /**
     * <p>
     * Mendapatkan CRUD entity, berdasarkan nama transaction manager 
     * dan entity class
     * </p>
     * 
     * @param managerName nama transaction manager
     * @param entityClass entity class
     * @return CrudEntity instance
     */
    CrudEntity getCrudEntity(String managerName, Class<?> entityClass);
    
    /**
     * <p>
     * Mendapatkan CRUD request menggunakan entity class.
     * </p>
     * 
     * @param data berisikan CrudRequest 
     * @param entityClass entity class
     * @return CrudRequest instance
     */
    CrudRequest getCrudRequest(byte[] data, Class<?> entityClass);
    
    /**
     * <p>
     * Mendapatkan CRUD request baru.
     * </p>
     * 
     * @param data berisikan CrudRequest
     * @return CrudRequest instance
     */
    CrudRequest getCrudRequest(byte[] data);
    
    /**
     * <p>
     * Metode untuk melakukan aksi CRUD
     * </p>
     * 
     * @param <T> Return type 
     * @param crudAction CRUD Action
     * @param entityInfo EntityInfo yang bersesuaian dengan entity target CRUD
     * @param crudRequest CRUD Request
     * @return Hasil sesuai dengan CrudAction
     * @throws CommonException Jika terjadi kesalahan
     */
    <T> T execute(
        final CrudAction crudAction, 
        final EntityInfo entityInfo, 
        final CrudRequest crudRequest
    )
    throws CommonException;
    
}
