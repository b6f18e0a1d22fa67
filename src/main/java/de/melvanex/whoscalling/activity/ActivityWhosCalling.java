/*
 * Runs the app's main settings screen. It lists each installed messenger as a toggle, keeps the
 * car-mode option and the action-bar on/off switch for pro or sponsored users, and drives a
 * first-start flow. In that flow onCreate calls checkIfPro, the GoPro billing callbacks lead to
 * askSponsored, and the dialog buttons write consent flags into GlobalSettings and switch the
 * InsightCore services through setCoreServicesEnabled. onResume rebuilds the messenger rows with
 * updateApps and rebuilds the menu, while onStart starts the text-to-speech check, whose outcome
 * comes back through initialized. GlobalSettings is the state shared by all of these paths and by
 * the background service.
 */
package de.melvanex.whoscalling.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.umlaut.crowd.InsightCore;

import de.melvanex.android.preference.IcsCheckBoxPreference;
import de.melvanex.android.preference.IcsPreference;
import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.billing.ActivityGoPro;
import de.melvanex.whoscalling.billing.GoPro;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerAccessibility;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.messenger.MessengerPhone;
import de.melvanex.whoscalling.messenger.MessengerSms;
import de.melvanex.whoscalling.preferences.MessengerPreference;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.AppUpdateHelper;
import de.melvanex.whoscalling.utils.NotificationUtils;
import de.melvanex.whoscalling.utils.PermissionUtils;
import de.melvanex.whoscalling.utils.TextToSpeechHelper;
import de.melvanex.whoscalling.widgets.OnOffWidgetProvider;

