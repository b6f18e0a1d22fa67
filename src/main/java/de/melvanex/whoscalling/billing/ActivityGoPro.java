/*
 * Screen that offers two upgrade routes. One is a paid in-app purchase carried out by GoPro. The
 * other is a free sponsored route: the user must accept a privacy text before flags are set and
 * InsightCore services are switched on. Both buttons start disabled and are first enabled by
 * setWaitScreen(false), once GoPro reports its owned-purchases query or a purchase result. GoPro
 * callbacks are wrapped in runOnUiThread before they touch views or dialogs, and onDestroy ends
 * the billing connection.
 */
package de.melvanex.whoscalling.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.umlaut.crowd.InsightCore;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;

public class ActivityGoPro extends Activity implements GoPro.OnBillingListener, View.OnClickListener {

    static final String TAG = "ActivityGoPro";

    /**
     * Created in onCreate, which starts the billing connection; disposed in onDestroy.
     */
    private GoPro goPro;
    private Button buttonUp;
    private Button buttonUpFree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pro);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        buttonUp = findViewById(R.id.buttonUpgrade);
        buttonUp.setOnClickListener(this);
        // Kept disabled until GoPro answers the owned-purchases query, so no purchase can start
        // before billing has answered.
        buttonUp.setEnabled(false);

        buttonUpFree = findViewById(R.id.buttonUpgradeFree);
        buttonUpFree.setOnClickListener(this);
        buttonUpFree.setEnabled(false);

        // Passing this activity as listener routes the setup, inventory and purchase results to
        // the three callback methods below.
        goPro = new GoPro(this, this);

        // Update activity for free version
        if (GlobalSettings.getInstance(this).isSponsored()) {
            // A user who is already sponsored sees only the paid upgrade.
            buttonUpFree.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        // The wait screen disables both buttons, which blocks a second click while the purchase
        // flow starts. For the sponsored button it is cleared at once, because only a local dialog
        // follows.
        setWaitScreen(true);
        if (v.equals(buttonUp)) {
            goPro.upgradeApp(this);
        } else if (v.equals(buttonUpFree)) {
            setWaitScreen(false);
            showPrivacyPolicy();
        }
    }

    /**
     * Sets Sponsored Flag in GlobalSettings and shows an alert that closes the Activity
     */
    void upgradeToSponsored() {
        // Set -Sponsored- Flag in GlobalSettings
        GlobalSettings globalSettings = GlobalSettings.getInstance (this);
        // Reached from the sponsor button of the privacy dialog. It records both the sponsored
        // state and the privacy acceptance, then switches on six InsightCore services; nothing in
        // this class turns them off again.
        globalSettings.setSponsored(true);
        // Set Privacy Policy Flag in GlobalSettings
        globalSettings.setAckPrivacy(true);

        // Enable libs
        InsightCore.setConnectivityTestEnabled(true);
        InsightCore.setCoverageMapperServiceEnabled(true);
        InsightCore.setAppUsageServiceEnabled(true);
        InsightCore.setVoiceServiceEnabled(true);
        InsightCore.setTrafficAnalyzerEnabled(true);
        InsightCore.setWifiScanServiceEnabled(true);
        // Show proFreeAlert
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        // The alert can only be closed with its OK button, which dismisses it and finishes the
        // activity.
        bld.setTitle(R.string.proFreeAlert_title);
        // User should only be able to close the alert with OK Button
        bld.setCancelable(false);
        bld.setMessage(R.string.proFreeAlert_text);
        bld.setPositiveButton(R.string.proFreeAlert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog alert = bld.create();
        alert.show();
    }

    private void showPrivacyPolicy() {
        // Builds a non-cancelable consent dialog from a custom layout: policy text with a
        // clickable privacy link, a checkbox, a sponsor button and a cancel button. Only the
        // sponsor button leads to upgradeToSponsored. Cancel just closes the dialog and leaves the
        // settings untouched.
        final Dialog dialogTerms = new Dialog(this);
        dialogTerms.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTerms.setContentView(R.layout.dialog_go_pro_sponsored);
        dialogTerms.setCancelable(false);

        final TextView dPolicy = dialogTerms.findViewById(R.id.tv_dialog_message_policy);
        TextView dPrivacy = dialogTerms.findViewById(R.id.tv_policy_accept);
        final CheckBox checkBoxDialogPrivacy = dialogTerms.findViewById(R.id.cb_privacy_accept);
        final Button buttonSponsored = dialogTerms.findViewById(R.id.button_dialog_sponsored);
        Button buttonDialogCancel = dialogTerms.findViewById(R.id.button_dialog_cancel);

        dPolicy.setText(Html.fromHtml(getString(R.string.dialog_gopro_message_sponsored)));
        setupPrivacySpan(dPolicy);

        dPrivacy.setText(Html.fromHtml(getString(R.string.dialog_sponsored_accept_privacy)));
        // On each click the sponsor button's enabled state is set to match the checkbox, so
        // unchecking disables it again.
        checkBoxDialogPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSponsored.setEnabled(checkBoxDialogPrivacy.isChecked());
            }
        });

        buttonDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTerms.cancel();
            }
        });

        buttonSponsored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the consent dialog before the sponsored alert is shown.
                dialogTerms.cancel();
                upgradeToSponsored();
            }
        });

        dialogTerms.show();
    }

    private void setupPrivacySpan(TextView tv) {
        // Makes the first occurrence of the privacy link string inside the rendered text
        // clickable, and a tap opens showPrivacy. The search runs on the text after Html.fromHtml,
        // so the link string must match the visible wording. Example: the text "Read our privacy
        // policy" with the link "privacy policy" gives a span from 9 to 23.
        final CharSequence text = tv.getText();
        String sPrivacy = getString(R.string.dialog_sponsored_message_privacy_link);

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showPrivacy();
            }
        }, text.toString().indexOf(sPrivacy), text.toString().indexOf(sPrivacy) + sPrivacy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(ss);
        // LinkMovementMethod passes taps on to the ClickableSpan, without which the span would not
        // react; the transparent highlight hides the tap color.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    private void showPrivacy() {
        // Shows the privacy text in a non-cancelable alert that is closed with its back button.
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.menu_privacy);
        d.setCancelable(false);
        d.setMessage(Html.fromHtml(getString(R.string.privacy)));
        d.setNeutralButton(R.string.dialog_terms_back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // set font size
        Dialog dialog = d.create();
        dialog.show();
        // The message view is looked up after show(), because the dialog builds its content when
        // it is shown; the null check skips resizing if the view is absent.
        TextView tv = dialog.findViewById(android.R.id.message);
        if(tv != null) {
            tv.setTextSize(14);
        }
    }

    void setWaitScreen(boolean set) {
        // The progress bar is visible exactly while both upgrade buttons are disabled.
        findViewById(R.id.progressBarWait).setVisibility(set ? View.VISIBLE : View.GONE);
        buttonUp.setEnabled(!set);
        buttonUpFree.setEnabled(!set);
    }

    /**
     * Logs the error and shows it in an alert whose OK only closes the alert, so the activity
     * stays open.
     */
    void complain(String message) {
        Log.e(TAG, "Error: " + message);
        alert(message, null);
    }

    void alert(String message, DialogInterface.OnClickListener okListener) {
        android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", okListener);
        Log.d(TAG, "Showing alert dialog: " + message);
        // Developer users also get a cancel button.
        if (GlobalSettings.getInstance(this).isDeveloper()) {
            bld.setNegativeButton(android.R.string.cancel, null);
        }
        bld.create().show();
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection so the client does not outlive the activity.
        goPro.dispose();
        super.onDestroy();
    }

    @Override
    public void onIabSetupFinished(int result) {
        Log.d(TAG, "onIabSetupFinished: " + result);
        runOnUiThread(new Runnable() {
            public void run() {
                if (result != BillingClient.BillingResponseCode.OK) {
                    // oh noes, there was a problem.
                    alert(getString(R.string.proConnectionError), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onIabPurchaseFinished(int result, final boolean premium) {
        Log.d(TAG, "onIabPurchaseFinished: " + result + ", Premium: " + premium);
        runOnUiThread(new Runnable() {
            public void run() {
                // premium is true only after GoPro has checked the purchase and, if needed,
                // consumed it. The pro flag is stored before the message appears, and an
                // ITEM_ALREADY_OWNED code passed through from GoPro switches the text to
                // proAlready.
                if (premium) {
                    // give user access to premium content and update the UI
                    GlobalSettings.getInstance(getApplicationContext()).setPro(true);
                    Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                    String message = getString(R.string.proThanks);
                    if (result == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        message = getString(R.string.proAlready);
                    }
                    alert(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                } else {
                    // A failed or cancelled purchase shows its numeric response code in the error
                    // alert, and the activity stays open.
                    complain("Error purchasing: " + result);
                }
                // Runs on both paths and enables the buttons again so the user can retry.
                setWaitScreen(false);
            }
        });
    }

    @Override
    public void onQueryInventoryFinished(int result, final boolean premium) {
        Log.d(TAG, "onQueryInventoryFinished: " + result + ", Premium: " + premium);
        runOnUiThread(new Runnable() {
            public void run() {
                // A failed query ends the activity once the connection error is acknowledged. A
                // found premium purchase restores the pro flag and tells the user, again finishing
                // on OK. With OK and no premium purchase, only setWaitScreen(false) runs, which is
                // what first enables the upgrade buttons.
                if (result != BillingClient.BillingResponseCode.OK) {
                    alert(getString(R.string.proConnectionError), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                } else if (premium){
                    GlobalSettings.getInstance(getApplicationContext()).setPro(true);
                    alert(getString(R.string.proAlready), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }

                    });
                }

                setWaitScreen(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back key.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
