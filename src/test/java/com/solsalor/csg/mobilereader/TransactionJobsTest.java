/*
 * Runs the transaction jobs after sign-in: hand-entered cards, stored-value payments and refunds,
 * meals and activities with or without verification, chosen codes, comments, repeated cards and
 * offline fallback. Server settings changed before signIn shape the config the app downloads and
 * the tabs it shows. The helpers wrap driver steps with waits: handEnter opens the transaction
 * screen for a card, awaitView waits for a server reply to reveal a view, approveAndExpect runs
 * verification, and tab and chooseItem pick a transaction type or list entry. Results are read
 * from screen texts and from TransactionSession.getInstance().buildRequestParams.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.reader.model.TransactionSession;

public class TransactionJobsTest extends JobTest {

    /**
     * Typing into txt_pik and pressing Go must lead to PerformTransactionActivity; awaitScreen
     * fails after its timeout if the card is ignored.
     */
    private void handEnter(String card) {
        driver.type(R.id.txt_pik, card);
        driver.click(R.id.btn_go);
        driver.awaitScreen(PerformTransactionActivity.class);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so this waits until
     * the screen reveals the view after the server's reply.
     */
    private void awaitView(int id) {
        driver.await(driver.app.getResources().getResourceEntryName(id),
                () -> driver.top().findViewById(id) != null && driver.top().findViewById(id).isShown());
    }

    /**
     * With verification on, the patron's name is checked before Approve is pressed; the result
     * message appears after the server answers.
     */
    private void approveAndExpect(String name, String message) {
        awaitView(R.id.btn_approve);
        assertEquals(name, driver.text(R.id.txt_name));
        driver.click(R.id.btn_approve);
        awaitView(R.id.btn_again);
        assertEquals(message, driver.text(R.id.txt_message));
    }

    /**
     * With all types allowed, tab 0 is stored value, tab 1 meals and tab 2 activities.
     */
    private void tab(int index) {
        ((ChooseTransactionActivity) driver.top()).getSupportActionBar().selectTab(
                ((ChooseTransactionActivity) driver.top()).getSupportActionBar().getTabAt(index));
        driver.settle();
    }

    private void chooseItem(int button, int item) {
        driver.click(button);
        AlertDialog dialog = driver.dialog();
        // A null view is accepted here; the list's listener gets item as both its position and its
        // id.
        dialog.getListView().performItemClick(null, item, item);
        driver.settle();
    }

    @Test
    public void storedValuePaymentShowsServersNewBalanceAndPhoto() throws Exception {
        // DefaultAmount prefills the amount field; paying $3.50 from $25.00 leaves $21.50.
        driver.setting("DefaultAmount", "1.15");
        driver.signIn();
        handEnter("1234567890");
        awaitView(R.id.btn_pay);
        assertEquals("Alex Rivera", driver.text(R.id.txt_name));
        assertEquals("$25.00", driver.text(R.id.txt_balance));
        assertEquals("$1.15", driver.text(R.id.txt_payment_amount));
        driver.type(R.id.txt_payment_amount, "$3.50");
        driver.click(R.id.btn_pay);
        awaitView(R.id.btn_again);
        assertEquals("Approved, balance $21.50", driver.text(R.id.txt_message));
        assertEquals("$3.50", driver.text(R.id.txt_payment_amount));
        awaitView(R.id.img_patron);
    }

    @Test
    public void refundNeedsApprovalWhenVerificationIsOn() throws Exception {
        driver.setting("RequiresVerification", "1");
        driver.signIn();
        handEnter("5555666677");
        awaitView(R.id.btn_refund);
        driver.click(R.id.btn_refund);
        // The refund button makes the next payment negative, $-1.00, and the payment then waits
        // for approval because verification is on.
        assertEquals("$-1.00", driver.text(R.id.txt_payment_amount));
        driver.click(R.id.btn_pay);
        approveAndExpect("Casey Morgan", "Refund approved, balance $11.00");
    }

    @Test
    public void declinedPaymentShowsServersReason() throws Exception {
        driver.signIn();
        handEnter("2222333344");
        awaitView(R.id.btn_pay);
        driver.type(R.id.txt_payment_amount, "$5.00");
        driver.click(R.id.btn_pay);
        awaitView(R.id.btn_again);
        assertEquals("Insufficient funds", driver.text(R.id.txt_message));
        // The declined result shows the server's reason and a Declined label on the screen.
        assertTrue(driver.screen().contains("Declined"));
    }

    @Test
    public void mealIsDeniedOrApprovedAtVerification() throws Exception {
        driver.setting("RequiresVerification", "1");
        driver.signIn();
        tab(1);
        handEnter("1234567890");
        awaitView(R.id.btn_deny);
        driver.click(R.id.btn_deny);
        driver.awaitScreen(ChooseTransactionActivity.class);
        // A different card follows the denial, since the same card read again within five seconds
        // is ignored.
        handEnter("9876543210");
        approveAndExpect("Taylor Brooks", "Meal approved, 19 meals left");
    }

    @Test
    public void chosenActivityAdmitsOrRefuses() throws Exception {
        driver.signIn();
        tab(2);
        // The second entry in the list is chosen, and the server's replies name activity 2 for it.
        chooseItem(R.id.btn_action, 1);
        assertEquals("Basketball Game", driver.text(R.id.txt_title));
        handEnter("9876543210");
        awaitView(R.id.btn_again);
        assertEquals("Not admitted to activity 2", driver.text(R.id.txt_message));
        driver.top().finish();
        driver.awaitScreen(ChooseTransactionActivity.class);
        handEnter("1234567890");
        awaitView(R.id.btn_again);
        assertEquals("Admitted to activity 2", driver.text(R.id.txt_message));
    }

    @Test
    public void chosenCodeTitlesTheScreenAndGoesWithThePayment() throws Exception {
        driver.signIn();
        assertEquals("Snack Bar", driver.text(R.id.txt_title));
        chooseItem(R.id.btn_action, 1);
        assertEquals("Bookstore", driver.text(R.id.txt_title));
        // Stopping and restarting the screen must keep the chosen code, both in the title and in
        // the payment's request parameters.
        driver.background();
        driver.foreground();
        assertEquals("Bookstore", driver.text(R.id.txt_title));
        assertEquals("102", TransactionSession.getInstance().buildRequestParams("pay").get("code"));
    }

    @Test
    public void singleTypeScreenKeepsOneChooserWhenRecreated() throws Exception {
        driver.setting("MealsAllowed", "0");
        driver.setting("ActivitiesAllowed", "0");
        driver.signIn();
        // Recreating the screen, as a rotation does, must not add a second chooser fragment to the
        // one restored.
        driver.recreate();
        long choosers = ((ChooseTransactionActivity) driver.top()).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof app.screens.ChooseTransactionFragment).count();
        assertEquals(1, choosers);
    }

    @Test
    public void commentGoesWithNextPaymentOnly() throws Exception {
        driver.signIn();
        driver.click(R.id.btn_comment);
        driver.awaitScreen(CommentActivity.class);
        // Three hundred characters are typed, but the counter shows the text cut to its limit of
        // 255.
        String tooLong = new String(new char[300]).replace('\0', 'x');
        driver.type(R.id.txt_comment, tooLong);
        assertEquals("255 / 255", driver.text(R.id.txt_remaining));
        driver.type(R.id.txt_comment, "gift for a friend");
        driver.click(R.id.btn_ok);
        driver.awaitScreen(ChooseTransactionActivity.class);
        assertEquals("gift for a friend", driver.text(R.id.txt_comment));
        assertEquals("gift for a friend", TransactionSession.getInstance().buildRequestParams("pay").get("comment"));
        // Building the first request consumes the comment, so a second payment carries none.
        assertNull(TransactionSession.getInstance().buildRequestParams("pay").get("comment"));
    }

    @Test
    public void sameCardWithinFiveSecondsIsIgnored() throws Exception {
        driver.signIn();
        handEnter("1234567890");
        driver.top().finish();
        driver.awaitScreen(ChooseTransactionActivity.class);
        // CardReadActivity keeps the last card and its time in static fields that AppDriver resets
        // for each test; within five seconds the same card opens no transaction screen.
        driver.type(R.id.txt_pik, "1234567890");
        driver.click(R.id.btn_go);
        assertTrue(driver.top() instanceof ChooseTransactionActivity);
    }

    @Test
    public void serverFailureDuringPaymentOffersOfflineMode() throws Exception {
        driver.signIn();
        handEnter("1234567890");
        awaitView(R.id.btn_pay);
        // Stopping the server after the card was read makes the payment fail; accepting the prompt
        // returns to the choose screen in offline mode.
        driver.server.stop();
        driver.click(R.id.btn_pay);
        driver.await("offline prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(driver.app.getString(R.string.go_offline_server_error),
                org.robolectric.Shadows.shadowOf(driver.dialog()).getMessage().toString());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        driver.awaitScreen(ChooseTransactionActivity.class);
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.txt_working_offline).getVisibility());
    }
}
