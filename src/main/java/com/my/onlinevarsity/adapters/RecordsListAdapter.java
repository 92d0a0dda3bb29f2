package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** What the app's lists share: the records they show, one row each, and the screen they show on. */
public abstract class RecordsListAdapter<T> extends BaseAdapter {

    protected final Context c;
    protected final List<T> list;

    protected RecordsListAdapter(Context c, List<T> list) {
        this.c = c;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
