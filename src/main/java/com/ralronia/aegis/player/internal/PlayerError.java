/*
 * Carries a numeric player error code, the message to show for it and the load details behind it,
 * all in final fields.
 */
package com.ralronia.aegis.player.internal;

class PlayerError {

	final int errorCode;
	final String errorMessage;
	final LoadErrorInfo errorDetails;

	PlayerError(int errorCode, String errorMessage, LoadErrorInfo errorDetails) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetails = errorDetails;
	}
}
