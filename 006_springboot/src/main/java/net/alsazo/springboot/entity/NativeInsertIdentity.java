/*
 * Decides how a native insert obtains a database-generated id and writes it back into the entity.
 * of() delegates to the entity's database type to get the insert executor. isSupportIdentity()
 * checks whether a generated numeric id applies. createNativeLastInsertId() returns a callback
 * that converts the returned value, through its text form, to the id field's type and sets it on
 * the entity. Entities that do not qualify get a callback that does nothing, so the result is
 * never null.
 */
package net.alsazo.springboot.entity;

import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.helper.ErrorHelper;

import org.hibernate.SharedSessionContract;

interface NativeInsertIdentity {
	
	void executeInsert(SharedSessionContract session, String query, Object entity, String idName, List<Parameter> parameters) throws Exception;
	
	static NativeInsertIdentity of(EntityInfo info) {
		DatabaseType databaseType = info.getTrxManagerInfo().getIntegrator().getDatabaseType();
		return databaseType.getNativeInsertIdentityCreator().createNativeInsertIdentity(info);
	}
	
	static boolean isSupportIdentity(EntityInfo info) {
		IdInfo idInfo = info.getIdInfo();
		// Only a single standard id can qualify; embedded, composite and no-id entities return
		// false.
		if (EntityIdType.STANDARD == idInfo.getIdType()) {
			FieldInfo idFieldInfo = info.getFieldInfo(idInfo.getFields().iterator().next());
			GeneratedValue generatedValue = idInfo.getGeneratedValue();
			// This requires a GeneratedValue using SEQUENCE or IDENTITY, or a generator named
			// "native" in any letter case, plus a numeric id type: a Number subclass, or primitive
			// long or int.
			return generatedValue != null 
				&& (
					GenerationType.SEQUENCE.equals(generatedValue.strategy()) 
				 || GenerationType.IDENTITY.equals(generatedValue.strategy())
				 || "native".equalsIgnoreCase(generatedValue.generator())
				)
				&& (
					Number.class.isAssignableFrom(idFieldInfo.getType())
					|| long.class == idFieldInfo.getType()
					|| int.class == idFieldInfo.getType()
				);
		}
		return false;
	}
	
	static NativeLastInsertId createNativeLastInsertId(EntityInfo info) {
		NativeLastInsertId nativeLastInsertId = null;
		if (isSupportIdentity(info)) {
			IdInfo idInfo = info.getIdInfo();
			FieldInfo idFieldInfo = info.getFieldInfo(idInfo.getFields().iterator().next());
			if (Number.class.isAssignableFrom(idFieldInfo.getType())) {
				Method method;
	    		try {
	    			// For a boxed type, valueOf(String) is looked up once here, e.g. Long.valueOf
	    			// for a Long id. A Number subclass without that method fails at creation.
	    			method = idFieldInfo.getType().getMethod("valueOf", String.class);
	    		} catch (Exception e) {
	    			throw ErrorHelper.exception(e);
	    		}
				nativeLastInsertId = new NativeLastInsertId() {
			    		@Override
			    		public void setLastInsertId(Object entity, Object insertedId) throws Exception {
			    	    // Going through insertedId + "" lets any returned number type become the
			    	    // field type, e.g. a BigInteger 42 becomes Long 42. Text that is not a
			    	    // plain integer makes the parse throw.
			    	    Object value = method.invoke(null, insertedId + "");
			    	    idFieldInfo.setValue(entity, value);  
			    	}
				};
			} else if (long.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
		    		@Override
		    		public void setLastInsertId(Object entity, Object insertedId) throws Exception {
		    			// Primitive ids are parsed the same way through their text form, e.g. "42"
		    			// becomes 42L.
		    			long value = Long.parseLong(insertedId + "");
		    			idFieldInfo.setValue(entity, value);
		    		}
				};
			} else if (int.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
		    		@Override
		    		public void setLastInsertId(Object entity, Object insertedId) throws Exception {
		    			int value = Integer.parseInt(insertedId + "");
		    			idFieldInfo.setValue(entity, value);
		    		}
				};
			}
		}
		// This is reached only when isSupportIdentity() is false. The no-op callback keeps the
		// return non-null, so callers never need a null check.
		if (nativeLastInsertId == null) {
			nativeLastInsertId = new NativeLastInsertId() {
	    		@Override
	    		public void setLastInsertId(Object entity, Object insertedId) throws Exception {
		    	}
		  };
		}
		return nativeLastInsertId;
	}
	
	interface NativeLastInsertId {
		void setLastInsertId(Object entity, Object insertedId) throws Exception;
	}
	
}
