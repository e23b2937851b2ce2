/*
 * Long counterpart of the integer counter: an AtomicLong that next advances by one and wraps from
 * max to min, with bounds checked only by update.
 */
package net.alsazo.springboot.object;

import java.util.concurrent.atomic.AtomicLong;

public class CounterLong {

	/**
	 * Starts at 0 whatever min is, so with min 5 and max 10 the first next returns 1, and values
	 * below min persist until the counter reaches max.
	 */
	private final AtomicLong counter = new AtomicLong(0);
	
	private Long min = 0L;
	private Long max = Long.MAX_VALUE;
	
	public CounterLong min(Long min) {
		if (min == null) {
			throw new IllegalArgumentException("min required");
		}
		this.min = min;
		return this;
	}
	
	public Long min() {
		return min;
	}
	
	public CounterLong max(Long max) {
		if (max == null) {
			throw new IllegalArgumentException("max required");
		}
		this.max = max;
		return this;
	}
	
	public Long max() {
		return max;
	}
	
	public Long value() {
		return counter.get();
	}
	
	/**
	 * The compareAndSet loop makes the read, the wrap test and the write one atomic step; a value
	 * at or above max becomes min.
	 */
	public Long next() {
		Long current;
		Long next;
		do {
			current = counter.get();
			next = current >= max ? min : current + 1;
		} while (!counter.compareAndSet(current, next));
		return next; 
	}
	
	public CounterLong update(Long value) {
		if (value == null || value < min || value > max) {
			throw new IllegalArgumentException("invalid value: " + value);
		}
		Long current;
		do {
			current = counter.get();
		} while (!counter.compareAndSet(current, value));
		return this;
	}
	
	/**
	 * Setting min alone never moves the counter; only reset or a wrap in next does.
	 */
	public CounterLong reset() {
		Long current;
		do {
			current = counter.get();
		} while (!counter.compareAndSet(current, min));
		return this;
	}
			
}
