/*
 * Binds rows of a taximeter record cursor to debug list items. newView inflates an empty row, and
 * bindView decodes the row into a Record and its payload into a TripRecord. It then writes one
 * line with the entry version, the sum of the two fare parts, each part, and the record time.
 * Amounts are read as cents and times as epoch milliseconds.
 */
package com.obtafen.epda2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obtafen.taximeter.Record;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TripRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DebugTaximeterAdapter extends CursorAdapter
{
	/**
	 * Built once and reused for every row; the pattern gives day.month.year and 24-hour time.
	 */
	SimpleDateFormat dateFormat;

	public DebugTaximeterAdapter(Context context, Cursor c, int flags)
	{
		super(context, c, flags);

		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView info = view.findViewById(R.id.textViewMainText);
		Record rec = TaximeterCpAdapter.readRecord(cursor);
		TripRecord payload = new TripRecord(rec.payload);

		// Example: fare high 1250 and low 75 give "13.25€ = 12.50€ + 0.75€".
		info.setText(String
			.format("Eintrag %d, %s = %s + %s, Zeit: %s", payload.getVersion(),
				formatAmount(payload.getFareHigh() + payload.getFareLow()), formatAmount(payload.getFareHigh()),
				formatAmount(payload.getFareLow()), formatTime(rec.timestamp)));
	}

	/**
	 * Inflates the row layout without attaching it; bindView fills it in.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.debug_taximeter_entry_item, parent, false);

		return view;
	}

	String formatAmount(int amount)
	{
		// Splits cents into whole euros and a two-digit remainder, so 1205 becomes "12.05€".
		return String.format("%d.%02d\u20ac", amount / 100, amount % 100);
	}

	String formatTime(long timestamp)
	{
		return dateFormat.format(new Date(timestamp));
	}
}
