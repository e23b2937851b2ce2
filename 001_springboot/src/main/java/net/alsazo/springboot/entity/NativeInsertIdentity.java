/*
 * Defines how an entity insert runs with a database-generated key and how that key is written back
 * into the entity. The insert strategy is picked per database type through the integrator's
 * DatabaseType. isSupportIdentity decides from the id's @GeneratedValue and Java type whether a
 * generated key applies. createNativeLastInsertId then builds the matching setter, falling back to
 * one that does nothing.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;

import java.lang.reflect.Method;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;

import org.hibernate.SharedSessionContract;

interface NativeInsertIdentity {

	// Insert
	void executeInsert(SharedSessionContract session, String sql, Object entity, String keyCol, List<EntityNative.Parameter> parameters) throws Exception;
	
	static NativeInsertIdentity of(EntityInfo info) {
		DatabaseType databaseType = info.getTrxManagerInfo().getIntegrator().getDatabaseType();
		return databaseType.getNativeInsertIdentityCreator().createNativeInsertIdentity(info);
	}
	
	static boolean isSupportIdentity(EntityInfo info) {
		IdInfo idInfo = info.getIdInfo();
		if (EntityIdType.STANDARD == idInfo.getIdType()) {
			FieldInfo idFieldInfo = info.getFieldInfo(idInfo.getFields().iterator().next());
			GeneratedValue generatedValue = idInfo.getGeneratedValue();
			return (
				generatedValue != null &&
				(
					GenerationType.SEQUENCE.equals(generatedValue.strategy()) ||
					GenerationType.IDENTITY.equals(generatedValue.strategy()) ||
					"native".equalsIgnoreCase(generatedValue.generator())
				) &&
				(					
					Number.class.isAssignableFrom(idFieldInfo.getType()) ||
					(long.class == idFieldInfo.getType()) ||
					(int.class == idFieldInfo.getType())
				)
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
				final Method method;
				try {
					// Boxed Number types are parsed through their static valueOf(String), looked
					// up once here; for a Long id and an inserted key 42 this calls
					// Long.valueOf("42").
					method = idFieldInfo.getType().getMethod("valueOf", String.class);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				}
				nativeLastInsertId = new NativeLastInsertId() {
					@Override public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						// Concatenating with an empty string turns any key object into its text
						// form before parsing.
						Object value = method.invoke(null, insertedId + "");
						idFieldInfo.setValue(entity, value);
					}
				};
			} else if (long.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
					@Override public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						long value = Long.parseLong(insertedId + "");
						idFieldInfo.setValue(entity, value);
					}
				};
			} else if (int.class == idFieldInfo.getType()) {
				nativeLastInsertId = new NativeLastInsertId() {
					@Override public void setLastInsertId(Object entity, Object insertedId) throws Exception {
						int value = Integer.parseInt(insertedId + "");
						idFieldInfo.setValue(entity, value);
					}
				};
			}
		}
		// Entities without a supported generated id get a setter that ignores the key, so callers
		// can invoke it without a null check.
		if (nativeLastInsertId == null) {
			nativeLastInsertId = new NativeLastInsertId() {
				@Override public void setLastInsertId(Object entity, Object insertedId) throws Exception { }
			};
		}
		return nativeLastInsertId;
	}
	
	interface NativeLastInsertId {
		
		void setLastInsertId(Object entity, Object value) throws Exception;
	
	}
	
}
