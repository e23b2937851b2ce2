/*
 * Holds plain data holders that the admin handler fills for cache, audit, Redis and Kafka views,
 * and static helpers that filter, sort and page in-memory lists. A listing usually flows through
 * three stages. First, search copies a collection and runs each Search step on the previous step's
 * output, and a step can delegate to one of the searchX filters with an accessor lambda. Next,
 * sort reorders the list by a named comparator. Last, pageOfList cuts one page and writes the
 * total and that slice into the Page.
 */
package net.alsazo.springboot.admin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisInfo;

final class HelperObject {
	
	private HelperObject() {}
	
	@Getter
	@Setter
	static class AdminCacheInfo {
		private CacheInfo info;
		private Object handler;
	}
	
	@Getter
	@Setter
	static class AdminAuditInfo {
		private Map<String, AuditAccessible> auditAccessible;
		private Boolean isDefault;
		private AuditHandler handler;
	}
	
	@Getter
	@Setter
	static class AdminRedisInfo {
		private RedisInfo.Operation info;
		private Object bean;
	}
	
	@Getter
	@Setter
	static class AdminKafkaInfo {
		/**
		 * Defaults to 15 seconds unless a caller sets another value.
		 */
		private TimeValue timeout = TimeValue.of(TimeUnit.SECONDS, 15L);
		
		private Boolean	isDefault;
		
		private StringSet			topicNames;
		private StringSet			groupIds;
		
		/**
		 * HelperKafka casts this to KafkaManager without a check, so any other type fails with
		 * ClassCastException.
		 */
		private Object bean; // KafkaManager
		
		private Long timestamp;
	}
	
	interface Sort <T> {
		int doSort(T o1, T o2, boolean desc);
	}
	
	interface Search <D, I> {
		List<D> doSearch(List<D> datas, I input);
	}
	
	interface FilterString <T> {
		String accept(T item);
	}
	
	interface FilterNumber <T, N extends Number> {
		N accept(T item);
	}
	
	interface FilterBoolean <T> {
		Boolean accept(T item);
	}
	
	interface FilterCollection <T> {
		Collection<String> accept(T item);
	}
	
	/**
	 * Page indexes are 1-based. If the requested page starts past the end, the index is clamped to
	 * the last page. For example, with 25 items, size 10 and index 5, min is 40, which is more
	 * than 24, so the index becomes 24/10+1 = 3, min becomes 20 and max is cut from 30 to 25. For
	 * null or empty data the method only resets the index to 1, leaving records and data as they
	 * were.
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
			page.setRecords( (long)data.size());
			// subList is a view backed by the caller's list, not a copy.
			page.setData(data.subList(min, max));
		} else {
			page.setIndex(1);
		}
	}
	
	/**
	 * The order string names a key in map, and a leading "-" makes the sort descending. For
	 * example, "-name" looks up "name" with desc true. A blank order or an unknown key leaves the
	 * list untouched. Otherwise the list is sorted in place, and each Sort must apply the flag
	 * itself.
	 */
	static <T> void sort(List<T> datas, String order, Map<String, Sort<T>> map) {
		String name = ObjectHelper.useOrDefault(order, "").trim();
		if (!name.isEmpty()) {
			boolean descending = name.startsWith("-");
			if (descending) {
				name = name.substring(1);
			}
			Sort<T> sort = map.get(name);
			if (sort != null) {
				Collections.sort(datas, (o1, o2) -> sort.doSort(o1, o2, descending));
			}
		}
	}
	
	/**
	 * Filters a fresh copy so the source collection is never modified. A null input returns the
	 * whole copy unfiltered.
	 */
	static <T, I> List<T> search(Collection<T> datas, I input, List<Search<T,I>> list) {
		List<T> result = new ArrayList<>(datas);
		if (input != null) {
			for (Search<T, I> step : list) {
				result = step.doSearch(result, input);
			}
		}
		return result;
	}
	
	/**
	 * The term is trimmed, lowercased and then URL-decoded, so "foo%20bar" matches "foo bar"
	 * case-insensitively. Items whose accessor returns null are dropped.
	 */
	static <T> List<T> searchString(List<T> datas, String search, FilterString<T> filter) {
		String string = ObjectHelper.useOrDefault(search, "").trim().toLowerCase();
		if (!string.isEmpty()) {
			try {
				String text = URLDecoder.decode(string, StandardCharsets.UTF_8.name());
				datas = ObjectHelper.filterList(
					datas, 
					o -> {
						String value = filter.accept(o);
						return value != null && value.toLowerCase().contains(text);
					}
				);
			} catch (Exception e) {}
		}
		return datas;
	}
	
	/**
	 * Matching uses equals, so the boxed types must agree: an Integer 5 never equals a Long 5.
	 */
	static <T, N extends Number> List<T> searchNumber(List<T> datas, N search, FilterNumber<T, N> filter) {
		if (search != null) {
			datas = ObjectHelper.filterList(
				datas, 
				o -> {
					N value = filter.accept(o);
					return value != null && value.equals(search);
				}
			);
		}
		return datas;
	}
	
	static <T> List<T> searchBoolean(List<T> datas, Boolean search, FilterBoolean<T> filter) {
		if (search != null) {
			datas = ObjectHelper.filterList(
				datas,
				o -> {
					Boolean value = filter.accept(o);
					return value != null && value.equals(search);
				}
			);
		}
		return datas;
	}
	
	/**
	 * Only the first element the collection's iterator yields is used as the term. An item matches
	 * when any of its strings contains that term, ignoring case.
	 */
	static <T> List<T> searchCollection(List<T> datas, Collection<String> search, FilterCollection<T> filter) {
		if (search != null && !search.isEmpty()) {
			String string = search.iterator().next().trim().toLowerCase();	
			datas = ObjectHelper.filterList(
				datas, 
				o -> {
					Collection<String> value = filter.accept(o);
					if (value != null && !value.isEmpty()) {
						for (String s : value) {
							if (s.toLowerCase().contains(string)) {
								return true;
							}
						}
					}
					return false;
				}
			);
		}
		return datas;
	}
	
	/**
	 * A single-term form of the collection search. A null or blank term leaves the list
	 * unfiltered.
	 */
	static <T> List<T> searchCollection(List<T> datas, String search, FilterCollection<T> filter) {
		String string = ObjectHelper.useOrDefault(search, "").trim().toLowerCase();
		if (!string.isEmpty()) {
			datas = ObjectHelper.filterList(
				datas, 
				o -> {
					Collection<String> value = filter.accept(o);
					if (value != null && !value.isEmpty()) {
						for (String s : value) {
							if (s.toLowerCase().contains(string)) {
								return true;
							}
						}
					}
					return false;
				}
			);
		}
		return datas;
	}
	
}
