/*
 * JPA entity for one row of the sys_parameter table, keyed by the pair of system code and
 * parameter code and holding a description, a long text value and an optional binary payload, with
 * audit fields inherited from EntityAudit; equality and hashing use only the two key codes.
 */
package net.alsazo.springboot.sysparam.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Setter
@Getter
@NoArgsConstructor
@Entity
@Table(name = "sys_parameter")
public class SysParam extends EntityAudit {

    @Id
    @Column(name = "sys_code", nullable = false)
    private String sysCode;
    
    @Id
    @Column(name = "param_code", nullable = false)
    private String paramCode;
		
    @Column(name = "description", length = 1024)
    private String description;
	
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "value_")
    private String value;
	
    @Lob
    @Column(name = "bytes")
    private byte[] bytes;    

    /**
     * Sets only the key pair; description, value and bytes stay null until their setters are
     * called.
     */
    public SysParam(final String sysCode, final String paramCode) {
        this.sysCode = sysCode;
        this.paramCode = paramCode;
    }
    
    @Override
	public int hashCode() {
		// Hashes the same two key fields that equals compares, so changing value, bytes or
		// description never changes the hash.
		return Objects.hash(paramCode, sysCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SysParam other = (SysParam) obj;
		return Objects.equals(paramCode, other.paramCode) && Objects.equals(sysCode, other.sysCode);
	}	
    
}
