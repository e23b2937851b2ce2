/*
 * Turns exception cause chains into lists of Message entries and detects SQL integrity violations
 * anywhere in a chain. getErrors walks from the given throwable through each getCause and can stop
 * early on a recognised duplicate-key or not-null violation.
 */
package net.alsazo.springboot.util;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.exception.RethrowException;
import net.alsazo.springboot.object.Message;

public final class ErrorUtil {

	private ErrorUtil() { }

	private static final List<Class<? extends RuntimeException>> THROWABLES = Arrays.asList(
		UndeclaredThrowableException.class,
		RethrowException.class
	);
	
	public static Throwable getCause(Throwable throwable) {
		// Matches the exact class only, so subclasses of the listed wrappers are returned
		// unchanged. Only one level is unwrapped, and a null argument throws NullPointerException.
		if (THROWABLES.contains(throwable.getClass())) {
			return throwable.getCause();
		} 
		return throwable;
	}
	
	public static List<Message> getErrors(Throwable ex) {
		return getErrors(ex, false);
	}
	
	public static List<Message> getErrors(Throwable ex, boolean isCheckSql) {
		List<Message> errors = new ArrayList<Message>();
		Throwable throwable = ex;
		int i = 0;
		while (throwable != null) {
			if (isCheckSql) {
				// On the first constraint violation whose message contains "Duplicate entry" or
				// "cannot be null" (case-sensitive), everything collected so far is dropped. A
				// single SQL-DUPLICATE or SQL-NOTNULL message is returned instead; for example, a
				// wrapper caused by a duplicate-key violation yields just [SQL-DUPLICATE].
				if (throwable instanceof SQLIntegrityConstraintViolationException) {
					String errmsg = ((SQLIntegrityConstraintViolationException)throwable).getMessage();
					if (errmsg.indexOf("Duplicate entry") != -1) {
						errors.clear();
						errors.add(Message.of("SQL-DUPLICATE", errmsg));
						return errors;
					} else if (errmsg.indexOf("cannot be null") != -1) {
						errors.clear();
						errors.add(Message.of("SQL-NOTNULL", errmsg));
						return errors;
					} else {
						BeanUtil.nothing();
					}
					
				} else {
					BeanUtil.nothing();
				}
			}
			// Each level becomes "ERR-n" carrying its toString, with n counting from 0 at the
			// outermost throwable.
			errors.add(Message.of("ERR-" + i, "" + throwable));
			throwable = throwable.getCause();
			i++;
		}
		return errors;
	}
	
	public static boolean isDuplicateEntry(Throwable ex) {
		Throwable throwable = ex;
		while (throwable != null) {
			if (throwable instanceof SQLIntegrityConstraintViolationException) {
				// The message is lowercased, so unlike getErrors this matches "Duplicate entry" in
				// any letter case.
				String errmsg = ((SQLIntegrityConstraintViolationException)throwable).getMessage().toLowerCase();
				if (errmsg.indexOf("duplicate entry") != -1) {
					return true;
				}
			}
			throwable = throwable.getCause(); 
		}
		return false;
	}
	
}
