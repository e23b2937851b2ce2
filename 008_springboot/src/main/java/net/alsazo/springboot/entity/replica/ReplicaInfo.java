/*
 * Stores, for each entity class name, a replica count and the replica number handed out last, and
 * uses that row to spread work over the replicas in turn. getTotalReplica only reads the count.
 * getLatestReplica locks the row, advances the counter and writes it back in one transaction, so
 * each concurrent caller gets the next number. The EntityInfo overloads take the transaction
 * manager and class from the EntityInfo, and the overloads without a timeout pass 0.
 */
package net.alsazo.springboot.entity.replica;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Table;

import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;

/**
 * 
 * <p>Entity Replica Information</p>
 * 
 */

@Entity
@Table(name = "sys_replica_info")
public class ReplicaInfo extends EntityBase {
		
	private static final long serialVersionUID = 1935297865775204801L;

	/**
	 * The key is the fully qualified class name, as produced by Class.getName() in the lookups
	 * below.
	 */
	@Id
	@Column(name = "entity_class", unique = true, nullable = false)
	private String entityClass;
	
	/**
	 * Number of replicas; getTotalReplica reports zero or a negative value as 0.
	 */
	@Column(name = "total", nullable = false)
	private Integer total;
	
	/**
	 * Replica number returned by the previous getLatestReplica call for this class.
	 */
	@Column(name = "latest", nullable = false)
	private Integer latest;
	
	// -----------------------------------------------------------------------------------------------
	
	public ReplicaInfo() {}
	
	public ReplicaInfo(String entityClass) {
		this.entityClass = entityClass;
	}
	
	// -----------------------------------------------------------------------------------------------
	
	public static Integer getTotalReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		// Returns 0 when no row exists for the class or when its total is not positive.
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			ReplicaInfo info = EntityHelper.get(session, ReplicaInfo.class, entityClass.getName());
			return info != null && info.getTotal().intValue() > 0 ? info.getTotal().intValue() : 0;
		});
	}
	
	public static Integer getTotalReplica(EntityInfo entityInfo) {
		return getTotalReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass());
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass, int timeoutMillis) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			// The pessimistic write lock makes concurrent callers wait for each other, so two of
			// them cannot read the same latest value; timeoutMillis is passed on as the lock
			// timeout.
			ReplicaInfo info = EntityHelper.get(session, ReplicaInfo.class, entityClass.getName(), LockModeType.PESSIMISTIC_WRITE, timeoutMillis);
			if (info != null) {
				Integer total = info.getTotal().intValue() > 0 ? info.getTotal().intValue() : 0;
				// Round robin: with total 3, latest 1 gives 2 and 2 gives 3, while 3 gives 4,
				// which exceeds the total and wraps to 1.
				Integer latest = info.getLatest().intValue() + 1;
				if (latest.intValue() > total.intValue()) {
					latest = 1;
				}
				info.setLatest(latest);
				EntityHelper.update(session, info);
				return latest;
			}
			// With no row for this class, nothing is updated and 0 is returned.
			return 0;
		});
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return getLatestReplica(trxManagerInfo, entityClass, 0);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo, int timeoutMillis) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), timeoutMillis);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), 0);
	}
	
	// -----------------------------------------------------------------------------------------------
	
	public void setEntityClass(String entityClass) {
		this.entityClass = entityClass;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}


	public void setLatest(Integer latest) {
		this.latest = latest;
	}

	public String getEntityClass() {
		return entityClass;
	}

	public Integer getTotal() {
		return total;
	}


	public Integer getLatest() {
		return latest;
	}
	
	// -----------------------------------------------------------------------------------------------

}
