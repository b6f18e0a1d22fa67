/*
 * Builds the settings screen for one messenger, chosen by the "MESSENGER" intent extra. It reads
 * current values from that Messenger object and writes each change straight back to it. onCreate
 * registers the activity as click and change listener on the preferences and then removes the ones
 * that do not fit the messenger kind. onPreferenceChange routes edits to setVolume, setStream or
 * the messenger's setters, and onPreferenceClick opens a pause dialog or a test dialog. setActive
 * enables or disables the dependent preferences and starts or stops the background service through
 * ServiceControl, so every activation change also reaches the service.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import de.melvanex.android.preference.IcsCheckBoxPreference;
import de.melvanex.android.preference.IcsEditTextPreference;
import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerAccessibility;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.widgets.SpinEdit;

/**
 * displays and updates messenger settings
 */
public class ActivityMessenger extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private PreferenceCategory settingCategory;
	/**
	 * Values of these list preferences are integer strings that setVolume, setStream and
	 * onPreferenceChange parse with Integer.parseInt.
	 */
	private ListPreference callVolumePref, volumePref, audioStreamPref;
	private CheckBoxPreference lowerRingPref;
	private Preference pausePref, testPref;
	private IcsEditTextPreference textPref;
	private IcsCheckBoxPreference activePref;
	private AdMobHelper adMobHelper;
	/**
	 * The messenger being edited; every dialog and preference handler writes its result into this
	 * object.
	 */
	private Messenger messenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences_messenger);
		setContentView(R.layout.activity_messenger);
		// check if intent is well formed
		if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("MESSENGER")) {
			// Without the extra the messenger cannot be looked up, so the activity closes before
			// any preference is touched.
			finish();
			return;
		}
		// get messenger
		MessengerFactory messengerFactory = MessengerFactory.getInstance(this);
		// The extra's string is the key the factory resolves to a messenger.
		messenger = messengerFactory.getMessenger(getIntent().getExtras().getString("MESSENGER"));
		settingCategory = (PreferenceCategory) findPreference("settingCategory");
		settingCategory.setTitle(messenger.getAppTitle() + " " + getString(R.string.settings));
		getActionBar().setTitle(messenger.getAppTitle() + " " + getString(R.string.settings));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		pausePref = findPreference("pausePref");
		pausePref.setOnPreferenceClickListener(this);
		activePref = (IcsCheckBoxPreference) findPreference("activePref");
		activePref.setOnPreferenceChangeListener(this);
		activePref.setChecked(messenger.isActive());
		activePref.setIcon(messenger.getDrawable());
		// Summary choice: ring messengers show the calls text; otherwise an exact
		// MessengerAccessibility class (getClass ==, so subclasses do not match) shows the
		// notifications text, and anything else shows the messages text.
		if (messenger.isRing()) {
			activePref.setSummary(R.string.callsActive);
		}
		else {
			if (messenger.getClass() == MessengerAccessibility.class) {
				activePref.setSummary(R.string.notificationsActive);
			}
			else {
				activePref.setSummary(R.string.messagesActive);
			}
		}
		volumePref = (ListPreference) findPreference("volumePref");
		volumePref.setOnPreferenceChangeListener(this);
		callVolumePref = (ListPreference) findPreference("callVolumePref");
		callVolumePref.setOnPreferenceChangeListener(this);
		audioStreamPref = (ListPreference) findPreference("audioStreamPref");
		audioStreamPref.setOnPreferenceChangeListener(this);
		lowerRingPref = (CheckBoxPreference) findPreference("lowerRingPref");
		lowerRingPref.setOnPreferenceChangeListener(this);

		// Ring messengers keep call volume and lower-ring, and reuse pausePref as the advanced
		// call entry. Other messengers keep only the message volume.
		if (messenger.isRing()) {
			settingCategory.removePreference(volumePref);
			pausePref.setTitle(getString(R.string.customCallAdvancedPref));
			pausePref.setSummary(getString(R.string.customCallAdvancedPrefSummary));
		}
		else {
			settingCategory.removePreference(callVolumePref);
			settingCategory.removePreference(lowerRingPref);
		}
		// The stream preference leaves the screen in both cases, but its reference stays in the
		// field and is still updated by setStream and setActive.
		settingCategory.removePreference(audioStreamPref);
		textPref = (IcsEditTextPreference) findPreference("textPref");
		textPref.setOnPreferenceChangeListener(this);
		textPref.setTitle(messenger.getTextTitle());
		textPref.setDescription(messenger.getTextDescription());
		textPref.setText(messenger.getText());
		// The summary mirrors the stored text, and the edit dialog reuses the title taken from the
		// messenger.
		textPref.setSummary(textPref.getText());
		textPref.setDialogTitle(textPref.getTitle());
		testPref = findPreference("testPref");
		testPref.setOnPreferenceClickListener(this);
		// Must run after every preference field is assigned, because setActive touches all of
		// them, including the removed ones.
		setActive(messenger.isActive());
		setVolume(messenger.getVolume());
		setStream(messenger.getStream());

		// Created after setContentView so the helper can find R.id.adParent in the inflated
		// layout.
		adMobHelper = new AdMobHelper(this, R.id.adParent);
	}

	/**
	 * Dialog to change initial notification pause.
	 */
	private void configureNotificationPause() {
		final SpinEdit spinEdit;
		LayoutInflater inflater;
		// The layout is inflated into a fresh LinearLayout that then becomes the dialog's content
		// view.
		LinearLayout view = new LinearLayout(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sms_pauses, view);
		spinEdit = view.findViewById(R.id.SpinEditSmsPauseInitial);
		// The spin edit starts at the messenger's current pause.
		spinEdit.setValue(messenger.getPause());
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.customSmsPausesPref))
				.setView(view)
				.setInverseBackgroundForced(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only OK stores the value; cancel closes the dialog and leaves the
						// messenger unchanged.
						messenger.setPause(spinEdit.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Dialog to configure call pauses and repetitions.
	 */
	@SuppressWarnings("unchecked")
	private void configureRingPause() {
		final Spinner spinnerRepeat;
		final SpinEdit spinEditBetween;
		LayoutInflater inflater;
		ArrayAdapter<TextItemPair<Integer>> adapter;
		final SpinEdit spinEdit;

		// Final because the OK listener looks the spin edits up again through this view.
		final LinearLayout view = new LinearLayout(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_pauses, view);
		spinEdit = view.findViewById(R.id.SpinEditPauseInitial);
		spinEdit.setValue(messenger.getPause());

		spinEditBetween = view.findViewById(R.id.SpinEditPauseBetween);
		spinEditBetween.setValue(messenger.getPauseBetween());
		spinnerRepeat = view.findViewById(R.id.spinnerRepeat);

		adapter = new ArrayAdapter<TextItemPair<Integer>>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		// Repetition choices are none = 0, then 1 to 5, and infinite stored as Integer.MAX_VALUE;
		// toString of each pair gives the spinner text.
		adapter.add(new TextItemPair<Integer>(getString(R.string.none), 0));
		adapter.add(new TextItemPair<Integer>("1", 1));
		adapter.add(new TextItemPair<Integer>("2", 2));
		adapter.add(new TextItemPair<Integer>("3", 3));
		adapter.add(new TextItemPair<Integer>("4", 4));
		adapter.add(new TextItemPair<Integer>("5", 5));
		adapter.add(new TextItemPair<Integer>(getString(R.string.infinite), Integer.MAX_VALUE));

		spinnerRepeat.setAdapter(adapter);

		int actRepeat = messenger.getRepetitions();

		// Selects the entry whose value equals the stored repetitions, with the Integer unboxed
		// for the comparison. If nothing matches, no setSelection call is made.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextItemPair<Integer> repeat = adapter.getItem(i);
			if (repeat.getItem() == actRepeat) {
				spinnerRepeat.setSelection(i);
				break;
			}
		}

		// A pause between repetitions only applies when repeating, so 0 repetitions disables it.
		spinEditBetween.setEnabled(actRepeat > 0);

		spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Integer repeat = ((TextItemPair<Integer>) spinnerRepeat.getItemAtPosition(position)).getItem();
				// The same rule is applied live whenever the user picks another repetition count.
				spinEditBetween.setEnabled(repeat > 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.customCallAdvancedPref))
				.setView(view)
				.setInverseBackgroundForced(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								SpinEdit se;

								// These lookups return the same widgets as spinEdit and
								// spinEditBetween, read at the moment OK is pressed.
								se = view.findViewById(R.id.SpinEditPauseInitial);
								messenger.setPause(se.getValue());
								se = view.findViewById(R.id.SpinEditPauseBetween);
								messenger.setPauseBetween(se.getValue());
								// For example, choosing the infinite entry stores
								// Integer.MAX_VALUE as the repetitions.
								messenger.setRepetitions(((TextItemPair<Integer>) spinnerRepeat.getSelectedItem()).getItem());
							}
						})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The pause entry opens the call dialog for ring messengers and the single-pause dialog
		// otherwise.
		if (preference == pausePref) {
			if (messenger.isRing()) {
				configureRingPause();
			}
			else {
				configureNotificationPause();
			}
			return true;
		}
		if (preference == testPref) {
			// A test needs the text-to-speech engine held by GlobalSettings; when it is null only
			// a toast is shown.
			if (GlobalSettings.getInstance(this).getTts() == null) {
				Toast.makeText(this, getString(R.string.ttsErrorMessage), Toast.LENGTH_LONG).show();
			}
			else {
				new TestDialog(this, messenger).getDialog().show();
			}
		}

		// Reached for testPref as well as for unknown preferences, so the test click also reports
		// false.
		return false;
	}

	/**
	 * set custom defined volume
	 */
	private void setVolume(int volume) {
		String[] values;
		String[] labels;
		ListPreference pref;

		// Ring and message volumes use separate value and label arrays. values[i] and labels[i]
		// must stay parallel.
		if (messenger.isRing()) {
			// Ring messengers use the ring arrays and callVolumePref, the others the sms arrays
			// and volumePref.
			values = getResources().getStringArray(R.array.ring_volume_values);
			labels = getResources().getStringArray(R.array.ring_volume);
			pref = callVolumePref;
		}
		else {
			values = getResources().getStringArray(R.array.sms_volume_values);
			labels = getResources().getStringArray(R.array.sms_volume);
			pref = volumePref;
		}
		// The volume is stored only when it appears in values, so an unknown volume changes
		// nothing. Example: if values holds "2" at index 1, volume 2 gets summary labels[1].
		for (int i = 0; i < values.length; i++) {
			if (Integer.parseInt(values[i]) == volume) {
				pref.setSummary(labels[i]);
				messenger.setVolume(volume);
				// ListPreference stores strings, so the int is converted back.
				pref.setValue(volume + "");
			}
		}
	}

	/**
	 * set stream
	 */
	private void setStream(int stream) {
		String[] values;
		String[] labels;
		// Same lookup as setVolume: the stream is applied only when found in the values array, and
		// the label at the same index becomes the summary.
		values = getResources().getStringArray(R.array.ring_audio_stream_values);
		for (int i = 0; i < values.length; i++) {
			if (Integer.parseInt(values[i]) == stream) {
				labels = getResources().getStringArray(R.array.ring_audio_stream);
				audioStreamPref.setSummary(labels[i]);
				messenger.setStream(stream);
				audioStreamPref.setValue(stream + "");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == volumePref || preference == callVolumePref) {
			// List preference values arrive as strings; returning true lets the framework keep the
			// new value.
			int volume = Integer.parseInt((String) newValue);
			setVolume(volume);
			return true;
		}
		if (preference == audioStreamPref) {
			int stream = Integer.parseInt((String) newValue);
			setStream(stream);
			return true;
		}
		if (preference == lowerRingPref) {
			messenger.setLowerRing((Boolean) newValue);
			return true;
		}
		if (preference == textPref) {
			String text = (String) newValue;
			// An empty text is replaced by "*" in the widget, summary and messenger. Returning
			// false stops the framework from storing the empty string.
			if (text.equals("")) {
				((IcsEditTextPreference) preference).setText("*");
				preference.setSummary("*");
				messenger.setText("*");
				return false;
			}
			preference.setSummary(text);
			messenger.setText(text);
			return true;
		}
		if (preference == activePref) {
			boolean active = (Boolean) newValue;
			// The state returned by messenger.setActive, not the requested one, is applied. The
			// method then falls through to return false, so the framework does not overwrite the
			// checkbox that setActive already set.
			active = messenger.setActive(this, active);
			setActive(active);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is logged; no other action follows.
		if (requestCode == 48879) {
			Log.d("ActivityMessenger", "onActivityResult: " + resultCode);
		}
	}

	/**
	 * maintain activation controls
	 */
	private void setActive(boolean active) {
		// Covers all seven dependent controls, whether or not they are still shown on the screen.
		pausePref.setEnabled(active);
		volumePref.setEnabled(active);
		textPref.setEnabled(active);
		audioStreamPref.setEnabled(active);
		callVolumePref.setEnabled(active);
		testPref.setEnabled(active);
		lowerRingPref.setEnabled(active);
		activePref.setChecked(active);

		// Deactivation stops the service with false passed; activation starts it or updates a
		// running one.
		if (active == false) {
			ServiceControl.getInstance(this).stopService(false);
		}
		else {
			ServiceControl.getInstance(this).startOrUpdateService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes the ad if the user became pro or sponsored while away from this screen.
		adMobHelper.update(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pairs a display text with a value for the repetition spinner; ArrayAdapter shows toString,
	 * which returns the text.
	 */
	public class TextItemPair<T> {

		private String text;
		private T item;

		/**
		 * Create a new TextItemPair.
		 * @param text the display text
		 * @param item the item
		 */
		public TextItemPair(String text, T item) {
			this.text = text;
			this.item = item;
		}

		public String getText() {
			return text;
		}

		public T getItem() {
			return item;
		}

		@Override
		public String toString() {
			return getText();
		}
	}
}
