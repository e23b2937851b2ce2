/*
 * Collects the keytool path, output directory, shared truststore password, server parameters and
 * client list that CertificateGenerator consumes. prepareDefault returns a new, validated copy
 * with defaults filled in and leaves this instance unchanged. The generator reads passwords, file
 * names, sizes and the DN straight from these objects.
 */
package net.alsazo.springboot.network.certificate;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

@Getter
public class CertificaterInput implements Serializable {
	
	private static final long serialVersionUID = -6676594291874095591L;
	
	private String keytoolFile;
	private String outputDirectory;
	private String trustStorePass;
	
	private CertificateParam server;
	private List<CertificateParam> clients;

	
	public CertificaterInput setKeytoolFile(String keytoolFile) {
		this.keytoolFile = keytoolFile;
		return this;
	}
	
	public CertificaterInput setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
		return this;
	}
	
	public CertificaterInput setTrustStorePass(String trustStorePass) {
		this.trustStorePass = trustStorePass;
		return this;
	}
	
	public CertificaterInput setServer(CertificateParam server) {
		this.server = server;
		return this;
	}
	
	public CertificaterInput setClients(List<CertificateParam> clients) {
		this.clients = clients;
		return this;
	}
	
	/**
	 * Creates the list on first use and ignores a null client, so repeated calls append clients in
	 * order.
	 */
	public CertificaterInput addClient(CertificateParam client) {
		ObjectHelper.runIf(client != null, () -> {
			this.clients = ObjectHelper.useOrDefault(clients, ArrayList::new);
			this.clients.add(client);
		});
		return this;
	}
	
	/**
	 * Checks run in order and stop at the first failure: the output directory must already exist
	 * and is made absolute, and the truststore password must be non-empty. A blank keytool path
	 * becomes java.home/bin/keytool. server must be set, because prepareParam reads its getters.
	 */
	public CertificaterInput prepareDefault() {
		CertificaterInput input = new CertificaterInput();
		input.keytoolFile = ObjectHelper.useOrDefault(keytoolFile, "").trim();
        input.keytoolFile = ObjectHelper.callOrElse(!input.keytoolFile.isEmpty(), () -> input.keytoolFile, () -> System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        input.outputDirectory = ObjectHelper.useOrDefault(outputDirectory, "");
        File directoryOutput = new File(input.outputDirectory);
        if (!directoryOutput.isDirectory()) {
        	throw new RuntimeException("Invalid output directory: " + input.outputDirectory);
        }
        input.outputDirectory = directoryOutput.getAbsolutePath();
        input.trustStorePass = ObjectHelper.useOrDefault(trustStorePass, "");
        if (input.trustStorePass.isEmpty()) {
        	throw new RuntimeException("trustStorePass required");
        }
        input.server = prepareParam(server, "server");
        ObjectHelper.runIf(clients != null, () -> {
    		// A client without an alias gets the id client-<index>; the third client, for example,
    		// becomes client-2, and prepareParam then names its files client-2.jks, client-2.crt
    		// and client-2-truststore.jks.
    		for (int i = 0; i < clients.size(); i++) {
    			CertificateParam cparam = clients.get(i);
    			cparam = prepareParam(cparam, ObjectHelper.useOrDefault(cparam.getAlias(), "client-" + i));
    			input.addClient(cparam);
    		}
    	});
		return input;
	}
	
	/**
	 * Needs at least one password, and when only one is given it serves as both keypass and
	 * storepass; storepass abc alone yields keypass abc. The other defaults are: alias id, RSA,
	 * 2048 bits and 365 days unless the given value is positive, and file names derived from id.
	 */
	private CertificateParam prepareParam(CertificateParam inParam, String id) {
		String keypass = ObjectHelper.useOrDefault(inParam.getKeypass(), "");
		String storepass = ObjectHelper.useOrDefault(inParam.getStorepass(), "");
		if (keypass.isEmpty() && storepass.isEmpty()) {
        	throw new RuntimeException(id + " keypass or storepass required");
        }
		if (keypass.isEmpty()) {
			keypass = storepass;
		} else if (storepass.isEmpty()) {
			storepass = keypass;
		}
		return new CertificateParam()
				.setAlias(ObjectHelper.useOrDefault(inParam.getAlias(), id))
				.setDname(ObjectHelper.useOrDefault(inParam.getDname(), CertificateDN::new))
				.setExt(ObjectHelper.useOrDefault(inParam.getExt(), "").trim())
				.setFile(ObjectHelper.useOrDefault(inParam.getFile(), id + ".crt"))
				.setKeyalg(ObjectHelper.useOrDefault(inParam.getKeyalg(), "RSA"))
				.setKeypass(keypass)
				.setKeysize(ObjectHelper.callOrElse(inParam.getKeysize() != null && inParam.getKeysize() > 0, inParam::getKeysize, () -> 2048))
				.setKeystore(ObjectHelper.useOrDefault(inParam.getKeystore(), id + ".jks"))
				.setStorepass(storepass)
				.setTruststore(ObjectHelper.useOrDefault(inParam.getTruststore(), id + "-truststore.jks"))
				.setValidity(ObjectHelper.callOrElse(inParam.getValidity() != null && inParam.getValidity() > 0, inParam::getValidity, () -> 365))
				;
	}

}
