package com.obdato.mblog.exception;

/**
 * The backend answered with an HTTP status other than 200. Thrown by HttpUtil; callers read the
 * status with getState().
 */
public class HttpResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int state;

	public HttpResponseException(int state, String message) {
		super(state + " " + message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
