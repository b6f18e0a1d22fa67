package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import de.melvanex.whoscalling.R;

/**
 * Shows the help text in the terms layout.
 */
public class ActivityHelp extends Activity {
	private AdMobHelper adMobHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		getActionBar().setTitle(R.string.menu_help);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv = (TextView) findViewById(R.id.textViewTerms);
		// The help string is HTML, rendered through Html.fromHtml.
		tv.setText(Html.fromHtml(getResources().getString(R.string.help)));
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
