package com.obtafen.epda2.mypos;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;
import androidx.lifecycle.z;

import com.fenlalio.slavesdk.PaymentSdk;
import com.fenlalio.slavesdk.TransactionData;

import h.y.d.i_2;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Observable myPOS terminal state. The view layer reads it through the getters, and the setters
 * below change it.
 */
public final class PosViewModel extends a0 {
    private final String tag = "ePOS-mypos-model";
    /// Status of myPOS terminal
    private final r<Boolean> posConnected = new r<>(Boolean.FALSE);

    private final r<Boolean> posBusy = new r<>(Boolean.FALSE);

    /// Last status description reported by the terminal
    private final r<String> statusText = new r<>("");

    /**
     * Only this flag drives visibility. posConnected can be true while the terminal view is GONE.
     */
    private final r<Boolean> posVisible= new r<>(Boolean.FALSE);

    private final r<Boolean> posReady = new r<>(Boolean.FALSE);

    /// VISIBLE or GONE depending on posVisible
    private final LiveData<Integer> visibility = z.a(posVisible, VisibilityMapper.INSTANCE);

    private final r<TransactionData>  transaction = new r<>(null);

    private final r<Boolean> posDone = new r<>(Boolean.FALSE);

    private final r<Boolean> posIdle = new r<>(Boolean.TRUE);

    /// posIdle is raised at most once by showPosOnce
    private boolean promptShown = false;

    private final r<Boolean> posFinalized = new r<>(Boolean.FALSE);

    public final void resetPosReady() {
            posReady.n(false);
    }

    /**
     * Does nothing when PaymentSdk.getInstance() returns null, so every flag keeps its previous
     * value.
     */
    public final void refreshPosState() {
        if(PaymentSdk.getInstance() != null) {
            if (PaymentSdk.getInstance().isConnected2()) {
                posConnected.n(true);
                posVisible.n(true);
                this.posReady.n(true);
            } else {
                this.posConnected.n(false);
                this.posVisible.n(false);
                this.posReady.n(false);
                posIdle.n(true);
            }
        }
    }

    public final void clearPosDone() {
        this.posDone.n(false);
    }

    public final void clearTransaction() {
        this.transaction.n(null);
    }

    public final void hidePosConnected() {
        this.posConnected.n(false);
    }

    public final void clearPosFinalized() {
        this.posFinalized.n(false);
    }

    public final void clearPosIdle() {
        this.posIdle.n(false);
    }

    /**
     * The flags are lowered whatever isConnected2() returns. disconnect() is called only when isConnected2() is true.
     */
    public final void disconnectPos() {
        this.posConnected.n(false);
        this.posVisible.n(false);
        this.posReady.n(false);
        if( PaymentSdk.getInstance().isConnected2()) {
            PaymentSdk.getInstance().disconnect();
        }
    }

    public final void clearPosBusy() {
        this.posBusy.n(false);
    }

    /// Status of myPOS terminal
    @NotNull
    public final LiveData<Boolean> getPosConnected() {
        return posConnected;
    }

    @NotNull
    public final LiveData<Boolean> getPosFinalized() {
        return this.posFinalized;
    }

    @NotNull
    public final LiveData<Boolean> getPosIdle() {
        return this.posIdle;
    }

    @NotNull
    public final LiveData<Boolean> getPosBusy() {
        return this.posBusy;
    }

    /// Message from POS
    @NotNull
    public final LiveData<String> getStatusText() {
        return this.statusText;
    }

    @NotNull
    public final LiveData<Integer> getVisibility() {
        return this.visibility;
    }

    @NotNull
    public final LiveData<Boolean> getPosReady() {
        return this.posReady;
    }

    @NotNull
    public final LiveData<Boolean> getPosDone() {
        return this.posDone;
    }

    @NotNull
    public final LiveData<TransactionData> getTransaction() {
        return this.transaction;
    }

    public final void clearStatusText() {
        this.statusText.n("");
    }

    /**
     * Busy, status text and done change only for category 1. Other status codes in category 1 are
     * ignored.
     */
    public final void onPosStatus(int category, int status, @NotNull String description) {
        i_2.c(description, "description");
        Log.d(this.tag,
                String.format("myPOS Status received %d, %d, %s", Arrays.copyOf(new Object[]{
                        category,
                        status,
                        description}, 3)));

        if (category == 1) {
            switch (status) {
                case 2:
                    this.posBusy.n(true);
                    break;
                case 3:
                    this.statusText.n(description);
                    break;
                case 10:
                    this.posDone.n(true);
            }
        }

        // This check sits outside the category test, so status 4 sets posFinalized in any
        // category.
        if ( status == 4) {
            this.posFinalized.n(true);
        }
    }

    public final void showPosConnected() {
        this.posConnected.n(true);
    }

    /**
     * Sets the same three flags as the connected branch of refreshPosState, without asking
     * PaymentSdk.
     */
    public final void markPosReady() {
        this.posConnected.n(true);
        this.posVisible.n(true);
        this.posReady.n(true);
    }

    /**
     * Hides the terminal view but leaves posConnected and posReady set.
     */
    public final void markPosDone() {
        this.posVisible.n(false);
        this.posDone.n(true);
    }

    public final void setTransaction(@NotNull TransactionData transaction) {
        i_2.c(transaction, "transaction");
        this.transaction.n(transaction);
    }

    /**
     * Sets posIdle on the first call only.
     */
    public final void showPosOnce() {
        if (!this.promptShown) {
            this.posIdle.n(true);
            this.promptShown = true;
        }
    }
}
