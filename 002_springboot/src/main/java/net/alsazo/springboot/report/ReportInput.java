/*
 * Holds everything needed for one report request: the compiled report, the output type, the fill
 * parameters, the data rows, or a ready exporter used when no type is set. Each setter returns
 * this, so a request can be built in one chained expression.
 */
package net.alsazo.springboot.report;

import java.util.Collection;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JasperReport;

public class ReportInput {
	
	@Getter private JasperReport report;
	@Getter private ReportType type; 
	@Getter private MapStringObject parameters;
	@Getter private Collection<?> datasource; 
	
	/**
	 * Read only when the type is null; it must then be fully configured by the caller.
	 */
	@Getter private JRAbstractExporter exporter;
	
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
	 * A null name is ignored. The parameter map is created on first use, so parameters can be
	 * added one at a time without calling setParameters first.
	 */
	public ReportInput setParameter(String name, Object value) {
		if (name != null) {
			parameters = ObjectHelper.useOrDefault(parameters, MapStringObject::new);
			parameters.put(name, value);
		}
		return this;
	}
	
	public ReportInput setDatasource(Collection<?> datasource) {
		this.datasource = datasource;
		return this;
	}
	
	public ReportInput setExporter(JRAbstractExporter exporter) {
		this.exporter = exporter;
		return this;
	}
	
}
