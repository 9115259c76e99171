/*
 * Derives a SQLCipher passphrase from a pin, the device's ANDROID_ID and the stored user name,
 * then uses it to create, open and rekey a database that holds ten random keys. generatePassword
 * must run first. It builds the passphrase, fills the app's files directory with randomly named
 * folders and files, and writes the key table plus one timestamp file whose folder and file names
 * are stored in that table. validatePassword rebuilds the passphrase from a pin, reads the table
 * back and compares that file with the current timestamp of a second database. The passphrase,
 * status flags and chosen names are static, so all instances share them.
 */
package com.RenbeRio;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class TruBoxPasswordGenrator {

	/**
	 * These static flags hold the result of the latest generate, validate or reset call for every
	 * instance; getPassword also overwrites the first two on each read.
	 */
	public static boolean isGenerated = false;
	public static boolean isValid = false;
	public static boolean isReset = false;
	protected String prefkey;
	protected String prefAlgType;
	private Context mContext;
	private File mDatabaseFile;
	private SQLiteDatabase mSQLiteDatabase;
	private Cursor mCursor;
	/**
	 * Static passphrase used by every open of escuscs.db; generateHashKey must set it before
	 * getPassword, createPasswordTable or resetPassword run.
	 */
	private static String mHashKey;
	/**
	 * Folder and file name of the timestamp file, set in createFolders just before
	 * createPasswordTable stores them as columns 2 and 3.
	 */
	private static String[] names;
	private String sContent;
	private int folderCount;
	/**
	 * Loop index in generatePassword whose folder receives the timestamp file; always within [22,
	 * folderCount).
	 */
	private int identifiedFolderPosition;
	private final String lexicon = "ABCDEFGHIJKLMNOPQRSTUVWXYZ12345674890";
	private final Set<String> identifiers = new HashSet<String>();
	private final Random rand = new Random();
	private final SecureRandom secureRandom = new SecureRandom();

	/**
	 * This is the constructor used for the Password generator
	 * 
	 * @param context
	 */
	public TruBoxPasswordGenrator(Context context) {
		this.mContext = context;
		prefAlgType = "AES";
		prefkey = "YOUR_ENCRYPTION_KEY";
	}

	/**
	 * Derives the database key from the pin, the device id and the user name.
	 * 
	 * @param pin
	 */

	private void generateHashKey(String pin) {
		// The pin, device id and lower-cased user name are each shifted and hashed with a
		// different digest. The three hex results are joined, left-shifted and hashed with MD5,
		// giving a 32-character hex passphrase. The same pin, device and user name always yield
		// the same key.
		String userName = new SharedPreferences(mContext).getString(
				"trumobi_username", "");
		userName = userName.toLowerCase();
		String shiftedPinHashValue = generateHashValue(
				performLeftShift(pin.trim()), "SHA-256");
		String shiftedDeviceIDHashValue = generateHashValue(
				performRightShift(getDeviceID()), "SHA-1");
		String shiftedUserId = generateHashValue(performRightShift(userName),
				"SHA-384");
		mHashKey = generateHashValue(performLeftShift(shiftedPinHashValue
				+ shiftedDeviceIDHashValue + shiftedUserId), "MD5");

	}

	protected String getDeviceID() {
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * This method is used to shift the left side bits
	 * 
	 * @param value
	 * @return left shift value
	 */

	protected String performLeftShift(String value) {
		// Parses the decimal digit string from getASCIIValue as hex and multiplies by 4. For
		// example "AB" gives "6566", which is 0x6566 = 25958, and the result is "103832". An empty
		// value makes the BigInteger constructor throw NumberFormatException.
		BigInteger bi = new BigInteger(getASCIIValue(value), 16);
		bi = bi.shiftLeft(2);
		return String.valueOf(bi);

	}

	private String performRightShift(String value) {
		// Same parse as performLeftShift but divides by 4, dropping the low two bits; "6566" gives
		// 25958 >> 2 = 6489.
		BigInteger bi = new BigInteger(getASCIIValue(value), 16);
		bi = bi.shiftRight(2);
		return String.valueOf(bi);

	}

	/**
	 * Concatenates each byte's decimal value, so "AB" becomes "6566"; the result contains only
	 * digits 0-9, which the shift methods then read as hex.
	 */
	private String getASCIIValue(String value) {
		byte[] asciiValue = null;
		StringBuffer sb = null;
		try {
			asciiValue = value.getBytes("US-ASCII");
			sb = new StringBuffer();
			for (int i = 0; i < asciiValue.length; i++) {
				sb.append(asciiValue[i]);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * This method is used to hash the value with the given algorithm
	 * 
	 * @param value
	 * @param algorithmType
	 * @return hash as a hex string
	 */
	protected String generateHashValue(String value, String algorithmType) {

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance(algorithmType);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// getBytes() here uses the platform default charset.
		messageDigest.update(value.getBytes());
		byte[] byteData = messageDigest.digest();

		// convert the byte to hex format method 1
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Pads single-digit bytes so every byte is two hex characters; 0x0a gives "a", which
			// becomes "0a".
			String hex = Integer.toHexString(0xff & byteData[i]);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}

	/**
	 * This method is used to generate the password keys and store them.
	 * 
	 * @param pin
	 * @return true if password generated successfully
	 */
	protected boolean generatePassword(String pin) {
		String userName = new SharedPreferences(mContext).getString(
				"trumobi_username", "");
		// Each key joins a hash of the shifted device id with a hash of a fresh 256-bit random
		// number plus the user name. This makes the keys different on every call, so they can only
		// be recovered from the database afterwards.
		String keyArray[] = new String[10];
		generateHashKey(pin);

		// each key mixes a hash of the shifted device id with a hash of a
		// secure random number and the user name

		String shiftedHashValue = generateHashValue(
				performRightShift(getDeviceID()), "SHA-1");
		// Only this first key uses the lower-cased user name; the other nine use it as stored.
		String hashUserName = generateHashValue(
				new BigInteger(256, secureRandom).toString() + userName.toLowerCase(),
				"SHA-256");

		keyArray[0] = generateHashValue(performRightShift(shiftedHashValue
				+ hashUserName), "SHA-256");

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-1");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-384");
		keyArray[1] = generateHashValue(performRightShift(shiftedHashValue
				+ hashUserName), "SHA-1");

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-512");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-256");
		// From here on the keys are not hashed again; each is the decimal string from
		// performLeftShift, not a hex digest.
		keyArray[2] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-256");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-1");
		keyArray[3] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-384");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-1");
		keyArray[4] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-384");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "MD5");
		keyArray[5] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-1");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "MD5");
		keyArray[6] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-512");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-512");
		keyArray[7] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-1");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-1");
		keyArray[8] = performLeftShift(shiftedHashValue + hashUserName);

		shiftedHashValue = generateHashValue(performRightShift(getDeviceID()),
				"SHA-384");
		hashUserName = generateHashValue(new BigInteger(256, secureRandom).toString()
				+ userName, "SHA-384");
		keyArray[9] = performLeftShift(shiftedHashValue + hashUserName);

		// getFolderCount returns at least 30, so the range [22, folderCount) used below is never
		// empty.
		folderCount = getFolderCount();
		identifiedFolderPosition = getRandomRange(22, folderCount);
		for (int i = 1; i <= folderCount; i++) {

			// Filler content for decoy files; for i = 3 it reads random20 + "3/33/31:37" +
			// random18 + "35/311" + random4.
			sContent = randomIdentifier(20) + i + "/" + i + i + "/" + i
					+ String.valueOf(1) + ":" + i + String.valueOf(7)
					+ randomIdentifier(18) + i + String.valueOf(5) + "/" + i
					+ String.valueOf(11) + randomIdentifier(4);
			createFolders(randomIdentifier(2), sContent, i, keyArray);

		}
		// The flag is set by createPasswordTable, which runs inside createFolders only for the
		// chosen folder.
		return isGenerated;

	}

	/**
	 * This method is used to validate the pin against the stored keys
	 * 
	 * @param pin
	 * @return true if the pin opens the key database
	 */
	protected boolean validatePassword(String pin) throws TruboxException {
		// The pin-derived key must be set before getPassword(0) opens the database; that read sets
		// isValid to true only if the table can be read with this key.
		generateHashKey(pin);
		getPassword(0);

		// Columns 2 and 3 hold the stored folder and file names; with a wrong key both are null
		// and the timestamp check is skipped.
		if (getPassword(2) != null || getPassword(3) != null) {
			File f = mContext.getDatabasePath("sss.db");
			f.mkdirs();

			// The stored file holds the timestamp sss.db had when it was written; any difference
			// from its current timestamp throws.
			boolean equal = readFile().trim().equalsIgnoreCase(getGMTTime(f));
			if (!equal) {
				throw new TruboxException("Some hacking is happening");
			}
		}
		return isValid;
	}

	protected boolean resetPassword(String oldPin, String newPin) {
		generateHashKey(oldPin);
		mDatabaseFile = mContext.getDatabasePath("escuscs.db");
		mDatabaseFile.mkdirs();
		try {
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(mDatabaseFile,
					mHashKey, null);
			generateHashKey(newPin);
			mSQLiteDatabase.rawExecSQL(String.format("PRAGMA rekey = '%s'",
					mHashKey));
			isReset = true;
		} catch (Exception e) {
			isReset = false;
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
				mSQLiteDatabase.close();
			}
		}
		return isReset;

	}

	private void createPasswordTable(String[] keyArray, FileWriter writer) {
		try {
			mDatabaseFile = mContext.getDatabasePath("escuscs.db");
			mDatabaseFile.mkdirs();
			// Deleting first ensures the table is created fresh under the current mHashKey instead
			// of opening an existing file.
			mDatabaseFile.delete();
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
					mDatabaseFile, mHashKey, null);
			mSQLiteDatabase
					.execSQL("create table encrptkey(key,key1,name1,name2,key2,key3,key4,key5,key6,key7,key8,key9)");
			// Column order puts the folder and file names at indexes 2 and 3, which getPassword(2)
			// and getPassword(3) rely on.
			mSQLiteDatabase
					.execSQL(
							"insert into encrptkey(key,key1,name1,name2,key2,key3,key4,key5,key6,key7,key8,key9) values(?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { keyArray[0], keyArray[1], names[0],
									names[1], keyArray[2], keyArray[3],
									keyArray[4], keyArray[5], keyArray[6],
									keyArray[7], keyArray[8], keyArray[9] });
			isGenerated = true;
		} catch (Exception e) {
			isGenerated = false;
		} finally {
			if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
				mSQLiteDatabase.close();
				// The timestamp file is written only when the database was opened.
				writeData(writer);
			}
		}
		// This read-back sets isGenerated from whether the new table can be read with mHashKey.
		getPassword(0);
	}

	void writeData(FileWriter writer) {
		File f = null;
		SQLiteDatabase sqlLiteDatabase = null;
		// Rebuilds sss.db with a fixed passphrase and one random 25-character row, then appends
		// that file's formatted timestamp to the writer.
		String dbContent = randomIdentifier(25);
		try {
			f = mContext.getDatabasePath("sss.db");
			f.mkdirs();
			f.delete();
			sqlLiteDatabase = SQLiteDatabase.openOrCreateDatabase(f, "sss",
					null);
			sqlLiteDatabase.execSQL("create table encrptkey(data)");
			sqlLiteDatabase.execSQL("insert into encrptkey(data) values(?)",
					new Object[] { dbContent });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlLiteDatabase != null && sqlLiteDatabase.isOpen()) {
				sqlLiteDatabase.close();
			}
			try {
				writer.append(getGMTTime(f));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getGMTTime(File file) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("EE MMM dd HH:mm:ss yyyy",
				Locale.ENGLISH);
		try {
			// JniCall.getTime must return text in this pattern; a ParseException leaves date null.
			date = sdf.parse(JniCall.getTime(file.getAbsolutePath()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat gmtFormat = new SimpleDateFormat(
				"MMM d, yyyy HH:mm:ss");
		System.out.println("GMT time----------" + gmtFormat.format(date));
		return gmtFormat.format(date);
	}

	protected String getPassword(int index) {
		String encryptionKey = null;
		try {
			mDatabaseFile = mContext.getDatabasePath("escuscs.db");
			mDatabaseFile.mkdirs();
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
					mDatabaseFile, mHashKey, null);
			mCursor = mSQLiteDatabase.rawQuery("select * from encrptkey", null);
			// The table holds one row, so the loop returns that row's column at index.
			if (mCursor.moveToFirst()) {
				do {
					encryptionKey = mCursor.getString(index);
					isValid = true;
					isGenerated = true;
				} while (mCursor.moveToNext());
			}
		} catch (Exception e) {
			// A wrong key, a missing table or a bad index all end here, returning null and
			// clearing both flags.
			isValid = false;
			isGenerated = false;
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
				mSQLiteDatabase.close();
			}
		}
		return encryptionKey;
	}

	private int getRandomNumber(String userName) {
		int userNameLength = userName.length();
		// Returns a value in [0, length), or 0 for an empty user name.
		return (int) (userNameLength * Math.random());
	}

	private int getRandomRange(int start, int end) {
		Random r = new Random();
		// Returns a value in [start, end); end must exceed start, or nextInt throws
		// IllegalArgumentException.
		return r.nextInt(end - start) + start;
	}

	private int getFolderCount() {

		int min = 30;
		int max = 50;

		Random random = new Random();
		// Gives 30 to 50, then adds up to the user name length minus one; for "alice" the total is
		// 30 to 54.
		long range = (long) max - min + 1;

		long fraction = (long) (range * random.nextDouble());
		int randomNumber = (int) (fraction + min);
		return randomNumber
				+ getRandomNumber(new SharedPreferences(mContext).getString(
						"trumobi_username", "").toLowerCase());
	}

	private String randomIdentifier(int length) {
		StringBuilder builder = new StringBuilder();
		// Keeps drawing until the result is non-empty and not in identifiers; length must be
		// positive, or this loop never ends.
		while (builder.toString().length() == 0) {
			for (int i = 0; i < length; i++) {
				builder.append(lexicon.charAt(rand.nextInt(lexicon.length())));
			}
			if (identifiers.contains(builder.toString())) {
				builder = new StringBuilder();
			}
		}
		return builder.toString();
	}

	private void createFolders(String sFolderName, String sContent,
			int iterationCount, String[] keyArray) {

		ContextWrapper c = new ContextWrapper(mContext);
		File innerFolder = new File(c.getFilesDir().getPath()
				+ "/folders/" + sFolderName);
		innerFolder.mkdirs();
		String extStorageDirectory = innerFolder.toString();
		File innerFile;
		// fileCount is 1 to 6 and the loop runs inclusive, so each folder gets 2 to 7 files.
		int fileCount = getRandomRange(1, 7);
		try {
			for (int j = 0; j <= fileCount; j++) {
				String sFileName = randomIdentifier(4) + ".trumobi";
				innerFile = new File(extStorageDirectory, sFileName);
				FileWriter fileWriterObject = new FileWriter(innerFile);
				/* the first file of the chosen folder gets the key table's timestamp, all others filler */
				if (identifiedFolderPosition == iterationCount && j == 0) {
					names = new String[2];
					names[0] = sFolderName;
					names[1] = sFileName;
					createPasswordTable(keyArray, fileWriterObject);
				}

				else {
					fileWriterObject.append(sContent);
				}
				fileWriterObject.flush();
				fileWriterObject.close();
			}
		} catch (Exception e) {
		}

	}

	private String readFile() {
		StringBuilder sb = new StringBuilder();
		ContextWrapper c = new ContextWrapper(mContext);
		// Opens the database twice to fetch the stored folder and file names; with unreadable
		// names the path does not exist and an empty string is returned.
		File file = new File(c.getFilesDir().getPath() + "/folders"
				+ "/" + getPassword(2) + "/" + getPassword(3));
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int content;
			while ((content = fis.read()) != -1) {

				sb.append((char) content);

			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();

	}
}
