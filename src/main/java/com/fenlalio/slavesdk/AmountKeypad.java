/*
 * Drives a numeric keypad view in two modes: an amount, shown with two implied decimals or as a
 * whole number, and a pre-authorization code of up to six digits. The ten digit keys are looked up
 * by resource name and rebound with mode-specific listeners whenever the mode changes, while
 * backspace and "00" send their clicks here and are dispatched on the current mode. Amount state
 * lives in three strings: amountBuffer holds the raw digits, and formattedSum and displayedSum
 * hold the rendered text. A text watcher on the sum view shrinks the font whenever that text grows
 * past seven characters. The constructor binds everything at once, so all the views must already
 * exist under the given root.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Numeric keypad for entering an amount (mode 0) or a pre-authorization code (mode 1).
 */
public class AmountKeypad implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private View rootView;
    private TextView sumText;
    private TextView currencyText;
    private TextView preauthText;
    private Vibrator vibrator;
    /**
     * Raw amount digits, with no decimal point and never a leading zero, so "12345" renders as
     * "123.45" when decimals are used.
     */
    private String amountBuffer;
    /**
     * Code digits; the keys and the "00" key never let it grow past six characters.
     */
    private String preauthBuffer = "";
    /**
     * Cap on amountBuffer length: 8 digits with decimals (up to 999999.99) and 7 without (up to
     * 9999999).
     */
    private int maxDigits = 8;
    /**
     * Font sizes in sp, read once at initialisation and used as the baseline whenever the sum text
     * is shrunk.
     */
    private float sumTextSize;
    private float currencyTextSize;
    private int mode; // 0 - sum, 1 - preauth
    /**
     * The text whose length adjustSumTextSize reads, so it must be set before sumText.setText
     * triggers the watcher.
     */
    private String formattedSum;
    private boolean useDecimals = true;
    /**
     * Returned by getDisplayedSum; stays empty until the first edit, reset or setAmountText, and
     * bindAmountKeys restores it when the keypad switches back to amount mode.
     */
    private String displayedSum = "";

    public AmountKeypad(Context context, View view, int mode, boolean useDecimals) {
        this.amountBuffer = "";
        this.formattedSum = "";
        this.context = context;
        this.rootView = view;
        this.mode = mode;
        this.useDecimals = useDecimals;
        if (!useDecimals) {
            this.maxDigits = 7;
        }
        // This runs last, after mode and useDecimals are set, because the initial key binding
        // reads both.
        initViews();
    }

    /**
     * Handles the "00" key for the current mode.
     */
    private void onDoubleZeroPress() {
        switch (this.mode) {
            case 0:
                appendZerosAmount();
                break;
            case 1:
                appendZerosPreauth();
                return;
            default:
                return;
        }
    }

    /**
     * Binds the digit keys for the current mode.
     */
    private void refreshKeypad() {
        // setOnClickListener keeps one listener per view, so each rebind replaces the digit
        // handlers from the other mode.
        switch (this.mode) {
            case 0:
                bindAmountKeys();
                return;
            case 1:
                bindPreauthKeys();
                return;
            default:
                return;
        }
    }

    private void onBackspaceLongPress() {
        switch (this.mode) {
            case 0:
                clearAmount();
                break;
            case 1:
                clearPreauth();
                return;
            default:
                return;
        }
    }

    private void appendZerosPreauth() {
        // The check is below 5, so a code can reach at most six characters: length 4 becomes 6,
        // and length 5 is refused because 7 would pass the limit.
        if (this.preauthBuffer.length() < 5) {
            this.preauthBuffer += "00";
            this.preauthText.setText(this.preauthBuffer);
            this.vibrator.vibrate(15);
        }
    }

    private void deleteLastPreauthDigit() {
        // An empty code is left alone and produces no vibration.
        if (this.preauthBuffer.length() > 0) {
            this.preauthBuffer = this.preauthBuffer.substring(0, this.preauthBuffer.length() - 1);
            this.preauthText.setText(this.preauthBuffer);
            this.vibrator.vibrate(15);
        }
    }

    private void clearPreauth() {
        this.preauthBuffer = "";
        this.preauthText.setText("");
        this.vibrator.vibrate(15);
    }

    private void bindPreauthKeys() {
        for (int i = 0; i < 10; i++) {
            // getIdentifier returns 0 for an unknown name, so the layout must define
            // keyboard_number_0 through keyboard_number_9 or the cast view below is null.
            int identifier = this.context.getResources().getIdentifier("keyboard_number_" + i, "id", this.context.getPackageName());
            // This final copy lets each anonymous listener capture its own digit value.
            final int digit = i;
            ((TextView) this.rootView.findViewById(identifier)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A seventh digit is dropped without feedback.
                    if (AmountKeypad.this.preauthBuffer.length() < 6) {
                        AmountKeypad.this.preauthBuffer = AmountKeypad.this.preauthBuffer + String.valueOf(digit);
                        AmountKeypad.this.preauthText.setText(AmountKeypad.this.preauthBuffer);
                        AmountKeypad.this.vibrator.vibrate(15);
                    }
                }
            });
        }
    }

    private void initViews() {
        // "vibrator" is the Context.VIBRATOR_SERVICE name.
        this.vibrator = (Vibrator) this.context.getSystemService("vibrator");
        this.currencyText = (TextView) this.rootView.findViewById(IdResources.currency_text);
        this.sumText = (TextView) this.rootView.findViewById(IdResources.sum_text);
        this.preauthText = (TextView) this.rootView.findViewById(IdResources.preauth_code);
        // getTextSize is in pixels, and dividing by scaledDensity gives sp to match the
        // COMPLEX_UNIT_SP calls later; for example 48 px at a scaledDensity of 2.0 gives 24 sp.
        this.sumTextSize = this.sumText.getTextSize() / this.context.getResources().getDisplayMetrics().scaledDensity;
        this.currencyTextSize = this.currencyText.getTextSize() / this.context.getResources().getDisplayMetrics().scaledDensity;
        this.rootView.findViewById(IdResources.backspace_btn).setOnClickListener(this);
        this.rootView.findViewById(IdResources.keyboard_number_00).setOnClickListener(this);
        this.rootView.findViewById(IdResources.backspace_btn).setOnLongClickListener(this);
        // setText fires this watcher synchronously, so every change to the sum text resizes it
        // from the formattedSum that was already stored.
        this.sumText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AmountKeypad.this.adjustSumTextSize();
            }
        });
        // In amount mode this also writes the initial "0.00" or "0" into the sum view.
        refreshKeypad();
    }

    private void adjustSumTextSize() {
        // The size is scaled by 7 divided by the text length; for example a 24 sp base and
        // "12345.67" (8 characters) give round(24*7/8) = 21 sp, while seven or fewer characters
        // restore the base sizes.
        if (this.formattedSum.length() > 7) {
            this.sumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(this.sumTextSize * 7 / this.formattedSum.length()));
            this.currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(this.currencyTextSize * 7 / this.formattedSum.length()));
            return;
        }
        this.sumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.sumTextSize);
        this.currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.currencyTextSize);
    }

    private void appendZerosAmount() {
        // The buffer must be non-empty so "00" cannot start the amount, and it must be shorter
        // than maxDigits-1 so the result fits: with a cap of 8, length 6 becomes 8 and length 7 is
        // refused.
        if (this.amountBuffer.length() > 0 && this.amountBuffer.length() < this.maxDigits - 1) {
            this.amountBuffer += "00";
            if (this.useDecimals) {
                // After the append the buffer holds at least three digits, so the plain split is
                // always valid; for example "15" becomes "1500" and renders as "15.00".
                this.formattedSum = this.amountBuffer.substring(0, this.amountBuffer.length() - 2) + "." + this.amountBuffer.substring(this.amountBuffer.length() - 2);
            } else {
                this.formattedSum = this.amountBuffer;
            }
            this.displayedSum = this.formattedSum;
            this.sumText.setText(this.displayedSum);
        }
    }

    /**
     * Deletes the last entered digit from the amount.
     */
    private void deleteLastAmountDigit() {
        if (this.amountBuffer.length() > 0) {
            String newBuffer = this.amountBuffer.substring(0, this.amountBuffer.length() - 1);
            this.amountBuffer = newBuffer;
            String formatted;
            if (this.useDecimals) {
                // The remaining digits are padded to two decimals: none gives "0.00", "5" gives
                // "0.05", "45" gives "0.45", and "12345" gives "123.45".
                switch (newBuffer.length()) {
                    case 0:
                        formatted = "0.00";
                        break;
                    case 1:
                        formatted = "0.0" + this.amountBuffer;
                        break;
                    case 2:
                        formatted = "0." + this.amountBuffer;
                        break;
                    default:
                        formatted = this.amountBuffer.substring(0, this.amountBuffer.length() - 2) + "." + this.amountBuffer.substring(this.amountBuffer.length() - 2);
                        break;
                }
            } else {
                if (newBuffer.isEmpty()) {
                    formatted = "0";
                } else {
                    formatted = this.amountBuffer;
                }
            }
            this.displayedSum = formatted;
            this.formattedSum = this.displayedSum;
            this.sumText.setText(this.formattedSum);
            this.vibrator.vibrate(15);
        }
    }

    private void clearAmount() {
        // Reached from a long press on backspace in amount mode, and it empties every digit at
        // once.
        this.amountBuffer = "";
        if (this.useDecimals) {
            this.formattedSum = "0.00";
        } else {
            this.formattedSum = "0";
        }
        this.displayedSum = this.formattedSum;
        this.sumText.setText(this.formattedSum);
        this.vibrator.vibrate(15);
    }

    private void bindAmountKeys() {
        if (this.useDecimals) {
            this.formattedSum = "0.00";
        } else {
            this.formattedSum = "0";
        }
        // When returning from pre-auth mode, the sum shown earlier is put back; amountBuffer is
        // not touched here, so editing continues from the same digits.
        if (!this.displayedSum.isEmpty()) {
            this.formattedSum = this.displayedSum;
        }
        this.sumText.setText(this.formattedSum);
        for (int i = 0; i < 10; i++) {
            int identifier = this.context.getResources().getIdentifier("keyboard_number_" + i, "id", this.context.getPackageName());
            final int digit = i;
            ((TextView) this.rootView.findViewById(identifier)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AmountKeypad.this.amountBuffer.length() < AmountKeypad.this.maxDigits) {
                        // no leading zero
                        if (AmountKeypad.this.amountBuffer.length() == 0 && digit == 0) {
                            return;
                        }
                        // Digits are appended on the right, which shifts the implied decimal
                        // point; for example "123" then 4 gives "1234", shown as "12.34".
                        AmountKeypad.this.amountBuffer = AmountKeypad.this.amountBuffer + String.valueOf(digit);
                        String buffer = AmountKeypad.this.amountBuffer;
                        String formatted;
                        if (AmountKeypad.this.useDecimals) {
                            switch (buffer.length()) {
                                case 0:
                                    formatted = "0.00";
                                    break;
                                case 1:
                                    formatted = "0.0" + buffer;
                                    break;
                                case 2:
                                    formatted = "0." + buffer;
                                    break;
                                default:
                                    formatted = buffer.substring(0, buffer.length() - 2) + "." + buffer.substring(buffer.length() - 2);
                                    break;
                            }
                        } else {
                            formatted = buffer;
                        }
                        AmountKeypad.this.displayedSum = formatted;
                        AmountKeypad.this.formattedSum = AmountKeypad.this.displayedSum;
                        AmountKeypad.this.sumText.setText(AmountKeypad.this.formattedSum);
                        AmountKeypad.this.vibrator.vibrate(15);
                    }
                }
            });
        }
    }

    /**
     * Handles backspace press to delete the last digit.
     */
    private void onBackspacePress() {
        switch (this.mode) {
            case 0:
                deleteLastAmountDigit();
                break;
            case 1:
                deleteLastPreauthDigit();
                return;
            default:
                return;
        }
    }

    public void setMode(int mode) {
        // Setting the current mode again does nothing, so the keys are not rebound and the sum is
        // not rewritten.
        if (this.mode != mode) {
            this.mode = mode;
            refreshKeypad();
        }
    }

    public void setPreauthCode(String code) {
        // A code longer than six characters is ignored as a whole and the current code is kept.
        if (code.length() <= 6) {
            this.preauthBuffer = code;
            this.preauthText.setText(code);
        }
    }

    /**
     * Empty until the amount has been edited, reset or set, even though the view already shows
     * "0.00" or "0".
     */
    public String getDisplayedSum() {
        return this.displayedSum;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.backspace_btn) {
            onBackspacePress();
        } else if (v.getId() == IdResources.keyboard_number_00) {
            onDoubleZeroPress();
        }
    }

    public int getMode() {
        return this.mode;
    }

    public String getPreauthCode() {
        return this.preauthBuffer;
    }

    public void reset() {
        // In amount mode only the amount is cleared and the pre-auth code is kept; in pre-auth
        // mode the code and the amount buffer are emptied, but the sum view and displayedSum are
        // left as they were.
        if (this.mode == 0) {
            if (this.useDecimals) {
                this.displayedSum = "0.00";
            } else {
                this.displayedSum = "0";
            }
            this.formattedSum = this.displayedSum;
            this.amountBuffer = "";
            this.sumText.setText(this.displayedSum);
            return;
        }
        this.formattedSum = "";
        this.preauthBuffer = "";
        this.amountBuffer = "";
        this.preauthText.setText("");
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == IdResources.backspace_btn) {
            onBackspaceLongPress();
        }
        // Returning false leaves the long press unconsumed, so the framework also delivers the
        // click on release; by then the buffer is empty and that backspace has no effect.
        return false;
    }

    /**
     * Sets the amount text in the display.
     */
    public void setAmountText(String text) {
        // Dots and surrounding whitespace are stripped, then leading zeros: "012.50" becomes
        // "01250", then "1250", then "12.50". Without decimals "1.50" becomes "150". This path
        // does not apply maxDigits.
        this.amountBuffer = text.replace(".", "").trim();
        while (this.amountBuffer.startsWith("0")) {
            this.amountBuffer = this.amountBuffer.substring(1);
        }
        String formatted;
        if (this.useDecimals) {
            switch (this.amountBuffer.length()) {
                case 0:
                    formatted = "0.00";
                    break;
                case 1:
                    formatted = "0.0" + this.amountBuffer;
                    break;
                case 2:
                    formatted = "0." + this.amountBuffer;
                    break;
                default:
                    formatted = this.amountBuffer.substring(0, this.amountBuffer.length() - 2) + "." + this.amountBuffer.substring(this.amountBuffer.length() - 2);
                    break;
            }
        } else if (this.amountBuffer.isEmpty()) {
            formatted = "0";
        } else {
            formatted = this.amountBuffer;
        }
        this.displayedSum = formatted;
        this.formattedSum = this.displayedSum;
        this.sumText.setText(this.formattedSum);
    }
}
