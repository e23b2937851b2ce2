/*
 * Declares check methods, and methods that build a RuntimeException from a Result, a message or a
 * Throwable. What each check counts as a failure, and what it does then, is set by the
 * implementing class. AssertMessage pairs a message code with its arguments for both kinds of
 * method.
 */
package net.alsazo.springboot.message;

import lombok.Getter;

import net.alsazo.springboot.object.Result;

/**
 * Every check comes in three forms: an explicit error code with an AssertMessage, an AssertMessage
 * alone, or a ready Result. The throw methods are typed to return RuntimeException, so a caller
 * can write "throw handler.throwError(msg)" and the compiler treats that path as ending there.
 */
public interface AssertHandler {
	
	public RuntimeException throwResult(Result result);
	
	public RuntimeException throwError(String errorCode, AssertMessage msg);
	
	public RuntimeException throwError(AssertMessage msg);
	
	/**
	 * The only throw method that takes a Throwable; it has no error code or AssertMessage.
	 */
	public RuntimeException throwError(Throwable t);
	
	public void notNull(Object object, String errorCode, AssertMessage msg);
	
	public void notNull(Object object, AssertMessage msg);
	
	public void notNull(Object object, Result result);
	
	public void notEmpty(Object object, String errorCode, AssertMessage msg);
	
	public void notEmpty(Object object, AssertMessage msg);
	
	public void notEmpty(Object object, Result result);
	
	public void notEqual(Object object1, Object object2, String errorCode, AssertMessage msg);
	
	public void notEqual(Object object1, Object object2, AssertMessage msg);
	
	public void notEqual(Object object1, Object object2, Result result);
	
	/**
	 * The comparison checks take plain Objects, not Comparable, so nothing at compile time limits
	 * which pairs are passed, and the implementation decides how they compare.
	 */
	public void notLessThan(Object object1, Object object2, String errorCode, AssertMessage msg);
	
	public void notLessThan(Object object1, Object object2, AssertMessage msg);
	
	public void notLessThan(Object object1, Object object2, Result result);
	
	public void notLessOrEqualThan(Object object1, Object object2, String errorCode, AssertMessage msg);
	
	public void notLessOrEqualThan(Object object1, Object object2, AssertMessage msg);
	
	public void notLessOrEqualThan(Object object1, Object object2, Result result);
	
	public void notGreaterThan(Object object1, Object object2, String errorCode, AssertMessage msg);
	
	public void notGreaterThan(Object object1, Object object2, AssertMessage msg);
	
	public void notGreaterThan(Object object1, Object object2, Result result);
	
	public void notGreaterOrEqualThan(Object object1, Object object2, String errorCode, AssertMessage msg);
	
	public void notGreaterOrEqualThan(Object object1, Object object2, AssertMessage msg);
	
	public void notGreaterOrEqualThan(Object object1, Object object2, Result result);
	
	/**
	 * Takes a boxed Boolean, so null can be passed; how it is treated rests with the
	 * implementation.
	 */
	public void notTrue(Boolean value, String errorCode, AssertMessage msg);
	
	public void notTrue(Boolean value, AssertMessage msg);
	
	public void notTrue(Boolean value, Result result);
	
	@Getter
	public static class AssertMessage {
		
		private final String code;
		private final String[] arguments;
		
		private AssertMessage(String code, String[] arguments) {
			this.code = code;
			// The array is stored as passed and the Lombok getter returns that same array, so
			// later changes to it show through the message.
			this.arguments = arguments;
		}
		
		/**
		 * Called with only a code, the varargs array is empty, not null: of("x") has zero
		 * arguments, while of("x", "a", "b") has two.
		 */
		public static AssertMessage of(String code, String...arguments) {
			return new AssertMessage(code, arguments);
		}
		
	}
	
}
