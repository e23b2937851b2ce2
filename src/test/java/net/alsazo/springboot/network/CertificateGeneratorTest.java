/*
 * Generates a server keystore, a client keystore and two truststores into a JUnit temporary
 * directory, then opens each file as a JKS store to check that it holds the expected key or
 * certificate entry; a second test checks that preparing input without a truststore password
 * throws.
 */
package net.alsazo.springboot.network;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.alsazo.springboot.network.certificate.CertificateDN;
import net.alsazo.springboot.network.certificate.CertificateGenerator;
import net.alsazo.springboot.network.certificate.CertificateParam;
import net.alsazo.springboot.network.certificate.CertificaterInput;

/**
 * keytool makes server and client keystores and the truststores holding each other's certificate.
 */
class CertificateGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void makesKeystoreAndTruststore() throws Exception {
		// The server is given no alias, yet the test expects server.jks with a key entry "server",
		// so prepareDefault or the generator must fill that in; the client alias "app" names both
		// its keystore file and its entry.
		CertificaterInput input = new CertificaterInput()
			.setOutputDirectory(dir.toString())
			.setTrustStorePass("trustpass")
			.setServer(new CertificateParam().setStorepass("serverpass").setDname(new CertificateDN().setOwnerCommonName("localhost")))
			.addClient(new CertificateParam().setAlias("app").setKeypass("apppass"))
			.prepareDefault();
		new CertificateGenerator().generateAllCertificate(input, true, true);
		// Each store is opened with the password it was given: the server keystore with its
		// storepass, the client keystore with its keypass, and both truststores with the shared
		// truststore password.
		assertTrue(load("server.jks", "serverpass").isKeyEntry("server"));
		assertTrue(load("app.jks", "apppass").isKeyEntry("app"));
		assertTrue(load("app-truststore.jks", "trustpass").isCertificateEntry("server"));
		assertTrue(load("server-truststore.jks", "trustpass").isCertificateEntry("app"));
	}

	@Test
	void trustStorePassRequired() {
		CertificaterInput input = new CertificaterInput().setOutputDirectory(dir.toString()).setServer(new CertificateParam().setStorepass("x"));
		// No truststore password was set, so prepareDefault must throw; any RuntimeException
		// subtype passes.
		assertThrows(RuntimeException.class, input::prepareDefault);
	}

	/**
	 * A wrong password or a missing file makes this throw, which fails the calling test.
	 */
	private KeyStore load(String file, String pass) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(dir.resolve(file).toFile())) {
			ks.load(in, pass.toCharArray());
		}
		return ks;
	}

}
