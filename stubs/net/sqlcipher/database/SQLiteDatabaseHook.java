/*
 * Stand-in for SQLCipher for Android's SQLiteDatabaseHook (see
 * SQLiteDatabase.java): the callers hand it on, and nothing calls it.
 */
package net.sqlcipher.database;

/**
 * SQLCipher's hook declares preKey and postKey; this declares nothing.
 */
public interface SQLiteDatabaseHook {
}
