/*
 * Thrown by the map fragment's setup, carrying a log message and a user-facing message through
 * ExceptionWithNotify.
 */
package jp.co.renrivel.common.external_service;

import jp.co.renrivel.common.ExceptionWithNotify;

public class AutoLocateSupportMapFragmentException extends ExceptionWithNotify {
	public AutoLocateSupportMapFragmentException(String detailMessage) {
		super(detailMessage);
	}
	
	public AutoLocateSupportMapFragmentException(String detailMessage, String messageNotified) {
		super(detailMessage, messageNotified);
	}
}
