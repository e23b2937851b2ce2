/*
 * Holds a report type together with its exported bytes; both fields are final and set only through
 * of.
 */
package net.alsazo.springboot.report;

import java.io.Serializable;

public final class ReportResult implements Serializable {

	private static final long serialVersionUID = -8634196175930055033L;
	
	private final ReportType type;
	
	private final byte[] bytes;
	
	private ReportResult(ReportType type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}
	
	public static ReportResult of(ReportType type, byte[] bytes) {
		return new ReportResult(type, bytes);
	}

	public ReportType getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getBytes() {
		return bytes;
	}
	
}
