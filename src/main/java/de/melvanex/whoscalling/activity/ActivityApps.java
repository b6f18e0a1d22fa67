/*
 * Lets the user pick which launcher apps are enabled, stored as a vector of package names under
 * the "apps" key in GlobalSettings. onCreate lists the launchable apps sorted by label, skips
 * those MessengerFactory blacklists and ticks those already stored. While the screen is in front
 * the service is stopped. onPause writes the checked packages back, tells MessengerFactory to
 * update and starts the service again, so the service resumes with the saved choice.
 */
package de.melvanex.whoscalling.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.preferences.AppItem;
import de.melvanex.whoscalling.services.ServiceControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class ActivityApps extends ListActivity
{
    private final String TAG = "ActivityApps";

    /**
     * Row model pairing an app with its checked state; onPause reads enabled from each adapter
     * item to build the saved list.
     */
    public class App
    {
        public boolean enabled;
        public ApplicationInfo appInfo;

        public App(ApplicationInfo appInfo, boolean enabled){
            this.appInfo = appInfo;
            this.enabled = enabled;
        }
    }

    private AppAdapter appAdapter;
    private PackageManager pm;
    private Vector<String> enabledPackages;

    private class AppAdapter extends ArrayAdapter<App>
    {
        private Context context;

        public AppAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            App app = getItem(position);

            AppItem appItem;

            // A recycled row comes from this adapter and so is an AppItem; it is cast and rebound
            // to the new App instead of building a new view.
            if (convertView != null)
            {
                appItem = (AppItem) convertView;
                appItem.setApp(app);
            }
            else {
                appItem = new AppItem(context, app);
            }

            return appItem;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ServiceControl.getInstance(this).stopService(true);
    }

    @Override
    protected void onPause()
    {
        // Every adapter item is scanned, not just the visible rows. Only enabled ones go into the
        // vector, so an empty vector is saved when nothing is checked.
        Vector<String> v = new Vector<String>();

        for (int i = 0; i < getListAdapter().getCount(); i++){
            App app = (App) getListAdapter().getItem(i);
            if (app.enabled){
                v.add(app.appInfo.packageName);
            }
        }

        GlobalSettings.getInstance(this).put("apps", v);
        MessengerFactory.getInstance(this).update();

        ServiceControl.getInstance(this).startService();

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pm = getPackageManager();

        setContentView(R.layout.activity_apps);

        getActionBar().setTitle(R.string.customAppsCategory);

        appAdapter = new AppAdapter(this, 0);

        enabledPackages = GlobalSettings.getInstance(this).getVector("apps");

        final Intent mainIntent = new Intent( Intent.ACTION_MAIN , null);
        mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        // Apps without a launcher activity are not offered. An app with several launcher
        // activities yields several entries with the same package name.
        List<ResolveInfo> appsList = pm.queryIntentActivities( mainIntent, 0);

        List<ApplicationInfo> pkgAppsList = new ArrayList<>();
        for(ResolveInfo ri : appsList) {
            pkgAppsList.add(ri.activityInfo.applicationInfo);
        }
        Collections.sort(pkgAppsList, new ApplicationInfoComparator());

        // Only consecutive duplicates are dropped. Entries of one package share a label and so
        // sort together, unless another package with the same label lands between them.
        String previousPackageName = "";
        for(ApplicationInfo pkgAppInfo : pkgAppsList) {
            if(!MessengerFactory.getInstance(this).isOnBlackList(pkgAppInfo.packageName)) {
                if(!previousPackageName.equals(pkgAppInfo.packageName)) {
                    previousPackageName = pkgAppInfo.packageName;
                    Log.d(TAG, "Installed package :" + pkgAppInfo.packageName);
                    Log.d(TAG, "Launch Activity :" + pm.getLaunchIntentForPackage(pkgAppInfo.packageName));
                    appAdapter.add(new App(pkgAppInfo, enabledPackages.contains(pkgAppInfo.packageName)));
                }
            }
        }

        setListAdapter(appAdapter);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        new AdMobHelper(this, R.id.adParent);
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

    class ApplicationInfoComparator implements Comparator<ApplicationInfo> {
        @Override
        public int compare(ApplicationInfo a1, ApplicationInfo a2) {
            // String.compareTo is case-sensitive, so labels starting with a capital letter come
            // first; for example, "Zeta" sorts before "alpha".
            return pm.getApplicationLabel(a1).toString().compareTo(pm.getApplicationLabel(a2).toString());
        }
    }
}
