/*
 * Runs a native insert and writes the database-generated identity back into the entity, with
 * behaviour that differs by database. of() reads the database type through the entity's
 * transaction manager integrator and lets that type's creator build the implementation.
 * isSupportIdentity decides whether a generated id can be written back, and
 * createNativeLastInsertId builds the setter that converts the returned id to the id field's type.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;

import java.lang.reflect.Method;
import java.util.List;

import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.SharedSessionContract;

interface NativeInsertIdentity {
	
	void executeInsert(SharedSessionContract session, String sql, Object entity, String insertSql, List<EntityNative.Parameter> insertParameters) throws Exception;
	
	static interface NativeLastInsertId {
		void setLastInsertId(Object entity, Object insertedId) throws Exception;
	}
	
	static NativeInsertIdentity of(EntityInfo info) {
		DatabaseType databaseType = info.getTrxManagerInfo().getIntegrator().getDatabaseType();
		return databaseType.getNativeInsertIdentityCreator().createNativeInsertIdentity(info);
	}
	
	static boolean isSupportIdentity(EntityInfo info) {
		IdInfo idInfo = info.getIdInfo();
		// Only a STANDARD id qualifies, and only its first field is examined.
		if (EntityIdType.STANDARD == idInfo.getIdType()) {
			String field = idInfo.getFields().iterator().next();
			FieldInfo idFieldInfo = info.getFieldInfo(field);
			GeneratedValue generatedValue = idInfo.getGeneratedValue();
			// For example, strategy IDENTITY on a Long or int field qualifies, as does generator
			// "Native" in any letter case. Strategy AUTO with another generator name, a missing
			// @GeneratedValue, or a String id field gives false.
			return (generatedValue != null && 
					  (GenerationType.SEQUENCE.equals(generatedValue.strategy()) || 
					   GenerationType.IDENTITY.equals(generatedValue.strategy()) ||
					   "native".equals(generatedValue.generator().toLowerCase())
					  ) && 
					  (Number.class.isAssignableFrom(idFieldInfo.getType()) || long.class == idFieldInfo.getType() || int.class == idFieldInfo.getType())
					 );
		}
		return false;
	}
	
	static NativeLastInsertId createNativeLastInsertId(EntityInfo info) {
		NativeLastInsertId nativeLastInsertId = null;
		if (isSupportIdentity(info)) {
			IdInfo idInfo = info.getIdInfo();
			String field = idInfo.getFields().iterator().next();
			FieldInfo idFieldInfo = info.getFieldInfo(field);
			if (Number.class.isAssignableFrom(idFieldInfo.getType())) {
				Method method;
				try {
					// The Number subclass's static valueOf(String) is looked up once, here. A type
					// without one fails when the setter is created, not at insert time.
					method = idFieldInfo.getType().getMethod("valueOf", String.class);
				} catch (Exception e) {
					throw FrameworkUtil.exception(e);
				}
				nativeLastInsertId = new NativeLastInsertId() {
					@Override
					public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						// The driver's id is converted through its string form. For example, an id
						// 42 returned by the driver becomes "42", and Long.valueOf then gives 42L
						// for a Long field.
						Object value = method.invoke(null, ""+insertedId);
						idFieldInfo.setValue(entity, value);
					}
				};
			} else if (long.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
					@Override
					public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						// A null insertedId becomes "null" and throws NumberFormatException, as it
						// does in the int branch.
						long value = Long.valueOf(""+insertedId);
						idFieldInfo.setValue(entity, value);
					}
				};
			} else if (int.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
					@Override
					public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						int value = Integer.valueOf(""+insertedId);
						idFieldInfo.setValue(entity, value);
					}
				};
			}
		}
		// A no-op setter is used when write-back does not apply, so callers can always invoke the
		// result without a null check.
		if (nativeLastInsertId == null) {
			nativeLastInsertId = new NativeLastInsertId() {
				@Override
				public void setLastInsertId(Object entity, Object insertedId) throws Exception {
					// do nothing
				}
			};
		}
		return nativeLastInsertId;
	}

}
