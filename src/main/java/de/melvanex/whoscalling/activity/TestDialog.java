/*
 * Shows a dialog where the user types a caller text and hears it announced as a simulated incoming
 * call or message. The constructor gathers contact names and numbers into a sorted, duplicate-free
 * suggestion list. getDialog must run before onClick, because it creates the views that the click
 * and dismiss handlers read. Each click stops any running RingThread before it starts a new one.
 * When the dialog closes, the typed text is saved to GlobalSettings under TEXT_WHO, so it is
 * restored the next time the dialog opens.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.RingThread;
import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.utils.ContactHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds and displays a "test"-dialog to simulate incoming calls with custom strings.
 */
public class TestDialog implements View.OnClickListener, RingThread.OnRingFinishedListener {

    /**
     * Settings key for the last typed test text; getDialog reads it and the dismiss handler writes
     * or resets it.
     */
    public static final String TEXT_WHO = "TextWho";
    private Context context;
    private Messenger messenger;
    private ArrayAdapter<String> actvTestAdapter;
    private AutoCompleteTextView actvTest;
    private ToggleButton buttonTest = null;
    private Button buttonSmsTest = null;
    /**
     * Thread of the current announcement, null until the first start; onClick and the dismiss
     * handler interrupt it, and each new start replaces it.
     */
    private RingThread ringThread = null;

    /**
     * Gets information from contacts for auto complete.
     * @param context the Context
     * @param messenger instance of messenger. Can be either phone or sms
     */
    public TestDialog(Context context, Messenger messenger) {
        this.context = context;
        this.messenger = messenger;

        // Offers as suggestions the display, family and given names plus every phone number of the
        // contacts returned for an empty query. The TreeSet drops duplicates, so a given name
        // shared by two contacts is offered once.
        List<ContactHelper.ContactInformation> contactsInformation = new ContactHelper(context).GetContactName("");
        Set<String> names = new TreeSet<>();
        for (ContactHelper.ContactInformation ci : contactsInformation) {
            names.add(ci.getDisplayName());
            names.add(ci.getFamilyName());
            names.add(ci.getGivenName());

            for (String s : ci.getPhoneNumber())
                names.add(s);
        }

        // Copies the set into a list for the ArrayAdapter; sorting keeps the suggestions in
        // natural string order.
        List<String> sortedNames = new LinkedList<>();
        for (String n : names)
            sortedNames.add(n);
        Collections.sort(sortedNames);

        actvTestAdapter = new ArrayAdapter<>(context,R.layout.list_item, sortedNames);
    }

    /**
     * Builds and returns the complete dialog, ready to be displayed
     * @return Dialog ready to show
     */
    public AlertDialog getDialog() {
        LinearLayout dialogTest = new LinearLayout(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.test, dialogTest);
        actvTest = dialogTest.findViewById(R.id.ACTVTest);
        actvTest.setAdapter(actvTestAdapter);
        // Restores the last saved text, or falls back to the EditTextWho string when nothing is
        // stored; the dismiss handler compares against that same string.
        String text = GlobalSettings.getInstance(context).getString(TEXT_WHO, context.getResources().getString(R.string.EditTextWho));
        actvTest.setText(text);

        buttonTest = dialogTest.findViewById(R.id.ToggleButtonTest);
        buttonSmsTest = dialogTest.findViewById(R.id.ButtonSmsTest);
        // Only one trigger is shown: the toggle for a ringing messenger, the plain button
        // otherwise; both share onClick.
        if (messenger.isRing())
            buttonSmsTest.setVisibility(View.GONE);
        else
            buttonTest.setVisibility(View.GONE);

        // Close keyboard if it should pop up
        actvTest.clearFocus();
        buttonTest.setOnClickListener(this);
        buttonSmsTest.setOnClickListener(this);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.customTestPref))
                .setView(dialogTest)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops a running announcement when the dialog closes, then saves the text. If the
                // text still equals the default EditTextWho string, the key is reset rather than
                // stored, so getDialog falls back to the default again; any other text, including
                // an empty one, is stored.
                if (ringThread != null)
                    ringThread.interrupt();
                // Clear shared preference if "empty"
                if (actvTest.getText().toString().equals(context.getResources().getString(R.string.EditTextWho)))
                    GlobalSettings.getInstance(context)
                            .reset(TEXT_WHO);
                else
                    GlobalSettings.getInstance(context)
                            .put(TEXT_WHO, actvTest.getText().toString());
            }
        });


        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Stops the previous announcement first and waits up to 5 seconds for its thread to end;
        // if it takes longer, the new one starts anyway.
        if (ringThread != null) {
            ringThread.interrupt();
            try {
                Log.d("RingThread", "joining RingThread");
                ringThread.join(5000);
                Log.d("RingThread", "joining RingThread done");
            } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // A new announcement starts for the SMS button, or for the toggle only when this click
        // turned it on. Turning the toggle off only runs the interrupt above. Example: toggle
        // checked, so a ring starts; tapped again and unchecked, so the old thread is only
        // stopped.
        if (v != null && (v != buttonTest || buttonTest.isChecked())) {
            // The SMS button stays disabled until OnRingFinished enables it again.
            buttonSmsTest.setEnabled(false);
            String testString = actvTest.getText().toString();
            // Each typed line becomes one message line, with either line ending accepted:
            // "Anna\r\nhello" gives ["Anna", "hello"].
            String[] lines = testString.split("\\r?\\n");
            String ttsString = messenger.processMessage(
                    new Message(messenger.getAppKey(), lines));

            ringThread = new RingThread(
                    GlobalSettings.getInstance(context).getTts(),
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                    messenger,
                    context);

            ringThread.start(ttsString, this/* onFinishedListener */, true);
        }

    }

    @Override
    public void OnRingFinished() {
        // View.post runs the re-enable on the UI thread, where view changes must happen, whichever
        // thread reports the end of the ring.
        buttonSmsTest.post(new Runnable() {
            @Override
            public void run() {
                buttonSmsTest.setEnabled(true);
            }
        });
    }
}
