/*
 * Downloads an update file over HTTP on a background thread, resuming from a partial temp file via
 * a Range header, then checks it with SHA-1 and reports the outcome. When executed, onPreExecute
 * may show a blocking spinner, doInBackground runs downloadApk, and onPostExecute dismisses the
 * spinner and passes success, message and the UpdateResponse JSON to IUpdateObserver. downloadApk
 * writes to the file name plus _temp and renames it to the final name once the stream ends. It
 * then hashes the final file through HashInputStream and compares the result with the server's
 * file_hashcode header when one is sent.
 */
package com.dg.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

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

import javax.net.ssl.SSLException;

public class DownloadAppSyncTask extends AsyncTask<String, Void, FileUpdateResponse> {
	private static final String LOG_TAG = "DownloadAppThread";
	private static final String INDENTIFIER = "UpdateComponent...";
	/**
	 * Suffix of the partial file; its length on disk becomes the resume offset for the next
	 * download.
	 */
	private static final String TEMP_FILE_IDENTIFIER = "_temp";
	public static String APP_DEFAULT_FOLDER_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ ".AD"
			+ File.separator + "UpdateApp" + File.separator;
	ProgressDialog progressDailog;
	String title = "Updating..";

	Context context;
	IUpdateObserver updateOberver;
	UpdateResponse downloadAppBean;
	boolean showProgressBar;
	/**
	 * Created once per task in onPreExecute only when showProgressBar is set; onPostExecute
	 * dismisses it under the same flag.
	 */
	private ProgressDialog loadDialog = null;

	public DownloadAppSyncTask(Context context,
			UpdateResponse downloadAppBean, boolean showProgressBar,
			IUpdateObserver updateOberver) {

		this.context = context;
		this.updateOberver = updateOberver;
		this.showProgressBar = showProgressBar;
		this.downloadAppBean = downloadAppBean;

	}

	@Override
	protected void onPreExecute() {
		if (showProgressBar && loadDialog == null) {
			loadDialog = new ProgressDialog(context);
			loadDialog
					.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			loadDialog.setMessage("Please wait while we update your app...");
			loadDialog.setCancelable(false);
			loadDialog.show();
		}
		super.onPreExecute();
	}

	@Override
	protected FileUpdateResponse doInBackground(String... params) {
		// The execute arguments are ignored; every input comes from the UpdateResponse given to
		// the constructor.
		return downloadApk();
	}

	@Override
	protected void onPostExecute(FileUpdateResponse result) {
		// With a null context the observer is never called, so the caller receives no result.
		if (context != null) {
			if (showProgressBar) {
				loadDialog.dismiss();
			}
			updateOberver.onUpdateFinish(result.isSuccess(),
					result.getMessage(), downloadAppBean.toJson());
		}

		super.onPostExecute(result);
	}

	/**
	 * Feeds every byte read into either one digest or a set of digests keyed by algorithm name.
	 * The single-digest constructor leaves the map empty and the array constructor leaves mHash
	 * null, so each read updates only one of them.
	 */
	class HashInputStream extends InputStream {
		private BufferedInputStream mInput = null;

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
		 * Drains the stream so the digest covers the whole input; call digest only afterwards,
		 * since MessageDigest.digest also resets the hash.
		 */
		public void process() throws IOException {

			if (mInput == null)
				return;
			byte[] buf = new byte[8192];
			try {
				while (read(buf) != -1)
					;
				mInput.close();
			} finally {
				try {
					if (mInput != null)
						mInput.close();
				} catch (IOException ignore) {
				}
			}
		}

		@Override
		public void close() throws IOException {
			mInput.close();
			super.close();
		}

		public byte[] digest() {
			byte[] ret = null;
			if (mHash != null) {
				ret = mHash.digest();
			}
			return ret;
		}

