/*
 * Shows a list of blog posts cached in a local database, filtered by a brand spinner and a
 * category spinner and split into pages whose size a third spinner picks. At start the user id is
 * read from the database, and cached rows are loaded into eleven parallel string lists. setAdapter
 * turns those lists into BlogsRecords, and setListViewPage and addItem page them into the list
 * view. When the cache is empty, a refresh is asked for, or the refresh button is tapped,
 * AsyncHttpPost posts to the server. On success it replaces the blog and comment tables with the
 * returned JSON and calls loadData again. The parallel lists, a_videos and at_videos are shared by
 * all these steps, and clearAll empties them together before each rebuild.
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
import com.my.onlinevarsity.adapters.BlogsListAdapter;
import com.my.onlinevarsity.adapters.BlogsRecords;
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
 * Listens to all three spinners and the refresh button itself; onItemSelected tells the spinners
 * apart by view id.
 */
public class Fragment_Blogs2 extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	Activity activity;
	MyFunctions mf;
	DBAdapter dba;

	/**
	 * Every record for the current brand and category filter; at_videos holds only the slice shown
	 * on the current page.
	 */
	ArrayList<BlogsRecords> a_videos;
	ArrayList<BlogsRecords> at_videos;
	ProgressDialog pd;
	private ListView list;
	private LinearLayout mLinearScroll;
	ImageView btnRefresh;
	/**
	 * Rows per page; 10 matches spin3's first entry, and 0 means all rows on one page.
	 */
	int rowSize = 10;
	/**
	 * Number of cached blog rows seen by loadData; setListViewPage hides the page-size spinner
	 * when it is 10 or less. It keeps its old value when the cache is empty.
	 */
	int total = 0;

	private String uid = "";
	private String type = "";
	private String error = "";

	/**
	 * Parallel lists, one entry per blog row: index i in every list belongs to the same row, so
	 * each must be added to in the same order and cleared together by clearAll.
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

	/**
	 * Brand names for spin1, starting with "All Categories"; its size tells the visibility code
	 * how many brands were found.
	 */
	ArrayList<String> c_brands = new ArrayList<String>();

	/**
	 * first stops loadData from fetching more than once on an empty cache; refresh, when 1, forces
	 * one fetch on the next loadData.
	 */
	int first = 0, refresh = 0;
	Spinner spin1, spin2, spin3;
	ArrayAdapter<String> adapter1, adapter2, adapter3;
	LinearLayout lrEmpty;
	TextView tvEmpty;

	AsyncHttpPost asyncHttpPost = null;

	/**
	 * Choices for spin3; position 5 ("All") is turned into rowSize 0 in onItemSelected.
	 */
	String[] max_size = { "10", "20", "30", "40", "50", "All" };

	/**
	 * Category lists for spin2, picked by the brand name at spin1's current or first position;
	 * sall serves any other brand and "All Categories".
	 */
	String[] s1 = { ".NET", "Cloud Computing", "Databases", "Java", "Web World", "Others" };
	String[] s2 = { "Advertising", "Animation Concepts", "Animation Techniques", "Desktop Publishing", "E-Learning", "Film Editing", "Gaming", "Graphics", "Multimedia", "VFX", "Web Designing", "Others" };
	String[] sall = { ".NET", "Cloud Computing", "Databases", "Java", "Web World", "Advertising", "Animation Concepts", "Animation Techniques", "Desktop Publishing", "E-Learning", "Film Editing", "Gaming", "Graphics", "Multimedia", "VFX", "Web Designing", "Others" };

	public Fragment_Blogs2() {
	}

	/**
	 * A refresh of 1 makes the first loadData skip the cache and fetch from the server.
	 */
	public Fragment_Blogs2(int refresh) {
		this.refresh = refresh;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_blogs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initViews();

	}

	/**
	 * Opens the database, wires listeners, fills the page-size spinner and prepares the loading
	 * dialog before calling loadData, which needs dba, the lists and the spinners already set up.
	 */
	private void initViews() {
		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		dba.open();
		list = (ListView) activity.findViewById(R.id.videos_list);
		mLinearScroll = (LinearLayout) activity.findViewById(R.id.linear_scroll);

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

		// Cancel stops the running task; a cancelled AsyncTask does not run onPostExecute, so the
		// dialog has to be dismissed here.
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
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
	 * Starts one fetch if the device reports a connection; the dialog stays up until onPostExecute
	 * or the Cancel button dismisses it. Without a connection only a toast is shown and the lists
	 * stay as they are.
	 */
	protected void getDetails() {
		if (mf.isConnectingToInternet()) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_blogs.php");
		} else {
			Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads the screen from the local cache, or starts a fetch instead when refresh is set or
	 * the cache is empty on the first call.
	 */
	private void loadData() {
		Cursor c = dba.selectByID(1);
		c.moveToFirst();
		// Row 1 supplies uid and type; should the cursor hold several rows, the last one wins.
		while (!c.isAfterLast()) {
			uid = c.getString(c.getColumnIndex("uid"));
			type = c.getString(c.getColumnIndex("type"));
			c.moveToNext();
		}

		// Clearing first keeps the parallel lists from doubling when loadData runs again after a
		// fetch or a page-size change.
		clearAll();

		if (refresh == 1) {
			refresh = 0;
			getDetails();
		} else {
			Cursor c2 = dba.selectAll6();
			if (c2.getCount() == 0) {
				// Example: on first start with an empty cache, this fetches and sets first to 1;
				// if the server then returns an empty array, the second loadData lands here again,
				// skips the fetch and falls through to setAdapter with empty lists.
				if (first == 0) {
					getDetails();
					first = 1;
				}
			} else {
				total = c2.getCount();
				c2.moveToFirst();
				while (!c2.isAfterLast()) {
					String nid = c2.getString(c2.getColumnIndex("nid"));
					String tid = c2.getString(c2.getColumnIndex("tid"));
					String title = c2.getString(c2.getColumnIndex("blog_title"));
					String body = c2.getString(c2.getColumnIndex("blog_body"));
					String img_path = c2.getString(c2.getColumnIndex("blog_thumbnail"));
					String comment = c2.getString(c2.getColumnIndex("blog_comments"));
					String time_stamp = c2.getString(c2.getColumnIndex("timestamp"));
					String brand = c2.getString(c2.getColumnIndex("brand"));
					String category = c2.getString(c2.getColumnIndex("category"));
					String status = c2.getString(c2.getColumnIndex("status"));
					String blog_pdf = c2.getString(c2.getColumnIndex("blog_pdf"));

					a_nid.add(nid);
					a_tid.add(tid);
					a_title.add(title);
					a_body.add(body);
					a_img_path.add(img_path);
					a_comments.add(comment);
					a_timestamp.add(time_stamp);
					a_brand.add(brand);
					a_category.add(category);
					a_status.add(status);
					a_pdf_path.add(blog_pdf);

					c2.moveToNext();
				}
			}
			// Runs for both a full and an empty cache, so the brand spinner is rebuilt either way.
			setAdapter();
		}

	}

	/**
	 * Error dialog whose Retry button starts a new fetch through getDetails.
	 */
	private void showDialog1(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getDetails();
			}
		});

		builder.create().show();
	}

	/**
	 * Builds a_videos from the parallel lists and the brand spinner from the brand codes, then
	 * clears everything again; the visible rows are rebuilt by the spin2 handler when that spinner
	 * reports its selection after setSpin2.
	 */
	public void setAdapter() {
		String b = "";
		c_brands.clear();
		adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		c_brands.add("All Categories");
		// A brand name is added only for row 0 and whenever the code differs from the row before,
		// so each run of equal consecutive codes adds one name; codes must parse as integers, and
		// codes outside 1 to 6 add an empty name.
		for (int i = 0; i < a_title.size(); i++) {
			if (i == 0) {
				int brand_val = Integer.parseInt(a_brand.get(i));
				switch (brand_val) {
				case 1:
					b = "Ace";
					break;
				case 2:
					b = "Arena";
					break;
				case 3:
					b = "Aviation";
					break;
				case 4:
					b = "Ahna";
					break;
				case 5:
					b = "Maac";
					break;
				case 6:
					b = "Aptech English";
					break;
				default:
					b = "";
					break;
				}
				c_brands.add(b);
				adapter1.add(b);
			} else {
				// Example: codes 2,2,5 add names for 2 and 5; codes 2,5,2 add the name for 2
				// twice.
				int prevBrand = Integer.parseInt(a_brand.get(i - 1));
				int curBrand = Integer.parseInt(a_brand.get(i));
				if (prevBrand != curBrand) {

					switch (curBrand) {
					case 1:
						b = "Ace";
						break;
					case 2:
						b = "Arena";
						break;
					case 3:
						b = "Aviation";
						break;
					case 4:
						b = "Ahna";
						break;
					case 5:
						b = "Maac";
						break;
					case 6:
						b = "Aptech English";
						break;
					default:
						b = "";
						break;
					}
					c_brands.add(b);
					adapter1.add(b);
				}
			}
			a_videos.add(new BlogsRecords("", a_nid.get(i), a_tid.get(i), a_title.get(i), a_body.get(i), a_img_path.get(i), "", a_comments.get(i), a_timestamp.get(i), a_brand.get(i), a_category.get(i), a_pdf_path.get(i),a_status.get(i)));
		}
		adapter1.clear(); // the spinner lists c_brands, "All Categories" first
		// Size 2 means exactly one brand besides "All Categories"; the heading is dropped and
		// spin1 is hidden, so position 0 below is that brand.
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
		// The records just built are cleared here; only c_brands and the spinners carry over.
		clearAll();
		// The category list follows the first entry of spin1, which is "All Categories" unless a
		// single brand remains.
		String s = spin1.getItemAtPosition(0).toString();
		Log.d("SPIN", "Spin1 " + s);
		if (s.equals("Ace")) {
			setSpin2(s1);
		} else {
			if (s.equals("Arena")) {
				setSpin2(s2);
			} else {
				setSpin2(sall);
			}
		}
	}

	/**
	 * Splits a_videos into pages of rowSize rows and adds a numbered button per page to
	 * mLinearScroll, showing page 1 at once.
	 */
	private void setListViewPage() {

		int pages, remainder = a_videos.size();
		if (total <= 10) {
			spin3.setVisibility(View.GONE);
		}
		// rowSize 0 ("All") sends every row to the remainder branch below as one list with no
		// buttons.
		if (rowSize == 0) {
			pages = 0;
			remainder = a_videos.size();
		} else {
			// Example: 23 rows at rowSize 10 give pages 2 and remainder 3, so buttons 1 and 2 show
			// full pages and button 3 shows rows 20 to 22.
			pages = a_videos.size() / rowSize;
			remainder = a_videos.size() % rowSize;
		}
		// index of the first item on the last, partial page
		int pos = rowSize * pages;

		mLinearScroll.removeAllViewsInLayout();
		at_videos.clear();

		if (pages != 0) {
			// Exactly one full page is shown with no buttons; pos is reset, though the remainder
			// branch then does not run.
			if (pages == 1 && remainder == 0) {
				addItem(0);
				pos = 0;
			} else {

				for (int i = 0; i < pages; i++) {
					Button button = new Button(activity);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(1, 1, 1, 1);
					button.setTextColor(Color.WHITE);
					button.setTextSize(20
							);
					button.setId(i);
					button.setText(String.valueOf(i + 1));

					mLinearScroll.addView(button, layoutParams);
					// Page 1 is shown as soon as its button exists.
					if (i == 0) {
						addItem(i);
					}

					final int page = i;
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							addItem(page);
						}
					});

				}
			}
		}
		if (remainder != 0) {
			// Only a remainder means all rows fit on one page, shown directly without buttons.
			// Example: 7 rows at rowSize 10 give pages 0 and remainder 7.
			if (pages == 0) {
				at_videos.clear();
				for (int i = 0; i < remainder; i++) {
					at_videos.add(i, a_videos.get(pos));
					pos++;
				}
				list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
			} else {
				Button button = new Button(activity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(1, 1, 1, 1);
				button.setTextColor(Color.WHITE);
				button.setTextSize(20
						);
				button.setId(pages);
				button.setText(String.valueOf(pages + 1));

				mLinearScroll.addView(button, layoutParams);
				// Captured as finals so the click handler, which runs later, sees the start and
				// count worked out in this call.
				final int start = pos, count = remainder;
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int pos = start;
						at_videos.clear();
						for (int i = 0; i < count; i++) {
							at_videos.add(i, a_videos.get(pos));
							pos++;
						}
						list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
					}
				});

			}
		}
	}

	/**
	 * Shows page number page, counted from 0, by copying rowSize rows from page times rowSize, so
	 * page 1 at rowSize 10 shows rows 10 to 19; the page must be full, as a_videos.get throws past
	 * its end.
	 */
	public void addItem(int page) {

		int pos = (page) * rowSize;
		at_videos.clear();
		for (int i = 0; i < rowSize; i++) {
			at_videos.add(i, a_videos.get(pos));
			pos++;
		}
		// A new adapter is built on each page change, with uid passed through to BlogsListAdapter.
		list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
	}

	/**
	 * Empties all parallel lists and both record lists together so their indices stay aligned;
	 * c_brands is not touched.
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
	 * arg0 is the spinner and arg2 the chosen position; the view id selects which spinner's rule
	 * applies.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		String s;
		int brand_id = 0;
		switch (arg0.getId()) {
		case R.id.spin1:
			Log.d("SPIN", "Spin1");
			// A brand change drops the current records and resets spin2, whose own selection then
			// reloads the rows.
			clearAll();
			s = spin1.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin1 " + s);
			if (s.equals("Ace")) {
				setSpin2(s1);
			} else {
				if (s.equals("Arena")) {
					setSpin2(s2);
				}else{
					setSpin2(sall);	
				}
			}
			break;
		case R.id.spin2:
			clearAll();
			Log.d("SPIN", "Spin2");
			// Turns the brand name at spin1's selection back into the code used in setAdapter; any
			// name not matched, such as an empty one, leaves brand_id at 0, the same as "All
			// Categories".
			s = spin1.getItemAtPosition(spin1.getSelectedItemPosition()).toString();
			Log.d("SPIN", "Spin2 1 " + s);
			String categoryName = spin2.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin2 " + categoryName);
			if (s.equals("Ace")) {
				brand_id = 1;
			} else {
				if (s.equals("Arena")) {
					brand_id = 2;
				} else {
					if (s.equals("Aviation")) {
						brand_id = 3;
					} else {
						if (s.equals("Ahna")) {
							brand_id = 4;
						} else {
							if (s.equals("Maac")) {
								brand_id = 5;
							} else {
								if (s.equals("Aptech English")) {
									brand_id = 6;
								} else {
									if (s.equals("All Categories")) {
										brand_id = 0;
									}

								}
							}

						}

					}

				}
			}
			Log.d("SPIN", "Spin2 " + brand_id);
			// Position 0 of spin2 is "All Categories": rows come from the whole cache when
			// brand_id is 0, otherwise from select61 with the code as a string.
			if (arg2 == 0) {
				Cursor c2;
				if (brand_id == 0) {
					c2 = dba.selectAll6();
				} else {
					c2 = dba.select61(brand_id + "");
				}
				Log.d("SPIN", "Spin2 " + c2.getCount() + " arg2=0");
				if (c2.getCount() != 0) {
					c2.moveToFirst();
					while (!c2.isAfterLast()) {
						String nid = c2.getString(c2.getColumnIndex("nid"));
						String tid = c2.getString(c2.getColumnIndex("tid"));
						String title = c2.getString(c2.getColumnIndex("blog_title"));
						String body = c2.getString(c2.getColumnIndex("blog_body"));
						String img_path = c2.getString(c2.getColumnIndex("blog_thumbnail"));
						String comment = c2.getString(c2.getColumnIndex("blog_comments"));
						String time_stamp = c2.getString(c2.getColumnIndex("timestamp"));
						String brand = c2.getString(c2.getColumnIndex("brand"));
						String category = c2.getString(c2.getColumnIndex("category"));
						String status = c2.getString(c2.getColumnIndex("status"));
						String blog_pdf = c2.getString(c2.getColumnIndex("blog_pdf"));

						a_nid.add(nid);
						a_tid.add(tid);
						a_title.add(title);
						a_body.add(body);
						a_img_path.add(img_path);
						a_comments.add(comment);
						a_timestamp.add(time_stamp);
						a_brand.add(brand);
						a_category.add(category);
						a_pdf_path.add(blog_pdf);
						a_status.add(status);

						c2.moveToNext();
					}
				}
			} else {
				// Here the brand picked in spin1 plays no part: rows are fetched by category name
				// and kept only where their category column equals that name.
				Cursor c2 = dba.select62(categoryName + "");
				Log.d("SPIN", "Spin2 " + c2.getCount() + " arg2");
				if (c2.getCount() != 0) {
					c2.moveToFirst();
					while (!c2.isAfterLast()) {
						String nid = c2.getString(c2.getColumnIndex("nid"));
						String tid = c2.getString(c2.getColumnIndex("tid"));
						String title = c2.getString(c2.getColumnIndex("blog_title"));
						String body = c2.getString(c2.getColumnIndex("blog_body"));
						String img_path = c2.getString(c2.getColumnIndex("blog_thumbnail"));
						String comment = c2.getString(c2.getColumnIndex("blog_comments"));
						String time_stamp = c2.getString(c2.getColumnIndex("timestamp"));
						String brand = c2.getString(c2.getColumnIndex("brand"));
						String category = c2.getString(c2.getColumnIndex("category"));
						String status = c2.getString(c2.getColumnIndex("status"));
						String blog_pdf = c2.getString(c2.getColumnIndex("blog_pdf"));

						if (categoryName.equals("All Categories")) {
							a_nid.add(nid);
							a_tid.add(tid);
							a_title.add(title);
							a_body.add(body);
							a_img_path.add(img_path);
							a_comments.add(comment);
							a_timestamp.add(time_stamp);
							a_brand.add(brand);
							a_category.add(category);
							a_status.add(status);
							a_pdf_path.add(blog_pdf);
						} else {
							if (categoryName.equals(category)) {
								a_nid.add(nid);
								a_tid.add(tid);
								a_title.add(title);
								a_body.add(body);
								a_img_path.add(img_path);
								a_comments.add(comment);
								a_timestamp.add(time_stamp);
								a_brand.add(brand);
								a_category.add(category);
								a_status.add(status);
								a_pdf_path.add(blog_pdf);

							}
						}

						c2.moveToNext();
					}
				}

			}
			// Builds one BlogsRecords per collected row, with empty strings for the first and
			// seventh fields.
			for (int i = 0; i < a_title.size(); i++) {
				a_videos.add(new BlogsRecords("", a_nid.get(i), a_tid.get(i), a_title.get(i), a_body.get(i), a_img_path.get(i), "", a_comments.get(i), a_timestamp.get(i), a_brand.get(i), a_category.get(i), a_pdf_path.get(i),a_status.get(i)));
			}
			
			// With no rows the empty notice is shown while the list and page buttons are left as
			// they were; otherwise the notice is hidden and setListViewPage rebuilds the pages.
			if (a_videos.size() == 0) {
				lrEmpty.setVisibility(View.VISIBLE);
				// A c_brands size of 1 means setAdapter removed the heading for a single brand, so
				// only the category spinner is shown; size 0 only happens before setAdapter has
				// run.
				if (c_brands.size() == 0) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.GONE);
				}else{
					if (c_brands.size()==1) {
						spin1.setVisibility(View.GONE);
						spin2.setVisibility(View.VISIBLE);
					}else{
						spin2.setVisibility(View.VISIBLE);
					}	
				}
			} else {
				lrEmpty.setVisibility(View.GONE);
				if (c_brands.size()==1) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.VISIBLE);
				}else{
					spin2.setVisibility(View.VISIBLE);
				}	
				setListViewPage();
			}
			break;
		case R.id.spin3:
			// Position 5 is "All", stored as rowSize 0; other positions parse their label, so
			// position 2 gives 30.
			if (arg2 == 5) {
				rowSize = 0;
			} else {
				rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());
			}
			
			// Reloads from the cache so the pages are rebuilt at the new size; with refresh set or
			// an empty cache on the first call this fetches instead.
			loadData();
			break;
		}

	}

	/**
	 * Refills spin2 with "All Categories" followed by the given names and selects position 0, the
	 * whole-brand view.
	 */
	private void setSpin2(String[] s ) {
		Log.d("SPIN", "SetSpin");
		adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.add("All Categories");
		for (int i = 0; i < s.length; i++) {
			adapter2.add(s[i]);
		}
		spin2.setAdapter(adapter2);
		spin2.setSelection(0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * The refresh button always fetches, whatever refresh and first hold.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btnRefresh:
			getDetails();
			break;
		}

	}

	/**
	 * Fetches the blog list with a form POST and, back on the UI thread, replaces the cached blog
	 * and comment tables with it; the error field carries a failure from doInBackground to
	 * onPostExecute.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, so the lists are empty while the dialog is
			// up.
			error = "";
			clearAll();
		}

		@Override
		protected String doInBackground(String... uri) {

			try {

				// Turns off HTTP keep-alive for the whole process, not only this request.
				System.setProperty("http.keepAlive", "false");

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri[0]);

				// The user id goes both in a header and as the form field UID; the token comes
				// from MyFunctions.
				httppost.setHeader("uid", uid);
				httppost.setHeader("usertoken", mf.getUserToken());

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("UID", uid));

				httppost.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = httpclient.execute(httppost);

				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Each line is joined with the platform line separator, so the text ends with one
				// even when the body did not.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				return sb.toString();

			} catch (Exception e) {
				// Any failure, such as a bad URL or a read error, is turned into its text and
				// stored in error so onPostExecute takes the error branch.
				error = e.toString();
				return error;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Logs.v("REGISTERDEVICESERVICE_RESULT", result.length() + " " + result);

			Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
			// Shows the raw response and then the index of its first "][" pair, which is -1 when
			// there is none.
			int count = result.indexOf("][");
			Toast.makeText(activity, "" + count, Toast.LENGTH_LONG).show();
			pd.dismiss();

			// Three outcomes: a stored exception; a response with no '[' anywhere, shown trimmed
			// as a server message; or a response parsed as a JSON array of blogs.
			if (error.length() == 0) {
				if (!result.contains("[")) {
					result = result.trim();
					showDialog1("Error Message", result);
					Logs.v("REGvISTERACTIVITY:ERROR", "Network Error");
				} else {
					try {
						// Both tables are emptied before parsing, so a successful parse leaves the
						// cache holding only this response.
						dba.deleteAll6();
						dba.deleteAll10();
						clearAll();
						JSONArray blogArr;
						JSONObject blog = null;
						blogArr = new JSONArray(result);
						for (int i = 0; i < blogArr.length(); i++) {
							blog = blogArr.getJSONObject(i);

							String brand = blog.getString("brand");
							String category = blog.getString("category");
							String nid = blog.getString("nid");
							String tid = blog.getString("tid");
							String title = blog.getString("title");
							String body = blog.getString("body");
							String btimestamp = blog.getString("btimestamp");
							String comments = blog.getString("comments_json");
							// pdf is optional in each blog object, and without it an empty path is
							// stored; every row is stored with status "1" and an empty thumbnail.
							if (blog.has("pdf")) {
								String pdf = blog.getString("pdf");
								dba.insert6("", nid, tid, title, body, "", "", comments, btimestamp, brand, category, pdf, "1");
							} else {
								dba.insert6("", nid, tid, title, body, "", "", comments, btimestamp, brand, category, "", "1");
							}

							JSONArray commentArr;
							JSONObject commentObj = null;
							// comments_json is itself a JSON array string; each comment goes into
							// table 10 keyed by the blog's nid, with pid passed in two positions.
							commentArr = new JSONArray(comments);
							for (int j = 0; j < commentArr.length(); j++) {
								commentObj = commentArr.getJSONObject(j);

								String cid = commentObj.getString("cid");
								String pid = commentObj.getString("pid");
								// This local uid shadows the field, so the user id sent with
								// requests is not changed.
								String uid = commentObj.getString("uid");
								String subject = commentObj.getString("subject");
								String comment = commentObj.getString("comment");
								String ctimestamp = commentObj.getString("ctimestamp");

								dba.insert10("", nid, cid, pid, pid, uid, "", "", subject, comment, ctimestamp, "1");
							}
						}
						// refresh was reset before this fetch began, so loadData now reads back
						// the rows just stored.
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
	}

}
