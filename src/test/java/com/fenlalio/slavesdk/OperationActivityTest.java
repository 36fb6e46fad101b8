/*
 * Drives the payment screen as a user would. charge() opens it with a command extra, connects a
 * TerminalSession, types an amount on the keypad and presses charge; each test then answers the
 * dialogs that follow. The activity field is set by charge() and read by the tests afterwards, so
 * charge() must run first. One test confirms the charge and checks the returned transaction; the
 * other, on a terminal without a printer, picks an e-mailed receipt and checks that the typed
 * address reaches the terminal.
 */
package com.fenlalio.slavesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.fenlalio.slavesdk.TerminalSession.await;
import static com.fenlalio.slavesdk.TerminalSession.field;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperationActivityTest {

    Activity activity;

    void charge(TerminalSession session) throws Exception {
        activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", 1)).setup().get();
        session.connect(activity);
        // Keypad ids are looked up by resource name at run time. Pressing 1, 2, 5, 0 yields the
        // amount 12.50 asserted below, so the digits fill in from the cents.
        for (String key : new String[]{"keyboard_number_1", "keyboard_number_2", "keyboard_number_5", "keyboard_number_0"}) {
            activity.findViewById(activity.getResources().getIdentifier(key, "id", activity.getPackageName())).performClick();
        }
        activity.findViewById(IdResources.charge_btn).performClick();
    }

    @Test
    public void typedPurchaseReturnsItsTransactionData() throws Exception {
        charge(new TerminalSession());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the terminal has answered, so the result is read once
        // isFinishing turns true.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TransactionData data = shadowOf(activity).getResultIntent().getParcelableExtra("transaction_data");
        assertEquals("12.50", field(data, "amount"));
    }

    @Test
    public void terminalWithoutPrinterSendsTheEReceiptToTheAddressGiven() throws Exception {
        TerminalSession session = new TerminalSession();
        // The hook runs on the terminal before the phone connects, so the missing printer already
        // applies when the connection is made.
        session.state = terminal -> terminal.printer = false;
        charge(session);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) choice.findViewById(IdResources.receipt_e_receipt)).setChecked(true);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The address prompt is an androidx AlertDialog while the receipt choice is the platform
        // one, so waiting on the class tells the two apart.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        input(prompt.getWindow().getDecorView()).setText("fahrer@example.org");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals("fahrer@example.org", session.terminal.receipt);
    }

    /**
     * Depth-first search that returns the first EditText in pre-order, or null when the tree holds
     * none. The loop condition rechecks instanceof, so a leaf that is not an EditText ends the
     * search at once.
     */
    static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
