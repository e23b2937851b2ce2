package net.alsazo.springboot.entity;

import java.io.Serializable;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ObjectHelper;

/**
 * Entity Soft Delete
 * Digunakan untuk data yang tidak dihapus dari database, 
 * tetapi hanya melakukan soft delete yaitu dengan mengisi atribut flag penanda
 * <br/><br/>
 */
public interface EntitySoftDelete extends Serializable {
	
	/**
	 * These are the results of getDeleteStatus. UNKNOWN means the object does not implement this
	 * interface.
	 */
	public static final int UNKNOWN = 0;
	public static final int DELETED = 1;
	public static final int EXIST 	= 2;
	
	/**
	 * Set ignore attribut
	 */
	public static void setIgnore() {
		// The flag is stored in the current RequestContext under the class name plus "::Ignore".
		// isIgnore reads the same key, so both must change together.
		RequestContext.currentContext().setAttribute(EntitySoftDelete.class.getName() + "::Ignore", Boolean.TRUE);
	}
	
	/**
	 * Cek ignore attribut
	 * @return boolean
	 */
	public static boolean isIgnore() {
		Boolean value = (Boolean) RequestContext.currentContext().getAttribute(EntitySoftDelete.class.getName() + "::Ignore");
		// An absent attribute reads as null and counts as not ignored.
		return Boolean.TRUE.equals(value);
	}
	
	/**
	 * Delete time stamp 
	 * @param deletedOn Long
	 */
	public void setDeletedOn(Long deletedOn);
		
	/**
	 * Delete time stamp
	 * @return Long
	 */
	public Long getDeletedOn();
	
	/**
	 * Field and column names for deletedOn. Keep them in step with the accessor pair above.
	 */
	public final static class Name {
		
		private Name() {}
		
		public static final class Field {
			private Field() {}
			public static final String DELETED_ON = "deletedOn";
		}
		
		public static final class Column {
			private Column() {}
			public static final String DELETED_ON = "deleted_on";
		}
		 
	}
	
	/**
	 * Get delete status
	 * @param entity Object
	 * @return int
	 */
	public static int getDeleteStatus(Object entity) {
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			EntitySoftDelete sfd = (EntitySoftDelete) entity;
			// Any non-null deletedOn counts as deleted, so 0L still gives DELETED.
			return (sfd.getDeletedOn() != null ?  DELETED : EXIST);
		} else {
			return UNKNOWN;
		}
	}
	
}
