/*
 * Shared plumbing for the admin helpers: chained in-memory filters over data lists, name-keyed
 * sorting, slicing a list into a Page, and plain holders that pair module info with its bean or
 * handler. Callers run search, which copies the data and applies each Search in turn, then sort
 * with an order string, then pageOfList. Sorting therefore works on the copy made by search rather
 * than on the source collection.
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

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaProperties;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisInfo;

@SuppressWarnings({"unchecked", "rawtypes"})
final class HelperObject {

	private HelperObject() {}
	
	// Example: size 10, 25 records, index 3 gives 20..25. Index 4 gives min 30, which is past the
	// last position 24, so the index drops to 3 and the slice is again 20..25. Any index past the
	// end drops to the last page. An empty list sets only the index; records and data are not
	// touched.
	static void pageOfList(Page page, List<?> data) {
		if (data == null || data.isEmpty()) {
			page.setIndex(1);
		} else {
			// Zero-based start of the requested page, e.g. index 3 with size 10 starts at 20.
			int min = (page.getIndex() - 1) * page.getSize();
			// index past the end: go to the last page
			if (min > data.size() - 1) {
				// An index of 1 or less is kept as it is and only min is recomputed.
				if (page.getIndex() > 1) {
					// Last page number is (records - 1) / size + 1, so 25 records at size 10 gives
					// 24 / 10 + 1 = 3.
					page.setIndex((data.size() - 1) / page.getSize() + 1);
				}
				min = (page.getIndex() - 1) * page.getSize();
			}
			// max is exclusive and clipped to the list size, so the last page can be shorter than
			// size.
			int max = min + page.getSize();
			if (max > data.size()) {
				max = data.size();
			}
			if (min > max) {
				min = 0;
			}
			// records holds the full count, not the slice length, so the number of pages can be
			// derived from it.
			page.setRecords((long ) data.size());
			// subList is a view backed by data, not a copy.
			page.setData(data.subList(min, max));
		}
	}
	
	// Comparator that receives the direction; the implementations swap their operands when desc is
	// true.
	interface Sort<T> {
		int doSort(T first, T second, boolean desc);
	}
	
	// One filter step; the items it keeps feed the next step.
	interface Search<D, I> {
		List<D> doSearch(List<D> datas, I input);
	}
	
	static <T> void sort(List<T> datas, String order, Map<String, Sort<T>> map) {
		// A null or blank order leaves the list untouched.
		String name = ObjectHelper.useOrDefault(order, "").trim();
		if (!name.isEmpty()) {
			// a leading '-' selects descending order
			boolean descending = name.startsWith("-");
			if (descending) {
				name = name.substring(1);
			}
			// Unknown names such as "-nope" are ignored and the list keeps its order.
			Sort<T> sort = map.get(name);
			if (sort != null) {
				Collections.sort(datas, (o1, o2) -> sort.doSort(o1, o2, descending));
			}
		}
	}
	
	static <T, I> List<T> search(Collection<T> datas, I input, List<Search<T, I>> list) {
		List<T> result = new ArrayList<>(datas);
		// A null input skips all filters and returns every item.
		if (input != null) {
			for (Search<T, I> l : list) {
				result = l.doSearch(result, input);
			}
		}
		return result;
	}
	
	interface FilterString<T> {
		String accept(T t);
	}
	
	static <T> List<T> searchString(List<T> datas, String search, FilterString<T> filter) {
		// Both sides are lowercased, so "Topic" finds "my-topic".
		String string = ObjectHelper.useOrDefault(search, "").trim().toLowerCase();
		if (!string.isEmpty()) {
			try {
				// Decoding happens after lowercasing, so "a%20b" or "a+b" searches for "a b"; if
				// decoding throws, the exception is swallowed and the list comes back unfiltered.
				string = URLDecoder.decode(string, StandardCharsets.UTF_8.name());
				final String text = string;
				datas = ObjectHelper.filterList(datas, o -> {
					String value = filter.accept(o);
					// Items whose value is null never match a non-empty search.
					return value != null && value.toLowerCase().contains(text);
				});
			} catch (Exception e) {}
		}
		return datas;
	}
	
	interface FilterNumber<T, N extends Number> {
		N accept(T t);
	}
	
	static <T, N extends Number> List<T> searchNumber(List<T> datas, N search, FilterNumber<T, N> filter) {
		if (search != null) {
			datas = ObjectHelper.filterList(datas, o -> {
				N value = filter.accept(o);
				// Equality via equals; items with a null value are dropped.
				return value != null && value.equals(search);
			});
		}
		return datas;
	}
	
	interface FilterBoolean<T> {
		Boolean accept(T t);
	}
	
	static <T> List<T> searchBoolean(List<T> datas, Boolean search, FilterBoolean<T> filter) {
		if (search != null) {
			datas = ObjectHelper.filterList(datas, o -> {
				Boolean value = filter.accept(o);
				return value != null && value.equals(search);
			});
		}
		return datas;
	}
	
	interface FilterCollection<T> {
		Collection<String> accept(T t);
	}
	
	static <T> List<T> searchCollection(List<T> datas, Collection<String> search, FilterCollection<T> filter) {
		if (search != null && !search.isEmpty()) {
			// Only the first element of the search collection is used, trimmed and lowercased; an
			// item matches when any of its strings contains it.
			final String string = search.iterator().next().trim().toLowerCase();
			datas = ObjectHelper.filterList(datas, o -> {
				Collection<String> value = filter.accept(o);
				if (value != null && !value.isEmpty()) {
					for (String s : value) {
						if (s.toLowerCase().contains(string)) {
							return true;
						}
					}
				}
				return false;
			});
		}
		return datas;
	}
	
	static <T> List<T> searchCollection(List<T> datas, String search, FilterCollection<T> filter) {
		// Matches like the collection form, but a null or blank string skips the filter.
		String string = ObjectHelper.useOrDefault(search, "").trim().toLowerCase();
		if (!string.isEmpty()) {
			datas = ObjectHelper.filterList(datas, o -> {
				Collection<String> value = filter.accept(o);
				if (value != null && !value.isEmpty()) {
					for (String s : value) {
						if (s.toLowerCase().contains(string)) {
							return true;
						}
					}
				}
				return false;
			});
		}
		return datas;
	}
		
	static class AdminCacheInfo {

		private CacheInfo info;
		private Object handler;
		
		public void setInfo(CacheInfo info) {
			this.info = info;
		}
		
		public void setHandler(Object handler) {
			this.handler = handler;
		}
		
		public CacheInfo getInfo() {
			return info;
		}
		
		public Object getHandler() {
			return handler;
		}
	}
	
	static class AdminAuditInfo {
		private Map<String, AuditAccessible> auditAccessible;
		private Boolean isDefault;
		private AuditHandler handler;
		
		public void setAuditAccessible(Map<String, AuditAccessible> auditAccessible) {
			this.auditAccessible = auditAccessible;
		}
		
		public void setIsDefault(Boolean isDefault) {
			this.isDefault = isDefault;
		}
		
		public void setHandler(AuditHandler handler) {
			this.handler = handler;
		}
		
		public Map<String, AuditAccessible> getAuditAccessible() {
			return auditAccessible;
		}
		
		public Boolean getIsDefault() {
			return isDefault;
		}
		
		public AuditHandler getHandler() {
			return handler;
		}
	}
	
	static class AdminRedisInfo {
		private RedisInfo.Operation info;
		private Object bean;
		
		public void setInfo(RedisInfo.Operation info) {
			this.info = info;
		}
		
		public void setBean(Object bean) {
			this.bean = bean;
		}
		
		public RedisInfo.Operation getInfo() {
			return info;
		}
		
		public Object getBean() {
			return bean;
		}
	}
	
	static class AdminKafkaInfo {
		/**
		 * Fifteen seconds until setTimeout replaces it.
		 */
		private TimeValue timeout = TimeValue.of(TimeUnit.SECONDS, 15L);
		private Boolean isDefault;
		private KafkaProperties properties;
		private StringSet topicNames;
		private StringSet groupIds;
		private Object bean;
		
		public void setTimeout(TimeValue timeout) {
			this.timeout = timeout;
		}
		
		public void setIsDefault(Boolean isDefault) {
			this.isDefault = isDefault;
		}
		
		public void setProperties(KafkaProperties properties) {
			this.properties = properties;
		}
		
		public void setTopicNames(StringSet topicNames) {
			this.topicNames = topicNames;
		}
		
		public void setGroupIds(StringSet groupIds) {
			this.groupIds = groupIds;
		}
		
		public void setBean(Object bean) {
			this.bean = bean;
		}
		
		public TimeValue getTimeout() {
			return timeout;
		}
		
		public Boolean getIsDefault() {
			return isDefault;
		}
		
		public KafkaProperties getProperties() {
			return properties;
		}
		
		public StringSet getTopicNames() {
			return topicNames;
		}
		
		public StringSet getGroupIds() {
			return groupIds;
		}
		
		public Object getBean() {
			return bean;
		}
	}
		
}
