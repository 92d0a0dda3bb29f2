/*
 * Lists articles cached in a database, fetching them from a web service when the cache is empty, a
 * refresh is requested or the refresh button is tapped. loadData either starts an AsyncHttpPost
 * request or copies cached rows into the a_ lists for setAdapter, which builds the brand spinner;
 * a successful response replaces the cache and calls loadData again. The list is filled only when
 * the category spinner reports a selection, which requeries the database, rebuilds a_videos and
 * has setListViewPage split it into numbered pages. These steps share the a_ lists, a_videos and
 * at_videos, which clearAll empties before each rebuild.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.adapters.ArticlesListAdapter;
import com.my.onlinevarsity.adapters.ArticlesRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Logs;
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

/**
 * Listens to its own three spinners and the refresh image, so one onItemSelected and one onClick
 * serve all of them, branching on the view id.
 */
public class Fragment_Articles2 extends Fragment implements
	AdapterView.OnItemSelectedListener, View.OnClickListener {

    Activity activity;
    /**
     * A value of 0 means no paging: setListViewPage then shows every record at once, and the spin3
     * handler sets it to 0 for the last choice.
     */
    int rowSize = 10;// Sets the number of rows to be displayed on Listview
    /**
     * Count of cached rows as read by loadData, not of the filtered list; setListViewPage hides
     * the page-size spinner when it is 10 or less.
     */
    int total = 0;
    TextView tvEmpty;
    /**
     * Read from the database by loadData and sent as both a header and a form field, so it must be
     * loaded before any request is built.
     */
    private String uid = "";
    private String type = "";
    LinearLayout lrEmpty;
    /**
     * Every record matching the current brand and category filter, in database order; the pages
     * are slices of this list.
     */
    ArrayList<ArticlesRecords> a_videos;
    /**
     * The records of the page now shown; each page change clears it and hands a fresh adapter to
     * the ListView.
     */
    ArrayList<ArticlesRecords> at_videos;
    ArrayAdapter<String> adapter1, adapter2,
	    adapter3;
    DBAdapter dba;
    MyFunctions mf;
    private ProgressDialog pd;
    private String error = "";
    Spinner spin1, spin2, spin3;
    /**
     * Parallel lists, one entry per row at the same index; they are always cleared together by
     * clearAll so the indexes stay aligned.
     */
    ArrayList<String> a_nid = new ArrayList<String>(),
	    a_tid = new ArrayList<String>(),
	    a_title = new ArrayList<String>(),
	    a_body = new ArrayList<String>(),
	    a_img_path = new ArrayList<String>(),
	    a_timestamp = new ArrayList<String>(),
	    a_brand = new ArrayList<String>(),
	    a_category = new ArrayList<String>(),
	    a_pdf_path = new ArrayList<String>(),
	    a_status = new ArrayList<String>();

    /**
     * Brand labels in spinner order, with "All Categories" in front; its size also decides which
     * spinners are hidden in the spin2 branch.
     */
    ArrayList<String> c_brands = new ArrayList<String>();
    ImageView btnRefresh;
    private ListView list;
    private LinearLayout mLinearScroll;
    /**
     * Set to 1 after the first fetch started because the cache was empty, so an empty server reply
     * does not cause another fetch on the next loadData.
     */
    int first = 0;
    /**
     * When 1, the next loadData fetches from the server even if cached rows exist, then resets it
     * to 0 so later reloads use the cache.
     */
    int refresh = 0;

    public Fragment_Articles2() {
    }

    /**
     * Passing 1 forces the first load to come from the network rather than the cache.
     */
    public Fragment_Articles2(int refresh) {
	this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.layout_articles, container, false);
	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	activity = getActivity();
	// Views are found through the activity rather than the fragment view, so the layout must
	// already be attached, which holds once onActivityCreated runs.
	initViews();

    }

    private void initViews() {
	mf = new MyFunctions(activity);
	dba = new DBAdapter(activity);
	// The database stays open for the fragment's life; every load and filter step queries it.
	dba.open();
	list = (ListView) activity.findViewById(R.id.videos_list);
	mLinearScroll = (LinearLayout) activity.findViewById(R.id.linear_scroll);
	lrEmpty = (LinearLayout) activity.findViewById(R.id.lrEmpty);
	tvEmpty = (TextView) activity.findViewById(R.id.tvEmpty);
	// The empty-state panel starts hidden; only the spin2 branch shows it, when a filter matches
	// nothing.
	lrEmpty.setVisibility(View.GONE);

	spin1 = (Spinner) activity.findViewById(R.id.spin1);
	spin1.setOnItemSelectedListener(this);
	// Hidden at start; setAdapter builds its entries and hides it again when only one brand is
	// present.
	spin1.setVisibility(View.GONE);

	spin2 = (Spinner) activity.findViewById(R.id.spin2);
	spin2.setOnItemSelectedListener(this);

	spin3 = (Spinner) activity.findViewById(R.id.spin3);
	spin3.setOnItemSelectedListener(this);

	adapter3 = new ArrayAdapter<String>(activity,
		android.R.layout.simple_spinner_item);
	adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	// Fills the page-size choices from max_size, whose last entry "All" is matched by position 5
	// in onItemSelected.
	for (int i = 0; i < max_size.length; i++) {
	    adapter3.add(max_size[i]);
	}
	spin3.setAdapter(adapter3);
	spin3.setSelection(0);

	btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
	btnRefresh.setOnClickListener(this);

	pd = new ProgressDialog(activity);
	pd.setMessage("Please wait while loading...");
	pd.setIndeterminate(true);
	pd.setCancelable(false);
	// Cancelling stops the running task; AsyncTask then skips onPostExecute, so the cache and list
	// are left as they were.
	pd.setButton("Cancel", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int i) {
		asyncHttpPost.cancel(true);
		pd.dismiss();
	    }
	});

	a_videos = new ArrayList<ArticlesRecords>();
	at_videos = new ArrayList<ArticlesRecords>();

	// Loads from the cache or starts a fetch; when no cached rows exist nothing reaches the list
	// until the request finishes.
	loadData();
    }

    /**
     * Does nothing but show a toast when mf reports no connection, so the cached list stays in
     * place. The dialog is shown before the task starts so its Cancel button always has a task to
     * stop.
     */
    protected void getDetails() {
	if (mf.isConnectingToInternet()) {
	    pd.show();
	    // A new task per call, because an AsyncTask can be executed only once; the field keeps the
	    // latest one for the Cancel button.
	    asyncHttpPost = new AsyncHttpPost();
	    asyncHttpPost.execute(getResources().getString(R.string.url1)
		    + "get_articles.php");
	} else {
	    Toast.makeText(activity, "No internet connection!",
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Latest request task, read by the progress dialog's Cancel button.
     */
    AsyncHttpPost asyncHttpPost;

    // The definition of our task class
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // Resets the error left by an earlier run so onPostExecute can tell this run's failures
	    // from its successes.
	    error = "";
	    clearAll();
	}

	@Override
	protected String doInBackground(String... params) {
	    try {
		// Turns off the JVM-wide HTTP keep-alive property before the request is sent.
		System.setProperty("http.keepAlive", "false");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(params[0]);
		// The user id goes both in a header and, below, as the UID form field.
		httpPost.setHeader("uid", uid);
		httpPost.setHeader("usertoken", mf.getUserToken());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UID", uid));

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpClient.execute(httpPost);
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(response.getEntity().getContent()));

		StringBuffer stringBuffer = new StringBuffer("");
		String line = "";

		// Lines are joined with the platform separator, so the returned text matches the body up
		// to line endings.
		String newLine = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
		    stringBuffer.append(line + newLine);
		}
		reader.close();

		return stringBuffer.toString();

	    } catch (Exception e) {
		// Any failure, from connecting to reading, is stored in error and returned as the result,
		// so onPostExecute checks error rather than the text.
		error = e.toString();
		return error;
	    }

	}

	@Override
	protected void onPostExecute(String result) {
	    // Logs the raw result and shows it and the position of "][" in it (or -1) as toasts before
	    // any parsing.
	    Logs.v("REGISTERDEVICESERVICE_RESULT", result.length() + " " + result);
	    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	    int n = result.indexOf("][");
	    Toast.makeText(activity, "" + n, Toast.LENGTH_LONG).show();
	    // Dismissed before every branch, so the dialog never stays up after a reply or an error.
	    pd.dismiss();
	    if (error.length() == 0) {
		// A reply with no "[" at all is taken as a server message and shown in a dialog with a
		// Retry button; the cache is kept.
		if (!result.contains("[")) {
		    result = result.trim();
		    showDialog1("Error Message", result);
		    Logs.v("REGvISTERACTIVITY:ERROR", "Network Error");
		} else {
		    try {
			// The cached articles are deleted before parsing, so if parsing fails part way the
			// cache holds only the rows inserted so far.
			dba.deleteAll7();
			clearAll();
			// Each element must be an object with brand, category, nid, tid, title, body and
			// atimestamp; a missing key throws and ends in the error dialog.
			JSONArray jArray = new JSONArray(result);

			for (int i = 0; i < jArray.length(); i++) {
			    JSONObject article = jArray.getJSONObject(i);
			    String brand = article.getString("brand");
			    String category = article.getString("category");
			    String nid = article.getString("nid");
			    String tid = article.getString("tid");
			    String title = article.getString("title");
			    String body = article.getString("body");
			    String timestamp = article.getString("atimestamp");
			    // Rows are stored with an empty thumbnail and status "1"; the PDF path is stored
			    // only when the element has a pdf key, otherwise empty.
			    if (article.has("pdf")){
				String pdfpath = article.getString("pdf");
				dba.insert7("", nid, tid, title, body, "", "", timestamp, brand, category, pdfpath, "1");
			    }
			    else{
				dba.insert7("", nid, tid, title, body, "", "", timestamp, brand, category, "", "1");
			    }		    
			}

			// Reloads from the freshly written cache; refresh is 0 by now, so this takes the cache
			// branch and rebuilds the brand spinner.
			loadData();
		    } catch (Exception e) {
			showDialog1("Error Message", e.toString());
			Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
		    }
		}
	    } else {
		showDialog1("Error Message", error);
		Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
	    }
	}
    }// End of Service Consumption Task Class

    private void loadData() {
	// Reads uid and type from the row selected with id 1; if the cursor has several rows the last
	// one wins.
	Cursor crs = dba.selectByID(1);
	crs.moveToFirst();
	while (!crs.isAfterLast()) {
	    uid = crs.getString(crs.getColumnIndex("uid"));
	    type = crs.getString(crs.getColumnIndex("type"));
	    crs.moveToNext();
	}

	// Empties the a_ lists first so rows from an earlier load are not shown twice.
	clearAll();
	if (refresh == 1) {
	    refresh = 0;
	    getDetails();
	} else {
	    Cursor crs1 = dba.selectAll7();
	    // An empty cache triggers one fetch only; after that first stays 1 and an empty cache just
	    // yields an empty spinner and list.
	    if (crs1.getCount() == 0) {
		if (first == 0) {
		    getDetails();
		    first = 1;
		}
	    } else {
		// Rows are copied into the parallel lists in cursor order, one index per row.
		total = crs1.getCount();
		crs1.moveToFirst();
		while (!crs1.isAfterLast()) {
		    String nid = crs1.getString(crs1.getColumnIndex("nid"));
		    String tid = crs1.getString(crs1.getColumnIndex("tid"));
		    String title = crs1.getString(crs1.getColumnIndex("article_title"));
		    String body = crs1.getString(crs1.getColumnIndex("article_body"));
		    String img_path = crs1.getString(crs1.getColumnIndex("article_thumbnail"));
		    String timestamp = crs1
			    .getString(crs1.getColumnIndex("timestamp"));
		    String brand = crs1
			    .getString(crs1.getColumnIndex("brand"));
		    String category = crs1
			    .getString(crs1.getColumnIndex("category"));
		    String pdf_path = crs1
			    .getString(crs1.getColumnIndex("article_pdf"));
		    String status = crs1.getString(crs1
			    .getColumnIndex("status"));

		    a_nid.add(nid);
		    a_tid.add(tid);
		    a_title.add(title);
		    a_body.add(body);
		    a_img_path.add(img_path);
		    a_timestamp.add(timestamp);
		    a_brand.add(brand);
		    a_category.add(category);
		    a_pdf_path.add(pdf_path);
		    a_status.add(status);

		    crs1.moveToNext();
		}
	    }
	    // Called even when the cache is empty, so the brand spinner still gets its "All
	    // Categories" entry.
	    setAdapter();
	}
    }

    private void showDialog1(String title, String msg) {
	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	alert.setTitle(title);
	alert.setMessage(msg);
	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	    }
	});
	// Retry repeats the whole fetch, including the connection check.
	alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		getDetails();
	    }
	});
	alert.create().show();
    }

    /************* Setting the adapter *****************/
    /**
     * Fills the brand spinner from the loaded articles and sets the category
     * spinner to match the first brand.
     */
    public void setAdapter() {
	// Rebuilds the brand list from scratch on each call, so brands from an earlier load do not
	// pile up.
	c_brands.clear();
	adapter1 = new ArrayAdapter<String>(activity,
		android.R.layout.simple_spinner_item);
	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	c_brands.add("All Categories");
	String brand = "Arena";
	// A brand label is added for the first row and then each time a row's code differs from the
	// row before, so non-adjacent rows with the same code add the same label twice. Brand values
	// must be integer strings or Integer.parseInt throws. For codes 2, 2, 1 the list gets "All
	// Categories" plus two labels.
	for (int i = 0; i < a_title.size(); i++) {
	    if (i == 0) {
		// Codes 1 to 6 map to six fixed labels; any other code gets an empty label.
		switch (Integer.parseInt(a_brand.get(i))) {
		case 1:
		    brand = "Ace";
		    break;
		case 2:
		    brand = "Arena";
		    break;
		case 3:
		    brand = "Aviation";
		    break;
		case 4:
		    brand = "Ahna";
		    break;
		case 5:
		    brand = "Maac";
		    break;
        case 6:
            brand = "Aptech English";
            break;
		default:
		    brand = "";
		    break;
		}
		c_brands.add(brand);
		adapter1.add(brand);

	    } else if (Integer.parseInt(a_brand.get(i - 1)) != Integer
		    .parseInt(a_brand.get(i))) {
		// Same mapping as above, applied when the code changes from the previous row.
		switch (Integer.parseInt(a_brand.get(i))) {
		case 1:
		    brand = "Ace";
		    break;
		case 2:
		    brand = "Arena";
		    break;
		case 3:
		    brand = "Aviation";
		    break;
		case 4:
		    brand = "Ahna";
		    break;
		case 5:
		    brand = "Maac";
		    break;
        case 6:
            brand = "Aptech English";
            break;
		default:
		    brand = "";
		    break;
		}
		c_brands.add(brand);
		adapter1.add(brand);
	    }
	    // Built here but emptied again by clearAll below; the visible list is rebuilt later in the
	    // spin2 branch.
	    a_videos.add(new ArticlesRecords("", a_nid.get(i), a_tid.get(i),
		    a_title.get(i), a_body.get(i), a_img_path.get(i), "",
		    a_timestamp.get(i), a_brand.get(i), a_category.get(i),
		    a_pdf_path.get(i), a_status.get(i)));
	}

	adapter1.clear(); // the spinner lists c_brands, "All Categories" first
	// A size of 2 means exactly one brand label: "All Categories" is dropped and the spinner
	// hidden, so that single brand is the one filtered on. For codes 2, 2, 1 the size is 3 and all
	// entries stay.
	if (c_brands.size() == 2) {
	    c_brands.remove(0);
	    for (int i = 0; i < c_brands.size(); i++) {
		adapter1.add(c_brands.get(i));
	    }
	    spin1.setAdapter(adapter1);
	    spin1.setVisibility(View.GONE);
	} else {
	    for (int i = 0; i < c_brands.size(); i++) {
		adapter1.add(c_brands.get(i));
	    }
	    spin1.setAdapter(adapter1);
	}

	clearAll();
	// Entry 0 is either "All Categories" or the single brand label; codes 1 and 2 have their own
	// category lists, anything else uses sall.
	String val = spin1.getItemAtPosition(0).toString();
	Log.d("SPIN", "Spin1 " + val);
	if (val.equals("Ace")) {
	    setSpin2(s1);
	} else if (val.equals("Arena")) {
	    setSpin2(s2);
	} else {
	    setSpin2(sall);
	}
    }// End setAdapter()

    /**
     * Builds one button per page of records and shows the first page in the
     * listview.
     */
    private void setListViewPage() {
	// Pages are cut from a_videos, the filtered list, while the check below uses total, the count
	// of all cached rows.
	int sz = a_videos.size();
	if (total <= 10) {
	    spin3.setVisibility(View.GONE);
	}

	int size, rems, start;
	// With no paging, size stays 0 and rems holds every record, so the whole list is shown below
	// without buttons.
	if (rowSize == 0) {
	    size = 0;
	    rems = a_videos.size();
	    start = 0;
	} else {
	    // For 23 records and rowSize 10: size 2 full pages, rems 3 left over, start 20, where the
	    // extra page begins.
	    size = a_videos.size() / rowSize;
	    rems = a_videos.size() % rowSize;
	    start = size * rowSize;
	}
	int next = start, j, extraPage;
	// Removes the old page buttons so a new filter or page size does not leave stale ones.
	mLinearScroll.removeAllViewsInLayout();
	at_videos.clear();

	if (size != 0) {
	    // Exactly one full page, as with 10 records and rowSize 10, is shown without any button.
	    if (size == 1 && rems == 0) {
		addItem(0);
		extraPage = 0;
	    } else {
		// One button per full page, labelled from 1; page 1 is shown at once. Button widths are 80
		// pixels.
		for (j = 0; j < size; ++j) {
		    Button btn = new Button(activity);
		    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
			    80, LinearLayout.LayoutParams.WRAP_CONTENT);
		    layoutparams.setMargins(1, 1, 1, 1);
		    btn.setTextColor(Color.WHITE);
		    btn.setTextSize(20);
		    btn.setId(j);
		    btn.setText(String.valueOf(j + 1));
		    mLinearScroll.addView(btn, layoutparams);
		    if (j == 0)
			addItem(j);
		    // Copied into a final local so each listener keeps its own page index rather than the
		    // loop variable.
		    final int page = j;
		    btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    addItem(page);
			}
		    });

		}
		// The leftover page, if any, gets the next number: 2 full pages make the extra button read
		// 3.
		extraPage = j;
	    }
	} else
	    extraPage = 0;
	if (rems != 0) {
	    // Fewer records than one page, for example 7 with rowSize 10, or any count with paging
	    // off, are shown directly with no buttons.
	    if (size == 0) {
		at_videos.clear();
		for (j = 0; j < rems; j++) {
		    at_videos.add(j, a_videos.get(next++));
		}
		list.setAdapter(new ArticlesListAdapter(activity,
			at_videos, uid));
	    } else {
		// Extra page holding the records left over after the full pages
		Button btn = new Button(activity);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
			80, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(1, 1, 1, 1);
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(20);
		btn.setId(extraPage);
		btn.setText(String.valueOf(extraPage + 1));
		mLinearScroll.addView(btn, layoutparams);
		// The leftover page is not shown until its button is tapped; for 23 records it lists
		// indexes 20 to 22.
		final int extraStart = next;
		final int extraCount = rems;
		btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			int next = extraStart, j;
			at_videos.clear();
			for (j = 0; j < extraCount; j++) {
			    at_videos.add(j, a_videos.get(next++));
			}
			list.setAdapter(new ArticlesListAdapter(activity,
				at_videos, uid));

		    }
		});
	    }
	}
    }

    /**
     * Shows the full page with the given 0-based index; callers pass only pages below size, so all
     * rowSize indexes from page * rowSize exist in a_videos.
     */
    public void addItem(int page) {
	at_videos.clear();
	int start = page * rowSize;
	for (int i = 0; i < rowSize; i++) {
	    at_videos.add(i, a_videos.get(start++));
	}
	list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));
    }

    /**
     * Empties every shared list together; callers rely on this to keep the parallel lists aligned
     * before refilling them.
     */
    public void clearAll() {
	a_nid.clear();
	a_tid.clear();
	a_title.clear();
	a_body.clear();
	a_img_path.clear();
	a_timestamp.clear();
	a_brand.clear();
	a_category.clear();
	a_pdf_path.clear();
	a_status.clear();
	a_videos.clear();
	at_videos.clear();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public void onStop() {
	super.onStop();
    }

    /**
     * @param parent
     *            - The spinner
     * @param position
     *            - The position of the item selected, 0-based
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
			       long id) {
	int i;

	// Each spinner has its own branch; setting spin2's adapter in the spin1 branch is what leads
	// to the spin2 branch, the only place the list is filled.
	switch (((Spinner) parent).getId()) {
	case R.id.spin1:
	    Log.d("SPIN", "Spin1");
	    // Only empties the lists; new rows come when spin2 reports its selection.
	    clearAll();
	    String val = spin1.getItemAtPosition(position).toString();
	    Log.d("SPIN", "Spin1 " + val);
	    if (val.equals("Ace")) {
		setSpin2(s1);
	    } else if (val.equals("Arena")) {
		setSpin2(s2);
	    } else {
		setSpin2(sall);
	    }

	    break;
	case R.id.spin2:
	    clearAll();
	    Log.d("SPIN", "Spin2");
	    // The brand label is mapped back to its numeric code; a label that matches none, such as
	    // the empty one, keeps code 0 and so behaves like "All Categories".
	    String brandName = spin1.getItemAtPosition(spin1.getSelectedItemPosition()).toString();
	    Log.d("SPIN", "Spin2 1 " + brandName);


        String categoryName = spin2.getItemAtPosition(position).toString();
        Log.d("SPIN", "Spin2 " + categoryName);
	    int brandId = 0;
        if (brandName.equals("Ace")) {
            brandId = 1;
        } else if (brandName.equals("Arena")) {
            brandId = 2;
        } else if (brandName.equals("Aviation")) {
            brandId = 3;
        } else if (brandName.equals("Ahna")) {
            brandId = 4;
        } else if (brandName.equals("Maac")) {
            brandId = 5;
        } else if (brandName.equals("Aptech English")) {
            brandId = 6;
        }else if (brandName.equals("All Categories")) {
            brandId = 0;
        }
        Log.d("SPIN", "Spin2 " + brandId);
	    // Position 0 is always "All Categories" in spin2, so this branch filters by brand only;
	    // code 0 takes every cached row.
	    if (position == 0) {
		Cursor crs;
		if(brandId == 0){
		    crs = dba.selectAll7();
		}
		else{
		    crs = dba.select71(""+brandId);
		}

        Log.d("SPIN", "Spin2 "+crs.getCount() +" arg2=0");

		if (crs.getCount() != 0) {
		    crs.moveToFirst();
		    while (!crs.isAfterLast()) {
			String nid = crs.getString(crs
				.getColumnIndex("nid"));
			String tid = crs.getString(crs
				.getColumnIndex("tid"));
			String title = crs.getString(crs
				.getColumnIndex("article_title"));
			String body = crs
				.getString(crs.getColumnIndex("article_body"));
			String img_path = crs.getString(crs
				.getColumnIndex("article_thumbnail"));
			String timestamp = crs.getString(crs
				.getColumnIndex("timestamp"));
			String brand = crs.getString(crs
				.getColumnIndex("brand"));
			String category = crs.getString(crs
				.getColumnIndex("category"));
                  String pdf_path = crs.getString(crs
				.getColumnIndex("article_pdf"));
			String status = crs.getString(crs
				.getColumnIndex("status"));
			a_nid.add(nid);
			a_tid.add(tid);
			a_title.add(title);
			a_body.add(body);
			a_img_path.add(img_path);
			a_timestamp.add(timestamp);
			a_brand.add(brand);
			a_category.add(category);
                  a_pdf_path.add(pdf_path);
			a_status.add(status);
			crs.moveToNext();
		    }
		}
	    } else {
		// A specific category is queried, and each row is then kept only if its category equals
		// the chosen name.
		Cursor crs = dba.select72("" + categoryName);
        Log.d("SPIN", "Spin2 "+crs.getCount() +" arg2");

		if (crs.getCount() != 0) {
		    crs.moveToFirst();
		    while (!crs.isAfterLast()) {
			String nid = crs.getString(crs
				.getColumnIndex("nid"));
			String tid = crs.getString(crs
				.getColumnIndex("tid"));
			String title = crs.getString(crs
				.getColumnIndex("article_title"));
			String body = crs
				.getString(crs.getColumnIndex("article_body"));
			String img_path = crs.getString(crs
				.getColumnIndex("article_thumbnail"));
			String timestamp = crs.getString(crs
				.getColumnIndex("timestamp"));
			String brand = crs.getString(crs
				.getColumnIndex("brand"));
			String category = crs.getString(crs
				.getColumnIndex("category"));
                  String pdf_path = crs.getString(crs
				.getColumnIndex("article_pdf"));
			String status = crs.getString(crs
				.getColumnIndex("status"));

		if(categoryName.equals("All Categories")){
			a_nid.add(nid);
			a_tid.add(tid);
			a_title.add(title);
			a_body.add(body);
			a_img_path.add(img_path);
			a_timestamp.add(timestamp);
			a_brand.add(brand);
			a_category.add(category);
                  a_pdf_path.add(pdf_path);
			a_status.add(status);
		    }
		    else if (categoryName.equals(category)){
                    a_nid.add(nid);
    			a_tid.add(tid);
    			a_title.add(title);
    			a_body.add(body);
    			a_img_path.add(img_path);
    			a_timestamp.add(timestamp);
    			a_brand.add(brand);
    			a_category.add(category);
                      a_pdf_path.add(pdf_path);
    			a_status.add(status);
		    }
			crs.moveToNext();
		    }
		}

	    }

	    // Builds the records from the parallel lists in the order they were filled.
	    for (i = 0; i < a_title.size(); i++) {
		a_videos.add(new ArticlesRecords("", a_nid.get(i), a_tid
			.get(i), a_title.get(i), a_body.get(i), a_img_path
			.get(i), "", a_timestamp.get(i), a_brand.get(i),
			a_category.get(i), a_pdf_path.get(i), a_status.get(i)));
	    }

	    // With no matches the empty panel shows and no pages are built, so the list keeps whatever
	    // adapter it had.
	    if (a_videos.size() == 0) {

		lrEmpty.setVisibility(View.VISIBLE);
		// A size of 1 means either only "All Categories" or a single brand label, and in both
		// cases the brand spinner stays hidden.
		if (c_brands.size() == 0) {
		    spin1.setVisibility(View.GONE);
		    spin2.setVisibility(View.GONE);
		} else if (c_brands.size() == 1) {
		    spin1.setVisibility(View.GONE);
		    spin2.setVisibility(View.VISIBLE);
		} else {
		    spin2.setVisibility(View.VISIBLE);
		}
	    } else {

		lrEmpty.setVisibility(View.GONE);
		if (c_brands.size() == 1) {
		    spin1.setVisibility(View.GONE);
		    spin2.setVisibility(View.VISIBLE);
		} else {
		    spin2.setVisibility(View.VISIBLE);
		}
		// Rebuilds page buttons and shows page 1 with the current rowSize.
		setListViewPage();

	    }
	    break;
	case R.id.spin3:
	    // "All" turns paging off
	    if (position == 5)
		rowSize = 0;
	    else
		rowSize = Integer.parseInt(spin3.getItemAtPosition(position)
			.toString());

		// A new page size reloads from the cache and rebuilds both spinners, which then rebuild
		// the pages through the spin2 branch; with refresh still 1 this fetches instead.
		loadData();

	    break;

	default:
	    break;
	}

    }

    /**
     * Always puts "All Categories" at position 0, which the spin2 branch relies on to filter by
     * brand alone.
     */
    private void setSpin2(String[] as) {
        Log.d("SPIN", "SetSpin");
	adapter2 = new ArrayAdapter<String>(activity,
		android.R.layout.simple_spinner_item);
	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	adapter2.add("All Categories");
		for (int j = 0; j < as.length; j++) {
		    adapter2.add(as[j]);
		}
	// Selecting position 0 on the new adapter leads to a spin2 selection event, which reloads the
	// list for that category.
	spin2.setAdapter(adapter2);
	spin2.setSelection(0);

    }

    /**
     * Entries 0 to 4 are parsed as row counts; entry 5 turns paging off.
     */
    String max_size[] = { "10", "20", "30", "40", "50", "All" };
    /**
     * Categories offered when the brand label for code 1 is chosen.
     */
    String s1[] = { ".NET", "Cloud Computing", "Databases", "Java", "Web World", "Others"};

    /**
     * Categories offered when the brand label for code 2 is chosen.
     */
    String s2[] = { "Advertising", "Animation Concepts",
	    "Animation Techniques", "Desktop Publishing", "E-Learning",
	    "Film Editing", "Gaming", "Graphics", "Multimedia",
	    "VFX", "Web Designing", "Others" };

    /**
     * Used for every other brand label, including "All Categories": the entries of s1 except
     * "Others", then all of s2.
     */
    String sall[] = { ".NET", "Cloud Computing", "Databases", "Java", "Web World",
	    "Advertising", "Animation Concepts", "Animation Techniques",
	    "Desktop Publishing", "E-Learning", "Film Editing", "Gaming", "Graphics",
	    "Multimedia", "VFX", "Web Designing", "Others" };

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
	int id = v.getId();
	switch (id) {
	// Refresh always goes to the network, even when cached rows exist.
	case R.id.btnRefresh:
	    getDetails();
	    break;

	default:
	    break;
	}
    }

}// End Class
