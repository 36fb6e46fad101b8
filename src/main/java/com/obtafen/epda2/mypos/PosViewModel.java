/*
 * Holds the myPOS terminal state for the UI as LiveData flags: connection, visibility, readiness,
 * busy, idle, done and finalized, plus the latest status text and the current transaction. Setters
 * such as markPosReady, refreshPosState and disconnectPos change several flags together.
 * onPosStatus turns the terminal's numeric status callbacks into flag changes. Observers read the
 * flags through the LiveData getters, and visibility is derived from posVisible through
 * VisibilityMapper. Every setter uses setValue, so LiveData requires these calls on the main
 * thread.
 */
package com.obtafen.epda2.mypos;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.fenlalio.slavesdk.PaymentSdk;
import com.fenlalio.slavesdk.TransactionData;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PosViewModel extends ViewModel {
    private final String tag = "ePOS-mypos-model";
    /// Status of myPOS terminal
    private final MutableLiveData<Boolean> posConnected = new MutableLiveData<>(Boolean.FALSE);

    /**
     * Raised only by onPosStatus for category 1, status 2, and lowered only by clearPosBusy.
     */
    private final MutableLiveData<Boolean> posBusy = new MutableLiveData<>(Boolean.FALSE);

    /// Last status description reported by the terminal
    private final MutableLiveData<String> statusText = new MutableLiveData<>("");

    /**
     * Drives the visibility mapping. It is set together with posConnected and posReady in
     * refreshPosState, markPosReady and disconnectPos, and markPosDone lowers it on its own.
     */
    private final MutableLiveData<Boolean> posVisible= new MutableLiveData<>(Boolean.FALSE);

    private final MutableLiveData<Boolean> posReady = new MutableLiveData<>(Boolean.FALSE);

    /// VISIBLE or GONE depending on posVisible
    private final LiveData<Integer> visibility = Transformations.map(posVisible, VisibilityMapper.INSTANCE);

    /**
     * Null until setTransaction, and null again after clearTransaction, so observers must handle
     * null.
     */
    private final MutableLiveData<TransactionData>  transaction = new MutableLiveData<>(null);

    /**
     * Raised by status 10 in category 1 or by markPosDone, and stays up until clearPosDone.
     */
    private final MutableLiveData<Boolean> posDone = new MutableLiveData<>(Boolean.FALSE);

    /**
     * Starts true. clearPosIdle lowers it, and a disconnected refreshPosState or the first
     * showPosOnce raises it again.
     */
    private final MutableLiveData<Boolean> posIdle = new MutableLiveData<>(Boolean.TRUE);

    /// posIdle is raised at most once by showPosOnce
    private boolean promptShown = false;

    /**
     * Raised by any status 4 whatever the category, and lowered only by clearPosFinalized.
     */
    private final MutableLiveData<Boolean> posFinalized = new MutableLiveData<>(Boolean.FALSE);

    public final void resetPosReady() {
            posReady.setValue(false);
    }

    /**
     * Does nothing when PaymentSdk.getInstance() returns null, so every flag keeps its previous
     * value.
     */
    public final void refreshPosState() {
        if(PaymentSdk.getInstance() != null) {
            // The connected branch raises the three flags together and leaves posIdle as it is.
            if (PaymentSdk.getInstance().isConnected()) {
                posConnected.setValue(true);
                posVisible.setValue(true);
                this.posReady.setValue(true);
            } else {
                this.posConnected.setValue(false);
                this.posVisible.setValue(false);
                this.posReady.setValue(false);
                // Only the disconnected branch touches posIdle, raising it so that idle observers
                // fire again.
                posIdle.setValue(true);
            }
        }
    }

    public final void clearPosDone() {
        this.posDone.setValue(false);
    }

    public final void clearTransaction() {
        this.transaction.setValue(null);
    }

    public final void hidePosConnected() {
        this.posConnected.setValue(false);
    }

    public final void clearPosFinalized() {
        this.posFinalized.setValue(false);
    }

    public final void clearPosIdle() {
        this.posIdle.setValue(false);
    }

    /**
     * The flags are lowered whatever isConnected() returns. disconnect() is called only when isConnected() is true.
     */
    public final void disconnectPos() {
        this.posConnected.setValue(false);
        this.posVisible.setValue(false);
        this.posReady.setValue(false);
        if( PaymentSdk.getInstance().isConnected()) {
            PaymentSdk.getInstance().disconnect();
        }
    }

    public final void clearPosBusy() {
        this.posBusy.setValue(false);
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
        this.statusText.setValue("");
    }

    public final void onPosStatus(int category, int status, @NotNull String description) {
        Intrinsics.checkNotNullParameter(description, "description");
        Log.d(this.tag,
                String.format("myPOS Status received %d, %d, %s", category, status, description));

        // Only category 1 goes through the switch. Other statuses in that category, such as 5,
        // leave every flag unchanged.
        if (category == 1) {
            switch (status) {
                case 2:
                    this.posBusy.setValue(true);
                    break;
                case 3:
                    this.statusText.setValue(description);
                    break;
                case 10:
                    this.posDone.setValue(true);
            }
        }

        // Checked outside the category test, so (1, 4, ...) and (2, 4, ...) both raise
        // posFinalized, and neither touches posBusy or the status text.
        if ( status == 4) {
            this.posFinalized.setValue(true);
        }
    }

    public final void showPosConnected() {
        this.posConnected.setValue(true);
    }

    /**
     * Sets the same three flags as the connected branch of refreshPosState, without asking
     * PaymentSdk.
     */
    public final void markPosReady() {
        this.posConnected.setValue(true);
        this.posVisible.setValue(true);
        this.posReady.setValue(true);
    }

    public final void markPosDone() {
        this.posVisible.setValue(false);
        this.posDone.setValue(true);
    }

    public final void setTransaction(@NotNull TransactionData transaction) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");
        this.transaction.setValue(transaction);
    }

    /**
     * Sets posIdle on the first call only.
     */
    public final void showPosOnce() {
        // promptShown belongs to this view model instance and is never reset, so only a new
        // instance raises posIdle here again.
        if (!this.promptShown) {
            this.posIdle.setValue(true);
            this.promptShown = true;
        }
    }
}
