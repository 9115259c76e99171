/*
 * Stand-in for SQLCipher for Android's SQLiteStatement (see
 * SQLiteDatabase.java): a compiled statement over a JDBC PreparedStatement.
 */
package net.sqlcipher.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sqlcipher.SQLException;

public class SQLiteStatement {

	private final PreparedStatement mStatement;

	SQLiteStatement(PreparedStatement statement) {
		mStatement = statement;
	}

	public void bindString(int index, String value) {
		try {
			mStatement.setString(index, value);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public void execute() {
		try {
			mStatement.execute();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/** The first column of the first row as a number. */
	public long simpleQueryForLong() {
		// No rows throws plain SQLException, not SQLCipher's SQLiteDoneException.
		try (ResultSet rows = mStatement.executeQuery()) {
			if (!rows.next()) {
				throw new SQLException("no rows");
			}
			return rows.getLong(1);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
