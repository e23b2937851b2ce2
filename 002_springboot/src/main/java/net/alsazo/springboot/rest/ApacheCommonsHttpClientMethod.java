/*
 * Maps each RestMethod name to an HttpClient method class and builds one configured instance per
 * request. getHttpMethod registers https, escapes the URL, creates the method and sets its URI,
 * attaches a body or form parameters to PostMethod subclasses, applies redirects, and adds headers
 * last.
 */
package net.alsazo.springboot.rest;

import java.lang.reflect.Constructor;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;

enum ApacheCommonsHttpClientMethod {

	GET(GetMethod.class),
	POST(PostMethod.class),
	PUT(ApacheCommonsHttpClientHelper.PutMethod.class),
	DELETE(ApacheCommonsHttpClientHelper.DeleteMethod.class),
	HEAD(HeadMethod.class),
	TRACE(ApacheCommonsHttpClientHelper.TraceMethod.class),
	PATCH(ApacheCommonsHttpClientHelper.PatchMethod.class),
	OPTIONS(OptionsMethod.class);
	
	
	/**
	 * Resolved once when the enum initialises; a class without a public no-arg constructor makes
	 * that initialisation fail through ErrorHelper.exception.
	 */
	private final Constructor<? extends HttpMethodBase> constructor;
	private ApacheCommonsHttpClientMethod(final Class<? extends HttpMethodBase> targetClass) {
		try {
			this.constructor = targetClass.getConstructor();
		} catch (Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	public HttpMethodBase getHttpMethod(final DataMapper dataMapper, final RestClient restClient, 
			final RestRequest restRequest, final MapStringObject defaultParameters
	) throws Exception  {
		String url = restRequest.getUrl();
		ErrorHelper.throwBlank(url, () -> "url required");
		
		ApacheCommonsHttpClientHelper.https(restClient, restRequest, defaultParameters);
		
		url = ApacheCommonsHttpClientHelper.url(restRequest);
		
		// A new instance on every call, because a method object holds the state of one request.
		HttpMethodBase method = constructor.newInstance();
		// url() returns the URL escaped, so true keeps it as it is.
		method.setURI(new URI(url, true));

		// Parameters are only sent when no body was written
		if (ObjectHelper.isInstance(PostMethod.class, method)) {
			// body() runs first, and parameter() runs only when body() returned false, so a
			// request never sends both.
			ObjectHelper.callIf(!ApacheCommonsHttpClientHelper.body(dataMapper, method, restRequest), () -> 
				ApacheCommonsHttpClientHelper.parameter(method, restRequest)
			);
		}
		
		// Left at the method's own default unless the client sets it; entity-enclosing methods
		// cannot follow redirects and keep their default.
		if (restClient.getFollowRedirects() != null && !(method instanceof EntityEnclosingMethod)) {
			method.setFollowRedirects(restClient.getFollowRedirects());	
		}
		
		// Headers come after the entity is set, and the explicit content type is applied last of
		// all.
		ApacheCommonsHttpClientHelper.header(method, restRequest);

		return method;
	}
	
}
