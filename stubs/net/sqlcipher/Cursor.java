/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (see
 * database/SQLiteDatabase.java): the rows of a query.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
