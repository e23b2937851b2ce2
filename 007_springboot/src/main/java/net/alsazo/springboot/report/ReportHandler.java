/*
 * Declares report generation: filling a compiled Jasper report from a ReportInput into a print,
 * and exporting that print as bytes, optionally through the export manager.
 */
package net.alsazo.springboot.report;

import net.alsazo.springboot.exception.CommonException;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

public interface ReportHandler {

	JasperPrint createPrint(ReportInput input) throws JRException;
	
	ReportResult createReport(ReportInput input, boolean useExportManager) throws CommonException;
	
	ReportResult createReport(ReportInput input) throws CommonException;
	
}
