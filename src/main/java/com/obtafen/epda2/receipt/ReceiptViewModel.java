/*
 * Parses receipt XML into a Receipt and publishes its text, any QR code and whether it can be
 * printed. It also keeps an idle countdown and publishes close and print requests. loadReceipt
 * stores the XML and the timeout. Each call to updateTimer then refreshes the countdown LiveData
 * and posts CloseReason.AUTO when time runs out. startPrinting publishes the stored XML as a print
 * request for the activity to consume and clear, and stopPrinting lowers the printing flag once
 * the print ends.
 */
package com.obtafen.epda2.receipt;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtafen.epda2.TimeCounter;
import com.obtafen.printing.Receipt;
import com.obtafen.printing.ReceiptXml;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ReceiptViewModel extends ViewModel {
    /**
     * Overwritten by every loadReceipt. The timer's now() hook reads it through getTimeoutMs.
     */
    private long timeoutMs = 180000L;
    private String xmlReceipt = "";
    private final MutableLiveData<String> receiptText = new MutableLiveData<>("");
    private final MutableLiveData<String> qrCode;
    private final MutableLiveData<Boolean> hasQrCode = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> printable = new MutableLiveData<>(false);
    /**
     * Starts empty and is replaced only when parsing succeeds, so a failed parse keeps the
     * previous receipt.
     */
    private Receipt receipt = new Receipt();

    private final void updateQrCode() {
        this.hasQrCode.setValue(false);
        // The last QR_M item wins: with two such items, qrCode holds the second text. With none,
        // hasQrCode stays false but qrCode keeps any earlier value.
        for (Receipt.ReceiptItem item : this.receipt.items) {
            if (item.fontType == Receipt.ReceiptItem.FontType.QR_M) {
                this.qrCode.setValue(item.text);
                this.hasQrCode.setValue(true);
            }
        }

    }

    private final void updateReceiptText() {
        StringBuilder sb = new StringBuilder();
        for (Receipt.ReceiptItem item : this.receipt.items) {
            sb.append(item.text).append("\n");
        }

        // Items "A" and "B" give "A\nB\n". postValue delivers later on the main thread, unlike the
        // setValue calls nearby, so on the main thread observers see the QR and printable updates
        // before the text.
        this.receiptText.postValue(sb.toString());
    }

    public final void updateTimer() {
        if (this.timer.isRunning()) {
            // The percentage is measured against a fixed 30000 ms: 15000 ms remaining gives 50.
            this.progressPercent.setValue((int)((double)this.timer.remaining() / 30000 * 100));
            // On expiry the timer stops and AUTO is posted, and the updates below still run in the
            // same call.
            if (this.timer.remaining() <= 0) {
                this.timer.stop();
                this.closeEvent.setValue(ReceiptViewModel.CloseReason.AUTO);
            }

            // Integer division truncates, so 29999 ms shows as 29 seconds.
            this.secondsLeft.setValue((int)(this.timer.remaining() / 1000));
            // True during the last 30000 ms, the same span the progress percentage is measured
            // against.
            this.almostExpired.setValue(this.timer.remaining() <= 30000);
            this.timerRunning.setValue(true);
        } else {
            this.almostExpired.setValue(false);
            this.timerRunning.setValue(false);
        }

    }

    @NotNull
    public final LiveData<Integer> getSecondsLeft() {
        return this.secondsLeft;
    }

    @NotNull
    public final LiveData<CloseReason> getCloseEvent() {
        return this.closeEvent;
    }

    @NotNull
    public final LiveData<String> getPrintRequest() {
        return this.printRequest;
    }

    public final void onUserClose() {
        this.closeEvent.setValue(ReceiptViewModel.CloseReason.USER_CLICKED);
    }

    @NotNull
    public final LiveData<String> getQrCode() {
        return this.qrCode;
    }

    @NotNull
    public final LiveData<String> getReceiptText() {
        return this.receiptText;
    }

    @NotNull
    public final LiveData<Boolean> getAlmostExpired() {
        return this.almostExpired;
    }

    @NotNull
    public final LiveData<Boolean> getPrintable() {
        return this.printable;
    }

    @NotNull
    public final LiveData<Boolean> getPrinting() {
        return this.printing;
    }

    @NotNull
    public final LiveData<Boolean> getHasQrCode() {
        return this.hasQrCode;
    }

    public final void loadReceipt(@NotNull String xmlReceipt, boolean autoCloseOff, long maxIdleTime) {
        Intrinsics.checkParameterIsNotNull(xmlReceipt, "xmlReceipt");
        this.xmlReceipt = xmlReceipt;
        this.timeoutMs = maxIdleTime;
        ReceiptXml parser = new ReceiptXml();
        if (parser.parseXml(xmlReceipt)) {
            Receipt parsed = parser.receipt;
            Intrinsics.checkExpressionValueIsNotNull(parsed, "parser.receipt");
            this.receipt = parsed;
        }

        this.updateReceiptText();
        this.updateQrCode();
        this.printable.setValue(autoCloseOff);
    }

    /**
     * Bit 4 of mask replaces maxIdleTime with 180000 ms. The activity passes 0 with mask 4, so its
     * idle limit becomes three minutes.
     */
    public static void loadReceiptDefaults(ReceiptViewModel viewModel, String xmlReceipt, boolean autoCloseOff, long maxIdleTime, int mask, Object marker) {
        if ((mask & 4) != 0) {
            maxIdleTime = 180000L;
        }

        viewModel.loadReceipt(xmlReceipt, autoCloseOff, maxIdleTime);
    }

    /**
     * timerRunning follows isRunning at once instead of waiting for the next updateTimer.
     */
    public final void startTimer() {
        this.timer.start();
        this.timerRunning.setValue(this.timer.isRunning());
    }

    public final void stopTimer() {
        this.timer.pause();
    }

    public final void startPrinting() {
        this.printing.setValue(true);
        // Publishes the XML stored by loadReceipt. The activity starts the print service and then
        // clears the request back to null.
        this.printRequest.setValue(this.xmlReceipt);
    }

    public final void clearPrintRequest() {
        this.printRequest.setValue(null);
    }

    public final void stopPrinting() {
        this.printing.setValue(false);
    }

    public final void resetTimer() {
        this.timer.resume();
    }

    /**
     * now() returns timeoutMs, so whatever TimeCounter computes from now() depends on the timeout
     * that loadReceipt last set.
     */
    private final TimeCounter timer = new TimeCounter() {
        @Override
        protected long now() {
            return ReceiptViewModel.getTimeoutMs(ReceiptViewModel.this);
        }
    };
    private final MutableLiveData<CloseReason> closeEvent = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> timerRunning = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> progressPercent = new MutableLiveData<>(100);
    private final MutableLiveData<Integer> secondsLeft = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> almostExpired = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> printing = new MutableLiveData<>(false);
    private final MutableLiveData<String> printRequest;

    public static final long getTimeoutMs(ReceiptViewModel viewModel) {
        return viewModel.timeoutMs;
    }

    public ReceiptViewModel() {
        this.qrCode = new MutableLiveData<>("");
        // Field initializers, including timer, run before this body, so restart() acts on a built
        // counter while timeoutMs still holds its 180000 ms default.
        this.timer.restart();
        this.printRequest = new MutableLiveData<>(null);
    }

    public static enum CloseReason {
        USER_CLICKED,
        AUTO;

    }
}
