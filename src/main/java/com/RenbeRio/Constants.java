/*
 * Holds shared string constants used elsewhere in the package by name: request and response key
 * names, a success status text, and a container name and file extension.
 */
package com.RenbeRio;

class Constants {
	
	public static final String GET_ENCRYPTION_KEY = "GetEncryptionKey";
	public static final String APP_ID = "app_id";
	public static final String CHECK_SUM = "check_sum";
	public static final String MESSAGE_STATUS = "message_status";
	public static final String DISPLAY_MESSAGE = "display_message";
	public static final String APPSTORE_INFO = "appstore_information";
	public static final String ENCRYPTION_KEY = "encrption_key";
	public static final String CONTAINER = "TruboxContainer";
	public static final String EXTENSION = ".truboxenc";
	public static final String SUCCESS = "Success.";
}
