/*
 * Maps the sys_replica_info table, one row per entity class name, holding a replica count and the
 * last replica index handed out. getTotalReplica reads the count. getLatestReplica advances the
 * index round robin inside a committed transaction while holding a pessimistic write lock on the
 * row, so concurrent callers take turns. A class without a row yields 0 from both, and no row is
 * created.
 */
package net.alsazo.springboot.entity.replica;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.LockModeType;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;

import org.hibernate.Session;

@Entity
@Table(name="sys_replica_info")
public class ReplicaInfo extends EntityBase {

	private static final long serialVersionUID = 1935297865775204801L;
	
	/**
	 * The key is the fully qualified class name from Class.getName().
	 */
	@Id
	@Column(
			name		= "entity_class", 
			unique		= true, 
			nullable	= false
		)
	private String entityClass;

	@Column(
			name		= "total", 
			nullable	= false
		)
	private Integer total;
	
	@Column(
			name		= "latest", 
			nullable	= false
		)
	private Integer latest;
	
	public ReplicaInfo() {
	}
	
	public ReplicaInfo(String entityClass) {
		this.entityClass = entityClass;
	}
	
	public static Integer getTotalReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			ReplicaInfo entity = EntityHelper.get(session, ReplicaInfo.class, entityClass.getName());
			// Gives the stored total when the row exists and the total is positive, otherwise 0.
			return entity != null && entity.getTotal() > 0 ? entity.getTotal() : 0;
		});
	}
	
	public static Integer getTotalReplica(EntityInfo entityInfo) {
		return getTotalReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass());
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass, int timeout) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			ReplicaInfo entity = EntityHelper.get(
				session,
				ReplicaInfo.class, 
				entityClass.getName(), 
				LockModeType.PESSIMISTIC_WRITE,
				timeout
			);
			if (entity != null) {
				Integer total = entity.getTotal() > 0 ? entity.getTotal() : 0;
				// Wraps past the total: with total 3 and latest 3, 4 exceeds 3 and becomes 1. With
				// total 0, latest becomes 1 because any next value exceeds 0.
				Integer latest = entity.getLatest() + 1;
				if (latest > total) {
					latest = 1;
				}
				entity.setLatest(latest);
				// The new index is written in the same locked, committed transaction, so the next
				// caller reads it.
				EntityHelper.update(session, entity);
				return latest;
			}
			return 0;
		});
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return getLatestReplica(trxManagerInfo, entityClass, 0);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo, int timeout) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), timeout);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), 0);
	}
	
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
	
}
