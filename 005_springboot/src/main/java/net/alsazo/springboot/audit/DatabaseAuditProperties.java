/*
 * Groups settings for database-backed auditing into five nested serializable sections: table name
 * affixes, column names for each audit record part, enable switches, generation options and column
 * lengths. Every setter returns its own object for chaining. Every value is a boxed type, so an
 * unset option reads as null and callers must supply their own default. Values are stored as
 * given, with no checks.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;

import lombok.Getter;

public class DatabaseAuditProperties implements Serializable {
	
	private static final long serialVersionUID = -4459451164723739595L;
	
	/**
	 * Each section stays null until its setter is called, so getTable and the other getters can
	 * return null.
	 */
	@Getter private Table table;
	@Getter private Column column;
	@Getter private Enable enable;
	@Getter private Generate generate;
	@Getter private Length length;
	
	public DatabaseAuditProperties setTable(Table table) {
		this.table = table;
		return this;
	}

	public DatabaseAuditProperties setColumn(Column column) {
		this.column = column;
		return this;
	}
	
	public DatabaseAuditProperties setEnable(Enable enable) {
		this.enable = enable;
		return this;
	}
	
	public DatabaseAuditProperties setGenerate(Generate generate) {
		this.generate = generate;
		return this;
	}
	
	public DatabaseAuditProperties setLength(Length length) {
		this.length = length;
		return this;
	}
	
	/**
	 * Two optional strings, prefix and suffix, stored exactly as given.
	 */
	public static class Table implements Serializable {
		
		private static final long serialVersionUID = 8822817763381234178L;
		
		@Getter private String prefix;
		@Getter private String suffix;
		
		public Table setPrefix(String prefix) {
			this.prefix = prefix;
			return this;
		}
		
		public Table setSuffix(String suffix) {
			this.suffix = suffix;
			return this;
		}
	}
	
	/**
	 * One string per AuditObject field, matching its nine field names one to one, including the
	 * transient content.
	 */
	public static class Column implements Serializable {
		
		private static final long serialVersionUID = 51641247746507924L;
		
		@Getter private String id;
		@Getter private String type;
		@Getter private String replica;
		@Getter private String auditor;
		@Getter private String action;
		@Getter private String info;
		@Getter private String content;
		@Getter private String bytes;
		@Getter private String entry;
		
		public Column setId(String id) {
			this.id = id;
			return this;
		}
		
		public Column setType(String type) {
			this.type = type;
			return this;
		}
		
		public Column setReplica(String replica) {
			this.replica = replica;
			return this;
		}
		
		public Column setAuditor(String auditor) {
			this.auditor = auditor;
			return this;
		}
		
		public Column setAction(String action) {
			this.action = action;
			return this;
		}
		
		public Column setInfo(String info) {
			this.info = info;
			return this;
		}
		
		public Column setContent(String content) {
			this.content = content;
			return this;
		}
		
		public Column setBytes(String bytes) {
			this.bytes = bytes;
			return this;
		}
		
		public Column setEntry(String entry) {
			this.entry = entry;
			return this;
		}
	}
	
	/**
	 * Four nullable switches; a null Boolean is neither true nor false, so reading one through
	 * auto-unboxing throws NullPointerException.
	 */
	public static class Enable implements Serializable {
		
		private static final long serialVersionUID = -4431231018508291673L;
		
		@Getter private Boolean audit;
		@Getter private Boolean rowid;
		@Getter private Boolean index;
		@Getter private Boolean any;
		
		public Enable setAudit(Boolean audit) {
			this.audit = audit;
			return this;
		}
		
		public Enable setRowid(Boolean rowid) {
			this.rowid = rowid;
			return this;
		}
		
		public Enable setIndex(Boolean index) {
			this.index = index;
			return this;
		}
		
		public Enable setAny(Boolean any) {
			this.any = any;
			return this;
		}
	}
	
	/**
	 * table is a nullable switch; the three Integer options take zero, negative and null values
	 * alike, since nothing here limits their range.
	 */
	public static class Generate implements Serializable {
		
		private static final long serialVersionUID = -8083719762679515323L;
		
		@Getter private Boolean table;
		@Getter private Integer threads;
		/**
		 * maxPrecision and maxScale are stored separately; nothing here requires the scale to stay
		 * within the precision.
		 */
		@Getter private Integer maxPrecision;
		@Getter private Integer maxScale;
		
		public Generate setTable(Boolean table) {
			this.table = table;
			return this;
		}
		
		public Generate setThreads(Integer threads) {
			this.threads = threads;
			return this;
		}
		
		public Generate setMaxPrecision(Integer maxPrecision) {
			this.maxPrecision = maxPrecision;
			return this;
		}
		
		public Generate setMaxScale(Integer maxScale) {
			this.maxScale = maxScale;
			return this;
		}
	}
	
	/**
	 * Integer sizes for five columns only: id, type, action, auditor and info; the other Column
	 * entries have no length setting here, and a null size means unset.
	 */
	public static class Length implements Serializable {
		
		private static final long serialVersionUID = -6067715555152281033L;
		
		@Getter private Integer id;
		@Getter private Integer type;
		@Getter private Integer action;
		@Getter private Integer auditor;
		@Getter private Integer info;
		
		public Length setId(Integer id) {
			this.id = id;
			return this;
		}
		
		public Length setType(Integer type) {
			this.type = type;
			return this;
		}
		
		public Length setAction(Integer action) {
			this.action = action;
			return this;
		}
		
		public Length setAuditor(Integer auditor) {
			this.auditor = auditor;
			return this;
		}
		
		public Length setInfo(Integer info) {
			this.info = info;
			return this;
		}
	}

}
