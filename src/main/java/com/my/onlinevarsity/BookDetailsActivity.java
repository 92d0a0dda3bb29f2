/*
 * Shows one e-book's details screen: a list header with the title, cover and a download button,
 * and below it the book's component rows loaded from the server. onCreate reads the book record
 * from the intent, builds the views and both progress dialogs, posts AsyncHttpPost to fill
 * mBookComponentList, and runs LoadApplications to learn whether an external reader package is
 * installed. Tapping the download button or the Download Code row first passes the storage
 * permission check. DownloadFileFromURL then streams the .acsm book into Documents/OV or a zip
 * into Documents/OV/zip, reporting progress to pd and recording failures in the shared error
 * field. Other rows open activities, a PDF web view or an external browser package, chosen by the
 * row's title.
 */
package com.my.onlinevarsity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.BookDetailsAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.BookDetailsModel;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.AlertDialogFragment;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomTextView;
import com.my.onlinevarsity.widgets.DialogListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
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
 * Book Details Activity
 *
 */
public class BookDetailsActivity extends BaseActivity implements OnClickListener
{
    private static final String TAG = "BookDetailsActivity";

    /**
     * Row titles from the server are matched against these strings exactly in the case-sensitive
     * switch of onItemClicked; a row whose title differs in any character, such as "show me how",
     * does nothing.
     */
    public static final String SHOW_ME_HOW                     = "Show me how";
    public static final String AUDIO_COMPONENTS                = "Audio Components";
    public static final String EEP_VIDEOS                      = "EEP Videos";
    public static final String PRACTICE_WITH_ME                = "Practice with Me";
    public static final String FEEDBACK                        = "Feedback";
    public static final String SAMPLE_QUESTIONS                = "Sample Questions";
    public static final String SCENARIO_BASED_ASSIGNMENT       = "Scenario Based Assignment";
    public static final String FREQUENTLY_ASKED_QUESTIONS      = "Frequently Asked Questions";
    public static final String GLOSSARY                        = "Glossary";
    public static final String TOPIC_LEVEL_ASSESSMENT          = "Topic Level Assessment";
    public static final String ADDITIONAL_READING_MATERIAL     = "Additional Reading Material";
    public static final String DOWNLOAD_CODE                   = "Download Code";
    public static final String ASK_TO_LEARN                    = "Ask to Learn";

    /**
     * Mode codes passed to DownloadFileFromURL; they choose the target folder, the file name and
     * the success message. Any value other than DOWNLOAD_BOOK is handled as a zip in
     * doInBackground and onPostExecute.
     */
    public final int DOWNLOAD_BOOK = 1;
    public final int DOWNLOAD_ZIP = 2;
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int RC_HANDLE_STORAGE_PERMISSION = 0x01;
    MyFunctions mf;
    /**
     * Latest download task. It is replaced on each new download or retry, and read by the Cancel
     * button on pd and by onCancelled.
     */
    DownloadFileFromURL downloadTask = null;
    /**
     * Shared by the download task's callbacks: onPreExecute resets it to empty, doInBackground
     * sets it to the exception text, and onPostExecute treats an empty value as success.
     */
    String error = "";
    /**
     * Horizontal 0-100 progress dialog for file downloads, set up in prepareProgressDialog.
     */
    ProgressDialog pd;

    Toolbar mToolbar;

    private ListView mLvBookComponent;

    private EbooksRecords mEbooksRecords;

    private CustomTextView               mTvBookName;
    private SimpleDraweeView             mIVBookCover;
    private CustomButton                 mIvDownloadBook;
    private BookDetailsAdapter           mBookDetailsAdapter;
    /**
     * Indeterminate dialog shown while AsyncHttpPost loads the component rows.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Backing list handed to the adapter in initView; AsyncHttpPost appends to it and then
     * notifies that adapter.
     */
    private List<BookDetailsModel> mBookComponentList = new ArrayList<>();

    /**
     * Pending book-opening callback; onDestroy removes it from the handler when both fields are
     * set.
     */
    private Handler handlerToOpenBook = null;
    private Runnable runnableToOpenBook = null;
    /**
     * Written by the LoadApplications callback and false until it arrives, so a download finished
     * before then shows the plain message instead of offering to open the file.
     */
    private boolean isAdobeAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        // The book record must arrive as a Serializable extra under "BookObject"; initView reads
        // its title and image path straight away.
        mEbooksRecords= (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, getString(R.string.app_name));

