/*
 * Screen where a user types a question about a book, optionally attaches one file, and uploads
 * both as a multipart POST. onCreate reads the user id from the local database and wires the
 * buttons. The select button runs the file picker, whose result arrives through onActivityResult
 * and then onFilesChosen, which sets mSelectedFile. The submit button stores the trimmed query and
 * starts AsyncHttpPost. That task reads these shared fields on its background thread, shows upload
 * progress in a dialog, and finishes the activity when the server reports code "200".
 */
package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.utils.PickerUtils;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.model.FeedbackModel;
import com.my.onlinevarsity.model.ResponseModel;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AskToLearnActivity extends AppCompatActivity implements FilePickerCallback {

    private static final String TAG = "AskToLearnActivity";
    private static final int PERMISSION_REQUEST = 111;


    /**
     * Progress dialog for the upload; a new one is created in each onPreExecute and dismissed by
     * onPostExecute or by its Cancel button.
     */
    ProgressDialog upd;
    private Toolbar mToolbar;
    private EditText mEdtQuery;
    private Button mBtnSelectFile, mBtnSubmit;
    private TextView mSelectedfilePath;
    private DBAdapter dba;
    /**
     * Stays empty until loadUserId finds a row; sent both as the uid header and as the user_id
     * form part.
     */
    private String user_id = "";
    private FilePicker filePicker;
    private MyFunctions mf;
    private EbooksRecords mEbooksRecords;
    /**
     * Null until onFilesChosen runs; while null, the upload carries no file part.
     */
    private File mSelectedFile = null;

    /**
     * Set on the UI thread just before the task starts and read later by doInBackground.
     */
    private String mQueryString;
    /**
     * Kept so the dialog's Cancel button can cancel the running task.
     */
    private AsyncHttpPost asyncHttpPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_to_learn);


        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Ask to Learn");

        loadUserId();
        initView();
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
     * Loads the uid from database row 1. If several rows come back the last one wins, and if none
     * come back user_id keeps its previous value. The database is closed only inside the check
     * that the cursor is still open.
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

    private void pickFilesSingle() {
        // The picker is kept in a field because onActivityResult must hand the result back to this
        // same instance.
        filePicker = getFilePicker();
        // Any MIME type is accepted.
        filePicker.setMimeType("*/*");
        filePicker.pickFile();
    }

    private FilePicker getFilePicker() {
        filePicker = new FilePicker(this);
        filePicker.setFilePickerCallback(this);
        filePicker.setCacheLocation(PickerUtils.getSavedCacheLocation(this));
        return filePicker;
    }

    public void initView() {
        mEdtQuery = findViewById(R.id.mEdtQuery);
        mSelectedfilePath = findViewById(R.id.mTvSelectedFilePath);
        mBtnSelectFile = findViewById(R.id.mBtnSelectFile);
        mBtnSubmit = findViewById(R.id.mBtnSubmit);

        // The book passed by the caller under "BookObject"; its nId becomes the book_id part of
        // the upload.
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        mf = new MyFunctions(this);

        mBtnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFilesSingle();
            }
        });


        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input trims to length 0 and is rejected with a toast instead of
                // starting an upload.
                if (mEdtQuery.getText() != null && mEdtQuery.getText().toString().trim().length() > 0) {
                    mQueryString = mEdtQuery.getText().toString().trim();
                    asyncHttpPost = new AsyncHttpPost();
                    asyncHttpPost.execute(getResources().getString(R.string.submit_ask_to_learn_url));
                } else
                    Toast.makeText(AskToLearnActivity.this, "Please enter query", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Picker.PICK_FILE && resultCode == RESULT_OK) {
            // A screen made anew while the picker was open has no picker yet.
            if (filePicker == null) {
                filePicker = getFilePicker();
            }
            // The picker processes the returned intent and reports back through onFilesChosen or
            // onError.
            filePicker.submit(data);
        }
    }


    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFilesChosen(List<ChosenFile> list) {

        // Only the first chosen file is used, taken by its original path; any others are ignored.
        this.mSelectedFile = new File(list.get(0).getOriginalPath());
        mSelectedfilePath.setText(list.get(0).getDisplayName());
    }

    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        /**
         * Content length of the multipart body, measured right after the file part is added; it
         * stays 0 when no file is attached.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            upd = new ProgressDialog(AskToLearnActivity.this);
            upd.setMessage("Uploading file. Please wait...");
            upd.setIndeterminate(false);
            upd.setMax(100);
            upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upd.setCancelable(false); // dialog can only be closed via the Cancel button
            upd.setButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) may interrupt the background thread. A cancelled AsyncTask
                    // skips onPostExecute, so the dialog is dismissed here.
                    asyncHttpPost.cancel(true);
                    upd.dismiss();
                }
            });
            upd.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Progress travels as a percentage string and is parsed back to an int for the
            // horizontal bar, whose max is 100.
            upd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... params) {
            String responseStr = null;
            try {
                // Disables HTTP keep-alive for the whole process, not just for this request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpContext httpContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("uid", user_id);
                httpPost.setHeader("usertoken", mf.getUserToken());
                try {
                    CustomMultiPartEntity multipart = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Converts bytes sent into a percentage of totalSize; for example, 500
                            // of 2000 bytes gives (500 / 2000.0) * 100 = 25.
                            publishProgress("" + (int) ((num / (float) totalSize) * 100));
                        }
                    });
                    // A file part is added only when a file was chosen and it is a regular file;
                    // otherwise the query is sent alone.
                    if (mSelectedFile != null && mSelectedFile.isFile()) {
                        multipart.addPart("upload_file", new FileBody(new File(mSelectedFile.getAbsolutePath())));
                        totalSize = multipart.getContentLength();
                    }
                    // The query is wrapped as the answer of a FeedbackModel with fixed id "1" and
                    // question "Post a query", then sent as JSON in the "data" part.
                    FeedbackModel feedbackModel = new FeedbackModel();
                    feedbackModel.setId("1");
                    feedbackModel.setQuestion("Post a query");
                    feedbackModel.setAnswer(mQueryString);

                    Gson gson = new Gson();
                    String data = gson.toJson(feedbackModel);
                    multipart.addPart("data", new StringBody(data, Charset.forName("UTF-8")));
                    multipart.addPart("book_id", new StringBody(mEbooksRecords.nId));
                    multipart.addPart("user_id", new StringBody(user_id));
                    httpPost.setEntity(multipart);

                    HttpResponse response = httpClient.execute(httpPost, httpContext);
                    responseStr = EntityUtils.toString(response.getEntity());
                    Log.e(TAG, "doInBackground:Server Response -" + responseStr);
                } catch (Exception exception) {
                    System.out.println("Exception " + exception);
                    return exception.toString();
                }
            } catch (Exception exception) {
                System.out.println("Exception " + exception);
                // Only failures before the multipart body is built reach this block; the exception
                // text is returned in place of a server response, as for failures while sending.
                return exception.toString();
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            upd.dismiss();
            // A reply that is not JSON (an error page, or an exception's text) is shown as it is.
            ResponseModel responseModel = null;
            try {
                responseModel = new Gson().fromJson(response, ResponseModel.class);
            } catch (JsonSyntaxException e) {
                Toast.makeText(AskToLearnActivity.this, response, Toast.LENGTH_SHORT).show();
            }
            // The code is compared as a string. Only "200" counts as success and closes this
            // screen; any other code shows the server's message.
            if (responseModel != null && "200".equals(responseModel.getCode())) {
                Toast.makeText(AskToLearnActivity.this, "Ask to learn submitted successfully", Toast.LENGTH_SHORT).show();
                finish();
            } else if (responseModel != null)
                Toast.makeText(AskToLearnActivity.this, responseModel.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }
}
