/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.qihoo.redline.exception;

@SuppressWarnings("serial")
public class RedlineException extends RuntimeException {
	public RedlineException(String message) {
		super(message);
	}
}
