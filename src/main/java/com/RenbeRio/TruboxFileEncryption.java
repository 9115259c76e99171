/*
 * Encrypts files into a container under the app's files directory and decrypts them again in
 * chunks, from that container, from an external path, or from read-only assets and raw resources.
 * The constructor fixes the storage mode and resolves the path. encryptFile turns a plaintext file
 * into a sibling file with Constants.EXTENSION, and the write methods append or replace encrypted
 * data from memory. Each chunk is encrypted on its own and stored back to back, so readFileData
 * finds chunk boundaries from the chunk, extra chunk and size stored per file name in
 * TruBoxEncryptionPreference. Callers call read repeatedly until it returns null; fis and
 * readLength keep the position between calls, and close releases the stream.
 */
package com.RenbeRio;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class TruboxFileEncryption {

	private STORAGEMODE mode;
	private String filename;
	private TruBoxEncryption mEncryption = null;
	private String filePath;
	private String foldername = Constants.CONTAINER;
	/**
	 * Absolute path of the container directory, not of a file; makeSecuredContainer sets it, and
	 * it is used for INTERNAL paths and for the free-space check.
	 */
	private String internalFileName;

	private Context mContext;

	/**
	 * Default chunk of 2 MiB used by encryptFile; a file smaller than this is encrypted as a
	 * single chunk.
	 */
	private int CHUNK_SIZE = 2097152;
	private TruBoxEncryptionPreference mEncryptionPreference;

	/**
	 * Source stream shared by successive read calls; it stays open between them until close is
	 * called or the data runs out.
	 */
	private InputStream fis;

	/**
	 * Bytes consumed so far by readFileData; zero marks the first read, which always takes a
	 * full-size chunk.
	 */
	int readLength;
	private AssetManager am;

	/**
	 * Optional {chunk, extraChunk} pair, as returned by encryptFile, used to register a file whose
	 * sizes are not stored yet.
	 */
	int[] args;

	public static enum STORAGEMODE {
		EXTERNAL, INTERNAL, ASSET, RAW
	};

	/**
	 * Set only when read first opens an asset or raw resource, so getFileSize returns 0 for those
	 * modes before that.
	 */
	private int rawfileSize;
	private int assetFileSize;
    /**
     * @param context
     * @param filename
     * @param storagemode
     */
	public TruboxFileEncryption(Context context, String filename, STORAGEMODE storagemode) {
		init(context, filename, storagemode);
	}
    
    /**
     * @param context
     * @param filename
     * @param storagemode
     * @param args
     */
	public TruboxFileEncryption(Context context, String filename, STORAGEMODE storagemode, int[] args) {

		this.args = args;
		init(context, filename, storagemode);

	}

	/**
	 * Failures here are only printed, so the constructor never throws, and a failed lookup leaves
	 * later fields unset.
	 */
	private void init(Context context, String file, STORAGEMODE storagemode) {
		try {
			mContext = context;
			mEncryption = TruBoxEncryption.getInstance(mContext);
			am = context.getAssets();
			this.filename = file;
			this.mode = storagemode;

			mEncryptionPreference = TruBoxEncryptionPreference.getInstance(mContext);

			// Must run before the switch, because INTERNAL paths are built from the
			// internalFileName it sets.
			makeSecuredContainer(mContext);

			// INTERNAL names are placed in the container, so "a.mp4" becomes the container path
			// plus "/a.mp4"; every other mode keeps the name unchanged.
			switch (storagemode) {
			case EXTERNAL:
				filePath = file;
				break;

			case INTERNAL:
				filePath = internalFileName + "/" + file;
				break;

			case ASSET:
				filePath = file;
				break;

			case RAW:
				filePath = file;
				break;

			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		readLength = 0;

	}
	/**
	 * This Methods creates the Container for storing the Encrypted Files.
	 * 
	 * @param ctx
	 *            : Context where the method has been called.
	 */
	private void makeSecuredContainer(Context ctx) {
		File filesDir = ctx.getFilesDir();
		// java.io.File joins the leading slash as a child path, so this is a folder inside
		// filesDir; mkdir creates only this one level.
		File internalFilesDir = new File(filesDir, "/" + foldername);

		if (!internalFilesDir.exists()) {
			internalFilesDir.mkdir();
		}

		internalFileName = internalFilesDir.getAbsolutePath();

	}
	 /**
     * @return data
     * @throws TruboxException
     */
	public byte[] read() throws TruboxException {

		byte[] data = null;
		// Assets and raw resources are decrypted whole in one call; other modes decrypt one stored
		// chunk per call.
		if ((mode == STORAGEMODE.ASSET) || (mode == STORAGEMODE.RAW)) 
			data = readAssetRawFile();

		else
			data = readFileData();

		return data;

	}
	
	/**
     * @throws TruboxException
     */
	public void close() throws TruboxException {
		try {
			// Clearing fis makes a later read open a new stream.
			if (fis != null) {
				fis.close();
				fis = null;
			}

		} catch (IOException e) {
			throw new TruboxException(e.toString());
		}
	}

	/**
     * write the encrypted data to a file
     * @param data
     * @throws TruboxException
     */
	public void write(byte[] data) throws TruboxException {

		long chunksize = 0;

		long totaldataLength = data.length;
		byte[] byteChunk = null;
		int read = 0;
		int readLength = 0;
		byte[] encryptedbytes = null;

		FileOutputStream fos = null;

		try {
			// The target volume needs the data length plus a 10 MiB margin free, as checked in
			// checkAvailableSpace.
			boolean diskspace = checkAvailableSpace(data.length);

			if (!diskspace)
				throw new TruboxException("No free memory");

			if ((mode == STORAGEMODE.ASSET) || (mode == STORAGEMODE.RAW))
				throw new TruboxException("No free memory");

			File file = new File(filePath + Constants.EXTENSION);

			// The first write for a name fixes its chunk size to this data's length; later writes
			// reuse the stored size and cut their buffers into pieces of that length.
			if (!mEncryptionPreference.isKeyAvailable(filename)) {
				mEncryptionPreference.setChunk(data.length, filename);
			}

			fos = new FileOutputStream(file, true);

			chunksize = mEncryptionPreference.getChunk(filename);

			// This local readLength hides the field and is the exclusive end index of the current
			// slice, not a byte count. With a stored chunk of 4 and 8 bytes of data, the slices
			// are [0,4) and then [4,8); read reaches 8 and the loop stops.
			readLength = (int) chunksize;

			// A stored chunk of 0, as left by a first write of an empty array, skips the loop, so
			// nothing is written.
			while (totaldataLength > 0 && readLength != 0) {

				byteChunk = Arrays.copyOfRange(data, read, readLength);

				encryptedbytes = mEncryption.encrypt(byteChunk);

				fos.write(encryptedbytes);

				read += byteChunk.length;
				totaldataLength -= byteChunk.length;
				readLength += byteChunk.length;
				Log.e("if readLength ", "-----" + readLength + "read" + read + "filesize" + totaldataLength);

			}

			fos.flush();
			fos.close();
			// The stored size grows by the plaintext bytes sliced, so getFileSize reports the
			// unencrypted length across appends.
			mEncryptionPreference.setSize((mEncryptionPreference.getSize(filename) + read), filename);
			Log.e("encrypt completed", "completed");
		} catch (IOException e) {
			throw new TruboxException(e.toString());
		} catch (TruboxException e) {
			throw new TruboxException(e.toString());
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

	}
    
    /**
     * write the encrypted data to a file
     * @param data
     * @param overwrite
     * @throws TruboxException
     */
	public void write(byte[] data, boolean overwrite) throws TruboxException {

		int chunksize = 0;

		long totaldataLength = data.length;
		byte[] byteChunk = null;
		int read = 0;
		int readLength = 0;
		byte[] encryptedbytes = null;
		FileOutputStream fos = null;

		// deleteFile also removes the stored key, so the chunk size is set again from this data
		// below; for ASSET or RAW it throws before any other check.
		if (overwrite)
			deleteFile();
		try {
			boolean diskspace = checkAvailableSpace(data.length);

			if (!diskspace)
				throw new TruboxException("No free memory");

			if ((mode == STORAGEMODE.ASSET) || (mode == STORAGEMODE.RAW))
				throw new TruboxException("No free memory");

			File file = new File(filePath + Constants.EXTENSION);

			if (!mEncryptionPreference.isKeyAvailable(filename)) {
				mEncryptionPreference.setChunk(data.length, filename);
			}

			// Appends as write(data) does, unless overwrite asked for a replacement above.
			fos = new FileOutputStream(file, !overwrite);

			chunksize = mEncryptionPreference.getChunk(filename);

			readLength = chunksize;

			while (totaldataLength > 0 && readLength != 0) {

				byteChunk = Arrays.copyOfRange(data, read, readLength);

				encryptedbytes = mEncryption.encrypt(byteChunk);

				fos.write(encryptedbytes);

				read += byteChunk.length;
				totaldataLength -= byteChunk.length;
				readLength += byteChunk.length;
				Log.e("if readLength ", "-----" + readLength + "read" + read + "filesize" + totaldataLength);

			}

			fos.flush();
			fos.close();
			mEncryptionPreference.setSize((mEncryptionPreference.getSize(filename) + read), filename);
			Log.e("encrypt completed", "completed");
		} catch (IOException e) {
			throw new TruboxException(e.toString());
		} catch (TruboxException e) {
			throw new TruboxException(e.toString());
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Encrypts the plaintext at filePath into filePath plus Constants.EXTENSION, deletes the
	 * plaintext, and returns {chunk, extraChunk} for later use as constructor args. A 5242880-byte
	 * file is read as 2097152, 2097152 and a final 1048576 bytes, giving {2097152, 1048576}. A
	 * 1048576-byte file is one chunk with extraChunk 0.
	 */
	public int[] encryptFile() throws TruboxException {
		int fileSize;
		int chunk = CHUNK_SIZE;
		int[] chunkSizes = new int[2];
		int read = 0;
		int extraChunk = 0;

		if ((mode == STORAGEMODE.ASSET) || (mode == STORAGEMODE.RAW))
			throw new TruboxException("unknown exception");

		File oldFile = new File(filePath);
		Log.d("Encryption", filePath);

		File newFile = new File(filePath + Constants.EXTENSION);

		fileSize = (int) oldFile.length();
		if (fileSize < chunk)
			chunk = fileSize;
		
		Log.e("", "Filename " + filename);
		// The chunk is stored before the source is checked and replaces any earlier value for this
		// name.
		mEncryptionPreference.setChunk(chunk, filename);
		Log.d("chunk size is ", "" + chunk + "   " + mEncryptionPreference.getChunk(filename));

		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!oldFile.exists())
				throw new TruboxException("File to be encrypted does not exist");

			else {

				byte[] byteChunk = null;

				byte[] encryptedbytes = null;

				boolean diskSpace = checkAvailableSpace(oldFile.length());
				if (!diskSpace)
					throw new TruboxException("No free memory");
				// reading input file
				fis = new FileInputStream(oldFile);
				fos = new FileOutputStream(newFile);

				while (fileSize > 0) {

					if (fileSize >= chunk) {
						byteChunk = new byte[chunk];
						read = fis.read(byteChunk, 0, chunk);
					} else {
						// The final shorter piece is recorded as the extra chunk, so readFileData
						// can size the last buffer.
						extraChunk = fileSize;
						mEncryptionPreference.setExtraChunk(extraChunk, filename);
						byteChunk = new byte[extraChunk];
						read = fis.read(byteChunk, 0, extraChunk);
					}

					fileSize = fileSize - read;

					assert read == byteChunk.length;

					encryptedbytes = mEncryption.encrypt(byteChunk);

					writeFileChunk(encryptedbytes, fos);
				}

				fis.close();
				fis = null;
				fos.close();
				// Stores the plaintext length as the size before the original file is deleted
				// below.
				mEncryptionPreference.setSize((int) oldFile.length(), filename);
				fos = null;
				oldFile.delete();
				chunkSizes[0] = chunk;
				chunkSizes[1] = extraChunk;
			}
		} catch (Exception ex) {
			throw new TruboxException(ex.toString());
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return chunkSizes;
	}
	/**
     * read asset and Raw files.
     * @return byte[]
     * @throws TruboxException
     */
    private byte[] readAssetRawFile() throws TruboxException {
	byte[] byteChunk = null;
	byte[] decryptedData = null;
	
	try {
		// The resource is opened only on the first call, and its available byte count is kept as
		// its size.
		if(fis == null) {
			if (mode == STORAGEMODE.ASSET) {
				
				// Assets are looked up with the extension appended. Raw resources use only the
				// part of the name before its first dot, so "clip.mp4" becomes the resource name
				// "clip".
				fis = am.open(filePath + Constants.EXTENSION);
				 assetFileSize = fis.available();
				
				 }
				
			else if (mode == STORAGEMODE.RAW) {
				
					String[] name = filePath.split("\\.");
					// An unknown name gives id 0, and opening it raises
					// Resources.NotFoundException, which is reported as "No resource found
					// Exception".
					int id = mContext.getResources().getIdentifier(name[0], "raw", mContext.getPackageName());
					fis = mContext.getResources().openRawResource(id);
					 rawfileSize = fis.available();
					
				}
			}
			
			// The buffer covers everything still available, so one call consumes the whole
			// resource, and the next call reads nothing and returns null.
			byteChunk = new byte[fis.available()];
	
			if (fis.read(byteChunk) <= 0) {
				close();
				return null;
			}
			
			decryptedData = mEncryption.decrypt(byteChunk);
		
	} catch (FileNotFoundException e) {
		throw new TruboxException(e.toString());
	} catch (IOException e) {
		throw new TruboxException(e.toString());
	} catch (TruboxException e) {
		throw new TruboxException(e.toString());
	} catch (Resources.NotFoundException e) {
		throw new TruboxException("No resource found Exception");
	} 

	return decryptedData;
}

	 /**
     * read the file contents in chunks.
     * @return byte[]
     * @throws TruboxException
     */

	private byte[] readFileData() throws TruboxException {

		byte[] decryptedData = null;

		
		int chunksize = 0;
		int read = 0;
		byte[] byteChunk = null;
	
		try {

			// A file not yet known in preferences is registered from args. Missing args, a zero
			// chunk or a too-short array all end in the same unencrypted-file error.
			if (!mEncryptionPreference.isKeyAvailable(filename)) {
				try {
					if (args != null && args[0]!=0) {
						mEncryptionPreference.setChunk(args[0], filename);
						mEncryptionPreference.setExtraChunk(args[1], filename);
					}

					else
						throw new TruboxException("Read method called for an unencrypted File");
				} catch (Exception e) {

					throw new TruboxException("Read method called for an unencrypted File");
				}

			}
			chunksize = mEncryptionPreference.getChunk(filename);

			// Turns a plaintext chunk length into the buffer size read per call: round down to a
			// multiple of 16, then add 16. A chunk of 2097152 becomes 2097168, and one of 1000
			// becomes 1008.
			chunksize = (chunksize / 16) * 16 + 16;

			if (fis == null) {
				fis = new FileInputStream(filePath + Constants.EXTENSION);

			}

			// The first call always uses the full chunk buffer. After that, when fewer bytes
			// remain than a full chunk, the extra chunk size is used, so a stored extra chunk of
			// 1048576 reads 1048592 bytes.
			if (readLength == 0) 
				byteChunk = new byte[chunksize];

			else {

				// Returns null here without closing, so the caller's close releases the stream.
				if (fis.available() <= 0)
					return null;

				else if (fis.available() < chunksize) {

					chunksize = mEncryptionPreference.getExtraChunk(filename);
					chunksize = (chunksize / 16) * 16 + 16;
					
					byteChunk = new byte[chunksize];
				} else {
					
					byteChunk = new byte[chunksize];
				}

			}

			read = fis.read(byteChunk, 0, chunksize);

			if (read < 0) {
				close();
				return null;
			}

			// Moving past zero turns off the first-call branch on later calls.
			readLength += read;

			// The whole buffer is decrypted at once, so each read has to line up with one stored
			// encrypted chunk.
			decryptedData = mEncryption.decrypt(byteChunk);

		} catch (FileNotFoundException e) {
			throw new TruboxException(e.toString());
		} catch (IOException e) {
			throw new TruboxException(e.toString());
		} catch (TruboxException e) {
			throw new TruboxException(e.toString());
		} catch (Resources.NotFoundException e) {
			throw new TruboxException("No resource found Exception");
		} 

		return decryptedData;
	}

	
	
	/**
     * write byte array to a file.
     * @param byteChunk
     * @param fos
     * @throws TruboxException
     */
	private static void writeFileChunk(byte[] byteChunk, FileOutputStream fos) throws TruboxException {
		try {
			// Flushing after each chunk pushes every encrypted chunk to the stream before the next
			// one is read.
			fos.write(byteChunk);
			fos.flush();
		} catch (IOException e) {
			throw new TruboxException(e.toString());
		}

	}

	/**
     * deletes the TruboxFile
     * @return true if the file was deleted
     */
	public boolean deleteFile() throws TruboxException {
		// Removes the stored key for this name along with the file; assets and raw resources are
		// read-only, so those modes throw.
		if ((mode != STORAGEMODE.ASSET) && (mode != STORAGEMODE.RAW)) {
			File file = new File(filePath + Constants.EXTENSION);
			mEncryptionPreference.removeKey(filename);
			return file.delete();
		} else

			throw new TruboxException("File cannot be deleted");

	}
	
	/**
     * get the size of the file.
     * @return size
     */
	public int getFileSize() {

		// File-based sizes come from preferences and count plaintext bytes; asset and raw sizes
		// are the encrypted byte counts seen on the first read.
		if (mode == STORAGEMODE.ASSET)
			return assetFileSize;

		else if (mode == STORAGEMODE.RAW)
			return rawfileSize;
		else
			return mEncryptionPreference.getSize(filename);
	}

	private boolean checkAvailableSpace(long length) {
		StatFs stat = null;

		if (mode == STORAGEMODE.EXTERNAL)
			stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

		else
			stat = new StatFs(internalFileName);

		// The cast to long comes before the multiplication, so the product for a large volume does
		// not overflow int.
		long availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		// Requires the length plus 10 MiB to be strictly below free space: with 50 MiB free, 40
		// MiB of data fails, because 50 is not below 50.
		if ((length + 10 * 1024 * 1024) < availableSpace)
			return true;
		else
			return false;

	}

}
