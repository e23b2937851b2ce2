/*
 * Unwraps listed wrapper exceptions and flattens a cause chain into coded Message objects,
 * optionally collapsing known SQL constraint failures into one message.
 */
package net.alsazo.springboot.util;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.object.Message;

public final class ErrorUtil {
	
	private ErrorUtil() {}
	
	private static final List<Class<? extends RuntimeException>> THROWABLES = Arrays.<Class<? extends RuntimeException>>asList(
		UndeclaredThrowableException.class
	);
	
	/**
	 * The exact class must be listed, because contains compares Class objects, so subclasses are
	 * returned unchanged.
	 */
	public static Throwable getCause(Throwable throwable) {
		Class<?> clazz = throwable.getClass();
		return THROWABLES.contains(clazz) ? throwable.getCause() : throwable;
	}
	
	public static List<Message> getErrors(Throwable ex) {
		return getErrors(ex, false);
	}
	
	/**
	 * Follows getCause() down the chain and codes each level ERR-0, ERR-1 and so on, so a wrapper
	 * with one cause yields two messages.
	 */
	public static List<Message> getErrors(Throwable ex, boolean isCheckSql) {
		List<Message> errors = new ArrayList<Message>();
		Throwable throwable = ex;
		int i = 0;
		while (true) {
			if (throwable != null) {
				if (isCheckSql && throwable instanceof SQLIntegrityConstraintViolationException) {
					String errmsg = ((SQLIntegrityConstraintViolationException)throwable).getMessage();
					// A matching SQL message discards the entries collected so far and ends the
					// walk.
					if (errmsg.indexOf("Duplicate entry") != -1) {
						errors.clear();
						errors.add(Message.of("SQL-DUPLICATE", errmsg));
						break;
					} else if (errmsg.indexOf("cannot be null") != -1) {
						errors.clear();
						errors.add(Message.of("SQL-NOTNULL", errmsg));
						break;
					}
				}
				errors.add(Message.of("ERR-" + (i), throwable.getMessage()));
				throwable = throwable.getCause();
				i++;
			} else {
				break;
			}
		}
		return errors;
	}
	
}
