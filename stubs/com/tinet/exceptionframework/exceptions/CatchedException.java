/*
 * Stand-in for the maker's exception framework, which no registry serves: a cause plus an
 * exception code.
 */
package com.tinet.exceptionframework.exceptions;

public class CatchedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String exceptionCode;

	public CatchedException(Throwable cause, String exceptionCode) {
		super(exceptionCode, cause);
		this.exceptionCode = exceptionCode;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}
}
