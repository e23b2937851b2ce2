/*
 * A null-object implementation of AmazonS3Handler: each method throws
 * UnsupportedOperationException without looking at its arguments. Any S3 call made through it
 * therefore fails at the call site with a clear exception, not a null client. It has package
 * access, and outside code reaches it through the AmazonS3Handler.UNSUPPORTED constant. It holds
 * no state, so one instance can be shared freely.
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

class UnsupportedHandler implements AmazonS3Handler {

	@Override
	public boolean isBucketExist(String bucketName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getBucketLocation(String bucketName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bucket createBucket(String bucketName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteBucket(String bucketName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Uses the paginated listBuckets signature declared by the interface.
	 */
	@Override
	public ListBucketsPaginatedResult listBuckets(ListBucketsPaginatedRequest listBucketsPaginatedRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectListing listObjects(String bucketName) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ObjectListing listObjects(String bucketName, String prefix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isObjectExist(String bucketName, String objectName) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public S3Object getObject(String bucketName, String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CopyObjectResult copyObject(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteObject(String bucketName, String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws before reading the stream, so the caller still owns it and must close it.
	 */
	@Override
	public PutObjectResult putObject(String bucketName, String key, InputStream input, String contentType) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public PutObjectResult putObject(String bucketName, String key, byte[] input, String contentType) {
		throw new UnsupportedOperationException();
	}

}
