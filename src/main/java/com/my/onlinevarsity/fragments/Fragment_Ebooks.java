/*
 * Shows a paged list of ebooks, kept in a local database table and refreshed from the server on
 * demand. loadData reads the user's uid, either starts a server fetch or copies the cached rows
 * into seven parallel string lists, and setAdapter zips those lists into a_ebooks before
 * setListViewPage splits them into radio-button pages of rowSize items. AsyncHttpPost posts the
 * uid, parses the JSON array reply, rewrites the cache table and calls loadData again so the list
 * is always built from the cache. initViews must run before loadData, because it opens the
 * database and creates the lists that loadData clears. On creation the fragment can also check for
 * Adobe Digital Editions and offer to install it.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.my.onlinevarsity.ApplicationListModel;
import com.my.onlinevarsity.LoadApplications;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.adapters.EbooksListAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.AlertDialogFragment;
import com.my.onlinevarsity.widgets.CustomRadioButton;
import com.my.onlinevarsity.widgets.DialogListener;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Ebooks extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "Fragment_Ebooks";
    /**
     * Opened in initViews and used for both the user row and the ebook cache table.
     */
    DBAdapter dba;
    MyFunctions mf;
    Activity activity;
    ImageView btnRefresh;
    private ProgressDialog pd;
    private ListView list;
    private RadioGroup mLinearScroll;
    /**
     * Items per page. Zero means "All", set when the spinner's last option is chosen.
     */
    int rowSize = 10;
    /**
     * Row count of the cache table at the last load. setListViewPage hides the page-size spinner
     * when it is 10 or less.
     */
    int total = 0;
    /**
     * True from onPreExecute until onPostExecute. setAdapter uses it so the empty message is not
     * shown while a fetch is still running.
     */
    boolean isAPICalling = false;
    LinearLayout lrEmpty;
    TextView tvEmpty;
    /**
     * a_ebooks holds every book built from the parallel lists. at_ebooks holds only the slice
     * handed to the list adapter for the current page.
     */
    ArrayList<EbooksRecords> a_ebooks;
    ArrayList<EbooksRecords> at_ebooks;
    Spinner spin3;
    ArrayAdapter<String> adapter3;

    /**
     * Parallel lists: index i of all seven describes one book, so every add must touch all of them
     * in step, or setAdapter reads mismatched fields.
     */
    ArrayList<String> a_title = new ArrayList<String>();
    ArrayList<String> a_nid = new ArrayList<String>();
    ArrayList<String> a_url_path = new ArrayList<String>();
    ArrayList<String> a_img_path = new ArrayList<String>();
    ArrayList<String> a_timestamp = new ArrayList<String>();
    ArrayList<String> a_brand = new ArrayList<String>();
    ArrayList<String> a_status = new ArrayList<String>();
    /**
     * Limits the automatic fetch for an empty cache to one per fragment, so a server reply with no
     * books cannot trigger an endless fetch and reload cycle.
     */
    int first = 0;
    /**
     * When 1, the next loadData fetches from the server even if the cache has rows.
     */
    int refresh = 0;
    /**
     * The request in flight, which the progress dialog's Cancel button cancels.
     */
    AsyncHttpPost asyncHttpPost = null;
    /**
     * Page-size choices for the spinner. The entry at index 5, "All", is mapped to rowSize 0 in
     * onItemSelected rather than parsed.
     */
    String max_size[] = {"10", "20", "30", "40", "50", "All"};
    /**
     * Filled from the user row in loadData. The uid is sent both as a header and as a form field.
     */
    private String uid = "";
    private String type = "";

    /**
     * Non-empty only when doInBackground caught an exception. onPostExecute checks this field
     * rather than the returned text to tell a failure from a reply.
     */
    private String error = "";

    /**
     * Fragments recreated by the system use this constructor, so refresh stays 0 and cached books
     * are shown.
     */
    public Fragment_Ebooks() {
    }

    /**
     * Passing 1 makes the first load go to the server instead of the cache.
     */
    public Fragment_Ebooks(int refresh) {
        AppLog.d(TAG, "Fragment_Ebooks() called with: refresh = [" + refresh + "]");
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_ebooks, container, false);

        // The Adobe check runs only when this stored flag is true, and it defaults to false when
        // the preference is absent.
        boolean isAppLaunchDialogDisplayed = SharedPrefUtils.getBool(getActivity(), "user_pref", "IS_APP_LAUNCH_ADS_DIALOG", false);
        AppLog.d(TAG, "isAppLaunchDialogDisplayed: " + isAppLaunchDialogDisplayed);

        if (isAppLaunchDialogDisplayed) {
            adobDialog();
        }

        return view;
    }

    /**
     * Runs LoadApplications, ignores the application list and reacts only to the Adobe
     * availability callback. If the app is missing, it shows an Install or Later dialog.
     */
    private void adobDialog() {
        AppLog.d(TAG, "adobDialog() called");
        new LoadApplications(getActivity(), new LoadApplications.LoadApplicationsListener() {
            @Override
            public void onListApplication(ArrayList<ApplicationListModel> arrayListApplications) {
            }

            @Override
            public void isAdobeDigitalEditions(boolean isAdobeAvailable) {
                AppLog.d(TAG, "isAdobeDigitalEditions() called with: isAdobeAvailable = [" + isAdobeAvailable + "]");
                if (!isAdobeAvailable) {
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TITLE", "StudyHub");
                    bundle.putString("MESSAGE", "To read the books you have to install the Adobe Digital Editions application from Play Store.\n\nWould you like to install it?");
                    bundle.putString("POSITIVE_TEXT", "Install");
                    bundle.putString("NEGATIVE_TEXT", "Later");
                    alertDialogFragment.setArguments(bundle);

                    // The dialog is shown only while the fragment is attached. The listener is
                    // still set either way.
                    if (getActivity() != null)
                        alertDialogFragment.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");

                    alertDialogFragment.setOnButtonClickListener(new DialogListener() {
                        @Override
                        public void onDialogClick(int aDialogIdentifier, int aClickedButton, Object... data) {
                            AppLog.d(TAG, "onDialogClick() called with: aDialogIdentifier = [" + aDialogIdentifier + "], aClickedButton = [" + aClickedButton + "], data = [" + data + "]");
                            // the positive button is "Install"
                            if (aClickedButton == AlertDialogFragment.BUTTON_POSITIVE) {
                                try {
                                    // The market scheme needs a store app to handle it. If none
                                    // does, ActivityNotFoundException sends the user to the
                                    // store's web page instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.digitaleditions")));
                                } catch (ActivityNotFoundException ignore) {
                                    ignore.printStackTrace();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.digitaleditions")));
                                }
                            }
                        }
                    });
                }
            }
        }).execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews looks views up through activity, so the field must be set first.
        activity = getActivity();
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Wires the views, fills the spinner from max_size, prepares a non-cancelable progress dialog
     * with a Cancel button, creates the book lists and then loads data.
     */
    private void initViews() {
        AppLog.d(TAG, "initViews() called");
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        dba.open();
        list = (ListView) activity.findViewById(R.id.ebooks_list);
        mLinearScroll = (RadioGroup) activity.findViewById(R.id.linear_scroll);
        btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        spin3 = (Spinner) activity.findViewById(R.id.spin3);
        spin3.setOnItemSelectedListener(this);

        adapter3 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < max_size.length; i++)
            adapter3.add(max_size[i]);

        spin3.setAdapter(adapter3);
        spin3.setSelection(0);

        lrEmpty = (LinearLayout) activity.findViewById(R.id.lrEmpty);
        tvEmpty = (TextView) activity.findViewById(R.id.tvEmpty);
        lrEmpty.setVisibility(View.GONE);

        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only getDetails shows this dialog, and it creates asyncHttpPost right after, so
                // the task exists here. A cancelled AsyncTask does not call onPostExecute, so the
                // list keeps what it showed before.
                asyncHttpPost.cancel(true);
                pd.dismiss();
            }
        });

        // Both lists must exist before loadData, because clearAll and setListViewPage clear them.
        a_ebooks = new ArrayList<EbooksRecords>();
        at_ebooks = new ArrayList<EbooksRecords>();
        loadData();
    }

    /**
     * Appends one record per parallel-list index to a_ebooks, which loadData has just emptied
     * through clearAll. When a fetch is pending, the empty branch is skipped: loadData starts the
     * fetch, and onPreExecute runs inside execute(), so isAPICalling is already true and no empty
     * message appears.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        for (int i = 0; i < a_title.size(); i++) {
            a_ebooks.add(new EbooksRecords(a_title.get(i), a_nid.get(i), a_url_path.get(i), a_img_path.get(i), a_timestamp.get(i), a_brand.get(i), a_status.get(i)));
        }
        if (a_ebooks.size() == 0 && isAPICalling == false) {
            lrEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("Sorry, No eBooks Found.");
        } else {
            lrEmpty.setVisibility(View.GONE);
            setListViewPage();
        }
    }

    /**
     * Splits a_ebooks into full pages plus a remainder. With 25 books and rowSize 10, pages=2,
     * remainder=5 and start=20. That gives buttons "1" and "2", with page 1 checked and shown,
     * plus button "3" showing items 20 to 24. With rowSize 0, pages=0 and every book is the
     * remainder, shown at once without buttons.
     */
    private void setListViewPage() {
        AppLog.d(TAG, "setListViewPage() called");
        int pages = 0;
        int remainder = 0;
        int start = 0;

        if (total <= 10) {
            spin3.setVisibility(View.GONE);
        } else {
            spin3.setVisibility(View.VISIBLE);
        }

        // Guards the division below: "All" makes every item part of the remainder, starting at
        // index 0.
        if (rowSize == 0) {
            pages = 0;
            remainder = a_ebooks.size();
        } else {
            pages = (a_ebooks.size() / rowSize);
            remainder = a_ebooks.size() % rowSize;
            start = pages * rowSize;
        }

        mLinearScroll.removeAllViewsInLayout();
        at_ebooks.clear();
        // No full page, so nothing is added here. The remainder block below shows the items.
        if (pages == 0) {
        } else if (pages == 1 && remainder == 0) {
            addItem(0);

        } else {
            for (int j = 0; j < pages; j++) {
                View rowView;
                rowView = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton btn = (CustomRadioButton) rowView.findViewById(R.id.btn);
                // Button ids are page indexes 0..pages inside the RadioGroup.
                btn.setId(j);
                btn.setText((j + 1) + "");
                if (j == 0) {
                    btn.setChecked(true);
                }
                mLinearScroll.addView(rowView);

                // The first full page is displayed immediately, and its button is the checked one.
                if (j == 0) {
                    addItem(j);
                }

                // Copied to a final local so each click handler keeps its own page index.
                final int page = j;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addItem(page);
                    }
                });
            }
        }
        // A partial page exists, for example 5 books left after 2 full pages of 10.
        if (remainder != 0) {

            // With no full pages, start is 0, so the first remainder items are listed directly.
            if (pages == 0) {
                at_ebooks.clear();
                for (int i = 0; i < remainder; i++) {
                    at_ebooks.add(i, a_ebooks.get(start));
                    start++;
                }
                list.setAdapter(new EbooksListAdapter(activity, at_ebooks, uid));

            } else {
                // The extra button gets the next number after the full pages, pages+1, and is not
                // checked initially.
                int j = pages;
                View rowView;
                rowView = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton btn = (CustomRadioButton) rowView.findViewById(R.id.btn);
                btn.setId(j);
                btn.setText((j + 1) + "");
                mLinearScroll.addView(rowView);
                // The start index and count are captured so the click copies exactly the trailing
                // items.
                final int extra_index = start;
                final int extra = remainder;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = extra_index;
                        at_ebooks.clear();
                        for (int i = 0; i < extra; i++) {
                            at_ebooks.add(i, a_ebooks.get(index));
                            index++;
                        }
                        list.setAdapter(new EbooksListAdapter(activity, at_ebooks, uid));
                    }
                });
            }

        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // With ten or more full pages the button strip is left-aligned instead of centred.
        if (pages >= 10) {
            params.gravity = Gravity.LEFT;
        } else {
            params.gravity = Gravity.CENTER;
        }
        mLinearScroll.setLayoutParams(params);
    }

    /**
     * Copies rowSize consecutive books starting at page*rowSize into at_ebooks. For page 2 at size
     * 10 that is items 20 to 29. Callers pass only indexes of full pages, so all rowSize items
     * exist.
     */
    public void addItem(int page) {
        at_ebooks.clear();
        int j = page * rowSize;
        for (int i = 0; i < rowSize; i++) {
            at_ebooks.add(i, a_ebooks.get(j));
            j++;
        }
        list.setAdapter(new EbooksListAdapter(activity, at_ebooks, uid));
    }

    /**
     * Starts a server fetch only when connected and the fragment still has its view. Otherwise it
     * shows a toast and leaves the list unchanged.
     */
    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");
        if (mf.isConnectingToInternet()) {
            if (getView() != null) {
                if (pd != null) {
                    pd.show();
                }
                asyncHttpPost = new AsyncHttpPost();
                asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_ebooks.php");
            }
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("resource")
    private void loadData() {
        AppLog.d(TAG, "loadData() called");
        // Read the stored user's uid and type
        Cursor cursor_userreg = dba.selectByID(1);
        cursor_userreg.moveToFirst();

        // If several rows come back, the last row's uid and type are kept.
        while (!cursor_userreg.isAfterLast()) {
            uid = cursor_userreg.getString(cursor_userreg.getColumnIndex("uid"));
            type = cursor_userreg.getString(cursor_userreg.getColumnIndex("type"));
            cursor_userreg.moveToNext();
        }
        cursor_userreg.close();

        clearAll();

        if (refresh == 1) {
            // Reset before fetching so the loadData call after a successful fetch reads the cache
            // instead of fetching again.
            refresh = 0;
            getDetails();
        } else {
            Cursor cur1 = dba.selectAll2();
            if (cur1.getCount() == 0) {
                // An empty cache triggers a fetch only on the first load. Later empty loads fall
                // through to setAdapter and show the empty message.
                if (first == 0) {
                    getDetails();
                    first = 1;
                }

            } else {
                // Only a non-empty cache updates total. An empty one leaves the previous count.
                total = cur1.getCount();
                cur1.moveToFirst();
                String b_title = "";
                String b_url = "";
                String b_nid = "";
                String b_imgpath = "";
                String b_time = "";
                String b_brand = "";
                String b_status = "";

                while (!cur1.isAfterLast()) {

                    b_title = cur1.getString(cur1.getColumnIndex("book_title"));
                    b_nid = cur1.getString(cur1.getColumnIndex("nid"));
                    b_url = cur1.getString(cur1.getColumnIndex("book_url"));
                    b_imgpath = cur1.getString(cur1.getColumnIndex("book_thumbnail"));
                    b_time = cur1.getString(cur1.getColumnIndex("timestamp"));
                    b_status = cur1.getString(cur1.getColumnIndex("status"));
                    b_brand = cur1.getString(cur1.getColumnIndex("brand"));

                    a_title.add(b_title);
                    a_nid.add(b_nid);
                    a_url_path.add(b_url);
                    a_img_path.add(b_imgpath);
                    a_timestamp.add(b_time);
                    a_brand.add(b_brand);
                    a_status.add(b_status);
                    cur1.moveToNext();
                }
            }
            cur1.close();
            setAdapter();
        }

    }

    /**
     * Error dialog whose Retry button repeats the server fetch through getDetails.
     */
    private void showDialog1(String title, String msg) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + msg + "]");
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(title);
        adb.setMessage(msg);
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getDetails();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * Posts the uid and returns the raw response body, or the exception text on failure. On
     * success, onPostExecute replaces the cache table with the parsed books.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isAPICalling = true;
            // Cleared so a failure from an earlier run does not mark this one as failed.
            error = "";
            AppLog.d(TAG, "1onPreExecute() called");
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "1doInBackground() called with: params = [" + params.toString() + "]");
            String result = "";

            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                AppLog.d(TAG, "URL: " + params[0]);

                AppLog.d(TAG, "setHeader uid: " + uid);
                HttpPost httpPost = new HttpPost(params[0]);
                // setHeader replaces any header of the same name, so the second pair of calls
                // below leaves one uid and one usertoken header.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());

                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("UID", uid));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(data);

                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());
                httpPost.setEntity(formEntity);
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line = null;

                StringBuffer sb = new StringBuffer("");
                String lineSeparator = System.getProperty("line.separator");

                // Reads the whole body, appending the platform line separator after each line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + lineSeparator);
                }
                reader.close();
                result = sb.toString();

                AppLog.d(TAG, "doInBackground: url: " + params[0] + ", result : " + result);
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                // The same text is returned, but onPostExecute relies on error being non-empty to
                // take the failure branch.
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "1 onPostExecute() called with: result = " + result);
            isAPICalling = false;

            String output = "";
            AppLog.d(TAG, result.length() + " " + result);
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
            if (error.length() == 0) {
                if (result.contains("[")) {
                    lrEmpty.setVisibility(View.GONE);
                    try {

                        String title;
                        String bookurl;
                        String imagepath;
                        String nid;
                        // The cache table and lists are cleared before parsing, so a body that
                        // fails to parse leaves the table empty and ends in the catch block's
                        // error dialog.
                        dba.deleteAll2();
                        clearAll();
                        AppLog.d(TAG, "Book Url response:" + result);
                        JSONArray jArray = new JSONArray(result);

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject json_data = jArray.getJSONObject(i);

                            title = json_data.getString("title");
                            bookurl = json_data.getString("bookurl");
                            imagepath = json_data.getString("imagepath");
                            nid = json_data.getString("nid");

                            String url = "";
                            String img = "";

                            url = bookurl;
                            AppLog.d(TAG, "Book Url 1: " + url);
                            // Strip the "?q=" marker from the book url
                            if (url != "" && url.contains("?q=") && url != "null") {
                                // Removes the first three-character "?q=" marker, for example
                                // "a?q=b" becomes "ab".
                                url = url.substring(0, url.indexOf("?q=")) + url.substring(url.indexOf("?q=") + 3, url.length());
                            }

                            AppLog.d(TAG, "Book Url 2: " + url);

                            // The image path is only kept when it carries the "?q=" marker
                            if (imagepath != "" && imagepath.contains("?q=") && imagepath != "null") {
                                img = imagepath.substring(0, imagepath.indexOf("?q=")) + imagepath.substring(imagepath.indexOf("?q=") + 3, imagepath.length());
                            } else {
                                img = "";
                            }
                            AppLog.d(TAG, "url path: " + url);
                            AppLog.d(TAG, "img path: " + img);
                            a_title.add(title);
                            AppLog.d(TAG, "Book Url: " + url);
                            a_url_path.add(url);
                            a_img_path.add(img);
                            a_nid.add(nid);
                            // Fixed placeholder values are stored for timestamp, brand and status,
                            // since the reply does not supply them.
                            a_timestamp.add("00:00 AM");
                            a_brand.add("");
                            a_status.add("1");
                            // Reading index i works because the lists were emptied before the
                            // loop, so the i-th append lands at index i.
                            dba.insert2("", a_title.get(i), a_nid.get(i), a_url_path.get(i), a_img_path.get(i), a_timestamp.get(i), a_brand.get(i), a_status.get(i));
                        }
                        // Redraws the list from the freshly written cache. With refresh already 0
                        // and first set, this call does not start another fetch.
                        loadData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog1("Error Message", e.toString());
                        AppLog.d(TAG, "" + e.toString());
                    }
                } else {
                    // The trimmed body, which can be a server message, is shown as the error text.
                    output = result.trim();
                    showDialog1("Error Message", output);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Ebook Found.");
                    AppLog.d(TAG, "Network Error");
                }

            } else {
                showDialog1("Error Message", error);
                AppLog.d(TAG, error + " ERROR");
            }
        }
    }

    /**
     * Empties the seven parallel lists and a_ebooks. at_ebooks is left alone, because
     * setListViewPage clears it when it rebuilds the pages.
     */
    public void clearAll() {
        a_title.clear();
        a_nid.clear();
        a_url_path.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_status.clear();
        a_ebooks.clear();
    }

    @Override
    public void onClick(View v) {
        AppLog.d(TAG, "onClick() called with: v = [" + v + "]");

        int id = v.getId();
        // The refresh button always goes to the server, whatever the cache holds.
        if (id == R.id.btnRefresh) {
            getDetails();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
            case R.id.spin3:
                if (position == 5) {
                    // "All" sets rowSize to 0, so setListViewPage lists every book as one
                    // remainder block.
                    rowSize = 0;
                } else {
                    rowSize = Integer.parseInt(spin3.getItemAtPosition(position).toString());
                }
                loadData();

                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

}
