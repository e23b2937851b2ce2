/*
 * Adds a nullable deleted_on column, hidden from JSON, to the audit columns inherited from
 * EntityAudit.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.MappedSuperclass;

/**
 * 
 * Entity audit dan soft-delete.
 *
 */
@MappedSuperclass
public abstract class EntityAuditSoftDelete extends EntityAudit implements EntitySoftDelete {

    /**
     * DepreHelper.getStateIndexes looks this property up by the literal name deletedOn, so
     * renaming the field breaks that lookup.
     */
    @JsonIgnore
    @jakarta.persistence.Column(name = "deleted_on")
    private Long deletedOn;
    
    @JsonIgnore
    @Override
    public void setDeletedOn(Long deletedOn) {
        this.deletedOn = deletedOn;
    }
    
    @Override
    public Long getDeletedOn() {
        return this.deletedOn;
    }
    
}
