/*
 * Downloads an update file on a background thread, resuming from a partial temp file with an HTTP
 * Range request, then moves it into place and checks its SHA-1 against a hash the server sends in
 * a header. run() calls doInBackground, which calls downloadApk, and hands the result to
 * onPostExecute, which reports success, message and the update bean's JSON to the observer. Paths
 * are built by concatenating AppUpdateCheck.app_filepath with the bean's file name, and that
 * directory is created if it is missing. HashInputStream wraps a stream and feeds every byte read
 * into one digest or several named digests.
 */
package com.dg.update;

import android.content.Context;

import com.dg.models.FileUpdateResponse;
import com.dg.models.UpdateResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;

public  class DownloadAppBackgroundThread extends  Thread{
	
	Context context;
	String title ="Updating..";
	UpdateResponse downloadAppBean; 
	boolean isRunning;
	IUpdateObserver updateObserver;
	
	private static final String TEMP_FILE_IDENTIFIER = "_temp";
	
	public DownloadAppBackgroundThread(Context c,UpdateResponse downloadAppBean,IUpdateObserver observer)
	{
		this.context=c;
		this.downloadAppBean=downloadAppBean;
		this.updateObserver=observer;
	
	}

   @Override
public void run() {
	super.run();
	   // The download and the callback both run synchronously on this thread, so the observer is
	   // called from the background thread, not from the caller's.
	   onPostExecute(doInBackground());
}

