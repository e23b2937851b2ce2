/*
 * Feeds two rows through the example report and checks the output of each export format. Each
 * input is built with IntegExampleController.exampleInput from the report bean, a type, a title
 * and the rows. The output bytes are read as UTF-8 text only to check a leading signature or some
 * of the text. The error cases show which inputs createReport refuses and the message it gives.
 */
package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.example.integ.IntegExampleController;
import net.alsazo.springboot.report.ReportHandler;
import net.alsazo.springboot.report.ReportInput;
import net.alsazo.springboot.report.ReportType;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ReportTest {

	@Test
	void exampleReportExportsEveryAskedFormat() throws Exception {
		try (AnnotationConfigApplicationContext context = IntegContext.start(Map.of())) {
			ReportHandler handler = context.getBean(ReportHandler.class);
			JasperReport report = context.getBean(JasperReport.class);
			// Two rows with different names let the text formats show that more than one row was
			// written.
			List<Map<String, ?>> rows = List.of(Map.of("name", "apple", "amount", 3), Map.of("name", "pear", "amount", 5));

			// SWF is expected to be missing, matching the last check, where its exporter is not
			// available.
			assertThat(handler.getReportTypes()).contains(ReportType.PDF, ReportType.XLSX, ReportType.DOCX, ReportType.CSV, ReportType.HTML)
				.doesNotContain(ReportType.SWF);
			// Binary formats are checked by their first bytes: a PDF starts with "%PDF", while
			// XLSX and DOCX are zip packages that start with "PK".
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.PDF, "Fruit", rows)).getBytes())).startsWith("%PDF");
			// With true, the same input is expected to yield a PDF again, by the export route the
			// comment further down limits to PDF and XML.
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.PDF, "Fruit", rows), true).getBytes())).startsWith("%PDF");
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.XLSX, "Fruit", rows)).getBytes())).startsWith("PK");
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.DOCX, "Fruit", rows)).getBytes())).startsWith("PK");
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.CSV, "Fruit", rows)).getBytes()))
				.contains("Fruit").contains("apple").contains("pear");
			// TXT is not in the list checked above, but it still exports the title and both names.
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.TXT, "Fruit", rows)).getBytes()))
				.contains("Fruit").contains("apple").contains("pear");
			assertThat(text(handler.createReport(IntegExampleController.exampleInput(report, ReportType.HTML, "Fruit", rows)).getBytes()))
				.contains("<html").contains("apple");

			// the export manager takes PDF and XML only; without a type an exporter is required
			assertThatThrownBy(() -> handler.createReport(IntegExampleController.exampleInput(report, ReportType.CSV, "Fruit", rows), true))
				.hasMessageContaining("Unsupported");
			// A ReportInput with only the report set has neither exporter nor type.
			assertThatThrownBy(() -> handler.createReport(new ReportInput().setReport(report)))
				.hasMessageContaining("exporter / type required");
			// a type whose exporter is not on the class path fails with a clear error
			assertThatThrownBy(() -> handler.createReport(IntegExampleController.exampleInput(report, ReportType.SWF, "Fruit", rows)))
				.hasMessageContaining("not available for type: SWF");
		}
	}

	/**
	 * Binary output decoded this way may contain replacement characters, but the ASCII signatures
	 * at the start survive, which is all the checks use.
	 */
	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
