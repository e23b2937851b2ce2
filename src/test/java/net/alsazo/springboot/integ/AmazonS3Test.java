/*
 * Runs the S3 handler bean against an S3Proxy server backed by an in-memory jclouds blob store, so
 * no real S3 account is needed. The proxy starts first on a free port. Its port then goes in as
 * the integ.s3.endpoint property of the context that IntegContext.start builds. The handler takes
 * one bucket through create, put, get, copy, list and delete. A last check, outside any context,
 * builds a handler by hand to show afterPropertiesSet refusing incomplete properties.
 */
package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListBucketsPaginatedRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import net.alsazo.springboot.amazon.AmazonS3Handler;
import net.alsazo.springboot.amazon.AmazonS3HandlerImpl;
import net.alsazo.springboot.amazon.AmazonS3Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class AmazonS3Test {

	@Test
	void bucketsAndObjectsOnALocalS3Proxy() throws Exception {
		// jclouds' "transient" provider keeps blobs in memory, so every bucket made here
		// disappears when the context is closed.
		BlobStoreContext blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		// Port 0 lets the proxy pick a free port, which getPort reads back once it has started;
		// AWS_V2_OR_V4 accepts either signature version.
		S3Proxy proxy = S3Proxy.builder().blobStore(blobStore.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
			.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local-identity", "local-credential").build();
		proxy.start();
		// Polls until the proxy reports STARTED, so the first handler call does not reach a server
		// that is still coming up; the loop has no time limit.
		while (!proxy.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		// The endpoint built from the proxy's real port overrides any other value of that
		// property, because IntegContext.start puts this map first.
		try (AnnotationConfigApplicationContext context = IntegContext.start(Map.of("integ.s3.endpoint", "http://127.0.0.1:" + proxy.getPort()))) {
			AmazonS3Handler s3 = context.getBean(AmazonS3Handler.class);
			assertThat(s3.createBucket("demo").getName()).isEqualTo("demo");
			assertThat(s3.isBucketExist("demo")).isTrue();
			assertThat(s3.listBuckets(new ListBucketsPaginatedRequest()).getBuckets()).extracting(Bucket::getName).contains("demo");

			s3.putObject("demo", "a.txt", "hello".getBytes(StandardCharsets.UTF_8), "text/plain");
			assertThat(s3.isObjectExist("demo", "a.txt")).isTrue();
			try (S3Object object = s3.getObject("demo", "a.txt")) {
				assertThat(new String(object.getObjectContent().readAllBytes(), StandardCharsets.UTF_8)).isEqualTo("hello");
				assertThat(object.getObjectMetadata().getContentType()).isEqualTo("text/plain");
			}
			// a stream that has more than available() reports is stored whole
			s3.putObject("demo", "s.txt", new SequenceInputStream(new ByteArrayInputStream("hel".getBytes()), new ByteArrayInputStream("lo".getBytes())), null);
			// The call above passes null as the content type and is still expected to store both
			// parts of the sequence, giving "hello".
			try (S3Object object = s3.getObject("demo", "s.txt")) {
				assertThat(object.getObjectContent().readAllBytes()).isEqualTo("hello".getBytes());
			}
			s3.deleteObject("demo", "s.txt");
			s3.copyObject("demo", "a.txt", "demo", "copy/b.txt");
			// The "copy/" prefix lists only the copy, because a.txt lies outside it.
			assertThat(s3.listObjects("demo", "copy/").getObjectSummaries()).extracting(S3ObjectSummary::getKey).containsExactly("copy/b.txt");
			s3.deleteObject("demo", "a.txt");
			s3.deleteObject("demo", "copy/b.txt");
			assertThat(s3.isObjectExist("demo", "a.txt")).isFalse();
			// By now every key written above (a.txt, s.txt, copy/b.txt) has been deleted, so the
			// unprefixed listing is empty and the bucket can be removed, as S3 only deletes empty
			// buckets.
			assertThat(s3.listObjects("demo").getObjectSummaries()).isEmpty();
			s3.deleteBucket("demo");
			assertThat(s3.isBucketExist("demo")).isFalse();
		} finally {
			// Runs in finally, so a failed assertion still stops the proxy and frees its port and
			// blob store.
			proxy.stop();
			blobStore.close();
		}
		// keys and region are required before a client is made
		assertThatThrownBy(() -> new AmazonS3HandlerImpl().setProperties(new AmazonS3Properties().setRegion("us-east-1")).afterPropertiesSet())
			.hasMessageContaining("accessKey required");
	}

}
