/*
 * Shows a list of events, loaded from a local database table and refreshed from a server by a POST
 * request. On start, loadData reads the stored user id. It then either fetches from the server
 * (when built with refresh 1, or on the first load with an empty table) or copies cached rows into
 * eight parallel string lists, which setAdapter combines into EventsRecords for the ListView.
 * AsyncHttpPost sends the request off the main thread; its onPostExecute parses a JSON array,
 * rewrites the table through dba and calls loadData again, so the list is always rebuilt from the
 * database. The spinner listener reloads the lists from all rows or from rows filtered by a brand
 * number, and the lists, error and isAPICalling are shared between the UI methods and the task.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.EventsListAdapter;
import com.my.onlinevarsity.adapters.EventsRecords;
import com.my.onlinevarsity.database.DBAdapter;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Events extends BaseFragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "Fragment_Events";
    /**
     * Shown by getDetails and dismissed in onPostExecute or by its own Cancel button; it is not
     * cancelable by touch or back, so only those two paths close it.
     */
    private ProgressDialog pd;
    Activity activity;
    MyFunctions functions;
    DBAdapter dba;
    Spinner spin1;
    ImageView btnRefresh;
    TextView tvEmpty;
    LinearLayout lrEmpty;
    private ListView list;
    /**
     * Filled by loadData from user row 1 and sent with each request; it stays empty until loadData
     * has run.
     */
    private String uid = "";
    private String type = "";
    /**
     * Set by doInBackground when the request throws and cleared in onPreExecute; onPostExecute
     * uses its length to tell a failed request from a server reply.
     */
    private String error = "";
    /**
     * True from onPreExecute until the end of onPostExecute; setAdapterTemp shows the empty
     * message only while this is false.
     */
    boolean isAPICalling = false;
    /**
     * These eight lists are parallel: index i in each describes the same event, so every add must
     * go to all eight, and clearAll empties them together; setAdapter walks them by the size of
     * a_title.
     */
    ArrayList<String> a_title = new ArrayList<>();
    ArrayList<String> a_details = new ArrayList<>();
    ArrayList<String> a_img_path = new ArrayList<>();
    ArrayList<String> a_fdate = new ArrayList<>();
    ArrayList<String> a_tdate = new ArrayList<>();
    ArrayList<String> a_timestamp = new ArrayList<>();
    ArrayList<String> a_brand = new ArrayList<>();
    ArrayList<String> a_status = new ArrayList<>();
    /**
     * Created in initViews rather than here, so clearAll, which clears it, can only run after
     * initViews.
     */
    ArrayList<EventsRecords> a_events;
    ArrayList<String> c_brands = new ArrayList<>();
    /**
     * Guards the automatic fetch made when the cached table is empty, so loadData triggers it at
     * most once per fragment instance.
     */
    int first = 0;
    /**
     * When 1, the next loadData goes straight to the server instead of the cache; loadData resets
     * it to 0, so the forced fetch happens once.
     */
    int refresh = 0;
    /**
     * Kept so the progress dialog's Cancel button can cancel the running request; getDetails
     * replaces it on each call.
     */
    AsyncHttpPost asyncHttpPost = null;

    public Fragment_Events() {
    }

    public Fragment_Events(int refresh) {
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity rather than the fragment's view, so setup waits
        // until the activity exists.
        activity = getActivity();
        initViews();
    }

    private void initViews() {
        functions = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        // The database must be open before loadData, which queries it straight away at the end of
        // initViews.
        dba.open();
        spin1 = activity.findViewById(R.id.spin1);
        spin1.setOnItemSelectedListener(this);
        btnRefresh = activity.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        list = activity.findViewById(R.id.events_list);
        lrEmpty = activity.findViewById(R.id.lrEmpty);
        tvEmpty = activity.findViewById(R.id.tvEmpty);
        lrEmpty.setVisibility(View.GONE);

        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // Cancelling the task makes AsyncTask call onCancelled instead of onPostExecute, so the
        // dismiss here is what closes the dialog on that path.
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                asyncHttpPost.cancel(true);
                pd.dismiss();
            }
        });

        a_events = new ArrayList<>();
        loadData();
    }

    /**
     * Appends one EventsRecords per index of the parallel lists to a_events, then installs a fresh
     * adapter; because it appends, callers clear first (loadData and onItemSelected run clearAll),
     * e.g. three cached rows give a_title size 3 and three records.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        for (int i = 0; i < a_title.size(); i++) {
            a_events.add(new EventsRecords(a_title.get(i), a_details.get(i),
                    a_img_path.get(i), a_fdate.get(i), a_tdate.get(i),
                    a_timestamp.get(i), a_brand.get(i), a_status.get(i)));
        }

        list.setAdapter(new EventsListAdapter(activity, a_events, uid));

    }

    /**
     * Adds twelve fixed sample records, installs the adapter, then shows the empty panel only when
     * there are no records and no request is running; otherwise it hides the panel and the
     * spinner.
     */
    public void setAdapterTemp() {
        for (int i = 0; i < 12; i++) {
            a_events.add(new EventsRecords("Android Event", "ahkjsdhjhgaisdohjwboefbosdhbwhebohbdoshbaoebfohdoabweofhbasdofboauw",
                    "http://wfarm3.dataknet.com/static/resources/icons/set112/f2afb6f7.png", "17/12/2017", "31/12/17",
                    "1254554845245221", "abcd", "1"));
        }
        list.setAdapter(new EventsListAdapter(activity, a_events, uid));
        if (a_events.size() == 0 && !this.isAPICalling) {
            lrEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("Sorry, No Events Found.");
            spin1.setVisibility(View.GONE);
        } else {
            lrEmpty.setVisibility(View.GONE);
            if (c_brands.size() == 1) {
                spin1.setVisibility(View.GONE);
            } else {
                spin1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a connection, shows the progress dialog and starts the task on the resource base URL
     * plus the script name; offline, only a toast appears and no dialog is opened.
     */
    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");
        if (functions.isConnectingToInternet()) {
            pd.show();
            asyncHttpPost = new AsyncHttpPost();
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_events.php");
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadData() {
        AppLog.d(TAG, "loadData() called");
        // Reads the user row with id 1; if the cursor has several rows the last one wins, and with
        // none uid and type keep their earlier values.
        Cursor c = dba.selectByID(1);
        for (c.moveToFirst(); !(c.isAfterLast()); c.moveToNext()) {
            uid = c.getString(c.getColumnIndex("uid"));
            type = c.getString(c.getColumnIndex("type"));
        }
        // Emptying the lists first keeps a reload from duplicating rows.
        clearAll();

        // Three cases: forced refresh fetches from the server and builds nothing yet; an empty
        // table fetches only on the first call; otherwise the cached rows are shown.
        if (refresh == 1) {
            refresh = 0;
            getDetails();
        } else {
            Cursor c10 = dba.selectAll4();
            if (c10.getCount() == 0) {
                // On later calls with an empty table nothing is fetched, and setAdapter below
                // shows an empty list.
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                // Copies each row into the parallel lists in cursor order, keeping all eight
                // aligned.
                for (c10.moveToFirst(); !(c10.isAfterLast()); c10.moveToNext()) {
                    String atitle = c10.getString(c10.getColumnIndex("event_title"));
                    String adetails = c10.getString(c10.getColumnIndex("event_details"));
                    String aimgpath = c10.getString(c10.getColumnIndex("event_thumbnail"));
                    String afromdate = c10.getString(c10.getColumnIndex("event_fdate"));
                    String atodate = c10.getString(c10.getColumnIndex("event_tdate"));
                    String atimestamp = c10.getString(c10.getColumnIndex("timestamp"));
                    String abrand = c10.getString(c10.getColumnIndex("brand"));
                    String astatus = c10.getString(c10.getColumnIndex("status"));

                    a_title.add(atitle);
                    a_details.add(adetails);
                    a_img_path.add(aimgpath);
                    a_fdate.add(afromdate);
                    a_tdate.add(atodate);
                    a_timestamp.add(atimestamp);
                    a_brand.add(abrand);
                    a_status.add(astatus);
                }
                // The brand list is reset to the single entry "All".
                c_brands.clear();
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                c_brands.add("All");
            }
            // Runs for both the cached and the empty-table case; in the refresh branch the list is
            // instead built when onPostExecute calls loadData.
            setAdapter();
        }
    }

    /**
     * Shows a message with Cancel and Retry; Retry calls getDetails, so a retry repeats the
     * connectivity check and the progress dialog.
     */
    private void showDialog1(String title, String message) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + message + "]");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        getDetails();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Empties the eight parallel lists and the record list together so their indexes stay in step.
     */
    public void clearAll() {
        a_title.clear();
        a_details.clear();
        a_fdate.clear();
        a_tdate.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_status.clear();
        a_events.clear();
    }

    @Override
    public void onClick(View v) {
        // The refresh button always goes to the server, unlike loadData, which may use the cache.
        if (v.getId() == R.id.btnRefresh) {
            getDetails();
        }
    }

    /**
     * Takes the URL as its only parameter and returns either the response body or the text of an
     * exception, with error telling the two apart.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            // Cleared before every request so onPostExecute judges only this request.
            isAPICalling = true;
            // Start each request without a stale error from an earlier one
            error = "";
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                String uri_Server = params[0];
                AppLog.d(TAG, "Url: " + uri_Server);
                AppLog.d(TAG, "uid: " + uid);

                // Sets a process-wide system property before the request, so it also affects any
                // other code in the app that reads it.
                System.setProperty("http.keepAlive", "false");
                String response = "";
                HttpClient httpClient = new DefaultHttpClient();
                AppLog.d(TAG, "Url: " + uri_Server);
                AppLog.d(TAG, "uid: " + uid);
                HttpPost httpPost = new HttpPost(uri_Server);
                // The user id is sent both as a header and as the form field UID, and the user
                // token comes from MyFunctions.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", functions.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response1 = httpClient.execute(httpPost);
                // readLine strips line breaks, so each line gets the platform separator back and
                // the result keeps its line structure.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer("");
                String line;
                String LineSeparator = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line + LineSeparator);
                }
                reader.close();
                response = stringBuffer.toString();
                AppLog.d(TAG, "result: " + response);
                return response;
            } catch (Exception exception) {
                error = exception.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = " + result);
            pd.dismiss();
            // An empty error means the server answered; a body with no '[' is taken as a plain
            // server message and shown trimmed, and anything else is parsed as a JSON array of
            // events.
            if (error.length() == 0) {
                if (!(result.contains("["))) {
                    String msg = result.trim();
                    showDialog1("Message", msg);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Events Found.");
                    AppLog.d(TAG, "Network Error");
                } else {
                    AppLog.d(TAG, "else");
                    lrEmpty.setVisibility(View.GONE);
                    try {
                        // The old lists and cached rows are removed before parsing, so the table
                        // then holds only what this response inserts.
                        clearAll();
                        dba.deleteAll4();
                        c_brands.clear();
                        JSONArray ja = new JSONArray(result);
                        AppLog.d(TAG, "Events Data :" + uid);
                        // Declared outside the loop, so once any element carries a Status, that
                        // value stays set and every later element shows the dialog instead of
                        // being stored.
                        String status = null;
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);

                            if (jo.has("Status")) {
                                if (jo.getString("Status") != null) {
                                    status = jo.getString("Status");
                                }
                            }

                            if (status == null) {
                                // from and to must hold the date in characters 0 to 9, the hour in
                                // 11 and 12 and the minute in 14 and 15; a shorter string throws
                                // StringIndexOutOfBoundsException, which the catch below shows in
                                // a dialog.
                                String from = jo.getString("from");
                                String to = jo.getString("to");
                                String title = jo.getString("title");
                                String brand = jo.getString("cat");
                                String fromDate = functions.convertToDATE(from.substring(0, 10));
                                String fromTime = functions.convertToTIME(from.substring(11, 13), from.substring(14, 16));
                                String toDate = functions.convertToDATE(to.substring(0, 10));
                                String toTime = functions.convertToTIME(to.substring(11, 13), to.substring(14, 16));
                                // A one-day event shows just its date as the title; a longer one
                                // shows "from - to", with the converted dates on both sides.
                                if (fromDate.equals(toDate)) {
                                    a_title.add(fromDate);
                                } else {
                                    a_title.add(fromDate + " - " + toDate);
                                }
                                a_details.add(title);
                                // The image path is empty, the time "00:00 AM" and the status "1"
                                // for every event from the server.
                                a_img_path.add("");
                                a_fdate.add(fromTime);
                                a_tdate.add(toTime);
                                a_timestamp.add("00:00 AM");
                                a_brand.add(brand);
                                a_status.add("1");

                                // Stores the event just built by reading index i of the lists,
                                // with an empty first argument.
                                dba.insert4("", a_title.get(i), a_details.get(i), a_img_path.get(i),
                                        a_fdate.get(i), a_tdate.get(i), a_timestamp.get(i), a_brand.get(i), a_status.get(i));
                            } else {
                                showDialog1("Message", status);
                            }
                        }
                        // Rebuilds the on-screen list from the rewritten table; refresh is already
                        // 0 here, and with an empty table and first still 0 this triggers one more
                        // fetch.
                        loadData();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        showDialog1("Message", exception.toString());
                        AppLog.d(TAG, "Network Error");
                    }
                }
            } else {
                // The request threw, so the exception text is shown with a Retry option.
                showDialog1("Message", error);
                AppLog.d(TAG, "Network Error");
            }
            // Reset on all three outcome paths, after any dialog has been queued.
            isAPICalling = false;
        }
    }

    /**
     * Position 0 reloads every cached row; any other position maps the spinner's label to a brand
     * number and reloads only rows matching it.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        AppLog.d(TAG, "onItemSelected() called with: arg0 = [" + arg0 + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
        clearAll();
        if (arg2 == 0) {
            Cursor c10 = dba.selectAll4();
            if (c10.getCount() != 0) {
                for (c10.moveToFirst(); !(c10.isAfterLast()); c10.moveToNext()) {
                    String atitle = c10.getString(c10.getColumnIndex("event_title"));
                    String adetails = c10.getString(c10.getColumnIndex("event_details"));
                    String aimgpath = c10.getString(c10.getColumnIndex("event_thumbnail"));
                    String afromdate = c10.getString(c10.getColumnIndex("event_fdate"));
                    String atodate = c10.getString(c10.getColumnIndex("event_tdate"));
                    String atimestamp = c10.getString(c10.getColumnIndex("timestamp"));
                    String abrand = c10.getString(c10.getColumnIndex("brand"));
                    String astatus = c10.getString(c10.getColumnIndex("status"));

                    a_title.add(atitle);
                    a_details.add(adetails);
                    a_img_path.add(aimgpath);
                    a_fdate.add(afromdate);
                    a_tdate.add(atodate);
                    a_timestamp.add(atimestamp);
                    a_brand.add(abrand);
                    a_status.add(astatus);
                }
            }
        } else {
            // A label not in the list below leaves brandId at 0.
            int brandId = 0;
            String selectedItem = spin1.getItemAtPosition(arg2).toString();
            if (selectedItem.equals("Ace")) {
                brandId = 1;
            } else if (selectedItem.equals("Arena")) {
                brandId = 2;
            } else if (selectedItem.equals("Aviation")) {
                brandId = 3;
            } else if (selectedItem.equals("Ahna")) {
                brandId = 4;
            } else if (selectedItem.equals("Maac")) {
                brandId = 5;
            }

            // The number is passed as a string, e.g. "Arena" gives 2 and select4("2").
            Cursor c10 = dba.select4(brandId + "");
            if (c10.getCount() != 0) {
                for (c10.moveToFirst(); !(c10.isAfterLast()); c10.moveToNext()) {
                    String atitle = c10.getString(c10.getColumnIndex("event_title"));
                    String adetails = c10.getString(c10.getColumnIndex("event_details"));
                    String aimgpath = c10.getString(c10.getColumnIndex("event_thumbnail"));
                    String afromdate = c10.getString(c10.getColumnIndex("event_fdate"));
                    String atodate = c10.getString(c10.getColumnIndex("event_tdate"));
                    String atimestamp = c10.getString(c10.getColumnIndex("timestamp"));
                    String abrand = c10.getString(c10.getColumnIndex("brand"));
                    String astatus = c10.getString(c10.getColumnIndex("status"));

                    a_title.add(atitle);
                    a_details.add(adetails);
                    a_img_path.add(aimgpath);
                    a_fdate.add(afromdate);
                    a_tdate.add(atodate);
                    a_timestamp.add(atimestamp);
                    a_brand.add(abrand);
                    a_status.add(astatus);
                }
            }
        }
        // Shows the reloaded set; clearAll above keeps setAdapter from adding to the previous
        // records.
        setAdapter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }
}
