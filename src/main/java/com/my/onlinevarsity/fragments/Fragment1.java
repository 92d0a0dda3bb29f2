package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Screen for changing the account email and password. On creation it reads the email, uid and
 * stored password from row 1 of the local database and pre-fills the email field. Pressing update
 * checks the email format, that both new-password fields are filled and equal, and that the old
 * password matches the stored one. It then posts the change to the server on an AsyncTask behind a
 * progress dialog. When the trimmed server reply is empty, the change counts as successful and the
 * local row is updated with the new email and the MD5 of the new password.
 */
public class Fragment1 extends Fragment implements OnClickListener {

    DBAdapter dba;
    Activity activity;
    /**
     * uid, email and pass come from the database; pass1 and pass2 hold the two new-password
     * entries, and email is later overwritten with the typed address.
     */
    String uid, email, pass1, pass2, pass;
    MyFunctions mf;
    CustomButton btnUpdate;
    CustomEditText etEmail, etPass, etPass1, etPass2;
    ProgressDialog pd;
    /**
     * Receives the exception text from a failed request, which is then returned as the response
     * body.
     */
    String error = "";
    /**
     * Kept as a field so the progress dialog's Cancel button can stop the running request.
     */
    AsyncHttpPost asyncHttpPost = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_fragment1, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Views are found through the activity rather than the fragment view, so init runs here, where
     * the activity's view hierarchy already contains this fragment's layout.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        init();
    }

    private void init() {
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        dba.open();

        etEmail = (CustomEditText) activity.findViewById(R.id.etEmail);
        etPass = (CustomEditText) activity.findViewById(R.id.etPass);
        etPass1 = (CustomEditText) activity.findViewById(R.id.etPass1);
        etPass2 = (CustomEditText) activity.findViewById(R.id.etPass2);

        btnUpdate = (CustomButton) activity.findViewById(R.id.btnUpdate1);
        btnUpdate.setOnClickListener(this);

        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        // Cancelling the task means onPostExecute will not run, so the dialog is dismissed here
        // directly.
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                asyncHttpPost.cancel(true);
                pd.dismiss();

            }

        });

        Cursor cur = dba.selectByID(1);
        cur.moveToFirst();
        // If the query returns several rows, the values from the last row remain.
        while (!cur.isAfterLast()) {
            email = cur.getString(cur.getColumnIndex("email"));
            uid = cur.getString(cur.getColumnIndex("uid"));
            pass = cur.getString(cur.getColumnIndex("password"));
            cur.moveToNext();
        }
        cur.close();
        // The stored email may be the literal text "null"; the field is filled only when it is
        // something else.
        if (!email.equals("null")) {
            etEmail.setText(email);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdate1:
                email = etEmail.getText().toString();
                if (isEmailValid(email) == false) {
                    //Put pop up for invalid email id
                    showDialog2("Alert Message", "Invalid Email ID!");
                } else if (email.length() == 0) {
                    showDialog2("Alert Message", "Please insert Email ID");
                } else {
                    String curPass = etPass.getText().toString();
                    pass1 = etPass1.getText().toString();
                    pass2 = etPass2.getText().toString();
                    if (pass1.length() == 0 || pass2.length() == 0) {
                        showDialog2("Alert Message", "Please insert Password");
                    } else if (!pass1.equals(pass2)) {
                        showDialog2("Alert Message", "Password not matched ");
                    } else {
                        // The old password is accepted if it equals the stored value either as
                        // typed or as its MD5 hex string, so rows holding plain or hashed
                        // passwords both pass.
                        if (curPass.equals(pass) || MD5(curPass).equals(pass)) {
                            if (mf.isConnectingToInternet() == true) {
                                pd.show();
                                asyncHttpPost = new AsyncHttpPost();
                                // The endpoint is the base URL from the url1 string resource with
                                // "update_email_password.php" appended.
                                asyncHttpPost.execute(getResources().getString(
                                        R.string.url1)
                                        + "update_email_password.php");
                            } else {
                                showDialog2("Alert Message", "Network Error");
                            }
                        } else {
                            showDialog2("Alert Message",
                                    "Incorrect or invalid old password!");
                        }
                    }
                }

                break;
            default:
                break;
        }

    }

    private void showDialog2(String title, String msg) {
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(activity);
        alertDialog2.setTitle(title);
        alertDialog2.setMessage(msg);
        alertDialog2.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert2 = alertDialog2.create();
        alert2.show();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or null if
     * the MD5 algorithm is unavailable.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits so small bytes keep a leading zero: byte
                // 0x0A becomes 0x10A, "10a", substring "0a"; byte 0xFF becomes "1ff", then "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // Sets a process-wide system property that turns off HTTP keep-alive, not just for
                // this request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // The uid and user token go in headers, while the form body carries UID, EMAIL and
                // the new password as typed.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                nameValuePairs.add(new BasicNameValuePair("EMAIL", email));
                nameValuePairs
                        .add(new BasicNameValuePair("PASSWORD", pass1));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");
                String line = "";
                String LineSeparator = System.getProperty("line.separator");
                // Lines are rejoined with the platform line separator; the trailing separator is
                // removed later by trim.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + LineSeparator);
                }
                bufferedReader.close();
                return stringBuffer.toString();

            } catch (Exception e) {
                // Any failure turns into a non-empty string, which onPostExecute shows as an
                // error.
                error = e.toString();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            response = response.trim();
            // An empty reply is the success signal; any text, including an exception message, is
            // treated as an error and shown as it is.
            if (response.length() == 0) {
                // The new password is stored locally as its MD5, which the hashed comparison in
                // onClick accepts on the next change.
                dba.updateEmailPassword(1, MD5(pass1), email);
                showDialog2("Information", "Details updated successfully!");
            } else {
                showDialog2("Error", response);
            }
        }
    }
}
