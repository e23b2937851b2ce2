/*
 * Fills a compiled Jasper report from a ReportInput and exports it as bytes in the format its
 * ReportType names. createPrint chooses a data source from the first datasource element and fills
 * the report with the input's parameters. createReport then either uses the export manager, for
 * PDF and XML only, or builds the exporter and output classes named by the type by reflection and
 * writes into an in-memory buffer. Fill and export failures alike are wrapped in CommonException.
 */
package net.alsazo.springboot.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;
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

public class ReportHandlerImpl implements ReportHandler {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ReportResult createReport(ReportInput input, boolean useExportManager) throws CommonException {
		try {
			// Filling runs inside the try, so a JRException from createPrint is wrapped the same
			// way as an export error.
			JasperPrint print = createPrint(input);
			byte[] bytes = null;
			ReportType type = input.getType();
			// gunakan hanya untuk PDF dan XML
			if (useExportManager) {
				switch (type) {
					case PDF:
						bytes = JasperExportManager.exportReportToPdf(print);
						break;
					case XML:
						// The XML export comes back as a String, so it is encoded as UTF-8 to form
						// the bytes.
						bytes = JasperExportManager.exportReportToXml(print).getBytes(StandardCharsets.UTF_8);
						break;
					default:
						// The catch below turns this into a CommonException.
						throw new Exception("Unsupported use export manager for type: " + type.name());
				}
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The exporter class name comes from the type, for example
				// net.sf.jasperreports.pdf.JRPdfExporter for PDF, and the new instance is cast to
				// JRAbstractExporter.
				JRAbstractExporter exporter = (JRAbstractExporter) BeanUtil.newInstance(BeanUtil.classOf(type.getExporter()));
				exporter.setExporterInput(new SimpleExporterInput(print));
				// The output class named by the type needs a public constructor taking one
				// OutputStream; wrapping baos makes the exporter write into memory.
				Object output = Class.forName(type.getOutput()).getConstructor(
					new Class[] {
						OutputStream.class
					}
				).newInstance(baos);
				if (output instanceof OutputStreamExporterOutput) {
					exporter.setExporterOutput((OutputStreamExporterOutput)output);
				} else if (output instanceof ExporterOutput) {
					exporter.setExporterOutput((ExporterOutput)output);
				} else {
					BeanUtil.nothing();
				}
				exporter.exportReport();
				// baos holds the complete document only after exportReport has returned.
				bytes = baos.toByteArray();
			}	
			return ReportResult.of(type, bytes);
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	@Override
	public ReportResult createReport(ReportInput input) throws CommonException {
		// Defaults to the reflective exporter path, which also handles the types other than PDF
		// and XML.
		return createReport(input, false);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public JasperPrint createPrint(ReportInput input) throws JRException {
		JasperReport jReport = input.getReport();
		JRDataSource jrDataSource = null;
		Collection<?> datasource = input.getDatasource();
		// A null or empty datasource fills from JREmptyDataSource, which by default supplies one
		// empty record.
		if(datasource != null && !datasource.isEmpty()) {
			// Only the first element decides which kind of data source is built.
			Object first = datasource.iterator().next();
			if(first instanceof Map) {
				jrDataSource = new JRMapCollectionDataSource((Collection)datasource);
			} else if(first instanceof Object[]) {
				// Array elements are flattened into one bean list and other elements are kept as
				// single beans, so [[a, b], c] becomes [a, b, c].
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
				jrDataSource = new JRBeanCollectionDataSource((Collection<?>)datasource);
			}
		} else {
			jrDataSource = new JREmptyDataSource();
		}
		// The input's parameters map is passed as held, without a copy.
		return JasperFillManager.fillReport(jReport, input.getParameters(), jrDataSource);
	}
	
}
