/*
 * Shows the user's notes as a paged list kept in a local database table and refreshed from a
 * server. Server data goes through AsyncHttpPost into the table; loadData then reads the table
 * into parallel string lists, setAdapter joins them into NotesRecords, and setListViewPage splits
 * those into pages with numbered radio buttons. initViews must run first, because it creates the
 * views, dialog, database handle and lists that every other method uses. A refresh broadcast only
 * sets a flag, and the fetch itself runs on the next onStart. Changing the page size in the
 * spinner reloads everything from the database.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.my.onlinevarsity.EditNote;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.NotesListAdapter;
import com.my.onlinevarsity.adapters.NotesRecords;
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

public class Fragment_MyNotes extends BaseFragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {
	Activity activity;
	private static final String TAG = "Fragment_MyNotes";
	MyFunctions mf;
	DBAdapter dba;
	private ListView list;
	private RadioGroup mLinearScroll;
	/**
	 * Notes per page; 0 means every note on one page, chosen through the "All" spinner entry.
	 */
	int rowSize = 10;
	/**
	 * Row count from the last non-empty database read; 10 or fewer hides the page-size spinner.
	 */
	int total = 0;
	private String uid = "";
	private String type="";
	private String error = "";
	private ProgressDialog pd;
	boolean isAPICalling=false;
	/**
	 * Parallel lists: index k in all six describes the same note, so they must be filled and
	 * cleared together.
	 */
	ArrayList <String> a_nid = new ArrayList <String> ();
	ArrayList <String> a_vid = new ArrayList <String> ();
	ArrayList <String> a_changed = new ArrayList <String> ();
	ArrayList <String> a_title = new ArrayList <String> ();
	ArrayList <String> a_body = new ArrayList <String> ();
	ArrayList <String> a_status = new ArrayList <String> ();
	/**
	 * Set to 1 once the first automatic fetch starts, so an empty table calls the server only once
	 * and an empty response cannot loop between fetch and reload.
	 */
	int first = 0;
	/**
	 * Raised by refreshReceiver and consumed in onStart.
	 */
	int refresh = 0;

	AsyncHttpPost asyncHttpPost = null;
	/**
	 * All notes in display order; at_notes holds only the page currently bound to the list.
	 */
	ArrayList <NotesRecords> a_notes;
	ArrayList <NotesRecords> at_notes;
	ArrayAdapter <String> adapter3;
	LinearLayout lrEmpty;
	TextView tvEmpty;
	ImageView btnRefresh, btnAdd;
	Spinner spin3;
	/**
	 * Index 5, "All", is mapped to rowSize 0 in onItemSelected instead of being parsed as a
	 * number.
	 */
	String[] max_size = { "10", "20", "30","40", "50", "All" };
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A fetch requested by broadcast while the fragment was away runs here, then the flag is
		// cleared so later starts don't repeat it.
		if(refresh == 1){
			getDetails();
			refresh = 0;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_mynotes, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		activity = getActivity();

		initViews();
	}

	private void initViews() {
		AppLog.d(TAG, "initViews() called");
		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		// Opened once here and then used by loadData and the response handler for both reads and
		// writes.
		dba.open();
		list = (ListView) activity.findViewById(R.id.notes_list);
		mLinearScroll = (RadioGroup)activity.findViewById(R.id.linear_scroll);

		lrEmpty = (LinearLayout)activity.findViewById(R.id.lrEmpty);
		tvEmpty = (TextView)activity.findViewById(R.id.tvEmpty);

		lrEmpty.setVisibility(View.GONE);

		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// Cancel stops the request getDetails last started; a cancelled AsyncTask doesn't reach
		// onPostExecute, so the list keeps its current contents.
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				asyncHttpPost.cancel(true);
				pd.dismiss();
			}
		});

		btnRefresh = (ImageView)activity.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		btnAdd = (ImageView)activity.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		
		spin3 = (Spinner)activity.findViewById(R.id.spin3);
		spin3.setOnItemSelectedListener(this);

		adapter3 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (String aMax_size : max_size) {
			adapter3.add(aMax_size);
		}
		spin3.setAdapter(adapter3);
		spin3.setSelection(0);

		// Listens for the refresh broadcast, whose only effect is to set the refresh flag.
		activity.registerReceiver(refreshReceiver, new IntentFilter("com.my.aptech.refresh.notes"));
		a_notes = new ArrayList <NotesRecords> ();
		at_notes = new ArrayList <NotesRecords> ();

		// Runs last because it binds data into the views and lists created above.
		loadData();
	}

	public void setAdapter() {
		AppLog.d(TAG, "setAdapter() called");
		// a_notes must be empty on entry, which clearAll in loadData ensures; otherwise the
		// records would be appended a second time.
		for(int k=0; k<a_title.size(); k++){
			a_notes.add(new NotesRecords(a_nid.get(k), a_vid.get(k), a_changed.get(k), a_title.get(k), a_body.get(k), a_status.get(k)));
		}
		// The empty message appears only when no fetch is running; during a fetch an empty list
		// goes to the paging path, which adds no buttons.
		if(a_notes.size() == 0 && !isAPICalling){
			lrEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText("Sorry, No Notes Found.");
		}
		else{
			lrEmpty.setVisibility(View.GONE);
			setListViewPage();
		}
	}


	private void setListViewPage() {
		AppLog.d(TAG, "setListViewPage() called");
		int size = a_notes.size();
		if(total <= 10){
			spin3.setVisibility(View.GONE);
		} else {
			spin3.setVisibility(View.VISIBLE);
		}
		int quotient = 0;
		int extra = 0;
		int position = 0;
		// With rowSize 0 ("All"), every note counts as remainder, so the list shows them all and
		// no page buttons are drawn.
		if(rowSize == 0){
			quotient = 0;
			extra = a_notes.size();
			position = 0;
		}
		else{
			// Example: 25 notes at 10 per page gives quotient 2, extra 5 and position 20, so
			// buttons 1 and 2 show full pages and button 3 shows notes 20 to 24.
			quotient = a_notes.size() / rowSize;
			extra = a_notes.size() % rowSize;
			position = quotient * rowSize;
		}
		// Old buttons and the bound page are discarded, so a reload never stacks page buttons.
		mLinearScroll.removeAllViewsInLayout();
		at_notes.clear();
		int m = 0;
		if(quotient != 0)
		{
			// Exactly one full page with no remainder needs no button and is shown directly.
			if(quotient == 1 && extra==0)
			{
				addItem(0);
				m = 0;
			}
			else
			{
				for (int k = 0; k < quotient; k++)
				{
					View headerView = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
					CustomRadioButton btn = (CustomRadioButton) headerView.findViewById(R.id.btn);
					// The button id is its page index, so the remainder button later takes id m,
					// one past the last full page.
					btn.setId(k);
					btn.setText(String.valueOf((k + 1)));
					if (k==0){
						btn.setChecked(true);
					}
					mLinearScroll.addView(headerView);
					if(k==0) {
						addItem(k);
					}
					// Copied into a final variable so each listener keeps its own page index.
					final int page = k;
					btn.setOnClickListener((new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							addItem(page);
						}
					}));
					m = k + 1;
				}

			}
		}


		if(extra!=0) {
			// Fewer notes than one page: all of them are shown without buttons.
			if (quotient == 0) {
				m = 0;
				at_notes.clear();
				for (int a = 0; a < extra; a++) {
					at_notes.add(a, a_notes.get(position));
					position++;
				}
				list.setAdapter(new NotesListAdapter(activity, at_notes, uid));
			} else {
				// Captured so the remainder button rebuilds the same slice on every click; it
				// starts unchecked because page 1 is shown first.
				final int m_extra = extra;
				final int temp_position = position;
				View headerView = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
				CustomRadioButton btn = (CustomRadioButton) headerView.findViewById(R.id.btn);
				btn.setId(m);
				btn.setText(String.valueOf((m + 1)));
				mLinearScroll.addView(headerView);

				btn.setOnClickListener((new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int m_position = temp_position;
						at_notes.clear();
						for (int a = 0; a < m_extra; a++) {
							at_notes.add(a, a_notes.get(m_position));
							m_position++;
						}
						list.setAdapter(new NotesListAdapter(activity, at_notes, uid));
					}
				}));
			}
		}

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// Ten or more page buttons are left-aligned; fewer are centred.
		if (quotient >= 10) {
			param.gravity = Gravity.LEFT;
		} else {
			param.gravity = Gravity.CENTER;
		}
		mLinearScroll.setLayoutParams(param);

	}


	@SuppressWarnings("deprecation")
	public void addItem(int count) {
		AppLog.d(TAG, "addItem() called with: count = [" + count + "]");
		// Called only for full pages (count below quotient), so j stays inside a_notes; for count
		// 1 and rowSize 10 it copies notes 10 to 19.
		int j = count * rowSize;
		at_notes.clear();
		for (int k = 0; k < rowSize; k++) 
		{
			at_notes.add(k, a_notes.get(j));
			j++;
		}
		list.setAdapter(new NotesListAdapter(activity, at_notes, uid));
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
			// Only records that a refresh is needed; onStart performs the fetch.
			refresh = 1;
		}
	};

	
	protected void getDetails() {
		AppLog.d(TAG, "getDetails() called");
		// Without connectivity only a toast is shown, and the stored notes stay on screen.
		if (mf.isConnectingToInternet()) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(R.string.url1)
					+ "get_notes.php");
		} 
		else {
			Toast.makeText(activity, "No internet connection!",
					   Toast.LENGTH_SHORT).show();
		}
	}

	private void loadData() {
		AppLog.d(TAG, "loadData() called");
		// The request headers and the list adapters need the uid taken from row 1.
		Cursor c1 = dba.selectByID(1);
		c1.moveToFirst();
		while (!c1.isAfterLast()) {
			uid = c1.getString(c1.getColumnIndex("uid"));
			type= c1.getString(c1.getColumnIndex("type"));
			c1.moveToNext();
		}
		c1.close();

		// The lists are cleared before the re-read so they mirror the table exactly.
		clearAll();

		Cursor c2 = dba.selectAll5();

		// An empty table triggers one automatic fetch; execute runs onPreExecute at once, so
		// isAPICalling is already true when setAdapter runs below and the empty message is
		// withheld.
		if (c2.getCount() == 0) {
			if (first == 0){
			getDetails();
			first = 1;
			}
		} else {
			total = c2.getCount();
			c2.moveToFirst();
			while (!c2.isAfterLast()) {
				String nid = c2.getString(c2
						.getColumnIndex("nid"));
				String vid = c2.getString(c2
						.getColumnIndex("vid"));
				String changed = c2.getString(c2
						.getColumnIndex("changed"));
				String title = c2.getString(c2
						.getColumnIndex("title"));
				String body = c2
						.getString(c2.getColumnIndex("body"));
				String status = c2
						.getString(c2.getColumnIndex("status"));

				a_nid.add(nid);
				a_vid.add(vid);
				a_changed.add(changed);
				a_title.add(title);
				a_body.add(body);
				a_status.add(status);
				c2.moveToNext();
			}
		}
		c2.close();
		setAdapter();
	}

	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read by setAdapter to hold back the empty message while a request is running.
			isAPICalling = true;
			// An empty error is the only success signal onPostExecute checks, so it must be reset
			// for each request.
			error = "";
			AppLog.d(TAG, "onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {
			AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
			String result = "";
			try {
				System.setProperty("http.keepAlive", "false");

				String url = params[0];
				AppLog.d(TAG, "Url: " + url);
				AppLog.d(TAG, "uid: " + uid);
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				// The user id is sent both as a header and as the UID form field; the stored token
				// goes in a header.
				httppost.setHeader("uid", uid);
				httppost.setHeader("usertoken", mf.getUserToken());

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("UID", uid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Reads the body line by line and adds the platform line separator after each
				// line.
				while ((line = rd.readLine()) != null) {
					sb.append(line + NL);
				}
				rd.close();
				result = sb.toString();
				AppLog.d(TAG, "result: " + result);
			} catch (Exception e) {
				// Any failure is stored in error and also returned, so onPostExecute takes the
				// error branch.
				error = e.toString();
				return error;
			}
			return result;
		}

		protected void onPostExecute(String result) {
			AppLog.d(TAG, "onPostExecute() called with: result = " + result);
			pd.dismiss();
			isAPICalling = false;
			if (error.length() == 0) {
				// A body without "[" is treated as a plain server message rather than a JSON array
				// and is shown as it is.
				if (!result.contains("[")){
					String msg = result.trim();
					showDialog1("Error Message", msg);
					lrEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText("Sorry, No Notes Found.");
					AppLog.d(TAG, "Network Error");
				} 
				else {
					lrEmpty.setVisibility(View.GONE);

					try {
						// The lists and the local table are emptied before parsing, so if parsing
						// fails partway, only the notes inserted before the failure remain.
						clearAll();
						dba.deleteAll5();
						JSONArray arr = new JSONArray(result);
						AppLog.d(TAG, String.valueOf(arr.length()));
						for (int j = 0; j < arr.length(); j++) {


							JSONObject note = arr.getJSONObject(j);

							// The server's sid field is stored as the note's nid.
							String nid = note.getString("sid");
							String vid = note.getString("vid");
							String changed = note.getString("changed");
							String title = note.getString("title");
							String body = note.getString("body");


							AppLog.d(TAG, String.valueOf(nid));
							AppLog.d(TAG, String.valueOf(vid));
							AppLog.d(TAG, String.valueOf(changed));
							AppLog.d(TAG, String.valueOf(title));
							AppLog.d(TAG, String.valueOf(body));

							a_nid.add(nid);
							a_vid.add(vid);
							a_changed.add(changed);
							a_title.add(title);
							a_body.add(body);
							a_status.add("1");
							// Because clearAll emptied the lists, index j refers to the entry just
							// added.
							dba.insert5(a_nid.get(j), a_vid.get(j), a_changed.get(j), a_title.get(j), a_body.get(j), a_status.get(j));
						}
						// Rebuilds the lists and pages from the table just written rather than
						// from the parsed values.
						loadData();
					} catch (Exception e) {
						e.printStackTrace();
						showDialog1("Error Message", e.toString());
						AppLog.d(TAG,"" + e.toString());
					}
				}

			} else {
				showDialog1("Error Message", error);
				AppLog.d(TAG, "" + error);
			}
		}
	}

	private void showDialog1(String title, String msg) {
		AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + msg + "]");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Retry repeats the whole fetch through getDetails.
		builder.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getDetails();
					}
				});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * at_notes is left alone here; setListViewPage clears it when it rebuilds the pages.
	 */
	public void clearAll() {
		a_nid.clear();
		a_vid.clear();
		a_changed.clear();
		a_title.clear();
		a_body.clear();
		a_status.clear();
		a_notes.clear();
	}

	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.btnRefresh) {
			Constants.GA_Trackin(activity, "OnlineVarsity::MyNotes",
					"MyNotes-Button-Refresh-Clicked",
					"on MyNotes List");
			getDetails();
		
		} else if (i == R.id.btnAdd) {
			Constants.GA_Trackin(activity, "OnlineVarsity::MyNotes",
					"MyNotes-Button-Add-Clicked",
					"on MyNotes List");
			Intent intent = new Intent(activity, EditNote.class);
			// Opens EditNote with ids "0" and an empty title, body, change time and status.
			intent.putExtra("NID", "0");
			intent.putExtra("VID", "0");
			intent.putExtra("TITLE", "");
			intent.putExtra("BODY", "");
			intent.putExtra("CHANGED", "");
			intent.putExtra("STATUS", "");
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
							   long arg3) {
		AppLog.d(TAG, "onItemSelected() called with: arg0 = [" + arg0 + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
		Spinner spinner = (Spinner) arg0;
		if (spinner.getId() == R.id.spin3) {
			// Position 5 is "All" and becomes rowSize 0; the other labels are numbers and are
			// parsed directly.
			if(arg2 == 5){
				rowSize = 0;
			}
			else{
			rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());
			}
			// Reloads from the database so the pages are recomputed with the new size, starting
			// again at page 1.
			loadData();
		} 
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
}
