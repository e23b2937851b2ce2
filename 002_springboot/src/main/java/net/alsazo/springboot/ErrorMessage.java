/*
 * Central catalogue of error messages, each a code plus a text, grouped into nested holder
 * classes, plus helpers that turn a message into a ResultRuntimeException. The constants are built
 * once in static initializers and handed to the helpers through Suppliers, as in throwIf(cond, ()
 * -> ErrorMessage.Crud.ID_REQUIRED). exception builds and returns an exception and leaves the
 * throw to the caller, while throwIf throws by itself when its condition holds. Both keep the
 * message code unchanged and append any non-blank detail in parentheses after the message text.
 */
package net.alsazo.springboot;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;

public final class ErrorMessage {
	
	/**
	 * No instances; every member here is static.
	 */
	private ErrorMessage() {		
	}
	
	/**
	 * API-related messages, with codes running from API-01 to API-29 with no gaps in declaration
	 * order.
	 */
	public static final class Api {
		
		private Api() {			
		}
		
		public static final Message TYPE_NOT_AVAILABLE 				= Message.of("API-01", "ApiType not available");
		public static final Message PARAMETER_NOT_VALID 			= Message.of("API-02", "Invalid ApiParameter");
		public static final Message KEY_NOT_VALID 					= Message.of("API-03", "Invalid ApiKey");
		public static final Message NAME_REQUIRED 					= Message.of("API-04", "ApiName required");
		public static final Message NAME_NOT_VALID 					= Message.of("API-05", "Invalid ApiName");
		public static final Message ACCESS_NOT_VALID 				= Message.of("API-06", "Invalid ApiAccess");
		public static final Message ACCESS_EXPIRED 					= Message.of("API-07", "ApiAccess expired");
		public static final Message ACCESS_NOT_FOUND 				= Message.of("API-08", "ApiAccess not found");
		public static final Message ACCESS_NOT_ALLOWED 				= Message.of("API-09", "ApiAccess not allowed");
		public static final Message REQUEST_NOT_VALID 				= Message.of("API-10", "Invalid Request");
		public static final Message ROLE_ACCESS_EMPTY 				= Message.of("API-11", "ApiRole access empty");
		public static final Message ROLE_NOT_FOUND 					= Message.of("API-12", "ApiRole not found");
		public static final Message ROLE_NOT_ACTIVE 				= Message.of("API-13", "ApiRole not active");
		public static final Message SOURCE_NOT_FOUND 				= Message.of("API-14", "ApiSource not found");
		public static final Message SOURCE_NOT_ACTIVE 				= Message.of("API-15", "ApiSource not active");
		public static final Message SOURCE_SECRET_REQUIRED 			= Message.of("API-16", "ApiSource secret required");
		public static final Message SOURCE_DIGEST_REQUIRED 			= Message.of("API-17", "ApiSource digest required");
		public static final Message SOURCE_TOKEN_URL_REQUIRED		= Message.of("API-18", "ApiSource token url required");
		public static final Message SOURCE_ACCESS_URL_REQUIRED 		= Message.of("API-19", "ApiSource access url required");
		public static final Message HOST_NOT_VALID 					= Message.of("API-20", "Invalid Host");
		public static final Message DATA_HEADER_NOT_VALID 			= Message.of("API-21", "Invalid data header");
		public static final Message TIMESTAMP_REQUIRED 				= Message.of("API-22", "Timestamp required");
		public static final Message TIMESTAMP_NOT_VALID 			= Message.of("API-23", "Invalid Timestamp");
		public static final Message SIGNATURE_REQUIRED 				= Message.of("API-24", "Signature required");
		public static final Message SIGNATURE_NOT_VALID 			= Message.of("API-25", "Invalid Signature");
		public static final Message TOKEN_EMPTY 					= Message.of("API-26", "ApiToken empty");
		public static final Message TOKEN_NOT_VALID 				= Message.of("API-27", "Invalid ApiToken");
		public static final Message TOKEN_EXPIRED 					= Message.of("API-28", "ApiToken expired");
		public static final Message INTERNAL_SERVICE_NULL 			= Message.of("API-29", "Internal access service not available");
		
