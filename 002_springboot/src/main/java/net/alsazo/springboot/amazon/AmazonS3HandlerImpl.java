/*
 * Wraps an Amazon S3 client and passes bucket and object calls straight through to it. The
 * configuration object must be given through setProperties before Spring calls afterPropertiesSet,
 * which checks the settings and builds the client. Every S3 method reads that client, so none of
 * them works until it has been built. onInitMapper hands a fresh AmazonS3Properties to
 * InitMapper.loadObject with the default data mapper. The byte-array upload goes through the
 * stream upload, which sets the content type, the length and a public-read access list.
 */
package net.alsazo.springboot.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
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
import java.io.InputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.beans.factory.InitializingBean;

public class AmazonS3HandlerImpl implements AmazonS3Handler, InitMapper, InitializingBean {

	private AmazonS3 client;
	private AmazonS3Properties properties;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Each required setting is checked in turn before any client is built, so a bad
		// configuration fails at startup with a message naming the setting.
		ErrorHelper.throwNull(properties, () -> "properties required");
		ErrorHelper.throwBlank(properties.getAccessKey(), () -> "accessKey required");
		ErrorHelper.throwBlank(properties.getSecretKey(), () -> "secretKey required");
		ErrorHelper.throwBlank(properties.getRegion(), () -> "region required");
		
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(properties.getAccessKey(), properties.getSecretKey());
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
		// An endpoint takes the place of the region's own endpoint; the region then only signs.
		if (properties.getEndpoint() != null) {
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(properties.getEndpoint(), properties.getRegion()));
		} else {
			builder.withRegion(properties.getRegion());
		}
		// This is the only place the client is assigned; the operations below read it, so a call
		// made before afterPropertiesSet finds it null.
		client = builder.build();
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new AmazonS3Properties());
	}

	/**
	 * Returns this so calls can be chained; it has to run before afterPropertiesSet, whose first
	 * check rejects null properties.
	 */
	public AmazonS3HandlerImpl setProperties(AmazonS3Properties properties) {
		this.properties = properties;
		return this;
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
		// The bucket is placed in the configured region; Region.fromValue throws
		// IllegalArgumentException for a region string it does not recognise.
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
		// The SDK returns a single page of keys, so a caller with a large bucket must check
		// whether the listing is truncated and ask for more.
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
		// For any other stream type no length is set, and the SDK measures the stream itself.
		if (input instanceof ByteArrayInputStream) {
			try {
				// The length comes from available(), which only an in-memory byte stream reports
				// in full. For the byte[] overload this is the whole array. Setting a length keeps
				// the SDK from buffering the stream in memory to measure it.
				metadata.setContentLength(input.available());
			} catch (Exception e) {
				// Rethrows the checked exception from available() through ErrorHelper, so the
				// method needs no throws clause.
				throw ErrorHelper.exception(e);
			}
		}
		// Every object uploaded here is readable by anyone, whatever access the bucket has by
		// default.
		return client.putObject(new PutObjectRequest(bucketName, key, input, metadata).withCannedAcl(CannedAccessControlList.PublicRead));
	}	
	
	@Override
	public PutObjectResult putObject(String bucketName, String key, byte[] input, String contentType) {
		// Wrapping the array lets the stream overload take its length from available(); for
		// example, a 2048-byte array gives a content length of 2048.
		return putObject(bucketName, key, new ByteArrayInputStream(input), contentType);
	}	
}
