/*
 * Shows the terms text, rendered from an HTML string resource, in a scrollable text view layout,
 * together with up navigation and a banner ad that is dropped for pro or sponsored users.
 */
package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import de.melvanex.whoscalling.R;

public class ActivityTerms extends Activity {
	private AdMobHelper adMobHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		getActionBar().setTitle(R.string.menu_terms);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv = findViewById(R.id.textViewTerms);
		// Html.fromHtml turns the resource's markup into styled text.
		tv.setText(Html.fromHtml(getResources().getString(R.string.terms)));
		// Built after the layout is set so its ad parent view can be found.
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
