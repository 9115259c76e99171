/*
 * Exercises TruboxFileEncryption in each storage mode. INTERNAL files are appended to, replaced,
 * read in chunks and deleted. EXTERNAL plain files are encrypted in place in 2 MiB chunks. ASSET
 * and RAW files are packaged already encrypted and can only be read. Reads return one chunk per
 * call and null at the end, which readAll relies on. Free-space checks read the ShadowStatFs
 * figures that AppTestCase and this class register.
 */
package com.RenbeRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.RenbeRio.TruboxFileEncryption.STORAGEMODE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class TruboxFileEncryptionTest extends AppTestCase {

	@Before
	public void createThePin() {
		TruBoxDatabase.generatePassword(PIN);
	}

	@Test
	public void internalFileWritesAppendsReplacesAndReads() throws Exception {
		TruboxFileEncryption file = new TruboxFileEncryption(context, "notes",
				STORAGEMODE.INTERNAL);
		file.write("first chunk.".getBytes());
		file.write("second chunk".getBytes());
		// Passing false appends, as the one-argument write does.
		file.write("third chunk.".getBytes(), false);

		// Three writes of 12 bytes each give 36 plaintext bytes.
		assertEquals(36, file.getFileSize());
		assertEquals("first chunk.second chunkthird chunk.", new String(readAll(file)));
		file.close();

		// Passing true replaces the content: the file is left with only the 8 bytes of "replaced".
		file.write("replaced".getBytes(), true);
		assertEquals(8, file.getFileSize());
		assertEquals("replaced", new String(readAll(file)));
		assertTrue(file.deleteFile());
		assertEquals(0, file.getFileSize());
	}

	@Test
	public void externalFileIsEncryptedInChunks() throws Exception {
		File plain = new File(Environment.getExternalStorageDirectory(), "large.bin");
		plain.getParentFile().mkdirs();
		// The size is 2 MiB plus 1000 bytes, so encryptFile must split it into one full
		// 2097152-byte chunk and a 1000-byte remainder, as the next assertion expects. A fixed
		// seed keeps the data the same on every run.
		byte[] data = new byte[2 * 1024 * 1024 + 1000];
		new Random(7).nextBytes(data);
		Files.write(plain.toPath(), data);

		TruboxFileEncryption file = new TruboxFileEncryption(context,
				plain.getPath(), STORAGEMODE.EXTERNAL);
		assertArrayEquals(new int[] { 2 * 1024 * 1024, 1000 }, file.encryptFile());
		// Encryption replaces the plain file, yet the size it reports stays that of the plaintext.
		assertFalse(plain.exists());
		assertEquals(data.length, file.getFileSize());
		assertArrayEquals(data, readAll(file));

		// Without the stored chunk data, only the caller's {chunk, extraChunk} reads it.
		TruBoxEncryptionPreference.getInstance(context).removeKey(plain.getPath());
		TruboxException e = assertThrows(TruboxException.class, () -> new TruboxFileEncryption(
				context, plain.getPath(), STORAGEMODE.EXTERNAL).read());
		assertTrue(e.getMessage().contains("Read method called for an unencrypted File"));
		// Passing the chunk layout to the constructor lets the file be read without the stored
		// preference.
		assertArrayEquals(data, readAll(new TruboxFileEncryption(context, plain.getPath(),
				STORAGEMODE.EXTERNAL, new int[] { 2 * 1024 * 1024, 1000 })));
	}

	@Test
	public void missingFileAndFullDiskAreRefused() throws Exception {
		File missing = new File(Environment.getExternalStorageDirectory(), "missing.bin");
		TruboxException e = assertThrows(TruboxException.class, () -> new TruboxFileEncryption(
				context, missing.getPath(), STORAGEMODE.EXTERNAL).encryptFile());
		assertTrue(e.getMessage().contains("File to be encrypted does not exist"));

		// Lowers the free and available blocks of the files directory from 100000, set in
		// startTheApp, to 2000, which makes even a 10-byte write fail with "No free memory".
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 2000, 2000);
		TruboxFileEncryption file = new TruboxFileEncryption(context, "notes",
				STORAGEMODE.INTERNAL);
		e = assertThrows(TruboxException.class, () -> file.write(new byte[10]));
		assertTrue(e.getMessage().contains("No free memory"));
	}

	@Test
	public void packagedAssetAndRawResourceAreDecrypted() throws Exception {
		// The paths are relative to the working directory, so the test must run from the project
		// root.
		byte[] asset = Files.readAllBytes(Paths.get("src/test/assets/secret.truboxenc"));
		byte[] raw = Files.readAllBytes(Paths.get("src/test/res/raw/record.truboxenc"));
		TruBoxEncryption encryption = TruBoxEncryption.getInstance(context);

		TruboxFileEncryption file = new TruboxFileEncryption(context, "secret",
				STORAGEMODE.ASSET);
		assertArrayEquals(encryption.decrypt(asset), file.read());
		// An asset is read whole in the first call, so the second returns null.
		assertNull(file.read());
		// The size reported is that of the encrypted bytes, not the decrypted ones.
		assertEquals(asset.length, file.getFileSize());
		// Packaged files are read-only: deleting or writing one throws.
		assertThrows(TruboxException.class, () -> file.deleteFile());
		assertThrows(TruboxException.class, () -> file.write(asset));

		TruboxFileEncryption resource = new TruboxFileEncryption(context,
				"record.truboxenc", STORAGEMODE.RAW);
		assertArrayEquals(encryption.decrypt(raw), resource.read());
		assertEquals(raw.length, resource.getFileSize());

		assertThrows(TruboxException.class, () -> new TruboxFileEncryption(context,
				"missing", STORAGEMODE.ASSET).read());
		assertThrows(TruboxException.class, () -> new TruboxFileEncryption(context,
				"missing", STORAGEMODE.RAW).read());
	}

	private static byte[] readAll(TruboxFileEncryption file) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Collects chunks until read returns null, which marks the end of the file.
		for (byte[] chunk = file.read(); chunk != null; chunk = file.read()) {
			all.write(chunk);
		}
		return all.toByteArray();
	}
}
