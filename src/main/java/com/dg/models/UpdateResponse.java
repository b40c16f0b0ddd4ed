/*
 * Carries the server's answer to an update check, and is also cached as JSON through toJson and
 * CoreGsonUtils. Yes/no flags arrive as strings and become booleans only when they equal "Y" in
 * any case. next_reminder is a millisecond time that AppUpdateCheck compares with the clock to
 * decide whether the cache is still valid. Getter names differ from the underscore field names, so
 * the field names, not the accessors, set what is stored.
 */
package com.dg.models;

import android.text.TextUtils;

import com.dg.utils.CoreGsonUtils;

public class UpdateResponse {

	String update_message;
	String forced_update;
	String download_url;
	String package_name;
	String silent_download;
	String file_name;
	String file_size;
	String is_update;
	String target_version;
	/**
	 * Compared with System.currentTimeMillis(), so it is an epoch-millisecond time; the default 0
	 * makes a cached response stale at once.
	 */
	long  next_reminder;
	String googlePlayUrl;

	public UpdateResponse() {

	}

	/**
	 * Fills only the download fields; is_update and forced_update stay null, so isUpdate and
	 * getIsForced both return false.
	 */
	public UpdateResponse(String updateLink, String packageName,
                          String isSilentDownload, String fileName) {
		this.download_url = updateLink;
		this.package_name = packageName;
		this.silent_download = isSilentDownload;
		this.file_name = fileName;
	}

	public String getUpdateMessage() {
		return update_message;
	}

	public void setUpdateMessage(String update_message) {
		this.update_message = update_message;
	}

	/**
	 * Null, "", "N" or "yes" all give false; only "Y" or "y" gives true.
	 */
	public boolean getIsForced() {
		return !TextUtils.isEmpty(forced_update)
				&& forced_update.equalsIgnoreCase("Y");
	}

	public void setIsForced(String isForced) {
		this.forced_update = isForced;
	}

	public String getUpdateLink() {
		return download_url;
	}

	public void setUpdateLink(String updateLink) {
		this.download_url = updateLink;
	}

	public String getPackageName() {
		return package_name;
	}

	public void setPackageName(String packageName) {
		this.package_name = packageName;
	}

	/**
	 * Same rule as getIsForced, except that the only check before the comparison is for null, so
	 * "" also gives false.
	 */
	public boolean IsSilentDownload() {
		return silent_download != null && silent_download.equalsIgnoreCase("Y");
	}

	public void setIsSilentDownload(String isSilentDownload) {
		this.silent_download = isSilentDownload;
	}

	public String getFileName() {
		return file_name;
	}

	public void setFileName(String fileName) {
		this.file_name = fileName;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public boolean isUpdate() {
		return !TextUtils.isEmpty(is_update) && is_update.equalsIgnoreCase("y");
	}

	public void setIs_update(String is_update) {
		this.is_update = is_update;
	}

	public String getTarget_version() {
		return target_version;
	}

	public void setTarget_version(String target_version) {
		this.target_version = target_version;
	}
	
	public String toJson(){
		return CoreGsonUtils.toJson(this);
	}

	public long getNext_reminder() {
		return next_reminder;
	}

	public void setNext_reminder(long next_reminder) {
		this.next_reminder = next_reminder;
	}

	public String getGooglePlayUrl() {
		return googlePlayUrl;
	}

	public void setGooglePlayUrl(String googlePlayUrl) {
		this.googlePlayUrl = googlePlayUrl;
	}
	
	
}
