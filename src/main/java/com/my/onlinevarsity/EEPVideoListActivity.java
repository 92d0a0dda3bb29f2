/*
 * Lists a book's expert (EEP) videos and plays one. onCreate reads the user id, binds an adapter to
 * mVideoList and starts AsyncHttpPost, which posts book_id and user_id and appends the returned
 * items to the list. A tap on an item, delivered through onItemClicked, opens Vedioplay for a
 * result with the item under INTENT_DATA.
 */
package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EEPVideoListAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.EEPVideoModel;
import com.my.onlinevarsity.others.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EEPVideoListActivity extends AppCompatActivity implements OnClickListener {

    /** Request code used when a tap starts Vedioplay. */
    public static final int REQUEST_CODE = 101;
    public static final String INTENT_DATA = "intent_data";

    private static final String TAG = "EEPVideoListActivity";
    private ListView mLvEEPVideos;

    private EbooksRecords mEbooksRecords;
    private List<EEPVideoModel> mVideoList = new ArrayList<>();

    private EEPVideoListAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private String user_id = "";
    private MyFunctions mf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eep_video_list);
        mf = new MyFunctions(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), toolbar, "Expert Videos");
        loadUserId();

        mLvEEPVideos = findViewById(R.id.mLvEEPVideos);
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        mAdapter = new EEPVideoListAdapter(this, mVideoList, mEbooksRecords);
        mLvEEPVideos.setAdapter(mAdapter);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        new AsyncHttpPost().execute(getResources().getString(R.string.eep_video_url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reads uid from database row 1. */
    public void loadUserId() {
        DBAdapter dba = new DBAdapter(this);
        dba.open();
        Cursor cursor = dba.selectByID(1);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            user_id = cursor.getString(cursor.getColumnIndex("uid"));
        }
        cursor.close();
        dba.close();
    }

    @Override
    public void onItemClicked(int position, Object model, View sender) {
        EEPVideoModel video = mVideoList.get(position);
        if (video.getVideo_url() == null || video.getVideo_url().length() == 0) {
            Toast.makeText(this, "Invalid video path!", Toast.LENGTH_LONG).show();
        } else if (mf.isConnectingToInternet()) {
            Intent intent = new Intent(this, Vedioplay.class);
            intent.putExtra(INTENT_DATA, video);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            Toast.makeText(this, "No internet connection found.", Toast.LENGTH_LONG).show();
        }
    }

    /** Loads the video list for the book given in the "BookObject" extra. */
    public class AsyncHttpPost extends AsyncTask<String, String, EEPVideoModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected EEPVideoModel doInBackground(String... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient client = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("uid", user_id);
                httppost.setHeader("usertoken", mf.getUserToken());

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                return new Gson().fromJson(EntityUtils.toString(response.getEntity()), EEPVideoModel.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(EEPVideoModel result) {
            mProgressDialog.dismiss();
            if (result != null && result.getCode() == 200) {
                mVideoList.addAll(result.getData());
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
