/*
 * Holds filter settings: a StringMap of headers, a trace flag and key, and a result-time flag with
 * its java.util.concurrent.TimeUnit. Each is set by a chained setter that returns this and read
 * through Lombok getters.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import net.alsazo.springboot.object.StringMap;

@Getter
public class FilterDefinition implements Serializable {

	/** serialVersionUID **/
	private static final long serialVersionUID = -1816709751746863753L;
	
	private StringMap headers;
	private Boolean traceEnable;							// trace filter enable
	private String traceKey;
	private Boolean resultTimeEnable;						// result time filter enable
	/**
	 * TimeUnit is an enum and so serializable; null means no unit was set, and this class chooses
	 * none.
	 */
	private TimeUnit resultTimeUnit;						// result time unit
	
	public FilterDefinition setHeaders(StringMap headers) {
		this.headers = headers;
		return this;
	}
	
	public FilterDefinition setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}
	
	public FilterDefinition setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	public FilterDefinition setResultTimeEnable(Boolean resultTimeEnable) {
		this.resultTimeEnable = resultTimeEnable;
		return this;
	}
	
	public FilterDefinition setResultTimeUnit(TimeUnit resultTimeUnit) {
		this.resultTimeUnit = resultTimeUnit;
		return this;
	}
	
	
}