		/**
		 * Unlike every other group, these codes are bare two-digit strings with no group prefix.
		 */
		public static final class Processor {
			
			private Processor() {				
			}
			
			public static final Message INVALID_API_TYPE = Message.of("01", "Invalid ApiType");
			public static final Message INVALID_SCHEME = Message.of("02", "Invalid Scheme");
			
		}
	}
	
	/**
	 * Admin codes start at ADMIN-00, while the Api and Crud groups start at 01.
	 */
	public static final class Admin {
		
		private Admin() {			
		}
		
		public static final Message USER_NOT_FOUND 					= Message.of("ADMIN-00", "User not found");
		public static final Message USER_NOT_ALLOWED 				= Message.of("ADMIN-01", "User not allowed");
	
	}
	
	/**
	 * CRUD codes run from CRUD-01 to CRUD-26 with no gaps in declaration order.
	 */
	public static final class Crud {
		
		private Crud() {			
		}
		
		public static final Message ACTION_NOT_ALLOWED 				= Message.of("CRUD-01", "Action not allowed");
		public static final Message ID_REQUIRED 					= Message.of("CRUD-02", "Identifier required");
		public static final Message OBJECT_NOT_FOUND 				= Message.of("CRUD-03", "Object not found");
		public static final Message IDS_REQUIRED 					= Message.of("CRUD-04", "Identifiers required");
		public static final Message UNSUPPORTED_ID_TYPE 			= Message.of("CRUD-05", "Unsupported identifier type");
		public static final Message FAILED_PROCESS 					= Message.of("CRUD-06", "Failed to process");
		public static final Message VALUE_REQUIRED 					= Message.of("CRUD-07", "Value required");
		public static final Message CRUD_RESOURCE_NULL 				= Message.of("CRUD-08", "CrudResource null");
		public static final Message PROPERTIES_NOT_FOUND 			= Message.of("CRUD-09", "CrudProperties not found");
		public static final Message ENTITY_INFO_NOT_FOUND 			= Message.of("CRUD-10", "EntityInfo not found");
		public static final Message MULTIPLE_DATA_RESULT 			= Message.of("CRUD-11", "Multiple data result");
		public static final Message MULTIPLE_ID_NOT_ALLOWED 		= Message.of("CRUD-12", "Multiple ID not allowed");
		public static final Message ID_NOT_AVAILABLE 				= Message.of("CRUD-13", "Identifier not available");
		public static final Message SPECIFIC_NOT_FOUND 				= Message.of("CRUD-14", "CrudSpecific not found");
		public static final Message FIELD_SPECIFIC_NOT_VALID 		= Message.of("CRUD-15", "Field specific not valid");
		public static final Message BULK_NOT_SUPPORTED 				= Message.of("CRUD-16", "Bulk not supported");
		public static final Message BULK_NOT_ENABLED 				= Message.of("CRUD-17", "Bulk not enabled");
		public static final Message BULK_INPUT_NOT_LIST 			= Message.of("CRUD-18", "Bulk input not list");
		public static final Message BULK_INPUT_NOT_MAP 				= Message.of("CRUD-19", "Bulk input not map");
		public static final Message BULK_INPUT_EMPTY 				= Message.of("CRUD-20", "Bulk input empty");
		public static final Message BULK_ITEM_NOT_VALID 			= Message.of("CRUD-21", "Bulk item not valid");
		public static final Message BULK_ACTION_REQUIRED 			= Message.of("CRUD-22", "Bulk action required");
		public static final Message BULK_ACTION_NOT_VALID 			= Message.of("CRUD-23", "Bulk action not valid");
		public static final Message BULK_AFTER_NOT_VALID 			= Message.of("CRUD-24", "Bulk after not valid");
		public static final Message BULK_SIZE_REACHED 				= Message.of("CRUD-25", "Bulk size reached");
		public static final Message BULK_LAYER_REACHED 				= Message.of("CRUD-26", "Bulk layer reached");
		
	}
	