	public boolean isRunning() {
		return this.isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	protected FileUpdateResponse doInBackground(String... params) {
		return downloadApk();
	}
	protected void onPostExecute(FileUpdateResponse result) {
		// The observer is notified only when a context was supplied; with a null context the
		// result is dropped.
		if(this.context!=null){
			this.updateObserver.onUpdateFinish(result.isSuccess(), result.getMessage(), downloadAppBean.toJson());
		}
	
	}
	
	public FileUpdateResponse downloadApk() {
		// Starts as a failure, so a null link or any response code other than 200 or 206 returns
		// "Failed to update" unchanged.
		FileUpdateResponse result=new FileUpdateResponse(false,"Failed to update");
		int filelen = 0;
		String urlString=downloadAppBean.getUpdateLink();
		String filePath=createDestinationDirectory();
		File file = new File(filePath + downloadAppBean.getFileName());
		File tempFile = new File(filePath + downloadAppBean.getFileName() + TEMP_FILE_IDENTIFIER);
		if (tempFile.exists()) {
			// The saved temp length becomes the resume offset: 1500 bytes already on disk sends
			// "Range: bytes=1500-", and with no temp file the offset is 0, which asks for the
			// whole file.
			filelen = (int) tempFile.length();
		}
		if (urlString != null) {
			HttpURLConnection urlConn = null;
			FileOutputStream out = null;
			InputStream inStream = null;
			try {
				URL url = new URL(urlString);
				
				// This is a process-wide system property, so keep-alive is turned off for later
				// connections too, not just this one.
				System.setProperty("http.keepAlive", "false");
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestMethod("GET");
				urlConn.setDoInput(true);
				urlConn.setDoOutput(false);
				urlConn.setConnectTimeout(20000);
				urlConn.setReadTimeout(60000);
				urlConn.setRequestProperty("Range", "bytes=" + filelen + "-");
				urlConn.connect();

				int respcode = urlConn.getResponseCode();

				if (HttpURLConnection.HTTP_OK == respcode
						|| HttpURLConnection.HTTP_PARTIAL == respcode) {
					// When the server sends no "file_hashcode" header, the download is accepted
					// without any hash check.
					String file_hashcode = urlConn
							.getHeaderField("file_hashcode");
					inStream = urlConn.getInputStream();
					// Append only when the server honoured the Range request; a full response replaces the partial file
					out = new FileOutputStream(tempFile, HttpURLConnection.HTTP_PARTIAL == respcode);
					byte[] buf = new byte[4096];
					int temp = -1;
					while ((temp = inStream.read(buf)) != -1) {
						out.write(buf, 0, temp);
					}
					
					// Closing here makes sure the temp file is complete before the rename; the
					// finally block closes them again, which the helpers tolerate.
					closeInputStream(inStream);
					closeFileOutputStream(out);
				

					if (file.exists()) {
						file.delete();
					}	
					tempFile.renameTo(file);
					
					HashInputStream hashInputStream = null;
					try {
						FileInputStream fileInputStream = new FileInputStream(file);
						// Re-reads the whole renamed file, so the hash covers the bytes saved by
						// earlier partial runs as well as this one.
						hashInputStream = new HashInputStream(fileInputStream, "SHA-1");
						hashInputStream.process();
					} finally {
						closeInputStream(hashInputStream);
					}
					
					String hashcode = "";
					if (hashInputStream != null) {
						byte[] hash = hashInputStream.digest();
						hashcode = byteToHex(hash);
					} 
					
					if (file_hashcode != null) {

						 // byteToHex produces uppercase digits, so the case-insensitive compare
						 // lets a lowercase header value match.
						 if (hashcode.equalsIgnoreCase(file_hashcode)) {
							 result.setSuccess(true);
							 result.setMessage("Update downloaded successfully");
						 } else {
							 // The temp file was already renamed away, so after a mismatch the
							 // next attempt starts again from offset 0.
							 file.delete();
							 result.setSuccess(false);
							 result.setMessage("Some problem has occured,Please try again after some time");
						 }
					} else {
						result.setSuccess(true);
						result.setMessage("Update downloaded successfully");
					}
				}

			} catch (SocketException e) {
				result.setMessage("Problem connecting to server,Please try again after some time");
				e.printStackTrace();
			} catch (SSLException e) {
				result.setMessage("Problem connecting to server,Please try again after some time");
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				result.setMessage("Problem connecting to server,Please try again after some time");
				e.printStackTrace();
			} catch (Exception e) {
				result.setSuccess(false);
				result.setMessage("Some problem has occured,Please try again after some time");
				e.printStackTrace();
			} finally {
				closeInputStream(inStream);
				closeFileOutputStream(out);
				if (urlConn != null) {
					try {
						urlConn.disconnect();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * The single-name constructor fills mHash, and the array constructor fills mHashMap keyed by
	 * algorithm name; reads update mHash when it is set, otherwise every digest in the map.
	 */
	class HashInputStream extends InputStream {

		private BufferedInputStream mInput;
		private MessageDigest mHash = null;
		private HashMap<String, MessageDigest> mHashMap = new HashMap<String, MessageDigest>();

		public HashInputStream(InputStream inStream, String digest)
				throws NoSuchAlgorithmException {

			mInput = new BufferedInputStream(inStream);
			mHash = MessageDigest.getInstance(digest);
			mHash.reset();
		}

		public HashInputStream(InputStream inStream, String[] digest)
				throws NoSuchAlgorithmException {
			mInput = new BufferedInputStream(inStream);
			for (String item : digest) {
				MessageDigest md = MessageDigest.getInstance(item);
				md.reset();
				mHashMap.put(item, md);
			}
		}

		/**
		 * Drains the input in 8192-byte chunks so the digests see every byte, then closes the
		 * wrapped stream; digest() must be called after this.
		 */
		public void process() throws IOException {
			if (mInput != null) {
				byte[] buf = new byte[8192];
				try {
					while ((read(buf)) != -1) {
						;
					}
					mInput.close();
				} finally {
					try {
						if (mInput != null) {
							mInput.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		}

		public void close() throws IOException {
			mInput.close();
			super.close();
		}

		/**
		 * Finishing a MessageDigest also resets it, so a second call returns the hash of no data;
		 * returns null for an instance built with the array constructor.
		 */
		public byte[] digest() {
			byte[] ret = null;
			if (mHash != null) {
				ret = mHash.digest();
			}
			return ret;
		}

		public byte[] digest(String digest) {
			byte[] ret = null;
			// Returns null for any algorithm name not given to the constructor.
			MessageDigest md = mHashMap.get(digest);
			if (md != null) {
				ret = md.digest();
			}
			return ret;
		}

		@Override
		public int read() throws IOException {
			int ret = mInput.read();
			if (ret != -1) {
				if (mHash != null) {
					mHash.update((byte) ret);
				} else if (mHashMap != null && mHashMap.size() > 0) {
					Iterator<String> keySet = mHashMap.keySet().iterator();
					while (keySet.hasNext()) {
						String item = keySet.next();
						mHashMap.get(item).update((byte) ret);
					}
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buf) throws IOException {
			int ret = mInput.read(buf);
			// Only positive counts reach the digests; -1 at end of stream and 0 leave them
			// unchanged.
			if (ret > 0) {
				if (mHash != null) {
					mHash.update(buf, 0, ret);
				} else if (mHashMap != null && mHashMap.size() > 0) {
					Iterator<String> keySet = mHashMap.keySet().iterator();
					while (keySet.hasNext()) {
						String item = keySet.next();
						mHashMap.get(item).update(buf, 0, ret);
					}
				}
			}
			return ret;
		}

		public int read(byte[] buf, int off, int len) throws IOException {

			int ret = mInput.read(buf, off, len);
			if (ret > 0) {
				if (mHash != null) {
					// Hashes from off, so only the bytes just filled are counted, not stale bytes
					// elsewhere in buf.
					mHash.update(buf, off, ret);
				} else if (mHashMap != null && mHashMap.size() > 0) {
					Iterator<String> keySet = mHashMap.keySet().iterator();
					while (keySet.hasNext()) {
						String item = keySet.next();
						mHashMap.get(item).update(buf, off, ret);
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Flushes, then closes, swallowing IOExceptions so that cleanup never throws; a null stream is
	 * ignored.
	 */
	public static void closeFileOutputStream(FileOutputStream out) {
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {

			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {

			}
		}
	}

	public static void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 10 gives "0A" and -1 (0xFF)
	 * gives "FF"; a null array gives null.
	 */
	public static String byteToHex(byte[] byt) {
		if (byt == null)
			return null;
		StringBuilder hex = new StringBuilder(byt.length * 2);
		for (byte b : byt) {
			final String HEXES = "0123456789ABCDEF";
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public String createDestinationDirectory() {
		String filePath = AppUpdateCheck.app_filepath;
		File file = new File(filePath);
		if (!file.exists()) {
			// mkdirs also creates any missing parent directories.
			file.mkdirs();
		}
		return filePath;
	}
}
