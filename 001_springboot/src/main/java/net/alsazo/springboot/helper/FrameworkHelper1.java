/*
 * Holds singletons for resource loading, YAML and JSON mapping and binary serialization, all
 * created once when the class initializes, plus small static utilities. Configuration loading
 * tries YAML first and falls back to JSON, and reports the errors from both parsers if both fail.
 * The other helpers are independent of one another: path placeholder substitution, hex digests, a
 * reversible Base64 byte-shift encoding with its decoder, copying only non-null properties,
 * turning an error chain into a Result, and random alphanumeric strings.
 */
package net.alsazo.springboot.helper;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.alsazo.springboot.exception.ResultException;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.mapper.YamlMapper;
import net.alsazo.springboot.mapper.YamlMapperImpl;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.serializer.DataMapperBinarySerializer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

final class FrameworkHelper1 {

	private static final PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver(FrameworkHelper1.class.getClassLoader());
	private static final YamlMapper yamlMapper = new YamlMapperImpl();
	private static final DataMapper dataMapper = new DataMapperImpl();
	private static final BinarySerializer binarySerializer;
	static {
		DataMapperBinarySerializer dataMapperBinarySerializer = new DataMapperBinarySerializer();
		try {
			// afterPropertiesSet is called by hand because this serializer is built outside any
			// container. A failure is rethrown, which makes class initialization fail.
			dataMapperBinarySerializer.afterPropertiesSet();
		} catch (Exception ex) {
			throw ErrorHelper.exception(ex);
		}
		binarySerializer = dataMapperBinarySerializer;
	}
	
	private FrameworkHelper1() {}
	
	static PathMatchingResourcePatternResolver getResourcePatternResolver() {
		return resourcePatternResolver;
	}
	
	static byte[] getResourceAsByteArray(Resource resource) throws Exception {
		try (InputStream inputStream = resource.getInputStream()) {
			return IOUtils.toByteArray(inputStream);
		}
	}
	
	/**
	 * Mengambil content resource berdasarkan location
	 * 
	 * @param location Location
	 * @return Content resource dalam array of bytes
	 * @throws Exception Error
	 */
	static byte[] getResourceAsByteArray(String location) throws Exception {
		// The location uses Spring resource syntax, such as classpath: or file: prefixes, and is
		// resolved with this class's class loader.
		Resource resource = resourcePatternResolver.getResource(location);
		return getResourceAsByteArray(resource);
	}
	
	/**
	 * Membaca konfigurasi (YAML, lalu JSON) dari array of bytes
	 * 
	 * @param bytes Content konfigurasi dalam array of bytes
	 * @param type Class
	 * @return Instance class
	 * @throws Exception Error jika gagal parse jadi object
	 */
	static <T> T loadConfiguration(byte[] bytes, Class<T> type) throws Exception {
		try {
			return yamlMapper.read(bytes, type);
		} catch (Exception yamlEx) {
			// The YAML errors are kept so that, if JSON parsing also fails, the thrown
			// ResultException carries the messages from both attempts.
			List<Message> error = ErrorHelper.getErrors(yamlEx, 3);
			try {
				return dataMapper.read(bytes, type);
			} catch (Exception jsonEx) {
				error.addAll(ErrorHelper.getErrors(jsonEx, 3));
				throw ResultException.of(Result.error(error));
			}
		}
	}
	
	static DataMapper dataMapper() {
		return dataMapper;
	}
	
	static BinarySerializer binarySerializer() {
		return binarySerializer;
	}
	
