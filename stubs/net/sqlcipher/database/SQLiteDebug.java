/*
 * Stand-in for SQLCipher for Android's SQLiteDebug (see SQLiteDatabase.java):
 * SQL statements and their times are not logged.
 */
package net.sqlcipher.database;

public final class SQLiteDebug {

	public static final boolean DEBUG_SQL_STATEMENTS = false;
	public static final boolean DEBUG_SQL_TIME = false;
}
