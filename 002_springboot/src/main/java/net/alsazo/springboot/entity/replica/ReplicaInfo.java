/*
 * Stores one row per entity class, keyed by its fully qualified name, holding a replica count and
 * the last replica handed out. The static helpers hand out replica numbers in round-robin order.
 * Each one runs inside TrxManagerInfo.transaction with autoCommit true, so reads and the update to
 * latest are committed by that call.
 */
package net.alsazo.springboot.entity.replica;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;

@Entity
@Table(name = "sys_replica_info")
public class ReplicaInfo extends EntityBase {

	private static final long serialVersionUID = 1935297865775204801L;

	@Id
	@Column(name = "entity_class", unique = true, nullable = false)
	@Setter
	@Getter
	private String entityClass;
	
	@Column(name = "total", nullable = false)
	@Setter
	@Getter
	private Integer total;
	
	@Column(name = "latest", nullable = false)
	@Setter
	@Getter
	private Integer latest;
	
	public ReplicaInfo() {
		
	}
	
	public ReplicaInfo(String entityClass) {
		this.entityClass = entityClass;
	}
	
	public static Integer getTotalReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			final ReplicaInfo info = EntityHelper.get(session, ReplicaInfo.class, entityClass.getName());
			// A missing row or a non-positive total both yield 0.
			return info != null && info.getTotal() > 0 ? info.getTotal() : 0;
		});
	}
	
	public static Integer getTotalReplica(EntityInfo entityInfo) {
		return getTotalReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass());
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass, int timeoutMillis) {
		return trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
			// The pessimistic write lock holds the row until the committing transaction ends, so
			// concurrent callers advance latest one at a time. timeoutMillis is passed straight to
			// EntityHelper.get.
			final ReplicaInfo info = EntityHelper.get(session, ReplicaInfo.class, entityClass.getName(), LockModeType.PESSIMISTIC_WRITE, timeoutMillis);
			if (info != null) {
				Integer total = info.getTotal() > 0 ? info.getTotal() : 0;
				Integer latest = info.getLatest() + 1;
				// Wraps back to 1 after the total: with total 3, latest 3 becomes 1 and latest 1
				// becomes 2. A total of 0 with latest 0 also gives 1.
				if (latest > total) {
					latest = 1;
				}
				info.setLatest(latest);
				EntityHelper.update(session, info);
				return latest;
			}
			// When there is no row for this class, the method returns 0 and writes nothing.
			return 0;
		});
	}
	
	public static Integer getLatestReplica(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		// Overloads without a timeout pass 0.
		return getLatestReplica(trxManagerInfo, entityClass, 0);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo, int timeoutMillis) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), timeoutMillis);
	}
	
	public static Integer getLatestReplica(EntityInfo entityInfo) {
		return getLatestReplica(entityInfo.getTrxManagerInfo(), entityInfo.getEntityClass(), 0);
	}
	
	
}
