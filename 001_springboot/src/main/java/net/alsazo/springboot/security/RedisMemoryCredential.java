package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * Class interface {@link SecurityCredential} dengan penyimpanan credential dan user aplikasi berdasarkan user dan method yang didefinisikan.<br>
 * User ini setelah berhasil melakukan registrasi akan disimpan di <i>Redis Memory Caching</i>.
 * Dengan menggunakan <i>memory caching</i>, maka user yang disimpan adalah yang masih aktif sampai suatu waktu yang telah ditentukan; 
 * pada pemanggilan berikutnya user yang bersangkutan tetap akan aktif dan jika waku melebihi yang ditentukan maka user kembali didaftarkan.<br>
 * 
 * Penyimpanan <i>Redis Memory Caching</i> biasanya digunakan untuk server <i>multiple</i>.
 * 
 * Definisi variable umum:
 * <pre>
 * User: 
 * - Password didefinisikan berdasarkan tipe dari password:
 *   1. Jika null atau sembarang: plain password;
 *   2. <b>bcrypt</b>: kriptografi Bcrypt, terkait melakukan digest password;
 *   3. Lainnya:
 *      - <b>md...</b>: kriptografi Message Digest; 
 *      - <b>sha...</b>: kriptografi Secure Hash Algorithm, untuk melakukan digest password;
 * 
 * Waktu aktif credential dapat didefinisikan pada setiap proses <b>register user</b>, <b>validasi credential</b>.
 * Kemudian user yang berhasil didaftarkan disimpan bersama credential pada <i>memory cache</i>.
 * Karena disimpan dalam <i>memory caching</i>, maka perlu didefinisikan waktu kedaluwarsa (jika tidak didefinisikan secara default 30 menit untuk setiap user).
 * </pre>
 * 
 * Berikut adalah paramater yang dapat didefinisikan:
 * <pre>
 * Fitur caching menggunakan authorization sebagai key.
 * Untuk method validasi atau pendaftaran user:
 * - authorization: credential atau kunci untuk fitur caching
 * - username: username untuk user untuk authentikasi
 * - password: password untuk user untuk authentikasi
 * - user: object user jika sudah tersimpan sebelumnya, sehingga fitur pendaftaran akan dilewatkan
 * - expiry: waktu aktif authorization
 * - host, agent: informasi client
 * </pre>
 * 
 * <br>Pada proses awal (<i>bean configuration</i>) dapat didefinisikan dengan file atau objek 
 * <br>dengan struktur sebagai berikut:
 * <pre>
 * passwordType: String
 * expiry: TimeValue
 * users: 
 * - username: String (unique)
 *   password: String (dapat menggunakan digest)
 *   hosts: String[]
 *   attributes: {
 *   }
 * </pre>
 *
 */
