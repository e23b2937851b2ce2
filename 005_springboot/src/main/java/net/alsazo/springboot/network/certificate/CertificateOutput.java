/*
 * A progress callback that receives one line at a time; none() returns a sink that discards
 * everything.
 */
package net.alsazo.springboot.network.certificate;

public interface CertificateOutput {

	void onCertificateOutput(String output);
	
	static CertificateOutput none() {
		return output -> {};
	}
	
}
