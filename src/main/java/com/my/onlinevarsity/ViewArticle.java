/*
 * Shows a single article whose title, body, PDF name and ids all arrive as intent extras; title
 * and body are HTML rendered into styled text. init() opens a DBAdapter, reads uid and logo_index
 * from the row selected by id 1, and fills the views. The adapter stays open until onDestroy
 * closes it. A non-empty PDF extra makes the PDF label visible and clickable, opening the file
 * from a fixed files base URL with ACTION_VIEW.
 */
package com.my.onlinevarsity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomTextView;

public class ViewArticle extends BaseActivity {
	DBAdapter dba;
	private Toolbar mToolbar;
	String error = "", uid = "", nid = "", tid = "", timestamp = "", title = "", body = "", status = "", pdf = "";
	MyFunctions mf;
	MenuItem menuItem;
	String logo="0";
	CustomTextView tvTitle, tvBody, tvPdf;
	private static final String TAG = "ViewArticle";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dba.close();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_articles_view);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		init();
	}

	private void init() {
		mf = new MyFunctions(this);
		dba = new DBAdapter(this);
		dba.open();
		// The loop keeps the values of the last row returned; an empty cursor leaves uid as "" and
		// logo as "0".
		Cursor cursor = dba.selectByID(1);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			uid = cursor.getString(cursor.getColumnIndex("uid"));
			logo = cursor.getString(cursor.getColumnIndex("logo_index"));
			cursor.moveToNext();
		}
		cursor.close();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Article");
		
		
		nid = getIntent().getStringExtra("NID");
		tid = getIntent().getStringExtra("TID");
		timestamp = getIntent().getStringExtra("TIMESTAMP");
		title = getIntent().getStringExtra("TITLE");
		body = getIntent().getStringExtra("BODY");
		pdf = getIntent().getStringExtra("PDF");
		status = getIntent().getStringExtra("STATUS");

		tvTitle = findViewById(R.id.ev_tv1);
		tvBody = findViewById(R.id.ev_tv2);
		tvPdf = findViewById(R.id.ev_tv3);

		// Expects the PDF extra to be present; an empty string hides the link.
		if (pdf.length()>0)
		{
			tvPdf.setVisibility(View.VISIBLE);
			tvPdf.setText(pdf);
			tvPdf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {

						AppLog.d(TAG,
								"onClick() pdf:" + Uri.parse("http://www.course-site.example/sites/default/files/" + Uri.encode(pdf)));

						// Uri.encode percent-escapes the file name, e.g. "unit 1.pdf" becomes
						// "unit%201.pdf", before it is appended to the base path.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.course-site.example/sites/default/files/"+ Uri.encode(pdf)));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// setFlags replaces the flags added just above, leaving only the
						// read-permission flag on the intent.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
		else
		{
			tvPdf.setVisibility(View.GONE);
		}

		tvTitle.setText(Html.fromHtml(title));
		tvBody.setText(Html.fromHtml(body));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logo, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_logo);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The toolbar's up arrow closes the screen, the same as back.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
