/*
 * Holds the shared data holders for the admin helpers (cache, audit, Redis and Kafka), along with
 * paging and name-keyed sorting of in-memory lists. Lombok generates the private fields, getters
 * and setters of each holder.
 */
package net.alsazo.springboot.admin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaProperties;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisInfo;

final class HelperObject {

	private HelperObject() { }
	
	// CACHE ==========================================================================================

	@FieldDefaults(level = AccessLevel.PRIVATE)
	@Getter
	@Setter
	static class AdminCacheInfo {
		CacheInfo info;
		Object handler;
	}
	
	// AUDIT ==========================================================================================

	@FieldDefaults(level = AccessLevel.PRIVATE)
	@Getter
	@Setter
	static class AdminAuditInfo {
		Map<String, AuditAccessible> auditAccessible;
		Boolean isDefault;
		AuditHandler handler;
	}

	// REDIS ==========================================================================================
	
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@Getter
	@Setter
	static class AdminRedisInfo {
		RedisInfo.Operation info;
		Object bean;
	}
	
	// KAFKA ==========================================================================================

	@FieldDefaults(level = AccessLevel.PRIVATE)
	@Getter
	@Setter
	static class AdminKafkaInfo {
		
		/**
		 * Each new AdminKafkaInfo starts with a timeout of 15 seconds.
		 */
		TimeValue timeout = TimeValue.of(TimeUnit.SECONDS, 15L);
		Boolean isDefault;
		KafkaProperties properties;
		StringSet topicNames;
		StringSet groupIds;
		Object bean;

	}
	
	// OBJECT SORT =====================================================================================
	
	@FunctionalInterface
	interface Sort<T> {
		
		/**
		 * Receives the name with the "-" prefix already removed, and descending set to true when
		 * the prefix was there.
		 */
		void doSort(List<T> datas, String name, boolean descending);
		
	}

	/**
	 * Page indexes start at 1. An index past the end is moved back to the last page. For example,
	 * 25 rows, a size of 10 and index 5 give min 40, which is beyond row 24, so the index becomes
	 * 24/10+1=3 and the slice is rows 20 to 24. The data set is a subList view backed by the list
	 * passed in. For null or empty data only the index is reset to 1; records and data stay as
	 * they were.
	 */
	static void pageOfList(Page page, List<?> data) {
		if (data != null && !data.isEmpty()) {
			int min = (page.getIndex() - 1) * page.getSize();
			if (min > (data.size() - 1)) {
				if (page.getIndex() > 1) {
					page.setIndex((data.size() - 1) / page.getSize() + 1);
				}
				min = (page.getIndex() - 1) * page.getSize();
			}
			int max = min + page.getSize();
			if (max > data.size()) {
				max = data.size();
			}
			if (min > max) {
				min = 0;
			}
			page.setRecords((long)data.size());
			page.setData(data.subList(min, max));
		} else {
			page.setIndex(1);
		}
	}
	
	/**
	 * Sorts in place. A null or blank order, or a name with no entry in the map, leaves the list
	 * unchanged. For example, "-topic" looks up "topic" and sorts it descending.
	 */
	static <T> void sort(Map<String, Sort<T>> sorts, List<T> datas, String order) {
		String name = ((String)ObjectHelper.useOrDefault(order, "")).trim();
		if (!name.isEmpty()) {
			boolean descending = name.startsWith("-");
			if (descending) {
				name = name.substring(1);
			}
			Sort<T> sort = sorts.get(name);
			if (sort != null) {
				sort.doSort(datas, name, descending);
			}
		}
	}
	
}
