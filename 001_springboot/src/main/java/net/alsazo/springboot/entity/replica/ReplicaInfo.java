package net.alsazo.springboot.entity.replica;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;

/**
 * 
 * Class ini untuk aplikasi jika melakukan replikasi database<br/>
 * Untuk melihat atau meng-update info yang dibuat oleh {@link EntityReplica}.<br/>
 * Jika entity yang sedang didaftakan menggunakan {@link EntityReplica}, maka informasi update replikasi tersimpan pada tabel ini
 * 
 */
@Getter
@Setter
@Entity
@Table(name = "sys_replica_info")
public class ReplicaInfo extends EntityBase {

	private static final long serialVersionUID = 1935297865775204801L;
	
	/**
	 * Default lock hints for getLatestReplica when the caller passes null. The timeout is 10 *
	 * 1000L = 10000 ms.
	 */
	private static final Map<String, Object> LOCK = new HashMap<>();
	static {
		LOCK.put("javax.persistence.lock.timeout", 10 * 1000L);
	}
	
	/**
	 * The key is Class.getName() of the replicated entity, so there is one row per entity class.
	 */
	@Id
	@Column(name = "entity_class", unique = true, nullable = false)
	private String entityClass;
	
	@Column(name = "total", nullable = false)
	private Integer total;
	
	@Column(name = "latest", nullable = false)
	private Integer latest;
	
	public ReplicaInfo() {}
	
	public ReplicaInfo(String entityClass) {
		this.entityClass = entityClass;
	}
	
	/**
	 * Total replica dari suatu entity
	 * @param trxManagerInfo Transaction manager
	 * @param entityClass Class dari entity yang akan dicek
	 * @return total replica, selalu &gt;= 0
	 */
	public static Integer getTotalReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {			
			ReplicaInfo info = session.get(ReplicaInfo.class, entityClass.getName());
			// A missing row or a total of zero or less both give 0, so callers never get null or a
			// negative number.
			return info != null && info.getTotal() > 0 ? info.getTotal() : 0;
		});
	}
	
	/**
	 * Total replica dari suatu entity
	 * @param entityInfo info dari entity yang akan dicek
	 * @return total replica, selalu &gt;= 0
	 */
	public static Integer getTotalReplica(EntityInfo entityInfo) {
		return getTotalReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass());
	}
	
	/**
	 * Index latest replica dari suatu entity
	 * @param trxManagerInfo Transaction manager
	 * @param entityClass Class dari entity yang akan dicek
	 * @param lockProperties Custom Lock properties
	 * @return index replica <br>
	 * <ul>
	 * <li>0: belum disett karena mungkin belum menggunakan replica</li> 
	 * <li>&gt; 0: index replica terakhir yang diset</li>
	 * </ul> 
	 */
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass, Map<String, Object> lockProperties) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			// The PESSIMISTIC_WRITE lock holds the row until the transaction ends. Concurrent
			// callers wait, up to the lock timeout, and each one reads the value the previous
			// caller wrote.
			ReplicaInfo info = session.find(ReplicaInfo.class, entityClass.getName(), LockModeType.PESSIMISTIC_WRITE, lockProperties != null ? lockProperties : LOCK);
			if (info != null) {
				Integer total		= info.getTotal() > 0 ? info.getTotal() : 0;
				// Round robin over 1..total. For example, with total 3 the values go 1, 2, 3, 1.
				// With total 0 and a stored latest of 0, the result is 1, not 0.
				Integer latest		= info.getLatest() + 1;
				if (latest > total) {
					latest = 1;
				}
				info.setLatest(latest);
				// The new index is written in the same locked transaction, so the next caller
				// moves on from it.
				EntityHelper.update(session, info);
				return latest;
			}
			// No row exists for this class. Nothing is inserted here, so later calls keep
			// returning 0.
			return 0;
		});
	}
	
	/**
	 * Index latest replica dari suatu entity
	 * @param trxManagerInfo Transaction manager
	 * @param entityClass Class dari entity yang akan dicek
	 * @return index replica <br>
	 * <ul>
	 * <li>0: belum disett karena mungkin belum menggunakan replica</li> 
	 * <li>&gt; 0: index replica terakhir yang diset</li>
	 * </ul> 
	 */
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return getLatestReplica(trxManagerInfo, entityClass, null);
	}
	
	/**
	 * Index latest replica dari suatu entity
	 * @param entityInfo info dari entity yang akan dicek
	 * @param lockProperties Custom Lock properties
	 * @return index replica <br>
	 * <ul>
	 * <li>0: belum disett karena mungkin belum menggunakan replica</li> 
	 * <li>&gt; 0: index replica terakhir yang diset</li>
	 * </ul> 
	 */
	public static Integer getLatestReplica(EntityInfo entityInfo, Map<String, Object> lockProperties) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), lockProperties);
	}
	
	/**
	 * Index latest replica dari suatu entity
	 * @param entityInfo info dari entity yang akan dicek
	 * @return index replica <br>
	 * <ul>
	 * <li>0: belum disett karena mungkin belum menggunakan replica</li> 
	 * <li>&gt; 0: index replica terakhir yang diset</li>
	 * </ul> 
	 */
	public static Integer getLatestReplica(EntityInfo entityInfo) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), null);
	}
	
}
