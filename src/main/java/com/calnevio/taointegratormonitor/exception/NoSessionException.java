package com.calnevio.taointegratormonitor.exception;

/**
 * Thrown when the user session is missing, expired or lost its control-session row. Unchecked, so
 * the session checks can throw it without a throws clause.
 */
public class NoSessionException extends RuntimeException {

	private static final long serialVersionUID = 4657128327450217614L;

}
