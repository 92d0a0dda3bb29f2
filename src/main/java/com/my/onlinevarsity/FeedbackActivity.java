/*
 * Shows a fixed set of feedback questions about a book in a list, lets the user answer them, and
 * posts the answers to a server. The question JSON is parsed into FeedbackModel items, and that
 * same list object is handed to the adapter, checked on submit and serialized as the data form
 * field. initViews sets everything up before Submit can be pressed: the book from the intent, the
 * list and adapter, MyFunctions for the token, the stored user id and the progress dialog, all of
 * which AsyncHttpPost reads later. A reply with code 200 closes the screen; any other outcome
 * leaves it open with a toast.
 */
package com.my.onlinevarsity;

import android.app.ProgressDialog;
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
import com.google.gson.stream.JsonReader;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.adapters.FeedbackQuestionAdapter;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.model.FeedbackModel;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends AppCompatActivity {
    private static final String TAG = "FeedbackActivity";
    /**
     * Replaced in initViews by the parsed question list; the adapter, the submit check and the
     * POST body all use that one list object.
     */
    private List<FeedbackModel> mQuestionList = new ArrayList<>();
    private Toolbar mToolbar;
    private FeedbackQuestionAdapter mAdapter;
    private ListView mListView;
    private CustomButton mBtnSubmit;
    private EbooksRecords mEbooksRecords;
    private MyFunctions mf;
    /**
     * Stays empty if the local table yields no row for id 1; it is sent both as the uid header and
     * as the user_id form field.
     */
    private String user_id = "";
    private DBAdapter dba;
    private ProgressDialog mProgressDialog;
    /**
     * Six questions with ids 2, 3, 4, 6, 7 and 8, each with an empty answer, wrapped in a data
     * array so Gson can map the whole string onto FeedbackModel and read it back through getData.
     */
    private final String mFeedBackQuestion =
            "{\"data\":" +
                    "[" +
                    "{\"question\":\"What do you feel about the layout of Onlinevarsity?\",\"answer\":\"\",\"id\":\"2\"}," +
                    "{\"question\":\"Is Onlinevarsity easy to navigate?\",\"answer\":\"\",\"id\":\"3\"}," +
                    "{\"question\":\"Is the design of Onlinevarsity aesthetically appealing and attractive?\",\"answer\":\"\",\"id\":\"4\"}," +
                    "{\"question\":\"Does Onlinevarsity help to make the right choice for certification?\",\"answer\":\"\",\"id\":\"6\"}," +
                    "{\"question\":\"Do Expert Videos give exclusive information about the subject?\",\"answer\":\"\",\"id\":\"7\"}," +
                    "{\"question\":\"Did the content on Onlinevarsity help you in classroom discussions?\",\"answer\":\"\",\"id\":\"8\"}]}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar; the up arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Feedback");
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen without sending anything.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void initViews() {
        // Its nId becomes book_id in the POST; if the extra is absent, that read throws inside
        // doInBackground, whose catch shows the exception text as a toast.
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        mListView = findViewById(R.id.mLvFeedBackQuestionList);
        mBtnSubmit = findViewById(R.id.mBtnSubmit);
        mQuestionList = prepareListData();
        mAdapter = new FeedbackQuestionAdapter(FeedbackActivity.this, mQuestionList);
        mListView.setAdapter(mAdapter);
        mf = new MyFunctions(FeedbackActivity.this);
        loadUserId();
        prepareProgressDialog();
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission needs at least one non-empty answer, not all six: with every answer
                // null or empty the toast is shown, while a single answered question starts the
                // upload.
                boolean isAnswer = false;

                for (int i = 0; i < mQuestionList.size(); i++) {
                    if (mQuestionList.get(i).getAnswer() != null && mQuestionList.get(i).getAnswer().length() > 0) {
                        isAnswer = true;
                        break;
                    }
                }

                if (isAnswer) {
                    // Each click starts a new task; the non-cancelable dialog shown in
                    // onPreExecute covers the screen until onPostExecute dismisses it.
                    new AsyncHttpPost().execute(getResources().getString(R.string.submit_feedback_url));
                } else {
                    Toast.makeText(FeedbackActivity.this, "Please fill answers to submit your feedback.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    public void loadUserId() {
        dba = new DBAdapter(this);
        dba.open();
        // Reads the row with id 1; if the cursor holds several rows the loop keeps the uid of the
        // last one, and with none user_id keeps its previous value.
        Cursor cursor = dba.selectByID(1);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            this.user_id = cursor.getString(cursor.getColumnIndex("uid"));
            cursor.moveToNext();
        }
        if (!cursor.isClosed()) {
            cursor.close();
            dba.close();
        }
    }


    public void prepareProgressDialog() {
        mProgressDialog = new ProgressDialog(FeedbackActivity.this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);
        // Not cancelable, so a back press can't dismiss it while the request runs; only
        // onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
    }

    public List<FeedbackModel> prepareListData() {
        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(new StringReader(mFeedBackQuestion));
        // Lenient mode lets the reader accept relaxed JSON syntax that strict parsing would
        // reject.
        jsonReader.setLenient(true);
        FeedbackModel feedbackModel = gson.fromJson(jsonReader, FeedbackModel.class);
        return feedbackModel.getData();
    }

    public class AsyncHttpPost extends AsyncTask<String, String, FeedbackModel> {
        /**
         * Shown when doInBackground returns null without an exception, for example when the body
         * is empty and Gson maps it to null; a caught exception replaces it with the exception
         * text.
         */
        String error = "No reply from the server";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected FeedbackModel doInBackground(String... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                // uid and usertoken travel as headers, while the body repeats the user id as
                // user_id alongside book_id and data.
                httppost.setHeader("uid", user_id);
                httppost.setHeader("usertoken", mf.getUserToken());
                Log.e(TAG, "doInBackground: Request URL" + params[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                Gson gson = new Gson();
                // Serializes every entry of the list, answered or not, using the fields Gson finds
                // on FeedbackModel.
                String answersJson = gson.toJson(mQuestionList);

                Log.e(TAG, "doInBackground: " + answersJson);
                nameValuePairs.add(new BasicNameValuePair("data", answersJson));
                // Sends the three fields as a URL-encoded form body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer result = new StringBuffer("");
                String line = "";
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                rd.close();
                String output = result.toString();

                // The reply is parsed into the same FeedbackModel type, whose code and message
                // drive onPostExecute.
                FeedbackModel reply = gson.fromJson(output, FeedbackModel.class);
                System.out.println("@Res :" + output);
                return reply;
            } catch (Exception e) {
                e.getStackTrace();
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(FeedbackModel mModel) {
            mProgressDialog.dismiss();
            if (mModel != null) {
                // Only code 200 counts as success and closes the screen; other codes keep it open
                // and show the server's message.
                if(mModel.getCode()==200){
                    Toast.makeText(FeedbackActivity.this, "Feedback Submitted Successfully", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, mModel.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(FeedbackActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
