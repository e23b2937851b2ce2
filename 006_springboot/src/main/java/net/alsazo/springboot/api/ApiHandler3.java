/*
 * Converts a stored crud definition into CrudProperties and supplies two query tasks that list
 * field names for a crud code: fields to select and fields to exclude. ApiHandler4 runs these
 * callables on a TaskListExecutor alongside its other lookups, each in its own transaction.
 */
package net.alsazo.springboot.api;

import java.util.List;
import java.util.concurrent.Callable;

import net.alsazo.springboot.api.dto.ApiCrudDto;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

final class ApiHandler3 {

	private ApiHandler3() {
		super();
	}
	
	/**
	 * Returns null for a null entity. A package of " a.b " and class "Foo" give "a.b.Foo", while a
	 * null or blank package leaves the class name alone. The boolean flags go through
	 * ObjectHelper.isTrue, and maxLimit and manager are copied as stored.
	 */
	static CrudProperties getProperties(Object object) {
		CrudProperties properties = null;
		if (object != null) {
			ApiCrudDto crud = FrameworkHelper.defaultDataMapper().copy(object, ApiCrudDto.class);
			String packageName = crud.getPackageName() != null 
					 ? crud.getPackageName().trim() : "";
			String className = crud.getClassName();
			if (!packageName.isEmpty()) {				
				className = packageName + "." + className;
			}
			properties = new CrudProperties();
			properties.setClassName(className);
			properties.setEnableLoad(ObjectHelper.isTrue(crud.getIsLoadEnabled()));
			properties.setEnableStack(ObjectHelper.isTrue(crud.getIsStackEnabled()));
			properties.setManagerName(crud.getManager());
			properties.setMaxLimit(crud.getMaxLimit());
			properties.setUseNative(ObjectHelper.isTrue(crud.getIsUseNative()));
		}
		return properties;
	}
	
	/**
	 * Lists the field names stored as excluded under this crud code, mirroring callableFields
	 * below.
	 */
	static Callable<StringSet> callableExcludes(final ApiHandlerImpl handler, final String apiCrudCode) {
		return () -> handler.trxManagerInfo.transaction((SessionCallable<StringSet>) session -> {
			List<String> fields = EntityHelper.createQuery(
				session,
				"select fieldName from " + handler.entityClass.getApiCrudExclude().getName() + " where apiCrudCode = ?1 ", 
				String.class
			)
			.setParameter(1, apiCrudCode)
			.getResultList();
			return new StringSet(fields);
		});
	}
	
	static Callable<StringSet> callableFields(final ApiHandlerImpl handler, final String apiCrudCode) {
		return () -> handler.trxManagerInfo.transaction((SessionCallable<StringSet>) session -> {
			List<String> fields = EntityHelper.createQuery(
				session,
				"select fieldName from " + handler.entityClass.getApiCrudField().getName() + " where apiCrudCode = ?1 ", 
				String.class
			)
			.setParameter(1, apiCrudCode)
			.getResultList();
			return new StringSet(fields);
		});
	}

}
