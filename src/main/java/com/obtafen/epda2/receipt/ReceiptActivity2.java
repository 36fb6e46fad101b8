/*
 * Shows a receipt passed as XML in the launching intent and closes itself when ReceiptViewModel
 * reports a close reason. onCreate adds ReceiptFragment on a fresh start and loads the receipt
 * into the view model. It then observes the close event, which sets the activity result and
 * finishes, and the print request, which starts PrintingService2 with the XML. Print progress
 * returns as broadcasts on the com.obtafen.epda2.printer2 action. The receiver registered at the
 * end of onCreate stops the printing state and shows a toast on failure, and onDestroy unregisters
 * it. Callers build the intent with createIntent or CreateIntent and read the result with
 * WasAutomaticallyClosed.
 */
package com.obtafen.epda2.receipt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.R;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.printing.BasePrinter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReceiptActivity2 extends AppCompatActivity {
    @NotNull
    public final ReceiptViewModel getReceiptViewModel() {
        // Throws an uninitialized-property exception, rather than returning null, when called
        // before onCreate has assigned receiptViewModel.
        ReceiptViewModel viewModel = this.receiptViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("receiptViewModel");
        }

        return viewModel;
    }

    /**
     * Loads the stored settings on each call and returns true unless the printer setting is none.
     * The result becomes the view model's printable flag through loadReceipt.
     */
    public final boolean isAutoCloseOff() {
        SettingsStore settingsStore = new SettingsStore(this);
        Settings.Data settings = settingsStore.loadSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "settings");
        return !settings.isPrinterNone();
    }

    public final void registerPrintReceiver() {
        BroadcastReceiver receiver = (BroadcastReceiver)(new BroadcastReceiver() {
            public void onReceive(@NotNull Context context, @NotNull Intent intent) {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(intent, "intent");
                // Each extra is tested separately, so one broadcast can carry a PID, an event and
                // the finish notice together.
                if (intent.hasExtra("Pid")) {
                    ReceiptActivity2.this.onPrinterPid(intent.getIntExtra("Pid", -1));
                }

                if (intent.hasExtra("EventName")) {
                    BasePrinter.StatusEvent statusEvent = new BasePrinter.StatusEvent();
                    statusEvent.code = intent.getIntExtra("EventName", 0);
                    statusEvent.arg = intent.getIntExtra("EventArgument", 0);
                }

                if (intent.hasExtra("ServiceFinished")) {
                    // A missing Success extra counts as failure, so the toast shows unless the
                    // service reports success explicitly.
                    boolean printedSuccessfully = intent.getBooleanExtra("Success", false);
                    // The printing flag is lowered before the result is checked, so it drops on
                    // success and failure alike.
                    ReceiptActivity2.this.getReceiptViewModel().stopPrinting();
                    if (!printedSuccessfully) {
                        Toast toast = Toast.makeText(context, R.string.gui_the_receipt_could_not_be_printed, Toast.LENGTH_LONG);
                        Intrinsics.checkExpressionValueIsNotNull(toast, "Toast.makeText(context, \u2026inted, Toast.LENGTH_LONG)");
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

            }
        });
        this.printReceiver = receiver;
        this.intentFilter = new IntentFilter("com.obtafen.epda2.printer2");
        receiver = this.printReceiver;
        IntentFilter filter = this.intentFilter;
        // Runs on every onCreate, so a recreated activity registers a new receiver, and onDestroy
        // must unregister the one stored in printReceiver.
        this.registerReceiver(receiver, filter);
    }

    public final void onPrinterPid(int pid) {
    }

    public final boolean startPrintService(@NotNull String xml_receipt) {
        Intrinsics.checkParameterIsNotNull(xml_receipt, "xml_receipt");
        Intent service = PrintingService2.createPrintIntent(this, xml_receipt, true);
        // startService returns null when no matching service is found, which gives false here.
        // True only means the service was started; whether the print succeeded arrives later by
        // broadcast.
        return this.startService(service) != null;
    }

    public final void unregisterPrintReceiver() {
        this.unregisterReceiver((BroadcastReceiver)this.printReceiver);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.receipt_activity);
        // On recreation the fragment manager restores the fragment itself, so replacing it only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, ReceiptFragment.Companion.newInstance());
           fragmentTransaction.commit();
        }

        // ViewModelProvider returns the same ReceiptViewModel across configuration changes, so the
        // receipt is loaded into it again on every onCreate.
        ViewModel model = (new ViewModelProvider(this)).get(ReceiptViewModel.class);
        Intrinsics.checkExpressionValueIsNotNull(model, "ViewModelProvider(this).\u2026iptViewModel::class.java)");
        this.receiptViewModel = (ReceiptViewModel)model;
        // A missing XmlReceipt extra becomes an empty string, which is passed to the parser
        // unchanged.
        String extra = this.getIntent().getStringExtra("XmlReceipt");
        if (extra == null) {
            extra = "";
        }

        String xmlReceipt = extra;
        Intrinsics.checkExpressionValueIsNotNull(xmlReceipt, "intent.getStringExtra(EX\u2026A_NAME_XML_RECEIPT) ?: \"\"");
        // With MaxIdleTimeInMs present, that value is the timeout. Without it, loadReceiptDefaults
        // substitutes 180000 ms, three minutes, because mask bit 4 is set.
        if (this.getIntent().hasExtra("MaxIdleTimeInMs")) {
            long maxIdleTime = this.getIntent().getLongExtra("MaxIdleTimeInMs", 0L);
            ReceiptViewModel autoClose = this.receiptViewModel;
            if (autoClose == null) {
                Intrinsics.throwUninitializedPropertyAccessException("receiptViewModel");
            }

            autoClose.loadReceipt(xmlReceipt, this.isAutoCloseOff(), maxIdleTime);
        } else {
            ReceiptViewModel viewModel = this.receiptViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("receiptViewModel");
            }

            ReceiptViewModel.loadReceiptDefaults(viewModel, xmlReceipt, this.isAutoCloseOff(), 0L, 4, null);
        }

        ReceiptViewModel current = this.receiptViewModel;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("receiptViewModel");
        }

        // USER_CLICKED finishes with RESULT_OK and no data. AUTO finishes with RESULT_CANCELED and
        // the AutomaticallyClosed extra. Null, the initial value, is ignored.
        current.getCloseEvent().observe(this, new Observer<ReceiptViewModel.CloseReason>() {
            public final void onChanged(ReceiptViewModel.CloseReason closeReason) {
                if (closeReason != null) {
                    Intent intent;
                    switch(closeReason) {
                        case USER_CLICKED:
                            ReceiptActivity2.this.setResult(RESULT_OK);
                            break;
                        case AUTO:
                            intent = new Intent();
                            intent.putExtra("AutomaticallyClosed", true);
                            ReceiptActivity2.this.setResult(RESULT_CANCELED, intent);
                            break;
                        default:
                            return;
                    }

                    ReceiptActivity2.this.finish();
                }

            }
        });
        current = this.receiptViewModel;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("receiptViewModel");
        }

        // LiveData redelivers its last value to a new observer, so a recreated activity would
        // print the same receipt again. The request is therefore cleared to null right after the
        // service starts, and null is skipped.
        current.getPrintRequest().observe(this, new Observer<String>() {
            public final void onChanged(String from) {
                if (from != null) {
                    ReceiptActivity2.this.startPrintService(from);
                    ReceiptActivity2.this.getReceiptViewModel().clearPrintRequest();
                }
            }
        });
        this.registerPrintReceiver();
    }

    /**
     * Pairs with the registration in onCreate; unregisterReceiver throws if this receiver was
     * never registered.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterPrintReceiver();
    }

    /**
     * Without MaxIdleTimeInMs, so the activity takes the loadReceiptDefaults path.
     */
    public static Intent CreateIntent(Context context, String xml_receipt) {
        Intent intent = new Intent(context, ReceiptActivity2.class);
        intent.putExtra("XmlReceipt", xml_receipt);
        return intent;
    }

    /**
     * True for the result of an AUTO close. A user close returns no intent.
     */
    public static boolean WasAutomaticallyClosed(@Nullable Intent intent) {
        return intent != null && intent.getBooleanExtra("AutomaticallyClosed", false);
    }

    /** The companion's createIntent, for callers that call it on the class. */
    public static Intent createIntent(Context context, String xml_receipt, long maxIdleTimeInMs) {
        return Companion.createIntent(context, xml_receipt, maxIdleTimeInMs);
    }

    public static final Companion Companion = new Companion(null);
    public ReceiptViewModel receiptViewModel;
    private BroadcastReceiver printReceiver;
    private IntentFilter intentFilter;

    /**
     * Holds the intent factory that sets both the receipt XML and the idle timeout. The marker
     * constructor only delegates to the private one.
     */
    public static final class Companion {
        public final Intent createIntent(Context context, String xml_receipt, long maxIdleTimeInMs) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(xml_receipt, "xml_receipt");
            Intent intent = new Intent(context, ReceiptActivity2.class);
            intent.putExtra("XmlReceipt", xml_receipt);
            // Always added, so onCreate takes this value as the timeout even when it is 0.
            intent.putExtra("MaxIdleTimeInMs", maxIdleTimeInMs);
            return intent;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
