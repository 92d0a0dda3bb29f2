/*
 * Shows a paged list of blog posts kept in a local database. One spinner filters the list by
 * category and another sets the page size. On creation it reads the user id, then loads categories
 * and blog rows from the database; when they are missing it downloads them with a background POST,
 * replaces the blog, category and comment tables with the response, and reloads. Choosing a
 * category rebuilds the record list, and setListViewPage turns that list into numbered radio
 * buttons whose clicks hand a slice of records to the list adapter. The parallel string lists,
 * record lists and counters are state shared by all these steps.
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
import com.my.onlinevarsity.adapters.BlogsListAdapter;
import com.my.onlinevarsity.adapters.BlogsRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Logs;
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
 * A single instance listens to both spinners and the refresh button, switching on the view id to
 * tell them apart.
 */
public class Fragment_Blogs extends BaseFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	Spinner spin1, spin2, spin3;
	MyFunctions mf;
	private static final String TAG = "Fragment_Blogs";
	private ListView list;
	private ProgressDialog pd;
	private RadioGroup mLinearScroll;
	/**
	 * a_videos holds every record for the selected category; at_videos holds only the page
	 * currently given to the list adapter and is cleared and refilled on each page change.
	 */
	ArrayList<BlogsRecords> a_videos, at_videos;
	Activity activity;
	DBAdapter dba;

	/**
	 * Items per page. It starts at 10 to match spin3's first entry, and 0 stands for the "All"
	 * entry, which puts every item on one page.
	 */
	int rowSize = 10;
	/**
	 * Count of all stored blog rows at the last load, used only to hide the page-size spinner when
	 * there are 10 or fewer.
	 */
	int total = 0;
	private String uid = "", type = "", error = "";
	ImageView btnRefresh;
	/**
	 * True from onPreExecute until the end of onPostExecute; while it is true, onItemSelected does
	 * not show the empty message for an empty list.
	 */
	boolean isAPICalling = false;
	/**
	 * Parallel lists: the same index in each holds one field of the same blog row, so they are
	 * always added to and cleared together.
	 */
	ArrayList<String> a_nid = new ArrayList<String>();
	ArrayList<String> a_tid = new ArrayList<String>();
	ArrayList<String> a_title = new ArrayList<String>();
	ArrayList<String> a_body = new ArrayList<String>();
	ArrayList<String> a_img_path = new ArrayList<String>();
	ArrayList<String> a_comments = new ArrayList<String>();
	ArrayList<String> a_timestamp = new ArrayList<String>();
	ArrayList<String> a_brand = new ArrayList<String>();
	ArrayList<String> a_category = new ArrayList<String>();
	ArrayList<String> a_pdf_path = new ArrayList<String>();
	ArrayList<String> a_status = new ArrayList<String>();
	LinearLayout lrEmpty;
	TextView tvEmpty;
	/**
	 * Category titles and their ids at matching indexes; spin2 shows the titles after an extra
	 * first entry, so spinner position p maps to atids index p - 1.
	 */
	ArrayList<String> acategories = new ArrayList<String>();
	ArrayList<String> atids = new ArrayList<String>();

	ArrayAdapter<String> adapter1, adapter2;
	ArrayAdapter<String> adapter3;
	/**
	 * Set to 1 after an empty store triggers an automatic download, so later loads of an empty
	 * store do not start another one.
	 */
	int first = 0;
	/**
	 * When 1, the next loadData skips the database and downloads instead; it is reset to 0 before
	 * the download starts.
	 */
	int refresh = 0;
	AsyncHttpPost asyncHttpPost = null;
	/**
	 * Labels for spin3: positions 0 to 4 are parsed as the page size, and position 5 ("All")
	 * becomes rowSize 0.
	 */
	String[] max_size = { "10", "20", "30", "40", "50", "All" };

	public Fragment_Blogs() {
	}

	/**
	 * Passing 1 makes the first load go to the network instead of the local tables.
	 */
	public Fragment_Blogs(int refresh) {
		this.refresh = refresh;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_blogs, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initViews();
	}

	/**
	 * Looks up the views, sets up the spinners and progress dialog, then calls loadData; the
	 * database is opened here before any query in this class.
	 */
	private void initViews() {
		mf = new MyFunctions(activity);

		dba = new DBAdapter(activity);
		dba.open();

		list = (ListView) activity.findViewById(R.id.videos_list);
		mLinearScroll = (RadioGroup) activity.findViewById(R.id.linear_scroll);
		lrEmpty = (LinearLayout) activity.findViewById(R.id.lrEmpty);
		tvEmpty = (TextView) activity.findViewById(R.id.tvEmpty);
		lrEmpty.setVisibility(View.GONE);

		spin1 = (Spinner) activity.findViewById(R.id.spin1);
		spin1.setVisibility(View.GONE);
		spin1.setOnItemSelectedListener(this);

		spin2 = (Spinner) activity.findViewById(R.id.spin2);
		spin2.setOnItemSelectedListener(this);

		spin3 = (Spinner) activity.findViewById(R.id.spin3);
		spin3.setOnItemSelectedListener(this);

		adapter3 = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String aMax_size : max_size) {
			adapter3.add(aMax_size);
		}
		spin3.setAdapter(adapter3);
		// Position 0 is a page size of 10, the same as rowSize's initial value.
		spin3.setSelection(0);

		btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				asyncHttpPost.cancel(true);
				pd.dismiss();
			}
		});

		a_videos = new ArrayList<BlogsRecords>();
		at_videos = new ArrayList<BlogsRecords>();

		loadData();
	}

	/**
	 * Starts the download only when the device reports a connection. The progress dialog is shown
	 * first and dismissed in onPostExecute, and the URL is the url1 string resource with
	 * get_blogs.php appended.
	 */
	protected void getDetails() {
		if (mf.isConnectingToInternet()) {
			pd.show();

			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(new String[] { getResources().getString(
					R.string.url1)
					+ "get_blogs.php", });
		} else {
			Toast.makeText(activity, "No internet connection!",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads the user id and the stored categories and blogs, or starts a download when asked to
	 * refresh or when a table is empty. It fills only the parallel and category lists; the shown
	 * records are built in onItemSelected when spin2 reports its selection after setAdapter.
	 */
	private void loadData() {
		Cursor cc = dba.selectByID(1);
		cc.moveToFirst();
		// If several rows come back, the last one supplies uid and type.
		while (cc.isAfterLast() == false) {
			uid = cc.getString(cc.getColumnIndex("uid"));
			type = cc.getString(cc.getColumnIndex("type"));
			cc.moveToNext();
		}
		cc.close();
		// Everything in memory, categories included, is dropped before reloading, so repeated
		// calls never duplicate entries.
		clearAll();
		if(refresh == 1)
		{
			refresh = 0;
			getDetails();
		}
		else {

			// With no categories stored, no blogs are read and spin2 gets only its "All
			// Categories" entry.
			Cursor c1 = dba.selectAll12();
			if (c1.getCount() == 0) {
				// no categories
				if (first == 0) {
					getDetails();
					first = 1;
				}
			} else {
				c1.moveToFirst();
				while (c1.isAfterLast() == false) {
					String tid = c1.getString(c1.getColumnIndex("tid"));
					String category = c1.getString(c1.getColumnIndex("category"));
					atids.add(tid);
					acategories.add(category);
					c1.moveToNext();
				}
				Cursor cursor = dba.selectAll6();

				if (cursor.getCount() == 0) {
					if (first == 0) {
						getDetails();
						first = 1;

					}
				} else {

					// total counts every stored blog, not just one category, so the page-size
					// spinner's visibility depends on the whole store.
					total = cursor.getCount();
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						String nid = cursor.getString(cursor
								.getColumnIndex("nid"));
						String tid = cursor.getString(cursor
								.getColumnIndex("tid"));
						String title = cursor.getString(cursor
								.getColumnIndex("blog_title"));
						String body = cursor.getString(cursor
								.getColumnIndex("blog_body"));
						String img_path = cursor.getString(cursor
								.getColumnIndex("blog_thumbnail"));
						String comments = cursor.getString(cursor
								.getColumnIndex("blog_comments"));
						String timestamp = cursor.getString(cursor
								.getColumnIndex("timestamp"));
						String brand = cursor.getString(cursor.getColumnIndex("brand"));
						String category = cursor.getString(cursor.getColumnIndex("category"));
						String status = cursor.getString(cursor.getColumnIndex("status"));
						String pdf = cursor.getString(cursor.getColumnIndex("blog_pdf"));
						System.out.println(" blogs pdf :"+pdf);
						a_nid.add(nid);
						a_tid.add(tid);
						a_title.add(title);
						a_body.add(body);
						a_img_path.add(img_path);
						a_comments.add(comments);
						a_timestamp.add(timestamp);
						a_brand.add(brand);
						a_category.add(category);
						a_pdf_path.add(pdf);
						a_status.add(status);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			c1.close();
			// Runs even when the tables are empty, so spin2 is rebuilt after every load that does
			// not refresh.
			setAdapter();
		}
	}

	/**
	 * Retry calls getDetails again, which repeats the connectivity check before downloading.
	 */
	private void showDialog1(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						getDetails();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Puts "All Categories" at position 0 and then acategories in order; this keeps the pos - 1
	 * lookup in onItemSelected aligned with atids.
	 */
	public void setAdapter() {
		adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter2.add("All Categories");
		for (int j = 0; j < acategories.size(); j++) {
			adapter2.add(acategories.get(j));
		}
		spin2.setAdapter(adapter2);
		spin2.setSelection(0);
	}

	/**
	 * Splits a_videos into q full pages of rowSize plus a remainder r starting at pos. For 23
	 * records and rowSize 10, q = 2, r = 3 and pos = 20, giving buttons 1 and 2 for full pages and
	 * button 3 for records 20 to 22. For exactly 10 records, n = 1 and r = 0, so page 0 shows with
	 * no buttons; for 7 records, n = 0 and all seven show directly.
	 */
	private void setListViewPage() {
		int size = a_videos.size();
		if (total <= 10)
			spin3.setVisibility(View.GONE);
		else
			spin3.setVisibility(View.VISIBLE);
		int n, q, r, pos = 0;
		if (rowSize == 0) {
			// "All": everything goes on a single page
			q = 0;
			n = 0;
			r = a_videos.size();
		} else {
			q = a_videos.size() / (rowSize);
			r = a_videos.size() % (rowSize);
			pos = q * rowSize;
		}
		n = q;
		// Old page buttons are removed first, so repeated calls do not stack buttons.
		mLinearScroll.removeAllViewsInLayout();
		at_videos.clear();
		if (n != 0) {
			if (n == 1 && r == 0) {
				addItem(0);
			} else {
				for (int j = 0; j < n; j++) {
					View view = activity.getLayoutInflater().inflate(
							R.layout.pagination_new, null);
					CustomRadioButton rb = (CustomRadioButton) view
							.findViewById(R.id.btn);
					// The button id is the zero-based page index and its label is one higher.
					rb.setId(j);
					rb.setText(String.valueOf(j + 1));
					if (j == 0) {
						rb.setChecked(true);
					}
					mLinearScroll.addView(view);
					// Only the first page is shown straight away; the other pages load when their
					// button is clicked.
					if (j == 0) {
						addItem(j);
					}
					// Copied into a final local because the listener runs later, after j has moved
					// on.
					final int page = j;
					rb.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							addItem(page);
						}
					});
				}
			}
		}

		if (r != 0) {
			// n is 0 when rowSize is 0 ("All") or when there are fewer records than one page; pos
			// is 0 in both cases, so records 0 to r - 1 are shown.
			if (n == 0) {
				at_videos.clear();
				for (int j = 0; j < r; j++) {
					at_videos.add(j, a_videos.get(pos));
					pos++;
				}
				list.setAdapter(new BlogsListAdapter(activity,at_videos,uid));
			} else {
				// extra page for the remaining items
				View view = activity.getLayoutInflater().inflate(
						R.layout.pagination_new, null);
				CustomRadioButton rb = (CustomRadioButton) view
						.findViewById(R.id.btn);
				rb.setId(n);
				rb.setText(String.valueOf(n + 1));
				mLinearScroll.addView(view);

				// The remainder's start and size are captured now, so a click copies records pos
				// to pos + r - 1.
				final int start = pos;
				final int count = r;

				rb.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						int index = start;
						at_videos.clear();
						for (int j = 0; j < count; j++) {
							at_videos.add(j, a_videos.get(index));
							index++;
						}
						list.setAdapter(new BlogsListAdapter(activity,at_videos,uid));
					}
				});
			}
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
		// With ten or more page buttons, the row is aligned to the left instead of centred.
		if (n >= 10) {
			params.gravity = Gravity.LEFT;
		} else {
			params.gravity = Gravity.CENTER;
		}
		mLinearScroll.setLayoutParams(params);
	}

	/**
	 * Copies rowSize records starting at index j * rowSize, so page 1 with rowSize 10 shows
	 * records 10 to 19. It expects a full page at that offset, which holds for the indexes below q
	 * that setListViewPage passes.
	 */
	public void addItem(int j) {
		at_videos.clear();
		int off = j * rowSize;
		for (int k = 0; k < rowSize; k++) {
			at_videos.add(k, a_videos.get(off));
			off++;
		}
		list.setAdapter(new BlogsListAdapter(activity,at_videos,uid));
	}

	/**
	 * Downloads blogs, categories and comments in one POST and replaces the local tables with
	 * them, reading the fragment's uid, mf and dba fields directly.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			AppLog.d(TAG, "onPreExecute() called");
			super.onPreExecute();
			isAPICalling = true;
		}

		@Override
		protected String doInBackground(String... params) {
			AppLog.d(TAG, "doInBackground() called with: " + "params = ["
					+ params + "]");
			try {
				// Turns off keep-alive for connections made through the system HTTP property.
				System.setProperty("http.keepAlive", "false");

				AppLog.d(TAG, "Url: " + params[0]);
				AppLog.d(TAG, "uid: " + uid);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);

				// The user id is sent twice, as a uid header and as a UID form field, alongside
				// the user token header.
				httpPost.setHeader("uid", uid);
				httpPost.setHeader("usertoken", mf.getUserToken());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				System.out.println("UID :" + uid);
				nameValuePairs.add(new BasicNameValuePair("UID", uid));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				StringBuffer buffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = rd.readLine()) != null) {
					buffer.append(line + NL);
				}
				rd.close();
				String result = buffer.toString();
				AppLog.d(TAG, "result: " + result);
				return result;
			} catch (Exception e) {
				error = e.toString();
				return error;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			AppLog.d(TAG, "onPostExecute() called with: " + "result = "
					+ result);
			AppLog.d(TAG, result.length() + " " + result);
			pd.dismiss();
			AppLog.d(TAG, "Blogs Dtata :" + result);
			// A response with no "[" cannot hold a JSON array, so it is shown as an error message.
			if (!result.contains("[")) {
				result = result.trim();
				showDialog1("Error Message", result);
				lrEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("Sorry, No Blogs Found.");
				AppLog.d(TAG, "Network Error");
			} else {
				AppLog.d(TAG, "else");
				// the response holds the blogs array and the categories array, joined by "~"
				int split = result.indexOf("]~[");
				AppLog.d(TAG, "split: " + split);
				AppLog.d(TAG,"result contains ~[]: " + result.contains("~[]"));
				// A missing separator, or an empty array right after "~", ends here and leaves the
				// stored tables unchanged.
				if (split == -1 || result.contains("~[]")) {
					showDialog1("Error Message", "No Blogs found!");
					lrEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText("Sorry, No Blogs Found.");
				} else {
					lrEmpty.setVisibility(View.GONE);
					// For "[a]~[b]", split is 2, bdata is "[a]" up to and including the closing
					// bracket, and cdata starts at index 4 with "[b]".
					String bdata = result.substring(0, split + 1);
					String cdata = result.substring(split + 2, result.length());
					try {
						// The blog, category and comment tables and the in-memory lists are
						// emptied only after the response passes the checks above, so a response
						// rejected there keeps the previous data.
						dba.deleteAll6();
						dba.deleteAll12();
						dba.deleteAll10();
						clearAll();
						JSONArray blogArr = new JSONArray(bdata);
						JSONArray commentArr = null;
						for (int p = 0; p < blogArr.length(); p++) {
							JSONObject blog = blogArr.getJSONObject(p);
							String brand = blog.getString("brand");

							String category = blog.getString("category");
							String nid = blog.getString("nid");
							String tid = blog.getString("tid");
							String title = blog.getString("title");
							String body = blog.getString("body");

							String timestamp = "";
							// btimestamp is preferred over atimestamp; when neither is present,
							// the timestamp is empty.
							if (blog.has("btimestamp")) {
								timestamp = blog.getString("btimestamp");
							} else if (blog.has("atimestamp")) {
								timestamp = blog.getString("atimestamp");
							}

							String comments = "";
							if (blog.has("comments_json")) {
								// The comments JSON is stored as text in the blog row and is also
								// parsed below into one comment row per entry.
								comments = blog.getString("comments_json");
							}
							
							if (blog.has("pdf")) {
								String pdf = blog.getString("pdf");
								System.out.println("PDF "+ pdf);
								
								// The pdf path is stored when present and left empty otherwise;
								// the status is always "1".
								dba.insert6("", nid, tid, title, body,
										"", "", comments, timestamp, brand,category,pdf,"1");
							
							}
							else
							dba.insert6("", nid, tid, title, body,
									"", "", comments, timestamp, brand,category,"","1");

							if (comments.length() > 0) {
								commentArr = new JSONArray(comments);
								for (int q = 0; q < commentArr.length(); q++) {
									JSONObject comment = commentArr.getJSONObject(q);
									String cid = comment.getString("cid");
									String pid = comment.getString("pid");
									String c_uid = comment.getString("uid");
									String subject = comment.getString("subject");
									String c_comment = comment.getString("comment");
									String cstamp = comment.getString("ctimestamp");

									dba.insert10("", nid, cid, pid, pid, c_uid, "", "",
											subject, c_comment, cstamp, "1");
								}
							}
						}
						try {
							System.out.println(" blogs :"+cdata);
							JSONArray categoryArr = new JSONArray(cdata);

							// An empty category array shows the message but leaves the blogs just
							// inserted in place, and loadData is not called.
							if (categoryArr.length() == 0) {
								showDialog1("Error Message", "No Blogs found!");
							} else {
								for (int p = 0; p < categoryArr.length(); p++) {
									JSONObject categoryObj = categoryArr.getJSONObject(p);
									String tid = categoryObj.getString("tid");
									String category = categoryObj.getString("category");
									dba.insert12(tid, category);
								}
								// loadData now finds stored categories and blogs and rebuilds
								// spin2, which in turn refreshes the list.
								loadData();
							}
						} catch (Exception e) {
							// Errors while parsing categories are reported here; errors in the
							// blog part reach the outer handler.
							showDialog1("Error Message 1", "" + e.toString());
							Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
						}
					} catch (Exception e) {
						showDialog1("Error Message 2", "" + e.toString());
						Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
					}
				}
			}
			pd.dismiss();
			isAPICalling = false;
		}
	}

	/**
	 * Empties all in-memory data, including the category lists, before a full reload.
	 */
	public void clearAll() {
		a_nid.clear();
		a_tid.clear();
		a_title.clear();
		a_body.clear();
		a_img_path.clear();
		a_comments.clear();
		a_timestamp.clear();
		a_brand.clear();
		a_category.clear();
		a_pdf_path.clear();
		a_status.clear();
		a_videos.clear();
		at_videos.clear();
		acategories.clear();
		atids.clear();
	}

	/**
	 * Like clearAll, but keeps acategories and atids, so spin2's positions still map to the right
	 * tid while the blog list is rebuilt.
	 */
	public void clearAll2() {
		a_nid.clear();
		a_tid.clear();
		a_title.clear();
		a_body.clear();
		a_img_path.clear();
		a_comments.clear();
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
	 * For spin2 it rebuilds the record list for one category or for all of them; for spin3 it
	 * changes the page size and reloads.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		Spinner spinner = (Spinner) arg0;
		switch (spinner.getId()) {
		case R.id.spin2:
			clearAll2();
			Cursor c1;
			if (pos == 0) {
				c1 = dba.selectAll6();
			} else {
				// Position 0 is "All Categories", so position p selects atids index p - 1.
				c1 = dba.select63(atids.get(pos - 1));
			}
			c1.moveToFirst();
			while (c1.isAfterLast() == false) {
				String nid = c1.getString(c1.getColumnIndex("nid"));
				String tid = c1.getString(c1.getColumnIndex("tid"));
				String title = c1.getString(c1.getColumnIndex("blog_title"));
				String body = c1.getString(c1.getColumnIndex("blog_body"));
				String img_path = c1.getString(c1
						.getColumnIndex("blog_thumbnail"));
				String comments = c1.getString(c1
						.getColumnIndex("blog_comments"));
				String timestamp = c1.getString(c1.getColumnIndex("timestamp"));
				String brand = c1.getString(c1.getColumnIndex("brand"));
				String category = c1.getString(c1.getColumnIndex("category"));
				String status = c1.getString(c1.getColumnIndex("status"));
				String pdf = c1.getString(c1.getColumnIndex("blog_pdf"));

				a_nid.add(nid);
				a_tid.add(tid);
				a_title.add(title);
				a_body.add(body);
				a_img_path.add(img_path);
				a_comments.add(comments);
				a_timestamp.add(timestamp);
				a_brand.add(brand);
				a_category.add(category);
				a_status.add(status);
				a_pdf_path.add(pdf);
				c1.moveToNext();
			}
			// Records are built from the parallel lists by index; the first and seventh arguments
			// are empty strings.
			for (int j = 0; j < a_nid.size(); j++)
				a_videos.add(new BlogsRecords( "", a_nid.get(j), a_tid.get(j), a_title.get(j), a_body.get(j), a_img_path
						.get(j), "", a_comments.get(j), a_timestamp.get(j), a_brand.get(j), a_category.get(j),a_pdf_path.get(j),a_status.get(j) ));
			// During a download an empty list shows nothing, because onPostExecute reloads once
			// the data arrives.
			if (a_videos.size() == 0 && !isAPICalling) {
				lrEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("Sorry, No Blogs Found.");
			} else {
				lrEmpty.setVisibility(View.GONE);
				setListViewPage();
			}
			break;

		case R.id.spin3:
			// Position 5 is "All" and is stored as rowSize 0; other positions are parsed from
			// their labels, so "30" gives 30.
			if (pos == 5)
				rowSize = 0;
			else
				rowSize = Integer.parseInt(spin3.getItemAtPosition(pos).toString());
			// loadData resets spin2's adapter, and the selection that follows rebuilds the pages
			// with the new size.
			loadData();
			break;

		default:
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRefresh:
			getDetails();
			break;
		default:
			break;
		}
	}

}
