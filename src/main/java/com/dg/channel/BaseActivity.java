/*
 * Supplies the shared screen frame: onCreate sets the common layout and keeps its action bar. A
 * subclass must call super.onCreate before it uses actionBar or setChildContent, because both
 * exist only after setContentView.
 */
package com.dg.channel;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen with the app's action bar. A subclass puts its own view in with setChildContent.
 */
public class BaseActivity extends AppCompatActivity {
	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		actionBar = getSupportActionBar();
	}

	/**
	 * Each call appends another child to R.id.container, so calling it twice stacks both views in
	 * the container.
	 */
	public void setChildContent(View child) {
		((ViewGroup) findViewById(R.id.container)).addView(child);
	}
}
