package com.fenlalio.slavesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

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

    @Test
    public void typedPurchaseReturnsItsTransactionData() throws Exception {
        Activity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", 1)).setup().get();
        new TerminalSession().connect(activity);
        for (String key : new String[]{"keyboard_number_1", "keyboard_number_2", "keyboard_number_5", "keyboard_number_0"}) {
            activity.findViewById(activity.getResources().getIdentifier(key, "id", activity.getPackageName())).performClick();
        }
        activity.findViewById(IdResources.charge_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TransactionData data = shadowOf(activity).getResultIntent().getParcelableExtra("transaction_data");
        assertEquals("12.50", field(data, "amount"));
    }
}
