/*
 * Runs a two-step sign up. The form is filled in from the stored user record (row 1, read through
 * DBAdapter), and Submit posts the mobile number, email, date of birth, nickname and zip code to
 * register_user.php. When the server answers with result 1, the OTP field appears, and the next
 * Submit posts the OTP plus the same values for verification. A verified OTP writes the details
 * back to row 1, sets a shared-preference flag marking the user as registered, shows the
 * credentials from the reply, and lets the user close the activity with RESULT_OK. Form values sit
 * in the m-prefixed fields, which onClick writes and the two AsyncTasks read on their background
 * threads; editing any form field drops back to the registration step.
 */
package com.my.onlinevarsity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.entities.response.RegisterUserResponse;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SignUpActivity extends BaseActivity {

    /**
     * Log tag used when the date picker reports the picked date.
     */
    private static final String TAG = "SignUpActivity";

    @BindView(R.id.etMobileNumber)
    CustomEditText etMobileNumber;
    @BindView(R.id.etEmail)
    CustomEditText etEmail;
    @BindView(R.id.etDob)
    CustomEditText etDob;
    @BindView(R.id.btnDob)
    CustomButton btnDob;
    @BindView(R.id.etNickName)
    CustomEditText etNickName;
    @BindView(R.id.etZipCode)
    CustomEditText etZipCode;
    @BindView(R.id.input_layout_VerificationCode)
    TextInputLayout inputLayoutVerificationCode;
    @BindView(R.id.etVerificationCode)
    CustomEditText etVerificationCode;
    @BindView(R.id.btnSubmit)
    CustomButton btnSubmit;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Opened in onCreate and kept open afterwards, because VerifyOtpTask writes the verified
     * details back through it after a network round trip.
     */
    private DBAdapter dba;

    /**
     * mUid and mUserToken come only from the database and are sent as request headers. The other
     * values are re-read from the form on each registration submit. mZipCode is not stored in the
     * database, so it stays null until the first submit.
     */
    private String mMobileNumber, mEmail, mDob, mNickName, mZipCode, mOtp, mUid, mUserToken;

    // Any edit of the sign up data hides and clears the OTP field again
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Acts only while the OTP step is showing, so typing before registration succeeds
            // changes nothing. etVerificationCode has no watcher of its own, so clearing it does
            // not re-enter this method.
            if (inputLayoutVerificationCode.getVisibility() == View.VISIBLE) {
                etVerificationCode.setText("");
                inputLayoutVerificationCode.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.layout_signup);
        // Must run after setContentView so the bound views exist; it fills the @BindView fields
        // and hooks up the @OnClick handler.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Sign up");

        // The watchers are attached before the form is filled in below, so that filling also
        // passes through mWatcher; it only has an effect if the OTP field is already visible.
        etMobileNumber.addTextChangedListener(mWatcher);
        etEmail.addTextChangedListener(mWatcher);
        etDob.addTextChangedListener(mWatcher);
        etNickName.addTextChangedListener(mWatcher);
        etZipCode.addTextChangedListener(mWatcher);
        // establishing the DB connection
        dba = new DBAdapter(SignUpActivity.this);
        dba.open();
        // Exactly one row with id 1 is expected. Any other count shows an error and finishes the
        // activity.
        Cursor c = dba.selectByID(1);
        if (c.getCount() == 1) {
            // reading the stored user record
            c.moveToFirst();
            // With a count of 1 this loop runs once; the fields keep the values of that single
            // row.
            while (!c.isAfterLast()) {
                mMobileNumber = c.getString(c.getColumnIndex("mobile"));
                mEmail = c.getString(c.getColumnIndex("email"));
                mDob = c.getString(c.getColumnIndex("dob"));
                mNickName = c.getString(c.getColumnIndex("nickname"));
                mUid = c.getString(c.getColumnIndex("uid"));
                mUserToken = c.getString(c.getColumnIndex("user_token"));

                c.moveToNext();
            }
            // The zip code is not filled in, since the record read above has no zip code column
            // read into mZipCode.
            etMobileNumber.setText(mMobileNumber);
            etEmail.setText(mEmail);
            etDob.setText(mDob);
            etNickName.setText(mNickName);
        } else {
            Toast.makeText(getApplicationContext(), "Database Error!", Toast.LENGTH_LONG).show();
            // finish() does not leave onCreate, so the cursor is still closed below on this path.
            finish();
        }
        c.close();
    }

    @OnClick({R.id.etDob, R.id.btnDob, R.id.btnSubmit})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etDob:
            case R.id.btnDob:
                // Today's date serves both as the picker's starting date and, below, as its
                // maximum, so a future birth date cannot be picked.
                final Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(SignUpActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                AppLog.d(TAG, "year, month, dayOfMonth = " + year + ", " + month + ", " + dayOfMonth);
                                // DatePicker months are zero-based, hence month + 1. Example: day
                                // 5, month 2, year 1999 gives "05-03-1999".
                                String strDob = String.format(Locale.getDefault(), "%02d-%02d-%d", dayOfMonth, month + 1, year);
                                etDob.setText(strDob);
                            }
                        }, year, month, dayOfMonth);
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                datePickerDialog.show();
                break;
            case R.id.btnSubmit:
                // The same button serves both steps; the OTP field's visibility decides which
                // request is sent.
                if (inputLayoutVerificationCode.getVisibility() == View.VISIBLE) {
                    mOtp = getText(etVerificationCode);
                    if (mOtp.isEmpty()) {
                        showMessageDialog("Error", "Please enter OTP", null);
                        return;
                    }
                    new VerifyOtpTask().execute();
                } else {
                    // Values are trimmed by getText, so input made only of spaces counts as empty
                    // in the checks below.
                    mMobileNumber = getText(etMobileNumber);
                    mEmail = getText(etEmail);
                    mDob = getText(etDob);
                    mNickName = getText(etNickName);
                    mZipCode = getText(etZipCode);
                    // Checks run in this order, and only the first failure is reported; the
                    // request starts only when every check passes.
                    if (mMobileNumber.isEmpty()) {
                        showMessageDialog("Error", "Please enter mobile number", null);
                    } else if (mEmail.isEmpty()) {
                        showMessageDialog("Error", "Please enter email id", null);
                    } else if (!Utils.isEmailValid(mEmail)) {
                        showMessageDialog("Error", "Please enter valid email id.", null);
                    } else if (mDob.isEmpty()) {
                        showMessageDialog("Error", "Please select date of birth", null);
                    } else if (mNickName.isEmpty()) {
                        showMessageDialog("Error", "Please enter nick name", null);
                    } else if (mZipCode.isEmpty()) {
                        showMessageDialog("Error", "Please enter zip code", null);
                    } else {
                        new RegisterUserTask().execute();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through the same exit confirmation as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "" instead of throwing when the field reference is null, as it is after the view
     * bindings are cleared.
     */
    private String getText(CustomEditText editText) {
        return editText != null ? editText.getText().toString().trim() : "";
    }

    @Override
    public void onBackPressed() {
        // The dialog replaces the default back behaviour: super.onBackPressed is never called, and
        // only Yes finishes. setCancelable(false) makes the user pick Yes or No.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignUpActivity.this);
        dialogBuilder
                .setTitle("Information")
                .setMessage("You have to finish the sign up process to work with this app, " +
                        "Do you want to exit anyway?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignUpActivity.this.finish();
                    }
                })
                .setNegativeButton("No", null)
                .setCancelable(false)
                .create()
                .show();
    }

    /** The server's reply as a RegisterUserResponse, or null when it is empty or not JSON (such as an error page). */
    private static RegisterUserResponse parse(Gson gson, String result) {
        try {
            return gson.fromJson(result, RegisterUserResponse.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Posts the registration form. doInBackground runs off the main thread; onPreExecute and
     * onPostExecute run on it, so only they touch views.
     */
    public class RegisterUserTask extends AsyncTask<Void, String, String> {

        ProgressDialog pd;
        /**
         * Stays empty on success. On an exception it holds the exception text, which is also
         * returned, so onPostExecute can tell a failed request from a server reply.
         */
        String error = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show progress dialog when processing task
            pd = ProgressDialog.show(SignUpActivity.this, "", "Loading...");
        }

        @Override
        protected String doInBackground(Void... aParams) {
            try {
                // This is a process-wide system property, so it also applies to other HTTP code in
                // the app.
                System.setProperty("http.keepAlive", "false");
                HttpClient client = new DefaultHttpClient();
                // getString reads from the enclosing activity; the base URL comes from the url1
                // string resource.
                HttpPost post = new HttpPost(getString(R.string.url1) + "register_user.php");
                post.setHeader("Usertoken", mUserToken);
                post.setHeader("Uid", mUid);

                ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                parameters.add(new BasicNameValuePair("uid", mUid));
                parameters.add(new BasicNameValuePair("mobile_number", mMobileNumber));
                parameters.add(new BasicNameValuePair("email", mEmail));
                parameters.add(new BasicNameValuePair("dob", mDob));
                parameters.add(new BasicNameValuePair("nickname", mNickName));
                parameters.add(new BasicNameValuePair("pincode", mZipCode));
                printApiData(post, parameters);

                post.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = client.execute(post);
                // Reads the whole body line by line, appending the platform line separator after
                // each line; the trailing separator is removed by trim() in onPostExecute.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer s = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = rd.readLine()) != null) {
                    s.append(line + NL);
                }
                rd.close();
                return s.toString();
            } catch (Exception e) {
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first so the result dialog is not hidden behind it.
            pd.dismiss();
            result = result.trim();
            printApiResult(result);
            if (error.length() == 0) {
                Gson gson = new Gson();
                RegisterUserResponse response = parse(gson, result);
                if (response != null) {
                    // Only result 1 reveals the OTP field. The server's message is shown in every
                    // case, so a rejected registration keeps the user on the form.
                    if (response.getResult() == 1) {
                        inputLayoutVerificationCode.setVisibility(View.VISIBLE);
                    }
                    showMessageDialog("Information", response.getMessage(), null);
                } else {
                    // A null parse means the body was empty or not JSON.
                    showMessageDialog("Error", "Failed to register", null);
                }
            } else {
                // Here result is the exception text captured in doInBackground.
                showMessageDialog("Error", result, null);
            }
        }

    }

    /**
     * Sends the OTP with the same transport, headers and error handling as RegisterUserTask, then
     * completes the sign up if the server accepts it.
     */
    public class VerifyOtpTask extends AsyncTask<Void, String, String> {

        ProgressDialog pd;
        String error = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show progress dialog when processing task
            pd = ProgressDialog.show(SignUpActivity.this, "", "Loading...");
        }

        @Override
        protected String doInBackground(Void... aParams) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(getString(R.string.url1) + "varify_otp.php");
                post.setHeader("Usertoken", mUserToken);
                post.setHeader("UID", mUid);

                ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                // The form values sent with the OTP are those from the last registration submit,
                // because editing any form field hides the OTP step until registration succeeds
                // again.
                parameters.add(new BasicNameValuePair("otp", mOtp));
                parameters.add(new BasicNameValuePair("uid", mUid));
                parameters.add(new BasicNameValuePair("mobile_number", mMobileNumber));
                parameters.add(new BasicNameValuePair("email", mEmail));
                parameters.add(new BasicNameValuePair("dob", mDob));
                parameters.add(new BasicNameValuePair("nickname", mNickName));
                parameters.add(new BasicNameValuePair("pincode", mZipCode));
                printApiData(post, parameters);

                post.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = client.execute(post);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer s = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = rd.readLine()) != null) {
                    s.append(line + NL);
                }
                rd.close();
                return s.toString();
            } catch (Exception e) {
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            result = result.trim();
            printApiResult(result);
            if (error.length() == 0) {
                Gson gson = new Gson();
                RegisterUserResponse response = parse(gson, result);
                if (response == null) {
                    showMessageDialog("Error", "Failed to verify OTP", null);
                } else if (response.getResult() == 1) {
                    // updating user info in db
                    dba.updateUserDetail(1, mMobileNumber, mEmail, mNickName, mDob);
                    // updating user pref to verify that user has registered
                    SharedPrefUtils.setInt(SignUpActivity.this, "user_pref", "IS_USER_REGISTERED", 1);
                    // The username and password are taken from the verification reply and shown
                    // once in the dialog.
                    String message = "The next time you Login, kindly enter:\n\nUsername: " + response.getUsername()
                            + "\nPassword: " + response.getPassword();
                    // The listener given here sets RESULT_OK and finishes, so the caller sees
                    // success only after the user acknowledges the dialog.
                    showMessageDialog("Thank you for registering on Onlinevarsity", message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK);
                            SignUpActivity.this.finish();
                        }
                    });
                } else {
                    // Any result other than 1 leaves the OTP field visible, so the user can enter
                    // the code again and resubmit.
                    showMessageDialog("Information", response.getMessage(), null);
                }
            } else {
                showMessageDialog("Error", result, null);
            }
        }

    }

}
