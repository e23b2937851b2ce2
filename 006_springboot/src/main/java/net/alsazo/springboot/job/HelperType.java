/*
 * Updates the running flag and last-run fields of job type rows. Each call builds HQL from the
 * type entity name held by JobServiceImpl and runs one update in a transaction opened with the
 * true flag, storing Boolean flags as the Character from ObjectHelper.characterOf.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.query.Query;

final class HelperType {

	private HelperType() {}
	
	private static class Strings {
		private static final String UPDATE = "update ";
	}
	
	/**
	 * Sets the running flag of one type; the cast gives the lambda a fixed SessionCallable target
	 * type.
	 */
	static void setTypeIsRunning(JobServiceImpl service, String typeId, Boolean isRunning) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getType().getName()).append(" ")
			.append("set isRunning = ?1 ")
			.append("where typeId = ?2");
			
			EntityHelper.createQuery(session, hql.toString())
				.setParameter(1, ObjectHelper.characterOf(isRunning))
				.setParameter(2, typeId)
				.executeUpdate();
			return null;
		});
	}
	
	/**
	 * Clears isRunning on every type row, because the update has no where clause.
	 */
	static void resetAllTypeRunning(JobServiceImpl service) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getType().getName()).append(" ")
			.append("set isRunning = ?1");
			EntityHelper.createQuery(session, hql.toString())
				.setParameter(1, ObjectHelper.FALSE)
				.executeUpdate();
			return null;
		});
	}
	
	/**
	 * Always writes isRunning, lastRunTime and lastRunTriggerId, and writes lastRunData only when
	 * it is non-null. typeId takes ?5 with data and ?4 without, so the placeholders have no gap
	 * and match the binding below.
	 */
	static void saveTypeResult(JobServiceImpl service, final String typeId, final Boolean isRunning, final Long lastRunTime, final String lastRunTriggerId, final String lastRunData) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getType().getName()).append(" ")
			.append("set isRunning = ?1, lastRunTime = ?2, lastRunTriggerId = ?3 ")
			.append(lastRunData != null ? ", lastRunData = ?4 " : "")
			.append("where typeId = ").append(lastRunData != null ? "?5" : "?4");
			Query<?> query = EntityHelper.createQuery(session, hql.toString())
				.setParameter(1, ObjectHelper.characterOf(isRunning))
				.setParameter(2, lastRunTime)
				.setParameter(3, lastRunTriggerId);
			if (lastRunData != null) {
				query.setParameter(4, lastRunData);
				query.setParameter(5, typeId);
			} else {
				query.setParameter(4, typeId);
			}
			query.executeUpdate();
			return null;
		});
	}
	
}