		/**
		 * Returns null for a name not passed to the array constructor, and always null after the
		 * single-digest constructor.
		 */
		public byte[] digest(String digest) {
			byte[] ret = null;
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
					for (String item : mHashMap.keySet()) {
						mHashMap.get(item).update((byte) ret);
					}
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buf) throws IOException {
			int ret = mInput.read(buf);
			if (ret > 0) {
				if (mHash != null) {
					mHash.update(buf, 0, ret);
				} else if (mHashMap != null && mHashMap.size() > 0) {
					for (String item : mHashMap.keySet()) {
						mHashMap.get(item).update(buf, 0, ret);
					}
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int ret = mInput.read(buf, off, len);
			if (ret > 0) {
				if (mHash != null) {
					mHash.update(buf, off, ret);
				} else if (mHashMap != null && mHashMap.size() > 0) {
					for (String item : mHashMap.keySet()) {
						mHashMap.get(item).update(buf, off, ret);
					}
				}
			}
			return ret;
		}
	};

	public FileUpdateResponse downloadApk() {
		final FileUpdateResponse result = new FileUpdateResponse(false,
				"Failed to update");
		// Resume offset in bytes; stays 0 when no temp file exists.
		int filelen = 0;
		final String downloadUrl = downloadAppBean.getUpdateLink();

		final String destinationDir = createDestinationDirectory();

		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection urlConnection = null;
		// The directory string is joined to the file name with no separator, so it must end with
		// one.
		final File destinationFile = new File(destinationDir
				+ downloadAppBean.getFileName());
		final File tempFile = new File(destinationDir
				+ downloadAppBean.getFileName() + TEMP_FILE_IDENTIFIER);
		// Resume a previously interrupted download from the temp file's length
		if (tempFile != null && tempFile.exists()) {
			filelen = (int) tempFile.length();
		}

		if (downloadUrl != null) {
			try {

				final URL url = new URL(downloadUrl);
				System.setProperty("http.keepAlive", "false");

				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);
				// Connecting waits up to 20 s and each read up to 60 s; expiry raises
				// SocketTimeoutException, handled below.
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(60000);

				// Example: a 1500-byte temp file sends bytes=1500-, and a 206 reply then appends
				// the remaining bytes; with no temp file this is bytes=0-.
				urlConnection.setRequestProperty("Range", "bytes=" + filelen
						+ "-");

				urlConnection.connect();

				int respcode = urlConnection.getResponseCode();
				// Any other status skips the body and returns the initial failure result, keeping
				// the temp file for a later resume.
				if (HttpURLConnection.HTTP_OK == respcode
						|| HttpURLConnection.HTTP_PARTIAL == respcode) {

					// An absent header gives null, which later switches hash verification off.
					String file_hashcode = urlConnection
							.getHeaderField("file_hashcode");

					input = urlConnection.getInputStream();

					// Append only when the server honoured the Range request; a full response replaces the partial file
					output = new FileOutputStream(tempFile, HttpURLConnection.HTTP_PARTIAL == respcode);

					byte data[] = new byte[4096];
					int temp;
					while ((temp = input.read(data)) != -1) {
						output.write(data,0, temp);

					}

					closeInputStream(input);
					closeFileOutputStream(output);

					if (destinationFile.exists()) {
						destinationFile.delete();
					}
					// The rename happens before hashing, so a mismatch below deletes the final
					// file and the next attempt starts again from offset 0.
					tempFile.renameTo(destinationFile);
					HashInputStream hashInputStream = null;

					try {
						/** Make hashcode for downloaded file **/
						FileInputStream fis = new FileInputStream(
								destinationFile);
						hashInputStream = new HashInputStream(fis, "SHA-1");
						hashInputStream.process();
						closeInputStream(hashInputStream);

						String hashcode = "";
						// byteToHex yields uppercase hex, hence the case-insensitive comparison
						// with the header.
						if (hashInputStream != null)
							hashcode = byteToHex(hashInputStream.digest());
						/** Compare with the server's hash code when the server provides one **/

						if (file_hashcode != null) {

							if (hashcode != null
									&& hashcode.equalsIgnoreCase(file_hashcode)) {
								result.setSuccess(true);
								result.setMessage("Update downloaded successfully");
							} else {
								destinationFile.delete();
								result.setSuccess(false);
								result.setMessage("Downloaded update is corrupted,Please try again after some time");
							}
						} else {
							// Without a server hash the downloaded file is accepted without
							// comparison.
							result.setSuccess(true);
							result.setMessage("Update downloaded successfully");
						}

					} finally {
						closeInputStream(hashInputStream);
					}
				}

			} catch (SocketException e) {
				// SocketTimeoutException is not a SocketException, so it needs its own clause;
				// these three clauses change only the message, leaving success false from the
				// initial result.
				result.setMessage("Problem connecting to server,Please try again after some time");

				e.printStackTrace();
			} catch (SSLException e) {
				result.setMessage("Problem connecting to server,Please try again after some time");
				e.printStackTrace();

			} catch (SocketTimeoutException e) {
				result.setMessage("Problem connecting to server,Please try again after some time");
				e.printStackTrace();
			}

			catch (Exception e) {
				result.setSuccess(false);
				result.setMessage("Some problem has occured,Please try again after some time");
				e.printStackTrace();

			} finally {
				// Runs on every path, including after the success path already closed these
				// streams; the helpers swallow any IOException.
				closeInputStream(input);
				closeFileOutputStream(output);
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		return result;
	}

	/**
	 * Flushes then closes, ignoring IOException from either step, so cleanup in a finally block
	 * never throws.
	 */
	public static void closeFileOutputStream(FileOutputStream out) {
		if (null != out) {
			try {
				out.flush();
			} catch (IOException e) {
			}
		}
		if (null != out) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeInputStream(InputStream in) {
		if (null != in) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

	}

	public static String byteToHex(byte[] byt) {
		if (byt == null)
			return null;
		final char[] DIGITS = "0123456789ABCDEF".toCharArray();
		char[] text = new char[byt.length * 2];
		int idx = 0;
		for (byte b : byt) {
			// Example: byte 0xAF (-81) sign-extends to an int, but masking with 0xF0 keeps 0xA0,
			// which shifts to 10 for 'A'; the low mask gives 15 for 'F'.
			text[idx++] = DIGITS[(b & 0xF0) >> 4];
			text[idx++] = DIGITS[b & 0x0F];
		}
		return new String(text);
	}

	public String createDestinationDirectory() {
		// Creates the directory named by AppUpdateCheck.app_filepath if needed and returns that
		// same string; a failed mkdirs is not reported, so the later file open fails and lands in
		// the generic catch.
		final String filePath =  AppUpdateCheck.app_filepath;
		final File f = new File(filePath);
		if (!f.exists())
			f.mkdirs();

		return filePath;

	}

}
