/*
 * Lists a book's audio components and starts playback of one. onCreate reads the user id, binds an
 * adapter to mAudioList, prepares a shared progress dialog and starts AsyncHttpPost, which posts
 * book_id and user_id and appends the returned items to the list. A tap on an item, delivered
 * through onItemClicked, first sends a tracking request with AudioStatusAsyncHttpPost. Only after
 * that request completes does it open Vedioplay with the item's audio URL. Both tasks show and
 * dismiss the same dialog.
 */
package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.AudioComponentAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.AudioComponentModel;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AudioComponentListActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Request code used when AudioStatusAsyncHttpPost starts Vedioplay.
     */
    public static final int REQUEST_CODE = 101;
    public static final String INTENT_DATA = "intent_data";

    private static final String TAG = "AudioComponentListActivity";
    private Toolbar mToolbar;
    private ListView mLvAudioComponents;

    private EbooksRecords mEbooksRecords;
    /**
     * The adapter holds this same list instance, so adding to it and calling notifyDataSetChanged
     * is how rows appear.
     */
    private List<AudioComponentModel> mAudioList = new ArrayList<>();

    private AudioComponentAdapter mAdapter;
    private DBAdapter dba;
    private ProgressDialog mProgressDialog;
    private String user_id = "";
    private MyFunctions mf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_component_list);
        mf = new MyFunctions(this);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Audio Components");
        loadUserId();

        mLvAudioComponents = findViewById(R.id.mLvAudioComponent);
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        // The adapter receives the book record along with the list.
        this.mAdapter = new AudioComponentAdapter(this, mAudioList, mEbooksRecords);
        mLvAudioComponents.setAdapter(mAdapter);
        // Must run before the task starts, because onPreExecute shows mProgressDialog.
        prepareProgressDialog();
        // Fetched once per onCreate; a successful result is appended to the list rather than
        // replacing earlier items.
        new AsyncHttpPost().execute(getResources().getString(R.string.audio_component_url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads uid from database row 1, keeping the last row's value if several match and leaving
     * user_id unchanged if none do.
     */
    public void loadUserId() {
        this.dba = new DBAdapter(this);
        this.dba.open();
        Cursor cursor = dba.selectByID(1);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            this.user_id = cursor.getString(cursor.getColumnIndex("uid"));
        }
        if (!cursor.isClosed()) {
            cursor.close();
            this.dba.close();
        }
    }

    /**
     * Indeterminate and not cancelable, so it stays up until a task's onPostExecute dismisses it.
     */
    public void prepareProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onItemClicked(int position, Object model, View sender) {
        // An empty audio URL is rejected before any network call is made.
        if (mAudioList.get(position).getAudio_url().length() == 0) {
            Toast.makeText(this, "Invalid video path!", Toast.LENGTH_LONG).show();
        } else if (mf.isConnectingToInternet()) {
            new AudioStatusAsyncHttpPost().execute(mAudioList.get(position));
        } else {
            Toast.makeText(this, "No internet connection found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the component list for the book given in the "BookObject" extra.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, AudioComponentModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected AudioComponentModel doInBackground(String... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient client = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("uid", user_id);
                httppost.setHeader("usertoken", mf.getUserToken());

                Log.e(TAG, "doInBackground: Request URL" + params[0]);

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                // The body is read line by line and joined without newlines, giving Gson a single
                // JSON string.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");
                String line = "";
                while ((line = rd.readLine()) != null) {
                    stringBuffer.append(line);
                }
                rd.close();

                String str = stringBuffer.toString();
                Gson gson = new Gson();
                AudioComponentModel audioComponentModel = gson.fromJson(str, AudioComponentModel.class);
                System.out.println("@Res :" + str);
                return audioComponentModel;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioComponentModel result) {
            mProgressDialog.dismiss();
            // Here the code is an int, and only 200 adds items. The dialog is dismissed in every
            // case.
            if (result != null && result.getCode() == 200) {
                mAudioList.addAll(result.getData());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reports that an audio component was opened, sending its audio_code with device "mobile",
     * then passes the same model on for playback.
     */
    public class AudioStatusAsyncHttpPost extends AsyncTask<AudioComponentModel, String, AudioComponentModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected AudioComponentModel doInBackground(AudioComponentModel... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                AudioComponentModel audioComponentModel = params[0];
                HttpClient client = new DefaultHttpClient();
                // Takes the tracking URL from resources rather than from an execute parameter.
                HttpPost httppost = new HttpPost(getString(R.string.track_audio_component_url));

                httppost.setHeader("uid", user_id);
                httppost.setHeader("usertoken", mf.getUserToken());

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("audio_code", audioComponentModel.getAudio_code()));
                nameValuePairs.add(new BasicNameValuePair("device", "mobile"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");
                String line = "";
                while ((line = rd.readLine()) != null) {
                    stringBuffer.append(line);
                }
                rd.close();

                // The tracking response is only logged; its content never affects whether playback
                // starts.
                String str = stringBuffer.toString();
                System.out.println("@Res :" + str);
                // Returns the input model, so any request that completes without an exception
                // leads to playback.
                return audioComponentModel;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioComponentModel result) {
            mProgressDialog.dismiss();
            // Null means the tracking request threw, and the audio is not opened.
            if (result == null) {
                return;
            }
            Intent intent = new Intent(AudioComponentListActivity.this, Vedioplay.class);
            // Vedioplay receives the audio URL under the "Url" extra and is started for a result
            // with REQUEST_CODE.
            intent.putExtra("Url", result.getAudio_url());
            startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
