// Stand-in for the Facebook Android SDK's FacebookRequestError. Not the real library.
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(" + errorCode + ": " + errorMessage + ")";
	}
}
