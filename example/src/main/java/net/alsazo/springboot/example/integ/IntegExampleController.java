/*
 * Maps each route to one call on an integration handler and reshapes the result into a byte body,
 * a list of names or an ordered map. The report routes fill the JasperReport bean through
 * exampleInput with two fixed rows. The rest route turns a name-to-url map into RestRequests and
 * reports one line per name. Handler failures are turned into an "error: ..." text only in rest
 * and translate; in the other routes they pass on to Spring.
 */
package net.alsazo.springboot.example.integ;

import com.amazonaws.services.s3.model.ListBucketsPaginatedRequest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.alsazo.springboot.amazon.AmazonS3Handler;
import net.alsazo.springboot.htmlunit.HtmlUnitHandler;
import net.alsazo.springboot.htmlunit.HtmlUnitRequest;
import net.alsazo.springboot.htmlunit.HtmlUnitResponse;
import net.alsazo.springboot.report.ReportHandler;
import net.alsazo.springboot.report.ReportInput;
import net.alsazo.springboot.report.ReportResult;
import net.alsazo.springboot.report.ReportType;
import net.alsazo.springboot.rest.RestHandler;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.translator.GoogleTranslator;
import net.sf.jasperreports.engine.JasperReport;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * /example/integ: report/types, report/{type}; POST browse (an HtmlUnitRequest); s3 buckets and
 * objects; POST rest (name to url, called in parallel); translate?text=.
 */
@RestController
@RequestMapping("/example/integ")
public class IntegExampleController {

	private final ReportHandler reportHandler;
	private final JasperReport exampleReport;
	private final HtmlUnitHandler htmlUnitHandler;
	private final AmazonS3Handler amazonS3Handler;
	private final RestHandler restHandler;
	private final GoogleTranslator googleTranslator;

	public IntegExampleController(ReportHandler reportHandler, JasperReport exampleReport, HtmlUnitHandler htmlUnitHandler,
			AmazonS3Handler amazonS3Handler, RestHandler restHandler, GoogleTranslator googleTranslator) {
		this.reportHandler = reportHandler;
		this.exampleReport = exampleReport;
		this.htmlUnitHandler = htmlUnitHandler;
		this.amazonS3Handler = amazonS3Handler;
		this.restHandler = restHandler;
		this.googleTranslator = googleTranslator;
	}

	/**
	 * The example report filled with a title and the given rows.
	 */
	public static ReportInput exampleInput(JasperReport report, ReportType type, String title, List<Map<String, ?>> rows) {
		// Each row map becomes one datasource record, and title goes in as the report parameter
		// named "title".
		return new ReportInput().setReport(report).setType(type).setParameter("title", title).setDatasource(rows);
	}

	@GetMapping("/report/types")
	public List<ReportType> reportTypes() {
		return reportHandler.getReportTypes();
	}

	@GetMapping("/report/{type}")
	public ResponseEntity<byte[]> report(@PathVariable ReportType type, @RequestParam(defaultValue = "Fruit") String title) throws Exception {
		// Two fixed rows, apple 3 and pear 5, whatever the type.
		ReportResult result = reportHandler.createReport(exampleInput(exampleReport, type, title,
			List.of(Map.of("name", "apple", "amount", 3), Map.of("name", "pear", "amount", 5))));
		// The media type comes from the requested ReportType, so the same bytes are labelled PDF,
		// HTML and so on. parseMediaType throws if that string is not a valid type.
		return ResponseEntity.ok().contentType(MediaType.parseMediaType(type.getContentType())).body(result.getBytes());
	}

	@PostMapping("/browse")
	public Map<String, Object> browse(@RequestBody HtmlUnitRequest request) throws Exception {
		HtmlUnitResponse response = htmlUnitHandler.browse(null, request, true);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("scripts", response.getScripts());
		answer.put("headers", response.getHeaders());
		// The page body is decoded as UTF-8 whatever charset the page declared.
		answer.put("body", new String(response.getBody(), StandardCharsets.UTF_8));
		return answer;
	}

	@GetMapping("/s3")
	public List<String> buckets() {
		// Only bucket names are kept from the paged answer.
		return amazonS3Handler.listBuckets(new ListBucketsPaginatedRequest()).getBuckets()
			.stream().map(b -> b.getName()).collect(Collectors.toList());
	}

	@PutMapping("/s3/{bucket}")
	public String createBucket(@PathVariable String bucket) {
		return amazonS3Handler.createBucket(bucket).getName();
	}

	@PutMapping("/s3/{bucket}/{key}")
	public String putObject(@PathVariable String bucket, @PathVariable String key, @RequestBody byte[] body) {
		// Stored as application/octet-stream whatever the client sent; the ETag of the new object
		// is returned.
		return amazonS3Handler.putObject(bucket, key, body, MediaType.APPLICATION_OCTET_STREAM_VALUE).getETag();
	}

	@GetMapping("/s3/{bucket}/{key}")
	public byte[] getObject(@PathVariable String bucket, @PathVariable String key) throws Exception {
		// try-with-resources closes the S3 object, which frees its HTTP connection.
		try (var object = amazonS3Handler.getObject(bucket, key)) {
			// readAllBytes reads the whole object into memory, so its size is bounded by the heap.
			return object.getObjectContent().readAllBytes();
		}
	}

	@PostMapping("/rest")
	public Map<String, Object> rest(@RequestBody Map<String, String> urls) {
		// LinkedHashMap keeps the client's names in their order.
		Map<String, RestRequest> requests = new LinkedHashMap<>();
		urls.forEach((name, url) -> requests.put(name, new RestRequest().setUrl(url)));
		Map<String, Object> answer = new LinkedHashMap<>();
		// The answer follows the order of the map that call returns.
		for (Map.Entry<String, RestResponse> entry : restHandler.call(null, requests).entrySet()) {
			RestResponse response = entry.getValue();
			// Time is divided by 1,000,000 and shown in ms with integer division, so 42,900,000
			// gives "42 ms". A response with an error gives "error: ..." instead of a status.
			answer.put(entry.getKey(), response.hasError() ? "error: " + response.getError() : response.getStatus() + " in " + response.getTime() / 1000000 + " ms");
		}
		return answer;
	}

	@GetMapping("/translate")
	public String translate(@RequestParam String text) {
		try {
			return googleTranslator.translate(text);
		} catch (Exception e) {
			// Any failure, including proxy trouble, comes back as an "error: ..." text with an
			// ordinary 200 answer.
			return "error: " + e.getMessage();
		}
	}

}
