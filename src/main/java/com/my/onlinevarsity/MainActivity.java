/*
 * Main screen shown after login. It reads the single user row from the local database, fills the
 * drawer header, builds the ten-entry navigation drawer and shows the screen for the start
 * position. That position comes from home_index unless a pending position kept in a second table
 * (selectByID8) overrides it, and the override is reset to "-1" once used. Account activation is
 * read from shared preferences, and StudentStatusTask may fetch it again from the server, write it
 * back and re-run the check. The FAQ entry downloads a PDF into app storage and hands it to a PDF
 * viewer, and Back asks for confirmation, logging analytics before finishing.
 */
package com.my.onlinevarsity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.entities.response.StudentStatusResponse;
import com.my.onlinevarsity.fragments.Fragment_Articles;
import com.my.onlinevarsity.fragments.Fragment_Blogs;
import com.my.onlinevarsity.fragments.Fragment_Ebooks;
import com.my.onlinevarsity.fragments.Fragment_Events;
import com.my.onlinevarsity.fragments.Fragment_Logout;
import com.my.onlinevarsity.fragments.Fragment_MyNotes;
import com.my.onlinevarsity.fragments.Fragment_MyProfile;
import com.my.onlinevarsity.fragments.Fragment_Settings;
import com.my.onlinevarsity.fragments.Fragment_Videos;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.sidemenu.CustomAdapter;
import com.my.onlinevarsity.sidemenu.RowItem;
import com.my.onlinevarsity.widgets.AlertDialogFragment;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Request code matched in onActivityResult; a RESULT_OK result with this code makes the header
     * reload the profile photo from the database.
     */
    public static int PROFILE_CHANGED = 123;

    private CharSequence mTitle;
    private TypedArray navMenuIcons;

    /**
     * Copied from the single user row in onCreate. Only photo_url is re-read later, in onResume
     * and onActivityResult; the name and email keep their onCreate values for the activity's
     * lifetime.
     */
    private String fname = "", mname = "", lname = "", nick_name = "", photo_url = "", uid = "";
    private String[] navMenuTitles;
    private MyFunctions mf;
    private DBAdapter dba;
    private DrawerLayout mDrawerLayout;
    private CharSequence mDrawerTitle;
    private Toolbar toolbar;
    private CustomTextView mToolbarTitle, mTvName, mTvEmail;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private ArrayList<RowItem> rowItems;
    private CustomAdapter adapter;
    private final String country = "";

    /**
     * Raw database strings with "0" as the default. home is parsed with Integer.parseInt in init,
     * so a non-numeric value throws NumberFormatException there. user_token is sent as a request
     * header by StudentStatusTask.
     */
    private String logo = "0", home = "0", user_token = "";
    private String mEmail = "";
    /**
     * Passed to the content fragment constructors. It is 1 only when the start position came from
     * a pending override other than 8; every other path sets it to 0.
     */
    private int refresh = 0;
    /**
     * Index of the highlighted drawer row, or -1 before the first selection, so that
     * selectDrawerItem can clear the old highlight before setting the new one.
     */
    private int mPrevSelectedPos = -1;
    private SimpleDraweeView mIvProfile;
    private Onlinevarsity application;

    private boolean mIsAdobeAvailable;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The three header views are assigned only in init(), which runs only when the user
            // row was found, so the guard skips the refresh whenever init() has not run.
            if (mTvName != null && mTvEmail != null && mIvProfile != null) {
                // Only the photo is reloaded, because the profile screen can change it while this
                // activity is paused. Any exception here is printed and ignored, and the header
                // keeps its old values.
                Cursor dbCursor = dba.selectByID(1);
                if (dbCursor.getCount() == 1) {
                    dbCursor.moveToFirst();
                    while (dbCursor.isAfterLast() == false) {
                        photo_url = dbCursor.getString(dbCursor.getColumnIndex("photo_url"));
                        dbCursor.moveToNext();
                    }
                }
                mTvName.setText(fname + " " + lname);
                mTvEmail.setText(mEmail);
                mIvProfile.setImageURI(photo_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.d(TAG, "onBackPressed() called");
        // super is never called, so Back neither pops fragments nor closes the drawer; it always
        // goes through the confirmation dialog.
        exit("Onlinevarsity", "Are you sure you want to exit?");
    }

    /**
     * "Yes" logs a SELECT_CONTENT event and a screen view, then finishes the activity. "No" only
     * dismisses the dialog and leaves everything as it was.
     */
    private void exit(String titel, String msg) {
        AppLog.d(TAG, "exit() called with: Title = [" + titel + "], msg = [" + msg + "]");
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(titel);
        builder.setMessage(msg);
        builder.setPositiveButton("Yes", (dialog, whichButton) -> {
            // Analytics
            Bundle params = new Bundle();
            params.putString("activityStop", "MainActivity");
            Onlinevarsity app = (Onlinevarsity) getApplicationContext();
            FirebaseAnalytics firebaseAnalytics = app.getAppFirebaseAnalytics();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                    params);
            Tracker tracker = app.getDefaultTracker();
            tracker.setScreenName("MainActivity");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            finish();
        });
        builder.setNegativeButton("No", (dialog, which) -> {
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        mToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        // Both titles start as the activity label. The visible title is later replaced through
        // setTitle when a drawer item is selected.
        mTitle = mDrawerTitle = getTitle();

        mf = new MyFunctions(this);
        dba = new DBAdapter(this);
        // The adapter must be open before any select, insert or update call. selectByID,
        // selectByID8, updateByID8 and insert8 in init all depend on it.
        dba.open();

        Cursor dbCursor = dba.selectByID(1);
        // Exactly one row for id 1 is required. The loop reads that single row. Zero or several
        // rows show a toast and finish the activity without building the drawer.
        if (dbCursor.getCount() == 1) {
            dbCursor.moveToFirst();
            while (dbCursor.isAfterLast() == false) {
                fname = dbCursor.getString(dbCursor.getColumnIndex("fname"));
                mname = dbCursor.getString(dbCursor.getColumnIndex("mname"));
                lname = dbCursor.getString(dbCursor.getColumnIndex("lname"));
                mEmail = dbCursor.getString(dbCursor.getColumnIndex("email"));
                nick_name = dbCursor.getString(dbCursor.getColumnIndex("nickname"));
                photo_url = dbCursor.getString(dbCursor.getColumnIndex("photo_url"));
                logo = dbCursor.getString(dbCursor.getColumnIndex("logo_index"));
                AppLog.d(TAG, "Data Fetch initial " + dbCursor.getString(dbCursor.getColumnIndex("home_index")));
                home = dbCursor.getString(dbCursor.getColumnIndex("home_index"));
                uid = dbCursor.getString(dbCursor.getColumnIndex("uid"));
                user_token = dbCursor.getString(dbCursor.getColumnIndex("user_token"));
                dbCursor.moveToNext();
            }
            init();
        } else {
            Toast.makeText(getApplicationContext(), "Database Error!", Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs on both branches, so after a database error it is called with the empty default
        // strings.
        Onlinevarsity.getAppInstance().fabricLogUser(uid, "fname: " + fname + ", lname: " + lname + ", nick_name: " + nick_name, mEmail);

        // Check whether Adobe Digital Editions is installed
        LoadApplications loadApplications = new LoadApplications(this, new LoadApplications.LoadApplicationsListener() {
            @Override
            public void onListApplication(ArrayList<ApplicationListModel> list) {

            }

            @Override
            public void isAdobeDigitalEditions(boolean isAdobeAvailable) {
                AppLog.d(TAG, "isAdobeDigitalEditions() called with: isAdobeAvailable = [" + isAdobeAvailable + "]");
                mIsAdobeAvailable = isAdobeAvailable;
            }
        });
        // The check runs in the background and only stores its answer in mIsAdobeAvailable through
        // the listener above.
        loadApplications.execute();

        // Checking user status
        checkUserStatus(false);
    }

    /**
     * Reads the status stored in shared preferences, where 0 is the default when nothing has been
     * saved yet. isCheckOnResume is true only on the call made after the server answer, so a
     * status of 1 sends at most one request per launch. Example: the server answers 1, the status
     * is stored as 1, the check runs again with true and makes no new request. If the server
     * answers 0, the non-cancelable dialog appears and "Ok" finishes the activity. Any value other
     * than 0, 1 or 2 does nothing.
     */
    private void checkUserStatus(boolean isCheckOnResume) {
        int userStatus = SharedPrefUtils.getInt(this, "user_pref", "USER_STATUS", 0);
        if (userStatus == 0) { // User is not activated
            // The stored login is cleared before the dialog is shown, so the next launch does not
            // start as this user.
            clearLogin();
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("You are not activated.")
                    .setPositiveButton("Ok", (dialogInterface, i) -> finish())
                    .setCancelable(false)
                    .create()
                    .show();
        } else if (userStatus == 1) {

            if (!isCheckOnResume) {
                // Fetch user status from server
                new StudentStatusTask().execute();
            }

        } else if (userStatus == 2) { // If user status is activated
            AppLog.d(TAG, "checkUserStatus: student is activated");
        }
    }

    /**
     * Runs a second app check and only acts when the reader app is missing. If the app is present,
     * the flag stays unset and init runs this check again on the next launch.
     */
    private void adobDialog() {
        AppLog.d(TAG, "adobDialog() called");

        // Offer to install Adobe Digital Editions when it is missing
        LoadApplications loadApplications = new LoadApplications(this, new LoadApplications.LoadApplicationsListener() {
            @Override
            public void onListApplication(ArrayList<ApplicationListModel> list) {

            }

            @Override
            public void isAdobeDigitalEditions(boolean isAdobeAvailable) {
                AppLog.d(TAG, "isAdobeDigitalEditions() called with: isAdobeAvailable = [" + isAdobeAvailable + "]");

                if (!isAdobeAvailable) {

                    // The flag is set before the dialog is shown, so init never offers the install
                    // again, whichever button the user taps.
                    SharedPrefUtils.setBool(MainActivity.this, "user_pref", "IS_APP_LAUNCH_ADS_DIALOG", true);

                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("TITLE", "Welcome To Onlinevarsity");
                    bundle.putString("MESSAGE",
                            "To read the books you have to install the Adobe Digital Editions application from Play Store." +
                                    "\n\nWould you like to install it?");

                    bundle.putString("POSITIVE_TEXT", "Install");
                    bundle.putString("NEGATIVE_TEXT", "Later");

                    alertDialogFragment.setArguments(bundle);
                    alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");

                    alertDialogFragment.setOnButtonClickListener((aDialogIdentifier, aClickedButton, data) -> {
                        AppLog.d(TAG, "onDialogClick() called with: aDialogIdentifier = [" + aDialogIdentifier + "], aClickedButton = [" + aClickedButton + "], data = [" + data + "]");
                        if ((aClickedButton == AlertDialogFragment.BUTTON_POSITIVE)) {
                            try {
                                // The market: scheme opens the store app directly. If no activity
                                // handles it, ActivityNotFoundException falls back to the store's
                                // https page in a browser.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.adobe.digitaleditions")));
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.digitaleditions")));
                            }
                        }
                    });
                }
            }
        });
        loadApplications.execute();
    }

    private void init() {

        // Both resource arrays are read by index 0 to 9, so each must hold at least ten entries in
        // the same order as the cases in selectDrawerItem. A missing icon resolves to -1.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        View view = findViewById(R.id.headerView);
        mTvName = view.findViewById(R.id.mTvName);
        mTvEmail = view.findViewById(R.id.mTvEmail);
        mIvProfile = view.findViewById(R.id.ivProfilePic);
        mTvName.setText(fname + " " + lname);
        mTvEmail.setText(mEmail);
        mIvProfile.setImageURI(photo_url);

        mDrawerList = findViewById(R.id.slider_list);
        rowItems = new ArrayList<>();
        rowItems.add(new RowItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        rowItems.add(new RowItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        rowItems.add(new RowItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        rowItems.add(new RowItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        rowItems.add(new RowItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        rowItems.add(new RowItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        rowItems.add(new RowItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));
        rowItems.add(new RowItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1)));
        rowItems.add(new RowItem(navMenuTitles[8], navMenuIcons.getResourceId(8, -1)));
        rowItems.add(new RowItem(navMenuTitles[9], navMenuIcons.getResourceId(9, -1)));

        // The adapter shares the rowItems list, so selectDrawerItem changes the selection flags in
        // place and only needs notifyDataSetChanged.
        adapter = new CustomAdapter(getApplicationContext(), rowItems, photo_url);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new SlideitemListener());

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // The built-in drawer indicator is turned off in favour of a custom icon. Taps on it
        // therefore reach the click listener below, which opens or closes the drawer itself.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_navigation);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
        mDrawerToggle.setToolbarNavigationClickListener(v -> {
            DrawerLayout drawer_layout = MainActivity.this.findViewById(R.id.drawer_layout);
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START);
            } else {
                drawer_layout.openDrawer(GravityCompat.START);
            }
        });

        int position;
        AppLog.d(TAG, "home: " + home);
        // The default start position. A pending position from the second table replaces it below.
        position = Integer.parseInt(home);
        AppLog.d(TAG, "home position: " + position);

        // A pending menu position stored in the database overrides the home position
        Cursor gcmCursor = dba.selectByID8(1);
        if (gcmCursor.getCount() == 1) {
            gcmCursor.moveToFirst();
            while (gcmCursor.isAfterLast() == false) {
                position = Integer.parseInt(gcmCursor.getString(gcmCursor.getColumnIndex("status")));
                gcmCursor.moveToNext();
            }
            if (position != -1) {
                if (position == 8) {
                    refresh = 0;
                    dba.updateByID8("1", "-1");
                } else {
                    refresh = 1;
                    dba.updateByID8("1", "-1");
                }
            } else {
                refresh = 0;
                position = Integer.parseInt(home);
            }
        } else {
            position = Integer.parseInt(home);
            refresh = 0;
            dba.insert8("1", "-1");
        }

        // Becomes true only after adobDialog has found the reader app missing, so the install
        // offer is shown on launches until then.
        boolean isAppLaunchDialogDisplayed = SharedPrefUtils.getBool(this, "user_pref", "IS_APP_LAUNCH_ADS_DIALOG", false);
        AppLog.d(TAG, "init: isAppLaunchDialogDisplayed: " + isAppLaunchDialogDisplayed);

        if (!isAppLaunchDialogDisplayed) {
            adobDialog();
        }

        // Must run after the drawer list and adapter exist, because selectDrawerItem updates the
        // row highlight and the list selection.
        selectDrawerItem(position);
    }

    // Fetch student status
    public class StudentStatusTask extends AsyncTask<Void, String, String> {

        /**
         * Stays empty unless doInBackground throws. onPostExecute parses the reply only while it
         * is empty, so a failed request changes no stored status.
         */
        String error = "";

        @Override
        protected String doInBackground(Void... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                // Disables HTTP keep-alive for the whole process, not only for this request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(getString(R.string.url1) + "student_status.php");

                AppLog.d(TAG, "URL: " + getString(R.string.url1) + "student_status.php");
                AppLog.d(TAG, "uid: " + uid);
                AppLog.d(TAG, "usertoken: [redacted]");

                // The server receives uid twice, once in the Uid header and once as the UID form
                // field, together with the user token header.
                httpPost.setHeader("Usertoken", user_token);
                httpPost.setHeader("Uid", uid);

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));

                printApiData(httpPost, nameValuePairs);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                // The reply is rebuilt line by line with the platform separator, which leaves a
                // trailing separator. onPostExecute trims it before parsing.
                StringBuffer result = new StringBuffer();
                String line = "";
                String ls = System.getProperty("line.separator");
                while ((line = rd.readLine()) != null) {
                    result.append(line + ls);
                }
                rd.close();
                AppLog.d(TAG, "result: " + result.toString());
                return result.toString();
            } catch (Exception e) {
                error = e.toString();
                e.printStackTrace();
            }
            // On failure the exception text is returned. onPostExecute still logs it, but skips
            // parsing because error is no longer empty.
            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = " + result);
            String finalResult = result.trim();
            printApiResult(finalResult);
            try {
                if (error.length() == 0) {
                    Gson gson = new Gson();
                    // Gson returns null for an empty reply, and then nothing is stored. Malformed
                    // JSON throws JsonSyntaxException, which is printed and leaves the stored
                    // status unchanged.
                    StudentStatusResponse data = gson.fromJson(finalResult, StudentStatusResponse.class);
                    if (data != null) {
                        // The server value replaces the stored status. Re-running the check with
                        // true applies 0 or 2 immediately and never sends a second request.
                        SharedPrefUtils.setInt(MainActivity.this, "user_pref", "USER_STATUS", data.getUserStatus());
                        checkUserStatus(true);
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background Async Task to download file
     */
    public class DownloadFileFromURL extends AsyncTask<Void, String, Void> {

        /**
         * The local file name is taken from this URL by URLUtil.guessFileName, so every run writes
         * to, and looks for, the same file.
         */
        private final String mDownloadUrl = "https://www.learning-portal.example/sites/default/files/FAQ-ver%202.1.pdf";

        private String error;
        private File downloadedFile;
        private ProgressDialog pd;

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            pd = ProgressDialog.show(MainActivity.this, "", "Loading...");
            // Reset before each run, so onPostExecute tells success from failure by whether the
            // string is empty.
            error = "";
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Void doInBackground(Void... params) {
            AppLog.d(TAG, "doInBackground() called with: f_url = [" + params + "]");
            AppLog.d(TAG, "mDownloadUrl = [" + mDownloadUrl + "]");
            try {
                // The file lives in app-specific external storage, which needs no storage
                // permission. An existing file counts as downloaded, and the viewer opens it
                // without any network access.
                downloadedFile = new File(getExternalFilesDir(null), URLUtil.guessFileName(mDownloadUrl, null, null));
                // Check if file is already downloaded or not
                if (downloadedFile.exists()) {
                    return null;
                }
                System.setProperty("http.keepAlive", "false");
                URL url = new URL(mDownloadUrl);

                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length, and the
                // completeness check below is then skipped.
                int length = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream
                OutputStream output = new FileOutputStream(downloadedFile);
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
                // a connection that breaks off ends the stream early, without an error
                if (length >= 0 && downloadedFile.length() != length) {
                    throw new java.io.IOException("Download incomplete: " + downloadedFile.length() + " of " + length + " bytes");
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = e.toString();
                // a partial file would be taken for the downloaded one at the next tap
                if (downloadedFile != null) downloadedFile.delete();
            }
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(Void file_url) {
            AppLog.d(TAG, "onPostExecute() called with: file_url = [" + file_url + "]");
            // dismiss the dialog after the file was downloaded
            pd.dismiss();
            AppLog.d(TAG, "onPostExecute() error = [" + error + "]");
            AppLog.d(TAG, "onPostExecute() downloadedFile = [" + downloadedFile.getAbsolutePath() + "]");
            AppLog.d(TAG, "downloadedFile: " + downloadedFile.toString());
            // Success needs an empty error string. The file always exists here, because the catch
            // block deletes partial downloads.
            if (error.length() == 0 && downloadedFile != null) {
                try {
                    AppLog.d(TAG, "Searching pdf supported app");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setAction(Intent.ACTION_VIEW);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri apkURI = FileProvider.getUriForFile(
                                MainActivity.this,
                                "com.my.onlinevarsity.fileProvider",
                                downloadedFile);
                        intent.setDataAndType(apkURI, "application/pdf");
                    } else {
                        intent.setDataAndType(Uri.fromFile(downloadedFile), "application/pdf");
                    }
                    // Throws ActivityNotFoundException when no installed app accepts
                    // application/pdf, which leads to the dialog in the catch block.
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Error").setMessage("No compatible app found in your device that opens pdf file.")
                            .setPositiveButton("Ok", null).create().show();
                }
            } else {
                // Shows the raw exception text from doInBackground, and the user must tap "Ok" to
                // close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Error").setMessage(error).setPositiveButton("Ok", null)
                        .setCancelable(false).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Removes the file when the task is cancelled, so an unfinished download is not taken
            // for a complete one.
            if (downloadedFile != null && downloadedFile.exists()) {
                downloadedFile.delete();
            }
        }
    }

    /**
     * position must be 0 to 9, since rowItems.get throws for any other index. The drawer is closed
     * and the highlight moved before the switch, so they change even for the FAQ entry.
     */
    private void selectDrawerItem(int position) {
        AppLog.d(TAG, "selectDrawerItem() called with: position = [" + position + "]");
        Fragment fragment;

        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (mPrevSelectedPos != -1)
        {
            rowItems.get(mPrevSelectedPos).setmIsSelected(false);
        }
        rowItems.get(position).setmIsSelected(true);

        mPrevSelectedPos = position;
        adapter.notifyDataSetChanged();

        switch (position) {
            case 0:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Ebooks-Clicked", "on Ebooks Tab");
                // Each content screen receives refresh, which is 1 only on the first selection
                // after a pending override.
                fragment = new Fragment_Ebooks(refresh);
                break;
            case 1:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Videos-Clicked", "on Videos Tab");
                fragment = new Fragment_Videos(refresh);
                break;
            case 2:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Events-Clicked", "on Events Tab");
                fragment = new Fragment_Events(refresh);
                break;
            case 3:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-MyNotes-Clicked", "on MyNotes Tab");
                fragment = new Fragment_MyNotes();
                break;
            case 4:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Blogs-Clicked", "on Blogs Tab");
                fragment = new Fragment_Blogs(refresh);
                break;
            case 5:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Articles-Clicked", "on Articles Tab");
                fragment = new Fragment_Articles(refresh);
                break;
            case 6:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-MyProfile-Clicked", "on MyProfile Tab");
                fragment = new Fragment_MyProfile();
                break;
            case 7:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-FAQ-Clicked", "on FAQ Tab");
                // The FAQ entry only starts the download and returns, so the shown fragment and
                // the title stay as they were while the FAQ row stays highlighted.
                new DownloadFileFromURL().execute();
                return;
            case 8:
                Constants.GA_Trackin(this, "OnlineVarsity::Main Menu", "Button-Settings-Clicked", "on Settings Tab");
                fragment = new Fragment_Settings();
                break;
            case 9:
                fragment = new Fragment_Logout();
                break;

            default:
                fragment = new Fragment_Ebooks(refresh);
                break;
        }

        AppLog.d(TAG, "set fragment: " + fragment.getClass().getSimpleName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The screens look their views up through the activity: take the shown one away first
        Fragment shown = fragmentManager.findFragmentById(R.id.frame_container);
        // commitNow runs the removal at once, so the old screen's views are gone before the
        // replace below, which is committed asynchronously.
        if (shown != null) fragmentManager.beginTransaction().remove(shown).commitNow();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();

        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        // Goes through the override below, which writes into the custom toolbar title.
        setTitle(navMenuTitles[position]);
    }

    class SlideitemListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            AppLog.d(TAG, "onItemClick() called with: parent = [" + parent + "], view = [" + view + "], position = [" + position + "], id = [" + id + "]");
            selectDrawerItem(position);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        AppLog.d(TAG, "setTitle() called with: title = [" + title + "]");
        mTitle = title;
        mToolbarTitle.setText(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // A cancelled or failed result leaves the header unchanged, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == MainActivity.PROFILE_CHANGED) {
            // Profile pic change on profile page
            Cursor dbCursor = dba.selectByID(1);
            if (dbCursor.getCount() == 1) {
                dbCursor.moveToFirst();
                while (dbCursor.isAfterLast() == false) {
                    photo_url = dbCursor.getString(dbCursor.getColumnIndex("photo_url"));
                    dbCursor.moveToNext();
                }
                mIvProfile.setImageURI(photo_url);
            }
        }
    }

    /**
     * Builds a PDF view intent from the reader app's launch intent. From API 24 it passes a
     * FileProvider content URI and wraps the intent in a chooser titled "Open File". Any exception
     * while starting it is printed and nothing is shown.
     */
    private void showFAQ(File file) {
        AppLog.d(TAG, "showFAQ() called with: file = [" + file + "]");
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.adobe.digitaleditions");
        intent.setAction(Intent.ACTION_VIEW);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Uri contentUri = FileProvider.getUriForFile(this,
                        "com.my.onlinevarsity.fileProvider", file);
                AppLog.d(TAG, "contentUri: " + contentUri.toString());

                intent.setDataAndType(contentUri, "application/pdf");
                Intent openInAppIntent = Intent.createChooser(intent, "Open File");
                startActivity(openInAppIntent);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
