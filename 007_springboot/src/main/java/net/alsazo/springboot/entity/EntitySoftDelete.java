/*
 * Marks entities that record deletion in a Long deletedOn, classifies any object as UNKNOWN,
 * DELETED or EXIST, and keeps a one-shot per-thread flag telling consumers to ignore soft delete.
 */
package net.alsazo.springboot.entity;

public interface EntitySoftDelete {
   
    final static int UNKNOWN = 0; 
   
    final static int DELETED = 1; 
   
    final static int EXIST = 2; 
    
    /**
     * Inheritable, so threads started after setIgnore inherit the value; isIgnore clears it on
     * read, so one setIgnore answers true to a single isIgnore in that thread.
     */
    final static ThreadLocal<Boolean> ignore = new InheritableThreadLocal<>();
    
    static void setIgnore() {
        ignore.set(Boolean.TRUE);
    }
    
    static boolean isIgnore() {
        Boolean b = ignore.get();
        ignore.remove();
        return Boolean.TRUE.equals(b);
    }
    
    void setDeletedOn(Long deletedOn);
    
    Long getDeletedOn();
    
    public static final class Name {
    
        private Name() {}
        
        public static final class Field {
            
            public static final String DELETED_ON = "deletedOn";
            
            private Field() {}
        }
        
        public static final class Column {
            
            public static final String DELETED_ON = "deleted_on";
            
            private Column() {}
        }
    }
    
    /**
     * Objects not implementing the interface give UNKNOWN; a non-null deletedOn gives DELETED.
     */
    static int getDeleteStatus(Object entity) {
		if (entity instanceof EntitySoftDelete) {
			if (((EntitySoftDelete) entity).getDeletedOn() != null) {
				return DELETED;
			}
			return EXIST;
		}
		return UNKNOWN;
    }
    
}
