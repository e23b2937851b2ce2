package net.alsazo.springboot.api;

import net.alsazo.springboot.api.dto.ApiConnectDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.api.dto.ApiProviderRequestDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleDto;
import net.alsazo.springboot.api.dto.ApiRoleRequestDto;
import net.alsazo.springboot.crud.CrudProperties;

import org.springframework.web.method.HandlerMethod;

/**
 * <b>ApiHandler</b> adalah listener untuk <b>Api</b>.
 **/
public interface ApiHandler {
	
	/**
	 * Dapatkan <b>ApiProviderDto</b>.
	 * <br/>
	 * @param apiName nama <b>ApiProvider</b>-nya
	 */
	public ApiProviderDto getApiProvider(String apiName);
	
	/**
	 * Dapatkan <b>ApiRoleDto</b>.
	 * <br/>
	 * @param apiRoleCode kode <b>ApiRole</b>-nya
	 */
	public ApiRoleDto getApiRole(String apiRoleCode);
	
	/**
	 * Dapatkan <b>ApiConnectDto</b>.
	 */
	public ApiConnectDto getApiConnect(String apiConnectCode);
	
	/**
	 * Dapatkan <b>CrudProperties</b> untuk <b>ApiRoleCrudDto</b>.
	 */
	public CrudProperties getCrudProperties(ApiRoleCrudDto apiRoleCrud);
	
	/**
	 * Dapatkan <b>CrudProperties</b> untuk <b>ApiProviderCrudDto</b>.
	 */
	public CrudProperties getCrudProperties(ApiProviderCrudDto apiProviderCrud);
	
	/**
	 * Dapatkan <b>ApiRoleRequestDto</b> dengan nama/kode <b>ApiRole</b>, dan <b>HandlerMethod</b> sebagai kunci.
	 * <br/>
	 * @param apiRoleCode kode <b>ApiRole</b>
	 * @param handlerMethod handler Method
	 */
	public ApiRoleRequestDto getApiRoleRequest(String apiRoleCode, HandlerMethod handlerMethod);
	
	/**
	 * Dapatkan <b>ApiProviderRequestDto</b> dengan nama/kode <b>ApiProvider</b>, dan <b>HandlerMethod</b> sebagai kunci.
	 * <br/>
	 * @param apiName nama <b>ApiProvider</b>
	 * @param handlerMethod handler Method
	 */
	public ApiProviderRequestDto getApiProviderRequest(String apiName, HandlerMethod handlerMethod);
	
	/**
	 * Dapatkan <b>ApiEntityClass</b>.
	 */
	public ApiEntityClass getApiEntityClass();
	
}
