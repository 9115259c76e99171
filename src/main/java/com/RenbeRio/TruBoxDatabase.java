package com.RenbeRio;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteStatement;

/**
 * TruBoxDataBase activates the SDK and provides functionality for database and passwords.
 *
 */
public class TruBoxDatabase extends SQLiteDatabase {
	/**
	 * Static state shared by all callers. initialiseTruBoxDatabase must run first, or every method
	 * that uses mTruBoxPasswordGenrator throws NullPointerException.
	 */
	private static Context mContext;

	private static String staticDatabaseKey = "STATIC_DB_KEY_PLACEHOLDER";

	private static TruBoxPasswordGenrator mTruBoxPasswordGenrator;

	/**
	 * SDK call for initialise the SDK for the various functions like Database
	 * and Password.
	 * 
	 * @param context
	 *            context of the app.
	 */
	public static void initialiseTruBoxDatabase(Context context) {
		mContext = context;
		// The native libraries must be loaded before any database is opened.
		SQLiteDatabase.loadLibs(mContext);
		// Only the first call creates the generator. Later calls replace mContext but keep the
		// generator built with the earlier context.
		if (mTruBoxPasswordGenrator == null) {
			mTruBoxPasswordGenrator = new TruBoxPasswordGenrator(mContext);
		}
	}

	/**
	 * For generation of the password for user for his first time use of the
	 * app.
	 * 
	 * @param pin
	 *            password entered by the user.
	 * @return true if successful, false otherwise.
	 */
	public static boolean generatePassword(String pin) {
		return mTruBoxPasswordGenrator.generatePassword(pin);
	}

	/**
	 * For validation of the password for user every time.
	 * 
	 * @param pin
	 *            password entered by the user.
	 * @return true if successful, false otherwise.
	 */
	public static boolean validatePassword(String pin) throws TruboxException{
		return mTruBoxPasswordGenrator.validatePassword(pin);
	}

	/**
	 * For Reset or Change the password for user .
	 * 
	 * @param oldPin
	 *            password previously entered by the user.
	 * @param newPin
	 *            a new password to be entered by the user.
	 * @return true if successful, false otherwise.
	 */
	public static boolean resetPassword(String oldPin, String newPin) {
		return mTruBoxPasswordGenrator.resetPassword(oldPin, newPin);
	}

	/**
	 * @hide
	 */
	public static String getString() {
		// Uses password index 1, while the open methods use index 0.
		return mTruBoxPasswordGenrator.getPassword(1);
	}

	/**
	 * For Opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openDatabase_2(String path, String password,
			SQLiteDatabase.CursorFactory factory, int flags,
			SQLiteDatabaseHook databaseHook) {
		TruBoxDatabase sqliteDatabase = null;
		try {
			// A corrupt file is deleted and opened once more, which loses its contents. A second
			// failure is not caught here.
			sqliteDatabase = new TruBoxDatabase(path, password, factory, flags);
		} catch (SQLiteDatabaseCorruptException e) {
			// delete is only for non-memory database files
			if (!path.equalsIgnoreCase(":memory:")) {
				new File(path).delete();
			}
			sqliteDatabase = new TruBoxDatabase(path, password, factory, flags);
		} catch (Exception e) {
			// Only unchecked exceptions can reach this catch, so the precise rethrow needs no
			// throws clause.
			e.printStackTrace();
			throw e;
		}
		// drop the entries of databases that are gone
		for (Iterator<WeakReference<TruBoxDatabase>> i = ActiveDatabases
				.getInstance().mActiveDatabases.iterator(); i.hasNext();) {
			if (i.next().get() == null)
				i.remove();
		}
		// Weak references let closed, unreferenced databases be collected. WeakReference uses
		// identity equality, so every open adds its own entry.
		ActiveDatabases.getInstance().mActiveDatabases
				.add(new WeakReference<TruBoxDatabase>(sqliteDatabase));
		return sqliteDatabase;
	}

	/*
	 *Constructor for opening existing database.
	 */
	private TruBoxDatabase(String path, String password,
			SQLiteDatabase.CursorFactory factory, int flags) {
		super(path, password, factory, flags);
	}

	/**
	 * For Creating a new database.
	 * @hide
	 */
	public static TruBoxDatabase create_2(SQLiteDatabase.CursorFactory factory,
			String password) {
		return new TruBoxDatabase(factory, password);
	}

	/*
	 * Constructor for creating a new database.
	 */
	private TruBoxDatabase(SQLiteDatabase.CursorFactory factory,
			String password) {
		// Always in memory: nothing is written to disk, and the contents are gone once the
		// database is closed.
		super(":memory:", password, factory, CREATE_IF_NECESSARY);
	}

	/**
	 * For Creating a new database or opening an existing database
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase_2(String path,
			String password, SQLiteDatabase.CursorFactory factory,
			SQLiteDatabaseHook databaseHook) {
		return openDatabase_2(path, password, factory,CREATE_IF_NECESSARY, databaseHook);
	}

	/**
	 * To check if the generation of the password is performed by the user.
	 *
	 * @return true if generated, false otherwise.
	 */
	public static boolean isPasswordGenerated() {
		// Reads a static flag that is shared by every generator instance and cleared by
		// resetAllValues.
		return TruBoxPasswordGenrator.isGenerated;

	}

