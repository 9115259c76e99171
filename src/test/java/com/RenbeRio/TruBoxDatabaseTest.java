/*
 * Drives TruBoxDatabase through its PIN life cycle (generate, validate, reset, tamper detection)
 * and through the SQLCipher-style open methods, with the generated key, a static key or a given
 * password. Files written under encryption are checked against the plain SQLite header, so a
 * passing test proves that the bytes on disk are not a readable database. Each test gets a new
 * Context from AppTestCase, and a PIN must be generated before any method that needs the key.
 */
package com.RenbeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.junit.Test;

public class TruBoxDatabaseTest extends AppTestCase {

	@Test
	public void pinIsGeneratedThenValidated() throws Exception {
		// In the fresh state no PIN exists, so validation fails without throwing.
		assertFalse(TruBoxDatabase.validatePassword(PIN));
		assertFalse(TruBoxDatabase.isPasswordGenerated());

		assertTrue(TruBoxDatabase.generatePassword(PIN));
		assertTrue(TruBoxDatabase.isPasswordGenerated());
		// The key that generatePassword leaves in use is a 40-character string.
		assertEquals(40, TruBoxDatabase.getString().length());
		assertTrue(new File(context.getFilesDir(), "folders").list().length > 1);
		// The SDK's own database must be encrypted as soon as the PIN is generated.
		assertFalse(isPlainSQLite(context.getDatabasePath("escuscs.db")));

		assertTrue(TruBoxDatabase.validatePassword(PIN));
		assertFalse(TruBoxDatabase.validatePassword("4321"));
	}

	@Test
	public void changedKeyStoreTimeIsTampering() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		assertTrue(TruBoxDatabase.validatePassword(PIN));

