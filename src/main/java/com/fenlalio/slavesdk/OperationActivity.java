/*
 * Runs one payment-terminal command chosen by the launching intent: it shows an amount or
 * preauth-code entry screen through AmountKeypad, checks the input and sends one request to the
 * PaymentSdk singleton. onCreate reads the extras and calls initViews, which sets the titles and
 * may prefill the keypad and call processCommand itself. processCommand validates the input, may
 * first ask for a receipt mode in a dialog, then registers the SDK listeners and sends the
 * request. Those listeners run their work on the UI thread and close the activity through
 * finishWithStatus or finishWithTransactionData. Command 10 takes two steps: the code screen (mode
 * 1), then a slide to the amount screen (mode 0).
 */
package com.fenlalio.slavesdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Implements View.OnClickListener so the charge button's clicks arrive in onClick, which calls
 * processCommand.
 */
public class OperationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Taken from the "command" extra. 0 means none was given and closes the activity; 1, 2, 9, 10
     * and 11 are the values the code handles.
     */
    private int command = 0;
    // 0 = amount entry layout, 1 = preauth code entry layout
    private int preauthFlag;
    /**
     * Both values come from intent extras and may be null or empty; when non-empty they are pushed
     * into the keypad and can start the command without user input.
     */
    private String preauthCode;
    /**
     * Besides prefilling, a non-null value lets onError close the activity with a status code.
     */
    private String amount;
    private TextView statusText;
    private Button chargeButton;
    private View progressLayout;
    private View statusLayout;
    private View currencyLayout;
    private View preauthLayout;
    /**
     * Holds the displayed sum, the preauth code and the current mode (0 amount, 1 code) that
     * processCommand and onBackPressed read.
     */
    private AmountKeypad panel;
    /**
     * Horizontal distance in pixels that the slide animations move a layout; assigned after
     * initViews returns.
     */
    private int screenWidth = 0;
    /**
     * Set by slideOutCurrency and slideOutPreauth so a second call is ignored while a transition
     * runs; cleared when the incoming layout's animation starts.
     */
    private boolean animating;

    /**
     * Latest result given by the transaction listener; handed back by finishWithTransactionData
     * and still null if no result has arrived yet.
     */
    private TransactionData transactionData;

    /**
     * Supplied by the SDK's status listener; while it is non-null, each transaction result opens
     * the credentials prompt and forwards the entered text to it.
     */
    private ResultListener credentialsCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_operation);
        // Defaults to 0 when the extra is absent, which hits the check below.
        command = getIntent().getIntExtra("command", 0);
        getIntent().getStringExtra("tran_ref");
        amount = getIntent().getStringExtra("amount");
        preauthCode = getIntent().getStringExtra("preauth_code");
        // finish() only asks for the activity to close, so the rest of onCreate still runs after
        // this toast.
        if (command == 0) {
            Toast.makeText(OperationActivity.this, "No command selected", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Commands 10 and 11 start on the code screen; for example command 9 gives 0 and command
        // 11 gives 1.
        preauthFlag = command == 11 || command == 10 ? 1 : 0;
        initViews();
        // Read from the default display's metrics.
        screenWidth = getScreenWidth();
    }

    /**
     * Binds the views, sets the title and button text for the command, picks the starting layout,
     * applies prefilled extras and, when enough was prefilled, submits at once.
     */
    private void initViews() {
        chargeButton = (Button) findViewById(IdResources.charge_btn);
        statusText = (TextView) findViewById(IdResources.status_text);
        progressLayout = findViewById(IdResources.progress_layout);
        statusLayout = findViewById(IdResources.status_layout);
        currencyLayout = findViewById(IdResources.currency_layout);
        preauthLayout = findViewById(IdResources.preauth_layout);
        // The keypad gets the root view, the starting mode flag and PaymentSdk.isEnabled(), the
        // same flag isAmountValid uses to pick its limit.
        panel = new AmountKeypad(this, findViewById(IdResources.root_view), preauthFlag, PaymentSdk.isEnabled());
        ((TextView) findViewById(IdResources.currency_text)).setText(PaymentSdk.getCurrency().getAlphaCode());

        // Command 1 sets only the title and keeps the button text from the layout; the others also
        // relabel the button.
        if (command == 1) {
            ((TextView) findViewById(IdResources.title_text)).setText(getString(StringResources.purchase));
        } else if (command == 2) {
            chargeButton.setText(getString(StringResources.refund));
            ((TextView) findViewById(IdResources.title_text)).setText(getString(StringResources.refund));
        } else if (command == 9) {
            chargeButton.setText(getString(StringResources.proceed));
            ((TextView) findViewById(IdResources.title_text)).setText(getString(StringResources.preauthorization));
        } else if (command == 10) {
            chargeButton.setText(getString(StringResources.proceed));
            ((TextView) findViewById(IdResources.title_text)).setText(getString(StringResources.preauthorization_completion));
        } else if (command == 11) {
            chargeButton.setText(getString(StringResources.proceed));
            ((TextView) findViewById(IdResources.title_text)).setText(getString(StringResources.preauthorization_cancellation));
        }

        // Mirrors showCurrencyLayout and showPreauthLayout without changing the keypad mode, which
        // the constructor already set from preauthFlag.
        if (preauthFlag == 0) {
            currencyLayout.setVisibility(View.VISIBLE);
            preauthLayout.setVisibility(View.GONE);
        } else {
            currencyLayout.setVisibility(View.GONE);
            preauthLayout.setVisibility(View.VISIBLE);
        }

        // The activity itself is the listener; onClick filters by the button's id.
        chargeButton.setOnClickListener(this);
        boolean fillPreauthLayout = false;
        boolean fillCurrencyLayout = false;

        // The code must be in the keypad before isPreauthCodeValid runs, because that check reads
        // the keypad rather than this field.
        if (preauthCode != null && !preauthCode.equalsIgnoreCase("")) {
            panel.setPreauthCode(preauthCode);
            if (!isPreauthCodeValid()) {
                Toast.makeText(this, StringResources.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                fillPreauthLayout = true;
            }
        }
        // Likewise isAmountValid reads the keypad's displayed sum, so setAmountText has to come
        // first.
        if (amount != null && !amount.equalsIgnoreCase("")) {
            panel.setAmountText(amount);
            if (!isAmountValid()) {
                Toast.makeText(this, StringResources.enter_valid_amount, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                fillCurrencyLayout = true;
            }
        }

        // && binds tighter than ||, so this reads (code prefilled and command 11) or (amount
        // prefilled and command not 10). For example, command 1 with amount "12.50" hides the
        // keypad and shows the status area, then falls through to processCommand.
        if (fillPreauthLayout && command == 11 || fillCurrencyLayout && command != 10) {
            findViewById(IdResources.keyboard_container).setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            chargeButton.setVisibility(View.GONE);
        } else {
            // Reached for command 10 with an amount, or when nothing usable was prefilled; without
            // a prefilled code the user fills the screen and presses the button.
            if (!fillPreauthLayout) {
                return;
            }

            // With the code already known, command 10 skips to the amount screen in mode 0, so
            // processCommand treats it as the amount step instead of sliding. Command 10 with both
            // code and amount also hides the keypad here.
            showCurrencyLayout();
            if (fillCurrencyLayout) {
                findViewById(IdResources.keyboard_container).setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                chargeButton.setVisibility(View.GONE);
            }
        }
        // Automatic submission for the prefilled cases that reach this point.
        processCommand();

    }

    /**
     * Checks the input for the command and then either shows a receipt dialog, whose OK button
     * sends the request, or sends it right away with PaymentSdk.receiptMode.
     */
    private void processCommand() {
        // On the code step of command 10 nothing is sent; a valid code only starts the slide to
        // the amount screen.
        if (command == 10 && panel.getMode() == 1) {
            if (!isPreauthCodeValid()) {
                Toast.makeText(this, StringResources.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
            } else {
                slideOutPreauth();
            }
            return;
        } else if (command == 11) {
            if (!isPreauthCodeValid()) {
                Toast.makeText(this, StringResources.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (!isAmountValid()) {
            Toast.makeText(this, StringResources.enter_valid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Receipt choice: a ready SDK with mode -1 or 4 asks via the full dialog; an SDK that is
        // not ready with any mode other than 3 or 4 asks via the e-receipt dialog. For example
        // ready with mode 0, or not ready with mode 3, sends directly.
        if (PaymentSdk.getInstance().isReady() && (PaymentSdk.receiptMode == -1 || PaymentSdk.receiptMode == 4)) {
            showReceiptDialog();
            return;
        } else if (!PaymentSdk.getInstance().isReady() && !(PaymentSdk.receiptMode == 4 || PaymentSdk.receiptMode == 3)) {
            showEReceiptDialog();
            return;
        }

        int receiptMode = PaymentSdk.receiptMode;
        // Listeners are registered before the request is sent.
        setupCallbacks();
        // When the status area is shown (prefilled runs), results go to its text instead, so the
        // progress overlay stays hidden.
        if (statusLayout.getVisibility() != View.VISIBLE) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        // Commands 1 and 9 both call sendPayment and differ only in the value given to setDebug;
        // the receipt mode travels in setTimeout, or in withCount for refunds.
        if (command == 1) {
            SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
            builder.setPort(panel.getDisplayedSum());
            builder.setDebug(false);
            builder.setTimeout(receiptMode);
            SessionInfo info = builder.build();
            PaymentSdk.getInstance().sendPayment(info);
        } else if (command == 9) {
            SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
            builder.setPort(panel.getDisplayedSum());
            builder.setDebug(true);
            builder.setTimeout(receiptMode);
            SessionInfo s = builder.build();
            PaymentSdk.getInstance().sendPayment(s);
        } else if (command == 2) {
            RefundRequest.Builder b = RefundRequest.newBuilder();
            b.withReference(panel.getDisplayedSum());
            b.withCount(receiptMode);
            RefundRequest t = b.build();
            PaymentSdk.getInstance().sendRefund(t);
        } else if (command == 10) {
            ConnectionParams.Builder b = ConnectionParams.builder();
            b.setTerminalId(panel.getDisplayedSum());
            b.setToken(panel.getPreauthCode());
            ConnectionParams c = b.build();
            PaymentSdk.getInstance().sendBatchRequest(c);
        } else if (command == 11) {
            SessionCredential.Builder b = SessionCredential.builder();
            b.setValue(panel.getPreauthCode());
            SessionCredential c = b.build();
            PaymentSdk.getInstance().sendTransactionRequest(c);
        }

    }

    /**
     * Replaces the SDK's transaction, status and progress listeners with ones bound to this
     * activity; the processCommand path and each dialog's OK button call it before sending, and
     * onRestoreInstanceState calls it as well.
     */
    private void setupCallbacks() {
        // One long toast is created here and reused by onError to show transaction IDs.
        final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        TextView toastMessage = null;
        // Toast.getView() can return null for text toasts, so the centering is applied only when a
        // message view is found.
        if (toast != null && toast.getView() != null) {
            toastMessage = (TextView)toast.getView().findViewById(android.R.id.message);
        }


        if (toastMessage != null) {
            toastMessage.setGravity(Gravity.CENTER);
        }

        // Results are stored first, so a later progress callback or a code 50 or 51 error can
        // return them.
        PaymentSdk.getInstance().setTransactionListener(new TransactionCallback() {
            @Override
            public void onResult(TransactionData data) {

                transactionData = data;
                // Dialogs must be built on the UI thread, since the SDK callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (credentialsCallback != null) {
                            requestCredentials(new ResultListener() {
                                @Override
                                public void onResult(String value) {

                                    credentialsCallback.onResult(value);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(final int command, final int errorCode, final String transactionID, Bundle details) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For these codes on the running command, the overlay is hidden, and the
                        // activity closes with the code only if an amount extra was supplied.
                        if (command == OperationActivity.this.command &&
                                (errorCode == 24
                                        || errorCode == 23
                                        || errorCode == 3
                                        || errorCode == 26
                                        || errorCode == 4
                                        || errorCode == 2
                                        || errorCode == 10
                                        || errorCode == 7
                                        || errorCode == 5
                                        || errorCode == 28
                                        || errorCode == 43
                                        || errorCode == 45
                                        || errorCode == 44
                                        || errorCode == 70
                                        || errorCode == 59)) {
                            progressLayout.setVisibility(View.GONE);
                            if (amount != null) {
                                finishWithStatus(errorCode);
                            }
                        } else if (command == 0 && errorCode == 4) {
                            progressLayout.setVisibility(View.GONE);
                        } else if ((command == 10 || command == 11)
                                && (errorCode == 50
                                || errorCode == 51)) {
                            // Codes 50 and 51 on command 10 or 11 close with RESULT_OK and
                            // whatever transactionData holds, possibly null.
                            progressLayout.setVisibility(View.GONE);
                            finishWithTransactionData(transactionData);
                        }


                        // Every branch above, including an error that matched none of them,
                        // reaches here; a non-empty transaction ID is then displayed.
                        if (transactionID.equalsIgnoreCase("")) {
                            return;
                        }


                        // The status area is used when visible; otherwise the shared toast shows
                        // the ID.
                        if (statusLayout.getVisibility() == View.VISIBLE) {
                            statusText.setText(transactionID);
                        } else {
                            toast.setText(transactionID);
                            toast.show();
                        }
                    }
                });
            }
        });
        // Only stores the listener; it is used when the next transaction result arrives.
        PaymentSdk.getInstance().setStatusListener(new ResponseListener() {
            @Override
            public void onResponse(final ResultListener resultListener) {

                credentialsCallback = resultListener;
            }
        });
        // Any progress callback closes the activity with the stored transactionData, whatever the
        // progress value.
        PaymentSdk.getInstance().setProgressListener(new ResultCallback() {
            @Override
            public void onResult(int progress) {

                finishWithTransactionData(transactionData);
            }
        });
    }

    /**
     * Values are keyed by view id as a string, matching onSaveInstanceState. If the overlay was
     * visible, a request was running, so the listeners are registered again for this instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        TextView sumText = (TextView) findViewById(IdResources.sum_text);
        // Puts the saved sum back into the keypad so validation and sending see it.
        panel.setAmountText(savedInstanceState.getString(String.valueOf(sumText.getId())));
        statusText.setText(savedInstanceState.getString(String.valueOf(statusText.getId())));
        if (savedInstanceState.getBoolean("progressVisible")) {
            progressLayout.setVisibility(View.VISIBLE);
            setupCallbacks();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved text and overlay flag are the only state that onRestoreInstanceState brings
        // back.
        super.onSaveInstanceState(outState);
        TextView sumText = (TextView) findViewById(IdResources.sum_text);
        outState.putString(String.valueOf(sumText.getId()), sumText.getText().toString());
        outState.putString(String.valueOf(statusText.getId()), statusText.getText().toString());
        outState.putBoolean("progressVisible", progressLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Switches to the amount screen and keypad mode 0, which processCommand and onBackPressed
     * test.
     */
    private void showCurrencyLayout() {
        currencyLayout.setVisibility(View.VISIBLE);
        preauthLayout.setVisibility(View.GONE);
        panel.setMode(0);
    }

    /**
     * Moves the amount layout in from the left edge over 250 ms; the layout switch and the
     * clearing of animating happen when the animation starts.
     */
    private void slideInCurrencyLayout() {
        Animation a = new TranslateAnimation(-screenWidth, 0, 0, 0);
        a.setDuration(250L);
        currencyLayout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showCurrencyLayout();
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Switches to the code screen and keypad mode 1.
     */
    private void showPreauthLayout() {
        currencyLayout.setVisibility(View.GONE);
        preauthLayout.setVisibility(View.VISIBLE);
        panel.setMode(1);
    }

    /**
     * Moves the code layout in from the right edge over 250 ms, ending the chain started by
     * slideOutCurrency.
     */
    private void slideInPreauthLayout() {
        Animation a = new TranslateAnimation(screenWidth, 0, 0, 0);
        a.setDuration(250L);
        preauthLayout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showPreauthLayout();
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Shows a receipt-mode dialog. Its buttons are created with null listeners; the OK listener is
     * then set directly on the shown button, so OK keeps the dialog open until dialog.cancel()
     * runs, while Cancel just closes it and sends nothing.
     */
    private void showReceiptDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(StringResources.choose_receipt));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(LayoutIds.receipt_dialog, null);
        alert.setView(root);

        alert.setPositiveButton(getString(StringResources.ok).toUpperCase(), null);
        alert.setNegativeButton(getString(StringResources.cancel).toUpperCase(), null);

        // AlertDialog.getButton returns null before show(), so show() must come first.
        final AlertDialog dialog = alert.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Radio choice maps to 0, 1 or 2; with none of those three checked the mode is 3.
                int receiptMode = 0;
                if (((RadioButton) root.findViewById(IdResources.receipt_print_automatically_radio)).isChecked()) {
                    receiptMode = 0;
                } else if (((RadioButton) root.findViewById(IdResources.receipt_after_confirmation_radio)).isChecked()) {
                    receiptMode = 1;
                } else if (((RadioButton) root.findViewById(IdResources.receipt_only_merchant_copy_radio)).isChecked()) {
                    receiptMode = 2;
                } else {
                    receiptMode = 3;
                }

                // Same send sequence as processCommand, but with the chosen mode;
                // PaymentSdk.receiptMode is not changed here.
                setupCallbacks();
                if (statusLayout.getVisibility() != View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                if (command == 1) {
                    SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
                    builder.setPort(panel.getDisplayedSum());
                    builder.setDebug(false);
                    builder.setTimeout(receiptMode);
                    SessionInfo info = builder.build();
                    PaymentSdk.getInstance().sendPayment(info);
                } else if (command == 9) {
                    SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
                    builder.setPort(panel.getDisplayedSum());
                    builder.setDebug(true);
                    builder.setTimeout(receiptMode);
                    SessionInfo s = builder.build();
                    PaymentSdk.getInstance().sendPayment(s);
                } else if (command == 2) {
                    RefundRequest.Builder b = RefundRequest.newBuilder();
                    b.withReference(panel.getDisplayedSum());
                    b.withCount(receiptMode);
                    RefundRequest t = b.build();
                    PaymentSdk.getInstance().sendRefund(t);
                } else if (command == 10) {
                    ConnectionParams.Builder b = ConnectionParams.builder();
                    b.setTerminalId(panel.getDisplayedSum());
                    b.setToken(panel.getPreauthCode());
                    ConnectionParams c = b.build();
                    PaymentSdk.getInstance().sendBatchRequest(c);
                } else if (command == 11) {
                    SessionCredential.Builder b = SessionCredential.builder();
                    b.setValue(panel.getPreauthCode());
                    SessionCredential c = b.build();
                    PaymentSdk.getInstance().sendTransactionRequest(c);
                }
                dialog.cancel();
            }
        });
    }

    /**
     * Asks for receipt credentials in a dialog that cannot be dismissed by back or outside touch.
     * Invalid text shows a toast and opens a new prompt with the same callback, so the callback
     * receives only valid text or "".
     */
    private void requestCredentials(final ResultListener callback) {
        androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
        build.setCancelable(false);
        build.setTitle(StringResources.enter_credentials);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);
        final EditText input = new EditText(this);
        // Text input with the email-address variation, which affects the soft keyboard layout.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(StringResources.credentials);
        input.setHintTextColor(getResources().getColor(ColorResources.shadow_grey));
        linearLayout.addView(input);
        build.setView(linearLayout);
        build.setPositiveButton(StringResources.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String cred = input.getText().toString();
                // The check is AppFlags.isValidCredentials; on failure the prompt repeats instead
                // of returning.
                if (AppFlags.isValidCredentials(cred)) {
                    callback.onResult(cred);
                } else {
                    Toast.makeText(OperationActivity.this, getString(StringResources.enter_valid_credentials), Toast.LENGTH_SHORT).show();
                    requestCredentials(callback);
                }
            }
        });

        build.setNegativeButton(StringResources.no_receipt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The no_receipt button reports an empty string.
                callback.onResult("");
            }
        });
        build.show();
    }

    /**
     * Same pattern as showReceiptDialog with two choices: the e-receipt radio gives mode 4,
     * anything else gives mode 3.
     */
    private void showEReceiptDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(StringResources.choose_receipt));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(LayoutIds.e_receipt_dialog, null);
        alert.setView(root);

        alert.setPositiveButton(getString(StringResources.ok).toUpperCase(), null);
        alert.setNegativeButton(getString(StringResources.cancel).toUpperCase(), null);

        final AlertDialog dialog = alert.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only modes 3 and 4 can come from this dialog, the values that make
                // processCommand skip the not-ready prompt.
                int receiptMode;
                if (((RadioButton) root.findViewById(IdResources.receipt_e_receipt)).isChecked()) {
                    receiptMode = 4;
                } else {
                    receiptMode = 3;
                }

                // Same send sequence as processCommand, using the mode picked here.
                setupCallbacks();
                if (statusLayout.getVisibility() != View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                if (command == 1) {
                    SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
                    builder.setPort(panel.getDisplayedSum());
                    builder.setDebug(false);
                    builder.setTimeout(receiptMode);
                    SessionInfo info = builder.build();
                    PaymentSdk.getInstance().sendPayment(info);
                } else if (command == 9) {
                    SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
                    builder.setPort(panel.getDisplayedSum());
                    builder.setDebug(true);
                    builder.setTimeout(receiptMode);
                    SessionInfo s = builder.build();
                    PaymentSdk.getInstance().sendPayment(s);
                } else if (command == 2) {
                    RefundRequest.Builder b = RefundRequest.newBuilder();
                    b.withReference(panel.getDisplayedSum());
                    b.withCount(receiptMode);
                    RefundRequest t = b.build();
                    PaymentSdk.getInstance().sendRefund(t);
                } else if (command == 10) {
                    ConnectionParams.Builder b = ConnectionParams.builder();
                    b.setTerminalId(panel.getDisplayedSum());
                    b.setToken(panel.getPreauthCode());
                    ConnectionParams c = b.build();
                    PaymentSdk.getInstance().sendBatchRequest(c);
                } else if (command == 11) {
                    SessionCredential.Builder b = SessionCredential.builder();
                    b.setValue(panel.getPreauthCode());
                    SessionCredential c = b.build();
                    PaymentSdk.getInstance().sendTransactionRequest(c);
                }
                dialog.cancel();
            }
        });
    }

    private boolean isAmountValid() {
        // An empty normalized amount is invalid. The limit is 1,000,000 when PaymentSdk.isEnabled()
        // is true, otherwise 9,999,999; for example 1000000.01 fails only in the first case.
        String amount = AppFlags.normalizeAmount(panel.getDisplayedSum());
        if (amount.equalsIgnoreCase("")) {
            return false;
        }
        // The float limits widen to double for the comparison; both are whole numbers well inside
        // float's exact range, so the bounds are exact.
        double a = Double.parseDouble(amount);
        if (a > ((PaymentSdk.isEnabled()) ? 1E06F : 9.999999E06F)) {
            return false;
        }
        return true;
    }

    /**
     * The code must parse as an int and be exactly six characters: "123456" passes, "12345" fails
     * on length and "12a456" fails parsing.
     */
    private boolean isPreauthCodeValid() {
        try {
            Integer.parseInt(panel.getPreauthCode());
        } catch (NumberFormatException e) {
            return false;
        }
        return panel.getPreauthCode().length() == 6;
    }

    /**
     * Closes with RESULT_CANCELED and the SDK code under "pos_status", after hiding the overlay
     * and resetting the keypad.
     */
    private void finishWithStatus(int status) {
        progressLayout.setVisibility(View.GONE);
        panel.reset();
        Intent data = new Intent();
        data.putExtra("pos_status", status);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Closes with RESULT_OK and the result under "transaction_data"; the value may be null if no
     * transaction result arrived before the close.
     */
    private void finishWithTransactionData(TransactionData transactionData) {
        progressLayout.setVisibility(View.GONE);
        panel.reset();
        Intent data = new Intent();
        data.putExtra("transaction_data", transactionData);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Width in pixels from the default display, used as the slide distance.
     */
    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Moves the amount layout out to the left, then slideInPreauthLayout brings the code layout in
     * from the right. animating stays true through both steps until the second one starts.
     */
    public void slideOutCurrency() {
        if (animating) {
            return;
        }

        animating = true;

        Animation a = new TranslateAnimation(0, -screenWidth, 0, 0);
        a.setDuration(250L);
        currencyLayout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideInPreauthLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Mirror of slideOutCurrency: the code layout leaves to the right, then the amount layout
     * enters from the left, completing command 10's first step.
     */
    private void slideOutPreauth() {
        if (animating) {
            return;
        }

        animating = true;

        Animation a = new TranslateAnimation(0, screenWidth, 0, 0);
        a.setDuration(250L);
        preauthLayout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideInCurrencyLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * On the amount step of command 10 with no active transaction, Back returns to the code step
     * instead of closing.
     */
    @Override
    public void onBackPressed() {
        if (!AppFlags.transactionActive && command == 10 && panel.getMode() == 0) {
            slideOutCurrency();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the charge button triggers processCommand; other views routed here are ignored.
        if (view.getId() == chargeButton.getId()) {
            processCommand();
        }
    }

    @Override
    public void onDestroy() {
        // Runs PaymentSdk initialize on every destroy, which includes configuration changes that
        // recreate the activity.
        PaymentSdk.getInstance().initialize();
        super.onDestroy();
    }

}
