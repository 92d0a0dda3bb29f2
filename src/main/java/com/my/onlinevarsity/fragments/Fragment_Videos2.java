/*
 * Shows a paged list of videos that can be filtered by brand and category, read from a local
 * database cache that is refilled from a server. initViews wires up three spinners (brand,
 * category and page size), a refresh button and a progress dialog, then calls loadData. loadData
 * either starts a server fetch or copies the cached rows into the parallel a_* lists. setAdapter
 * builds the brand spinner from those rows. Spinner selections reach onItemSelected, which queries
 * the cache again, builds a_videos and passes it to setListViewPage for page buttons.
 * AsyncHttpPost replaces the cache with the server's JSON array and calls loadData again, and
 * clearAll empties the shared lists before each refill.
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
import com.my.onlinevarsity.adapters.VideosListAdapter;
import com.my.onlinevarsity.adapters.VideosRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Logs;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Videos2 extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	Activity activity;
	DBAdapter dba;
	private LinearLayout mLinearScroll;
	LinearLayout lrEmpty;
	TextView tvEmpty;

	/**
	 * Number of videos per page, taken from spin3; 0 means every video is shown in one list with
	 * no page buttons.
	 */
	int rowSize = 10;
	/**
	 * Count of cached rows at the last loadData; setListViewPage hides the page-size spinner when
	 * it is 10 or fewer, whatever the filtered size.
	 */
	int total = 0;

	private String uid = "";
	private String type = "";

	private ListView list;
	private ProgressDialog pd;
	private String error = "";
	MyFunctions mf;
	/**
	 * Parallel lists: index i in each one describes the same video, so they are always appended to
	 * together and cleared together by clearAll.
	 */
	ArrayList<String> a_title = new ArrayList<String>();
	ArrayList<String> a_url_path = new ArrayList<String>();
	ArrayList<String> a_img_path = new ArrayList<String>();
	ArrayList<String> a_timestamp = new ArrayList<String>();
	ArrayList<String> a_brand = new ArrayList<String>();
	ArrayList<String> a_category = new ArrayList<String>();
	ArrayList<String> a_status = new ArrayList<String>();
	ArrayList<VideosRecords> a_videos;
	/**
	 * Holds only the slice of a_videos shown on the current page; it is rebuilt by addItem or by
	 * the last-page button.
	 */
	ArrayList<VideosRecords> at_videos; // temp
	ArrayAdapter<String> adapter1;
	ArrayAdapter<String> adapter2;
	ArrayAdapter<String> adapter3;
	ArrayList<String> c_brands = new ArrayList<String>();
	/**
	 * Becomes 1 after the first automatic fetch for an empty cache, so later loads of an empty
	 * cache do not fetch again.
	 */
	int first = 0;
	Spinner spin1, spin2, spin3;
	/**
	 * When 1, the next loadData fetches from the server instead of reading the cache, then resets
	 * this to 0.
	 */
	int refresh = 0;
	ImageView btnRefresh;
	/**
	 * Kept so the progress dialog's Cancel button can cancel the running request.
	 */
	AsyncHttpPost asyncHttpPost = null;

	public Fragment_Videos2() {
	}

	/**
	 * Lets the caller force a server fetch on first load by passing 1.
	 */
	public Fragment_Videos2(int refresh) {
		this.refresh = refresh;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_videos, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is stored before initViews because every view lookup, adapter and dialog
		// below uses it.
		activity = getActivity();
		initViews();
	}

	/**
	 * Views are looked up through the activity; this works because onActivityCreated runs after
	 * onCreateView has inflated the layout.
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
		// Fills the page-size choices; the order matters because onItemSelected treats position 5,
		// the last entry, as all videos.
		for (int i = 0; i < max_size.length; i++) {
			adapter3.add(max_size[i]);
		}
		spin3.setAdapter(adapter3);
		// The spinner's initial selection callback reaches onItemSelected, which sets rowSize to
		// 10 and calls loadData again.
		spin3.setSelection(0);

		btnRefresh = (ImageView) activity.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// Cancel stops the running task; a cancelled AsyncTask skips onPostExecute, so the cache
		// and lists are left as they were.
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				asyncHttpPost.cancel(true);
				pd.dismiss();
			}
		});

		a_videos = new ArrayList<VideosRecords>();
		at_videos = new ArrayList<VideosRecords>();
		loadData();
	}

	/**
	 * A fetch starts only when a connection is reported. The dialog shown here is closed by
	 * onPostExecute or by its own Cancel button.
	 */
	protected void getDetails() {
		if (mf.isConnectingToInternet()) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(R.string.url1)
					+ "get_videos.php");
		} else
			Toast.makeText(activity, "No internet connection!",
					Toast.LENGTH_SHORT).show();
	}

	private void loadData() {
		// Reads uid and type from the user row; if the cursor held several rows, the last row's
		// values would win.
		Cursor c = dba.selectByID(1);
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			uid = c.getString(c.getColumnIndex("uid"));
			type = c.getString(c.getColumnIndex("type"));
			c.moveToNext();
		}
		clearAll();
		// The refresh path skips the cache and setAdapter; the spinners are rebuilt later, when
		// onPostExecute calls loadData.
		if (refresh == 1) {
			refresh = 0;
			getDetails();
		} else {
			Cursor cc = dba.selectAll3();
			// An empty cache triggers a fetch only the first time. setAdapter still runs with
			// empty lists, so the brand spinner holds only "All Categories".
			if (cc.getCount() == 0) { // local database is empty
				if (first == 0) {
					getDetails();
					first = 1;
				}
			} else {
				// Rows are appended in cursor order; setAdapter depends on this order because it
				// detects a new brand only where consecutive rows differ.
				total = cc.getCount();
				cc.moveToFirst();
				while (cc.isAfterLast() == false) {
					String title = cc.getString(cc.getColumnIndex("video_title"));
					String url_path = cc.getString(cc.getColumnIndex("video_url"));
					String img_path = cc.getString(cc.getColumnIndex("video_thumbnail"));
					String timestamp = cc.getString(cc.getColumnIndex("timestamp"));
					String brand = cc.getString(cc.getColumnIndex("brand"));
					String category = cc.getString(cc.getColumnIndex("category"));
					String status = cc.getString(cc.getColumnIndex("status"));
					a_title.add(title);
					a_url_path.add(url_path);
					a_img_path.add(img_path);
					a_timestamp.add(timestamp);
					a_brand.add(brand);
					a_category.add(category);
					a_status.add(status);
					cc.moveToNext();
				}
			}
			setAdapter();
		}
	}

	/**
	 * Shows an error message with a Retry button that calls getDetails again, and a Cancel button
	 * that only closes the dialog.
	 */
	private void showDialog1(String title, String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);

		dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getDetails();
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * A brand name is added for row 0 and wherever a row's brand id differs from the previous
	 * row's. For brand ids 1,1,2,2 the list becomes "All Categories" plus two names. A brand in
	 * non-adjacent runs is listed twice, an id outside 1 to 6 adds an empty string, and a
	 * non-numeric id throws NumberFormatException.
	 */
	public void setAdapter() {
		c_brands.clear();
		adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		c_brands.add("All Categories");

		for (int i = 0; i < a_title.size(); i++) {
			String b = "";
			if (i == 0) {
				switch (Integer.parseInt(a_brand.get(i))) {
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
					b = "Language Lab";
					break;
				}
				c_brands.add(b);
				adapter1.add(b);
			} else {
				int prevBrand = Integer.parseInt(a_brand.get(i - 1));
				int curBrand = Integer.parseInt(a_brand.get(i));
				// a new brand starts where the brand id changes
				if (prevBrand != curBrand) {
					String b2 = "";
					switch (curBrand) {
					case 1:
						b2 = "Ace";
						break;
					case 2:
						b2 = "Arena";
						break;
					case 3:
						b2 = "Aviation";
						break;
					case 4:
						b2 = "Ahna";
						break;
					case 5:
						b2 = "Maac";
						break;
					case 6:
						b2 = "Language Lab";
						break;
					}
					c_brands.add(b2);
					adapter1.add(b2);
				}
			}
		}

		// Clearing here drops the names added inside the loop; the spinner is refilled from
		// c_brands, so "All Categories" comes first.
		adapter1.clear(); // the spinner lists c_brands, "All Categories" first
		// A size of 2 means exactly one brand. The placeholder is removed and the spinner hidden,
		// so position 0 is that brand. For ids 3,3 the spinner holds only brand 3's name, and
		// spin2 gets s3.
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

		// The lists just read are emptied here; the spin2 selection triggered by setSpin2 queries
		// the database itself.
		clearAll();
		// Position 0 always exists because c_brands keeps at least one entry. A single brand picks
		// its own category list, and "All Categories" falls through to sall.
		String sel = spin1.getItemAtPosition(0).toString();
		Log.d("SPIN", "Spin1 " + sel);
		if (sel.equals("Ace")) {
			setSpin2(s1);
		} else if (sel.equals("Arena")) {
			setSpin2(s2);
		} else if (sel.equals("Aviation")) {
			setSpin2(s3);
		} else if (sel.equals("Ahna")) {
			setSpin2(s4);
		} else if (sel.equals("Maac")) {
			setSpin2(s5);
		} else if (sel.equals("Language Lab")) {
			setSpin2(s6);
		} else {
			setSpin2(sall);
		}
	}

	/**
	 * Splits a_videos into full pages of rowSize plus one partial page. For 25 videos and rowSize
	 * 10: 2 pages, remainder 5 and start 20. Buttons 1 and 2 call addItem, button 3 shows items 20
	 * to 24, and page 1 is shown at once.
	 */
	private void setListViewPage() {
		int no_of_pages = 0;
		int remainder = 0;
		int start = 0;

		if (total <= 10) {
			spin3.setVisibility(View.GONE);
		}

		// For "All", everything goes through the remainder path as a single list with no buttons.
		if (rowSize == 0) {
			start = 0;
			no_of_pages = 0;
			remainder = a_videos.size();
		} else {
			no_of_pages = a_videos.size() / rowSize;
			remainder = a_videos.size() % rowSize;
			start = no_of_pages * rowSize;
		}

		// Old page buttons are removed first, so the buttons always match the current a_videos and
		// rowSize.
		mLinearScroll.removeAllViewsInLayout();
		at_videos.clear();

		// individual pages
		int c = 0;
		if (no_of_pages != 0) {
			// Exactly one full page (for example 10 videos at rowSize 10) is shown directly,
			// without any button.
			if (no_of_pages == 1 && remainder == 0) {
				c = 0;
				addItem(c);
			} else {
				for (int i = 0; i < no_of_pages; i++) {
					c = i;
					Button tv = new Button(activity);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(1, 1, 1, 1);
					tv.setTextColor(Color.WHITE);
					tv.setTextSize(20);
					// The button id and the captured k are the page index, so each button shows
					// its own page.
					tv.setId(i);
					tv.setText(String.valueOf(i + 1));
					mLinearScroll.addView(tv, lp);
					if (c == 0) {
						addItem(c);
					}
					final int k = c;
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addItem(k);
						}
					});
				}
				// c moves past the last full page so the remainder button gets the next label; the
				// ++c below turns the index into a 1-based number.
				c = no_of_pages;
			}
		}

		// remainder
		if (remainder != 0) {
			// With no full pages (fewer videos than rowSize, or rowSize 0), the remainder is the
			// whole list from index 0. For 7 videos at rowSize 10, items 0 to 6 are shown with no
			// buttons.
			if (no_of_pages == 0) {
				at_videos.clear();
				for (int i = 0; i < remainder; i++) {
					at_videos.add(i, a_videos.get(start));
					start++;
				}
				VideosListAdapter adapter = new VideosListAdapter(activity, at_videos, uid);
				list.setAdapter(adapter);
			} else {
				Button tv = new Button(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(1, 1, 1, 1);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(20);
				tv.setId(c);
				tv.setText(String.valueOf(++c));
				mLinearScroll.addView(tv, lp);
				// Final copies let the listener rebuild the partial page from start later, after
				// the loop variables have changed.
				final int extra_index = start;
				final int extra = remainder;
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = extra_index;
						at_videos.clear();
						for (int i = 0; i < extra; i++) {
							at_videos.add(i, a_videos.get(index));
							index++;
						}
						VideosListAdapter adapter = new VideosListAdapter(activity,
								at_videos, uid);
						list.setAdapter(adapter);
					}
				});
			}
		}
	}

	/**
	 * Copies rowSize items starting at k times rowSize; for k=1 and rowSize 10 that is indices 10
	 * to 19. Callers pass only indices of full pages, so the range lies inside a_videos.
	 */
	public void addItem(int k) {
		at_videos.clear();
		int current = k * rowSize;
		for (int i = 0; i < rowSize; i++) {
			at_videos.add(i, a_videos.get(current));
			current++;
		}
		VideosListAdapter adapter = new VideosListAdapter(activity, at_videos, uid);
		list.setAdapter(adapter);
	}

	/**
	 * Empties every shared list; each refill path calls it first, so rows never build up across
	 * reloads.
	 */
	public void clearAll() {
		a_title.clear();
		a_url_path.clear();
		a_img_path.clear();
		a_timestamp.clear();
		a_brand.clear();
		a_category.clear();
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
	 * Page-size choices; onItemSelected reads positions 0 to 4 as numbers and position 5 as all
	 * videos.
	 */
	String[] max_size = { "10", "20", "30", "40", "50", "All" };
	/**
	 * s1 to s6 are the category names for brand ids 1 to 6; sall is used when no single brand is
	 * selected. setSpin2 puts "All Categories" before each list.
	 */
	String[] s1 = { ".NET", "Cloud Computing", "Databases", "Java",
			"Mobile Operating System", "Open Source", "Soft Skills",
			"Web Servers", "Web World", "Others" };
	String[] s2 = { "Advertising", "Animation", "Audio Editing",
			"Graphic Designing", "Film Editing", "Page Layout", "Soft Skills",
			"Web Designing", "Others" };
	String[] s3 = { "Aviation", "Hospitality", "Personality Development",
			"Tourism", "Soft Skills", "Others" };
	String[] s4 = { "CISCO", "Communication", "Data Platform",
			"Emerging Technologies", "Hardware & Networking", "Messaging",
			"Open Source OS", "Private Cloud", "SharePoint", "Soft Skills",
			"System Center", "Virtualization",
			"Windows Desktop or Desktop Infrastructure",
			"Windows Server or Server Infrastructure", "Others" };
	String[] s5 = { "AFX", "Behind the scenes", "Soft Skills",
			"Digital Film making", "Editing", "Photoshop", "Pre Production",
			"Gaming", "Animation", "VFX", "Others" };
	String[] s6 = { "Listening", "Speaking", "Reading", "Soft Skills",
			"Writing", "Vocabulary", "Grammar", "Others" };
	String[] sall = { ".NET", "Cloud Computing", "Databases", "Java",
			"Mobile Operating System", "Open Source", "Web Servers",
			"Web World", "Advertising", "Animation", "Audio Editing",
			"Graphic Designing", "Film Editing", "Page Layout",
			"Web Designing", "Aviation", "Hospitality",
			"Personality Development", "Tourism", "CISCO", "Communication",
			"Data Platform", "Emerging Technologies", "Hardware & Networking",
			"Messaging", "Open Source OS", "Private Cloud", "SharePoint",
			"System Center", "Virtualization",
			"Windows Desktop or Desktop Infrastructure",
			"Windows Server or Server Infrastructure", "AFX",
			"Behind the scenes", "Digital Film making", "Editing",
			"Photoshop", "Pre Production", "Gaming", "Animation", "VFX",
			"Listening", "Speaking", "Reading", "Writing", "Vocabulary",
			"Grammar", "Soft Skills", "Others" };

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int arg2, long arg3) {
		// Dispatches on the id of the spinner that changed.
		switch (parent.getId()) {
		case R.id.spin1:
			Log.d("SPIN", "Spin1");
			// A brand change only rebuilds spin2; spin2's own selection callback then loads the
			// matching videos.
			clearAll();
			String sel = spin1.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin1 " + sel);
			if (sel.equals("Ace")) {
				setSpin2(s1);
			} else if (sel.equals("Arena")) {
				setSpin2(s2);
			} else if (sel.equals("Aviation")) {
				setSpin2(s3);
			} else if (sel.equals("Ahna")) {
				setSpin2(s4);
			} else if (sel.equals("Maac")) {
				setSpin2(s5);
			} else if (sel.equals("Language Lab")) {
				setSpin2(s6);
			} else {
				setSpin2(sall);
			}
			break;
		case R.id.spin2:
			clearAll();
			Log.d("SPIN", "Spin2");
			int brandId = 0;
			// brandId comes from spin1's displayed name and stays 0 for "All Categories" or any
			// other name, which selects every cached row below.
			String brandName = spin1.getItemAtPosition(spin1.getSelectedItemPosition())
					.toString();
			Log.d("SPIN", "Spin2 1 " + brandName);
			String categoryName = spin2.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin2 " + categoryName);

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
			} else if (brandName.equals("Language Lab")) {
				brandId = 6;
			} else if (brandName.equals("All Categories")) {
			} else {
			}
			Log.d("SPIN", "Spin2 " + brandId);
			// Position 0 of spin2 is "All Categories": it loads all rows for the brand, or every
			// row when brandId is 0.
			if (arg2 == 0) {
				Cursor cc;
				if (brandId == 0) {
					cc = dba.selectAll3();
				} else {
					cc = dba.select31(brandId + "");
				}

				Log.d("SPIN", "Spin2 " + cc.getCount() + " arg2=0");
				if (cc.getCount() != 0) {
					cc.moveToFirst();
					while (cc.isAfterLast() == false) {
						String title = cc.getString(cc.getColumnIndex("video_title"));
						String url_path = cc.getString(cc.getColumnIndex("video_url"));
						String img_path = cc.getString(cc
								.getColumnIndex("video_thumbnail"));
						String timestamp = cc.getString(cc.getColumnIndex("timestamp"));
						String brand = cc.getString(cc.getColumnIndex("brand"));
						String category = cc.getString(cc.getColumnIndex("category"));
						String status = cc.getString(cc.getColumnIndex("status"));
						a_title.add(title);
						a_url_path.add(url_path);
						a_img_path.add(img_path);
						a_timestamp.add(timestamp);
						a_brand.add(brand);
						a_category.add(category);
						a_status.add(status);
						cc.moveToNext();
					}
				}
			} else {
				// Other positions query the cache by category name and keep only rows whose
				// category string equals the chosen name exactly.
				Cursor cc = dba.select32(categoryName + "");
				Log.d("SPIN", "Spin2 " + cc.getCount() + " arg2");
				if (cc.getCount() != 0) {
					cc.moveToFirst();
					while (cc.isAfterLast() == false) {
						String title = cc.getString(cc.getColumnIndex("video_title"));
						String url_path = cc.getString(cc.getColumnIndex("video_url"));
						String img_path = cc.getString(cc
								.getColumnIndex("video_thumbnail"));
						String timestamp = cc.getString(cc.getColumnIndex("timestamp"));
						String brand = cc.getString(cc.getColumnIndex("brand"));
						String category = cc.getString(cc.getColumnIndex("category"));
						String status = cc.getString(cc.getColumnIndex("status"));
						if (categoryName.equals("All Categories")) {
							a_title.add(title);
							a_url_path.add(url_path);
							a_img_path.add(img_path);
							a_timestamp.add(timestamp);
							a_brand.add(brand);
							a_category.add(category);
							a_status.add(status);
						} else {
							if (categoryName.equals(category)) {
								a_title.add(title);
								a_url_path.add(url_path);
								a_img_path.add(img_path);
								a_timestamp.add(timestamp);
								a_brand.add(brand);
								a_category.add(category);
								a_status.add(status);
							}
						}
						cc.moveToNext();
					}
				}
			}
			// Each filtered row becomes one record, with the first three fields empty and the last
			// two null, in the same order as the parallel lists.
			for (int i = 0; i < a_title.size(); i++) {
				a_videos.add(new VideosRecords("", "", "", a_title.get(i), a_url_path.get(i), a_img_path.get(i),
						a_timestamp.get(i), a_brand.get(i), a_category.get(i), a_status.get(i), null, null));
			}
			// With no matches, the empty panel is shown. The brand spinner is hidden when there is
			// at most one entry in c_brands, and the category spinner stays visible whenever
			// c_brands has any entries.
			if (a_videos.size() == 0) {
				lrEmpty.setVisibility(View.VISIBLE);
				if (this.c_brands.size() == 0) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.GONE);
				} else if (this.c_brands.size() == 1) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.VISIBLE);
				} else {
					spin2.setVisibility(View.VISIBLE);
				}
			} else {
				lrEmpty.setVisibility(View.GONE);
				if (this.c_brands.size() == 1) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.VISIBLE);
				} else {
					spin2.setVisibility(View.VISIBLE);
				}
				setListViewPage();
			}
			break;
		case R.id.spin3:
			// Position 5 is all videos. loadData rereads the cache and rebuilds both spinners, so
			// the brand and category choices go back to their first entries.
			if (arg2 == 5) {
				rowSize = 0;
			} else {
				rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());
			}
			loadData();
			break;
		}
	}

	/**
	 * Each call makes a fresh adapter with "All Categories" at position 0; selecting 0 makes
	 * onItemSelected load videos for spin2.
	 */
	private void setSpin2(String[] a) {
		Log.d("SPIN", "SetSpin");
		adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.add("All Categories");
		for (int i = 0; i < a.length; i++) {
			adapter2.add(a[i]);
		}
		spin2.setAdapter(adapter2);
		spin2.setSelection(0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * The refresh button always starts a server fetch, whether or not the cache has rows.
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
	 * Posts uid as a header and as a form field, along with the user token header. It returns the
	 * response body, or the exception text when the request fails.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// error is reset so onPostExecute can tell a failed request from a body. The lists are
			// also emptied while the request runs.
			error = "";
			clearAll();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				System.setProperty("http.keepAlive", "false");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setHeader("uid", uid);
				httpPost.setHeader("usertoken", mf.getUserToken());
				ArrayList<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
				nvp.add(new BasicNameValuePair("UID", uid));
				httpPost.setEntity(new UrlEncodedFormEntity(nvp));

				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Reads the whole body line by line, joining the lines back with the platform's
				// line separator.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				return sb.toString();
			} catch (Exception e) {
				error = e.toString();
				return error;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Logs.v("REGISTERDEVICESERVICE_RESULT", result.length() + " " + result);
			pd.dismiss();
			if (error.length() == 0) {
				// A body containing "[" is parsed as a JSON array; any other body is shown to the
				// user as an error message.
				if (result.contains("[")) {
					try {
						// The cache is deleted before parsing, so if parsing fails partway only
						// the rows already inserted remain.
						dba.deleteAll3();
						clearAll();
						// parse the response as a JSON array
						JSONArray jArray = new JSONArray(result);
						// read the fields of each video entry
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json = jArray.getJSONObject(i);
							String title = json.getString("title");
							String url_path = json.getString("mp4_path");
							String img_path = json.getString("imagepath");
							String brand = json.getString("brand");
							String category = json.getString("category");
							String created = json.getString("created");
							// Every fetched video is stored with status "1"; fields absent from
							// the JSON are passed as empty strings or null.
							dba.insert3("", "", "", title, url_path, img_path, created, brand, category, "1", null, null);
						}
						// refresh is already 0 here, so loadData reads the new cache and rebuilds
						// the spinners instead of fetching again.
						loadData();
					} catch (Exception ee) {
						showDialog1("Error Message", ee.toString());
						Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
					}
				} else {
					showDialog1("Error Message", result.trim());
					Logs.v("REGvISTERACTIVITY:ERROR", "Network Error");
				}
			} else {
				showDialog1("Error Message", error);
				Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
			}
		}
	}
}
