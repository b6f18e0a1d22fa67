/*
 * Shows legal notices as formatted HTML above an ad area. The app's own notice comes first, with
 * its build and version filled in, followed by SDK, platform and library credits and the Apache 2
 * license text.
 */
package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import de.melvanex.whoscalling.R;

public class ActivityLegalNotes extends Activity
{
    private AdMobHelper adMobHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legalnotes);

        getActionBar().setTitle(R.string.menu_legalNotes);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textViewLegalNotes = findViewById(R.id.textViewLegalNotes);

        textViewLegalNotes.setText(legalNotesString());

        adMobHelper = new AdMobHelper(this, R.id.adParentNotes);
    }

    private Spanned legalNotesString()
    {
        String version = "";
        String build = "";

        // If the package lookup fails or yields null, both strings stay empty and the placeholders
        // are replaced with nothing.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                // Appending to a String turns the int versionCode into decimal text; for example,
                // 42 becomes "42".
                build += info.versionCode;
                version += info.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // version and build stay empty
        }

        String notes = "";

        // The resource text carries {BUILD} and {VERSION} placeholders. The pieces are joined with
        // <br /> tags because Html.fromHtml ignores plain newlines; it turns these tags into line
        // breaks and the <b> tag into bold.
        notes += getString(R.string.copy_whoscalling).replace("{BUILD}", build).replace("{VERSION}", version) +
                "<br /><br />" +
                "<b>insight Core SDK</b> (Build 20230523095108)" +
                "<br />" +
                "© 2014 - 2023 umlaut communications GmbH" +
                "<br /><br />" +
                getString(R.string.copy_android) + "<br /><br />" +
                getString(R.string.copy_actionbarsherlock) +
                "<br /><br />" +
                getString(R.string.apache2_license) +
                "<br /><br />";

        return Html.fromHtml(notes);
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
