/*
 * Exposes the Kafka example over HTTP, and each endpoint passes its work to KafkaHandlerImpl or to
 * the example listener. The greet and ask endpoints block on the future they get back and wait
 * only for a fixed time. A broker that does not answer in that time makes the request fail with a
 * TimeoutException instead of hanging. The controller exists only when example.kafka.enabled is
 * true.
 */
package net.alsazo.springboot.example.kafka;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.example.kafka.KafkaExampleConfig.Greeting;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig.KafkaExampleListener;
import net.alsazo.springboot.kafka.KafkaHandlerImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST /example/kafka/greet?text= sends a Greeting, GET /example/kafka/received lists the ones the
 * listener got, GET /example/kafka/ask?text= waits for the reply, POST /example/kafka/reload
 * broadcasts a reload.
 */
@RestController
@RequestMapping("/example/kafka")
@ConditionalOnProperty(name = "example.kafka.enabled", havingValue = "true")
public class KafkaExampleController {

	private final KafkaHandlerImpl kafkaHandler;
	private final KafkaExampleListener listener;

	public KafkaExampleController(KafkaHandlerImpl kafkaHandler, KafkaExampleListener listener) {
		this.kafkaHandler = kafkaHandler;
		this.listener = listener;
	}

	@PostMapping("/greet")
	public void greet(@RequestParam String text) throws Exception {
		// The record is keyed by "example". Waiting up to 10 seconds on the send future means the
		// request returns only after the send has completed. A failed send comes out of get as an
		// ExecutionException.
		kafkaHandler.<String, Greeting>getStaticSender(KafkaExampleConfig.GREETING).send("example", new Greeting("example", text)).get(10, TimeUnit.SECONDS);
	}

	@GetMapping("/received")
	public List<Greeting> received() {
		return listener.getReceived();
	}

	@GetMapping("/ask")
	public String ask(@RequestParam String text) throws Exception {
		// Waits up to 20 seconds for the reply record, then returns only its value as the response
		// body.
		return kafkaHandler.<String, String, String>getStaticSenderReceiver(KafkaExampleConfig.REQUEST).sendAndReceive(text).get(20, TimeUnit.SECONDS).value();
	}

	@PostMapping("/reload")
	public boolean reload() throws Exception {
		// The boolean result of the handler's reload goes back unchanged as the response body.
		return kafkaHandler.onReloadBean();
	}

}
