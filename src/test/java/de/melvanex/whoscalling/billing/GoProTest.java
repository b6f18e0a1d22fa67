package de.melvanex.whoscalling.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import de.melvanex.whoscalling.AppTestBase;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.activity.ActivityAbout;
import de.melvanex.whoscalling.activity.AdMobHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

public class GoProTest extends AppTestBase {

    @Test
    public void upgradeFailsWithoutPaymentAndSponsoredUpgradeRemovesAds() {
        // Before any upgrade, the about screen's ad parent holds a banner as its first child.
        assertTrue(adParent().getChildAt(0) instanceof AdView);
        ActivityGoPro goPro = openGoPro();
        goPro.findViewById(R.id.buttonUpgrade).performClick();
        idle();
        assertEquals("Error purchasing: 6", alertMessage());
        assertFalse(settings.isPro());

        goPro.findViewById(R.id.buttonUpgradeFree).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button sponsored = dialog.findViewById(R.id.button_dialog_sponsored);
        // The sponsored button stays disabled until the privacy checkbox is clicked.
        assertFalse(sponsored.isEnabled());
        dialog.findViewById(R.id.cb_privacy_accept).performClick();
        sponsored.performClick();
        assertTrue(settings.isSponsored());
        assertTrue(settings.getAckPrivacy());
        assertEquals(goPro.getString(R.string.proFreeAlert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A newly built about screen now has no children in its ad parent, so the sponsored state
        // reaches screens created later.
        assertEquals(0, adParent().getChildCount());

        // A screen whose layout has no such parent view gets no ad and no change.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        new AdMobHelper(about, R.id.adParent).update(about);
    }

    @Test
    public void purchaseWithForgedSignatureGrantsNothing() throws Exception {
        String json = "{\"packageName\":\"de.melvanex.whoscalling\",\"productId\":\"premium\","
                + "\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        String signature = Base64.getEncoder().encodeToString("not a signature".getBytes());
        // The next purchase flow delivers this purchase as paid, so the error alert must come from
        // the app refusing it.
        BillingClient.setPurchasesForTest(List.of(new Purchase(json, signature)));
        openGoPro().findViewById(R.id.buttonUpgrade).performClick();
        idle();
        assertEquals("Error purchasing: 6", alertMessage());
        assertFalse(settings.isPro());
    }

    @Test
    public void onlyAnUntamperedPurchaseSignedWithTheKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"productId\":\"premium\",\"purchaseState\":0}";
        // SHA1withRSA over the UTF-8 bytes is the scheme verifyPurchase must accept for the first
        // assertion to hold.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the purchase state from 0 to 1 alters the signed bytes, so the old signature
        // must fail. An empty signature and an empty key must also give false rather than throw.
        assertFalse(Security.verifyPurchase(key, data.replace("0", "1"), signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        assertFalse(Security.verifyPurchase("", data, signature));
    }

    private static ActivityGoPro openGoPro() {
        ActivityGoPro goPro = Robolectric.buildActivity(ActivityGoPro.class).setup().get();
        idle();
        return goPro;
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static LinearLayout adParent() {
        return Robolectric.buildActivity(ActivityAbout.class).setup().get().findViewById(R.id.adParentAbout);
    }
}
