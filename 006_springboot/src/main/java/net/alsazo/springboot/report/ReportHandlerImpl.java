/*
 * Fills JasperReports prints from a ReportInput and exports them in the format of the input's
 * ReportType. The constructor caches, per report type, a no-argument exporter constructor and an
 * OutputStream-taking output constructor, keyed by their class names. A type whose lookup fails is
 * logged and left out, so exportReport and getReportTypes only accept types present in both maps.
 * createReport either exports through JasperExportManager or sends exportReport into an in-memory
 * buffer; both paths start with createPrint.
 */
package net.alsazo.springboot.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.util.FrameworkUtil;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportHandlerImpl implements ReportHandler {
	
	private static final Logger log = LoggerFactory.getLogger(ReportHandlerImpl.class);

	/**
	 * Keys are class-name strings, not report types, so types naming the same class share one
	 * entry; LinkedHashMap keeps lookup order.
	 */
	private final Map<String, Constructor<?>> exporters = new LinkedHashMap<>();
	private final Map<String, Constructor<?>> outputs = new LinkedHashMap<>();

	public ReportHandlerImpl() {
		for (ReportType reportType : ReportType.values()) {
			try {
				@SuppressWarnings("rawtypes")
				Constructor exporter = FrameworkUtil.classOf(reportType.getExporter()).getConstructor();
				exporters.put(reportType.getExporter(), exporter);
				
				@SuppressWarnings("rawtypes")
				Constructor output = FrameworkUtil.classOf(reportType.getOutput()).getConstructor(OutputStream.class);
				outputs.put(reportType.getOutput(), output);
			} catch (Exception e) {
				log.warn("Failed get exporter / output for: " + reportType.name() + " [exporter: " + reportType.getExporter() + ", output: " + reportType.getOutput() + "]", e);
			}			
		}
	}

	@Override
	public ReportResult createReport(ReportInput input, boolean useExportManager) throws Exception {
		ReportType type;		
		type = input.getType();
		byte[] bytes;
		// This path supports only PDF and XML, even if other types are registered; XML comes back
		// as a string and is stored as UTF-8 bytes.
		if (useExportManager) {
			JasperPrint print = createPrint(input);
			switch (type) {
			case PDF:
				bytes = JasperExportManager.exportReportToPdf(print);
				break;
			case XML:
				bytes = JasperExportManager.exportReportToXml(print).getBytes(StandardCharsets.UTF_8);
				break;
			default:
				throw new Exception("Unsupported use export manager for type: " + type.name());
			}
			return ReportResult.of(type, bytes);
		} else {
			// All bytes are held in memory until the export ends.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			exportReport(input, baos);
			bytes = baos.toByteArray();
			return ReportResult.of(type, bytes);
		}
	}

	@Override
	public ReportResult createReport(ReportInput input) throws Exception {
		return createReport(input, false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	@Override
	public void exportReport(ReportInput input, OutputStream outputStream) throws Exception {
		JasperPrint print = createPrint(input);
		ReportType type = input.getType();
		// Both class names must be registered, or the type is rejected before any exporter is
		// built.
		if (!exporters.containsKey(type.getExporter()) || !outputs.containsKey(type.getOutput())) {
			throw new Exception("Exporter / output is not available for type: " + type.name());
		}
		// A new exporter is created on each call, so no exporter state is kept between exports.
		JRAbstractExporter exporter = (JRAbstractExporter)exporters.get(type.getExporter()).newInstance();
		exporter.setExporterInput(new SimpleExporterInput(print));
		Object output = outputs.get(type.getOutput()).newInstance(outputStream);
		// The output must implement ExporterOutput; any other object throws before anything is
		// written.
		if (output instanceof OutputStreamExporterOutput) {
			exporter.setExporterOutput((OutputStreamExporterOutput)output);
		} else if (output instanceof ExporterOutput) {
			exporter.setExporterOutput((ExporterOutput)output);
		} else {
			throw new Exception("Exporter is not defined for type: " + type.name());
		} 
		// Writes into the caller's stream; this method does not close it.
		exporter.exportReport();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public JasperPrint createPrint(ReportInput input) throws JRException {
		JasperReport jReport = input.getReport();
		JRDataSource jrDataSource = null;
		
		Collection<?> datasource = input.getDatasource();
		// The data source is chosen only from the first element: a Map gives a map data source, an
		// Object[] gives a bean array and anything else a bean collection. A null or empty
		// collection gives JREmptyDataSource, whose no-argument form yields a single empty record.
		if (datasource != null && !datasource.isEmpty()) {
			Object first = datasource.iterator().next();
			if (first instanceof Map) {
				jrDataSource = new JRMapCollectionDataSource((Collection)datasource);
			} else if (first instanceof Object[]) {
				// Arrays are flattened one level: [[b1, b2], b3] becomes [b1, b2, b3].
				List<Object> beans = new ArrayList<>();
				for (Object element : datasource) {
					if (element instanceof Object[]) {
						beans.addAll(Arrays.asList((Object[]) element));
					} else {
						beans.add(element);
					}
				}
				jrDataSource = new JRBeanArrayDataSource(beans.toArray());
			} else {
				jrDataSource = new JRBeanCollectionDataSource(datasource);
			}
		} else {
			jrDataSource = new JREmptyDataSource();
		}
		// Parameters are passed exactly as stored, including null when none were set.
		return JasperFillManager.fillReport(jReport, input.getParameters(), jrDataSource);
	}

	@Override
	public List<ReportType> getReportTypes() {
		// A new list in enum order, holding only types that have both an exporter and an output
		// cached.
		List<ReportType> reportTypes = new ArrayList<>();
		for (ReportType reportType : ReportType.values()) {
			if (exporters.containsKey(reportType.getExporter()) && outputs.containsKey(reportType.getOutput())) {
				reportTypes.add(reportType);
			}
		}
		return reportTypes;
	}

}
