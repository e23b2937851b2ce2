/*
 * Maps each report format to a fully qualified JasperReports exporter class name, an exporter
 * output class name and the MIME type of the result. ReportHandlerImpl loads the exporter and
 * output names by reflection, so a name must resolve on the classpath when its type is used.
 */
package net.alsazo.springboot.report;

public enum ReportType {

    	/**
    	 * PDF and XML are also the only types the export manager path in ReportHandlerImpl
    	 * accepts.
    	 */
    	PDF     (
    			"net.sf.jasperreports.pdf.JRPdfExporter",
    			"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
    			"application/pdf"
    	),
    	XLS     (
    			"net.sf.jasperreports.engine.export.JRXlsExporter",
    			"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
    			"application/vnd.ms-excel"
    	),
    	XLSX    (
    			"net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter",
    			"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
    			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    	),
    	/**
    	 * RTF, CSV and TXT pair with SimpleWriterExporterOutput rather than a plain stream output.
    	 */
    	RTF		(
    			"net.sf.jasperreports.engine.export.JRRtfExporter",
    			"net.sf.jasperreports.export.SimpleWriterExporterOutput",
    			"application/rtf"
    	),
    	DOCX    (
    			"net.sf.jasperreports.engine.export.ooxml.JRDocxExporter",
    			"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
    			"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    	),
    	PPTX    (
    			"net.sf.jasperreports.engine.export.ooxml.JRPptxExporter",
    			"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
    			"application/vnd.openxmlformats-officedocument.presentationml.presentation"
    	),
    	CSV     (
    			"net.sf.jasperreports.engine.export.JRCsvExporter",
    			"net.sf.jasperreports.export.SimpleWriterExporterOutput",
    			"text/csv"
    	),
    	TXT     (
    			"net.sf.jasperreports.engine.export.JRTextExporter",
    			"net.sf.jasperreports.export.SimpleWriterExporterOutput",
    			"text/plain"
    	),
    	XML     (
    			"net.sf.jasperreports.engine.export.JRXmlExporter",
    			"net.sf.jasperreports.export.SimpleXmlExporterOutput",
    			"text/xml"
    	),
    	JSON    (
    			"net.sf.jasperreports.engine.export.JsonExporter",
    			"net.sf.jasperreports.export.SimpleJsonExporterOutput",
    			"application/json"
    	),
    	/**
    	 * SWF shares SimpleXmlExporterOutput with XML but uses its own exporter.
    	 */
    	SWF     (
    			"net.sf.jasperreports.engine.export.JRXml4SwfExporter",
    			"net.sf.jasperreports.export.SimpleXmlExporterOutput",
    			"application/x-shockwave-flash"
    	),
    	HTML    (
    			"net.sf.jasperreports.engine.export.HtmlExporter",
    			"net.sf.jasperreports.export.SimpleHtmlExporterOutput",
    			"text/html"
    	)
    	;
    	
	/**
	 * Class name that ReportHandlerImpl instantiates and casts to JRAbstractExporter.
	 */
	private final String exporter;
	/**
	 * Class name whose OutputStream constructor ReportHandlerImpl calls with its in-memory buffer.
	 */
	private final String output;
	/**
	 * MIME type describing the exported bytes.
	 */
	private final String contentType;
    	
    	private ReportType(String exporter, String output, String contentType) {
    		this.exporter = exporter;
    		this.output = output;
    		this.contentType = contentType;
    	}
    	
    	public String getExporter() {
    		return exporter;
    	}

    	public String getOutput() {
    		return output;
    	}

    	public String getContentType() {
    		return contentType;
    	}
    	
    }
