/*
 * Cyclic counter backed by an AtomicInteger: next steps the value up by one and wraps from max
 * back to min. The bounds are set fluently, and only update checks a value against them.
 */
package net.alsazo.springboot.object;

import java.util.concurrent.atomic.AtomicInteger;

public class CounterInteger {

	private final AtomicInteger counter = new AtomicInteger(0);
	
	private Integer min = 0;
	private Integer max = Integer.MAX_VALUE;
	
	public CounterInteger min(Integer min) {
		if (min == null) {
			throw new IllegalArgumentException("min required");
		}
		this.min = min;
		return this;
	}
	
	public Integer min() {
		return min;
	}
	
	public CounterInteger max(Integer max) {
		if (max == null) {
			throw new IllegalArgumentException("max required");
		}
		this.max = max;
		return this;
	}
	
	public Integer max() {
		return max;
	}
	
	public Integer value() {
		return counter.get();
	}
	
	/**
	 * Retries compareAndSet until no other thread changed the value in between, then returns the
	 * new value. With min 0 and max 2, a fresh counter yields 1, 2, 0, 1; a value left above a
	 * lowered max also wraps to min.
	 */
	public Integer next() {
		int current;
		int next;
		do {
			current = counter.get();
			next = current >= max ? min : current + 1;
		} while (!counter.compareAndSet(current, next));
		return next; 
	}
	
	/**
	 * Rejects null and anything outside min to max inclusive; the loop then replaces whatever
	 * value is current.
	 */
	public CounterInteger update(Integer value) {
		if (value == null || value < min || value > max) {
			throw new IllegalArgumentException("invalid value: " + value);
		}
		int current;
		do {
			current = counter.get();
		} while (!counter.compareAndSet(current, value));
		return this;
	}
	
	public CounterInteger reset() {
		int current;
		do {
			current = counter.get();
		} while (!counter.compareAndSet(current, min));
		return this;
	}
			
}
