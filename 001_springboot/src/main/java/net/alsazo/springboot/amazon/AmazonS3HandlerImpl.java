/*
 * Wraps an S3 client from the AWS SDK, built from the access key, secret key and region in
 * AmazonS3Properties. afterPropertiesSet must run first: it requires all three values and builds
 * the client, which every operation method delegates to, mostly with a single call. Bucket
 * creation reuses the configured region, and uploads set the content type, set a length for
 * in-memory streams and apply a public-read ACL. onInitMapper passes a fresh AmazonS3Properties
 * and the framework's default data mapper to InitMapper.loadObject.
 */
package net.alsazo.springboot.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ListBucketsPaginatedRequest;
import com.amazonaws.services.s3.model.ListBucketsPaginatedResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class AmazonS3HandlerImpl implements AmazonS3Handler, InitMapper, InitializingBean {

	/**
	 * Null until afterPropertiesSet runs, so any operation called before then throws a
	 * NullPointerException.
	 */
	private AmazonS3 client;
	
	private AmazonS3Properties properties;

	public AmazonS3HandlerImpl setProperties(AmazonS3Properties properties) {
		this.properties = properties;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(properties, "properties is required");
		// hasLength fails on both null and empty strings, so blank configuration stops startup
		// here rather than at the first S3 call.
		Assert.hasLength(properties.getAccessKey(), "accessKey is required");
		Assert.hasLength(properties.getSecretKey(), "secretKey is required");
		Assert.hasLength(properties.getRegion(), "region is required");
		
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(
			properties.getAccessKey(),
			properties.getSecretKey()
		);
		// A static credentials provider keeps the configured keys for the client's whole lifetime;
		// changing them requires building a new client.
		client = AmazonS3ClientBuilder.standard()
			.withRegion(properties.getRegion())
			.withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
			.build();	
	}

	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new AmazonS3Properties());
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
		// Converts the configured region string to the SDK's Region value, so a new bucket is
		// created in the same region the client was built for.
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
	public ListBucketsPaginatedResult listBuckets(ListBucketsPaginatedRequest listBucketsPaginatedRequest) {
		return client.listBuckets(listBucketsPaginatedRequest);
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
		if (contentType != null) {
			metadata.setContentType(contentType);
		}
		// For a ByteArrayInputStream, available() is exactly the number of unread bytes, so it
		// serves as the content length; other streams are sent with no length set.
		if (input instanceof ByteArrayInputStream) {
			try {
				metadata.setContentLength(input.available());
			} catch (IOException e) {
				// The IOException is converted by ErrorHelper.exception, and the result is thrown,
				// because this method declares no checked exceptions.
				throw ErrorHelper.exception(e);
			}
		}
		// Every upload through either overload is stored with the public-read canned ACL.
		return client.putObject(new PutObjectRequest(bucketName, key, input, metadata).withCannedAcl(CannedAccessControlList.PublicRead));
	}

	@Override
	public PutObjectResult putObject(String bucketName, String key, byte[] input, String contentType) {
		// Wrapping the array makes the length branch apply, so a 1024-byte array is sent with
		// content length 1024.
		return putObject(bucketName, key, new ByteArrayInputStream(input), contentType);
	}

	
}
