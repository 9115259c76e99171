/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (see
 * database/SQLiteDatabase.java): the unchecked error of a failed statement.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

	public SQLException(String message) {
		super(message);
	}
}