	/**
	 * Mengganti text dengan "file.separator", "{user.home}", "{java.home}", "{java.io.tmpdir}", "{user.dir}"
	 * 
	 * @param text Text untuk diganti
	 * @param normalized Apakah normalisasi untuk file separator atau tidak
	 * @return Text hasil perubahan
	 */
	static String replacePath(String text, boolean normalized) {
		if (text == null) return text;
		// Replaces every occurrence of each placeholder with the matching JVM system property.
		text = text
			.replace("{user.home}", System.getProperty("user.home"))
			.replace("{java.home}", System.getProperty("java.home"))
			.replace("{java.io.tmpdir}", System.getProperty("java.io.tmpdir"))
			.replace("{user.dir}", System.getProperty("user.dir"))
		;
		if (normalized) {
			// Backslashes are turned into slashes first, then every slash into the platform
			// separator. For example, a\b/c becomes a/b/c on Unix-like systems and a\b\c on
			// Windows.
			text = text.replace("\\", "/").replace("/", File.separator);
		}
		return text;
	}
	
	/**
	 * Digest dari text
	 * 
	 * @param algorithm Algorithm digest (MD5 | SHA-1 | SHA-256 dan yang lain)
	 * @param text Text
	 * @return Text hasil digest
	 * 
	 */
	static String digest(String algorithm, String text) {
		// A null text yields an empty string instead of a digest.
		String result = "";
		if (text != null) {
			try {
				MessageDigest md = MessageDigest.getInstance(algorithm);
			    // getBytes() uses the platform default charset, so non-ASCII text can digest
			    // differently on JVMs whose default charsets differ.
			    byte[] hash = md.digest(text.getBytes());
			    StringBuilder sb = new StringBuilder();
			    for (int i = 0; i < hash.length; ++i) {
			      // Adding 0x100 guarantees three hex digits and substring(1) drops the leading
			      // one, giving exactly two lowercase digits per byte. For example, 0x0a becomes
			      // 0x10a, then "10a", then "0a".
			      sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			    }
			    result = sb.toString();
			} catch (Exception ex) {
				throw ErrorHelper.exception(ex);
			}
		}
	    return result;
	}
	
	/**
	 * Encrypt text dengan Base64, transformasi byte dengan byte[]+factor, lalu di-encode
	 * @param text Text
	 * @param factor Factor
	 * @param length Lenght
	 * @return Text hasil encrypted
	 */
	static String encryptToBase64(String text, Integer factor, Integer length) {
		// The factor defaults to 64 and must lie between 0 and 255. A null or negative length
		// counts as 0, which shifts every byte; a positive length shifts only that many leading
		// bytes.
		factor = ObjectHelper.useOrDefault(factor, 64);
		if (factor < 0 || factor >= 256) {
			throw ErrorHelper.exception("Invalid factor: " + factor + " (0 - 255)");
		}
		Integer size = (length == null || length < 0) ? 0 : length;
		byte[] bytes = text.getBytes();
		// A length greater than the byte count is rejected, for example text "abc" with length 5.
		if (bytes.length < size) {
			throw ErrorHelper.exception("Invalid length: " + size);
		}
		if (size == 0) {
			for (int i = 0; i < bytes.length; i++) {
				// The addition wraps within a byte: factor 64 on 'a' (97) gives 161, which is
				// stored as -95. decryptFromBase64 subtracts the same factor to restore the byte.
				bytes[i] = (byte)(factor + bytes[i]);
			}
		} else {
			for (int i = 0; i < size; i++) {
				bytes[i] = (byte)(factor + bytes[i]);
			}
		}
		String content = Base64.getEncoder().encodeToString(bytes);
		// The plain text before the outer encoding is a 36-character random UUID, the factor, "$",
		// the shifted bytes in Base64, "@" and the size. The random UUID makes the result differ
		// on every call for the same input.
		String prefix = StringUtils.leftPad(UUID.randomUUID().toString(), 36, ' ') + factor + "$";
		return Base64.getEncoder().encodeToString((prefix + content + "@" + size).getBytes());
	}
	
