/*
 * Groups API settings into three nested sections. Handler holds feature switches, a thread count
 * and a storage key parameter; Service holds the API name, header names, Redis expiry and error
 * and debug flags; Token holds JWT parameters and a signature time span. Each section is a
 * separate serializable object referenced from the outer one, and every setter returns the same
 * instance so that sections can be filled in chained calls. No field has an initial value, so an
 * unset section or setting reads as null.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.api.ApiHeaderName;
import net.alsazo.springboot.api.ApiJwtParam;
import net.alsazo.springboot.api.ApiRedisExpiry;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.TimeValue;

public class ApiDefinition implements Serializable {
	
	private static final long serialVersionUID = -7432024054572608313L;
	
	@Getter
	private Handler handler;
	
	@Getter
	private Service service;
	
	@Getter
	private Token token;
	
	public ApiDefinition setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}
	
	public ApiDefinition setService(Service service) {
		this.service = service;
		return this;
	}
	
	public ApiDefinition setToken(Token token) {
		this.token = token;
		return this;
	}
	
	/**
	 * Three Boolean feature switches, a thread count and a storage key parameter; a null switch
	 * means not configured.
	 */
	public static class Handler implements Serializable {
		
		private static final long serialVersionUID = -7957343103922556229L;
		
		@Getter
		private Boolean enableCrud;
		
		@Getter
		private Boolean enableSync;
		
		@Getter
		private Boolean enableConsumer;
		
		/**
		 * Stored as given with no range check, so zero or a negative count is kept.
		 */
		@Getter
		private Integer configureThreads;
		
		/**
		 * Separate from Service.redisParam; the two StorageKeyParam fields are set independently
		 * and one never fills in the other.
		 */
		@Getter
		private StorageKeyParam redisParam;
		
		public Handler setEnableCrud(Boolean enableCrud) {
			this.enableCrud = enableCrud;
			return this;
		}
		
		public Handler setEnableSync(Boolean enableSync) {
			this.enableSync = enableSync;
			return this;
		}
		
		public Handler setEnableConsumer(Boolean enableConsumer) {
			this.enableConsumer = enableConsumer;
			return this;
		}
		
		public Handler setConfigureThreads(Integer configureThreads) {
			this.configureThreads = configureThreads;
			return this;
		}
		
		public Handler setRedisParam(StorageKeyParam redisParam) {
			this.redisParam = redisParam;
			return this;
		}
		
	}
	
	public static class Service implements Serializable {
		
		private static final long serialVersionUID = -877100350863701030L;
		
		@Getter
		private String apiName;
		
		@Getter
		private ApiHeaderName header;
		
		@Getter
		private ApiRedisExpiry redisExpiry;
		
		@Getter
		private StorageKeyParam redisParam;
		
		@Getter
		private Boolean debug;
		
		@Getter
		private Boolean throwApiAccessError;
		
		public Service setApiName(String apiName) {
			this.apiName = apiName;
			return this;
		}
		
		public Service setHeader(ApiHeaderName header) {
			this.header = header;
			return this;
		}
		
		public Service setRedisExpiry(ApiRedisExpiry redisExpiry) {
			this.redisExpiry = redisExpiry;
			return this;
		}
		
		public Service setRedisParam(StorageKeyParam redisParam) {
			this.redisParam = redisParam;
			return this;
		}
		
		public Service setDebug(Boolean debug) {
			this.debug = debug;
			return this;
		}
		
		public Service setThrowApiAccessError(Boolean throwApiAccessError) {
			this.throwApiAccessError = throwApiAccessError;
			return this;
		}
		
	}
	
	/**
	 * Processor and consumer each get their own ApiJwtParam, so one side can be configured without
	 * affecting the other.
	 */
	public static class Token implements Serializable {
		
		private static final long serialVersionUID = -4914525196294582439L;
		
		@Getter
		private ApiJwtParam processorJwtParam;
		
		@Getter
		private ApiJwtParam consumerJwtParam;
		
		@Getter
		private TimeValue signatureTimeSpan;
		
		@Getter
		private Boolean useApiTokenInProcessor;
		
		/**
		 * An Integer with no range check here; null means it was never set.
		 */
		@Getter
		private Integer consumerTokenStorageIndex;
		
		public Token setProcessorJwtParam(ApiJwtParam processorJwtParam) {
			this.processorJwtParam = processorJwtParam;
			return this;
		}
		
		public Token setConsumerJwtParam(ApiJwtParam consumerJwtParam) {
			this.consumerJwtParam = consumerJwtParam;
			return this;
		}
		
		public Token setSignatureTimeSpan(TimeValue signatureTimeSpan) {
			this.signatureTimeSpan = signatureTimeSpan;
			return this;
		}
		
		public Token setUseApiTokenInProcessor(Boolean useApiTokenInProcessor) {
			this.useApiTokenInProcessor = useApiTokenInProcessor;
			return this;
		}
		
		public Token setConsumerTokenStorageIndex(Integer consumerTokenStorageIndex) {
			this.consumerTokenStorageIndex = consumerTokenStorageIndex;
			return this;
		}
		
	}
}
