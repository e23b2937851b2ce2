/*
 * Contract for filling a JasperReports print from a ReportInput and turning it into bytes or into
 * a caller's stream, and for listing the report types an implementation can export.
 */
package net.alsazo.springboot.report;

import java.io.OutputStream;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

public interface ReportHandler {
	
	public JasperPrint createPrint(ReportInput input) throws JRException;
	
	public ReportResult createReport(ReportInput input, boolean useExportManager) throws Exception;
	
	public ReportResult createReport(ReportInput input) throws Exception;
	
	public void exportReport(ReportInput input, OutputStream outputStream) throws Exception;
	
	public List<ReportType> getReportTypes();

}
