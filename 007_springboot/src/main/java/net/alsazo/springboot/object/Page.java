/*
 * Carries one page of a list query: the requested 1-based index and size, whether a count is
 * wanted, the total record count and the derived page total, the rows, and extra named values.
 * Only the constructors and the of factories normalise their inputs; the setters store values as
 * given.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Page<T> implements Serializable {

	private static final long serialVersionUID = -6777969103590595404L;
	
	public static final Integer DEFAULT_PAGE_SIZE = 20; 
	
	private Integer index;
	private Integer size;
	private Integer total;
	private Long records;
	/**
	 * data and info are transient, so Java serialization keeps only the paging numbers.
	 */
	private transient List<T> data;
	private transient Map<String, Object> info;
	private Boolean count;
	
	public Page() {
		this(null, null, null);
	}
	
	public Page(Integer index) {
		this(index, null, null);
	}
	
	public Page(Integer index, Integer size) {
		this(index, size, null);
	}
	
	/**
	 * A null or non-positive index becomes 1, a null or non-positive size becomes 20, and a null
	 * count becomes false.
	 */
	public Page(Integer index, Integer size, Boolean count) {
		this.index  = (index != null && index > 0) ? index : 1;
		this.size   = (size != null && size > 0) ? size : DEFAULT_PAGE_SIZE;
		this.count 	= (count != null ? count : Boolean.FALSE);
	}

	public Integer getIndex() {
		return index;
	}

	public Page<T> setIndex(Integer index) {
		this.index = index;
		return this;
	}

	public Integer getSize() {
		return size;
	}

	public Page<T> setSize(Integer size) {
		this.size = size;
		return this;
	}

	public Integer getTotal() {
		return total;
	}

	public Page<T> setTotal(Integer total) {
		this.total = total;
		return this;
	}

	public Boolean getCount() {
		return count;
	}

	public Page<T> setCount(Boolean count) {
		this.count = count;
		return this;
	}

	public Long getRecords() {
		return records;
	}

	public Page<T> setRecords(Long records) {
		this.records = records;
		// Recomputes total as records divided by size rounded up, e.g. 45 records with size 20
		// gives 2.25 and so 3 pages; a null records leaves the earlier total in place.
		if (records != null && size > 0) { 
			this.total = (int) Math.ceil((float) records / size);
		}
		return this;
	}

	public List<T> getData() {
		return data;
	}

	public Page<T> setData(List<T> data) {
		this.data = data;
		return this;
	}

	public Map<String, Object> getInfo() {
		return info;
	}
	
	public Page<T> setInfo(Map<String, Object> info) {
		this.info = info;
		return this;
	}
	
	public Page<T> setInfo(String name, Object value) {
		// Creates the map on first use; a repeated name replaces the earlier value.
		if (this.info == null) {
			this.info = new HashMap<String, Object>();
		}
		this.info.put(name, value);
		return this;
	}
	
	public static <T> Page<T> of(Integer pageIndex) {
		return new Page<T>(pageIndex, null, null);
	}
	
	public static <T> Page<T> of(Integer pageIndex, Integer pageSize) {
		return new Page<T>(pageIndex, pageSize, null);
	}
	
	public static <T> Page<T> of(Integer pageIndex, Integer pageSize, Boolean count) {
		return new Page<T>(pageIndex, pageSize, count);
	}
	
	public static <T> Page<T> empty() {
		return new Page<T>();
	}

}
