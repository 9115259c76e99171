/*
 * Loads the native encryption-sdk library once, when the class initialises, and exposes its
 * getTime call along with a wrapper that logs the path and result.
 */
package com.RenbeRio;

public class JniCall
{
	static
	{
		System.loadLibrary("encryption-sdk");
	}

	public static native String getTime(String path);
	
	public static String getChangeTime (String path)
	{
		System.out.println("Change path------------"+path);
		System.out.println("Change time------------"+getTime(path));
		return getTime(path);
	}
}
