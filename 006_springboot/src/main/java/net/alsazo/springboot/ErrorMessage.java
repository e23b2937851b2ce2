/*
 * Collects fixed error Messages, each a code paired with English text, in nested static holder
 * classes grouped by area: API, API processor, admin and CRUD. It also turns them into
 * ResultRuntimeException instances. exception builds one from a Message and appends the code and
 * text of the last errors carried by a causing throwable. throwIf throws one only when its
 * condition holds, and can append a formatted detail in parentheses. Both helpers create a new
 * Message that keeps the original code and never change the shared constants, and no state is kept
 * between calls.
 */
package net.alsazo.springboot;

import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;

/**
 * Kumpulan Message Error
 */
public final class ErrorMessage {
	
	/**
	 * Private constructors here and in each nested group keep these classes as pure static
	 * namespaces that cannot be instantiated.
	 */
	private ErrorMessage() {}
	
	/**
	 * Message Error terkait API
	 */
	public static final class Api {
		private Api() {}
		
		/**
		 * Codes run from API-01 to API-29 in declaration order. Each is built once at class
		 * initialization through Message.of and shared by every caller.
		 */
		public static final Message TYPE_NOT_AVAILABLE			= Message.of("API-01", "ApiType not available"); 		
		public static final Message PARAMETER_NOT_VALID			= Message.of("API-02", "Invalid ApiParameter");		
		public static final Message KEY_NOT_VALID				= Message.of("API-03", "Invalid ApiKey");		
		public static final Message NAME_REQUIRED				= Message.of("API-04", "ApiName required");		
		public static final Message NAME_NOT_VALID				= Message.of("API-05", "Invalid ApiName");		
		public static final Message ACCESS_NOT_VALID			= Message.of("API-06", "Invalid ApiAccess");		
		public static final Message ACCESS_EXPIRED				= Message.of("API-07", "ApiAccess expired");		
		public static final Message ACCESS_NOT_FOUND			= Message.of("API-08", "ApiAccess not found");		
		public static final Message ACCESS_NOT_ALLOWED			= Message.of("API-09", "ApiAccess not allowed");		
		public static final Message REQUEST_NOT_VALID			= Message.of("API-10", "Invalid Request");		
		public static final Message ROLE_ACCESS_EMPTY			= Message.of("API-11", "ApiRole access empty");		
		public static final Message ROLE_NOT_FOUND				= Message.of("API-12", "ApiRole not found");		
		public static final Message ROLE_NOT_ACTIVE				= Message.of("API-13", "ApiRole not active");		
		public static final Message SOURCE_NOT_FOUND			= Message.of("API-14", "ApiSource not found");		
		public static final Message SOURCE_NOT_ACTIVE			= Message.of("API-15", "ApiSource not active");		
		public static final Message SOURCE_SECRET_REQUIRED		= Message.of("API-16", "ApiSource secret required");		
		public static final Message SOURCE_DIGEST_REQUIRED		= Message.of("API-17", "ApiSource digest required");		
		public static final Message SOURCE_TOKEN_URL_REQUIRED	= Message.of("API-18", "ApiSource token url required");		
		public static final Message SOURCE_ACCESS_URL_REQUIRED	= Message.of("API-19", "ApiSource access url required");
		public static final Message HOST_NOT_VALID				= Message.of("API-20", "Invalid Host");		
		public static final Message DATA_HEADER_NOT_VALID		= Message.of("API-21", "Invalid data header");		
		public static final Message TIMESTAMP_REQUIRED			= Message.of("API-22", "Timestamp required");		
		public static final Message TIMESTAMP_NOT_VALID			= Message.of("API-23", "Invalid Timestamp");		
		public static final Message SIGNATURE_REQUIRED			= Message.of("API-24", "Signature required");		
		public static final Message SIGNATURE_NOT_VALID			= Message.of("API-25", "Invalid Signature");		
		public static final Message TOKEN_EMPTY					= Message.of("API-26", "ApiToken empty");		
		public static final Message TOKEN_NOT_VALID				= Message.of("API-27", "Invalid ApiToken");		
		public static final Message TOKEN_EXPIRED				= Message.of("API-28", "ApiToken expired");
		public static final Message INTERNAL_SERVICE_NULL		= Message.of("API-29", "Internal access service not available");		

		
		/**
		 * Message Error terkait API Processor
		 */
		public static final class Processor {
			private Processor() {}
			
