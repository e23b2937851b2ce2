/*
 * Exposes NetworkExample over HTTP and declares it as a bean through the nested configuration
 * class. The udp endpoint fills a buffer with random bytes, sends it, and compares the joined
 * result byte for byte.
 */
package net.alsazo.springboot.example.network;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * /example/network/tcp?text=hi[&secure=true] answers "echo:hi"; /example/network/udp?size=5000
 * sends that many random bytes over UDP in blocks and tells whether they arrived whole.
 */
@RestController
@RequestMapping("/example/network")
public class NetworkExampleController {

	private final NetworkExample networkExample;

	public NetworkExampleController(NetworkExample networkExample) {
		this.networkExample = networkExample;
	}

	@GetMapping("/tcp")
	public String tcp(@RequestParam String text, @RequestParam(defaultValue = "false") boolean secure) throws Exception {
		return networkExample.tcp(secure, text);
	}

	@GetMapping("/udp")
	public Map<String, Object> udp(@RequestParam(defaultValue = "5000") int size) throws Exception {
		// A negative size fails here with NegativeArraySizeException.
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		byte[] received = networkExample.udp(data);
		// received is -1 when nothing arrived within the wait, and whole is then false because
		// Arrays.equals on a null and a non-null array gives false. For size=5000 arriving intact
		// the answer is sent 5000, received 5000, whole true.
		return Map.of("sent", size, "received", received != null ? received.length : -1, "whole", Arrays.equals(data, received));
	}

	@Configuration
	public static class NetworkExampleConfig {

		@Bean
		public NetworkExample networkExample() {
			return new NetworkExample();
		}

	}

}
