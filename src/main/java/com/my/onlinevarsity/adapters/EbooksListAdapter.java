/*
 * Builds one row per EbooksRecords with its title and cover image. On tap it logs an analytics
 * event and opens BookDetailsActivity carrying the whole record.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.BookDetailsActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The e-books list: cover and title; a tap opens the book's details. */
public class EbooksListAdapter extends RecordsListAdapter<EbooksRecords> {

    public EbooksListAdapter(Context c, ArrayList<EbooksRecords> list, String uid) {
        super(c, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflating anew on each call keeps one click listener per row, bound to that row's book.
        View row = LayoutInflater.from(c).inflate(R.layout.ebooks_list_row, parent, false);
        final EbooksRecords book = list.get(position);
        row.setOnClickListener(v -> {
            Constants.GA_Trackin(c, "OnlineVarsity::Ebooks", "Ebooks-Clicked", "on Ebooks List");
            Intent intent = new Intent(c, BookDetailsActivity.class);
            // EbooksRecords is Serializable, so the whole object travels as the extra "BookObject"
            // rather than field by field.
            intent.putExtra("BookObject", book);
            c.startActivity(intent);
        });
        ((CustomTextView) row.findViewById(R.id.e_tv1)).setText(book.title);
        ((SimpleDraweeView) row.findViewById(R.id.e_img)).setImageURI(book.img_path);
        return row;
    }
}
