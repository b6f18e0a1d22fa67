/*
 * Lists the device contacts and lets the user edit, per contact, whether it is active and a custom
 * name to be spoken instead of the display name. Contacts are loaded once in onCreate through
 * ContactHelper. Every row gets this activity as its click listener, so a tap lands in onClick,
 * which builds the edit dialog. The dialog's test button speaks the chosen name through the shared
 * text-to-speech engine, and OK saves the settings by contact id through ContactHelper and redraws
 * the list.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.preferences.ContactItem;
import de.melvanex.whoscalling.utils.ContactHelper;

import java.util.HashMap;
import java.util.List;

public class ActivityContacts extends ListActivity implements View.OnClickListener
{
    private ContactAdapter contactAdapter;
    private ContactHelper contactHelper;
    private AdMobHelper adMobHelper;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);
        contactHelper = new ContactHelper(this);

        // The list is built only here; onResume refreshes the ad alone.
        List<ContactHelper.ContactInformation> contactList = contactHelper.GetContactName("");

        contactAdapter = new ContactAdapter(this, 0);

        for(ContactHelper.ContactInformation info: contactList){
            contactAdapter.add(info);
        }

        getListView().setAdapter(contactAdapter);

        getActionBar().setTitle(R.string.customEditContactsPref);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        adMobHelper = new AdMobHelper(this, R.id.adParent);
    }

    @Override
    public void onClick(View view)
    {
        // The cast holds because ContactAdapter registers this listener only on ContactItem rows.
        final ContactItem contactItem = (ContactItem)view;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog,null,false);

        final EditText input = layout.findViewById(R.id.EditTextCustomName);
        final CheckBox cbActive = layout.findViewById(R.id.CheckBoxContactActive);
        final CheckBox cbCustom = layout.findViewById(R.id.CheckBoxUseCustomName);
        final ImageButton testButton = layout.findViewById(R.id.imageButtonTest);

        // customInfo is the object the dialog edits in place and later hands to setCustomInfo;
        // both it and contactInfo are taken from the row as it stood when tapped.
        final ContactHelper.ContactCustomInformation customInfo = contactItem.getContactCustomInformation();
        final ContactHelper.ContactInformation contactInfo = contactItem.getContactInformation();

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> ttsParameters = new HashMap<String, String>();
                // The test uses the typed text when the custom box is ticked and the display name
                // otherwise, and passes it through phoneNumberToTts before speaking.
                String ttsText =
                        cbCustom.isChecked() ? input.getText().toString() : contactInfo.getDisplayName();

                // Playback uses the music stream, QUEUE_FLUSH drops anything still queued, and the
                // final text also serves as the utterance id.
                ttsParameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                ttsText = ContactHelper.phoneNumberToTts(ttsText);
                ttsParameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsText);
                GlobalSettings.getInstance(ActivityContacts.this).getTts().speak(
                        ttsText, TextToSpeech.QUEUE_FLUSH, ttsParameters);

            }
        });

        // disable test button if tts is not available
        testButton.setEnabled( GlobalSettings.getInstance(this).getTts() != null);

        // An empty stored custom name pre-fills the field with the display name, so the field
        // opens empty only if that name is empty too.
        String customName = customInfo.customName;

        if(customName.equals("")){
            customName = contactInfo.getDisplayName();
        }

        input.setText(customName);
        cbActive.setChecked(customInfo.isActive);
        cbCustom.setChecked(customInfo.useCustomName);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.EditContactDialog))
                .setView(layout)
                .setInverseBackgroundForced(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        customInfo.customName = input.getText().toString();

                        // An empty name cannot serve as the custom name, so the flag is cleared
                        // whatever the checkbox says. For example, clearing the field and ticking
                        // the box saves useCustomName as false.
                        if ( !customInfo.customName.equals("") ) {
                            customInfo.useCustomName = cbCustom.isChecked();
                        } else {
                            customInfo.useCustomName = false;
                        }

                        customInfo.isActive = cbActive.isChecked();

                        // The settings are saved by contact id first; the tapped row is then
                        // rebound, and notifyDataSetChanged redraws the visible rows.
                        contactHelper.setCustomInfo(contactInfo.getContactId(), customInfo);

                        contactItem.setContactInformation(contactInfo);
                        contactAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    private class ContactAdapter extends ArrayAdapter<ContactHelper.ContactInformation>
    {
        private Context context;

        public ContactAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            this.context = context;

            contactHelper = new ContactHelper(ActivityContacts.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ContactHelper.ContactInformation info = getItem(position);

            ContactItem contactItem;

            if (convertView != null)
            {
                contactItem = (ContactItem) convertView;
                contactItem.setContactInformation(info);
            }
            else {
                contactItem = new ContactItem(context, info);
            }

            // Set on each bind, whether the row is recycled or new, so every shown row sends its
            // taps to onClick.
            contactItem.setOnClickListener(ActivityContacts.this);

            return contactItem;
        }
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
