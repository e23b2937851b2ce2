/*
 * Holds the six distinguished-name parts of a certificate subject and renders them as the string
 * keytool takes for -dname. Setters return this so a name can be built in one chain, and Lombok's
 * @Getter supplies the readers. CertificaterInput.prepareParam supplies CertificateDN::new as the
 * default when a party has no name.
 */
package net.alsazo.springboot.network.certificate;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

@Getter
public class CertificateDN implements Serializable {
    
    private static final long serialVersionUID = -1370906121566360010L;
	
	private String ownerCommonName;
    private String organization;
    private String organizationalUnit;
    private String localityOrCity;
    private String stateOrProvince; 
    private String countryOrRegion;
    
    public CertificateDN setOwnerCommonName(String ownerCommonName) {
    	this.ownerCommonName = ownerCommonName;
    	return this;
    }
    
    public CertificateDN setOrganization(String organization) {
    	this.organization = organization;
    	return this;
    }
    
    public CertificateDN setOrganizationalUnit(String organizationalUnit) {
    	this.organizationalUnit = organizationalUnit;
    	return this;
    }
    
    public CertificateDN setLocalityOrCity(String localityOrCity) {
    	this.localityOrCity = localityOrCity;
    	return this;
    }
    
    public CertificateDN setStateOrProvince(String stateOrProvince) {
    	this.stateOrProvince = stateOrProvince;
    	return this;
    }
    
    public CertificateDN setCountryOrRegion(String countryOrRegion) {
    	this.countryOrRegion = countryOrRegion;
    	return this;
    }
    
    /**
     * Emits the parts in the fixed order CN, OU, O, L, ST, C, joined by commas. Each value is
     * passed through ObjectHelper.useOrDefault with an empty-string default and appended as is.
     * For example, CN localhost, OU Dev, O Demo, L Jakarta, ST Jawa and C ID give
     * CN=localhost,OU=Dev,O=Demo,L=Jakarta,ST=Jawa,C=ID.
     */
    public String toDNString() {
    	return new StringBuilder()
    			.append("CN=").append(ObjectHelper.useOrDefault(ownerCommonName, ""))
    			.append(",")
    			.append("OU=").append(ObjectHelper.useOrDefault(organizationalUnit, ""))
    			.append(",")
    			.append("O=").append(ObjectHelper.useOrDefault(organization, ""))
    			.append(",")
    			.append("L=").append(ObjectHelper.useOrDefault(localityOrCity, ""))
    			.append(",")
    			.append("ST=").append(ObjectHelper.useOrDefault(stateOrProvince, ""))
    			.append(",")
    			.append("C=").append(ObjectHelper.useOrDefault(countryOrRegion, ""))
    			.toString();
    }
    
}
