/*
 * Covers offline work: switching the reader offline, paying while offline so each payment is
 * queued locally, and later posting the queue to the server. payOffline drives one payment to its
 * queued state, and balance asks the server for a card's balance through the OAuth client without
 * the UI. The tests check which rows leave the queue and when offline mode ends.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.reader.model.OAuthClient;
import app.reader.model.TransactionSession;

public class OfflineJobsTest extends JobTest {

    /**
     * Runs one offline payment from the choose screen and comes back to it. The amount screen
     * shows an offline maximum of $25.00 in place of a balance. The choose screen's counter must
     * then read Uploaded 0 of n, where n is the queue size at that moment: 1 after the first call,
     * 2 after the second.
     */
    private void payOffline(String card, String amount) {
        driver.type(R.id.txt_pik, card);
        driver.click(R.id.btn_go);
        driver.awaitScreen(PerformTransactionActivity.class);
        driver.await("amount entry", () -> driver.top().findViewById(R.id.btn_pay) != null);
        assertEquals("Snack Bar offline maximum:", driver.text(R.id.txt_balance_label));
        assertEquals("$25.00", driver.text(R.id.txt_balance));
        driver.type(R.id.txt_payment_amount, amount);
        driver.click(R.id.btn_pay);
        driver.await("result", () -> driver.top().findViewById(R.id.btn_again) != null);
        assertEquals("Approved offline", driver.text(R.id.txt_message));
        driver.top().finish();
        driver.awaitScreen(ChooseTransactionActivity.class);
        int queued = TransactionSession.getInstance().getOfflineQueue().getCount();
        driver.await("queue count", () -> driver.text(R.id.txt_postOfflineProgress).equals("Uploaded 0 of " + queued));
    }

    private String balance(String card) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "swipe");
        params.put("carddata", card);
        params.put("accttype", "svc");
        // Posts a swipe fetch for the card straight to the server and returns the reply text,
        // which the tests search for the formatted balance.
        return driver.app.getOAuthClient().postParameters(driver.top(), OAuthClient.FETCH_PATH, params);
    }

    @Test
    public void offlinePaymentsAreQueuedThenPostedAndRefusedOnesStay() throws Exception {
        driver.signIn();
        driver.click(R.id.btn_workOnOffline);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.txt_working_offline).getVisibility());
        assertEquals("Work online", driver.text(R.id.btn_workOnOffline));

        payOffline("9876543210", "$4.00");
        payOffline("1111", "$2.00");
        assertEquals("Uploaded 0 of 2", driver.text(R.id.txt_postOfflineProgress));

        // Posting refuses card 1111 as unknown, so one row stays queued, the toast names the error
        // and the reader stays offline. The accepted row's payment shows in the server balance for
        // 9876543210.
        driver.click(R.id.btn_postOfflines);
        driver.await("upload", () -> TransactionSession.getInstance().getOfflineQueue().getCount() == 1
                && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Unknown card"));
        assertTrue(balance("9876543210").contains("\"FormattedBalance\":\"116.00\""));
        assertEquals("1111", TransactionSession.getInstance().getOfflineQueue().getNextRecord().getAsString("carddata"));
        assertTrue(TransactionSession.getInstance().isOfflineMode());
    }

    @Test
    public void postingEveryRowBringsReaderBackOnline() throws Exception {
        driver.signIn();
        driver.click(R.id.btn_workOnOffline);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        payOffline("5555666677", "$1.50");
        driver.click(R.id.btn_postOfflines);
        // With every row accepted, the queue empties, offline mode ends and the post button is
        // hidden. The server balance includes the $1.50 payment.
        driver.await("upload", () -> !TransactionSession.getInstance().isOfflineMode());
        assertEquals(0, TransactionSession.getInstance().getOfflineQueue().getCount());
        assertEquals(View.GONE, driver.top().findViewById(R.id.btn_postOfflines).getVisibility());
        assertTrue(balance("5555666677").contains("\"FormattedBalance\":\"8.50\""));
    }
}
