package com.my.onlinevarsity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a new note (NID "0") or edits a tapped one, saves it on the server (save_note.php) and tells
 * the notes list to refresh (the broadcast Fragment_MyNotes listens for).
 */
public class EditNote extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "EditNote";
	Toolbar mToolbar;
	MyFunctions mf;
	CustomEditText etTitle, etBody;
	ProgressDialog pd;
	String nid = "0", vid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit_note);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mf = new MyFunctions(this);

		nid = getIntent().getStringExtra("NID");
		vid = getIntent().getStringExtra("VID");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "0".equals(nid) ? "Add Note" : "Edit Note");

		etTitle = findViewById(R.id.etTitle);
		etBody = findViewById(R.id.etBody);
		etTitle.setText(getIntent().getStringExtra("TITLE"));
		etBody.setText(getIntent().getStringExtra("BODY"));
		findViewById(R.id.btnSave).setOnClickListener(this);

		pd = new ProgressDialog(this);
		pd.setMessage("Saving note...");
		pd.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		String title = etTitle.getText().toString().trim();
		if (title.length() == 0) {
			showDialog1("Alert Message", "Please enter a title for the note.");
		} else if (!mf.isConnectingToInternet()) {
			showDialog1("Alert Message", "Network Error");
		} else {
			new SaveNoteTask().execute(getResources().getString(R.string.url1) + "save_note.php",
					title, etBody.getText().toString());
		}
	}

	private void showDialog1(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton("OK", (dialog, which) -> dialog.dismiss()).show();
	}

	public class SaveNoteTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				System.setProperty("http.keepAlive", "false");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				String uid = mf.getUserId();
				httpPost.setHeader("uid", uid);
				httpPost.setHeader("usertoken", mf.getUserToken());

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("UID", uid));
				nameValuePairs.add(new BasicNameValuePair("NID", nid));
				nameValuePairs.add(new BasicNameValuePair("VID", vid));
				nameValuePairs.add(new BasicNameValuePair("TITLE", params[1]));
				nameValuePairs.add(new BasicNameValuePair("BODY", params[2]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpClient.execute(httpPost);
				return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			AppLog.d(TAG, "onPostExecute: " + result);
			JSONObject reply;
			try {
				reply = new JSONObject(result);
			} catch (JSONException e) {
				showDialog1("Error Message", result);
				return;
			}
			if (reply.optInt("result") == 1) {
				Toast.makeText(EditNote.this, reply.optString("message"), Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("com.my.aptech.refresh.notes"));
				finish();
			} else {
				showDialog1("Error Message", reply.optString("message"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
