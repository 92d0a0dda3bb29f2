/*
 * Shows the user's profile read from the local database row returned by selectByID(1), and offers
 * a button that starts ChangePhotoActivity. Values are reloaded in onResume, so changes made on
 * the photo screen appear once the user comes back.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.ChangePhotoActivity;
import com.my.onlinevarsity.MainActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.widgets.CustomTextView;

/** The "Profile" tab: the user's details from userInfo row 1, and a way to change the photo. */
public class Fragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment2, container, false);
        view.findViewById(R.id.btnChangePhoto).setOnClickListener(v -> {
            Activity activity = requireActivity();
            // The request goes through the hosting activity, so the PROFILE_CHANGED result reaches
            // MainActivity rather than this fragment. The extra "change" is 1.
            activity.startActivityForResult(new Intent(activity, ChangePhotoActivity.class).putExtra("change", 1),
                    MainActivity.PROFILE_CHANGED);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // A new DBAdapter is opened on each resume and closed after the cursor, so no connection
        // is kept between visits.
        DBAdapter dba = new DBAdapter(requireActivity());
        dba.open();
        Cursor c = dba.selectByID(1);
        // When row 1 is missing nothing is set, and the views keep their layout text.
        if (c.moveToFirst()) {
            // The full name joins fname and lname with one space, e.g. "First" and "Last" give
            // "First Last".
            show(view, R.id.tvName, c.getString(c.getColumnIndex("fname")) + " " + c.getString(c.getColumnIndex("lname")));
            show(view, R.id.tvNickName, c.getString(c.getColumnIndex("nickname")));
            show(view, R.id.tvEmail, c.getString(c.getColumnIndex("email")));
            show(view, R.id.tvMobile, c.getString(c.getColumnIndex("mobile")));
            show(view, R.id.tvDob, c.getString(c.getColumnIndex("dob")));
            ((SimpleDraweeView) view.findViewById(R.id.ivPhoto)).setImageURI(c.getString(c.getColumnIndex("photo_url")));
        }
        c.close();
        dba.close();
    }

    private static void show(View view, int id, String text) {
        ((CustomTextView) view.findViewById(id)).setText(text);
    }
}
