/*
 * Shows the general app settings: the name format list, a foreground service toggle, links to the
 * contacts and apps screens, and a developer-only Pro switch. A name format change only updates
 * the summary, while toggling the foreground service restarts the service through ServiceControl.
 * The contacts screen opens only once READ_CONTACTS is granted; otherwise the permission is
 * requested. onResume refreshes the Pro box and the ad each time the screen returns.
 */
package de.melvanex.whoscalling.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;

import de.melvanex.android.preference.IcsCheckBoxPreference;
import de.melvanex.android.preference.IcsPreference;
import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.PermissionUtils;

/**
 * activity for custom settings preferences
 */
public class ActivitySettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private GlobalSettings settings;
	private ListPreference formatOfNamePref;
	private IcsPreference editContactsPref, appsPref;
	private CheckBoxPreference foregroundServicePref;
	private IcsCheckBoxPreference cbPro;
	private AdMobHelper adMobHelper;



	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences_settings);
		setContentView(R.layout.activity_settings);
		settings = GlobalSettings.getInstance(this);
		PreferenceCategory settingsCat = (PreferenceCategory) findPreference("generalSettingsPrefCat");
		getActionBar().setTitle(R.string.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		appsPref = (IcsPreference) findPreference("appsPref");
		appsPref.setOnPreferenceClickListener(this);
		formatOfNamePref = (ListPreference)findPreference("formatOfNamePref");
		formatOfNamePref.setOnPreferenceChangeListener(this);
		// The summary starts as the label of the currently stored entry.
		formatOfNamePref.setSummary(formatOfNamePref.getEntry());
		foregroundServicePref = (CheckBoxPreference) findPreference("foregroundServicePref");
		foregroundServicePref.setOnPreferenceChangeListener(this);
		editContactsPref = (IcsPreference) findPreference("customEditContactsPref");
    	editContactsPref.setOnPreferenceClickListener(this);
    	
		// The SDK string is parsed, and the contacts icon is set only on Honeycomb or newer.
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			editContactsPref.setIcon(R.drawable.ic_launcher_contacts);
		}
		
		// Always created, so onResume can call setChecked on it, but only added to the screen for
		// developers.
		cbPro = new IcsCheckBoxPreference(this);
		if(settings.isDeveloper()) {
			cbPro.setTitle("Pro");
			cbPro.setChecked(settings.isPro());
			cbPro.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Writes the new Pro state straight into GlobalSettings; returning true lets
					// the box keep it.
					settings.setPro((Boolean) newValue);
					return true;
				}
			});
			settingsCat.addPreference(cbPro);
		}
		
		adMobHelper = new AdMobHelper(this, R.id.adParent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if(pref == formatOfNamePref) {
			// The stored value is an index into name_formats; for example "2" selects the third
			// label.
			pref.setSummary(getResources().getStringArray(R.array.name_formats)[Integer.valueOf((String)newValue)]);
			return true;
		}
		else if(pref == foregroundServicePref) {
			// Restarts the service on every toggle; returning true lets the new value be stored.
			ServiceControl.getInstance(this).restartService();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref == editContactsPref) {
			if (PermissionUtils.permissionGranted(this, Manifest.permission.READ_CONTACTS)) {
				startActivity(new Intent(this, ActivityContacts.class));
			}
			else {
				// Without the permission only a request with code 69 is made; the contacts screen
				// is not opened on this click.
				PermissionUtils.requestPermission(this, Manifest.permission.READ_CONTACTS, 69);
			}
			return true;
		}
		if (pref == appsPref) {
			Intent intent = new Intent(this, ActivityApps.class);
			// The apps screen needs no permission check.
			startActivity(intent);
			return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume so the box follows the stored Pro status.
		cbPro.setChecked(settings.isPro());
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
