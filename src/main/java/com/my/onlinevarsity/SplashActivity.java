package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The launcher: keeps this device in userInfo row 1, signs the user in while row 1 is not signed in,
 * has a user who never registered sign up, then goes on.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    private static final int REQUEST_SIGN_UP = 1;

    /** The push token, kept by FcmService and sent with the login. */
    public static String fcmTokenId = "";

    private View loginForm;
    private CustomEditText etUsername, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        loginForm = findViewById(R.id.loginForm);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        CustomButton btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());

        DBAdapter dba = new DBAdapter(this);
        dba.open();
        Cursor c = dba.selectByID(1);
        String status = "0";
        if (c.moveToFirst()) {
            status = c.getString(c.getColumnIndex("status"));
        } else {
            String deviceId = deviceId();
            dba.insert1("", "", deviceId, deviceId, "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "0", "", "0", "");
        }
        c.close();
        dba.close();

        if ("1".equals(status)) {
            signedIn();
        } else {
            loginForm.setVisibility(View.VISIBLE);
        }
    }

    private String deviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : UUID.randomUUID().toString();
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showMessageDialog("Error", "Please enter username and password", null);
            return;
        }
        new LoginTask(username, password).execute();
    }

    /** Signed in: a user who has not registered yet signs up first. */
    private void signedIn() {
        loginForm.setVisibility(View.GONE);
        if (SharedPrefUtils.getInt(this, "user_pref", "IS_USER_REGISTERED", 0) != 1) {
            startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGN_UP);
        } else {
            goOn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_UP) {
            if (resultCode == RESULT_OK) {
                goOn();
            } else {
                finish();
            }
        }
    }

    private void goOn() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private class LoginTask extends AsyncTask<Void, Void, String> {

        private final String username, password;
        private ProgressDialog pd;
        private String error = "";

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(SplashActivity.this, "", "Loading...");
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                DBAdapter dba = new DBAdapter(SplashActivity.this);
                dba.open();
                Cursor c = dba.selectByID(1);
                c.moveToFirst();
                String deviceId = c.getString(c.getColumnIndex("deviceID"));
                c.close();
                dba.close();

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(getString(R.string.url1) + "login.php");
                ArrayList<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("username", username));
                parameters.add(new BasicNameValuePair("password", password));
                parameters.add(new BasicNameValuePair("device_id", deviceId));
                parameters.add(new BasicNameValuePair("fcm_token", fcmTokenId));
                printApiData(post, parameters);
                post.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = client.execute(post);
                return EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            printApiResult(result);
            if (!error.isEmpty()) {
                showMessageDialog("Error", result, null);
                return;
            }
            try {
                JSONObject jo = new JSONObject(result.trim());
                if (jo.optInt("result") != 1) {
                    showMessageDialog("Error", jo.optString("message", "Login failed"), null);
                    return;
                }
                DBAdapter dba = new DBAdapter(SplashActivity.this);
                dba.open();
                Cursor c = dba.selectByID(1);
                c.moveToFirst();
                String deviceId = c.getString(c.getColumnIndex("deviceID"));
                String imei = c.getString(c.getColumnIndex("imei"));
                c.close();
                String homeIndex = jo.optString("home_index");
                dba.updateByID(1, jo.getString("uid"), jo.optString("type"), deviceId, imei, username, password,
                        jo.optString("fname"), jo.optString("mname"), jo.optString("lname"), jo.optString("mobile"),
                        jo.optString("email"), jo.optString("aemail"), jo.optString("nickname"), jo.optString("gender"),
                        jo.optString("dob"), jo.optString("country"), jo.optString("photo_url"), jo.optString("logo_index"),
                        homeIndex.isEmpty() ? "0" : homeIndex, jo.optString("tutor_index"), "1", jo.getString("user_token"));
                dba.close();
                SharedPrefUtils.setInt(SplashActivity.this, "user_pref", "USER_STATUS", jo.optInt("user_status"));
                AppLog.d(TAG, "signed in as " + username);
                signedIn();
            } catch (Exception e) {
                showMessageDialog("Error", "Login failed: " + e.getMessage(), null);
            }
        }
    }
}
