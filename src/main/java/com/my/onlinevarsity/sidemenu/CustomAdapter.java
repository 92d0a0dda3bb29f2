package com.my.onlinevarsity.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The drawer's rows: icon and title, the selected row marked. */
public class CustomAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<RowItem> rowItems;
    private final String photoUrl;

    public CustomAdapter(Context context, ArrayList<RowItem> rowItems, String photoUrl) {
        this.context = context;
        this.rowItems = rowItems;
        this.photoUrl = photoUrl;
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        RowItem item = rowItems.get(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.iconResId);
        ((CustomTextView) row.findViewById(R.id.title)).setText(item.title);
        row.setSelected(item.ismIsSelected());
        row.setActivated(item.ismIsSelected());
        return row;
    }
}
