/*
 * Serializable paging descriptor holding a page index and size, record and page totals, a count
 * flag, and transient result data and extra info. All constructors and of factories route through
 * one constructor that picks between each argument and a fallback through ObjectHelper, while the
 * plain setters store values unchecked. setRecords derives total from size, and of(Page) builds a
 * copy of another page.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

public class Page implements Serializable {
		
	private static final long serialVersionUID = -6777969103590595404L;
	
	public static final Integer DEFAULT_PAGE_SIZE = 20;

	@Getter private Integer index;
	@Getter private Integer size;
	@Getter private Integer total;
	@Getter private Long records;
	/**
	 * Transient like info, so the result list and the extra map are lost when a page is
	 * serialized.
	 */
	@Getter private transient List<?> data;
	@Getter private transient MapStringObject info;
	@Getter private Boolean count;

	public Page() {
		this(null, null, null);
	}
	
	public Page(Integer index) {
		this(index, null, null);
	}

	public Page(Integer index, Integer size) {
		this(index, size, null);
	}
	
	public Page(Integer index, Integer size, Boolean count) {
		// Index and size are kept only when non-null and positive; otherwise the fallbacks are 1
		// and DEFAULT_PAGE_SIZE, and a null count becomes FALSE.
		this.index = ObjectHelper.useOrElse(index != null && index > 0, index, 1);
		this.size = ObjectHelper.useOrElse(size != null && size > 0, size, DEFAULT_PAGE_SIZE);
		this.count = ObjectHelper.useOrDefault(count, Boolean.FALSE);
	}
	
	public Page setIndex(Integer index) {
		this.index = index;
		return this;
	}
	
	public Page setSize(Integer size) {
		this.size = size;
		return this;
	}
	
	public Page setTotal(Integer total) {
		this.total = total;
		return this;
	}
		
	public Page setCount(Boolean count) {
		this.count = count;
		return this;
	}
	
	public Page setRecords(Long records) {
		this.records = records;
		// Reads size, so size should be set first. With 45 records and size 20, total becomes
		// ceil(2.25) = 3; null records leave total unchanged.
		if (records != null && size > 0) {
			this.total = (int) Math.ceil((double) records / (double) size);
		}
		return this;
	}
	
	public Page setData(List<?> data) {
		this.data = data;
		return this;
	}
	
	public Page setInfo(MapStringObject info) {
		this.info = info;
		return this;
	}
	
	public Page setInfo(String key, Object value) {
		if (this.info == null) {
			this.info = new MapStringObject();
		}
		this.info.put(key, value);
		return this;
	}
	
	public static Page of(Integer index) {
		return new Page(index, null, null);
	}
	
	public static Page of(Integer index, Integer size) {
		return new Page(index, size, null);
	}
	
	public static Page of(Integer index, Integer size, Boolean count) {
		return new Page(index, size, count);
	}
	
	/**
	 * Data and info are copied into new collections holding the same elements. setRecords runs
	 * before setSize, so its derived total uses DEFAULT_PAGE_SIZE, and the later setTotal then
	 * replaces it with the source's total, null included.
	 */
	public static Page of(Page page) {
		if (page != null) {
			return new Page()
					.setCount(ObjectHelper.useOrDefault(page.getCount(), Boolean.FALSE))
					.setData(ObjectHelper.callOrElse(page.getData() != null, () -> new ArrayList<>(page.getData()), () -> null))
					.setIndex(ObjectHelper.useOrDefault(page.getIndex(), 1))
					.setInfo(ObjectHelper.callOrElse(page.getInfo() != null, () -> new MapStringObject(page.getInfo()), () -> null))
					.setRecords(ObjectHelper.useOrDefault(page.getRecords(), null))
					.setSize(ObjectHelper.useOrDefault(page.getSize(), DEFAULT_PAGE_SIZE))
					.setTotal(ObjectHelper.useOrDefault(page.getTotal(), null))
					;
		} else {
			return new Page();
		}
	}
			
}
