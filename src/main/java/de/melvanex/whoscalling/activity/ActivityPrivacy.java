/*
 * Shows the privacy text, rendered from an HTML string resource, followed by a bold "User ID"
 * heading and the ID returned by InsightCore.getGUID(). A banner ad and up navigation are added as
 * on the other info screens.
 */
package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.umlaut.crowd.InsightCore;

import de.melvanex.whoscalling.R;

public class ActivityPrivacy extends Activity {
	private AdMobHelper adMobHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		getActionBar().setTitle(R.string.menu_privacy);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		String myId = InsightCore.getGUID();
		
		TextView tv = findViewById(R.id.textViewTerms);
		tv.setText(Html.fromHtml(getResources().getString(R.string.privacy)));
		// The heading is appended after the privacy text; the ID itself is appended as plain text.
		tv.append(Html.fromHtml("<br /><br /><b>User ID</b><br /><br />"));
		tv.append(myId);
		// Created after setContentView so the ad parent view exists in the layout.
		adMobHelper = new AdMobHelper(this, R.id.adParentTerms);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adMobHelper.update(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
}