	/**
	 * Decrypt text yang encrypted dengan encryptToBase64()
	 * 
	 * @param text Text
	 * @return Decrypted text
	 */
	static String decryptFromBase64(String text) {
		try {
			// Skips the 36-character UUID, reads the factor up to the first "$", and reads the
			// size after the last "@". Neither "$" nor "@" occurs in the standard Base64 alphabet,
			// so both separators are found unambiguously.
			String decoded = new String(Base64.getDecoder().decode(text)).substring(36);
			int idx = decoded.indexOf("$");
			Integer factor = Integer.parseInt(decoded.substring(0, idx));
			decoded = decoded.substring(idx + 1);
			idx = decoded.lastIndexOf("@");
			Integer size = Integer.parseInt(decoded.substring(idx + 1));
			decoded = decoded.substring(0, idx);
			byte[] bytes = Base64.getDecoder().decode(decoded.substring(0, idx));
			if (size == 0) {
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] -= factor;
				}
			} else {
				for (int i = 0; i < size; i++) {
					bytes[i] -= factor;
				}
			}
			return new String(bytes);
		} catch (Exception ex) {
			// Malformed input is rethrown through ErrorHelper.exception. This includes text
			// shorter than 36 characters, a missing separator or a non-numeric factor.
			throw ErrorHelper.exception(ex);
		}
	}
	
	static void copyNonNullProperties(Object source, Object target, String... ignoreProperties) {
		// A null source or target makes the copy a no-op.
		if (source == null || target == null) return;
		// Properties that are null on the source join the ignore list, so the target keeps its
		// current values for them. Caller-supplied names are merged into the same set.
		StringSet ignorePropertiesSet = getNullPropertyNames(source);
		if (ignoreProperties != null) {
			ignorePropertiesSet.addAll(Arrays.asList(ignoreProperties));
		}
		BeanUtils.copyProperties(source, target, ignorePropertiesSet.toArray(new String[0]));
	}
	
	static StringSet getNullPropertyNames (Object source) {
		final BeanWrapper bean = new BeanWrapperImpl(source);
		PropertyDescriptor[] pds = bean.getPropertyDescriptors();
		StringSet emptyNames = new StringSet();
		for(PropertyDescriptor pd : pds) {
			// Reads every descriptor's value through the wrapper, and records the name of each one
			// whose value is null.
			Object value = bean.getPropertyValue(pd.getName());
			if (value == null) emptyNames.add(pd.getName());
		}
		return emptyNames;
	}
	
	/**
	 * Generate Result object dari error
	 * 
	 * @param throwable Throwable object
	 * @param deep Batas panjang kedalaman object Message
	 * 
	 * @return Result object
	 * 
	 */
	static Result getErrorAsResult(Throwable throwable, int deep) {
		List<Message> errors = new ArrayList<>();
		while (throwable != null) {
			// A positive deep caps the number of messages; for example, deep 2 keeps the first two
			// throwables in the chain. A zero or negative deep walks the whole cause chain.
			if (deep > 0 && errors.size() >= deep) {
				break;
			}
			// Once the walk reaches a ResultException or ResultRuntimeException, that exception's
			// own Result is returned and the messages gathered so far are dropped. This does not
			// happen when the cap was reached first.
			if (ObjectHelper.isInstance(ResultException.class, throwable)) {
				errors.clear();
				return ((ResultException)throwable).getResult();
			}
			if (ObjectHelper.isInstance(ResultRuntimeException.class, throwable)) {
				errors.clear();
				return ((ResultRuntimeException)throwable).getResult();
			}
			// Messages are numbered ERR-1, ERR-2 and so on in chain order, starting from the
			// outermost throwable.
			errors.add(Message.of("ERR-" + (errors.size() + 1), throwable.getMessage()));
			throwable = throwable.getCause();
		}
		return Result.error(errors);
	}
	
	static String randomAlphanumeric(int count) {
		// Draws characters from the secure RandomStringUtils instance, which is backed by
		// SecureRandom.
		return RandomStringUtils.secure().nextAlphanumeric(count);
	}
	
}
