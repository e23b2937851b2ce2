/*
 * Holds everything one report fill needs: the compiled report, output type, parameters and data
 * collection, each setter returning this for chaining. Parameters and datasource are transient, so
 * Java serialization keeps only the report and type.
 */
package net.alsazo.springboot.report;

import java.io.Serializable;
import java.util.Collection;

import net.alsazo.springboot.object.MapStringObject;
import net.sf.jasperreports.engine.JasperReport;

public class ReportInput implements Serializable {
	
	private static final long serialVersionUID = 2722274546024554495L;
	
	private JasperReport report;
	private ReportType type;
	private transient MapStringObject parameters;
	private transient Collection<?> datasource;
	
	public ReportInput setReport(JasperReport report) {
		this.report = report;
		return this;
	}

	public ReportInput setType(ReportType type) {
		this.type = type;
		return this;
	}

	public ReportInput setParameters(MapStringObject parameters) {
		this.parameters = parameters;
		return this;
	}
	
	/**
	 * The map is created on first use; a repeated name overwrites its earlier value.
	 */
	public ReportInput setParameter(String name, Object value) {
		if (this.parameters == null) {
			this.parameters = new MapStringObject();
		}
		this.parameters.put(name, value);
		return this;
	}
	
	/**
	 * Merges into the current map, unlike setParameters, which replaces the map reference.
	 */
	public ReportInput setAllParameter(MapStringObject parameters) {
		if (this.parameters == null) {
			this.parameters = new MapStringObject();
		}
		this.parameters.putAll(parameters);
		return this;
	}

	public ReportInput setDatasource(Collection<?> datasource) {
		this.datasource = datasource;
		return this;
	}



	public JasperReport getReport() {
		return report;
	}


	public ReportType getType() {
		return type;
	}


	public MapStringObject getParameters() {
		return parameters;
	}


	public Collection<?> getDatasource() {
		return datasource;
	}

}
