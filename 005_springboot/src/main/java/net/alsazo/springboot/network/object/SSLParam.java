/*
 * Gathers the SSL settings of a socket: the key store, the key and trust manager algorithms, the
 * enabled protocol and cipher suite sets, and the session, handshake, client-auth and client-mode
 * flags. Every setter stores one value and returns this, so a whole configuration can be built in
 * one chained expression.
 */
package net.alsazo.springboot.network.object;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.object.StringSet;

/**
 * SSL settings of a server or client socket. A null field keeps the default of the socket or of
 * the helper that reads it.
 */
@Getter
public class SSLParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The first three fields describe one key store: its type, its file and its password.
	 */
	private String keyStoreType;
	private String keyStoreFile;
	private String keyStorePass;
	private String keyManagerAlgorithm;
	private String trustManagerAlgorithm;
	private StringSet enabledProtocols;
	private StringSet enabledCipherSuites;
	private Boolean enableSessionCreation;
	private Boolean enableHandshake;
	/**
	 * needClientAuth and wantClientAuth are separate Booleans. Both can be set at once, and this
	 * class does not check how they combine.
	 */
	private Boolean needClientAuth;
	private Boolean wantClientAuth;
	private Boolean useClientMode;
	private Boolean clientTrustAllCertificates;

	public SSLParam setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
		return this;
	}

	public SSLParam setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
		return this;
	}

	public SSLParam setKeyStorePass(String keyStorePass) {
		this.keyStorePass = keyStorePass;
		return this;
	}

	public SSLParam setKeyManagerAlgorithm(String keyManagerAlgorithm) {
		this.keyManagerAlgorithm = keyManagerAlgorithm;
		return this;
	}

	public SSLParam setTrustManagerAlgorithm(String trustManagerAlgorithm) {
		this.trustManagerAlgorithm = trustManagerAlgorithm;
		return this;
	}

	/**
	 * The set is stored as given, not copied, so later changes the caller makes to it show through
	 * this object. The same holds for setEnabledCipherSuites.
	 */
	public SSLParam setEnabledProtocols(StringSet enabledProtocols) {
		this.enabledProtocols = enabledProtocols;
		return this;
	}

	public SSLParam setEnabledCipherSuites(StringSet enabledCipherSuites) {
		this.enabledCipherSuites = enabledCipherSuites;
		return this;
	}

	public SSLParam setEnableSessionCreation(Boolean enableSessionCreation) {
		this.enableSessionCreation = enableSessionCreation;
		return this;
	}

	public SSLParam setEnableHandshake(Boolean enableHandshake) {
		this.enableHandshake = enableHandshake;
		return this;
	}

	public SSLParam setNeedClientAuth(Boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
		return this;
	}

	public SSLParam setWantClientAuth(Boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
		return this;
	}

	public SSLParam setUseClientMode(Boolean useClientMode) {
		this.useClientMode = useClientMode;
		return this;
	}

	public SSLParam setClientTrustAllCertificates(Boolean clientTrustAllCertificates) {
		this.clientTrustAllCertificates = clientTrustAllCertificates;
		return this;
	}

}
