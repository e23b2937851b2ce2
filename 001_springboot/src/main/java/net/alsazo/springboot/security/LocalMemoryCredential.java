package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.cache.MemoryCacheHandler;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * 
 * Class interface {@link SecurityCredential} dengan penyimpanan credential dan user aplikasi berdasarkan user dan method yang didefinisikan.<br>
 * User ini setelah berhasil melakukan registrasi akan disimpan secara lokal di <i>memory caching</i>.
 * Dengan menggunakan <i>memory caching</i>, maka user yang disimpan adalah yang masih aktif sampai suatu waktu yang telah ditentukan; 
 * pada pemanggilan berikutnya user yang bersangkutan tetap akan aktif dan jika waku melebihi yang ditentukan maka user kembali didaftarkan.<br>
 * 
 * Penyimpanan skema lokal biasanya digunakan untuk server <i>single</i>, tidak lintas server (<i>multiple</i>).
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
 * - host: penentuan user dapat digunakan atau tidak
 * - agent: disimpan sebagai atribut user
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
 *   hosts: String[] (allowed, "*" untuk semua host)
 *   attributes: {
 *   }
 * </pre>
 * 
 *
 */
public class LocalMemoryCredential implements SecurityCredential, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<SecurityCredential> {
	
	/**
	 * Effective settings rebuilt by every onReloadBean from the file or the setter values.
	 * Validation and registration read these, not the setter fields.
	 */
	private static final class Configuration {
		private String passwordType;
		private TimeValue expiry;
		private volatile MapStringObject users;
	}
	
	private final Configuration configuration = new Configuration();
	
	/**
	 * configured becomes true only after the first reload in onConfigureBean, and every public
	 * operation checks it. isLocked keeps two reloads from running at the same time.
	 */
	private boolean 
	configured 	= false,
	isLocked 	= false;
	
	private Object
	lock		= new Object();
	
	private MemoryCacheHandler 
	memoryCacheHandler;
	
	private String 
	credentialFile;

	private BinarySerializer
	binarySerializer;
	
	private Collection<SecurityUser>
	users;
	
	private String 
	passwordType;
	
	private TimeValue 
	expiry,
	checkInterval;
	
