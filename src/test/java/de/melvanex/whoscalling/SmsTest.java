/*
 * Broadcasts a hand-built SMS_RECEIVED intent carrying one PDU and checks that the SMS messenger
 * announces it with the sender's contact name filled into its text.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class SmsTest extends AppTestBase {

    @Test
    public void incomingSmsIsSpokenWithSenderName() throws Exception {
        installContacts();
        switchOn("SMS");
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(ANNA)});
        // The 3gpp format makes the platform read the PDU as a GSM message.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
        assertEquals("SMS from Anna Schmidt", spoken(1).get(0));
    }

    /** A GSM SMS-DELIVER PDU from an international number, with the text "Hi". */
    private static byte[] deliverPdu(String number) {
        // Only digits are kept, so a plus sign or spaces in the number are dropped.
        String digits = number.replaceAll("[^0-9]", "");
        StringBuilder hex = new StringBuilder("0004");
        // The address length counts digits, not bytes, and is written as two hex digits.
        hex.append(String.format("%02X91", digits.length()));
        // An odd digit count is padded with F so the last byte is filled.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            hex.append(padded.charAt(i + 1)).append(padded.charAt(i));
        hex.append("0000").append("42101021436500").append("02E834");
        // Every two hex characters become one byte; the cast turns values above 7F into negative
        // bytes.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++)
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return pdu;
    }
}
