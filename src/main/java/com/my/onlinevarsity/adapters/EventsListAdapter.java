/*
 * Shows one row per EventsRecords, with no tap handling.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The events list: date, start and end time, title. */
public class EventsListAdapter extends RecordsListAdapter<EventsRecords> {

    public EventsListAdapter(Context c, ArrayList<EventsRecords> list, String uid) {
        super(c, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView works here because every text field is rewritten below and no
        // listener is attached.
        View row = convertView != null ? convertView
                : LayoutInflater.from(c).inflate(R.layout.events_list_row, parent, false);
        // The three texts come from shifted fields: e_tv1 gets title, e_tv3 gets details, and
        // e_tv2 joins fdate and tdate with " - ". For example, "09:30" and "11:00" give "09:30 -
        // 11:00".
        EventsRecords event = list.get(position);
        ((CustomTextView) row.findViewById(R.id.e_tv1)).setText(event.title);
        ((CustomTextView) row.findViewById(R.id.e_tv2)).setText(event.fdate + " - " + event.tdate);
        ((CustomTextView) row.findViewById(R.id.e_tv3)).setText(event.details);
        return row;
    }
}
