/*
 * Shows the About screen with the app name and a fixed version label, and opens the displayed link
 * in a browser when the network is available, otherwise showing the no-internet dialog.
 */
package com.dg.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dg.utils.Utils;

public class ActAboutUs extends BaseActivity
{

	String title = "About Us";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		View childView = getLayoutInflater().inflate(R.layout.about_us, null);
		setChildContent(childView);

		TextView version = (TextView) findViewById(R.id.version);
		version.setText("Version: 1.0.5");
		final TextView link = (TextView) findViewById(R.id.link);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(getString(R.string.app_name));
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isNetworkAvailable(ActAboutUs.this))
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+link.getText().toString()));
					startActivity(browserIntent);
				}
				else
					Utils.internetUnavailableDialog(ActAboutUs.this, false, true);
			}
		});
	}

	/**
	 * The toolbar Up arrow is routed to onBackPressed, which simply finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean ret = false;
		if (id == android.R.id.home)
		{
			onBackPressed();
			ret = true;
		}
		else
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

}