	/**
	 * @hide
	 */
	public static String getHashValue(String value, Context context) {
		// Builds its own generator from the given context rather than using the static one. The
		// value is left-shifted, then hashed with MD5.
		TruBoxPasswordGenrator truBoxPasswordGenrator = new TruBoxPasswordGenrator(
				context);
		return truBoxPasswordGenrator.generateHashValue(
				truBoxPasswordGenrator.performLeftShift(value), "MD5");
	}

	/**
	 * @hide
	 */
	public static void resetAllValues(Context context) {
		// Clears the three static flags and every stored preference, so isPasswordGenerated
		// returns false afterwards.
		TruBoxPasswordGenrator.isGenerated = false;
		TruBoxPasswordGenrator.isValid = false;
		TruBoxPasswordGenrator.isReset = false;
		SharedPreferences preferences = new SharedPreferences(
				context);
		preferences.edit().clear().commit();
		// Only a request; the runtime may ignore it.
		System.gc();
	}

	/**
	 * For Creating a new database or opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase(File file,
			SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook databaseHook) {
		return openOrCreateDatabase(file.getPath(), factory, databaseHook);
	}

	/**
	 * For Creating a new database or opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase(String path,
			SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook databaseHook) {
		return openDatabase_2(path,
				mTruBoxPasswordGenrator.getPassword(0), factory,
				CREATE_IF_NECESSARY, databaseHook);
	}

	/**
	 * For Creating a new database or opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase(File file,
			SQLiteDatabase.CursorFactory factory) {
		return openOrCreateDatabase(file.getPath(), factory, null);
	}

	/**
	 * For Creating a new database or opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase(File file,
			SQLiteDatabase.CursorFactory factory, boolean isStaticDB) {
		// Opens with staticDatabaseKey whatever isStaticDB holds, never with the generated
		// password.
		return openDatabase_2(file.getPath(), staticDatabaseKey,
				factory, CREATE_IF_NECESSARY, null);
	}

	/**
	 * For Creating a new database or opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openOrCreateDatabase(String path,
			SQLiteDatabase.CursorFactory factory) {
		return openOrCreateDatabase(path, factory, null);
	}

	/**
	 * For Opening an existing database.
	 * @hide
	 */
	public static TruBoxDatabase openDatabase(String path,
			SQLiteDatabase.CursorFactory factory, int flags) {
		return openDatabase_2(path, mTruBoxPasswordGenrator.getPassword(0),
				factory, flags, null);
	}

	/*
	 * Executes the given SQL statement.
	 *
	 * @param sql String query to be executed.
	 */
	@Override public void execSQL(String sql) throws net.sqlcipher.SQLException {
		super.execSQL(sql);
	}

	/**
	 * @hide
	 */
	public void execSQL(String sql, String[] bindArgs)
			throws net.sqlcipher.SQLException {
		super.execSQL(sql, bindArgs);
	}

	/*
	 * update the database DataBase
	 *
	 * @param table tablename
	 *
	 * @param values values
	 *
	 * @param whereClause where clause
	 *
	 * @param whereArgs where args
	 */

	@Override public int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		return super.update(table, values, whereClause, whereArgs);
	}

	/*
	 * insert the record in the DataBase
	 *
	 * @param tablename table name
	 *
	 * @param nullColumnHack null column hack
	 *
	 * @param values values
	 */

	@Override public long insert(String table, String nullColumnHack, ContentValues values) {
		return super.insert(table, nullColumnHack, values);
	}

	/*
	 * rawQuery the DataBase
	 *
	 * @param sql the SQL query. The SQL string must not be ; terminated
	 *
	 * @param selectionArgs You may include ?s in where clause in the query,
	 * which will be replaced by the values from selectionArgs. The
	 * values will be bound as Strings.
	 */

	@Override public Cursor rawQuery(String sql, String[] selectionArgs)
			throws net.sqlcipher.SQLException {
		return super.rawQuery(sql, selectionArgs);
	}

	@Override public SQLiteStatement compileStatement(String sql)
			throws net.sqlcipher.SQLException {
		return super.compileStatement(sql);
	}

	@Override public int delete(String table, String whereClause, String[] whereArgs) {
		return super.delete(table, whereClause, whereArgs);
	}

	@Override public Cursor query(String table, String[] columnNames,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return super.query(
				table, columnNames, selection, selectionArgs, groupBy, having,
				orderBy, limit);
	}

	@Override public void close() {
		super.close();
	}

	/**
	 * Process-wide registry of opened databases, held weakly so that it never keeps a database
	 * open.
	 */
	static class ActiveDatabases {
		private static final ActiveDatabases activeDatabases = new ActiveDatabases();

		private HashSet<WeakReference<TruBoxDatabase>> mActiveDatabases = new HashSet<WeakReference<TruBoxDatabase>>();

		private ActiveDatabases() {
		}

		static ActiveDatabases getInstance() {
			return activeDatabases;
		}
	}

	/**
	 * Static methods are hidden, not overridden. Calls written against SQLiteDatabase still reach
	 * the parent's versions; only calls made through TruBoxDatabase come here.
	 */
	public static SQLiteDatabase openOrCreateDatabase(String path,
			String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		return TruBoxDatabase.openOrCreateDatabase_2(path, password,
				factory, hook);
	}

	public static SQLiteDatabase openDatabase(String path, String password,
			CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
		return TruBoxDatabase.openDatabase_2(path, password,
				factory, flags, hook);
	}

	public static SQLiteDatabase create(CursorFactory factory, String password) {
		return TruBoxDatabase.create_2(factory, password);
	}
}
