/*
 * Encrypts strings, numbers and booleans by turning each into its text form, encoding that text
 * with the platform default charset and passing the bytes to a TruBoxEncryption instance.
 * Decryption runs the same path in reverse: the bytes are decrypted, rebuilt as a String and
 * parsed into the type the caller names, either through decrypt with a DataType or through a
 * primitive-returning method. A value must be decrypted as the type it was encrypted as, since
 * only its text is carried in the ciphertext.
 */
package com.RenbeRio;

import android.content.Context;

public class TruBoxContentEncryption
{

	/**
	 * Obtained in the constructor, and every encrypt and decrypt call here delegates to it, so
	 * each object uses the key loaded when that TruBoxEncryption was built.
	 */
	private TruBoxEncryption encryptDecrypt;
	
	/**
	 * Tells decrypt which parser to apply to the decrypted text; the type itself is not stored in
	 * the ciphertext.
	 */
	public enum DataType
	{
		STRING,
		FLOATWRAPPER,
		INTEGER,
		DOUBLEWRAPPER,
		LONGWRAPPER,
		BOOLEANWRAPPER
	}
	
	public TruBoxContentEncryption(Context context)
	{
		encryptDecrypt = TruBoxEncryption.getInstance(context);
	}
	
	public byte[] encrypt(String plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(plainText.getBytes());
	}
	
	/**
	 * Example: 3.5f becomes the text 3.5, whose bytes are encrypted; decryptFloat later parses
	 * that text back into 3.5f.
	 */
	public byte[] encrypt(float plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	
	/**
	 * A null wrapper is encrypted as the text null, which the numeric parsers later reject with
	 * NumberFormatException.
	 */
	public byte[] encrypt(Float plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	
	public byte[] encrypt(int plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	public byte[] encrypt(Integer plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	
	public byte[] encrypt(double plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	public byte[] encrypt(Double plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	
	public byte[] encrypt(long plainValue) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainValue).getBytes());
	}
	public byte[] encrypt(Long plainValue) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainValue).getBytes());
	}
	
	public byte[] encrypt(boolean plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}
	public byte[] encrypt(Boolean plainText) throws TruboxException
	{
		return encryptDecrypt.encrypt(String.valueOf(plainText).getBytes());
	}

	/**
	 * Dispatches on dataType and returns the boxed result. Any exception from decryption or
	 * parsing, including the one a null dataType causes, is rethrown as a TruboxException carrying
	 * the original exception's toString text.
	 */
	public Object decrypt(byte[] encrypted,DataType dataType) throws TruboxException
	{
		Object decryptedObject = null;
		try
		{
			switch(dataType)
			{
			case STRING:
				 decryptedObject=decryptString(encrypted);
				break;
			case FLOATWRAPPER:
				 decryptedObject=decryptFloat(encrypted);
				break;
			case INTEGER:
				decryptedObject=decryptInteger(encrypted);
				break;
			case DOUBLEWRAPPER:
				decryptedObject=decryptDouble(encrypted);
				break;
			case LONGWRAPPER:
				decryptedObject=decryptLong(encrypted);
				break;
			case BOOLEANWRAPPER:
				decryptedObject=decryptBoolean(encrypted);
				break;
				
			}
		}
		catch(Exception e)
		{
			throw new TruboxException(e.toString());
		}
		return decryptedObject;
	}
	
	/**
	 * Unboxes the result of decryptInteger; unlike decrypt, a NumberFormatException from
	 * unparsable text is not wrapped and reaches the caller unchecked.
	 */
	public int decryptIntPrimitive(byte[] encrypted) throws TruboxException
	{
		
		return decryptInteger(encrypted);
	}
	
	public float decryptFloatPrimitive(byte[] encrypted) throws TruboxException
	{
		return decryptFloat(encrypted);
	}
	
	public long decryptLongPrimitive(byte[] encrypted) throws TruboxException
	{
		return decryptLong(encrypted);
	}
	
	public double decryptDoublePrimitive(byte[] encrypted) throws TruboxException
	{
		return decryptDouble(encrypted);
	}
	
	/**
	 * Boolean.parseBoolean never throws: any text other than true, in any letter case, gives
	 * false.
	 */
	public boolean decryptBoolPrimitive(byte[] encrypted) throws TruboxException
	{
		return decryptBoolean(encrypted);
	}
	
	private String decryptString(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		// Decodes with the platform default charset, which matches the getBytes call in encrypt.
		return new String(result);
	}
	
	private Float decryptFloat(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		return Float.parseFloat(new String(result));
	}	
	
	private Integer decryptInteger(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		return Integer.parseInt(new String(result));
	}
	
	private Double decryptDouble(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		return Double.parseDouble(new String(result));
	}
	
	private Long decryptLong(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		return Long.parseLong(new String(result));
	}
	
	private Boolean decryptBoolean(byte[] encrypted) throws TruboxException
	{
		byte[] result = encryptDecrypt.decrypt(encrypted);
		return Boolean.parseBoolean(new String(result));
	}
	
}
