/*
 * Shows the imprint text as HTML above an ad area, and hides a debug trigger on that text: a quick
 * run of taps makes InsightCore upload its files.
 */
package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umlaut.crowd.InsightCore;

import de.melvanex.whoscalling.R;

public class ActivityAbout extends Activity
{
    private AdMobHelper adMobHelper;
    private int mTapCount;
    private long mLastTapTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getActionBar().setTitle(R.string.menu_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textViewAbout = findViewById(R.id.textViewAbout);

        // debug file upload if the "about" text was tapped quickly more than 10 times
        textViewAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap is compared with the previous one, and a gap of 1000 ms or more resets
                // the count. mLastTapTimestamp starts at 0, so the first tap always resets it.
                // Twelve taps, each under a second apart, bring the count to 11, which passes the
                // check, uploads the files and resets the count to 0.
                long clickTimestamp = System.currentTimeMillis();

                if (clickTimestamp - mLastTapTimestamp < 1000) { // if clicks are fast
                    mTapCount++;
                    if (mTapCount > 10) {
                        InsightCore.DEBUG_uploadFiles();
                        mTapCount = 0;
                        Toast.makeText(ActivityAbout.this, "DEBUG_UPLOAD", Toast.LENGTH_SHORT).show();
                    }

                } else { // if clicks are slow
                    mTapCount = 0; // reset
                }

                mLastTapTimestamp = clickTimestamp;
            }
        });


        textViewAbout.setText(Html.fromHtml(getString(R.string.imprint)));

        // The helper is kept in a field so onResume can refresh it each time the screen comes
        // back.
        adMobHelper = new AdMobHelper(this, R.id.adParentAbout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        adMobHelper.update(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