        // initView must run before the component fetch, since AsyncHttpPost.onPostExecute notifies
        // the adapter created there. prepareProgressDialog likewise builds mProgressDialog, which
        // the fetch shows in onPreExecute.
        initView();
        prepareProgressDialog();

        // Posting to the main looper defers the request until onCreate has returned, by which
        // point the adapter and both dialogs exist.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new AsyncHttpPost().execute(getResources().getString(R.string.book_details_url));
            }
        });

        // Only the reader-availability callback is used; the application list result is ignored.
        new LoadApplications(BookDetailsActivity.this, new LoadApplications.LoadApplicationsListener() {
            @Override
            public void onListApplication(ArrayList<ApplicationListModel> models) {
            }

            @Override
            public void isAdobeDigitalEditions(boolean isAvaialble) {
                AppLog.d(TAG, "isAdobeDigitalEditions() called with: isAdobeAvailable = [" + isAvaialble + "]");

                isAdobeAvailable = isAvaialble;
            }
        }).execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void initView() {
        AppLog.d(TAG, "initView() called");

        mf = new MyFunctions(this);
        mLvBookComponent = findViewById(R.id.lvBookComponents);

        // Inflating with the list as parent but attachToRoot false gives the header correct layout
        // params. addHeaderView then places it above the adapter rows, so the title, cover and
        // download button scroll with the list.
        ViewGroup mLvHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.ebooks_details_header, mLvBookComponent, false);
        mLvBookComponent.addHeaderView(mLvHeader);

        mTvBookName = mLvHeader.findViewById(R.id.tvBookName);
        mTvBookName.setText(mEbooksRecords.title);

        mIVBookCover = mLvHeader.findViewById(R.id.iEBook_ivBookCover);
        mIVBookCover.setImageURI(mEbooksRecords.img_path);
        mIvDownloadBook = mLvHeader.findViewById(R.id.ivDownloadBook);

        mBookDetailsAdapter = new BookDetailsAdapter(this, mBookComponentList,mEbooksRecords);
        mLvBookComponent.setAdapter(mBookDetailsAdapter);

        AppLog.d(TAG,"url_path: "+mEbooksRecords.url_path);

        // Stops an enclosing scroll container from taking over gestures that start on the list;
        // returning false still lets the list handle the event itself.
        mLvBookComponent.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // When permission is not yet granted, checkPermission only starts the request and returns
        // false, so the user must tap again after granting. onRequestPermissionsResult does not
        // resume the download.
        mIvDownloadBook.setOnClickListener(v -> {
            if (checkPermission()) {
                downloadEBook();
            }
        });

        // The button is hidden when the download URL is null, empty, or the literal text "null" in
        // any case, e.g. "NULL". downloadEBook repeats the same test before starting a download.
        if (mEbooksRecords == null
                || mEbooksRecords.url_path == null
                || (mEbooksRecords.url_path != null && mEbooksRecords.url_path.length() == 0)
                || mEbooksRecords.url_path.equalsIgnoreCase("null")) {
            mIvDownloadBook.setVisibility(View.INVISIBLE);
        } else {
            mIvDownloadBook.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true below API 23, where the permission comes with installation, or when it is
     * already granted. Otherwise it starts the request and returns false.
     */
    private boolean checkPermission() {
        boolean isStoragePermited = false;
        int storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && storagePermission != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            isStoragePermited = true;
            AppLog.e(TAG, "checkPermission: Storage permission is allowed");
        }

        return isStoragePermited;
    }

    /**
     * Requests directly when no rationale is needed. Otherwise it shows a non-cancelable
     * explanation whose Ok button issues the same request, so the system prompt follows the
     * dialog.
     */
    private void requestStoragePermission() {
        AppLog.i(TAG, "Storage permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Permission");
        alertDialog.setMessage(getString(R.string.permission_phone_rationale));
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    /**
     * An empty grantResults array means the request was cancelled and counts as a denial, as does
     * any first result other than PERMISSION_GRANTED. A denial only shows an informational dialog.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;

        switch (requestCode) {
            case RC_HANDLE_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    AppLog.d(TAG, "Storage permission granted");
                }
            }
        }

        if (!granted) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Permission Error");
            alertDialog.setMessage("You have to allow permissions from settings to work with this app.");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create().show();
        }
    }

    /**
     * Either reuses a previously downloaded .acsm file or starts a DOWNLOAD_BOOK task. The
     * connectivity check comes first, so when isConnectingToInternet reports false even an
     * existing file is not offered.
     */
    public void downloadEBook() {
        AppLog.d(TAG, "downloadEBook() called");

        if (!mf.isConnectingToInternet()) {
            Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Creates Documents/OV under the app's external files directory so the output stream in
        // doInBackground has a parent folder; the mkdirs result is only logged.
        File ovFolder = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/");

        if (!ovFolder.exists()) {
            Log.d(TAG,"!ovFolder.exists()");
            Log.d(TAG,"isMkDir: "+ovFolder.mkdirs());
        }

        Log.d(TAG, "book title: " + this.mEbooksRecords.title);

        // The local name is the book title plus .acsm, e.g. title "Java Basics" gives OV/Java
        // Basics.acsm. The same name is rebuilt in doInBackground, onPostExecute and onCancelled,
        // so all four must stay in step.
        File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + this.mEbooksRecords.title + ".acsm");
        Log.d(TAG, "file: " + file.getAbsolutePath());

        // When the reader package is known, checkFileExist with isAskForOpen true shows the open
        // dialog and returns true, which suppresses the toast. The toast appears only if the file
        // is not found there or the reader is absent.
        if (file.exists()) {
            AppLog.d(TAG,"isAdobeAvailable: "+isAdobeAvailable);

            if (isAdobeAvailable) {
                if (!checkFileExist(this.mEbooksRecords.title + ".acsm", true)) {
                    Toast.makeText(this, "Please go to OV Folder in SD Card to open this eBook.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Please go to OV Folder in SD Card to open this eBook.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Same URL validity test as in initView: null, empty or the literal "null" falls
            // through to the unavailable message.
            if (mEbooksRecords != null
                    && mEbooksRecords.url_path != null
                    && !(mEbooksRecords.url_path != null && mEbooksRecords.url_path.length() == 0)
                    && !mEbooksRecords.url_path.equalsIgnoreCase("null")) {

                AppLog.d(TAG, "mEbooksRecords.url_path: " + mEbooksRecords.url_path);
                downloadTask = new DownloadFileFromURL(DOWNLOAD_BOOK);
                downloadTask.execute(mEbooksRecords.url_path);
            } else {
                Toast.makeText(this, "This eBook is not available to download. Please contact Onlinevarsity Support.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds both dialogs once per activity; they are reused for every download and for the
     * details fetch.
     */
    public void prepareProgressDialog() {
        AppLog.d(TAG, "prepareProgressDialog() called");

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);

        mProgressDialog.setCancelable(false);

        pd = new ProgressDialog(this);
        pd.setMessage("Downloading file. Please wait...");
        pd.setIndeterminate(false);
        // The max of 100 matches the whole-percent values that doInBackground publishes.
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        // Cancel interrupts the running task through cancel(true). AsyncTask then calls
        // onCancelled instead of onPostExecute, and onCancelled deletes the partly written file.
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadTask.cancel(true);

                pd.dismiss();

                Toast.makeText(BookDetailsActivity.this, "File downloading is cancelled.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dispatches on the row's title. Show me how and Practice with Me pass the row's details to
     * openSwf as a URL, document rows open PDFWebViewActivity, and rows about the whole book pass
     * the book record on under "BookObject".
     */
    @Override
    public void onItemClicked(int aPosition, Object aObject, View aView) {
        AppLog.d(TAG, "onItemClicked() called with: aPosition = [" + aPosition + "], aObject = [" + aObject + "], aView = [" + aView + "]");

        if (aObject instanceof BookDetailsModel) {
            BookDetailsModel bookDetailsModel = (BookDetailsModel) aObject;
            Log.d(TAG, "onItemClicked() getTitle: " + bookDetailsModel.getTitle());

            Intent intent;

            switch (bookDetailsModel.getTitle()) {
                case SHOW_ME_HOW:
                case PRACTICE_WITH_ME:
                    Log.d(TAG, "SHOW_ME_HOW openSwf");

                    openSwf(bookDetailsModel.getDetails());
                    break;

                case AUDIO_COMPONENTS:
                    Log.d(TAG, "AUDIO_COMPONENTS AudioComponentListActivity");

                    intent = new Intent(BookDetailsActivity.this, AudioComponentListActivity.class);
                    intent.putExtra("BookObject", mEbooksRecords);
                    startActivity(intent);
                    break;

                case EEP_VIDEOS:
                    Log.d(TAG, "EEP_VIDEOS PDFWebViewActivity");

                    try {
                        Intent eepVideo = new Intent(BookDetailsActivity.this, EEPVideoListActivity.class);
                        eepVideo.putExtra("BookObject", mEbooksRecords);
                        startActivity(eepVideo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case TOPIC_LEVEL_ASSESSMENT:
                    Log.d(TAG, "TOPIC_LEVEL_ASSESSMENT PDFWebViewActivity");

                    intent = new Intent(BookDetailsActivity.this, PDFWebViewActivity.class);
                    // Topic Level Assessment details are used as a complete URL, unlike the
                    // document rows below, whose details are appended to the BaseURL string
                    // resource.
                    intent.putExtra("PDF_URL", bookDetailsModel.getDetails());
                    intent.putExtra("ACTIONBAR_TITLE", bookDetailsModel.getTitle());
                    startActivity(intent);
                    break;

                case FEEDBACK:
                    Log.d(TAG, "FEEDBACK FeedbackActivity");

                    intent = new Intent(BookDetailsActivity.this, FeedbackActivity.class);
                    intent.putExtra("BookObject", mEbooksRecords);
                    startActivity(intent);
                    break;

                case SAMPLE_QUESTIONS:
                case SCENARIO_BASED_ASSIGNMENT:
                case FREQUENTLY_ASKED_QUESTIONS:
                case GLOSSARY:
                case ADDITIONAL_READING_MATERIAL:
                    Log.d(TAG, "SAMPLE_QUESTIONS PDFWebViewActivity");

                    intent = new Intent(BookDetailsActivity.this, PDFWebViewActivity.class);
                    // For example, a details value of "docs/glossary.pdf" becomes the BaseURL text
                    // followed directly by that path, with no separator added.
                    intent.putExtra("PDF_URL", getString(R.string.BaseURL) + bookDetailsModel.getDetails());
                    intent.putExtra("ACTIONBAR_TITLE", bookDetailsModel.getTitle());
                    startActivity(intent);
                    break;

                case DOWNLOAD_CODE:
                    Log.d(TAG, "DOWNLOAD_CODE downloadZip");

                    // As with the header button, a missing permission only starts the request, and
                    // the row must be tapped again.
                    if (checkPermission()) {
                        downloadZip(getString(R.string.BaseURL) + bookDetailsModel.getDetails());
                    }
                    break;

                    case ASK_TO_LEARN:
                    Log.d(TAG, "ASK_TO_LEARN AskToLearnActivity");

                        intent = new Intent(BookDetailsActivity.this, AskToLearnActivity.class);
                        intent.putExtra("BookObject", mEbooksRecords);
                        startActivity(intent);
                        break;
            }
        }
    }


    /**
     * If the external browser package has a launch intent, it is turned into a VIEW intent
     * carrying the URL. Otherwise a dialog offers to open that package's store page in a browser.
     */
    public void openSwf(String aURL) {
        AppLog.d(TAG, "openSwf() called with: aURL = [" + aURL + "]");

        String packageName = "com.cloudmosa.puffinFree";

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse(aURL));
            startActivity(launchIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);

            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("Please download Puffin browser to view videos.");
            builder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
            builder.setPositiveButton("Download", (dialog, which) -> {
                dialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cloudmosa.puffinFree"));
                startActivity(browserIntent);
            });

            builder.create().show();
        }
    }

    /**
     * The file name is guessed from the URL, e.g. a URL ending in "/code/lab1.zip" gives lab1.zip.
     * The same guess is repeated in doInBackground, onPostExecute and onCancelled, so all of them
     * refer to OV/zip/lab1.zip.
     */
    public void downloadZip(String aURL) {
        AppLog.d(TAG, "downloadZip() called with: aURL = [" + aURL + "]");

        if (!mf.isConnectingToInternet()) {
            Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = URLUtil.guessFileName(aURL, null, null);

        File zipFolder = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/zip" );

        if (!zipFolder.exists()) {
            zipFolder.mkdirs();
        }

        File zipFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/zip/" + fileName);

        // A zip already present is not downloaded again; a toast only points to its folder.
        if (zipFile.exists()) {
            Toast.makeText(this,"Zip saved in OV/zip Folder.",Toast.LENGTH_LONG).show();
        } else if (aURL != null
                && !(aURL != null && aURL.length() == 0)) {
            downloadTask = new DownloadFileFromURL(DOWNLOAD_ZIP);
            downloadTask.execute(aURL);
        } else {
            Toast.makeText(this, "This zip is not available to download. Please contact Onlinevarsity Support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns whether Documents/OV/fileName exists and, if it does, shows openBookDialog, passing
     * isAskForOpen on to choose the dialog's wording. The loop before it only logs the top level
     * of the Documents directory.
     */
    private boolean checkFileExist(String fileName, boolean isAskForOpen) {
        AppLog.d(TAG, "checkFileExist() called with: fileName = [" + fileName + "], isDownloaded = [" + isAskForOpen + "]");

        String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
        File f = new File(path);
        File file[] = f.listFiles();

        for (int i = 0; i < file.length; i++)
        {
            AppLog.d(TAG,"getName        : "+file[i].getName());
            AppLog.d(TAG,"getAbsolutePath: "+file[i].getAbsolutePath());
        }

        File dir = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        AppLog.d(TAG, "dir: " + dir.getAbsoluteFile());

        // The leading slash in the child path does no harm: the two-argument File constructor
        // joins it under dir, giving Documents/OV/fileName.
        File yourFile = new File(dir, "/OV/" + fileName);

        AppLog.d(TAG, "yourFile: " + yourFile.getAbsoluteFile());

        if (yourFile.exists()) {
            AppLog.d(TAG, "File exist");

            openBookDialog(yourFile, isAskForOpen, fileName);
        } else {
            AppLog.d(TAG, "File not exist");
        }

        Log.d(TAG, "checkFileExist() returned: " + yourFile.exists());

        return yourFile.exists();
    }

    private void openAdobAppWithDownloadedFile(File file) {
        AppLog.d(TAG, "openAdobAppWithDownloadedFile() called with: file = [" + file + "]");

        Intent launchIntent = null;
        String packageName = "com.adobe.digitaleditions";

        launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // setFlags replaces every flag set so far, so after this line only the read grant
                // remains on the intent.
                launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri contentUri = FileProvider.getUriForFile(this, "com.my.onlinevarsity.fileProvider", new File(file + ""));
                AppLog.d(TAG,"contentUri: "+contentUri.toString());

                launchIntent.setDataAndType(contentUri, "application/pdf");
            } else {
                launchIntent.setDataAndType(Uri.fromFile(new File(file + "")), "application/pdf");
            }
            startActivity(launchIntent);
        } else {
            AppLog.d(TAG, "launchIntent is null to lanuch the book");
        }
    }

    /**
     * Downloads one URL on a background thread into the folder chosen by the mode code. It
     * publishes whole-percent progress to pd and reports failure through the activity's error
     * field.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {
        String mDownloadUrl;
        int mIsComesFrom;

        public DownloadFileFromURL(int aIsComeFrom) {
            mIsComesFrom = aIsComeFrom;
            AppLog.d(TAG, "2DownloadFileFromURL() called with: aIsComeFrom = [" + aIsComeFrom + "]");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppLog.d(TAG, "2onPreExecute() called");

            pd.show();

            error = "";
        }

        @Override
        protected String doInBackground(String... f_url) {
            AppLog.d(TAG, "2doInBackground() called with: f_url = [" + f_url + "]");

            int count;
            String filePath = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                mDownloadUrl = f_url[0];

                AppLog.d(TAG, "mDownloadUrl: " + mDownloadUrl);

                // Turns off HTTP connection reuse for the whole process, not just for this
                // request.
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(mDownloadUrl);
                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                input = new BufferedInputStream(conection.getInputStream(), 8192);


                // fileInFolder resolves the target and throws IOException if the name leaves the
                // folder, so a title containing "../" ends the download through the catch block
                // below.
                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    filePath = fileInFolder(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/", mEbooksRecords.title + ".acsm").getAbsolutePath();

                } else {
                    filePath = fileInFolder(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + "zip/", URLUtil.guessFileName(mDownloadUrl, null, null)).getAbsolutePath();
                }

                // Output stream
                output = new FileOutputStream(filePath);

                byte data[] = new byte[1024];

                long total = 0;

                // Each chunk adds to total, and (total * 100) / length is published; e.g. 256000
                // of 1024000 bytes gives 25. total is a long, so the multiplication does not
                // overflow on large files.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
                // If the server announced a length, receiving fewer bytes counts as a failure: the
                // catch records it and deletes the file. With no announced length (0 or -1) this
                // check is skipped.
                if (lenghtOfFile > 0 && total < lenghtOfFile) {
                    throw new IOException("The download ended after " + total + " of " + lenghtOfFile + " bytes.");
                }
            } catch (Exception e) {
                e.printStackTrace();

                error = e.toString();
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                // A partial file would be taken for the whole one by the next tap.
                if (filePath != null) {
                    new File(filePath).delete();
                }
            }

            // The result is always null; success or failure is signalled only through error.
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread with the percentage string published in doInBackground.
            pd.setProgress(Integer.parseInt(progress[0]));

        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            AppLog.d(TAG, "2onPostExecute() called with: file_url = [" + file_url + "]");

            pd.dismiss();

            // On success with the reader package available, checkFileExist with isAskForOpen false
            // shows the "downloaded successfully, open?" dialog instead of the plain message. The
            // message appears if the reader is missing or the file is not found directly under OV.
            if (error.length() == 0) {
                AlertDialog.Builder aleart = new AlertDialog.Builder(BookDetailsActivity.this);
                aleart.setTitle("Message");

                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    aleart.setMessage(mEbooksRecords.title + ".acsm eBook file was downloaded to OV Folder. Please go to OV Folder to open the eBook.");
                } else {
                    aleart.setMessage(URLUtil.guessFileName(mDownloadUrl, null, null) + " file was downloaded to OV/zip Folder.");
                }

                String fileName = null;

                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    fileName = mEbooksRecords.title + ".acsm";
                } else {
                    fileName = URLUtil.guessFileName(mDownloadUrl, null, null);
                }

                AppLog.d(TAG, "fileName: " + fileName);
                AppLog.d(TAG,"isAdobeAvailable: "+isAdobeAvailable);

                if (isAdobeAvailable) {
                    if (!checkFileExist(fileName, false)) {
                        aleart.create().show();
                    }
                } else {
                    aleart.create().show();
                }
            } else {
                // On failure the exception text is shown with a Retry button that restarts the
                // same mode and URL.
                showDialog1("Error Message", error, mDownloadUrl, mIsComesFrom);
            }
        }

        /**
         * Runs after cancel(true) in place of onPostExecute and deletes the partial file,
         * rebuilding its path the same way doInBackground did. If fileInFolder rejects the name,
         * nothing is deleted.
         */
        protected void onCancelled() {

            super.onCancelled();

            String filePath = null;

            try {
                if (DOWNLOAD_BOOK == downloadTask.mIsComesFrom) {
                    filePath = fileInFolder(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/", mEbooksRecords.title + ".acsm").getAbsolutePath();
                } else if (DOWNLOAD_ZIP == downloadTask.mIsComesFrom) {
                    filePath = fileInFolder(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/zip/", URLUtil.guessFileName(downloadTask.mDownloadUrl, null, null)).getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            File yourFile = new File(filePath);

            if (yourFile.exists()) {
                yourFile.delete();
            }
        }

    }

    /**
     * Joins name under folder and checks containment on canonical paths; the appended separator
     * stops a sibling such as OVX from matching the prefix OV. For example, "../x.acsm" resolves
     * to Documents/x.acsm, outside Documents/OV, so IOException is thrown.
     */
    private File fileInFolder(String folder, String name) throws IOException {
        File dir = new File(folder);
        File file = new File(dir, name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("File name is outside of folder: " + name);
        }
        return file;
    }

    /**
     * Error dialog for a failed download. Retry builds a new task because an AsyncTask instance
     * can run only once, and stores it in downloadTask so the Cancel button reaches it.
     */
    private void showDialog1(String title, String message, String aURL, int aIsComesFrom) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + message + "], aURL = [" + aURL + "], aIsComesFrom = [" + aIsComesFrom + "]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });

        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                downloadTask = new DownloadFileFromURL(aIsComesFrom);
                downloadTask.execute(aURL);
            }
        });

        builder.create().show();
    }

    /**
     * Fetches the book's component rows: it POSTs book_id as a form field with uid and usertoken
     * headers, then parses the whole response body with Gson into one BookDetailsModel.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, BookDetailsModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "1onPreExecute() called");

            mProgressDialog.show();

        }

        @Override
        protected BookDetailsModel doInBackground(String... params) {
            AppLog.d(TAG, "1doInBackground() called with: params = [" + params + "]");

            BookDetailsModel bookDetailsModel = null;

            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();

                AppLog.d(TAG, "URL: " + params[0]);
                AppLog.d(TAG, "uid: " + mf.getUserId());
                AppLog.d(TAG, "usertoken: [hidden]");

                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("uid", mf.getUserId());
                httppost.setHeader("usertoken", mf.getUserToken());

                AppLog.d(TAG, "doInBackground: Request URL" + params[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));

                AppLog.d(TAG, "doInBackground: params book_id :" + mEbooksRecords.nId);


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httppost);

                // Lines are joined without separators, which is harmless for JSON because newlines
                // between tokens carry no meaning.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");

                String line = "";
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }

                reader.close();
                String result = stringBuffer.toString();

                AppLog.d(TAG, "result: " + result);

                Gson gson = new Gson();
                bookDetailsModel = gson.fromJson(result, BookDetailsModel.class);

            } catch (Exception e) {
                // Any failure, network or parsing, leaves bookDetailsModel null, and onPostExecute
                // then adds nothing.
                e.getStackTrace();
            }

            return bookDetailsModel;
        }

        @Override
        protected void onPostExecute(BookDetailsModel result) {
            AppLog.d(TAG, "1onPostExecute() called with: result = [" + result + "]");

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Only a parsed response with code 200 updates the list. Its items are appended to
            // what is already there, so running the task twice would list each row twice.
            if (result != null && 200 == result.getCode()) {
                mBookComponentList.addAll(result.getData());
                mBookDetailsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows a yes/no fragment dialog. isDownloaded true means the file existed before any download
     * and gives the short question; false gives the "downloaded successfully" wording. Open Book
     * hands the file to openAdobAppWithDownloadedFile.
     */
    private void openBookDialog(final File yourFile, boolean isDownloaded, final String fileName) {
        AppLog.d(TAG, "openBookDialog() called with: yourFile = [" + yourFile + "], isDownloaded = [" + isDownloaded + "], fileName = [" + fileName + "]");

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();

        if (isDownloaded) {
            bundle.putString("MESSAGE", "Would you like to open " + fileName + " ?");
        } else {
            bundle.putString("MESSAGE", "Book " + fileName + " Downloaded successfully.\nWould you like to open " + fileName + " ?");
        }

        bundle.putString("TITLE", "Onlinevarsity");
        bundle.putString("POSITIVE_TEXT", "Open Book");
        bundle.putString("NEGATIVE_TEXT", "No");

        dialogFragment.setArguments(bundle);

        // Not showing while finishing avoids a fragment transaction on an activity being torn
        // down; the listener is attached either way.
        if (!isFinishing()) {
            dialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
        }

        dialogFragment.setOnButtonClickListener(new DialogListener() {
            @Override
            public void onDialogClick(int aDialogIdentifier, int aClickedButton, Object... data) {
                AppLog.d(TAG, "onDialogClick() called with: aDialogIdentifier = [" + aDialogIdentifier + "], aClickedButton = [" + aClickedButton + "], data = [" + data + "]");

                switch (aClickedButton) {
                    case AlertDialogFragment.BUTTON_POSITIVE:
                        dialogFragment.dismiss();
                        Toast.makeText(BookDetailsActivity.this, "Please wait we are opening " + fileName + " book in Adobe digital Editions App", Toast.LENGTH_LONG).show();

                        openAdobAppWithDownloadedFile(yourFile);
                        break;

                    case AlertDialogFragment.BUTTON_NEGATIVE:
                        dialogFragment.dismiss();
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Removes any pending open-book runnable before destruction so it cannot run against a
        // destroyed activity.
        if (handlerToOpenBook != null && runnableToOpenBook != null) {
            handlerToOpenBook.removeCallbacks(runnableToOpenBook);
            runnableToOpenBook = null;
            handlerToOpenBook = null;
        }

        super.onDestroy();
    }
}
