package com.RenbeRio;

/**
 * 
 * This class is used for exception handling and displaying the exception to
 * application
 * 
 * 
 */
public class TruboxException extends Exception {

	/**
	 * @param exception
	 * 
	 */
	public TruboxException(String exception) {
		// Carries only a message; callers wrap other exceptions by their message text.
		super(exception);

	}

}
