/*
 * Settings for one party's key pair: keytool algorithm, key size, validity in days, distinguished
 * name and optional -ext value, plus passwords and the keystore, truststore and certificate file
 * names, which are resolved against the output directory. Setters return this for chaining, and
 * Lombok's @Getter supplies the readers. Values are stored as given;
 * CertificaterInput.prepareParam copies them into a new instance with defaults applied.
 */
package net.alsazo.springboot.network.certificate;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class CertificateParam implements Serializable {
	
	private static final long serialVersionUID = -1427228394303413191L;
	
	private String alias;
    private String keyalg;
    private Integer keysize;
    private Integer validity;
    private String keystore;
    private String storepass;
    /**
     * Password for the private key entry; prepareParam copies storepass here when only storepass
     * is set.
     */
    private String keypass;
    private String truststore;
    private CertificateDN dname;
    private String ext;
    /**
     * Name of the exported certificate file, written by -exportcert and read by -importcert.
     */
    private String file;
    
    public CertificateParam setAlias(String alias) {
    	this.alias = alias;
    	return this;
    }
    
    public CertificateParam setKeyalg(String keyalg) {
    	this.keyalg = keyalg;
    	return this;
    }
    
    public CertificateParam setKeysize(Integer keysize) {
    	this.keysize = keysize;
    	return this;
    }
    
    public CertificateParam setValidity(Integer validity) {
    	this.validity = validity;
    	return this;
    }
    
    public CertificateParam setKeystore(String keystore) {
    	this.keystore = keystore;
    	return this;
    }
    
    public CertificateParam setStorepass(String storepass) {
    	this.storepass = storepass;
    	return this;
    }
    
    public CertificateParam setKeypass(String keypass) {
    	this.keypass = keypass;
    	return this;
    }
    
    public CertificateParam setTruststore(String truststore) {
    	this.truststore = truststore;
    	return this;
    }
    
    public CertificateParam setDname(CertificateDN dname) {
    	this.dname = dname;
    	return this;
    }
    
    public CertificateParam setExt(String ext) {
    	this.ext = ext;
    	return this;
    }
    
    public CertificateParam setFile(String file) {
    	this.file = file;
    	return this;
    }
    
}
