/*
 * Creates the admin console's CrudHandlerImpl when an EntityTrxManager bean is found and stores it
 * in handler.crudHandler; with no such bean, crudHandler is left as it was.
 */
package net.alsazo.springboot.admin;

import net.alsazo.springboot.admin.AdminProperties.Crud;
import net.alsazo.springboot.crud.CrudHandlerImpl;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;

final class HelperCrud {
	
	private HelperCrud() {}

	/**
	 * The handler takes its native flag and max limit from the admin crud settings and resolves
	 * entity metadata on demand. Its permission callback returns true for every action and
	 * request.
	 */
	static void populate(AdminHandlerImpl handler) throws Exception {
		Crud crud = handler.getProperties().getCrud();
		EntityTrxManager entityTrxManager = FrameworkHelper.getBean(handler.applicationContext, EntityTrxManager.class);
		if (entityTrxManager != null) {
			CrudHandlerImpl crudHandler = new CrudHandlerImpl()
														.setAlwaysUseNative(crud.getUseNative())
														.setEntityTrxManager(entityTrxManager)
														.setResource((manager, name) -> {
															try {
																// Resolves a resource from an entity class name.
																// manager selects a transaction manager, and a null
																// or empty manager falls back to the default one.
																Class<?> clazz = ObjectHelper.classOf(name);
																TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
																if (manager != null && !manager.isEmpty()) {
																	trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
																}
																// Entity info comes from the chosen manager, while
																// maxLimit is copied from the admin crud settings.
																EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
																CrudProperties resource = new CrudProperties();
																resource.setEntityInfo(entityInfo);
																resource.setMaxLimit(crud.getMaxLimit());
																return resource;
															} catch (Exception e) {
																// Any failure, such as an unknown class name, is
																// wrapped by ErrorHelper.exception and thrown from
																// the callback.
																throw ErrorHelper.exception(e);
															}
														})
														.setPermission((action, request) -> true);
			// Initialised once fully configured, and only then published on the admin handler.
			crudHandler.afterPropertiesSet();		
			handler.crudHandler = crudHandler;
		}
	}
	
}
