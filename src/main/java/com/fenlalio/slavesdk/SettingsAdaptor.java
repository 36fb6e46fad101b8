/*
 * Shows a list of strings, one per row, by setting each string into the title text view of the
 * device_item layout, and reuses a recycled row when the list supplies one.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class SettingsAdaptor extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    public SettingsAdaptor(Context context, ArrayList<String> items) {
        super(context, LayoutIds.device_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes on the row's root view are not applied.
            row = inflater.inflate(LayoutIds.device_item, null);
        }
        TextView label = row.findViewById(IdResources.device_title_textview);
        // position indexes the same list that was passed to the superclass constructor.
        label.setText(items.get(position));
        return row;
    }
}