			/**
			 * Unlike the other groups, these codes carry no group prefix, only a two-digit number.
			 */
			public static final Message INVALID_API_TYPE	= Message.of("01", "Invalid ApiType");		
			public static final Message INVALID_SCHEME		= Message.of("02", "Invalid Scheme");		
		}
	}
	
	/**
	 * Message Error terkait Admin
	 */
	public static final class Admin {
		private Admin() {}
		
		/**
		 * Admin codes start at ADMIN-00, while the API and CRUD groups start at 01.
		 */
		public static final Message USER_NOT_FOUND		= Message.of("ADMIN-00", "User not found");
		public static final Message USER_NOT_ALLOWED	= Message.of("ADMIN-01", "User not allowed");
	}
	
	/**
	 * Message Error terkait CRUD
	 */
	public static final class Crud {
		private Crud() {}
		
		/**
		 * CRUD codes run from CRUD-01 to CRUD-26 in three runs: action and identifier errors, then
		 * general processing and lookup errors, then bulk-operation errors from CRUD-16 on.
		 */
		public static final Message ACTION_NOT_ALLOWED			= Message.of("CRUD-01", "Action not allowed");
		public static final Message ID_REQUIRED					= Message.of("CRUD-02", "Identifier required");	
		public static final Message OBJECT_NOT_FOUND			= Message.of("CRUD-03", "Object not found");	
		public static final Message IDS_REQUIRED				= Message.of("CRUD-04", "Identifiers required");	
		public static final Message UNSUPPORTED_ID_TYPE			= Message.of("CRUD-05", "Unsupported identifier type");	
		
		public static final Message FAILED_PROCESS				= Message.of("CRUD-06", "Failed to process");	
		public static final Message VALUE_REQUIRED				= Message.of("CRUD-07", "Value required");	
		public static final Message CRUD_RESOURCE_NULL			= Message.of("CRUD-08", "CrudResource null");	
		public static final Message PROPERTIES_NOT_FOUND		= Message.of("CRUD-09", "CrudProperties not found");	
		public static final Message ENTITY_INFO_NOT_FOUND		= Message.of("CRUD-10", "EntityInfo not found");			
		public static final Message MULTIPLE_DATA_RESULT		= Message.of("CRUD-11", "Multiple data result");
		public static final Message MULTIPLE_ID_NOT_ALLOWED		= Message.of("CRUD-12", "Multiple ID not allowed");
		public static final Message ID_NOT_AVAILABLE			= Message.of("CRUD-13", "Identifier not available");
		public static final Message SPECIFIC_NOT_FOUND			= Message.of("CRUD-14", "CrudSpecific not found");
		public static final Message FIELD_SPECIFIC_NOT_VALID	= Message.of("CRUD-15", "Field specific not valid");
		
		public static final Message BULK_NOT_SUPPORTED			= Message.of("CRUD-16", "Bulk not supported");
		public static final Message BULK_NOT_ENABLED			= Message.of("CRUD-17", "Bulk not enabled");
		public static final Message BULK_INPUT_NOT_LIST			= Message.of("CRUD-18", "Bulk input not list");
		public static final Message BULK_INPUT_NOT_MAP			= Message.of("CRUD-19", "Bulk input not map");
		public static final Message BULK_INPUT_EMPTY			= Message.of("CRUD-20", "Bulk input empty");
		public static final Message BULK_ITEM_NOT_VALID			= Message.of("CRUD-21", "Bulk item not valid");
		public static final Message BULK_ACTION_REQUIRED		= Message.of("CRUD-22", "Bulk action required");
		public static final Message BULK_ACTION_NOT_VALID		= Message.of("CRUD-23", "Bulk action not valid");
		public static final Message BULK_AFTER_NOT_VALID		= Message.of("CRUD-24", "Bulk after not valid");
		public static final Message BULK_SIZE_REACHED			= Message.of("CRUD-25", "Bulk size reached");
		public static final Message BULK_LAYER_REACHED			= Message.of("CRUD-26", "Bulk layer reached");
	}
		
