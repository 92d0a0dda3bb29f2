/*
 * Shows a paged list of articles that are cached in a local database and refreshed from a server,
 * with one spinner that filters by category and another that sets the page size. Startup runs
 * onActivityCreated, then initViews, then loadData, which reads the cached categories and rebuilds
 * the category spinner. That spinner's selection callback loads the matching article rows into
 * a_videos, and setListViewPage splits them into pages behind numbered radio buttons. When the
 * cache is empty, when the refresh button is pressed, or when the fragment is built with refresh
 * 1, getDetails starts AsyncHttpPost, whose onPostExecute replaces both tables from the reply and
 * calls loadData again. doInBackground runs on a background thread and touches only uid, mf and
 * error; every other step runs on the main thread.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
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

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.ArticlesListAdapter;
import com.my.onlinevarsity.adapters.ArticlesRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomRadioButton;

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

public class Fragment_Articles extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "Fragment_Articles";
    MyFunctions mf;
    DBAdapter dba;
    /**
     * rowSize is the number of articles per page, and 0 means every article on one page. total is
     * the article count of the whole cached table from the last loadData, not of the current
     * category filter, and it only decides whether the page-size spinner is shown.
     */
    int rowSize = 10, total = 0;

    private ProgressDialog pd;
    /**
     * uid and type come from the database row with id 1 read in loadData. error holds the text of
     * the last exception from the network read and is what doInBackground returns on failure.
     */
    private String uid = "", type = "", error = "";

    /**
     * Holds one radio button per page, rebuilt on each setListViewPage call.
     */
    private RadioGroup mLinearScroll;
    private ListView list;

    /**
     * Set from onPreExecute until the end of onPostExecute. While it is set, an empty category
     * selection does not show the empty-state message, because the fetch result will decide what
     * is shown.
     */
    boolean isAPICalling = false;

    /**
     * Each of these parallel lists holds one column, and index i in every list belongs to the same
     * article row, so they are always added to and cleared together.
     */
    ArrayList<String> a_nid = new ArrayList<>();
    ArrayList<String> a_tid = new ArrayList<>();
    ArrayList<String> a_title = new ArrayList<>();
    ArrayList<String> a_body = new ArrayList<>();
    ArrayList<String> a_img_path = new ArrayList<>();
    ArrayList<String> a_timestamp = new ArrayList<>();
    ArrayList<String> a_brand = new ArrayList<>();
    ArrayList<String> a_category = new ArrayList<>();
    ArrayList<String> a_pdf_path = new ArrayList<>();
    ArrayList<String> a_status = new ArrayList<>();

    /**
     * a_videos holds every article record for the selected category; at_videos holds only the
     * slice for the current page and is what the list adapter receives.
     */
    ArrayList<ArticlesRecords> a_videos;
    ArrayList<ArticlesRecords> at_videos;

    LinearLayout lrEmpty;
    TextView tvEmpty;
    ImageView btnRefresh;

    /**
     * Category names and their ids in matching order. Spinner position p above zero maps to index
     * p - 1 here, because the category spinner puts "All Categories" at position 0.
     */
    ArrayList<String> acategories = new ArrayList<>();
    ArrayList<String> atids = new ArrayList<>();
    Spinner spin1, spin2, spin3;
    ArrayAdapter<String> adapter2, adapter3;

    /**
     * first stops loadData from starting more than one automatic fetch when the cache is empty.
     * refresh set to 1 makes the next loadData fetch from the server instead of reading the cache,
     * and it is reset to 0 at once.
     */
    int first = 0, refresh = 0;
    /**
     * Kept so the progress dialog's Cancel button can cancel the task that getDetails started.
     */
    AsyncHttpPost asyncHttpPost = null;

    Activity activity;

    /**
     * Page-size choices for the page-size spinner. Position 5, "All", becomes rowSize 0 in
     * onItemSelected, and the other labels are parsed as numbers.
     */
    String[] max_size = {"10", "20", "30", "40", "50", "All"};

    public Fragment_Articles() {
    }

    /**
     * A refresh value of 1 makes the first loadData skip the cache and go straight to the server.
     */
    public Fragment_Articles(int refresh) {
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up later through the activity, once this
        // view is attached to it.
        View view = inflater.inflate(R.layout.layout_articles, container, false);
        return view;
    }

    /**
     * onActivityCreated runs after onCreateView, so activity.findViewById can already reach this
     * fragment's views when initViews looks them up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initViews();
    }

    private void initViews() {
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        // The database must be open before loadData runs its queries.
        dba.open();
        list = (ListView) activity.findViewById(R.id.videos_list);
        mLinearScroll = (RadioGroup) activity.findViewById(R.id.linear_scroll);

        lrEmpty = (LinearLayout) activity.findViewById(R.id.lrEmpty);
        tvEmpty = (TextView) activity.findViewById(R.id.tvEmpty);
        lrEmpty.setVisibility(View.GONE);

        spin1 = (Spinner) activity.findViewById(R.id.spin1);
        spin1.setOnItemSelectedListener(this);
        spin1.setVisibility(View.GONE);

        spin2 = (Spinner) activity.findViewById(R.id.spin2);
        spin2.setOnItemSelectedListener(this);

        spin3 = (Spinner) activity.findViewById(R.id.spin3);
        spin3.setOnItemSelectedListener(this);

        adapter3 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Labels are added in array order, so a spinner position equals its index into max_size.
        for (int i = 0; i < max_size.length; i++) {
            adapter3.add(max_size[i]);
        }
        spin3.setAdapter(adapter3);
        // Position 0 selects "10", which matches the initial rowSize.
        spin3.setSelection(0);

        btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // Cancel is the only way out of this dialog, since the dialog is not cancelable.
        // asyncHttpPost is assigned in getDetails before the dialog is shown. A cancelled
        // AsyncTask does not run onPostExecute, so the cached tables stay as they were.
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                asyncHttpPost.cancel(true);
                pd.dismiss();
            }
        });

        a_videos = new ArrayList<ArticlesRecords>();
        at_videos = new ArrayList<ArticlesRecords>();

        loadData();
    }

    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");
        // Without a connection nothing is fetched, and the list on screen stays as it is.
        if (mf.isConnectingToInternet()) {
            pd.show();
            asyncHttpPost = new AsyncHttpPost();
            // The endpoint is the url1 string resource with the script name appended.
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_articles.php");
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the in-memory lists from the database, or starts a fetch instead. It does not fill
     * a_videos itself; that happens when setAdapter resets the category spinner and the spinner's
     * selection callback reads the articles for the chosen category.
     */
    private void loadData() {
        AppLog.d(TAG, "loadData() called");
        Cursor cur = dba.selectByID(1);
        // If several rows come back, the values of the last row win.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            uid = cur.getString(cur.getColumnIndex("uid"));
            type = cur.getString(cur.getColumnIndex("type"));
        }
        cur.close();
        // Clears the categories too, so the rebuilt category spinner matches the database exactly.
        clearAll();
        // The refresh path skips setAdapter; the spinner is rebuilt when the fetch completes and
        // onPostExecute calls loadData again.
        if (refresh == 1) {
            refresh = 0;
            getDetails();
        } else {
            Cursor cur_tcid = dba.selectAll13();
            // An empty category table counts as an empty cache. setAdapter still runs below in
            // that case and shows only "All Categories".
            if (cur_tcid.getCount() == 0) {
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                for (cur_tcid.moveToFirst(); !cur_tcid.isAfterLast(); cur_tcid.moveToNext()) {
                    String tid = cur_tcid.getString(cur_tcid.getColumnIndex("tid"));
                    String category = cur_tcid.getString(cur_tcid.getColumnIndex("category"));
                    atids.add(tid);
                    acategories.add(category);
                }

                Cursor cur_articles = dba.selectAll7();
                if (cur_articles.getCount() == 0) {
                    if (first == 0) {
                        getDetails();
                        first = 1;
                    }
                } else {
                    // Counted over all articles, so a later category filter does not change it.
                    total = cur_articles.getCount();
                    for (cur_articles.moveToFirst(); !cur_articles.isAfterLast(); cur_articles.moveToNext()) {
                        String nid = cur_articles.getString(cur_articles.getColumnIndex("nid"));
                        String tid = cur_articles.getString(cur_articles.getColumnIndex("tid"));
                        String title = cur_articles.getString(cur_articles.getColumnIndex("article_title"));
                        String body = cur_articles.getString(cur_articles.getColumnIndex("article_body"));
                        String img_path = cur_articles.getString(cur_articles.getColumnIndex("article_thumbnail"));
                        String timestamp = cur_articles.getString(cur_articles.getColumnIndex("timestamp"));
                        String brand = cur_articles.getString(cur_articles.getColumnIndex("brand"));
                        String category = cur_articles.getString(cur_articles.getColumnIndex("category"));
                        String status = cur_articles.getString(cur_articles.getColumnIndex("status"));
                        String pdf = cur_articles.getString(cur_articles.getColumnIndex("article_pdf"));

                        a_nid.add(nid);
                        a_tid.add(tid);
                        a_title.add(title);
                        a_body.add(body);
                        a_img_path.add(img_path);
                        a_timestamp.add(timestamp);
                        a_brand.add(brand);
                        a_category.add(category);
                        a_status.add(status);
                        a_pdf_path.add(pdf);
                    }
                }
                cur_articles.close();
            }
            cur_tcid.close();
            setAdapter();
        }
    }

    /**
     * Retry dismisses the dialog and calls getDetails again, which checks the connection before
     * fetching.
     */
    private void showDialog1(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        dialogInterface.dismiss();
                    }
                });
        dialog.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        dialogInterface.dismiss();
                        getDetails();
                    }
                });
        dialog.create().show();
    }

    /**
     * A new adapter with selection 0 normally makes the category spinner report "All Categories"
     * through onItemSelected, and that callback fills a_videos and draws the first page.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        adapter2 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.add("All Categories");
        for (int i = 0; i < acategories.size(); i++) {
            adapter2.add(acategories.get(i));
        }
        spin2.setAdapter(adapter2);
        spin2.setSelection(0);
    }

    /**
     * Builds the page buttons for a_videos and shows the first page. With limit 10 and 23
     * articles, page is 2, extra is 3 and i is 20: buttons "1" and "2" cover the full pages
     * through addItem, and button "3" lists articles 20 to 22.
     */
    private void setListViewPage() {
        int limit = rowSize;
        int count = a_videos.size();

        // Compares the whole-table count rather than count, so the page-size choice stays visible
        // while a small category is selected.
        if (total <= 10) {
            spin3.setVisibility(View.GONE);
        } else {
            spin3.setVisibility(View.VISIBLE);
        }

        int page = 0;
        int i = 0;
        int extra = 0;

        // a row size of 0 means "All": everything on one page
        if (limit == 0) {
            extra = a_videos.size();
            i = 0;
        } else {
            page = (count / limit);
            extra = count % limit;
            i = limit * page;
        }

        // The old buttons and the old page slice are dropped before the new ones are built.
        mLinearScroll.removeAllViewsInLayout();
        at_videos.clear();

        if (page != 0) {
            // Exactly one full page, for example 10 articles with limit 10, needs no buttons, so
            // that page is simply shown.
            if (page == 1 && extra == 0) {
                addItem(0);
            } else {
                int k = 0;
                for (k = 0; k < page; k++) {
                    final int pageIndex = k;
                    final View view = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                    CustomRadioButton button = (CustomRadioButton) view.findViewById(R.id.btn);
                    // The button id is its zero-based page index. The first button is checked
                    // because page 1 is what addItem(0) shows.
                    button.setId(k);
                    button.setText(String.valueOf(k + 1));
                    if (k == 0) {
                        button.setChecked(true);

                    }
                    mLinearScroll.addView(view);
                    if (k == 0) {
                        addItem(0);
                    }
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // pageIndex is a copy made on each pass, so each button shows its own
                            // page rather than the last value of k.
                            addItem(pageIndex);
                        }
                    });
                }
            }
        }

        // extra counts the articles past the last full page, or all of them when limit is 0.
        if (extra != 0) {

            // With no full page, for example 7 articles and limit 10, or any count with "All",
            // every article from index 0 is shown and no button is added.
            if (page == 0) {
                at_videos.clear();
                for (int k = 0; k < extra; k++) {
                    at_videos.add(k, a_videos.get(i));
                    i += 1;
                }
                list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));

            } else {
                // The start index and count are copied into finals so the last button's listener
                // still has the partial page's range after this method returns. This button starts
                // unchecked because page 1 is already shown.
                final int extraStart = i;
                final int k = page;
                final int extraCount = extra;

                final View view = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton button = (CustomRadioButton) view.findViewById(R.id.btn);
                button.setId(k);
                button.setText(String.valueOf(k + 1));
                mLinearScroll.addView(view);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int i = extraStart;
                        at_videos.clear();
                        for (int l = 0; l < extraCount; l++) {
                            at_videos.add(l, a_videos.get(i));
                            i += 1;
                        }
                        list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));
                    }
                });
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Ten or more full pages align the button row to the left; fewer are centred.
        if (page >= 10) {
            params.gravity = Gravity.LEFT;

        } else {
            params.gravity = Gravity.CENTER;

        }

        mLinearScroll.setLayoutParams(params);

    }

    /**
     * Copies rowSize records starting at index * rowSize; for index 1 and rowSize 10 that is
     * records 10 to 19. Callers pass only indexes of full pages, so the copy stays inside
     * a_videos, and rowSize is never 0 on those paths because limit 0 leaves page at 0.
     */
    public void addItem(int index) {
        at_videos.clear();

        int i = index * rowSize;
        for (int k = 0; k < rowSize; k++) {
            at_videos.add(k, a_videos.get(i));
            i += 1;
        }
        list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));
    }

    public void clearAll() {
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_status.clear();
        a_pdf_path.clear();
        a_videos.clear();
        at_videos.clear();
        acategories.clear();
        atids.clear();
    }

    /**
     * Same as clearAll but keeps acategories and atids, because a category filter still needs the
     * position-to-id mapping.
     */
    public void clearAll2() {
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_status.clear();
        a_pdf_path.clear();
        a_videos.clear();
        at_videos.clear();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner sp = (Spinner) parent;
        // Both spinners share this listener, so the id of the source spinner picks the case.
        switch (sp.getId()) {
            case R.id.spin2:
                clearAll2();
                Cursor cur = null;
                // Position 0 is "All Categories"; position p reads the id at atids[p - 1], so
                // position 3 uses atids[2].
                if (position == 0) {
                    cur = dba.selectAll7();
                } else {
                    String tid = atids.get(position - 1);
                    cur = dba.select73(tid);
                }

                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    String nid = cur.getString(cur.getColumnIndex("nid"));
                    String tid = cur.getString(cur.getColumnIndex("tid"));
                    String title = cur.getString(cur.getColumnIndex("article_title"));
                    String body = cur.getString(cur.getColumnIndex("article_body"));
                    String img_path = cur.getString(cur.getColumnIndex("article_thumbnail"));
                    String timestamp = cur.getString(cur.getColumnIndex("timestamp"));
                    String brand = cur.getString(cur.getColumnIndex("brand"));
                    String category = cur.getString(cur.getColumnIndex("category"));
                    String pdf = cur.getString(cur.getColumnIndex("article_pdf"));
                    String status = cur.getString(cur.getColumnIndex("status"));

                    a_nid.add(nid);
                    a_tid.add(tid);
                    a_title.add(title);
                    a_body.add(body);
                    a_img_path.add(img_path);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_category.add(category);
                    a_pdf_path.add(pdf);
                    a_status.add(status);
                }
                // The first and seventh constructor arguments are empty strings; the other values
                // come straight from the parallel lists at the same index.
                for (int i = 0; i < a_nid.size(); i++) {
                    ArticlesRecords vr = new ArticlesRecords("", a_nid.get(i), a_tid.get(i), a_title.get(i), a_body.get(i),
                            a_img_path.get(i), "", a_timestamp.get(i), a_brand.get(i), a_category.get(i), a_pdf_path.get(i), a_status.get(i));
                    a_videos.add(vr);
                }

                // Without a running fetch, an empty result shows the message. Otherwise
                // setListViewPage runs, and with zero articles it adds no button and sets no
                // adapter.
                if (a_videos.size() == 0 && !isAPICalling) {
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Articles Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    setListViewPage();
                }
                break;
            // For "30" rowSize becomes 30, and "All" at position 5 becomes 0. loadData then
            // re-reads the database and resets the category spinner to "All Categories", so
            // changing the page size also clears the category filter.
            case R.id.spin3:
                if (position == 5) {
                    rowSize = 0;
                } else {
                    rowSize = Integer.parseInt(spin3.getItemAtPosition(position).toString());
                }
                loadData();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Sends an analytics event and then fetches again, whether or not the cache already has data.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefresh:
                Constants.GA_Trackin(activity, "OnlineVarsity::Articles", "Articles-Button-Refresh-Clicked",
                        "on Articles List");
                getDetails();
                break;
        }
    }

    /**
     * Posts to the articles URL off the main thread and returns the raw body text, or the
     * exception text on failure. onPostExecute tells the two apart by whether the text contains
     * "[".
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isAPICalling = true;
            AppLog.d(TAG, "onPreExecute() called");
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params[0] + "]");
            try {
                // Keep-alive is turned off for the whole process through this system property, not
                // only for this request.
                System.setProperty("http.keepAlive", "false");
                AppLog.d(TAG, "Url: " + params[0]);
                AppLog.d(TAG, "uid: " + uid);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // uid goes out as a header next to the user token and again as the UID form field.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpresponse = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");
                String line = "";
                String newLine = System.getProperty("line.separator");
                try {
                    // readLine drops line endings, so each line gets the system line separator
                    // appended back; JSON parsing tolerates the trailing whitespace this leaves.
                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line + newLine);
                    }
                    reader.close();

                    String result = stringBuffer.toString();
                    AppLog.d(TAG, "result : " + result);
                    return result;
                } catch (Exception e) {
                    // Both failure paths return an exception string, which normally contains no
                    // "[" and is therefore shown as an error dialog.
                    error = e.toString();
                    return error;
                }
            } catch (Exception e) {
                error = e.toString();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "result.length(): " + result.length() + ", result: " + result);
            pd.dismiss();
            // Any reply without "[" is treated as an error message and shown, trimmed, in a dialog
            // whose Retry fetches again.
            if (!result.contains("[")) {
                String err = result.trim();
                showDialog1("Error Message", err);
                lrEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("Sorry, No Articles Found.");
                AppLog.d(TAG, "Network Error");
            } else {
                // the response is the articles array and the categories array joined by "~"
                int k = result.indexOf("]~[");
                // A reply without the separator, or with an empty categories array "~[]", is
                // reported as having no articles, and nothing is stored.
                if (k == -1 || result.contains("~[]")) {
                    showDialog1("Error Message", "No Articles found!");
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Articles Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    // For a reply like [A]~[B], k points at the "]" that closes the articles, so
                    // the first part keeps that "]" and the second part starts at the "[" after
                    // the "~".
                    String articlesJson = result.substring(0, k + 1);
                    String categoriesJson = result.substring(k + 2, result.length());
                    try {
                        // Both tables and all in-memory lists are emptied before parsing, so
                        // afterwards the tables hold only rows taken from this reply.
                        dba.deleteAll7();
                        dba.deleteAll13();
                        clearAll();

                        System.out.println("Articles result : " + articlesJson);

                        JSONArray jArr = new JSONArray(articlesJson);
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject jObj = jArr.getJSONObject(i);
                            // getString throws when a key is missing, which ends the loop and
                            // reaches the outer catch that shows the exception text.
                            String brand = jObj.getString("brand");
                            String category = jObj.getString("category");
                            String nid = jObj.getString("nid");
                            String tid = jObj.getString("tid");
                            String title = jObj.getString("title");
                            String body = jObj.getString("body");
                            String atimestamp = jObj.getString("atimestamp");
                            String pdf = "";
                            // Status is always stored as "1", pdf stays an empty string when the
                            // key is absent, and the other blank arguments are stored as empty
                            // strings.
                            String status = "1";

                            if (jObj.has("pdf")) {
                                pdf = jObj.getString("pdf");
                                dba.insert7("", nid, tid, title, body, "", "",
                                        atimestamp, brand, category, pdf, status);
                            } else {
                                dba.insert7("", nid, tid, title, body, "", "",
                                        atimestamp, brand, category, "", status);
                            }
                        }

                        try {

                            //Categories
                            JSONArray jArrCategories = new JSONArray(categoriesJson);
                            // An empty categories array skips loadData, so the screen is not
                            // rebuilt from the newly stored articles.
                            if (jArrCategories.length() == 0) {
                                showDialog1("Error Message", "No categories found!");
                            } else {
                                for (int i = 0; i < jArrCategories.length(); i++) {
                                    JSONObject jObj = jArrCategories.getJSONObject(i);
                                    String tid = jObj.getString("tid");
                                    String category = jObj.getString("category");
                                    dba.insert13(tid, category);
                                }
                                // Re-reading the tables rebuilds the category spinner, whose
                                // selection callback then shows the first page of the new
                                // articles.
                                loadData();
                            }
                        } catch (Exception e) {
                            showDialog1("Error Message", e.toString());
                            AppLog.d(TAG, "Network Error");
                        }
                    } catch (Exception e) {
                        showDialog1("Error Message", e.toString());
                        AppLog.d(TAG, "Network Error");
                    }
                }
            }
            // Runs on every path, so isAPICalling is cleared even after an error dialog.
            pd.dismiss();
            isAPICalling = false;
        }
    }
}
