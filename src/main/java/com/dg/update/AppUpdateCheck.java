/*
 * Decides whether the running app should update, asks the user, and then opens the store,
 * downloads an APK or installs one already on disk. checkForUpdate runs on a worker thread and
 * reads a cached UpdateResponse and a last-check time from CoreStateStorage, then either reuses
 * the cache or asks the server through checkUpdate. showUpdateDialog needs context to be an
 * Activity, and from it updateApp, startDownload, onUpdateFinish and installAPKFile follow in
 * turn. A static singleton holds the context and listener, and most ends of the flow report to
 * AppUpdateResponse and call destroyInstance so that the next getInstance starts fresh.
 */
package com.dg.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.dg.models.AppInfoBean;
import com.dg.models.UpdateRequest;
import com.dg.models.UpdateResponse;
import com.dg.models.UpdateResponseBean;
import com.dg.ui.MaterialDialog;
import com.dg.utils.ADPartnerGlobals;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;
import com.dg.utils.JSONConnection;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateCheck implements IUpdateObserver {

	/**
	 * Hidden .AD folder under external storage, computed once when the class loads;
	 * getDownloadedFile only accepts files that resolve inside it.
	 */
	public static final String app_filepath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ ".AD" + File.separator;

	public static final String MSG_NET_ERROR = "Problem connecting to server,Please try again after some time";
	public static final String MSG_INTERNAL_EXCEPTION = "Some problem has occured,Please try again after some time";
	public static final String MSG_UPDATE_SUCCESS = "Update downloaded successfully";

	/**
	 * The first call stores context and listener. Later calls replace both only when the new
	 * context is of a different class.
	 */
	public static AppUpdateCheck getInstance(Context context,
			AppUpdateResponse responseListener) {
		if (instance == null) {
			instance = new AppUpdateCheck();
			instance.context = context;
			instance.responseListener = responseListener;

		} else {
			// A different object of the same class keeps the earlier context and listener.
			if (instance.context.getClass().equals(context.getClass())) {

			} else {
				instance.context = context;
				instance.responseListener = responseListener;
			}
		}
		return instance;

	}

	public interface AppUpdateResponse {
		/**
		 * 
		 * @param response
		 * @param launchStore
		 *            true if the play store or the package installer was launched
		 */
		public void onCheckComplete(UpdateResponse response, boolean launchStore);

		/***
		 * 
		 * @param closeApp
		 *            true if application has to be closed
		 */
		public void onErrorReceived(boolean closeApp);

	}

	/**
	 * Read from worker threads and UI callbacks alike; context is cast to Activity for the dialog
	 * and for finishing.
	 */
	private AppUpdateResponse responseListener;
	private Context context;

	/**
	 * startDownload skips starting while either one is set, and onUpdateFinish clears both.
	 */
	private DownloadAppSyncTask downloadTask;
	private DownloadAppBackgroundThread bckDownLoadThread;

	/**
	 * Cleared by destroyInstance; downloads that are still running keep their own reference to the
	 * old object.
	 */
	private static AppUpdateCheck instance;

	/**
	 * Example: a cached response whose next_reminder passed one second ago is stale, so it is
	 * refreshed from the server. A fresh cached update with target 1.0.10 reopens the dialog
	 * without any network call.
	 */
	public void checkForUpdate() {
		Thread checkUpdate = new Thread(new Runnable() {

			@Override
			public void run() {
				UpdateResponse updateResponse = CoreGsonUtils.fromJson(
						CoreStateStorage
								.getValue(context, "updateResponse", ""),
						UpdateResponse.class);
				long lastUpdateCheckTime = CoreStateStorage.getLongValue(context, "lastUpdateCheckTime", 0L);
				if (updateResponse != null) {
					// A stale pending update stays stored, so it survives a failed server call; a
					// stale no-update entry is removed first.
					if (updateResponse.getNext_reminder()<System.currentTimeMillis()) {
						if(!updateResponse.isUpdate()){
							CoreStateStorage.removeKey(context, "updateResponse");
						}
						
						checkUpdate();
					} else {
						if (updateResponse.isUpdate()) {
							// The dialog shows only when target_version is newer than "1.0.5".
							// Otherwise the cached update is discarded.
							if (compareVersions("1.0.5", updateResponse
									.getTarget_version()) < 0) {
								showUpdateDialog(updateResponse);
							} else {
								CoreStateStorage.removeKey(context, "updateResponse");
								responseListener.onCheckComplete(updateResponse, false);
								destroyInstance();
							}
						} else {
							responseListener.onCheckComplete(updateResponse, false);
							destroyInstance();
						}
					}
				} else {
					// With nothing cached, the server is queried at most once a day.
					if ((lastUpdateCheckTime + DateUtils.DAY_IN_MILLIS) < System.currentTimeMillis()) {
						// With lastUpdateCheckTime at its default 0 the sum is one day past the
						// epoch, so a first run always asks the server.
						checkUpdate();
					}else{
						// This runs on the worker thread, so a listener that touches views must
						// move to the UI thread itself.
						responseListener.onCheckComplete(null, false);
						destroyInstance();
					}
				}

			}
		});
		checkUpdate.start();
	}

	/**
	 * callUpdateApi
	 * **/
	private void checkUpdate() {
		// Decodes the stored appInfoJson into the request and hands it to JSONConnection with
		// ADPartnerGlobals.updateCheck. The success and failure callbacks then carry on the flow.
		UpdateRequest req = new UpdateRequest();
		req.setValidationInfo(CoreGsonUtils.fromJson(
				CoreStateStorage.getValue(context, "appInfoJson"),
				AppInfoBean.class));
		new JSONConnection<UpdateResponseBean>(ADPartnerGlobals.updateCheck,
				req, UpdateResponseBean.class,
				new JSONConnection.onResponseListener<UpdateResponseBean>() {
					@Override
					public void onConnSuccess(UpdateResponseBean data,
											  String status_msg, Object originalRequest) {
						// Stored on every success callback, even one with an empty body, so the
						// daily limit counts from now.
						CoreStateStorage.PutLongValue(context, "lastUpdateCheckTime", System.currentTimeMillis());
						if (data != null && data.getData() != null) {
							// Cached before the dialog shows, so checkForUpdate can reuse it until
							// next_reminder passes.
							CoreStateStorage.PutValue(context, "updateResponse", CoreGsonUtils.toJson(data.getData()));
							showUpdateDialog(data.getData());
						} else {
							responseListener.onErrorReceived(false);
							destroyInstance();
						}
					}

					@Override
					public void onConnFail(String err_msg, String status_code,
                                           Object originalRequest) {
						Log.d(AppUpdateCheck.class.getName(), err_msg);
						responseListener.onErrorReceived(false);
						destroyInstance();
					}
				});
	}

	/**
	 * Shows the dialog only for isUpdate true and a target_version newer than 1.0.5, posting it
	 * through runOnUiThread because checkForUpdate calls in from a worker thread. Every other case
	 * reports onCheckComplete with launchStore false.
	 */
	private void showUpdateDialog(final UpdateResponse updateResponse) {
		if (updateResponse != null) {
			if (updateResponse.isUpdate()) {
				// target_version must be non-null here, since compareVersions splits it.
				if (compareVersions("1.0.5", updateResponse
						.getTarget_version()) < 0) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final MaterialDialog mDialog = new MaterialDialog(
									context);
							mDialog.setTitleText("Update Available");
							if (!TextUtils.isEmpty(updateResponse
									.getUpdateMessage())) {
								mDialog.setMessage(updateResponse
										.getUpdateMessage());
							} else {
								mDialog.setMessage("New version available! Kindly update to the new version of the App");
								// The forced wording replaces the default only when the server
								// sent no message of its own.
								if (updateResponse.getIsForced()) {
									mDialog.setMessage("A new version of the App is available. To continue to use the app, please install the new version");
								}
							}
							mDialog.setPositiveButton("Update",
									new MaterialDialog.OnSweetClickListener() {

										@Override
										public void onClick(
												MaterialDialog materialDialog) {
											materialDialog.dismiss();
											updateApp(updateResponse);
										}
									});

							mDialog.setNegativeButton("Cancel",
									new MaterialDialog.OnSweetClickListener() {

										@Override
										public void onClick(
												MaterialDialog materialDialog) {
											materialDialog.dismiss();
											// Cancel on a forced update goes to the home screen
											// and finishes the Activity. A silent-download update
											// still starts the background download before the
											// error report.
											if (updateResponse.getIsForced()) {
												Intent i = new Intent(
														Intent.ACTION_MAIN);
												i.addCategory(Intent.CATEGORY_HOME);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(i);
												((Activity)context).finish();
												responseListener.onErrorReceived(true);
												destroyInstance();
											} else if (updateResponse
													.IsSilentDownload()) {
												startDownload(updateResponse,
														true);
												responseListener.onErrorReceived(false);
												destroyInstance();

											} else {
												responseListener.onErrorReceived(false);
												destroyInstance();
											}
										}
									});
							// Marked not cancelable, leaving the two buttons as the way out.
							mDialog.setCancelable(false);
							mDialog.show();
						}
					});
				} else {
					CoreStateStorage.removeKey(context, "updateResponse");
					responseListener.onCheckComplete(updateResponse, false);
					destroyInstance();
				}

			} else {
				responseListener.onCheckComplete(updateResponse, false);
				destroyInstance();
			}
		} else {
			responseListener.onCheckComplete(updateResponse, false);
			destroyInstance();
		}
	}

	private void updateApp(final UpdateResponse downloadBean) {
		// update app
		if (!TextUtils.isEmpty(downloadBean.getGooglePlayUrl())) {
			final String appPackageName = context.getPackageName();
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(downloadBean.getGooglePlayUrl())));
			}
			 responseListener.onCheckComplete(downloadBean, true);
			 destroyInstance();
			 finishActivity();
		} else if (!isAppAlreadyDownloaded(downloadBean)) {
			// No listener call here; the report comes from onUpdateFinish when the download ends.
			startDownload(downloadBean, false);
		} else {
			installAPKFile(downloadBean);
			finishActivity();
		}
	}

	/**
	 * true starts DownloadAppBackgroundThread and false starts DownloadAppSyncTask, and both get
	 * this object as observer. A call while the matching one is still set does nothing.
	 */
	private void startDownload(UpdateResponse updateResponse,
			boolean bckTask) {
		if (!bckTask) {
			if (downloadTask == null) {
				downloadTask = new DownloadAppSyncTask(context, updateResponse,
						true, this);
				downloadTask.execute();
			}
		} else {
			if (bckDownLoadThread == null) {
				bckDownLoadThread = new DownloadAppBackgroundThread(context,
						updateResponse, this);
				bckDownLoadThread.start();
			}
		}
	}

	/**
	 * True only when the resolved file exists, is not empty, and has a versionName equal to
	 * target_version ignoring case. A file with another or unreadable version is deleted, so a
	 * fresh download replaces it. Example: target 1.0.10 with a 1.0.9 APK on disk deletes it and
	 * returns false.
	 */
	private boolean isAppAlreadyDownloaded(UpdateResponse updateResponse) {
		boolean result = false;
		File appFile = updateResponse != null ? getDownloadedFile(updateResponse) : null;
		if (appFile != null) {
			final String filePath = appFile.getPath();
			if (appFile.exists() && appFile.isFile() && appFile.length() > 0) {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
				if (info != null && info.versionName != null
						&& info.versionName.equalsIgnoreCase(updateResponse
								.getTarget_version())) {
					result = true;
				} else {
					appFile.delete();
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Opens the package installer only for a file inside app_filepath whose signatures match the
	 * installed app's; otherwise it reports an error.
	 */
	private void installAPKFile(UpdateResponse updateResponse) {
		File fl = getDownloadedFile(updateResponse);
		if (fl != null && fl.exists() && isSignedLikeThisApp(fl.getPath())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(
					Uri.fromFile(fl),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			 responseListener.onCheckComplete(updateResponse, true);
			 destroyInstance();
		} else {
			responseListener.onErrorReceived(false);
			destroyInstance();
		}

	}

	/**
	 * Resolves file_name under app_filepath using canonical paths. Example: "../x.apk" resolves to
	 * the storage root, which lacks the base prefix, so null comes back. An empty name or an
	 * IOException also gives null.
	 */
	private File getDownloadedFile(UpdateResponse updateResponse) {
		String fileName = updateResponse.getFileName();
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		try {
			File base = new File(app_filepath).getCanonicalFile();
			File file = new File(base, fileName).getCanonicalFile();
			// Adding the separator stops a sibling such as .AD2/x.apk from passing the prefix
			// test, and it also rejects the base folder itself.
			if (!file.getPath().startsWith(base.getPath() + File.separator)) {
				return null;
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Compares the archive's signatures with the installed package's as sets, so order does not
	 * matter but the sets must be equal. An unreadable archive, no signatures or a missing package
	 * all give false.
	 */
	private boolean isSignedLikeThisApp(String archivePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Swallows any exception, such as a ClassCastException when context is not an Activity.
	 */
	private void finishActivity() {
		try {
			((Activity) context).finish();
		} catch (Exception e) {
		}
	}

	/**
	 * updateResponse is the JSON of the downloaded response and is decoded again before
	 * installing. Both download slots are cleared last, whatever the outcome, so a later
	 * startDownload can run.
	 */
	@Override
	public void onUpdateFinish(boolean success, String ErrMsg,
			String updateResponse) {
		if (success) {
			final UpdateResponse downloadBean = CoreGsonUtils.fromJson(
					updateResponse, UpdateResponse.class);
			if (downloadBean != null) {
				installAPKFile(downloadBean);
				finishActivity();
			} else {
				responseListener.onErrorReceived(false);
				destroyInstance();
			}

		} else {
			responseListener.onErrorReceived(false);
			destroyInstance();
		}
		downloadTask = null;
		bckDownLoadThread = null;
	}

	/**
	 * Compares dotted versions part by part, numbers as numbers, so "1.0.10" is newer than "1.0.5".
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			// Missing parts count as "0", so "1.0" equals "1.0.0".
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Both parts must be 1 to 9 digits to compare as numbers, which keeps Integer.valueOf
			// in range. Otherwise the text is compared ignoring case; for example "5b" against "5"
			// is positive.
			int d = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
					? Integer.valueOf(p).compareTo(Integer.valueOf(q)) : p.compareToIgnoreCase(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * Drops only the static reference; threads and tasks that are still running keep using the old
	 * object.
	 */
	public static void destroyInstance() {
		instance = null;
	}

}