	/**
	 * Builds, but does not throw, an exception that reports the given message and adds the last
	 * two errors carried by e as detail.
	 */
	public static ResultRuntimeException exception(Throwable e, Supplier<? extends Message> message) {
		// With no message supplier, e is only wrapped and none of the formatting below runs.
		if (message != null) {
			StringBuilder sbError = new StringBuilder();
			// Wrapping e first yields a Result whatever exception type came in; a null error list
			// then counts as empty, which gives no detail.
			Result result = ResultRuntimeException.of(e).getResult();
			List<Message> errors = ObjectHelper.useOrDefault(result.getError(), Collections::emptyList);
			int size = errors.size();
			// Only the last two errors are kept. With five errors, start is 3 and entries 3 and 4
			// are used. With one error, start would be -1 and is clamped to 0.
			int start = size - 2;
			if (start < 0) start = 0;
			for (int i = start; i < size; i++) {
				Message error = errors.get(i);
				// The code gets a ": " suffix only when it is not blank, so an error with no code
				// contributes only its text.
				String code = ObjectHelper.callOrElse(
					!StringHelper.isBlank(error.getCode()), 
					() -> error.getCode() + ": ", 
					() -> ""
				);
				String text = ObjectHelper.callOrElse(
					!StringHelper.isBlank(error.getText()), 
					error::getText, 
					() -> ""
				);
				// Every entry is prefixed with ", ", so after the loop the string starts with one
				// surplus separator.
				sbError.append(", ").append(code).append(text);
			}
			// Drops that leading separator, so ", E2: y, E3: z" becomes "E2: y, E3: z".
			ObjectHelper.runIf(sbError.length() > 2, () -> sbError.delete(0, 2));
			// The supplier is evaluated only here, and a null result falls back to an empty
			// Message.
			Message iMsg = ObjectHelper.useOrDefault(message.get(), Message::new);
			String iDesc = sbError.toString();
			// Example: Crud.FAILED_PROCESS with that detail yields code CRUD-06 and text "Failed
			// to process (E2: y, E3: z)". A null text is first replaced by "", which gives " (E2:
			// y, E3: z)".
			if (!StringHelper.isBlank(iDesc)) {
				String iText = ObjectHelper.useOrDefault(iMsg.getText(), "");
				return ResultRuntimeException.of(Message.of(iMsg.getCode(), iText + " (" + iDesc + ")"));
			} else {
				// With no detail, the supplied message is wrapped as it is.
				return ResultRuntimeException.of(iMsg);
			}
		} else {
			return ResultRuntimeException.of(e);
		}
	}
	
	/**
	 * Same as the three-argument form with no description.
	 */
	public static void throwIf(boolean isTrue, Supplier<? extends Message> message) {
		throwIf(isTrue, message, null);
	}
	
	/**
	 * Both suppliers are called only when isTrue holds, so a costly message or description is
	 * never built on the non-throwing path.
	 */
	public static void throwIf(boolean isTrue, Supplier<? extends Message> message, Supplier<? extends CharSequence> description) {
		if (isTrue) {
			// A null supplier and a supplier that returns null both end in an empty Message, so
			// the throw still happens.
			Message iMsg = message != null ? message.get() : null;
			iMsg = ObjectHelper.useOrDefault(iMsg, Message::new);
			CharSequence cDesc = description != null ? description.get() : null;
			// A null description supplier or null description becomes "", which adds no
			// parenthesised detail.
			String iDesc = ObjectHelper.useOrDefault(cDesc, "").toString();
			if (!StringHelper.isBlank(iDesc)) {
				String iText = ObjectHelper.useOrDefault(iMsg.getText(), "");
				// Example: throwIf(true, () -> Crud.ID_REQUIRED, () -> "userId") throws code
				// CRUD-02 with text "Identifier required (userId)".
				throw ResultRuntimeException.of(Message.of(iMsg.getCode(), iText + " (" + iDesc + ")"));
			} else {
				throw ResultRuntimeException.of(iMsg);
			}
		}		
	}
	
}
