/*
 * Declares the S3 operations the application uses: checking, locating, creating, deleting and
 * listing buckets, and checking, listing, reading, copying, deleting and uploading objects.
 * Callers depend on this type rather than on the SDK client, so a client-backed implementation or
 * the shared UNSUPPORTED instance can be supplied in its place.
 */
package net.alsazo.springboot.amazon;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.ListBucketsPaginatedRequest;
import com.amazonaws.services.s3.model.ListBucketsPaginatedResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.io.InputStream;

public interface AmazonS3Handler {
	
	/**
	 * Shared fallback instance; every one of its methods throws UnsupportedOperationException.
	 */
	public static final AmazonS3Handler UNSUPPORTED = new UnsupportedHandler();
	
	public boolean isBucketExist(String bucketName);
	
	public String getBucketLocation(String bucketName);
	
	public Bucket createBucket(String bucketName);
	
	public void deleteBucket(String bucketName);
	
	public ListBucketsPaginatedResult listBuckets(ListBucketsPaginatedRequest listBucketsPaginatedRequest);
	
	public ObjectListing listObjects(String bucketName);
	
	public ObjectListing listObjects(String bucketName, String prefix);
	
	public boolean isObjectExist(String bucketName, String objectName);
	
	public S3Object getObject(String bucketName, String key);
	
	public CopyObjectResult copyObject(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey);
	
	public void deleteObject(String bucketName, String key);
	
	public PutObjectResult putObject(String bucketName, String key, InputStream input, String contentType);
	
	/**
	 * Byte-array form of the upload, where the full length is known before sending.
	 */
	public PutObjectResult putObject(String bucketName, String key, byte[] input, String contentType);

}