public class RedisMemoryCredential implements 
	SecurityCredential, 
	InitMapper, 
	InitializingBean, 
	BeanReload, 
	BeanConfigure<RedisMemoryCredential> {
	
	/**
	 * Holds the effective settings, the Redis template and the key prefix. This class fills it in
	 * and delegates all credential operations to RedisMemoryCredential0.
	 */
	private final RedisMemoryCredential0.Configuration configuration = new RedisMemoryCredential0.Configuration();
	
	private boolean 
	configured = false;
	
	private BinarySerializer
	binarySerializer;
	
	private String 
	credentialFile;
	
	private Collection<SecurityUser>
	users;
	
	private String 
	passwordType;

	private RedisParam<String, byte[]>
	redisParam;
	
	private TimeValue 
	expiry;
	
	public RedisMemoryCredential setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}

	/**
	 * Menentukan file dalam bentuk <i>url</i> yang menyimpan configuration user untuk aplikasi.
	 * <br>Nilai <b>null</b> atau string kosong akan otomatis diganti dengan <i>empty string</i>
	 * <br>Default: <i>empty string</i>
	 * 
	 * @param credentialFile file user login
	 * @return RedisMemoryCredential
	 */
	public RedisMemoryCredential setCredentialFile(String credentialFile) {
		this.credentialFile = credentialFile;
		return this;
	}
	
	/**
	 * Menentukan user aplikasi.
	 * <br>Nilai <b>null</b> akan diganti dengan linked set kosong.
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>users</b>, maka users dari file yang digunakan
	 * <br><b>Default: <i>linked set & empty</i></b>
	 * 
	 * @param users data user
	 * @return RedisMemoryCredential
	 */
	public RedisMemoryCredential setUsers(Collection<SecurityUser> users) {
		this.users = users;
		return this;
	}
	
	/**
	 * Tipe password pada server, yang dapat berupa:
	 * <br>- bcrypt: untuk digest <i>BCrypt</i>
	 * <br>- md...: untuk digest Message Digest
	 * <br>- sha...: untuk digest Secure Hash Algorithm
	 * <br>- Null atau lainnya: plain password
	 * <br>Nilai <b>null</b> akan diganti dengan string kosong
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>passwordType</b>, maka nilai dari file yang digunakan
	 * <br><b>Default: <i>empty string</i></b>
	 * 
	 * @param passwordType tipe password
	 * @return RedisMemoryCredential
	 */
	public RedisMemoryCredential setPasswordType(String passwordType) {
		this.passwordType = passwordType;
		return this;
	}

	/**
	 * Menentukan <i>redis param</i>
	 * <br>Pada objek {@link RedisParam} <i>param</i>, property <b>redisTemplate</b> wajib didefinisikan
	 * <br>Nilai <b>null</b> akan diganti dengan objek <b>RedisParam</b> baru
	 * 
	 * @param redisParam <i>RedisParam</i>
	 * @return RedisMemoryCredential
	 */
	public RedisMemoryCredential setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	/**
	 * Lama waktu kedaluwarsa <i>authorization</i>
	 * <br>Nilai <b>null</b> atau waktu kurang atau sama dengan nol (0) akan diganti dengan waktu <b>30 menit</b>
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>expiry</b>, maka nilai dari file yang digunakan
	 * <br><b>Default: <i>30 menit</i></b>
	 * 
	 * @param expiry lama waktu kedaluwarsa
	 * @return RedisMemoryCredential
	 */
	public RedisMemoryCredential setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// A null redisParam becomes a new one, but startup still fails unless a redisTemplate is
		// present after prepareDefault.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam<String, byte[]>::new);
		redisParam.prepareDefault();
		ErrorHelper.throwIf(null == redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		users = ObjectHelper.useOrDefault(users, LinkedHashSet::new);
		credentialFile = ObjectHelper.useOrDefault(credentialFile, "").trim();
		// Defaulted to "" here, so the reload can trim it without a null check. A file value read
		// with asText from a present node is not null either.
		passwordType = ObjectHelper.useOrDefault(passwordType, "");
		// A null or non-positive expiry becomes 30 minutes.
		expiry = ObjectHelper.useOrElse(
			TimeValue.isGreaterThanZero(this.expiry), 
			this.expiry, 
			() -> TimeValue.of(TimeUnit.MINUTES, 30)
		);
		// The configuration takes binarySerializer as it is set at this point.
		configuration.binarySerializer = binarySerializer;
		configuration.redisTemplate = redisParam.getRedisTemplate();
	}
	
	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}
	
	@Override
	public Callable<RedisMemoryCredential> onConfigureBean(ApplicationContext applicationContext) {
		final RedisMemoryCredential self = this;
		return () -> {
			this.binarySerializer = ObjectHelper.useOrDefault(this.binarySerializer, FrameworkHelper::defaultBinarySerializer);
			configuration.binarySerializer = this.binarySerializer;
			// The key prefix is set before the reload, because the reload passes configuration on
			// to RedisMemoryCredential0.setUsers.
			configuration.redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			this.onReloadBean();
			configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// When the lock is not obtained, no reload happens and false is returned.
		if (!RedisMemoryCredential0.lock(configuration)) {
			return false;
		} 
		try {
			List<SecurityUser> usersEi;
            // A blank credentialFile means only the setter values are used. With a file, each key
            // present overrides its setter value, and users from the file replace the setter users
            // entirely.
            if (!credentialFile.isEmpty()) {
            	DataMapper mapper = FrameworkHelper.defaultDataMapper();
            	JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
            	usersEi = ObjectHelper.callOrElse(
            		node.has("users"), 
            		() -> mapper.copy(node.get("users"),  SecurityUserList.TypeRef), 
            		() -> new ArrayList<>(this.users)
            	);
            	configuration.expiry = ObjectHelper.callOrElse(
                	node.has("expiry"), 
                	() -> mapper.copy(node.get("expiry"),  TimeValue.class), 
                	() -> this.expiry
                );
                configuration.passwordType = ObjectHelper.callOrElse(
                	node.has("passwordType"), 
                	() -> node.get("passwordType").asText(),
                	() -> this.passwordType
                );
            } else {
            	usersEi = new ArrayList<>(this.users);
            	configuration.expiry = this.expiry; 
            	configuration.passwordType = this.passwordType;
            }
            
            // For example, "BCrypt " becomes "bcrypt".
            configuration.passwordType = configuration.passwordType.trim().toLowerCase();
            // Checked again because the file may supply a zero or negative expiry.
            if (!TimeValue.isGreaterThanZero(configuration.expiry)) {
            	configuration.expiry = TimeValue.of(TimeUnit.MINUTES, 30);
            }
            // Users are handed over only after the password type and expiry are normalised. The
            // unlock in finally releases the lock even when loading or setUsers throws.
            RedisMemoryCredential0.setUsers(configuration, usersEi);
		} finally {
			RedisMemoryCredential0.unlock(configuration);
		}
       return true;
	}

	/**
	 * Each public operation below first requires the bean to be configured, then delegates with
	 * the shared configuration.
	 */
	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.isValidCredential(configuration, parameter);
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.registerUser(configuration, parameter);
	}
	
	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		RedisMemoryCredential0.invalidate(configuration, parameter);
	}
	
	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMemoryCredential0.getSecurityUser(configuration, parameter);
	}
	
}
