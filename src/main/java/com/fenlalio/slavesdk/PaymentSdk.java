/*
 * Public entry point of the terminal SDK: a lazily created singleton that holds process-wide
 * settings (context, currency, language, connection type) and the listeners that receive results.
 * Each send method refuses to start while AppFlags.transactionActive is set, validates its input
 * through PaymentValidator, then builds a task, wires the shared CompletionCallback into it and
 * calls buildRequest. Task events come back through that callback into dispatchResult,
 * notifyStatus and dispatchErrorCode, which forward them to whichever listeners are set at that
 * moment. setContext has to run before the first getInstance, because the constructor's initialize
 * needs the context to install the default listeners.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class PaymentSdk {
    private static PaymentSdk instance;
    private static Context appContext;
    private TransactionCallback transactionListener;
    private ResponseListener statusListener;
    private static CurrencyCode currency = CurrencyCode.EUR;
    private static boolean enabled = true;

    /**
     * Written as 95000 plus 10000, so the value is 105000 ms.
     */
    static long timeoutMillis = 95000L + 10000L;

    private static Language language = Language.ENGLISH;

    private static InterfaceType connectionType = InterfaceType.BLUETOOTH;

    static int logLevel = -1;

    /** The receipt mode the screen asks for: -1 until chosen. */
    static int receiptMode = -1;

    private CompletionListener deviceInfo;
    private SimpleCallback completionListener;

    private ResultCallback progressListener;

    /**
     * Shared by every task this class starts. Each event reads the listener fields when it
     * arrives, so a listener replaced mid-transaction receives the later events.
     */
    private BaseTask.CompletionCallback callback = new BaseTask.CompletionCallback() {
        @Override
        public void onResult(TransactionData result) {
            PaymentSdk.this.dispatchResult(result);
        }

        @Override
        public void onStatus(ResultListener status) {
            PaymentSdk.this.notifyStatus(status);
        }

        @Override
        public void onError(int operationType, int errorCode, int transactionType, Bundle errorData) {
            PaymentSdk.this.dispatchErrorCode(operationType, errorCode, transactionType, errorData);
        }
    };

    /**
     * Instances come only from getInstance; initialize runs here, so a context set afterwards
     * never installs the default listeners on this instance.
     */
    private PaymentSdk() {
        initialize();
    }

    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    public static void setCurrency(CurrencyCode code) {
        currency = code;
        // The enabled flag becomes the result of isNotIskCode for the currency's numeric code;
        // sendPayment and sendRefund later use that flag to pick the amount ceiling.
        setEnabled(CurrencyCode.isNotIskCode(code.getNumericCode()));
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static void setEnabled(boolean flag) {
        // Returns early when the flag is unchanged, so AppFlags.setEnabled only runs on an actual
        // change.
        if (enabled == flag) {
            return;
        }
        enabled = flag;
        AppFlags.setEnabled(flag);
    }

    public static void setLanguage(Language lang) {
        language = lang;
    }

    private void notifyStatus(ResultListener status) {
        // The field is read once into a local, so the null check and the call see the same
        // listener even if a setter runs in between.
        ResponseListener listener = statusListener;
        if (listener != null) {
            listener.onResponse(status);
        }
    }

    public static InterfaceType getConnectionType() {
        return connectionType;
    }

    static Context getContext() {
        return appContext;
    }

    static CurrencyCode getCurrency() {
        return currency;
    }

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first calls share
     * one instance.
     */
    public static synchronized PaymentSdk getInstance() {
        if (instance == null) {
            instance = new PaymentSdk();
        }
        return instance;
    }

    static Language getLanguage() {
        return language;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * While a transaction is running, this reports code 4 to the transaction listener and returns
     * false; every caller then returns without starting a task.
     */
    private boolean isIdle() {
        if (AppFlags.transactionActive) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(0, 4, "Last transaction not completed yet.", new Bundle());
            }
            return false;
        }
        return true;
    }

    private void dispatchResult(TransactionData data) {
        TransactionCallback listener = transactionListener;
        if (listener != null) {
            listener.onResult(data);
        }
    }

    /**
     * The callback's onError passes operationType, errorCode and transactionType into these three
     * positions. The first argument is forwarded unchanged as the listener's operation type, while
     * the code and message come from TerminalResultMapper rather than the raw values.
     */
    private void dispatchErrorCode(int transactionType, int errorCode, int message, Bundle details) {
        OperationResult result = TerminalResultMapper.resolveResult(transactionType, errorCode, message);
        TransactionCallback listener = transactionListener;
        if (listener != null) {
            listener.onError(transactionType, result.getCode(), result.getMessage(), details);
        }
    }

    public void sendTransactionRequest(SessionCredential request) {
        if (!isIdle()) {
            return;
        }
        // A failed validation reports operation type 11 with the validator's own code and message,
        // and no task is created.
        PaymentValidator.ValidationResult validation = PaymentValidator.validatePreauthCode(request);
        if (validation.getCode() != 0) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(11, validation.getCode(), validation.getMessage(), new Bundle());
            }
            return;
        }
        CancelPreauthRequest task = new CancelPreauthRequest(request);
        task.setCallback(callback);
        task.buildRequest();
    }

    public void sendBatchRequest(final ConnectionParams params) {
        if (!isIdle()) {
            return;
        }

        // Validation failures on this path are reported with operation type 10.
        PaymentValidator.ValidationResult validation = PaymentValidator.validateCompletePreauth(params);
        if (validation.getCode() != 0) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(10, validation.getCode(), validation.getMessage(), new Bundle());
            }
            return;
        }

        CompletePreauthRequest task = new CompletePreauthRequest(params);
        task.setCallback(callback);
        task.buildRequest();
    }

    public void sendPayment(SessionInfo info) {
        if (!isIdle()) {
            return;
        }
        // A null or empty address is filled with the current currency's numeric code before
        // validation, so the validator always sees a value.
        if (info.getAddress() == null || info.getAddress().isEmpty()) {
            info.setAddress(getCurrency().getNumericCode());
        }

        PaymentValidator.ValidationResult validation = PaymentValidator.validatePurchase(info);
        if (validation.getCode() != 0) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(1, validation.getCode(), validation.getMessage(), new Bundle());
            }
            return;
        }

        // The tip defaults to 0.0 when absent. Amount and tip are parsed as doubles and added, so
        // an amount of 12.50 with a tip of 1.25 gives 13.75.
        Double tipVal = 0.0;
        if (info.getIp() != null) {
            tipVal = Double.parseDouble(info.getIp());
        }
        Double total = Double.parseDouble(info.getPort()) + tipVal;
        // The ceiling is 1000000 while enabled and 9999999 otherwise. A total exactly at the
        // ceiling passes, and anything above it is rejected with code 23 and the same message
        // text.
        if (total > (isEnabled() ? 1000000.0f : 9999999.0f)) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(1, 23, "Maximum amount 999999.99", new Bundle());
            }
            return;
        }
        // The summed total replaces the amount field through AppFlags.formatAmount, so the task
        // sends amount and tip as one value.
        info.setPort(AppFlags.formatAmount(String.valueOf(total)));

        PurchaseRequest task = new PurchaseRequest(info);
        task.setCallback(callback);
        task.buildRequest();
    }

    /**
     * Builds a SessionInfo from the raw strings and delegates to sendPayment, which repeats the
     * idle check, so a default address and the amount ceiling apply here too.
     */
    public void sendPaymentAmount(String amount, String tip, int timeoutSeconds) {
        if (!isIdle()) {
            return;
        }
        SessionInfo.SessionInfoBuilder builder = SessionInfo.newBuilder();
        builder.setPort(amount);
        builder.setIp(tip);
        builder.setTimeout(timeoutSeconds);
        SessionInfo info = builder.build();
        sendPayment(info);
    }

    public void sendRefund(RefundRequest request) {
        if (!isIdle()) {
            return;
        }
        // A null or empty note is filled with the currency's numeric code, as the address is in
        // sendPayment.
        if (request.getNote() == null || request.getNote().isEmpty()) {
            request.withNote(getCurrency().getNumericCode());
        }
        PaymentValidator.ValidationResult validation = PaymentValidator.validateRefund(request);
        if (validation.getCode() != 0) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(2, validation.getCode(), validation.getMessage(), new Bundle());
            }
            return;
        }

        // Only the reference is parsed as the amount, with no tip added; the same ceilings and
        // code 23 apply under operation type 2.
        Double amount = Double.parseDouble(request.getReference());
        if (amount > (isEnabled() ? 1000000.0f : 9999999.0f)) {
            TransactionCallback listener = transactionListener;
            if (listener != null) {
                listener.onError(2, 23, "Maximum amount 999999.99", new Bundle());
            }
            return;
        }

        TransactionStateHandler task = new TransactionStateHandler(request);
        task.setCallback(callback);
        task.buildRequest();
    }

    /**
     * Does nothing unless the connection type is Bluetooth.
     */
    public void disconnect() {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            PrinterSettings.getInstance().disconnect();
        }
    }



    /**
     * Routes the event to the Bluetooth printer settings, or to the USB device filter for any
     * other connection type.
     */
    public void sendCommand(DeviceSelectedListener event) {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            PrinterSettings.getInstance().sendCommand(event);
        } else {
            UsbDeviceFilter.getInstance().handleEvent(event);
        }
    }

    /**
     * Without a context this logs and returns, leaving all three listeners null, so results,
     * errors and progress are dropped until listeners are set.
     */
    public void initialize() {
        if (appContext == null) {
            Log.e("TERMINAL SDK", "APPLICATION CONTEXT IS NULL");
            return;
        }

        // One empty long-duration toast is created here and reused by ToastResultHandler for every
        // message.
        Toast toast = Toast.makeText(appContext, "", Toast.LENGTH_LONG);
        TextView view = null;

        // getView() can return null, so centering the text is best effort.
        if (toast != null && toast.getView() != null) {
            view = toast.getView().findViewById(android.R.id.message);
        }

        if (view != null) {
            view.setGravity(Gravity.CENTER);
        }

        // The default transaction listener shows error messages as toasts and ignores results;
        // setTransactionListener replaces it.
        ToastResultHandler toastHandler = new ToastResultHandler(PaymentSdk.this, toast);
        PaymentSdk.this.setTransactionListener(toastHandler);

        // The default status listener answers every non-null status with an empty string.
        PaymentSdk.this.setStatusListener(new ResponseListener() {
            @Override
            public void onResponse(ResultListener status) {
                if (status != null) {
                    status.onResult("");
                }
            }
        });

        // A no-op progress listener: notifyProgress still posts to the main thread, but nothing
        // happens there.
        PaymentSdk.this.setProgressListener(new ResultCallback() {
            @Override
            public void onResult(int done) {
            }
        });
    }


    public void setStatusListener(ResponseListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setTransactionListener(TransactionCallback transactionListener) {
        this.transactionListener = transactionListener;
    }

    public void setCompletionListener(SimpleCallback completionListener) {
        this.completionListener = completionListener;
    }

    public void setProgressListener(ResultCallback progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Activation skips validation, and only the idle check guards it.
     */
    public void startActivation() {
        if (!isIdle()) {
            return;
        }
        ActivationRequest task = new ActivationRequest();
        task.setCallback(callback);
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            // a terminal just picked answers its status and certificates first: the activation waits for them
            PrinterSettings.getInstance().getHandler().startWhenConnected(task);
        } else {
            task.buildRequest();
        }
    }

    public void connect(Context ctx) {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            BluetoothDeviceDialog dialog = new BluetoothDeviceDialog(ctx);
            dialog.show();
        } else {
            UsbDeviceFilter.prepare();
            UsbDeviceFilter.getInstance().connect();
        }
    }

    /**
     * Returns null for any connection type other than Bluetooth.
     */
    public BluetoothDevice getBluetoothDevice() {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            return PrinterSettings.getInstance().getDevice();
        }
        return null;
    }

    public CompletionListener getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Bluetooth readiness reads the printerEnabled field directly, while USB readiness asks the
     * filter.
     */
    public boolean isReady() {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            return PrinterSettings.getInstance().printerEnabled;
        }
        return UsbDeviceFilter.getInstance().isEnabled();
    }

    public boolean isConnected() {
        if (connectionType.equals(InterfaceType.BLUETOOTH)) {
            return PrinterSettings.getInstance().isConnected();
        }
        return UsbDeviceFilter.getInstance().isConnected();
    }

    public boolean isBusy() {
        return AppFlags.transactionActive;
    }

    /**
     * Certificate progress reuses onError with operation type 0 and codes 39 and 38, so listeners
     * receive these notices through their error path.
     */
    void onCertificatesDownloaded() {
        TransactionCallback listener = transactionListener;
        if (listener != null) {
            listener.onError(0, 39, "Downloading certificates from the terminal completed.", new Bundle());
        }
    }

    void onCertificatesDownloading() {
        TransactionCallback listener = transactionListener;
        if (listener != null) {
            listener.onError(0, 38, "Downloading certificates from the terminal in progress.", new Bundle());
        }
    }

    /**
     * Posts to the main looper, so the listener runs on the UI thread whatever thread the task
     * finished on; exceptions from posting or from the listener are only logged.
     */
    void notifyCompletion() {
        if (completionListener == null) {
            return;
        }

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PaymentSdk.this.completionListener.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same main-thread posting as notifyCompletion; progress is final so the runnable can
     * capture it.
     */
    void notifyProgress(final int progress) {
        if (PaymentSdk.this.progressListener == null)
            return;

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PaymentSdk.this.progressListener.onResult(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
