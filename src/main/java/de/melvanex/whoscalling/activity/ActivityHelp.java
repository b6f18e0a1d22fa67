package de.melvanex.whoscalling.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import de.melvanex.whoscalling.R;

/**
 * Shows the help text on the terms screen, with its ad parent and up button.
 */
public class ActivityHelp extends ActivityTerms {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.menu_help);

		TextView tv = findViewById(R.id.textViewTerms);
		tv.setText(Html.fromHtml(getResources().getString(R.string.help)));
	}
}