	/**
	 * Builds the exception to throw without throwing it. Details are collected from the
	 * throwable's Result into errtxt, and the method then picks between an enriched message and
	 * the bare one. Example: with message CRUD-06, suppose the cause's last two errors are
	 * (CRUD-03, "Object not found") and (empty code, "x"). The result keeps code CRUD-06 with text
	 * "Failed to process (CRUD-03: Object not found, x)".
	 */
	public static ResultRuntimeException exception(final Throwable throwable, final Message message) {
		final StringBuilder errtxt = new StringBuilder();
		// Without a throwable nothing is collected, errtxt stays empty and the plain message is
		// returned.
		ObjectHelper.runIf(throwable != null, () -> {
			final Result result = ResultRuntimeException.of(throwable).getResult();
			// A missing error list on the Result is replaced by an empty list, so the loop below
			// does not run.
			final List<Message> errors = ObjectHelper.useOrDefault(result.getError(), Collections::emptyList);
			final int size = errors.size();
			// hanya dua error terakhir yang disertakan
			int start = size - 2;
			// Clamping start to zero makes lists of one or two errors include every entry. With
			// five errors, start is 3 and entries 3 and 4 are used.
			if (start < 0) {
				start = 0;
			}
			for (int i = start; i < size; i++) {
				final Message error = errors.get(i);
				// A null or empty code adds nothing. A present code is followed by ": " so it
				// reads as a prefix of the text.
				final String code = (error.getCode() != null && !error.getCode().isEmpty()) ? error.getCode() + ": " : "";
				final String text = (error.getText() != null && !error.getText().isEmpty()) ? error.getText() : "";
				// Every entry is prefixed with ", ", so the collected string begins with a
				// separator that the next step removes.
				errtxt.append(", ").append(code).append(text);
			}
			ObjectHelper.runIf(errtxt.length() > 2, () -> {
				errtxt.delete(0, 2);
			});
		});
		// A separate final copy is taken because the lambdas below can only capture effectively
		// final variables.
		final String fErrtxt = errtxt.toString();
		return ObjectHelper.callOrElse(!fErrtxt.isEmpty(), () -> {
			// A null message text is treated as empty, so the new text then begins with the space
			// and opening parenthesis.
			final String text = ObjectHelper.useOrDefault(message.getText(), "");
			return ResultRuntimeException.of(Message.of(message.getCode(), text + " (" + fErrtxt + ")"));
		}, () -> {
			return ResultRuntimeException.of(message);
		});
	}
	
	/**
	 * Delegates with a null text, which skips formatting and throws the message unchanged.
	 */
	public static void throwIf(final boolean isTrue, final Message message) {
		throwIf(isTrue, message, null);			
	}
	
	/**
	 * Throws only when isTrue holds and otherwise returns with no effect, which lets callers write
	 * a guard in one line.
	 */
	public static void throwIf(final boolean isTrue, final Message message, final String text, final Object... args) {
		if (isTrue) {
			// The detail is formatted with args only when a text is given. A null text gives an
			// empty string and therefore the bare message.
			final String format = (text != null ? StringHelper.format(text, args) : "");
			// Mirrors exception(), but reads no throwable and throws the chosen exception here
			// instead of returning it.
			throw ObjectHelper.callOrElse(!format.isEmpty(), () -> {
				final String mstext = ObjectHelper.useOrDefault(message.getText(), "");
				return ResultRuntimeException.of(Message.of(message.getCode(), mstext + " (" + format + ")"));
			}, () -> {
				return ResultRuntimeException.of(message);
			});
		}
	}
	
}
