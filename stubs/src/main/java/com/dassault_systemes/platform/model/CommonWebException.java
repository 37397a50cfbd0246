/*
 * Replacement of the server's Java API (stubs/): the checked error of a failed sign-in.
 */
package com.dassault_systemes.platform.model;

public class CommonWebException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommonWebException(String message) {
		super(message);
	}
}
