/*
 * Runs the SDK end to end as an app would and prints each call and its result, prefixed with
 * "EXAMPLE". The order matters: startTheApp supplies the device id, the user name preference and
 * the free-space figures; initialiseTruBoxDatabase and generatePassword must come before any
 * content, file or database encryption. startTheApp is also what AppTestCase calls before every
 * test.
 */
package com.RenbeRio.example;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.RenbeRio.TruBoxContentEncryption;
import com.RenbeRio.TruBoxDatabase;
import com.RenbeRio.TruboxFileEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * An app that uses the SDK, run under Robolectric:
 * mvn -q test -Dtest=TruBoxExample
 */
@RunWith(RobolectricTestRunner.class)
public class TruBoxExample {

	@Test
	public void run() throws Exception {
		Context context = startTheApp();
		TruBoxDatabase.initialiseTruBoxDatabase(context);
		// Creates the PIN and the key that every later call uses.
		print("generatePassword(\"1234\")", TruBoxDatabase.generatePassword("1234"));
		print("validatePassword(\"1234\")", TruBoxDatabase.validatePassword("1234"));
		// A wrong PIN gives false rather than throwing.
		print("validatePassword(\"0000\")", TruBoxDatabase.validatePassword("0000"));
		// The key of the last PIN tried is the one in use.
		TruBoxDatabase.validatePassword("1234");

		TruBoxContentEncryption values = new TruBoxContentEncryption(context);
		byte[] text = values.encrypt("Hello, world");
		print("encrypt(\"Hello, world\")", text.length + " bytes");
		print("decrypt", values.decrypt(text, TruBoxContentEncryption.DataType.STRING));
		// Primitive values round-trip through the same object as text does.
		print("decrypt(encrypt(42))", values.decryptIntPrimitive(values.encrypt(42)));

		TruboxFileEncryption file = new TruboxFileEncryption(context, "diary",
				TruboxFileEncryption.STORAGEMODE.INTERNAL);
		file.write("Dear diary".getBytes());
		print("file read", new String(file.read()));
		print("file size", file.getFileSize());
		// Closing the file ends its read position, as TruboxFileEncryptionTest relies on before it
		// rewrites the file.
		file.close();

		// No password is given, so the database is keyed with the generated key.
		TruBoxDatabase db = TruBoxDatabase.openOrCreateDatabase(
				context.getDatabasePath("notes.db"), null);
		db.execSQL("create table notes(body text)");
		ContentValues note = new ContentValues();
		note.put("body", "buy milk");
		print("insert", db.insert("notes", null, note));
		// A null column list selects every column, so column 0 here is body.
		Cursor cursor = db.query("notes", null, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			print("query", cursor.getString(0));
		}
		cursor.close();
		db.close();

		// Changes the PIN from 1234 to 5678; afterwards only the new PIN validates.
		print("resetPassword(\"1234\", \"5678\")", TruBoxDatabase.resetPassword("1234", "5678"));
		print("validatePassword(\"5678\")", TruBoxDatabase.validatePassword("5678"));
	}

	/** The device's and the app's part: a device id, the user name and free space. */
	public static Context startTheApp() {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("trumobi_username", "Alice").commit();
		// Registers 100000 free blocks for the internal and external directories, so the SDK's
		// free-space checks pass unless a test registers less.
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
				100000, 100000, 100000);
		return context;
	}

	private static void print(String call, Object result) {
		// The fixed prefix lets the example's lines be picked out of the test output.
		System.out.println("EXAMPLE " + call + " -> " + result);
	}
}
