package net.alsazo.springboot.amazon;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Settings for AmazonS3HandlerImpl. With endpoint set (e.g. a local S3-compatible server) the client
 * goes there instead of the region's own endpoint; region still signs the requests.
 */
@NoArgsConstructor
@Getter
public class AmazonS3Properties implements Serializable {

	private static final long serialVersionUID = -4409861295135729361L;
	
	private String accessKey;
	private String secretKey;
	private String region;
	private String endpoint;
	
	public AmazonS3Properties setAccessKey(String accessKey) {
		this.accessKey = accessKey;
		return this;
	}
	
	public AmazonS3Properties setSecretKey(String secretKey) {
		this.secretKey = secretKey;
		return this;
	}
	
	public AmazonS3Properties setRegion(String region) {
		this.region = region;
		return this;
	}
	
	public AmazonS3Properties setEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
}
