/*
 * Produces JasperReports output from a ReportInput. At class load, each ReportType's exporter and
 * output class names are resolved to constructors, and only the types that resolve are kept.
 * createReport either uses JasperExportManager directly (PDF and XML only) or buffers the output
 * of exportReport. exportReport fills the report through createPrint and streams it with a fresh
 * exporter. createPrint picks a JasperReports data source from the shape of the collection's first
 * element.
 */
package net.alsazo.springboot.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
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
import net.sf.jasperreports.export.ExporterInput;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;

@Slf4j
public class ReportHandlerImpl implements ReportHandler {
	
	/**
	 * Maps an exporter class name to its no-arg constructor; it is shared and read-only after
	 * static init.
	 */
	private static final Map<String, Constructor<?>> exporters;
	/**
	 * Maps an output class name to its constructor that takes an OutputStream.
	 */
	private static final Map<String, Constructor<?>> outputs;
	/**
	 * Lists only the types whose exporter and output classes both loaded; getReportTypes exposes
	 * this list.
	 */
	private static final List<ReportType> reportTypes;
	
	static {
		final Map<String, Constructor<?>> exporterConstructors = new LinkedHashMap<String, Constructor<?>>();
		final Map<String, Constructor<?>> outputConstructors = new LinkedHashMap<String, Constructor<?>>();
		final List<ReportType> usableReportTypes = new ArrayList<ReportType>();
		// A type whose classes fail to load is logged and skipped rather than failing class
		// initialisation.
		for (ReportType reportType : ReportType.values()) {
			try {
				Constructor<JRAbstractExporter> exporter = ObjectHelper.<JRAbstractExporter>classOf(reportType.getExporter()).getConstructor();
				Constructor<?> output = ObjectHelper.classOf(reportType.getOutput()).getConstructor(OutputStream.class);
				
				// Both maps are filled only after both constructors are found, so the maps and the
				// list stay consistent.
				exporterConstructors.put(reportType.getExporter(), exporter);
				outputConstructors.put(reportType.getOutput(), output);
				usableReportTypes.add(reportType);
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed get exporter / output for: {} [exporter: {}, output: {}]: {}", reportType.name(), reportType.getExporter(), reportType.getOutput(), "" + e)));
			}
		}
		exporters = Collections.unmodifiableMap(exporterConstructors);
		outputs = Collections.unmodifiableMap(outputConstructors);
		reportTypes = Collections.unmodifiableList(usableReportTypes);
	}
	
	
	/**
	 * With useExportManager set, only PDF and XML are supported and every other type throws. A
	 * null type always takes the streaming path, which then needs an exporter supplied in the
	 * input; the result then carries a null type.
	 */
	@Override
	public ReportResult createReport(ReportInput input, boolean useExportManager) throws Exception {
		final ReportType type = input.getType();
		if (useExportManager && type != null) {
			final JasperPrint print = createPrint(input);
			final byte[] bytes;
			switch (type) {
				case PDF: bytes = JasperExportManager.exportReportToPdf(print); break;
				// The String is converted with UTF-8, matching the XML's declared encoding.
				case XML: bytes = JasperExportManager.exportReportToXml(print).getBytes(StandardCharsets.UTF_8); break;
				default : throw new Exception("Unsupported use export manager for type: " + type.name());
			}
			return ReportResult.of(type, bytes);
		} else {
			// The whole report is held in memory before the bytes are returned.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			exportReport(input, baos);
			final byte[] bytes = baos.toByteArray();
			return ReportResult.of(type, bytes);
		}
	}
	
	@Override
	public ReportResult createReport(ReportInput input) throws Exception {
		return createReport(input, false);
	}
	
	/**
	 * When a type is given, a new exporter and output are built on each call and wired to the
	 * given stream. When there is no type, the caller's exporter is run as it is, so its input and
	 * output must already be set and outputStream is not used.
	 */
	@Override
	public void exportReport(ReportInput reportInput, OutputStream outputStream) throws Exception {
		final ReportType type = reportInput.getType();
		final JRAbstractExporter exporter;
		if (type != null) {
			// Also rejects types that were dropped during static initialisation.
			ErrorHelper.throwIf(!exporters.containsKey(type.getExporter()) || !outputs.containsKey(type.getOutput()), () -> StringHelper.format("Exporter / output is not available for type: {}", type.name()));
			exporter = (JRAbstractExporter)exporters.get(type.getExporter()).newInstance();
			final ExporterOutput output = (ExporterOutput)outputs.get(type.getOutput()).newInstance(outputStream);
			exporter.setExporterOutput(output);
			final JasperPrint print = createPrint(reportInput);
			final ExporterInput input = new SimpleExporterInput(print);
			exporter.setExporterInput(input);
		} else {
			exporter = reportInput.getExporter();
			ErrorHelper.throwNull(exporter, () -> "exporter / type required");
		}
		exporter.exportReport();		
	}
	
	/**
	 * Null or empty data gives JREmptyDataSource, which supplies a single empty record. Otherwise
	 * only the first element decides the kind: a Map gives a map data source, an array flattens
	 * every array element one level, and anything else, including a null first element, gives a
	 * bean collection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public JasperPrint createPrint(ReportInput reportInput) throws JRException {
		final JasperReport jReport = reportInput.getReport();
		final JRDataSource jrDataSource;
		final Collection<?> datasource = reportInput.getDatasource();
		if (datasource != null && !datasource.isEmpty()) {
			final Object first = datasource.iterator().next();
			if (ObjectHelper.isInstance(Map.class, first)) {
				jrDataSource = new JRMapCollectionDataSource((Collection)datasource);
			} else if (first != null && first.getClass().isArray()) {
				final List<Object> beans = new ArrayList<Object>();
				for (Object element : datasource) {
					// For example, [[a, b], [c], d] becomes the beans a, b, c, d; non-array
					// elements are added unchanged.
					if (element != null && element.getClass().isArray()) {
						for (int i = 0; i < Array.getLength(element); i++) {
							beans.add(Array.get(element, i));
						}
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
		return JasperFillManager.fillReport(jReport, reportInput.getParameters(), jrDataSource);
	}
	
	@Override
	public List<ReportType> getReportTypes() {
		return reportTypes;
	}

}
