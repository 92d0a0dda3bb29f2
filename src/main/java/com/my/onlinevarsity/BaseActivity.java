/*
 * Base class for the app's activities. It logs every lifecycle callback under the concrete
 * subclass name, and it tracks whether the app went to the background through static flags that
 * all subclasses share. onWindowFocusChanged records focus, onStop marks the app as backgrounded
 * only when focus was already lost, and onStart clears that mark. A recorded back press makes the
 * next focus loss count as still focused. It also offers helpers to show a modal dialog, log an
 * HTTP POST request and its response, and reset the stored login in preferences and the local
 * database.
 */
package com.my.onlinevarsity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Static, so one value is shared by every activity instance; it is written in
     * onWindowFocusChanged and read in applicationGoesInBackground.
     */
    public static boolean isWindowFocused;
    /**
     * This class only clears isBackPressed and never sets it. isAppWentToBg is set in onStop and
     * cleared in onStart.
     */
    public static boolean isBackPressed, isAppWentToBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onNewIntent() called with: intent = [" + intent + "]");
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onRestart() called");
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onCreate() called with: savedInstanceState = [" + savedInstanceState + "], persistentState = [" + persistentState + "]");
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onPostCreate() called with: savedInstanceState = [" + savedInstanceState + "], persistentState = [" + persistentState + "]");
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onPostCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onDestroy() called");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onPause() called");
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onPostResume() called");
        super.onPostResume();
    }

    @Override
    public void onStart() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onStart() called");
        // Runs before the framework's onStart, so the background flag is already cleared when the
        // activity becomes visible again.
        applicationWillEnterForeground();
        super.onStart();
    }

    private void applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false;
        }
    }

    @Override
    public void onStop() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onStop() called");
        super.onStop();
        // The app is marked as backgrounded only if the window had lost focus before this stop. If
        // focus was still held, the flag stays false.
        applicationGoesInBackground();
    }

    @Override
    protected void onResume() {
        AppLog.d(TAG, this.getClass().getSimpleName() + " => onResume() called");
        super.onResume();
    }

    public void applicationGoesInBackground() {
        if (!isWindowFocused) {
            isAppWentToBg = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;
        // After a back press, the following focus loss does not count as leaving the app. The flag
        // is consumed and focus is recorded as true, so the next onStop leaves isAppWentToBg
        // false.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Because the dialog is not cancelable, the Ok button is the only way to dismiss it.
     */
    void showMessageDialog(String title, String msg, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Ok", onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Logs the request URL, then each header, then each body pair in list order.
     */
    void printApiData(HttpPost httpPost, ArrayList<NameValuePair> nameValuePairs) {
        AppLog.d(this.getClass().getSimpleName(), "printApiData() called");
        AppLog.d(TAG, "API Url:" + httpPost.getURI().toString());
        AppLog.e(TAG, "--- Headers ---");
        for (Header header : httpPost.getAllHeaders()) {
            AppLog.d(TAG, header.getName() + " : " + header.getValue());
        }
        AppLog.e(TAG, "--- Body ---");
        for (NameValuePair nameValuePair : nameValuePairs) {
            AppLog.d(TAG, nameValuePair.getName() + " : " + nameValuePair.getValue());
        }
    }

    void printApiResult(String result) {
        AppLog.e(TAG, "==================================");
        try {
            // If the result is a JSON object, it is logged with an indent of four spaces. Any
            // other text, such as a JSON array or plain text, makes the constructor throw, and the
            // catch logs the raw string instead.
            JSONObject jsonObject = new JSONObject(result);
            AppLog.d(TAG, "printApiResult() called with: result:\n" + jsonObject.toString(4));
        } catch (Exception e) {
            AppLog.d(TAG, "printApiResult() called with: result:" + result);
            e.printStackTrace();
        }
    }

    public void clearLogin() {
        AppLog.d(TAG, "clearLogin() called");
        SharedPrefUtils.setInt(this, "user_pref", "IS_USER_REGISTERED", 0);
        SharedPrefUtils.setInt(this, "user_pref", "IS_COC_UPDATED", 0);
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        // Reads only row 1 so that the device identifiers stored there can be carried over into
        // the rewritten row.
        Cursor c = dbAdapter.selectByID(1);
        int rowCount = c.getCount();
        String imei = null, deviceId = null;
        // The values are read only when exactly one row comes back. Otherwise imei and deviceId
        // stay null and null is written back for them.
        if (rowCount == 1) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                imei = c.getString(c.getColumnIndex("imei"));
                deviceId = c.getString(c.getColumnIndex("deviceID"));
                c.moveToNext();
            }
        }
        c.close();
        // Rewrites row 1 with its saved deviceId and imei, blanks every other text field, and sets
        // one field to "0".
        dbAdapter.updateByID(1, "", "", deviceId, imei, "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "0", "");
        // Empties the tables behind deleteAll2 through deleteAll7, while row 1 above is kept but
        // reset.
        dbAdapter.deleteAll2();
        dbAdapter.deleteAll3();
        dbAdapter.deleteAll4();
        dbAdapter.deleteAll5();
        dbAdapter.deleteAll6();
        dbAdapter.deleteAll7();
        dbAdapter.close();
    }
}
