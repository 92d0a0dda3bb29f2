/*
 * Helpers bound to one Context: reading the user's id and token from the first local user row,
 * checking network connectivity, and formatting date and time strings.
 */
package com.my.onlinevarsity.others;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.my.onlinevarsity.database.DBAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFunctions {

    private final Context context;

    public MyFunctions(Context context) {
        this.context = context;
    }

    public String getUserId() {
        return readUser("uid");
    }

    public String getUserToken() {
        return readUser("user_token");
    }

    private String readUser(String column) {
        DBAdapter dba = new DBAdapter(context);
        dba.open();
        Cursor c = dba.selectByID(1);
        // A missing row gives "", and a null column value also becomes "" below, so callers never
        // get null.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : "";
        c.close();
        dba.close();
        return value == null ? "" : value;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getTimestamp() {
        // Locale.US keeps Western digits whatever the device language; the value is the current
        // time in the "yyyy-MM-dd HH:mm:ss" pattern.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** "2016-05-21" to "21 May 2016". */
    public String convertToDATE(String yyyyMMdd) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(yyyyMMdd);
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            // Input that does not parse is returned unchanged rather than thrown.
            return yyyyMMdd;
        }
    }

    /** Hours and minutes of the 24-hour clock to "hh:mm AM/PM". */
    public String convertToTIME(String hh, String mm) {
        int hours = Integer.parseInt(hh);
        String amPm = hours < 12 ? "AM" : "PM";
        // Trace: "00" gives 12 AM, "12" gives 12 PM, and "13" with "05" gives "01:05 PM". mm is
        // used as given, and a non-numeric hh throws NumberFormatException from parseInt.
        int h12 = hours % 12 == 0 ? 12 : hours % 12;
        return String.format(Locale.US, "%02d:%s %s", h12, mm, amPm);
    }
}
