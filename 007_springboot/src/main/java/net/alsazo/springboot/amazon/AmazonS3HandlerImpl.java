/*
 * Implements the handler by delegating each call to an AWS SDK S3 client built from
 * AmazonS3Properties. setProperties must run before afterPropertiesSet, because that hook
 * validates the properties and builds the client; any operation called before then dereferences a
 * null client. Most methods pass their arguments straight through. createBucket adds the
 * configured region, and both upload methods share one path that builds metadata and a public-read
 * request.
 */
package net.alsazo.springboot.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.alsazo.springboot.util.BeanUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class AmazonS3HandlerImpl implements AmazonS3Handler, InitializingBean {

	/**
	 * Built once in afterPropertiesSet and reused for every call; null until then.
	 */
	private AmazonS3 client;
	
	private AmazonS3Properties properties; 
	
	/**
	 * Returns this so configuration can be chained, for example new
	 * AmazonS3HandlerImpl().setProperties(p).
	 */
	public AmazonS3HandlerImpl setProperties(AmazonS3Properties properties) {
		this.properties = properties;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Throws IllegalArgumentException when properties is missing or when the access key,
		// secret key or region is null or empty, so a misconfigured bean fails at startup rather
		// than on first use.
		Assert.notNull(properties, "properties is required");
		Assert.hasLength(properties.getAccessKey(), 	"accessKey is required");
		Assert.hasLength(properties.getSecretKey(), 	"secretKey is required");
		Assert.hasLength(properties.getRegion(), 		"region is required");
		// The key pair is fixed into the client here, so changing the properties afterwards does
		// not change the credentials in use.
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(properties.getAccessKey(), properties.getSecretKey());
		// Regions.fromName throws IllegalArgumentException for a region name the SDK does not
		// recognise.
		this.client = AmazonS3ClientBuilder
		.standard()
		.withRegion(Regions.fromName(properties.getRegion()))
		.withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
		.build();
	}

	@Override
	public boolean isBucketExist(String bucketName) {
		return client.doesBucketExistV2(bucketName);
	}

	@Override
	public String getBucketLocation(String bucketName) {
		return client.getBucketLocation(bucketName);
	}

	@Override
	public Bucket createBucket(String bucketName) {
		// The bucket is created in the same region the client was built for, read again from the
		// properties.
		CreateBucketRequest request = new CreateBucketRequest(bucketName, Region.fromValue(properties.getRegion()));
		return client.createBucket(request);
	}

	@Override
	public void deleteBucket(String bucketName) {
		client.deleteBucket(bucketName);
	}
	
	@Override
	public boolean isObjectExist(String bucketName, String objectName) {
		return client.doesObjectExist(bucketName, objectName);
	}

	@Override
	public List<Bucket> listBuckets() {
		return client.listBuckets();
	}

	@Override
	public ObjectListing listObjects(String bucketName) {
		return client.listObjects(bucketName);
	}
	
	@Override
	public ObjectListing listObjects(String bucketName, String prefix) {
		return client.listObjects(bucketName, prefix);
	}
	
	@Override
	public S3Object getObject(String bucketName, String key) {
		return client.getObject(bucketName, key);
	}

	@Override
	public CopyObjectResult copyObject(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
		return client.copyObject(sourceBucketName, sourceKey, destinationBucketName, destinationKey);
	}

	@Override
	public void deleteObject(String bucketName, String key) {
		client.deleteObject(bucketName, key);
	}

	@Override
	public PutObjectResult putObject(String bucketName, String key, InputStream input, String contentType) {
		ObjectMetadata metadata = new ObjectMetadata();
		// A null content type is simply left out of the metadata.
		if (contentType != null) {
			metadata.setContentType(contentType);
		}
		// For any other kind of stream, no content length is set, and the SDK receives a stream of
		// unknown size.
		if (input instanceof ByteArrayInputStream) {
			try {
				// The content length comes from available(), which only an in-memory byte stream
				// reports in full: a 1024-byte array gives 1024.
				metadata.setContentLength(input.available());
			} catch (IOException e) {
				// The checked IOException is passed to BeanUtil.exception, and the result is
				// thrown.
				throw BeanUtil.exception(e);
			}
			
		}
		// Every upload through this handler gets the PublicRead canned ACL, which grants read
		// access on the object to all users.
		return client.putObject(new PutObjectRequest(bucketName, key, input, metadata).withCannedAcl(CannedAccessControlList.PublicRead));
	}
	
	@Override
	public PutObjectResult putObject(String bucketName, String key, byte[] input, String contentType) {
		// Wrapping the array lets the stream overload take its exact length: a 2048-byte array
		// gives a content length of 2048.
		return putObject(bucketName, key, new ByteArrayInputStream(input), contentType);
	}

}
