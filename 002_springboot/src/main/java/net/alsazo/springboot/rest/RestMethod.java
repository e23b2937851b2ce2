package net.alsazo.springboot.rest;

/**
 * HTTP methods of a RestRequest. The names are matched by name in each client's own method table.
 */
public enum RestMethod {
	
	GET,
	POST,
	PUT,
	DELETE,
	HEAD,
	TRACE,
	PATCH,
	OPTIONS
	
}
