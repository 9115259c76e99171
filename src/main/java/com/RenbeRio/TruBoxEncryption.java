/*
 * Performs AES encryption and decryption of byte arrays with a key read from
 * TruBoxPasswordGenrator. The constructor fetches the key as a hex string, converts it to bytes,
 * pads it to 32 bytes and chooses the cipher transformation; encrypt and decrypt then build a
 * fresh Cipher on each call. Encrypt pulls its input through a CipherInputStream, while decrypt
 * pushes the ciphertext through a CipherOutputStream, and both keep their streams in instance
 * fields. getInstance must run first, because the constructor reads the static context that
 * getInstance stores.
 */
package com.RenbeRio;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class TruBoxEncryption 
{
	
	/**
	 * Replaced on every getInstance call; an earlier instance is never reused.
	 */
	private static TruBoxEncryption mTruBoxEncryption;
	
	private static Context mContext;
	
	/**
	 * These stream fields are reassigned at the start of each encrypt or decrypt, so overlapping
	 * calls on one instance would share them.
	 */
	private ByteArrayInputStream bIn = null;
	private CipherInputStream cIn = null;
	
	private ByteArrayOutputStream bOut = null;
	private CipherOutputStream cOut = null;
	
	private TruBoxWebServiceManager mTruBoxServer;
	private TruBoxPasswordGenrator mTruBoxPasswordGenrator;
	
	private String key;
	private TruBoxWebServiceManager.AlgorithmType algorithmType;
	private byte[] keyBytes;
	private byte[] ivBytes;
	private String instanceType;	
	
	/**
	 * With plain AES the provider chooses its default mode and padding, while the CTR
	 * transformation uses no padding and takes an IV.
	 */
	private static String aesAlgorithm="AES";    
	private static String aesCtrAlgorithm="AES/CTR/NoPadding";
		
	public static TruBoxEncryption getInstance(Context context)
	{
		// Set before construction, because the constructor reads mContext to build its server and
		// password helpers.
		mContext = context;
		mTruBoxEncryption = new TruBoxEncryption();
		
		return mTruBoxEncryption;
	}
	
	private TruBoxEncryption()
	{	
		mTruBoxServer = new TruBoxWebServiceManager(mContext);
		mTruBoxPasswordGenrator = new TruBoxPasswordGenrator(mContext);
		key=null;
		try {
			// If getPassword throws, key stays null, and keyBytes is then set to null below.
			key = mTruBoxPasswordGenrator.getPassword(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		algorithmType  = mTruBoxServer.getAlgorithmType();
		Log.d("algorithm","Alg type "+(algorithmType == null));
		
		// Assigned after the server lookup, so the switch below always runs with AES128, which
		// makes instanceType plain AES.
		algorithmType = TruBoxWebServiceManager.AlgorithmType.AES128;
		
		int aesNumberOfBits;
		
		try
		{
		switch(algorithmType)
		{
		case AES128:
			aesNumberOfBits = 128;
			  instanceType=aesAlgorithm;
			break;
		case AES256:
			aesNumberOfBits = 256;
			  instanceType=aesAlgorithm;
			break;
		case AES128CTR:
			aesNumberOfBits = 128;
			 instanceType=aesCtrAlgorithm;
			break;
		case AES256CTR:
			aesNumberOfBits = 256;
			  instanceType=aesCtrAlgorithm;
			  break;
		}
		  }
		  catch(Exception e)
		  {
		    // If the switch fails, the code falls back to plain AES with 128 bits.
		    e.printStackTrace(); 
		    aesNumberOfBits = 128;
		    instanceType=aesAlgorithm;
		  }
	
		Log.d("algorithm", instanceType);
		// No key table, or the last PIN tried was wrong: encrypt and decrypt refuse.
		keyBytes = key == null ? null : getRawKey(hexStringToByteArray(key));
		// Sixteen zero bytes, the AES block size; they are used only when instanceType is the CTR
		// transformation.
		ivBytes   = new byte[16]; 
		Arrays.fill(ivBytes, (byte) 0x00);
		
	}
	
	/**
	 * Reads two hex digits for each output byte, high digit first. Example: 0aff gives {0x0a,
	 * (byte)0xff}. An odd length throws StringIndexOutOfBoundsException on the last pair, and a
	 * non-hex character contributes -1 from Character.digit.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Copies the seed into the start of a zero-filled 32-byte array, so the key passed to
	 * SecretKeySpec is always 32 bytes long. Example: a 32-character hex key gives 16 seed bytes,
	 * which fill bytes 0 to 15 and leave bytes 16 to 31 zero. A seed longer than 32 bytes makes
	 * arraycopy throw.
	 */
	private byte[] getRawKey(byte[] seed)
	{
		byte[]rawKey = new byte[32];
		Arrays.fill(rawKey, (byte)0x00);           // filling all the 32 bytes with 0x00
		System.arraycopy(seed, 0, rawKey, 0, seed.length);         // placing the original key at the start
		return rawKey;
	}
		
    public byte[] encrypt(byte[] input) throws TruboxException
	{
		byte [] cipherText = null;
		try {
			// Drops the references left by the previous call; new streams are created below in
			// every case.
			if(bOut != null || cIn != null || bIn != null)
			{
				bOut = null;
				cIn = null;
				bIn = null;
			}
			
			if (keyBytes == null)
				throw new TruboxException("InvalidKeyException");
			final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			// Only the CTR modes take an IV; plain AES (ECB) rejects one.
			IvParameterSpec ivSpec = instanceType.equals(aesCtrAlgorithm) ? new IvParameterSpec(ivBytes) : null;
			final Cipher cipher = Cipher.getInstance(instanceType);
			cipher.init(Cipher.ENCRYPT_MODE, key , ivSpec);

			bIn = new ByteArrayInputStream(input);
			cIn = new CipherInputStream(bIn, cipher);
			bOut = new ByteArrayOutputStream();

			// Read the encrypted bytes from the cipher stream.
			int ch;
			// CipherInputStream runs the cipher's final step once the input is used up, so the
			// bytes read here include the last block.
			while ((ch = cIn.read()) >= 0)
				this.bOut.write(ch);

			cipherText = bOut.toByteArray();

		} catch (java.security.InvalidKeyException invalidKeyException) {
			invalidKeyException.printStackTrace();
			throw new TruboxException("InvalidKeyException");
		} catch (java.security.InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
			invalidAlgorithmParameterException.printStackTrace();
			throw new TruboxException("InvalidAlgorithmParameterException");
		} catch (java.security.NoSuchAlgorithmException noSuchAlgorithmException) {
			noSuchAlgorithmException.printStackTrace();
			throw new TruboxException("NoSuchAlgorithmException");
		} catch (javax.crypto.NoSuchPaddingException noSuchPaddingException) {
			noSuchPaddingException.printStackTrace();
			throw new TruboxException("NoSuchPaddingException");
		} catch (IOException e) {
			e.printStackTrace();
			throw new TruboxException("IOException");
		}

		return cipherText;
	}

	public byte[] decrypt(byte[] cipherText ) throws TruboxException  {
		
		try
		{
			if(bOut != null || cOut != null)
			{
				bOut = null;
				cOut = null;
			}
				

			if (keyBytes == null)
				throw new TruboxException("InvalidKeyException");
			final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			// Only the CTR modes take an IV; plain AES (ECB) rejects one.
			IvParameterSpec ivSpec = instanceType.equals(aesCtrAlgorithm) ? new IvParameterSpec(ivBytes) : null;
			final Cipher cipher = Cipher.getInstance(instanceType);
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			bOut = new ByteArrayOutputStream();
			// Writes to this stream are deciphered into bOut.
			cOut = new CipherOutputStream(bOut, cipher);

			cOut.write(cipherText);
			// Closing runs the cipher's final step and flushes it into bOut; without it the last
			// block would be missing from the result.
			cOut.close();
		} catch (java.security.InvalidKeyException invalidKeyException) {
			invalidKeyException.printStackTrace();
			throw new TruboxException("InvalidKeyException");
		} catch (java.security.InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
			invalidAlgorithmParameterException.printStackTrace();
			throw new TruboxException("InvalidAlgorithmParameterException");
		} catch (java.security.NoSuchAlgorithmException noSuchAlgorithmException) {
			noSuchAlgorithmException.printStackTrace();
			throw new TruboxException("NoSuchAlgorithmException");
		} catch (javax.crypto.NoSuchPaddingException noSuchPaddingException) {
			noSuchPaddingException.printStackTrace();
			throw new TruboxException("NoSuchPaddingException");
		} catch (IOException e) {
			e.printStackTrace();
			throw new TruboxException("IOException");
		}
		// bOut is read after the try block, so the result depends on the try having finished and
		// set bOut.
		return bOut.toByteArray();
	}
	
	
}
