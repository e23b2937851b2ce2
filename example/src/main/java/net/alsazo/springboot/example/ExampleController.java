/*
 * Shows the shared Events list at GET /example/events and receives the init handler's warm-up POST
 * at /example/init. That POST appends an entry to the same list and echoes the body back.
 */
package net.alsazo.springboot.example;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class ExampleController {

	private final ExampleConfig.Events events;

	public ExampleController(ExampleConfig.Events events) {
		this.events = events;
	}

	@GetMapping("/events")
	public List<String> events() {
		return events;
	}

	/**
	 * Target of the init handler's warm-up request.
	 */
	@PostMapping("/init")
	public Map<String, Object> init(@RequestBody Map<String, Object> body) {
		// A body without an initString key records "init:null".
		events.add("init:" + body.get("initString"));
		return body;
	}

}
