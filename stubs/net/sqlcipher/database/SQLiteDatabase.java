/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, whose native library is
 * built for Android and does not load on this JVM. It keeps the members that
 * the SDK calls and hands the work to SQLite3 Multiple Ciphers through its
 * JDBC driver (io.github.willena:sqlite-jdbc): a non-empty password encrypts
 * the file, and another password, or none, fails at open.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class SQLiteDatabase {

	public static final int CREATE_IF_NECESSARY = 0x10000000;

	public interface CursorFactory {
	}

	private Connection mConnection;

	public SQLiteDatabase(String path, String password, CursorFactory factory,
			int flags) {
		Properties properties = new Properties();
		// SQLite3 Multiple Ciphers cannot key an in-memory database.
		if (password != null && !password.isEmpty() && !path.equals(":memory:")) {
			// The driver reads the file while it connects, so the key goes with the connection.
			properties.setProperty("key", password);
		}
		// Only CREATE_IF_NECESSARY is read from the flags: OPEN_READONLY and the other flags are
		// ignored here, unlike SQLCipher, which opens the file read-only when that flag is set.
		if ((flags & CREATE_IF_NECESSARY) == 0) {
			properties.setProperty("open_mode",
					String.valueOf(org.sqlite.SQLiteOpenMode.READWRITE.flag));
		}
		try {
			mConnection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path,
					properties);
			// A wrong key shows on the first read: "file is not a database".
			try (Statement statement = mConnection.createStatement()) {
				statement.executeQuery("select count(*) from sqlite_master").close();
			}
		} catch (java.sql.SQLException e) {
			close();
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Does nothing in this stub, unlike SQLCipher, whose loadLibs loads its native libraries and
	 * must run before any database is opened.
	 */
	public static void loadLibs(Context context) {
		// The JDBC driver loads its native library itself.
	}

	public static SQLiteDatabase openOrCreateDatabase(File file,
			String password, CursorFactory factory) {
		// The factory argument is ignored here, unlike SQLCipher, which uses a given CursorFactory
		// to build the cursors of queries.
		return new SQLiteDatabase(file.getPath(), password, factory,
				CREATE_IF_NECESSARY);
	}

	public void execSQL(String sql) {
		rawExecSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		executeUpdate(sql, bindArgs);
	}

	public void rawExecSQL(String sql) {
		try (Statement statement = mConnection.createStatement()) {
			statement.execute(sql);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try (PreparedStatement statement = prepare(sql, selectionArgs);
				ResultSet rows = statement.executeQuery()) {
			ResultSetMetaData meta = rows.getMetaData();
			String[] columns = new String[meta.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = meta.getColumnLabel(i + 1);
			}
			RowsCursor cursor = new RowsCursor(columns);
			while (rows.next()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = rows.getObject(i + 1);
				}
				cursor.addRow(row);
			}
			return cursor;
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return rawQuery(SQLiteQueryBuilder.buildQueryString(false, table,
				columns, selection, groupBy, having, orderBy, limit),
				selectionArgs);
	}

	/** @return the new row's id, or -1 when the insert fails */
	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		List<String> names = new ArrayList<String>(values.keySet());
		List<Object> args = new ArrayList<Object>();
		List<String> marks = new ArrayList<String>();
		for (String name : names) {
			args.add(values.get(name));
			marks.add("?");
		}
		if (names.isEmpty()) {
			names.add(nullColumnHack);
			marks.add("NULL");
		}
		try {
			execSQL("INSERT INTO " + table + " (" + String.join(",", names)
					+ ") VALUES (" + String.join(",", marks) + ")",
					args.toArray());
			Cursor id = rawQuery("select last_insert_rowid()", null);
			id.moveToFirst();
			return id.getLong(0);
		} catch (SQLException e) {
			return -1;
		}
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		List<String> sets = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (String name : values.keySet()) {
			sets.add(name + "=?");
			args.add(values.get(name));
		}
		if (whereArgs != null) {
			for (String arg : whereArgs) {
				args.add(arg);
			}
		}
		return executeUpdate("UPDATE " + table + " SET "
				+ String.join(",", sets) + where(whereClause), args.toArray());
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return executeUpdate("DELETE FROM " + table + where(whereClause),
				whereArgs);
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(mConnection.prepareStatement(sql));
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public boolean isOpen() {
		try {
			return mConnection != null && !mConnection.isClosed();
		} catch (java.sql.SQLException e) {
			return false;
		}
	}

	public void close() {
		try {
			if (mConnection != null) {
				mConnection.close();
			}
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	private static String where(String whereClause) {
		return whereClause == null || whereClause.isEmpty() ? ""
				: " WHERE " + whereClause;
	}

	private int executeUpdate(String sql, Object[] bindArgs) {
		try (PreparedStatement statement = prepare(sql, bindArgs)) {
			return statement.executeUpdate();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	private PreparedStatement prepare(String sql, Object[] bindArgs)
			throws java.sql.SQLException {
		PreparedStatement statement = mConnection.prepareStatement(sql);
		if (bindArgs != null) {
			for (int i = 0; i < bindArgs.length; i++) {
				statement.setObject(i + 1, bindArgs[i]);
			}
		}
		return statement;
	}

	/** Rows copied out of a JDBC result set. */
	private static class RowsCursor extends MatrixCursor implements Cursor {

		RowsCursor(String[] columnNames) {
			super(columnNames);
		}
	}
}
