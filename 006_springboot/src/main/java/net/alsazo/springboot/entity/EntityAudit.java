/*
 * Mapped superclass that adds four audit columns to every entity extending it: who created and who
 * last updated the row, and when, as epoch milliseconds. EntityHelper.setAudit fills them before
 * writes. DepreHelper.getStateIndexes finds them by the names in Name.Field, so those names must
 * stay equal to the field names here.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

import jakarta.persistence.MappedSuperclass;

/**
 * 
 * Entity dengan informasi Audit, meliputi <i>created by, created on, updated by dan updated on</i>.
 * <br/><br/>
 * <b>PERHATIAN</b>: Kelas dan properti pada entity ini dilarang diubah!
 *
 */
 @MappedSuperclass
 public abstract class EntityAudit extends EntityBase {
    
    @JsonIgnore
    @jakarta.persistence.Column(name = Name.Column.CREATED_BY)
    private String createdBy;
    
    /**
     * Declared nullable = false, so it must be set before the row is written. On insert, setAudit
     * gives it the same value as updatedOn.
     */
    @jakarta.persistence.Column(name = Name.Column.CREATED_ON, nullable = false)
    private Long createdOn;

    @JsonIgnore
    @jakarta.persistence.Column(name = Name.Column.UPDATED_BY)
    private String updatedBy;
    
    @jakarta.persistence.Column(name = Name.Column.UPDATED_ON, nullable = false)
    private Long updatedOn;
    
    @JsonIgnore
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    
    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }
    
    @JsonIgnore
    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
    
    public void setUpdatedOn(Long updatedOn) {
        this.updatedOn = updatedOn;
    }

    
    public String getCreatedBy() {
        return createdBy;
    }
    
    public Long getCreatedOn() {
        return createdOn;
    }

    
    public String getUpdatedBy() {
        return updatedBy;
    }
    
    public Long getUpdatedOn() {
        return updatedOn;
    }
    
    public static final class Name {
		
		private Name() {
		}
		
		public static final class Field {
					
			public static final String CREATED_BY = "createdBy";
			
			public static final String CREATED_ON = "createdOn";

			public static final String UPDATED_BY = "updatedBy";
			
			public static final String UPDATED_ON = "updatedOn";
			
			private Field() {
			}
			
			/**
			 * Returns a new fixed-size list in this order on each call. Calling add or remove on
			 * it throws UnsupportedOperationException.
			 */
			public static List<String> list() {
			    return Arrays.asList(CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON);
			}
			
		}
		
		/**
		 * Column names in the same order as Field, so position i in both lists refers to the same
		 * attribute.
		 */
		public static final class Column {
					
			public static final String CREATED_BY = "created_by";
			
			public static final String CREATED_ON = "created_on";

			public static final String UPDATED_BY = "updated_by";
			
			public static final String UPDATED_ON = "updated_on";
			
			private Column() {
			}
			
			public static List<String> list() {
                return Arrays.asList(CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON);
            }
			
		}
				
	}
     
}
