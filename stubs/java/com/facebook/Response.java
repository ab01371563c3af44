// Stand-in for the Facebook Android SDK's Response. Not the real library.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/** Null when the request succeeded. */
	public FacebookRequestError getError() {
		return error;
	}
}