public class ActivityWhosCalling
		extends PreferenceActivity
		implements TextToSpeechHelper.OnTtsListener {
	
	// Logging
	private       String TAG             = ActivityWhosCalling.class.getSimpleName();
	// ----------------------------------------------------------------------------------
	// Objects
	private       TextToSpeech    tts;
	/**
	 * Created in onStart while no engine is held; onActivityResult forwards the TTS request codes
	 * to it, and it reports back through initialized.
	 */
	private       TextToSpeechHelper ttsHelper;
	/**
	 * Stays null until initialized reports missing or unsupported language data. Once set it also
	 * acts as a flag, so the install row and its dialog are added at most once per activity
	 * instance.
	 */
	private       IcsPreference  installTtsPref;
	/**
	 * Re-synced from settings.isCarMode on every resume, and forced off in onCreate for users who
	 * are neither sponsored nor pro.
	 */
	private       IcsCheckBoxPreference bluetoothPref;
	private       GlobalSettings  settings;
	/**
	 * Only checkIfPro creates it, so onStop disposes it only when the billing check ran.
	 */
	private       GoPro           goPro;
	private       AdMobHelper     adMobHelper;
	/**
	 * Built once in onCreateOptionsMenu: alpha goes from 1 to 0.2 over 300 ms, reverses and
	 * repeats forever, so the free-pro item blinks.
	 */
	private       Animation       menuAnimation;
	/**
	 * App key of the messenger whose toggle caused a permission request with code 20.
	 * onRequestPermissionsResult reads it to switch that messenger off again if the request is
	 * denied.
	 */
	private       String          appKeyChanged;
	// ----------------------------------------------------------------------------------
	// Views, Layouts
	private       PreferenceCategory settingsPrefCat;
	/**
	 * Category from the XML that holds every messenger row except those of class
	 * MessengerAccessibility.
	 */
	private       PreferenceCategory appSettingsPref;
	/**
	 * Recreated by each updateApps run and added at the end of the screen. It holds the
	 * MessengerAccessibility rows and is taken off the screen again when it ends up empty.
	 */
	private       PreferenceCategory customAppSettingsPref;
	/**
	 * Created lazily once and reused across menu rebuilds. It stays null until the menu has been
	 * built for a sponsored or pro user, which is why onResume null-checks it.
	 */
	private       Switch             mActionSwitch;
	/**
	 * Menu item with id 1337, which onOptionsItemSelected routes to ActivityGoPro.
	 */
	private       MenuItem           mFreeProItem;
	/**
	 * Action view for mFreeProItem, created once and reused across menu rebuilds.
	 */
	private       TextView           mActionTextView;
	
	@Override
	public void onCreate(Bundle savedStateInstance) {
		super.onCreate(savedStateInstance);
		addPreferencesFromResource(R.layout.preferences_main);
		setContentView(R.layout.activity_main);
		settings = GlobalSettings.getInstance(getApplicationContext());
		installTtsPref = null;
		// Get the relevant preferences
		settingsPrefCat = (PreferenceCategory) findPreference("settingsPrefCat");
		bluetoothPref = (IcsCheckBoxPreference) findPreference("bluetoothPref");
		// A user without pro or sponsored state gets car mode turned off on every create, so car
		// mode cannot stay on once neither state holds.
		if (!settings.isSponsored() && !settings.isPro()) {
			bluetoothPref.setChecked(false);
			GlobalSettings.getInstance(this).setCarMode(false);
		}
		// Returning false vetoes the checkbox change. Pro and sponsored users have the new value
		// written to car mode and accepted. Anyone else gets the upgrade dialog and the box stays
		// unchecked.
		bluetoothPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (settings.isSponsored() || settings.isPro()) {
					settings.setCarMode((Boolean) newValue);
					return true;
				}
				new AlertDialog.Builder(ActivityWhosCalling.this)
						.setTitle(getString(R.string.proDialogTitle))
						.setMessage(getString(R.string.proDialogBluetooth))
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(ActivityWhosCalling.this,
												ActivityGoPro.class);
										// onActivityResult only handles the two TTS request codes,
										// so nothing here acts on the result of this request.
										startActivityForResult(intent, 24656);
									}
								})
						.setCancelable(true)
						.setNegativeButton(getText(android.R.string.cancel), null)
						.show();
				return false;
			}
		});
		Preference settingsPreference = findPreference("settingsPref");
		settingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(ActivityWhosCalling.this,
						ActivitySettings.class);
				startActivity(intent);
				return true;
			}
		});
		appSettingsPref = (PreferenceCategory) findPreference("appSettingsPref");
		// Start-up branch: pro users get the services off. Users never asked run the billing
		// check, which ends in the consent dialog. Sponsored users who have not yet acknowledged
		// the privacy policy get the policy update dialog.
		if (settings.isPro()) {
			// Core services are explicitly disabled for pro users
			setCoreServicesEnabled(false);
		}
		else {
			if (!settings.getSponsoredAsked()) {
				checkIfPro();
			}
			else {
				if (settings.isSponsored() && !settings.getAckPrivacy()) {
					showPrivacyPolicyUpdate();
				}
			}
		}
		adMobHelper = new AdMobHelper(this, R.id.adParent);
		// The update dialog flag is cleared right after the dialog is shown, so it appears once
		// until something sets the flag again.
		if (getResources().getBoolean(R.bool.check_for_external_update) && settings.getAckPrivacy()) {
			// the update dialog is only shown once the privacy policy was acknowledged
			if (settings.getShowUpdateDialog()) {
				showAppUpdateAvailableDialog();
				settings.setShowUpdateDialog(false);
			}
		}
	}
	
	/**
	 * Shows a progress dialog, then lets GoPro report billing setup and inventory. Its callbacks
	 * are moved onto the UI thread before touching views, since they may arrive on another thread.
	 * Response code 0 counts as success; any other code skips straight to the consent dialog
	 * without the sponsored choice.
	 */
	private void checkIfPro() {
		final ProgressDialog dialog =  ProgressDialog.show(this, "", getString(R.string.proCheck), true);
		goPro = new GoPro(this, new GoPro.OnBillingListener() {
			@Override
			public void onIabSetupFinished(final int responseCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This branch dismisses the progress dialog only on failure. On success
						// the dialog stays up until onQueryInventoryFinished dismisses it.
						if (responseCode != 0) {
							askSponsored(false);
							Toast.makeText(ActivityWhosCalling.this, getString(R.string.proConnectionError), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					}
				});
			}
			
			@Override
			public void onQueryInventoryFinished(final int responseCode, final boolean purchased) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (responseCode != 0) {
							askSponsored(false);
							Toast.makeText(ActivityWhosCalling.this, getString(R.string.proConnectionError), Toast.LENGTH_SHORT).show();
						}
						else {
							// A found purchase makes the user pro and not sponsored. The menu is
							// rebuilt so the on/off switch replaces the free-pro item, and the
							// services are turned off. Because onCreate checks isPro first, the
							// billing check is not repeated on the next create.
							if (purchased) {
								settings.setPro(true);
								settings.setSponsored(false);
								invalidateOptionsMenu();
								setCoreServicesEnabled(false);
							}
							else {
								// No purchase: the consent dialog is shown with the sponsored
								// button available.
								askSponsored(true);
							}
						}
						dialog.dismiss();
					}
				});
			}
			
			@Override
			public void onIabPurchaseFinished(int responseCode, boolean purchased) {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The shared reference in settings is cleared together with the shutdown, so code reading
		// the engine from settings does not get one that is already shut down.
		if (tts != null) {
			tts.shutdown();
			settings.setTts(null);
			tts = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		if (goPro != null) goPro.dispose();
		super.onStop();
	}
	
	/**
	 * Rebuilds all messenger rows from the refreshed MessengerFactory list. The finally block
	 * starts or updates the service even when the rebuild throws.
	 */
	private void updateApps() {
		try {
			MessengerFactory.getInstance(this).update();
			// First we remove the preferences to avoid double preferences
			for (int i = 0; i < appSettingsPref.getPreferenceCount(); i++) {
				// Listeners are detached before removeAll, so removed rows keep no callback into
				// this activity.
				appSettingsPref.getPreference(i).setOnPreferenceChangeListener(null);
			}
			appSettingsPref.removeAll();
			// The old custom category is emptied and dropped from the screen, then a fresh one is
			// appended below, so it always ends up as the last category.
			if (customAppSettingsPref != null) {
				for (int i = 0; i < customAppSettingsPref.getPreferenceCount(); i++) {
					customAppSettingsPref.getPreference(i).setOnPreferenceChangeListener(null);
				}
				customAppSettingsPref.removeAll();
				getPreferenceScreen().removePreference(customAppSettingsPref);
			}
			customAppSettingsPref = new PreferenceCategory(this);
			customAppSettingsPref.setTitle(R.string.appSettingsPref);
			getPreferenceScreen().addPreference(customAppSettingsPref);
			// Only installed messengers get a row. Each row is enabled only while the global
			// switch is on, so with the app switched off every row is greyed out.
			for (final Messenger m : MessengerFactory.getInstance(this).getList()) {
				if (!m.isInstalled()) continue;
				MessengerPreference p = new MessengerPreference(this, m);
				p.setTitle(m.getAppTitle());
				p.setIcon(m.getDrawable());
				p.setChecked(m.isActive());
				p.setEnabled(settings.isGlobalEnabled());
				// The new state is accepted only if setActive reports the requested state and the
				// needed runtime permissions are already granted. Example: turning on an SMS
				// messenger with contacts granted but RECEIVE_SMS missing. setActive returns true,
				// the SMS branch requests both permissions with code 20 and stores the key, and
				// false is returned, so the box stays unchecked while the messenger is already
				// active. A denial then deactivates it in onRequestPermissionsResult.
				p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean enabled = (Boolean) newValue;
						// Check in case of phone broadcasts if this app has the required permission
						if (m instanceof MessengerPhone) {
							// A phone or SMS messenger whose hasPermission is false cannot be
							// toggled at all: the dialog is shown and the change is vetoed before
							// setActive runs.
							if (!((MessengerPhone) m).hasPermission()) {
								showFeatureNotAvailableDialog();
								return false;
							}
						}
						// Check in case of sms if this app has the required permission
						else if (m instanceof MessengerSms) {
							if (!((MessengerSms) m).hasPermission()) {
								showFeatureNotAvailableDialog();
								return false;
							}
						}
						boolean ret = false;
						// setActive returns the state the messenger actually ended in, so a
						// mismatch with the requested value means the change did not take.
						if (((MessengerPreference) preference).getMessenger().setActive(ActivityWhosCalling.this, enabled) == enabled) {
							ret = true;
						}
						// if the state change worked, check if we have the according permissions
						if (ret) {
							if (m instanceof MessengerPhone &&
									!PermissionUtils.permissionsGranted(ActivityWhosCalling.this,
											new String[]{
													Manifest.permission.READ_PHONE_STATE,
													Manifest.permission.READ_CONTACTS})) {
								PermissionUtils.requestPermissions(ActivityWhosCalling.this,
										new String[] {
												Manifest.permission.READ_PHONE_STATE,
												Manifest.permission.READ_CONTACTS}, 20);
								appKeyChanged = m.getAppKey();
								ret = false;
							} else if (m instanceof MessengerSms &&
									!PermissionUtils.permissionsGranted(ActivityWhosCalling.this,
											new String[]{
													Manifest.permission.RECEIVE_SMS,
													Manifest.permission.READ_CONTACTS})) {
								PermissionUtils.requestPermissions(ActivityWhosCalling.this,
										new String[] {
												Manifest.permission.RECEIVE_SMS,
												Manifest.permission.READ_CONTACTS}, 20);
								appKeyChanged = m.getAppKey();
								ret = false;
							} else if (!PermissionUtils.permissionGranted(ActivityWhosCalling.this,
									Manifest.permission.READ_CONTACTS)) {
								PermissionUtils.requestPermission(ActivityWhosCalling.this,
										Manifest.permission.READ_CONTACTS, 20);
								appKeyChanged = m.getAppKey();
								ret = false;
							}
						}
						return ret;
					}
				});
				// The exact class is compared, so only MessengerAccessibility itself, not any
				// subclass, goes into the custom category.
				if (m.getClass() != MessengerAccessibility.class) {
					appSettingsPref.addPreference(p);
				}
				else {
					customAppSettingsPref.addPreference(p);
				}
				// A click always returns true to consume the event. The settings screen for the
				// messenger opens only when every permission its kind needs is granted. Otherwise
				// the permissions are requested with code 69, which onRequestPermissionsResult
				// never uses to deactivate anything.
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Check in case of phone broadcast if this app has the required permission
						if (m instanceof MessengerPhone) {
							if (!((MessengerPhone) m).hasPermission()) {
								showFeatureNotAvailableDialog();
								return true;
							}
						}
						// Check in case of sms if this app has the required permission
						else if (m instanceof MessengerSms) {
							if (!((MessengerSms) m).hasPermission()) {
								showFeatureNotAvailableDialog();
								return true;
							}
						}
						if (m instanceof MessengerPhone
								&& !PermissionUtils.permissionsGranted(ActivityWhosCalling.this,
								new String[]{
										Manifest.permission.READ_PHONE_STATE,
										Manifest.permission.READ_CONTACTS})) {
							PermissionUtils.requestPermissions(
									ActivityWhosCalling.this,
									new String[] {
											Manifest.permission.READ_PHONE_STATE,
											Manifest.permission.READ_CONTACTS},
									69);
						} else if (m instanceof MessengerSms
								&& !PermissionUtils.permissionsGranted(ActivityWhosCalling.this,
								new String[] {
										Manifest.permission.RECEIVE_SMS,
										Manifest.permission.READ_CONTACTS})) {
							PermissionUtils.requestPermissions(
									ActivityWhosCalling.this,
									new String[] {
											Manifest.permission.RECEIVE_SMS,
											Manifest.permission.READ_CONTACTS},
									69);
						} else if (!PermissionUtils.permissionGranted(ActivityWhosCalling.this,
								Manifest.permission.READ_CONTACTS)) {
							PermissionUtils.requestPermission(
									ActivityWhosCalling.this,
									Manifest.permission.READ_CONTACTS,
									69);
						} else {
							Intent intent = new Intent(ActivityWhosCalling.this, ActivityMessenger.class);
							// ActivityMessenger receives the messenger's app key under the extra
							// name MESSENGER.
							intent.putExtra("MESSENGER", m.getAppKey());
							startActivity(intent);
						}
						return true;
					}
				});
			}
			// An empty custom category is taken off the screen so no bare header is shown.
			if(customAppSettingsPref.getPreferenceCount() == 0) {
				getPreferenceScreen().removePreference(customAppSettingsPref);
			}
		}
		finally {
			ServiceControl.getInstance(this).startOrUpdateService();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up apps installed or removed and permissions changed
		// while the screen was away.
		updateApps();
		invalidateOptionsMenu();
		bluetoothPref.setChecked(settings.isCarMode());
		adMobHelper.update(this);
		if (mActionSwitch != null) mActionSwitch.setChecked(settings.isGlobalEnabled());
		NotificationUtils.removeNotification(this, 444);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Show the active state of each messenger as summary
		for (int i = 0; i < appSettingsPref.getPreferenceCount(); i++) {
			if(appSettingsPref.getPreference(i) instanceof MessengerPreference) {
				MessengerPreference p = (MessengerPreference) appSettingsPref.getPreference(i);
				if (p.getMessenger().isActive()) {
					p.setSummary(getString(R.string.enabled));
				} else {
					p.setSummary(getString(R.string.disabled));
				}
			}
		}
		// The TTS flag is set after a successful engine start. With the flag set, the data check
		// is skipped and the engine is started directly; otherwise the voice data is checked first
		// through an activity result.
		if (tts == null) {
			ttsHelper = new TextToSpeechHelper(this);
			if (!settings.getBoolean("TTS", false)) {
				ttsHelper.checkTtsData(this);
			}
			else {
				ttsHelper.initTts(this);
			}
		}
		// Sponsored users go through the permission check on every start.
		if (settings.isSponsored()) {
			requestPermissions();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Log.d(TAG, "Request: " + requestCode + ", Result: " + resultCode);
		// The check result goes to the helper, which reports back through initialized. After the
		// install activity returns, the data is checked again rather than the engine being started
		// right away.
		if (requestCode == TextToSpeechHelper.resultCodeCheckData) {
			Log.d("TTS", "requestCode == TextToSpeechHelper.resultCodeCheckData, Result: " + resultCode);
			ttsHelper.onCheckResult(resultCode);
		}
		else if (requestCode == TextToSpeechHelper.resultCodeInstallData) {
			Log.d("TTS", "requestCode == TextToSpeechHelper.resultCodeInstallData, Result: " + resultCode);
			ttsHelper.checkTtsData(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each invalidateOptionsMenu, so it is cleared first
		// to avoid duplicate items.
		menu.clear();
		if (settings.isSponsored() || settings.isPro()) {
			// A blinking free-pro view left over from an earlier free state is stopped and hidden
			// once the user becomes pro or sponsored.
			if (mFreeProItem != null && mFreeProItem.getActionView() != null) {
				mFreeProItem.getActionView().clearAnimation();
				mFreeProItem.getActionView().setVisibility(View.GONE);
				mFreeProItem.setVisible(false);
			}
			// On/Off Switch
			MenuItem onOffToggle = menu.add(0, 80085, 0, getResources().getString(R.string.menu_switch));
			onOffToggle.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (mActionSwitch == null) {
				mActionSwitch = new Switch(this);
				mActionSwitch.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mActionSwitch.setGravity(Gravity.CENTER_VERTICAL);
				if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
					// Converts 20 dp to pixels with rounding, and pads only on devices with a
					// hardware menu key. Example: density 2.0 gives 40.5, which becomes 40;
					// density 1.5 gives 30.5, which becomes 30.
					int widthPadding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
					mActionSwitch.setPadding(0, 0, widthPadding, 0);
				}
				mActionSwitch.setTextOff("OFF");
				mActionSwitch.setTextOn("ON");
				mActionSwitch.setChecked(settings.isGlobalEnabled());
				// The toggle flips the stored flag rather than reading the switch, then forces the
				// switch to the stored value. The service is started or stopped to match, and the
				// rows are rebuilt so their enabled state follows.
				mActionSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!settings.isGlobalEnabled()) {
							settings.setGlobalEnabled(true);
							ServiceControl.getInstance(ActivityWhosCalling.this).startService();
						} else {
							settings.setGlobalEnabled(false);
							ServiceControl.getInstance(ActivityWhosCalling.this).stopService(true);
						}
						mActionSwitch.setChecked(settings.isGlobalEnabled());
						updateApps();
					}
				});
			}
			// The reused switch is re-synced on each build, because the global flag may have
			// changed elsewhere in the meantime.
			mActionSwitch.setChecked(settings.isGlobalEnabled());
			onOffToggle.setActionView(mActionSwitch);
		}
		else  {
			// Free users see the blinking free-pro item only after the consent dialog has been
			// answered; before that the menu holds just the overflow items.
			if (settings.getSponsoredAsked()) {
				mFreeProItem = menu.add(0, 1337, 0, getResources().getString(R.string.menu_free_pro));
				mFreeProItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mActionTextView == null) {
					TypedValue typedValue = new TypedValue();
					this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
					// The text view takes the full action-bar height from the theme, so that
					// centring its gravity places the text in the middle of the bar.
					int actionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
					mActionTextView = new TextView(this);
					mActionTextView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							actionBarHeight));
					mActionTextView.setGravity(Gravity.CENTER_VERTICAL);
					if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
						int widthPadding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
						mActionTextView.setPadding(0, 0, widthPadding, 0);
					}
					mActionTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(view.getContext(), ActivityGoPro.class);
							startActivity(intent);
						}
					});
				}
				mActionTextView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
				mActionTextView.setTextSize(16);
				mActionTextView.setText(getResources().getString(R.string.menu_free_pro));
				mFreeProItem.setActionView(mActionTextView);
				if (menuAnimation == null) {
					menuAnimation = new AlphaAnimation(1, 0.2f);
					menuAnimation.setDuration(300);
					menuAnimation.setInterpolator(new LinearInterpolator());
					menuAnimation.setRepeatCount(Animation.INFINITE);
					menuAnimation.setRepeatMode(Animation.REVERSE);
				}
				mFreeProItem.getActionView().setVisibility(View.VISIBLE);
				mFreeProItem.setVisible(true);
				// The blink starts only when no animation is attached, so repeated menu rebuilds
				// do not restart it.
				if (mFreeProItem.getActionView().getAnimation() == null) {
					mFreeProItem.getActionView().startAnimation(menuAnimation);
				}
			}
		}
		// These overflow items carry only an intent. onOptionsItemSelected passes them to super,
		// and the menu framework then starts the attached activity.
		MenuItem privacy = menu.add(R.string.menu_privacy);
		privacy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		privacy.setIntent(new Intent(ActivityWhosCalling.this, ActivityPrivacy.class));
		MenuItem terms = menu.add(R.string.menu_terms);
		terms.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		terms.setIntent(new Intent(ActivityWhosCalling.this, ActivityTerms.class));
		MenuItem legal = menu.add(R.string.menu_legalNotes);
		legal.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		legal.setIntent(new Intent(ActivityWhosCalling.this, ActivityLegalNotes.class));
		MenuItem about = menu.add(R.string.menu_about);
		about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		about.setIntent(new Intent(ActivityWhosCalling.this, ActivityAbout.class));
		MenuItem help = menu.add(R.string.menu_help);
		help.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		help.setIntent(new Intent(ActivityWhosCalling.this, ActivityHelp.class));
		if (getResources().getBoolean(R.bool.check_for_external_update)) {
			MenuItem checkUpdate = menu.add(R.string.menu_update);
			checkUpdate.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			checkUpdate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The version check runs on the AsyncTask thread pool, and its result is
					// posted back to the main looper for UI work. A null result counts the same as
					// no update and shows the toast.
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							final Boolean updateAvailable = AppUpdateHelper.isNewVersionAvailable();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (updateAvailable != null && updateAvailable)
										showAppUpdateAvailableDialog();
									else
										Toast.makeText(ActivityWhosCalling.this,
												R.string.dialog_no_app_update, Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			// Covers selection of the item itself; taps on its text view are handled by that
			// view's own click listener.
			case 1337:
				Intent intent = new Intent(this, ActivityGoPro.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void initialized(final TextToSpeech tts, final TextToSpeechHelper.TtsResult result) {
		Log.d("TTS", "initialized: " +  result.toString());
		// Tts initialized, but no data found
		if (result == TextToSpeechHelper.TtsResult.LANG_MISSING_DATA
				|| result == TextToSpeechHelper.TtsResult.LANG_NOT_SUPPORTED) {
			// The install row and the non-cancelable download dialog are added only on the first
			// report for this instance. Tapping the row later offers the same install again.
			if (installTtsPref == null) {
				Log.d("TTS", "installTtsPref == null");
				installTtsPref = new IcsPreference(this);
				installTtsPref.setTitle(getString(R.string.installTts));
				installTtsPref.setIcon(R.drawable.sym_def_app_icon);
				installTtsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ttsHelper.installTtsData(ActivityWhosCalling.this);
						return true;
					}
				});
				settingsPrefCat.addPreference(installTtsPref);
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityWhosCalling.this);
				dialog.setMessage(getString(R.string.ttsErrorMessage) + "\n" + getString(R.string.ttsErrorDownloadNow));
				dialog.setCancelable(false);
				dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ttsHelper.installTtsData(ActivityWhosCalling.this);
					}
				});
				dialog.setNegativeButton(android.R.string.cancel, null);
				dialog.show();
			}
		}
		// Data check passed, initialize the engine after a short delay
		else if(result == TextToSpeechHelper.TtsResult.CHECK_OK){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Starts the engine the same way onStart does when the TTS flag is already set.
			ttsHelper.initTts(this);
		}
		// Text-To-Speech engine is initialized
		else if(result == TextToSpeechHelper.TtsResult.SUCCESS){
			// The engine is shared through settings and the service is restarted to use it. The
			// TTS flag is saved so later starts skip the data check. installTtsPref is not reset,
			// so the install row is not added again in this instance.
			this.settings.setTts(tts);
			this.tts = tts;
			if (installTtsPref != null) {
				settingsPrefCat.removePreference(installTtsPref);
			}
			ServiceControl.getInstance(this).startOrUpdateService();
			this.settings.put("TTS", true);
		}
	}
	
	/**
	 * Shown to sponsored users who have not acknowledged the privacy policy; the dialog cannot be
	 * dismissed without a button. Declining turns the app off, stops the service and closes the
	 * screen. Sponsored stays set, so the dialog returns on the next create. Accepting records the
	 * acknowledgement and turns the services on.
	 */
	private void showPrivacyPolicyUpdate() {
		NotificationUtils.removeNotification(this, 333);
		final Dialog dialog = new Dialog(ActivityWhosCalling.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_go_pro_sponsored);
		dialog.setCancelable(false);
		TextView tvMessagePrivacy = dialog.findViewById(R.id.tv_dialog_message_policy);
		TextView tvPolicyAccept = dialog.findViewById(R.id.tv_policy_accept);
		final CheckBox checkBoxDialogPrivacy = dialog.findViewById(R.id.cb_privacy_accept);
		final Button buttonSponsored = dialog.findViewById(R.id.button_dialog_sponsored);
		final Button buttonLight = dialog.findViewById(R.id.button_dialog_cancel);
		buttonLight.setText(R.string.dialog_sponsored_decline);
		tvMessagePrivacy.setText(Html.fromHtml(this.getString(R.string.dialog_gopro_message_sponsored)));
		setupPrivacySpan(tvMessagePrivacy);
		tvPolicyAccept.setText(Html.fromHtml(this.getString(R.string.dialog_sponsored_accept_privacy)));
		checkBoxDialogPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The accept button follows the checkbox, so it can only be pressed while the
				// policy box is ticked.
				buttonSponsored.setEnabled(checkBoxDialogPrivacy.isChecked());
			}
		});
		buttonLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				settings.setGlobalEnabled(false);
				ServiceControl.getInstance(ActivityWhosCalling.this).stopService(true);
				ActivityWhosCalling.this.finish();
			}
		});
		buttonSponsored.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				settings.setAckPrivacy(true);
				setCoreServicesEnabled(true);
			}
		});
		dialog.show();
	}
	
	/**
	 * First-start consent dialog. Ticking the terms box swaps the cancel row for the accept row.
	 * Ticking the privacy box enables the sponsored button. Done closes the screen without setting
	 * sponsoredAsked, so the dialog appears again on the next start.
	 */
	private void askSponsored(final boolean beSponsored) {
		final Dialog dialog = new Dialog(ActivityWhosCalling.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start);
		dialog.setCancelable(false);
		
		TextView tvMessage = dialog.findViewById(R.id.tv_dialog_message);
		TextView tvMessagePrivacy = dialog.findViewById(R.id.tv_dialog_message_policy);
		TextView tvTermsLink = dialog.findViewById(R.id.tv_terms_link);
		TextView tvPolicyAccept = dialog.findViewById(R.id.tv_policy_accept);
		final CheckBox checkBoxDialogPrivacy = dialog.findViewById(R.id.cb_privacy_accept);
		final CheckBox checkBoxDialogTerms = dialog.findViewById(R.id.cb_terms_accept);
		final LinearLayout llCancel = dialog.findViewById(R.id.ll_dialog_buttons_cancel);
		final LinearLayout llAccept = dialog.findViewById(R.id.ll_dialog_buttons_accept);
		final Button buttonSponsored = dialog.findViewById(R.id.button_dialog_sponsored);
		final Button buttonLight = dialog.findViewById(R.id.button_dialog_light);
		final Button buttonDone = dialog.findViewById(R.id.button_dialog_cancel);
		
		// Without the sponsored choice, its button is removed and the light button gets a zero
		// width with weight 3, so it fills the row.
		if (!beSponsored) {
			buttonSponsored.setVisibility(View.GONE);
			buttonLight.setLayoutParams(new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f));
		}
		tvMessage.setText(Html.fromHtml(this.getString(R.string.dialog_welcome_message)));
		tvMessagePrivacy.setText(Html.fromHtml(this.getString(R.string.dialog_welcome_message_sponsored)));
		setupPrivacySpan(tvMessagePrivacy);
		tvPolicyAccept.setText(Html.fromHtml(this.getString(R.string.dialog_sponsored_accept_privacy)));
		tvTermsLink.setText(Html.fromHtml(this.getString(R.string.dialog_sponsored_accept_terms)));
		tvTermsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTerms();
			}
		});
		checkBoxDialogPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonSponsored.setEnabled(checkBoxDialogPrivacy.isChecked());
			}
		});
		checkBoxDialogTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkBoxDialogTerms.isChecked()) {
					llCancel.setVisibility(View.GONE);
					llAccept.setVisibility(View.VISIBLE);
				}
				else {
					llCancel.setVisibility(View.VISIBLE);
					llAccept.setVisibility(View.GONE);

				}
			}
		});
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				ActivityWhosCalling.this.finish();
			}
		});
		buttonLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The light choice records terms consent and that the question was answered. It
				// turns car mode and the services off, then refreshes the rows and the menu so the
				// free-pro item appears.
				settings.setAckTerms(true);
				settings.setSponsoredAsked(true);
				settings.setSponsored(false);
				// In any case we reset the bluetooth
				// option and the car mode settings
				bluetoothPref.setChecked(false);
				settings.setCarMode(false);
				setCoreServicesEnabled(false);
				adMobHelper.update(ActivityWhosCalling.this);
				updateApps();
				invalidateOptionsMenu();
			}
		});
		buttonSponsored.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sponsored choice records both consents, turns the services on and rebuilds
				// the menu so the on/off switch appears. It then asks for the runtime permissions
				// right away.
				dialog.cancel();
				settings.setAckTerms(true);
				settings.setAckPrivacy(true);
				settings.setSponsoredAsked(true);
				settings.setSponsored(true);
				setCoreServicesEnabled(true);
				adMobHelper.update(ActivityWhosCalling.this);
				invalidateOptionsMenu();
				requestPermissions();
			}
		});
		dialog.show();
	}
	
	private void showFeatureNotAvailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_missing_feature_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.dialog_missing_feature_text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}
	
	private void showTerms() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWhosCalling.this);
		builder.setTitle(R.string.dialog_terms_title);
		builder.setCancelable(false);
		builder.setMessage(Html.fromHtml(this.getString(R.string.terms)));
		builder.setNeutralButton(R.string.dialog_terms_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
		// The message view exists only after show, so the text size is set afterwards and guarded
		// against null.
		TextView textView = dialog.findViewById(android.R.id.message);
		if (textView != null) textView.setTextSize(14);
	}
	
	private void showPrivacy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWhosCalling.this);
		builder.setTitle(R.string.menu_privacy);
		builder.setCancelable(false);
		builder.setMessage(Html.fromHtml(this.getString(R.string.privacy)));
		builder.setNeutralButton(R.string.dialog_terms_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
		TextView textView = dialog.findViewById(android.R.id.message);
		if (textView != null) textView.setTextSize(14);
	}
	
	/**
	 * Makes the first occurrence of the privacy link string clickable in the view's current text,
	 * so it must run after that text is set. Example: with the text "Read our privacy policy." and
	 * the link string "privacy policy", the span covers 9 to 23. LinkMovementMethod is needed for
	 * the click to register, and the transparent highlight hides the tap flash.
	 */
	private void setupPrivacySpan(TextView textView) {
		// Linkify the message
		final CharSequence text = textView.getText();
		String privacyString =  getString(R.string.dialog_sponsored_message_privacy_link);
		final SpannableString ss = new SpannableString(text);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				showPrivacy();
			}
		};
		ss.setSpan(clickableSpan, text.toString().indexOf(privacyString),
				text.toString().indexOf(privacyString) + privacyString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(ss);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setHighlightColor(Color.TRANSPARENT);
	}
	
	/**
	 * Switches the six InsightCore services together. The sponsored paths pass true; the pro and
	 * light paths pass false.
	 */
	private void setCoreServicesEnabled(boolean enabled) {
		InsightCore.setConnectivityTestEnabled(enabled);
		InsightCore.setCoverageMapperServiceEnabled(enabled);
		InsightCore.setAppUsageServiceEnabled(enabled);
		InsightCore.setVoiceServiceEnabled(enabled);
		InsightCore.setTrafficAnalyzerEnabled(enabled);
		InsightCore.setWifiScanServiceEnabled(enabled);
	}
	
	private void updateWidget() {
		// Explicit broadcast to OnOffWidgetProvider carrying all of its widget ids, so every
		// placed widget redraws. Sent from onPause so the widgets show the on/off state chosen
		// here.
		Intent intent = new Intent(ActivityWhosCalling.this, OnOffWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), OnOffWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		updateWidget();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is nonzero exactly when
		// something was denied. Example: [0, -1] sums to -1. An empty result array sums to 0 and
		// counts as granted.
		int results = 0;
		boolean blocked = false;
		for (int i = 0; i < grantResults.length; i++) {
			results += grantResults[i];
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				// A denied permission for which no rationale should be shown marks the request as
				// blocked, and the explanation dialog is told so.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
					blocked = true;
				}
			}
		}
		if (results != PackageManager.PERMISSION_GRANTED) {
			PermissionUtils.permissionExplanationDialog(this,
					blocked, settings.isSponsored());
			// Only code 20, from a toggle, deactivates the messenger that caused it. The key is
			// cleared only when a messenger with that key is found.
			if (requestCode == 20) {
				if (appKeyChanged != null && !appKeyChanged.isEmpty()) {
					for(Messenger m : MessengerFactory.getInstance(this).getList()) {
						if (m.getAppKey().equals(appKeyChanged)) {
							m.setActive(this, false);
							appKeyChanged = null;
							break;
						}
					}
				}
			}
		}
	}
	
	private void requestPermissions() {
		PermissionUtils.checkAndRequestPermissions(this, true);
	}
	
	/**
	 * Cannot be dismissed without a button. OK opens the download page in a viewer; cancel asks
	 * AppUpdateHelper to check again after its interval.
	 */
	private void showAppUpdateAvailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_app_update_available_title);
		builder.setCancelable(false);
		builder.setMessage(R.string.dialog_app_update_available_text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://app-updates.example/html/download.html"));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				AppUpdateHelper.checkAgainForUpdateIn(ActivityWhosCalling.this, AppUpdateHelper.UPDATE_CHECK_INTERVAL_24_DAYS);
			}
		});
		builder.create().show();
	}
}
