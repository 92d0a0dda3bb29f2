/*
 * Shows a paged, category-filtered list of videos held in a local database, and refreshes that
 * database from a server. initViews builds the views and calls loadData, which reads the user id
 * and the stored categories. When nothing is stored, or a refresh was requested, loadData starts
 * AsyncHttpPost instead; its onPostExecute splits the response into videos and categories,
 * rewrites both tables and calls loadData again. Selecting a category reloads the matching rows
 * into a_videos, and setListViewPage cuts them into pages of rowSize that radio buttons copy into
 * at_videos for the list. The parallel a_* lists, the isAPICalling flag and the first flag are
 * shared by all these steps.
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
import com.my.onlinevarsity.adapters.VideosListAdapter;
import com.my.onlinevarsity.adapters.VideosRecords;
import com.my.onlinevarsity.database.DBAdapter;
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

/**
 * Serves as the listener for both spinners and for the refresh button; onItemSelected and onClick
 * switch on the view id to tell them apart.
 */
public class Fragment_Videos extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private static final String TAG = "Fragment_Videos";
	Activity activity;
	DBAdapter dba;
	Spinner spin1, spin2, spin3;
	ImageView btnRefresh;

	ArrayAdapter<String> adapter2;
	ArrayAdapter<String> adapter3;

	private ListView list;
	private RadioGroup mLinearScroll;

	LinearLayout lrEmpty;
	TextView tvEmpty;
	/**
	 * Number of videos per page. 0 means the "All" entry, which puts every video on one page
	 * without buttons.
	 */
	int rowSize = 10;
	/**
	 * Count of every stored video at the last loadData; setListViewPage hides the page-size
	 * spinner when it is 10 or less.
	 */
	int total = 0;
	MyFunctions mf;
	/**
	 * True from onPreExecute until the end of onPostExecute; while it is set, an empty result does
	 * not show the empty message.
	 */
	boolean isAPICalling = false;
	/**
	 * These lists, together with listOtp and listplaybackinfo, are filled and cleared together, so
	 * index k in each belongs to the same video row.
	 */
	ArrayList<String> a_nid = new ArrayList<String>();
	ArrayList<String> a_tid = new ArrayList<String>();
	ArrayList<String> a_title = new ArrayList<String>();
	ArrayList<String> a_video_url = new ArrayList<String>();
	ArrayList<String> a_video_thumbnail = new ArrayList<String>();
	ArrayList<String> a_timestamp = new ArrayList<String>();
	ArrayList<String> a_brand = new ArrayList<String>();
	ArrayList<String> a_category = new ArrayList<String>();
	ArrayList<String> a_status = new ArrayList<String>();

	/**
	 * Holds every video of the selected category; at_videos holds only the slice shown on the
	 * current page.
	 */
	ArrayList<VideosRecords> a_videos;
	ArrayList<VideosRecords> at_videos;
	/**
	 * Parallel to atids. Spinner position p (p > 0) maps to index p - 1, because position 0 is
	 * "All Categories".
	 */
	ArrayList<String> acategories = new ArrayList<String>();
	ArrayList<String> atids = new ArrayList<String>();
	ArrayList<String> listOtp = new ArrayList<String>();
	ArrayList<String> listplaybackinfo = new ArrayList<String>();

	/**
	 * Becomes 1 after the first automatic fetch, so an empty database starts at most one fetch by
	 * itself per fragment instance.
	 */
	int first = 0;

	private ProgressDialog pd;
	int refresh = 0;
	public Fragment_Videos() {
	}

	/**
	 * A refresh value of 1 makes the first loadData fetch from the server instead of reading the
	 * database.
	 */
	public Fragment_Videos(int refresh){

		this.refresh = refresh;
	}

	AsyncHttpPost asyncHttpPost = null;

	/**
	 * Position 5, "All", is matched by index in onItemSelected, so its place in the array must not
	 * change.
	 */
	String[] max_size = {"10", "20", "30", "40", "50", "All"};

	/**
	 * Taken from the database row loaded in loadData, then sent as a header and a form field with
	 * each request.
	 */
	private String uid = "";
	private String type = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_videos, container,false);
		AppLog.d(TAG,"onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d(TAG,"onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
		activity = getActivity();
		initViews();
	}

	private void initViews() {

		AppLog.d(TAG,"initViews() called");

		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		// The adapter stays open for the fragment's lifetime, because every later load and write
		// goes through it.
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

		adapter3 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String aMax_size : max_size) {
			adapter3.add(aMax_size);
		}
		spin3.setAdapter(adapter3);
		spin3.setSelection(0);

		btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// asyncHttpPost is assigned in getDetails before pd.show, so it exists whenever this
		// button can be pressed. A cancelled AsyncTask does not run onPostExecute, so the dialog
		// is dismissed here.
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				asyncHttpPost.cancel(true);
				pd.dismiss();
			}
		});

		a_videos = new ArrayList<VideosRecords>();
		at_videos = new ArrayList<VideosRecords>();

		// Reads from the database, or fetches when nothing is stored.
		loadData();
	}

	/**
	 * Starts a new background post to the base URL resource with "get_videos.php" appended.
	 * Without connectivity it only shows a toast and leaves the stored data in place.
	 */
	protected void getDetails() {
		AppLog.d(TAG,"getDetails() called");
		if (mf.isConnectingToInternet()) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(
					R.string.url1)
					+ "get_videos.php");
		} else {

			Toast.makeText(activity, "No internet connection!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads categories and raw video rows from the database. setAdapter then resets the category
	 * spinner, and that spinner's selection handler builds the pages.
	 */
	private void loadData() {
		AppLog.d(TAG,"loadData() called");
		// If the cursor holds several rows, the last one wins for uid and type.
		Cursor c = dba.selectByID(1);
		for (c.moveToFirst(); !(c.isAfterLast());c.moveToNext()) {
			uid = c.getString(c.getColumnIndex("uid"));
			type = c.getString(c.getColumnIndex("type"));
		}
		c.close();
		clearAll();

		// The flag is reset here, so later calls, such as a page-size change, read from the
		// database.
		if(refresh == 1){
			refresh=0;
			getDetails();
		}else {

			Cursor cd11 = dba.selectAll11();
			if(cd11.getCount() == 0){
				// Categories are missing, so one automatic fetch runs, whose result calls this
				// method again. The first flag keeps an empty response from starting another fetch
				// after that.
				if(first == 0) {
					getDetails();
					first = 1;
				}
			} else {
				cd11.moveToFirst();
				while (cd11.isAfterLast() == false) {
					String tid = cd11.getString(cd11.getColumnIndex("tid"));
					String category = cd11.getString(cd11.getColumnIndex("category"));
					atids.add(tid);
					acategories.add(category);
					cd11.moveToNext();
				}
				Cursor cd = dba.selectAll3();
				if (cd.getCount() == 0) {

					if(first == 0) {
						getDetails();
						first = 1;
					}

				} else {
					// total counts all stored videos, whatever category is selected.
					total = cd.getCount();
					cd.moveToFirst();
					while (cd.isAfterLast() == false) {
						String nid = cd.getString(cd.getColumnIndex("nid"));
						String tid = cd.getString(cd.getColumnIndex("tid"));
						String video_title = cd.getString(cd.getColumnIndex("video_title"));
						String video_url = cd.getString(cd.getColumnIndex("video_url"));
						String video_thumbnail = cd.getString(cd.getColumnIndex("video_thumbnail"));
						String timestamp = cd.getString(cd.getColumnIndex("timestamp"));
						String brand = cd.getString(cd.getColumnIndex("brand"));
						String category = cd.getString(cd.getColumnIndex("category"));
						String status = cd.getString(cd.getColumnIndex("status"));
						String otp = cd.getString(cd.getColumnIndex("otp"));
						String playbackinfo = cd.getString(cd.getColumnIndex("playbackinfo"));

						a_nid.add(nid);
						a_tid.add(tid);
						a_title.add(video_title);
						a_video_url.add(video_url);
						a_video_thumbnail.add(video_thumbnail);
						a_timestamp.add(timestamp);
						a_brand.add(brand);
						a_category.add(category);
						a_status.add(status);
						listOtp.add(otp);
						listplaybackinfo.add(playbackinfo);
						cd.moveToNext();
					}
				}
				cd.close();
			}
			cd11.close();
			// Runs even when there are no videos, so the category spinner still lists the stored
			// categories.
			setAdapter();
		}
	}

	/**
	 * Shows an error message whose Retry button calls getDetails again.
	 */
	private void showDialog1(String title, String message) {
		AppLog.d(TAG,"showDialog1() called with: title = [" + title + "], message = [" + message + "]");
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(message);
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
		adb.create().show();
	}

	/**
	 * Rebuilds the category spinner with "All Categories" first, so spinner positions are offset
	 * by one from atids and acategories. It then selects position 0, showing all videos.
	 */
	public void setAdapter() {

		AppLog.d(TAG,"setAdapter() called");
		adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.add("All Categories");
		for (int i = 0; i < acategories.size(); i++) {
			adapter2.add(acategories.get(i));
		}
		spin2.setAdapter(adapter2);
		spin2.setSelection(0);

	}

	/**
	 * Splits a_videos into full pages plus one partial page. For example, 25 videos with rowSize
	 * 10 give pages 2, extra 5 and next 20: buttons "1" and "2" for full pages, with page 1 shown,
	 * and button "3" for indices 20 to 24.
	 */
	private void setListViewPage() {

		AppLog.d(TAG,"setListViewPage() called");

		final int extra;
		final int pages;
		int next;

		// total comes from loadData, not from the filtered a_videos.
		if (total <= 10) {
			spin3.setVisibility(View.GONE);
		} else {
			spin3.setVisibility(View.VISIBLE);
		}

		// The "All" case: the modulo below would divide by zero, so every video goes into the
		// partial-page branch.
		if (rowSize == 0) {
			extra = a_videos.size();
			pages = 0;
			next = 0;
		} else {
			pages = a_videos.size() / rowSize;
			extra = a_videos.size() % rowSize;
			next = rowSize * pages;
		}

		mLinearScroll.removeAllViewsInLayout();
		at_videos.clear();
		int i = 0;
		// Exactly one full page and no remainder shows that page with no buttons. For example, 10
		// videos with rowSize 10 give pages 1 and extra 0.
		if (pages != 0) {
			if (pages == 1 && extra == 0) {
				addItem(i);
			} else {
				// Each button id is its zero-based page index, and its text is the one-based page
				// number.
				for (i = 0; i < pages; i++) {
					View newLayout = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
					CustomRadioButton rb = newLayout.findViewById(R.id.btn);
					rb.setId(i);
					final int x = i;
					rb.setText(String.valueOf(i + 1));
					AppLog.d(TAG,"button Text : " + (i + 1));
					if (i == 0) {
						rb.setChecked(true);
					}
					mLinearScroll.addView(newLayout);
					AppLog.d(TAG,"button Added : " + (i + 1));
					if (i == 0) {
						addItem(x);
					}
					rb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							addItem(x);
						}
					});
				}

			}
		}
		// A partial page alone, such as 7 videos with rowSize 10, is shown directly with no
		// buttons.
		if (extra != 0) {
			if (pages == 0) {
				at_videos.clear();
				for (int j = 0; j < extra; j++) {
					at_videos.add(j, a_videos.get(next));
					next++;
				}
				list.setAdapter(new VideosListAdapter(activity, at_videos, uid));

			} else {
				// The loop above left i equal to pages, so this last button gets id pages and the
				// label pages + 1.
				View newLayout = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
				CustomRadioButton rb = newLayout.findViewById(R.id.btn);
				rb.setId(i);
				rb.setText(String.valueOf(i + 1));
				mLinearScroll.addView(newLayout);
				// Copied into finals because the click listener reads them later, after these
				// locals are gone.
				final int extra_index = next;
				final int extraCount = extra;
				rb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int index = extra_index;
						at_videos.clear();
						for (int j = 0; j < extraCount; j++) {

							at_videos.add(j, a_videos.get(index));
							index++;
						}

						list.setAdapter(new VideosListAdapter(activity, at_videos, uid));

					}
				});

			}
		}

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// With ten or more full pages, the buttons are aligned left; fewer are centred.
		if(pages >= 10){
			layoutParam.gravity = Gravity.LEFT;
		}else{
			layoutParam.gravity = Gravity.CENTER;
		}
		mLinearScroll.setLayoutParams(layoutParam);

	}

	/**
	 * Shows page i by copying rowSize videos from index i * rowSize into at_videos. Callers pass
	 * only full-page indices below pages, so every read stays inside a_videos.
	 */
	public void addItem(int i) {
		int index = i * rowSize;
		at_videos.clear();
		for (int j = 0; j < rowSize; j++) {
			at_videos.add(j, a_videos.get(index));
			index++;
		}
		list.setAdapter(new VideosListAdapter(activity, at_videos, uid));
	}

	/**
	 * Empties all lists, categories included; used before loading from the database or the server.
	 */
	public void clearAll() {
		a_nid.clear();
		a_tid.clear();
		a_title.clear();
		a_video_url.clear();
		a_video_thumbnail.clear();
		a_timestamp.clear();
		a_brand.clear();
		a_category.clear();
		a_status.clear();
		a_videos.clear();
		at_videos.clear();
		acategories.clear();
		atids .clear();
		listOtp.clear();
		listplaybackinfo.clear();
	}

	/**
	 * Like clearAll, but keeps atids and acategories, because the category spinner's positions
	 * still index them after a category change.
	 */
	public void clearAll2() {
		a_nid.clear();
		a_tid.clear();
		a_title.clear();
		a_video_url.clear();
		a_video_thumbnail.clear();
		a_timestamp.clear();
		a_brand.clear();
		a_category.clear();
		a_status.clear();
		a_videos.clear();
		at_videos.clear();
		listOtp.clear();
		listplaybackinfo.clear();
	}

	/**
	 * For spin2, loads all videos (position 0) or those of category atids[position - 1] into the
	 * parallel lists, builds a_videos and shows the pages or the empty message. For spin3, sets
	 * rowSize and reloads.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		Cursor cd;
		switch (adapterView.getId()) {

		case R.id.spin2:
			clearAll2();

			if(position == 0){
				 cd = dba.selectAll3();
			}else{

				 AppLog.d(TAG,"Select category :" +atids.get(position-1));
				 cd = dba.select33(atids.get(position-1));

			}
			for (cd.moveToFirst(); !(cd.isAfterLast());cd.moveToNext()) {
				String nid = cd.getString(cd.getColumnIndex("nid"));
				String tid = cd.getString(cd.getColumnIndex("tid"));
				String video_title = cd.getString(cd.getColumnIndex("video_title"));
				String video_url = cd.getString(cd.getColumnIndex("video_url"));
				String video_thumbnail = cd.getString(cd.getColumnIndex("video_thumbnail"));
				String timestamp = cd.getString(cd.getColumnIndex("timestamp"));
				String brand = cd.getString(cd.getColumnIndex("brand"));
				String category = cd.getString(cd.getColumnIndex("category"));
				String status = cd.getString(cd.getColumnIndex("status"));
				String otp = cd.getString(cd.getColumnIndex("otp"));
				String playbackinfo = cd.getString(cd.getColumnIndex("playbackinfo"));

				a_nid.add(nid);
				a_tid.add(tid);
				a_title.add(video_title);
				a_video_url.add(video_url);
				a_video_thumbnail.add(video_thumbnail);
				a_timestamp.add(timestamp);
				a_brand.add(brand);
				a_category.add(category);
				a_status.add(status);
				listOtp.add(otp);
				listplaybackinfo.add(playbackinfo);
			}
			for (int k = 0; k < a_nid.size(); k++) {

				// The first constructor argument is always an empty string here; the rest come
				// from the parallel lists at the same index k.
				a_videos.add(new VideosRecords("", a_nid.get(k),
						a_tid.get(k), a_title.get(k),
						a_video_url.get(k),
						a_video_thumbnail.get(k),
						a_timestamp.get(k),
						a_brand.get(k),
						a_category.get(k),
						a_status.get(k),
						listOtp.get(k),
						listplaybackinfo.get(k)));
			}
			// An empty list during a fetch skips the message, and setListViewPage then clears the
			// page buttons.
			if(a_videos.size() == 0 && !isAPICalling){
				lrEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("Sorry, No Videos Found.");
			}else {
				lrEmpty.setVisibility(View.GONE);
				setListViewPage();
			}
			break;

		case R.id.spin3:
			// Position 5 is "All", stored as 0. For example, position 2 parses "30" into rowSize
			// 30.
			if (position == 5) {
				rowSize = 0;
			} else {
				rowSize = Integer.parseInt(spin3.getItemAtPosition(position).toString());
			}
			// Reloading ends with the category spinner reset to position 0, so a page-size change
			// also returns to all categories.
			loadData();
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * The refresh button always fetches, whether or not data is stored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRefresh:
			getDetails();
			break;
		}
	}

	/**
	 * Posts the user id to the server off the main thread and, on the main thread, stores the
	 * returned videos and categories.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isAPICalling = true;
		}

		/**
		 * Returns the whole response body, or the exception text when the request fails.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				System.setProperty("http.keepAlive", "false");
				String url = params[0];
				AppLog.d(TAG,"Url: " + url);
				AppLog.d(TAG,"uid: " + uid);
				AppLog.d(TAG,"usertoken present: " + (mf.getUserToken() != null));
				// Create a new HttpClient and Post Header
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				// The uid goes both as a header and as the form field "UID"; the user token goes
				// only as a header.
				httppost.setHeader("uid",uid);
				httppost.setHeader("usertoken", mf.getUserToken());

				// Form parameters
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("UID", uid));
				AppLog.d(TAG,"UID:" +uid);
				httppost.setEntity(new UrlEncodedFormEntity(nvp));
				HttpResponse response = httpclient.execute(httppost);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");
				String line = "";
				// The platform line separator is appended after each line, so the result ends with
				// one.
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();
				String result = sb.toString();
				AppLog.d(TAG,"result: " + result);
				return result;

			} catch (Exception e) {
				e.printStackTrace();
				// The exception text becomes the result; onPostExecute shows it in the error
				// dialog when it contains no "[".
				return e.toString();
			}
		}

		/**
		 * Expects a response shaped "[videos]~[categories]". For example, in "[{…}]~[{…}]\n",
		 * split points at "]", so split + 1 ends the videos array and split + 2 starts the
		 * categories array.
		 */
		@Override
		protected void onPostExecute(String result) {
			AppLog.d(TAG,"onPostExecute() called with: Video result = " + result);
			// A body with no "[" holds no array, so it is treated as an error message.
			if (!result.contains("[")) {
				showDialog1("Error Message", result.trim());
				lrEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("Sorry, No Videos Found.");
				AppLog.d(TAG,"Network Error");

			} else {
				// Response holds the videos array and the categories array separated by "~"
				int split = result.indexOf("]~[");
				AppLog.d(TAG,"split: " + split);
					AppLog.d(TAG,"result contains ~[]: " + result.contains("~[]"));
					// An empty categories array, "~[]", or a missing separator takes the else
					// branch at the end.
					if (split != -1 && !result.contains("~[]")) {
						lrEmpty.setVisibility(View.GONE);
						// The end index is exclusive, so split + 1 keeps the closing "]" of the
						// videos array.
						String videosJson = result.substring(0, split + 1);
						// Skips "]~", so the text starts at "[" and keeps the trailing line
						// separator.
						String categoriesJson = result.substring(split + 2, result.length());
						AppLog.d(TAG,"videosJson: " + videosJson);
						AppLog.d(TAG,"categoriesJson: " + categoriesJson);
						try {
							// Both tables are emptied before parsing. An entry missing a required
							// key throws from getString, leaving only the rows inserted before it.
							dba.deleteAll3();
							dba.deleteAll11();
							clearAll();
							JSONArray videoArr = new JSONArray(videosJson);
							for (int i = 0; i < videoArr.length(); i++) {
								JSONObject video = videoArr.getJSONObject(i);
								String nid = video.getString("nid");
								String tid = video.getString("tid");
								String title = video.getString("title");
								String mp4Path = video.getString("mp4_path");
								String imagePath = video.getString("imagepath");
								String created = video.getString("created");
								String brand = video.getString("brand");
								String category = video.getString("category");
								// otp and playbackinfo are optional keys and are stored as null
								// when absent; every stored video gets status "1".
								String otp = null;
								if (video.has("otp")) {
									otp = video.getString("otp");
								}
								String playbackinfo = null;
								if (video.has("playbackinfo"))
									playbackinfo = video.getString("playbackinfo");
								AppLog.d(TAG,"title: " + title);
								AppLog.d(TAG,"otp: " + otp + ", playbackinfo: " + playbackinfo);
								dba.insert3("", nid, tid, title, mp4Path,
										imagePath, created, brand, category, "1",otp,playbackinfo);
							}
							JSONArray categoryArr = new JSONArray(categoriesJson);
							if (categoryArr.length() == 0) {
								showDialog1("Error Message",
										"No categories found!");
							} else {
								for (int j = 0; j < categoryArr.length(); j++) {
									JSONObject categoryObj = categoryArr.getJSONObject(j);
									String tid = categoryObj.getString("tid");
									String category = categoryObj
											.getString("category");
									dba.insert11(tid,category);
								}
								// Rebuilds the lists and spinners from the rows just inserted;
								// refresh is 0 by now, so no second fetch starts here.
								loadData();
							}
						} catch (Exception e) {
							e.printStackTrace();
							showDialog1("Error Message", e.toString());
							AppLog.d(TAG,"Network Error");
						}

					} else {
						showDialog1("Error Message", "No categories found!");
						lrEmpty.setVisibility(View.VISIBLE);
						tvEmpty.setText("Sorry, No Videos Found.");
					}
				}


			// Runs after every branch, because parsing errors are caught above, so the dialog
			// closes and isAPICalling clears.
			pd.dismiss();
			isAPICalling = false;
		}
	}

}
