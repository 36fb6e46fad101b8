package com.obtafen.epda2.receipt;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import com.obtafen.epda2.TimeCounter;
import com.obtafen.printing.Receipt;
import com.obtafen.printing.ReceiptXml;

import h.y.d.i_2;

import org.jetbrains.annotations.NotNull;

/**
 * Turns receipt XML into display text and an optional QR code, and emits a close event when the
 * idle timer runs out.
 */
public final class ReceiptViewModel extends a0 {
    /**
     * 180000 ms is 3 minutes, the same default that loadReceiptDefaults applies.
     */
    private long timeoutMs = 180000L;
    private String xmlReceipt = "";
    private final r<String> receiptText = new r<>("");
    private final r<String> qrCode;
    private final r<Boolean> hasQrCode = new r<>(false);
    private final r<Boolean> printable = new r<>(false);
    private Receipt receipt = new Receipt();

    /**
     * With several QR_M items the last one wins. With none, hasQrCode is false and qrCode keeps
     * its previous value.
     */
    private final void updateQrCode() {
        this.hasQrCode.n(false);
        for (Receipt.ReceiptItem item : this.receipt.items) {
            if (item.fontType == Receipt.ReceiptItem.FontType.QR_M) {
                this.qrCode.n(item.text);
                this.hasQrCode.n(true);
            }
        }

    }

    /**
     * Each item ends with "\n", including the last one. An empty item list gives "".
     */
    private final void updateReceiptText() {
        StringBuilder sb = new StringBuilder();
        for (Receipt.ReceiptItem item : this.receipt.items) {
            sb.append(item.text).append("\n");
        }

        this.receiptText.l(sb.toString());
    }

    public final void updateTimer() {
        if (this.timer.isRunning()) {
            // The base is a fixed 30000 ms, not timeoutMs. For example, 15000 ms left gives 50,
            // and 180000 ms left gives 600.
            this.progressPercent.n((int)((double)this.timer.remaining() / (long)30000 * (double)100));
            // The timer is stopped before AUTO is emitted.
            if (this.timer.remaining() <= (long)0) {
                this.timer.stop();
                this.closeEvent.n(ReceiptViewModel.CloseReason.AUTO);
            }

            // Truncates, so 12345 ms gives 12.
            this.secondsLeft.n((int)(this.timer.remaining() / (long)1000));
            // True during the last 30 seconds, 0 included.
            this.almostExpired.n(this.timer.remaining() <= (long)30000);
            this.timerRunning.n(true);
        } else {
            this.almostExpired.n(false);
            this.timerRunning.n(false);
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
        this.closeEvent.n(ReceiptViewModel.CloseReason.USER_CLICKED);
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
        i_2.c(xmlReceipt, "xmlReceipt");
        this.xmlReceipt = xmlReceipt;
        this.timeoutMs = maxIdleTime;
        ReceiptXml parser = new ReceiptXml();
        // On a parse failure the previous receipt stays, starting with an empty Receipt. Text and
        // QR are still recomputed from it.
        if (parser.parseXml(xmlReceipt)) {
            Receipt parsed = parser.receipt;
            i_2.b(parsed, "parser.receipt");
            this.receipt = parsed;
        }

        this.updateReceiptText();
        this.updateQrCode();
        this.printable.n(autoCloseOff);
    }

    /**
     * Bit 4 of mask means maxIdleTime was omitted, and it is then replaced with 180000.
     */
    public static void loadReceiptDefaults(ReceiptViewModel viewModel, String xmlReceipt, boolean autoCloseOff, long maxIdleTime, int mask, Object marker) {
        if ((mask & 4) != 0) {
            maxIdleTime = (long)180000L;
        }

        viewModel.loadReceipt(xmlReceipt, autoCloseOff, maxIdleTime);
    }

    public final void startTimer() {
        this.timer.start();
        this.timerRunning.n(this.timer.isRunning());
    }

    public final void stopTimer() {
        this.timer.pause();
    }

    /**
     * printing is set before the request is posted, and stopPrinting clears it when the service
     * reports it has finished.
     */
    public final void startPrinting() {
        this.printing.n(true);
        this.printRequest.n(this.xmlReceipt);
    }

    public final void clearPrintRequest() {
        this.printRequest.n(null);
    }

    public final void stopPrinting() {
        this.printing.n(false);
    }

    public final void resetTimer() {
        this.timer.resume();
    }

    private final TimeCounter timer = new TimeCounter() {
        @Override
        protected long now() {
            return ReceiptViewModel.getTimeoutMs(ReceiptViewModel.this);
        }
    };
    private final r<CloseReason> closeEvent = new r<>(null);
    private final r<Boolean> timerRunning = new r<>(false);
    private final r<Integer> progressPercent = new r<>(100);
    private final r<Integer> secondsLeft = new r<>(0);
    private final r<Boolean> almostExpired = new r<>(false);
    private final r<Boolean> printing = new r<>(false);
    private final r<String> printRequest;

    public static final long getTimeoutMs(ReceiptViewModel $this) {
        return $this.timeoutMs;
    }

    /**
     * Field initializers have already run, so restart() sees the default timeoutMs. loadReceipt
     * changes timeoutMs only later.
     */
    public ReceiptViewModel() {
        this.qrCode = new r<>("");
        this.timer.restart();
        this.printRequest = new r<>(null);
    }

    public static enum CloseReason {
        USER_CLICKED,
        AUTO;

    }
}
