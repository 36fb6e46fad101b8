/*
 * Lists stored messages newest first and keeps the list current by reloading it whenever the
 * messages content URI reports a change. Each row shows the label, the message id, a timestamp,
 * any pending reply and a one-line summary built from the message's parsed XML. Tapping a row
 * opens it in Ip30MessageActivity. The context menu offers open or delete, and deletion goes
 * through a confirmation dialog. Each reload swaps in a new cursor adapter and closes the old
 * cursor.
 */
package com.obtafen.epda2.ip30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.auth.rpc.Element.Node;
import app.auth.rpc.RpcXml;

import com.obtafen.epda2.R;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.Logger2;
import com.obtafen.ip30.core.MessageDao;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Ip30MessagesActivity extends AppCompatActivity {

  /**
   * Created at construction, so it is bound to the thread that constructs the activity. The
   * observer delivers onChange through it.
   */
  private Handler handler;
  private MessageObserver observer;

  public Ip30MessagesActivity() {
    handler = new Handler();
  }

  /**
   * Parses the message's number field as XML. If parsing gives no node, the summary is empty.
   */
  static String buildSummary(JobStatus message) {
    RpcXml rpc = new RpcXml();
    Node dom = rpc.parseItem(message.number);
    if (dom != null) {
      boolean awaitingRdpReply = message.needsRdpReply(dom);
      // A message that still needs a reply is summarized by its address text wrapped in ellipses,
      // instead of by its text.
      if (awaitingRdpReply) {
        String address = message.parseAddressText(dom);
        return "..." + address + "...";
      }
      String text = dom.getValue("Text");
      // split drops trailing empty strings, so "Total\n" gives the one line "Total", while
      // "Total\nTax" gives "Total...". A missing or empty Text gives one empty line and returns
      // "".
      String[] lines = (text != null ? text : "").split("\n");
      if (lines.length == 1)
        return lines[0];
      if (lines.length > 1)
        return lines[0] + "...";
    }
    // Also reached when the text holds only line breaks, which split reduces to no lines at all.
    return "";
  }

  void deleteMessage(long id) {
    MessageDao r = new MessageDao(this, "com.obtafen.epda2.messages");
    r.deleteById(id);
  }

  void loadMessages() {
    ListView list = (ListView) findViewById(R.id.listViewMessages);
    MessageDao r = new MessageDao(this, "com.obtafen.epda2.messages");
    // Newest first, by descending _id.
    Cursor c = r.queryAll("_id DESC");
    c.moveToFirst();
    CursorAdapter old = list.getAdapter() instanceof CursorAdapter ? (CursorAdapter) list.getAdapter() : null;
    MessageAdapter adapter = new MessageAdapter(this, c);
    list.setAdapter(adapter);
    // The old cursor is closed only after the new adapter is set, so the list never binds rows
    // from a closed cursor.
    if (old != null && old.getCursor() != null)
      old.getCursor().close();
  }

  /**
   * The message is deleted only on the positive button; the negative button just closes the
   * dialog. No reload happens here, so the list changes only if the observer is notified of the
   * delete.
   */
  void confirmDelete(final long id) {
    MessageDao r = new MessageDao(this, "com.obtafen.epda2.messages");
    JobStatus message = r.findById(id);

    String warning = String.format(getString(R.string.gui_remove_message_format), message.message);
    final AlertDialog.Builder builder = new AlertDialog.Builder(Ip30MessagesActivity.this);
    builder
        .setMessage(warning)
        .setCancelable(true)
        .setIcon(R.drawable.ic_dialog_alert)
        .setTitle("Warnung")
        .setNegativeButton(R.string.gui_no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        })
        .setPositiveButton(R.string.gui_delete, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            long messageId = id;
            deleteMessage(messageId);
          }
        })
        ;
    AlertDialog alert = builder.create();
    alert.show();
  }

  void openMessage(long id) {
    MessageDao r = new MessageDao(this, "com.obtafen.epda2.messages");
    // The id is narrowed to int for this lookup, while confirmDelete passes the full long.
    JobStatus message = r.findById((int) id);
    if (message != null) {
      Intent titlebar = new Intent(this, Ip30MessageActivity.class);
      // The next activity receives the message field rather than the row id, with StartSilent set
      // to true.
      titlebar.putExtra("MessageId", message.message);
      titlebar.putExtra("StartSilent", true);
      titlebar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(titlebar);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info;
    // Every item, handled or not, reports the selection as consumed.
    switch (item.getItemId()) {
      case R.id.itemDelete:
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null)
          confirmDelete(info.id);
        return true;
      case R.id.itemOpen:
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        openMessage(info.id);
        return true;
    }
    return true;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.messages_layout);
    Toolbar toolbar = findViewById(R.id.toolbarMessages);
    setSupportActionBar(toolbar);

    ListView list = (ListView) findViewById(R.id.listViewMessages);
    // The first load runs before the observer is registered, so changes made in between are not
    // picked up until the next change.
    loadMessages();
    observer = new MessageObserver(handler);
    // Passing true also delivers changes on URIs below the messages URI.
    getContentResolver().registerContentObserver(Ip30MessagesCp.getMessagesUri(), true, observer);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
        openMessage(id);
      }
    });
    registerForContextMenu(list);
  }

  @Override
  protected void onDestroy() {
    // Without this, the resolver would keep calling loadMessages on a destroyed activity.
    if (observer != null)
      getContentResolver().unregisterContentObserver(observer);
    super.onDestroy();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Only the messages list gets the open and delete context menu.
    if (v == (ListView) findViewById(R.id.listViewMessages))
      getMenuInflater().inflate(R.menu.menu_message_item_context, menu);
  }

  // Reloads the message list whenever the messages change
  class MessageObserver extends ContentObserver {
    public MessageObserver(Handler handler) {
      super(handler);
    }

    /**
     * Changes that this process makes are also reported, so they reload the list too.
     */
    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Runs on the handler's thread and rebuilds the whole adapter instead of requerying the old
      // cursor.
      loadMessages();
      super.onChange(selfChange);
    }
  }

  private class MessageAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    public MessageAdapter(Context context, Cursor c) {
      super(context, c);
      inflater = LayoutInflater.from(context);
    }

    /**
     * Looks up the row's views each time a row is bound, because the holder is not kept on the
     * view. A row whose cursor gives no message has every field blanked.
     */
    void populateView(View view, Cursor cursor) {
      MessageViewHolder holder = new MessageViewHolder();
      holder.timeView = (TextView) view.findViewById(R.id.textViewTime);
      holder.idView = (TextView) view.findViewById(R.id.textViewId);
      holder.subjectView = (TextView) view.findViewById(R.id.textViewSubject);
      holder.replyView = (TextView) view.findViewById(R.id.textViewReply);
      holder.firstLineView = (TextView) view.findViewById(R.id.textViewFirstLine);

      JobStatus job = MessageDao.cursorToMessage(cursor);

      Logger2.logInfo("ePOS-ip30", String.format("MessageActivity.newView %s", job != null ? job.message : null));
      if (job != null) {
        holder.subjectView.setText(job.settings.label);
        holder.idView.setText(job.message);
        // minDelay is formatted as epoch milliseconds in the device's time zone. A value of zero
        // or below shows no time.
        if (job.settings.minDelay > 0) {
          SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
          timeFormat.setTimeZone(TimeZone.getDefault());
          holder.timeView.setText(timeFormat.format(job.settings.minDelay));
        } else
          holder.timeView.setText("");

        // A non-empty pending answer is shown through the replied-with format string; an empty one
        // clears the field.
        if (job.pendingAnswer.length() > 0) {
          String format = String.format(getString(R.string.gui_format_replied_with), job.pendingAnswer);
          holder.replyView.setText(format);
        } else
          holder.replyView.setText("");

        String firstLine = buildSummary(job);
        holder.firstLineView.setText(firstLine);
      } else {
        holder.timeView.setText("");
        holder.idView.setText("");
        holder.subjectView.setText("");
        holder.replyView.setText("");
        holder.firstLineView.setText("");
      }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      populateView(view, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Inflated without a parent. bindView then fills the row from the cursor.
      View v = inflater.inflate(R.layout.message_list_item_view, null);
      return v;
    }

    class MessageViewHolder {
      TextView timeView;
      TextView idView;
      TextView subjectView;
      TextView replyView;
      TextView firstLineView;
    }
  }
}
