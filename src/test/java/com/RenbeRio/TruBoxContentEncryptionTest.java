/*
 * Checks that TruBoxContentEncryption turns strings, boxed numbers, booleans and primitives into
 * bytes and back under the key that TruBoxDatabase.generatePassword sets up. It also checks that
 * the AES output is the same with or without the BouncyCastle provider, and that encryption is
 * refused before a PIN exists or when text is decrypted as a number. Each test starts from the
 * fresh SDK state that AppTestCase builds, so it must generate the PIN itself before it makes a
 * TruBoxContentEncryption.
 */
package com.RenbeRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.RenbeRio.TruBoxContentEncryption.DataType;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;

public class TruBoxContentEncryptionTest extends AppTestCase {

	@Test
	public void everyTypeRoundTrips() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		TruBoxContentEncryption values = new TruBoxContentEncryption(context);

		byte[] text = values.encrypt("secret text");
		// The output must not be the plain bytes of the text.
		assertFalse(Arrays.equals("secret text".getBytes(), text));
		assertEquals("secret text", values.decrypt(text, DataType.STRING));
		assertEquals(42, values.decrypt(values.encrypt(Integer.valueOf(42)), DataType.INTEGER));
		assertEquals(1.5f, values.decrypt(values.encrypt(Float.valueOf(1.5f)), DataType.FLOATWRAPPER));
		assertEquals(2.25, values.decrypt(values.encrypt(Double.valueOf(2.25)), DataType.DOUBLEWRAPPER));
		assertEquals(7L, values.decrypt(values.encrypt(Long.valueOf(7L)), DataType.LONGWRAPPER));
		assertEquals(true, values.decrypt(values.encrypt(Boolean.TRUE), DataType.BOOLEANWRAPPER));
		assertEquals(-3, values.decryptIntPrimitive(values.encrypt(-3)));
		// A delta of 0 demands exact equality, so the float must come back bit for bit.
		assertEquals(0.5f, values.decryptFloatPrimitive(values.encrypt(0.5f)), 0);
		assertEquals(1e10, values.decryptDoublePrimitive(values.encrypt(1e10)), 0);
		assertEquals(Long.MAX_VALUE, values.decryptLongPrimitive(values.encrypt(Long.MAX_VALUE)));
		assertTrue(values.decryptBoolPrimitive(values.encrypt(true)));
	}

	@Test
	public void aesTakesNoIvWhateverItsProvider() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		TruBoxContentEncryption values = new TruBoxContentEncryption(context);
		byte[] text = values.encrypt("secret text");

		// Without BouncyCastle, AES is the JDK's, which rejects an IV in ECB mode.
		Provider bouncyCastle = Security.getProvider("BC");
		// The provider list is JVM-wide, so removing BC here affects every later lookup until the
		// finally block.
		Security.removeProvider("BC");
		try {
			// Encrypting the same text twice, under different providers, gives equal bytes, so the
			// output depends only on key and text.
			assertArrayEquals(text, values.encrypt("secret text"));
			assertEquals("secret text", values.decrypt(text, DataType.STRING));
		} finally {
			// Restores BC even when an assertion fails, so later tests in the same JVM still find
			// it.
			Security.addProvider(bouncyCastle);
		}
	}

	@Test
	public void noKeyAndTextAsNumberAreRefused() throws Exception {
		// With no PIN generated there is no key, and encrypt throws instead of returning bytes.
		assertThrows(TruboxException.class,
				() -> new TruBoxContentEncryption(context).encrypt("text"));

		TruBoxDatabase.generatePassword(PIN);
		TruBoxContentEncryption values = new TruBoxContentEncryption(context);

		// Decrypting bytes that hold text as INTEGER throws rather than yielding a number.
		assertThrows(TruboxException.class,
				() -> values.decrypt(values.encrypt("text"), DataType.INTEGER));
	}
}
