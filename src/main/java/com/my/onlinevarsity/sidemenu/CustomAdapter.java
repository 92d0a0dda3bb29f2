/*
 * Fills drawer rows from RowItem objects: each row shows the item's icon and title, and is marked
 * when the item's selected flag is set.
 */
package com.my.onlinevarsity.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.adapters.RecordsListAdapter;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The drawer's rows: icon and title, the selected row marked. */
public class CustomAdapter extends RecordsListAdapter<RowItem> {

    public CustomAdapter(Context context, ArrayList<RowItem> rowItems, String photoUrl) {
        super(context, rowItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycling convertView works because every row field is rewritten on each call, including
        // the selected state, so a reused row never keeps an old mark.
        View row = convertView != null ? convertView
                : LayoutInflater.from(c).inflate(R.layout.drawer_list_item, parent, false);
        RowItem item = list.get(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.iconResId);
        ((CustomTextView) row.findViewById(R.id.title)).setText(item.title);
        row.setSelected(item.ismIsSelected());
        // Selected and activated both follow the same flag, so a background keyed on either state
        // marks the row.
        row.setActivated(item.ismIsSelected());
        return row;
    }
}