		// Sleeping past a full second makes the change to sss.db land in a later second. The
		// change time from JniCall has whole-second resolution, as the pattern in the next test
		// shows.
		Thread.sleep(1100);
		File keyStore = context.getDatabasePath("sss.db");
		// Moving the key store's modification time 5 s forward must make the next validation throw
		// instead of returning false.
		assertTrue(keyStore.setLastModified(keyStore.lastModified() + 5000));
		TruboxException e = assertThrows(TruboxException.class,
				() -> TruBoxDatabase.validatePassword(PIN));
		assertEquals("Some hacking is happening", e.getMessage());
	}

	@Test
	public void changeTimeIsTheFilesStatusChangeTime() throws Exception {
		File file = new File(context.getFilesDir(), "changed");
		new FileOutputStream(file).close();
		SimpleDateFormat asctime = new SimpleDateFormat("EE MMM dd HH:mm:ss yyyy",
				Locale.ENGLISH);
		asctime.setTimeZone(TimeZone.getTimeZone("GMT"));

		long changed = asctime.parse(JniCall.getChangeTime(file.getPath())).getTime();
		// Compared in whole seconds because the parsed change-time string carries no milliseconds.
		assertEquals(file.lastModified() / 1000, changed / 1000);
		// A path that does not exist gives null, not an exception.
		assertNull(JniCall.getChangeTime(file.getPath() + ".missing"));
	}

	@Test
	public void resetPasswordRekeysTheKeyStore() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		String key = TruBoxDatabase.getString();

		// Reset needs the current PIN and keeps the same key string, so data under the old key
		// stays readable with the new PIN.
		assertTrue(TruBoxDatabase.resetPassword(PIN, "5678"));
		assertTrue(TruBoxDatabase.validatePassword("5678"));
		assertEquals(key, TruBoxDatabase.getString());
		assertFalse(TruBoxDatabase.validatePassword(PIN));
		// The old PIN no longer resets, because it no longer validates.
		assertFalse(TruBoxDatabase.resetPassword(PIN, "0000"));
	}

	@Test
	public void appDatabaseIsKeyedWithTheGeneratedKey() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		File file = context.getDatabasePath("app.db");

		// Passing no password makes the overload use the key from generatePassword.
		TruBoxDatabase db = TruBoxDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table notes(id integer primary key, body text)");
		ContentValues values = new ContentValues();
		values.put("body", "first");
		// The first row of a new table gets id 1.
		assertEquals(1, db.insert("notes", null, values));
		SQLiteStatement insert = db.compileStatement("insert into notes(body) values(?)");
		insert.bindString(1, "second");
		insert.execute();
		values.put("body", "changed");
		assertEquals(1, db.update("notes", values, "id = ?", new String[] { "1" }));
		// An insert into a table that does not exist returns -1 instead of throwing.
		assertEquals(-1, db.insert("missing", null, values));
		db.close();
		assertFalse(isPlainSQLite(file));

		db = TruBoxDatabase.openOrCreateDatabase(file.getPath(), null, null);
		// The rows are ordered by id: row 1 was updated to "changed", and row 2 is "second".
		assertEquals(Arrays.asList("changed", "second"), bodies(db.query("notes",
				new String[] { "body" }, null, null, null, null, "id", null)));
		assertEquals(Arrays.asList("second"), bodies(db.rawQuery(
				"select body from notes where id > ?", new String[] { "1" })));
		assertEquals(1, db.delete("notes", "body = ?", new String[] { "second" }));
		assertEquals(1, db.compileStatement("select count(*) from notes").simpleQueryForLong());
		db.close();

		// A wrong password fails at open, not at the first query.
		assertThrows(SQLException.class, () -> TruBoxDatabase.openDatabase(file.getPath(),
				"wrong", null, SQLiteDatabase.CREATE_IF_NECESSARY, null));

		// The path overloads take the generated key too, and the flags given.
		assertEquals(Arrays.asList("changed"), bodies(TruBoxDatabase.openOrCreateDatabase(
				file.getPath(), null).rawQuery("select body from notes", null)));
		assertEquals(Arrays.asList("changed"), bodies(TruBoxDatabase.openDatabase(
				file.getPath(), null, 0).rawQuery("select body from notes", null)));
		File missing = context.getDatabasePath("missing.db");
		// Flags of 0 lack CREATE_IF_NECESSARY, so a missing file fails and is not created.
		assertThrows(SQLException.class, () -> TruBoxDatabase.openDatabase(missing.getPath(), null, 0));
		assertFalse(missing.exists());
	}

	@Test
	public void staticAndGivenKeysReopen() throws Exception {
		File staticFile = context.getDatabasePath("static.db");
		String given = context.getDatabasePath("given.db").getPath();
		staticFile.getParentFile().mkdirs();

		// The boolean overload keys the file with a static key instead of the generated one, and
		// reopening with the same flag reads it back.
		addNote(TruBoxDatabase.openOrCreateDatabase(staticFile, null, true));
		addNote(TruBoxDatabase.openOrCreateDatabase(given, "secret", null, null));
		addNote(TruBoxDatabase.create(null, "secret"));

		assertFalse(isPlainSQLite(staticFile));
		assertFalse(isPlainSQLite(new File(given)));
		assertEquals(Arrays.asList("note"), bodies(TruBoxDatabase
				.openOrCreateDatabase(staticFile, null, true).rawQuery("select body from notes", null)));
		assertEquals(Arrays.asList("note"), bodies(TruBoxDatabase
				.openDatabase(given, "secret", null, 0, null).rawQuery("select body from notes", null)));
		// given.db was keyed with "secret", so opening it with the generated key fails.
		assertThrows(SQLException.class, () -> TruBoxDatabase.openDatabase(given, null, 0));
	}

	@Test
	public void hashValueIsTheMD5OfTheShiftedValue() throws Exception {
		String shifted = new TruBoxPasswordGenrator(context).performLeftShift("value");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(shifted.getBytes());

		// The expected value is the MD5 of performLeftShift's output as 32 lowercase hex digits,
		// zero-padded on the left.
		assertEquals(String.format("%032x", new BigInteger(1, md5)),
				TruBoxDatabase.getHashValue("value", context));
	}

	@Test
	public void resetAllValuesClearsFlagsAndPreferences() throws Exception {
		TruBoxDatabase.generatePassword(PIN);
		TruboxFileEncryption file = new TruboxFileEncryption(context, "kept",
				TruboxFileEncryption.STORAGEMODE.INTERNAL);
		file.write("data".getBytes());

		TruBoxDatabase.resetAllValues(context);
		assertFalse(TruBoxDatabase.isPasswordGenerated());
		// The SDK loses track of files written earlier, which then report size 0.
		assertEquals(0, file.getFileSize());
		assertNull(new SharedPreferences(context).getString("trumobi_username", null));
	}

	private static boolean isPlainSQLite(File file) throws Exception {
		// Reads the first 15 bytes (zero-padded if the file is shorter) and compares them with the
		// header every plain SQLite 3 file starts with.
		byte[] header = Arrays.copyOf(Files.readAllBytes(file.toPath()), 15);
		return new String(header, "US-ASCII").equals("SQLite format 3");
	}

	private static void addNote(SQLiteDatabase db) {
		db.execSQL("create table notes(body text)");
		db.execSQL("insert into notes(body) values(?)", new Object[] { "note" });
		assertEquals(Arrays.asList("note"), bodies(db.rawQuery("select body from notes", null)));
		db.close();
	}

	/**
	 * Drains the cursor and closes it, so callers can pass a query inline.
	 */
	private static List<String> bodies(Cursor cursor) {
		List<String> bodies = new ArrayList<String>();
		while (cursor.moveToNext()) {
			bodies.add(cursor.getString(0));
		}
		cursor.close();
		return bodies;
	}
}
