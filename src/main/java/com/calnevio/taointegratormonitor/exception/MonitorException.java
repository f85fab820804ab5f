package com.calnevio.taointegratormonitor.exception;

/**
 * Failure of a monitor operation. The message is a key of the "msgs" bundle.
 */
public class MonitorException extends Exception {

	private static final long serialVersionUID = -2407716150546419392L;

	/**
	 * @param messageKey bundle key that describes the failure
	 */
	public MonitorException(String messageKey) {
		super(messageKey);
	}

	/**
	 * @param messageKey bundle key that describes the failure
	 * @param cause the original failure
	 */
	public MonitorException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}
}
