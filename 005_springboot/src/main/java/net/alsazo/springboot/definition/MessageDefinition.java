package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringSet;

/**
 * Message settings. Every field is boxed, so null means "not set", and each setter returns this
 * for chaining.
 */
@Getter
public class MessageDefinition implements Serializable {
    
	/**
	 * Changing this value stops instances serialized earlier from deserializing.
	 */
	private static final long serialVersionUID = 8502075485940407155L;
	
	/*
	 * Memerintahkan untuk menggunakan resource bundle jika redisParam == null
	 */	
	private Boolean useResourceBundle;
    /* 
     * Bahasa default jika tidak disertakan dalam request
     */
	private String defaultLanguage;		
	/* 
	 * Nama file default
	 */
	private StringSet basenames;
	/* 
	 * Character setting default
	 */
	private String defaultEncoding;
	/* 
	 * Memerintahkan untuk menggunakan system local sebagai bahasa default jika tidak bisa menggunakan language
	 */
	private Boolean fallbackToSystemLocale;
	/** 
	 * Durasi cache default dalam detik
	 */
	private Integer cacheSeconds; 
	/** 
	 * Memerintahkan untuk menggunakan format message dalam merender message
	 */
	private Boolean alwaysUseMessageFormat; 
	private Boolean concurrentRefresh; 
	/**
	 * Memerintahkan untuk menggunakan code sebagai default message jika message tidak ditemukan
	 */
	private Boolean useCodeAsDefaultMessage;
	/**
	 * Jika diisi, pesan tidak akan di ambil dari resource bundle tapi dari redis. Parameter untuk menghubungkan ke redis
	 */
	private StorageKeyParam redisParam;
	/**
	 * Jumlah maksimum thread untuk reload data dalam reader dari redis
	 */
	private Integer maxReloadThread;
    /** 
     * Batas jumlah data maksimum untuk reload dalam reader dari redis 
     */
	private Integer limitReloadData;	

	/**
	 * This flag is stored independently of redisParam, and neither setter changes the other.
	 */
	public MessageDefinition setUseResourceBundle(Boolean useResourceBundle) {
		this.useResourceBundle = useResourceBundle;
		return this;
	}

	public MessageDefinition setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
		return this;
	}

	public MessageDefinition setBasenames(StringSet basenames) {
		this.basenames = basenames;
		return this;
	}

	public MessageDefinition setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
		return this;
	}

	public MessageDefinition setFallbackToSystemLocale(Boolean fallbackToSystemLocale) {
		this.fallbackToSystemLocale = fallbackToSystemLocale;
		return this;
	}

	/**
	 * The value is in seconds; for example, 300 keeps cached messages for five minutes. Any
	 * Integer, null included, is stored without checks.
	 */
	public MessageDefinition setCacheSeconds(Integer cacheSeconds) {
		this.cacheSeconds = cacheSeconds;
		return this;
	}

	public MessageDefinition setAlwaysUseMessageFormat(Boolean alwaysUseMessageFormat) {
		this.alwaysUseMessageFormat = alwaysUseMessageFormat;
		return this;
	}

	public MessageDefinition setConcurrentRefresh(Boolean concurrentRefresh) {
		this.concurrentRefresh = concurrentRefresh;
		return this;
	}

	public MessageDefinition setUseCodeAsDefaultMessage(Boolean useCodeAsDefaultMessage) {
		this.useCodeAsDefaultMessage = useCodeAsDefaultMessage;
		return this;
	}

	/**
	 * null is accepted and stored as is.
	 */
	public MessageDefinition setRedisParam(StorageKeyParam redisParam) {
		this.redisParam = redisParam;
		return this;
	}

	/**
	 * maxReloadThread and limitReloadData are not validated. Zero, negative and null values are
	 * stored as given.
	 */
	public MessageDefinition setMaxReloadThread(Integer maxReloadThread) {
		this.maxReloadThread = maxReloadThread;
		return this;
	}

	public MessageDefinition setLimitReloadData(Integer limitReloadData) {
		this.limitReloadData = limitReloadData;
		return this;
	}
	
}