	/**
	 * Menentukan file dalam bentuk <i>url</i> yang menyimpan configuration user untuk aplikasi.
	 * <br>Nilai <b>null</b> atau string kosong akan otomatis diganti dengan <i>empty string</i>
	 * <br>Default: <i>empty string</i>
	 * 
	 * @param credentialFile file yang menyimpan konfigurasi user
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setCredentialFile(String credentialFile) {
		this.credentialFile = credentialFile;
		return this;
	}
	
	/**
	 * Menentukan <i>BinarySerializer</i> untuk <i>memory caching</i>
	 * <br>Nilai <b>null</b> akan di set dengan <b>FrameworkHelper.defaultBinarySerializer()</b>
	 * <br>Default: <b>null</b>
	 * 
	 * @param binarySerializer <i>BinarySerializer</i>
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	/**
	 * Menentukan user aplikasi.
	 * <br>Nilai <b>null</b> akan diganti dengan linked set kosong.
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>users</b>, maka users dari file yang digunakan
	 * <br><b>Default: <i>linked set & empty</i></b>
	 * 
	 * @param users data user
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setUsers(Collection<SecurityUser> users) {
		this.users = users;
		return this;
	}
	
	/**
	 * tipe password pada server, yang dapat berupa:
	 * <br>- bcrypt: untuk digest <i>BCrypt</i>
	 * <br>- md...: untuk digest Message Digest
	 * <br>- sha...: untuk digest Secure Hash Algorithm
	 * <br>- Null atau lainnya: plain password
	 * <br>Nilai <b>null</b> akan diganti dengan string kosong
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>passwordType</b>, maka nilai dari file yang digunakan
	 * <br><b>Default: <i>empty string</i></b>
	 * 
	 * @param passwordType tipe password
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setPasswordType(String passwordType) {
		this.passwordType = passwordType;
		return this;
	}

	/**
	 * Lama waktu kedaluwarsa <i>authorization</i>
	 * <br>Nilai <b>null</b> atau waktu kurang atau sama dengan nol (0) akan diganti dengan waktu <b>30 menit</b>
	 * <br>Jika {@link #credentialFile credentialFile} mendefinisikan <b>expiry</b>, maka nilai dari file yang digunakan
	 * <br><b>Default: <i>30 menit</i></b>
	 * 
	 * @param expiry lama waktu kedaluwarsa
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}
	
	/**
	 * Periode pengecekan apakah <i>in-memory caching</i> sudah kedaluwarsa atau belum.
	 * 
	 * @param checkInterval periode pengecekan
	 * @return LocalMemoryCredential
	 */
	public LocalMemoryCredential setCheckInterval(TimeValue checkInterval) {
		this.checkInterval = checkInterval;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// After this, a null users becomes an empty linked set and credentialFile is trimmed, so a
		// blank value means no file. A null or non-positive expiry becomes 30 minutes.
		users 			= ObjectHelper.useOrDefault(users, LinkedHashSet::new);
		credentialFile	= ObjectHelper.useOrDefault(credentialFile, "").trim();
		if (!TimeValue.isGreaterThanZero(expiry)) {
			expiry = TimeValue.of(TimeUnit.MINUTES, 30);
		}
		// The handler receives binarySerializer and checkInterval as they are set at this point.
		memoryCacheHandler = new MemoryCacheHandler()
			.setBinarySerializer(binarySerializer)
			.setExpiryCheckInterval(checkInterval);
		// Initialised here so that the reload in onConfigureBean can clear the cache.
		memoryCacheHandler.afterPropertiesSet();
	}

	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}

	@Override
	public void onShutdownBean() {
		if (memoryCacheHandler != null) {
			memoryCacheHandler.onShutdownBean();	
		}
	}
	
	/**
	 * Runs later. It defaults the serializer field, loads users through onReloadBean, and only
	 * then marks the bean configured. A failing reload therefore leaves it unconfigured.
	 */
	@Override
	public Callable<SecurityCredential> onConfigureBean(ApplicationContext applicationContext) {
		final LocalMemoryCredential self = this;
		return () -> {
			this.binarySerializer = ObjectHelper.useOrDefault(this.binarySerializer, FrameworkHelper::defaultBinarySerializer);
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
		// Test-and-set under the lock. A concurrent reload returns false instead of running twice.
		// The flag is reset in finally, so a failed reload does not block later ones.
		synchronized (this.lock) {
			if (this.isLocked) {
				return false;
			}
			this.isLocked = true;
		}
		try {
			// Drops every cached authorization, so clients registered under the previous user set
			// must register again.
			memoryCacheHandler.clear();
			List<SecurityUser> usersEi;
			TimeValue expiryEi;
			String passwordTypeEi;
            if (!credentialFile.isEmpty()) {
            	DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
            	JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
            	// Each key present in the file overrides its setter value, and a missing key falls
            	// back to the setter. Users from the file replace the setter users entirely rather
            	// than merging with them.
            	usersEi = ObjectHelper.callOrElse(
            		node.has("users"), 
            		() -> dataMapper.copy(node.get("users"),  SecurityUserList.TypeRef), 
            		() -> new ArrayList<>(this.users)
            	);
            	expiryEi = ObjectHelper.callOrElse(
            		node.has("expiry"), 
            		() -> dataMapper.copy(node.get("expiry"),  TimeValue.class), 
            		() -> this.expiry
            	);
            	passwordTypeEi = ObjectHelper.callOrElse(
            		node.has("passwordType"), 
            		() -> node.get("passwordType").asText(),
            		() -> this.passwordType
            	);
            } else {
            	usersEi = new ArrayList<>(this.users);
            	expiryEi = this.expiry;
            	passwordTypeEi = this.passwordType;
            }
            
            // A null type becomes "", which selects plain comparison. For example, " SHA-256 "
            // becomes "sha-256".
            passwordTypeEi = passwordTypeEi != null ? passwordTypeEi.trim().toLowerCase() : "";
            // Checked again because the file may supply a zero or negative expiry.
            if (!TimeValue.isGreaterThanZero(expiryEi)) {
            	expiryEi = TimeValue.of(TimeUnit.MINUTES, 30);
            }
            // Keyed by username, so a duplicate username keeps the later entry.
            MapStringObject usersMapEi = new MapStringObject();
            for (SecurityUser user : usersEi) {
            	// An empty username or password throws IllegalArgumentException and aborts the
            	// reload. A whitespace-only value passes.
            	MemoryCredential0.checkNotEmpty("username", user.getUsername());
    			MemoryCredential0.checkNotEmpty("password", user.getPassword());
    			StringSet hosts = ObjectHelper.useOrDefault(user.getHosts(), StringSet::new);
    			// "*" means every host is allowed
    			if (hosts.contains("*")) {
    				// An empty set is what isValidCredential and registerUser treat as "no host
    				// restriction".
    				hosts.clear();
    			}
    			// The user objects are modified in place. Without a file, these are the same
    			// instances held in users.
    			user.setHosts(hosts);
    			user.setAttributes(ObjectHelper.useOrDefault(user.getAttributes(), StringMap::new));
    			usersMapEi.put(user.getUsername(), user);
            }
            configuration.passwordType = passwordTypeEi;
            configuration.expiry = expiryEi;
            configuration.users = usersMapEi;
		} finally {
			synchronized (this.lock) {
				this.isLocked = false;
			}
		}
		return true;
	}

	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		SecurityUser securityUser = memoryCacheHandler.get(SecurityUser.class, authorization);
		if (securityUser != null) {
			StringSet hosts = securityUser.getHosts();
			// A null or empty host set allows every host.
			if (hosts == null || hosts.isEmpty()) {
				return true;
			}
			String host = parameter.getValue("host", "");
			return hosts.contains(host);
		}
		String username = parameter.getValue("username", "");
		String password = parameter.getValue("password", "");
		if (!username.isEmpty() && 
			!password.isEmpty()) {
			return registerUser(parameter);
		}
		return false;
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		
		// Authorization
		String authorization = parameter.getValue("authorization", "");
		MemoryCredential0.checkNotEmpty("authorization", authorization);
		
		// Expiry
		TimeValue expiryEi = parameter.getValue("expiry");
		// A per-call expiry is used only when it is greater than zero. Otherwise the configured
		// expiry applies.
		expiryEi = ObjectHelper.useOrElse(
			TimeValue.isGreaterThanZero(expiryEi), 
			expiryEi, 
			configuration.expiry
		);
		
		// User
		SecurityUser securityUser = parameter.getValue("user");
		// A supplied user object is cached as it is, skipping the username, password and host
		// checks.
		if (securityUser != null) {
			memoryCacheHandler.put(SecurityUser.class, authorization, securityUser);
			memoryCacheHandler.expire(authorization, expiryEi);
			return true;
		}
		
		// Username
		String username = parameter.getValue("username", "");
		MemoryCredential0.checkNotEmpty("username", username);
		
		// Password
		String password = parameter.getValue("password", "");
		MemoryCredential0.checkNotEmpty("password", password);
		
		// An unknown username returns false rather than throwing.
		securityUser = (SecurityUser)configuration.users.getValue(username);
		if (securityUser == null) {
			return false;
		}
		// The host check happens before any password verification, so a disallowed host is
		// rejected without verifying the password.
		StringSet hosts = securityUser.getHosts();
		if (hosts != null && !hosts.isEmpty()) {
			String host = parameter.getValue("host", "");
			if (!hosts.contains(host)) {
				return false;
			}
		}
		String passType = configuration.passwordType != null ? configuration.passwordType : "";
		final SecurityUser fSecurityUser = securityUser;
		// bcrypt checks the password with BCrypt. A type starting with "sha" or "md" digests the
		// supplied password using that type as the algorithm name and compares the result with the
		// stored value. Any other type, including "", compares the plain password.
		boolean valid = ObjectHelper.callOrElse(
			"bcrypt".equals(passType),
			() -> BCrypt.checkpw(password, fSecurityUser.getPassword()),
			() -> ObjectHelper.callOrElse(
				(passType.startsWith("sha") || passType.startsWith("md")),
				() -> {
					String hash = FrameworkHelper.digest(passType, password);
					return matches(fSecurityUser.getPassword(), hash);
				},
				() -> {
					return matches(password, fSecurityUser.getPassword());
				}
			)
		);
		if (valid) {
			DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
			// The host and agent of this request are stored as attributes on the user object that
			// gets cached under the authorization.
			securityUser = dataMapper.convert(securityUser, SecurityUser.class);
			securityUser.setAttribute(SecurityUser.Attribute.HOST, parameter.getValue("host", ""));
			securityUser.setAttribute(SecurityUser.Attribute.AGENT, parameter.getValue("agent", ""));
			memoryCacheHandler.put(SecurityUser.class, authorization, securityUser);
			memoryCacheHandler.expire(authorization, expiryEi);
		}
		return valid;
	}
	
	/**
	 * Either side null gives false. MessageDigest.isEqual compares the UTF-8 bytes in time that
	 * does not depend on where they first differ.
	 */
	private static boolean matches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
	}
	
	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		// Unlike isValidCredential, an empty authorization here throws IllegalArgumentException.
		Assert.hasLength(authorization, "authorization is required");
		memoryCacheHandler.delete(authorization);
	}
	
	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		Assert.hasLength(authorization, "authorization is required");
		return memoryCacheHandler.get(SecurityUser.class, authorization);
	}
	
}
