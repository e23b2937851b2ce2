/*
 * Describes an API caller by id and username, with further data held through `AttributeBase`.
 * `self` returns this, so chained methods inherited from the base keep the `ApiUser` type. The
 * nested `Attribute` class holds constant attribute names.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.AttributeBase;

@Getter
@Accessors(chain = true)
public class ApiUser extends AttributeBase<ApiUser> {

	private static final long serialVersionUID = -3679296418730552003L;

	// ATTRIBUTE
	public static final class Attribute implements Serializable {
		
		private static final long serialVersionUID = 7822881628342020498L;
		private static final Attribute instance = new Attribute(); 
		
		/**
		 * String constants for attribute names, so callers avoid repeating literal keys.
		 */
		public static final String ROLE     = "role";
		public static final String FULLNAME = "fullname";
		
		private Attribute() {
			// Nothing
		}
		
		public static Attribute getInstance() {
			return instance;
		}
	}
	
	private String id;
	private String username;
	
	public ApiUser setId(String id) {
		this.id = id;
		return this;
	}
	
	public ApiUser setUsername(String username) {
		this.username = username;
		return this;
	}
	
	/**
	 * Lets generic methods in `AttributeBase<ApiUser>` return this concrete type without a cast.
	 */
	@Override
	protected ApiUser self() {
		return this;
	}
	
}
