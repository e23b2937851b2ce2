/*
 * Carries what a report run needs: the compiled report, the output type, fill parameters and data
 * rows, set through chained setters that each return this.
 */
package net.alsazo.springboot.report;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

public class ReportInput implements Serializable {

	private static final long serialVersionUID = 2722274546024554495L;
	
	private JasperReport report;
	
	private ReportType type;
	
	/**
	 * Parameters and datasource are transient, so a deserialized copy keeps only report and type
	 * and has both of these null.
	 */
	private transient Map<String, Object> parameters;
	
	private transient Collection<?> datasource;
	
	public JasperReport getReport() {
		return report;
	}

	public ReportInput setReport(JasperReport report) {
		this.report = report;
		return this;
	}

	public ReportType getType() {
		return type;
	}

	public ReportInput setType(ReportType type) {
		this.type = type;
		return this;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Stores the caller's map itself, so later setParameter calls write into that same map.
	 */
	public ReportInput setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
		return this;
	}
	
	/**
	 * Creates a HashMap on first use; a repeated name replaces the earlier value.
	 */
	public ReportInput setParameter(String name, Object value) {
		if (parameters == null) {
			parameters = new HashMap<>();
		}
		parameters.put(name, value);
		return this;
	}
	
	/**
	 * Entries from map override existing ones with the same name.
	 */
	public ReportInput setAllParameter(Map<String, Object> map) {
		if (parameters == null) {
			parameters = new HashMap<>();
		}
		parameters.putAll(map);
		return this;
	}

	public Collection<?> getDatasource() {
		return datasource;
	}

	public ReportInput setDatasource(Collection<?> datasource) {
		this.datasource = datasource;
		return this;
	}
	
}
