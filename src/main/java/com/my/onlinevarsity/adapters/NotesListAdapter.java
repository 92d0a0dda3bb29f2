/*
 * Shows each NotesRecords as a row with its title and changed value. A tap logs an analytics event
 * and opens EditNote with the note's fields as string extras.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.onlinevarsity.EditNote;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The notes list: title and when it changed; a tap opens the note for editing. */
public class NotesListAdapter extends RecordsListAdapter<NotesRecords> {

    public NotesListAdapter(Context c, ArrayList<NotesRecords> list, String uid) {
        super(c, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated fresh per call, so each carries one listener bound to its own note.
        View row = LayoutInflater.from(c).inflate(R.layout.notes_list_row, parent, false);
        // Unlike the articles list, the title here is shown as plain text without HTML parsing.
        final NotesRecords note = list.get(position);
        row.setOnClickListener(v -> {
            Constants.GA_Trackin(c, "OnlineVarsity::MyNotes", "MyNotes-Clicked", "on MyNotes List");
            Intent intent = new Intent(c, EditNote.class);
            // NID, VID, TITLE, BODY, CHANGED and STATUS are the keys EditNote receives; renaming
            // one here changes that hand-off.
            intent.putExtra("NID", note.nid);
            intent.putExtra("VID", note.vid);
            intent.putExtra("TITLE", note.title);
            intent.putExtra("BODY", note.body);
            intent.putExtra("CHANGED", note.changed);
            intent.putExtra("STATUS", note.status);
            c.startActivity(intent);
        });
        ((CustomTextView) row.findViewById(R.id.e_tv1)).setText(note.title);
        ((CustomTextView) row.findViewById(R.id.e_tv2)).setText(note.changed);
        return row;
    }
}
