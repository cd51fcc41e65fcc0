package com.melnemex.jointhedots;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melnemex.jointhedots.free.R;

/**
 * The menu, and the app's start: one button per painting category, and links to the store pages
 * of this app and of the full edition.
 */
public class SplashActivity extends Activity implements View.OnClickListener {
	public static final String FULL_EDITION_PACKAGE = "com.melnemex.jointhedots";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		for (int id : new int[] {R.id.upper, R.id.lower, R.id.number, R.id.rateapp, R.id.buyfulledition}) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * A category button's id name ("upper", "lower", "number") is the name of its asset folder.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rateapp:
				openStorePage(getPackageName());
				break;
			case R.id.buyfulledition:
				openStorePage(FULL_EDITION_PACKAGE);
				break;
			default:
				Intent intent = new Intent(this, DrawActivity.class);
				intent.putExtra(DrawActivity.EXTRA_CATEGORY, getResources().getResourceEntryName(view.getId()));
				startActivity(intent);
				break;
		}
	}

	private void openStorePage(String packageName) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
