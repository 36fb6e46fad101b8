/*
 * Displays one message and turns its receipt node into receipt XML, which is either shown in
 * ReceiptActivity2 or handed to PrintingService2 for printing. onCreate builds the progress dialog
 * before registering the broadcast receiver, because the receiver dismisses that dialog when the
 * service reports it has finished. printReceipt shows the dialog and starts the service. The
 * outcome arrives later as a broadcast with a success flag, and a failure opens an error alert.
 * onDestroy stops the service and unregisters the receiver.
 */
package com.obtafen.epda2.ip30;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.auth.rpc.Element.Node;

import com.obtafen.epda2.MessageActivitySuper;
import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.R;
import com.obtafen.epda2.receipt.ReceiptActivity2;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.printing.BasePrinter.StatusEvent;
import com.obtafen.printing.Receipt;
import com.obtafen.printing.Receipt.ReceiptItem;
import com.obtafen.printing.ReceiptXml;

import java.util.Iterator;
import java.util.List;

/**
 * Shows one message and prints or displays its receipt through PrintingService2; print progress
 * comes back as broadcasts on "com.obtafen.epda2.printer2".
 */
public class Ip30MessageActivity extends MessageActivitySuper {
  /**
   * Created in onCreate, shown by printReceipt and dismissed when the service sends its finished
   * broadcast.
   */
  ProgressDialog printProgressDialog;
  /**
   * Process id from the most recent printer broadcast that carried one. It is -1 if that extra
   * could not be read as an int.
   */
  int lastPid;
  IntentFilter receiverFilter;
  BroadcastReceiver printerReceiver;
  
  public Ip30MessageActivity() {
    super("com.obtafen.epda2.messages", "com.obtafen.epda2.send_messages");
    this.printProgressDialog = null;
  }

  @Override
  public void confirmOrder(String str) {
    // The string must parse as a URI that some installed app can view; otherwise startActivity
    // throws ActivityNotFoundException.
    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
  }

  void showAlert(String title, String message) {
    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
    dlgAlert.setMessage(message);
    dlgAlert.setCancelable(true);
    dlgAlert.setIcon(R.drawable.ic_dialog_alert);
    dlgAlert.setTitle(title);
    dlgAlert.setPositiveButton(this.getString(R.string.gui_close), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    dlgAlert.create().show();
  }

  public boolean canPrint() {
    return true;
  }

  /**
   * Returns null only for a null node. Each Line child that has a Text value is added to the
   * receipt. Lines without Text are skipped, so a node with no usable lines still yields XML for
   * an empty receipt.
   */
  String buildReceipt(Node node) {
    if (node == null) {
      return null;
    }
    Iterator<Node> lineIterator;
    Node n;
    String value;
    ReceiptXml receiptXml = new ReceiptXml();
    Receipt receipt = new Receipt();
    ReceiptItem item = new ReceiptItem();
    List<Node> lineChildren = node.getChildren("Line");
    for (lineIterator = lineChildren.iterator(); lineIterator.hasNext();) {
      n = lineIterator.next();
      item.text = n.getValue("Text");
      if (item.text != null) {
        item.fontType = ReceiptItem.FontType.DEFAULT_TEXT;
        // Appearance "QRM" selects QR_M and "OCR_A" selects OCR_A. Any other value, or no value,
        // keeps DEFAULT_TEXT.
        value = n.getValue("Appearance");
        if (value != null) {
          if (value.equals("QRM")) {
            item.fontType = ReceiptItem.FontType.QR_M;
          } else if (value.equals("OCR_A")) {
            item.fontType = ReceiptItem.FontType.OCR_A;
          }
        }
        receipt.addItem(item);
      }
    }
    receiptXml.receipt = receipt;
    return receiptXml.toXml();
  }

  void registerPrinterReceiver() {
    receiverFilter = new IntentFilter("com.obtafen.epda2.printer2");
    printerReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("Pid")) {
          lastPid = intent.getIntExtra("Pid", -1);
        }
        if (intent.hasExtra("EventName")) {
          StatusEvent event = new StatusEvent();
          event.code = intent.getIntExtra("EventName", 0);
          event.arg = intent.getIntExtra("EventArgument", 0);
        }
        // Only the finished broadcast closes the dialog. A missing Success extra counts as a
        // failure and shows the error alert.
        if (intent.hasExtra("ServiceFinished")) {
          boolean success = intent.getBooleanExtra("Success", false);
          printProgressDialog.dismiss();
          if (!success) {
            showPrintError();
          }
        }
      }
    };
    // Registered from onCreate and released by unregisterPrinterReceiver in onDestroy.
    registerReceiver(printerReceiver, receiverFilter);
  }

  /**
   * canPrint returns true in this class, so the print button is shown unless a subclass overrides
   * canPrint.
   */
  public void updatePrintButton() {
    new Settings().loadSettings(this);
    View viewButtonPrint = findViewById(R.id.buttonPrintReceipt);
    viewButtonPrint.setVisibility(this.canPrint() ? View.VISIBLE : View.GONE);
  }

  void showPrintError() {
    showAlert(getString(R.string.gui_error), getString(R.string.gui_the_receipt_could_not_be_printed));
  }

  public boolean startPrinting(String xml) {
    Intent service = PrintingService2.createPrintIntent(this, xml, true);
    // True only when the system accepted the start request, not when printing succeeded. That
    // result comes back by broadcast.
    return startService(service) != null;
  }

  void unregisterPrinterReceiver() {
    unregisterReceiver(printerReceiver);
  }

  @Override
  public void printReceipt(Node receipt) {
    final String xml = buildReceipt(receipt);
    if (xml != null) {
      // The dialog is shown before the service starts, so even a quick finished broadcast finds it
      // showing.
      this.printProgressDialog.show();
      this.startPrinting(xml);
    } else
      showAlert("Printing Error", "Failed to convert receipt data.");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    printProgressDialog = new ProgressDialog(this);
    printProgressDialog.setTitle(getString(R.string.app_name));
    printProgressDialog.setMessage(getString(R.string.gui_printing_receipt_ppp));
    // The Hide listener does nothing itself. Pressing the button only closes the dialog, while the
    // service keeps printing.
    printProgressDialog.setButton(this.getString(R.string.gui_hide), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
      }
    });
    updatePrintButton();
    // Must run after the dialog is created, because the receiver dereferences it.
    registerPrinterReceiver();
  }

  @Override
  protected void onDestroy() {
    // Stops the print service along with the screen, then unregisters the receiver so no broadcast
    // reaches a destroyed activity.
    stopService(PrintingService2.createIntent(Ip30MessageActivity.this));
    unregisterPrinterReceiver();
    super.onDestroy();
  }

  @Override
  public void viewReceipt(Node receipt) {
    // Builds the same XML as printReceipt but shows it in ReceiptActivity2 instead of printing it.
    String xml = buildReceipt(receipt);
    if (xml != null) {
      Intent intent = ReceiptActivity2.CreateIntent(this, xml);
      startActivityForResult(intent, 0);
    } else
      showAlert("Printing Error", "Failed to convert receipt data.");
  }
}
