/*
 * Routes every notification tap. With a stored refresh token and at least one saved login cookie,
 * it opens WebActivity; otherwise it opens LoginActivity. In both cases it forwards the tap's
 * "action_url" as "anotherWebUrl", then finishes so it never stays in the back stack.
 */
package com.dg.channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dg.models.UserCookies;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;

public class AppsDaily extends BaseActivity
{
	// Called when the activity is first created.
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both this value and "refreshToken" are written by LoginActivity after a successful
		// login.
		UserCookies usercookie = CoreGsonUtils.fromJson(CoreStateStorage.getValue(this, "loginCookies", ""), UserCookies.class);

		if (!TextUtils.isEmpty(CoreStateStorage.getValue(this, "refreshToken")) && usercookie != null && usercookie.getCookies().size() > 0) {
			Intent web = new Intent(this, WebActivity.class);
			web.putExtra("anotherWebUrl", getIntent().getStringExtra("action_url"));
			startActivity(web);
		} else {
			Intent login = new Intent(this, LoginActivity.class);
			login.putExtra("anotherWebUrl", getIntent().getStringExtra("action_url"));
			startActivity(login);
		}
		finish();
	}
}
